/*
 * Opens a window on a RectFrameBuffer and feeds four filled rectangles through a StreamPump, whose
 * RectSource paints each one into the buffer. main builds the buffer and its DisplayPanel, shows
 * the panel on the Swing thread, starts the pump with the source, and queues one RectPacket per
 * rectangle. It then waits for the pump's count, stops the pump and prints its counters. For each
 * packet, process writes the pixels with putRect and reports a frame to the session's decoder.
 */
import java.awt.Color;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.valtarex.kvm.framebuffer.DataSource;
import com.valtarex.kvm.framebuffer.DisplayPanel;
import com.valtarex.kvm.framebuffer.Packet;
import com.valtarex.kvm.framebuffer.RectFrameBuffer;
import com.valtarex.kvm.framebuffer.Session;
import com.valtarex.kvm.framebuffer.StreamPump;

/**
 * Shows a RectFrameBuffer in a window and pumps a few packets through a data
 * source that draws each packet's rectangle.
 */
public class FrameBufferExample {
	/** A packet that carries one filled rectangle. */
	public static class RectPacket implements Packet {
		/**
		 * Placement, size and RGB of the rectangle, filled in by main before the packet is queued.
		 */
		int x, y, w, h, color;

		public int getLength() {
			// Always reports 20 bytes, whatever the fields hold; with five int fields of 4 bytes
			// each, 5 × 4 = 20.
			return 20;
		}
	}

	/** Draws the rectangle of the pump's current packet. */
	static class RectSource extends DataSource {
		final RectFrameBuffer fb;
		final DisplayPanel panel;

		RectSource(RectFrameBuffer fb, DisplayPanel panel) {
			this.fb = fb;
			this.panel = panel;
		}

		public int process() {
			// pump and decoder are fields inherited from DataSource and must be set before process
			// runs, or this method throws NullPointerException.
			RectPacket p = (RectPacket) pump.getCurrentPacket();
			// One int per pixel, row after row: the first rectangle is 200 × 120, which gives
			// 24000 entries, all holding one color.
			int[] pixels = new int[p.w * p.h];

			Arrays.fill(pixels, p.color);
			fb.putRect(p.x, p.y, p.w, p.h, pixels);
			decoder.onFrame();
			// Per the DataSource contract, -4 tells the pump that this packet is finished.
			return -4; // done with this packet
		}

		public long getUnitTime() {
			return 1;
		}

		public DisplayPanel getSink() {
			return panel;
		}
	}

	public static void main(String[] args) throws Exception {
		final RectFrameBuffer fb = new RectFrameBuffer();
		final DisplayPanel panel = new DisplayPanel(fb);

		// invokeAndWait returns only once the frame is visible; adding the panel runs its
		// addNotify, which starts the RefreshThread before any packet is queued.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("FrameBufferExample");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(panel);
				frame.pack();
				frame.setVisible(true);
			}
		});

		StreamPump pump = new StreamPump(new Session());
		pump.addSource(new RectSource(fb, panel));
		pump.start();

		// Each row is {x, y, width, height, rgb}, in the order main copies into the packet fields
		// below.
		int[][] rects = { { 20, 20, 200, 120, Color.red.getRGB() }, { 260, 40, 120, 200, Color.green.getRGB() },
				{ 60, 200, 160, 80, Color.blue.getRGB() }, { 420, 100, 140, 140, Color.yellow.getRGB() } };
		for (int[] r : rects) {
			RectPacket p = (RectPacket) pump.resolveHandler(RectPacket.class);
			p.x = r[0];
			p.y = r[1];
			p.w = r[2];
			p.h = r[3];
			p.color = r[4];
			pump.enqueue(p);
		}
		// Polls every 20 ms until the pump's count reaches the number of rectangles (4), and only
		// then stops the pump.
		while (pump.getCount() < rects.length) {
			Thread.sleep(20);
		}
		pump.stop();
		System.out.println("frames " + pump.getCount() + ", packets " + pump.getPacketCount() + ", bytes "
				+ pump.getBytesRead());
	}
}

package com.valtarex.kvm.framebuffer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;

import javax.swing.JPanel;

/**
 * DisplayPanel shows a FrameBuffer. While the panel is shown a RefreshThread
 * redraws what the buffer commits.
 * 
 */
public class DisplayPanel extends JPanel {
	protected final FrameBuffer buffer;
	protected final MemoryImageSource source;
	protected final Image image;
	protected RefreshThread refresher;
	final RedrawTask redrawTask = new RedrawTask(this);
	volatile boolean ready = false;
	volatile boolean dirty = false; // redraw the whole buffer

	public DisplayPanel(FrameBuffer buffer) {
		this.buffer = buffer;
		source = new MemoryImageSource(buffer.cols, buffer.rows, buffer.getColorModel(),
				(int[]) buffer.getPixels(), 0, buffer.stride);
		source.setAnimated(true);
		image = createImage(source);
		setPreferredSize(new Dimension(buffer.cols, buffer.rows));
	}

	@Override
	public void addNotify() {
		super.addNotify();
		refresher = new RefreshThread(this);
		refresher.start();
		ready = true;
	}

	@Override
	public void removeNotify() {
		ready = false;
		refresher.requestStop();
		super.removeNotify();
	}

	/**
	 * Ask for the whole buffer to be redrawn.
	 */
	public void refresh() {
		dirty = true;
	}

	/**
	 * Bring the image up to date with what the buffer committed. Runs on the
	 * Swing event thread.
	 */
	public void redraw() {
		Rectangle r;

		synchronized (buffer) {
			r = dirty ? new Rectangle(buffer.cols, buffer.rows) : buffer.committed.getBounds();
			buffer.committed.setBounds(0, 0, -1, -1);
			dirty = false;
		}
		if (!r.isEmpty()) {
			source.newPixels(r.x, r.y, r.width, r.height);
			repaint(r);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
	}
}

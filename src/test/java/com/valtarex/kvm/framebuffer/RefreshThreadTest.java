/*
 * Tests that RefreshThread redraws a DisplayPanel from its RectFrameBuffer's committed damage only
 * once the panel's ready flag is set. It also tests that panel.refresh redraws the whole buffer.
 * What the panel shows is read by painting it into an image on the event thread.
 */
package com.valtarex.kvm.framebuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class RefreshThreadTest {
	private final RectFrameBuffer fb = new RectFrameBuffer();
	private final DisplayPanel panel = new DisplayPanel(fb);
	private final RefreshThread thread = new RefreshThread(panel);
	private final int red = Color.red.getRGB();

	/**
	 * Paints the panel at buffer size into an ARGB image and returns one pixel; invokeAndWait
	 * makes sure the paint has finished before the pixel is read.
	 */
	private int shownAt(final int x, final int y) throws Exception {
		final BufferedImage shot = new BufferedImage(fb.cols, fb.rows, BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.setSize(fb.cols, fb.rows);
				panel.paint(shot.getGraphics());
			}
		});
		return shot.getRGB(x, y);
	}

	private void drawRedSquare() throws Exception {
		// Paints once before the square is committed, so what shows afterwards depends on the
		// redraw path under test.
		shownAt(0, 0);
		int[] square = new int[16];
		Arrays.fill(square, red);
		fb.putRect(0, 0, 4, 4, square);
	}

	private void waitUntilTaken() throws InterruptedException {
		// Polls every 50 ms, up to 100 times (about 5 s), until the refresh thread has taken the
		// committed damage.
		for (int i = 0; i < 100 && !fb.committed.isEmpty(); i++) {
			Thread.sleep(50);
		}
	}

	@After
	public void stop() {
		// Stops the thread after each test so that no refresh loop outlives it.
		thread.requestStop();
	}

	@Test
	public void redrawsAReadyPanel() throws Exception {
		drawRedSquare();
		panel.ready = true;
		thread.start();
		waitUntilTaken();

		assertEquals(red, shownAt(1, 1));
	}

	@Test
	public void waitsWhileThePanelIsNotReady() throws Exception {
		drawRedSquare();
		thread.start();
		Thread.sleep(300);

		// While ready is false the damage stays committed and the panel still shows black where
		// the square is.
		assertFalse(fb.committed.isEmpty());
		assertEquals(Color.black.getRGB(), shownAt(1, 1));
	}

	@Test
	public void refreshRedrawsTheWholeBuffer() throws Exception {
		shownAt(0, 0);
		fb.pixels[fb.pixelCount - 1] = red;
		panel.refresh();
		// Runs the panel's redraw task on the event thread and waits for it, instead of relying on
		// the refresh thread.
		SwingUtilities.invokeAndWait(panel.redrawTask);

		assertEquals(red, shownAt(fb.cols - 1, fb.rows - 1));
	}
}

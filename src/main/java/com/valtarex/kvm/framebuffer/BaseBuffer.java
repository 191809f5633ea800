package com.valtarex.kvm.framebuffer;

import java.awt.Rectangle;
import java.awt.image.ColorModel;

/**
 * BaseBuffer keeps the geometry of a frame buffer, the cursor of its pixel
 * stream and the area damaged since the last commit.
 * 
 */
public abstract class BaseBuffer {
	protected int cols;
	protected int rows;
	protected int stride;
	protected int pixelCount;
	protected int cursor = -1; // -1 until the stream starts a frame
	protected boolean autoAdvance;
	protected boolean dirty; // damage waits to be committed
	protected Region damage = new Region();
	protected Rectangle committed = new Rectangle(0, 0, -1, -1); // for the display

	public void resize(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
		stride = cols;
		pixelCount = cols * rows;
		cursor = -1;
	}

	/**
	 * End the frame: commit the damage and take the cursor back to the first
	 * pixel.
	 */
	public void flush() {
		commit();
		cursor = 0;
	}

	/**
	 * Tell the display of what the stream wrote.
	 */
	public void notifyUpdate() {
		if (dirty) {
			commit();
		}
	}

	/**
	 * Damage the rows of n pixels written at the cursor. Callers move the cursor
	 * before or after, so the rows run from the pixel before it to n pixels past
	 * it.
	 * 
	 * @param n
	 *            number of pixels
	 */
	public void advance(int n) {
		damage.addRegion(0, (cursor - 1) / stride, cols, (cursor + n) / stride + 1);
	}

	/**
	 * Hand the damage over to the display.
	 */
	public synchronized void commit() {
		committed.add(damage);
		damage.setBounds(0, 0, -1, -1);
		dirty = false;
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public abstract ColorModel getColorModel();

	/**
	 * Region grows to hold each region added to it and marks its buffer dirty.
	 */
	protected class Region extends Rectangle {
		Region() {
			super(0, 0, -1, -1);
		}

		public void addRegion(int x1, int y1, int x2, int y2) {
			add(new Rectangle(x1, y1, x2 - x1, y2 - y1));
			dirty |= !isEmpty();
		}
	}
}

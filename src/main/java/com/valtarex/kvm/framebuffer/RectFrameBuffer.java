package com.valtarex.kvm.framebuffer;

/**
 * RectFrameBuffer is an extension to FrameBuffer that provides convenience
 * methods for data met in rectangular chunks.
 * 
 */
public class RectFrameBuffer extends FrameBuffer {
	public RectFrameBuffer() {
		clear();
	}

	/**
	 * Copy a portion of another buffer into this buffer.
	 * 
	 * @param dx
	 *            destination cursor x
	 * @param dy
	 *            destination cursor y
	 * @param w
	 *            number of columns
	 * @param h
	 *            number of rows
	 * @param source
	 *            source pixels
	 */
	public void putRect(int dx, int dy, int w, int h, int source[]) {
		boolean __single_step = Settings.singleStep;
		int i;

		i = 0;
		for (; i < h; i++) {
			int b = (dy + i) * stride + dx;

			if (b + w <= pixels.length) {
				System.arraycopy(source, i * w, pixels, b, w);
			}
			if (__single_step) {
				break;
			}
		}
		damage.addRegion(dx, dy, dx + w, dy + h);
		if (dirty) {
			commit();
		}
	}

	/**
	 * Copy a rectangular area of a buffer laid out like this one into the same
	 * location of this buffer.
	 * 
	 * @param dx
	 *            destination cursor x position
	 * @param dy
	 *            destination cursor y position
	 * @param w
	 *            width of rectangle
	 * @param h
	 *            height of rectangle
	 * @param source
	 *            source pixel region
	 */
	public void copyRect(int dx, int dy, int w, int h, int source[]) {
		boolean __single_step = Settings.singleStep;
		int i;

		i = 0;
		for (; i < h; i++) {
			int b = (dy + i) * stride + dx;

			if (b + w <= pixels.length) {
				System.arraycopy(source, b, pixels, b, w);
			}
			if (__single_step) {
				break;
			}
		}
		damage.addRegion(dx, dy, dx + w, dy + h);
		if (dirty) {
			commit();
		}
	}
}

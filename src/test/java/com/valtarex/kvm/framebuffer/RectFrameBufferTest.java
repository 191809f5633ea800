/*
 * Tests RectFrameBuffer's rectangle writes. putRect copies a packed w by h block row by row into
 * the stride-addressed pixel array, and copyRect takes the same area from a second full-size
 * array. Each write commits its rectangle as damage, including rows that lie past the end, while
 * an empty rectangle commits nothing.
 */
package com.valtarex.kvm.framebuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.Arrays;

import org.junit.Test;

public class RectFrameBufferTest {
	private final RectFrameBuffer fb = new RectFrameBuffer();

	/**
	 * Reads w pixels of row y from column x, addressing by stride as the buffer does.
	 */
	private int[] row(int x, int y, int w) {
		int b = y * fb.stride + x;
		return Arrays.copyOfRange(fb.pixels, b, b + w);
	}

	@Test
	public void putRectCopiesRowsAndCommitsTheirDamage() {
		fb.putRect(10, 5, 3, 2, new int[] { 1, 2, 3, 4, 5, 6 });

		assertArrayEquals(new int[] { 1, 2, 3 }, row(10, 5, 3));
		assertArrayEquals(new int[] { 4, 5, 6 }, row(10, 6, 3));
		assertEquals(new Rectangle(10, 5, 3, 2), fb.committed);
	}

	@Test
	public void copyRectCopiesTheSameArea() {
		int[] source = new int[fb.pixelCount];
		Arrays.fill(source, 9);
		fb.copyRect(10, 5, 2, 2, source);

		// Reading from column 9 with width 4 puts an untouched pixel on each side of the copied
		// columns 10 and 11.
		assertArrayEquals(new int[] { fb.getPixel(0), 9, 9, fb.getPixel(0) }, row(9, 6, 4));
		assertEquals(new Rectangle(10, 5, 2, 2), fb.committed);
	}

	@Test
	public void rowsPastTheEndAreSkippedButDamaged() {
		// The second row falls below the last row and is not copied, but the committed rectangle
		// still covers both rows.
		fb.putRect(0, fb.rows - 1, 2, 2, new int[] { 1, 2, 3, 4 });

		assertArrayEquals(new int[] { 1, 2 }, row(0, fb.rows - 1, 2));
		assertEquals(new Rectangle(0, fb.rows - 1, 2, 2), fb.committed);
	}

	@Test
	public void aRowEndingAtTheEndOfTheBufferIsCopied() {
		// The row's last pixel is the buffer's last pixel, so the clipping must allow a row that
		// ends exactly at the end.
		fb.putRect(fb.cols - 2, fb.rows - 1, 2, 1, new int[] { 1, 2 });

		assertArrayEquals(new int[] { 1, 2 }, row(fb.cols - 2, fb.rows - 1, 2));
	}

	@Test
	public void anEmptyRectCommitsNothing() {
		// Width 0 with height 3 still leaves committed empty.
		fb.putRect(5, 5, 0, 3, new int[0]);

		assertTrue(fb.committed.isEmpty());
	}
}

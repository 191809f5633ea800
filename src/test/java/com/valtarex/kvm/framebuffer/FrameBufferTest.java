/*
 * Tests FrameBuffer's stream writes. putPixel, fillPixels, copyPixels and putPixels each write at
 * one shared cursor and move it on. Their damage is committed as row rectangles, either as it is
 * written or only on flush when auto advance is off. Writes are clipped at the end of the buffer,
 * and two sums over the pixels are also checked.
 */
package com.valtarex.kvm.framebuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.Arrays;

import org.junit.Test;

public class FrameBufferTest {
	private final FrameBuffer fb = new FrameBuffer();
	/**
	 * One past the last pixel index, so the tests can place the cursor just before the end.
	 */
	private final int end = fb.pixelCount;

	@Test
	public void streamWritesFollowTheCursor() {
		fb.putPixel(1);
		fb.fillPixels(2, 3);
		fb.copyPixels(0, 4);
		fb.putPixels(new int[] { 5, 6 });

		// Trace: 1 goes to index 0, three 2s to 1..3, and copyPixels(0, 4) repeats 1,2,2,2 into
		// 4..7. Then 5 and 6 land at 8 and 9, which leaves the cursor at 10.
		assertArrayEquals(new int[] { 1, 2, 2, 2, 1, 2, 2, 2, 5, 6 }, Arrays.copyOf(fb.pixels, 10));
		assertEquals(10, fb.cursor);
	}

	@Test
	public void autoAdvanceCommitsTheRowsWritten() {
		fb.putPixel(1);
		fb.fillPixels(2, 2 * fb.cols);

		// 1 + 2*cols pixels run into a third row, so the committed damage spans rows 0 to 2 at
		// full width.
		assertTrue(fb.committed.contains(new Rectangle(0, 0, fb.cols, 3)));
	}

	@Test
	public void withoutAutoAdvanceDamageWaitsForFlush() {
		fb.setAutoAdvance(false);
		fb.putPixel(1);
		fb.fillPixels(2, 5);
		assertTrue(fb.committed.isEmpty());
		// Damage is recorded as dirty but is not committed until flush is called.
		assertTrue(fb.dirty);

		fb.flush();
		assertTrue(fb.committed.contains(new Rectangle(0, 0, fb.cols, 1)));
		// flush commits the row written so far and puts the cursor back to 0.
		assertEquals(0, fb.cursor);
	}

	@Test
	public void writesStopAtTheEndOfTheBuffer() {
		// Only two of the five filled pixels fit, so the cursor stops at end instead of end + 3.
		fb.cursor = end - 2;
		fb.fillPixels(7, 5);
		assertEquals(end, fb.cursor);
		assertEquals(7, fb.getPixel(end - 1));

		fb.fillPixels(8, 1);
		assertEquals(end, fb.cursor);
		// Unlike fillPixels, putPixel moves the cursor one past end.
		fb.putPixel(9);
		assertEquals(end + 1, fb.cursor);
	}

	@Test
	public void putPixelsRefusesABlockPastTheEndButTakesOneEndingThere() {
		fb.cursor = end - 2;
		fb.putPixels(new int[] { 1, 2, 3 });

		assertEquals(end - 2, fb.cursor);
		// Pixel end - 2 is compared with the untouched pixel 0, which shows that the refused block
		// wrote nothing.
		assertEquals(fb.getPixel(0), fb.getPixel(end - 2));

		fb.putPixels(new int[] { 1, 2 });
		assertEquals(end, fb.cursor);
		assertEquals(2, fb.getPixel(end - 1));
	}

	@Test
	public void copyStopsAtTheEndOfItsSource() {
		fb.pixels[end - 1] = 4;
		fb.cursor = 0;
		// The source starts two pixels before the end, so only two pixels are copied: cursor 2,
		// with pixel 1 taking the 4 from pixels[end - 1].
		fb.copyPixels(end - 2, 5);

		assertEquals(2, fb.cursor);
		assertEquals(4, fb.getPixel(1));
	}

	@Test
	public void sumChannelsAddsMaskedChannelsOfLitPixels() {
		fb.pixels[0] = 0xff010203;
		fb.pixels[1] = 0xff0000ff;

		// Only these two pixels are non-zero, so every other pixel adds nothing to the sum.
		assertEquals(0x102, fb.sumChannels(0xff0000, 0xff00, 0xff, 16, 8, 0));
	}

	@Test
	public void sumTableSkipsValuesPastTheTable() {
		fb.pixels[0] = 1;
		fb.pixels[1] = 3;
		fb.pixels[2] = 0x100;

		// 1 and 3 index the table for 10 + 30 = 40. 0x100 is past its four entries and is skipped,
		// and each zero pixel adds table[0], which is 0.
		assertEquals(40, fb.sumTable(new short[] { 0, 10, 20, 30 }));
	}
}

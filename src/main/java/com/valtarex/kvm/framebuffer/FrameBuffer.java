package com.valtarex.kvm.framebuffer;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.util.Arrays;

/**
 * FrameBuffer is a 32bpp frame buffer with auto advance.
 * 
 */
public class FrameBuffer extends BaseBuffer {
	protected int pixels[];
	protected int scratch[] = new int[1024];

	public FrameBuffer() {
		resize(820, 620);
		clear();
	}

	@Override
	public void resize(int cols, int rows) {
		boolean __single_step = Settings.singleStep;
		int black;

		pixels = new int[cols * rows];
		black = Color.black.getRGB() & ~0xffffff;
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = black;
			if (__single_step) {
				break;
			}
		}
		super.resize(cols, rows);
	}

	public void clear() {
		boolean __single_step = Settings.singleStep;
		int black;

		black = Color.black.getRGB() & ~0xffffff;
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = black;
			if (__single_step) {
				break;
			}
		}
		setAutoAdvance(true);
	}

	@Override
	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	/**
	 * Put pixel data, updating cursor.
	 * 
	 * @param c
	 *            pixel value
	 */
	public void putPixel(int c) {
		if (cursor == -1) {
			if (autoAdvance) {
				flush();
				cursor = 0;
				if (Settings.singleStep) {
					cursor = 0;
				}
			} else
				cursor = 0;
		}
		if (cursor >= 0 && cursor < pixels.length) {
			pixels[cursor] = c;
		}
		cursor++;
		if (autoAdvance) notifyUpdate();
		advance(1);
	}

	/**
	 * Copy a previous set of pixels, updating cursor.
	 * 
	 * @param offset
	 * @param count
	 */
	public void copyPixels(int offset, int count) {
		boolean __single_step = Settings.singleStep;
		int j;

		if (cursor > pixels.length) {
			return;
		}
		if (offset + count >= pixels.length) {
			count = pixels.length - offset;
		}
		if (cursor + count >= pixels.length) {
			count = pixels.length - cursor;
		}
		j = 0;
		for (; j < count; j++) {
			pixels[cursor + j] = pixels[offset + j];
			if (__single_step) {
				break;
			}
		}
		advance(count);
		cursor += count;
		if (autoAdvance) notifyUpdate();
	}

	public void fillPixels(int c, int count) {
		if (cursor >= pixels.length) {
			return;
		}
		if (cursor + count >= pixels.length) {
			count = pixels.length - cursor;
		}
		if (count <= 0 || cursor < 0 || count > pixels.length) {
			// bad fill
			return;
		}
		Arrays.fill(pixels, cursor, cursor + count, c);
		advance(count);
		cursor += count;
		if (autoAdvance) notifyUpdate();
	}

	public int getPixel(int offset) {
		if (offset >= 0 && offset < pixels.length) {
			return pixels[offset];
		} else {
			return 0;
		}
	}

	/**
	 * Retrieve pixel data.
	 */
	public Object getPixels() {
		return pixels;
	}

	/**
	 * Put pixel data.
	 * 
	 * @param data
	 */
	public void putPixels(int[] data) {
		if (cursor == -1) {
			if (autoAdvance) {
				flush();
				if (Settings.singleStep) {
					cursor = 0;
				}
			} else
				cursor = 0;
		}
		if (cursor >= pixels.length || cursor + data.length > pixels.length) {

			// framebuffer is too small to position cursor or blit to given op

			return;
		}
		if (cursor >= 0) {
			int len;

			if (cursor + data.length >= pixels.length) {
				len = pixels.length - cursor;
			} else {
				len = data.length;
			}
			try {
				System.arraycopy(data, 0, pixels, cursor, len);
			} catch (RuntimeException ex) {
				// ignore
			}
		}
		if (autoAdvance) notifyUpdate();
		advance(data.length);
		cursor += data.length;
	}

	/**
	 * Compute checksum by summing channels together using a mask and right
	 * shift.
	 * 
	 * @param redMask
	 *            mask of red
	 * @param greenMask
	 *            mask of green
	 * @param blueMask
	 *            mask of blue
	 * @param redShift
	 *            right shift for red
	 * @param greenShift
	 *            right shift for green
	 * @param blueShift
	 *            right shift for blue
	 * @return checksum from image source
	 */
	public int sumChannels(int redMask, int greenMask, int blueMask, int redShift, int greenShift, int blueShift) {
		boolean __single_step = Settings.singleStep;
		int checksum = 0;
		int j;

		j = 0;
		for (; j < pixelCount; j++) {
			int pixel = pixels[j] & 0xffffff;

			if (pixel != 0)
				checksum = ((checksum + ((pixel & redMask) >> redShift | (pixel & greenMask) >> greenShift | (pixel & blueMask) >> blueShift)) & 0xffff);
			if (__single_step) {
				break;
			}
		}
		return checksum;
	}

	private static final String prefix = decode("");

	public int sumTable(short[] table) {
		boolean single_step = Settings.singleStep;
		int checksum = 0;
		int j;

		j = 0;
		for (; j < pixelCount; j++) {
			int pixel = pixels[j] & 0xffffff;

			if (pixel < table.length) {
				checksum = (table[pixel] + checksum) & 0xffff;
			}
			if (pixel >= table.length || single_step) {
				System.out.println(prefix + pixel);
			}
			if (single_step) {
				break;
			}
		}
		return checksum;
	}

	// Reverses the XOR encoding of the string constants of this class.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;

		while (i < chars.length) {
			int key;

			switch (i % 5) {
			case 0:
				key = 51;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 80;
				break;
			default:
				key = 55;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}

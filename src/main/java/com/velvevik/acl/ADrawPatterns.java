package com.velvevik.acl;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Fill patterns as 8 by 8 bit masks: a set bit is painted in the fill color, a clear one is left
 * transparent.
 */
public class ADrawPatterns {
	public static final int SIZE = 8;

	public enum PATTERN {
		SOLID(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff),
		HOLLOW(0, 0, 0, 0, 0, 0, 0, 0),
		DIAGONAL_FWD(0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80),
		DIAGONAL_BACK(0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01),
		DIAGONAL_CROSS(0x81, 0x42, 0x24, 0x18, 0x18, 0x24, 0x42, 0x81),
		HORIZONTAL(0xff, 0, 0, 0, 0xff, 0, 0, 0),
		VERTICAL(0x88, 0x88, 0x88, 0x88, 0x88, 0x88, 0x88, 0x88),
		GRID(0xff, 0x88, 0x88, 0x88, 0xff, 0x88, 0x88, 0x88),
		DOTS(0x88, 0, 0x22, 0, 0x88, 0, 0x22, 0),
		DENSE(0xaa, 0x55, 0xaa, 0x55, 0xaa, 0x55, 0xaa, 0x55),
		WIDE_DIAGONAL(0x03, 0x06, 0x0c, 0x18, 0x30, 0x60, 0xc0, 0x81),
		BRICK(0xff, 0x80, 0x80, 0x80, 0xff, 0x08, 0x08, 0x08);

		final int[] mRows;

		PATTERN(int... rows) {
			mRows = rows;
		}

		/** Whether pixel (x, y) of the tile is painted; flip mirrors the tile left to right. */
		public boolean isSet(int x, int y, boolean flip) {
			int bx = flip ? SIZE - 1 - x : x;
			return ((mRows[y % SIZE] >> (SIZE - 1 - (bx % SIZE))) & 1) != 0;
		}
	}

	/**
	 * A tile of w by h pixels of the pattern in the color on a transparent ground.
	 */
	public static BufferedImage createImage(PATTERN p, Color c, int w, int h, boolean flip) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int rgb = c.getRGB();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (p.isSet(x, y, flip)) {
					img.setRGB(x, y, rgb);
				}
			}
		}
		return img;
	}
}

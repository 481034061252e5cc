/*
 * Pairs a color with a fill pattern and turns it into Swing drawing objects: a Paint, a mirrored
 * Paint and an icon. Both paints are built on first use and cached. A SOLID pattern uses the color
 * itself; any other pattern uses a texture tiled from an image that ADrawPatterns draws. Equality
 * and hashing look only at color and pattern, never at the cached paints.
 */
package com.velvevik.acl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A color with a fill pattern (immutable).
 */
public class APatternColor {
	public static final int DEFAULT_ICON_SIZE = 16;

	protected final Color mColor;
	protected final ADrawPatterns.PATTERN mPattern;
	/**
	 * Lazily filled caches; being transient, a serialized copy rebuilds them on first use.
	 */
	protected transient Paint mPaint;
	protected transient Paint mFlipPaint;

	protected APatternColor(Color color, ADrawPatterns.PATTERN pattern) {
		mColor = color;
		// A null pattern becomes SOLID, so mPattern is never null.
		mPattern = pattern == null ? ADrawPatterns.PATTERN.SOLID : pattern;
	}

	public static APatternColor create(Color color, ADrawPatterns.PATTERN pattern) {
		return new APatternColor(color, pattern);
	}

	public static APatternColor create(Color color) {
		return new APatternColor(color, ADrawPatterns.PATTERN.SOLID);
	}

	/** The given color with the pattern of pc. */
	public static APatternColor copy(Color color, APatternColor pc) {
		return new APatternColor(color, pc == null ? ADrawPatterns.PATTERN.SOLID : pc.getPattern());
	}

	public Color getColor() {
		return mColor;
	}

	public ADrawPatterns.PATTERN getPattern() {
		return mPattern;
	}

	public int getRed() {
		return mColor.getRed();
	}

	public int getGreen() {
		return mColor.getGreen();
	}

	public int getBlue() {
		return mColor.getBlue();
	}

	/** The complementary color with the same pattern. */
	public APatternColor getColorContrasting() {
		return new APatternColor(AColor.getComplementary(mColor), mPattern);
	}

	/** The color itself for SOLID, else a texture of the pattern. */
	public Paint getPaint() {
		// With no lock, two threads calling this for the first time may each build a paint, both
		// from the same final fields.
		if (mPaint == null) {
			mPaint = createPaint(false);
		}
		return mPaint;
	}

	/** Like getPaint with the pattern mirrored, so neighbouring fills can be told apart. */
	public Paint getFlipPatternPaint() {
		if (mFlipPaint == null) {
			mFlipPaint = createPaint(true);
		}
		return mFlipPaint;
	}

	protected Paint createPaint(boolean flip) {
		if (mPattern == ADrawPatterns.PATTERN.SOLID) {
			return mColor;
		}
		BufferedImage img = ADrawPatterns.createImage(mPattern, mColor, ADrawPatterns.SIZE, ADrawPatterns.SIZE, flip);
		// The anchor is one SIZE-square tile at the origin, so the pattern repeats every SIZE
		// pixels across the drawing space.
		return new TexturePaint(img, new Rectangle(0, 0, ADrawPatterns.SIZE, ADrawPatterns.SIZE));
	}

	public Icon getIcon() {
		return getIcon(DEFAULT_ICON_SIZE);
	}

	/** A square of the pattern with a thin dark border. */
	public Icon getIcon(int size) {
		// Sizes below 2 are raised to 2, so a size of 0 still gives a 2-by-2 icon with a border.
		int s = Math.max(2, size);
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(getPaint());
		g.fillRect(0, 0, s, s);
		g.setColor(Color.DARK_GRAY);
		g.setStroke(new BasicStroke(1f));
		// drawRect covers width + 1 pixels, so s - 1 puts the border on the edge pixels: for 16,
		// from 0 to 15.
		g.drawRect(0, 0, s - 1, s - 1);
		g.dispose();
		return new ImageIcon(img);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof APatternColor)) {
			return false;
		}
		APatternColor p = (APatternColor) o;
		return mColor.equals(p.mColor) && mPattern == p.mPattern;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mColor, mPattern);
	}

	@Override
	public String toString() {
		return AColor.formatColor(mColor) + " " + mPattern.name();
	}
}

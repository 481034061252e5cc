package com.velvevik.acl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Color with helpers for text forms, mixing and palettes.
 */
public class AColor extends Color {
	private static final long serialVersionUID = 1L;

	/** Fully transparent. */
	public static final AColor CLEAR = new AColor(0, 0, 0, 0);

	/** The colors known by name, in the order they are listed to users. */
	protected static final Map<String, Color> STANDARD_COLORS = new LinkedHashMap<>();
	static {
		STANDARD_COLORS.put("black", Color.BLACK);
		STANDARD_COLORS.put("blue", Color.BLUE);
		STANDARD_COLORS.put("cyan", Color.CYAN);
		STANDARD_COLORS.put("darkGray", Color.DARK_GRAY);
		STANDARD_COLORS.put("gray", Color.GRAY);
		STANDARD_COLORS.put("green", Color.GREEN);
		STANDARD_COLORS.put("lightGray", Color.LIGHT_GRAY);
		STANDARD_COLORS.put("magenta", Color.MAGENTA);
		STANDARD_COLORS.put("orange", Color.ORANGE);
		STANDARD_COLORS.put("pink", Color.PINK);
		STANDARD_COLORS.put("red", Color.RED);
		STANDARD_COLORS.put("white", Color.WHITE);
		STANDARD_COLORS.put("yellow", Color.YELLOW);
	}

	/** The sequence nextColor() walks through. */
	protected static final Color[] PALETTE = { new Color(230, 25, 75), new Color(60, 180, 75), new Color(0, 130, 200),
			new Color(245, 130, 48), new Color(145, 30, 180), new Color(70, 240, 240), new Color(240, 50, 230),
			new Color(210, 245, 60), new Color(250, 190, 190), new Color(0, 128, 128), new Color(230, 190, 255),
			new Color(170, 110, 40), new Color(255, 225, 25), new Color(128, 0, 0), new Color(170, 255, 195),
			new Color(128, 128, 0), new Color(255, 215, 180), new Color(0, 0, 128), new Color(128, 128, 128) };
	protected static int sNextColor = 0;

	public AColor(int r, int g, int b, int a) {
		super(r, g, b, a);
	}

	public AColor(int r, int g, int b) {
		super(r, g, b);
	}

	public AColor(Color c) {
		super(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}

	/** This color with the given alpha (0..255). */
	public AColor withAlpha(int alpha) {
		return withAlpha(this, alpha);
	}

	public static AColor withAlpha(Color c, int alpha) {
		return new AColor(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/**
	 * a moved toward b by ratio: 0 gives a, 1 gives b, 0.4 is 60% a and 40% b (alpha too).
	 */
	public static AColor mix(Color a, Color b, float ratio) {
		float r = Math.max(0f, Math.min(1f, ratio));
		return new AColor(mixChannel(a.getRed(), b.getRed(), r), mixChannel(a.getGreen(), b.getGreen(), r),
				mixChannel(a.getBlue(), b.getBlue(), r), mixChannel(a.getAlpha(), b.getAlpha(), r));
	}

	protected static int mixChannel(int a, int b, float r) {
		return Math.round(a + (b - a) * r);
	}

	/** The RGB complement with the same alpha, e.g. red gives cyan. */
	public static AColor getComplementary(Color c) {
		return new AColor(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}

	/**
	 * "#rrggbb", or "#aarrggbb" when withAlpha is set.
	 */
	public static String formatColor(Color c, boolean withAlpha) {
		if (withAlpha) {
			return String.format("#%02x%02x%02x%02x", c.getAlpha(), c.getRed(), c.getGreen(), c.getBlue());
		}
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * "#rrggbb" for an opaque color, "#aarrggbb" otherwise; decode() reads both.
	 */
	public static String formatColor(Color c) {
		return formatColor(c, c.getAlpha() != 255);
	}

	/**
	 * The color of text such as "#ff8000", "#80ff8000", "0xff8000" or a standard name (any
	 * case); null for anything else.
	 */
	public static AColor getColor(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		for (Map.Entry<String, Color> e : STANDARD_COLORS.entrySet()) {
			if (e.getKey().equalsIgnoreCase(t)) {
				return new AColor(e.getValue());
			}
		}
		String hex = null;
		if (t.startsWith("#")) {
			hex = t.substring(1);
		} else if (t.toLowerCase(Locale.ROOT).startsWith("0x")) {
			hex = t.substring(2);
		}
		if (hex == null || !(hex.length() == 6 || hex.length() == 8) || !hex.matches("[0-9a-fA-F]+")) {
			return null;
		}
		long v = Long.parseLong(hex, 16);
		int alpha = hex.length() == 8 ? (int) ((v >> 24) & 0xff) : 255;
		return new AColor((int) ((v >> 16) & 0xff), (int) ((v >> 8) & 0xff), (int) (v & 0xff), alpha);
	}

	/**
	 * The color of the text (see getColor), or dflt when the text is empty or no color.
	 */
	public static Color decode(String s, Color dflt) {
		Color c = getColor(s);
		return c == null ? dflt : c;
	}

	/**
	 * The standard name of an opaque standard color, otherwise formatColor(c).
	 */
	public static String getString(Color c) {
		if (c == null) {
			return "";
		}
		if (c.getAlpha() == 255) {
			for (Map.Entry<String, Color> e : STANDARD_COLORS.entrySet()) {
				if (e.getValue().getRGB() == c.getRGB()) {
					return e.getKey();
				}
			}
		}
		return formatColor(c);
	}

	public static List<String> getStandardColorStrings() {
		return new ArrayList<>(STANDARD_COLORS.keySet());
	}

	/** Restarts the nextColor() sequence. */
	public static synchronized void resetColor() {
		sNextColor = 0;
	}

	/** The next color of a fixed sequence of well distinguishable colors, repeating. */
	public static synchronized Color nextColor() {
		Color c = PALETTE[sNextColor % PALETTE.length];
		sNextColor++;
		return c;
	}
}

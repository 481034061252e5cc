package com.velvevik.acl.ui;

import java.awt.Font;

public class AFont {

	private AFont() {
	}

	/**
	 * The family name and style of f as Font.decode reads them, e.g. "Dialog-BOLDITALIC" or
	 * "Serif-PLAIN"; the size is left out.
	 */
	public static String encodeNameStyle(Font f) {
		String style;
		if (f.isBold() && f.isItalic())
			style = "BOLDITALIC";
		else if (f.isBold())
			style = "BOLD";
		else if (f.isItalic())
			style = "ITALIC";
		else
			style = "PLAIN";
		return f.getFamily() + "-" + style;
	}
}

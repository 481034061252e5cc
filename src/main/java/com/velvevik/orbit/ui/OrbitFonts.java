/*
 * Loads TrueType fonts bundled under res/ beside this class at 16 points, logging and falling back
 * to plain 16-point SansSerif when loading fails; WORK_SANS_THIN is loaded once at class
 * initialisation.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

public class OrbitFonts {

	
	public static final Font WORK_SANS_THIN = getFont("WorkSans-Thin.ttf");

	
	public static Font getFont(String name) {
		name = "res/" + name;

		try {
			
			InputStream in = OrbitFonts.class.getResourceAsStream(name);
			
			return Font
				.createFont(Font.TRUETYPE_FONT, in)
				.deriveFont(16f);
			
		} catch (FontFormatException | IOException e) {
			ALog.logError(e, "Load font %s failed.", name);
			return new Font("SansSerif", Font.PLAIN, 16);
		}
	}

}

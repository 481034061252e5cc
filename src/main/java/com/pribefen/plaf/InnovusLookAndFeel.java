package com.pribefen.plaf;

import bibliothek.gui.DockController;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.theme.ThemeMap;

import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The look and feel of the Innovus theme (environment UI_THEME_INNOVUS): Swing's Metal look with
 * a flat gray palette, blue selection and plain fonts. The standard keys that callers read
 * (ToolBar.background/foreground, Separator.foreground, Button.disabledText, ...) come from Metal
 * with this palette.
 */
@SuppressWarnings("serial")
public class InnovusLookAndFeel extends MetalLookAndFeel {

	/**
	 * Gives the docking framework of controller the flat theme, whose tabs and titles take their
	 * colors from this look and feel. controller must belong to a CControl.
	 */
	public static void initDockTheme(DockController controller) {
		CControl control = controller.getProperties().get(CControl.CCONTROL);
		if (control != null)
			control.getThemes().select(ThemeMap.KEY_FLAT_THEME);
	}

	@Override
	public String getName() {
		return "Innovus";
	}

	@Override
	public String getID() {
		return "Innovus";
	}

	@Override
	public String getDescription() {
		return "Metal look and feel with the Innovus palette";
	}

	@Override
	public UIDefaults getDefaults() {
		// Metal reads its colors and fonts from the current theme while it builds its defaults.
		setCurrentTheme(new InnovusTheme());
		return super.getDefaults();
	}

	static class InnovusTheme extends DefaultMetalTheme {
		private static final ColorUIResource PRIMARY1 = new ColorUIResource(0x2F, 0x5A, 0x8C);
		private static final ColorUIResource PRIMARY2 = new ColorUIResource(0x4A, 0x7D, 0xB8);
		private static final ColorUIResource PRIMARY3 = new ColorUIResource(0xA9, 0xC6, 0xE8);
		private static final ColorUIResource SECONDARY1 = new ColorUIResource(0x6E, 0x6E, 0x6E);
		private static final ColorUIResource SECONDARY2 = new ColorUIResource(0xB4, 0xB4, 0xB4);
		private static final ColorUIResource SECONDARY3 = new ColorUIResource(0xDC, 0xDC, 0xDC);
		private static final FontUIResource CONTROL_FONT = new FontUIResource(Font.DIALOG, Font.PLAIN, 12);
		private static final FontUIResource SMALL_FONT = new FontUIResource(Font.DIALOG, Font.PLAIN, 10);

		@Override
		public String getName() {
			return "Innovus";
		}

		@Override
		protected ColorUIResource getPrimary1() {
			return PRIMARY1;
		}

		@Override
		protected ColorUIResource getPrimary2() {
			return PRIMARY2;
		}

		@Override
		protected ColorUIResource getPrimary3() {
			return PRIMARY3;
		}

		@Override
		protected ColorUIResource getSecondary1() {
			return SECONDARY1;
		}

		@Override
		protected ColorUIResource getSecondary2() {
			return SECONDARY2;
		}

		@Override
		protected ColorUIResource getSecondary3() {
			return SECONDARY3;
		}

		@Override
		public FontUIResource getControlTextFont() {
			return CONTROL_FONT;
		}

		@Override
		public FontUIResource getMenuTextFont() {
			return CONTROL_FONT;
		}

		@Override
		public FontUIResource getSystemTextFont() {
			return CONTROL_FONT;
		}

		@Override
		public FontUIResource getUserTextFont() {
			return CONTROL_FONT;
		}

		@Override
		public FontUIResource getWindowTitleFont() {
			return CONTROL_FONT;
		}

		@Override
		public FontUIResource getSubTextFont() {
			return SMALL_FONT;
		}
	}
}

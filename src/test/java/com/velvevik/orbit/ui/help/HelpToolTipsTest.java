package com.velvevik.orbit.ui.help;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class HelpToolTipsTest {

	//! an item of a docking drop-down (the canvas Theme choices) has neither action nor name; the
	//! tooltip listener still finds its key when the popup shows
	@Test
	void aMenuItemWithoutNameOrActionHasATipKey() {
		assertTrue(HelpToolTips.getTipKey(new JMenuItem("Classic Dark")).contains("Classic%20Dark"));
	}
}

package com.velvevik.acl.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

//!
//! The list search bar: Enter in its pattern field searches at once and selects the first
//! match; Enter again with the same text steps to the next match (the field passes the pattern
//! on every Enter).
//!
public class AListSearcherTest {

	@Test
	public void enterSelectsFirstMatchThenSteps() throws Exception {
		JList<String> list = new JList<>(new String[] { "alpha", "beta", "Alphabet", "gamma" });
		AListSearcher.UI ui = new AListSearcher.UI("Find:", list, AListSearcher.DefaultListItemToString);
		RegexFilterField f = ui.mFilterField;
		f.setText("alpha.*");
		f.postActionEvent();
		assertEquals(0, list.getSelectedIndex());
		f.postActionEvent();
		assertEquals(2, list.getSelectedIndex(), "patterns are not case sensitive");
		f.postActionEvent();
		assertEquals(0, list.getSelectedIndex());
	}
}

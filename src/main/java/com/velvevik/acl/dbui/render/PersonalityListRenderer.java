/*
 * Draws JList cells for Personality values, with the icon PersonalityUI gives for the
 * personality's type and its name. A null value shows textForNull, and any other object shows its
 * toString, both without an icon.
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.db.std.Personality;
import com.velvevik.orbit.ui.PersonalityUI;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Shows a Personality with the icon of its type and its name. */
public class PersonalityListRenderer extends DefaultListCellRenderer {

	private final String textForNull;

	public PersonalityListRenderer() {
		this("");
	}

	public PersonalityListRenderer(String textForNull) {
		this.textForNull = textForNull;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// The value goes to super as null so the text set below replaces the default text.
		super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);

		if (!(value instanceof Personality)) {
			setText(value == null ? textForNull : value.toString());
			setIcon(null);
			return this;
		}

		Personality p = (Personality) value;
		// A personality with no type gets no icon; one with no database shows "<Invalid>".
		setIcon(p.getType() == null ? null : PersonalityUI.getIconForPersonalityType(p.getType()));
		setText(p.getDb() == null ? "<Invalid>" : p.getName());
		return this;
	}
}

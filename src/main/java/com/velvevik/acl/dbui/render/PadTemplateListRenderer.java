/*
 * Draws JList cells for PadTemplate values, each with DBEResources.ICON_PAD and its name. A null
 * value shows textForNull, and any other object shows its toString; neither gets an icon.
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Shows a PadTemplate with the pad icon and its name. */
public class PadTemplateListRenderer extends DefaultListCellRenderer {

	private final String textForNull;

	public PadTemplateListRenderer() {
		this("");
	}

	public PadTemplateListRenderer(String textForNull) {
		this.textForNull = textForNull;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// The value is given to super as null so that the code below alone sets the text and icon.
		super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);

		if (!(value instanceof PadTemplate)) {
			setText(value == null ? textForNull : value.toString());
			setIcon(null);
			return this;
		}

		PadTemplate pt = (PadTemplate) value;
		setIcon(DBEResources.ICON_PAD);
		// A pad template with no database shows "<Invalid>" in place of its name.
		setText(pt.getDb() == null ? "<Invalid>" : pt.getName());
		return this;
	}
}

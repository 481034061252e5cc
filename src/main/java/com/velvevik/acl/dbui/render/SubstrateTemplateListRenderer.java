/*
 * Draws JList cells for SubstrateTemplate pairs of a substrate and a device template. When the
 * template is present and has a database, the cell shows "substrate (template)", e.g. "Sub1
 * (Chip)", with the template's icon. Otherwise it shows just the substrate's name and icon.
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.SubstrateTemplate;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a SubstrateTemplate as "substrate (template)" with the template's icon; a substrate that
 * no template instances shows its own name and substrate icon.
 */
public class SubstrateTemplateListRenderer extends DefaultListCellRenderer {

	private final String textForNull;

	public SubstrateTemplateListRenderer() {
		// By default a null cell reads "<Create New>".
		this("<Create New>");
	}

	public SubstrateTemplateListRenderer(String textForNull) {
		this.textForNull = textForNull;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);

		// Values that are not a SubstrateTemplate, and pairs whose substrate is null, are all
		// drawn with textForNull.
		Substrate s = value instanceof SubstrateTemplate ? ((SubstrateTemplate) value).getFirst() : null;
		if (s == null) {
			setText(textForNull);
			setIcon(null);
			return this;
		}
		if (s.getDb() == null) {
			setIcon(null);
			setText("<Invalid>");
			return this;
		}

		DeviceTemplate dt = ((SubstrateTemplate) value).getSecond();
		// A template with no database is treated like no template, so the cell falls back to the
		// substrate alone.
		if (dt != null && dt.getDb() != null) {
			setIcon(DbExplorerPanel.getIconForTemplate(dt));
			setText(String.format("%s (%s)", s.getName(), dt.getName()));
		} else {
			setIcon(DbExplorerPanel.getIconForSubstrate(s));
			setText(s.getName());
		}
		return this;
	}
}

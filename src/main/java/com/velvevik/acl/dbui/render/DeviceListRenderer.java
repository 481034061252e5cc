/*
 * Draws JList cells for a Device, or for the last device of a DevicePath. The icon comes from
 * DbExplorerPanel, and the text is the path's escaped string or else the device's name. The tool
 * tip is the template's name. Any other value, or a path with no last device, shows textForNull
 * with no icon.
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.DevicePath;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a Device (or the last device of a DevicePath) with its icon and name; the template name
 * is the tool tip.
 */
public class DeviceListRenderer extends DefaultListCellRenderer {

	private final String textForNull;

	public DeviceListRenderer() {
		this("");
	}

	public DeviceListRenderer(String textForNull) {
		this.textForNull = textForNull;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Passing null as the value keeps the default renderer from showing value.toString(). The
		// tool tip is cleared because the same component is reused for every cell.
		super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
		setToolTipText(null);

		Device d = null;
		String text = null;
		if (value instanceof DevicePath) {
			DevicePath p = (DevicePath) value;
			d = p.getLast();
			text = p.escapedString();
		} else if (value instanceof Device) {
			d = (Device) value;
		}

		if (d == null) {
			setText(textForNull);
			setIcon(null);
			return this;
		}

		setIcon(DbExplorerPanel.getIconForDevice(d));
		// A device with no database keeps its icon but shows "<Invalid>" and gets no tool tip.
		if (d.getDb() == null) {
			setText("<Invalid>");
			return this;
		}
		setText(text != null ? text : d.getName());
		if (d.getTemplate() != null)
			setToolTipText(d.getTemplate().getName());
		return this;
	}
}

/*
 * Renders DeviceTemplate.Type entries in a list with the type's DbExplorerPanel icon and its user
 * name, falling back to toString when that name is null; a null entry shows the placeholder text,
 * "<Invalid>" by default, with no icon.
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DeviceTemplateTypeListRenderer extends DefaultListCellRenderer {

	private final String textForNull;
	
	public DeviceTemplateTypeListRenderer() {
		this("<Invalid>");
	}
	
	public DeviceTemplateTypeListRenderer(String textForNull) {
		this.textForNull = textForNull;
	}
	
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Null is passed so the base class applies only the selection colors and border; the text
		// and icon are set below.
		super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
		if(value == null) {
			setText(textForNull);
			setIcon(null);
			return this;
		}
		
		DeviceTemplate.Type t = (DeviceTemplate.Type)value;
		
		setIcon(DbExplorerPanel.getIconForTemplateType(t));
		
		if(t.getUserName() != null)
			setText(t.getUserName());
		else
			setText(t.toString());
		
		return this;
	}

}

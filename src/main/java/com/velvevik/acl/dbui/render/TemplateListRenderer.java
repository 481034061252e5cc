/*
 * Renders DeviceTemplate entries by name with their DbExplorerPanel icon, or shows the placeholder
 * text for null. Each rendered entry is recorded so that getToolTipText can describe its type,
 * instance count and substrate.
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TemplateListRenderer extends DefaultListCellRenderer {

	private final String textForNull;
	/**
	 * Set on every render, null included. A JList renders the cell under the pointer just before
	 * asking for its tooltip, so at that point this holds that cell's template.
	 */
	private DeviceTemplate lastPick;
	
	public TemplateListRenderer() {
		this("");
	}
	
	public TemplateListRenderer(String textForNull) {
		this.textForNull = textForNull;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, null, index, 
				isSelected, cellHasFocus);
		
		DeviceTemplate t = (DeviceTemplate)value;
		lastPick = t;
		
		if(t == null) {
			setText(textForNull);
			setIcon(null);
			return this;
		}
		
		setIcon(DbExplorerPanel.getIconForTemplate(t));
		
		setText(t.getName());
		
		return this;
	}
	
	@Override
	public String getToolTipText() {
		if(lastPick != null) {
			DeviceTemplate t = lastPick;
			return String.format(
				"(%s) There are %d instances (%s) on Substrate %s", 
				(t.getType() == null) ? "null" : t.getType().toString(),
				t.getDeviceInstanceCount(), t.getName(), 
				(t.getSubstrate() == null) ? "<none>" : t.getSubstrate().getName()
					);
		}
		// A null last entry yields no tooltip.
		return null;
	}
	
}

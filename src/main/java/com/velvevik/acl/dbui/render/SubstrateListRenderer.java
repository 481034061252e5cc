/*
 * Renders Substrate entries by name with their DbExplorerPanel icon. A substrate whose getDb() is
 * null shows "<Invalid>", and any other value shows the placeholder text, "<Create New>" by
 * default.
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.db.std.Substrate;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class SubstrateListRenderer extends DefaultListCellRenderer {
	
	private final String textForNull;
	
	public SubstrateListRenderer() {
		this("<Create New>");
	}
	
	public SubstrateListRenderer(String textForNull) {
		this.textForNull = textForNull;
	}
	
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object val,
			int index, boolean isSelected, boolean hasFocus) {
		super.getListCellRendererComponent(list, null, index, isSelected, hasFocus);
		
		// The instanceof check also fails for null, so a null entry falls to the placeholder
		// branch.
		if(val instanceof Substrate) {
			setIcon(DbExplorerPanel.getIconForSubstrate((Substrate)val));
			if(((Substrate) val).getDb() == null)
				setText("<Invalid>");
			else 
				setText(((Substrate)val).getName());
		} else { 
			setText(textForNull);
		}
		
		return this;
	}
}

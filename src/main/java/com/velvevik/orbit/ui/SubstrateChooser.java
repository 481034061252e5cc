/*
 * A combo box that lists a database's substrates sorted by name. An optional null entry at index 0
 * is drawn by SubstrateListRenderer, which is given the "<Create New>" label.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.SubstrateListRenderer;

import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class SubstrateChooser extends JComboBox<Substrate> {
	protected Db mDb;
	protected boolean mAllowCreate = false; 
	
	public SubstrateChooser(Db db) {
		super();
		this.mDb = db;
		this.setRenderer(new SubstrateListRenderer("<Create New>")); 
		reload();
	}

	public void setAllowCreate(boolean allowCreate) {
		// Returning early on no change keeps the list from getting a second null or losing a real
		// substrate at index 0.
		if( allowCreate == mAllowCreate )
			return;
		
		mAllowCreate = allowCreate;
		if( mAllowCreate ) {
			insertItemAt(null, 0);
		} else {
			removeItemAt(0);
		}
	}
	
	public Substrate getSelectedItem() {
		return (Substrate) super.getSelectedItem();
	}
	
	public void reload() {
		Substrate oldSel = getSelectedItem();
		
		List<Substrate> elems = new LinkedList<>();
		if( mAllowCreate )
			elems.add(null);
		mDb.getObjects(Substrate.class).stream()
			.sorted(Substrate.NameComparator)
			.forEach(elems::add);
		this.setModel(new DefaultComboBoxModel<Substrate>(elems.toArray(new Substrate[elems.size()])));
		// The old selection is restored only if it was a real substrate, so the null entry is not
		// kept across a reload.
		if( oldSel != null )
			setSelectedItem(oldSel);
	}
}

package com.velvevik.acl.jfxui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.DbDialog;

import java.awt.Dialog;
import java.awt.Window;

/**
 * A dialog bound to one design database whose content is one AJFXPanel: the base of the table
 * editors. Subclasses return the panel from createJfxPanel and call init() once the fields the
 * panel reads are set.
 */
@SuppressWarnings("serial")
public abstract class AJFXDesignDialog extends DbDialog {

	public AJFXDesignDialog(Db db, Window owner, String title) {
		super(db, owner, title);
	}

	public AJFXDesignDialog(Db db, Window owner, String title, Dialog.ModalityType modality) {
		super(db, owner, title, modality);
	}

	/** The panel shown as the whole content of the dialog. */
	protected abstract AJFXPanel createJfxPanel();

	/** Puts the panel in the dialog, starts its scene, sizes the dialog to the panel's preferred size. */
	protected void init() {
		AJFXDialog.install(this, createJfxPanel());
	}
}

package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import com.velvevik.acl.db.Db;

/**
 * A dialog that works on one Db: while shown it closes itself when that Db is closed.
 */
public class DbDialog extends ADialog {
	private static final long serialVersionUID = 1L;

	protected Db mDb;
	protected boolean mDbClosed;

	protected final Db.DbListener mDbListener = new Db.DbListenerAdapter() {
		@Override
		public void dbClosing(Db db) {
			if (db != null && db == mDb) {
				if (SwingUtilities.isEventDispatchThread())
					closeForDb();
				else
					SwingUtilities.invokeLater(DbDialog.this::closeForDb);
			}
		}
	};

	public DbDialog(Db db) {
		this(db, (Component) null);
	}

	public DbDialog(Db db, Component owner) {
		super(owner);
		init(db);
	}

	public DbDialog(Db db, Component owner, String title) {
		super(owner, title);
		init(db);
	}

	public DbDialog(Db db, Component owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
		init(db);
	}

	private void init(Db db) {
		mDb = db;
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				Db.removeDbListener(mDbListener);
			}
		});
	}

	public Db getDb() {
		return mDb;
	}

	/** Whether the dialog's Db has been closed. */
	public boolean dialogDbClosed() {
		return mDbClosed || (mDb != null && mDb.closed());
	}

	/** The Db went away: the dialog is closed for good. */
	protected void closeForDb() {
		mDbClosed = true;
		Db.removeDbListener(mDbListener);
		setVisible(false);
		dispose();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Again after an earlier close; never twice.
			Db.removeDbListener(mDbListener);
			Db.addDbListener(mDbListener);
		}
		super.setVisible(visible);
	}
}

/*
 * Keeps an InteractiveSelModePnl in step with the current design's selection. Four listeners are
 * created here and exposed through getters for a caller to attach. Selection changes and the end
 * of coalesced transactions pass the first selected HierInst to the panel, and highlights pass the
 * first highlighted one. A current-database change replaces the panel with a new one before
 * updating it, and getContentPane returns whichever panel is current when it is called.
 */
package com.velvevik.orbit.ui.side_panels;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.side_panels.sel_option.InteractiveSelModePnl;

import java.util.Optional;

import javax.swing.JPanel;

public class SelOptionWorkspace {
	protected final Selection.SelectionListener mOptionSelListener;
	protected final OrbitApp.CurrentDbListener mCurDbListener;
	/**
	 * Updates only when coalescing switches off, giving one update per finished grouped
	 * transaction.
	 */
	protected final DbHistory.Listener mDbTransListener = new DbHistory.ListenerAdapter() {
		public void coalesceChange(boolean newCoalesceState) {
			if (newCoalesceState == false) {
				updatePanel();
			}
		}
	};
	protected final DbObjectHighlighter.HighlightListener mHighlightListener = new DbObjectHighlighter.HighlightListener() {
		@Override
		public void highlight(DbObjectHighlighter highlighter) {
			Optional<HierInst<DbObject>> hierObj = highlighter.getHighlights().findFirst();
			if (hierObj.isPresent()) {
				mSelPnl.updateSel(hierObj.get());
			}
		}

		@Override
		public void clear(DbObjectHighlighter highlighter) {
		}
	};

	public SelOptionWorkspace() {
		this.mOptionSelListener = set -> {
			updatePanel();
		};
		this.mCurDbListener = (newDb -> {
			resetPanel();
		});
	}

	/**
	 * Does nothing while a transaction is being coalesced or when there is no database or design.
	 * An empty selection leaves the panel's previous selection in place.
	 */
	protected void updatePanel() {
		Db db = OrbitIO.getCurDb();
		if (db == null || db.getHistory().inTransactionCoalesce())
			return;
		Design design = Design.getDesign(db);
		if (design == null)
			return;
		Selection sel = design.getCurSelection();
		IterableIterator<HierInst<DbObject>> allHierInsts = sel.getAllHierInsts();
		HierInst<DbObject> hierInst = (!allHierInsts.hasNext()) ? null : allHierInsts.next();
		if (hierInst != null) {
			mSelPnl.updateSel(hierInst);
		}
	}

	/**
	 * Replaces the panel, so getContentPane returns the new instance after this call.
	 */
	protected void resetPanel() {
		mSelPnl = new InteractiveSelModePnl();
		updatePanel();
	}

	public Selection.SelectionListener getSelListener() {
		return mOptionSelListener;
	}

	public OrbitApp.CurrentDbListener getCurDbListener() {
		return mCurDbListener;
	}

	public DbHistory.Listener getDbHistoryListener() {
		return mDbTransListener;
	}

	public DbObjectHighlighter.HighlightListener getHighlightListener() {
		return mHighlightListener;
	}

	/**
	 * Initialized before the constructor body runs, so the listeners always find a panel.
	 */
	private InteractiveSelModePnl mSelPnl = new InteractiveSelModePnl();

	public JPanel getContentPane() {
		return mSelPnl;
	}

}

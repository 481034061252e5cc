/*
 * Renames a caller-given list of terms in one device by a regex rule. The user filters the list
 * with a selector regex and enters a new-name rule; on OK each visible selected term gets the name
 * BulkHelper derives from its shown string. If that name belongs to an existing term that the rule
 * itself would leave unchanged, the two terms are merged and the renamed one is deleted. Every
 * change goes out as a Cp command string within one database history transaction on the Swing
 * event thread, after which the dialog closes.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ItemBoxType;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NewNameBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ObjItemBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.TermBox;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Window;
import java.util.List;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class UserBulkRenameTermUI extends BulkCreateUI<Term>{
	
	private static final String TITLE = "Bulk Rename Nets";
	/**
	 * Terms offered for renaming, supplied by the caller; assigned before init() because
	 * newSelectedBox reads it while the panel is built.
	 */
	private List<Term> mUserTerms;
	
	public static UserBulkRenameTermUI showUI(Window owner, DevicePath childDevPath, List<Term> userTerms) {
		// construct the dialog
		UserBulkRenameTermUI dlg = new UserBulkRenameTermUI(owner, childDevPath, userTerms);
		// show the dialog
		dlg.setVisible(true);
		// return the dialog
		return dlg;
	}
	
	protected UserBulkRenameTermUI(Window owner, DevicePath childDevPath, List<Term> userTerms) {
		super(owner, TITLE, childDevPath);
		// init state
		mUserTerms = userTerms;
		// initialize UI
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new BulkRanameTermPanel();
	}
	
	protected class BulkRanameTermPanel extends BulkCreatePanel {

		@Override
		protected ObjItemBox<Term> newSelectedBox() {
			return new TermBox(getChildDevPath(), ItemBoxType.SELET, mUserTerms);
		}

		@Override
		protected NewNameBox newNewItemBox() {
			return new NewNameBox(getChildDevPath());
		}
		
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				SwingUtilities.invokeLater(() -> {
					try (DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk rename terms")) {
						// Compiled once for the whole OK action and reused for each item and each
						// conflict check.
						Pattern selectorPattern = getSelectorPattern(getSelectorRegex(), getSelectorRegexFlags());
					
						// Only items that are both visible under the current filter and selected
						// are processed.
						for (Term item : AUtil.arrayList(mUserTerms)) {
							if(!isVisibleSelectedItem(item)) {
								continue;
							}							
							
							String refStr = getSelectorShowedStr(item);
							String newName = getNewName(selectorPattern, refStr);
							// No derived name, or an empty one, leaves the term as it is.
							if (newName == null || newName.isEmpty()) {
								continue;
							}
							
							// Example: renaming T1 to T2 while T2 exists. If the rule would rename
							// T2 too, T1 just takes the name; otherwise T1 is merged into T2.
							if (isNameConflict(selectorPattern, newName)) {
								ALog.flogWarn("Rename %s to an existing term name '%s'. Merge two terms.", item.getName(), newName);
								cpMergeAndDeleteTerm(item, newName);
							} else {
								cpSetName(item, newName);
							}																
						}
					}
					
					UIUtil.closeWindow(UserBulkRenameTermUI.this);
				});
			};
		}

		/**
		 * The surviving term is found in getChildDevT() under the new name and receives
		 * mergeAndDelete with the renamed term as argument.
		 */
		private void cpMergeAndDeleteTerm(Term item, String newName) {
			Term newTerm = getChildDevT().getTerm(newName);
			Cp.exec("%s.mergeAndDelete(%s)", CpHelper.getObjCmdStr(newTerm), CpHelper.getObjCmdStr(item));
		}

		private void cpSetName(Term item, String newName) {
			Cp.exec("%s.setName(\"%s\")", CpHelper.getObjCmdStr(item), newName);
		}
				
		private String getNewName(Pattern selectorPattern, String refStr) {
			return BulkHelper.getNewName(selectorPattern, refStr, getNewNameRegex());
		}
		
		private Pattern getSelectorPattern(String regex, int regexFlags) {
			return Pattern.compile(regex, regexFlags);
		}
		
		/**
		 * A name conflicts only if the child device's template has a term with it and
		 * isRenamedName says the rule keeps that term's name.
		 */
		private boolean isNameConflict(Pattern selectorPattern, String name) {
			return getChildDev().getTemplate().getTerm(name) != null && !isRenamedName(selectorPattern, name);
		}
		
		/**
		 * Returns true only for a non-null derived name that differs from the given one.
		 */
		private boolean isRenamedName(Pattern selectorPattern, String name) {
			String newName = getNewName(selectorPattern, name);
			return newName != null && !newName.equals(name);
		}
	}

}

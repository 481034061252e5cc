/*
 * Renames a caller-given list of nets in one device by a regex rule. The user narrows the list
 * with a selector regex and enters a new-name rule; on OK every visible selected net gets the name
 * that BulkHelper derives from its shown string. When that name already belongs to a net that the
 * same rule would leave unchanged, the net is merged into the existing one and deleted instead of
 * renamed. All changes are issued as Cp command strings inside one database history transaction on
 * the Swing event thread, and then the dialog closes.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ItemBoxType;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NetBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NewNameBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ObjItemBox;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Window;
import java.util.List;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class UserBulkRenameNetUI extends BulkCreateUI<Net>{
	
	private static final String TITLE = "Bulk Rename Nets";
	/**
	 * The nets offered for renaming, supplied by the caller; set before init() so that
	 * newSelectedBox can use it while the panel is built.
	 */
	private List<Net> mUserNets;
	
	public static UserBulkRenameNetUI showUI(Window owner, DevicePath childDevPath, List<Net> userNets) {
		// construct the dialog
		UserBulkRenameNetUI dlg = new UserBulkRenameNetUI(owner, childDevPath, userNets);
		// show the dialog
		dlg.setVisible(true);
		// return the dialog
		return dlg;
	}
	
	protected UserBulkRenameNetUI(Window owner, DevicePath childDevPath, List<Net> userNets) {
		super(owner, TITLE, childDevPath);
		// init state
		mUserNets = userNets;
		// initialize UI
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new BulkRanameNetPanel();
	}
	
	protected class BulkRanameNetPanel extends BulkCreatePanel {

		@Override
		protected ObjItemBox<Net> newSelectedBox() {
			return new NetBox(getChildDevPath(), ItemBoxType.SELET, mUserNets);
		}

		@Override
		protected NewNameBox newNewItemBox() {
			return new NewNameBox(getChildDevPath());
		}
		
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				SwingUtilities.invokeLater(() -> {
					try (DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk rename nets")) {
						// Compiled once per OK press and shared by every item and by the conflict
						// checks.
						Pattern selectorPattern = getSelectorPattern(getSelectorRegex(), getSelectorRegexFlags());
					
						// Iterates over AUtil.arrayList(mUserNets) rather than over the field
						// directly; items hidden by the filter or not selected are skipped.
						for (Net item : AUtil.arrayList(mUserNets)) {
							if(!isVisibleSelectedItem(item)) {
								continue;
							}							
							
							String refStr = getSelectorShowedStr(item);
							String newName = getNewName(selectorPattern, refStr);
							// A null or empty result means the rule gives no new name for this
							// net, so it is left untouched.
							if (newName == null || newName.isEmpty()) {
								continue;
							}
							
							// Unused nets are skipped even when a new name was derived for them.
							if(item.isUnused()) continue;
							
							// Conflict example: renaming A to B while a net B exists. If the rule
							// maps B to C, B is going away, so A is simply renamed; if the rule
							// gives null or B for B, A is merged into B.
							if (isNameConflict(selectorPattern, newName)) {
								ALog.flogWarn("Rename %s to an existing net name '%s'. Merge the net into '%s'.", item.getName(), newName, newName);

								// there is an existing net then merge and delete the reference one
								cpMergeAndDeleteNet(item, newName);
							} else {
								// set new name directly
								cpNetSetName(item, newName);
							}
						}
					}
					
					UIUtil.closeWindow(UserBulkRenameNetUI.this);
				});
			};
		}

		private void cpNetSetName(Net item, String newName) {
			Cp.exec("%s.setName(\"%s\");", CpHelper.getObjCmdStr(item), newName);
		}
		
		/**
		 * Looks up the surviving net by its new name in getChildDevT() and issues mergeAndDelete
		 * on it with the renamed net as the argument.
		 */
		private void cpMergeAndDeleteNet(Net item, String newName) {			
			Net newNet = getChildDevT().getNet(newName);
			Cp.exec("%s.mergeAndDelete(%s);", CpHelper.getObjCmdStr(newNet), CpHelper.getObjCmdStr(item));
		}
		
		private String getNewName(Pattern selectorPattern, String refStr) {
			return BulkHelper.getNewName(selectorPattern, refStr, getNewNameRegex());
		}
		
		private Pattern getSelectorPattern(String regex, int regexFlags) {
			return Pattern.compile(regex, regexFlags);
		}
		
		/**
		 * True only when a net with this name exists in the child device's template and
		 * isRenamedName reports that the rule would not move it.
		 */
		private boolean isNameConflict(Pattern selectorPattern, String name) {
			return getChildDev().getTemplate().getNet(name) != null && !isRenamedName(selectorPattern, name);
		}
		
		/**
		 * True only when the rule yields a non-null name different from the input; null or the
		 * same name counts as not renamed.
		 */
		private boolean isRenamedName(Pattern selectorPattern, String name) {
			String newName = getNewName(selectorPattern, name);
			return newName != null && !newName.equals(name);
		}
	}

}

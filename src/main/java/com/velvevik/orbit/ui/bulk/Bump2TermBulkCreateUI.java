/*
 * A dialog for creating terms from bump devices under a device path. Its selected box lists bumps
 * using two string getters, one for bump text and one for bump net text, with a box for the new
 * names beside it. On OK, Bump2TermBulkCreate runs with the selector's string getter inside one
 * database transaction. It also sends one setBumpTerm command for each template-to-selection entry
 * passed in. When the dialog is opened from a path string, that map is empty, so no setBumpTerm
 * commands are sent.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.bump.BumpSelectedInfo;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.term.Bump2TermBulkCreate;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class Bump2TermBulkCreateUI
		extends BulkCreateUI<Device> {

	private static final String TITLE = "Bulk Create Terms from Bumps";

	/**
	 * Held by reference as passed in; each entry becomes one setBumpTerm command, and an empty map
	 * adds none.
	 */
	private final Map<DeviceTemplate, BumpSelectedInfo> mBumpDevT2SelectedInfo;

	public static Bump2TermBulkCreateUI showUI(Window owner, Db db,
			String devPathStr) {
		DevicePath devPath = DevicePath.fromString(db, devPathStr);
		if (devPath == null) {
			ALog.logError("DevicePath '%s' does not exist", devPathStr);
			return null;
		}
		return showUI(owner, devPath, Collections.emptyMap());
	}

	public static Bump2TermBulkCreateUI showUI(Window owner,
			DevicePath devPath,
			Map<DeviceTemplate, BumpSelectedInfo> bumpSelectedInfos) {
		Bump2TermBulkCreateUI dlg =
				new Bump2TermBulkCreateUI(owner, devPath, bumpSelectedInfos);
		dlg.setVisible(true);
		return dlg;
	}

	protected Bump2TermBulkCreateUI(Window owner,
			DevicePath devPath,
			Map<DeviceTemplate, BumpSelectedInfo> bumpDevT2SelectedInfo) {
		super(owner, TITLE, devPath);
		mBumpDevT2SelectedInfo = bumpDevT2SelectedInfo;
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new Bump2TermBulkCreatePanel();
	}

	protected class Bump2TermBulkCreatePanel extends BulkCreatePanel {

		protected Bump2TermBulkCreatePanel() {}

		@Override
		protected ItemBoxs.ObjItemBox<Device> newSelectedBox() {
			// The two getters give the box two ways to turn a bump device into text;
			// getSelectorStringGetter later passes one of them to the bulk command.
			List<BulkHelper.StringGetter<Device>> stringGetters = AUtil.arrayList(
					BulkHelper.BumpStringGetter,
					BulkHelper.BumpNetStringGetter);
			return new ItemBoxs.BumpBox(Bump2TermBulkCreateUI.this.getChildDevPath(),
					ItemBoxs.ItemBoxType.SELET, null, stringGetters);
		}

		@Override
		protected ItemBoxs.NewNameBox newNewItemBox() {
			return new ItemBoxs.NewNameBox(Bump2TermBulkCreateUI.this.getChildDevPath());
		}

		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				SwingUtilities.invokeLater(() -> {
					try (DbHistory.DbTransaction transaction =
							DbHistory.newDbTransaction(Bump2TermBulkCreateUI.this.getDb(),
									"Bulk create terms from bumps")) {
						// Unlike the rename dialogs, this also passes the selector's current
						// string getter along with the class.
						cpBulkCreate(Bump2TermBulkCreate.class,
								getSelectorStringGetter());
					}
					UIUtil.closeWindow(Bump2TermBulkCreateUI.this);
				});
			};
		}

		@Override
		protected void cpPreExecuteCmd() {
			// Sends one command per map entry, in the map's iteration order, pairing each template
			// with its entry's term. The commands refer to _bulkCreate, so that variable must
			// already exist when this runs.
			Bump2TermBulkCreateUI.this.mBumpDevT2SelectedInfo.forEach((k, v) -> {
				Cp.exec("_bulkCreate.setBumpTerm(%s, %s)",
						CpHelper.getObjCmdStr(k),
						CpHelper.getObjCmdStr(v.getTerm()));
			});
		}

	}

}

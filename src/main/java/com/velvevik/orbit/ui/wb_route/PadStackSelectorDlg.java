/*
 * Lets the user tick a subset of the via pad templates on a device path's substrate, in a modal
 * dialog. setupModel fills the list model from PadTemplateComboBox.findPadTemplates, keeping that
 * method's name order. The constructor lays out a select-all box, the list and the buttons, then
 * adds listeners and applies the initial selection. The tristate All box and the row checks are
 * kept in step through stateUpdate, whose flag stops each listener from setting off the other.
 * Once the dialog closes, callers read getUserOked and then getSelected or getSelectedInOrder.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.ui.ACheckBoxList;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ATristateCheckBox;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class PadStackSelectorDlg extends ADialog {
	/**
	 * Mirrors the row checks: true when every row is checked, false when none is, and null (mixed)
	 * otherwise.
	 */
	protected ATristateCheckBox mCbSelectAll;
	protected JButton mBtnEdit, mBtnApply;
	/**
	 * Only the OK action sets this, so closing with Cancel or Escape leaves it false.
	 */
	protected boolean mUserOked = false;
	protected DevicePath mDevicePath;

	protected final DefaultListModel<PadTemplate> mPm = new DefaultListModel<PadTemplate>();
	protected final ACheckBoxList<PadTemplate> mList = new ACheckBoxList<PadTemplate>(mPm);

	/**
	 * The dialog is modal, so setVisible blocks until it closes, and the returned dialog already
	 * holds the user's answer.
	 */
	public static PadStackSelectorDlg showMe(Window owner, DevicePath dp, Set<PadTemplate> initSel) {
		PadStackSelectorDlg lsd = new PadStackSelectorDlg(owner, dp, initSel);
		lsd.setVisible(true);
		return lsd;
	}

	/**
	 * Opens the padstack editor and then reloads the list, so that pads added or renamed there
	 * show up here.
	 */
	private ActionListener mEditPadStackAction = ae -> {
		PadStackDlg.createDialog(this, mDevicePath);
		setupModel(mDevicePath);
	};

	/**
	 * Clears and refills the model on each call; a null path leaves the list empty and logs a
	 * warning.
	 */
	private void setupModel(DevicePath dp) {
		mPm.clear();
		if (dp != null) {
			PadTemplateComboBox.findPadTemplates(dp, new HashMap<PadTemplate, Integer>()).stream()
					.forEach(pt -> mPm.addElement(pt));
		} else {
			ALog.logWarn("Empty substrate");
		}
	}

	/**
	 * Listeners are added only after the model is filled and the window is packed, and setChecked
	 * runs last so that the initial ticks go through them.
	 */
	public PadStackSelectorDlg(Window owner, DevicePath dp, Set<PadTemplate> initSel) {
		super(owner);
		mDevicePath = dp;

		setModal(true);
		setTitle("Select Padstacks");
		GridBagManager l = GridBagManager.layout(this);
		mCbSelectAll = (ATristateCheckBox) l.add(new ATristateCheckBox("All"),
				GridBagManager.LEFT_REMAINX.insetBottom(0));
		l.newline();

		// Pads
		mList.setCellRenderer(new ACheckBoxList.CheckBoxListCellRenderer<PadTemplate>() {
			@Override
			public Boolean isChecked(int idx) {
				return mList.isChecked(idx);
			}

			// Joins the pad's layer names in Layer's natural order with '/', so a pad on layers
			// named A and B shows (A/B).
			private String usageLayer(PadTemplate pt) {
				StringBuilder s = new StringBuilder();
				ArrayList<Layer> layers = new ArrayList<Layer>(pt.getLayers());
				Collections.sort(layers);
				for (Layer l : layers) {
					if (s.length() > 0)
						s.append('/');
					s.append(l.getName());
				}
				return s.toString();
			}

			@Override
			public Component getListCellRendererComponent(JList<? extends PadTemplate> list, PadTemplate pt, int index,
					boolean isSelected, boolean cellHasFocus) {
				// Passes null as the value so that the base renderer sets up check and selection
				// state only, and the label text is set just below.
				super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
				String text = String.format("<html>%s <font color='gray'>(%s)</font></html>", pt.getName(),
						usageLayer(pt));
				mLabel.setText(text);
				return this;
			}
		});
		// Row selection is separate from the check marks that getSelected reports.
		mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		l.add(new JScrollPane(mList), GridBagManager.FILLALL_REMAINX);
		l.newline();

		// Buttons
		l.push(GridBagManager.RIGHT);
		mBtnEdit = (JButton) l.add(new JButton("Edit Padstacks"), GridBagManager.LEFT);
		mBtnEdit.addActionListener(mEditPadStackAction);
		mBtnApply = (JButton) l.add(new JButton("OK"), GridBagManager.RIGHT);
		mBtnApply.addActionListener(mOk);
		JButton btnClose = new JButton("Cancel");
		l.add(btnClose, GridBagManager.RIGHT);
		l.pop();

		setupModel(dp);

		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, mBtnApply);
		pack();
		// Uses the packed size as the floor so the dialog cannot shrink below its laid-out
		// content.
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);

		// With 3 pads of which 1 is checked, both flags end false and the All box goes mixed
		// (null); an empty list leaves allSel true, so the box shows checked.
		mList.addCheckListener(idx -> stateUpdate(() -> {
			boolean allSel = true, noneSel = true;
			Set<PadTemplate> curSel = getSelected();
			for (PadTemplate pt : AIterableItr.itr(mPm.elements())) {
				if (curSel.contains(pt))
					noneSel = false;
				else
					allSel = false;
			}
			Boolean newState = null;
			if (allSel)
				newState = true;
			else if (noneSel)
				newState = false;
			mCbSelectAll.setState(newState);
		}));
		// A click that leaves the box mixed is forced to checked, so the click always checks or
		// clears every row.
		mCbSelectAll.addActionListener(ae -> stateUpdate(() -> {
			if (mCbSelectAll.getState() == null)
				mCbSelectAll.setSelected(true);
			mList.checkAll(mCbSelectAll.isSelected());
		}));
		setChecked(initSel);
	}

	protected boolean mInStateUpdate = false;

	/**
	 * Runs r unless another update is already in progress, and clears the flag in finally so that
	 * an exception cannot leave updates blocked.
	 */
	protected void stateUpdate(Runnable r) {
		if (mInStateUpdate)
			return;
		mInStateUpdate = true;
		try {
			r.run();
		} finally {
			mInStateUpdate = false;
		}
	}

	/**
	 * Linear search that matches by identity (==), not equals; it returns null when the pad is not
	 * in the list.
	 */
	protected Integer getIndexOfPadTemplate(LinkedList<APair<Integer, PadTemplate>> pairs, PadTemplate pt) {
		for (APair<Integer, PadTemplate> pair : pairs)
			if (pair.second == pt)
				return pair.first;
		return null;
	}

	/**
	 * A null set returns early and leaves the current checks as they are; otherwise all checks are
	 * cleared and pads not in the list are skipped.
	 */
	protected void setChecked(Set<PadTemplate> pts) {
		if (pts == null)
			return;
		// ListModel has no indexOf, so map each item to its index instead.
		LinkedList<APair<Integer, PadTemplate>> pairs = new LinkedList<APair<Integer, PadTemplate>>();
		mList.getIndexedItems().forEach(p -> pairs.add(p));
		mList.clearChecked();
		pts.forEach(pt -> {
			Integer idx = getIndexOfPadTemplate(pairs, pt);
			if (idx != null)
				mList.setChecked(idx, true);
		});
	}

	/**
	 * Sets the flag before closing so that the caller sees it once setVisible returns.
	 */
	protected ActionListener mOk = new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					mUserOked = true;
					UIUtil.closeWindow(PadStackSelectorDlg.this);
				}
			};

	/**
	 * Order is lost in the set; getSelectedInOrder keeps the order getCheckedItems gives.
	 */
	public Set<PadTemplate> getSelected() {
		return mList.getCheckedItems().stream().collect(Collectors.toSet());
	}

	public List<PadTemplate> getSelectedInOrder() {
		return mList.getCheckedItems().stream().collect(Collectors.toList());
	}

	public boolean getUserOked() {
		return mUserOked;
	}
}

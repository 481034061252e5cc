/*
 * Modal dialog for editing one column of the shared ColView: left or right alignment and the inset
 * from that edge. The fields start from the column at the given index, only the field for the
 * chosen side accepts input, and OK writes the alignment and parsed inset straight into that live
 * column object before closing. Values are shown and read in the current design's user unit.
 */
package com.velvevik.orbit.colView;

import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ColViewColEditDlg extends ADialog {
	/**
	 * ith must index an existing column of ColView.TheColView, since init reads that column to
	 * fill the fields.
	 */
	public static ColViewColEditDlg createDialog(Window owner, boolean create, int ith) {
		ColViewColEditDlg dlg = null;
		dlg = new ColViewColEditDlg(owner);
		dlg.init(create, ith);
		return dlg;
	}

	protected AAppView mView;

	protected javax.swing.JTextField mLeftEdgeDistance;
	protected javax.swing.JTextField mRightEdgeDistance;
	protected ButtonGroup mAlignGroup = new AButtonGroup();
	protected javax.swing.JRadioButton mLeftAligned;
	protected javax.swing.JRadioButton mRightAligned;
	protected int mIth;
	/**
	 * The column object that OK edited; null until OK is pressed.
	 */
	protected ColData mAccepted;

	public ColViewColEditDlg(Window owner) throws HeadlessException {
		super(owner);
	}

	public ColData getAccepted() {
		return mAccepted;
	}

	protected void init(boolean create, int ith) {
		mView = OrbitIO.getCurView();
		mIth = ith;
		setTitle("Edit Column ");
		setModal(true);
		GridBagManager l = new GridBagManager(getContentPane());
		l.pushFill();
		mLeftAligned = new JRadioButton("Align Left");
		mLeftEdgeDistance = new JTextField(10);
		mRightAligned = new JRadioButton("Align Right");
		mRightEdgeDistance = new JTextField(10);
		// ----add widgets----
		l.add(mLeftAligned, GridBagManager.FILLX_REMAINX);
		l.newline();
		l.add("Inset from left edge of  die:");
		l.add(mLeftEdgeDistance);
		l.newline();
		l.add(mRightAligned, GridBagManager.FILLX_REMAINX);
		l.newline();
		l.add("Inset from right edge of die:");
		l.add(mRightEdgeDistance);
		mAlignGroup.add(mLeftAligned);
		mAlignGroup.add(mRightAligned);

		l.pop();

		l.newline();
		l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
		JButton btnOk = new JButton("OK");
		l.add(btnOk, GridBagManager.RIGHT);
		btnOk.addActionListener(mOk);
		JButton btnClose = new JButton("Cancel");
		l.add(btnClose, GridBagManager.RIGHT);
		l.pop();

		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
		pack();
		setMinimumSize(getPreferredSize());
		// updateUI selects a radio button before enableUI runs, so the enabled field matches the
		// column's current side.
		updateUI();
		UIUtil.center(this);
		enableUI();
		// based on right vs left radio button the part of the dlg is disabled
		mLeftAligned.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				enableUI();
			}
		});
		mRightAligned.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				enableUI();
			}
		});

	}

	/**
	 * Runs at start and on each radio click; the field for the other side is disabled.
	 */
	protected void enableUI() {
		if (mLeftAligned.isSelected()) {
			mLeftEdgeDistance.setEnabled(true);
			mRightEdgeDistance.setEnabled(false);
		} else {
			mLeftEdgeDistance.setEnabled(false);
			mRightEdgeDistance.setEnabled(true);
		}
	}

	protected void populateControl() {

	}

	protected void updateUI() {
		Unit unit = Design.getUnit(OrbitIO.getCurDb());
		ColData cd = ColView.TheColView.columns.get(mIth);
		// Only the field for the column's side is filled, with the stored value converted to the
		// user unit; the other field stays empty.
		long d = cd.inset;
		if (cd.isAlignLeft()) {
			mLeftAligned.setSelected(true);
			mLeftEdgeDistance.setText(unit.toUserStr(d));
		} else {
			mRightAligned.setSelected(true);
			mRightEdgeDistance.setText(unit.toUserStr(d));
		}
	}

	protected ActionListener mOk = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			Db db = OrbitIO.getCurDb();
			Design currentDesign = Design.getDesign(db);
			Unit unit = currentDesign.getUnit();
			// The alignment is written before the number is checked; when validation rejects the
			// text the handler returns without closing and without changing the inset.
			mAccepted = ColView.TheColView.columns.get(mIth);
			mAccepted.setAlignLeft(mLeftAligned.isSelected());
			// Blank text leaves the inset at 0.
			long d = 0;
			if (mLeftAligned.isSelected()) {
				if (!mLeftEdgeDistance.getText().isEmpty()) {
					try {
						AFieldValidator.validateDouble(mLeftEdgeDistance);
					} catch (AFieldValidator.AFieldValidationException ve) {
						return;
					}
					// Thousands separators are stripped before parsing, so 1,250.5 parses as
					// 1250.5, then fromUser turns that user-unit value into the stored long.
					d = unit.fromUser(Double.parseDouble(mLeftEdgeDistance.getText().replace(",", "")));
				}
			} else {
				if (!mRightEdgeDistance.getText().isEmpty()) {
					try {
						AFieldValidator.validateDouble(mRightEdgeDistance);
					} catch (AFieldValidator.AFieldValidationException ve) {
						return;
					}
					d = unit.fromUser(Double.parseDouble(mRightEdgeDistance.getText().replace(",", "")));
				}
			}
			mAccepted.setInset(d);

			UIUtil.closeWindow(ColViewColEditDlg.this);
		}
	};
}

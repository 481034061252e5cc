/*
 * A non-modal dialog that edits a placed device's location, rotation, mirror flag, template type
 * and template size, and applies each edit immediately by running command strings through Cp.exec.
 * Any Enter or focus loss in a field runs applyChangesFromUI: it clamps width and height to at
 * least one unit, calls updateDb(true), and raises the static mRefreshBoundsFromUI flag, which
 * other code reads and clears through the static accessors. The canvas setters followed by
 * updateDb(false) let a caller push bounds drawn in world coordinates back into the template
 * through the inverse of the device path's transform. A DbHistory transaction opened at the end of
 * construction is cancelled and closed by Cancel, and only closed by OK. Both buttons, and closing
 * the window, restore the 2D view mode that showMe stored in mOldMode.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.dbui.render.DeviceTemplateTypeListRenderer;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EditDeviceUI extends DesignDialog {
	protected static final int NUM_COLS = 12;
	/**
	 * Static and shared by every instance. The constructor makes the dialog non-modal, so
	 * setVisible in showMe returns at once and this is assigned right after the dialog appears.
	 */
	protected static DesignView2D.ViewMode mOldMode;
	protected JButton mBtnCancel = new JButton("Cancel");
	protected JButton mBtnOk = new JButton("Ok");
	protected JComboBox<DeviceTemplate.Type> mType;
	protected JTextField mX, mY, mRotate;
	protected JCheckBox mMirror;

	/**
	 * These are canvas bounds in database units, set by callers and read only by updateDb(false)
	 * to build the new world rectangle.
	 */
	protected long mDeviceCanvasLLX = 0;
	protected long mDeviceCanvasLLY = 0;
	protected long mDeviceCanvasWidth = 0;
	protected long mDeviceCanvasHeight = 0;
	/**
	 * True when size changes extend from the lower-left corner, false when they extend from the
	 * center; it is passed to changeDeviceTemplate.
	 */
	protected boolean mDirectionLL;

	/**
	 * Set to true at the end of every updateDb call that gets past validation.
	 */
	protected boolean mDbChanged = false;

	protected JPanel mPnlSize;
	protected JButton mSpecifyExtents;
	protected JRadioButton mAnchorCenter;
	protected JRadioButton mAnchorLL;

	protected JTextField mHeight = new JTextField(NUM_COLS);
	protected JTextField mWidth = new JTextField(NUM_COLS);

	protected final DevicePath mDevicePath;
	protected final Device mDevice;
	protected DeviceTemplate mTemplate;
	protected DbHistory.DbTransaction mTransaction;
	/**
	 * On window close, the mode is restored only when the current view is a DesignView2D;
	 * removeUninstallModeListener detaches this.
	 */
	private WindowListener mUninstallModeListener = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			AAppView v = OrbitIO.getCurView();
			if (v instanceof DesignView2D) {
				((DesignView2D) v).setMode(mOldMode);
			}
		}
	};
	static final String ARBITRARY = "Arbitrary";

	/**
	 * Static, so one dialog raising it is seen through the static getter regardless of which
	 * instance set it.
	 */
	protected static boolean mRefreshBoundsFromUI = false;

	public static boolean getNeedRefreshBound() {
		return mRefreshBoundsFromUI;
	}

	public static void clearNeedRefreshBound() {
		mRefreshBoundsFromUI = false;
	}

	/**
	 * A null or empty path is logged and yields null without opening anything.
	 */
	public static EditDeviceUI showMe(
			Window owner, DevicePath path, DesignView2D.ViewMode oldMode) {
		if (path == null || path.isEmpty()) {
			ALog.logDebug("Cannot Edit Device without path");
			return null;
		}
		EditDeviceUI ui = new EditDeviceUI(owner, path);
		ui.setVisible(true);
		mOldMode = oldMode;
		return ui;
	}

	/**
	 * Returns the Center radio button's toString(), not the chosen anchor.
	 */
	public String getAnchorStr() {
		return mAnchorCenter.toString();
	}

	public void setDeviceCanvasLLX(long dbUnit) {
		mDeviceCanvasLLX = dbUnit;
	}

	public void setDeviceCanvasLLY(long dbUnit) {
		mDeviceCanvasLLY = dbUnit;
	}

	public void setDeviceCanvasWidth(long dbUnit) {
		mDeviceCanvasWidth = dbUnit;
	}

	public void setDeviceCanvasHeight(long dbUnit) {
		mDeviceCanvasHeight = dbUnit;
	}

	/**
	 * Location fields keep their sign, while the width and height setters below format absolute
	 * values.
	 */
	public void setFieldMX(long mx) {
		String value = formatUserDist(mx);
		mX.setText(value);
	}

	public void setFieldMY(long my) {
		String value = formatUserDist(my);
		mY.setText(value);
	}

	public void setFieldMHeight(long height) {
		String value = formatUserDistAbs(height);
		mHeight.setText(value);
	}

	public void setFieldMWidth(long width) {
		String value = formatUserDistAbs(width);
		mWidth.setText(value);
	}

	/**
	 * Returns without change if the path or device is null, or if x, y or rotation fail double
	 * validation. Width and height are not validated here; applyChangesFromUI clamps them first.
	 */
	public void updateDb(boolean fromUI) {

		if (mDevicePath == null) {
			return;
		}
		if (mDevice == null) {
			return;
		}
		if (!validateFields())
			return;

		APoint2D loc = mDevice.getLoc();
		float r = mDevice.getRotate();
		boolean m = mDevice.getMirror();
		Unit u = getUnitDist();
		long x = u.fromUserString(mX.getText());
		long y = u.fromUserString(mY.getText());
		float rotate = Float.parseFloat(mRotate.getText());
		boolean mirror = mMirror.isSelected();
		long height = u.fromUserString(mHeight.getText());
		long width = u.fromUserString(mWidth.getText());
		// The move command is issued only when location, rotation or mirror differ from the
		// device. The template size command is always issued with the field width and height and
		// the current anchor direction.
		if (fromUI) {
			if (x != loc.getX() || y != loc.getY() || rotate != r || mirror != m) {
				Cp.exec(
						"UserCommands.moveDevice(\"%s\", %dL, %dL, %fF, %s, false, false, false, false, true, false)",
						mDevicePath.toString(), x, y, rotate, Boolean.toString(mirror));
			}
			Cp.exec("%s.changeDeviceTemplate(\"%s\", %dL, %dL, %b)",
					DeviceTemplateUI.class.getName(),
					mDevicePath.toString(), width, height, mDirectionLL);
		} else {
			// Maps the world rectangle back into template space. Example: with the path transform
			// a pure translation by (100,0), canvas LL (150,10), width 20 and height 30 give the
			// world rectangle (150,10)-(170,40), which becomes the local rectangle
			// (50,10)-(70,40). Its bounding box is written as the template bounds, and the size
			// fields are then reloaded from the template.
			AffineTransform worldTransform = mDevicePath.getTransform();
			ARect newWorldBounds =
					new ARect(mDeviceCanvasLLX, mDeviceCanvasLLY,
							mDeviceCanvasLLX + mDeviceCanvasWidth,
							mDeviceCanvasLLY + mDeviceCanvasHeight);
			AffineTransform inverseWorldTransform = ATransformUtil.inverse(worldTransform);
			ARect newLocalBounds = newWorldBounds.transform(inverseWorldTransform).getBounds();
			String execRectCmd = newLocalBounds.getAsStringArg();
			Cp.exec("curDb().getByKeyStr(com.velvevik.acl.db.std.DeviceTemplate.class, \"%s\").setValue(\"bounds\", %s)",
					mTemplate.getKeyStr(), execRectCmd);

			// update UI
			mHeight.setText(formatUserDistAbs(mTemplate.getBounds(true).getBounds().height()));
			mWidth.setText(formatUserDistAbs(mTemplate.getBounds(true).getBounds().width()));

		}
		// The selected item's toString() is passed to valueOf. A change-type command runs only
		// when that type differs from the template's current type.
		String type = mType.getSelectedItem().toString();

		if (mTemplate.getType() != DeviceTemplate.Type.valueOf(type)) {
			Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.changeDeviceTemplate(\"%s\", \"%s\")",
					mDevicePath, mType.getSelectedItem());
		}

		// refresh the current view and the db explorer
		OrbitIO.getApp().refreshCurrentView(false);
		DbExplorerPanel.refreshAll();
		mDbChanged = true;
	}

	/**
	 * Throws NullPointerException if the path's last device or its template is null.
	 */
	protected EditDeviceUI(Window owner, DevicePath path) {
		super(path.getLast().getDb(), owner);
		mDevicePath = path;
		mDevice = path.getLast();
		Objects.requireNonNull(mDevice);
		mTemplate = mDevice.getTemplate();
		Objects.requireNonNull(mTemplate);
		setTitle(String.format("Edit Device '%s'", mDevice.getName()));
		GridBagManager l = new GridBagManager(this);

		// Add Device Placement Location
		l.pushRemainX("Placement");
		l.add("X:", GridBagManager.LEFT);
		mX = new JTextField(formatUserDist(mDevice.getLoc().getX()), NUM_COLS);
		mX.addFocusListener(mFocusListener);
		mX.addActionListener(mApplyListener);
		l.add(mX, GridBagManager.LEFT);
		l.add("Y:", GridBagManager.LEFT);
		mY = new JTextField(formatUserDist(mDevice.getLoc().getY()), NUM_COLS);
		mY.addFocusListener(mFocusListener);
		mY.addActionListener(mApplyListener);
		l.add(mY, GridBagManager.FILLX_REMAINX);
		l.newline();

		// Add Device Rotation
		l.add(new JLabel("Rotation:"), GridBagManager.LEFT);
		mRotate = new JTextField(Float.toString(mDevice.getRotate()), NUM_COLS);
		mRotate.addFocusListener(mFocusListener);
		mRotate.addActionListener(mApplyListener);
		l.add(mRotate, GridBagManager.LEFT);
		l.newline();

		// Add Device Mirror Checkbox
		mMirror = new JCheckBox("Mirror and invert layer stack");
		mMirror.setToolTipText("Sets the device mirror and, if modified, inverts the device's current flip");
		mMirror.setSelected(mDevice.getMirror());
		mMirror.addFocusListener(mFocusListener);
		mMirror.addActionListener(mApplyListener);
		l.add(mMirror, GridBagManager.FILLX_REMAINX);
		l.popNl();

		l.pushFillX("Device Template Parameters:");
		l.pushFillX();
		l.add(new JLabel("Type:"), GridBagManager.LEFT);
		mType = new JComboBox<>();
		mType.setRenderer(new DeviceTemplateTypeListRenderer());
		l.add(mType, GridBagManager.FILLX);
		l.popNl();

		// Only types that have a user name are listed. The template's own type is appended if it
		// lacks one, so it can still be shown as selected.
		DeviceTemplate.Type[] s = DeviceTemplate.Type.values();
		DeviceTemplate.Type tType = mTemplate.getType();
		for (DeviceTemplate.Type t : s)
			if (t.getUserName() != null)
				mType.addItem(t);
		if (tType.getUserName() == null)
			mType.addItem(tType);
		mType.setSelectedItem(tType);
		mType.addActionListener(mApplyListener);
		mType.addActionListener(mTypeChangeListener);

		mAnchorCenter = new JRadioButton("Center");
		mAnchorLL = new JRadioButton("Lower Left");
		ARect r = mTemplate.getBounds(true).getBounds();
		long height = r.height();
		long width = r.width();
		mWidth.setName("Width");

		mWidth.setText(formatUserDistAbs(width));
		mWidth.addFocusListener(mFocusListener);
		mWidth.addActionListener(mApplyListener);
		mHeight.setName("Height");
		mHeight.setText(formatUserDistAbs(height));
		mHeight.addFocusListener(mFocusListener);
		mHeight.addActionListener(mApplyListener);
		mPnlSize = l.pushFillX("Size");

		l.add("Extend From:", GridBagManager.LEFT);
		l.pushFill();
		l.add(mAnchorLL);
		l.add(mAnchorCenter);
		UIUtil.groupButtons(mAnchorLL, mAnchorCenter);
		// Bounds that are symmetric about the origin choose center extension, for example
		// (-50,-20)-(50,20). Anything else, such as (0,0)-(100,40), chooses lower-left. In the
		// symmetric case the code only deselects Lower Left and does not select Center.
		if (Math.abs(r.getLL().getX()) == Math.abs(r.getUR().getX()) &&
				Math.abs(r.getLL().getY()) == Math.abs(r.getUR().getY())) {
			mAnchorLL.setSelected(false);
			mDirectionLL = false;
		} else {
			mAnchorLL.setSelected(true);
			mDirectionLL = true;
		}
		mAnchorCenter.addActionListener(mExtendChanged);
		mAnchorLL.addActionListener(mExtendChanged);

		l.addFillX();
		l.popNl();
		l.newline();


		l.add("Width:").setLabelFor(mWidth);
		l.add(mWidth, GridBagManager.FILLX_REMAINX);
		l.newline();

		l.add("Height:").setLabelFor(mHeight);
		l.add(mHeight, GridBagManager.FILLX_REMAINX);
		l.popNl();

		mSpecifyExtents = new JButton("Edit Die Extents");
		// Enabled only for DIE templates; mTypeChangeListener keeps it in step when the type combo
		// changes.
		mSpecifyExtents.setEnabled(tType == DeviceTemplate.Type.DIE);
		mSpecifyExtents.setIcon(OrbitIcons.COG_EDIT);
		mSpecifyExtents.setToolTipText("Check to specify the extents for the Die");
		mSpecifyExtents.addActionListener(e -> DieExtentsUI.showDialog(mTemplate));
		l.add(mSpecifyExtents, GridBagManager.RIGHT);

		l.popNl();
		l.addFillY();
		l.addFillX();
		l.add(mBtnOk, GridBagManager.RIGHT);
		l.add(mBtnCancel, GridBagManager.RIGHT);
		setModal(false);
		pack();
		setMinimumSize(getPreferredSize());
		UIUtil.enableDefaultBtn(EditDeviceUI.this, mBtnOk);
		UIUtil.enableEscapeClose(EditDeviceUI.this, mBtnOk);
		UIUtil.enableEscapeClose(EditDeviceUI.this, mBtnCancel);
		UIUtil.center(this);

		mBtnCancel.addActionListener(mCancelListener);
		mBtnOk.addActionListener(mOkListener);
		addWindowListener(mUninstallModeListener);


		// Created after the whole layout is built, so the Cancel and OK listeners always find a
		// transaction.
		mTransaction = createTransaction();
	}

	public void removeUninstallModeListener() {
		this.removeWindowListener(mUninstallModeListener);
	}

	private DbHistory.DbTransaction createTransaction() {
		return DbHistory.newDbTransaction(mDb, "Edit Device");
	}

	private void cancelTransaction() {
		if (mTransaction != null) {
			mTransaction.cancel();
		}
	}

	/**
	 * Clamps both sizes to at least one database unit and rewrites them as absolute values. For
	 * example, a width that parses to 0 or below becomes 1 unit.
	 */
	protected void validateWidthHeight() {
		Unit u = getUnitDist();
		long height = Math.max((u.fromUserString(mHeight.getText())), 1);
		long width = Math.max((u.fromUserString(mWidth.getText())), 1);
		setFieldMHeight(height);
		setFieldMWidth(width);
	}

	private boolean isEditingDie() {
		return mType.getSelectedItem().equals(DeviceTemplate.Type.DIE);
	}

	/**
	 * Lower-left extension is assumed whenever Center is not selected.
	 */
	protected ActionListener mExtendChanged = e -> {
		mDirectionLL = !mAnchorCenter.isSelected();
	};

	protected ActionListener mTypeChangeListener = e -> {
		boolean isDieType = isEditingDie();
		mSpecifyExtents.setEnabled(isDieType);
	};

	/**
	 * Fires on Enter in text fields, on checkbox toggles and on combo selection changes.
	 */
	protected ActionListener mApplyListener = e -> {
		applyChangesFromUI();
	};

	/**
	 * Leaving a field also applies it, so tabbing between fields writes each value to the
	 * database.
	 */
	protected FocusListener mFocusListener = new FocusAdapter() {
		public void focusLost(FocusEvent e) {
			applyChangesFromUI();
		}
	};

	// applies the current field values to the database
	void applyChangesFromUI() {
		validateWidthHeight();
		updateDb(true);
		mRefreshBoundsFromUI = true;
	}

	/**
	 * Cancel rolls back the transaction before closing it, then restores the saved view mode and
	 * refreshes the view and explorer.
	 */
	protected ActionListener mCancelListener = e -> {
		cancelTransaction();
		mTransaction.close();
		((DesignView2D) OrbitIO.getCurView()).setMode(mOldMode);

		OrbitIO.getApp().refreshCurrentView(false);
		DbExplorerPanel.refreshAll();
	};
	/**
	 * OK closes the transaction without cancelling, keeping the applied edits.
	 */
	protected ActionListener mOkListener = e -> {
		mTransaction.close();
		((DesignView2D) OrbitIO.getCurView()).setMode(mOldMode);

		OrbitIO.getApp().refreshCurrentView(false);
		DbExplorerPanel.refreshAll();
	};


	protected String formatUserDist(long v) {
		return getUnitDist().toUserStr(v);
	}

	protected String formatUserDistAbs(long v) {
		return getUnitDist().toUserStr(Math.abs(v));
	}

	/**
	 * Only x, y and rotation are checked; the first field that fails makes the method return
	 * false.
	 */
	protected boolean validateFields() {
		try {
			AFieldValidator.validateDouble(mX);
			AFieldValidator.validateDouble(mY);
			AFieldValidator.validateDouble(mRotate);
			return true;
		} catch (AFieldValidator.AFieldValidationException fve) {
			return false;
		}
	}
}

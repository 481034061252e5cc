/*
 * Shows four labelled text fields holding a die's north, south, east and west scribe widths and
 * writes them back to a device template. The constructor builds the grid layout, and initValues
 * fills the fields by formatting the stored long distances in the design's unit. A focus listener
 * shared by all four fields copies a lone valid entry into the other three. validateFields checks
 * that each field parses as a double. updateDB parses each field back to a long in the same unit
 * and runs an updateScribe command through Cp.exec.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Scribe;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Contains UI components that provides access to Design's device template's
 * scribe line widths data.
 **/
public class ScribePanelUI extends JPanel {

	/**
	 * The Design the device templates belong to.
	 */
	protected Design mDesign = null;

	/**
	 * Labels are kept as fields so that setContentsEnabled and setContentsVisible can toggle them
	 * together with their text fields.
	 */
	protected JLabel mNorthLabel = null;
	protected JLabel mSouthLabel = null;
	protected JLabel mEastLabel = null;
	protected JLabel mWestLabel = null;
	protected JTextField mNorthScribe = null;
	protected JTextField mSouthScribe = null;
	protected JTextField mEastScribe = null;
	protected JTextField mWestScribe = null;

	public ScribePanelUI(Design design) {
		init(design);
	}

	private void init(Design design) {
		mDesign = design;
		GridBagManager layout = GridBagManager.layout(this);
		mNorthLabel = layout.add("North scribe :", GridBagManager.LEFT);
		mNorthLabel.setToolTipText("Scribe line width on North side of die when oriented face-up without any rotation.");
		mNorthScribe = new JTextField("", 10);
		layout.add(mNorthScribe, GridBagManager.LEFT);
		// All four fields register the same listener, so the fill-in check runs whichever field
		// loses focus.
		mNorthScribe.addFocusListener(mScribeChangeListener);
		layout.newline();
		mSouthLabel = layout.add("South scribe :", GridBagManager.LEFT);
		mSouthLabel.setToolTipText("Scribe line width on South side of die when oriented face-up without any rotation.");
		mSouthScribe = new JTextField("", 10);
		layout.add(mSouthScribe, GridBagManager.LEFT);
		mSouthScribe.addFocusListener(mScribeChangeListener);
		layout.newline();
		mEastLabel = layout.add("East scribe :", GridBagManager.LEFT);
		mEastLabel.setToolTipText("Scribe line width on East side of die when oriented face-up without any rotation.");
		mEastScribe = new JTextField("", 10);
		layout.add(mEastScribe, GridBagManager.LEFT);
		mEastScribe.addFocusListener(mScribeChangeListener);
		layout.newline();
		mWestLabel = layout.add("West scribe :", GridBagManager.LEFT);
		mWestLabel.setToolTipText("Scribe line width on West side of die when oriented face-up without any rotation.");
		mWestScribe = new JTextField("", 10);
		mWestScribe.addFocusListener(mScribeChangeListener);
		layout.add(mWestScribe, GridBagManager.LEFT);
		// The fill cells come after the last row, so the label and field columns stay at their
		// preferred size instead of stretching with the panel.
		layout.addFillX();

		layout.newline();
		layout.addFillY();

	}

    /**
     * Falls back to the Design default unit when the panel has no design, so formatting and
     * parsing still work with a null design.
     */
    public Unit getUnitDist()
    {
        return
            mDesign == null
          ? Design.getDefaultUnitDist()
          : mDesign.getUnit();
    }

	/**
	 * Converts an internal long distance into text in the unit from getUnitDist; the getters use
	 * the same unit to parse it back.
	 */
	protected String formatUserDist(long value) {
		return getUnitDist().toUserStr(value);
	}

	/**
	 * Overwrites all four fields from the scribe. setText fires no focus events, so the fill-in
	 * listener does not run while values are loaded.
	 */
	public void initValues(Scribe scribe) {
		mNorthScribe.setText(formatUserDist(scribe.getNorth()));
		mSouthScribe.setText(formatUserDist(scribe.getSouth()));
		mEastScribe.setText(formatUserDist(scribe.getEast()));
		mWestScribe.setText(formatUserDist(scribe.getWest()));
	}

	public void setContentsEnabled(boolean flag) {
		mNorthLabel.setEnabled(flag);
		mSouthLabel.setEnabled(flag);
		mEastLabel.setEnabled(flag);
		mWestLabel.setEnabled(flag);
		mNorthScribe.setEnabled(flag);
		mSouthScribe.setEnabled(flag);
		mEastScribe.setEnabled(flag);
		mWestScribe.setEnabled(flag);
	}

	public void setContentsVisible(boolean flag) {
		mNorthLabel.setVisible(flag);
		mSouthLabel.setVisible(flag);
		mEastLabel.setVisible(flag);
		mWestLabel.setVisible(flag);
		mNorthScribe.setVisible(flag);
		mSouthScribe.setVisible(flag);
		mEastScribe.setVisible(flag);
		mWestScribe.setVisible(flag);
	}

	/**
	 * Stops at the first field that fails and returns false, so the fields after it are not
	 * checked.
	 */
	public boolean validateFields() {
		try {
			AFieldValidator.validateDouble(mNorthScribe);
			AFieldValidator.validateDouble(mSouthScribe);
			AFieldValidator.validateDouble(mEastScribe);
			AFieldValidator.validateDouble(mWestScribe);
		} catch (AFieldValidator.AFieldValidationException fve) {
			return false;
		}
		return true;
	}

	/**
	 * When only one scribe is filled in with a valid value, it is copied to the
	 * other three.
	 */
	protected FocusListener mScribeChangeListener = new FocusAdapter() {

		// Acts only when exactly one field has text. For example, with North "5" and the others
		// empty, leaving any field sets South, East and West to "5". If the lone text does not
		// parse as a double, nothing changes. A field that holds only spaces still counts as
		// filled.
		public void focusLost(FocusEvent e) {
			if (mNorthScribe.getText().length() != 0
					&& mSouthScribe.getText().length() == 0
					&& mEastScribe.getText().length() == 0
					&& mWestScribe.getText().length() == 0) {
				try {
					AFieldValidator.validateDouble(mNorthScribe);
				} catch (AFieldValidator.AFieldValidationException ex) {
					return;
				}
				mSouthScribe.setText(mNorthScribe.getText());
				mEastScribe.setText(mNorthScribe.getText());
				mWestScribe.setText(mNorthScribe.getText());
			} else if (mSouthScribe.getText().length() != 0
					&& mNorthScribe.getText().length() == 0
					&& mEastScribe.getText().length() == 0
					&& mWestScribe.getText().length() == 0) {
				try {
					AFieldValidator.validateDouble(mSouthScribe);
				} catch (AFieldValidator.AFieldValidationException ex) {
					return;
				}
				mNorthScribe.setText(mSouthScribe.getText());
				mEastScribe.setText(mSouthScribe.getText());
				mWestScribe.setText(mSouthScribe.getText());
			} else if (mEastScribe.getText().length() != 0
					&& mNorthScribe.getText().length() == 0
					&& mSouthScribe.getText().length() == 0
					&& mWestScribe.getText().length() == 0) {
				try {
					AFieldValidator.validateDouble(mEastScribe);
				} catch (AFieldValidator.AFieldValidationException ex) {
					return;
				}
				mNorthScribe.setText(mEastScribe.getText());
				mSouthScribe.setText(mEastScribe.getText());
				mWestScribe.setText(mEastScribe.getText());
			} else if (mWestScribe.getText().length() != 0
					&& mNorthScribe.getText().length() == 0
					&& mEastScribe.getText().length() == 0
					&& mSouthScribe.getText().length() == 0) {
				try {
					AFieldValidator.validateDouble(mWestScribe);
				} catch (AFieldValidator.AFieldValidationException ex) {
					return;
				}
				mNorthScribe.setText(mWestScribe.getText());
				mEastScribe.setText(mWestScribe.getText());
				mSouthScribe.setText(mWestScribe.getText());
			}
		}
	};

	/**
	 * Each value is parsed from the field text at call time, and the command is built as a format
	 * string. The template key is quoted, the flag is formatted with %b, and each width is
	 * formatted with %d plus an L suffix so it is read as a long.
	 */
	public void updateDB(boolean enabled, DeviceTemplate dt) {
			long north = getNorthScribe();
			long south = getSouthScribe();
			long east = getEastScribe();
			long west = getWestScribe();
			Cp
					.exec(
							"%s.updateScribe(curDb(), \"%s\", %b, %dL, %dL, %dL, %dL)",
							DeviceTemplateUI.class.getName(),
							dt.getKeyStr(),
							enabled,
							north,
							south,
							east,
							west);
	}

	public long getNorthScribe() {
		return getScribe(mNorthScribe);
	}

	public long getSouthScribe() {
		return getScribe(mSouthScribe);
	}

	public long getEastScribe() {
		return getScribe(mEastScribe);
	}

	public long getWestScribe() {
		return getScribe(mWestScribe);
	}

	/**
	 * Parses the field text in the current unit; the public getters unbox the result to a
	 * primitive long.
	 */
	private Long getScribe(JTextField scribeTxtField) {
		return getUnitDist().fromUserString(scribeTxtField.getText());
	}
}

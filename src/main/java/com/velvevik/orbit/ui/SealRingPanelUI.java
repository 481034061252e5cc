/*
 * Swing panel for editing the seal ring line width on each of the four die sides, as one label and
 * one text field per side. initValues shows stored widths as text in the design's distance unit,
 * or the default unit when there is no design. The getters parse the text back through that same
 * unit, and updateDB passes the four parsed widths to Cp.exec. A single focus listener is shared
 * by all four fields: when only one field holds text, it copies that text into the other three.
 * The constructor calls init, which creates every label and field, before any other method can use
 * them.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.SealRing;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SealRingPanelUI extends JPanel
{

    /**
     * mRingChangeListener is set by its field initializer, which runs before this constructor
     * body, so it already exists when init registers it on the fields.
     */
    public SealRingPanelUI(Design design)
    {
        mDesign = null;
        mNorthLabel = null;
        mSouthLabel = null;
        mEastLabel = null;
        mWestLabel = null;
        mNorthRing = null;
        mSouthRing = null;
        mEastRing = null;
        mWestRing = null;
        init(design);
    }

    private void init(Design design)
    {
    	mDesign = design;
        // Each side adds a label, then its field, then calls newline. addFillX comes after the
        // West row.
        GridBagManager gbm = GridBagManager.layout(this);
        mNorthLabel = gbm.add("North ring :", GridBagManager.LEFT);
        mNorthLabel.setToolTipText("Ring line width on North side of die when oriented face-up without any rotation.");
        mNorthRing = new JTextField("", 10);
        gbm.add(mNorthRing, GridBagManager.LEFT);
        mNorthRing.addFocusListener(mRingChangeListener);
        gbm.newline();
        mSouthLabel = gbm.add("South ring :", GridBagManager.LEFT);
        mSouthLabel.setToolTipText("Ring line width on South side of die when oriented face-up without any rotation.");
        mSouthRing = new JTextField("", 10);
        gbm.add(mSouthRing, GridBagManager.LEFT);
        mSouthRing.addFocusListener(mRingChangeListener);
        gbm.newline();
        mEastLabel = gbm.add("East ring :", GridBagManager.LEFT);
        mEastLabel.setToolTipText("Ring line width on East side of die when oriented face-up without any rotation.");
        mEastRing = new JTextField("", 10);
        gbm.add(mEastRing, GridBagManager.LEFT);
        mEastRing.addFocusListener(mRingChangeListener);
        gbm.newline();
        mWestLabel = gbm.add("West ring :", GridBagManager.LEFT);
        mWestLabel.setToolTipText("Ring line width on West side of die when oriented face-up without any rotation.");
        mWestRing = new JTextField("", 10);
        mWestRing.addFocusListener(mRingChangeListener);
        gbm.add(mWestRing, GridBagManager.LEFT);
        gbm.addFillX();
    }
    
    /**
     * A null design is allowed; formatting and parsing then use Design.getDefaultUnitDist.
     */
    public Unit getUnitDist()
    {
        if(mDesign == null)
            return Design.getDefaultUnitDist();
        else
            return mDesign.getUnit();
    }

    /**
     * Converts an internal long distance into display text using the same unit that getRing parses
     * with.
     */
    protected String formatUserDist(long v)
    {
        return getUnitDist().toUserStr(v);
    }


    /**
     * sealRing must be non-null. setText does not move focus, so filling the fields here never
     * triggers the copy listener.
     */
    public void initValues(SealRing sealRing)
    {
        mNorthRing.setText(formatUserDist(sealRing.getNorth()));
        mSouthRing.setText(formatUserDist(sealRing.getSouth()));
        mEastRing.setText(formatUserDist(sealRing.getEast()));
        mWestRing.setText(formatUserDist(sealRing.getWest()));
    }

    /**
     * Labels and fields are switched together, so a disabled side also shows a greyed label.
     */
    public void setContentsEnabled(boolean flag)
    {
        mNorthLabel.setEnabled(flag);
        mSouthLabel.setEnabled(flag);
        mEastLabel.setEnabled(flag);
        mWestLabel.setEnabled(flag);
        mNorthRing.setEnabled(flag);
        mSouthRing.setEnabled(flag);
        mEastRing.setEnabled(flag);
        mWestRing.setEnabled(flag);
    }

    public void setContentsVisible(boolean flag)
    {
        mNorthLabel.setVisible(flag);
        mSouthLabel.setVisible(flag);
        mEastLabel.setVisible(flag);
        mWestLabel.setVisible(flag);
        mNorthRing.setVisible(flag);
        mSouthRing.setVisible(flag);
        mEastRing.setVisible(flag);
        mWestRing.setVisible(flag);
    }

    /**
     * Checks the fields in North, South, East, West order and stops at the first one that fails.
     * The failure is returned as false rather than thrown.
     */
    public boolean validateFields()
    {
        try
        {
            AFieldValidator.validateDouble(mNorthRing);
            AFieldValidator.validateDouble(mSouthRing);
            AFieldValidator.validateDouble(mEastRing);
            AFieldValidator.validateDouble(mWestRing);
        }
        catch(AFieldValidator.AFieldValidationException fve)
        {
            return false;
        }
        return true;
    }

    // When only one side has a valid value, copy it to the other three sides.
    protected FocusListener mRingChangeListener = new FocusAdapter() {

        // Runs when any of the four fields loses focus, and looks at all four fields no matter
        // which one fired. Example: North holds "5" and the others are empty; tabbing away fills
        // South, East and West with "5". If two or more fields hold text, or all are empty,
        // nothing changes. If the single filled field fails validateDouble, its text is not
        // copied.
        @Override
		public void focusLost(FocusEvent e)
        {
            if(mNorthRing.getText().length() != 0 && mSouthRing.getText().length() == 0 && mEastRing.getText().length() == 0 && mWestRing.getText().length() == 0)
            {
            	try
                {
                    AFieldValidator.validateDouble(mNorthRing);
                } catch(AFieldValidator.AFieldValidationException e1){
                	return;
                }
            	
                mSouthRing.setText(mNorthRing.getText());
                mEastRing.setText(mNorthRing.getText());
                mWestRing.setText(mNorthRing.getText());
                return;
            }
            if(mSouthRing.getText().length() != 0 && mNorthRing.getText().length() == 0 && mEastRing.getText().length() == 0 && mWestRing.getText().length() == 0)
            {
            	try
                {
                    AFieldValidator.validateDouble(mSouthRing);
                }catch(AFieldValidator.AFieldValidationException e1){
                	return;
                }
               
                mNorthRing.setText(mSouthRing.getText());
                mEastRing.setText(mSouthRing.getText());
                mWestRing.setText(mSouthRing.getText());
                return;
            }
            if(mEastRing.getText().length() != 0 && mNorthRing.getText().length() == 0 && mSouthRing.getText().length() == 0 && mWestRing.getText().length() == 0)
            {
            	try
                {
                    AFieldValidator.validateDouble(mEastRing);
                }catch(AFieldValidator.AFieldValidationException e1){
                	return;
                }
                
                mNorthRing.setText(mEastRing.getText());
                mSouthRing.setText(mEastRing.getText());
                mWestRing.setText(mEastRing.getText());
                return;
            }
            if(mWestRing.getText().length() != 0 && mNorthRing.getText().length() == 0 && mEastRing.getText().length() == 0 && mSouthRing.getText().length() == 0)
            {
            	try
                {
                    AFieldValidator.validateDouble(mWestRing);
                }catch(AFieldValidator.AFieldValidationException e1){
                	return;
                }
            	
                mNorthRing.setText(mWestRing.getText());
                mEastRing.setText(mWestRing.getText());
                mSouthRing.setText(mWestRing.getText());
                return;
            }
        }

    };
	
	/**
	 * All four widths are parsed before the command string is built. They are inserted with %dL so
	 * they form long literals, with the template key in quotes and the flag as %b. The command
	 * names updateSealRing on DeviceTemplateUI with curDb() as its first argument.
	 */
	public void updateDB(boolean isEnable, DeviceTemplate deviceTemplate)
    {
		long northRing = getNorthRing();
		long southRing = getSouthRing();
		long eastRing = getEastRing();
		long westRing = getWestRing();
		
		String cmd = "%s.updateSealRing(curDb(), \"%s\", %b, %dL, %dL, %dL, %dL)";
		Cp.exec(cmd, new Object[] { DeviceTemplateUI.class.getName(), deviceTemplate.getKeyStr(), Boolean.valueOf(isEnable),
						Long.valueOf(northRing), Long.valueOf(southRing), Long.valueOf(eastRing),
						Long.valueOf(westRing) });
    }
	
	public long getNorthRing()
	{
		return getRing(mNorthRing);
	}
	
	public long getSouthRing()
	{
		return getRing(mSouthRing);
	}
	
	public long getEastRing()
	{
		return getRing(mEastRing);
	}
	
	public long getWestRing()
	{
		return getRing(mWestRing);
	}
	
	/**
	 * Returns a boxed Long, which the four long getters unbox. The text is parsed with the unit in
	 * effect at the time of the call, so it should be the same unit that initValues used to format
	 * it.
	 */
	private Long getRing(JTextField ringTxtField)
	{
		return getUnitDist().fromUserString(ringTxtField.getText());
	}
	
	/**
	 * May be null; getUnitDist checks it before every conversion.
	 */
	protected Design mDesign;
	protected JLabel mNorthLabel;
	protected JLabel mSouthLabel;
	protected JLabel mEastLabel;
	protected JLabel mWestLabel;
	protected JTextField mNorthRing;
	protected JTextField mSouthRing;
	protected JTextField mEastRing;
	protected JTextField mWestRing;
}

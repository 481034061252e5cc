/*
 * A Swing panel for editing four per-side die remainder widths (north, south, east, west), each a
 * label and text field on its own GridBagManager row. initValues formats stored long values into
 * the fields using the design's distance unit. The per-side getters parse the text back through
 * that same unit, and updateDB sends the parsed values with an enabled flag and a template key
 * through Cp.exec. One shared focus listener fills the three other sides when only one side has
 * been typed. validateFields checks that all four fields hold doubles.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.SiliconRemainder;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SiliconRemainderPanelUI extends JPanel 
{
	/**
	 * May be null, in which case getUnitDist falls back to the Design default unit for both
	 * formatting and parsing.
	 */
	protected Design mDesign = null;
	protected JLabel mNorthLabel = null;
	protected JLabel mSouthLabel = null;
	protected JLabel mEastLabel = null;
	protected JLabel mWestLabel = null;
	protected JTextField mNorthRemainder = null;
	protected JTextField mSouthRemainder = null;
	protected JTextField mEastRemainder = null;
	protected JTextField mWestRemainder = null;
	
    public SiliconRemainderPanelUI( Design design )
    {
        super();
        init( design );
    }

    /**
     * Builds four rows in the order north, south, east, west, calling newline between rows.
     * addFillX is called after the last row.
     */
    private void init( Design design )
    {
    	mDesign = design;
    	GridBagManager l = GridBagManager.layout( this );
    
        mNorthLabel = l.add("North remainder :", GridBagManager.LEFT);
        mNorthLabel.setToolTipText("Remainder line width on North side of die when oriented face-up without any rotation.");
        mNorthRemainder = new JTextField("", 10);
        l.add(mNorthRemainder, GridBagManager.LEFT);
        // mRemainderChangeListener is declared further down, but field initializers run before the
        // constructor body calls init, so it is already set here. All four fields share this one
        // instance.
        mNorthRemainder.addFocusListener( mRemainderChangeListener );
        
        l.newline(); 
        // south
        mSouthLabel = l.add("South remainder :", GridBagManager.LEFT);
        mSouthLabel.setToolTipText("Remainder line width on South side of die when oriented face-up without any rotation.");
        mSouthRemainder = new JTextField("", 10);
        l.add(mSouthRemainder, GridBagManager.LEFT);
        mSouthRemainder.addFocusListener( mRemainderChangeListener );
        
        l.newline();
        // east
        mEastLabel = l.add("East remainder :", GridBagManager.LEFT);
        mEastLabel.setToolTipText("Remainder line width on East side of die when oriented face-up without any rotation.");
        mEastRemainder = new JTextField("", 10);
        l.add(mEastRemainder, GridBagManager.LEFT);
        mEastRemainder.addFocusListener( mRemainderChangeListener );
         
        l.newline();
        // west
        mWestLabel = l.add("West remainder :", GridBagManager.LEFT);
        mWestLabel.setToolTipText("Remainder line width on West side of die when oriented face-up without any rotation.");
        mWestRemainder = new JTextField("", 10);
        // Unlike the other rows, the listener is attached before the field is added to the layout.
        // Either order registers it on the same field.
        mWestRemainder.addFocusListener( mRemainderChangeListener );
        l.add(mWestRemainder, GridBagManager.LEFT);
        
        l.addFillX();
    }

    
    public Unit getUnitDist()
    {
        // Formatting and parsing both go through this unit, so text shown by initValues reads back
        // in the same unit.
        return mDesign == null ? Design.getDefaultUnitDist() : mDesign.getUnit();
    }

    protected String formatUserDist(long value) {
        return getUnitDist().toUserStr(value);
    }

    
	/**
	 * remainder must not be null. Each stored long is rendered with toUserStr of the current
	 * distance unit.
	 */
	public void initValues( SiliconRemainder remainder ) 
	{
        mNorthRemainder.setText( formatUserDist( remainder.getNorth() ));
        mSouthRemainder.setText( formatUserDist( remainder.getSouth() ));
        mEastRemainder.setText( formatUserDist( remainder.getEast() ));
        mWestRemainder.setText( formatUserDist( remainder.getWest() ));
	}
	
    /**
     * Labels and fields change together. The panel's own enabled state is not touched.
     */
    public void setContentsEnabled( boolean flag) 
    {
    	mNorthLabel.setEnabled( flag );
    	mSouthLabel.setEnabled( flag );
		mEastLabel.setEnabled( flag );
		mWestLabel.setEnabled( flag );
    	
    	mNorthRemainder.setEnabled( flag );
    	mSouthRemainder.setEnabled( flag );
		mEastRemainder.setEnabled( flag );
		mWestRemainder.setEnabled( flag );
    }
    
    /**
     * Hides or shows only the labels and fields, not the panel itself.
     */
    public void setContentsVisible( boolean flag )
    {
    	mNorthLabel.setVisible( flag );
    	mSouthLabel.setVisible( flag );
		mEastLabel.setVisible( flag );
		mWestLabel.setVisible( flag );
    	
    	mNorthRemainder.setVisible( flag );
    	mSouthRemainder.setVisible( flag );
		mEastRemainder.setVisible( flag );
		mWestRemainder.setVisible( flag );
    }
    
    /**
     * The checks run north, south, east, west and stop at the first field that fails. Returns true
     * only when all four pass.
     */
    public boolean validateFields() {
        try {
            AFieldValidator.validateDouble( mNorthRemainder );
            AFieldValidator.validateDouble( mSouthRemainder );
            AFieldValidator.validateDouble( mEastRemainder );
            AFieldValidator.validateDouble( mWestRemainder );
        } catch( AFieldValidator.AFieldValidationException fve ) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs whenever any of the four fields loses focus. The event is ignored; only the current
     * text of the fields counts. If exactly one field is non-empty and its text validates as a
     * double, that text is copied into the three empty ones. For example, typing 5 in East and
     * tabbing away while the rest are empty leaves all four showing 5. Nothing changes if the text
     * is invalid, if no field has text, or if two or more do.
     */
    protected FocusListener mRemainderChangeListener = new FocusAdapter()
    {
    	@Override
    	public void focusLost(FocusEvent e)
    	{
    		// Each branch requires one specific field filled and the other three empty, so at most
    		// one branch can match.
    		if( ( mNorthRemainder.getText().length() != 0 ) && 
    				( mSouthRemainder.getText().length() == 0 ) && 
    				( mEastRemainder.getText().length() == 0 ) && 
    				( mWestRemainder.getText().length() == 0 ) ) 
    		{
    			try {
    				AFieldValidator.validateDouble( mNorthRemainder );
    			} catch( AFieldValidator.AFieldValidationException fve ) { 
    				return; 
    			}
    			mSouthRemainder.setText( mNorthRemainder.getText() );
    			mEastRemainder.setText( mNorthRemainder.getText() );
    			mWestRemainder.setText( mNorthRemainder.getText() );
    		}
    		else if( ( mSouthRemainder.getText().length() != 0 ) && 
    				( mNorthRemainder.getText().length() == 0 ) && 
    				( mEastRemainder.getText().length() == 0 ) && 
    				( mWestRemainder.getText().length() == 0 ) ) 
    		{
    			try {
    				AFieldValidator.validateDouble( mSouthRemainder );
    			} catch( AFieldValidator.AFieldValidationException fve ) { 
    				return; 
    			}
    			mNorthRemainder.setText( mSouthRemainder.getText() );
    			mEastRemainder.setText( mSouthRemainder.getText() );
    			mWestRemainder.setText( mSouthRemainder.getText() );
    		}
    		else if( ( mEastRemainder.getText().length() != 0 ) && 
    				( mNorthRemainder.getText().length() == 0 ) && 
    				( mSouthRemainder.getText().length() == 0 ) && 
    				( mWestRemainder.getText().length() == 0 ) ) 
    		{
    			try {
    				AFieldValidator.validateDouble( mEastRemainder );
    			} catch( AFieldValidator.AFieldValidationException fve ) { 
    				return; 
    			}
    			mNorthRemainder.setText( mEastRemainder.getText() );
    			mSouthRemainder.setText( mEastRemainder.getText() );
    			mWestRemainder.setText( mEastRemainder.getText() );
    		}        		
    		else if( ( mWestRemainder.getText().length() != 0 ) && 
    				( mNorthRemainder.getText().length() == 0 ) && 
    				( mEastRemainder.getText().length() == 0 ) && 
    				( mSouthRemainder.getText().length() == 0 ) ) 
    		{
    			try {
    				AFieldValidator.validateDouble( mWestRemainder );
    			} catch( AFieldValidator.AFieldValidationException fve ) { 
    				return; 
    			}
    			mNorthRemainder.setText( mWestRemainder.getText() );
    			mEastRemainder.setText( mWestRemainder.getText() );
    			mSouthRemainder.setText( mWestRemainder.getText() );
    		} 
    	}	
    };
    
    /**
     * The four fields are parsed before the command is built. The format string names
     * DeviceTemplateUI's updateSiliconRemainder and passes curDb(), the quoted template key, the
     * flag, and four long literals. For example, key T1, true, 100, 100, 50, 50 gives
     * updateSiliconRemainder(curDb(), "T1", true, 100L, 100L, 50L, 50L).
     */
    public void updateDB(boolean enabled, DeviceTemplate dt)
    {
    	long north = getNorthRemainder();
    	long south = getSouthRemainder();
    	long east = getEastRemainder();
    	long west = getWestRemainder();
    	
    	Cp.exec( "%s.updateSiliconRemainder(curDb(), \"%s\", %b, %dL, %dL, %dL, %dL)" , 
    			new Object[] {DeviceTemplateUI.class.getName(), dt.getKeyStr(), enabled, north, south, east, west } );   		
    } 
    
    public long getNorthRemainder()
    {
    	return ( getRemainder( mNorthRemainder ) );
    }

    public long getSouthRemainder()
    {
    	return ( getRemainder( mSouthRemainder ) );
    }

    public long getEastRemainder()
    {
    	return ( getRemainder( mEastRemainder ) );
    }
    
    public long getWestRemainder()
    {
    	return ( getRemainder( mWestRemainder ) );
    }

    /**
     * Returns a boxed Long, which each public getter unboxes to long. A null result would
     * therefore throw NullPointerException at the unboxing.
     */
    private Long getRemainder( JTextField remainderTxtField )
    {
    	return getUnitDist().fromUserString( remainderTxtField.getText() );
    }
}

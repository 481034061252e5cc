package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.GridBagManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Panel with a user unit combo box set to a specified unit. 
 */
public class UserUnitsPanel extends JPanel {
    ///// V I S U A L S /////
    protected JLabel mUserUnitL;
    protected AComboBox<AComboBox.AComboBoxItem> mUserUnitCB;
    
    protected LinkedList<JTextField> mTxtFields; 
    
    ///// M E M B E RS /////
    protected Unit mUnits;

    public UserUnitsPanel(Unit defaultUnit) {        
        init(defaultUnit);
    }

    protected void init(Unit defaultUnit) {

        final GridBagManager layout = GridBagManager.layout(this);
        
        mUserUnitL = layout.add("Unit:", GridBagManager.LEFT);

        mUserUnitCB = new AComboBox<AComboBox.AComboBoxItem>();
        //add all the known units here.
        for(int i = 0; i < Unit.KnownUserDistanceUnits.size(); i++) {
            mUserUnitCB.addItem(new AComboBox.AComboBoxItem(Unit.KnownUserDistanceUnits.get(i).second.getUserName(), null, i));
            
        }
        // The selection is set before the listener is attached on line 49, so choosing the default
        // unit does not convert any fields. The listener would also fail here, because mTxtFields
        // is only created on line 51.
        mUserUnitCB.setSelectedIndex(Unit.getKnownUserDistanceIndex(defaultUnit));
        mUnits = defaultUnit;
        
        layout.add(mUserUnitCB, GridBagManager.LEFT_REMAINX.noInsets());
       
        mUserUnitCB.addActionListener(mUnitChangedListener);
        
        mTxtFields = new LinkedList<JTextField>();
    } 
    
    /**
     * Add a text field that has a unit.
     * @param field
     */
    public void addTextField(JTextField field) {
    	mTxtFields.add(field);
    	
    	
    }
    
    protected void updateTextFields(String newUnitString) {
    	Unit newUnits = Unit.KnownUserDistanceUnits.get(Unit.getKnownUserDistanceIndex(newUnitString)).second;
    	double doubleVal;
    	
    	for(JTextField field : mTxtFields) {
    		// remove comma to for parsing
    		String rawNumber = field.getText().replace(",", "");
    		doubleVal = 0.0;
    		try {
    		doubleVal = Double.parseDouble(rawNumber);
    		} catch(NumberFormatException e) {
    			//don't have to do conversion
    			continue;
    		}
    		if(rawNumber.length() > 0) {
    			// mUnits still holds the previous unit at this point. The rewritten text has no
    			// grouping commas.
    			field.setText(Double.toString(newUnits.convertTo(mUnits, doubleVal)));
    		}
    	}
    		
    	// This must stay after the loop so every field converts from the same previous unit.
    	mUnits = newUnits;
    	
    }
    
    protected ActionListener mUnitChangedListener = new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		//change all the text fields by this unit.
    		updateTextFields( (String) mUserUnitCB.getSelectedItem().getText());

    	}
    };
   
    /**
     * Returns the unit currently selected
     * 
     * @return the unit currently selected
     */
    public Unit getUnit() {
        return mUnits;
    }
}

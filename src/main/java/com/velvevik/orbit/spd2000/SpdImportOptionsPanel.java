/*
 * Swing panel that gathers the options for an SPD import: root device name, template type, target
 * substrate, optional template prefix, and two filters for layer prefixes and dielectric layers.
 * The constructor lays out one labelled row per option and wires the prefix checkbox to enable its
 * text field. The getters turn the widget state into the plain strings, types and flags an import
 * call takes. Disabled or empty choices come back as empty strings rather than null.
 */
package com.velvevik.orbit.spd2000;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.SubstrateListRenderer;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SpdImportOptionsPanel extends JPanel {
    JTextField                      mTxtRootDevName;
    JComboBox<DeviceTemplate.Type>  mCboDevType;
    JCheckBox                       mCbDevTmpltPrefix;
    JTextField                      mTxtDevTmpltPrefix;
    JCheckBox                       mIgnoreLayerPrefix;
    JCheckBox                       mIgnoreDielectric;
    protected JComboBox<Substrate> mCboSubstrate;


    public SpdImportOptionsPanel(DeviceTemplate.Type devType) {
        // Set up a panel with options
        this.setBorder(BorderFactory.createTitledBorder("Speed Import Options"));

        // The main panel has a simple grid bag layout
        GridBagManager gbm = new GridBagManager(this);

        // First row: device name
        gbm.add("Root device name:", GridBagManager.LEFT_REMAINX.insetBottom(0));
        gbm.indent();
        gbm.indent();
        gbm.indent();
        // Defaults to "SPDDesign"; the getter returns the text unchecked, so an empty field gives
        // an empty name.
        mTxtRootDevName = new JTextField("SPDDesign", 10);
        gbm.add(mTxtRootDevName, GridBagManager.FILLX);
        gbm.newline();

        // Second row: device template type
        mCboDevType = new JComboBox<DeviceTemplate.Type>(new DeviceTemplate.Type [] {
            DeviceTemplate.Type.BOARD, DeviceTemplate.Type.PACKAGE});
        // Each entry shows the template type's icon and its enum name with only the first letter
        // capitalised, e.g. BOARD shows as "Board".
        mCboDevType.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                DeviceTemplate.Type type = (DeviceTemplate.Type)value;
                setIcon(DbExplorerPanel.getIconForTemplateType(type));
                setText(AUtil.capitalizeFirstThenLower(type.name()));

                return this;
            }
        });

        // The combo is not editable, so a type outside the two listed leaves the default first
        // entry (BOARD) selected.
        if (devType != null) mCboDevType.setSelectedItem(devType);
        gbm.add("Import as type:", GridBagManager.LEFT_REMAINX.insetBottom(0));
        gbm.indent();
        gbm.indent();
        gbm.indent();
        gbm.add(mCboDevType, GridBagManager.LEFT_REMAINX);
        gbm.newline();

        // Now, the substrate selection
        gbm.add("Into substrate:");
        gbm.indent();
        gbm.indent();
        gbm.indent();
        // Raw combo type: its entries are a null placeholder followed by Substrate objects.
        mCboSubstrate = gbm.add(new JComboBox(), GridBagManager.FILLX_REMAINX);
        // Filled before the renderer is set; on this first call there is no earlier selection, so
        // the null entry ends up selected.
        updateAvailableSubstrates();
        mCboSubstrate.setRenderer(new SubstrateListRenderer("<Create New>"));
        gbm.newline();
        
        // Next row: device template prefix
        mCbDevTmpltPrefix = gbm.add(new JCheckBox("Device template prefix:")
                                   ,GridBagManager.LEFT_REMAINX.insetBottom(0)
                                   );

        gbm.indent();
        gbm.indent();
        gbm.indent();
        mTxtDevTmpltPrefix = new JTextField(8);
        gbm.add(mTxtDevTmpltPrefix, GridBagManager.FILLX);
        
        // The text field follows the checkbox, and getDeviceTemplatePrefix reads that enabled
        // state, so text typed while unticked is ignored.
        mCbDevTmpltPrefix.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mTxtDevTmpltPrefix.setEnabled(mCbDevTmpltPrefix.isSelected());
            }
        });
        // Starts disabled to match the checkbox, which starts unticked.
        mTxtDevTmpltPrefix.setEnabled(false);
        gbm.newline();
        
        mIgnoreLayerPrefix = gbm.add(new JCheckBox("Ignore layer prefix in .spd file.")
                                    ,GridBagManager.LEFT_REMAINX.insetBottom(0)
                                   );
        // Both filter checkboxes start ticked, so a user who changes nothing gets both filters on.
        mIgnoreLayerPrefix.setSelected(true);
        gbm.newline();
        
        mIgnoreDielectric = gbm.add(new JCheckBox("Don't import dielectric layer.")
                                   ,GridBagManager.LEFT_REMAINX.insetBottom(0)
                                   );
        mIgnoreDielectric.setSelected(true);
        
        gbm.addFillY();
        
        // Set the minimum size
        this.setMinimumSize(this.getPreferredSize());
    }
    
    
    public String getRootDeviceName() {
        return mTxtRootDevName.getText();
    }
    
    
    public String getDeviceTemplatePrefix() {
        // An empty string, not null, means no prefix; an empty field while ticked also gives "".
        if (!mTxtDevTmpltPrefix.isEnabled()) return "";
        return mTxtDevTmpltPrefix.getText();
    }
    
    
    public DeviceTemplate.Type getTemplateType() {
        // Never null in practice, since the combo is non-editable and an entry is selected at
        // construction.
        return (DeviceTemplate.Type)mCboDevType.getSelectedItem();
    }
    
    
    public String getSubstrateKeyStr() {
        Substrate substrate = (Substrate)mCboSubstrate.getSelectedItem();
        // The null placeholder entry maps to an empty key string, which is how "no existing
        // substrate" reaches the import.
        return (substrate==null)?"":substrate.getKeyStr();
    }
    
    
    /**
     * Returns a boxed Boolean, unboxed automatically when passed to importFile's boolean
     * parameters.
     */
    public Boolean isIgnoreLayerPrefix() {
        return mIgnoreLayerPrefix.isSelected();
    }
    
    
    public Boolean isIgnoreDielectric() {
        return mIgnoreDielectric.isSelected();
    }
    
    
    protected void updateAvailableSubstrates() {
        // Saved before the list is cleared so the choice can survive a refresh.
        Object origSel = mCboSubstrate.getSelectedItem();
  
        mCboSubstrate.removeAllItems();
        // The null entry always stays first, so index 0 is always a valid fallback.
        mCboSubstrate.addItem(null);
        mCboSubstrate.setSelectedIndex(0);
  
        Db db = OrbitIO.getCurDb();
        // Safety first....
        if (db == null) return;
  
        LinkedList<Substrate> substrates = AUtil.linkedList(db.getObjects(Substrate.class));
        // Sorted by the natural ordering of Substrate so the list order does not depend on
        // database order.
        Collections.sort(substrates);
        for (Substrate substrate: substrates) {
            mCboSubstrate.addItem(substrate);
        }
  
        // If the earlier substrate is no longer listed, the non-editable combo keeps the null
        // entry selected by the line above.
        if (origSel != null) mCboSubstrate.setSelectedItem(origSel);
        else mCboSubstrate.setSelectedIndex(0);
    }
}

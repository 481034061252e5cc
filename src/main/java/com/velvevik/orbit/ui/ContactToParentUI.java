/*
 * Shows a document-modal dialog that records a physical contact between a layer of one device and
 * a layer of another device, which defaults to the first device's parent. The top panel shows the
 * fixed device with a picker for its layers. The second panel chooses the contact device and
 * layer, prefilled with the parent and its facing layer. OK runs ContactLayer.create and pin-map
 * generation as Cp scripts, optionally marks the contact template abstract, closes the dialog, and
 * checks contact pins for non-abstract contacts.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.dbui.render.LayerListRenderer;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ContactToParentUI extends DbDialog
{

    DeviceInfoPanel mDeviceInfoPanel;
    EditContactLayerUI.DevPathAndLayerPanel mContactDeviceInfoPanel;
    

    public static void showUI(String devPathStr)
    {
        // Resolves the path string against the database that is current at call time.
        showUI(DevicePath.fromString(OrbitIO.getCurDb(), devPathStr));
    }
    public static void showUI(DevicePath devPath)
    {
        ContactToParentUI ui = new ContactToParentUI(devPath.getDb(),OrbitIO.getMainWindow(),devPath);
        ui.setVisible(true);
    }
    
    protected ContactToParentUI(Db db, Window owner, DevicePath devPath)
    {
        super(db, owner,"Set Contact Layer", Dialog.ModalityType.DOCUMENT_MODAL);

        GridBagManager l = GridBagManager.layout(this);
        
        mDeviceInfoPanel = new DeviceInfoPanel(devPath);
        l.add(mDeviceInfoPanel,GridBagManager.FILLX);
        
        l.newline();
        mContactDeviceInfoPanel = new EditContactLayerUI.DevPathAndLayerPanel(db, "Contact Device");
        l.add(mContactDeviceInfoPanel, GridBagManager.FILLX);
        
        l.newline();
        l.pushFillXRemainX();
        l.addFillX();
        JButton btnOk = (JButton) l.add(new JButton("Ok"));

        btnOk.addActionListener(addHandler);
        l.pop();

        UIUtil.enableEscCloseDefaultMinSize(this, null, btnOk);
        pack();
        // Defaults are applied after pack, so the prefilled path and layer do not change the
        // packed size.
        setDefaultContactToParent(devPath);
        setMinimumSize(getMinimumSize());
        UIUtil.center(this);
    }

    /**
     * Picks the parent's facing side: the bottom layer of its substrate when the parent is
     * flipped, otherwise the top layer. Combined with DeviceInfoPanel.setDefaultLayer, an
     * unflipped child's bottom layer is paired with an unflipped parent's top layer.
     */
    private void setDefaultContactToParent(DevicePath devPath) {
        DevicePath parent = devPath.getParent();
        mContactDeviceInfoPanel.setSelectedPath(parent);
        Layer defaultContactLayer;
        if(parent.getDevice().getFlipped())
            defaultContactLayer = parent.getSubstrate().getBottomLayer();
        else 
        defaultContactLayer = parent.getSubstrate().getTopLayer();
    
        mContactDeviceInfoPanel.setSelectedLayer(defaultContactLayer);
    }

    protected ActionListener addHandler = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing until both a contact device and a contact layer have been chosen.
            if(mContactDeviceInfoPanel.getDevicePath() == null || mContactDeviceInfoPanel.getLayer() == null){
                return;
            }
            String devicePathAStr =  mDeviceInfoPanel.getDevicePathStr();
            String devicePathBStr =  mContactDeviceInfoPanel.getDevicePath().toString();
            // The check compares path strings, so two paths that print the same text count as the
            // same device.
            if(devicePathAStr.equals(devicePathBStr)){
                ALog.logError("Cannot set a contact layer with the same devicePath. Need to Choose two different devicePaths.");
                return;
            }
            String layerAName = mDeviceInfoPanel.getLayerName();
            String layerBName = mContactDeviceInfoPanel.getLayer().getName();
            
            // _contactLayer is a script variable shared by the following Cp commands. A pin map is
            // generated only when creation returned a non-null contact.
            Cp.exec("_contactLayer = com.velvevik.acl.db.std.ContactLayer.create(curDb(), \"%s\", \"%s\", \"%s\", \"%s\");",devicePathAStr,layerAName,devicePathBStr,layerBName);
            Cp.exec("if ( _contactLayer != null) com.velvevik.orbit.automation.pinMap.PinMapGenerator.createPinMapFromPhysicalContact(curDb(), _contactLayer)");
            if(mContactDeviceInfoPanel.isAbstract())
                setDevTAbstract(mContactDeviceInfoPanel.getDevicePath().getDeviceTemplate());
            checkFlipped();
            UIUtil.closeWindow(ContactToParentUI.this);
            // The pin check runs only for non-abstract contacts, and only after the dialog has
            // been closed.
            if(!mContactDeviceInfoPanel.isAbstract())
            checkContactPins();
            return;
            
        }

        private void checkFlipped() {
        }

        private void checkContactPins()
        {
          // Looks up the contact just created from the same four inputs; the assert is checked
          // only when assertions are enabled.
          ContactLayer contactLayer = getContactLayer();
          assert(contactLayer != null);
          EditContactLayerUI.ContactDeviceWarning.check(ContactToParentUI.this,mDb,contactLayer);
          
        }
        private ContactLayer getContactLayer()
        {
            return ContactLayer.get(   mDeviceInfoPanel.getDevicePath(), 
                mDeviceInfoPanel.getLayer(), 
                mContactDeviceInfoPanel.getDevicePath(),
                mContactDeviceInfoPanel.getLayer());
        }
        private void setDevTAbstract(DeviceTemplate devT)
        {
            // Finds the template in the current database by its key string and sets the
            // abstract-contact flag on it.
            Cp.exec("if ( _contactLayer != null) curDb().getByKeyStr(DeviceTemplate.class, \"%s\").setIsAbstractContactDevice(true)",devT.getKeyStr());
        }
    };

    /**
     * Shows the fixed device the contact is made from, with a picker limited to the layers of that
     * device's substrate.
     */
    private class DeviceInfoPanel extends JPanel
    {
        private DevicePath devPath;
        private JComboBox<Layer> layerComboBox;

        public DeviceInfoPanel(DevicePath devPath)
        {
            this.devPath = devPath;

            GridBagManager l = new GridBagManager(this);

            l.add("Device: ", GridBagManager.LEFT.insets(10));
            JLabel devLabel = new JLabel(devPath.getAFullPath().toString());
            devLabel.setIcon(DbExplorerPanel.getIconForTemplate(devPath.getDeviceTemplate()));
            l.add(devLabel, GridBagManager.LEFT);

            l.newline();
            l.add("Layer:", GridBagManager.LEFT.insets(10));
            layerComboBox = new JComboBox<>();
            layerComboBox.setRenderer(new LayerListRenderer());
            loadLayers();
            setDefaultLayer();
            l.add(layerComboBox, GridBagManager.FILLX);
            l.addFillX();
            setMinimumSize(getPreferredSize());
        }

        public DevicePath getDevicePath()
        {
            return devPath;
        }
        public String getDevicePathStr()
        {
            return getDevicePath().toString();
        }
        private Layer getLayer()
        {
            return (Layer)layerComboBox.getSelectedItem();
        }
        public String getLayerName()
        {
            return getLayer().getName();
        }
        private void loadLayers()
        {
                // Fills the combo box with the substrate's layers in reverse of Layer's natural
                // order.
                devPath.getSubstrate().getLayers().stream()
                .sorted(Collections.<Layer>reverseOrder())
                .forEach(layer -> layerComboBox.addItem(layer));
        }

        private void setDefaultLayer()
        {
            // A flipped device defaults to its top layer and an unflipped one to its bottom layer,
            // the side facing its parent.
            if(devPath.getDevice().getFlipped())
                layerComboBox.setSelectedItem(devPath.getSubstrate().getTopLayer());
            else 
                layerComboBox.setSelectedItem(devPath.getSubstrate().getBottomLayer());
        }
    }
}

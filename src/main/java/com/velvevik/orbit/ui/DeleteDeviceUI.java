/*
 * Deletes a device and, optionally, every instance of its template, the template itself and its
 * substrate, either directly through the static deleteDevice methods or through a modal dialog.
 * showUI builds a DeleteDeviceDlg, blocks until it closes and then reads its mDeleted flag. On OK
 * the dialog closes, opens a database transaction, runs a contact-object sync for the devices
 * about to go through Cp script commands, and then issues a Cp command that calls back into the
 * static deleteDevice by key. The template and substrate checkboxes are only enabled once the
 * choice to delete all instances allows them.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class DeleteDeviceUI
{
    /**
     * Returns true if the Db was modified (a Device was deleted).
     */
    public static boolean deleteDevice(Db db, String deviceKey, boolean delAllTemplateInsts, boolean delTemplate, boolean delSubstrate)
    {
        // If the key matches no Device, the error is logged and false is returned without touching
        // the Db.
        Device device = (Device)db.getByKeyStr(Device.class, deviceKey);
        if (device==null) {
            ALog.logError("No device '%s' exists in the current database.", deviceKey);
            return false;
        }
        return deleteDevice(device, delAllTemplateInsts, delTemplate, delSubstrate);
    }
    public static boolean deleteDevice(Device device, boolean delAllTemplateInsts, boolean delTemplate, boolean delSubstrate)
    {
        if (device==null) {
            ALog.logError("No device exists in the current database.");
            return false;  // No Device was deleted.
        }
        // Substrate and template are read before anything is deleted, so the later steps use
        // references taken while the device still existed.
        Substrate substrate = device.getSubstrate();
        DeviceTemplate template = device.getTemplate();
        
        // Deleting all template instances also removes this device, so deleteFromDb on the device
        // is only called in the single-instance case.
        if (delAllTemplateInsts) {
            template.deleteAllTemplateInsts();
        } else {
            device.deleteFromDb();
        }
        if (delTemplate) {
            template.deleteFromDb();
        }
        // The substrate goes last, after the template; the dialog only enables this option when
        // deleting the template is also checked.
        if (delSubstrate) {
            substrate.deleteFromDb(true);
        }
        return true;  // Yes, at least one Device was deleted.
    }
    
    private DeleteDeviceUI() { }

    /**
     * Displays a dialog.
     * @param dlgOwner owner window.
     * @return {@code true} if something was deleted, {@code false} if nothing was deleted.
     */
    public static boolean showUI(Window dlgOwner, Device device)
    {
        // The dialog is made modal in its constructor, so setVisible blocks until it is closed and
        // mDeleted is read only after the user has finished.
        DeleteDeviceDlg dlg = new DeleteDeviceDlg(dlgOwner, device);
        dlg.setVisible(true);
        return dlg.mDeleted;
    }

    /**
     * Builds the choice of one instance or all, the template and substrate checkboxes and
     * OK/Cancel, then performs the deletion from the OK listener.
     */
    static class DeleteDeviceDlg extends ADialog
    {
        private Device mDevice;
        private DeviceTemplate mDeviceTemplate;
        /**
         * Set to true only by the OK listener, after the transaction block finishes without an
         * exception.
         */
        protected boolean mDeleted = false;
        /**
         * Stays null when the template has a single instance; the enabling logic treats null like
         * "delete all" is selected.
         */
        protected JRadioButton mRbDeleteAll;
        protected JCheckBox mCbDeleteTemplate;
        /**
         * Created only when the template has a substrate and, after the adjustment below, at most
         * one template still counts as using it.
         */
        protected JCheckBox mCbDeleteSubstrate = null;  // Can be null.
        protected JButton mBtnOk;
        public DeleteDeviceDlg(Window owner, Device device)
        {
            super(owner);
            mDevice = device;
            mDeviceTemplate = device.getTemplate();
            setTitle("Delete Device");
            setRecallBounds(false);
            setModal(true);
            GridBagManager l = new GridBagManager(getContentPane());
            // The device being deleted is itself an instance of its template, so the count is
            // expected to be at least one.
            final int instCount = mDeviceTemplate.getHierarchicalInstanceCount();
            assert instCount != 0;
            Substrate substrate = mDeviceTemplate.getSubstrate();
            
            // Starts as the number of device templates using the substrate and is lowered below.
            int substRefCount = substrate==null ? 0 : substrate.getDeviceTemplateCount();
            
            // In MessageFormat a doubled single quote prints one quote; with 3 instances of
            // template T this gives "There are 3 instances of device template 'T'."
            String instCountText = instCount==1 ? "There is one instance of device template ''{1}''."
                                                : "There are {0} instances of device template ''{1}''.";
            l.add(MessageFormat.format(instCountText, instCount, mDeviceTemplate.getName()));
            l.newline();
            {
                // Each descendant of one path to this device that has the same substrate is
                // subtracted; e.g. a count of 3 with two such descendants drops to 1, so the
                // substrate checkbox is offered.
                DevicePath path = device.getADevicePath();
                for (DevicePath descendent : path.getDescendants()) {
                    if (descendent.getSubstrate().equals(device.getSubstrate())) {
                        substRefCount--;
                    }
                }
            }
            // With only one instance there is nothing to choose between, so no radio buttons are
            // made and mRbDeleteAll stays null.
            if (instCount>1) {
                ButtonGroup bg = new ButtonGroup();
                String oneInstText = String.format("Delete the selected device '%s'", device.getKeyStr());
                JRadioButton rbDeleteOne = new JRadioButton(oneInstText);
                rbDeleteOne.setSelected(true);  // Default to deleting only this instance.
                bg.add(rbDeleteOne);
                l.add(rbDeleteOne, GridBagManager.LEFT.noInsets());
                l.newline();
                
                mRbDeleteAll = new JRadioButton("Delete all instances of the template");
                bg.add(mRbDeleteAll);
                l.add(mRbDeleteAll, GridBagManager.LEFT.noInsets());
                l.newline();
                
                mRbDeleteAll.addChangeListener(e -> enableDeleteTemplateAndSubstrate());
            }
            
            l.newline();
            {
                String strTemplate = String.format("Also delete the device template ('%s')", mDeviceTemplate.getName());
                mCbDeleteTemplate = new JCheckBox(strTemplate);
                l.add(mCbDeleteTemplate, GridBagManager.LEFT);
                // Toggling the template checkbox must update the substrate checkbox, which depends
                // on it being selected.
                mCbDeleteTemplate.addActionListener(e -> enableDeleteTemplateAndSubstrate());
            }
            
            if (substrate!=null && substRefCount <= 1) {  // Only allow delete substrate if its used by one or less device template.
                l.newline();
                String strSubst = String.format("Also delete the Substrate definition ('%s')", substrate.getName());
                mCbDeleteSubstrate = new JCheckBox(strSubst);
                l.add(mCbDeleteSubstrate, GridBagManager.LEFT);
            }
            
            enableDeleteTemplateAndSubstrate();  // Update default states of delete-template and delete-substrate based on single/all instances selection.
            
            l.addFillY();
            l.newline();
            l.pushFillXRemainX();
            // Buttons at south of dialog.
            l.addFillX();
            
            mBtnOk = new JButton("OK");
            l.add(mBtnOk, GridBagManager.RIGHT);
            // mOk is a field initializer, and those run after super() but before this constructor
            // body, so it is already set here.
            mBtnOk.addActionListener(mOk);
            
            JButton btnCancel = new JButton("Cancel");
            l.add(btnCancel, GridBagManager.RIGHT);
            
            l.pop();
            
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
            
            pack();
            UIUtil.center(this);
        }
        protected void enableDeleteTemplateAndSubstrate()
        {
            // Delete template and substrate can only be selected when all device instances are being deleted.
            mCbDeleteTemplate.setEnabled(mRbDeleteAll==null || mRbDeleteAll.isSelected());
            // The substrate box is usable only while the template box is enabled and checked;
            // unchecking the template also clears the substrate choice so a hidden selection
            // cannot carry through.
            if (mCbDeleteSubstrate!=null) {
                mCbDeleteSubstrate.setEnabled(mCbDeleteTemplate.isEnabled() && mCbDeleteTemplate.isSelected());
                if (!mCbDeleteTemplate.isSelected()) {
                    mCbDeleteSubstrate.setSelected(false);
                }
            }
        }
        
        protected ActionListener mOk = new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // The window closes before any work starts, so the deletion runs after the modal
                // setVisible call has returned control.
                UIUtil.closeWindow(DeleteDeviceDlg.this);
                
                final Db db = mDevice.getDb();
                // The sync and the deletion share one transaction that try-with-resources closes
                // when the block ends, even if one of them throws.
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Delete device...")) {
                    checkContactDevice();
                    deleteDevice();
                }
                // Not reached if the sync or deletion throws, so showUI then reports that nothing
                // was deleted.
                mDeleted = true;
                
                OrbitIO.getApp().refreshCurrentView(false);  // Need to refresh the view after deleting an object.
            }

            private void checkContactDevice()
            {
                assert mDevice != null;
                // Sync contact objects of the devices being deleted.
                Cp.exec("unset(\"_sync\");", new Object[0]);
                Cp.exec("_sync = new com.velvevik.orbit.automation.contact_sync.ContactObjectSyncEngine(curDb());", new Object[0]);
                // The devices handed to the sync engine are the same set that deleteDevice will
                // remove: every instance of the template, or only the selected device.
                if (isDeleteAllTemplateInsts()) {
                    mDeviceTemplate.getDeviceInstances().forEach(dev->
                        Cp.exec("_sync.addToSyncDelete(%s);", new Object[] { CpHelper.getObjCmdStr(dev) })
                    );
                } else {
                    Cp.exec("_sync.addToSyncDelete(%s);", new Object[] { CpHelper.getObjCmdStr(mDevice) });
                }
                Cp.exec("_sync.execute();", new Object[0]);
                Cp.exec("unset(\"_sync\");", new Object[0]);
            }

            private void deleteDevice()
            {
                // With no instances left in the template there is nothing to delete, so no command
                // is sent.
                if (!mDeviceTemplate.getDeviceInstances().hasNext()) {
                    return;
                }
                
                String devKeyStr = mDevice.getKeyStr();
                if (devKeyStr==null) {  // Fall back to the first instance of the template.
                    devKeyStr = mDeviceTemplate.getDeviceInstances().next().getKeyStr();
                }
                // The flags are written into the script text; e.g. key D1 with only "delete
                // template" checked gives deleteDevice(curDb(), "D1", false, true, false).
                Cp.exec("com.velvevik.orbit.ui.DeleteDeviceUI.deleteDevice(curDb(), \"%s\", %b, %b, %s)",
                             devKeyStr,   isDeleteAllTemplateInsts(),   isDeleteTemplate(),   isDeleteSubstrate()
                );
            }
            private boolean isDeleteSubstrate()
            {
                // A box that is checked but disabled counts as not chosen, so a stale selection
                // hidden by the enabling rules is ignored.
                return (mCbDeleteSubstrate != null && mCbDeleteSubstrate.isEnabled() && mCbDeleteSubstrate.isSelected());
            }
            private boolean isDeleteTemplate()
            {
                return (mCbDeleteTemplate.isEnabled() && mCbDeleteTemplate.isSelected());
            }
            private boolean isDeleteAllTemplateInsts()
            {
                // Null means the template has one instance, in which case the single-device path
                // is used.
                return (mRbDeleteAll != null && mRbDeleteAll.isSelected());
            }
        };
    }


}

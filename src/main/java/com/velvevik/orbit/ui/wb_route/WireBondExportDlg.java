/*
 * Shows a document-modal dialog where the user picks a target file and one die from the
 * substrate's first device template, then runs the export by sending script commands through Cp.
 * The constructor lays out the controls and fills the die list, and filling the list also sets
 * mPackage. The OK handler then reads that package, the chosen die and the path. It creates a
 * WireBondExport from database lookups by key string, calls exportWireBond with the file and
 * closes the dialog.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WireBondExportDlg extends DbDialog
{

    public static final AFileFilter WBT = new AFileFilter("wbt", "Wire Bond configuration files");
    protected AFileChooserControl mFileChooser;
    protected JComboBox<Device> mDieComboBox = new JComboBox<>();
    protected Substrate mSubstrate;
    /**
     * Set in initDieComboBox to the substrate's first device template, and the OK handler needs it
     * non-null to build the package lookup.
     */
    protected DeviceTemplate mPackage;

    WireBondExportDlg(Window owner, Substrate substrate)
    {
        super(OrbitIO.getApp().getCurrentDb(), owner, "Wire Bond Export", Dialog.ModalityType.DOCUMENT_MODAL);

        mSubstrate = substrate;
        GridBagManager l = GridBagManager.layout(this);

        l.add("File name:");
        mFileChooser = (AFileChooserControl) l.add(new AFileChooserControl(), GridBagManager.FILLX_REMAINX);
        mFileChooser.addChoosableFileFilter(WBT);
        mFileChooser.setUseSaveChooser(true);

        l.newline();
        l.add("Parent die:");
        // This call also assigns mPackage, so it has to run before the OK handler can fire.
        initDieComboBox(substrate);
        l.add(mDieComboBox, GridBagManager.FILLALL_REMAINX);

        l.newline();
        l.pushFillXRemainX();
        l.addFillX();
        JButton btnOk = (JButton) l.add(new JButton("OK"));
        btnOk.addActionListener(mOkHandler);
        JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
        l.pop();

        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
        this.pack();
        setMinimumSize(getMinimumSize());
        UIUtil.center(this);
    }

    protected ActionListener mOkHandler = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Any path without the text ".wbt" somewhere in it gets it appended, so "boards/top"
            // becomes "boards/top.wbt" while "top.wbt" is kept as is.
            String exportFile = mFileChooser.getPath();
            //Make sure that file has wbt extension
            if (!exportFile.contains(".wbt"))
                exportFile = exportFile + ".wbt";
            // The package and die go into the script as expressions that look them up again in the
            // current database by key string, which is quoted inside the command text, not as Java
            // references.
            String packageGetByKeyStr = "curDb().getByKeyStr(DeviceTemplate.class, \"" + mPackage.getKeyStr() + "\")";
            String dieGetByKeyStr = "curDb().getByKeyStr(Device.class, \"" + ((Device) mDieComboBox.getSelectedItem()).getKeyStr() + "\")";
            // Clearing the script variable first removes anything left from an earlier run, and
            // the matching unset after the export keeps it from lingering in the script
            // environment.
            Cp.exec("unset(\"_wirebondexport\");");
            Cp.exec("_wirebondexport = new com.velvevik.orbit.ui.wb_route.WireBondExport(%s,%s);", packageGetByKeyStr, dieGetByKeyStr);
            Cp.exec("_wirebondexport.exportWireBond(%s)", Cp.getFileAsArgument(exportFile));
            Cp.exec("unset(\"_wirebondexport\");");
            //Close dialog on OK
            UIUtil.closeWindow(WireBondExportDlg.this);
        }
    };

    /**
     * Initializes the parent Die ComboBox
     */
    protected void initDieComboBox(Substrate substrate)
    {
        // Only the first template returned is used as the package. The stream then keeps children
        // whose type is DIE and that are not flipped, and adds each one to the list in iteration
        // order.
        mPackage = (DeviceTemplate) substrate.getDeviceTemplates().next();
        //get all non-flipped devices of type Die
        mPackage.getChildren().stream()
                .filter(dev -> (dev.getDeviceType() == DeviceTemplate.Type.DIE)
                        && (!dev.getFlipped()))
                .forEach((Device dev) -> mDieComboBox.addItem(dev));
        //Set the combobox renderer to print Device Name
        mDieComboBox.setRenderer(mDieComboBoxRender);
    }

    /**
     * Casts each list value to Device and shows its name, so the list only works with Device
     * items.
     */
    protected ListCellRenderer<Object> mDieComboBoxRender = new DefaultListCellRenderer()
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            setText(((Device) value).getName());
            return this;
        }
    };

}

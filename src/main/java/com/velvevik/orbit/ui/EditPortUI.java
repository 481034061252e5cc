/*
 * A modal dialog that reassigns the net a device pin is connected to. The two showMe overloads
 * resolve a DevicePath and build the dialog. The constructor stores the path and pin template
 * before init runs, because init reads both to fill the net list. The combo box lists the nets of
 * the last device's template, each mapped through NetMap to its topmost net for this path, and
 * preselects the pin's current net. On Apply a differing choice is sent as a NetUI.reAssignNet
 * command through Cp, and then the views are refreshed.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class EditPortUI extends ADialog {
    protected final static int NUM_COLS = 12;

    protected DevicePath mDevicePath;

    protected PinTemplate mPinTemplate;

    protected JButton mBtnEdit = new JButton("Apply");

    protected JButton mBtnCancel = new JButton("Cancel");

    protected JComboBox<String> mNets;

    public static void showMe(Window owner, String pathString, PinTemplate dtp) {
        Db db = OrbitIO.getCurDb();
        // The string is parsed against the current Db. If it does not resolve to a path, no dialog
        // is shown and nothing is reported.
        DevicePath path = DevicePath.fromString(db, pathString);
        if (path == null)
            return;

        EditPortUI ui = new EditPortUI(owner, path, dtp);
        ui.setVisible(true);
    }

    public static void showMe(Window owner, DevicePath path, PinTemplate dtp) {
        if (path == null)
            return;

        EditPortUI ui = new EditPortUI(owner, path, dtp);
        ui.setVisible(true);
    }

    /**
     * Fields must be assigned before init(), which reads mDevicePath and mPinTemplate to build the
     * title and the net list.
     */
    protected EditPortUI(Window owner, DevicePath path, PinTemplate dtp) {
        super(owner);
        mDevicePath = path;
        mPinTemplate = dtp;
        init();
    }

    protected ActionListener mEditListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (mDevicePath == null) {
                return;
            }
            if (mPinTemplate == null) {
                return;
            }
            String newNetName = mNets.getSelectedItem().toString();
            // The comparison ignores case and uses the pin template's own net name, not the
            // NetMap-mapped name shown in the list. The command runs only when the names differ.
            if (!mPinTemplate.getNet().getName().equalsIgnoreCase(newNetName)) {
                // Builds a script call string for Cp, with the path, pin name and new net name
                // each wrapped in double quotes.
                String command = "com.velvevik.orbit.ui.NetUI.reAssignNet (\"" + mDevicePath.toString() + "\", \""
                        + mPinTemplate.getName() + "\", " + "\"" + newNetName + "\")";
                Cp.exec(command);
            }
            // The refresh runs on every Apply, even when no reassignment command was issued.
            OrbitIO.getApp().refreshCurrentView(false);
            DbExplorerPanel.refreshAll();
        }
    };

    protected void init() {
        String title = "Edit Pin";
        // The title stays "Edit Pin" unless both the device and the pin are known. For example,
        // device "U1" with pin "A3" gives "Edit Pin 'U1-A3'".
        Device d = mDevicePath == null ? null : mDevicePath.getLast();
        if (d != null && mPinTemplate != null)
            title = String.format("%s '%s-%s'", title, d.getName(), mPinTemplate.getName());
        setTitle(title);

        GridBagManager l = new GridBagManager(this);

        /* Net. */
        l.add(new JLabel("Net:"), GridBagManager.LEFT);
        mNets = new JComboBox<String>();
        l.add(mNets, GridBagManager.LEFT);
        l.newline();

        DeviceTemplate dt = (d == null ? null : d.getTemplate());
        Net currentNet = mPinTemplate.getNet();
        // The pin's net is mapped the same way as the listed nets, so the identity check below can
        // match the entry shown.
        currentNet = NetMap.getTopmostNet(currentNet, mDevicePath);// Gets actual net name for display by NetMap
        int i = 0;

        for (Net n : dt.getNets()) {
            n = NetMap.getTopmostNet(n, mDevicePath);
            mNets.addItem(n.getName());
            // Reference equality is used, so the entry is preselected only when NetMap returns the
            // same Net object. The counter i tracks the combo position of each added item.
            if (n == currentNet)
                mNets.setSelectedIndex(i);
            i += 1;
        }

        /* Flush. */
        l.addFillAll();
        l.newline();
        l.addFillX();
        l.add(mBtnEdit, GridBagManager.RIGHT);
        l.add(mBtnCancel, GridBagManager.RIGHT_REMAINX);

        /* Prepare. */
        setModal(true);
        UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnEdit);
        pack();
        UIUtil.center(this);

        /* Handlers. */
        mBtnEdit.addActionListener(mEditListener);
    }
}

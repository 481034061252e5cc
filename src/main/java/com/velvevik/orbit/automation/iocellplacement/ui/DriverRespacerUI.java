/*
 * A modal dialog that edits a device's respacer settings: an optional rule CSV path and three
 * spacing values. The constructor builds the layout, then fills the fields from values stored on
 * the substrate device of the given path. OK validates the fields, converts the spacings from user
 * units to long values, and writes them back through Cp.exec script commands. Those commands bind
 * a temporary _dev variable, set or unset each key, then unset _dev. showMe waits on the modal
 * dialog and returns status, which starts true and is cleared only by the Cancel listener.
 */
package com.velvevik.orbit.automation.iocellplacement.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class DriverRespacerUI extends DbDialog {

    static final String DIALOG_TITLE = "Driver Placement Rule";

    private Unit unit;
    private DevicePath refPath;

    private JCheckBox cbSingleInstanceTable;
    private AFileChooserControl fcSingleInstanceTable;

    private JTextField txtDefSpacing;
    private JTextField txtDomainSpacing;
    private JTextField txtHeightSpacing;

    private JButton btnOK;
    private JButton btnCancel;

    /**
     * Stays true unless the Cancel listener runs, so closing through OK reports TRUE to showMe.
     */
    private boolean status = true;

    /**
     * Shows the driver placement rule dialog for the given device path.
     * @return FALSE if no design is open or the dialog was cancelled, TRUE otherwise.
     */
    public static boolean showMe(Db db, String pathString) {
        if (db == null) {
            ALog.logError("No design is open.");
            return false;
        }

        // setVisible on an application-modal dialog blocks until the dialog closes, so getStatus
        // is read only after the user has chosen.
        DriverRespacerUI ui = new DriverRespacerUI(db, OrbitIO.getMainWindow(),
                DevicePath.fromEscapedString(db, pathString));
        ui.setVisible(true);
        return ui.getStatus();
    }

    public DriverRespacerUI(Db db, Window parent, DevicePath dPath) {
        super(db, parent, DIALOG_TITLE, Dialog.ModalityType.APPLICATION_MODAL);

        // The same unit is used to display stored values and to parse typed ones, so a value
        // round-trips between the device and the fields unchanged.
        this.unit = OrbitIO.getCurView().getUnit();
        this.refPath = dPath;

        GridBagManager l = GridBagManager.layout(getContentPane());

        addRules(l);
        addParameters(l);
        addActions(l);

        // Must come after addRules and addParameters, because it writes into the controls they
        // create.
        setSavedParam(dPath);

        setMinimumSize(getPreferredSize());
        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);

        pack();
        UIUtil.center(this);
    }

    private void addRules(GridBagManager l) {
        l.pushFillX();

        cbSingleInstanceTable = l.add(new JCheckBox(), GridBagManager.LEFT);
        // The lambda reads fcSingleInstanceTable, which is assigned on the next line; this works
        // because the lambda runs only when the box is clicked.
        cbSingleInstanceTable.addActionListener(ae ->
                fcSingleInstanceTable.setEnabled(cbSingleInstanceTable.isSelected()));
        fcSingleInstanceTable = addFileChooser(l, "Rule CSV:");
        // Starts disabled to match the unchecked box; setSavedParam enables it again when a table
        // path is stored.
        fcSingleInstanceTable.setEnabled(false);

        l.popNl();
    }

    private void addParameters(GridBagManager l) {
        l.push("<html><b><i>Parameters", GridBagManager.FILLX);

        txtDefSpacing = addTxtField(l, "Default Spacing:");
        l.newline();
        txtDomainSpacing = addTxtField(l, "Domain Change Spacing:");
        l.newline();
        txtHeightSpacing = addTxtField(l, "Height Change Spacing:");

        l.popNl();
    }

    private AFileChooserControl addFileChooser(GridBagManager l, String title) {
        l.add(title);
        AFileChooserControl chooser = l.add(new AFileChooserControl(), GridBagManager.FILLX_REMAINX);
        chooser.setChoosableFileFilter(AFileFilter.CSV);

        return chooser;
    }

    private void addActions(GridBagManager l) {
        l.pushFillXRemainX();
        l.addFillX();
        btnOK = l.add(new JButton("OK"));
        btnOK.addActionListener(okListener);
        btnCancel = l.add(new JButton("Cancel"));
        btnCancel.addActionListener(cancelListener);
        l.pop();
    }

    private JTextField addTxtField(GridBagManager l, String title) {
        l.add(title);
        // Fields keep "0.00" when the device has no saved value for them.
        return l.add(new JTextField("0.00", 5), GridBagManager.FILLX);
    }

    public boolean getStatus() {
        return status;
    }

    private void setSavedParam(DevicePath dPath) {
        // Settings are read from the substrate's device, the same device that okListener writes
        // to.
        Device device = dPath.pathToSubstrate().getDevice();

        // These key strings must match the ones written in okListener, or saved values will not be
        // restored.
        String singleInstanceTableStr =
            (String) device.getValue("Respacer.SingleInstanceTable");
        if (singleInstanceTableStr != null) {
            cbSingleInstanceTable.setSelected(true);
            fcSingleInstanceTable.setEnabled(true);
            fcSingleInstanceTable.setPath(singleInstanceTableStr);
        }

        String defSpacingStr =
            (String) device.getValue("Respace.DefaultSpacing");
        if (defSpacingStr != null) {
            // The stored text holds a long in internal units; Long.valueOf throws
            // NumberFormatException if it does not, and toUserStr converts the number for display.
            txtDefSpacing.setText(unit.toUserStr(Long.valueOf(defSpacingStr)));
        }

        String domainSpacingStr =
            (String) device.getValue("Respace.DomainSpacing");
        if (domainSpacingStr != null) {
            txtDomainSpacing.setText(unit.toUserStr(Long.valueOf(domainSpacingStr)));
        }

        String heightSpacingStr =
            (String) device.getValue("Respace.SizeSpacing");
        if (heightSpacingStr != null) {
            txtHeightSpacing.setText(unit.toUserStr(Long.valueOf(heightSpacingStr)));
        }
    }

    /**
     * Stops at the first field that fails and returns false. The file check runs only when the
     * table box is checked.
     */
    private boolean validateParam() {
        boolean ret = true;
        try {
            if (cbSingleInstanceTable.isSelected()) {
                AFieldValidator.validateFileExists(fcSingleInstanceTable.getTextField());
            }
            AFieldValidator.validateFloat(txtDefSpacing);
            AFieldValidator.validateFloat(txtDomainSpacing);
            AFieldValidator.validateFloat(txtHeightSpacing);
        }
        catch (AFieldValidator.AFieldValidationException | NumberFormatException e) {
            ret = false;
        }
        return ret;
    }

    private ActionListener okListener = ae -> {
        if (!validateParam()) {
            return;
        }

        String spacingPath = fcSingleInstanceTable.getPath();
        // The text is parsed in the view's unit. Validation only checked that it is a float.
        long defaultSpacing = unit.fromUserString(txtDefSpacing.getText());
        long domainSpacing = unit.fromUserString(txtDomainSpacing.getText());
        long heightSpacing = unit.fromUserString(txtHeightSpacing.getText());

        // Zero passes and only negative values are rejected; the dialog stays open so the user can
        // correct the value.
        if (defaultSpacing < 0 || domainSpacing < 0 || heightSpacing < 0) {
            ALog.logError("Spacing should be larger than zero.");
            return;
        }

        // set current device
        Device device = refPath.pathToSubstrate().getDevice();
        // Binds the script variable _dev to the device by its key string; every setValue and
        // unsetSoftValue command below depends on this running first.
        Cp.exec("_dev = curDb().getByKeyStr(Device.class, \"%s\")", device.getKeyStr());

        String setValue = "_dev.setValue(\"%s\", \"%s\")";
        String unsetValue = "_dev.unsetSoftValue(\"%s\")";

        // single instance conf
        if (cbSingleInstanceTable.isSelected()) {
            Cp.exec(setValue, "Respacer.SingleInstanceTable", spacingPath);
        } else {
            // Clearing the key when the box is unchecked means setSavedParam will leave the box
            // unchecked next time.
            Cp.exec(unsetValue, "Respacer.SingleInstanceTable");
        }

        // spacings
        Cp.exec(setValue, "Respace.DefaultSpacing", defaultSpacing);
        Cp.exec(setValue, "Respace.DomainSpacing", domainSpacing);
        Cp.exec(setValue, "Respace.SizeSpacing", heightSpacing);

        // drop the temporary script variable
        Cp.exec("unset(\"_dev\")");

        // Leaves status true, so showMe returns TRUE after a successful save.
        UIUtil.closeWindow(this);
    };

    private ActionListener cancelListener = ae -> {
        // Cleared before closing so that showMe, which resumes once the dialog closes, sees the
        // cancellation.
        status = false;
        UIUtil.closeWindow(this);
    };
}

/*
 * Modal dialog that creates a device of a given template type from a CSV pin file. The constructor
 * lays out a name field, a CSV file chooser and an options pane built from the current design's
 * substrate. OK validates the fields, then apply drives a DeviceFactory through Cp.exec script
 * commands. The dialog closes only when a Device comes back. The options pane is closed both after
 * a successful OK and when the window is closing.
 */
package com.velvevik.orbit.ui;

import static com.velvevik.acl.ui.GridBagManager.FILLX_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.LEFT_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.RIGHT;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

public class ImportDeviceFromPinsCsvUI
        extends ADialog
{
    protected JTextField mTxtName;

    protected AFileChooserControl mFileChooser;

    /**
     * Passed to createDevice and also used for the title and the default name.
     */
    protected DeviceTemplate.Type mDeviceTemplateType;

    public static void showDlg(DeviceTemplate.Type devType)
    {
        new ImportDeviceFromPinsCsvUI(OrbitIO.getMainWindow(), devType).setVisible(true);
    }

    /**
     * Field initializers run before the constructor body, so the constructor's check always finds
     * null and builds the pane.
     */
    protected CreateFromTemplateOrParametrically mTemplateOrParametricPane = null;

    public ImportDeviceFromPinsCsvUI(Component owner, DeviceTemplate.Type createType)
    {
        super(owner);
        mDeviceTemplateType = createType;

        setTitle(String.format("Create %s from CSV", createType.name()));
        setModal(true);

        GridBagManager l = GridBagManager.layout((Container) getContentPane());
        l.pushFill();
        l.add("Device Name");
        mTxtName = (JTextField) l.add(new JTextField(20), FILLX_REMAINX);
        // Default name is the first letter of the type name, e.g. a type named Resistor gives "R".
        mTxtName.setText(createType.name().substring(0, 1));
        l.newline();

        mFileChooser = (AFileChooserControl) l.add("Pin CSV File:", new AFileChooserControl(),
                FILLX_REMAINX);
        mFileChooser.addChoosableFileFilter(AFileFilter.CSV);
        l.addFillX();
        l.pop();
        l.newline();

        if (mTemplateOrParametricPane == null) {
            Db db = OrbitIO.getCurDb();
            // Requires an open design: the current design's substrate seeds the options pane.
            Design currentDesign = Design.getDesign(db);

            l.pushFill("Options");
            mTemplateOrParametricPane = new CreateFromTemplateOrParametrically(
                    currentDesign.getSubstrate(), null, null, false,
                    createType);
            l.add(mTemplateOrParametricPane, LEFT_REMAINX);
            l.addFillX();
            l.pop();
            l.newline();
        }

        l.pushFill();
        l.addFillX();
        JButton btnOk = (JButton) l.add(new JButton("OK"), RIGHT);
        JButton btnCancel = (JButton) l.add(new JButton("Cancel"), RIGHT);
        l.pop();

        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
        pack();
        UIUtil.center(this);

        btnOk.addActionListener(mOk);

        addWindowListener(new WindowAdapter() {
            public @Override
            void windowClosing(WindowEvent e)
            {
                if (mTemplateOrParametricPane != null) {
                    mTemplateOrParametricPane.close();
                }
            }
        });
    }

    /**
     * As a field initializer this is assigned before the constructor body runs, so it is already
     * set when the constructor registers it on the OK button.
     */
    protected ActionListener mOk = new ActionListener() {
        public @Override
        void actionPerformed(ActionEvent e)
        {
            // A validation failure or a null result from apply keeps the dialog open so the input
            // can be corrected.
            if (!validateInput()) {
                return;
            }

            if (apply() == null) {
                return;
            }

            if (mTemplateOrParametricPane != null) {
                mTemplateOrParametricPane.close();
            }

            UIUtil.closeWindow(ImportDeviceFromPinsCsvUI.this);
        }
    };

    /**
     * Each validator throws on a bad field, so checking stops at the first failure and the
     * exception becomes false.
     */
    protected boolean validateInput()
    {
        try {
            AFieldValidator.validateText(mTxtName);
            AFieldValidator.validateFileExists(mFileChooser.getTextField());
            mTemplateOrParametricPane.validateSettings();
        } catch (AFieldValidator.AFieldValidationException e) {
            return false;
        }
        return true;
    }

    protected Device apply()
    {
        String name = mTxtName.getText();
        String csvPath = mFileChooser.getPath();
        String pinSize = mTemplateOrParametricPane.getSizeStr();
        String pinSize2 = mTemplateOrParametricPane.getSize2Str();
        // Builds a qualified enum constant reference, the PadShapeStyle class name plus the shape
        // name, so the script can evaluate it as an expression.
        String padShape = String.format("%s.%s", PadTemplate.PadShapeStyle.class.getName(),
                mTemplateOrParametricPane.getShape().name());

        // Clearing the script variable before and after keeps a factory from another run from
        // being used here or lingering afterwards.
        Cp.exec("unset(\"_deviceFactory\")");
        Cp.exec("_deviceFactory = com.velvevik.orbit.factory.DeviceFactory.create(curDb())");
        // Negated: instances are created as devices only when the pane does not ask for pins.
        Cp.exec("_deviceFactory.setInstantiateAsDevices(%b)", !mTemplateOrParametricPane.instantiateAsPins());
        Cp.exec("_deviceFactory.setPinFile(%s)", Cp.getFileAsArgument(csvPath));
        // Either a pin template name or explicit sizes and shape are sent, never both.
        if (mTemplateOrParametricPane.fromTemplate()) {
            Cp.exec("_deviceFactory.setPinFromTemplateName(\"%s\")", mTemplateOrParametricPane.getTemplateName());
        } else {
            // Sizes are inserted unquoted behind a double cast, so the pane's strings must be
            // valid numeric expressions.
            Cp.exec("_deviceFactory.setPinSize((double) %s)", pinSize);
            Cp.exec("_deviceFactory.setPinSizeB((double) %s)", pinSize2);
            Cp.exec("_deviceFactory.setPadShape(%s)", padShape);
        }

        // The device type goes in as a qualified enum constant; the result is type-checked rather
        // than assumed to be a Device.
        Object res = Cp.exec("_deviceFactory.createDevice(\"%s\", %s.%s)", name, DeviceTemplate.Type.class.getName(), mDeviceTemplateType.name());
        Cp.exec("unset(\"_deviceFactory\")");

        if (res instanceof Device) {
            AAppView v = OrbitIO.getCurView();

            // Fit the view to show the new device.
            if (v instanceof DesignView2D) {
                ((DesignView2D) v).getCanvas().zoomFit();
            }

            return (Device) res;
        }

        // Any other result, including null, makes apply return null and keeps the dialog open.
        return null;
    }
}

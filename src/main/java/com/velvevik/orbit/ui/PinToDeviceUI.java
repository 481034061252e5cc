/*
 * Collects options for turning pins into device instances in a document-modal dialog. On OK it
 * replays those options as a fixed series of Cp.exec command strings: these create a
 * com.velvevik.orbit.factory.PinToDevice held in the variable _pinToDevice, configure it, call
 * pinsToDevices and then unset the variable. One panel chooses between all pins and only selected
 * pins. A wrapper panel holds an instance panel (name prefix, rotation) and a template panel (an
 * existing pin template or new pin and net names, plus origin). The OK handler reads every value
 * through the wrapper's delegating getters.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PinToDeviceUI extends DbDialog {

    private PinSelectionPanel mPinSelectionPanel;
    private DevicePinPanel mDevicePinPanel;

    /**
     * Builds a fresh action on each call. Its enabled state is computed on every query rather than
     * stored, so it follows whether OrbitIO currently has a database.
     */
    public static Action getAction() {
        return new AbstractAction("Pin to device") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showUI(OrbitIO.getCurDb(), OrbitIO.getMainWindow());
            }

            @Override
            public boolean isEnabled() {
                // Needs both the action's own enabled flag and a current database, so with no open
                // database the action reports disabled.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    /**
     * Because the dialog is document-modal, setVisible blocks here until the dialog is closed.
     */
    public static void showUI(Db db, Window owner) {
        PinToDeviceUI dlg = new PinToDeviceUI(db, owner);
        dlg.setVisible(true);
    }

    /**
     * Private so that dialogs are created only through showUI.
     */
    private PinToDeviceUI(Db db, Window owner) {
        super(db, owner, "Pin To Device", Dialog.ModalityType.DOCUMENT_MODAL);

        GridBagManager l = GridBagManager.layout(this);

        mPinSelectionPanel = new PinSelectionPanel();
        l.add(mPinSelectionPanel, GridBagManager.FILLX);
        l.newline();

        // The template panel reads its pin templates from mDb, inherited from DbDialog, once at
        // construction, so templates added while the dialog is open are not listed.
        mDevicePinPanel = new DevicePinPanel(mDb);
        l.add(mDevicePinPanel, GridBagManager.FILLX);
        l.newline();

        l.pushFillXRemainX();
        l.addFillX();

        // mOkHandler is already set here, though declared below the constructor, because Java runs
        // field initializers before the constructor body.
        JButton btnOk = (JButton) l.add(new JButton("OK"));
        btnOk.addActionListener(mOkHandler);

        JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
        l.pop();

        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
        pack();
        // Fixes the packed minimum size explicitly so the window cannot be shrunk below its
        // laid-out content.
        setMinimumSize(getMinimumSize());
        UIUtil.center(this);
    }

    /**
     * Order matters: the object is created before any setter, every setter runs before
     * pinsToDevices, and unset removes _pinToDevice only after the work. With the defaults (All
     * pins, no prefix, no rotation, Create from pad, both names "Pin", origin Center) the commands
     * are: create, setJustSelected(false), setPinName("Pin"), setNetName("Pin"),
     * setOriginAtLL(false), pinsToDevices(), unset.
     */
    private ActionListener mOkHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Cp.exec("_pinToDevice = new com.velvevik.orbit.factory.PinToDevice()");
            Cp.exec("_pinToDevice.setJustSelected(%b)", mPinSelectionPanel.justSelectedPins());

            // Prefix and rotation are sent only when their check boxes are ticked; otherwise no
            // setter is issued at all.
            if (mDevicePinPanel.hasInstNamePrefix()) {
                Cp.exec("_pinToDevice.setInstNamePrefix(\"%s\")", mDevicePinPanel.getInstNamePrefix());
            }

            if (mDevicePinPanel.hasInstRotation()) {
                // The %df pattern turns the integer into a float literal, so choosing 90 sends
                // setInstRotation(90f).
                Cp.exec("_pinToDevice.setInstRotation(%df)", mDevicePinPanel.getInstRotation());
            }

            // The two template choices are exclusive: only one branch's commands are sent, so pin
            // and net names are ignored when an existing template is chosen.
            if (mDevicePinPanel.isUseExistTemplate()) {
                Cp.exec("_pinToDevice.loadDeviceByKeyStr(\"%s\")", mDevicePinPanel.getPinDevT().getKeyStr());
            } else {
                Cp.exec("_pinToDevice.setPinName(\"%s\")", mDevicePinPanel.getPinName());
                Cp.exec("_pinToDevice.setNetName(\"%s\")", mDevicePinPanel.getNetName());
            }
            // The buttons offer Center versus Lower left corner, so the flag is negated: Center
            // sends false, Lower left corner sends true.
            Cp.exec("_pinToDevice.setOriginAtLL(%b)", !mDevicePinPanel.isOriginAtCenter());
            Cp.exec("_pinToDevice.pinsToDevices()");

            Cp.exec("unset(\"_pinToDevice\");");
            // The dialog closes only after every command above has been issued.
            UIUtil.closeWindow(PinToDeviceUI.this);
        }
    };

    /**
     * All pins starts selected, so justSelectedPins returns false unless the user picks Selected
     * pins.
     */
    private static class PinSelectionPanel extends JPanel {
        private AButtonGroup pinSelectionGroup = new AButtonGroup();

        private JRadioButton allPinsButton;
        private JRadioButton selectedPinsButton;

        public PinSelectionPanel() {
            setBorder(BorderFactory.createTitledBorder("Pin Selection"));

            GridBagManager l = new GridBagManager(this);

            allPinsButton = new JRadioButton("All pins");
            allPinsButton.setSelected(true); // by default
            l.add(allPinsButton, GridBagManager.LEFT);
            l.newline();

            selectedPinsButton = new JRadioButton("Selected pins");
            l.add(selectedPinsButton, GridBagManager.LEFT);
            l.newline();

            pinSelectionGroup.add(allPinsButton);
            pinSelectionGroup.add(selectedPinsButton);

            l.addFillX();

            // Uses the preferred size as the floor so the outer layout cannot squeeze the panel
            // below what its controls need.
            setMinimumSize(getPreferredSize());
        }

        public boolean justSelectedPins() {
            return selectedPinsButton.isSelected();
        }
    }

    /**
     * Only forwards queries to its two child panels, giving the OK handler a single object to
     * read.
     */
    private static class DevicePinPanel extends JPanel {
        private DevicePinInstancePanel mDevicePinInstancePanel;
        private DevicePinTemplatePanel mDevicePinTemplatePanel;

        public DevicePinPanel(Db db) {
            setBorder(BorderFactory.createTitledBorder("Device Pin"));

            GridBagManager l = new GridBagManager(this);

            mDevicePinInstancePanel = new DevicePinInstancePanel();
            l.add(mDevicePinInstancePanel, GridBagManager.FILLX);
            l.newline();

            mDevicePinTemplatePanel = new DevicePinTemplatePanel(db);
            l.add(mDevicePinTemplatePanel, GridBagManager.FILLX);
            l.newline();

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

        public boolean isUseExistTemplate() {
            return mDevicePinTemplatePanel.isUseExistTemplate();
        }

        public boolean isOriginAtCenter() {
            return mDevicePinTemplatePanel.isOriginAtCenter();
        }

        public DeviceTemplate getPinDevT() {
            return mDevicePinTemplatePanel.getPinDevT();
        }

        public boolean hasInstNamePrefix() {
            return mDevicePinInstancePanel.hasInstNamePrefix();
        }

        public String getInstNamePrefix() {
            return mDevicePinInstancePanel.getInstNamePrefix();
        }

        public boolean hasInstRotation() {
            return mDevicePinInstancePanel.hasInstRotation();
        }

        public int getInstRotation() {
            return mDevicePinInstancePanel.getInstRotation();
        }

        public String getPinName() {
            return mDevicePinTemplatePanel.getPinName();
        }

        public String getNetName() {
            return mDevicePinTemplatePanel.getNetName();
        }
    }

    private static class DevicePinInstancePanel extends JPanel {
        private JCheckBox namePrefixCheckBox;
        private JTextField namePrefixTextField;

        private JCheckBox rotationCheckBox;
        private JComboBox<Integer> rotationComboBox;

        public DevicePinInstancePanel() {
            setBorder(BorderFactory.createTitledBorder("Instance"));

            GridBagManager l = new GridBagManager(this);

            namePrefixCheckBox = new JCheckBox("Name prefix:");
            // The prefix defaults to "bump_" but is used only when the Name prefix check box is
            // ticked.
            namePrefixTextField = new JTextField("bump_", 10);
            l.add(namePrefixCheckBox, GridBagManager.LEFT);
            l.add(namePrefixTextField, GridBagManager.FILLX_REMAINX);
            l.newline();

            rotationCheckBox = new JCheckBox("Set rotation");
            rotationComboBox = new JComboBox<Integer>();
            // The first item added becomes the selection, so rotation reads 0 until changed; only
            // these four right angles can be chosen.
            rotationComboBox.addItem(0);
            rotationComboBox.addItem(90);
            rotationComboBox.addItem(180);
            rotationComboBox.addItem(270);

            l.add(rotationCheckBox, GridBagManager.LEFT);
            l.add(rotationComboBox, GridBagManager.FILLX_REMAINX);
            l.newline();

            ActionListener useExistBtnListener = e -> {
                namePrefixTextField.setEnabled(namePrefixCheckBox.isSelected());
            };
            // Calling the listener once with a null event syncs the starting state. The check box
            // starts cleared, so the text field starts disabled. A null event is fine here because
            // the lambda never reads it.
            useExistBtnListener.actionPerformed(null);
            namePrefixCheckBox.addActionListener(useExistBtnListener);

            ActionListener setRotationListener = e -> {
                rotationComboBox.setEnabled(rotationCheckBox.isSelected());
            };
            // Same start-up sync for rotation: the combo box starts disabled because its check box
            // is cleared.
            setRotationListener.actionPerformed(null);
            rotationCheckBox.addActionListener(setRotationListener);

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

        public boolean hasInstNamePrefix() {
            return namePrefixCheckBox.isSelected();
        }

        public String getInstNamePrefix() {
            return namePrefixTextField.getText();
        }

        public boolean hasInstRotation() {
            return rotationCheckBox.isSelected();
        }

        public int getInstRotation() {
            // Unboxes the selected Integer. There is always a selection, since the constructor
            // fills the box with four items.
            return (int) rotationComboBox.getSelectedItem();
        }
    }

    /**
     * Lets the user pick either an existing pin template or the names for a new pin, and also the
     * origin. The combo box is enabled only for Use existing, and the name fields only for Create
     * from pad.
     */
    private static class DevicePinTemplatePanel extends JPanel {
        private Db db;
        private AButtonGroup devicePinTemplateGroup = new AButtonGroup();
        private JRadioButton useExistButton; // Radio button to use existing pin template
        private JComboBox<DeviceTemplate> pinDevTComboBox;
        private JRadioButton createNewButton;
        // Nested panel following the "Create from pad" radio button
        // with the fields that define a new pin.
        private NewTemplatePanel newTemplatePanel;
        JRadioButton ctrButton;
        JRadioButton llButton;

        public DevicePinTemplatePanel(Db db) {
            // db must be assigned before loadPinDeviceTemplate runs below, since that method reads
            // it.
            this.db = db;

            setBorder(BorderFactory.createTitledBorder("Template"));

            GridBagManager l = new GridBagManager(this);
            // Panel for combobox of existing pin template.
            JPanel useExistPanel = new JPanel();

            useExistButton = new JRadioButton("Use existing:");
            useExistPanel.add(useExistButton, GridBagManager.LEFT.noInsets());

            pinDevTComboBox = new JComboBox<DeviceTemplate>();
            pinDevTComboBox.setRenderer(new TemplateListRenderer());
            loadPinDeviceTemplate();
            useExistPanel.add(pinDevTComboBox, GridBagManager.LEFT.noInsets());
            l.add(useExistPanel, GridBagManager.LEFT.noInsets());
            l.newline();

            createNewButton = new JRadioButton("Create from pad");
            createNewButton.setSelected(true); // default selected
            l.add(createNewButton, GridBagManager.LEFT);
            l.newline();

            newTemplatePanel = new NewTemplatePanel();
            l.add(newTemplatePanel, GridBagManager.FILLX_REMAINX.insetTop(0).indent().indent());
            l.newline();

            devicePinTemplateGroup.add(useExistButton);
            devicePinTemplateGroup.add(createNewButton);

            // The Origin row gets its own panel, laid out by a second GridBagManager until popNl
            // returns to the outer layout.
            JPanel pnlOrigin = l.push("Origin:", GridBagManager.FILLX);

            GridBagManager ll = new GridBagManager(pnlOrigin);
            ctrButton = new JRadioButton("Center");
            ctrButton.setSelected(true); // default selected
            ll.addNl(ctrButton, GridBagManager.FILLX);

            llButton = new JRadioButton("Lower left corner");
            ll.addNl(llButton, GridBagManager.FILLX);

            l.popNl();

            // group radio buttons so they are mutually exclusive
            AButtonGroup originGroup = new AButtonGroup();
            originGroup.add(llButton);
            originGroup.add(ctrButton);

            // Each radio button gets its own listener because an action event fires only on the
            // button the user clicks, not on the one the group deselects. Each listener sets both
            // components, so either click leaves them consistent.
            ActionListener createNewBtnListener = e -> {
                newTemplatePanel.setEnabled(createNewButton.isSelected());
                pinDevTComboBox.setEnabled(!createNewButton.isSelected());

            };
            // With Create from pad selected at start, both initial calls give the same state: name
            // fields enabled, template combo box disabled.
            createNewBtnListener.actionPerformed(null);
            createNewButton.addActionListener(createNewBtnListener);

            ActionListener useExistBtnListener = e -> {
                newTemplatePanel.setEnabled(!useExistButton.isSelected());
                pinDevTComboBox.setEnabled(useExistButton.isSelected());
            };
            useExistBtnListener.actionPerformed(null);
            useExistButton.addActionListener(useExistBtnListener);

            l.addFillX();

            setMinimumSize(getPreferredSize());
        }

        public boolean isUseExistTemplate() {
            return useExistButton.isSelected();
        }

        public boolean isOriginAtCenter() {
            return ctrButton.isSelected();
        }

        public DeviceTemplate getPinDevT() {
            return (DeviceTemplate) pinDevTComboBox.getSelectedItem();
        }

        public String getPinName() {
            return newTemplatePanel.getPinName();
        }

        public String getNetName() {
            return newTemplatePanel.getNetName();
        }

        /**
         * Keeps only templates whose amIAPin is true, in the order getObjects returns them. With
         * none, the combo box stays empty.
         */
        private void loadPinDeviceTemplate() {
            for (DeviceTemplate devT : db.getObjects(DeviceTemplate.class)) {
                if (devT.amIAPin()) {
                    pinDevTComboBox.addItem(devT);
                }
            }
        }

        private static class NewTemplatePanel extends JPanel {
            private JTextField pinNameTextField;
            private JTextField netNameTextField;

            public NewTemplatePanel() {
                GridBagManager l = new GridBagManager(this);

                JLabel pinNameLabel = new JLabel("Pin Name:");
                l.add(pinNameLabel, GridBagManager.LEFT);
                // Both fields start with "Pin", the value sent as pin and net name when left
                // unchanged.
                pinNameTextField = new JTextField("Pin", 10);
                l.add(pinNameTextField, GridBagManager.FILLX_REMAINX);
                l.newline();

                JLabel netNameLabel = new JLabel("Net Name:");
                l.add(netNameLabel, GridBagManager.LEFT);
                netNameTextField = new JTextField("Pin", 10);
                l.add(netNameTextField, GridBagManager.FILLX_REMAINX);
                l.newline();

                l.addFillX();

                setMinimumSize(getPreferredSize());
            }

            /**
             * Overrides the panel's setEnabled to toggle just the two text fields, without calling
             * the superclass, so the labels keep their appearance.
             */
            public void setEnabled(boolean b) {
                pinNameTextField.setEnabled(b);
                netNameTextField.setEnabled(b);
            }

            public String getPinName() {
                return pinNameTextField.getText();
            }

            public String getNetName() {
                return netNameTextField.getText();
            }
        }
    }
}

/*
 * Provides the device-renaming dialog and the actions that open it. Two static registries supply
 * the choices for which devices to rename (group selectors) and how to name them (naming
 * strategies). The static initializer fills both registries before any dialog is built. On OK, the
 * dialog asks each chosen factory for a constructor command string. It runs both through Cp into
 * the script variables _selector and _namer, calls RenameDeviceGroup.rename with the current
 * database and the escaped path, removes the variables, then checks the returned Optional.
 */
package com.velvevik.orbit.ui.rename_group;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.group_rename.Group;
import com.velvevik.orbit.automation.group_rename.RenameDeviceGroup;
import com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupNamingStrategyFactory;
import com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class RenameDeviceGroupUI
{
    /**
     * Shared by every dialog but read only inside the dialog constructor, so replacing them later
     * leaves already open dialogs with their old entries; LinkedHashSet keeps insertion order,
     * which becomes the combo box order, and drops entries that are equal.
     */
    private static Set<GroupSelectorFactory>    deviceGroupSelectorRegistry;
    private static Set<GroupNamingStrategyFactory>         deviceNamingRegistry;

    /**
     * The action keeps the path and builds a fresh dialog each time it fires.
     */
    public static RenameDeviceGroupAction createAction(DevicePath path)
    {
        return new RenameDeviceGroupAction(path);
    }

    private static class RenameDeviceGroupAction extends AbstractAction
    {
        protected DevicePath    mPath;

        public RenameDeviceGroupAction(DevicePath path)
        {
            super("Rename Devices...");
            mPath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Owns the dialog by the application's main window rather than by the component that
            // fired the action.
            show(OrbitIO.getMainWindow(), mPath);
        }
    }

    public static void show(Window owner, DevicePath path)
    {
        new RenameDeviceGroupDlg(owner, path).setVisible(true);
    }
    static class RenameDeviceGroupDlg extends DbDialog
    {
        protected DevicePath                                    mPath;
        protected JComboBox<GroupSelectorFactory>               mCboDeviceGrpSel;
        protected JPanel                                        mPnlSelOpts;
        protected JComboBox<GroupNamingStrategyFactory>         mCboDeviceNameStrategy;
        protected JPanel                                        mPnlNameOpts;
        protected JButton                                       mBtnOk;

        public RenameDeviceGroupDlg(Window owner, DevicePath path)
        {
            super(path.getDb(), owner);
            setRecallBounds(false);

            mPath = path;
            String title = "Rename Devices";
            // A template named "Amp" gives the title "Rename Devices of 'Amp'"; a path without a
            // template keeps the plain title.
            if (path.getDeviceTemplate() != null)
                title += String.format(" of '%s'", path.getDeviceTemplate().getName());
            setTitle(title);

            GridBagManager grid = new GridBagManager(getContentPane());
            grid.pushFillXRemainX();
            grid.add("Rename:");
            mCboDeviceGrpSel = grid.add(new JComboBox<GroupSelectorFactory>());
            grid.addFillX();
            grid.newline();
            // The selector's option panel sits on its own row, indented twice, under the selector
            // combo box; the panel is refilled by updateDeviceGrpSelector.
            mPnlSelOpts = grid.add(new JPanel(), GridBagManager.FILLX_REMAINX.indent().indent());
            mPnlSelOpts.setLayout(new GridBagLayout());
            grid.popNl();
            grid.pushFillAllRemainX();
            grid.add("Naming Strategy:");
            mCboDeviceNameStrategy = grid.add(new JComboBox<GroupNamingStrategyFactory>());
            grid.addFillX();
            grid.newline();
            // The naming options panel uses the fill-all constraint, so it takes the extra space
            // when the dialog grows.
            mPnlNameOpts = grid.add(new JPanel(), GridBagManager.FILLALL_REMAINX.indent().indent());
            mPnlNameOpts.setLayout(new GridBagLayout());
            grid.popNl();
            grid.addFillY();
            grid.addFillX();
            mBtnOk = grid.add(new JButton("OK"));
            JButton btnCancel = grid.add(new JButton("Cancel"));

            // Adding to an empty JComboBox selects the first item, so with the default registry
            // the template-children selector starts out selected.
            deviceGroupSelectorRegistry.forEach(f -> mCboDeviceGrpSel.addItem(f));
            mCboDeviceGrpSel.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component
                getListCellRendererComponent(JList<?> list,
                                             Object value,
                                             int idx,
                                             boolean selected,
                                             boolean hasFocus)
                {
                    super.getListCellRendererComponent(list, value, idx, selected, hasFocus);
                    // Casts without a null check, so a null value here would throw a
                    // NullPointerException.
                    GroupSelectorFactory f = (GroupSelectorFactory) value;
                    setText(f.getName());
                    setToolTipText(f.getDesc());
                    return this;
                }
            });
            mCboDeviceGrpSel.addActionListener(e -> updateDeviceGrpSelector());
            deviceNamingRegistry.forEach(f -> mCboDeviceNameStrategy.addItem(f));
            mCboDeviceNameStrategy.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component
                getListCellRendererComponent(JList<?> list,
                                             Object value,
                                             int idx,
                                             boolean selected,
                                             boolean hasFocus)
                {
                    super.getListCellRendererComponent(list, value, idx, selected, hasFocus);
                    GroupNamingStrategyFactory f = (GroupNamingStrategyFactory) value;
                    // JComboBox also renders a null value when nothing is selected; the guard
                    // keeps the default text in that case.
                    if (f != null) {
                        setText(f.getName());
                        setToolTipText(f.getDesc());
                    }
                    return this;
                }
            });
            mCboDeviceNameStrategy.addActionListener(e -> updateDeviceNamingStrategy());

            // The listeners fire only on later changes, so these calls show the option panels of
            // the initial selections before the dialog is sized.
            updateDeviceGrpSelector();
            updateDeviceNamingStrategy();

            UIUtil.prepareDlg(this, btnCancel, btnCancel);
            // Fixes the minimum at the size measured now; the later deferred pack calls can still
            // enlarge the dialog when a larger option panel is shown.
            setMinimumSize(getPreferredSize());

            // Checks run in order: selector chosen, strategy chosen, selector command built,
            // naming command built. The first failure shows an error and returns, leaving the
            // dialog open so the user can fix the input.
            mBtnOk.addActionListener(e -> {
                Optional<GroupSelectorFactory> optSelector = getDeviceGrpSelector();
                if (optSelector.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                                                  "A DeviceGroupSelector must be specified.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                Optional<GroupNamingStrategyFactory> optNamer = getDeviceNamingStrategy();
                if (optNamer.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                                                  "A DeviceNamingStrategy must be specified.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String selectorCtorCmd = optSelector.get().getCtorCmd();
                // A null command is how a factory reports that its option input can't be turned
                // into a constructor call.
                if (selectorCtorCmd == null) {
                    JOptionPane.showMessageDialog(this,
                                                  "Invalid selection options.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String namerCtorCmd = optNamer.get().getCtorCmd();
                if (namerCtorCmd == null) {
                    JOptionPane.showMessageDialog(this,
                                                  "Invalid naming options.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Clears any earlier binding of the two script variables before assigning them, so
                // each run starts without bindings left over from a previous one.
                Cp.exec("unset(\"_selector\")");
                Cp.exec("unset(\"_namer\")");
                // With the selected-devices factory this runs "_selector = new " followed by the
                // Java class name of RenameDeviceGroup.UserSelectedDevices and "()".
                Cp.exec("_selector = " + selectorCtorCmd);
                Cp.exec("_namer = " + namerCtorCmd);
                // The path is inserted between double quotes in its escaped form. curDb() is
                // resolved by the script layer, not taken from the dialog's database.
                Object res = Cp.exec("%s.rename(curDb(), \"%s\", _selector, _namer)",
                                     AReflection.getJavaClassName(RenameDeviceGroup.class),
                                     mPath.escapedString());
                // Removes both variables again so they are not left in the script environment
                // after the call.
                Cp.exec("unset(\"_selector\")");
                Cp.exec("unset(\"_namer\")");

                // Outcomes: an Optional holding a Group shows nothing; an Optional holding another
                // type logs an error; an empty Optional tells the user no devices were found; any
                // other result logs an error. None of these closes the dialog.
                if (res instanceof Optional) {
                    Optional<?> opt = (Optional<?>) res;
                    if (opt.isPresent()) {
                        Object item = opt.get();
                        if (!(item instanceof Group)) {
                            ALog.logError("Unexpected return (Optional<%s>) type from %s.rename.",
                                          AReflection.getJavaClassName(item.getClass()),
                                          AReflection.getJavaClassName(RenameDeviceGroup.class));
                        }
                    } else {
                        JOptionPane.showMessageDialog(this,
                                                      "No devices were found to rename.");
                    }
                } else {
                    ALog.logError("Unexpected return type from %s.rename.",
                                  AReflection.getJavaClassName(RenameDeviceGroup.class));
                }
            });

        }

        protected Optional<GroupSelectorFactory>
        getDeviceGrpSelector()
        {
            // getSelectedIndex returns -1 when nothing is selected, for example when the registry
            // was empty, and this becomes an empty Optional.
            int selIdx = mCboDeviceGrpSel.getSelectedIndex();
            if (selIdx < 0) return Optional.empty();
            return Optional.of((GroupSelectorFactory) mCboDeviceGrpSel.getModel().getElementAt(selIdx));
        }

        protected Optional<GroupNamingStrategyFactory>
        getDeviceNamingStrategy()
        {
            int selIdx = mCboDeviceNameStrategy.getSelectedIndex();
            if (selIdx < 0) return Optional.empty();
            return Optional.of((GroupNamingStrategyFactory) mCboDeviceNameStrategy.getModel().getElementAt(selIdx));
        }

        protected void
        updateDeviceGrpSelector()
        {
            getDeviceGrpSelector().ifPresent(pgs -> {
                // Empties the panel first so only the current choice's options stay; a selector
                // without options leaves it blank.
                mPnlSelOpts.removeAll();
                pgs.getOptionUI().ifPresent(pnlOpts -> {
                    mPnlSelOpts.add(pnlOpts, GridBagManager.FILLALL);
                });
                // The pack is deferred with invokeLater so it runs after the current event has
                // finished, once the new panel is in place.
                SwingUtilities.invokeLater(this::pack);
            });
        }

        protected void
        updateDeviceNamingStrategy()
        {
            getDeviceNamingStrategy().ifPresent(pns -> {
                // Works like updateDeviceGrpSelector, but on the naming options panel.
                mPnlNameOpts.removeAll();
                pns.getOptionUI().ifPresent(pnlOpts -> {
                    mPnlNameOpts.add(pnlOpts, GridBagManager.FILLALL);
                });
                SwingUtilities.invokeLater(this::pack);
            });
        }

        /**
         * Builds a read-only, transparent, italic text area that wraps at word boundaries, for
         * showing descriptive text inside an option panel.
         */
        protected static JTextArea
        createTextDisplay()
        {
            JTextArea td = new JTextArea();
            td.setEditable(false);
            td.setOpaque(false);
            td.setFont(td.getFont().deriveFont(Font.ITALIC));
            td.setLineWrap(true);
            td.setWrapStyleWord(true);
            return td;
        }
    }

    /**
     * Has no options; its command builds RenameDeviceGroup.UserSelectedDevices with no arguments,
     * named by its Java class name so the script layer can resolve it.
     */
    public static class
    UserSelectedDevicesFactory implements GroupSelectorFactory
    {
        @Override
        public String getName()
        {
            return "Selected devices";
        }

        @Override
        public String getDesc()
        {
            return "The currenlty selected devices in the design.";
        }

        @Override
        public Optional<JPanel> getOptionUI()
        {
            return Optional.empty();
        }

        @Override
        public String getCtorCmd()
        {
            return String.format("new %s()",
                                 AReflection.getJavaClassName(RenameDeviceGroup.UserSelectedDevices.class));
        }
    }
    /**
     * Has no option panel; its command builds RenameDeviceGroup.DeviceTemplateDevices with no
     * arguments.
     */
    public static class
    DeviceTemplateDevicesFactory implements GroupSelectorFactory
    {
        protected JCheckBox mCbDescendants;

        @Override
        public String getName()
        {
            return "Device children devices";
        }

        @Override
        public String getDesc()
        {
            return "Devices of the Device children";
        }

        @Override
        public Optional<JPanel> getOptionUI()
        {
            return Optional.empty();
        }

        @Override
        public String getCtorCmd()
        {
            return String.format("new %s()",
                                 AReflection.getJavaClassName(RenameDeviceGroup.DeviceTemplateDevices.class));
        }
    }

    static {
        resetRegistries();
    }
    /**
     * Replaces both registries with new sets rather than clearing them, so any custom entries are
     * dropped. The template-children selector comes before selected devices, and the only naming
     * strategy is a MatrixNamerUI built with "Device". Open dialogs keep their combo box items.
     */
    public static void resetRegistries()
    {
        deviceGroupSelectorRegistry = new LinkedHashSet<>();
        deviceGroupSelectorRegistry.addAll(AUtil.linkedList(new DeviceTemplateDevicesFactory(),
                                                            new UserSelectedDevicesFactory()));
        deviceNamingRegistry = new LinkedHashSet<>();
        deviceNamingRegistry.addAll(AUtil.linkedList(new MatrixNamerUI("Device")));
    }
}

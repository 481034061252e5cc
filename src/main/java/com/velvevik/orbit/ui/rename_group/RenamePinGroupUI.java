package com.velvevik.orbit.ui.rename_group;

import com.velvevik.acl.ABoolean;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.group_rename.Group;
import com.velvevik.orbit.automation.group_rename.RenamePinGroup;
import com.velvevik.orbit.ui.common.PinTypeSelector;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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

/**
 * Provides a series of UIs for Pin Group renaming.
 */
public class RenamePinGroupUI {

  /**
   * An action that opens the Pin Group Rename UI
   */
  private static class RenamePinGroupAction extends AbstractAction {

    protected DevicePath mPath;

    /**
     * Creates a new Action that opens the Rename Pin Group UI.
     *
     * @param path
     *          The path of the device template.
     */
    public RenamePinGroupAction(DevicePath path) {
      super("Rename Pins...");
      mPath = path;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      // Each invocation opens a new dialog owned by the main window.
      RenamePinGroupUI.show(OrbitIO.getMainWindow(), mPath);
    }
  }

  /**
   * The dialog that lets users configure pin renaming.
   */
  static class RenamePinGroupDlg extends DbDialog {

    // The path of the device template whose pins get renamed.
    protected DevicePath mPath;

    // UI components,
    protected JComboBox<GroupUIFactory.GroupSelectorFactory> mCboPinGrpSel;
    protected JPanel mPnlSelOpts;
    protected JComboBox<GroupUIFactory.GroupNamingStrategyFactory> mCboPinNameStrategy;
    protected JPanel mPnlNameOpts;
    protected JButton mBtnOk;

    /**
     * Creates a new, empty dialog.
     *
     * @param owner
     *          The owner of the dialog.
     * @param path
     *          The path of the device template on which pin renaming will be
     *          applied.
     */
    public RenamePinGroupDlg(Window owner, DevicePath path) {
      super(path.getDb(), owner);
      setRecallBounds(false);
      mPath = path;
      String title = "Rename Pins";
      // The template name is added to the title only when the path has a device template.
      if (path.getDeviceTemplate() != null) {
        title += String.format(" of '%s'", path.getDeviceTemplate().getName());
      }
      setTitle(title);
      GridBagManager gbm = new GridBagManager(getContentPane());
      gbm.pushFillXRemainX();
      gbm.add("Rename:");
      mCboPinGrpSel = gbm.add(new JComboBox<>());
      gbm.addFillX();
      gbm.newline();
      mPnlSelOpts = gbm.add(new JPanel(), GridBagManager.FILLX_REMAINX.indent().indent());
      mPnlSelOpts.setLayout(new GridBagLayout());
      gbm.popNl();
      gbm.pushFillAllRemainX();
      gbm.add("Naming Strategy:");
      mCboPinNameStrategy = gbm.add(new JComboBox<>());
      gbm.addFillX();
      gbm.newline();
      mPnlNameOpts = gbm.add(new JPanel(), GridBagManager.FILLALL_REMAINX.indent().indent());
      mPnlNameOpts.setLayout(new GridBagLayout());
      gbm.popNl();
      gbm.addFillY();
      gbm.addFillX();
      gbm.add(mBtnOk = new JButton("OK"));
      JButton btnCancel = gbm.add(new JButton("Cancel"));

      // Sets up the combo box with all pin group selectors as items.
      pinGroupSelectorRegistry.forEach(f -> mCboPinGrpSel.addItem(f));
      mCboPinGrpSel.setRenderer(new DefaultListCellRenderer() {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int idx, boolean selected,
            boolean hasFocus) {
          super.getListCellRendererComponent(list, value, idx, selected, hasFocus);
          GroupUIFactory.GroupSelectorFactory f = (GroupUIFactory.GroupSelectorFactory) value;
          setText(f.getName());
          setToolTipText(f.getDesc());
          return this;
        }
      });
      mCboPinGrpSel.addActionListener(e -> updatePinGrpSelector());

      // Sets up the combo box for pin naming strategies.
      pinNamingRegistry.forEach(f -> mCboPinNameStrategy.addItem(f));
      mCboPinNameStrategy.setRenderer(new DefaultListCellRenderer() {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int idx, boolean selected,
            boolean hasFocus) {
          super.getListCellRendererComponent(list, value, idx, selected, hasFocus);
          GroupUIFactory.GroupNamingStrategyFactory f = (GroupUIFactory.GroupNamingStrategyFactory) value;
          // The null check keeps the renderer working when it is asked to draw with no value.
          if (f != null) {
            setText(f.getName());
            setToolTipText(f.getDesc());
          }
          return this;
        }
      });
      mCboPinNameStrategy.addActionListener(e -> updatePinNamingStrategy());

      // Updates the pin group selector and naming strategy options.
      updatePinGrpSelector();
      updatePinNamingStrategy();
      UIUtil.prepareDlg(this, btnCancel, btnCancel);
      // This must run after the option panels are filled in, so the minimum size covers the
      // initial layout.
      setMinimumSize(getPreferredSize());

      // Sets up the button to trigger pin group renaming.
      mBtnOk.addActionListener(e -> {
        // The selectors need to be specified.
        Optional<GroupUIFactory.GroupSelectorFactory> optSelector = getPinGrpSelector();
        if (optSelector.isEmpty()) {
          JOptionPane.showMessageDialog(this, "A PinGroupSelector must be specified.", "Error",
              JOptionPane.ERROR_MESSAGE);
          return;
        }

        // The naming strategy needs to be specified.
        Optional<GroupUIFactory.GroupNamingStrategyFactory> optNamer = getPinNamingStrategy();
        if (optNamer.isEmpty()) {
          JOptionPane.showMessageDialog(this, "A PinNamingStrategy must be specified.", "Error",
              JOptionPane.ERROR_MESSAGE);
          return;
        }

        // The selector should be a valid constructor command.
        String selectorCtorCmd = optSelector.get().getCtorCmd();
        // A null constructor command means the option values could not be turned into a command.
        // The rename is not attempted.
        if (selectorCtorCmd == null) {
          JOptionPane.showMessageDialog(this, "Invalid selection options.", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }

        // The namer should be a valid constructor command.
        String namerCtorCmd = optNamer.get().getCtorCmd();
        if (namerCtorCmd == null) {
          JOptionPane.showMessageDialog(this, "Invalid naming options.", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        // Unsets some potentially conflicting global variables, sets up the two
        // constructor commands as Control Program variables, and calls rename.
        Cp.exec("unset(\"_selector\")");
        Cp.exec("unset(\"_namer\")");
        Cp.exec("_selector = " + selectorCtorCmd);
        Cp.exec("_namer = " + namerCtorCmd);
        // The path is escaped because it is embedded inside a double-quoted Control Program string
        // literal.
        Object res = Cp.exec("%s.rename(curDb(), \"%s\", _selector, _namer)",
            AReflection.getJavaClassName(RenamePinGroup.class), mPath.escapedString());
        // The variables are cleared again after the call so that this dialog's selector and namer
        // do not linger as globals for later Control Program commands.
        Cp.exec("unset(\"_selector\")");
        Cp.exec("unset(\"_namer\")");
        // A successful rename yields an Optional holding a Group. An empty Optional means nothing
        // matched, and any other result is only logged, leaving the dialog open.
        if (res instanceof Optional) {
          Optional<?> opt = (Optional<?>) res;
          if (opt.isPresent()) {
            Object optValue = opt.get();
            if (optValue instanceof Group) {
              Group pg = (Group) optValue;
              // The dialog refreshes views and closes only when the group has an anchor. Otherwise
              // it stays open without a message.
              if (pg.getAnchor().isPresent()) {
                OrbitIO.refreshViewsOf((DbObject) pg.getAnchor().get());
                UIUtil.closeWindow(this);
              }
            } else {
              ALog.logError("Unexpected return (Optional<%s>) type from %s.rename.",
                  AReflection.getJavaClassName(optValue.getClass()), AReflection.getJavaClassName(RenamePinGroup.class));
            }
          } else {
            JOptionPane.showMessageDialog(this, "No pins were found to rename.");
          }
        } else {
          ALog.logError("Unexpected return type from %s.rename.", AReflection.getJavaClassName(RenamePinGroup.class));
        }
      });
    }

    /**
     * This returns empty when the combo box has no selection (index -1).
     */
    protected Optional<GroupUIFactory.GroupSelectorFactory> getPinGrpSelector() {
      int selIdx = mCboPinGrpSel.getSelectedIndex();
      if (selIdx < 0) {
        return Optional.empty();
      }
      return Optional.of(mCboPinGrpSel.getModel().getElementAt(selIdx));
    }

    /**
     * This returns empty when the combo box has no selection (index -1).
     */
    protected Optional<GroupUIFactory.GroupNamingStrategyFactory> getPinNamingStrategy() {
      int selIdx = mCboPinNameStrategy.getSelectedIndex();
      if (selIdx < 0) {
        return Optional.empty();
      }
      return Optional.of(mCboPinNameStrategy.getModel().getElementAt(selIdx));
    }

    protected void updatePinGrpSelector() {
      getPinGrpSelector().ifPresent(pgs -> {
        mPnlSelOpts.removeAll();
        // The factory builds its option panel here, and its getCtorCmd later reads the controls
        // from that panel. Each reselection replaces the panel, so option values are reset.
        pgs.getOptionUI().ifPresent(pnlOpts -> {
          mPnlSelOpts.add(pnlOpts, GridBagManager.FILLALL);
        });
        // The pack is deferred so that the dialog resizes to the new option panel after the
        // current event has finished.
        SwingUtilities.invokeLater(this::pack);
      });
    }

    protected void updatePinNamingStrategy() {
      getPinNamingStrategy().ifPresent(pns -> {
        mPnlNameOpts.removeAll();
        pns.getOptionUI().ifPresent(pnlOpts -> {
          mPnlNameOpts.add(pnlOpts, GridBagManager.FILLALL);
        });
        SwingUtilities.invokeLater(this::pack);
      });
    }

    /**
     * This builds a read-only, transparent, italic text area that wraps at word boundaries.
     */
    protected static JTextArea createTextDisplay() {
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
   * A factory that creates a RenamePinGroup.DeviceTemplatePins instance.
   */
  public static class DeviceTemplatePinsFactory implements GroupUIFactory.GroupSelectorFactory {

    // By default, include all pin types except topology points and wire ends.
    private static final Set<PinTemplate.Type> DEFAULT_PIN_TYPE = AStream.of(PinTemplate.Type.values())
        .filter(t -> t != PinTemplate.Type.TOPOLOGYPOINT && t != PinTemplate.Type.WIREEND)
        .collect(Collectors.toSet());

    protected JCheckBox mCbDescendants;

    protected PinTypeSelector mPinTypeSel;

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getName ()
     */
    @Override
    public String getName() {
      return "Device template pins";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getDesc ()
     */
    @Override
    public String getDesc() {
      return "Pins of the DeviceTemplate and, optionally, its descendants";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getOptionUI ()
     */
    @Override
    public Optional<JPanel> getOptionUI() {
      JPanel pnl = new JPanel();
      GridBagManager gbm = GridBagManager.layout(pnl);
      mCbDescendants = gbm.add(new JCheckBox("Include descendants on substrate"), GridBagManager.LEFT_REMAINX.noInsets());
      gbm.newline();
      gbm.add("Pins of type(s):");
      mPinTypeSel = gbm.add(new PinTypeSelector(DEFAULT_PIN_TYPE) {

        @Override
        protected void updateSelectedPinTypes() {
          super.updateSelectedPinTypes();
          // An empty selection is shown as "All", which matches getCtorCmd leaving out the type
          // filter.
          if (getSelectedTypes().isEmpty()) {
            mTxtPinTypes.setText("All");
            mTxtPinTypes.setToolTipText("Pins of all types");
          }
          // The window is repacked because the summary text can change width. It is null while the
          // panel is not yet inside a window.
          Window w = UIUtil.getAncestorOfType(pnl, Window.class);
          if (w != null) {
            w.pack();
          }
        }
      }, GridBagManager.FILLALL_REMAINX.noInsets());
      return Optional.of(pnl);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getCtorCmd ()
     */
    @Override
    public String getCtorCmd() {
      String pinTypeArgs = "";
      Set<PinTemplate.Type> selPinTypes = mPinTypeSel.getSelectedTypes();
      // If no types are selected, the type array argument is left out. For example, with
      // descendants unchecked and no types selected, the command is "new <class>(false)". With
      // types A and B selected, it becomes "new <class>(false, new PinTemplate.Type[] {
      // PinTemplate.Type.A, PinTemplate.Type.B })".
      if (!selPinTypes.isEmpty()) {
        pinTypeArgs = String.format(", new PinTemplate.Type[] { %s }",
            selPinTypes.stream().map(pt -> String.format("PinTemplate.Type.%s", pt.name()))
                .collect(Collectors.joining(", ")));
      }
      return String.format("new %s(%s%s)", AReflection.getJavaClassName(RenamePinGroup.DeviceTemplatePins.class),
          ABoolean.toString(mCbDescendants.isSelected()), pinTypeArgs);
    }
  }

  /**
   * A device template Pin factory that selects the currently selected pins.
   */
  public static class UserSelectedPinsFactory implements GroupUIFactory.GroupSelectorFactory {

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getName ()
     */
    @Override
    public String getName() {
      return "Selected pins";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getDesc ()
     */
    @Override
    public String getDesc() {
      return "The currenlty selected pins in the design.";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getOptionUI ()
     */
    @Override
    public Optional<JPanel> getOptionUI() {
      // This selector has no options, so the options area is left empty.
      return Optional.empty();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velvevik.orbit.ui.rename_group.GroupUIFactory.GroupSelectorFactory#
     * getCtorCmd ()
     */
    @Override
    public String getCtorCmd() {
      // This selector has no options, so its command takes no arguments.
      return String.format("new %s()", AReflection.getJavaClassName(RenamePinGroup.UserSelectedPins.class));
    }
  }

  // A registry of all pin group selector.
  private static Set<GroupUIFactory.GroupSelectorFactory> pinGroupSelectorRegistry;

  // A registry of all pin naming strategies.
  private static Set<GroupUIFactory.GroupNamingStrategyFactory> pinNamingRegistry;
  static {
    resetRegistries();
  }

  /**
   * Creates an Action that opens the Rename Pins dialog.
   *
   * @param path
   *          The path of the device containing the pins to rename.
   * @return The Rename Pins action.
   */
  public static RenamePinGroupAction createAction(DevicePath path) {
    return new RenamePinGroupAction(path);
  }

  /**
   * Opens the GUI that lets you configure pin renaming.
   *
   * @param owner
   *          The owner of the UI.
   * @param path
   *          The path of the device whose pins will be renamed.
   */
  public static void show(Window owner, DevicePath path) {
    new RenamePinGroupDlg(owner, path).setVisible(true);
  }

  /**
   * Resets the registries to the pre-defined device pin selectors and device
   * pin naming methods.
   */
  public static void resetRegistries() {
    // Insertion order is the combo box order, and the first entry is the initial selection. The
    // registries are read only when a dialog is built, so a reset affects only dialogs opened
    // afterwards. Factory instances are shared by every dialog.
    pinGroupSelectorRegistry = new LinkedHashSet<>();
    pinGroupSelectorRegistry
        .addAll(AUtil.linkedList(new GroupUIFactory.GroupSelectorFactory[] { new DeviceTemplatePinsFactory(),
            new UserSelectedPinsFactory() }));

    pinNamingRegistry = new LinkedHashSet<>();
    pinNamingRegistry.addAll(AUtil.linkedList(new MatrixNamerUI[] { new MatrixNamerUI("Pin") }));
  }
}

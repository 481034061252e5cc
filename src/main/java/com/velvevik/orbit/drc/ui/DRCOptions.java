/*
 * Builds the options panel for design-rule checks: a split pane whose left side lists one entry
 * per registered check, each with a pick checkbox, and whose right side shows the options of the
 * highlighted check. Highlighting another entry first commits the options panel currently shown;
 * if any of its inputs fails validation, the old panel stays in view. Each option is edited
 * through an OptionUI subclass that owns a Swing component and writes the value back to its
 * DRC.Option in validateAndStore. The select-all toggle reads its ticked state from the list items
 * each time it paints, rather than keeping its own copy.
 */
package com.velvevik.orbit.drc.ui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.drc.DRC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DRCOptions
    extends JPanel
{

  //================================ INTERFACE =================================

  public IterableIterator<CheckListItem> getChecks()
  {
    // The iterator covers every item, whether or not its checkbox is ticked; getIsSelected tells
    // the picked ones apart.
    return AIterableItr.itr(mChecks.getList());
  }

  /**
   * Returns true when no options panel is shown or when every option on it validated. It returns
   * false at the first rejected input, and options after that one are left unstored.
   */
  public boolean apply()
  {
    CheckOptionsPanel curPnl = getCurCheckOptionsPnl();
    if (curPnl == null) {
      return true;
    }

    return curPnl.apply();
  }

  //================================ INTERNALS =================================

  public DRCOptions(Db db)
  {
    GridBagManager l = GridBagManager.layout(this);

    mSplitPane = new ASplitPane();
    // The split pane takes all remaining space; the two toggles are added to this outer layout
    // below it, not to the left panel.
    l.add(mSplitPane, GridBagManager.FILLALL_REMAINX);
    JPanel leftPanel = new JPanel();
    mSplitPane.setLeftComponent(leftPanel);
    mRight = new JScrollPane();
    mSplitPane.setRightComponent(mRight);

    // LEFT PANEL
    GridBagManager left = GridBagManager.layout(leftPanel);

    mChecks = new AListModel<CheckListItem>();
    mLstChecks = new AList<CheckListItem>(mChecks);
    // With checkboxes shown, each item's ticked state is its getIsSelected flag, which
    // getAllChecksPicked and the toggles read.
    mLstChecks.setShowCheckBoxes(true);
    // Changing the highlighted entry swaps the right-hand options panel through
    // CurrentCheckListener.
    mLstChecks.getSelectionModel().addListSelectionListener(new CurrentCheckListener());
    mLstChecks.setCellRenderer(new CheckListRenderer(mLstChecks));

    JScrollPane spChecks = new JScrollPane(mLstChecks);
    // Ticking a single item repaints the select-all toggle so that its paint method recomputes
    // whether all items are now picked.
    mLstChecks.addCheckListener(new CheckedListener());

    left.add(spChecks, GridBagManager.FILLALL_REMAINX.noInsets());
    l.newline();
    mToggleChecks = l.add(new TogglePickedChecks(), GridBagManager.LEFT.insetTop(0));
    l.newline();
    mToggleChecks1 = l.add(new TogglePickedChecks1(), GridBagManager.LEFT.insetTop(0));

    setPreferredSize(new Dimension(500, 350));

    // Loads the checks before the scroll pane is measured below, so its preferred width reflects
    // the actual entry names.
    loadChecks();

    // Keep the check list wide enough to show its entries and scroll bar.
    Dimension prefSize = spChecks.getPreferredSize();
    JScrollBar sb = spChecks.getVerticalScrollBar();
    // The minimum width is the list's preferred width plus the vertical scroll bar's width, so the
    // bar never covers entries; the minimum height is a fixed 50.
    Dimension minSize = new Dimension(prefSize.width + sb.getPreferredSize().width, 50);
    spChecks.setMinimumSize(minSize);
  }

  protected ASplitPane mSplitPane;
  protected JScrollPane mRight;

  protected AList<CheckListItem> mLstChecks;
  protected AListModel<CheckListItem> mChecks;
  protected TogglePickedChecks mToggleChecks;
  protected TogglePickedChecks1 mToggleChecks1;

  /**
   * Creates each registered check class through its no-argument constructor. A class that fails to
   * instantiate is logged and skipped, so the list can hold fewer items than the registry.
   */
  protected void loadChecks()
  {
    DRC.CheckRegistry reg = DRC.getCheckRegistry();
    for (Class<? extends DRC.Check> checkCls : reg.getChecks()) {
      try {
        DRC.Check c = checkCls.getDeclaredConstructor().newInstance();
        mChecks.addItem(new CheckListItem(c));
      } catch (Exception e) {
        ALog.logError(e, "Error instantiating DRC Check '%s'.", checkCls.getName());
      }
    }
  }

  /**
   * The options panel, if any, is the viewport's first child. Before any entry is highlighted the
   * viewport is empty, and this returns null.
   */
  protected CheckOptionsPanel getCurCheckOptionsPnl()
  {
    JViewport vp = mRight.getViewport();
    if (vp.getComponentCount() == 0)
      return null;

    Component curRightComponent = vp.getComponent(0);
    if (curRightComponent instanceof CheckOptionsPanel) {
      return (CheckOptionsPanel) curRightComponent;
    }
    else {
      return null;
    }
  }

  /**
   * Returns true for an empty list, because no item is found unpicked.
   */
  protected boolean getAllChecksPicked()
  {
    for (CheckListItem cli : mChecks.getList()) {
      if (!cli.getIsSelected()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks only at the first item in the list.
   */
  protected boolean getAllChecksPicked1()
  {
    if (!mChecks.getItemAt(0).getIsSelected()) {
      return false;
    }
    return true;
  }

  /**
   * Factory hook: a subclass can override it to show a different panel for a check.
   */
  protected CheckOptionsPanel getCheckOptionsPanel(DRC.Check check)
  {
    return new CheckOptionsPanel(check);
  }

  //============================= INTERNAL CLASSES ============================
  protected class CurrentCheckListener
      implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      CheckListItem check = mLstChecks.getSelectedValue();
      CheckOptionsPanel curPnl = getCurCheckOptionsPnl();
      if (curPnl != null && curPnl.getCheck() == check) {
        return;
      }

      // A failed apply returns before the view is swapped, so the panel holding the invalid input
      // stays visible.
      if (curPnl != null && !curPnl.apply()) {
        return;
      }

      // A fresh panel is built on every switch, so its inputs start from the option values as
      // stored.
      mRight.setViewportView(getCheckOptionsPanel(check.getCheck()));
    }
  }

  /**
   * Lays out one row per option: the optional do-check component, the option description with a
   * colon, then the input component. mOptions2UI records which OptionUI edits which option, and
   * apply uses it to find them again.
   */
  protected class CheckOptionsPanel
      extends JPanel
  {
    protected DRC.Check mCheck;
    protected BiMap<DRC.Option<?>, OptionUI> mOptions2UI = HashBiMap.create();

    public CheckOptionsPanel(DRC.Check check)
    {
      mCheck = check;
      DRC.Options options = check.getOptions();
      GridBagManager l = GridBagManager.layout(this);
      // A check with no options gets a single explanatory label, and apply returns true for it
      // without doing anything.
      if (options == null || options.isEmpty()) {
        l.add(new JLabel("This check has no options."));
        l.addFillAll();
        return;
      }

      // The flag starts a new layout row before every option except the first.
      boolean first = true;
      for (DRC.Option<?> opt : options) {
        if (first) {
          first = false;
        }
        else {
          l.newline();
        }

        OptionUI ui = opt.getUI();
        // An option without a UI gets no row and no map entry.
        if (ui == null) {
          continue;
        }

        if (ui.getDoCheckUIComponent() != null) {
          l.add(ui.getDoCheckUIComponent());
        }
        l.add(opt.getDesc() + ": ");
        l.add(ui.getUIComponent());
        mOptions2UI.put(opt, ui);
      }
      l.addFillAll();
    }

    public DRC.Check getCheck()
    {
      return mCheck;
    }

    /**
     * Walks the check's options in order and stops at the first UI whose input does not validate.
     */
    public boolean apply()
    {
      DRC.Options options = mCheck.getOptions();
      if (options == null || options.isEmpty()) {
        return true;
      }

      for (DRC.Option<?> opt : options) {
        OptionUI oui = mOptions2UI.get(opt);
        if (!oui.validateAndStore()) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * List item wrapping a DRC check.
   */
  protected class CheckListItem
      extends AList.AListItem
  {
    protected DRC.Check mCheck;

    public CheckListItem(DRC.Check check)
    {
      // The list shows the check's name as the item label.
      super(check.getName());
      mCheck = check;
    }

    public DRC.Check getCheck()
    {
      return mCheck;
    }
  }

  protected static class CheckListRenderer
      extends AList.SelectFileCellRenderer<CheckListItem>
  {
    public CheckListRenderer(AList<CheckListItem> list)
    {
      super(list);
    }

    @Override
    public Component getListCellRendererComponent(
        JList<? extends CheckListItem> list,
        CheckListItem value,
        int index, boolean isSelected, boolean cellHasFocus)
    {
      // The superclass configures this renderer for the cell, and the renderer returns itself as
      // the component to paint.
      super.getListCellRendererComponent(
          list, value, index, isSelected, cellHasFocus);

      return this;
    }
  }

  protected class CheckedListener
      implements AList.CheckListener
  {
    @Override
    public void checkChanged(AList.AListItem item)
    {
      // Only the select-all toggle is repainted; its paint method refreshes its ticked state.
      mToggleChecks.repaint();
    }
  }

  protected class TogglePickedChecks
      extends JCheckBox
      implements ActionListener
  {
    protected TogglePickedChecks()
    {
      // The box listens to its own clicks.
      addActionListener(this);
      setText("Select/deselect all");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // If every item is already picked, a click clears them all; otherwise it picks them all.
      // Example: with 3 checks, 2 of them picked, a click picks all 3.
      boolean pick = !getAllChecksPicked();
      for (CheckListItem cli : mChecks.getList()) {
        cli.setIsSelected(pick);
      }
      // The list is repainted so that the changed checkboxes become visible.
      mLstChecks.repaint();
    }

    @Override
    public void paint(Graphics g)
    {
      // The ticked state is recomputed on every paint, so it follows items that were ticked one at
      // a time.
      setSelected(getAllChecksPicked());
      super.paint(g);
    }
  }

  protected class TogglePickedChecks1
      extends JCheckBox
      implements ActionListener
  {
    protected TogglePickedChecks1()
    {
      addActionListener(this);
      setText("Just Selected");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
    }

    @Override
    public void paint(Graphics g)
    {
      super.paint(g);
    }
  }

  /**
   * Base class for all options UI
   * Subclass this class provide the the UI hooks for an
   * option.
   */
  public static abstract class OptionUI
  {

    //=============================== INTERFACE =============================

    /**
     * Get the GUI component backing the UI for this option.
     */
    public abstract JComponent getUIComponent();

    /**
     * Get the UI component for the 'do check' squares that appear next to each option.
     */
    public JComponent getDoCheckUIComponent()
    {
      // By default an option has no do-check component, and CheckOptionsPanel then adds nothing
      // before the description.
      return null;
    }

    /**
     * Validate the user's input.  If the input is valid,
     *  store it in the option and return true.
     *  Otherwise, return false.
     */
    public abstract boolean validateAndStore();

    //============================== INTERNALS ===============================

    public OptionUI()
    {
    }
  }

  /**
   * Edits a Boolean option with a plain checkbox; validateAndStore always succeeds.
   */
  public static class OptionUIBoolean
      extends OptionUI
  {

    //=============================== INTERFACE =============================

    @Override
    public JComponent getUIComponent()
    {
      return mCb;
    }

    @Override
    public boolean validateAndStore()
    {
      boolean newVal = mCb.isSelected();
      // The option is written only when the box differs from the stored value.
      if (newVal != mOpt.get()) {
        mOpt.set(newVal);
      }
      return true;
    }

    //============================== INTERNALS ===============================

    protected DRC.Option<Boolean> mOpt;
    protected JCheckBox mCb;

    public OptionUIBoolean(DRC.Option<Boolean> opt)
    {
      mCb = new JCheckBox();
      mOpt = opt;
      // The box starts out showing the option's current value.
      mCb.setSelected(opt.get());
    }
  }

  public static class OptionUIDouble
      extends OptionUI
  {

    //=============================== INTERFACE =============================

    public boolean doCheck()
    {
      // Returns true when there is no do-check box or when the box is ticked.
      return mCbDoCheck == null || mCbDoCheck.isSelected();
    }

    @Override
    public JComponent getDoCheckUIComponent()
    {
      return mCbDoCheck;
    }

    @Override
    public JComponent getUIComponent()
    {
      return mTxt;
    }

    @Override
    public boolean validateAndStore()
    {
      try {
        // validateDouble returns the field text or throws; on a throw this returns false and the
        // option keeps its old value.
        String s = AFieldValidator.validateDouble(mTxt);
        mOpt.set(AUtil.doubleFromString(s));
        return true;
      }
      catch (AFieldValidator.AFieldValidationException e) {
        return false;
      }
    }

    //============================== INTERNALS ===============================

    protected DRC.Option<Double> mOpt;
    protected JTextField mTxt;
    protected JCheckBox mCbDoCheck;

    public OptionUIDouble(DRC.Option<Double> opt)
    {
      mTxt = new JTextField(10);
      mCbDoCheck = new JCheckBox();

      // The do-check box starts out ticked.
      mCbDoCheck.setSelected(true);

      mOpt = opt;
      mTxt.setText(AUtil.doubleToString(mOpt.get()));
    }
  }

  public static class OptionUIEnum
      extends OptionUI
  {
    //=============================== INTERFACE =============================

    @Override
    public JComponent getUIComponent()
    {
      return mCbo;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean validateAndStore()
    {
      // The combo box holds only constants of the option's enum type, so any selection is stored
      // and the method always returns true.
      mOpt.set((Enum<?>) mCbo.getSelectedItem());
      return true;
    }

    //============================== INTERNALS ===============================

    protected DRC.Option<Enum<?>> mOpt;
    protected JComboBox<Enum<?>> mCbo;

    @SuppressWarnings("unchecked")
    public OptionUIEnum(DRC.Option<Enum<?>> opt)
    {
      mCbo = new JComboBox<Enum<?>>();
      mOpt = opt;
      // Fills the combo box with every constant of the option's enum type, in declaration order.
      for (Enum<?> e : opt.getType().getEnumConstants()) {
        mCbo.addItem(e);
      }
      // Preselects the option's current value.
      mCbo.setSelectedItem(opt.get());
    }
  }
}

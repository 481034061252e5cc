/*
 * Builds a modeless Swing dialog that lines up a parent template's nets beside a child device's
 * nets and runs a registered connect action on them. Each side has a regex filter over its own
 * sorted net list. Changing the parent filter re-runs parent selection and then child matching.
 * The selection listeners keep the same row index selected in both lists, so row i of the parent
 * list pairs with row i of the child list. The Perform button sends the chosen action's name, the
 * child device key and the names of every listed net as script commands through Cp.exec, then runs
 * the action.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.NetFilter;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ConnectToParentNetsRegistry;
import com.velvevik.orbit.ConnectToParentNetsRegistry.ConnectToParentNetsAction;
import com.velvevik.orbit.NetFilters;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConnectToParentNetsUI
{
  /**
   * ICON_MORE marks a status label whose tooltip holds extra messages; ICON_MAPPED marks child
   * nets that NetMap already reports as having a parent net.
   */
  private static final Icon
    ICON_MORE   = UIUtil.ICON_MORE,
    ICON_MAPPED = UIUtil.ICON_WARN;
  
  /**
   * setVisible returns without waiting because the dialog is built MODELESS, so the caller keeps
   * running while the dialog is open.
   */
  public static void show(Component owner, Device child)
  {
    LinearUI dlg = new LinearUI(owner, child);
    dlg.pack();
    dlg.setVisible(true);
  }
  
  /**
   * Parent and child rows are paired purely by position, so both lists must stay in the same
   * sorted, filtered order for the pairing and for Perform to line up.
   */
  public static class LinearUI extends ADialog
  {
    protected DeviceTemplate mParentTemplate;
    protected Device mChildDevice;
    
    protected AHistoryTextField mTxtParentRegex;
    protected NetList mLstParentNets;
    
    protected AHistoryTextField mTxtChildRegex;
    protected NetList mLstChildNets;
    
    protected JLabel mStatus;
    protected String mStatusExt;
    protected JLabel mParentSize;
    protected JLabel mChildSize;
    
    /**
     * mAllParentNets holds every parent net that passes the list's net filter, sorted;
     * mSelectedParentNets is the subset whose name matches the parent regex.
     */
    protected NetListModel       mAllParentNets      = new NetListModel();
    protected NetListModel       mSelectedParentNets = new NetListModel();
    /**
     * Holds one list per selected parent net, in the same order as mSelectedParentNets, with that
     * net's regex group values.
     */
    protected List<List<String>> mCapturedValues     = new ArrayList();
    protected JCheckBox          mIgnoreCaseSelect;
    protected NetListModel       mAllChildNets       = new NetListModel();
    protected NetListModel       mMatchedChildNets   = new NetListModel();
    protected JCheckBox          mIngoreCaseMatch;
    /**
     * Set only while one selection listener mirrors its index into the other list, so the second
     * listener does not mirror it back.
     */
    protected boolean            mUpdatingSelection  = false;
    protected ParentChildrenNetMap mMap = new ParentChildrenNetMap();
    
    /**
     * ToolTipManager is shared by the whole application, so the delay in force before this dialog
     * opened is kept here and restored in removeNotify.
     */
    protected int mOldToolTipDismissDelay;
    
    public LinearUI(Component owner, Device childDevice)
    {
      super(owner, "Connect to Parent Nets", Dialog.ModalityType.MODELESS);
      setTitle(String.format("Connect to Parent Nets - %s", childDevice.getName()));
      mChildDevice = childDevice;
      // The parent template must be non-null, because its name is read for the panel title just
      // below.
      mParentTemplate = childDevice.getParent();
      
      GridBagManager l = GridBagManager.layout((Container)getContentPane());
      l.pushFill();
      {
        l.pushFill(mParentTemplate.getName());
        {
          //------ parent nets ----------------------------------------
          l.add("Filter:");
          mTxtParentRegex = new AHistoryTextField("MRU", "BulkNetMap_Selector", 12);
          l.add(mTxtParentRegex, GridBagManager.FILLX);
          l.add(new APatternHelpButton(), GridBagManager.RIGHT);
          mTxtParentRegex.setMinimumSize(mTxtParentRegex.getPreferredSize());
          mTxtParentRegex.setUpdateListener(mParentSelectorChange);
          // With this enabled, the update listener fires as the text changes, so the lists
          // refilter while the user types; setAutoSave(false) means entries reach the history only
          // on an ACTION hint or on Perform.
          mTxtParentRegex.setInvokeActionOnTextUpdate(true);
          mTxtParentRegex.setAutoSave(false);
          l.newline();
          l.add("Selected:", GridBagManager.TOPLEFT);
          mParentSize = new JLabel();
          l.add(mParentSize);
          l.newline();
          mLstParentNets = new ParentNetList();
          JScrollPane spParentNets = new JScrollPane(mLstParentNets);
          l.add(spParentNets, GridBagManager.FILLALL_REMAINX);
          // Single selection is required because the mirror listeners copy exactly one index to
          // the other list.
          mLstParentNets.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
          mLstParentNets.getSelectionModel().addListSelectionListener(mParentSelectionListener);
          new ParentRenderer(mLstParentNets);
          l.newline();
          mIgnoreCaseSelect = new JCheckBox("Case insensitive select");
          l.add(mIgnoreCaseSelect, GridBagManager.LEFT_REMAINX);
          mIgnoreCaseSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {  
              // Toggling case sensitivity re-runs parent selection, which also re-matches the
              // child nets.
              updateSelectedParentNets();
            }
          });
          
          l.pop();
          
          //------ child nets ----------------------------------------
          l.pushFill(mChildDevice.getName());
          l.add("Filter:");
          mTxtChildRegex = new AHistoryTextField("MRU", "BulkNetMap_Matcher", 12);
          l.add(mTxtChildRegex, GridBagManager.FILLX);
          l.add(new APatternHelpButton(), GridBagManager.RIGHT);
          mTxtChildRegex.setMinimumSize(mTxtChildRegex.getPreferredSize());
          mTxtChildRegex.setUpdateListener(mChildMatcherChange);
          mTxtChildRegex.setInvokeActionOnTextUpdate(true);
          mTxtChildRegex.setAutoSave(false);
          l.newline();
          l.add("Selected:", GridBagManager.TOPLEFT);
          mChildSize = new JLabel();
          l.add(mChildSize);
          l.newline();
          mLstChildNets = new ChildNetList();
          JScrollPane spChildNets = new JScrollPane(mLstChildNets);
          l.add(spChildNets, GridBagManager.FILLALL_REMAINX);
          mLstChildNets.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
          mLstChildNets.getSelectionModel().addListSelectionListener(mChildSelectionListener);
          l.newline();
          mIngoreCaseMatch = new JCheckBox("Case insensitive match");
          l.add(mIngoreCaseMatch, GridBagManager.LEFT_REMAINX);
          mIngoreCaseMatch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {  
              updateMatchedChildNets();
            }
          });
          new ChildRenderer(mLstChildNets);
          l.pop();
          // The preferred height of the panel holding both lists is measured after both panels are
          // added and then tripled, so the lists show more rows than their default size.
          Container mainPanel = l.getCurrentContainer();
          Dimension d = mainPanel.getPreferredSize();
          d.height *= 3;
          mainPanel.setPreferredSize(d);
        }
        l.pop();
      }
      l.newline();
      l.push(new JPanel(), GridBagManager.FILLX_REMAINX.noInsets());
      mStatus = new JLabel();
      l.add(mStatus, GridBagManager.FILLX);
      JLabel label0 = new JLabel("Action:");
      l.add(label0, GridBagManager.LEFT);
      actionList = new JComboBox();
      actionList.setRenderer(new ActionsRenderer());
      // The combo gets every registered action in registry order; adding the first item to an
      // empty combo also selects it, so Perform has a selection by default.
      for (ConnectToParentNetsAction ccf : ConnectToParentNetsRegistry.getRegistry())
      {
        actionList.addItem(ccf);
      }
      l.add(actionList, GridBagManager.LEFT );
      JButton btnApply = new JButton("Perform");
      l.add(btnApply, GridBagManager.RIGHT);
      btnApply.addActionListener(mApplyListener);
      JButton btnClose = new JButton("Close");
      l.add(btnClose, GridBagManager.RIGHT);
      l.pop();
      
      pack();
      UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
      UIUtil.center(this);
      
      // Both filters start as ".*" so that the first load selects every parent net and matches
      // every child net; the parent load runs before the child list is filled, so
      // updateAllChildNets runs last to match against real data.
      mTxtParentRegex.setText(".*");
      mTxtChildRegex.setText(".*");
      updateAllParentNets();
      updateAllChildNets();
    }
    
    /**
     * Shows each action by its name rather than toString; casting null is allowed, so the null
     * check after the cast still covers an empty combo.
     */
    public static class ActionsRenderer extends DefaultListCellRenderer
    {
      public Component getListCellRendererComponent(JList<?> list,
                                                    Object value, // value to display
                                                    int index, // cell index
                                                    boolean isSelected, // is the cell selected
                                                    boolean cellHasFocus) // the list and the cell have the focus
      {   
        ConnectToParentNetsAction ctp = (ConnectToParentNetsAction)value;
        if (isSelected)
        {
          setBackground(list.getSelectionBackground());
          setForeground(list.getSelectionForeground());
        }
        else
        {
          setBackground(list.getBackground());
          setForeground(list.getForeground());
        }

        setFont(list.getFont());
        setText((value == null) ? "" : ctp.getName());

        return this;
      }
    }
    
    /**
     * While the dialog is displayable, tooltips never time out, so long status histories can be
     * read; removeNotify restores the saved delay before the peer is released.
     */
    public void addNotify()
    {
      super.addNotify();
      mOldToolTipDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
      ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
    }
    
    public void removeNotify()
    {
      ToolTipManager.sharedInstance().setDismissDelay(mOldToolTipDismissDelay);
      super.removeNotify();
    }
    
    /**
     * Treats plain text as a prefix: when none of backslash, dot, bracket or dollar appears, ".*"
     * is appended. Because matching uses the whole name, "VDD" becomes "VDD.*" and matches
     * "VDD_CORE", while "VDD$" is kept and matches only "VDD".
     */
    protected String expandParentRegex(String parentRegex)
    {
      if (!parentRegex.contains("\\")
       && !parentRegex.contains(".")
       && !parentRegex.contains("[")
       && !parentRegex.contains("$")
         )
      {
        parentRegex += ".*";
      }
      return parentRegex;
    }
    
    /**
     * Same prefix rule as the parent filter; for example "CLK" becomes "CLK.*", while "CLK\d" is
     * left alone because it contains a backslash.
     */
    protected String expandChildRegex(String childRegex)
    {
      if (!childRegex.contains("\\")
       && !childRegex.contains(".")
       && !childRegex.contains("[")
       && !childRegex.contains("$")
         )
      {
        childRegex += ".*";
      }
      return childRegex;
    }
        
    protected String getParentRegex()
    {
      String parentRegex = mTxtParentRegex.getText();
      parentRegex = expandParentRegex(parentRegex);
      return parentRegex;
    }
    
    /**
     * Only the case-insensitive checkbox contributes a flag; with it cleared the pattern is
     * compiled with flags 0.
     */
    protected int getParentRegexFlags()
    {
      int flags = 0;
      if (mIgnoreCaseSelect.isSelected())
        flags |= Pattern.CASE_INSENSITIVE;
      
      return flags;
    }
    
    protected String getChildRegex()
    {
      String regex = mTxtChildRegex.getText();
      regex = expandChildRegex(regex);
      return regex;
    }
    
    protected int getChildRegexFlags()
    {
      int flags = 0;
      if (mIngoreCaseMatch.isSelected())
        flags |= Pattern.CASE_INSENSITIVE;
      
      return flags;
    }
    
    /**
     * Reloads the parent nets through the list's current net filter, sorts them by name and then
     * re-applies the parent regex and the child matching so both views stay consistent.
     */
    protected void updateAllParentNets()
    {
      mAllParentNets.clear();
      for (Net n : mParentTemplate.getNets(mLstParentNets.getNetFilter(), false))
        mAllParentNets.add(n);
      mAllParentNets.sort();
      updateSelectedParentNets();
    }
    
    protected void updateSelectedParentNets()
    {
      _updateSelectedParentNets();
      updateMatchedChildNets();
    }
    
    /**
     * An empty filter shows the full list directly. Otherwise each name, with null read as "",
     * must match the whole expanded pattern; every match appends its group values so that
     * mCapturedValues.get(i) belongs to row i. For example, "D(\d+)_(\w)" on "D12_A" captures
     * ["12", "A"].
     */
    protected void _updateSelectedParentNets()
    {
      String selector = mTxtParentRegex.getText();
      if (selector.length() == 0)
      {
        mLstParentNets.setModel(mAllParentNets);
        setStatus("All parent nets displayed.");
        return;
      }
      mSelectedParentNets.clear();
      mCapturedValues.clear();
      
      selector = expandParentRegex(selector);
      int flags = getParentRegexFlags();
      try
      {
        Pattern pattern = Pattern.compile(selector, flags);
        for (Net n : mAllParentNets.mNets)
        {
          String val = n.getName();
          if (val == null) 
            val = "";
          Matcher matcher = pattern.matcher(val);
          if (matcher.matches())
          {
            mSelectedParentNets.add(n);
            int groupCount = matcher.groupCount();
            ArrayList<String> curValues = new ArrayList();
            mCapturedValues.add(curValues);
            for (int i = 1; i <= groupCount; i++)
              curValues.add(matcher.group(i));
          }
        }
        mLstParentNets.setModel(mSelectedParentNets);
        
        setStatus("Parent nets selected.");
        // Every row was matched by the same pattern, so the first row's group count holds for all
        // of them.
        if (mCapturedValues.size() > 0)
        {
          int groupCount = mCapturedValues.get(0).size();
          if (groupCount == 1)
            addStatus("Captured 1 value per parent net.");
          else
            addStatus("Captured %d values per parent net.", groupCount);
        }
      }
      catch (PatternSyntaxException e)
      {
        ALog.flogError(e, "Invalid parent net pattern, all nets displayed.");
        setStatus("Invalid parent net pattern, all nets displayed.");
        mLstParentNets.setModel(mAllParentNets);
      }
    }
    
    /**
     * Skips nets flagged unused and nets the child list's filter rejects, sorts the rest by name,
     * then re-runs matching against the current child regex.
     */
    protected void updateAllChildNets()
    {
      mAllChildNets.clear();
      for (Net n : mChildDevice.getNets())
      {
        if (!n.isUnused() && include(mLstChildNets.getNetFilter(), n))
          mAllChildNets.add(n);
      }
      mAllChildNets.sort();
      updateMatchedChildNets();
    }
    
    /**
     * The child list is pointed at the matched model before it is filled, so the list follows each
     * add through the model's events; a name counts only when the whole name matches the pattern.
     */
    protected class UpdateMatchedChildNets implements Runnable
    {
      public void run()
      {
        mMatchedChildNets.clear();
        mMap     .clear();
        mLstChildNets.setModel(mMatchedChildNets);
        
        String regex = getChildRegex();
        if (regex.length() == 0)
        {
          addStatus("No child matcher specified, no mapping performed.");
          return;
        }
        
        int flags = getChildRegexFlags();
        Pattern pattern = Pattern.compile(regex, flags);
        
        for (Net n : mAllChildNets.mNets)
        {
          String val = n.getName();
          if (val == null) 
            val = "";
          Matcher matcher = pattern.matcher(val);
          if (matcher.matches())
          {
            mMatchedChildNets.add(n);
          }
        }
      }
    }
    
    /**
     * Runs the child matching synchronously, then appends to the status rather than replacing it,
     * so the parent selection message stays in front.
     */
    protected void updateMatchedChildNets()
    {
      // may be called before the child widgets exist
      if(mTxtChildRegex == null) {
    	  return;
      }
      UpdateMatchedChildNets updater = new UpdateMatchedChildNets();
      updater.run();
      mLstParentNets.repaint();
      addStatus("Child nets matched.");
    }
    
    protected NetListModel getParentNetListModel()
    { return mLstParentNets.getNetListModel(); }
    
    protected NetListModel getChildNetListModel()
    { return mLstChildNets.getNetListModel(); }
    
    /**
     * After reselecting, the count shows the size of whichever model the parent list now displays,
     * the full list or the matched subset; history is written only for an ACTION hint, so edits
     * reported with other hints are not recorded.
     */
    protected AHistoryTextField.UpdateListener mParentSelectorChange = new AHistoryTextField.UpdateListener() {
      public void update(AHistoryTextField.UpdateHint hint)
      {
        updateSelectedParentNets();
        mParentSize.setText("" + mLstParentNets.getModel().getSize());
        if (hint == AHistoryTextField.UpdateHint.ACTION)
          mTxtParentRegex.saveCurrentEntryToHistory();
      }
    };
    
    /**
     * The status is cleared first because the child matching only appends its message.
     */
    protected AHistoryTextField.UpdateListener mChildMatcherChange = new AHistoryTextField.UpdateListener() {
      public void update(AHistoryTextField.UpdateHint hint)
      {
        setStatus(null);
        updateMatchedChildNets();
        mChildSize.setText("" + mLstChildNets.getModel().getSize());
        if (hint == AHistoryTextField.UpdateHint.ACTION)
          mTxtChildRegex.saveCurrentEntryToHistory();
      }
    };
    
    /**
     * The status label is created after both list panels, and filter updates can run before it
     * exists, so a missing label is ignored. Resetting mStatusExt makes the next addStatus start a
     * new tooltip history.
     */
    protected void setStatus(String text)
    {
      if (mStatus == null)
        return;
      mStatus.setIcon(null);
      mStatus.setText(text == null ? "" : text);
      mStatus.setToolTipText(text);
      mStatusExt = null;
    }
    
    /**
     * The first message becomes the label text; later ones leave the label as is and collect in an
     * HTML tooltip flagged by ICON_MORE. After setStatus("Parent nets selected.") and
     * addStatus("Child nets matched.") the tooltip reads "<html>Parent nets selected.<br>Child
     * nets matched.</html>".
     */
    protected void addStatus(String text)
    {
      if (mStatus == null)
        return;
      if (mStatus.getText().length() == 0)
      {
        setStatus(text);
        return;
      }
      if (mStatus.getIcon() == null)
      {
        mStatus.setIcon(ICON_MORE);
        mStatusExt = mStatus.getText();
      }
      mStatusExt += "<br>" + text;
      mStatus.setToolTipText(String.format("<html>%s</html>", mStatusExt));
    }
    
    /**
     * Formats before appending, e.g. ("Captured %d values per parent net.", 3) adds "Captured 3
     * values per parent net.".
     */
    protected void addStatus(String format, Object ... args)
    {
      addStatus(String.format(format, args));
    }
    
    /**
     * Copies the selected parent row index into the child list. Events still adjusting, and events
     * raised while mirroring, are ignored; mUpdatingSelection is set around the copy so the child
     * listener returns at once instead of copying back.
     */
    protected ListSelectionListener mParentSelectionListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
          return;
        
        if (mUpdatingSelection)
          return;
        
        int parentSelectedIndex = mLstParentNets.getSelectedIndex();
        if (parentSelectedIndex < 0)
          return;
        if (mLstChildNets.getModel().getSize() < parentSelectedIndex)
          return;
        
        mUpdatingSelection = true;
        mLstChildNets.clearSelection();
        mLstChildNets.addSelectionInterval(parentSelectedIndex, parentSelectedIndex);
        mLstChildNets.ensureIndexIsVisible(parentSelectedIndex);
        mUpdatingSelection = false;
      }
    };
    
    /**
     * Mirror of the parent listener: copies the selected child row index into the parent list,
     * under the same guard flag.
     */
    protected ListSelectionListener mChildSelectionListener = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
          return;
        
        if (mUpdatingSelection)
          return;
        
        int childSelectedIndex = mLstChildNets.getSelectedIndex();
        if (childSelectedIndex < 0)
          return;
        if (mLstParentNets.getModel().getSize() < childSelectedIndex)
          return;
        
        mUpdatingSelection = true;
        mLstParentNets.clearSelection();
        mLstParentNets.addSelectionInterval(childSelectedIndex, childSelectedIndex);
        mLstParentNets.ensureIndexIsVisible(childSelectedIndex);
        mUpdatingSelection = false;
      }
    };
    
    /**
     * Holds the registered actions; Perform reads its selected item.
     */
    JComboBox<ConnectToParentNetsAction> actionList;
    /**
     * Builds the action through script commands: look the action up by name into _action, clear
     * it, set the child device key, add each displayed parent and child net name in list order,
     * then call action(). Both lists send whatever they currently show, so the paired positions
     * are what the action receives. Afterwards both filter texts go into the history and the
     * dialog repaints so ChildRenderer can show newly mapped nets.
     */
    protected ActionListener mApplyListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ConnectToParentNetsAction action = (ConnectToParentNetsAction)actionList.getSelectedItem();

        String actionName = action.getName();
        Cp.exec ( "_action = com.velvevik.orbit.ConnectToParentNetsRegistry.getActionByName (\"%s\");", actionName);
        Cp.exec ( "_action.clear();");
        
        Cp.exec ( "_action.setChildDevice(\"%s\"); ", mChildDevice.getKeyStr());
        
        // pass the listed nets to the action
        for (int i = 0; i < mLstParentNets.getModel().getSize(); ++i ) {
          Net n = (Net)mLstParentNets.getModel().getElementAt(i);
          Cp.exec ( "_action.addParent(\"%s\");", n.getName());
        }
        for (int i = 0; i < mLstChildNets.getModel().getSize(); ++i ) {
          Net n = (Net)mLstChildNets.getModel().getElementAt(i);
          Cp.exec ( "_action.addChild(\"%s\");", n.getName());
        }
        
        Cp.exec ("_action.action();");
        
        // save the filters to history
        mTxtParentRegex.saveCurrentEntryToHistory();
        mTxtChildRegex.saveCurrentEntryToHistory();
        
        // force repaint to show the new mappings
        repaint();
        
      }
    };
    
    /**
     * Renders a net by its name instead of its toString text.
     */
    protected class ParentRenderer extends DefaultListCellRenderer
    {
      protected NetList mNetList;
      
      public ParentRenderer(NetList nl)
      { mNetList = nl; }
      
      public Component getListCellRendererComponent(JList<?> list,
                                                    Object value, // value to display
                                                    int index, // cell index
                                                    boolean isSelected, // is the cell selected
                                                    boolean cellHasFocus) // the list and the cell have the focus
      {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        Net net = (Net)value;
        setText(net.getName());
        return this;
      }
    }
    
    /**
     * The super call clears the icon for values that are not icons, so ICON_MAPPED never carries
     * over from a previous cell and appears only when NetMap finds a parent net for this net on
     * the child device.
     */
    protected class ChildRenderer extends DefaultListCellRenderer
    {
      protected NetList mNetList;
      
      public ChildRenderer(NetList nl)
      { mNetList = nl; }
      
      public Component getListCellRendererComponent(JList<?> list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus)
      {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        Net net = (Net)value;
        setText(net.getName());

        Net existingParent = NetMap.getParentNet(mChildDevice, net);
        if (existingParent != null)
        {
          setIcon(ICON_MAPPED);
        }
        
        return this;
      }
    }
    
    /**
     * Choosing a filter from the popup stores it and then reloads the parent nets, which read the
     * new filter.
     */
    protected class ParentNetList extends NetList
    {
      public ParentNetList()
      {
        setCellRenderer(new ParentRenderer(this));
      }
      
      public void setNetFilter(NetFilter nf)
      {
        super.setNetFilter(nf);
        updateAllParentNets();
      }
    }
    
    /**
     * Choosing a filter from the popup stores it and then reloads the child nets through the new
     * filter.
     */
    protected class ChildNetList extends NetList
    {
      public ChildNetList()
      {
        setCellRenderer(new ChildRenderer(this));
      }
      
      public void setNetFilter(NetFilter nf)
      {
        super.setNetFilter(nf);
        updateAllChildNets();
      }
    }
  }
  
  /**
   * Each list keeps its own net filter, starting from the application default. The popup is built
   * anew on every request, so the check mark always reflects the current filter; choosing an entry
   * calls setNetFilter, which the subclasses override to reload.
   */
  protected static class NetList extends JList<Net>
  {
    protected NetFilter mNetFilter = OrbitIO.getApp().getDefaultNetFilter();
    
    public NetList()
    {
      setModel(new NetListModel());
      UIUtil.installPopupMenu(this, new UIUtil.APopupMenuProvider() {
        public JPopupMenu getMenu(Component c, int x, int y)
        {
          JPopupMenu popup = new JPopupMenu();
          JMenu filterMenu = new JMenu("Filter Nets");
          popup.add(filterMenu);
          for (final NetFilter nf : OrbitIO.getApp().getNetFilters())
          {
            filterMenu.add(new JCheckBoxMenuItem(new AbstractAction(nf.getName()) {
              {
                putValue(Action.SHORT_DESCRIPTION, nf.getDescription());
                if (NetFilters.equals(getNetFilter(), nf))
                  putValue(Action.SELECTED_KEY, Boolean.TRUE);
              }
              public void actionPerformed(ActionEvent e)
              {
                setNetFilter(nf);
              }
            }));
          }
          return popup;
        }
      });
    }
    
    public NetListModel getNetListModel()
    {
      return (NetListModel)getModel();
    }
    
    /**
     * JList.setModel clears the selection, so setting the same model again on every filter update
     * would drop the user's selection; identical models are skipped.
     */
    public void setModel(ListModel<Net> model)
    {
      if (model == getModel())
        return;
      super.setModel(model);
    }
    
    public void setNetFilter(NetFilter nf)
    {
      mNetFilter = nf;
    }
    
    public NetFilter getNetFilter()
    { return mNetFilter; }
  }
  
  /**
   * Backs the lists with a LinkedList and fires an event for each change, so any list showing the
   * model redraws as nets are added, removed or sorted.
   */
  protected static class NetListModel extends AbstractListModel<Net>
  {
    protected LinkedList<Net> mNets = new LinkedList();
    
    public Net getElementAt(int index)
    { return mNets.get(index); }
    
    public int getSize()
    { return mNets.size(); }
    
    /**
     * An empty model returns without an event, since there is no interval to report as removed.
     */
    public void clear()
    {
      int oldLen = mNets.size();
      if (oldLen == 0)
        return;
      mNets.clear();
      fireIntervalRemoved(this, 0, oldLen - 1);
    }
    
    /**
     * Each add reports a one-row interval at the new last index; for example, the third add
     * reports rows 2 to 2.
     */
    public void add(Net n)
    {
      mNets.add(n);
      fireIntervalAdded(this, mNets.size() - 1, mNets.size() - 1);
    }
    
    public void sort()
    {
      Collections.sort(mNets, new NetNameSorter());
      fireContentsChanged(this, 0, mNets.size() -  1);
    }
    
    public Net getNetAt(int index)
    {
      return mNets.get(index);
    }
    
    /**
     * Callers get a read-only view, so they cannot change the nets without the model firing its
     * events.
     */
    public List<Net> getList()
    {
      return Collections.unmodifiableList(mNets);
    }
  }
    
  /**
   * Compares nets by name using the shared AAlphaNumComp instance; sort() uses it for both lists
   * so paired rows follow the same order.
   */
  public static class NetNameSorter implements Comparator<Net>
  {
    public int compare(Net n0, Net n1)
    {
      AAlphaNumComp c = AAlphaNumComp.get();
      return c.compare(n0.getName(), n1.getName());
    }
  }
  
  /**
   * Two-way map where a child has at most one parent. put(P1, C) then put(P2, C) removes C from
   * P1's list and adds it to P2's, but P1 stays a key with an empty list, so getAllParents still
   * includes it. Repeating put(P1, C) removes C and adds it back, so no duplicate appears.
   */
  public static class ParentChildrenNetMap
  {
    protected HashMap<Net, ArrayList<Net>> mParent2Children = new HashMap();
    protected HashMap<Net, Net>            mChild2Parent    = new HashMap();
    
    public void clear()
    {
      mParent2Children.clear();
      mChild2Parent.clear();
    }
    
    public void put(Net parent, Net child)
    {
      Net oldParent = mChild2Parent.put(child, parent);
      if (oldParent != null)
      {
        ArrayList<Net> children = mParent2Children.get(oldParent);
        children.remove(child);
      }
      ArrayList<Net> children = mParent2Children.get(parent);
      if (children == null)
      {
        children = new ArrayList();
        mParent2Children.put(parent, children);
      }
      children.add(child);
    }
    
    public ArrayList<Net> getChildren(Net parent)
    { return mParent2Children.get(parent); }
    
    public Net getParent(Net child)
    { return mChild2Parent.get(child); }
    
    public Set<Net> getAllParents()
    { return mParent2Children.keySet(); }
  }
  
  /**
   * A null filter admits every net; otherwise the filter decides.
   */
  protected static boolean include(NetFilter filter, Net n)
  {
    return (filter == null) ? true : filter.include(n);
  }
}

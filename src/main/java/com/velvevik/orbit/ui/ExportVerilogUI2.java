/*
 * Builds a document-modal dialog that writes a Verilog export of a device hierarchy. The user
 * picks an output file, ticks which child devices to include in a checkbox tree, and sets export
 * options. On OK, those choices become a sequence of Cp.exec script commands on a temporary
 * VerilogExport object named _ve. The tree keeps no selection of its own: every checkbox state is
 * computed at paint time from mStopDevTs, a set of DeviceTemplates shared with the OK handler,
 * plus the LEF leaf option of ExportOptionsPanel. Because that set is keyed by template, excluding
 * one device excludes every device of the same template and disables everything below them.
 * ExportOptionsPanel loads its values from the ExportVerilogUI settings section when the dialog is
 * built and saves them back on OK, before the export runs.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.export.VerilogExport;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * UI to select which Devices to export for Verilog.
 */
public class ExportVerilogUI2 extends DbDialog {
  /**
   * Shows the ExportVerilogUI2 dialog.
   */
  static public void show(Window owner, DevicePath devPath) {
    // setVisible on a modal dialog blocks until the dialog is closed, so show returns only after
    // the export succeeds or the dialog is dismissed.
    ExportVerilogUI2 dlg = new ExportVerilogUI2(owner, devPath);
    dlg.setVisible(true);
  }

  
  /**
   * Template types whose Devices the tree gathers under one DeviceTypeGroupNode per type instead
   * of listing them directly; populateChildDeviceNodes is its only reader here.
   */
  protected static HashSet<DeviceTemplate.Type> DeviceTypeGroups =
      new HashSet<DeviceTemplate.Type>(AUtil.hashSet(OrbitUIMisc.GroupDeviceTemplateTypes));
  
  /**
   * Root of the export: it supplies the database and root template for the dialog, and its
   * toString is the argument passed to _ve.write.
   */
  protected DevicePath mExportPath;
  protected AFileChooserControl mFileChooser;
  protected ExportOptionsPanel mExportOptionsPnl;
  
  protected ExportVerilogUI2(Window owner, DevicePath devicePath) {
    super(
        devicePath.getDb(),
        owner, "Export Verilog",
        Dialog.ModalityType.DOCUMENT_MODAL
        );
    mExportPath = devicePath;
    GridBagManager l = GridBagManager.layout(this);
    
    mExportOptionsPnl = new ExportOptionsPanel();
    // The options panel is created before the tree because the tree's nodes and renderer call
    // omitLefLeaf on it; loading saved values here also re-applies the panel's enable rules.
    mExportOptionsPnl.loadSettings();
    
    // Filename.
    l.push(GridBagManager.FILLX_REMAINX);
      l.add("Output file:");
      mFileChooser = (AFileChooserControl)l.add(new AFileChooserControl(), GridBagManager.FILLX_REMAINX);
      mFileChooser.addChoosableFileFilter(AFileFilter.VERILOG);
      mFileChooser.setUseSaveChooser(true);
      // The default output name is the root template name plus .v, e.g. a template named top gives
      // top.v; this text field holds the path the OK handler validates.
      mFileChooser.getTextField().setText(devicePath.getDeviceTemplate().getName() + ".v");
    l.pop();
    l.newline();
    
    // Tree
    l.push("Device selection", GridBagManager.FILLALL);
      final Tree topTree = new Tree(devicePath.getDeviceTemplate());
      JScrollPane treeScroll = (JScrollPane)l.add(new JScrollPane(topTree), GridBagManager.FILLALL);
      treeScroll.setMinimumSize(new Dimension(150, 150));
    l.pop();
    
    // Options panel.
    l.pushFill("Options");
      l.add(mExportOptionsPnl);
      
      // Special handling for the Export Leaf Definitions LEF checkbox,
      // which can affect if nodes in the tree can be selected.
      mExportOptionsPnl.mExportLeafDefsLef.addActionListener(new ActionListener() {
        // The repaint is needed because DeviceNode.getSelected and the renderer ask omitLefLeaf,
        // whose answer flips with this checkbox; node states are not cached, so repainting alone
        // refreshes them.
        public void actionPerformed(ActionEvent e) {
          topTree.repaint();
        }
      });
      
      l.addFillY();
      l.addFillX();
    l.pop();

    l.newline();
    
    // Buttons.
    l.pushFillXRemainX();
      l.addFillX();
      JButton btnOk = (JButton)l.add(new JButton("OK"));
      // mOkHandler is a field initializer, and Java runs those after super(...) and before the
      // rest of this constructor, so it is already set here although declared further down.
      btnOk.addActionListener(mOkHandler);
      JButton btnCancel = (JButton)l.add(new JButton("Cancel"));
      UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
    l.pop();
    
    pack();
    setMinimumSize(getMinimumSize());
    UIUtil.center(this);
  }
  
  /**
   * Runs in a fixed order: validate the file and confirm overwrite, save options, create _ve, send
   * option setters, add each stop template by key string, write mExportPath, then unset _ve
   * whether or not the write worked. The dialog closes only when the write result equals
   * Boolean.TRUE; any other result, null included, leaves it open for another try.
   */
  protected ActionListener mOkHandler = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // Test the filename.
      try {
        // A validation failure arrives as this exception; the handler then returns without saving
        // settings or touching _ve, so the dialog stays open.
        AFieldValidator.validateFileWritable(mFileChooser.getTextField());
      } catch (AFieldValidator.AFieldValidationException e1) {
        return;
      }
      // If the user declines to overwrite, the export is abandoned the same way, before any
      // setting is saved.
      if (!mFileChooser.getApproveOverwriteCurrent())
        return;

      // Save the options.
      mExportOptionsPnl.saveSettings();
      
      // Initialize the export object.
      Cp.exec("unset(\"_ve\")");
      // The unset just before drops any existing _ve, so this new VerilogExport, built on the
      // current database and the chosen file, is the one every later command talks to.
      Cp.exec("_ve = new com.velvevik.orbit.export.VerilogExport(curDb(), %s)", Cp.getFileAsArgument(mFileChooser.getPath()));
      
      // Options.
      if (!mExportOptionsPnl.exportLeafDefs()) {
        // No leaf definitions are to be specified at all.
        Cp.exec("_ve.setExportLeafDefs(false)");
      } else {
        // Selective filtering of the leafs to write.
        if (!mExportOptionsPnl.exportLeafDefsSynth())
          Cp.exec("_ve.setExportLeafDefsSynth(false)");
        
        // Only unchecked sub-options produce a call; checked ones send nothing. Both are consulted
        // only when leaf definitions are exported at all, matching the panel, which disables and
        // clears them otherwise.
        if (!mExportOptionsPnl.exportLeafDefsLef())
          Cp.exec("_ve.setExportLefDefinedLeafs(false)");
      }
      
      // Instances of leaves without an exported definition use pin names
      // for their ports.
      if (mExportOptionsPnl.exportPinNamesForUndefinedLefLeafInstances())
        Cp.exec("_ve.setUnexportedLeafModuleInstancesUsePinNames(true)");
      
      // DEF-output names
      if (mExportOptionsPnl.exportDefOutNames())
        Cp.exec("_ve.setUseDefOutNames(true)");
      
      if (mExportOptionsPnl.exportUseNetUnusedForUnconnected())
        Cp.exec("_ve.setUseNetUnusedForUnconnectedPorts(true)");
      // Omit-signals is sent only together with physical pin names, the same pairing the panel
      // reflects by disabling mLeavesOmitSignals while pin names are off.
      if (mExportOptionsPnl.exportUsePhysPinNames()) {
        Cp.exec("_ve.setUsePhysPinNamesForPorts(true)");
        if (mExportOptionsPnl.exportLeavesOmitSignalInfo())
          Cp.exec("_ve.setLeafsOmitSignalInfo(true)");
      }
      
      // NetsMappedUp is the combo's initial choice and is never sent; any other value is passed by
      // its enum name, spliced into a fully qualified reference to VerilogExport.ExportAsPorts.
      if (mExportOptionsPnl.getExportAsPortsTop() != VerilogExport.ExportAsPorts.NetsMappedUp)
        Cp.exec("_ve.setExportAsPortsTop(com.velvevik.orbit.export.VerilogExport.ExportAsPorts.%s)", mExportOptionsPnl.getExportAsPortsTop().name());
      // The same rule applies for descendant devices, read from the second combo box.
      if (mExportOptionsPnl.getExportAsPorts() != VerilogExport.ExportAsPorts.NetsMappedUp)
        Cp.exec("_ve.setExportAsPorts(com.velvevik.orbit.export.VerilogExport.ExportAsPorts.%s)", mExportOptionsPnl.getExportAsPorts().name());
      
      // Stop Templates.
      for (DeviceTemplate stopDevT : mStopDevTs)
        Cp.exec("_ve.addStopTemplate(\"%s\")", stopDevT.getKeyStr());
        
      // Write.
      Object res = Cp.exec("_ve.write(\"%s\")", mExportPath.toString());
        
      // Destroy the export object.
      Cp.exec("unset(\"_ve\")");
      
      // Close on success.
      if (Boolean.TRUE.equals(res))
        UIUtil.closeWindow(ExportVerilogUI2.this);
    }
  };
  
  /**
   * Checkbox tree of the root template's Devices. Nodes hold no checked state: each paint asks
   * Node.getSelected, which reads mStopDevTs and the LEF option. Toggling a node edits mStopDevTs
   * and then repaints the whole tree, since one template can appear on many rows.
   */
  protected class Tree extends JTree {
    protected DeviceTemplate mRootDevT;
    public Tree(DeviceTemplate rootDevT) {
      mRootDevT = rootDevT;
      setShowsRootHandles(true);
      setLargeModel(true);
      setModel(new Model());
      setCellRenderer(new Renderer());
      // A JTree shows the tool tips its renderer sets only after it is registered with
      // ToolTipManager.
      ToolTipManager.sharedInstance().registerComponent(this);
    }
    
    protected class Model extends DefaultTreeModel {
      public Model() {
        // The root node's constructor recursively builds the whole hierarchy, so every Device
        // under the root becomes a node when the dialog is created, not when a row is expanded.
        super(new RootDeviceTemplateNode(mRootDevT));
      }
    }
    
    protected void processMouseEvent(MouseEvent e) {
      TreePath path = getPathForLocation(e.getX(), e.getY());
      if (path != null) {
        Rectangle pb = getPathBounds(path);
        // The click point is made relative to the row's bounds; because the renderer's checkbox
        // sits at the left edge of each row, testing that point against the checkbox's own size
        // tells whether the click landed on the box.
        Point rendererPoint = new Point(e.getX() - pb.x, e.getY() - pb.y);
        
        // Clicks on the renderer's checkbox toggle the node's selection.
        Renderer cr = (Renderer)getCellRenderer();

        if (cr.mCheckBox.contains(rendererPoint)) {
          // When the checkbox handler consumes the event, JTree never sees it, so a click on a box
          // neither selects nor expands the row.
          if (processCheckboxMouseEvent(path, e))
            return;
        }
      }
      
      // Events not taken by a checkbox reach JTree's normal handling first and may then open the
      // popup. isPopupTrigger is true on press on some platforms and on release on others, so
      // checking it for every event covers both.
      super.processMouseEvent(e);

      // Popup menu for selection.
      if (e.isPopupTrigger()) {
        TreePath p = getPathForLocation(e.getX(), e.getY());
        Node n = (p == null) ? null : (Node)p.getLastPathComponent();

        // The menu always holds the two bulk actions; a null entry in this list would become a
        // separator.
        List<JMenuItem> menuItems = new LinkedList<JMenuItem>();
        menuItems.add(new JMenuItem(mSelectAll));
        menuItems.add(new JMenuItem(mDeselectAll));
        
        if (menuItems.size() > 0) {
          JPopupMenu m = new JPopupMenu();
          for (JMenuItem mi : menuItems) {
            if (mi == null)
              m.addSeparator();
            else {
              m.add(mi);
              UIUtil.setUniqueMnemonic(m, mi);
            }
          }
          m.show(this, e.getX(), e.getY());
        }
      }
    }
    
    /**
     * Handles a mouse event over a node's checkbox.
     * @return true if the event was consumed.
     */
    protected boolean processCheckboxMouseEvent(TreePath path, MouseEvent me) {
      int meId = me.getID();
      int meButton = me.getButton();
      int clicks = me.getClickCount();
      if (meId == MouseEvent.MOUSE_CLICKED && meButton == MouseEvent.BUTTON1) {
        Node node = (Node)path.getLastPathComponent();
        // Only a click count of 1 toggles. A fast double click delivers two MOUSE_CLICKED events
        // with counts 1 and 2, so the box flips once, and the second event is still consumed.
        if (clicks == 1)
          node.toggleSelected();
        invalidate();
        return true;
      }
      // The press is swallowed too, so JTree does not select the row under the box; other event
      // types and buttons return false and go on to JTree.
      if (meId == MouseEvent.MOUSE_PRESSED && meButton == MouseEvent.BUTTON1)
        return true;
      return false;
    }
    
    /**
     * Base for every row. getSelected is three-state: TRUE means exported, FALSE means excluded,
     * and null means disabled, which the renderer shows by greying the row and hiding its
     * checkbox.
     */
    protected abstract class Node extends DefaultMutableTreeNode {
      abstract public String getNodeName();
      abstract public String getToolTip();
      abstract public Icon getNodeIcon();
      abstract public int getDeviceCount();
      abstract public Boolean getSelected();
      abstract public void toggleSelected();
      
      public boolean isLeaf() {
        return (getChildCount() == 0);
      }
      
      public String getText() {
        int devCount = getDeviceCount();
        // The count suffix appears only when nonzero. For example, name alu with 3 child Devices
        // reads alu (3), and a Device with none shows only its name.
        String countDesc = (devCount == 0) ? "" : String.format(" (%d)", devCount);
        return String.format("%s%s", getNodeName(), countDesc);
      }
      
      public Icon getIcon() {
        return getNodeIcon();
      }
      
      public String toString() {
        return getText();
      }
    }
    
    /**
     * Tree root for the template being exported. It is always TRUE and cannot be toggled, so rows
     * become disabled only through stop templates on DeviceNodes, never through the root.
     */
    protected class RootDeviceTemplateNode extends Node {
      DeviceTemplate mDevT;
      int mDeviceCount;
      
      public RootDeviceTemplateNode(DeviceTemplate devT) {
        mDevT = devT;
        // Counts every direct child Device of the template, grouped ones included.
        mDeviceCount = populateChildDeviceNodes(this, devT);
      }
      
      public DeviceTemplate getDeviceTemplate() {
        return mDevT;
      }
      
      public String getNodeName() {
        return mDevT.getName();
      }
      
      public String getToolTip() {
        return null;
      }
      
      public Icon getNodeIcon() {
        return DbExplorerPanel.getIconForTemplate(mDevT);
      }
      
      public int getDeviceCount() {
        return mDeviceCount;
      }
      
      public Boolean getSelected() {
        return true;
      }

      public void toggleSelected() {
      }
    }
    
    /**
     * Row that gathers the child Devices of one grouped type. Its check state is derived from its
     * children, and toggling it stops or unstops every child's template together.
     */
    protected class DeviceTypeGroupNode extends Node {
      DeviceTemplate mOwnerDevT;
      DeviceTemplate.Type mGroupType;
      
      public DeviceTypeGroupNode(DeviceTemplate devT, DeviceTemplate.Type groupType) {
        mOwnerDevT = devT;
        mGroupType = groupType;
      }
      
      /**
       * The cast holds because populateChildDeviceNodes only puts DeviceNodes into group nodes.
       * With no children the loop is skipped and the result is true.
       */
      public boolean allChildrenAreOmittedLefLeaves() {
        for (int i = 0; i < getChildCount(); ++i)
          if (!mExportOptionsPnl.omitLefLeaf(((DeviceNode)getChildAt(i)).getDevice().getTemplate()))
            return false;
        return true;
      }
      
      public String getNodeName() {
        // The type's enum name plus s, so the row reads like a plural heading.
        return mGroupType.name() + "s";
      }
      
      public String getToolTip() {
        return null;
      }
      
      public Icon getNodeIcon() {
        return DbExplorerPanel.getIconForTemplateType(mGroupType);
      }
      
      public int getDeviceCount() {
        return getChildCount();
      }

      /**
       * Disabled (null) when the owning row is not TRUE; otherwise FALSE if any child is unchecked
       * or disabled, else TRUE. Example: children TRUE and FALSE give FALSE, so clicking the group
       * then selects both.
       */
      public Boolean getSelected() {
        Boolean parentSel = ((Node)getParent()).getSelected();
        if (parentSel == null || !parentSel)
          return null;
        for (int i = 0; i < getChildCount(); ++i) {
          Boolean childSel = ((Node)getChildAt(i)).getSelected();
          if (childSel == null || !childSel)
            return false;
        }
        
        return true;
      }

      public void toggleSelected() {
        // Toggle the children.
        Boolean selected = getSelected();
        if (selected == null) // Node is disabled, can't toggle.
          return;
        boolean newSelected = !selected;
        
        // Every child template moves the same way: checking the group removes each one from
        // mStopDevTs and unchecking adds each one, including LEF-omitted leaves whose rows stay
        // FALSE either way.
        for (int i = 0; i < getChildCount(); ++i) {
          DeviceNode devNode = (DeviceNode)getChildAt(i);

          DeviceTemplate childDevT = devNode.getDevice().getTemplate();
          
          if (newSelected)
            mStopDevTs.remove(childDevT);
          else
            mStopDevTs.add(childDevT);
        }
        
        // Repaint the whole tree.
        repaint();
      }
    }
    
    /**
     * Row for one Device. The number shown is the count of Devices directly under its template,
     * and its child rows are built recursively in the constructor.
     */
    protected class DeviceNode extends Node {
      Device mDev;
      int mDeviceCount;
      
      public DeviceNode(Device dev) {
        mDev = dev;
        mDeviceCount = populateChildDeviceNodes(this, dev.getTemplate());
      }
      
      public Device getDevice() {
        return mDev;
      }
      
      public String getNodeName() {
        return mDev.getName();
      }
      
      public String getToolTip() {
        return null;
      }
      
      public Icon getNodeIcon() {
        return DbExplorerPanel.getIconForDevice(mDev);
      }
      
      public int getDeviceCount() {
        return mDeviceCount;
      }
      
      public Boolean getSelected() {
        DeviceTemplate devT = mDev.getTemplate();
        // Checked in this order: a stopped ancestor Device disables the row (null), an omitted LEF
        // leaf is FALSE, a stopped own template is FALSE, and anything else is TRUE. Because stops
        // are keyed by template, every Device sharing a template changes state together.
        if (isDescendantOfStopTemplate(this))
          return null; 
        if (mExportOptionsPnl.omitLefLeaf(devT))
          return false;
        if (isStopTemplate(devT))
          return false;
        return true;
      }

      public void toggleSelected() {
        // stop is true when the row is not currently TRUE. Trace: a TRUE row gives stop false, so
        // setStopTemplate(t, true) adds the template; a FALSE row gives stop true and removes it.
        boolean stop = (getSelected() == null || !getSelected());
        setStopTemplate(mDev.getTemplate(), !stop);
        repaint();
      }
    }

    /**
     * One Renderer instance draws every row, so each call sets the checkbox's visibility, enabled
     * state and value afresh; otherwise the previous row's state would leak into the next.
     */
    protected class Renderer extends JPanel implements TreeCellRenderer {
      protected DefaultTreeCellRenderer mDelegate = new DefaultTreeCellRenderer();
      protected JCheckBox mCheckBox = new JCheckBox();
      
      public Renderer() {
        setLayout(new BorderLayout());
        setOpaque(false);
        setBackground(new Color(0, 0, 0, 0));

        add(mCheckBox, BorderLayout.WEST);
        mCheckBox.setOpaque(false);
        mCheckBox.setBackground(new Color(0, 0, 0, 0));
        
        add(mDelegate, BorderLayout.CENTER);
      }
      
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The delegate is configured first for the tree's usual colours and selection highlight,
        // then its text and icon are overwritten with the Node's own.
        mDelegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        Node n = (Node)value;
        mDelegate.setText(n.getText());
        mDelegate.setIcon(n.getIcon());

        Boolean isSel = n.getSelected();
        if (isSel == null) {
          // Disabled node, can't be selected.
          UIUtil.setEnabled(this, false);
          mCheckBox.setVisible(false);
        } else {
          UIUtil.setEnabled(this, true);
          // Even when enabled, the box is hidden for the root, for a LEF leaf that omitLefLeaf
          // excludes, and for a group made only of such leaves, since clicking none of these could
          // change what is shown.
          if (n instanceof RootDeviceTemplateNode) {
            // Can't remove the root node.
            mCheckBox.setVisible(false);
          } else if (n instanceof DeviceNode && mExportOptionsPnl.omitLefLeaf(((DeviceNode)n).getDevice().getTemplate())) {
            // Lef leaf that's not to be exported.
            mCheckBox.setVisible(false);
          } else if (n instanceof DeviceTypeGroupNode && ((DeviceTypeGroupNode)n).allChildrenAreOmittedLefLeaves()) {
            // Group node with all child elements that are not to be exported.
            mCheckBox.setVisible(false);
          } else {
            mCheckBox.setVisible(true);
          }
          // isSel is non-null on this branch, so unboxing it cannot throw.
          mCheckBox.setSelected(isSel);
        }
        setToolTipText(n.getToolTip());
        invalidate();
        return this;
      }
    }

    /**
     * Populates a parent node with child device nodes, grouping Devices of
     * the grouped template types under type group nodes.
     * @param parentNode the node to receive the child nodes.
     * @param devT the DeviceTemplate whose Devices are to be created as
     *   child nodes.
     * @return the number of child Devices of devT.
     */
    protected int populateChildDeviceNodes(Node parentNode, DeviceTemplate devT) {
      int totalChildren = 0;
      HashMap<DeviceTemplate.Type, DeviceTypeGroupNode> groupNodes = new HashMap<DeviceTemplate.Type, DeviceTypeGroupNode>();
      // Worked example: children A and C of grouped type T and B of an ungrouped type, in sorted
      // order A, B, C, give the parent a group node Ts holding A and C, then the row B, and the
      // method returns 3. Each new group is inserted at index 0, so groups come before direct
      // rows, with a later group ahead of an earlier one.
      for (Device d : AUtil.sort(devT.getChildren())) {
        ++totalChildren;
        // The DeviceNode constructor populates its own children, so this recursion descends the
        // whole template hierarchy.
        DeviceNode devNode = new DeviceNode(d);
        DeviceTemplate.Type type = d.getTemplate().getType();
        if (DeviceTypeGroups.contains(type)) {
          DeviceTypeGroupNode grpNode = groupNodes.get(type);
            if (grpNode == null) {
              grpNode = new DeviceTypeGroupNode(devT, type);
              groupNodes.put(type, grpNode);
              parentNode.insert(grpNode, 0);
              grpNode.add(devNode);
            }
          grpNode.add(devNode);
        } else {
          parentNode.add(devNode);
        }
      }
      return totalChildren;
    }
    
    protected boolean isOrDescendantOfStopTemplate(DeviceNode dn) {
      return (isStopTemplate(dn.getDevice().getTemplate()) || isDescendantOfStopTemplate(dn));
    }
    
    protected boolean isStopTemplate(DeviceTemplate devT) {
      return mStopDevTs.contains(devT);
    }
    
    protected boolean isDescendantOfStopTemplate(DeviceNode dn) {
      TreeNode parentNode = dn.getParent();
      // Walks up past group nodes to the nearest DeviceNode ancestor and recurses from there;
      // reaching the root, which is not a DeviceNode, ends the walk with false. Example: in root >
      // X > Ts > Y, Y's check skips Ts and tests X's template, then X's own ancestors.
      while (parentNode != null && !(parentNode instanceof DeviceNode))
        parentNode = parentNode.getParent();
      if (parentNode == null)
        return false;
      DeviceNode parentDeviceNode = (DeviceNode)parentNode;
      if (isStopTemplate(parentDeviceNode.getDevice().getTemplate()))
        return true;
      return isDescendantOfStopTemplate(parentDeviceNode);
    }
    
    protected Action mSelectAll = new AbstractAction("Select All Descendants") {
      // Clearing the stop set checks every row except LEF leaves that omitLefLeaf excludes, which
      // stay FALSE.
      public void actionPerformed(final ActionEvent e) {
        mStopDevTs.clear();
        repaint();
      }
    };
    
    protected Action mDeselectAll = new AbstractAction("Deselect All Descendants") {
      // Stops each direct child template of the root, so every first-level Device row is unchecked
      // and every deeper row becomes disabled as a descendant of a stop template.
      public void actionPerformed(final ActionEvent e) {
        mStopDevTs.clear();
        for (Device d : mRootDevT.getChildren())
          mStopDevTs.add(d.getTemplate());
        repaint();
      }
    };
    
    protected void setStopTemplate(DeviceTemplate t, boolean stop) {
      // Adding a template already in the set or removing one not in it leaves mStopDevTs
      // unchanged, since HashSet ignores both.
      if (stop)
        mStopDevTs.add(t);
      else
        mStopDevTs.remove(t);
    }
  }
  
  /**
   * Templates the user excluded in the tree; the OK handler sends each one to _ve.addStopTemplate.
   * Like every field initializer it runs before the constructor body, so the tree can read it from
   * its first paint.
   */
  protected HashSet<DeviceTemplate> mStopDevTs = new HashSet<DeviceTemplate>();
  
  /**
   * Static nested, so it holds no reference to the dialog; the dialog reads its state through the
   * accessor methods and calls loadSettings and saveSettings.
   */
  protected static class ExportOptionsPanel extends JPanel {
    protected JCheckBox mUseDefOutNames;
    protected JCheckBox mExportLeafDefs;
    protected JCheckBox mExportLeafDefsLef;
    protected JCheckBox mExportLeafDefsSynth;
    protected JCheckBox mUsePinNamesInUndefinedLefLeafInstantiations;
    protected JCheckBox mUseNetUnusedForUnconnected;
    protected JComboBox<VerilogExport.ExportAsPorts> mCboExportAsPortsTop;
    protected JComboBox<VerilogExport.ExportAsPorts> mCboExportAsPorts;
    protected JCheckBox mUsePhysPinNames;
    protected JCheckBox mLeavesOmitSignals;
    
    public ExportOptionsPanel() {
      // mUpdatesListener and mEportAsPortsCellRender are field initializers, so both exist before
      // this body attaches them. Only the three leaf-definition boxes and the pin-names box notify
      // mUpdatesListener, since those are the controls its rules read.
      final GridBagManager l = new GridBagManager(this);

      mUseDefOutNames =
        (JCheckBox)l.add(
            new JCheckBox("Use DEF-output names"),
            GridBagManager.LEFT.noInsets());
      mUseDefOutNames.setToolTipText(
          "<html>If selected, DEF-output names will be used for " +
          "Verilog module instantiations instead of the Device name in the Design."
          );
      mUseDefOutNames.setSelected(false);
      
      l.newline();
      mExportLeafDefs =
        (JCheckBox)l.add(
            new JCheckBox("Export leaf definitions"),
            GridBagManager.LEFT.noInsets());
      mExportLeafDefs.setToolTipText(
          "<html>If deselected, no Verilog module definitions are output for " +
          "DeviceTemplates that have no child Devices.");
      mExportLeafDefs.setSelected(true);
      mExportLeafDefs.addActionListener(mUpdatesListener);
      
      l.newline();
      mExportLeafDefsSynth =
        (JCheckBox)l.add(
            new JCheckBox("Export synthesized leaf definitions"),
            GridBagManager.LEFT.noInsets().indent());
      mExportLeafDefsSynth.setToolTipText(
          "<html>If deselected, no Verilog module definitions are output for " +
          "DeviceTemplates that have no children and are marked as " +
          "'synthesized' (i.e., the DeviceTemplate was created in OrbitIO)."
          );
      mExportLeafDefsSynth.setSelected(true);
      mExportLeafDefsSynth.addActionListener(mUpdatesListener);
      
      l.newline();
      mExportLeafDefsLef =
        (JCheckBox)l.add(
            new JCheckBox("Export LEF-defined leaf definitions"),
            GridBagManager.LEFT.noInsets().indent());
      mExportLeafDefsLef.setToolTipText(
          "<html>If deselected, no Verilog module definitions are output for " +
          "DeviceTemplates that have no children and were imported from a LEF file."
          );
      mExportLeafDefsLef.setSelected(true);
      mExportLeafDefsLef.addActionListener(mUpdatesListener);
      
      l.newline();
      mUsePinNamesInUndefinedLefLeafInstantiations =
        (JCheckBox)l.add(
            new JCheckBox("External leaf instances use pin names for ports"),
            GridBagManager.LEFT.noInsets());
      mUsePinNamesInUndefinedLefLeafInstantiations.setToolTipText(
          "<html>If selected, module instantiations for leaf nodes where " +
          "no Verilog module definition is being output will use the pin " +
          "name for the Verilog port name."
          );
      mUsePinNamesInUndefinedLefLeafInstantiations.setSelected(true);
      
      l.newline();
      mUseNetUnusedForUnconnected =
        (JCheckBox)l.add(
            new JCheckBox("Use \"NetUnused\" for unconnected ports"),
            GridBagManager.LEFT.noInsets());
      mUseNetUnusedForUnconnected.setToolTipText(
          "<html>If selected, instead of ommitting the parameter value " +
          "altogether for an unconnected port, the value \"NetUnused\" is output."
          );

      l.newline();
      // Both combo boxes start at NetsMappedUp, the value for which the OK handler sends no setter
      // call.
      mCboExportAsPortsTop = new JComboBox<VerilogExport.ExportAsPorts>(VerilogExport.ExportAsPorts.values());
      mCboExportAsPortsTop.setSelectedItem(VerilogExport.ExportAsPorts.NetsMappedUp);
      mCboExportAsPortsTop.setRenderer(mEportAsPortsCellRender);
      String tt = "Set which nets should be exported as Verilog ports for the topmost device.";
      JLabel lbl = l.add("Export as ports for top device:");
      l.newline();
      l.add(mCboExportAsPortsTop, GridBagManager.LEFT.insetTop(0).indent());
      lbl.setLabelFor(mCboExportAsPortsTop);
      lbl.setToolTipText(tt);
      mCboExportAsPortsTop.setToolTipText(tt);

      l.newline();
      mCboExportAsPorts = new JComboBox<VerilogExport.ExportAsPorts>(VerilogExport.ExportAsPorts.values());
      mCboExportAsPorts.setSelectedItem(VerilogExport.ExportAsPorts.NetsMappedUp);
      mCboExportAsPorts.setToolTipText(tt);
      mCboExportAsPorts.setRenderer(mEportAsPortsCellRender);
      tt = "Set which nets should be exported as Verilog ports for all descendant devices.";
      lbl = l.add("Export as ports for descendants:");
      l.newline();
      l.add(mCboExportAsPorts, GridBagManager.LEFT.insetTop(0).indent());
      lbl.setLabelFor(mCboExportAsPorts);
      lbl.setToolTipText(tt);
      mCboExportAsPorts.setToolTipText(tt);
      
      l.newline();
      mUsePhysPinNames = 
        (JCheckBox)l.add(
            new JCheckBox("Use pin names for all ports"),
            GridBagManager.LEFT.noInsets());
      mUsePhysPinNames.setToolTipText(
          "<html>When selected, Verilog ports are named using Orbit pin names " +
          "instead of Orbit Net names. Verilog 'tran' statements are used to " +
          "connect the Nets to the pins.");
      mUsePhysPinNames.addActionListener(mUpdatesListener);

      l.newline();
      mLeavesOmitSignals =
        (JCheckBox)l.add(
            new JCheckBox("Leaf nodes omit signal information"),
            GridBagManager.LEFT.noInsets().indent());
      mLeavesOmitSignals.setToolTipText(
          "<html>When selected, leaf nodes will not have wires defined for Nets nor have " +
          "the Nets connected to the pins via 'tran' statements.");

      l.addFillY();
      
      // Running the rules once makes the enabled states match the constructor defaults; the event
      // argument is ignored, and loadSettings runs the rules again after restoring saved values.
      mUpdatesListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "init"));
      setMinimumSize(getPreferredSize());
    }
    
    public boolean exportDefOutNames() {
      return mUseDefOutNames.isSelected();
    }
    public boolean exportLeafDefs() {
      return mExportLeafDefs.isSelected();
    }
    public boolean exportLeafDefsLef() {
      return mExportLeafDefsLef.isSelected();
    }
    public boolean exportLeafDefsSynth() {
      return mExportLeafDefsSynth.isSelected();
    }
    public boolean exportPinNamesForUndefinedLefLeafInstances() {
      return mUsePinNamesInUndefinedLefLeafInstantiations.isSelected();
    }
    public boolean exportUseNetUnusedForUnconnected() {
      return mUseNetUnusedForUnconnected.isSelected();
    }
    public boolean exportUsePhysPinNames() {
      return mUsePhysPinNames.isSelected();
    }
    public boolean exportLeavesOmitSignalInfo() {
      return mLeavesOmitSignals.isSelected();
    }

    public VerilogExport.ExportAsPorts getExportAsPortsTop() {
      return (VerilogExport.ExportAsPorts)mCboExportAsPortsTop.getSelectedItem();
    }
    public VerilogExport.ExportAsPorts getExportAsPorts() {
      return (VerilogExport.ExportAsPorts)mCboExportAsPorts.getSelectedItem();
    }
    
    public boolean omitLefLeaf(DeviceTemplate devT) {
      // True only when LEF leaf definitions are switched off and VerilogExport.isLefLeaf accepts
      // the template; the tree uses this to pin such rows at FALSE and hide their boxes.
      return !exportLeafDefsLef() && VerilogExport.isLefLeaf(devT);
    }
    
    /**
     * Settings section and keys under which each control's value persists between runs. A renamed
     * key is read back as missing, so its control falls back to the constructor default.
     */
    public final static String SETTING_SECTION = "ExportVerilogUI";
    public final static String SETTING_UseDefOutNames = "UseDefOutNames";
    public final static String SETTING_ExportLeafDefs = "ExportLeafDefs";
    public final static String SETTING_ExportLeafDefsLef = "ExportLeafDefsLef";
    public final static String SETTING_ExportLeafDefsSynth = "ExportLeafDefsSynth";
    public final static String SETTING_LeafInstsUsePinNames = "LeafInstsUsePinNames";
    public final static String SETTING_UseNetUnusedForUnconnectedPorts = "UseNetUnusedForUnconnectedPorts";
    public final static String SETTING_UsePhysPinNames = "UsePhysicalPinNamesForPorts";
    public final static String SETTING_LeavesOmitSignalInfo = "LeavesOmitSignalInfo";
    public final static String SETTING_ExportAsTopPorts = "ExportAsTopPorts";
    public final static String SETTING_ExportAsPorts = "ExportAsPorts";
    
    public void saveSettings() {
      // Stores the eight booleans and both combo values, then save() persists the section.
      Settings settings = Settings.getSettings(SETTING_SECTION);
      settings.putSetting(SETTING_UseDefOutNames, exportDefOutNames());
      settings.putSetting(SETTING_ExportLeafDefs, exportLeafDefs());
      settings.putSetting(SETTING_ExportLeafDefsLef, exportLeafDefsLef());
      settings.putSetting(SETTING_ExportLeafDefsSynth, exportLeafDefsSynth());
      settings.putSetting(SETTING_LeafInstsUsePinNames, exportPinNamesForUndefinedLefLeafInstances());
      settings.putSetting(SETTING_UseNetUnusedForUnconnectedPorts, exportUseNetUnusedForUnconnected());
      settings.putSetting(SETTING_UsePhysPinNames, exportUsePhysPinNames());
      settings.putSetting(SETTING_LeavesOmitSignalInfo, exportLeavesOmitSignalInfo());
      settings.putSetting(SETTING_ExportAsTopPorts, getExportAsPortsTop());
      settings.putSetting(SETTING_ExportAsPorts, getExportAsPorts());
      settings.save();
    }
    public void loadSettings() {
      Settings settings = Settings.getSettings(SETTING_SECTION);
      // Each lookup passes the control's current value as the default, so a missing key leaves the
      // constructor default in place; stored values are cast back to Boolean.
      mUseDefOutNames.setSelected((Boolean) settings.getSetting(SETTING_UseDefOutNames, mUseDefOutNames.isSelected()));
      mExportLeafDefs.setSelected((Boolean)settings.getSetting(SETTING_ExportLeafDefs, mExportLeafDefs.isSelected()));
      mExportLeafDefsLef.setSelected((Boolean)settings.getSetting(SETTING_ExportLeafDefsLef, mExportLeafDefsLef.isSelected()));
      mExportLeafDefsSynth.setSelected((Boolean)settings.getSetting(SETTING_ExportLeafDefsSynth, mExportLeafDefsSynth.isSelected()));
      mUsePinNamesInUndefinedLefLeafInstantiations.setSelected((Boolean)settings.getSetting(SETTING_LeafInstsUsePinNames, mUsePinNamesInUndefinedLefLeafInstantiations.isSelected()));
      mUseNetUnusedForUnconnected.setSelected((Boolean)settings.getSetting(SETTING_UseNetUnusedForUnconnectedPorts, mUseNetUnusedForUnconnected.isSelected()));
      mUsePhysPinNames.setSelected((Boolean)settings.getSetting(SETTING_UsePhysPinNames, mUsePhysPinNames.isSelected()));
      mLeavesOmitSignals.setSelected((Boolean)settings.getSetting(SETTING_LeavesOmitSignalInfo, mLeavesOmitSignals.isSelected()));
      // Combo values come back as the stored objects and are handed to setSelectedItem.
      mCboExportAsPortsTop.setSelectedItem(settings.getSetting(SETTING_ExportAsTopPorts, (VerilogExport.ExportAsPorts)mCboExportAsPortsTop.getSelectedItem()));
      mCboExportAsPorts.setSelectedItem(settings.getSetting(SETTING_ExportAsPorts, (VerilogExport.ExportAsPorts)mCboExportAsPorts.getSelectedItem()));
      // Re-applies the rules after restoring, so a saved combination is brought back into line;
      // for example, a stored LEF option of true is cleared if leaf definitions were stored as
      // off.
      mUpdatesListener.actionPerformed(null);
    }

    // Updates the UI state to reflect some of the state changes that are
    // performed as checkbox selection changes.
    protected ActionListener mUpdatesListener = new ActionListener() {
      // inUpdate blocks re-entry if any change made inside updateControls calls back into this
      // listener; the finally block resets it even if an update throws.
      boolean inUpdate = false;
      public void actionPerformed(ActionEvent e) {
        if (inUpdate)
          return;
        inUpdate = true;
        try {
          updateControls();
        } finally {
          inUpdate = false;
        }
      }
      
      void updateControls() {
        // With leaf definitions off, the synthesized and LEF sub-options are disabled and cleared.
        // With all three on, the pin-names option for undefined leaf instances is disabled and
        // cleared. Example: leaf definitions on, synthesized on, LEF off gives exportLeafDefsAll
        // false, so that option stays editable.
        boolean exportLeafDefs = mExportLeafDefs.isSelected();
        mExportLeafDefsSynth.setEnabled(exportLeafDefs);
        if (!exportLeafDefs)
          mExportLeafDefsSynth.setSelected(false);
        mExportLeafDefsLef.setEnabled(exportLeafDefs);
        if (!exportLeafDefs)
          mExportLeafDefsLef.setSelected(false);
        
        boolean exportLeafDefsAll =
          exportLeafDefs &&
          mExportLeafDefsSynth.isSelected() &&
          mExportLeafDefsLef.isSelected();
        mUsePinNamesInUndefinedLefLeafInstantiations.setEnabled(!exportLeafDefsAll);
        if (exportLeafDefsAll)
          mUsePinNamesInUndefinedLefLeafInstantiations.setSelected(false);
        
        // Omit-signals is editable only while physical pin names are on; disabling it does not
        // clear it, and the OK handler ignores it unless pin names are on.
        boolean exportOnlyPinNames = mUsePhysPinNames.isSelected();
        mLeavesOmitSignals.setEnabled(exportOnlyPinNames);
      }
    };
    
    /**
     * Shows each ExportAsPorts value by its getLabel text instead of its enum name; the combo
     * still holds the enum values themselves.
     */
    protected ListCellRenderer<Object> mEportAsPortsCellRender = new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setText(((VerilogExport.ExportAsPorts)value).getLabel());
        return this;
      }
    };

  }
}

/*
 * Presents a dialog for walking through the differences a DTDiffMerge found between an original
 * and an updated design, and for merging or acknowledging them one at a time, as a selection, or
 * all at once. A tree on the left groups the diffs. Selecting a tree node builds a fresh DiffTable
 * over that node's diffs, and selecting exactly one table row renders its description and action
 * links in an HTML pane below. Accepting a Mergeable diff runs its merge inside a database
 * transaction and queues touched pins and ports so two contact sync engines can run when the
 * window closes; completed diffs are then pruned from both table and tree. Exclude filters are
 * shared by every tree node, and each node recomputes its filtered list lazily when the filter
 * set's modification stamp moves past the one it cached. Next navigation steps down the table
 * first, then searches the tree depth-first after the selected node, and can wrap to the start.
 */
package com.velvevik.orbit.diff_merge.ui;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.velvevik.acl.AColor;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbCompare;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AButton;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AComponentTitledBorder;
import com.velvevik.acl.ui.ADecoratedIcon;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ATwoIcon;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.contact_sync.ContactNetSyncEngine;
import com.velvevik.orbit.automation.contact_sync.ContactObjectSyncEngine;
import com.velvevik.orbit.diff_merge.Compare;
import com.velvevik.orbit.diff_merge.CompareDevice;
import com.velvevik.orbit.diff_merge.CompareDeviceTemplate;
import com.velvevik.orbit.diff_merge.ComparePinTemplate;
import com.velvevik.orbit.diff_merge.DTDiffMerge;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The dialog is constructed on the merger's original database, but getDb is overridden to reach
 * the database through the original template. The transactions opened by the accept actions and
 * the close handler use that database, while some helpers use mDb directly.
 */
public class InteractiveMergeUI extends DbDialog {
   protected static final String CURDIFF_TITLE = "Current Difference";
   private static final Icon ICON_NEXT = OrbitIcons.DOWN;
   private static final Icon ICON_ACCEPT = OrbitIcons.CHECK;

   /**
    * A fully transparent 16x16 icon that also serves as a sentinel: the device and template nodes
    * compare child status icons against it by identity to decide whether anything below them
    * changed.
    */
   public static final Icon ICON_BASE
      = new AColorIcon(16, 16, AColor.withAlpha(Color.WHITE, 0), null);
   public static final Icon ICON_BELOW = OrbitIcons.ICON_BELOW;
   /**
    * An invisible 9x9 decorator, used for diff types other than add, modify and delete, and as the
    * fallback when a node reports no status icon.
    */
   public static final Icon DECOR_NORMAL
      = new AColorIcon(9, 9,  AColor.withAlpha(Color.GRAY, 0), null);
   public static final Icon DECOR_ADDED = OrbitIcons.DECOR_ADDED;
   public static final Icon DECOR_MODIFIED = OrbitIcons.DECOR_MODIFIED;
   public static final Icon DECOR_DELETED = OrbitIcons.DECOR_DELETED;
   public static final Icon ICON_DIFF = UIUtil.ICON_INFO;
   public static final Icon ICON_MERGABLE = UIUtil.ICON_WARN;
   /**
    * Both engines are only filled by addContactSyncObject during accepts, and are executed once,
    * from windowClosed, after the user finishes merging.
    */
   private ContactNetSyncEngine mContactNetSyncEngine;
   private ContactObjectSyncEngine mContactObjectSyncEngine;

   protected DTDiffMerge mMerger;

   protected DiffTree mDiffTree;
   protected DiffTreeModel mDiffTreeModel;
   protected ASplitPane mSplitListAndTree;
   protected DiffTable mDiffTable;

   protected ASplitPane mSplitCurDiff;
   protected JTextPane mCurDiffDisplay;

   /**
    * One filter set shared by every tree node's getDiffs; its getLastModified stamp is what
    * invalidates the per-node filtered caches.
    */
   protected DTDiffMergeUI.FilterSet mExcludeFilters
      = new DTDiffMergeUI.FilterSet();

   protected JButton mBtnNext, mBtnAccept, mBtnAcceptSel, mBtnAcceptAll,
      mBtnFilter;

   protected JLabel mLblFilterStatus; // "Filtered" visible when there is
   // actually a current filter applied

   public InteractiveMergeUI(Component owner, DTDiffMerge merger) {
      super(merger.getOrigDb(), owner);
      mMerger = merger;

      // The net engine is created in verify mode, and both engines work against the dialog's
      // database so objects queued during merges are synced in the same data.
      mContactNetSyncEngine = new ContactNetSyncEngine(mDb);
      mContactNetSyncEngine.setIsVerifySync(true);
      mContactObjectSyncEngine = new ContactObjectSyncEngine(mDb);

      String title = mMerger.getCompareDesc();
      setTitle(title);
      setIconImage(UIUtil.getAwtImage(OrbitIcons.DIFF));

      GridBagManager layout = GridBagManager
         .layout((Container) getContentPane());

      // < CENTER > //
      mSplitCurDiff = (ASplitPane) layout
         .add(new ASplitPane(JSplitPane.VERTICAL_SPLIT, true),
            GridBagManager.FILLALL_REMAINX);
      mSplitListAndTree = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
      mSplitCurDiff.setTopComponent(mSplitListAndTree);

      // The tree model is built once from the merger's diff list here; DHTreeModel is an
      // alternative structure this dialog does not install.
      mDiffTreeModel = new DiffTypeTreeModel();

      // create tree
      mDiffTree = new DiffTree(mDiffTreeModel);
      // Runs after the DiffTree constructor, which turns root handles on, so the model's initTree
      // can override that (DiffTypeTreeModel turns them off again).
      mDiffTreeModel.initTree(mDiffTree);
      mDiffTree.getSelectionModel()
         .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      mSplitListAndTree.setLeftComponent(new JScrollPane(mDiffTree));

      // A placeholder table with no tree node has no DiffTableModel and no rows. mCurDiffDisplay
      // is still null at this point, so the updateSelectedDiffs call inside setDiffTable returns
      // early.
      setDiffTable(new DiffTable(null));

      // < BOTTOM > //

      // HTML text pane
      mCurDiffDisplay = new JTextPane();
      mCurDiffDisplay.setBorder(BorderFactory.createTitledBorder(CURDIFF_TITLE));
      HTMLEditorKit editorKit = new HTMLEditorKit();
      // The style sheet is looked up relative to this class; if the resource is absent the editor
      // kit keeps its default styles, and a read failure is only logged at debug level.
      URL cssUrl = getClass().getResource("./res/DTDiffMergeUI.css");
      if (cssUrl != null) {
         try (Reader reader = new InputStreamReader(cssUrl.openStream())) {
            StyleSheet styleSheet = new StyleSheet();
            styleSheet.loadRules(reader, cssUrl);
            editorKit.setStyleSheet(styleSheet);
         } catch (IOException e) {
            ALog.logDebug(e, "Reading CSS failed.");
         }
      }
      mCurDiffDisplay.setEditorKit(editorKit);
      mCurDiffDisplay.setEditable(false);
      // Non-opaque with a fully transparent background so the dialog's own background shows behind
      // the HTML text.
      mCurDiffDisplay.setOpaque(false);
      mCurDiffDisplay.setBackground(new Color(0, 0, 0, 0));

      mSplitCurDiff.setBottomComponent(mCurDiffDisplay);

      layout.newline();

      // < SOUTH >//
      layout.push(GridBagManager.FILLX.noInsets());

      // Next is wired twice: as a click listener, and under Alt+N in the WHEN_IN_FOCUSED_WINDOW
      // input map, so the shortcut works from any focused component in the dialog.
      mBtnNext = (JButton) layout.add(new AButton("Next", ICON_NEXT,
         "Next Difference"), GridBagManager.LEFT);
      mBtnNext.addActionListener(mNext);
      mBtnNext.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW)
         .put(KeyStroke.getKeyStroke("alt N"), "nextDiff");
      mBtnNext.getActionMap().put("nextDiff", mNext);

      // Accept gets the same treatment with Alt+A; its label and tooltip are later rewritten by
      // updateAcceptButton to Merge or Acknowledge depending on the selected diff.
      mBtnAccept = (JButton) layout.add(new AButton("Accept", ICON_ACCEPT),
         GridBagManager.LEFT);
      mBtnAccept.addActionListener(mAccept);
      mBtnAccept.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW)
         .put(KeyStroke.getKeyStroke("alt A"), "acceptDiff");
      mBtnAccept.getActionMap().put("acceptDiff", mAccept);

      mBtnAcceptSel = (JButton) layout.add(new AButton(),
         GridBagManager.LEFT);
      mBtnAcceptSel.addActionListener(mAcceptSel);
      // With a count of zero the button starts disabled and labelled "Accept Selected".
      updateAcceptSelButton(0);

      mBtnAcceptAll = (JButton) layout.add(new AButton("Accept All"),
         GridBagManager.LEFT);
      mBtnAcceptAll.addActionListener(mAcceptAll);

      mBtnFilter = new JButton("Filter...");
      mBtnFilter.setToolTipText("Apply filters to limit the displayed "
         + "differences");
      mBtnFilter.addActionListener(mSetupFilterAction);
      layout.add(mBtnFilter, GridBagManager.LEFT);

      // Holds "Filtered" while the exclude filter set is non-empty and an empty string otherwise,
      // as set by mSetupFilterAction.
      mLblFilterStatus = (JLabel) layout.add(new JLabel(),
         GridBagManager.FILLX);

      layout.addFillX();

      layout.add(new JButton(mWrite));
      JButton btnClose = (JButton) layout.add(new JButton("Done"));

      layout.pop();

      UIUtil.enableEscCloseMinSize(this, btnClose);

      UIUtil.expandTreeLevels(mDiffTree, 1);

      // This is the first call that reaches the display; with nothing selected it disables Accept
      // and shows the blank pane.
      updateSelectedDiffs();

      pack();
      UIUtil.center(this);

      // In Swing, the default close operation is applied after windowClosing listeners run, so
      // setting it here decides whether this close attempt disposes the dialog.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            // If the dialog's database is already closed, the dialog is disposed without asking;
            // otherwise verifyCloseUI asks the user and sets the operation accordingly.
            if (dialogDbClosed())
               setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            else
               verifyCloseUI();
         }

         @Override
         public void windowClosed(WindowEvent e) {
            // Both sync engines run once, in a single "Sync contact nets" transaction with
            // change-monitor warnings silenced, so everything queued during the session is synced
            // together. Object sync runs before net sync.
            try (OrbitApp.ChangeWarningSilencer cm
               = OrbitApp.suppressDbChangeMonitorWarnings();
               DbHistory.DbTransaction trans
                  = DbHistory.newDbTransaction(getDb(),
                     "Sync contact nets")) {
               mContactObjectSyncEngine.execute();
               mContactNetSyncEngine.execute();
            }
            // Redraws views of the original database after the sync has changed it.
            refreshDesignView();
         }
      });

   }

   @Override
   public Db getDb() {
      return mMerger.getOriginalTemplate().getDb();
   }

   public DiffTable getDiffList() {
      return mDiffTable;
   }

   /**
    * Replacing the right component can reset the divider, so its location is saved and restored;
    * otherwise every tree selection would move the split. The new table starts with no selection,
    * so the detail pane and buttons are refreshed.
    */
   public void setDiffTable(DiffTable table) {
      JScrollPane sp = new JScrollPane(table);
      int oldLoc = mSplitListAndTree.getDividerLocation();
      mSplitListAndTree.setRightComponent(sp);
      mSplitListAndTree.setDividerLocation(oldLoc);
      mDiffTable = table;
      updateSelectedDiffs();
   }

   public void updateSelectedDiffs() {
      if (mCurDiffDisplay == null) return; // called from setDiffTable
      // before the display is created
      List<Compare.Diff<?>> diffs = getSelectedDiffs();
      // Details are shown only for exactly one selected row; zero or several selections fall
      // through to the blank state.
      if (diffs.size() == 1) {
         Compare.Diff<?> d = diffs.get(0);

         String s = getDiffHTML(d);
         mCurDiffDisplay.setText(s);

         // Replaces the plain titled border with one whose title is a label carrying the diff's
         // decorated icon.
         JLabel lbl = new JLabel(CURDIFF_TITLE);
         lbl.setOpaque(true);

         lbl.setIcon(getDiffIcon(d));
         Border b = new AComponentTitledBorder(lbl, mCurDiffDisplay);
         mCurDiffDisplay.setBorder(b);

         // Each call adds a listener bound to the current diff d. Old listeners are removed first
         // so that a link click does not also fire actions of previously shown diffs.
         for (HyperlinkListener hl : mCurDiffDisplay.getHyperlinkListeners()) {
            mCurDiffDisplay.removeHyperlinkListener(hl);
         }
         mCurDiffDisplay.addHyperlinkListener((HyperlinkEvent e) -> {
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
               return;
            URL url = e.getURL();
            if (url.getHost().equals("action")) {
               String actionName = url.getPath().substring(1); // Strip leading
               doDiffAction(d, actionName, e.getDescription());
            }
         });

         // Mergeable diffs relabel the Accept button as Merge; any other diff can only be
         // acknowledged, which removes it without changing data.
         if (d instanceof Compare.Mergeable) {
            updateAcceptButton(true, "Merge", "Merge the change");
         }
         else {
            updateAcceptButton(true, "Acknowledge", "MergeAcknowledge the change");
         }
      }
      else {
         updateAcceptButton(false, "Accept", null);
         mCurDiffDisplay.setText("<br><br><br>");
         mCurDiffDisplay.setBorder(BorderFactory.createTitledBorder(CURDIFF_TITLE));
      }

      updateAcceptSelButton(diffs.size());
      // hasDiff on the leaf nodes looks at the unfiltered lists, so Accept All stays enabled even
      // when filters hide every diff.
      mBtnAcceptAll.setEnabled(mDiffTreeModel.hasDiff());
   }

   /**
    * Single diffs go through the Accept button, so this one needs two or more rows: 3 gives an
    * enabled "Accept 3 Selected", and 1 or 0 gives a disabled "Accept Selected".
    */
   protected void updateAcceptSelButton(int selCount) {
      mBtnAcceptSel.setEnabled(selCount > 1);
      mBtnAcceptSel.setText(String.format("Accept%s Selected",
         selCount > 1 ? " " + selCount : ""));
   }

   protected void updateAcceptButton(boolean enabled, String text, String tip) {
      mBtnAccept.setEnabled(enabled);
      // The label is only replaced when the button currently shows text, so an icon-only button
      // stays icon-only; enabled state and tooltip are always updated.
      if (mBtnAccept.getText() != null && !mBtnAccept.getText().isEmpty())
         mBtnAccept.setText(text);
      mBtnAccept.setToolTipText(tip);
   }

   protected String getDiffHTML(Compare.Diff<?> d) {
      Color c = UIManager.getColor("Label.foreground");
      StringBuilder html
         = new StringBuilder(String.format("<font color='%s'>%s</font>",
            AColor.formatColor(c), d.getDesc()));

      html.append("<div id='actions'>");
      for (Action a : d.getActions()) {
         html.append(String.format(
            "<a class='ActionLink' href='http://action/%s'>%s</a> ",
            a.getValue(Action.NAME), a.getValue(Action.NAME)));
      }
      html.append("</div>");
      return html.toString();
   }

   /**
    * Fires the first action whose NAME matches, with the dialog as source and the link description
    * as command. Returns false if the diff offers no action of that name.
    */
   protected boolean doDiffAction(Compare.Diff<?> d, String actionName, String actionCmd) {
      for (Action a : d.getActions()) {
         if (a.getValue(Action.NAME).equals(actionName)) {
            ActionEvent event
               = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCmd);
            a.actionPerformed(event);
            return true;
         }
      }
      return false;
   }

   /**
    * Returns a new list, so callers can keep it while rows are removed from the table.
    */
   public List<Compare.Diff<?>> getSelectedDiffs() {
      return new ArrayList<>(mDiffTable.getSelectedValues());
   }

   /**
    * Exactly one selected row yields its diff; none or several yield empty. The placeholder table
    * has no rows, so its empty selection never reaches its null model.
    */
   public Optional<Compare.Diff<?>> getCurDiff() {
      int[] indxs = mDiffTable.getSelectedRows();
      if (indxs.length == 1) {
         return Optional.of(mDiffTable.getDiffTableModel()
            .getElementAt(indxs[0]));
      }
      else {
         return Optional.empty();
      }
   }

   /**
    * Removes the row from the table model only; the tree node's own diff list is left as it is.
    */
   public void removeCurDiff() {
      int[] indxs = mDiffTable.getSelectedRows();
      if (indxs.length != 1) return;
      mDiffTable.getDiffTableModel().removeElement(indxs[0]);
   }

   public Optional<Icon> getCurDiffIcon() {
      return getCurDiff().map(this::getDiffIcon);
   }

   /**
    * Layer diffs get the layers icon. If the modified type is the owner's own class or a subclass
    * of it, the owner's DbObject icon is used; otherwise the icon comes from the modified type.
    * The icon is then decorated with the add, modify or delete marker.
    */
   public Icon getDiffIcon(Compare.Diff<?> diff) {
      Icon icon;
      Object owner = diff.getOwner();
      Class<?> modifiedType = diff.getModifiedType();
      if (diff.getDbClass().equals("Layer")) {
         icon = UIUtil.getScaledIcon(OrbitIcons.LAYERS, 16, 16);
      }
      else if (owner.getClass().isAssignableFrom(modifiedType)
         && owner instanceof DbObject) {
         icon = OrbitIcons.getSmallIcon((DbObject) owner);
      }
      else {
         icon = OrbitIcons.getSmallIcon(modifiedType);
      }
      Icon decorator = getDiffTypeDecorator(diff.getType());
      return new ADecoratedIcon(icon, decorator);
   }

   public Icon getDiffMergeIcon(Compare.Diff<?> d) {
      if (d instanceof Compare.Mergeable) {
         return ICON_MERGABLE;
      }
      else {
         return ICON_DIFF;
      }
   }

   public Icon getDiffTypeDecorator(Compare.Diff.Type type) {
      switch (type) {
      case ADD:
         return DECOR_ADDED;
      case MODIFY:
         return DECOR_MODIFIED;
      case DELETE:
         return DECOR_DELETED;
      default:
         return DECOR_NORMAL;
      }
   }

   /**
    * Passes interactive=true, so reaching the end of the list can raise the wrap-around question
    * and the "No more differences" message.
    */
   protected AbstractAction mNext = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
         gotoNextDiff(true);
      }
   };

   // Depth-first traversal of a tree model. The children of a node are
   // only visited if the callback returns true for it; traversal ends as
   // soon as the callback returns false.
   public static class TreeTraverser {

      public static interface CallBack {
         /** Return false to end the traversal. */
         public boolean processTreeNode(TreePath path);
      }

      protected TreeModel mModel;
      protected CallBack mCallBack;

      public TreeTraverser(TreeModel model, CallBack cb) {
         mModel = model;
         mCallBack = cb;
      }

      public void start() {
         next(new TreePath(mModel.getRoot()));
      }

      /**
       * A false result returns through every recursion level unchanged, so no siblings or
       * ancestors are visited afterwards. For root→A→A1 and root→B, the visit order is root, A,
       * A1, B.
       */
      protected boolean next(TreePath p) {
         if (!mCallBack.processTreeNode(p)) {
            return false;
         }
         Object node = p.getLastPathComponent();
         int childCount = mModel.getChildCount(node);
         for (int idx = 0; idx < childCount; idx++) {
            Object child = mModel.getChild(node, idx);
            if (!next(p.pathByAddingChild(child))) {
               return false;
            }
         }
         return true;
      }
   }

   /**
    * Merges or acknowledges the single selected diff, moves to the next one, then prunes completed
    * diffs from the table and tree.
    */
   protected AbstractAction mAccept = new AbstractAction("Accpet") {
      @Override
      public void actionPerformed(ActionEvent e) {
         acceptCurDiff(true);
         removeDiffComplete();
      }
   };

   protected AbstractAction mAcceptSel = new AbstractAction("Accpet selected") {
      @Override
      public void actionPerformed(ActionEvent e) {
         try (OrbitApp.ChangeWarningSilencer cm
            = OrbitApp.suppressDbChangeMonitorWarnings();
            DbHistory.DbTransaction trans
               = DbHistory.newDbTransaction(getDb(),
                  "Merge selected diffs")) {

            // The loop always rereads the first selected row. JTable drops a deleted row from its
            // selection when the model fires the deletion event, so each removal exposes the next
            // selected row, and -1 ends the loop. Non-mergeable diffs are simply removed, which
            // acknowledges them.
            for (int idx = mDiffTable.getSelectedRow();
               idx >= 0; idx = mDiffTable.getSelectedRow()) {
               Compare.Diff<?> diff = mDiffTable.getDiffTableModel()
                  .getElementAt(idx);
               if (diff instanceof Compare.Mergeable) {
                  Compare.Mergeable<?> m = (Compare.Mergeable<?>) diff;

                  addContactSyncObject(m);

                  boolean merged = m.merge();
                  // On a failed merge the loop stops after the error dialog, leaving the failing
                  // row and any later selected rows in place and still selected. Merges already
                  // done stay within the same transaction.
                  if (!merged) {
                     emitMergeError(m);
                     break;
                  }
               }
               mDiffTable.getDiffTableModel().removeElement(idx);
            }
         }

         removeDiffComplete();
         refreshDesignView();
         // Runs after the transaction is closed and the completed diffs are pruned, so navigation
         // sees the pruned lists.
         mNext.actionPerformed(e); // move on to the next diff after
         // accepting the selected diffs
      }
   };

   protected AbstractAction mAcceptAll = new AbstractAction("Accpet all") {
      @Override
      public void actionPerformed(ActionEvent e) {
         // Takes the root's aggregated list, which holds the filtered diffs of every type node, so
         // active filters also limit what Accept All merges. The confirmation shows that count.
         List<Compare.Diff<?>> diffs = mDiffTreeModel.getDiffs();

         long count = diffs.size();
         String qry
            = String.format("Are you sure you want to accept and merge all "
               + "%d changes?", count);
         int resp = JOptionPane.showConfirmDialog(InteractiveMergeUI.this, qry,
            "Confirm Accept All", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
         if (resp != JOptionPane.YES_OPTION)
            return;

         String txnName
            = String.format("[Compare/Merge Device] Accept %d changes", count);
         int actualCount = 0;
         // One outer transaction covers the whole run. acceptDiff is called non-interactively, so
         // it opens no per-diff transaction and does not navigate.
         try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(getDb(),
            txnName)) {
            for (Compare.Diff<?> diffToAccept : diffs) {
               boolean isAccept = acceptDiff(diffToAccept, false);
               // The first failure stops the loop after a warning. actualCount counts every
               // accepted diff, including non-mergeable ones that were only acknowledged, so the
               // log line reads for example "Accept 7 of 10 changes".
               if (!isAccept) {
                  String msg = String.format("<html><p>Unable to merge "
                     + "difference, aborting merge of all differences. Some "
                     + "changes may have been merged and the data may be in "
                     + "a partially updated state.</p>"
                     + "<p>The failed merge was:</p>"
                     + "<p style='padding-left:8px;font-style:italic'>%s</p>",
                     diffToAccept);
                  OrbitIO.logAndDisplayWarningDialog(msg, "Merge Problem");
                  break;
               }
               actualCount++;
            }
         }
         ALog.logInfo("Accept %d of %d changes. DONE ...", actualCount, count);
         removeDiffComplete();
      }
   };

   /**
    * Queues objects for the contact sync engines before the merge runs. A pin-net change queues
    * the original pin template; a net-map merge whose owner is a pin device queues that device for
    * net sync. A removed pin template is queued for delete sync, and a moved port is queued for
    * location sync.
    */
   private void addContactSyncObject(Compare.Diff<?> diff) {
      DbObject mergedObj = null;
      if (diff instanceof ComparePinTemplate.PinNetChanged) {
         mergedObj = ((ComparePinTemplate.PinNetChanged) diff).getOrigPinT();
      }
      else if (diff instanceof CompareDevice.NetMapMergeable
         && ((Device) diff.getOwner()).isPin()) {
         mergedObj = diff.getOwner();
      }
      if (mergedObj != null)
         mContactNetSyncEngine.addToSyncNetObject(mergedObj);

      if (diff instanceof CompareDeviceTemplate.PinTemplateRemoved) {
         mContactObjectSyncEngine.addToSyncDelete(
            ((CompareDeviceTemplate.PinTemplateRemoved) diff).getOrigPinT());
      }
      else if (diff instanceof ComparePinTemplate.PortMoved) {
         mContactObjectSyncEngine.addToSyncLoc(
            ((ComparePinTemplate.PortMoved) diff).getOrigPinT());

      }
   }

   public void refreshDesignView() {
      // Refresh device view now merge is done.
      OrbitIO.refreshViewsOf(mMerger.getOrigDb());
   }

   /**
    * Both sides keep only Mergeable diffs whose canMerge is true, so this also drops every
    * non-mergeable diff, acknowledged or not. The models fire no change events here, which is why
    * each view is repainted afterwards.
    */
   private void removeDiffComplete() {
      mDiffTable.removeDiffComplete();
      mDiffTable.repaint();
      mDiffTreeModel.removeDiffComplete();
      mDiffTree.repaint();
   }

   protected AbstractAction mSetupFilterAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
         DTDiffMergeUI.FilterSetupDlg dlg
            = new DTDiffMergeUI.FilterSetupDlg(InteractiveMergeUI.this,
               mExcludeFilters);
         // Cancelling the filter dialog leaves the current filters untouched; accepting replaces
         // the whole set, which updates its modification stamp for the node caches.
         if (!dlg.doModal())
            return;
         mExcludeFilters.clear();
         mExcludeFilters.addAll(dlg.getFilters());
         mLblFilterStatus
            .setText(mExcludeFilters.size() == 0 ? "" : "Filtered");
         updateFilteredData();
      }
   };

   /**
    * Writes the merger's full diff list, filtered by the active exclude filters, one description
    * per line, regardless of which tree node is selected. The raw cast adapts the merger's
    * DbObject-bounded diff iterator to the element type applyFilters takes. Any failure, including
    * file creation, is logged and shown in an error dialog.
    */
   protected Action mWrite
      = new AbstractAction("Write...") {
         {
            putValue(SHORT_DESCRIPTION,
               "Save differences to a file; filters are applied "
                  + "if active");
         }

         @SuppressWarnings({ "unchecked", "rawtypes" })
         @Override
         public void actionPerformed(ActionEvent e) {
            // Select a file name
            AFileChooser fc = new AFileChooser();
            fc.setFileFilter(DTDiffMergeUI.FF_TEXTFILE);
            if (AFileChooser.APPROVE_OPTION != fc.showSaveDialog(
               InteractiveMergeUI.this)) {
               return;
            }
            File file = fc.getSelectedFile();
            try (PrintWriter out = new PrintWriter(file)) {
               LinkedList<Compare.Diff<?>> filtered = new LinkedList<>();
               DTDiffMergeUI.applyFilters(
                  (Iterator<Compare.Diff<?>>) (Iterator) mMerger.getDiffs()
                     .iterator(),
                  mExcludeFilters.getAll(), filtered);

               for (Compare.Diff<?> d : filtered) {
                  out.println(d.getDesc());
               }
            } catch (Exception ex) {
               ALog.logError(ex, "Error writing file '%s'.", file.toString());
               JOptionPane.showMessageDialog(InteractiveMergeUI.this,
                  ex.getMessage(), "Error Writing File",
                  JOptionPane.ERROR_MESSAGE);
            }
         }
      };

   protected void emitMergeError(Compare.Mergeable<?> m) {
      JOptionPane.showMessageDialog(this,
         m.getMergeMessage(),
         "Merge Error",
         JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Reloading from the root makes the tree re-query node texts and icons, which call getDiffs and
    * pick up the new filter stamp.
    */
   protected void updateFilteredData() {
      mDiffTree.getModel().reload((TreeNode) mDiffTree.getModel().getRoot());
   }

   /**
    * OK sets dispose-on-close and Cancel sets do-nothing-on-close; both take effect for the close
    * event still in progress.
    */
   protected void verifyCloseUI() {
      int resp = JOptionPane.showConfirmDialog(this, "Close dialog?",
         "Confirm Close", JOptionPane.OK_CANCEL_OPTION,
         JOptionPane.QUESTION_MESSAGE);
      if (resp == JOptionPane.OK_OPTION)
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      else
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
   }

   /**
    * Interactive accepts get their own transaction, named after the mergeable's simple class name.
    * Non-interactive ones return null so the caller's transaction covers them; Java's
    * try-with-resources skips closing a null resource.
    */
   private DbHistory.DbTransaction getAcceptTransaction(boolean interactive, Compare.Mergeable<?> m) {
      if (interactive) {
         return DbHistory.newDbTransaction(mDb, "Merge "
            + m.getClass().getSimpleName());
      }
      return null;
   }

   /**
    * Does nothing unless exactly one row is selected; otherwise it accepts that diff and navigates
    * to the next one.
    */
   protected void acceptCurDiff(boolean interactive) {
      getCurDiff().ifPresent(diff -> {
         acceptDiff(diff, interactive);
         gotoNextDiff(interactive);
      });

   }

   /**
    * A non-mergeable diff counts as accepted without any change, which is how acknowledging works.
    * A mergeable one queues its sync objects, merges, and refreshes the design view. A false merge
    * result shows the diff's merge message and returns false.
    */
   private boolean acceptDiff(Compare.Diff<?> diff, boolean interactive) {
      if (diff instanceof Compare.Mergeable) {
         Compare.Mergeable<?> m = (Compare.Mergeable<?>) diff;
         try (OrbitApp.ChangeWarningSilencer cm
            = OrbitApp.suppressDbChangeMonitorWarnings();
            DbHistory.DbTransaction trans
               = getAcceptTransaction(interactive, m)) {

            addContactSyncObject(m);
            boolean merged = m.merge();
            refreshDesignView();
            if (!merged) {
               emitMergeError(m);
               return false;
            }
         }
      }
      else {
         return true;

      }
      return true;
   }

   /**
    * Navigation has three stages: the next table row, then the next tree node with diffs after the
    * current selection, then an optional wrap-around from the tree's start. For a 3-row table with
    * row 1 selected, row 2 is chosen. With no row selected, idx is -1, so row 0 is chosen if the
    * table has rows.
    */
   protected boolean gotoNextDiff(boolean interactive) {
      // --- Check if next node in list is available first
      int idx = mDiffTable.getSelectedRow();
      DiffTableModel tableModel = mDiffTable.getDiffTableModel();
      if (tableModel != null && idx + 1 < tableModel.getRowCount()) {
         mDiffTable.setRowSelectionInterval(idx + 1, idx + 1);
         return true;
      }

      // --- Now check the tree ---
      TreePath selPath = mDiffTree.getSelectionPath();
      MutableBoolean selected = new MutableBoolean(false);
      TreeTraverser.CallBack cb = new TreeTraverser.CallBack() {
         // Skipping starts only when a tree node is selected. The callback keeps returning true
         // while skipping, so the traversal still descends into the selected node, and its
         // descendants count as coming after it.
         boolean mSkipping = selPath != null;

         @Override
         public boolean processTreeNode(TreePath path) {
            // skip until current node
            if (mSkipping) {
               if (path.equals(selPath)) // stop skipping and start
                  // looking for diffs
                  mSkipping = false;
               return true;
            }
            DiffTreeNode n = (DiffTreeNode) path.getLastPathComponent();
            // The first node after the selection with at least one filtered diff is selected; the
            // tree's selection listener then builds a new table for it. With no tree selection,
            // the root is the first node visited and is chosen whenever it aggregates any diffs.
            if (n.getDiffCount()
               > 0) {
               mDiffTree.setSelectionPath(path);
               selected.setValue(true);
               return false; // end traversal
            }
            return true;
         }
      };

      new TreeTraverser(mDiffTreeModel, cb).start();
      if (selected.getValue()) return true;

      // --- Nothing found after the current node; wrap around to the
      // beginning unless there was nothing to skip in the first place
      boolean startAtOrBeforeFirstDiff = selPath == null;

      TreePath rootPath = new TreePath(mDiffTreeModel.getRoot());
      int rootDiffCount = ((DiffTreeNode) mDiffTreeModel.getRoot())
         .getDiffCount();
      // A selected root with fewer than two diffs already shows everything, so wrapping could only
      // reselect the same diff; in that case no wrap is attempted.
      if (selPath == null || (selPath.equals(rootPath) && rootDiffCount < 2)) {
         startAtOrBeforeFirstDiff = true;
      }

      if (!startAtOrBeforeFirstDiff) {
         // Interactive calls ask before wrapping, and a No ends navigation with false.
         // Non-interactive calls wrap without asking.
         if (interactive) {
            int result = JOptionPane.showConfirmDialog(this,
               "End of list, would you like to continue "
                  + "from the beginning?",
               "End of list", JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION) return false;
         }

         // - Select first item
         cb = new TreeTraverser.CallBack() {
            @Override
            public boolean processTreeNode(TreePath path) {
               // - but stop check diff of current node
               // to avoid selecting it again
               if (path.equals(selPath)) {
                  int selPathDiffCount
                     = ((DiffTreeNode) path.getLastPathComponent())
                        .getDiffCount();
                  if (selPathDiffCount < 2) {
                     return false; // don't bother looking at other paths
                     // if this is only diff
                  }
                  mDiffTable.setRowSelectionInterval(0, 0);
                  selected.setValue(true);
                  return false;
               }

               DiffTreeNode n = (DiffTreeNode) path.getLastPathComponent();
               if (n.getDiffCount() > 0) {
                  mDiffTree.setSelectionPath(path);
                  selected.setValue(true);
                  return false; // end traversal
               }
               return true; // check next element in tree
            }
         };
         new TreeTraverser(mDiffTreeModel, cb).start();
      }

      // The message appears only for interactive calls that selected nothing, including a declined
      // wrap-around question.
      if (interactive && !selected.getValue()) {
         JOptionPane.showMessageDialog(this,
            "No more differences",
            "End of List",
            JOptionPane.INFORMATION_MESSAGE);
      }
      return selected.getValue();
   }

   /**
    * Abstract Diff tree model. Subclasses implement alternative diff tree
    * structures.
    */
   protected abstract class DiffTreeModel extends ATreeModel {

      /**
       * Initialize the tree view.
       */
      public void initTree(DiffTree tree) {
      }

      public boolean hasDiff() {
         Object rootNode = getRoot();
         if (rootNode instanceof DiffTreeNode)
            return ((DiffTreeNode) rootNode).hasDiff();
         return false;
      }

      public List<Compare.Diff<?>> getDiffs() {
         Object rootNode = getRoot();
         if (rootNode instanceof DiffTreeNode)
            return ((DiffTreeNode) rootNode).getDiffs();
         return Collections.emptyList();
      }

      public void removeDiffComplete() {
         Object rootNode = getRoot();
         if (rootNode instanceof DiffTreeNode)
            ((DiffTreeNode) rootNode).removeDiffComplete();
      }
   }

   /**
    * Abstract base class for nodes in the diff tree
    */
   protected abstract class DiffTreeNode extends ALazyTreeNode {
      public DiffTreeNode(DiffTreeModel model) {
         super(model);
      }

      public DiffTreeNode(DiffTreeNode parent) {
         super(parent);
      }

      /**
       * Recurse down through the tree to detect if there are any diff lists
       * tied to each tree node.
       */
      public boolean hasDiff() {
         // ORs hasDiff over every DiffTreeNode child. Reduce has no short circuit, so every child
         // is evaluated, and a node without children reports false.
         return mChildren.stream() //
                 .filter(c -> c instanceof DiffTreeNode) //
                 .map(c -> (DiffTreeNode) c) //
                 .map(DiffTreeNode::hasDiff) //
                 .reduce(false, (a, b) -> (a || b));
      }

      /**
       * Builds a new concatenation of the children's lists on every call, so a parent's list is
       * never cached. A class node with type children holding 2 and 3 filtered diffs returns 5
       * entries.
       */
      public List<Compare.Diff<?>> getDiffs() {
         return mChildren.stream() //
                 .filter(c -> c instanceof DiffTreeNode) //
                 .flatMap(c -> ((DiffTreeNode) c).getDiffs().stream()) //
                 .collect(Collectors.toList());
      }

      public void removeDiffComplete() {
         mChildren.stream() //
                 .filter(c -> c instanceof DiffTreeNode) //
                 .map(c -> (DiffTreeNode) c) //
                 .forEach(DiffTreeNode::removeDiffComplete);
      }

      public DiffTreeModel getDiffTreeModel() {
         return (DiffTreeModel) getTreeModel();
      }

      /**
       * Populates lazily before reading mChildren; a node whose children are still null yields an
       * empty iterator, and children that are not DiffTreeNodes are skipped.
       */
      public IterableIterator<DiffTreeNode> getChildren() {
         populateChildrenAsNeeded();
         if (mChildren == null) return AEmptyItr.create();
         return new StreamIterableIterator<>(mChildren.stream() //
                 .filter(DiffTreeNode.class::isInstance) //
                 .map(DiffTreeNode.class::cast));
      }

      /**
       * Counts are sizes of getDiffs, with null treated as 0, so they reflect active filters. On
       * aggregate nodes each call rebuilds the child lists.
       */
      public int getDiffCount() {
         List<Compare.Diff<?>> diffs = getDiffs();
         if (diffs == null)
            return 0;
         return diffs.size();
      }
   }

   /**
    * A diff tree containing Classes and Diff Ops. DB Class names will be
    * top-level nodes and diff operations will be child nodes.
    */
   protected class DiffTypeTreeModel extends DiffTreeModel {
      public DiffTypeTreeModel() {
         super();
         // Groups in two passes: each diff goes to the TypeNode of its concrete class, then each
         // TypeNode goes to the ClassNode of its database class name. For example, three diffs of
         // one class and one diff of another, all with database class "Pin", give a "Pin" class
         // node with two type children and a count of 4. Hash maps give no fixed ordering of the
         // nodes.
         Map<Class<?>, TypeNode> mTypeNodes = Maps.newHashMap();
         Map<String, ClassNode> mClassNodes = Maps.newHashMap();
         for (Compare.Diff<? extends DbObject> diff : mMerger.getDiffs()) {
            @SuppressWarnings("unchecked")
            Class<? extends Compare.Diff<? extends DbObject>> diffType
               = (Class<? extends Compare.Diff<? extends DbObject>>)
                  diff.getClass();
            TypeNode tn = mTypeNodes.computeIfAbsent(diffType,
               k -> new TypeNode(diffType));
            // The database class name is set before addDiff because addDiff reads it to pick the
            // node icon. If diffs of one class report different names, the last one wins.
            tn.setDbClassName(diff.getDbClass());
            tn.addDiff(diff);
         }

         for (TypeNode tn : mTypeNodes.values()) {
            ClassNode cn = mClassNodes.computeIfAbsent(tn.getDbClassName(),
               k -> new ClassNode(tn.getDbClassName()));
            cn.mTypeChildren.add(tn);
         }

         List<ClassNode> classNodes = Lists.newArrayList(mClassNodes.values());
         setRoot(new RootNode(classNodes));
      }

      @Override
      public void initTree(DiffTree tree) {
         super.initTree(tree);
         // The root is always shown expanded, so its handle is hidden.
         tree.setShowsRootHandles(false);
      }

      /**
       * Shows "original vs. updated" as text. Its children are the class nodes passed in, and
       * getDiffs is inherited, so it returns every filtered diff in the tree.
       */
      protected class RootNode extends DiffTreeNode {
         public RootNode(List<ClassNode> children) {
            super(DiffTypeTreeModel.this);
            mChildren = children;
         }

         @Override
         public String getText() {
            return String.format("%s vs. %s", mMerger.getOriginalDesc(),
               mMerger.getUpdatedDesc());
         }

         @Override
         public Icon getIcon() {
            return UIUtil.getScaledIcon(OrbitIcons.DIFF, 14, 14);
         }

         @Override
         public List<? extends ATreeNode> populateChildren() {
            return mChildren;
         }

         /**
          * Sums the class nodes' filtered counts; every child is assumed to be a ClassNode.
          */
         @Override
         public int getDiffCount() {
            int count = 0;
            for (ATreeNode n : mChildren) {
               ClassNode c = (ClassNode) n;
               count += c.getDiffCount();
            }
            return count;
         }
      }

      protected final class ClassNode extends DiffTreeNode {
         private String mClassName;
         /**
          * mTypeChildren and mChildren are the same list, so type nodes added by the model's
          * constructor are the class node's children.
          */
         private List<TypeNode> mTypeChildren;

         public ClassNode(String className) {
            super(DiffTypeTreeModel.this);
            mClassName = className;

            mTypeChildren = new ArrayList<>();
            mChildren = mTypeChildren;
         }

         @Override
         public List<? extends ATreeNode> populateChildren() {
            return mChildren;
         }

         @Override
         public String getText() {
            // The count in the label is the filtered total of the type children, for example "Pin
            // (4)".
            return mClassName + " (" + getDiffCount() + ")";
         }

         @Override
         public int getDiffCount() {
            int count = 0;
            for (ATreeNode n : mChildren) {
               TypeNode c = (TypeNode) n;
               count += c.getDiffCount();
            }
            return count;
         }

         @Override
         public Icon getIcon() {
            // Icons are chosen by the database class name string. Device and template groups reuse
            // the icon of the merger's original device or template, and unknown names use the
            // default icon.
            if (mClassName.equals("Device")) {
               return DbExplorerPanel
                  .getIconForDevice(mMerger.getOriginalDevice());
            }
            else if (mClassName.equals("DeviceTemplate")) {
               return DbExplorerPanel
                  .getIconForDbObject(mMerger.getOriginalTemplate());
            }
            else if (mClassName.equals("Net Mapping")) {
               return OrbitIcons.NETMAP;
            }
            else if (mClassName.equals("Net")) {
               return DBEResources.ICON_NETS;
            }
            else if (mClassName.equals("Pin")) {
               return DBEResources.ICON_PINS;
            }
            else if (mClassName.equals("Layer")) {
               return UIUtil.getScaledIcon(OrbitIcons.LAYERS, 16, 16);
            }
            return super.getIcon();
         }
      }

      /**
       * A leaf holding all diffs of one concrete diff class, with a filtered view cached against
       * the shared filter set's stamp.
       */
      protected class TypeNode extends DiffTreeNode {
         protected String mText;
         protected Class<? extends Compare.Diff<? extends DbObject>> mDiffType;
         protected List<Compare.Diff<?>> mDiffs = Lists.newLinkedList();
         protected boolean mSorted = false;
         protected String mDbClassName;

         protected ArrayList<Compare.Diff<?>> mFilteredDiffs = new ArrayList<>();
         protected long mFilterUpdate = 0;

         protected Icon mIcon = null;

         public TypeNode(Class<? extends Compare.Diff<? extends DbObject>> diffType) {
            super(DiffTypeTreeModel.this);
            mDiffType = diffType;
            mText = mDiffType.getSimpleName();
         }

         public void setDbClassName(String dbClass) {
            mDbClassName = dbClass;
         }

         public String getDbClassName() {
            return mDbClassName;
         }

         /**
          * Every diff is appended, but the icon and text are derived from the first diff only,
          * since mIcon is set on the first call. The text becomes that diff's user name rather
          * than the class name. The icon is chosen by database class "Layer" first, then by
          * whether the modified type is a supertype of DeviceTemplate or Device, then by whether
          * it is a DbObject subtype; otherwise it stays blank.
          */
         public void addDiff(Compare.Diff<?> diff) {
            mDiffs.add(diff);
            if (mIcon != null) return;
            Class<?> modifiedType = diff.getModifiedType();
            Icon icon = OrbitIcons.BLANK16x16;
            if (mDbClassName.equals("Layer")) {
               icon = UIUtil.getScaledIcon(OrbitIcons.LAYERS, 16, 16);
            }
            else if (modifiedType.isAssignableFrom(DeviceTemplate.class)) {
               icon = DBEResources.ICON_TEMPLATE;
            }
            else if (modifiedType.isAssignableFrom(Device.class)) {
               icon = DBEResources.ICON_DEVICE;
            }
            else if (DbObject.class.isAssignableFrom(modifiedType)) {
               icon = OrbitIcons.getSmallIcon(modifiedType);
            }
            mText = diff.getUserName();

            Icon decorator = getDiffTypeDecorator(diff.getType());
            mIcon = new ADecoratedIcon(icon, decorator);

         }

         @Override
         public String getText() {
            // The count in the label uses the unfiltered list, whereas class and root counts use
            // the filtered lists.
            return String.format("%s (%s)", mText, mDiffs.size());
         }

         @Override
         public List<? extends ATreeNode> populateChildren() {
            return Collections.emptyList();
         }

         @Override
         public Icon getIcon() {
            return mIcon;
         }

         @Override
         public boolean hasDiff() {
            return !(mDiffs == null || mDiffs.isEmpty());
         }

         @Override
         public List<Compare.Diff<?>> getDiffs() {
            // Sorts the stored list in place by the diffs' natural ordering before any filtering.
            if (!mSorted)
               Collections.sort(mDiffs);
            // With no filters, or nothing to filter, the stored list itself is returned. The
            // filtered list is rebuilt only when the filter set was modified after the last
            // rebuild; otherwise the cached result is returned.
            if (mExcludeFilters.size() == 0 || mDiffs == null
               || mDiffs.isEmpty()) {
               return mDiffs;
            }
            if (mExcludeFilters.getLastModified() <= mFilterUpdate) {
               return mFilteredDiffs;
            }
            DTDiffMergeUI.applyFilters(mDiffs,
               mExcludeFilters.getAll(), mFilteredDiffs);

            mFilterUpdate = mExcludeFilters.getLastModified();
            return mFilteredDiffs;
         }

         @Override
         public void removeDiffComplete() {
            // Keeps only Mergeable diffs whose canMerge is still true, replacing the list with a
            // new one.
            mDiffs = mDiffs.stream() //
               .filter(d -> d instanceof Compare.Mergeable) //
               .filter(m -> ((Compare.Mergeable<?>) m).canMerge()) //
               .collect(Collectors.toList());
         }

         @Override
         public String toString() {
            return String.format(mDiffType.getSimpleName());
         }

         @Override
         public boolean isLeaf() {
            return true;
         }
      }
   }

   /**
    * Arranges diffs along the device and template hierarchy instead of by diff class. The
    * constructor splits diffs by owner into template-owned and device-owned collections, and the
    * tree is rooted at the original device when there is one.
    */
   protected class DHTreeModel extends DiffTreeModel {
      DTDiffMerge.Diffs mTemplateDiffs = new DTDiffMerge.Diffs();

      DTDiffMerge.Diffs mDeviceDiffs = new DTDiffMerge.Diffs();

      public DHTreeModel() {
         for (Compare.Diff<?> diff : mMerger.getDiffs()) {
            Object owner = diff.getOwner();
            if (owner instanceof DeviceTemplate)
               mTemplateDiffs.add(diff);
            else if (owner instanceof Device)
               mDeviceDiffs.add(diff);
            else
               assert false : "Unexpected diff owner.";
         }

         // Root at the original device if there is one, else at the
         // template
         if (mMerger.getOriginalDevice() != null) {
            setRoot(new DHDeviceNode(this, mMerger.getOriginalDevice()));
         }
         else {
            setRoot(new DHTemplateNode(this, mMerger.getOriginalTemplate()));
         }
      }

      protected abstract class DHTreeNode extends DiffTreeNode {

         public DHTreeNode(DiffTreeModel model) {
            super(model);
         }

         public DHTreeNode(DiffTreeNode parent) {
            super(parent);
         }

         public abstract Icon getModifiedStatusIcon();

         public abstract DbObject getDiffsOwner();

         /**
          * Wraps the lazily populated children, converting each to a DHTreeNode and mapping other
          * node types to null.
          */
         public IterableIterator<DHTreeNode> getDHChildren() {
            return new ProcessingIterator<DiffTreeNode,DHTreeNode>(
                     super.getChildren()) {
                  @Override
                  protected DHTreeNode process(DiffTreeNode o) {
                     return o instanceof DHTreeNode ? ((DHTreeNode) o) : null;
                  }
            };
         }
      }

      /**
       * Shows the diffs owned by one template; its children are device nodes for the template's
       * child devices.
       */
      protected class DHTemplateNode extends DHTreeNode {
         protected DeviceTemplate mTemplate;
         protected List<Compare.Diff<?>> mDiffs;

         protected ArrayList<Compare.Diff<?>> mFilteredDiffs = new ArrayList<>();
         protected long mFilterUpdate = 0;

         @SuppressWarnings({ "unchecked", "rawtypes" })
         public DHTemplateNode(DHTreeModel model, DeviceTemplate dt) {
            super(model);
            mTemplate = dt;
            mDiffs = (List<Compare.Diff<?>>) (List) mTemplateDiffs
               .getDiffs(mTemplate);
         }

         // DiffTreeNode interface
         @Override
         public String getText() {
            return mTemplate.getName();
         }

         @Override
         public ArrayList<? extends ATreeNode> populateChildren() {
            ArrayList<ATreeNode> children = new ArrayList<>();
            for (Device d : mTemplate.getChildren())
               children.add(new DHDeviceNode(this, d));
            return children;
         }

         @Override
         public Icon getIcon() {
            Icon icon = DbExplorerPanel.getIconForTemplate(mTemplate);
            Icon decorator = getModifiedStatusIcon();
            if (decorator == null)
               decorator = DECOR_NORMAL;
            // Pairs the modified-status icon with the template icon, falling back to the invisible
            // decorator when the status icon is null.
            return new ATwoIcon(decorator, icon);
         }

         /**
          * Starts from the ICON_BASE sentinel and switches to ICON_BELOW as soon as any child's
          * status is not that same object. Children check their own children in turn, so the
          * search descends until it finds a change. A node with its own filtered diffs adds the
          * modified marker at the top right, which also makes its parent see a non-sentinel icon.
          */
         @Override
         public Icon getModifiedStatusIcon() {
            Icon icon = ICON_BASE;
            for (DHTreeNode c : getDHChildren()) {
               if (c.getModifiedStatusIcon() != ICON_BASE) {
                  icon = ICON_BELOW;
                  break;
               }
            }

            if (getDiffs() != null && !getDiffs().isEmpty()) {
               icon = new ADecoratedIcon(icon, DECOR_MODIFIED,
                  ADecoratedIcon.POSX.RIGHT,
                  ADecoratedIcon.POSY.TOP);
            }
            return icon;
         }

         @Override
         public DbObject getDiffsOwner() {
            return mTemplate;
         }

         /**
          * Uses the same stamp-based filtered cache as TypeNode, without sorting.
          */
         @Override
         public List<Compare.Diff<?>> getDiffs() {
            if (mExcludeFilters.size() == 0 || mDiffs == null
               || mDiffs.isEmpty()) {
               return mDiffs;
            }
            if (mExcludeFilters.getLastModified() <= mFilterUpdate) {
               return mFilteredDiffs;
            }
            DTDiffMergeUI.applyFilters(mDiffs,
               mExcludeFilters.getAll(), mFilteredDiffs);

            mFilterUpdate = mExcludeFilters.getLastModified();
            return mFilteredDiffs;
         }

         @Override
         public String toString() {
            return String.format("DeviceTemplate '%s' (%d)", mTemplate.getName(),
               getDiffCount());
         }
      }

      /**
       * Shows one device. Its diffs include the device's own diffs plus its template's, and its
       * children are the devices inside its template, so descending the tree walks the design
       * hierarchy.
       */
      protected class DHDeviceNode extends DHTreeNode {
         protected Device mDevice;
         protected List<Compare.Diff<?>> mDiffs;

         @SuppressWarnings({ "unchecked", "rawtypes" })
         public DHDeviceNode(DHTreeModel model, Device device) {
            super(model);
            mDevice = device;
            mDiffs = (List<Compare.Diff<?>>) (List) mDeviceDiffs
               .getDiffs(mDevice);
         }

         @SuppressWarnings({ "unchecked", "rawtypes" })
         public DHDeviceNode(DiffTreeNode owner, Device device) {
            super(owner);
            mDevice = device;
            mDiffs = (List<Compare.Diff<?>>) (List) mDeviceDiffs
               .getDiffs(mDevice);
         }

         // DiffTreeNode interface
         @Override
         public String getText() {
            return mDevice.getName();
         }

         @Override
         public ArrayList<? extends ATreeNode> populateChildren() {
            ArrayList<ATreeNode> children = new ArrayList<>();
            for (Device d : mDevice.getTemplate().getChildren()) {
               children.add(new DHDeviceNode(this, d));
            }
            return children;
         }

         @Override
         public Icon getIcon() {
            Icon icon = DbExplorerPanel.getIconForDevice(mDevice);
            Icon decorator = getModifiedStatusIcon();
            if (decorator == null)
               decorator = DECOR_NORMAL;
            return new ATwoIcon(decorator, icon);
         }

         @Override
         public Icon getModifiedStatusIcon() {
            Icon icon = ICON_BASE;

            for (DHTreeNode c : getDHChildren()) {
               if (c.getModifiedStatusIcon() != ICON_BASE) {
                  icon = ICON_BELOW;
                  break;
               }
            }

            List<Compare.Diff<?>> diffs = getDiffs();
            if (diffs != null && !diffs.isEmpty()) {
               icon = new ADecoratedIcon(icon, DECOR_MODIFIED,
                  ADecoratedIcon.POSX.RIGHT,
                  ADecoratedIcon.POSY.TOP);
            }
            return icon;
         }

         @Override
         public DbObject getDiffsOwner() {
            return mDevice;
         }

         /**
          * The -1 starting values make the first getDiffs call rebuild the cache, given
          * non-negative counts.
          */
         protected int mLastTemplateDiffCount = -1;
         protected int mLastDeviceDiffCount = -1;
         protected long mLastFilterUpdate = -1;
         protected List<Compare.Diff<?>> mDiffCache = new ArrayList<>();

         @SuppressWarnings({ "unchecked", "rawtypes" })
         @Override
         public List<Compare.Diff<?>> getDiffs() {
            List<Compare.Diff<?>> templateDiffs
               = (List<Compare.Diff<?>>) (List) mTemplateDiffs
                  .getDiffs(mDevice.getTemplate());
            int tdiffs = templateDiffs == null
               ? 0 : templateDiffs.size();
            int ddiffs = mDiffs == null ? 0 : mDiffs.size();
            if (tdiffs == mLastTemplateDiffCount
               && ddiffs == mLastDeviceDiffCount
               && mExcludeFilters.getLastModified() == mLastFilterUpdate)
               return mDiffCache;
            mDiffCache.clear();
            if (mDiffs != null)
               mDiffCache.addAll(mDiffs);
            if (templateDiffs != null)
               mDiffCache.addAll(templateDiffs);
            if (!mDiffCache.isEmpty() && mExcludeFilters.size() > 0) {
               // Filtering reads from a copy of the combined list because mDiffCache is also the
               // output passed to applyFilters.
               List<Compare.Diff<?>> all = AUtil.arrayList(mDiffCache);
               DTDiffMergeUI.applyFilters(all,
                  mExcludeFilters.getAll(), mDiffCache);
            }
            mLastTemplateDiffCount = tdiffs;
            mLastDeviceDiffCount = ddiffs;
            mLastFilterUpdate = mExcludeFilters.getLastModified();
            return mDiffCache;
         }

         @Override
         public String toString() {
            return String.format("Device '%s' (%d)", mDevice.getName(),
               getDiffCount());
         }

         @Override
         public boolean isLeaf() {
            // A device is a leaf only when its template has no child devices.
            return getChildCount() == 0;
         }
      }
   }

   protected class DiffTree extends ATree {
      public DiffTree(DiffTreeModel model) {
         super(model);
         addTreeSelectionListener(mTreeSelectionListener);
         setShowsRootHandles(true);
      }

      /**
       * Each selection change swaps in a new DiffTable for the selected node; clearing the
       * selection gives a null node and hence an empty placeholder table. mPrevNode skips
       * rebuilding when the same node is reported again.
       */
      protected TreeSelectionListener mTreeSelectionListener
         = new TreeSelectionListener() {
            DiffTreeNode mPrevNode = null;

            @Override
            public void valueChanged(TreeSelectionEvent e) {
               DiffTreeNode selNode
                  = (DiffTreeNode) getLastSelectedPathComponent();
               if (selNode == mPrevNode)
                  return;

               setDiffTable(new DiffTable(selNode));
               mPrevNode = selNode;
            }
         };

      /**
       * Programmatic selections, such as those from gotoNextDiff, also scroll the node into view.
       */
      @Override
      public void setSelectionPath(TreePath path) {
         super.setSelectionPath(path);
         scrollPathToVisible(path);
      }
   }

   protected class DiffTable extends JTable {
      /**
       * The model is built from the node's getDiffs at creation time, and DiffTableModel copies
       * that list, so later filter changes do not alter a table that is already shown.
       */
      public DiffTable(DiffTreeNode treeNode) {
         if (treeNode != null) {
            setModel(new DiffTableModel(mMerger, treeNode.getDiffs()));
         }
         setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         getSelectionModel().addListSelectionListener(mChangeSelListener);
         addMouseListener(mMouseListener);

         setDefaultRenderer(Object.class, new DiffTableRenderer());
      }

      /**
       * Only tables with a DiffTableModel are pruned; the model fires no event, so the caller
       * repaints afterwards.
       */
      public void removeDiffComplete() {
         TableModel model = getModel();
         if (model instanceof DiffTableModel) {
            DiffTableModel diffTableModel = (DiffTableModel) model;
            diffTableModel.removeDiffComplete();
         }
      }

      /**
       * View row indices are used directly as model indices; no row sorter is installed on this
       * table.
       */
      public List<Compare.Diff<?>> getSelectedValues() {
         List<Compare.Diff<?>> result = new ArrayList<>();
         for (int selIdx : getSelectedRows()) {
            result.add(getDiffTableModel().getElementAt(selIdx));
         }
         return result;
      }

      public DiffTableModel getDiffTableModel() {
         TableModel model = getModel();
         if (model instanceof DiffTableModel) {
            return ((DiffTableModel) getModel());
         }
         return null;
      }

      /**
       * Acknowledging removes the selected row from the table model only; no data is merged.
       */
      protected class AckAction extends AbstractAction {
         protected Compare.Diff<?> mDiff;

         public AckAction() {
            super("Acknowledge");
            mDiff = getSelectedValue();
         }

         @Override
         public void actionPerformed(ActionEvent e) {
            getDiffTableModel().removeElement(getSelectedRow());
         }
      }

      // Right-click menu for a diff row
      protected void showContextMenu(int row, Point location) {
         // Mergeable rows get the shared Accept action and other diffs an Acknowledge item. A row
         // with no diff, for example in an empty table, shows no menu.
         JPopupMenu menu = new JPopupMenu();
         Object item = getDiffTableModel().getElementAt(row);
         if (item instanceof Compare.Mergeable) {
            JMenuItem acceptItem = new JMenuItem(mAccept);
            menu.add(acceptItem);
         }
         else if (item instanceof Compare.Diff) {
            menu.add(new AckAction());
         }
         else {
            return;
         }

         menu.show(this, location.x, location.y);
      }

      // Show context menu, select row below cursor
      protected MouseListener mMouseListener = new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events reports it.
            maybeShowPopup(e);
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
         }

         protected void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
               e.getSource();
               // The row is derived from the click's y position, so a right-click selects that row
               // before the menu appears.
               int row = locationToIndex(e.getPoint());

               // Select the row under the cursor
               setRowSelectionInterval(row, row);
               showContextMenu(row, e.getPoint());
            }
         }
      };

      /**
       * Also fires during removals in Accept Selected, so the detail pane and buttons follow the
       * shrinking selection.
       */
      protected ListSelectionListener mChangeSelListener
         = e -> {
            // Scroll to newly selected row
            int[] selIdxs = getSelectedRows();
            if (selIdxs.length == 1 && selIdxs[0] >= 0) {
               Rectangle r = getCellRect(selIdxs[0], 0, true); // Rectangle
               // for selected row.
               scrollRectToVisible(r);
            }
            updateSelectedDiffs();
         };

      protected int locationToIndex(Point p) {
         // Divides the y coordinate by the fixed row height; with a row height of 16, y=40 gives
         // row 2.
         int row = ((int) (p.getY() / getRowHeight()));
         if (row >= getRowCount()) {
            return 0; // past the last row maps to the first row
         }
         return row;
      }

      public Compare.Diff<?> getSelectedValue() {
         int row = getSelectedRow();
         // With no selection the row is -1, and getElementAt's bounds check turns that into null.
         return getDiffTableModel().getElementAt(row);
      }

      /**
       * The renderer instance is reused for every cell, so icon, text, alignment and colours are
       * reset on each call before the diff is applied. The diff is read from the table model by
       * row because getValueAt always returns null.
       */
      public class DiffTableRenderer extends DefaultTableCellRenderer {
         @Override
         public Component getTableCellRendererComponent(JTable table,
            Object o, boolean isSelected, boolean hasFocus, int row,
            int column) {
            super.getTableCellRendererComponent(table, o, isSelected,
               hasFocus, row, column);

            setIcon(null);
            setText(null);
            setHorizontalAlignment(JLabel.LEFT);

            setForeground(Color.BLACK);
            setBackground(Color.WHITE);

            Compare.Diff<?> diff = getDiffTableModel().getElementAt(row);
            setToolTipText(diff.getDesc());

            // Added items highlight only the updated column (2), deleted items only the original
            // column (1), and modified items the whole row. Selection mixes the chosen background
            // half and half with blue.
            if (diff.getType() == Compare.Diff.Type.ADD) {
               if (column == 2) {
                  setBackground(DbCompare.COLOR_ADD);
               }
            }
            else if (diff.getType() == Compare.Diff.Type.DELETE) {
               if (column == 1) {
                  setBackground(DbCompare.COLOR_REMOVE);
               }
            }
            else if (diff.getType() == Compare.Diff.Type.MODIFY) {
               setBackground(DbCompare.COLOR_CHANGE);
            }

            if (isSelected) {
               Color sc = AColor.mix(getBackground(), Color.BLUE, 0.5f);
               setBackground(sc);
            }

            // Column 0 shows the decorated diff icon with the item description, column 1 the old
            // value and column 2 the new value.
            if (column == 0) { // 0 is our name column
               setIcon(getDiffIcon(diff));
               setText(diff.getItemDesc());
            }
            else if (column == 1) {
               setText(diff.getOldDesc());
            }
            else if (column == 2) {
               setText(diff.getNewDesc());
            }
            return this;
         }
      }
   }

   /**
    * Three columns: a blank header for the item, then the merger's original and updated
    * descriptions as headers.
    */
   protected static class DiffTableModel extends AbstractTableModel {
      private final String[] columnNames;
      private List<Compare.Diff<?>> mDiffList;

      public DiffTableModel(DTDiffMerge merger, List<Compare.Diff<?>> list) {
         columnNames = new String[] { "", merger.getOriginalDesc(),
            merger.getUpdatedDesc() };
         // The copy lets rows be removed without touching the tree node's list.
         mDiffList = new ArrayList<>(list);
      }

      public void removeDiffComplete() {
         mDiffList = mDiffList.stream() //
            .filter(d -> d instanceof Compare.Mergeable) //
            .filter(m -> ((Compare.Mergeable<?>) m).canMerge()) //
            .collect(Collectors.toList());
      }

      public void removeElement(int row) {
         mDiffList.remove(row);
         // Firing the deletion event lets JTable drop the row from its selection, which the Accept
         // Selected loop depends on.
         fireTableRowsDeleted(row, row);
      }

      public Compare.Diff<?> getElementAt(int row) {
         // Out-of-range rows, including -1, return null instead of throwing.
         if (row >= 0 && row < mDiffList.size())
            return mDiffList.get(row);
         return null;
      }

      @Override
      public String getColumnName(int col) {
         return columnNames[col];
      }

      @Override
      public int getColumnCount() {
         return columnNames.length;
      }

      @Override
      public int getRowCount() {
         return mDiffList.size();
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
         return null;
      }
   }

}

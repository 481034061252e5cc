/*
 * Builds a Swing dialog that shows one database object's details: a header with key, device path
 * and last-modified time, any attachments, a sorted field table whose names open editors,
 * referring objects, and a link to its relation definitions. The constructor seeds a call tree
 * with the opened object and lays out a toolbar, a center area and a Close row. updateData then
 * rebuilds the content for either the current object or a multi-object edit set and places it
 * according to mMode, alone or to the right of the tree in a split pane. Tree selection,
 * drag-and-drop and trace-mode links all change the shown object through setDetialPanel, which
 * resets the shared current-object fields before calling updateData. Database listeners are
 * attached in the constructor and detached in removeNotify; they refresh the panel when the shown
 * object changes and close the dialog when it is removed.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.Lists;
import com.velvevik.acl.AColor;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AggregateIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.std.Attachment;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFillLayout;
import com.velvevik.acl.ui.AHorizDivider;
import com.velvevik.acl.ui.ALinkLabel;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.acl.ui.editors.DbFieldEditor;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.DbObjectTransferable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class DbObjectDetailsUI extends DbDialog
{
    /**
     * Chooses both the layout and how object links behave. SINGLE shows only the details panel,
     * and a click on a link opens a new dialog. TRACE and DIFF both put the call tree to the left
     * of the details in a split pane, and a click on a link adds the object to that tree instead.
     */
    enum ViewMode
    {
        SINGLE,
        TRACE,
        DIFF
    }

    // Public resources:
    public static final Icon iconDelete = OrbitIcons.DELETE;
    public static final Icon iconAdd = OrbitIcons.ADD;

    // Grid bag manager constraints/helper methods
    public static final GridBagManager.GridBagConstraintsEx TCell = GridBagManager.LEFT.insetTop(0).insetBottom(1);
    /**
     * TCell is a left-aligned cell with no top inset and a 1-pixel bottom inset. TCellH adds
     * horizontal fill, and TCellFillX also gives the cell a horizontal weight of 1.0, so that
     * column takes any extra panel width.
     */
    public static final GridBagManager.GridBagConstraintsEx TCellH = TCell.fill(GridBagConstraints.HORIZONTAL);
    public static final GridBagManager.GridBagConstraintsEx TCellFillX = TCellH.weight(1.0, 0);

    /**
     * NULL_STR is shown in the field table for null values. NULL_STR2 is what ReferencesList shows
     * for a null list entry.
     */
    public static final String NULL_STR = "<null>";
    public static final String NULL_STR2 = "[null]";

    /**
     * Read by updateData and while building value and reference links, so it must be set before
     * updateData rebuilds the panels; setViewMode keeps that order.
     */
    protected ViewMode mMode = ViewMode.SINGLE;
    /**
     * Non-null only while several tree nodes are selected. The setDetialPanel overloads keep it
     * and mDbObject mutually exclusive, and updateData branches on whether mDbObject is null.
     */
    protected Set<APair<DevicePath, DbObject>> mEditSet;
    protected DbObject mDbObject;
    /**
     * Fixed at construction and used only to register and remove the change listeners, so it does
     * not follow later changes of mDbObject.
     */
    protected DbClass mDbClass;
    protected DevicePath mPath;
    protected AAppView mView;
    protected CallTree mCallTree;
    protected CallTreeModel mCallTreeModel;
    /**
     * Tree node of the object now shown. Trace-mode links add their children under it, and it is
     * null while an edit set is shown.
     */
    protected CallTreeNode mDboNode;
    /**
     * Built once in the constructor and reused on every updateData, so the tree keeps its
     * expansion and selection when the view mode changes.
     */
    protected JPanel mTreeContent = null;
    /**
     * Emptied and refilled on each updateData; in trace mode it becomes the right side of the
     * split pane.
     */
    protected JPanel mPnlContent = null;
    /**
     * Holds exactly one child after each updateData: either mPnlContent itself or a split pane
     * containing it.
     */
    protected JPanel mCenterContent = null;
    protected JPanel mPnlBottom;
    protected JButton mBtnClose;

    /**
     * Requires a non-null dbo, because its Db goes to the superclass. The steps run in this order:
     * toolbar row, call tree seeded with dbo, center area, Close row. updateData then fills the
     * content before the change listeners are attached and the dialog is shown.
     */
    protected DbObjectDetailsUI(Component owner, DbObject dbo, DevicePath path, AAppView view)
    {
        super(dbo.getDb(), owner);
        setRecallBounds(false);

        mDbObject = dbo;
        mDbClass = dbo.getDbClass();
        mPath = path;
        mView = view;

        GridBagManager l = GridBagManager.layout(this);
        setupToolBar(l);

        mPnlContent = new JPanel();
        mPnlContent.setLayout(new AFillLayout());

        // Create Trace Tree View
        mCallTreeModel = new CallTreeModel();
        // The first child of the hidden root is the opened object. mDboNode points at it so that
        // trace-mode links nest under it.
        mDboNode = ((CallRootNode)mCallTreeModel.getRoot()).addChild(mDbObject,mPath);
        mCallTree = new CallTree(mCallTreeModel);
        // Both the pressed and the released events are checked, because Swing reports the popup
        // trigger on different events on different platforms.
        mCallTree.addMouseListener(new MouseAdapter(){
            @Override public void mousePressed(MouseEvent e) {maybeShowPopup(e);}
            @Override public void mouseReleased(MouseEvent e) {maybeShowPopup(e);}
            protected void maybeShowPopup(MouseEvent e)
            {
                if (!e.isPopupTrigger())
                    return;
                // A click on empty space gives a null path, and the instanceof check below also
                // rejects that null.
                TreePath p = mCallTree.getPathForLocation(e.getX(), e.getY());
                Object node = (p == null ? null : p.getLastPathComponent());
                if (node instanceof CallTreeNode)
                    showTreeContextMenu((CallTreeNode)node, e.getX(), e.getY());
            }

            private void showTreeContextMenu(CallTreeNode node, int x, int y)
            {
                JPopupMenu m = new JPopupMenu();

                DevicePath dp = ((CallTreeNode)node).getDevicePath();
                DbObject dbo =  ((CallTreeNode)node).getDbObject();

                // Build object actions popup menu
                OrbitGuiWS gws = OrbitIO.getOrbitIO().getWorkspace();
                ObjectActionRegistry oar = gws.getObjectActionRegistry();
                HierInst<DbObject> hdbo = HierInst.create(dp, dbo);
                List<JMenuItem> objItems = AMenuUtil.groupByFirstWord(
                        oar.getJMenuItems(hdbo));
                AMenuUtil.sort(objItems, true);
                for (JMenuItem item : objItems)
                    m.add(item);
                AMenuUtil.setMnemonics(m, true, true);

                // Beautify pop up menu
                if(OrbitIO.getGuiWorkspace()!=null)
                    OrbitIO.getGuiWorkspace().beautify(m);
                m.show(mCallTree, x, y);
            }
        });
        // CallTreeModel.initTree has an empty body, so this call currently changes nothing.
        mCallTreeModel.initTree(mCallTree);
        mTreeContent = new JPanel();
        mTreeContent.setLayout(new BorderLayout());
        // The handler sits on the panel around the tree, so drops anywhere in that area add the
        // dragged object as a new top-level tree node.
        mTreeContent.setTransferHandler(mTransferHandler);
        mTreeContent.add(new JScrollPane(mCallTree),BorderLayout.CENTER);

        mCenterContent = new JPanel();
        mCenterContent.setLayout(new BorderLayout());
        // FILLALL_REMAINX lets the center area take all the space left after the toolbar and
        // bottom rows.
        l.add(mCenterContent, GridBagManager.FILLALL_REMAINX.noInsets());
        l.newline();

        // Opens a nested row. addFillX pushes the Close button to the right edge, and pop returns
        // to the dialog's own layout.
        mPnlBottom = l.pushFillXRemainX();
        l.addFillX();
        mBtnClose = (JButton) l.add(new JButton("Close"));
        l.pop();
        UIUtil.enableEscapeClose(this, mBtnClose);

        // Sets the starting size. In SINGLE mode, updateData calls resizeDialog, which packs the
        // dialog and may change this size.
        setSize(920,600);
        updateData();
        setChangeMonitorEnabled(true);

        UIUtil.center(this);
        UIUtil.enableEscapeClose(this, mBtnClose);
        mBtnClose.requestFocusInWindow();
        setVisible(true);
    }

    /**
     * Accepts anything getSource can read as a device, net or hierarchical object. Each drop adds
     * a node directly under the root, not under mDboNode.
     */
    protected TransferHandler mTransferHandler = new TransferHandler()
    {
        @Override public boolean canImport(TransferHandler.TransferSupport support)
        {
            APair<DevicePath, DbObject> srcAndTgt = getSource(support);
            if (srcAndTgt == null)
                return false;
            // The drop is forced to MOVE whatever action the user chose, so the drag source is
            // told the data was moved.
            if (support.getDropAction() != MOVE)
                support.setDropAction(MOVE);
            return true;
        }

        @Override public boolean importData(TransferHandler.TransferSupport support)
        {
            APair<DevicePath, DbObject> src = getSource(support);
            // A pair whose object is null is refused, because setDetialPanel ignores nodes without
            // an object.
            if (src == null || src.second == null)
                return false;
            // addChild returns the existing node if the same object and path are already at the
            // top level, so dropping an object twice does not duplicate it.
            CallTreeNode parent = (CallTreeNode) mCallTreeModel.getRoot();
            CallDboNode tmp = parent.addChild(src.getSecond(),src.getFirst());
            DbObjectDetailsUI.this.setDetialPanel(tmp);
            // The model is reloaded before makeVisible because addChild swaps the children list
            // without firing tree events.
            mCallTreeModel.reload();
            mCallTree.makeVisible(new TreePath(mCallTreeModel.getPathToRoot(tmp)));
            return true;
        }

        // Tries the device, net and hierarchical-object flavors in that order and uses the first
        // one supported. If none matches, or reading the data throws (which is logged), the result
        // is null.
        APair<DevicePath, DbObject> getSource(TransferHandler.TransferSupport support)
        {
            Transferable transferable = support.getTransferable();
            try
            {
                if (transferable.isDataFlavorSupported(DbObjectTransferable.DeviceTransferable.FLAVOR))
                {
                    DbObjectTransferable.DeviceTransferable device = (DbObjectTransferable.DeviceTransferable)
                            transferable.getTransferData(DbObjectTransferable.DeviceTransferable.FLAVOR);
                    return new APair(device.getDevicePath(),device.getDbObject());
                }
                else if (transferable.isDataFlavorSupported(DbObjectTransferable.NetTransferable.NetFlavor))
                {
                    DbObjectTransferable.NetTransferable net = (DbObjectTransferable.NetTransferable)
                            transferable.getTransferData(DbObjectTransferable.NetTransferable.NetFlavor);
                    return new APair(net.getDevicePath(),net.getDbObject());
                }
                else if (transferable.isDataFlavorSupported(DbObjectTransferable.HierDboTransferable.FLAVOR))
                {
                    DbObjectTransferable.HierDboTransferable dbo = (DbObjectTransferable.HierDboTransferable)
                            transferable.getTransferData(DbObjectTransferable.HierDboTransferable.FLAVOR);
                    return new APair(dbo.getDevicePath(),dbo.getDbObject());
                }
            }
            catch (Exception e)
            {
                ALog.logError(e, "Error getting transfer data.");
            }
            return null;
        }
    };

    /**
     * Adds the "View:" label and the mode toggle buttons on the first grid row, then starts a new
     * row for the content.
     */
    private void setupToolBar(GridBagManager l)
    {
        // Create view mode toggle buttons
        l.add("View:");
        JToggleButton singleView = makeToggleToolbarButton(new ActionViewMode(DbObjectDetailsUI.ViewMode.SINGLE));
        JToggleButton traceView = makeToggleToolbarButton(new ActionViewMode(DbObjectDetailsUI.ViewMode.TRACE));
        JToggleButton diffView = makeToggleToolbarButton(new ActionViewMode(DbObjectDetailsUI.ViewMode.DIFF));

        // Apply Icons
        singleView.setIcon(UIUtil.getScaledIcon(DBEResources.ICON_DBOBJ ,16,16));
        traceView.setIcon(UIUtil.getScaledIcon(OrbitIcons.ALIGN,16,16));
        diffView.setIcon(UIUtil.getScaledIcon(OrbitIcons.DIFF,16,16));

        // Putting the buttons in a ButtonGroup makes them mutually exclusive, so exactly one mode
        // appears selected.
        ButtonGroup group = new ButtonGroup();
        group.add(singleView);
        group.add(traceView);
        group.add(diffView);

        // Add to Panel
        l.add(singleView, GridBagManager.LEFT.noInsets());
        l.add(traceView, GridBagManager.LEFT.noInsets());
        l.newline();

    }

    //--------------------------------------------------------------------------------------------
    // Actions
    //--------------------------------------------------------------------------------------------
    public class ActionViewMode extends AbstractAction
    {
        private ViewMode setMode;

        public ActionViewMode(DbObjectDetailsUI.ViewMode mode)
        {
            setMode = mode;
            // SELECTED_KEY is read by JToggleButton, so the button for the current mMode starts
            // selected.
            this.putValue(SELECTED_KEY,(mode==mMode));
        }

        public void actionPerformed(ActionEvent e)
        {
            DbObjectDetailsUI.this.setViewMode(setMode);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------------------------
    private void setViewMode(DbObjectDetailsUI.ViewMode mode)
    {
        mMode = mode;
        updateData();
    }

    /**
     * Removes the button's background and margins so it draws only its icon.
     */
    private JToggleButton makeToggleToolbarButton(Action a)
    {
        JToggleButton btn = new JToggleButton(a);
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setMargin(new Insets(0, 0, 0, 0));
        return btn;
    }

    /** Overridden to disable change listeners. */
    @Override public void removeNotify()
    {
        setChangeMonitorEnabled(false);
        super.removeNotify();
    }

    /**
     * Does nothing when the class or its Db is null. Otherwise it adds or removes two listeners:
     * one for updates to objects of mDbClass, and one for the "Attachment-owner" relation if that
     * relation exists.
     */
    protected void setChangeMonitorEnabled(boolean listen)
    {
        if (mDbClass == null || mDbClass.getDb() == null)
            return;
        try
        {
            // Looked up by name. A null result means only the object listener is managed.
            DbRelationDef relAttachment2Owner = mDbClass.getDb().getRelation("Attachment-owner");
            if (listen)
            {
                mDbClass.addObjectListener(mDbObjectListener, DbClass.DbObjectEventType.getUpdated());
                if (relAttachment2Owner != null)
                    relAttachment2Owner.addRelationListener(mDbRelListener, DbRelationDef.RELATION_UPDATED);
            }
            else
            {
                mDbClass.removeObjectListener(mDbObjectListener, DbClass.DbObjectEventType.getUpdated());
                if (relAttachment2Owner != null)
                    relAttachment2Owner.removeRelationListener(mDbRelListener, DbRelationDef.RELATION_UPDATED);
            }
        }
        catch (Exception e)
        {
            // Only a debug log; the listeners may then not be added or removed.
            ALog.logDebug(e,
                    "Unexpected exception in DbObjectDetailsUI.setChangeMonitorEnabled().");
        }
    }

    /**
     * Matches events by identity against the current mDbObject, which changes as the tree
     * selection moves. Because only mDbClass is watched, objects of other classes shown from the
     * tree are not refreshed by this listener.
     */
    protected DbClass.DbObjectListener mDbObjectListener = new DbClass.DbObjectAdapter()
    {
        public void changedObject(DbClass.ObjectChange change)
        {
            if (change.getDbObject() == mDbObject)
                updateData();
        }

        /** Close the current dialog if the object being displayed goes away. */
        public void removedObject(DbClass.ObjectRemove remove)
        {
            // Closes the dialog instead of showing an object that is gone from the database.
            if (remove.getDbObject() == mDbObject)
                UIUtil.closeWindow(DbObjectDetailsUI.this);
        }
    };

    /**
     * Rebuilds only when the right side of the changed relation is the shown object, so the
     * attachment list matches the relation's current state.
     */
    protected DbRelationDef.DbRelationListener mDbRelListener = new DbRelationDef.DbRelationAdapter()
    {
        public void related(DbRelationDef.RelationChange change)
        {
            // The important thing here is that our display of attachments be updated.
            if (change.getRight() == mDbObject)
                updateData();
        }
        public void unrelated(DbRelationDef.RelationChange change)
        {
            // The important thing here is that our display of attachments be updated.
            if (change.getRight() == mDbObject)
                updateData();
        }
    };

    /**
     * Rebuilds every panel, link and editor from scratch, so changes to mMode, mDbObject or
     * mEditSet all take effect here. The title and content come from mDbObject when it is set, or
     * from mEditSet otherwise.
     */
    protected void updateData()
    {
        mPnlContent.removeAll();

        String title;
        if (mDbObject != null)
        {
            // Objects that are not in a database have no DbClass or key, so the title uses the
            // Java class name instead.
            title = (mDbObject.getDb() == null ?
                    String.format("Details: %s", mDbObject.getClass().getName()) :
                    String.format("Details: %s %s", mDbObject.getDbClass().getName(), mDbObject.getKeyStr()));

            JScrollPane scrollPane = new JScrollPane(new DetailsPanel(mDbObject,mPath,mView));
            scrollPane.setSize(800, 600);
            mPnlContent.add(scrollPane);
        }
        else
        {
            // Shows the selection size; for example, three selected nodes give "Details: ... (3)".
            title = String.format("Details: ... (%d)", mEditSet.size());
            JScrollPane scrollPane = new JScrollPane(new CoopDetailPanel(mEditSet,mView));
            scrollPane.setSize(800, 600);
            mPnlContent.add(scrollPane);
        }

        setTitle(title);
        // Only SINGLE mode repacks the dialog. The split-pane modes keep the current window size.
        if(mMode == ViewMode.SINGLE)
        {
            mCenterContent.removeAll();
            mCenterContent.add(mPnlContent, BorderLayout.CENTER);
            resizeDialog(false);
        }
        else if(mMode==ViewMode.TRACE || mMode==ViewMode.DIFF)
        {
            // Keeps the divider where the user left it across rebuilds, starting at 100 pixels.
            // mCenterContent already has a child here, because the constructor's first updateData
            // runs in SINGLE mode.
            int lastPos = 100;
            if(mCenterContent.getComponent(0) instanceof ASplitPane)
                lastPos = ((ASplitPane) mCenterContent.getComponent(0)).getDividerLocation();

            ASplitPane splitPane = new ASplitPane();
            // Adding mTreeContent and mPnlContent to the new split pane takes them out of any
            // previous parent, so the old split pane is left empty.
            splitPane.setLeftComponent(mTreeContent);
            splitPane.setRightComponent(mPnlContent);
            splitPane.setDividerLocation(lastPos);

            mCenterContent.removeAll();
            mCenterContent.add(splitPane,BorderLayout.CENTER);

        }

        // Both calls are needed after removeAll and add; without them Swing may keep showing the
        // old components until the next layout.
        revalidate();
        repaint();
    }

    /**
     * Ignores null and the root node (whose object is null). Otherwise it switches to a single
     * object, clearing any edit set, and records the node as the parent for later trace links.
     */
    protected void setDetialPanel(CallTreeNode node)
    {
        if(node == null || node.getDbObject()==null)
            return;
        mEditSet = null;
        mDboNode = node;
        mDbObject = node.getDbObject();
        mPath = node.getDevicePath();

        updateData();
    }

    /**
     * Switches to multi-object mode: the current object, path and node are cleared so that
     * updateData builds the shared-field panel.
     */
    protected void setDetialPanel(Set<APair<DevicePath, DbObject>> editSet)
    {
        mEditSet = editSet;
        mDboNode = null;
        mDbObject = null;
        mPath = null;
        updateData();
    }

    /** Resize/repack the dialog, overriding the change threshold if it's smaller than current.*/
    protected void resizeDialog(boolean force)
    {
        pack();
        // Clearing the minimum first makes getMinimumSize return the layout's computed minimum,
        // which is then fixed as the new floor.
        setMinimumSize(null);
        setMinimumSize(getMinimumSize());

        // If we're > 2/3 of screen width or 4/5 of screen height, constrain.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The multiplication runs before the integer division, so no precision is lost for normal
        // screen sizes.
        Dimension max = new Dimension(screen.width * 2/3, screen.height * 4/5);

        Dimension cur = getSize();
        if (cur.width > max.width || cur.height > max.height)
        {
            Dimension newSize = new Dimension(
                    Math.min(cur.width, max.width), Math.min(cur.height, max.height));
            setPreferredSize(newSize);
            setMinimumSize(newSize);
            setSize(newSize);
        }
        if(force)setSize(getPreferredSize());
        repaint();
    }

    /** Show a new details dialog for the object. The main window is used if no owner is given. */
    public static void show(Component owner, final DbObject dbo, DevicePath path, final AAppView view)
    {
        // A null owner is replaced by the main window, so the dialog always has a parent to center
        // on.
        if (owner == null) {
            owner = OrbitIO.getMainWindow();
        }

        // WARNING: You cannot show a net from a device if the net is not on that device.
        // There are other disparities; this method does not check for all of them.
        if (path != null && dbo instanceof NetObject &&
                ((NetObject)dbo).getNet().getDeviceTemplate() != path.getDeviceTemplate())
            path = null;

        // The constructor makes the dialog visible, so creating it is enough to show it.
        new DbObjectDetailsUI(owner,dbo,path,view);
    }

    //--------------------------------------------------------------------------------------------
    // Panels
    //--------------------------------------------------------------------------------------------
    /** A panel for displaying details of a database object, i.e. header, field
     * table and links to other objects.
     */
    public class DetailsPanel extends JPanel
    {
        public DetailsPanel(DbObject dbObj, DevicePath path, AAppView view)
        {
            GridBagManager l = GridBagManager.layout(this);

            // Create the header panel.
            Db db = dbObj.getDb();
            JPanel headPanel = createHead(db, dbObj, path, view);

            // Wrap the head panel in a scroll pane so if text is too long
            // we can still show all the text.
            JScrollPane scrollPane = new JScrollPane(headPanel);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            // The width is fixed at 740 pixels and the height matches the header's. With the
            // vertical scrollbar turned off, long keys or paths scroll only sideways.
            scrollPane.setPreferredSize(new Dimension(740, headPanel.getPreferredSize().height));
            scrollPane.setBorder(null);

            l.addNl(scrollPane);

            // Create the panel for Attachments if the object is a Device or DeviceTemplate
            if(dbObj.getDb()!=null && (dbObj instanceof Device || dbObj instanceof DeviceTemplate))
                l.addNl(new AttachmentsPanel(dbObj),GridBagManager.FILLX_REMAINX);

            // Create the object Fields display.
            l.add(new FieldsDisplay(dbObj,path,view), GridBagManager.FILLX_REMAINX);

            // Create the dependencies display.
            ReferencesPanel pnlRefs = new ReferencesPanel(dbObj, view,3);
            if (pnlRefs.getRelatedItemsDisplayed() > 0)
            {
                l.newline();
                l.add(pnlRefs, GridBagManager.FILLX_REMAINX);
            }
            l.newline();
            l.add(new ALinkLabel("Relations...",
                    DbObjectDetailsUI.showRelationsAction(this, mDbObject, mView)));
            l.addFillX();
            l.addFillY();
        }

        /** Create a panel that will display a heading (obj name and path) for to obj data. */
        private JPanel createHead(Db db, DbObject dbObj, DevicePath path, AAppView view)
        {
            JPanel headPanel = new JPanel();
            GridBagManager l = GridBagManager.layout(headPanel);

            String objType;
            // Without a Db, the type is the simple Java class name, and a yellow italic banner
            // says the object is not in the database.
            if (db == null)
            {
                objType = dbObj.getClass().getSimpleName();

                JLabel lbl = l.add(String.format("This %s is not in the database", objType),
                        GridBagManager.FILLX_REMAINX);
                lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
                lbl.setBackground(Color.YELLOW);
                lbl.setOpaque(true);
                l.newline();
            }
            else
                objType = dbObj.getDbClass().getName();

            String keyStr = dbObj.getKeyStr();
            // A null key is shown as "---" so the row is never blank.
            if (keyStr == null)
                keyStr = "---";

            l.add(objType + ":");
            JTextField lblObjKey = (JTextField) l.add(new JTextField(keyStr));
            lblObjKey.setEditable(false);
            lblObjKey.setBackground(null);
            lblObjKey.setBorder(null);
            // The class name plus the identity-style hex hash in the tooltip tells apart instances
            // that share a key.
            lblObjKey.setToolTipText(dbObj.getClass().getName() + "@" + Integer.toHexString(dbObj.hashCode()));
            UIUtil.addCopySupport(lblObjKey);
            l.newline();

            // Show device/path/net for certain object types.
            if (((path != null) && !(dbObj instanceof StoredPath)))
            {
                l.add("Path:", GridBagManager.LEFT.insetTop(0));
                JTextField lbl = new JTextField(path.escapedString());
                lbl.setEditable(false);
                lbl.setBackground(null);
                lbl.setBorder(null);
                l.add(lbl,GridBagManager.LEFT_REMAINX.insetTop(0));
                // Copying uses the escaped path string, matching what the text field shows.
                UIUtil.addCopySupport(lbl, new UIUtil.ATextProvider()
                {
                    public String getText() {return path.escapedString();}
                });
                l.newline();

                // Show instance-specific actions for objects that are "in" devices.
                if (dbObj instanceof PinTemplate) {
                    // For a PinTemplate, get the instantiations of its properties.
                    LinkedList<Action> instActions = Lists.newLinkedList();
                    // The pin instance is looked up on the last device of the path. If that device
                    // has none for this template, no action section is added.
                    Device device = path.getLast();
                    if (dbObj instanceof PinTemplate) {
                        PinInstance pinInst = device.getPin((PinTemplate) dbObj);
                        if (pinInst != null)
                            instActions.add(showRelatedObjectAction(this, "[PinInstance]", pinInst, path, view));
                    }
                    if (instActions.size() > 0) {
                        l.addNl(new AHorizDivider("Instance-specific actions"), GridBagManager.FILLX_REMAINX);
                        l.indent();
                        for (Action action : instActions)
                            l.add(new ALinkLabel(action));
                        l.newline();
                    }
                }
            }

            // Last modified.
            l.add("Last modified:", GridBagManager.LEFT.insetTop(0));
            long lm = dbObj.getLastModified();
            // A timestamp of 0 shows as "-". Any other value is formatted with milliseconds and a
            // zone offset, and the raw number follows in brackets; for example, 0 gives "- (0)".
            String lmStr = (lm == 0 ? "-" :
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSXXX").format(new Date(lm)));
            String lmDesc = String.format("%s (%d)", lmStr, lm);
            UIUtil.addCopySupport(l.add(lmDesc, GridBagManager.LEFT.insetTop(0)));
            l.addFillX();
            l.newline();

            return headPanel;
        }
    }

    /**
     * Shows the fields shared by a multi-selection, but only when every selected object has
     * exactly the same Java class; otherwise it shows "No Editable Data".
     */
    public class CoopDetailPanel extends JPanel
    {
        public CoopDetailPanel(Set<APair<DevicePath, DbObject>> editSet, AAppView view)
        {
            GridBagManager l = GridBagManager.layout(this);

            if(!isSameType(editSet))
            {
                l.add("No Editable Data");
                return;
            }

            l.add(new CoopFieldsDisplay(editSet,view), GridBagManager.FILLX_REMAINX);
            l.addFillY();
        }

        /**
         * Compares exact classes, so a subclass counts as a different type. An empty set returns
         * true.
         */
        private boolean isSameType(Set<APair<DevicePath, DbObject>> editSet)
        {
            Class<?> type = null;
            for(APair<DevicePath, DbObject> e : editSet)
            {
                if(type == null)type = e.getSecond().getClass();
                else if(type != e.getSecond().getClass())
                    return false;
            }
            return true;
        }
    }

    /** Panel displays a list of attachments, either empty with only the Add button if
     * there are none, or a table if there are. */
    protected static class AttachmentsPanel extends JPanel
    {
        public AttachmentsPanel(final DbObject dbo)
        {
            final GridBagManager l = GridBagManager.layout(this);
            this.setBorder(BorderFactory.createTitledBorder("External Attachments"));

            // hasNext only peeks, so the for loop below still starts from the first attachment of
            // this same iterator.
            IterableIterator<Attachment> attachments = Attachment.getAttachments(dbo);
            if (attachments.hasNext())
            {
                // Push a layout in which one of the column will fill all the
                // available X space in the panel.
                l.pushFillXRemainX();
                l.advance();
                listHdr(l.add("Type", TCellH));
                listHdr(l.add("File", TCellFillX));
                for (final Attachment attachment : attachments)
                {
                    // Each row gets its own action bound to that attachment, so clicking a file
                    // opens the right one.
                    Action openAction = new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent e) {attachment.open();}
                    };
                    l.newline();

                    // Add line for a single attachment, with link and delete button.
                    ALinkLabel btnDel = new ALinkLabel("");
                    btnDel.setIcon(iconDelete);
                    btnDel.setToolTipText("Delete Attachment");
                    btnDel.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            deleteAttachment(attachment);
                        }
                    });
                    l.add(btnDel, TCell);

                    minColSize(l.add(attachment.getType(), TCell));
                    URI uri = attachment.getURI();
                    // An attachment with no URI shows a plain "<NoFile>" label instead of a link,
                    // so there is nothing to open.
                    Component c  = (uri == null ? new JLabel("<NoFile>")
                            : new ALinkLabel(attachment.getURI().toString(), openAction));
                    minColSize(l.add(c, TCellH));
                }
                l.pop();
            }

            l.newline();

            // Opens the attachment dialog in the window that contains this link, for the object
            // shown in this panel.
            ALinkLabel btnAdd = new ALinkLabel("");
            btnAdd.setIcon(iconAdd);
            btnAdd.setToolTipText("Add Attachment");
            btnAdd.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    addAttachment(btnAdd, dbo);
                }
            });
            l.add(btnAdd,TCell);

            JLabel lblAdd = l.add("Add attachment...", TCell);
            lblAdd.setFont(lblAdd.getFont().deriveFont(Font.ITALIC));
            l.addFillX();
        }
    }

    /** Compares 2 DbFields, giving priority to key fields, followed by hard, then visible, then name. */
    public static final Comparator<DbFieldDef> FIELD_COMPARATOR = (a,b)->{
        if (a.getIsKey() && b.getIsKey())
            return 0;
        if (a.getIsKey() && !b.getIsKey())
            return -1;
        if (b.getIsKey() && !a.getIsKey())
            return 1;
        if (a.getIsHard() && !b.getIsHard())
            return -1;
        if (b.getIsHard() && !a.getIsHard())
            return 1;
        if (a.isHidden() != b.isHidden())
            return a.isHidden() ? 1 : -1;
        return a.getName().compareTo(b.getName());
    };

    /** Returns the editor for the field of the object, or null if it has none. */
    protected static DbFieldEditor<?> getDbFieldEditor(DbFieldDef field, DbObject dbo)
    {
        return DbFieldEditor.getFieldEditor(field,dbo);
    }

    /** Returns a JComponent containing the field value. If the field contains
     * a simple value (or null) it will be a javax.swing.JLabel containing a null
     * or the string value. If the field is instead a reference to another object,
     * it will be a link displaying the string value of the object, and when
     * clicked it will display the object details. */
    protected JComponent getFieldValueComponent(DbFieldDef field, DbObject dbo, AAppView view, DevicePath path, DbFieldEditor<?> fieldEditor)
    {
        final Object val = field.getValue(dbo);

        String strVal;
        String unitName = null;
        if (val == null)
            strVal = NULL_STR;
        else if (val instanceof AGeom)
            strVal = ((AGeom)val).getAsString();
        else if(fieldEditor != null)
        {
            strVal = fieldEditor.getOldValueAsString();
            unitName = fieldEditor.getValueUnitName();
        }
        else
            strVal = field.getStringValue(dbo);
        // A referenced object that is not in the database may have no string value, so its class
        // name is shown instead.
        if (strVal == null && val instanceof DbObject)
            strVal = String.format("%s Instance (not in database)", val.getClass().getName());

        JComponent compVal;
        if (val instanceof DbObject)
        {
            Action showObject = showRelatedObjectAction(this, strVal, (DbObject) val, path, view);
            // Built for every object value, but used only outside SINGLE mode. When clicked, it
            // reads mDboNode at that moment, not when the action was created.
            Action showInTree = getRelatedObjectInCallTreeAction(this, strVal, (DbObject) val, path, view);
            // A StoredPath is shown by its string form.
            if(val instanceof StoredPath)
                strVal = ((StoredPath)val).toString();

            ALinkLabel link;
            if(mMode == ViewMode.SINGLE)
            {
                link = new ALinkLabel(strVal, showObject);
                link.enableCopySupport();
            }
            else
            {
                // Renaming the action changes the label of its copy-menu entry.
                showObject.putValue(Action.NAME,"Open Link in New Window");
                link = new ALinkLabel(strVal, showInTree);
                link.enableCopySupport(showObject);
            }

            link.enableCopySupport(showObject);
            compVal = link;
        }
        else if (val instanceof Color)
        {
            JLabel lbl = new JLabel(strVal);
            UIUtil.addCopySupport(lbl);
            lbl.setIcon(new AColorIcon(10,10,(Color)val));
            compVal = lbl;
        }
        else
        {
            JLabel lbl = new JLabel(strVal);
            UIUtil.addCopySupport(lbl);

            // If the value is <null> set it as grayed colour
            if (val == null)
                lbl.setForeground(AColor.withAlpha(lbl.getForeground(), 127));
            // CData fields use a monospaced font with the same style and size, so their raw text
            // lines up.
            if(field.getCData())
            {
                Font f = lbl.getFont();
                f = new Font("Monospaced", f.getStyle(),f.getSize());
                lbl.setFont(f);
            }
            compVal = lbl;
        }
        // Puts the unit in brackets to the right of the value, for example "12" with the unit mm
        // becomes "12 (mm)".
        if (unitName != null)
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(compVal,BorderLayout.CENTER);
            panel.add(new JLabel(String.format("(%s)", unitName)),BorderLayout.EAST);
            compVal = panel;
        }
        return compVal;
    }

    /** Returns a JComponent containing the field name. If the field is
     * editable, it shows up as a link which can be clicked to edit the field.
     * If not editable, it's a JLabel. */
    protected JComponent getFieldNameComponent(DbFieldDef field, Set<DbObject> dbos, AAppView view)
    {
        String name = field.getUserName();
        final JComponent compName;

        DbObject dbo = dbos.iterator().next();
        DbFieldEditor<?> fieldEditor = getDbFieldEditor(field,dbo);

        // Make the name component a link so we can edit the value
        if (fieldEditor != null)
        {
            Action a;
            if(dbos.size()==1)
                a = editFieldAction(name, this, dbo, field, view);
            else
                a = editSetFieldAction(name,this,dbos,field);
            ALinkLabel link = new ALinkLabel(name, a);
            link.setFont(link.getFont().deriveFont(Font.BOLD));
            link.enableCopySupport();
            compName = link;
        }
        else
        {
            JLabel lbl = new JLabel(name);
            lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
            UIUtil.addCopySupport(lbl);
            compName = lbl;
        }

        // Highlight in green if it's a key field
        if (field.getIsKey())
        {
            // setOpaque is needed, because labels do not paint a background otherwise; alpha 68
            // keeps the green light.
            compName.setBackground(AColor.withAlpha(Color.GREEN, 68));
            compName.setOpaque(true);
        }

        // Give the name component a tool tip that shows the declared class of the field.
        Class<?> declaredType = field.getFieldClass();
        String className = (declaredType == null ?
                "<i>&lt;none&gt;</i>" : AReflection.getJavaClassName(declaredType));

        StringBuilder tooltip = new StringBuilder();
        tooltip.append(String.format("<html><p>Declared type: %s</p>", className));
        tooltip.append(String.format("<p>Script Name: %s</p>", field.getName()));
        if (field.isHidden())
            tooltip.append("<p>This field will be hidden in production.</p>");
        // Calls isEmpty, so getDescription must not return null.
        if (!field.getDescription().isEmpty())
            tooltip.append(String.format("<p>Description: %s</p>", field.getDescription()));
        compName.setToolTipText(tooltip.toString());

        return compName;
    }

    /** Panel for displaying a table of values for the fields of the DB object. */
    protected class FieldsDisplay extends JPanel
    {
        /** Boolean true if the null soft fields are currently visible. */
        protected boolean mNullSoftFieldsVisible = false;

        /**
         * Boolean true if the null hard fields should be visible. This can be turned off via user prefs
         * to hide hard fields that have no value at all.
         */
        protected boolean mNullHardFieldsVisible = true;

        /** Component pairs (name/value) for soft fields that are null. */
        protected LinkedList<Component> mNullSoftFieldComps = Lists.newLinkedList();

        /** Component pairs (name/value) for hard fields that are null. */
        protected LinkedList<Component> mNullHardFieldComps = Lists.newLinkedList();

        /**
         * Create a panel that displays field names and values, with right
         * click support for showing/hiding null soft and hard fields.
         * <p>
         * The sorting used is fields that are keys, then hard fields, then
         * soft fields. Within each of those categories, they're sorted by name.
         *
         * @param dbo Database object to be displayed
         * @param view Shared view to inherit from. Can be null.
         */
        public FieldsDisplay(DbObject dbo, DevicePath path, AAppView view)
        {
            // Install user preferences
            Settings userPrefs = Settings.getSettings("UserPreferences");
            // The preference is inverted: a stored true hides null hard fields. It defaults to
            // false, so they are shown, and the stored value must be a Boolean for the cast to
            // work.
            mNullHardFieldsVisible = !(Boolean) userPrefs.getSetting("DboDetailsDlgHideNullHardFields", false);

            // Create main panel
            GridBagManager l = GridBagManager.layout(this);
            setBorder(BorderFactory.createTitledBorder("Fields"));

            // Get a set of sorted fields from the DbClass.  Keep in mind that in some cases,
            // the object we have may have null for its dbclass, so try several methods.
            DbClass dbc = dbo.getDbClass();
            if(dbc == null && path != null && path.getDb()!=null)
                dbc = path.getDb().getDbClass(dbo.getClass());
            if (dbc == null && OrbitIO.getCurDb() != null)
                dbc = OrbitIO.getCurDb().getDbClass(dbo.getClass());
            LinkedList<DbFieldDef> fields = (dbc == null ? new LinkedList<>() :
                    AUtil.linkedList(dbc.getFields()));
            Collections.sort(fields, FIELD_COMPARATOR);

            // Create a panel that displays the field contents.
            JPanel fieldTable = createFieldPanel(fields,dbo,path,view);
            l.add(fieldTable);
            l.addFillX();
            // Must run after createFieldPanel has filled the null-field lists; otherwise nothing
            // would be hidden.
            updateNullFieldsVisible();

            // Create a popup menu to allow user to control visibility of null fields.
            JPopupMenu menuFields = new JPopupMenu();
            setComponentPopupMenu(menuFields);
            final JCheckBoxMenuItem cbmiShowNullSoftFields = new JCheckBoxMenuItem(
                    "Show null soft fields", mNullSoftFieldsVisible);

            cbmiShowNullSoftFields.addActionListener((ActionEvent e) ->
            {
                // Flips its own flag instead of reading the checkbox, then writes the flag back to
                // the checkbox so the two stay in step.
                mNullSoftFieldsVisible = !mNullSoftFieldsVisible;
                updateNullFieldsVisible();
                cbmiShowNullSoftFields.setSelected(mNullSoftFieldsVisible);
            });
            menuFields.add(cbmiShowNullSoftFields);
            final JCheckBoxMenuItem cbmiShowNullHardFields = new JCheckBoxMenuItem(
                    "Show null hard fields", mNullHardFieldsVisible);

            cbmiShowNullHardFields.addActionListener((ActionEvent e) ->
            {
                mNullHardFieldsVisible = !mNullHardFieldsVisible;
                updateNullFieldsVisible();
                cbmiShowNullHardFields.setSelected(mNullHardFieldsVisible);
            });
            menuFields.add(cbmiShowNullHardFields);
        }

        /** Creates the table of field names and values. Hidden fields are skipped in production mode. */
        private JPanel createFieldPanel(LinkedList<DbFieldDef> fields,DbObject dbo ,DevicePath path, AAppView view)
        {
            JPanel panel = new JPanel();
            GridBagManager l = GridBagManager.layout(panel);

            // Add table of fields, each in its own row.
            boolean isProduction = !AUtil.getAclDebugMode();

            for (DbFieldDef field : fields)
            {
                // Skip fields that should be hidden in production.
                if (isProduction && field.isHidden())
                    continue;

                l.newline();
                DbFieldEditor<?> fieldEditor = getDbFieldEditor(field,dbo);

                // A one-element set makes getFieldNameComponent choose the single-object edit
                // action.
                JComponent compName = getFieldNameComponent(field,AUtil.hashSet(dbo),view);
                JComponent compVal = getFieldValueComponent(field,dbo,view,path,fieldEditor);

                // Track the name and value components of null fields so their visibility
                // can be switched later.
                Object val = field.getValue(dbo);
                // Soft fields are shown in italics; null soft fields are collected for hiding,
                // which is the default.
                if (!field.getIsHard())
                {
                    // Mark soft fields in italics.
                    compName.setFont(compName.getFont().deriveFont(Font.ITALIC));
                    if (val == null)
                    {
                        mNullSoftFieldComps.add(compName);
                        mNullSoftFieldComps.add(compVal);
                    }
                }
                else
                {
                    // Hard fields are only hidden if mNullHardFieldsVisible is false,
                    // otherwise they are visible but shown as <null> if the value is empty.
                    if(val==null)
                    {
                        mNullHardFieldComps.add(compName);
                        mNullHardFieldComps.add(compVal);
                    }
                }

                // Limits the value column's minimum width so that long strings do not force the
                // panel wider.
                minColSize(compVal);
                l.add(compName, TCell.fill(GridBagConstraints.HORIZONTAL));
                l.add(compVal, TCellFillX);
            }
            l.addFillX();

            return panel;
        }

        /**
         * Show or hide the name-value component pairs of the soft and hard fields with null values,
         * then resize the window so it doesn't hide content or show large white space.
         */
        protected void updateNullFieldsVisible()
        {
            // Soft null fields don't display by default

            for (Component c : mNullSoftFieldComps)
                c.setVisible(mNullSoftFieldsVisible);

            for (Component c : mNullHardFieldComps)
                c.setVisible(mNullHardFieldsVisible);


            // Only resizes when this panel is inside a DbObjectDetailsUI; in any other window
            // nothing is resized.
            Window w = UIUtil.getParentWindow(this);
            if (w instanceof DbObjectDetailsUI)
                ((DbObjectDetailsUI)w).resizeDialog(true);
        }
    }

    /**
     * Lists the fields of the first selected object's class. Values shared by all objects are
     * shown, and differing ones get a red "Difference ..." placeholder.
     */
    protected class CoopFieldsDisplay extends JPanel
    {
        public CoopFieldsDisplay(Set<APair<DevicePath, DbObject>> editSet,AAppView view)
        {
            GridBagManager l = GridBagManager.layout(this);
            this.setBorder(BorderFactory.createTitledBorder("Fields"));

            DbClass dbc = getDbClass(editSet);
            LinkedList<DbFieldDef> fields = (dbc == null ?
                    new LinkedList<>() : AUtil.linkedList(dbc.getFields()));
            Collections.sort(fields,FIELD_COMPARATOR);

            JPanel fieldTable = createFieldPanel(fields,editSet,view);
            JScrollPane scrollPane = new JScrollPane(fieldTable);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            scrollPane.setPreferredSize(new Dimension(740, fieldTable.getPreferredSize().height));
            scrollPane.setBorder(null);
            l.add(scrollPane);
            l.addFillX();
        }

        /**
         * Needs a non-empty set; next() on an empty iterator throws NoSuchElementException.
         */
        private DbClass getDbClass(Set<APair<DevicePath, DbObject>> editSet)
        {
            APair<DevicePath, DbObject> e = editSet.iterator().next();
            return e.getSecond().getDbClass();
        }

        private JPanel createFieldPanel(LinkedList<DbFieldDef> fields, Set<APair<DevicePath, DbObject>> editSet,AAppView view)
        {
            JPanel panel = new JPanel();
            GridBagManager l = GridBagManager.layout(panel);

            // Add table of fields, each in its own row.
            boolean isProduction = !AUtil.getAclDebugMode();

            // The first element, in HashSet order, supplies the path, the editor and the value
            // shown for values that are the same across the set.
            APair<DevicePath, DbObject> president = editSet.iterator().next();
            DevicePath path = president.getFirst();
            DbObject dbo = president.getSecond();

            for (DbFieldDef field : fields)
            {
                // Skip key fields and fields that should be hidden in production.
                if (isProduction && field.isHidden() || field.getIsKey())
                    continue;

                l.newline();
                // The set of objects is rebuilt for each field and passed on, so the name link
                // edits every selected object together.
                Set<DbObject> dbos = editSet.stream().map(APair::getSecond).collect(Collectors.toSet());
                DbFieldEditor<?> fieldEditor = getDbFieldEditor(field,dbo);

                JComponent compName = getFieldNameComponent(field,dbos,view);
                JComponent compVal = getFieldValueComponent(field,dbo,view,path,fieldEditor);
                // When values differ, only the value cell is replaced; the name link still edits
                // the whole set.
                boolean allSame = checkSameValue(editSet,field);
                if(!allSame)
                {
                    // The values differ across the set, so show a placeholder instead.
                    compVal = new JPanel();
                    compVal.setBackground(new Color(236,190,190)); // Light red color
                    JLabel diff = new JLabel("Difference ...");
                    diff.setBorder(null);
                    diff.setFont(diff.getFont().deriveFont(Font.ITALIC));
                    compVal.add(diff);
                }

                minColSize(compVal);
                l.add(compName, TCell.fill(GridBagConstraints.HORIZONTAL));
                l.add(compVal, TCellFillX);
            }
            l.addFillX();

            return panel;
        }

        /**
         * Compares every value with the first using AUtil.equals. A single object gives true, and
         * values 5, 5, 7 give false at the third.
         */
        private boolean checkSameValue(Set<APair<DevicePath, DbObject>> editSet, DbFieldDef field)
        {
            boolean first = true;
            Object one = null;
            for(APair<DevicePath, DbObject> e : editSet)
            {
                Object val = field.getValue(e.getSecond());
                if(first)
                {
                    first = false;
                    one = val;
                }
                else if(!AUtil.equals(one,val))
                {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Panel that shows items that refer to this one, via either a right-side relation or a
     * run-time reference.  mRelatedItemsDisplayed is an accumulated count for this panel.
     */
    protected class ReferencesPanel extends JPanel
    {
        /** Maximum number of rows before we display an all-related for a given relation. */
        protected long mMaxRelRows;

        /** Handy counter for all of the reference/relation lists in the panel. */
        protected long mRelatedItemsDisplayed = 0;

        public ReferencesPanel(DbObject dbo, AAppView view, long maxRelatedDisplayed)
        {
            // The cap applies to each relation separately, not to the whole panel.
            mMaxRelRows = maxRelatedDisplayed;

            GridBagManager l = GridBagManager.layout(this);
            this.setBorder(BorderFactory.createTitledBorder("References"));

            DbClass dbc = dbo.getDbClass();
            if(dbc == null)
                return;
            // Right-side and run-time reference relations are combined into one list, sorted by
            // DbRelationDef's natural order.
            LinkedList<DbRelationDef> rightSideRels = AUtil.linkedList(
                    new AggregateIterator<DbRelationDef>(
                            dbc.getRightSideRelations(),
                            dbc.getRuntimeRefRelations()));
            Collections.sort(rightSideRels);

            JPanel tablePanel = createRelationPanel(rightSideRels,dbo,view);

            // Wrap the tablePanel in a scroll pane so if we have a ton of relations rows displayed,
            // we hide them from the main display panel.
            JScrollPane scrollPane = new JScrollPane(tablePanel);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // The height is the table's height plus 20, capped at 120. For example, a table 80
            // pixels high gives 100, and one 300 high gives 120, with a scrollbar.
            scrollPane.setPreferredSize(new Dimension(740, Math.min(120, tablePanel.getPreferredSize().height + 20)));

            l.add(scrollPane);
            l.addFillX();
        }

        /**
         * Counts every referrer but adds rows only for the first mMaxRelRows. For example, with a
         * cap of 3 and 5 referrers through a field owner of class Pin, three rows appear and then
         * a link "Owner for 2 more Pins...".
         */
        private JPanel createRelationPanel(LinkedList<DbRelationDef> rightSideRels, DbObject dbo,AAppView view)
        {
            JPanel tablePanel = new JPanel();
            GridBagManager l = GridBagManager.layout(tablePanel);

            listHdr(l.add("Class (field)", TCellH));
            listHdr(l.add("Referring Object", TCellFillX));
            for (DbRelationDef rd : rightSideRels)
            {
                int count = 0;
                for (DbObject referrer : rd.getRelated(dbo, false))
                {
                    count++;
                    l.newline();
                    if (count <= mMaxRelRows)
                    {
                        String strReferrer = referrer.getKeyStr();
                        // A referrer with no key is shown by its toString, so its link always has
                        // text.
                        if (strReferrer == null)
                            strReferrer = referrer.toString();
                        // Referrers are opened with no device path.
                        Action showObject = showRelatedObjectAction(this, strReferrer, referrer, null, view);
                        Action showInTree = getRelatedObjectInCallTreeAction(this, strReferrer, referrer, null, view);

                        ALinkLabel link;
                        if(mMode == DbObjectDetailsUI.ViewMode.SINGLE)
                        {
                            link = new ALinkLabel(showObject);
                            link.enableCopySupport();
                        }
                        else
                        {
                            showObject.putValue(Action.NAME,"Open Link in New Window");
                            link = new ALinkLabel(showInTree);
                            link.enableCopySupport(showObject);
                        }

                        String strDesc = String.format("%s (%s)", referrer.getDbClass().getName(), rd.getFieldL().getName());
                        JLabel lblDesc = new JLabel(strDesc);
                        lblDesc.setToolTipText(String.format("Relation: %s", rd.getName()));

                        minColSize(l.add(lblDesc, TCell));
                        minColSize(l.add(link, TCellH));
                        // Counts only rows actually added, so 0 means no relation had any
                        // referrer, and DetailsPanel then leaves this panel out.
                        mRelatedItemsDisplayed++;
                    }
                }
                if (count > mMaxRelRows)
                {
                    l.newline();
                    String text = String.format("%s for %d more %ss...",
                            AUtil.capitalizeFirst(rd.getFieldL().getName()), count - mMaxRelRows,
                            rd.getDbClassL().getName());
                    Action a = DbObjectDetailsUI.showAllLeftRelatedAction(this, dbo, rd,view);
                    ALinkLabel link = new ALinkLabel(text, a);
                    l.add(link, TCellH.width(0).indent());
                }
            }

            return tablePanel;
        }

        public long getRelatedItemsDisplayed() {return mRelatedItemsDisplayed;}
    }

    /**
     * A separate dialog that lists every relation of the object's class together with the related
     * objects' keys.
     */
    public static class DbObjectRelationsUI extends ADialog
    {
        protected DbObject mDbObject;
        protected DbClass mDbClass;
        protected AAppView mView;
        protected JPanel mPnlContent;
        protected JPanel mPnlBottom;
        protected JButton mBtnClose;

        protected DbObjectRelationsUI(Component owner, DbObject dbo, AAppView view)
        {
            super(owner);
            setRecallBounds(false);

            mDbObject = dbo;
            mDbClass = dbo.getDbClass();
            mView = view;

            String title;
            // Objects without a Db are titled by their Java class name, because they have no
            // DbClass or key.
            title = (dbo.getDb() == null ?
                    String.format("Relation Definitions: %s", dbo.getClass().getName()) :
                    String.format("Relation Definitions: %s %s", dbo.getDbClass().getName(), dbo.getKeyStr()));
            setTitle(title);

            GridBagManager l = GridBagManager.layout(this);
            mPnlContent = (JPanel) l.add(new JPanel(), GridBagManager.FILLX_REMAINX.noInsets());
            mPnlContent.setLayout(new AFillLayout());

            l.newline();
            l.addFillY();

            mPnlBottom = l.pushFillXRemainX();
            l.addFillX();
            mBtnClose = (JButton) l.add(new JButton("Close"));
            l.pop();
            UIUtil.enableEscapeClose(this, mBtnClose);

            updateData();
            UIUtil.center(this);
        }

        /**
         * Rebuilds the panel from the current database state, then repacks and clamps the dialog.
         */
        public void updateData()
        {
            mPnlContent.removeAll();
            mPnlContent.add(new RelationsPanel(mDbObject,mView));
            resizeDialog();
        }

        /** Resize/repack the dialog, overriding the change threshold if it's smaller than current.*/
        protected void resizeDialog()
        {
            pack();
            setMinimumSize(null);
            setMinimumSize(getMinimumSize());

            // If we're > 2/3 of screen width or 4/5 of screen height, constrain.
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension max = new Dimension(screen.width * 2/3, screen.height * 4/5);

            Dimension cur = getSize();
            if (cur.width > max.width || cur.height > max.height)
                setSize(Math.min(cur.width, max.width), Math.min(cur.height, max.height));

            repaint();
        }
    }

    /**
     * Shows one row per relation of the object's class: the relation name, the related keys and
     * the declared right-hand class.
     */
    public static class RelationsPanel extends JPanel
    {
        public RelationsPanel(DbObject dbo, AAppView view)
        {
            GridBagManager l = GridBagManager.layout(this);

            // Push a layout in which the last column will fill all the
            // available X space in the panel.

            // The title should be trivial unless we're displaying a placeholder object that has no dbclass.
            l.push(String.format("Relations (reference %s on left)", dbo.getClass().getSimpleName()),
                    GridBagManager.FILLX_REMAINX);

            // Maybe it would be more natural to have the rel name go between objects, but practically,
            // showing its name helps us work with relations on big systems and debugging.
            listHdr(l.add("Relation", TCellH));
            listHdr(l.add("Related Object Key", TCellH));
            listHdr(l.add("Declared Right DbClass", TCellFillX));
            DbClass dbc = dbo.getDbClass();
            // Falls back to the current Db for placeholder objects without a DbClass. If that also
            // fails, only the headers are shown.
            if (dbc == null && OrbitIO.getCurDb() != null)
                dbc = OrbitIO.getCurDb().getDbClass(dbo.getClass());
            if (dbc != null)
            {
                for (DbRelationDef rel : dbc.getRelations())
                {
                    l.newline();

                    minColSize(l.add(rel.getName(), TCell));

                    // Joins the related keys with newlines, for example "A\nB". No related objects
                    // gives "{none}", and a null entry also shows "{none}" in its place.
                    String s = "";
                    int i = 0;
                    for (DbObject related : rel.getRelated(dbo))
                    {
                        if (i > 0)
                            s += "\n";
                        s += (related == null ? "{none}" : related.getKeyStr());
                        i++;
                    }
                    if (i == 0)
                        s += "{none}";
                    l.add(s, TCell);

                    // A relation with no declared right-hand class shows "{Unknown}".
                    DbClass dbcr = rel.getDbClassR();
                    String rightClassName = (dbcr == null ? "{Unknown}" : dbcr.getName());
                    minColSize(l.add(rightClassName, TCellH));
                }
            }

            l.pop();
        }
    }


    /**
     * Lists every object that refers to one object through a single relation; it is opened from
     * the references "more" link.
     */
    public static class AllLeftRelatedUI extends ADialog
    {
        protected DbObject mDbObjectR;
        protected DbRelationDef mRelation;
        protected AAppView mView;
        protected JPanel mPnlContent;
        protected JPanel mPnlBottom;
        protected JButton mBtnClose;

        public AllLeftRelatedUI(Component uiOwner, DbObject dboRight, DbRelationDef rd, AAppView view)
        {
            super(uiOwner);
            setRecallBounds(false);

            mDbObjectR = dboRight;
            mRelation = rd;
            mView = view;

            String title;
            title = (dboRight.getDb() == null ?
                    String.format("References to: %s", dboRight.getClass().getName()) :
                    String.format("References to: %s %s", dboRight.getDbClass().getName(), dboRight.getKeyStr()));
            setTitle(title);

            GridBagManager l = GridBagManager.layout(this);

            // Add a little text at the top.
            String strObjR = mDbObjectR.getKeyStr();
            if (strObjR == null)
                strObjR = mDbObjectR.toString();
            // Names the referenced object and the left-hand field that points to it, falling back
            // to toString when there is no key.
            String strDesc = String.format("%s is referenced in field '%s' for:", strObjR, rd.getFieldL().getName());
            JLabel lblDesc = new JLabel(strDesc);
            lblDesc.setToolTipText(String.format("Relation: %s", rd.getName()));
            l.addNl(strDesc);

            // FILLALL_REMAINX lets the scrolling list take all the space between the heading and
            // the Close row.
            mPnlContent = (JPanel) l.add(new JPanel(), GridBagManager.FILLALL_REMAINX.noInsets());
            mPnlContent.setLayout(new AFillLayout());

            l.newline();

            mPnlBottom = l.pushFillXRemainX();
            l.addFillX();
            mBtnClose = (JButton) l.add(new JButton("Close"));
            l.pop();
            UIUtil.enableEscapeClose(this, mBtnClose);

            updateData();
            UIUtil.center(this);
            UIUtil.enableEscapeClose(this, mBtnClose);
        }

        public void updateData()
        {
            mPnlContent.removeAll();
            mPnlContent.add(new JScrollPane(new ReferencesList(mDbObjectR,mRelation,mView)));
            resizeDialog();
        }

        /** Resize/repack the dialog, overriding the change threshold if it's smaller than current.*/
        protected void resizeDialog()
        {
            pack();
            setMinimumSize(null);
            setMinimumSize(getMinimumSize());

            // If we're > 2/3 of screen width or 4/5 of screen height, constrain.
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension max = new Dimension(screen.width * 2/3, screen.height * 4/5);

            Dimension cur = getSize();
            if (cur.width > max.width || cur.height > max.height)
                setSize(Math.min(cur.width, max.width), Math.min(cur.height, max.height));

            repaint();
        }
    }

    /** A list implementation with the following:
     * (1) uses a single link component to execute the navigation.
     * (2) filters clicks to make sure they're right on the object panel.
     */
    public static class ReferencesList extends JList<DbObject>
    {
        protected LinkedList<DbObject> mReferrers = Lists.newLinkedList();
        protected AAppView mView;
        protected MyCellRenderer mCellRenderer = new MyCellRenderer();

        public ReferencesList(DbObject dboRight, DbRelationDef rd, AAppView view)
        {
            mView = view;

            // Copies the referrers once, so later database changes show only after updateData
            // rebuilds the list.
            for (DbObject referrer : rd.getRelated(dboRight, false))
                mReferrers.add(referrer);
            // Sorted by the HTML label, which puts the type first, so entries group by type and
            // then by description.
            Collections.sort(mReferrers, (a,b)->(getLabel(a).compareTo(getLabel(b))));

            setModel(mModel);
            setCellRenderer(mCellRenderer);
            addListSelectionListener(mSelectionListener);
            addMouseListener(mMouseAdapter);
            addMouseMotionListener(mMouseAdapter);
        }

        /** Generate a label for the list item (based on DbObject). */
        public String getLabel(DbObject dbo)
        {
            if (dbo == null)
                return NULL_STR2;
            String type = getType(dbo);
            String desc = getDesc(dbo);
            return String.format("<html>%s <a href='#'>%s</a>", type, desc);
        }

        /** Get the description. */
        protected String getDesc(DbObject dbo)
        {
            if (dbo == null)
                return NULL_STR2;
            // Objects outside a database, or whose class has no key fields, are described by
            // toString, because no usable key exists.
            return (dbo.getDb() == null || !dbo.getDbClass().hasKeyFields() ?
                    dbo.toString() : dbo.getKeyStr());
        }

        /** Get the DbClass name (or class simple name if no dbclass). */
        protected String getType(DbObject dbo)
        {
            if (dbo == null)
                return NULL_STR2;
            return (dbo.getDb() == null ?
                    dbo.getClass().getSimpleName() : dbo.getDbClass().getName());
        }

        /**
         * A read-only view of mReferrers; no change events are fired because the list never
         * changes after construction.
         */
        protected ListModel<DbObject> mModel = new AbstractListModel<DbObject>()
        {
            @Override
            public int getSize() {return mReferrers.size();}

            @Override
            public DbObject getElementAt(int index) {return mReferrers.get(index);}
        };

        protected ListSelectionListener mSelectionListener = new ListSelectionListener()
        {
            // Clears every new selection, so rows never stay highlighted; navigation happens only
            // through link clicks.
            @Override
            public void valueChanged(ListSelectionEvent e) {clearSelection();}
        };

        protected MouseAdapter mMouseAdapter = new MouseAdapter()
        {
            // Holds the last cursor set; -1 stands for the default (null) cursor. It lets
            // mouseMoved skip setCursor when nothing changed.
            int mLastCursor = -1;

            @Override
            public void mouseMoved(MouseEvent e)
            {
                int idx = getLinkIndexUnderMouse(e);
                if (idx < 0)
                    setPointer(-1);
                else
                    setPointer(Cursor.HAND_CURSOR);
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                int idx = getLinkIndexUnderMouse(e);
                if (idx < 0)
                    return;
                DbObject dbo = mModel.getElementAt(idx);
                if (dbo == null)
                    return;
                DbObjectDetailsUI.show(ReferencesList.this, dbo, null, mView);
            }

            // locationToIndex returns the nearest cell even below the last row, so the point must
            // also fall inside that cell's bounds. idx < 0 is tested first, so the null bounds of
            // an empty list are never used. The point is then moved into cell coordinates for the
            // renderer's link test.
            protected int getLinkIndexUnderMouse(MouseEvent e)
            {
                Point loc = e.getPoint();
                int idx = locationToIndex(loc);
                Rectangle cellBounds = getCellBounds(idx, idx);
                if (idx < 0 || !cellBounds.contains(loc))
                    idx = -1;
                else
                {
                    loc.x -= cellBounds.x;
                    loc.y -= cellBounds.y;
                    if (!mCellRenderer.hitLink(idx, loc))
                        idx = -1;
                }
                return idx;
            }

            protected void setPointer(int predefCursor)
            {
                if (predefCursor == mLastCursor)
                    return;
                Cursor cursor = (predefCursor == -1 ?
                        null : Cursor.getPredefinedCursor(predefCursor));
                ReferencesList.this.setCursor(cursor);
                mLastCursor = predefCursor;
            }
        };

        /**
         * One panel is reused to paint every cell, as Swing renderers usually are. hitLink reuses
         * it to measure the link's position.
         */
        protected class MyCellRenderer implements ListCellRenderer<DbObject>
        {
            protected JPanel mPnl = new JPanel();
            protected JLabel mLblType = new JLabel();
            protected ALinkLabel mLinkObj = new ALinkLabel();

            protected MyCellRenderer()
            {
                mPnl.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                mPnl.add(mLblType);
                mPnl.add(mLinkObj);
            }

            @Override
            public Component getListCellRendererComponent(JList<? extends DbObject> list,
                    DbObject value, int index, boolean isSelected, boolean cellHasFocus)
            {
                setCurItem(value);
                return mPnl;
            }

            protected void setCurItem(DbObject dbo)
            {
                mLblType.setText(getType(dbo) + " ");
                mLinkObj.setText(getDesc(dbo));
            }

            /**
             * Re-renders the item to measure it. Because FlowLayout has no gaps, the link starts
             * right after the type label at y 0. For example, a 60-pixel label and an 80x16 link
             * give hits for x 60 to 139 and y 0 to 15.
             */
            public boolean hitLink(int idx, Point loc)
            {
                DbObject dbo = mModel.getElementAt(idx);
                setCurItem(dbo);
                Dimension dimLbl = mLblType.getPreferredSize();
                Dimension dimLink = mLinkObj.getPreferredSize();
                Rectangle rLink = new Rectangle(dimLink);
                rLink.translate(dimLbl.width, 0);
                return rLink.contains(loc);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Actions
    //--------------------------------------------------------------------------------------------
    /** Returns an action which opens an EditDbFieldUI for the field. */
    public static Action editFieldAction(final String text, final Component owner, final DbObject obj,
            final DbFieldDef field, AAppView view)
    {
        return new AbstractAction(text)
        {
            public void actionPerformed(ActionEvent e)
            {
                // Show the field dialog.
                EditDbFieldUI.edit(obj, field, owner);
            }
        };
    }

    /**
     * Opens the field editor for several objects, so one edit applies to every object in objSet.
     */
    private static Action editSetFieldAction(String text,Component owner, Set<DbObject> objSet, DbFieldDef field)
    {
        return new AbstractAction(text)
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                EditDbFieldUI.editSet(objSet,field,owner);
            }
        };
    }

    /** Returns an action which shows the DbObjectDetailsUI for the object. */
    public static Action showRelatedObjectAction(final Component uiOwner, final String text,
            final DbObject obj, final DevicePath path, final AAppView view)
    {
        return new AbstractAction(text)
        {
            public void actionPerformed(ActionEvent e)
            {
                // Show the details dialog.
                DbObjectDetailsUI.show(uiOwner, obj, path, view);
            }
        };
    }

    /** Returns an action which adds the object to the call tree and shows its details. */
    public Action getRelatedObjectInCallTreeAction(final Component uiOwner, final String text,
            final DbObject obj, final DevicePath path, final AAppView view)
    {
        return new AbstractAction(text)
        {
            public void actionPerformed(ActionEvent e)
            {
                // Add the object under the current node and show it.
                CallTreeNode parent = mDboNode;
                CallDboNode tmp = parent.addChild(obj,path);
                setDetialPanel(tmp);
                mCallTreeModel.reload();
                mCallTree.makeVisible(new TreePath(mCallTreeModel.getPathToRoot(tmp)));
            }
        };
    }

    /**
     * Opens a new relations dialog on every click, with uiOwner as its parent.
     */
    public static Action showRelationsAction(final Component uiOwner, final DbObject dbo, final AAppView view)
    {
        return new AbstractAction("Relations")
        {
            public void actionPerformed(ActionEvent e)
            {
                // Show the relation dialog.
                DbObjectRelationsUI dlg = new DbObjectRelationsUI(uiOwner, dbo, view);
                dlg.setVisible(true);
            }
        };
    }

    /**
     * Has no name of its own; the link label supplies the visible text.
     */
    public static Action showAllLeftRelatedAction(final Component uiOwner, final DbObject dboRight,
            final DbRelationDef rd, final AAppView view)
    {
        return new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // Show the references dialog.
                AllLeftRelatedUI dlg = new AllLeftRelatedUI(uiOwner, dboRight, rd, view);
                dlg.setVisible(true);
            }
        };
    }

    /**
     * The attachment dialog is parented to the window containing uiOwner. The return value is
     * whatever that dialog reports as created after setVisible returns.
     */
    public static Attachment addAttachment(Component uiOwner, DbObject attachmentOwner)
    {
        // Show the ExternalAttachmentUI in the window that contains uiOwner.
        ExternalAttachmentUI eaui = ExternalAttachmentUI.create(
                UIUtil.getParentWindow(uiOwner), attachmentOwner);
        eaui.setVisible(true);
        return eaui.getCreatedAttachment();
    }

    /** Asks the user to confirm, then removes the attachment.
     * @return true if the attachment is deleted, false otherwise. */
    public static boolean deleteAttachment(Attachment a)
    {
        int response = JOptionPane.showConfirmDialog(OrbitIO.getMainWindow(),
                "Are you sure you want to remove the attachment?", "Confirm Remove", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (response == JOptionPane.YES_OPTION)
        {
            Object result = Cp.exec("ExternalAttachment.remove(\"%s\", \"%s\", \"%s\", \"%s\")",
                    a.getOwner().getDbClass().getName(), a.getOwner().getKeyStr(),
                    a.getType(), a.getURI().toString());
            if (Boolean.TRUE.equals(result))
                return true;
        }
        return false;
    }

    /** Make a button smaller, generally for use in tables. */
    protected static JButton smallButton(JButton b)
    {
        b.setFont(b.getFont().deriveFont((float) (b.getFont().getSize() - 2)));
        b.setMargin(new Insets(0, 0, 0, 0));
        return b;
    }

    /**
     * Header style: bold text on a translucent tint (alpha 30) of the label's own foreground;
     * setOpaque makes the tint visible.
     */
    protected static JLabel listHdr(JLabel l)
    {
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        l.setBackground(AColor.withAlpha(l.getForeground(), 30));
        l.setOpaque(true);
        return l;
    }

    /**
     * For example, a minimum width of 350 becomes 100 and 40 stays 40, so the grid can shrink the
     * cell and leave the rest to wrap or clip.
     */
    protected static Component minColSize(Component comp)
    {
        // Controls the size of the second column...for really long strings we don't want it to
        // get unboundedly wide.
        Dimension minSize = comp.getMinimumSize();
        minSize.width = Math.min(minSize.width, 100);
        comp.setMinimumSize(minSize);
        return comp;
    }


    //--------------------------------------------------------------------------------------------
    // Classes
    //--------------------------------------------------------------------------------------------
    protected class CallTree extends ATree
    {
        public CallTree(CallTreeModel model)
        {
            super(model);
            addTreeSelectionListener(mTreeSelectionListener);
            setShowsRootHandles(false);
            setRootVisible(false);
        }

        /**
         * One selected node shows that object; several build an edit set of path/object pairs.
         * mPrevNode skips rebuilding when the same single node is selected again.
         */
        protected TreeSelectionListener mTreeSelectionListener = new TreeSelectionListener()
        {
            CallTreeNode mPrevNode = null;
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                TreePath[] paths = getSelectionPaths();
                if(paths == null)
                    return;

                if(paths.length==1)
                {
                    // Assumes every node in the tree is a CallTreeNode; the model only ever adds
                    // such nodes.
                    CallTreeNode selNode = (CallTreeNode) getLastSelectedPathComponent();
                    if(selNode==mPrevNode) return;
                    setDetialPanel(selNode);
                    mPrevNode = selNode;
                }
                else
                {
                    Set<APair<DevicePath,DbObject>> editSet = new HashSet<>();

                    // Nodes that are not CallTreeNodes are skipped, so they never enter the edit
                    // set.
                    for(TreePath path : paths)
                    {
                        Object item = path.getLastPathComponent();
                        if(item instanceof CallTreeNode)
                        {
                            CallTreeNode node = (CallTreeNode)item;
                            editSet.add(new APair<>(node.getDevicePath(),node.getDbObject()));
                        }
                    }
                    setDetialPanel(editSet);
                }
            }
        };

        @Override
        public void setSelectionPath(TreePath path)
        {
            // Scrolls after selecting, so a node set from code, for example after adding a trace
            // link, is always visible.
            super.setSelectionPath(path);
            scrollPathToVisible(path);
        }
    }

    /**
     * Owns a CallRootNode created at construction; every tree node comes from that root's addChild
     * calls.
     */
    protected class CallTreeModel extends ATreeModel
    {
        CallTreeModel()
        {
            CallRootNode rootNode = new CallRootNode(this);
            setRoot(rootNode);
        }
        public void initTree(CallTree tree) {}
        public DbObject getDbObject()
        {
            return ATreeUtil.getBreadthFirstItr(this)
                    .stream()
                    .map(treePath -> treePath.getLastPathComponent())
                    .filter(treeNode -> treeNode instanceof CallTreeNode)
                    .map(treeNode -> (CallTreeNode)treeNode)
                    .map(diffTreeNode -> diffTreeNode.getDbObject())
                    .findAny() // Only one object
                    .orElse(null);
        }
    }

    /**
     * Child lists are prepared by the subclasses, so populateChildren only returns them and
     * nothing is loaded lazily.
     */
    protected abstract class CallTreeNode extends ALazyTreeNode
    {
        /** Constructor for root node. */
        public CallTreeNode(CallTreeModel model) {super(model);}

        /** Constructor for non-root nodes. */
        public CallTreeNode(CallTreeNode parent) {super(parent);}

        public abstract DbObject getDbObject();
        public abstract DevicePath getDevicePath();

        /** Just a typed convenience method. */
        public CallTreeModel getCallTreeModel() {return (CallTreeModel) getTreeModel();}

        /**
         * Filters the children to CallTreeNode, and returns an empty iterator when there is no
         * child list.
         */
        public IterableIterator<CallTreeNode> getChildren() {
            populateChildrenAsNeeded();
            if (mChildren == null)
                return AEmptyItr.create();

            return new StreamIterableIterator(mChildren.stream()
                    .filter(CallTreeNode.class::isInstance)
                    .map(CallTreeNode.class::cast));
        }

        /**
         * Returns the existing child holding the same object instance with an equal path.
         * Otherwise it builds a new list with the new node appended and replaces mChildren, and
         * callers must reload the model. For example, adding the same net under one node twice
         * returns the first node.
         */
        public CallDboNode addChild(DbObject dbo,DevicePath path)
        {
            if(mChildren==null)
                mChildren = new ArrayList<>();
            for(CallTreeNode n : getChildren()){
                if(n.getDbObject()!=dbo || !Objects.equals(n.getDevicePath(), path))
                    continue;
                return (CallDboNode)n;
            }
            ArrayList<CallTreeNode> newChildren = new ArrayList<>();
            for(CallTreeNode n : getChildren())newChildren.add(n);
            CallDboNode n = new CallDboNode(this,dbo,path);
            newChildren.add(n);
            mChildren = newChildren;
            return n;
        }
    }

    /**
     * Hidden root; its null object and path make setDetialPanel ignore it if it is ever selected.
     */
    protected class CallRootNode extends CallTreeNode
    {
        public CallRootNode(CallTreeModel model)
        {
            super(model);
            mChildren = new ArrayList<>();
        }

        @Override public DbObject getDbObject() {return null;}
        @Override public DevicePath getDevicePath() { return null; }
        @Override public List<? extends ATreeNode> populateChildren() {return mChildren;}
        @Override public String getText() {return "+";}
    }

    /**
     * Holds the object and device path shown when this node is selected.
     */
    protected class CallDboNode extends CallTreeNode
    {
        private DbObject mDbo;
        private DevicePath mPath;

        public CallDboNode(CallTreeNode parent, DbObject dbo, DevicePath path)
        {
            super(parent);
            mChildren = new ArrayList<>();
            mDbo = dbo;
            mPath = path;
        }

        @Override public DbObject getDbObject() {return mDbo;}
        @Override public DevicePath getDevicePath() {return mPath;}
        @Override public List<? extends ATreeNode> populateChildren() {return mChildren;}
        /**
         * Label is the class name plus the object's "name" value, or toString when that value is
         * null, for example Device 'U1'. The object must have a DbClass.
         */
        @Override public String getText() {
            String className = mDbo.getDbClass().getName();
            Object name = mDbo.getValue("name");
            if(name==null)
                name = mDbo.toString();
            return className+" '"+name+"'";
        }
        /**
         * Uses the DB explorer's icon for the object's type, so the tree matches the explorer.
         */
        @Override public Icon getIcon() {return DbExplorerPanel.getIconForDbObject(mDbo);}

    }

}

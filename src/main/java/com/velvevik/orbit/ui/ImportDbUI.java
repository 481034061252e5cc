package com.velvevik.orbit.ui;

import com.google.common.io.Files;
import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADocumentAdapter;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.AHtmlPane;
import com.velvevik.acl.ui.AListConnectionManager;
import com.velvevik.acl.ui.AListConnectionOverlay;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.ATitledBorder;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.acl.xml.AXSaxUtil;
import com.velvevik.orbit.OrbitDbReader;
import com.velvevik.orbit.OrbitDbReaderFiltered;
import com.velvevik.orbit.OrbitDbReaderImport;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;

/**
 * UI Dialog to select a db file to import.
 */
public class ImportDbUI extends ADialog
{

    protected static ImportDbUI mCurImportDbUI = null;

    /**
     * Shows the dialog to import a db file
     * @param owner Owner window for the GUI
     * @return True if import is successful, false otherwise
     */
    public static boolean importDb(Window owner)
    {
        ImportDbUI ui = new ImportDbUI(owner);
        // The dialog is application-modal, so this blocks until it closes. mImported then holds
        // the outcome of the last OK.
        ui.setVisible(true);
        return ui.mImported;
    }

    /**
     * Imports the specified db file and class/key pair
     *
     * <p>When <code>className</code> and <code>key</code> are <code>null</code>
     * the entire database is imported.</p>
     * @param path db path
     * @param className db class to import
     * @param key db class key to import
     * @return True if import is successful, false otherwise
     */
    public static boolean importDb(String path, String className, String key)
    {
        return importDb(path, className, key, false);
    }

    /**
     * Imports the specified db file and class/key pair
     *
     * <p>When <code>className</code> and <code>key</code> are <code>null</code>
     * the entire database is imported.</p>
     * @param path db path
     * @param className db class to import
     * @param key db class key to import
     * @param quiet True if messages are <em>not</em> to be logged. When <code>false</code> a msg is logged <em>before</em> importing and <em>after</em> importing completes.
     * @return True if import is successful, false otherwise
     */
    public static boolean importDb(String path, String className, String key, boolean quiet)
    {
        Db db = OrbitIO.getCurDb();
        File file = new File(path);
        if (!file.canRead())
        {
            ALog.logError("Unable to read '%s'.", path);
            return false;
        }
        OrbitDbReaderImport dbr = new OrbitDbReaderImport(db);

        // Both must be non-null for a selective import; if either is null, the whole file is
        // imported.
        if (className != null && key != null)
        {
            DbClass dbClass = db.getDbClass(className);
            if (dbClass == null)
            {
                if (!quiet) ALog.logError("Invalid database class '%s' specified.", className);
                return false;
            }

            if (!dbr.setImport(dbClass, key))
            {
                if (!quiet) ALog.logError("Unable to import specified item: %s '%s'.", className, key);
                return false;
            }
        }
        else
        {
            // Only whole-file imports log this. "Unable to read" and "Import failed" are logged
            // even when quiet.
            if (!quiet) ALog.logInfo("Importing '%s'.", path);
        }

        if (!dbr.read(path))
        {
            ALog.logError("Import failed.");
            return false;
        }

        if (!quiet) ALog.logInfo("Import complete.");
        return true;
    }

    /**
     * Imports the specified OIO file
     *
     * @param file .oio file to import
     * @param scope Scope information of the file's data
     * @param scopeStr Human-readable string describing the scope
     * @return Returns true if the import succeeded or false otherwise
     */
    public static boolean importOIO(File file, OrbitDbReader.Scope scope, String scopeStr)
    {
        Window uiOwner = OrbitIO.getMainWindow();

        String[] AllOpts = { "Current Design", "New Design", "Cancel" };
        // Reuses the AllOpts elements so the identity checks below match whichever array was
        // shown.
        String[] OnlyNewOpts = { AllOpts[1], AllOpts[2] };

        // Create any additional scope data info: additional text describing the scope data to import.
        String  details = "";
        for (String key : scope.getProps().keySet())
        {
            if (details.length() > 0)
                details += "\n";
            details +=  String.format("    %s: %s", key, scope.getProps().get(key));
        }
        // Builds the tail of the prompt sentence. With no scope properties it is ". ", so the text
        // reads "...for a 'X'. Would you...". With one property layer=Top it becomes ":\n\n
        // layer: Top\n\n". Several properties are joined by newlines in the map's iteration order.
        if (details.length() == 0)
            details = ". ";
        else
            details = String.format(":\n\n%s\n\n", details);

        // Check if we can import the .oio file into the current design
        ImportVersionCheck versionCheck = ImportVersionCheck.create(uiOwner, file);
        // The version check may already have shown its own confirmation. An unreadable file, a bad
        // version or a declined mismatch ends the import here, before the destination question.
        if (!versionCheck.getOK())
            return false;

        // Ask the user where to import the .oio
        String msg;
        String[] opts;
        if (OrbitIO.getCurDb() != null)
        {
            msg =
                    String.format("The file '%s' contains data " +
                            " for a '%s'%s" +
                            "Would you like to import the data into the current design or a new, empty design?",
                            file.getPath(), // The name of the file
                            scopeStr, // The database scope title
                            details); // Provide any additional details about the database scope

            opts = AllOpts;
        }
        else
        {
            msg =
                    String.format("The file '%s' contains data " +
                            " for a '%s', " +
                            "would you like to import the data into a new, empty design?",
                            file.getPath(), // The name of the design file
                            scopeStr); // The database scope title

            opts = OnlyNewOpts;
        }

        JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
        op.setOptions(opts);
        JDialog dlg = op.createDialog(uiOwner, "Confirm Import");
        dlg.setVisible(true);

        // Get the user's selection and import the .oio scope into the current design or a new design or cancel the import
        Object res = op.getValue();
        // Identity comparison is intended. JOptionPane returns the very option object that was
        // clicked, and OnlyNewOpts holds the same String instances as AllOpts. Closing the prompt
        // without a choice yields a value that matches neither, which cancels.
        if (res != AllOpts[0] &&
                res != AllOpts[1])
            return false; // Cancel the import

        // If the user wants to import into a new design, create it now (and make it the current design).
        // Then, initialize and read the .oio file into the current design.
        // If the user wants to import into the current design, create the import dbr and read the .oio file.
        if (res == AllOpts[1]) // New Design
        {
            Design design = (Design) Cp.exec("OrbitIO.createDesign().orElse(null)");
            if (design == null)
            {
                ALog.logError("Error creating a new design.");
                return false;
            }

            // Now that a new design has been created, read the .oio file
            return (Boolean) Cp.exec("com.velvevik.orbit.ui.ImportDbUI.importDb(%s, null, null)", Cp.getFileAsArgument(file.getPath()));
        }

        // The user wants to import the scope into the current design

        // First, prompt the user for the substrate mapping
        Db curDb = OrbitIO.getCurDb();
        ImportMergeOptsUI dlgOpts = new ImportMergeOptsUI(curDb, file);
        // Made modal before showing, so setVisible blocks until the user closes it and the choices
        // read below are final.
        dlgOpts.setModal(true);
        dlgOpts.setVisible(true);
        if (!dlgOpts.getUserOked())
            return false;

        // Create the import dbr and read the scope file.
        Cp.exec("unset(\"_dbr\")");
        Cp.exec("_dbr = new com.velvevik.orbit.OrbitDbReaderImport(curDb())");
        if (versionCheck.getAllowOtherVersion())
            Cp.exec("_dbr.setAllowDifferentVersion(true)");

        try
        {
            // Merge substrate maps
            for (Map.Entry<String, String> ent : dlgOpts.getSubstrateMap().entrySet())
            {
                // A null value means the source substrate has no target and is imported as a new
                // one. So is a source name removed from the map. Only real pairs reach the reader.
                if (ent.getValue() != null)
                    Cp.exec("_dbr.addSubstrateMap(%s, %s)", toStringArgument(ent.getKey()), toStringArgument(ent.getValue())); // Merge the substrate map
            }

            // Update the options for conflicting templates/personalities
            OrbitDbReaderImport.ConflictOpt tco = dlgOpts.getTemplateConflictOpt();
            // KeepDup is never sent; choosing it leaves the reader's own setting untouched.
            if (tco != OrbitDbReaderImport.ConflictOpt.KeepDup)
            {
                Cp.exec("_dbr.setConflictingTemplateOption(com.velvevik.orbit.OrbitDbReaderImport.ConflictOpt.%s)",
                                tco.name()
                        );
            }
            OrbitDbReaderImport.ConflictOpt pco = dlgOpts.getPersonalityConflictOpt();
            if (pco != OrbitDbReaderImport.ConflictOpt.KeepDup)
            {
                Cp.exec("_dbr.setConflictingPersonalityOption(com.velvevik.orbit.OrbitDbReaderImport.ConflictOpt.%s)",
                                pco.name()
                        );
            }
            // Finally, read the scope from the .oio file
            Boolean readResult = (Boolean) Cp.exec("_dbr.read(%s)", Cp.getFileAsArgument(file.getPath()));
            // A null result from the command is treated as a failed read.
            return readResult == null ? false : readResult.booleanValue();
        }
        finally
        {
            Cp.exec("unset(\"_dbr\")");
        }
    }

    /**
     * Formats a string as a quoted string literal argument for a command.
     * @param s The string value
     * @return The quoted, escaped literal
     */
    private static String toStringArgument(String s)
    {
        // Capacity covers the two quotes; escaped characters grow the buffer as needed. For
        // example, a"b\c becomes "a\"b\\c", quotes included. A null string throws.
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c); break;
            }
        }
        sb.append('"');
        return sb.toString();
    }


    // UI components
    protected boolean mImported = false;
    protected AFileChooserControl mFileChooser;
    protected boolean mIsPathValid = false;
    protected JCheckBox mCbImportAll;
    protected JPanel mPnlImportSel;
    protected ATreeModel mTreeModel = null;
    protected JTree mTreeDesignHierarchy;
    protected JTextField mTxtStatus;
    protected JButton mBtnOk;

    /**
     * Creates the import dialog
     *
     * @param owner Owner window
     */
    public ImportDbUI(Window owner)
    {
        super(owner, "Import Design", ModalityType.APPLICATION_MODAL);
        GridBagManager l = new GridBagManager(getContentPane());

        // Create the file selection so user can select database to open
        l.add("File:");
        mFileChooser = new AFileChooserControl();
        mFileChooser.addChoosableFileFilter(OrbitIO.OIO_FILE_FILTER);
        l.add(mFileChooser, GridBagManager.FILLX);
        mFileChooser.getTextField().getDocument().addDocumentListener(new ADocumentAdapter()
        {
            @Override
            public void documentChanged(DocumentEvent e)
            {
                updateSelectedFile();
            }
        });

        // Create the import all selection
        l.newline();
        mCbImportAll = new JCheckBox("Import entire design");
        mCbImportAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                importAllChanged();
            }
        });
        l.addNl(mCbImportAll, GridBagManager.LEFT_REMAINX);

        // Create the hierarchy viewing
        mPnlImportSel = new JPanel();
        mPnlImportSel.setBorder(new ATitledBorder("Import Selection", mPnlImportSel));
        mTreeModel = new ATreeModel(null);
        mTreeDesignHierarchy = new JTree(mTreeModel);
        mTreeDesignHierarchy.setCellRenderer(new ATreeCellRenderer());
        // The root is hidden, but handles are shown so the top-level groups can still be expanded.
        mTreeDesignHierarchy.setRootVisible(false);
        mTreeDesignHierarchy.setShowsRootHandles(true);
        DefaultTreeSelectionModel selModel = new DefaultTreeSelectionModel();
        // Single selection, so getSelectionPath gives the one item to import.
        selModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        mTreeDesignHierarchy.setSelectionModel(selModel);
        mTreeDesignHierarchy.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                enableControls();
            }
        });
        GridBagManager.layout(mPnlImportSel).add(new JScrollPane(mTreeDesignHierarchy), GridBagManager.FILLALL);
        l.addNl(mPnlImportSel, GridBagManager.FILLALL_REMAINX);


        l.pushFillXRemainX();
        mTxtStatus = new JTextField();
        mTxtStatus.setEditable(false);
        mTxtStatus.setFocusable(false);
        mTxtStatus.setBorder(null);
        l.add(mTxtStatus, GridBagManager.FILLX);

        mBtnOk = new JButton("OK");
        l.add(mBtnOk, GridBagManager.RIGHT);
        mBtnOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ok();
            }
        });
        JButton btnCancel = new JButton("Cancel");
        l.add(btnCancel, GridBagManager.RIGHT);

        l.pop(); // mTxtStatus / mBtnOk / btnCancel

        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
        pack();
        UIUtil.center(this);

        updateSelectedFile();

        // Lets the static getHierarchy reuse this dialog's loaded hierarchy while it is open. Only
        // the most recently built dialog is tracked.
        mCurImportDbUI = this;
    }

    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // Cleared on close so that a closed dialog's hierarchy is never reused.
        if (e.getID() == WindowEvent.WINDOW_CLOSED)
            mCurImportDbUI = null;
        super.processWindowEvent(e);
    }

    /**
     * Sets the status
     * @param fmt Format string
     * @param args Format arguments
     */
    protected void setStatus(String fmt, Object... args)
    {
        if (fmt == null)
            fmt = "";
        // fmt is a format string, so text containing % must go in args, not in fmt.
        String text = String.format(fmt, args);
        mTxtStatus.setText(text);
        Dimension d = mTxtStatus.getSize();
        // Painted at once because the status is often set just before a blocking call on the event
        // thread, such as loading the hierarchy. A normal repaint would only happen after that
        // call finishes.
        mTxtStatus.paintImmediately(0, 0, d.width, d.height);
        // An empty status removes the tooltip instead of showing an empty one.
        mTxtStatus.setToolTipText(text.length() > 0 ? text : null);
    }

    /**
     * Clears the status
     */
    protected void clearStatus()
    {
        setStatus("");
    }

    /**
     * Import specified db file
     */
    protected void ok()
    {
        clearStatus();
        // The literal word null, not a quoted string. The command then passes null for both
        // arguments and importDb imports the whole file.
        String className = "null";
        String key = "null";

        if (!mCbImportAll.isSelected())
        {
            APair<String, String> sel = getSelectedImportItem();
            if (sel == null)
            {
                ALog.logError("No item selected to import.");
                assert false; // /!\ UI didn't update.
                return;
            }

            // Quoted and escaped so that names containing quotes or backslashes arrive as single
            // string arguments.
            className = toStringArgument(sel.first);
            key = toStringArgument(sel.second);
        }

        mImported = (Boolean) Cp.exec("com.velvevik.orbit.ui.ImportDbUI.importDb(%s, %s, %s)",
                        Cp.getFileAsArgument(mFileChooser.getPath()),
                        className,
                        key
                );

        if (mImported)
        {
            UIUtil.closeWindow(this);
        }
        else
        {
            setStatus("Import failed");
        }
    }

    /**
     * Updates the selected file and loads hierarchy
     */
    protected void updateSelectedFile()
    {
        // Any edit of the path text invalidates the previous file. Validity is reset and the
        // loaded tree dropped before the new path is tested.
        mIsPathValid = false;
        clearStatus();
        clearTree();

        String filePath = mFileChooser.getPath();

        if (filePath != null && filePath.length() > 0)
        {
            File file = new File(filePath);
            if (file.canRead())
            {
                mIsPathValid = true;
                // Defaults to importing everything. setSelected fires no ActionEvent, so
                // importAllChanged is not called and the hierarchy stays unloaded until the user
                // clears the box.
                mCbImportAll.setSelected(true);
            }
        }

        enableControls();
    }

    /**
     * Updates control states when import all is changed
     */
    protected void importAllChanged()
    {
        clearStatus();
        if (!mCbImportAll.isSelected()
                && !getIsHierarchyLoaded())
        {
            // The hierarchy is read once per file, on the first uncheck. Later toggles reuse it
            // until the path changes.
            loadHierarchy();
        }

        enableControls();
    }

    /**
     * Returns if hierarchy is loaded
     * @return True if is loaded, false otherwise
     */
    protected boolean getIsHierarchyLoaded()
    {
        return getRootNode() != null;
    }

    /**
     * Returns the data for the loaded hierarchy
     * @return Null if data is not loaded, otherwise the data
     */
    protected Db getHierarchy()
    {
        if (getRootNode() == null)
        {
            return null;
        }

        return getRootNode().mDb;
    }

    /**
     * Loads the hierarchy for the file
     */
    protected void loadHierarchy()
    {
        setStatus("Loading hierarchy...");

        String filePath = mFileChooser.getPath();
        Db db = OrbitDbReaderFiltered.readHierarchy(filePath);
        if (db == null)
        {
            setStatus("Unable to load '%s'", filePath);
            clearTree();
            return;
        }

        Node root = new DbNode(db);
        mTreeModel.setRoot(root);

        clearStatus();
    }

    /**
     * Enables/disables controls
     */
    protected void enableControls()
    {
        mCbImportAll.setEnabled(mIsPathValid);

        boolean dbHierLoaded = getRootNode() != null;
        // The selection panel is usable only with a loaded tree and the import-all box cleared.
        UIUtil.setEnabled(mPnlImportSel, dbHierLoaded && !mCbImportAll.isSelected());

        boolean canOk = false;
        if (mIsPathValid)
        {
            if (mCbImportAll.isSelected())
            {
                canOk = true;
            }
            else if (getSelectedImportItem() != null)
            {
                canOk = true;
            }
        }
        mBtnOk.setEnabled(canOk);
    }

    /**
     * Returns the selected db object for <code>mFileChooser</code>
     * @return The selected object to import. Contains a pair with the DbClass name in <code>first</code> and key string in <code>second</code>. Returns null if no selection was made in <code>mTreeDesignHierarchy</code>.
     */
    protected APair<String, String> getSelectedImportItem()
    {
        TreePath tp = mTreeDesignHierarchy.getSelectionPath();
        if (tp == null)
            return null;

        Object o = tp.getLastPathComponent();

        if (o instanceof DeviceTemplateNode)
        {
            DeviceTemplateNode dtn = (DeviceTemplateNode)o;
            DeviceTemplate dt = dtn.mDeviceTemplate;

            String className = dt.getDbClass().getName();
            String key = dt.getKeyStr();
            return new APair<String, String>(className, key);
        }
        else if (o instanceof DeviceNode)
        {
            DeviceNode dn = (DeviceNode)o;
            Device d = dn.mDevice;

            String className = d.getDbClass().getName();
            String key = d.getKeyStr();
            return new APair<String, String>(className, key);
        }

        // Group nodes return null.
        return null;
    }

    /**
     * Returns the root node
     * @return The root node of the tree
     */
    protected DbNode getRootNode()
    {
        // The root is always a DbNode or null, since only a DbNode is ever set as root.
        return (DbNode)mTreeModel.getRoot();
    }

    /**
     * Clears the tree
     */
    protected void clearTree()
    {
        Node root = getRootNode();
        if (root != null)
        {
            // Dropping the root also discards the hierarchy Db that getHierarchy would otherwise
            // reuse.
            mTreeModel.setRoot(null);
        }

        enableControls();
    }

    /**
     * TreeModel subclass
     */
    protected class Model extends ATreeModel
    {
    }

    protected abstract class Node extends ALazyTreeNode
    {
        public Node(Node parent)
        {
            super(parent);
        }

        public Node(ATreeModel model)
        {
            super(model);
        }

        @Override
        public String toString()
        {
            return getText();
        }
    }

    protected class DbNode extends Node
    {
        protected Db mDb;

        public DbNode(Db db)
        {
            // Built from the model rather than a parent, because this node is the tree root.
            super(ImportDbUI.this.mTreeModel);
            mDb = db;
        }

        public String getText()
        {
            return mDb.getFile().getAbsolutePath();
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren()
        {
            ArrayList<Node> children = new ArrayList<Node>();
            children.add(new DeviceHiearchyNode(this));
            children.add(new DeviceTemplateListNode(this));

            return children;
        }
    }

    protected class DeviceHiearchyNode extends Node
    {
        public DeviceHiearchyNode(DbNode parent)
        {
            super(parent);
        }

        @Override
        public String getText()
        {
            return "Devices";
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren()
        {
            // This node is only created under a DbNode, which the cast relies on.
            Db db = ((DbNode)mParent).mDb;
            ArrayList<DeviceNode> children = new ArrayList<DeviceNode>();

            Design design = Design.getDesign(db);
            for (Device d : design.getRootDevices())
            {
                children.add(new DeviceNode(this, d));
            }
            return children;
        }

    }

    protected class DeviceNode extends Node
    {
        protected Device mDevice;

        public DeviceNode(Node parent, Device device)
        {
            super(parent);
            mDevice = device;
        }

        @Override
        public String getText()
        {
            return mDevice.getName();
        }

        @Override
        public Icon getIcon()
        {
            return DbExplorerPanel.getIconForDevice(mDevice);
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren()
        {
            ArrayList<DeviceNode> children = new ArrayList<DeviceNode>();
            for (Device d : mDevice.getChildren())
            {
                children.add(new DeviceNode(this, d));
            }
            return children;
        }
    }

    protected class DeviceTemplateListNode extends Node
    {
        public DeviceTemplateListNode(Node parent)
        {
            super(parent);
        }

        @Override
        public String getText()
        {
            return "Device Templates";
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren()
        {
            // Relies on the same DbNode parent.
            Db db = ((DbNode)mParent).mDb;
            ArrayList<DeviceTemplateNode> children = new ArrayList<DeviceTemplateNode>();
            for (DeviceTemplate template : db.getObjects(DeviceTemplate.class))
            {
                children.add(new DeviceTemplateNode(this, template));
            }

            return children;
        }

    }

    protected class DeviceTemplateNode extends Node
    {
        protected DeviceTemplate mDeviceTemplate;

        public DeviceTemplateNode(Node parent, DeviceTemplate deviceTemplate)
        {
            super(parent);
            mDeviceTemplate = deviceTemplate;
        }

        @Override
        public String getText()
        {
            return mDeviceTemplate.getName();
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren()
        {
            return null;
        }


        @Override
        public Icon getIcon()
        {
            return DbExplorerPanel.getIconForTemplate(mDeviceTemplate);
        }


        @Override
        public boolean isLeaf()
        {
            return true;
        }

    }

    /**
     * Returns a db containing only the hierarchy information for the specified file
     *
     * @param path File to read
     * @return Null if read failed, hierarchy information otherwise
     */
    public static Db getHierarchy(String path)
    {
        // Reuses the open dialog's loaded hierarchy when it comes from the same file, instead of
        // reading the file again.
        if (mCurImportDbUI != null)
        {
            Db db = mCurImportDbUI.getHierarchy();

            if (db != null)
            {
                File inFile = new File(path);
                String inCPath = null;
                try
                {
                    inCPath = inFile.getCanonicalPath();
                }
                catch (IOException e)
                {
                    ALog.logDebug(e, "Error getting canonical path for input path '%s'.", path);
                }

                File dbFile = db.getFile();
                String dbCPath = null;
                try
                {
                    dbCPath = dbFile.getCanonicalPath();
                }
                catch (IOException e)
                {
                    ALog.logDebug(e, "Error getting canonical path for database path '%s'.", path);
                }

                // Canonical paths make different spellings match, for example "dir/../x.oio" and
                // "x.oio". If either path cannot be canonicalized, the file is read again below.
                if (dbCPath != null
                        && inCPath != null
                        && dbCPath.equals(inCPath))
                {
                    return db;
                }
            }
        }

        Db db = OrbitDbReaderFiltered.readHierarchy(path);
        if (db == null)
        {
            ALog.logError("Unable to load '%s'", path);
            return null;
        }

        return db;
    }

    // A dlg which provides options on how to merge the substrates/templates/personalities
    // when importing the contents of a file/archive.
    public static class ImportMergeOptsUI extends ADialog {
        protected Db mTargetDb;
        protected File mSrcFile;
        protected boolean mUserOked = false;
        protected JList<String> mLstSrc;
        protected JList<String> mLstDst = new JList<String>();
        protected AListModel<String> mLstModelSrc, mLstModelDst;
        protected JComboBox<OrbitDbReaderImport.ConflictOpt> mCboConflictingTemplates, mCboConflictingPersonalities;
        protected JLabel mLblStatus = new JLabel();
        protected HashMap<String, String> mMap;

        // Create UI Dlg to display merge mapping options for a Db import.
        // The mTargetDb is the Db the user currently has opened and the mSrcFile containing
        // the Db scope to import.
        public ImportMergeOptsUI(Db targetDb, File srcFile) {
            super(OrbitIO.getMainWindow());
            setTitle("Import Into Existing Design");
            mTargetDb = targetDb;
            mSrcFile = srcFile;

            //
            // Create src/dest substrate data
            //
            // Create the src substrates list
            String[] types = new String[] { "Design", "Substrate", "Layer"};
            // Only Design, Substrate and Layer objects are read from the source, which is enough
            // to list its substrates.
            Db dbImportSubstrates = OrbitDbReaderFiltered.readFiltered(mSrcFile.getPath(), types); // All substrates in the src file
            LinkedList<String> srcNames = new LinkedList<String>();
            for (Substrate s : dbImportSubstrates.getObjects(Substrate.class))
                srcNames.add(s.getName());
            Collections.sort(srcNames); // Sort the names
            // Create the dest substrates list
            LinkedList<String> destNames = new LinkedList<String>();
            for (Substrate s : mTargetDb.getObjects(Substrate.class))
                destNames.add(s.getName());
            Collections.sort(destNames); // Sort the names
            // Create the list models used to populate the JLists
            mLstModelSrc = AListModel.create(srcNames);
            mLstModelDst = AListModel.create(destNames);
            HashSet<String> hashDst = new HashSet<String>(destNames);
            // Create a map used to store the mapping from src-to-dest,
            // mapping a substrate name to itself for substrates same names.
            mMap = new HashMap<String, String>();
            // Every source substrate gets a key. It maps to the same-named target substrate when
            // one exists, otherwise to null (import as new).
            for (String s : srcNames)
                mMap.put(s, hashDst.contains(s) ? s : null);

            //
            // Create the substrate mapping selection list
            //
            mLstSrc = new JList<String>(mLstModelSrc);
            mLstSrc.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mLstDst = new JList<String>(mLstModelDst);
            mLstDst.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            GridBagManager l = GridBagManager.layout(this);
            l.push("Substrate Mapping", GridBagManager.FILLALL_REMAINX);
            l.add("Source", GridBagManager.LEFT.insetVert(0));
            l.add("Target", GridBagManager.LEFT.insetVert(0));
            l.newline();
            l.add(new JScrollPane(mLstSrc), GridBagManager.FILLALL);
            l.add(new JScrollPane(mLstDst), GridBagManager.FILLALL);
            l.pop(); // 'Substrate Mapping'...
            l.newline();

            //
            // Create the duplicate template/personality options
            //
            l.add("For duplicate child-device templates:");
            mCboConflictingTemplates = l.add(new JComboBox<OrbitDbReaderImport.ConflictOpt>(OrbitDbReaderImport.ConflictOpt.values()), GridBagManager.LEFT);
            mCboConflictingTemplates.setToolTipText("Specify which template to use when an imported child device template has the same name as an existing device template in the target substrate.");
            // Templates default to UseSrc and personalities to KeepDup; importOIO does not forward
            // KeepDup to the reader.
            mCboConflictingTemplates.setSelectedItem(OrbitDbReaderImport.ConflictOpt.UseSrc);
            l.newline();
            l.add("For duplicate personalities:");
            mCboConflictingPersonalities = l.add(new JComboBox<OrbitDbReaderImport.ConflictOpt>(OrbitDbReaderImport.ConflictOpt.values()), GridBagManager.LEFT);
            mCboConflictingPersonalities.setToolTipText("Specify which personality to use when an imported personality has the same name as an personality in the target substrate.");
            mCboConflictingPersonalities.setSelectedItem(OrbitDbReaderImport.ConflictOpt.KeepDup);

            //
            // Create the status bar + OK + Cancel buttons
            //
            l.newline();
            l.push(GridBagManager.FILLX_REMAINX.insetTop(12));
            l.add(mLblStatus, GridBagManager.FILLX);
            JButton btnOk = l.add(new JButton("OK"));
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mUserOked = true;
                    UIUtil.closeWindow(ImportMergeOptsUI.this);
                }
            });
            JButton btnCancel = (JButton)l.add(new JButton("Cancel"));
            l.pop(); // status/'OK'/'Cancel'...

            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
            pack();
            UIUtil.center(this);

            // Closing goes through the listener below instead of disposing directly.
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Only a close without OK asks for confirmation. Any answer other than Yes
                    // keeps the dialog open.
                    if (!mUserOked) {
                        String msg = "Are you sure you want to cancel the operation?";
                        int res = JOptionPane.showConfirmDialog(ImportMergeOptsUI.this, msg, "Confirm Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (res != JOptionPane.YES_OPTION)
                            return;
                    }
                    dispose();
                }
            });

            // Attach the connection-lines component
            AListConnectionOverlay.ListItemMapper<String, String> mapper = new AListConnectionOverlay.ListItemMapper<String, String>() {
                @Override public int getRightListIndex(int leftIndex) {
                    String left = mLstModelSrc.getItemAt(leftIndex);
                    String right = mMap.get(left);
                    // -1 draws no connection. That happens when the source is unmapped, mapped to
                    // null, or mapped to a name not in the target list.
                    return right == null ? -1 : mLstModelDst.indexOf(right);
                }

                @Override public void put(String l, String r) {
                    mMap.put(l, r);
                }
            };
            Component glass = new AListConnectionOverlay<String, String>(mLstSrc, mLstDst, mapper);
            setGlassPane(glass);
            // Glass panes are hidden by default, so it must be made visible to draw the connection
            // lines.
            glass.setVisible(true);

            // Attach the mouse listener
            new AListConnectionManager<String, String>(mLstSrc, mLstDst, mapper) {
                @Override protected void updateStatus() { refreshSubstratesStatus(); }
            };

            // Attach the popup list
            UIUtil.installPopupMenu(mLstSrc, mListContextMenuProvider);

            setStatus("Drag and drop or click/double-click to change mapping");
        }


        public boolean getUserOked() { return mUserOked; }
        public HashMap<String, String> getSubstrateMap() { return mMap; }
        public OrbitDbReaderImport.ConflictOpt getTemplateConflictOpt() {
            return (OrbitDbReaderImport.ConflictOpt)mCboConflictingTemplates.getSelectedItem();
        }
        public OrbitDbReaderImport.ConflictOpt getPersonalityConflictOpt() {
            return (OrbitDbReaderImport.ConflictOpt)mCboConflictingPersonalities.getSelectedItem();
        }

        /**
         * A field initializer, so it already holds its value when the constructor body installs
         * the popup.
         */
        protected UIUtil.APopupMenuProvider mListContextMenuProvider = new UIUtil.APopupMenuProvider() {
            public JPopupMenu getMenu(Component c, int x, int y) {
                // locationToIndex returns the nearest cell, so a click below the last item maps to
                // that item. It is -1 only for an empty list.
                int idx = mLstSrc.locationToIndex(new Point(x, y));
                if (idx < 0)
                    return null;
                final String src = mLstModelSrc.getItemAt(idx);

                JPopupMenu menu = new JPopupMenu(src);

                // Offered only while src is still a key. After removal the menu stays empty and no
                // popup shows until a new mapping puts the key back.
                if (mMap.containsKey(src)) {
                    menu.add(new AbstractAction("Import as new Substrate") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            mMap.remove(src);
                            repaint();
                            refreshSubstratesStatus(); // Update the status
                        }
                    });
                }

                if (menu.getComponentCount() > 0)
                    return menu;
                return null;
            }
        };


        protected void setStatus(String text) {
            if (text == null)
                text = "";
            mLblStatus.setText(text);
            mLblStatus.setToolTipText(text);
        }

        protected void refreshSubstratesStatus() {
            // Select the src/dst items
            int idxSrc = mLstSrc.getSelectedIndex();
            if (idxSrc < 0) {
                mLstDst.setSelectedIndex(-1); // Deselect
                setStatus(null);
                return;
            }

            String src = mLstModelSrc.getItemAt(idxSrc);
            String dst = mMap.get(src);
            int idxDst = dst == null ? -1 : mLstModelDst.indexOf(dst);
            mLstDst.setSelectedIndex(idxDst);
            setStatus(dst != null ? String.format("'%s' will be merged with '%s'", src, dst) : String.format("'%s' will be imported as a new substrate", src, dst));
        }
    }


    protected static class ImportVersionCheck {
        public static ImportVersionCheck create(Window uiOwner, File f) {
            ImportVersionCheck checker = new ImportVersionCheck(f, uiOwner);
            return checker;
        }

        protected File mSrc;
        protected Window mUiOwner;
        protected boolean mOk = false;
        /**
         * Set only when the user confirms in the mismatch dialog. It stays false when the versions
         * are equal and when the pair was accepted through the stored no-prompt setting.
         */
        protected boolean mAllowOtherVersion = false;
        protected Db.Version mVersion = null;

        // Runs the version check; the result is available through getOK()
        public ImportVersionCheck(File src, Window uiOwner) {
            mUiOwner = uiOwner;
            mSrc = src;
            // The check runs in the constructor and may block on a modal dialog, so create()
            // returns only after the user has answered.
            check();
        }

        public boolean getOK() { return mOk; }

        public boolean getAllowOtherVersion() { return mAllowOtherVersion; }

        public Db.Version getDbVersion() { return mVersion; }

        protected void check() {
            if (!mSrc.canRead()) {
                ALog.logError("Can not read '%s'.", mSrc.getPath());
                return;
            }

            // Try to unzip the src file
            ZipFile zf = null;
            String path;
            InputStream is = null;

            try {
                zf = new ZipFile(mSrc);
                path = zf.getName();

                // An archive must carry its database as the entry "db.xml"; without it the check
                // fails with mOk false.
                ZipEntry ze = zf.getEntry("db.xml");
                if (ze == null) {
                    ALog.logError("Invalid file structure in '%s'.", path);
                    return;
                }

                // Read the XML file and extract the version
                try {
                    is = zf.getInputStream(ze);
                    if (!readVersion(is))
                        return;
                    checkVersion();
                    return;
                }
                catch (IOException e) {
                    ALog.logError(e, "An I/O error occurred reading '%s'.", path);
                    return;
                }
            }
            catch (ZipException e) { // If we caught an exception here just try to treat mSrc as an .xml file since that's what we're expecting
            }
            catch (IOException e) {
                // A ZipException is caught above and falls through to read mSrc as plain XML. Any
                // other I/O error ends the check here with mOk left false.
                ALog.logError(e, "An I/O error occurred reading '%s'.", mSrc.getPath());
                return;
            }
            finally {
                // Closing the ZipFile also closes the entry stream opened from it. This block also
                // runs after the returns inside the try.
                try { if (zf != null) zf.close(); } catch (IOException e) { }
            }

            // mSrc does not appear to be a zip file, assume we are importing .xml
            try {
                is = new FileInputStream(mSrc);
                if (!readVersion(is))
                    return;
                checkVersion();
            }
            catch (FileNotFoundException e) {
                ALog.logError("File '%s' not found.", mSrc.getPath());
            }
            finally {
                try { if (is != null) is.close(); } catch (IOException e) { }
            }
        }

        /**
         * Shared marker used to cut the parse short. readVersion tells it apart from real failures
         * by identity.
         */
        protected Error StopXmlRead = new Error();

        protected boolean readVersion(InputStream is) {
            AXSaxUtil.ElementHandler rootHandler = new AXSaxUtil.ElementHandler();
            AXSaxUtil.ElementHandler dbHandler = new AXSaxUtil.ElementHandler() {
                @Override
                public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
                    String version = attr.getValue("version");
                    mVersion = OrbitDbReader.parseDbVersion(version);
                    if (mVersion == null) {
                        ALog.logError("Invalid database version '%s' specified.", version);
                    }
                    // Stops the parse at the first Db element, so only its version attribute is
                    // read and the rest of the file is never parsed. Being an Error, it passes
                    // through any catch (Exception) blocks on the way up to readVersion.
                    throw StopXmlRead;
                }
            };

            AXSaxUtil.SaxParser sp = new AXSaxUtil.SaxParser(rootHandler);
            rootHandler.setHandler("Db", dbHandler);

            boolean res = false;
            try {
                res = sp.parse(is);
            }
            catch (Throwable t) {
                // The marker means the Db element was reached. It counts as success only if its
                // version attribute parsed. If parsing ends normally, no Db element was ever
                // started and the result is the parser's own return value.
                if (t == StopXmlRead)
                    res = mVersion != null; // No error if mVersion was identified
                else {
                    ALog.logError("Error reading database.");
                    res = false;
                }
            }
            return res;
        }

        protected void checkVersion() {
            if (OrbitIO.DBVERSION.equals(mVersion)) {
                mOk = true; // Versions are identical
                return;
            }

            // A stored preference skips the prompt. The key is directional: accepting A into B
            // does not cover B into A.
            if (getImportWithoutAsking(mVersion, OrbitIO.DBVERSION)) {
                ALog.logInfo("Importing v%s database information into a v%s database. (User prompt has been disabled for these versions.)", mVersion.toString(), OrbitIO.DBVERSION.toString());
                mOk = true;
                return;
            }

            //
            // The version of the import file does not match the current version, warn the user.
            //
            String msgFmt = "" +
                    "<style type='text/css'>" +
                    "body {font-size: 12pt; font-family: arial, sans-serif}" +
                    "div {margin-bottom: 6px}" +
                    ".right {text-align: right}" +
                    "</style>" +
                    "<body><div>The version of the database to be imported is %s but the current database <br/>version is %s. Continuing the import may cause unexpected results.</div>" +
                    "<div>Would you like to continue to import the database?</div>" +
                    "<div class='right'><a href='#'>Click for version notes</a></div>" +
                    "</body>";
            String msg = String.format(msgFmt, mVersion.toString(), OrbitIO.DBVERSION.toString());

            JDialog dlg = new JDialog(mUiOwner);
            dlg.setModalityType(ModalityType.DOCUMENT_MODAL);
            dlg.setTitle("Confirm Import");
            GridBagManager l = GridBagManager.layout(dlg);
            JEditorPane htmlMsg = new JEditorPane("text/html", msg);
            htmlMsg.setEditable(false);
            htmlMsg.setOpaque(false);
            htmlMsg.setFont(dlg.getFont());
            htmlMsg.addHyperlinkListener(new HyperlinkListener() {
                @Override public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
                        return;
                    ImportDbUI.showVersionNotes(dlg, mVersion, OrbitIO.DBVERSION);
                }
            });

            l.add(htmlMsg, GridBagManager.FILLALL_REMAINX);
            l.newline();
            JCheckBox cbImportNoPrompt = l.add(new JCheckBox("Import between these versions without asking"));
            l.newline();
            l.pushFillXRemainX();
            l.addFillX();
            JButton btnOk = l.add(new JButton("Yes, continue"));
            JButton btnCancel = l.add(new JButton("No, cancel"));
            l.pop();

            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mOk = true;
                    mAllowOtherVersion = true; // Set this since we are allowing different versions to open w/o prompting the user
                    ALog.logInfo("Importing v%s database information into a v%s database.", mVersion.toString(), OrbitIO.DBVERSION.toString());
                    // The preference is stored only when the box is ticked and the user continues.
                    // Cancelling never stores it.
                    if (cbImportNoPrompt.isSelected())
                        setImportWithoutAsking(mVersion, OrbitIO.DBVERSION);
                    UIUtil.closeWindow(dlg);
                }
            });
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    UIUtil.closeWindow(dlg);
                }
            });
            dlg.pack();
            // Keeps the dialog from shrinking below its packed size.
            dlg.setMinimumSize(dlg.getPreferredSize());
            UIUtil.enableEscapeClose(dlg, btnCancel);
            UIUtil.center(dlg);
            btnOk.requestFocus();
            // Document-modal, so this call blocks until the dialog closes. Every way out except
            // "Yes, continue" leaves mOk false.
            dlg.setVisible(true);
        }
    }


    /**
     * Displays the database release notes for the specified min and max versions.
     * @param owner The owner of the newly created dlg. Can be null
     * @param verA The first version of the range
     * @param verB The second version of the range (order between verA and verB is ignored)
     */
    public static void showVersionNotes(Window owner, Db.Version verA, Db.Version verB) {
        String BR = "\n";
        // The order of the two arguments does not matter; the range is normalized here.
        boolean inOrder = verA.compareTo(verB) <= 0;
        final Db.Version verStart = inOrder ? verA : verB;
        final Db.Version verEnd = inOrder ? verB : verA;

        // Aggregate the release notes in the specified range
        LinkedList<String> notes = new LinkedList<String>();
        int size = 0;
        File dbRelNotesDir = new File(AApp.getInstallDir(), "docs/ReleaseNotes/DbVersions");
        // (?i) applies only to what follows it, so the extension is case-insensitive but the
        // leading "v" is not. "v3.5.HTML" matches; "V3.5.html" does not.
        final Pattern verNotePattern = Pattern.compile("v(\\d+)\\.(\\d+)\\.(?i)html");

        File[] relNoteFiles = dbRelNotesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                Matcher matcher = verNotePattern.matcher(name);
                if (!matcher.matches())
                    return false;

                int major = Integer.parseInt(matcher.group(1));
                int minor = Integer.parseInt(matcher.group(2));
                Db.Version noteVer = new Db.Version(major, minor);
                // The lower bound is exclusive and the upper inclusive. For 3.2 and 3.5 the notes
                // v3.3, v3.4 and v3.5 are shown, but not v3.2. Equal versions select nothing.
                if (noteVer.compareTo(verStart) > 0
                        && noteVer.compareTo(verEnd) <= 0) {
                    return true;
                }
                return false;
            }
        });
        if (relNoteFiles == null)
            relNoteFiles = new File[0]; // Notes directory missing or unreadable
        // listFiles gives no ordering guarantee, so notes are joined in whatever order the
        // directory returns them. A note that fails to read is skipped with a warning.
        for (File relNoteFile : relNoteFiles) {

            try {
                String text = Files.asCharSource(relNoteFile, Charset.forName("ISO-8859-1")).read();
                notes.add(text);
                size += text.length();
            }
            catch (IOException e) {
                ALog.logWarn(e, "Error reading Release Note '%s'.", relNoteFile.getAbsolutePath());
            }
        }

        if (notes.size() == 0) {
            JOptionPane.showMessageDialog(owner, "No release notes were found for this range of database versions.", "Database Version Notes", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Combine the release notes into a single HTML string
        StringBuffer buf = new StringBuffer(size + notes.size() * BR.length());
        for (String note : notes) {
            if (buf.length() > 0)
                buf.append(BR);
            buf.append(note);
        }
        String allNotes = buf.toString();

        //
        // Create and display the Release Notes dlg
        //
        final JDialog dlg = new JDialog(owner);
        dlg.setTitle("Database Version Notes");
        GridBagManager l = GridBagManager.layout(dlg);
        final AHtmlPane htmlNotes = new AHtmlPane();
        htmlNotes.setEditable(false);
        htmlNotes.setOpaque(false);
        htmlNotes.addHyperlinkListener(new HyperlinkListener() {
            @Override public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
                    return;
                URL url = e.getURL();
                // Links inside the notes open in the external browser.
                ABrowserControl.displayURL(url);
            }
        });

        // Fixed preferred size, so pack gives a 600x400 view however long the notes are.
        htmlNotes.setPreferredSize(new Dimension(600, 400));
        l.add(new JScrollPane(htmlNotes), GridBagManager.FILLALL_REMAINX);

        l.newline();
        l.pushFillXRemainX();
        l.addFillX();
        JButton btnDone = l.add(new JButton("Close"));
        l.pop(); // 'Close'

        btnDone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UIUtil.closeWindow(dlg);
            }
        });

        dlg.pack();
        htmlNotes.setText(allNotes);
        UIUtil.enableEscapeClose(dlg, btnDone);
        UIUtil.center(dlg);
        UIUtil.verifyWindowOnScreen(dlg);
        btnDone.requestFocus();
        dlg.setVisible(true);
    }


    public static boolean getImportWithoutAsking(Db.Version verSrc, Db.Version verDest) {
        // One flag per source/destination direction, stored under "ImportOIO".
        String name = String.format("NoPrompt%sTo%s", verSrc, verDest);
        // An absent setting reads as false, so the prompt shows until the user opts out.
        return (Boolean)Settings.get("ImportOIO", name, false);
    }


    public static void setImportWithoutAsking(Db.Version verSrc, Db.Version verDest) {
        Settings settings = Settings.getSettings("ImportOIO");
        String name = String.format("NoPrompt%sTo%s", verSrc, verDest);
        settings.putSetting(name, true);
        // Saved immediately so the choice persists.
        settings.save();
    }
}

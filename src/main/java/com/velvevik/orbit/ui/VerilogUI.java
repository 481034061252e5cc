/*
 * Imports Verilog files into the current design by composing script commands and running them
 * through Cp.exec. There are two entry points: the menu Action opens this dialog, whose Import
 * button runs doImport, and the registered "Open" file handler calls open directly for a single
 * file. Both paths run inside a DbHistory transaction named after the dialog title. Both embed
 * file paths and names as quoted literals built by toScriptString. The dialog's state lives only
 * in its Swing controls, which doImport reads when the button is pressed.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ABoolean;
import com.velvevik.acl.AFile;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Modal form with three groups: the source files, the target substrate (an existing one or a new
 * name), and the import mode (overwrite with options, or merge).
 */
public class VerilogUI extends DbDialog {
	
	/**
	 * Used as the action name, the dialog title and the transaction name, so all three show the
	 * same text.
	 */
	private static final String TITLE="Import Verilog";
	

    
    /// C H I L D   C O M P O N E N E T S ///
    protected AFileChooserControl mFileChooser;
    /**
     * When nothing is selected here, a new substrate named by mTxtNewSubstrateName is targeted
     * instead.
     */
    protected SubstrateChooser mSubstrateChooser;
    protected JTextField mTxtNewSubstrateName;
    private JRadioButton mOverwriteBtn;
    /**
     * This box and the one below only count in overwrite mode; they are disabled while Merge is
     * selected and are not sent to the importer then.
     */
    private JCheckBox mOverwritePGCb;
    private JCheckBox mOverwriteBumpCb;
    

    
    /**
     * A new Action is built on each call; it runs the dialog against whatever design is current
     * when it fires.
     */
    public static Action getAction() {
        return new AbstractAction(TITLE) {
            public void actionPerformed(ActionEvent ev) {
                showDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb());
            }
            
            // Checked on every query, so the action greys out whenever no design is open.
            @Override
            public boolean isEnabled() {
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }
    
    /**
     * The dialog is built fresh on each call, so no field values carry over between openings.
     */
    public static void showDialog(Component owner, Db db) {
        VerilogUI dlg = new VerilogUI(owner, db);
        dlg.setVisible(true);
    }
    
    /**
     * Creates a design first if none is open, so a file can be opened on an empty workspace.
     */
    public static boolean open(final java.io.File file) {
        if(OrbitIO.getCurDb() == null)
            OrbitIO.getApp().createDesign();
        // try-with-resources closes the transaction even when the script call throws.
        try(DbHistory.DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), TITLE)) {
            // The path goes through toScriptString so that backslashes and quotes in Windows paths
            // survive as one script string literal.
            final Object res = Cp.exec("com.velvevik.orbit.verilog.Verilog.importFiles(new String[] {%s}, curDb(), null)", new Object[] { toScriptString(file.getAbsolutePath())});
            // A null or non-Boolean script result is treated as failure.
            if(!(res instanceof Boolean))
                return false;
            return (Boolean) res;            
        }
    }
    
    /**
     * Wraps s in double quotes and escapes backslash, quote, newline, carriage return and tab. For
     * example, C:\a"b becomes "C:\\a\"b", and an empty s becomes "". Other characters are copied
     * unchanged.
     */
    private static String toScriptString(String s) {
        // The capacity is s's length plus the two quotes, which fits when no character needs
        // escaping.
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
    
    /**
     * Claims readable regular files with a .v extension, in any letter case, for the "Open"
     * action.
     */
    public static void registerFileHandler(final OrbitIO app) {
        app.registerFileHandler("Open", new OrbitIO.FileHandler() {
            // Directories, unreadable files and names with no extension are declined before the
            // extension is checked.
            public boolean canHandle(String action, File file) {
                if (!file.isFile()) {
                    return false;
                }
                if (!file.canRead()) {
                    return false;
                }
                String ext = AFile.getExtension(file);
                if (ext == null) {
                    return false;
                }
                return ext.equalsIgnoreCase("v");
            }
            
            // Only the extension is checked again here; the readability checks are left to
            // canHandle.
            public boolean handle(String action, File file) {
                String ext = AFile.getExtension(file);
                if (ext == null) {
                    return false;
                }
                if(ext.equalsIgnoreCase("v")) {
                    return VerilogUI.open(file);
                }
                return false;
            }
        });        
    }

    
    /**
     * Lays out the form top to bottom. The Import button wraps doImport in a transaction, and
     * Close is wired so that Escape closes the dialog.
     */
    private VerilogUI(Component owner, Db db) {
        super(db, owner);
        setTitle(TITLE);
        // The dialog is centred on each opening rather than placed at saved bounds.
        setRecallBounds(false);
        
        GridBagManager layout = new GridBagManager(this);
        
        layout.pushFill("Source");
        layout.add("File:");
        mFileChooser = layout.add(new AFileChooserControl(), GridBagManager.FILLX_REMAINX);
        mFileChooser.addChoosableFileFilter(AFileFilter.VERILOG_FAMILY);
        mFileChooser.setMultiple(true);
        layout.popNl();

        layout.pushFill("Design");
        layout.add("Substrate:");
        mSubstrateChooser = layout.add(new SubstrateChooser(getDb()));
        mSubstrateChooser.setAllowCreate(true);
        layout.newline();  
        JLabel newSubstrateLabel = layout.add("Substrate Name:", GridBagManager.LEFT.indent().insetTop(0));
        // Offers a unique default name based on "VerilogImport" so that a new substrate does not
        // clash with existing ones.
        String subName = Substrate.getUniqueName(mDb, "VerilogImport", "", false);
        mTxtNewSubstrateName = layout.add(new JTextField(10), GridBagManager.FILLX_REMAINX.insetTop(0));
        mTxtNewSubstrateName.setText(subName);
        // The name field only applies when no existing substrate is chosen; the item listener
        // added at the end keeps it in step later on.
        if(mSubstrateChooser.getSelectedItem() != null)
        	mTxtNewSubstrateName.setEnabled(false);
        layout.popNl();
        layout.pushFill("Import Mode");
        mOverwriteBtn = new JRadioButton("Overwrite");
        mOverwriteBtn.setToolTipText("Overwrite existing design");
        mOverwriteBtn.setSelected(true);
        layout.add(mOverwriteBtn, GridBagManager.LEFT_REMAINX);
        layout.addFillX();
        layout.newline();
        mOverwritePGCb = new JCheckBox("Overwrite power/ground");
        layout.add(mOverwritePGCb, GridBagManager.LEFT_REMAINX.indent().insetTop(0));
        layout.newline();
        mOverwriteBumpCb = new JCheckBox("Overwrite bump devices");
        layout.add(mOverwriteBumpCb, GridBagManager.LEFT_REMAINX.indent().insetTop(0));
        layout.newline();
        JRadioButton mergeBtn = new JRadioButton("Merge");
        mergeBtn.setToolTipText("Import change only");
        layout.add(mergeBtn, GridBagManager.LEFT_REMAINX);
        layout.newline();
        
        // Groups the two mode radio buttons so that only one can be selected; Overwrite starts
        // selected.
        AButtonGroup mBgMessageLevel = new AButtonGroup();
        mBgMessageLevel.add(mOverwriteBtn);
        mBgMessageLevel.add(mergeBtn);
        layout.popNl();
        
        ActionListener overwriteListener = (ActionEvent e) -> {
            mOverwritePGCb.setEnabled(mOverwriteBtn.isSelected());
            mOverwriteBumpCb.setEnabled(mOverwriteBtn.isSelected());
        };
        // Run once by hand with a null event to set the checkbox state before any click; the
        // lambda never reads its event.
        overwriteListener.actionPerformed(null);
        mOverwriteBtn.addActionListener(overwriteListener);
        mergeBtn.addActionListener(overwriteListener);
        
        layout.pushFillXRemainX();
        layout.addFillX();
        JButton btnOk = new JButton("Import");
        layout.add(btnOk, GridBagManager.RIGHT);
        // Wraps the import in a named transaction so that all of its database changes are grouped
        // under one history entry.
        btnOk.addActionListener((ActionEvent event) -> {
            try(DbHistory.DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), TITLE)) {
                doImport();
            }
        });
        
        JButton btnCancel = new JButton("Close");
        layout.add(btnCancel, GridBagManager.RIGHT);
        layout.pop();
        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
        
        pack();
        UIUtil.center(this);
        
        // Enables the new-name label and field only while no substrate is selected. The listener
        // is added after pack and centring.
        mSubstrateChooser.addItemListener((ItemEvent event) -> {
            UIUtil.setEnabled(mTxtNewSubstrateName, mSubstrateChooser.getSelectedItem() == null);
            UIUtil.setEnabled(newSubstrateLabel, mSubstrateChooser.getSelectedItem() == null);
        });
    }
    
    /**
     * Validates the inputs, configures a scripted Importer step by step, runs it on all chosen
     * paths, and reports the outcome in a message box.
     */
    public void doImport() {
        try {
            // Any validation failure makes the method return without importing or showing any
            // result dialog.
            AFieldValidator.validateFilesReadable(mFileChooser.getTextField());
            if(mSubstrateChooser.getSelectedItem() == null)
            	AFieldValidator.validateText(mTxtNewSubstrateName);
        } catch(AFieldValidator.AFieldValidationException e) {
            return;
        }
        // An existing substrate's name wins over the text field; a new name is trimmed.
        final String substrateName = (mSubstrateChooser.getSelectedItem()==null ? mTxtNewSubstrateName.getText().trim() : mSubstrateChooser.getSelectedItem().getName());

        // Joins the quoted paths with ", " to fill the script array. For example, paths a.v and
        // b.v give "a.v", "b.v".
        StringBuilder pathsStrBuilder = new StringBuilder();
        for (String p : mFileChooser.getPaths()) {
            if (pathsStrBuilder.length()!=0) {
                pathsStrBuilder.append(", ");
            }
            pathsStrBuilder.append(toScriptString(p));
        }
        // The importer lives in the script variable _Importer across the following exec calls, so
        // they must run in this order and after this line.
        Cp.exec("_Importer = new com.velvevik.orbit.verilog.Verilog.Importer(curDb());");
        Cp.exec("_Importer.setTargetSubstrateName(Optional.ofNullable(%s))", toScriptString(substrateName));
        
        boolean isOverwrite = mOverwriteBtn.isSelected();
        Cp.exec("_Importer.setIsOverwriteExisting(%b)", isOverwrite);
        // The power/ground and bump flags are set only in overwrite mode.
        if (isOverwrite) {
            Cp.exec("_Importer.setIsOverwritePG(%b)", mOverwritePGCb.isSelected());
            Cp.exec("_Importer.setIsOverwriteBump(%b)", mOverwriteBumpCb.isSelected());
        }
        
        // Runs the import; its result decides which message is shown below.
        Object r = Cp.exec("_Importer.importFiles(new String[] {%s})", pathsStrBuilder.toString());
        // Removes the script variable once the import has run, before the result is reported.
        Cp.exec("unset(\"_Importer\");");
        
        String title = getTitle();
        // Success requires a Boolean true result; anything else, including null, reports failure.
        if (r instanceof Boolean && ABoolean.of(r)) {
            JOptionPane.showMessageDialog(this, "Import complete", title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, "Import failed, see the log for errors", title, JOptionPane.ERROR_MESSAGE);
        }
        // If a new substrate was requested and now exists, the chooser is reloaded and set to it,
        // so that a repeated import targets that substrate.
        if(mSubstrateChooser.getSelectedItem() == null) {
        	Substrate newSubstrate = Substrate.getSubstrate(mDb, substrateName);
        	if(newSubstrate != null) {
	        	mSubstrateChooser.reload();
                mSubstrateChooser.setSelectedItem(newSubstrate);
        	}
        }
    }

	

}

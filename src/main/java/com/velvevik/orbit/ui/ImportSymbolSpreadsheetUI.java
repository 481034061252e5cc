/*
 * Shows a modal dialog that collects the inputs for importing ball symbols from a spreadsheet: a
 * file, a target design, the primary and secondary cell text, a colour source, and a ball diameter
 * and pitch. Because the option values sit in static fields, each new dialog reassigns the shared
 * widgets, and static listeners copy widget values into the matching string fields. When OK is
 * pressed, the handler checks the file and makes the chosen design current. It then builds an
 * ImportSpreadsheetReader in the Cp command processor from those strings, runs read(), and closes
 * the dialog only on a true result.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This class is a front-end UI for importing ball symbols from a spreadsheet.
 */
 
public class ImportSymbolSpreadsheetUI
{
    /**
     * Default diameter text, shown in the new field and passed on unchanged to the reader if the
     * user never commits an edit; neither value is parsed here.
     */
    public static final String EXCEL_BALL_DIAMETER = "8000";
    public static final String EXCEL_BALL_PITCH = "10000";
    /**
     * Static, so each dialog construction replaces them and the static listeners always read the
     * latest dialog's fields.
     */
    protected static JTextField mDiameter;
    protected static JTextField mPitch;
    // currently set diameter and pitch
    protected static String mBallDiameter = EXCEL_BALL_DIAMETER;
    protected static String mBallPitch = EXCEL_BALL_PITCH;
    
    /**
     * Static like the text fields; the constructor rebuilds them, and the listeners below read
     * whichever combos were built last.
     */
    protected static JComboBox<String> mPTextCombo;
    protected static JComboBox<String> mSTextCombo;
    /**
     * These empty defaults only last until the first dialog is built, which seeds them from each
     * combo's first item.
     */
    protected static String mPTextStr   = "";
    protected static String mSTextStr   = "";
    /**
     * Shared item list: the primary combo skips "None" and starts on "Net Name", while the
     * secondary combo keeps "None" and starts on it.
     */
    final static String[] mFieldTextList = {"None", "Net Name", "Pin Name"};

    protected static JComboBox<String> mColorSourceCombo;
    protected static String mColorSource = "";
    /**
     * "None" comes first, so a new dialog starts with mColorSource set to "None".
     */
    final static String[] mColorSourceList = {"None", "Personalities", "Interfaces/Personalities"};
    
    /** Spreadsheet file filter    
     * */
    public final static AFileFilter FileFilterXml = AFileFilter.XML;

    /**
     * Builds a dialog for the given target and shows it; a null targetDb hides the design choice
     * and forces import into a new design.
     */
    public static void show(
        Component owner, Db targetDb, String filePath)
    {
    	// Resetting these keeps the stored values in step with the new text fields, which start at
    	// the defaults; otherwise a value committed in an earlier dialog would be passed on while
    	// the defaults were displayed.
    	mBallDiameter = EXCEL_BALL_DIAMETER;
    	mBallPitch = EXCEL_BALL_PITCH;
        SSImportDlg dlg = new SSImportDlg( owner,
            targetDb, filePath);
        dlg.setVisible(true);
    }

    protected static class SSImportDlg extends ADialog
    {
        /**
         * mBtnCurDesign stays null when no target database is given; mBtnNewDesign is always
         * created, even when it is never added to the layout.
         */
        protected AFileChooserControl mFileChooserControl;
        protected JRadioButton mBtnCurDesign = null;
        protected JRadioButton mBtnNewDesign;

        protected SSImportDlg(
            Component owner,
            Db targetDb,              
            String filePath)
        {
            super(owner, "Import Symbol Spreadsheet", Dialog.ModalityType.DOCUMENT_MODAL);
            setRecallBounds(false);
            GridBagManager layout = GridBagManager.layout(this);

            mFileChooserControl = new AFileChooserControl();
            // The path must be set before getFile() is called just below, because getFile reads it
            // from this control.
            mFileChooserControl.setPath(filePath);
            mFileChooserControl.addChoosableFileFilter( FileFilterXml );

            layout.add("File:");
            // A readable caller-supplied file is shown as a fixed name with its full path as
            // tooltip, and the chooser is not added; otherwise the chooser lets the user pick one.
            if( getFile() != null && getFile().canRead() )
                layout.add(getFile().getName()).setToolTipText(getFile().getAbsolutePath());
            else
                layout.add(mFileChooserControl, GridBagManager.FILLX_REMAINX);
            layout.newline();

            mBtnNewDesign = new JRadioButton("A new design");
            // Without a target, the new-design button is selected but never laid out, so the OK
            // handler always takes the new-design branch.
            if ( targetDb != null )
            {
                layout.push("Into", GridBagManager.LEFT_REMAINX);
                // A design that has no file is labelled by id, for example id 3 gives "Unsaved
                // Design 3".
                String curDesignName = (targetDb.getFile() == null) ?
                    String.format( "Unsaved Design %d", targetDb.getId() ) : 
                    targetDb.getUserName();
                mBtnCurDesign = (JRadioButton) layout.add( new JRadioButton(
                    String.format("The current design ('%s')", curDesignName)), 
                    GridBagManager.LEFT.insetVert(0));
                layout.newline();
                layout.add( mBtnNewDesign, GridBagManager.LEFT.insetVert(0) );
                layout.addFillX();
                UIUtil.groupButtons( new AbstractButton[] { mBtnCurDesign, mBtnNewDesign } );
                layout.popNl();
            }
            // Defaults to importing into the current design when that option exists.
            if ( mBtnCurDesign != null )
                mBtnCurDesign.setSelected(true);
            else
                mBtnNewDesign.setSelected(true);

            layout.push( "Cell data", GridBagManager.LEFT_REMAINX );

            layout.add("Primary Text:", GridBagManager.LEFT_REMAINX);
            mPTextCombo = new JComboBox<String>();
            layout.add(mPTextCombo, GridBagManager.LEFT);
            for (int i= 0; i< mFieldTextList.length; i++)
            	if (mFieldTextList[i].equals("None") == false)
            		mPTextCombo.addItem(mFieldTextList[i]);
			// Adding the first item to an empty JComboBox selects it, so this seeds mPTextStr with
			// "Net Name" before the listener is attached; the listener only tracks later changes.
			mPTextStr = mPTextCombo.getSelectedItem().toString();
            mPTextCombo.addActionListener(mPTextListener);
            
            layout.add("Secondary Text: ", GridBagManager.RIGHT);
            mSTextCombo = new JComboBox<String>();
            layout.addNl(mSTextCombo, GridBagManager.LEFT);
            for (int i= 0; i< mFieldTextList.length; i++)
            	mSTextCombo.addItem(mFieldTextList[i]);
			mSTextStr = mSTextCombo.getSelectedItem().toString();
            mSTextCombo.addActionListener(mSTextListener);
        
        layout.add("Color Source:", GridBagManager.LEFT);
        mColorSourceCombo = new JComboBox<String>();
        layout.addNl(mColorSourceCombo, GridBagManager.LEFT);
        for (int i= 0; i< mColorSourceList.length; i++)
            mColorSourceCombo.addItem(mColorSourceList[i]);
        mColorSource = mColorSourceCombo.getSelectedItem().toString();
        mColorSourceCombo.addActionListener(mColorSourceListener);

            layout.add("Ball Diameter:"); 
            // The typed text reaches mBallDiameter only on Enter or loss of focus, which is why
            // both an action listener and a focus listener are attached.
            mDiameter =  new JTextField(EXCEL_BALL_DIAMETER, 10);
                layout.add( mDiameter, GridBagManager.FILLX); 
                mDiameter.addActionListener(mDiameterListener);
                mDiameter.addFocusListener(mDiameterFocusListener);

            layout.add("Ball Pitch:"); 
            mPitch =  new JTextField(EXCEL_BALL_PITCH, 10);
                layout.add( mPitch, GridBagManager.FILLX); 
                mPitch.addActionListener(mPitchListener);
                mPitch.addFocusListener(mPitchFocusListener);

            layout.addFillY();
            layout.popNl();

            layout.push(GridBagManager.FILLX_REMAINX.noInsets());
            layout.addFillX();
            JButton btnOk = (JButton) layout.add(new JButton("OK"));
            JButton btnCancel = (JButton) layout.add(new JButton("Cancel"));
            layout.pop();

            pack();
            UIUtil.center(this);
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);

            // Runs on OK: it validates the file, settles which design is current, runs the reader,
            // and leaves the dialog open on any failure.
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    try {
                        // A failed check returns early and keeps the dialog open for correction.
                        AFieldValidator.validateFileExists(mFileChooserControl.getTextField());
                    } catch (AFieldValidator.AFieldValidationException fve) {
                        return;
                    }

                    Design design = null;
                    if ( mBtnNewDesign.isSelected() )
                    {
                        // createDesign yields an Optional; an empty one is logged and the dialog
                        // stays open.
                        design = (Design) OrbitIO.getApp().createDesign().orElse(null);
                        if (design == null)
                        {
                            ALog.logError("Error creating a new design.");
                            return;
                        }
                    }
                    else if ( OrbitIO.getCurDb() != targetDb )
                    {
                        // Asks the command processor to switch the current database by its id,
                        // because the reader below is built on curDb().
                        Cp.exec("OrbitIO.setCurrentDb(\"%s\")", new Object[] {
                            OrbitIO.getApp().getDbId(targetDb)
                        });
                        // Checked again because the command can leave the current database
                        // unchanged, for example when the target is not open.
                        if ( OrbitIO.getCurDb() != targetDb )
                        {
                            ALog.logError("Unable to set target database '%s' as " +
                                "current database, the database may not be open.", 
                                targetDb);				
                            return;
                        }
                    }

                    // Clears any leftover _isReader before creating a new one; the unset after
                    // read() stops the reader from lingering in the command processor.
                    Cp.exec("unset(\"_isReader\")");
                    // Every option is inserted inside quotes, so the reader receives strings in
                    // this order: primary text, secondary text, colour source, diameter, pitch.
                    Cp.exec("_isReader = new %s(curDb(), %s, \"%s\",\"%s\",\"%s\", \"%s\", \"%s\")", new Object[] {
                        AReflection.getJavaClassName(ImportSpreadsheetReader.class),
                        Cp.getFileAsArgument(mFileChooserControl.getPath()),
                        mPTextStr, mSTextStr, mColorSource, mBallDiameter, mBallPitch
                    });
                    // The result is captured before the variable is unset; only a Boolean true
                    // closes the dialog, and null or false leaves it open to retry.
                    Object result = Cp.exec("_isReader.read()");
                    Cp.exec("unset(\"_isReader\")");

                    if ( result != null && (Boolean)result == true )
                        UIUtil.closeWindow(SSImportDlg.this);
                }
            });
       }
    
        /**
         * Static listener shared by every dialog instance; it reads the most recently built combo.
         */
        protected static ActionListener mPTextListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
                mPTextStr = mPTextCombo.getSelectedItem().toString();
            }
        };

        protected static ActionListener mSTextListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
                mSTextStr = mSTextCombo.getSelectedItem().toString();
            }
        };
        
        protected static ActionListener mColorSourceListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
                mColorSource = mColorSourceCombo.getSelectedItem().toString();
            }
        };
        
        protected static ActionListener mDiameterListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
                mBallDiameter = mDiameter.getText();
            }
        };

        /**
         * Commits the diameter when focus leaves the field, so an edit finished without Enter is
         * still passed on.
         */
        protected static FocusListener mDiameterFocusListener = new FocusAdapter() {
            public void focusLost(FocusEvent e)
            {
                mBallDiameter = mDiameter.getText(); 
            }
        };
        
        protected static ActionListener mPitchListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
            	mBallPitch = mPitch.getText();
            }
        };

        protected static FocusListener mPitchFocusListener = new FocusAdapter() {
            public void focusLost(FocusEvent e)
            {
            	mBallPitch = mPitch.getText(); 
            }
        };


        /**
         * Returns null for a null or empty path, or for a path that is not a readable regular
         * file, such as a directory.
         */
        protected File getFile()
        {
            String path = mFileChooserControl.getPath();
            if ( path == null || path.isEmpty() ) {
                return null;
            }
            File file = new File(path);
            if ( file.isFile() && file.canRead() ) {
                return file;
            } 
            else {
                return null;
            }
        }
    }
}

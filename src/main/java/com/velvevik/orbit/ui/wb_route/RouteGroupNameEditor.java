/*
 * A modal dialog that asks only for a name, with a text field and OK and Cancel buttons.
 * createDialog constructs the dialog, sets the caller's title and runs init. init stores the
 * personality, substrate and save flag and lays out the widgets, but places no value from the
 * personality in the name field, so the field starts empty. OK validates the name, sets the
 * accepted flag and closes the dialog. The caller then reads getAccepted and getPersonalityName.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.SimpleConstraintFrame;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

public class RouteGroupNameEditor extends ADialog
{
    /**
     * Unlike the RDL dialog, init here sets no title, so the title passed in is the one shown.
     */
    public static RouteGroupNameEditor createDialog(Window owner, String title,
                                                    Personality personality,
                                                    Substrate substrate,
                                                    boolean saveOnlyChanged)
    {
        RouteGroupNameEditor dlg = null;
        dlg = new RouteGroupNameEditor(owner);
        dlg.setTitle(title);
        dlg.init(personality, substrate, saveOnlyChanged);
        return dlg;
    }

    protected AAppView   mView;
    protected Personality mPersonality = null;
    protected JTextField mTxtName;
    protected JTextField mFingerWidth;
    protected AColorIcon mIconColor;
    protected JRadioButton mMetalRing;
    protected JRadioButton mFingerRing;
    /**
     * Only the OK listener sets this, and only after the name passes validation.
     */
    protected boolean    mAccepted = false;
    protected SimpleConstraintFrame simpleConstraintFrame;
    protected boolean mSaveOnlyChanged;
    protected Substrate   mSubstrate = null;
    protected JButton   mSynButton;
    protected JButton   mEditAreaButton;




    protected boolean mRDL = false;

    protected JTable mNetTable;
    protected RegexFilterField mFilterField;

    // Column indices for the mNetTable
    final static int netNameColumn = 0;
    final static int maxRoutesPerBumpColumn = 1;
    final static int wireWidthColumn=2;

    // Column names for the mNetTable
    final static String COLNET = "Net Name";
    final static String COLMAXROUTES = "Max Routes Per Bump";
    final static String COLWIDTH = "Wire Width";


    public RouteGroupNameEditor(Window owner) 
    {
        super(owner);
    }

    public boolean getAccepted()
    {
        return mAccepted;
    }

    /*
     * Get Name from JTextField
     */
    public String getPersonalityName() 
    {
        return mTxtName.getText();
    }

    public Color getPersonalityColor() 
    {
        return mIconColor.getColor();
    }


    protected void init(Personality personality, Substrate substrate, boolean saveOnlyChanged) 
    {
        mView = OrbitIO.getCurView();
        mPersonality = personality;
        mSaveOnlyChanged = saveOnlyChanged;
        mSubstrate = substrate;
        setModal(true);

        GridBagManager l = new GridBagManager(getContentPane());

                    l.push(GridBagManager.FILLX_REMAINX);
                    l.add("Name:");
                    mTxtName = new JTextField(20);
                    l.add(mTxtName, GridBagManager.FILLX_REMAINX);
                    // GridBagLayout shrinks a text field to its minimum size when space is short.
                    // Pinning the minimum to the preferred size keeps all 20 columns visible.
                    mTxtName.setMinimumSize(mTxtName.getPreferredSize());
                    l.newline();
                    
                    l.pop();

                    l.newline();

                    l.push(new JPanel(), GridBagManager.FILLX_REMAINX);
                    l.addFillX();
                    JButton btnOk = new JButton("OK");
                    l.add(btnOk, GridBagManager.RIGHT);
                    btnOk.addActionListener(mOk);
                    JButton btnClose = new JButton("Cancel");
                    l.add(btnClose, GridBagManager.RIGHT);
                    l.pop();

        // Cancel has no listener of its own; its behaviour comes from this UIUtil call, together
        // with OK.
        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
        pack();
        setMinimumSize(getMinimumSize());

            UIUtil.center(this);

        

    }



    protected ActionListener mOk = new ActionListener() 
    {
        public void actionPerformed(java.awt.event.ActionEvent e) 
        {
            try {
                // On a validation failure the dialog stays open and mAccepted stays false.
                AFieldValidator.validateText(mTxtName);
            } 
            catch (AFieldValidator.AFieldValidationException ve) 
            {
                return;
            }

            // Nothing is written to the personality here. The caller acts on getAccepted and reads
            // the name itself.
            mAccepted = true;
            UIUtil.closeWindow( RouteGroupNameEditor.this);

        }
    };




}

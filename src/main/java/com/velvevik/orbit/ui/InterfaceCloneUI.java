/*
 * Shows a modal dialog that asks how many copies of an Interface to make and whether to copy its
 * descendants. OK sends an Interface.clone command to the Cp command processor, built from the
 * node's path, the count text and the checkbox, and then closes the dialog. createDialog builds
 * the dialog and calls init, which makes it modal and shows it.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A modal popup for cloning Interfaces. 
 */
 
public class InterfaceCloneUI extends DbDialog
{
    /**
     * Set to this at the end of init; the OK listener uses it to close the dialog.
     */
    protected InterfaceCloneUI theDialog = null;
    protected JCheckBox cBox = null;
    protected JTextField mCount = null;
    /**
     * Class-wide field that each constructor call overwrites; the OK handler reads it when
     * building the command.
     */
    static Interface editedNode = null;
    protected JButton mButOk = new JButton("Ok");
    protected JButton mButCancel = new JButton("Cancel");

    public InterfaceCloneUI(Interface editedNode, Window owner)
    {
        super (editedNode.getDb(), owner);
        this.editedNode = editedNode;
        this.mDb = editedNode.getDb();
    }
    
    /**
     * Returns null when the node is null or has no database; otherwise the dialog is built and
     * shown.
     */
    public static InterfaceCloneUI createDialog( Window owner, Interface editedNode)
    {
    	InterfaceCloneUI dlg = null;
        Db db = null;

        if (editedNode != null)
            db = editedNode.getDb();
        
        if (db == null || editedNode == null) return null;
        
        dlg = new InterfaceCloneUI (editedNode, owner);
        dlg.init();
        return dlg;
    }

    protected void init()
    {
        setTitle("Clone Interface");
        GridBagManager layout = new GridBagManager( getContentPane() );
        layout.pushFill(); 
        JLabel label = new JLabel("Number to clone:");
        layout.add(label, GridBagManager.LEFT);
        mCount = new JTextField("", 5);
        // The count defaults to 1.
        mCount.setText("1");

        mCount.addActionListener(mCountChanged);
        label.setLabelFor(mCount);
        layout.add(mCount, GridBagManager.FILLX);
        layout.newline();
        cBox = new JCheckBox("Clone children");
        cBox.setToolTipText("Check if you want all the decendents cloned also");
        cBox.setSelected(false);
        layout.add(cBox, GridBagManager.LEFT);
        layout.popNl() ; 
        layout.pushFill();
        layout.add(mButOk, GridBagManager.RIGHT);
        mButOk.addActionListener(mOk);
        layout.add(mButCancel, GridBagManager.RIGHT);
        layout.pop();

        pack();
        setMinimumSize(getPreferredSize());
        theDialog = this;

        UIUtil.center(this);
        UIUtil.enableDefaultBtn(this, mButOk);
        UIUtil.enableEscapeClose(this, mButCancel);
        UIUtil.enforceDialogMinSize(this);
        // Modality is set before setVisible, so showing the dialog blocks until it closes and
        // createDialog returns a dialog that is already closed.
        setModal(true); 
        setVisible(true);
    }

    protected ActionListener mCountChanged = new ActionListener() {

        public void actionPerformed(ActionEvent e) 
        {
        }
        };

        protected ActionListener mOk = new ActionListener() {

            public void actionPerformed(ActionEvent e) 
            {
                // The path is quoted but the count text goes in unquoted, as a number; for
                // example, count 3 with the box unchecked produces clone(curDb(), "<path>", 3,
                // false);.
                Cp.exec("com.velvevik.acl.db.std.Interface.clone(curDb(), \"" +
                	editedNode.toStringPath() + "\", " +
                	mCount.getText() + ", " +
                	Boolean.toString(cBox.isSelected()) + ");");

                // Posts a window-closing event rather than disposing directly, so the dialog's
                // normal close handling runs.
                theDialog.dispatchEvent(new WindowEvent(theDialog, WindowEvent.WINDOW_CLOSING));
            }
        };    
}

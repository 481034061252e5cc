/*
 * Shows a dialog that asks for a term name for a given net, checks it, then creates the term
 * through the command processor and closes. The constructor ties the dialog to the net's database
 * and stores the net, and createJfxPanel supplies the JavaFX panel whose grid shows the device
 * template and net as read-only context above an editable name field. The OK handler rejects names
 * that fail Term.isValidName or already exist in the net's device template, leaving the dialog
 * open. Otherwise it runs the creation on the Swing event thread inside a database transaction,
 * refreshes the DB Explorer, logs the result and closes the window.
 */
package com.velvevik.orbit.term.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dimension;
import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.swing.SwingUtilities;

public class TermCreateUI extends AJFXDesignDialog
{
    // Private Attributes
    private Net mNet;

    // Constants
    private static final String TITLE = "Create Term";
    private static final String INVALID_NAME_WARNING_MASSAGE = "A Term name must be sequence of " +
            "letters(1-9), digits(a-z, A-Z), dollar signs($), and underscores(_). And, The first character must be a " +
            "letter or an underscore. Use square brackets[] for a bus term.";
    private static final String EXISTING_NAME_WARNING_MASSAGE = "Term name already exists";

    // Static method
    public static TermCreateUI showUI(Window owner, Net devT)
    {
        // The dialog is returned after setVisible so the caller can keep a reference to it.
        TermCreateUI dlg = new TermCreateUI(owner, devT);
        dlg.setVisible(true);
        return dlg;
    }

    // Constructor
    protected TermCreateUI(Window owner, Net devT)
    {
        // The net's own database is handed to the base dialog, so the transaction opened by the OK
        // handler through getDb() works on the same database that holds the net.
        super(devT.getDb(), owner, TITLE);
        mNet = devT;
        // mNet is assigned before init() because both the panel's scene graph and its OK handler
        // dereference it.
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel()
    {
        // Called by the base dialog to get its content; each call builds a new panel.
        return new TermCreatePanel();
    }



    //
    // Private JFXPanel
    //
    private class TermCreatePanel extends AJFXPanel
    {

        // Constants
        private static final int PANEL_WIDTH = 300;
        /**
         * Together with PANEL_WIDTH this gives the 300 by 150 preferred size set in the panel
         * constructor.
         */
        private static final int PANEL_HEIGHT = 150;

        // Private attributes
        private TextField mNameTxtField;


        // Constructor
        public TermCreatePanel()
        {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph()
        {
            // create pane
            final BorderPane pane = new BorderPane();

            // create grid pane on top
            final GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);

            // set Name textfield
            final Label nameLabel = new Label("Term Name:");
            // Grid rows are placed by index, not by order of adding, so the name row at row 2
            // appears below the template (row 0) and the net (row 1).
            grid.add(nameLabel, 0, 2);
            // The field starts out holding the net's name, so pressing OK without editing proposes
            // a term named after the net.
            mNameTxtField = new TextField(mNet.getName());
            GridPane.setHgrow(mNameTxtField, Priority.ALWAYS);
            grid.add(mNameTxtField, 1, 2);

            // set Template Name textfield
            final Label devTLabel = new Label("DeviceTemplate:");
            grid.add(devTLabel, 0, 0);
            TextField devTTxtField = new TextField(mNet.getDeviceTemplate().getName());
            // The template and net fields are disabled because they only show where the term will
            // be created and are never read back.
            devTTxtField.setDisable(true);
            GridPane.setHgrow(devTTxtField, Priority.ALWAYS);
            grid.add(devTTxtField, 1, 0);

            // set Net Name textfield
            final Label netLabel = new Label("Net:");
            grid.add(netLabel, 0, 1);
            TextField netTxtField = new TextField(mNet.getName());
            netTxtField.setDisable(true);
            GridPane.setHgrow(netTxtField, Priority.ALWAYS);
            grid.add(netTxtField, 1, 1);

            pane.setTop(grid);

            // set OkCancelHBox
            final HBox okCancelHBox = new OkCancelHBox(TermCreateUI.this, mOkHandler);
            // The OK button runs mOkHandler; the button row is given this dialog so that it can
            // act on it.
            pane.setBottom(okCancelHBox);

            return pane;
        }


        // OK button handler
        EventHandler<ActionEvent> mOkHandler = (e) ->
        {
            // verify term name
            final String name = mNameTxtField.getText();
            // A non-null warnMsg only marks the name as rejected; the alert text below is built
            // from the name itself.
            String warnMsg = null;

            // The existence check runs only for names that pass the syntax check, and it looks in
            // the net's device template, so a name already used anywhere in that template is
            // refused.
            if (!Term.isValidName(name))
            {
                warnMsg = INVALID_NAME_WARNING_MASSAGE;
            } else if (mNet.getDeviceTemplate().getTerm(name) != null)
            {
                warnMsg = EXISTING_NAME_WARNING_MASSAGE;
            }

            if (warnMsg != null)
            {
                final String headerTxt = "Invalid Term Name";
                final String contactTxt = String.format("Invalid term name %s.", name);
                AJFXAlerts.showErrorAlert(TermCreateUI.this.getOwner(), TITLE, headerTxt, contactTxt);
                // Returning here keeps the dialog open so the user can correct the name.
                return;
            }

            // create
            SwingUtilities.invokeLater(() ->
            {
                // The creation runs later on the Swing event thread, and the try-with-resources
                // transaction named after the dialog title closes before the window does.
                try (DbHistory.DbTransaction transaction = DbHistory.newDbTransaction(TermCreateUI.this.getDb(), TITLE))
                {
                    // The name is placed inside quotes in the command text, and CpHelper turns the
                    // net into an expression the command processor can evaluate as the second
                    // argument.
                    Cp.exec("com.velvevik.acl.db.std.Term.create(\"%s\", %s)", name, CpHelper.getObjCmdStr(mNet));
                    // Refresh DB Explorer
                    DbExplorerPanel.refreshAll();
                    ALog.logInfo("Create a term '%s' on net '%s' in '%s'", name, mNet.getName(),
                            mNet.getDeviceTemplate().getName());

                }
                // Placed after the try block so the window closes only once the transaction has
                // been closed.
                UIUtil.closeWindow(TermCreateUI.this);
            });
        };
    }
}

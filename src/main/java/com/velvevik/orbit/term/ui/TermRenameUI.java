/*
 * Lets the user rename a term through a small dialog with a read-only current name and an editable
 * new name. The OK handler runs on the JavaFX thread and checks the new name in two steps: first
 * the term name rules, then whether the term's device template already holds that name. If either
 * check fails, an error alert appears and the dialog stays open. If both pass, the rename is done
 * on the Swing thread: a command string goes through Cp.exec, the explorer panels are refreshed
 * and the dialog is closed.
 */
package com.velvevik.orbit.term.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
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

public class TermRenameUI extends AJFXDesignDialog {
	private static final String TITLE = "Rename Term";
	private static final String INVALID_NAME_WARNING_MASSAGE  =
			"A Term name must be sequence of letters(1-9), "
			+"digits(a-z, A-Z), dollar signs($), and underscores(_). "
			+"And, The first character must be a letter or an underscore. "
			+"Use square brackets[] for a bus term.";
	private static final String EXISTING_NAME_WARNING_MASSAGE  =
			"Term name already exists";

	/**
	 * The term being renamed; besides supplying the command target, it gives access to its device
	 * template for the duplicate-name lookup.
	 */
	private Term mTerm;

	/**
	 * @param owner the owner (of AWT kind)
	 * @param devT the term target for rename
	 * @return TermRenameUI window instance
	 */
	public static TermRenameUI showUI(Window owner, Term devT) {
		TermRenameUI dlg = new TermRenameUI(owner, devT);
		dlg.setVisible(true);
		return dlg;
	}

	protected TermRenameUI(Window owner, Term term) {
		super(term.getDb(), owner, TITLE);
		mTerm = term;
		// Both fields are assigned before init() runs; mCurrentName is final, so this constructor
		// is its only assignment.
		mCurrentName = term.getName();
		init();
	}
	
	@Override
	protected AJFXPanel createJfxPanel() {
		return new TermCreatePanel();
	}
	
	/**
	 * Name captured once at construction and used as the initial text of both fields; later
	 * renames done elsewhere are not reflected here.
	 */
	private final String mCurrentName;
	private class TermCreatePanel extends AJFXPanel {
		private static final int PANEL_WIDTH = 300;
		private static final int PANEL_HEIGHT = 120;
		private TextField mNameTxtField;
		
		public TermCreatePanel() {
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}
		@Override
		protected Parent initSceneGraph() {
			BorderPane pane = new BorderPane();
			
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			
			// Row 1 is filled before row 0, but GridPane places children by index, so "Current
			// Name" still shows above "New Name".
			int row = 1;
			Label nameLabel = new Label("New Name:");
			grid.add(nameLabel, 0, row);
			mNameTxtField = new TextField(mCurrentName);
			GridPane.setHgrow(mNameTxtField, Priority.ALWAYS);
			grid.add(mNameTxtField, 1, row);
			
			row = 0;
			Label netLabel = new Label("Current Name:");
			grid.add(netLabel, 0, row);
			TextField netTxtField = new TextField(mCurrentName);
			// Disabled so the current name is shown for reference only and cannot be edited.
			netTxtField.setDisable(true);
			GridPane.setHgrow(netTxtField, Priority.ALWAYS);
			grid.add(netTxtField, 1, row);			
			
			pane.setTop(grid);
			
			HBox okCancelHBox = new OkCancelHBox(TermRenameUI.this, mOkHandler);
			pane.setBottom(okCancelHBox);
				
			return pane;
		}
		
		/**
		 * Reads the field text at click time, so whatever the user typed is what gets checked and
		 * used.
		 */
		EventHandler<ActionEvent> mOkHandler = e -> {
			String name = mNameTxtField.getText();
			String warnMsg = null;
			// The rules check comes first, so a name that is both invalid and already taken
			// reports the invalid-name message.
			if (!Term.isValidName(name)) {
				warnMsg = INVALID_NAME_WARNING_MASSAGE;
			} else if (mTerm.getDeviceTemplate().getTerm(name) != null) {
				warnMsg = EXISTING_NAME_WARNING_MASSAGE;
			}
			if (warnMsg != null) {
				String headerTxt = "Invalid Term Name";
				String contactTxt = String.format("Invalid term name %s.",
						name);
				// The alert is owned by the dialog's owner window, not by the dialog itself.
				AJFXAlerts.showErrorAlert(TermRenameUI.this.getOwner(), TITLE,
						headerTxt, contactTxt);
				// Returning without closing leaves the dialog open so the user can correct the
				// name.
				return;
			}

			// Everything after validation moves to the Swing event thread, so the log, the rename
			// command, the refresh and the close run there in order.
			SwingUtilities.invokeLater(() -> {
				// mTerm.getName() is read here, before Cp.exec runs, so the log records the old
				// name.
				ALog.logInfo("Rename term from '%s' to '%s'.",
						mTerm.getName(), name);
				Cp.exec("%s.setName(\"%s\")",
						CpHelper.getObjCmdStr(mTerm), name);
				
				// Refresh runs after the rename so the explorer shows the new name; the dialog
				// closes last.
				DbExplorerPanel.refreshAll();
				UIUtil.closeWindow(TermRenameUI.this);
			});
		};
	}
}

/*
 * A read-only status-bar field that shows how many objects the current database's selection holds,
 * with a popup menu to import or export that selection as a script file through Cp.exec. While the
 * widget is attached and visible, it listens to the OrbitIO app for changes of current database,
 * and each change moves a selection listener onto that database's current selection. Both
 * listeners lead into updateCurSelStatus, which merges bursts of calls into one event-queue task
 * that rewrites the text and tooltip. startListening and stopListening keep mListeningTo, mCurDb
 * and mCurSelection in step with what is actually hooked.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AclResources;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

//**********************************************************************
// SelectionStatusWidget
//**********************************************************************
/**
 * Widget which displays the current selection status (number of
 * instances Selected) IF there is no active selection set/show a
 * message to that effect
 */
public class SelectionStatusWidget extends JTextField {
  private static final String NO_SELECT_TEXT = "No Selected Object";
  
  protected OrbitIO       mListeningTo     = null;
  protected Db            mCurDb           = null;
  protected Selection     mCurSelection    = null;
  /**
   * True while an update task is queued; further update requests are dropped until that task runs.
   */
  protected boolean       mSelectionUpdatePending = false;
  protected MouseListener mMouseHandler    = new MouseHandler();

  public SelectionStatusWidget() {
    super("");
    setText(NO_SELECT_TEXT);
    setEditable(false);
    setFocusable(false);

    OrbitStatusBar.setStatusLook(this);
    addMouseListener(mMouseHandler);
  }

  
  protected class MouseHandler implements MouseListener {
    public void mouseClicked(MouseEvent e) {
      handleContextMenu(e);
    }

    public void mouseEntered(MouseEvent e) {
      handleContextMenu(e);
    }

    public void mouseExited(MouseEvent e) {
      handleContextMenu(e);
    }

    public void mousePressed(MouseEvent e) {
      handleContextMenu(e);
    }

    public void mouseReleased(MouseEvent e) {
      handleContextMenu(e);
    }

    /**
     * Brings up a popup menu for the SelectionStatusWidget.
     */
    protected void handleContextMenu(MouseEvent e) {
      // Platforms raise the popup trigger on press or on release, so every mouse event is routed
      // here and only the trigger event builds the menu.
      if (!e.isPopupTrigger()) {
        return;
      }      
      
      JPopupMenu menu = new JPopupMenu();
      menu.add(new ActionImportSelection());
      menu.add(new ActionExportSelection());
      
      menu.show(SelectionStatusWidget.this, e.getX(), e.getY());

    }
  } // MouseHandler

  /*
   * The code below handles properly hooking up listeners and ensures
   * that we are only listening to the "current" database when the
   * status-bar is actively visible
   */
  @Override
  public void addNotify() {
    super.addNotify();
    // A hidden widget stays unhooked when added to a container until setVisible(true) calls
    // startListening.
    if (isVisible()) {
      startListening();
    }
  }

  @Override
  public void removeNotify() {
    // Listeners are removed before detaching so the app and selection stop notifying a widget that
    // is no longer shown.
    stopListening();
    super.removeNotify();
  }
    
  @Override
  public void setVisible(boolean flag) {
    super.setVisible(flag);
    if (flag) {
      startListening();
    }
    else {
      stopListening();
    }
  }
  
  /** start listening for current db changes */
  protected void startListening() {
    OrbitIO oio = OrbitIO.getApp();
    if (oio != null) {
      // Registering only when the app instance differs avoids adding the same listener twice;
      // clearing mCurDb makes curDbChanged re-read the current database.
      if (oio != mListeningTo) {
        if (mListeningTo != null) {
          mListeningTo.removeCurrentDbListener(mCurDbListener);
        }
        oio.addCurrentDbListener(mCurDbListener);
        mListeningTo = oio;
        mCurDb = null;
      }
    }
    // Runs even when no app exists, so the text is still refreshed.
    curDbChanged();
  }

  /** stop listening for current db changes */
  protected void stopListening() {
    if (mListeningTo == null) {
      return;
    }
    mListeningTo.removeCurrentDbListener(mCurDbListener);
    mListeningTo = null;

    if (mCurSelection != null) {
      mCurSelection.removeSelectionListener(mSelectionListener);
      mCurSelection = null;
    }
    mCurDb = null;
    // With mCurSelection now null, the queued update disables the field and shows the no-selection
    // text.
    updateCurSelStatus();
  }
  
  /**
   * handle when a different Db is now the "current" database
   */
  protected void curDbChanged()  {
    if (mListeningTo != null) {
      Db newDb = OrbitIO.getCurDb();
      // Only a different database identity rewires listeners; the status is refreshed at the end
      // either way.
      if (newDb != mCurDb) {
        if (mCurDb != null) {
          if (mCurSelection != null) {
            mCurSelection.removeSelectionListener(mSelectionListener);
            mCurSelection = null;
          }
          mCurDb = null;
        }
        if (newDb != null) {
          mCurSelection = Selection.getCurrentSelectionForDb(newDb, false);
          // mCurDb stays null on this path, so a later notification for the same database tries
          // again; the early return also skips the status refresh, leaving the old text.
          if (mCurSelection == null) {
            // No selection available for this database
            return;
          }
          mCurSelection.addSelectionListener(mSelectionListener);
          mCurDb = newDb;
        }
      }
    }
    
    updateCurSelStatus();
  }
  
  protected void updateCurSelStatus() {
  	if (mSelectionUpdatePending) {
  		// Already scheduled a call to updateCurSelStatus()
  		return;
  	}
  	mSelectionUpdatePending = true;
  	// The task runs on the event dispatch thread, and the flag is cleared first so a change
  	// arriving meanwhile can queue another task. For example, a count of 1 gives " 1 selected"
  	// with tooltip "1 object selected", and 3 gives "3 objects selected".
  	EventQueue.invokeLater( () -> {
  		mSelectionUpdatePending = false;
  		String t = NO_SELECT_TEXT;
  		if (mCurSelection == null) {
  			setEnabled(false);
  			setToolTipText(null);
  		} else {
  			setEnabled(true);
  			long c = mCurSelection.getCountInst();
  			t = String.format("%d selected",c);
  			setToolTipText(String.format("%d object%s selected", c, (c==1?"":"s")));
  		}
  		// The leading space is added before comparing, so unchanged text matches getText() and
  		// skips the relayout below.
  		t = " " + t;
  		if (!t.equals(getText())) {
  			setText(t);
  			// The parent is revalidated because new text can change the field's width in the
  			// status bar.
  			Container cp = getParent();
  			if (cp != null) {
  				cp.validate();
  				cp.repaint();
  			}
  		}
  	});
  }

  /** listen for changes in the "current" database */
  protected OrbitApp.CurrentDbListener mCurDbListener = (newDb) -> {
    // Notifications for the database already tracked are ignored, so repeats do no rewiring.
    if (mCurDb == newDb) {
      return;
    }
    curDbChanged();
  };

  /** listen for changes in the selected objects Selection Set */
  protected Selection.SelectionListener mSelectionListener = (sel) -> {
  	updateCurSelStatus();
  };
  

  /**
   * Action Definition for Importing Selection from a file
   */
  private static class ActionImportSelection extends AbstractAction {
    ActionImportSelection() {
      super("Import Selection",
          UIUtil.getScaledIcon(OrbitIcons.IMPORT, 16, 16)
      );
    }
    
    public void actionPerformed(ActionEvent e) {


      AFileChooser fc = new AFileChooser();
      fc.setDialogTitle("Import Selection");
      fc.setFileFilter(AclResources.SCRIPT_FILE_FILTER);
      // Preselects a default file name in the chooser, which is filtered to script files.
      fc.setSelectedFile(new File("selection.ojs"));
      int rc = fc.showOpenDialog(OrbitIO.getMainWindow());
      if (rc != JFileChooser.APPROVE_OPTION) {
        return;
      }
              
      File f = fc.getSelectedFile();
      if (f != null) {
        // The import runs as a command string, with the chosen file formatted by
        // Cp.getFileAsArgument into the %s placeholder.
        Cp.exec("com.velvevik.orbit.cmd.SelectionCmds.importSelection("
            + "%s)",
            new Object[]{Cp.getFileAsArgument(f)});
      }
    }
  } // ActionImportSelection


  /**
   * Action Definition for Exporting Selection to a file
   *
   */
  private static class ActionExportSelection extends AbstractAction {
    ActionExportSelection() {
      super("Export Selection",
          UIUtil.getScaledIcon(OrbitIcons.EXPORT, 16, 16)
      );
    }
    
    public void actionPerformed(ActionEvent e) {

      AFileChooser fc = new AFileChooser();
      fc.setDialogTitle("Export Selection");
      fc.setFileFilter(AclResources.SCRIPT_FILE_FILTER);
      fc.setSelectedFile(new File("selection.ojs"));
      int rc = fc.showSaveDialog(OrbitIO.getMainWindow());
      if (rc != JFileChooser.APPROVE_OPTION) {
        return;
      }
      
      File f = fc.getSelectedFile();
      if (f == null) {
        return;
      }
      
      // Export runs the same way as import, through a command string with the file as its
      // argument.
      Cp.exec("com.velvevik.orbit.cmd.SelectionCmds.exportSelection("
          + "%s)",
          new Object[]{Cp.getFileAsArgument(f)});
    }
  } // ActionExportSelection

} // SelectionStatusWidget

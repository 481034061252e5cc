package com.velvevik.orbit.ui.core;

import bsh.TokenMgrError;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.cp.CpConsole;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Handles GUI command line.
 */
public class GuiCommandLine extends JPanel
{
  
  /** Max saved commands. */
  protected static final int MAX_SAVED_COMMANDS = 128;
  
  /** Cp. */
  protected Cp mCp;
  
  /** Combo Box for commands. */
  protected JComboBox<String>  mCboCommands;
  
  /** Content of mCboCommands. First element is most recent. */
  protected DefaultComboBoxModel<String> mCommands;
  
  /** Editor to attach listeners to. */
  protected Component mCurEditor = null;
  
  /** Constructor. */
  public GuiCommandLine(Cp cp)
  {
    mCp = cp;
    setBorder(null);
    setLayout(new BorderLayout());
    
    mCboCommands = new JComboBox<>();
    mCboCommands.setEditable(true);
    add(mCboCommands);

    Dimension ps = mCboCommands.getPreferredSize();
    // Minimum width is the preferred height, with a minimum height of 20, so the box can shrink to
    // roughly a square.
    mCboCommands.setMinimumSize(new Dimension(ps.height, 20));
    
    // The combo box can swap its editor. The property listener moves the key listener to the new
    // editor component.
    installEditorListener();
    mCboCommands.addPropertyChangeListener("editor", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getOldValue() != null) {
          removeEditorListener();
        }
        if (evt.getNewValue() != null) {
          installEditorListener();
        }
      }
    });
    
    // The cast relies on the no-argument JComboBox creating a DefaultComboBoxModel.
    mCommands = (DefaultComboBoxModel<String>) mCboCommands.getModel();
    restoreCommands();
    // Start with an empty editor rather than the most recent command.
    mCboCommands.setSelectedIndex(-1);
    
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Pass focus on to the combo box
        mCboCommands.requestFocusInWindow();
      }
    });
  }
  
  /** Key Listener. */
  protected KeyListener mKeyListener = new KeyAdapter()
  {
    
    /** keyTyped(). */
    @Override
    public void keyTyped(KeyEvent e) {
      super.keyTyped(e);
      char key = e.getKeyChar();
      // Enter runs the command.
      if (key == '\n') {
        String cmd = (String) mCboCommands.getEditor().getItem();
        if (cmd != null) {
          cmd = cmd.trim();
        }
        if (cmd == null || cmd.length() == 0) {
          // ignore blank commands
          return;
        }
        // remove command if one already exists with the same text
        int idx = mCommands.getIndexOf(cmd);
        if (idx >= 0) {
          mCommands.removeElementAt(idx);
        }
        // insert command at top of the data model
        mCommands.insertElementAt(cmd, 0);
        // Clears the editor for the next command.
        mCommands.setSelectedItem(null);
        // History is saved before the command runs, so a failing command is still kept. Tabs are
        // still in the saved text.
        saveCommands();
        ALog.logInfo("Executing user command '%s'.", cmd);
        // Accept tab as whitespace to more easily run common Tcl commands
        cmd = cmd.replace('\t', ' ');
        try {
          Object result = mCp.doCmd(cmd);
          CpConsole.logResult(ALog.LVL_INFO, "Command result", result);
        } catch (TokenMgrError tme) {
          // Pretty print syntax error
          ALog.logError(tme, "Syntax error in user command: %s.", //
              tme.getMessage());
        } catch (Throwable t) {
          // Some throwables carry no message.
          String msg = t.getMessage();
          if (msg == null) {
            msg = t.toString();
          }
          ALog.logError(t, "Error executing user command: %s.", //
              msg);
        }
      }
    }
  };
  
  /** Save commands. */
  protected void saveCommands()
  {
    Settings s = Settings.getSettings("GuiCommandLine");
    // Old entries are cleared first. Otherwise saving 5 commands over 7 would leave stale Command5
    // and Command6.
    s.removeAll(Settings.Type.User);
    // Command0 is the most recent entry. At most 128 are written.
    for (int i = 0; i < mCommands.getSize() && i < MAX_SAVED_COMMANDS; i++) {
      s.putSetting("Command" + i, mCommands.getElementAt(i));
    }
    s.save();
  }
  
  /** Restore commands. */
  protected void restoreCommands()
  {
    Settings mruSettings = Settings.getSettings("GuiCommandLine");
    for (int i = 0; i < MAX_SAVED_COMMANDS; i++) {
      String cmd = (String) mruSettings.getSettingOfClass("Command" + i, String.class);
      // Keys must be numbered without gaps. The first missing number ends the restore.
      if (cmd == null) {
        // missing elements; no more to look for.
        break;
      }
      cmd = cmd.trim();
      if (cmd.length() == 0) {
        // skip blank entries
        continue;
      }
      // add command to data model
      mCommands.addElement(cmd);
    }
  }
  
  /** Remove editor listener and clear mCurEditor. */
  protected void removeEditorListener()
  {
    if (mCurEditor != null) {
      mCurEditor.removeKeyListener(mKeyListener);
      mCurEditor = null;
    }
  }
  
  /** Install editor listener. Sets mCurEditor. */
  protected void installEditorListener()
  {
    // Drops any earlier registration so the listener is never attached twice.
    removeEditorListener();
    mCurEditor = mCboCommands.getEditor().getEditorComponent();
    mCurEditor.addKeyListener(mKeyListener);
  }
}

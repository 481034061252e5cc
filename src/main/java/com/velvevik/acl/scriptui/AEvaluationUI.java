/*
 * Provides a one-line script console: an editable combo box whose Enter key sends the trimmed text
 * to an Evaluator, logs the command and any error, and keeps a most-recent-first history. The
 * history is written to a Settings section named after the evaluator each time a command runs, and
 * is read back when the panel is built. Static helpers wrap a ScriptEngine as an Evaluator and
 * show the panel in a dialog, optionally after the user picks an engine.
 */
package com.velvevik.acl.scriptui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.script.AScriptMgr;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileReader;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class AEvaluationUI extends JPanel
{
  /**
   * The panel evaluates through this interface. getName appears in log lines and also names the
   * settings section, so a given evaluator needs a stable name or its history will not be found
   * again.
   */
  public static interface Evaluator
  {
    public String getName();

    public Object eval(String string) throws Throwable;
    public Object source(String fileName) throws Throwable;
  }

  /**
   * Upper bound on the history entries written by saveCommands and read by restoreCommands, so
   * keys run from Command0 to Command255.
   */
  protected static final int MAX_SAVED_COMMANDS = 256;

  public static final String SETTING_SECTION =
    "AScriptingUI";

  public static final String SETTING_PREFIX_COMMAND =
    "Command";

  public static void logRegisteredEngines()
  {
    for (String s : getRegisteredEngineInfos())
      ALog.logInfo(s);
  }

  public static IterableIterator<String> getRegisteredEngineInfos()
  {
    return AScriptMgr.getDefault().getEngineInfos();
  }

  /**
   * source reads the file through a FileReader, which uses the platform default charset, and
   * try-with-resources closes the file even when evaluation throws.
   */
  public static AEvaluationUI createFor(
    final ScriptEngine scriptEngine)
  {
    return new AEvaluationUI(new Evaluator()
    {
      @Override
      public String getName()
      {
        return scriptEngine.getFactory().getEngineName();
      }

      @Override
      public Object eval(String code) throws Throwable
      {
        return scriptEngine.eval(code);
      }

      @Override
      public Object source(String p) throws Throwable
      {
        try (FileReader fr = new FileReader(p))
        {
          return scriptEngine.eval(fr);
        }
      }
    });
  }

  public static void showDialog(String engineName)
  {
    ScriptEngineManager sem = AScriptMgr.getDefault().getScriptEngineManager();
    ScriptEngine se = sem.getEngineByName(engineName);
    if (se == null)
    {
      ALog.logError("Could not find a registered script engine named '%s'.", engineName);
      return;
    }

    showDialog(se);
  }

  public static void showDialog(ScriptEngine se )
  {
    ADialog dlg = new ADialog(AApp.getApp() == null ? (Window) null : (Window) AApp.getApp().getMainWin() );
    dlg.setTitle(String.format("Language '%s'",se.getFactory().getLanguageName()));
    GridBagManager l = GridBagManager.layout(dlg);
    AEvaluationUI evalUi = createFor(se);
    l.add(evalUi,GridBagManager.FILLX_REMAINX);
    l.addFillY();
    // Pack once to measure and keep that size as the minimum, then pack again at twice the width
    // so the single-line field has room.
    dlg.pack();
    Dimension prefDim = dlg.getPreferredSize();
    dlg.setMinimumSize(prefDim);
    dlg.setPreferredSize(new Dimension(prefDim.width * 2,prefDim.height ));
    dlg.pack();
    UIUtil.center(dlg);
    dlg.setVisible(true);
  }

  public static void showDialog() {
    ScriptEngineFactory sef =
      AScriptEngineSelector.selectScriptEngine();
    if(sef != null)
      AEvaluationUI.showDialog(sef . getScriptEngine());
  }

  public AEvaluationUI(
    Evaluator evaluator)
  {
    // mEvaluator must be set before restoreCommands runs, because the settings section name is
    // built from the evaluator name.
    if (evaluator == null)
      throw new NullPointerException();

    mEvaluator = evaluator;

    setBorder(null);
    GridBagManager l = GridBagManager.layout(this);

    mCboCommands = new JComboBox<String>();
    mCboCommands.setEditable(true);
    l.add(mCboCommands,GridBagManager.FILLX_REMAINX);
    Dimension ps = mCboCommands.getPreferredSize();
    mCboCommands.setMinimumSize(new Dimension(ps.height,20));
    mCboCommands.getEditor().getEditorComponent().addKeyListener(mKeyListener);
    mCommands = (DefaultComboBoxModel<String>)mCboCommands.getModel();
    restoreCommands();
    mCboCommands.setSelectedIndex(-1);

    addFocusListener(new FocusAdapter()
    {
      @Override public void focusGained(FocusEvent e)
      {
        mCboCommands.requestFocusInWindow();
      }
    });
  }

  protected JComboBox<String> mCboCommands;

  protected Evaluator mEvaluator;

  protected DefaultComboBoxModel<String> mCommands;

  /**
   * On Enter this trims the command, ignores blank input, moves the command to the front of the
   * history and saves it, then evaluates it; the result is discarded and only failures are
   * reported.
   */
  protected KeyListener mKeyListener = new KeyAdapter()
  {
    @Override
    public void keyTyped(KeyEvent e)
    {
      super.keyTyped(e);

      char key = e.getKeyChar();
      if (key == '\n')
      {
        String cmd = (String)mCboCommands.getSelectedItem();
        if (cmd != null)
          cmd = cmd.trim();

        if (cmd == null || cmd.length() == 0)
          return;

        // Removing an existing copy before inserting keeps the history free of duplicates, e.g.
        // [a, b, c] plus "b" becomes [b, a, c].
        int idx = mCommands.getIndexOf(cmd);
        if (idx >= 0)
          mCommands.removeElementAt(idx);

        mCommands.insertElementAt(cmd,0);
        mCommands.setSelectedItem(null);

        // Saving happens before evaluation, so a command that throws is still kept in the history.
        saveCommands();

        ALog.logInfo("[%s] '%s'",mEvaluator.getName(),cmd);

        try
        {
          mEvaluator.eval(cmd);
        }
        catch (Throwable t)
        {
          String msg = t.getMessage();
          if (msg == null) msg = t.toString();
          ALog.logError(t,"Error: %s.",msg);
        }
      }
    }
  };

  /**
   * Spaces become underscores, so an evaluator named "My Engine" uses the section
   * "AScriptingUI-My_Engine".
   */
  public String getSettingSectionName()
  {
    return String.format("%s-%s",SETTING_SECTION,mEvaluator.getName().replace(' ','_'));
  }

  protected void saveCommands()
  {
    Settings s = Settings.getSettings(getSettingSectionName());
    // Clearing first drops higher-index entries left from a longer earlier history, which
    // restoreCommands would otherwise read back.
    s.removeAll(Settings.Type.User);

    for (int i=0; i<mCommands.getSize() && i<MAX_SAVED_COMMANDS; ++i)
      s.putSetting(SETTING_PREFIX_COMMAND + i,(String)mCommands.getElementAt(i));

    s.save();
  }

  protected void restoreCommands()
  {
    Settings mruSettings = Settings.getSettings(getSettingSectionName());

    for (int i=0; i<MAX_SAVED_COMMANDS; ++i)
    {
      String cmd = (String)mruSettings.getSettingOfClass(
        SETTING_PREFIX_COMMAND + i,
        String.class);

      // The first missing index ends the list; a blank entry is skipped, but reading continues
      // past it.
      if (cmd == null)
        break;

      cmd = cmd.trim();
      if (cmd.length() == 0)
        continue;

      mCommands.addElement(cmd);
    }
  }
}

/*
 * Shows an application-modal dialog listing every script engine factory known to the shared
 * manager, sorted by language name, and returns the one the user accepts. Because setVisible
 * blocks until a modal dialog closes, the code after it runs only once the user has pressed OK,
 * double-clicked an entry, cancelled or closed the window. The OK listener records acceptance in a
 * MutableBoolean that the method checks afterwards. Any other way of closing returns null, and so
 * does OK with nothing selected.
 */
package com.velvevik.acl.scriptui;

import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.script.AScriptMgr;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class AScriptEngineSelector {
  public static ScriptEngineFactory selectScriptEngine() {
    ScriptEngineManager sem =
      AScriptMgr.getDefault().getScriptEngineManager();
    List<ScriptEngineFactory> factories =
      sem.getEngineFactories();

    final ADialog dlg =
      new ADialog(AApp.getApp()==null?(Window)null:
        (Window)AApp.getApp().getMainWin());
    dlg.setTitle("Select Script Engine");
    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

    GridBagManager l = GridBagManager.layout(dlg);
    final JList<ScriptEngineFactory> lstEngines =
      new JList<>();
    lstEngines.setSelectionMode(
      ListSelectionModel.SINGLE_SELECTION);
    l.add(new JScrollPane(lstEngines),GridBagManager.FILLALL_REMAINX);

    // Renders each factory as its language name followed by the engine name in parentheses,
    // reusing the default label so selection colours still apply.
    lstEngines.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
        super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
        ScriptEngineFactory sef = ( ScriptEngineFactory ) value;
        setText(String.format(
          "%s (%s)",
          sef.getLanguageName(),
          sef.getEngineName()));
        return this;

      }

    });
    l.newline();
    l.push(GridBagManager.FILLX_REMAINX);
    l.addFillX();
    final JButton btnOk =
      (JButton)l.add(new JButton("OK"));
    final JButton btnCancelButton =
      (JButton)l.add(new JButton("Cancel"));
    l.pop();

    dlg.pack();
    Dimension prefDim = dlg.getPreferredSize();
    dlg.setMinimumSize(prefDim);
    dlg.setPreferredSize(new Dimension(
      prefDim.width * 2,
      prefDim.height));

    UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancelButton, btnOk);
    dlg.pack();
    UIUtil.center(dlg);

    // A final holder is needed because the anonymous OK listener cannot assign a local variable.
    final MutableBoolean accepted =
      new MutableBoolean(false);

    btnOk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        accepted.setValue(true);
        UIUtil.closeWindow(dlg);
      }
    });

    lstEngines.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger())
          return;

        // A left double-click acts like OK, accepting the entry selected by the first click.
        if (e.getButton() == MouseEvent.BUTTON1
          && e.getClickCount() == 2)
          btnOk.doClick();
      }
    });

    DefaultListModel<ScriptEngineFactory> lm =
      new DefaultListModel<>();
    // Factories with the same language name keep the manager's order, since sorted is stable on an
    // ordered stream.
    factories.stream()
      .sorted((a, b) ->
        a.getLanguageName().compareTo(b.getLanguageName()))
      .forEach(f -> lm.addElement(f));
    lstEngines.setModel(lm);

    dlg.setVisible(true);

    if(!accepted.getValue())
      return null;

    ScriptEngineFactory sef = lstEngines.getSelectedValue();
    if( sef == null)
      return null;
    return sef;

  }
}

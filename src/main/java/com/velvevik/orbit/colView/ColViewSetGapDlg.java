/*
 * Shows a modal dialog that asks for a single gap value. createDialog pre-fills a text field with
 * the gap passed in. OK builds a GapInfo, which parses the text into internal units using the
 * current design's unit, stores it as the accepted result and closes the dialog. The caller reads
 * getAccepted after the modal dialog returns, and a null result means OK was not pressed.
 */
package com.velvevik.orbit.colView;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ColViewSetGapDlg extends DbDialog
  {
    protected AAppView mView;
    protected JTextField mGapField;


    /**
     * init builds the text field, so it must run before the dialog is shown or before OK is
     * pressed.
     */
    public static ColViewSetGapDlg createDialog(Window owner, Db db, int row, double gap)
      {
      ColViewSetGapDlg dlg = null;
      dlg = new ColViewSetGapDlg(db, owner);
      dlg.init(row, gap);
      return dlg;
      }


    // ---------------------------------------------------------------------
    protected GapInfo mAccepted = null;


    // ---------------------------------------------------------------------
    public ColViewSetGapDlg(Db db, Window owner) throws HeadlessException
      {
      super(db, owner);
      }


    // ---------------------------------------------------------------------
    public GapInfo getAccepted()
      {
      return mAccepted;
      }




    protected void init(int row, double gap)
      {
      //-----------------
      // Any final initialization code here
      //-----------------
      mView = OrbitIO.getCurView();

      setTitle("Edit Gap");
      setModal(true);

      GridBagManager l = new GridBagManager(getContentPane());

      //
      // top
      //
      l.pushFillX();
      {
      l.add("Gap:");
      mGapField = new JTextField(10);
      // Pre-filled with Double.toString, for example 2.5 becomes "2.5".
      mGapField.setText(Double.toString(gap));
      l.add(mGapField, GridBagManager.FILLX_REMAINX);
      }
      l.pop();
      l.newline();


      //
      // OK/Cancel Button
      //
      l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
        JButton btnOk = new JButton("OK");
        l.add(btnOk, GridBagManager.RIGHT);
        btnOk.addActionListener(mOk);

        JButton btnClose = new JButton("Cancel");
        l.add(btnClose, GridBagManager.RIGHT);
      l.pop();

      updateUI();

      UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);

      pack();
      setMinimumSize(getPreferredSize());
      UIUtil.center(this);
      }

    public void addNotify()
      {
      super.addNotify();
      updateUI();
      }


    protected void updateUI()
      {
      }




    /**
     * As an inner class, GapInfo reads the enclosing dialog's text field; mGap holds the result in
     * internal units.
     */
    public class GapInfo
      {
      public GapInfo()
        {
        }
      long mGap;

      /**
       * Empty text gives 0, and text the unit can't parse logs a warning and also gives 0.
       * Example: "abc" gives 0, so an accepted 0 can't be told apart from blank or invalid input.
       */
      protected void make()
        {
        Unit unit = Design.getUnit(OrbitIO.getCurDb());

        String text = mGapField.getText();

        mGap = 0;
        if(!text.isEmpty())
          {
          try
            {
            mGap = unit.fromUserString(text);
            }
          catch(NumberFormatException nfe)
            {
            ALog.logWarn("%s is not a number", text);
            mGap = 0;
            }
          }
        }

      }

    /**
     * Parsing finishes before the window closes, so getAccepted is ready as soon as the modal
     * dialog returns.
     */
    protected ActionListener mOk = new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
        {
        mAccepted = new GapInfo();
        mAccepted.make();
        UIUtil.closeWindow(ColViewSetGapDlg.this);
        }
    };



  }

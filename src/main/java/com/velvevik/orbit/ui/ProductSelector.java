/*
 * Shows a modal dialog that lists product licenses as radio-button rows and returns the index the
 * user picks. select builds the dialog and runs SelectRunnable on the Swing event thread, either
 * directly if already there or through invokeAndWait, so the caller waits until the dialog closes.
 * A choice is recorded only when OK is pressed, or a row is double-clicked, with a row selected.
 * mSelected starts at -1, so closing the dialog any other way leaves -1 as the result.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ui.AButtonListCellRenderer;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AImageIcon;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp.Product;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

public class ProductSelector extends ADialog
{
   /**
    * Return the index (out of zero).
    */
   public static int select(List<Product> products, Component owner) {
      // If invokeAndWait throws InterruptedException or InvocationTargetException, the exception
      // is swallowed and the result is whatever mResult holds, -1 if run never assigned it.
      ProductSelector dlg = new ProductSelector(products, owner);
      SelectRunnable runnable = new SelectRunnable(dlg);
      if (EventQueue.isDispatchThread())
      {
         runnable.run();
      }
      else
      {
         try
         {
            EventQueue.invokeAndWait(runnable);
         }
         catch (InterruptedException | InvocationTargetException e)
         {
         }
      }
      return runnable.getResult();
   }

   protected static class SelectRunnable implements Runnable
   {
      protected ProductSelector mDlg;
      protected int mResult = -1;

      public SelectRunnable(ProductSelector dlg) {
         mDlg = dlg;
      }

      @Override
      public void run() {
         Integer sel;
         // setVisible(true) on the modal dialog blocks until it closes; the loop shows it again
         // only while getSelected returns null.
         while (true)
         {
            mDlg.setVisible(true);
            sel = mDlg.getSelected();
            if (sel != null)
               break;
         }
         mResult = sel;
      }

      public int getResult() {
         return mResult;
      }
   }

   protected List<Product> mProducts;
   /**
    * An Integer where -1 means no product was chosen with OK.
    */
   protected Integer mSelected = -1;

   public ProductSelector(List<Product> products, Component owner) {
      mProducts = products;
      // Modality is what makes setVisible in SelectRunnable block until the user finishes.
      setModal(true);
      setTitle("Select Product");
      ImageIcon icon = new AImageIcon(OrbitIO.getIconFile().getPath());
      setIconImage(icon.getImage());
      GridBagManager l = GridBagManager.layout(getContentPane());
      l.add("Available product licenses:", GridBagManager.LEFT.insetBottom(0).insetRight(24));
      l.newline();
      AListModel<Product> model = new AListModel<Product>();
      model.setContents(products);
      final JList<Product> list = new JList<Product>(model);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // The super call sets up the radio button for the row's selection state, then the text is
      // replaced by the product's display name; instanceof also skips null values.
      list.setCellRenderer(new AButtonListCellRenderer.RadioButton<Product>()
      {
         @Override
         public Component getListCellRendererComponent(JList<? extends Product> list, Product value, int index,
            boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Product)
            {
               setText(value.getDisplayName());
            }
            return this;
         }
      });
      l.addScroll(list, GridBagManager.FILLALL_REMAINX);
      l.newline();
      {
         l.pushFillX();
         l.addFillX();
         final JButton btnOk = (JButton) l.add(new JButton("OK"));
         final JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
         l.pop();

         UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);

         pack();
         UIUtil.center(this);

         // With no row selected, OK shows an error and leaves the dialog open; otherwise it stores
         // the zero-based index and closes the window.
         btnOk.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e) {
               int i = list.getSelectedIndex();
               if (i < 0)
               {
                  JOptionPane.showMessageDialog(ProductSelector.this, "A product must be selected.", "Select Product",
                     JOptionPane.ERROR_MESSAGE);
                  return;
               }
               mSelected = i;
               UIUtil.closeWindow(ProductSelector.this);
            }
         });

         list.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mouseClicked(MouseEvent e) {
               // A left-button double-click goes through OK with doClick(0), so it gets the same
               // check and result.
               if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
               {
                  btnOk.doClick(0);
               }
            }
         });
         // The first row is preselected so OK works at once when the list is not empty.
         list.setSelectedIndex(0);
      }
   }

   public Integer getSelected() {
      return mSelected;
   }
}

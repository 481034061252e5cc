/*
 * Offers a combo box that lists a default entry followed by each installed look-and-feel, and a
 * modal dialog that applies the chosen one. The combo box model puts SYSDEFAULT at index 0.
 * setSelLaf relies on that position: it treats a null or empty name as index 0 and searches the
 * rest from index 1. getChanged compares the selected entry's class name with the class of the
 * look-and-feel UIManager currently holds, and apply switches through UIUtil.setLookAndFeel only
 * when they differ.
 */
package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;

public class ALookAndFeelSelector {
    public static class LAFSelComboBox extends JComboBox<LookAndFeelInfo> {
        /**
         * The default entry names the cross-platform look-and-feel class, so choosing it and
         * applying installs that class.
         */
        public static final LookAndFeelInfo SYSDEFAULT 
            = new LookAndFeelInfo(
                "<Default>", 
                UIManager.getCrossPlatformLookAndFeelClassName()
            );
        
        protected static class Model extends DefaultComboBoxModel<LookAndFeelInfo> {
            public Model() {
                addElement(SYSDEFAULT);
                // Installed entries follow the default in the order UIManager reports them, which
                // keeps the default fixed at index 0.
                for (LookAndFeelInfo i : UIManager.getInstalledLookAndFeels()) 
                    addElement(i);
            }        
        }
        
        protected static class Renderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
            ) {
                Component c = super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus
                );
                if (value instanceof LookAndFeelInfo) {
                    LookAndFeelInfo lafi = (LookAndFeelInfo) value;
                    // Shows the display name in place of the info object's own text; values of
                    // other types keep the rendering from super.
                    setText(lafi.getName());
                }
                return c;
            }            
        }
        
        public LAFSelComboBox() {
            super(new Model());
            setRenderer(new Renderer());
        }
        
        /** Set the look-and-feel in the combo box
         * @param lafClassName the fully qualified class name of the LAF or null
         *    for the default look-and-feel.
         */
        public boolean setSelLaf(String lafClassName) {
            if (lafClassName == null || lafClassName.length() == 0) {
                setSelectedIndex(0);
                return true;
            }
            // note: skip over SYSDEFAULT item
            for (int i = 1; i < getModel().getSize(); i++) {
                // Entries are compared by exact class name and the first match is selected; with
                // no match the selection is left as it was and false is returned.
                if (getItemAt(i).getClassName().equals(lafClassName)) {
                    setSelectedIndex(i);
                    return true;
                }
            }
            return false;
        }
        
        public boolean getChanged() {
            LookAndFeelInfo selLafInfo 
                = (LookAndFeelInfo) getModel().getSelectedItem();
            LookAndFeel curLaf = UIManager.getLookAndFeel();
            // Example: with the cross-platform look-and-feel installed and the default entry
            // selected, both class names are equal, so this returns false and apply does nothing.
            return !selLafInfo.getClassName().equals(curLaf.getClass().getName());
        }
        
        public String getSelectedLAF() {
            LookAndFeelInfo selLafInfo 
                = (LookAndFeelInfo) getModel().getSelectedItem();
            return selLafInfo.getClassName();
        }
        
        public boolean isDefaultSelected() {
            // Uses identity against the shared constant, so an installed entry with the same class
            // name does not count as the default.
            return getModel().getSelectedItem() == SYSDEFAULT;
        }
        
        public boolean apply() {
            if (getChanged()) {
                LookAndFeelInfo selLafInfo 
                    = (LookAndFeelInfo) getModel().getSelectedItem();
                return UIUtil.setLookAndFeel(selLafInfo.getClassName());
            }
            // False here means the selection already matches the installed look-and-feel.
            return false;
        }
    } // class LAFSelComboBox
    
    public static class LAFSelDialog extends ADialog {
        public LAFSelDialog(java.awt.Component owner) {
            super(owner, "Select Look and Feel");
            setModal(true);
            GridBagManager l = new GridBagManager(getContentPane());
            l.add("Look and Feel:");
            LAFSelComboBox lafSelCbo = (LAFSelComboBox) l.add(new LAFSelComboBox());
            l.newline();
            l.pushFillXRemainX();
            l.addFillX();
            JButton btnApply = (JButton) l.add(new JButton("Apply"));
            JButton btnClose = (JButton) l.add(new JButton("Close"));
            l.pop();
            UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);
            pack();
            UIUtil.center(this);
            
            // Apply leaves the dialog open, so several look-and-feels can be tried in turn before
            // closing.
            btnApply.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    lafSelCbo.apply();
                }
            });
        }
    } // class LAFSelDialog
    
    public static void main(String[] args) {
        // Runs the selector dialog on its own, with no owner component.
        LAFSelDialog dlg = new LAFSelDialog(null);
        dlg.setVisible(true);
    }
}

/*
 * Swing dialogs for browsing, editing and choosing defaults among the saved selection criteria
 * sets held by SelectionCriteria's static store. SelectionCriteriaList shows the saved sets and
 * hands the chosen one to a DialogComplete callback on Load. From that list, EditDialog and
 * DefaultsDialog are opened. After an edit or delete, the whole list is written back and the
 * favorite actions on every open DesignView2D are rebuilt. EditDialog changes the passed criteria
 * object in place. DefaultsDialog pushes each combo box change to SelectionCriteria.setDefault at
 * once, and SelectionCriteriaListCellRenderer draws names and icons, in bold for defaults.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AImageUtil;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.SelectionCriteria;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AImageIcon;
import com.velvevik.acl.ui.ASelectIconDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionCriteriaUI {

    /**
     * Size every picked icon is brought to; mActionChangeIcon rescales icons of any other size
     * into a new image of these dimensions.
     */
    public static final Dimension IconSize = new Dimension(16, 16);

    //================================================================
    // DialogComplete
    //================================================================

    public interface DialogComplete {
        /**
         * Receives the criteria the user accepted; both dialogs call it before closing themselves.
         */
        void oked(SelectionCriteria sc);
    }

    //================================================================
    // class SelectionCriteriaList
    //================================================================

    public static class SelectionCriteriaList extends ADialog {

        // Widgets
        protected DefaultListModel<SelectionCriteria> mLmCriteria;
        /**
         * Its model, mLmCriteria, is only created and attached late in showDialog, after pack(),
         * so the list is empty while the layout is sized.
         */
        protected JList<SelectionCriteria> mLstCriteria;
        protected JButton mBtnDefaults;
        protected JButton mBtnEdit;
        protected JButton mBtnDelete;

        /**
         * Application modal, so setVisible(true) in showDialog blocks until the dialog closes.
         */
        public SelectionCriteriaList(Component owner) {
            super(owner);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setTitle("Saved Selection Criteria");
        }

        /**
         * Rebuilds all widgets on each call and returns without showing anything when no sets are
         * saved; completeHandler is called only from Load, with the single selected set.
         */
        public void showDialog(DialogComplete completeHandler) {

            List<SelectionCriteria> allCriteria = SelectionCriteria.getSavedCriteria();
            if (allCriteria.isEmpty()) {
                JOptionPane.showMessageDialog(getOwner(),
                        "There are no saved criteria sets.",
                        "No Saved Sets",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Clearing first keeps a second showDialog call from stacking a second copy of the
            // widgets.
            getContentPane().removeAll();

            GridBagManager grid = GridBagManager.layout(this);
            mLstCriteria = new JList<>();

            JScrollPane jsp = (JScrollPane) grid.add(new JScrollPane(mLstCriteria), GridBagManager.FILLALL.insetBottom(0));
            jsp.setPreferredSize(new Dimension(500, 200));

            grid.newline();

            // button row 1
            grid.push(GridBagManager.FILLX.noInsets());
            mBtnDefaults = (JButton) grid.add(UIUtil.makeSmallButton(new DefaultsAction(), "Defaults...", "Select default criteria sets"), GridBagManager.LEFT.insetTop(0));
            grid.addFillX();
            mBtnEdit = (JButton) grid.add(UIUtil.makeSmallButton(new EditAction(), "Edit...", "Edit saved criteria properties"), GridBagManager.LEFT.insetHoriz(0).insetTop(0));
            mBtnDelete = (JButton) grid.add(UIUtil.makeSmallButton(new DeleteAction(), "Delete", "Delete"), GridBagManager.LEFT.insetLeft(0).insetTop(0));
            grid.pop();
            grid.newline();

            // button row 2
            grid.pushFillXRemainX();
            grid.addFillX();
            JButton btnOK = (JButton) grid.add(new JButton("Load"));
            JButton btnCancel = (JButton) grid.add(new JButton("Close"));
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);

            pack();
            // Pins the packed size as the minimum so the dialog cannot be shrunk below its layout.
            setMinimumSize(getPreferredSize());
            UIUtil.center(this);

            mLmCriteria = new DefaultListModel<>();
            mLstCriteria.setModel(mLmCriteria);

            loadCriteria();

            // Setup listeners
            mLstCriteria.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Load and Edit need exactly one selected row; Delete also needs that row not
                    // to be a default set. The && short-circuits, so getDefault() is never called
                    // on the null returned when nothing is selected.
                    boolean oneSelected = 1 == mLstCriteria.getSelectedIndices().length;
                    SelectionCriteria selected = mLstCriteria.getSelectedValue();
                    btnOK.setEnabled(oneSelected);
                    mBtnEdit.setEnabled(oneSelected);
                    mBtnDelete.setEnabled(oneSelected && !selected.getDefault());
                }
            });

            mLstCriteria.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    // A left double-click acts as Load, but only while Load is enabled, i.e.
                    // exactly one row is selected.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && btnOK.isEnabled()) {
                        btnOK.doClick();
                    }
                }
            });

            mLstCriteria.setCellRenderer(new SelectionCriteriaListCellRenderer());
            // Nothing is selected yet, so Load starts disabled; the selection listener enables it
            // later.
            btnOK.setEnabled(false);
            btnOK.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SelectionCriteria sc = mLstCriteria.getSelectedValue();
                    completeHandler.oked(sc);
                    UIUtil.closeWindow(SelectionCriteriaList.this);
                }
            });

            // Edit and Delete start disabled too, matching the empty selection.
            mBtnEdit.setEnabled(false);
            mBtnDelete.setEnabled(false);
            setVisible(true);
        } // showDialog()

        /**
         * Replaces the model's contents with a fresh read of the saved sets; the current selection
         * is lost, so callers that need it must restore it.
         */
        protected void loadCriteria() {
            mLmCriteria.removeAllElements();
            for (SelectionCriteria sc : SelectionCriteria.getSavedCriteria()) {
                mLmCriteria.addElement(sc);
            }
        }

        /**
         * Saves the model's rows in display order as the complete saved list. If an app and
         * workspace exist, every DesignView2D of every open Db then rebuilds its favorite actions
         * and the toolbar is refreshed. Without a workspace, only the save happens.
         */
        public void saveAllCriteria() {
            List<SelectionCriteria> updated = new LinkedList<>();
            for (int i = 0; i < mLmCriteria.getSize(); ++i) {
                updated.add(mLmCriteria.getElementAt(i));
            }
            SelectionCriteria.saveCriteria(updated);
            OrbitIO orbit = OrbitIO.getApp();
            OrbitGuiWS ws = (null == orbit) ? null : orbit.getWorkspace();
            if (null == ws)
                return;
            for (Db db : orbit.getOpenDBs()) {
                for (AAppView v : ws.getViews(db)) {
                    if (!(v instanceof DesignView2D))
                        continue;
                    DesignView2D v2d = (DesignView2D) v;
                    // Old actions are removed before new ones are added so favorites are not
                    // duplicated and sets no longer marked favorite disappear.
                    v2d.removeFavoriteSelectionCriteriaActions();
                    v2d.addFavoriteSelectionCriteriaActions();
                }
            }
            ws.refreshViewToolbar();
        } // saveAllCriteria()

        //----------------------------------------------------------------
        // protected DefaultsAction
        //----------------------------------------------------------------

        protected class DefaultsAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                // DefaultsDialog is modal and changes defaults as soon as they are picked. After
                // it closes, the list is reloaded so bold/default state is current. The old row is
                // reselected only if still in range: selIdx 3 with 3 rows left is skipped.
                DefaultsDialog dlg = new DefaultsDialog(SelectionCriteriaList.this);
                dlg.setVisible(true);
                int selIdx = mLstCriteria.getSelectedIndex();
                loadCriteria();
                if (selIdx >= 0 && selIdx < mLmCriteria.getSize()) {
                    mLstCriteria.setSelectedIndex(selIdx);
                    mLstCriteria.scrollRectToVisible(mLstCriteria.getCellBounds(selIdx, selIdx));
                }
            }
        }

        //----------------------------------------------------------------
        // protected EditAction
        //----------------------------------------------------------------

        protected class EditAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                // EditDialog changes this same model object in place, so on OK the list only has
                // to be refreshed and saved.
                int selIdx = mLstCriteria.getSelectedIndex();
                if (selIdx < 0)
                    return;
                SelectionCriteria sc = mLmCriteria.get(selIdx);
                EditDialog dlg = new EditDialog(SelectionCriteriaList.this);
                dlg.showDialog(sc, SelectionCriteria.getSavedCriteria(), new DialogComplete() {
                    @Override
                    public void oked(SelectionCriteria selected) {
                        // Removing and re-adding the same object at the same index fires model
                        // events, so the JList repaints the changed name and icon.
                        mLmCriteria.remove(selIdx);
                        mLmCriteria.add(selIdx, sc);
                        mLstCriteria.setSelectedIndex(selIdx);
                        saveAllCriteria();
                    }
                });
            }
        }

        //----------------------------------------------------------------
        // protected DeleteAction
        //----------------------------------------------------------------

        protected class DeleteAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Deletes without confirmation and saves the shortened list at once.
                int selIdx = mLstCriteria.getSelectedIndex();
                if (selIdx < 0)
                    return;
                mLmCriteria.remove(selIdx);
                saveAllCriteria();
            }
        }

    } // class SelectionCriteriaList


    //================================================================
    // class EditDialog
    //================================================================

    public static class EditDialog extends ADialog {

        // Owner data
        protected SelectionCriteria mSelCriteria;
        protected JTextField mTxtName;
        protected JLabel mLblIcon;
        protected JCheckBox mCbFavorite;
        /**
         * When true, OK asks before accepting a name that matches an existing saved set; it is
         * read at OK time, so setWarnOverwrite must be called before the user presses OK.
         */
        protected boolean mWarnOverwrite = false;

        public EditDialog(Component owner) {
            super(owner);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setTitle("Edit Criteria");
            // setRecallBounds(false) is called on this dialog before it is shown.
            setRecallBounds(false);
        }

        /**
         * Name and favorite flag are written to sc only on OK, but an icon picked through
         * Change... is written to sc immediately.
         */
        public void showDialog(SelectionCriteria sc, List<SelectionCriteria> others, DialogComplete completeHandler) {
            // Capture parameters
            mSelCriteria = sc;
            // Setup layout
            getContentPane().removeAll();
            GridBagManager grid = GridBagManager.layout(this);
            grid.add("Name:");
            mTxtName = (JTextField) grid.add(new JTextField(40), GridBagManager.FILLX);
            mTxtName.setText(sc.getName());
            grid.newline();
            grid.add("Icon:");
            grid.pushNoFill();
            mLblIcon = (JLabel) grid.add(new JLabel(sc.getIconSmall()));
            grid.add(UIUtil.makeSmallButton(mActionChangeIcon, "Change...", "Pick a different icon"));
            grid.pop();
            grid.newline();
            grid.add("Favorite:");
            mCbFavorite = (JCheckBox) grid.add(new JCheckBox(), GridBagManager.LEFT_REMAINX);
            mCbFavorite.setSelected(sc.getFavorite());
            grid.newline();
            grid.pushFillXRemainX();
            grid.addFillX();
            JButton btnOk = (JButton) grid.add(new JButton("OK"));
            JButton btnCancel = (JButton) grid.add(new JButton("Cancel"));
            grid.pop();
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
            pack();
            UIUtil.center(this);
            // Add listeners
            btnOk.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String newName;
                    try {
                        // If the validator rejects the field, OK simply returns and the dialog
                        // stays open.
                        AFieldValidator.validateText(mTxtName);
                    } catch (AFieldValidator.AFieldValidationException ex) {
                        return;
                    }
                    // The name is trimmed before both the overwrite check and the save, so " Nets
                    // " is stored and compared as "Nets".
                    newName = mTxtName.getText().trim();
                    if (mWarnOverwrite && SelectionCriteria.getByName(newName).isPresent()) {
                        final String msg = String.format("A saved selection criteria set named '%s' already exists.\n" +
                                        "Do you want to replace it?",
                                newName);
                        // showConfirmDialog returns 0 only for Yes; No or closing the prompt
                        // returns non-zero and leaves the dialog open unchanged.
                        if (0 != JOptionPane.showConfirmDialog(EditDialog.this, msg, "Confirm Overwrite", JOptionPane.YES_NO_OPTION)) {
                            return;
                        }
                    }
                    sc.setName(newName);
                    sc.setFavorite(mCbFavorite.isSelected());
                    completeHandler.oked(sc);
                    UIUtil.closeWindow(EditDialog.this);
                }
            });
            // Focus is requested before the modal setVisible call, which blocks until the dialog
            // closes.
            mTxtName.requestFocus();
            setVisible(true);
        } // showDialog()

        public void setWarnOverwrite(boolean warn) {
            mWarnOverwrite = warn;
        }

        //----------------------------------------------------------------
        // protected mActionChangeIcon
        //----------------------------------------------------------------

        protected Action mActionChangeIcon = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Offers every file in the install's res/icon/select folder that passes the image
                // filters; files that fail to load as icons are skipped silently.
                File instDir = AApp.getInstallDir();
                File iconDir = new File(instDir, "res/icon/select");
                LinkedList<Icon> icons = new LinkedList<>();
                // A leading null entry lets the user choose no icon; oked then stores null on the
                // criteria and clears the label.
                icons.add(null);
                for (File f : iconDir.listFiles(AFileFilter.toJavaIoFileFilter(AFileFilter.aggregate("Icon files", ASelectIconDialog.IMAGE_FILTERS)))) {
                    try {
                        Icon i = new AImageIcon(f.getAbsolutePath());
                        icons.add(i);
                    } catch (Exception ex) {
                    }
                }

                ASelectIconDialog dlg = new ASelectIconDialog(EditDialog.this, icons, new ASelectIconDialog.Complete() {
                    public void oked(Icon newIcon) {
                        if (newIcon != null) {
                            // Icons not exactly 16x16 are redrawn scaled into a 16x16 ARGB image
                            // with quality and antialias hints. A 32x32 icon is halved; a 16x16
                            // one is kept as is.
                            if (newIcon.getIconWidth() != IconSize.width || newIcon.getIconHeight() != IconSize.height) {
                                BufferedImage tmpImg = new BufferedImage(IconSize.width, IconSize.height, BufferedImage.TYPE_INT_ARGB);
                                Graphics2D g2 = tmpImg.createGraphics();
                                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                                g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                g2.drawImage(AImageUtil.getImage(newIcon), 0, 0, IconSize.width, IconSize.height, null);
                                g2.dispose();
                                newIcon = new AImageIcon(tmpImg);
                            }
                        }
                        // The icon goes onto the criteria right away, independent of EditDialog's
                        // OK or Cancel.
                        mSelCriteria.setIconSmall(newIcon);
                        mLblIcon.setIcon(newIcon);
                    }
                });
                dlg.setVisible(true);
            }
        };

    } // class EditDialog


    //================================================================
    // class DefaultsDialog
    //================================================================

    public static class DefaultsDialog extends ADialog {

        // Widgets
        protected JComboBox<SelectionCriteria> mCbDfltDeviceCriteria;
        protected JComboBox<SelectionCriteria> mCbDfltPinCriteria;

        // Data vars
        boolean mMonitorChanges = false;

        /**
         * Builds the whole UI once in the constructor. There is no OK button; each combo box
         * change is applied immediately by the listeners added at the end.
         */
        public DefaultsDialog(Component owner) {
            super(owner);
            mCbDfltDeviceCriteria = new JComboBox<>();
            mCbDfltPinCriteria = new JComboBox<>();

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setTitle("Set Default Selection Criteria Sets");
            setRecallBounds(false);

            GridBagManager grid = GridBagManager.layout(this);
            grid.add("Device selection:");
            grid.add(mCbDfltDeviceCriteria);
            mCbDfltDeviceCriteria.setRenderer(new SelectionCriteriaListCellRenderer());
            grid.newline();

            // Label text is kept exactly as shown.
            grid.add("PinSelection:");
            grid.add(mCbDfltPinCriteria);
            mCbDfltPinCriteria.setRenderer(new SelectionCriteriaListCellRenderer());
            grid.newline();

            grid.pushFillXRemainX();
            ((JButton) grid.add(new JButton("Reset All"))).addActionListener(e -> resetDefaults());
            grid.addFillX();
            JButton btnClose = (JButton) grid.add(new JButton("Close"));
            grid.pop();

            loadData();
            pack();
            setMinimumSize(getPreferredSize());
            UIUtil.center(this);
            UIUtil.enableEscapeClose(this, btnClose);

            // Events are ignored while mMonitorChanges is false, because the removeAllItems,
            // addItem and setSelectedItem calls in loadData can fire action events that would
            // otherwise set intermediate values as defaults.
            mCbDfltDeviceCriteria.addActionListener(e -> {
                if (mMonitorChanges) {
                    SelectionCriteria.setDefault((SelectionCriteria) mCbDfltDeviceCriteria.getSelectedItem());
                }
            });
            mCbDfltPinCriteria.addActionListener(e -> {
                if (mMonitorChanges) {
                    SelectionCriteria.setDefault((SelectionCriteria) mCbDfltPinCriteria.getSelectedItem());
                }
            });
        }

        protected void loadData() {
            // Turns off the listener guard for the whole reload; it is switched back on only after
            // the selections are restored.
            mMonitorChanges = false;

            mCbDfltDeviceCriteria.removeAllItems();
            // Only sets whose reference class equals Device's fully qualified name go in this box;
            // sets for any other class appear in neither box.
            SelectionCriteria.getSavedCriteria().stream()
                    .filter(c -> c.getReferenceClass().equals(Device.class.getName()))
                    .forEach(c -> {
                        mCbDfltDeviceCriteria.addItem(c);
                    });
            mCbDfltPinCriteria.removeAllItems();
            SelectionCriteria.getSavedCriteria().stream()
                    .filter(c -> c.getReferenceClass().equals(PinInstance.class.getName()))
                    .forEach(c -> {
                        mCbDfltPinCriteria.addItem(c);
                    });

            // With no default for the class, orElse(null) passes null and the box shows no
            // selection.
            mCbDfltDeviceCriteria.setSelectedItem(SelectionCriteria.getDefault(Device.class).orElse(null));
            mCbDfltPinCriteria.setSelectedItem(SelectionCriteria.getDefault(PinInstance.class).orElse(null));

            mMonitorChanges = true;
        }

        /**
         * Runs only on Yes; after the reset, loadData repopulates both boxes with the guard off,
         * so the reload itself sets no defaults.
         */
        protected void resetDefaults() {
            if (0 != JOptionPane.showConfirmDialog(this, "Are you sure you want to reset the defaults?", "Confirm Defaults Reset", JOptionPane.YES_NO_OPTION))
                return;
            SelectionCriteria.resetDefaults();
            loadData();
            JOptionPane.showMessageDialog(this, "Defaults reset.", "Complete", JOptionPane.INFORMATION_MESSAGE);
        }

    } // class DefaultsDialog


    //================================================================
    // class SelectionCriteriaListCellRenderer
    //================================================================

    public static class SelectionCriteriaListCellRenderer extends DefaultListCellRenderer {

        /**
         * Captured lazily from the first rendered cell, along with a bold variant used for default
         * sets.
         */
        protected Font mFontNormal = null;
        protected Font mFontDefCriteria = null;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean sel, boolean focus) {
            // The superclass sets colors and a toString-based text; both text and icon are then
            // replaced for criteria values.
            super.getListCellRendererComponent(list, val, idx, sel, focus);
            if (mFontNormal == null) {
                mFontNormal = getFont();
                mFontDefCriteria = mFontNormal.deriveFont(Font.BOLD);
            }
            if (val instanceof SelectionCriteria) {
                SelectionCriteria sc = (SelectionCriteria) val;
                setText(sc.getName());
                setIcon(sc.getIconSmall());

                String className = sc.getReferenceClass();
                boolean isDefault = false;
                try {
                    // The stored class name is resolved to look up that class's default and to
                    // show its simple name in the tooltip, e.g. Device. If resolution fails, the
                    // exception is swallowed and the row shows as non-default with the full stored
                    // name.
                    Class<?> cls = Class.forName(className);
                    className = cls.getSimpleName();
                    UUID defId = SelectionCriteria.getDefault(cls).map(d -> d.getId()).orElse(null);
                    // defId is null when the class has no default, so the comparison is false and
                    // the row is drawn in the normal font.
                    if (sc.getId().equals(defId)) {
                        isDefault = true;
                    }
                } catch (Exception e2) {
                }

                if (isDefault) {
                    setFont(mFontDefCriteria);
                    setToolTipText(String.format("Default criteria for %s selection.", className));
                } else {
                    setFont(mFontNormal);
                    setToolTipText(String.format("Criteria for %s selection.", className));
                }
            }
            // Values that are not SelectionCriteria, such as an empty combo box selection, keep
            // the superclass rendering.
            return this;
        }
    } // class SelectionCriteriaListCellRenderer

} // class SelectionCriteriaUI

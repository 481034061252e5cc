/*
 * Swing dialogs that list, create, edit and delete the Dimensions objects of one device.
 * DimensionsDlg shows the device's dimensions sorted by name in a single-selection list, which
 * DimListModel backs and DimListCellRenderer draws. Its Add and Edit buttons open
 * EditDimensionsDlg modally and rebuild the list when that dialog reports a save. Every database
 * change goes through Cp.exec command strings: Delete runs inside a DbHistory transaction, and an
 * edit deletes the old object and creates a new one. For freestyle dimensions whose points are not
 * kept, the edit dialog switches the current design view into a RulerMode sub-mode. Its context
 * menu item then writes the measured points and restores the previous mode.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Dimensions;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.LayerListRenderer;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.RulerMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class DimensionsUI {
    public static final String DESIGN = "<Design>";
    /**
     * Shown when the device substrate offers no layer, both while the edit dialog is built and
     * again when OK is pressed.
     */
    public static final String DIMUI_NO_LAYER_MSG = "No valid Artwork layer found. Create an Artwork layer on the device substrate to display the Dimensions object.";

    /**
     * Every member here is static, so the protected constructor only keeps plain instances from
     * being created outside the package or subclasses.
     */
    protected DimensionsUI() {
    }

    /**
     * The dialog constructor makes itself visible, so the caller gets back a dialog that is
     * already on screen.
     */
    public static DimensionsDlg createDlg(Window owner, Db db, DevicePath devPath) {
        return new DimensionsDlg(owner, db, devPath);
    }

    /**
     * Lists one device's dimensions and wires Add, Edit and Delete to the edit dialog and to
     * scripted deletion.
     */
    public static class DimensionsDlg extends DbDialog {
        protected Device mDev;
        protected DevicePath mDevPath;
        /**
         * Replaced in the constructor by a list bound to mDims, so this first instance never holds
         * data.
         */
        protected JList<Dimensions> mDimList = new JList<>();
        protected DimListModel mDims = new DimListModel();
        protected JButton mBtnAdd, mBtnEdit, mBtnDelete;

        public DimensionsDlg(Window owner, Db db, DevicePath devPath) {
            super(db, owner);

            mDevPath = devPath;
            // The last element of the path is the device whose dimensions are listed and edited.
            mDev = devPath.getLast();

            setTitle("Dimensions for " + mDev.getName());
            GridBagManager l = new GridBagManager(getContentPane());

            l.newline();
            l.addNl("Dimensions:", GridBagManager.LEFT.insetBottom(0));
            mDimList = new JList<>(mDims);
            JScrollPane spLayers = new JScrollPane(mDimList);
            l.add(spLayers, GridBagManager.FILLALL);
            mDimList.setCellRenderer(new DimListCellRenderer());
            mDimList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Each selection change re-evaluates which buttons apply, so Edit and Delete are
            // enabled only while a row is selected.
            mDimList.addListSelectionListener(e -> enableButtons());
            mDimList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left double-click reuses the Edit button's handler, so it behaves exactly
                    // like pressing Edit with the clicked row selected.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        mBtnEdit.doClick();
                    }
                }
            });

            l.newline();
            l.push(GridBagManager.FILLX_REMAINX.noInsets());
            GridBagManager.GridBagConstraintsEx btnCs = GridBagManager.LEFT.insetTop(0).insetBottom(12);
            l.addFillX();
            mBtnAdd = new JButton("Add...");
            mBtnAdd.setMargin(new Insets(1, 0, 1, 0));
            mBtnAdd.setToolTipText("Add new dimensions");
            // Passing null asks the edit dialog to create a new object. After a save the list is
            // rebuilt and the new object is selected and scrolled into view.
            mBtnAdd.addActionListener(e -> {
                EditDimensionsDlg dlg = EditDimensionsDlg.create(mBtnAdd, mDevPath, null);
                if (dlg != null && dlg.doModal()) {
                    updateDimList();
                    mDimList.setSelectedValue(dlg.getDimension(), true);
                }
            });
            l.add(mBtnAdd, btnCs);
            mBtnEdit = new JButton("Edit...");
            mBtnEdit.setMargin(new Insets(1, 0, 1, 0));
            mBtnEdit.setToolTipText("Edit the selected dimensions");
            mBtnEdit.addActionListener(e -> {
                // The edit dialog replaces the object by deleting it and creating a new one. The
                // list must therefore be rebuilt and the returned object selected, since the old
                // reference is gone.
                EditDimensionsDlg dlg = EditDimensionsDlg.create(mBtnAdd, mDevPath, getDimension());
                if (dlg != null && dlg.doModal()) {
                    updateDimList();
                    mDimList.setSelectedValue(dlg.getDimension(), true);
                }
            });
            l.add(mBtnEdit, btnCs);
            mBtnDelete = new JButton("Delete");
            mBtnDelete.setMargin(new Insets(1, 0, 1, 0));
            mBtnDelete.setToolTipText("Delete the selected dimensions");
            mBtnDelete.addActionListener(e -> {
                Dimensions t = getDimension();
                // The index is captured before the list is rebuilt so a neighbouring row can be
                // selected afterwards.
                int idx = mDimList.getSelectedIndex();

                // The transaction groups the scripted deletion under one undo entry named "Delete
                // Dimension". Try-with-resources closes it before the list is reread.
                try (DbHistory.DbTransaction trans =
                             DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Delete Dimension")) {
                    Cp.exec("%s.deleteFromDb();", CpHelper.getObjCmdStr(t));
                }

                updateDimList();

                // Keeps the selection near the deleted row. With three items, deleting index 2
                // leaves size 2, so idx drops to 1, the new last row. Deleting the only item gives
                // idx -1 and selects nothing.
                if (idx >= mDims.getSize())
                    idx--;
                if (idx >= 0)
                    mDimList.setSelectedIndex(idx);

                // Redraws the view so the deleted dimensions disappear from the canvas.
                OrbitIO.getApp().refreshCurrentView(false);
            });
            l.add(mBtnDelete, btnCs);

            l.popNl();
            l.pushFillXRemainX();
            l.addFillX();
            JButton btnClose = new JButton("Close");
            l.add(btnClose, GridBagManager.RIGHT);
            l.pop();

            // Fills the list before enabling buttons. Nothing is selected yet, so Edit and Delete
            // start disabled.
            updateDimList();
            enableButtons();
            setVisible(true);
            // Escape closes the dialog through the Close button, and the dialog is then packed to
            // fit and centred.
            UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
            pack();
            UIUtil.center(this);
        }

        protected void updateSubstrates(String substrateToUse) {
            enableButtons();
        }

        /**
         * Rebuilds the model from scratch in name order. When there is no database the list is
         * left empty.
         */
        protected void updateDimList() {
            mDims.clear();
            if (mDb == null)
                return;
            for (Dimensions t : Dimensions.getDimensions(mDev, Dimensions.NameComparator))
                mDims.addDims(t);
        }

        protected Dimensions getDimension() {
            return mDimList.getSelectedValue();
        }

        protected void enableButtons() {
            int selIdx = mDimList.getSelectedIndex();
            mBtnEdit.setEnabled(selIdx >= 0);
            mBtnDelete.setEnabled(selIdx >= 0);
        }
    }

    /**
     * One label is reused for every row, so each call must reset the colours and text it sets.
     */
    public static class DimListCellRenderer extends JLabel implements ListCellRenderer<Dimensions> {

        @Override
        public Component getListCellRendererComponent(
                JList<? extends Dimensions> list, Dimensions value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Selection colours are applied first. For a Dimensions value the foreground is then
            // overwritten with the object's own colour, so a selected row keeps the selection
            // background but shows its own text colour.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Null values render as empty text.
            if (!(value instanceof Dimensions)) {
                setText(value == null ? "" : "" + value);
                return this;
            }
            final Dimensions dim = (Dimensions) value;
            final Color color = Dimensions.getColor(dim);
            setForeground(color);
            // Opaque is required for the background colour chosen above to be painted.
            setOpaque(true);

            // The id may carry HTML markup; the list shows it with the markup removed.
            setText(Dimensions.removeHtml(dim.getId()));
            return this;
        }
    }//end of class


    /**
     * Plain append-only model whose add and clear fire the matching list events so the JList
     * repaints.
     */
    protected static class DimListModel extends AbstractListModel<Dimensions> {
        protected ArrayList<Dimensions> mDims = new ArrayList<>();

        public int getSize() {
            return mDims.size();
        }

        public Dimensions getElementAt(int index) {
            return mDims.get(index);
        }

        public void clear() {
            int size = mDims.size();
            // Returning early on an empty list avoids firing a removal over the interval 0 to -1.
            if (size == 0)
                return;
            mDims.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }

        /**
         * Appends at the end and reports a one-element interval at the new last index.
         */
        public void addDims(Dimensions t) {
            int index = mDims.size();
            mDims.add(t);
            fireIntervalAdded(this, index, index);
        }
    }


    /**
     * Creates or replaces one device's dimensions. As a RulerMode sub-mode it also supplies the
     * canvas context menu used to place freestyle points.
     */
    public static class EditDimensionsDlg extends DbDialog implements RulerMode.SubMode {
        /**
         * Rejects a missing path or device by logging and returning null, which both callers check
         * before showing the dialog.
         */
        public static EditDimensionsDlg create(Component owner, DevicePath devPath, Dimensions dim) {
            if (devPath == null || devPath.getDevice() == null) {
                String msg = "A path to a Device instance must be provided.";
                ALog.logError(new IllegalArgumentException(msg), msg);
                return null;
            }
            return new EditDimensionsDlg(owner, devPath, dim);
        }

        protected DevicePath mDevPath;
        protected Device mDev;
        protected Dimensions mDim;

        protected int mNewLayerOrder = -1;
        /**
         * View mode saved by startRulerMode and restored once the freestyle points are committed.
         */
        protected DesignView2D.ViewMode mOldMode = null;
        protected RulerMode mRulerMode = null;
        /**
         * Built on first request and then returned unchanged on every later call.
         */
        protected LinkedList<Component> mContextMenu = null;

        /**
         * Set only when OK completes, and returned by doModal to tell the caller whether anything
         * changed.
         */
        protected boolean mSavedData = false;

        protected JTextField mDimDesc;
        protected JComboBox<Layer> mCboLayer;
        protected JSpinner mSpinSize;
        protected JCheckBox mChkDefaultSize;
        protected JButton mBtnColor;
        protected JRadioButton mRadDevice;
        protected JRadioButton mRadFree;
        protected JCheckBox mChkKeep;
        protected JButton mBtnOk, mBtnCancel;

        protected EditDimensionsDlg(Component owner, DevicePath devPath, final Dimensions dim) {
            super(devPath.getLast().getDb(), owner);

            mDevPath = devPath;
            mDev = devPath.getLast();
            mDim = dim;

            setTitle("Dimensions for device " + mDev.getName());

            GridBagManager l = GridBagManager.layout(this);

            l.push("Dimensions", GridBagManager.LEFT);
            l.add("Id:");
            mDimDesc = l.add(new JTextField(20), GridBagManager.FILLX_REMAINX);

            l.newline();
            l.add("Layer:");
            mCboLayer = l.add(new JComboBox<>());
            mCboLayer.setRenderer(new LayerListRenderer());
            // Fills the combo from the device's substrate, not from the existing object's
            // substrate.
            updateLayerCombo(mDev.getSubstrate(), mCboLayer);

            l.newline();
            l.add("Text size");
            // Spinner starts at 24 and ranges from 0 to 100 in steps of 1. The value 24 doubles as
            // the stored size for best-fit text.
            SpinnerModel sm = new SpinnerNumberModel(24, 0, 100, 1);
            mSpinSize = new JSpinner(sm);
            mSpinSize.setToolTipText("Set the size of the text");
            l.add(mSpinSize);
            mChkDefaultSize = l.addNl(new JCheckBox("Use best-fit size"));
            mChkDefaultSize.setToolTipText("Use a varying size based on zoom level");
            // Best-fit makes the spinner irrelevant, so it is disabled while the box is ticked.
            mChkDefaultSize.addItemListener(e -> mSpinSize.setEnabled(!mChkDefaultSize.isSelected()));

            l.add("Color");
            mBtnColor = l.addNl(new JButton());
            mBtnColor.setPreferredSize(new Dimension(25, 25));
            mBtnColor.setBackground(Color.blue);
            mBtnColor.setToolTipText("Edit the text color");
            mBtnColor.addActionListener(e -> {
                // The chosen colour becomes the button background, which the OK handler reads back
                // as the text colour.
                AColorChooserDlg ccd = AColorChooserDlg.createDialog(this, "Select Color", Color.RED);
                ccd.setShowOpacity(true);
                Color c = ccd.doModal();
                mBtnColor.setBackground(c);
            });

            mRadDevice = l.add(new JRadioButton("Device Dimensions"));
            mRadDevice.setToolTipText("Dimensions for device");
            mRadDevice.addItemListener(e ->
                    mChkKeep.setEnabled(!mRadDevice.isSelected() &&
                            mDim != null &&
                            mDim.getDimensionsType() != Dimensions.DimensionsType.Device));

            mRadFree = l.add(new JRadioButton("Freestyle"));
            mRadFree.setToolTipText("Dimensions between 2 points");
            // Keep existing is offered only when Freestyle is chosen while editing an object whose
            // type is not Device. For a new object it stays disabled.
            mRadFree.addItemListener(e ->
                    mChkKeep.setEnabled(mRadFree.isSelected() &&
                            mDim != null &&
                            mDim.getDimensionsType() != Dimensions.DimensionsType.Device));
            UIUtil.groupButtons(mRadDevice, mRadFree);

            mChkKeep = l.add(new JCheckBox("Keep existing"));
            mChkKeep.setToolTipText("Keep existing freestyle dimensions");

            l.pop();
            l.newline();
            l.pushFillXRemainX();
            l.addFillX();
            mBtnOk = l.add(new JButton("OK"));
            mBtnOk.setEnabled(true);
            // A combo with no selected item means the substrate has no layers. OK is disabled, but
            // the dialog can still be cancelled.
            if (mCboLayer.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(null, DIMUI_NO_LAYER_MSG);
                mBtnOk.setEnabled(false);
            }

            mBtnCancel = l.add(new JButton("Cancel"));
            l.pop();

            mBtnOk.addActionListener(e -> {
                if (!validateData())
                    return;

                final String desc = mDimDesc.getText();
                final Layer layer = (Layer) mCboLayer.getSelectedItem();
                // With best-fit ticked the size is stored as 24 regardless of the spinner;
                // otherwise the spinner value, for example 30, is used.
                final int size = mChkDefaultSize.isSelected() ? 24 : (Integer) mSpinSize.getValue();
                final Color col = mBtnColor.getBackground();
                // 0 = device dimensions, 1 = freestyle
                final int type = mRadDevice.isSelected() ? 0 : 1;

                APair<APoint2D, APoint2D> pts = null;

                if (layer == null) {
                    ALog.logInfo(DIMUI_NO_LAYER_MSG);
                    return;
                } else if (mDim != null) {
                    Cp.exec("_dim = %s;", CpHelper.getObjCmdStr(mDim));
                    if (mChkKeep.isEnabled() && mChkKeep.isSelected()) {
                        pts = mDim.getPoints();
                    }
                    Cp.exec("_dim.deleteFromDb()");
                }

                // The arguments fill the script in order: device key, substrate key, layer name,
                // type (0 or 1), id, size and colour. getRGB packs alpha into the top byte of that
                // int.
                mDim = (Dimensions) Cp.exec(
                        "Dimensions.create(curDb(), \"Device\", \"%s\", \"%s\", \"%s\", null, %d, \"%s\", %d, %d);",
                        mDev.getKeyStr(), layer.getSubstrate().getKeyStr(), layer.getName(),
                        type, desc, size, col.getRGB()
                );

                // Kept points are copied onto the new object, then the temporary script variable
                // is cleared.
                if (pts != null) {
                    Cp.exec("_dim = %s;", CpHelper.getObjCmdStr(mDim));
                    Cp.exec("_dim.setPoints(%dL, %dL, %dL, %dL);",
                            pts.first.getX(), pts.first.getY(), pts.second.getX(), pts.second.getY());
                    Cp.exec("unset(\"_dim\");");
                }

                // The flag is set before closing so that doModal, returning after the window
                // closes, reports the save.
                mSavedData = true;
                UIUtil.closeWindow(this);

                // Ruler mode starts for freestyle unless points were kept. A new freestyle object
                // has Keep disabled and so enters ruler mode, while an edited freestyle object
                // with Keep ticked does not.
                if (mRadFree.isSelected() && (!mChkKeep.isSelected() || !mChkKeep.isEnabled()))
                    startRulerMode();


                OrbitIO.getApp().refreshCurrentView(false);
            });

            // Loads the existing object into the fields. A size of exactly 24 is shown as
            // best-fit; any other value, for example 30, goes into the enabled spinner with
            // best-fit cleared.
            if (mDim != null) {
                mDimDesc.setText(Dimensions.removeHtml(mDim.getId()));
                mCboLayer.setSelectedItem(mDim.getLayer());
                mRadDevice.setSelected(mDim.getDimensionsType() == Dimensions.DimensionsType.Device);
                mRadFree.setSelected(!mRadDevice.isSelected());
                mChkKeep.setEnabled(mRadFree.isSelected() &&
                        mDim.getDimensionsType() != Dimensions.DimensionsType.Device);
                mChkDefaultSize.setSelected(true);
                int size = Dimensions.getSize(mDim);
                if (size != 24) {
                    mSpinSize.setValue(Dimensions.getSize(mDim));
                    mSpinSize.setEnabled(true);
                    mChkDefaultSize.setSelected(false);
                }
            } else {
                // A new object defaults to device dimensions with best-fit size, and Keep existing
                // is unavailable.
                mChkKeep.setEnabled(false);
                mRadDevice.setSelected(true);
                mSpinSize.setEnabled(false);
                mChkDefaultSize.setSelected(true);
            }
            // Keep starts ticked, but the OK handler ignores it unless it is also enabled.
            mChkKeep.setSelected(true);

            UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnOk);
            pack();
            // Fixes the minimum size at the packed size so the fields cannot be shrunk out of
            // view.
            setMinimumSize(getPreferredSize());
            UIUtil.center(this);
        }

        /**
         * Assumes the current view is a DesignView2D. It remembers that view's mode, then hands
         * this dialog to a new RulerMode as its sub-mode before activating it.
         */
        private void startRulerMode() {
            DesignView2D v = (DesignView2D) OrbitIO.getCurView();
            mOldMode = v.getCurMode();
            mRulerMode = new RulerMode();
            mRulerMode.startSubMode(this);
            v.setMode(mRulerMode);
        }

        /**
         * The location is not used. The same cached list is returned on each call, so the menu
         * items are created only once.
         */
        @Override
        public List<Component> getContextMenu(Point loc) {
            if (mContextMenu != null)
                return mContextMenu;

            mContextMenu = new LinkedList<>();
            mContextMenu.add(new JSeparator());

            mContextMenu.add(new JMenuItem(new AbstractAction("End & Commit Dimensions") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Copies the ruler's start and end points onto mDim, the object created by OK.
                    // It then ends the sub-mode, closes the ruler's floating window and restores
                    // the saved mode.
                    APoint2D st = mRulerMode.getStartPt();
                    APoint2D end = mRulerMode.getEndPt();
                    AFloatWindow win = mRulerMode.getWindow();

                    Cp.exec("_dim = %s;", CpHelper.getObjCmdStr(mDim));
                    Cp.exec("_dim.setPoints( %dL, %dL, %dL, %dL);",
                            st.getX(), st.getY(), end.getX(), end.getY());
                    Cp.exec("unset(\"_dim\");");

                    DesignView2D v = (DesignView2D) OrbitIO.getCurView();
                    mRulerMode.endSubmode();
                    UIUtil.closeWindow(win);
                    v.setMode(mOldMode);
                    OrbitIO.getApp().refreshCurrentView(true);
                }
            }));

            mContextMenu.add(new JSeparator());

            return mContextMenu;
        }


        /**
         * With modality set, setVisible blocks until the dialog closes, so the return value
         * reflects what OK did.
         */
        public boolean doModal() {
            setModal(true);
            setVisible(true);
            return mSavedData;
        }

        public Dimensions getDimension() {
            return mDim;
        }

        /**
         * validateText signals an invalid id by throwing; returning false leaves the dialog open
         * for correction.
         */
        protected boolean validateData() {
            try {
                AFieldValidator.validateText(mDimDesc);
                String newDesc = mDimDesc.getText();
                if (mDim != null && !newDesc.equals(mDim.getId())) {
                }

                return true;
            } catch (AFieldValidator.AFieldValidationException e) {
                return false;
            }
        }

        /**
         * Layers are sorted by their natural order and then reversed, so they appear in descending
         * order. Adding to an empty combo selects the first item, so the selection is null only
         * when the substrate has no layers.
         */
        protected void updateLayerCombo(Substrate s, JComboBox<Layer> box) {
            ArrayList<Layer> sortedLayers = new ArrayList<>();
            for (Layer l : s.getLayers())
                sortedLayers.add(l);

            if (!sortedLayers.isEmpty()) {
                Collections.sort(sortedLayers);
                Collections.reverse(sortedLayers);
                for (Layer l : sortedLayers)
                    box.addItem(l);
            }
        }
    }// end of EditDimensionsDlg

    /**
     * Menu action bound to a fixed device path. It is disabled when no path is given, and its
     * label defaults to "Dimensions..." when none is passed.
     */
    public static class ActionDimsDevice extends AbstractAction {
        protected final DevicePath mDevicePath;

        public ActionDimsDevice(DevicePath path, String label) {
            super(label == null ? "Dimensions..." : label);
            mDevicePath = path;
            setEnabled(mDevicePath != null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the list dialog over the main window using the current database.
            DimensionsUI.createDlg(OrbitIO.getMainWindow(), OrbitApp.getCurDb(), mDevicePath);
        }
    }
}//end of DimensionsUI

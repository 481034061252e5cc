/*
 * Swing dialogs list, add, edit and delete the Text objects attached to one device. TextDlg loads
 * the device's texts sorted by name into a list model. Its Add and Edit buttons open EditTextDlg
 * modally and reload the list when the result is saved. EditTextDlg never changes a Text in place.
 * On OK it deletes any existing text with a Cp script command and creates a fresh one through a
 * Text.create script, so callers must take the new object from getText(). Both dialogs ask the
 * current Orbit view to refresh after a change, and ActionTextDevice is the menu-style entry point
 * that opens TextDlg for a device path.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TextUI {

    public static final String DESIGN = "<Design>";
    /**
     * Shown both in a popup when the edit dialog opens with no selectable layer and in the info
     * log if OK is pressed with no layer.
     */
    public static final String TEXTUI_NO_LAYER_MSG = "No valid Artwork layer found. Create an Artwork layer on the device substrate to display the Text object.";

    /**
     * Every member here is static, so callers use createDlg and the nested classes without an
     * instance.
     */
    protected TextUI() { }

    /**
     * The TextDlg constructor calls setVisible itself, so the dialog is already displayed by the
     * time this returns.
     */
    public static TextDlg createDlg(Window owner, Db db, DevicePath devPath) {
        return new TextDlg(owner, db, devPath);
    }

    /*
     * Main dialog for managing text items.
     */
    public static class TextDlg extends DbDialog {

        /**
         * Last element of the device path; its texts are listed, while the full path is handed on
         * to EditTextDlg.
         */
        protected Device mDev;
        protected DevicePath mDevPath;

        protected JList<Text> mTextList;
        /**
         * Backing model for mTextList; replaced wholesale by updateTextList after every add, edit
         * or delete.
         */
        protected TextListModel mTexts;

        protected JButton mBtnAdd;
        protected JButton mBtnEdit;
        protected JButton mBtnDelete;

        /**
         * The buttons are created after the selection listener is attached but before anything can
         * be selected, so enableButtons never runs while mBtnEdit or mBtnDelete is still null.
         */
        public TextDlg(Window owner, Db db, DevicePath devPath) {
            super(db, owner);

            mTextList = new JList<Text>();
            mTexts = new TextListModel();

            mDevPath = devPath;
            mDev = devPath.getLast();
            setTitle("Text for " + mDev.getName());

            GridBagManager layout = new GridBagManager(getContentPane());

            // Text list
            layout.newline();
            layout.addNl("Text:", GridBagManager.LEFT.insetBottom(0));
            mTextList = new JList<Text>(mTexts);
            JScrollPane spLayers = new JScrollPane(mTextList);
            layout.add(spLayers, GridBagManager.FILLALL);
            mTextList.setCellRenderer(new TextListCellRenderer());
            // Single selection keeps getText() and getSelectedIndex() referring to the same single
            // item.
            mTextList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mTextList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    enableButtons();
                }
            });
            mTextList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A left double-click goes through the Edit button rather than calling its
                    // handler directly, so the button's enabled state applies.
                    if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2)) {
                        mBtnEdit.doClick();
                    }
                }
            });
            layout.newline();
            layout.push(GridBagManager.FILLX_REMAINX.noInsets());

            // Buttons
            GridBagManager.GridBagConstraintsEx btnCs = GridBagManager.LEFT.insetTop(0).insetBottom(12);
            layout.addFillX();
            mBtnAdd = new JButton("Add...");
            mBtnAdd.setMargin(new Insets(1, 0, 1, 0));
            mBtnAdd.setToolTipText("Add a new text");
            mBtnAdd.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    // Add new text item
                    EditTextDlg dlg = EditTextDlg.create(mBtnAdd, mDevPath, null);
                    if (dlg != null && dlg.doModal()) {
                        updateTextList();
                        mTextList.setSelectedValue(dlg.getText(), true);
                    }
                }
            });
            layout.add(mBtnAdd, btnCs);

            mBtnEdit = new JButton("Edit...");
            mBtnEdit.setMargin(new Insets(1, 0, 1, 0));
            mBtnEdit.setToolTipText("Edit the selected text");
            mBtnEdit.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    // On OK the edit dialog replaces the selected Text with a newly created
                    // object, so the selection is restored from dlg.getText() and not from the old
                    // reference.
                    EditTextDlg dlg = EditTextDlg.create(mBtnAdd, mDevPath, getText());
                    if (dlg != null && dlg.doModal()) {
                        updateTextList();
                        mTextList.setSelectedValue(dlg.getText(), true);
                    }
                }
            });
            layout.add(mBtnEdit, btnCs);

            mBtnDelete = new JButton("Delete");
            mBtnDelete.setMargin(new Insets(1, 0, 1, 0));
            mBtnDelete.setToolTipText("Delete the selected dimension");
            mBtnDelete.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    // The button is enabled only with a selection, so t is non-null here. The
                    // index is captured before the list is reloaded.
                    Text t = getText();
                    int idx = mTextList.getSelectedIndex();
                    // Deletion runs as a script command built from the object's command string,
                    // not as a direct method call.
                    Cp.exec("%s.deleteFromDb();",
                            new Object[] { CpHelper.getObjCmdStr(t) });
                    updateTextList();
                    // If the deleted item was last, selection moves back one. With 3 items and
                    // index 2 deleted, the size becomes 2, so idx becomes 1. Deleting the only
                    // item gives idx -1, and nothing is selected.
                    if (idx >= mTexts.getSize()) 
                        idx--;
                    if (idx >= 0) {
                        mTextList.setSelectedIndex(idx);
                    }
                    // Redraws the canvas so the removed text disappears from the design view.
                    OrbitIO.getApp().refreshCurrentView(false);
                }
            });
            layout.add(mBtnDelete, btnCs);
            layout.popNl();

            layout.pushFillXRemainX();
            layout.addFillX();
            // Close gets no listener here; it is passed to UIUtil.enableEscCloseDefaultMinSize
            // below together with the Esc handling.
            JButton btnClose = new JButton("Close");
            layout.add(btnClose, GridBagManager.RIGHT);
            layout.pop();

            // Fills the list before display. With nothing selected yet, enableButtons leaves Edit
            // and Delete disabled.
            updateTextList();
            enableButtons();

            setVisible(true);

            // Esc will close dialog.
            UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

            pack();
            UIUtil.center(this);
        }


        /**
         * The substrate argument is ignored; only the button states are recomputed.
         */
        protected void updateSubstrates(String substrateToUse) {
            enableButtons();
        }

        protected void updateTextList() {
            mTexts.clear();
            // Without a Db the list stays empty, because the clear has already happened.
            if (mDb == null)
                return;   // No connection to a Db.

            // Texts come back ordered by Text.NameComparator and are appended in that order, one
            // add event each.
            for (Text t : Text.getTexts(mDev, Text.NameComparator)) {
                mTexts.addText(t);
            }
        }

        protected Text getText() {
            return mTextList.getSelectedValue();
        }

        protected void enableButtons() {
            // An index of -1 means no selection, which disables both selection-dependent buttons.
            int selIdx = mTextList.getSelectedIndex();
            mBtnEdit.setEnabled(selIdx >= 0);
            mBtnDelete.setEnabled(selIdx >= 0);
        }    
    }

    /**
     * One JLabel instance is reused for every row, so each call must reset colors, font and text.
     * The text's own color is applied after the selection colors and therefore overrides the
     * selection foreground, while the selection background still shows.
     */
    public static class TextListCellRenderer extends JLabel implements ListCellRenderer<Text> {

        public Component getListCellRendererComponent(JList<? extends Text> list, Text value,
                int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            if (value instanceof Text) {
                Text text = (Text)value;

                // Update font, color and opacity
                Font newFont = Text.getFont(text);
                setFont(newFont);
                Color color = Text.getColor(text);
                setForeground(color);
                // setOpaque is set only in the Text branch, but once set it stays on for this
                // shared label so the background is painted.
                setOpaque(true);

                // The stored text passes through Text.removeHtml before it is shown in the row.
                setText(Text.removeHtml(text.getText()));
            } else {
                setText(value == null ? "" : value.toString());
            }
            return this;
        }
    }

    /**
     * ArrayList-backed model that fires the Swing interval events so the JList repaints as items
     * are cleared or appended.
     */
    protected static class TextListModel extends AbstractListModel<Text> {
        protected ArrayList<Text> mTexts = new ArrayList<Text>();

        public int getSize() {
            return mTexts.size();
        }

        public Text getElementAt(int index) {
            return mTexts.get(index);
        }

        public void clear() {
            int size = mTexts.size();
            // An empty list returns early, since firing a removal for the interval 0..-1 would
            // describe no rows.
            if (size == 0)
                return;
            mTexts.clear();
            // One event covers the whole range. For 4 items it fires removal of 0..3.
            this.fireIntervalRemoved(this, 0, size - 1);
        }

        public void addText(Text t) {
            int index = mTexts.size();
            mTexts.add(t);
            // Append-only: the new item's index is the old size, so adding to a list of 2 fires an
            // add at index 2.
            this.fireIntervalAdded(this, index, index);
        }
    }

    /*
     * Dialog for editing/creating a text item.
     */
    public static class EditTextDlg extends DbDialog {

        /**
         * Invalid input is logged and reported as null rather than thrown, so both TextDlg buttons
         * check for null before calling doModal.
         */
        public static EditTextDlg create(Component owner, DevicePath devPath, Text text) {
            if (devPath == null || devPath.getDevice() == null) {
                String msg = "A path to a Device instance must be provided.";
                ALog.logError(new IllegalArgumentException(msg), msg);
                return null;
            }
            return new EditTextDlg(owner, devPath, text);
        }

        protected DevicePath mDevPath;
        protected Device mDev;
        protected Text mText;
        /**
         * Width and height last displayed for the edited text, captured before the text is deleted
         * on OK. They stay 0 for a new text or when no bounds were recorded.
         */
        protected long mPrevWidth;
        protected long mPrevHeight;
        protected int mNewLayerOrder = -1;
        /**
         * Set only after a successful OK; doModal returns it once the modal loop ends.
         */
        protected boolean mSavedData = false;

        protected JTextArea mTxtDesc;
        protected JComboBox<Layer> mCboLayer;
        protected JComboBox<String> mCboFont;
        protected JButton mBtnColor;
        protected JButton mBtnOk;
        protected JButton mBtnCancel;
        protected JCheckBox mChkBold;
        protected JCheckBox mChkItalic;
        protected JCheckBox mChkMirror;
        protected JCheckBox mChkDevRot;
        protected JLabel mTxtRotLabel;
        protected JTextField mTxtRot;
        protected JTextField mTxtX;
        protected JTextField mTxtY;
        protected JSpinner mSpinSize;
        protected JRadioButton mRadFit;
        protected JRadioButton mRadCursor;
        protected JRadioButton mRadManual;

        protected EditTextDlg(final Component owner, DevicePath devPath, Text text) {
            super(devPath.getLast().getDb(), owner);

            mDevPath = devPath;
            mDev = devPath.getLast();
            mText = text;

            ARect lastBnds = (text == null) ? null : text.getLastBoundsDisplayed();
            mPrevWidth = (lastBnds == null) ? 0 : lastBnds.width();
            mPrevHeight = (lastBnds == null) ? 0 : lastBnds.height();

            setTitle("Text for device " + mDev.getName());

            GridBagManager layout = GridBagManager.layout(this);
            layout.push("Text", GridBagManager.LEFT);

            layout.add("Text:");
            mTxtDesc = layout.add(new JTextArea(), GridBagManager.FILLX_REMAINX);

            layout.newline();
            LayerRenderer layerRenderer = new LayerRenderer();
            layout.add("Layer:");
            mCboLayer = layout.add(new JComboBox<Layer>());
            mCboLayer.setRenderer(layerRenderer);
            // Layers come from the device's substrate. If it has none, the combo stays empty and
            // OK is disabled further down.
            updateLayerCombo(mDev.getSubstrate(), mCboLayer);

            layout.newline();
            GraphicsEnvironment graphEnviron = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Offers every font family installed in the local graphics environment.
            String[] allFonts =  graphEnviron.getAvailableFontFamilyNames();
            FontRenderer fontRenderer = new FontRenderer();
            layout.add("Font:");
            mCboFont = layout.add(new JComboBox<String>(allFonts));
            mCboFont.setRenderer(fontRenderer);

            // Color chooser button
            mBtnColor = layout.add(new JButton());
            mBtnColor.setPreferredSize(new Dimension(25, 25));
            mBtnColor.setBackground(Color.blue);
            mBtnColor.setToolTipText("Edit the text color");
            mBtnColor.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    AColorChooserDlg ccd = AColorChooserDlg.createDialog(EditTextDlg.this, "Select Color", Color.red);
                    ccd.setShowOpacity(true);
                    Color c = ccd.doModal();
                    mBtnColor.setBackground(c);
                }
            });

            mChkBold = layout.add(new JCheckBox("<html><b>Bold"));
            mChkBold.setToolTipText("Set text to Bold");

            mChkItalic = layout.addNl(new JCheckBox("<html><i>Italics"));
            mChkItalic.setToolTipText("Set text to <html><i>Italics");

            layout.pop();
            layout.newline();
            layout.pushFill("Placement");

            mChkDevRot = layout.add(new JCheckBox("Use device rotation"));
            mChkDevRot.setToolTipText("Set text rotation to device rotation");
            mChkDevRot.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // When device rotation is used, the rotation label and field are hidden and
                    // read-only, and OK sends 0.0 instead of the field's value.
                    mTxtRotLabel.setVisible(!mChkDevRot.isSelected());
                    mTxtRot.setVisible(!mChkDevRot.isSelected());
                    mTxtRot.setEditable(!mChkDevRot.isSelected());
                }
            });

            mTxtRotLabel = new JLabel("Rotation:");
            layout.add(mTxtRotLabel);
            mTxtRot = layout.addNl(new JTextField(10));
            mTxtRot.setToolTipText("Rotate text clockwise in degrees (absolute rotation).");

            mRadFit = layout.addNl(new JRadioButton("Fit device bounds"));
            mRadFit.setToolTipText("Fit the text in device center");
            mRadFit.addItemListener(new ItemListener(){
                public void itemStateChanged(final ItemEvent e){
                    manageRadios();
                }
            });

            mRadCursor = layout.add(new JRadioButton("Place with cursor"));
            mRadCursor.setToolTipText("Place the text using the cursor");

            layout.add("Text size");
            // Default size 30, allowed range 0 to 100, in steps of 1.
            SpinnerModel sm = new SpinnerNumberModel(30, 0, 100, 1);
            mSpinSize = new JSpinner(sm);
            mSpinSize.setToolTipText("Set the size of the text");
            layout.addNl(mSpinSize);

            mRadManual = layout.add(new JRadioButton("Offset from device origin"));
            mRadManual.setToolTipText("Place the text using offset coordinates");
            mRadManual.addItemListener(new ItemListener(){
                public void itemStateChanged(final ItemEvent e){
                    manageRadios();
                }
            });

            UIUtil.groupButtons(new AbstractButton[] {mRadFit, mRadCursor, mRadManual});

            layout.add("X:");
            mTxtX = layout.add(new JTextField(10));
            mTxtX.setToolTipText("Offset in x-direction from device origin");
            // X and Y start read-only; manageRadios makes them editable only while the manual
            // offset radio is selected.
            mTxtX.setEditable(false);
            layout.add("Y:");
            mTxtY = layout.add(new JTextField(10));
            mTxtY.setToolTipText("Offset in y-direction from device origin");
            mTxtY.setEditable(false);

            layout.pop();  // Done with placement

            // Must follow creation of mTxtRotLabel and mTxtRot, because the item listener it fires
            // touches both. It hides the rotation field by default.
            mChkDevRot.setSelected(true);
            layout.addFillY();

            // Result buttons
            layout.newline();
            layout.pushFillXRemainX();
            layout.addFillX();

            // "OK"
            mBtnOk = layout.add(new JButton("OK"));
            mBtnOk.setEnabled(true);
            // With no layer available the dialog still opens so it can be cancelled, but OK stays
            // disabled.
            if (mCboLayer.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(null, TEXTUI_NO_LAYER_MSG);
                mBtnOk.setEnabled(false);
            }

            // "Cancel"
            mBtnCancel = layout.add(new JButton("Cancel"));
            layout.pop();

            mBtnOk.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                    // Do nothing if data is invalid
                    if (!validateData()) {
                        return;
                    }

                    // Gather data
                    final String desc = mTxtDesc.getText();
                    final Layer layer = (Layer)mCboLayer.getSelectedItem();
                    // Second guard on the layer, because validateData does not check the combo.
                    if (layer == null) {
                        ALog.logInfo(TEXTUI_NO_LAYER_MSG);
                        return;
                    }

                    final boolean mirror = false;
                    final String font = (String)mCboFont.getSelectedItem();
                    final Color col = mBtnColor.getBackground();
                    final boolean bold = mChkBold.isSelected();
                    final boolean ita = mChkItalic.isSelected();
                    // The spinner's value comes back as an Object and is unboxed to int through
                    // the cast.
                    final int size = (int)mSpinSize.getValue();
                    final long offsetX = Long.parseLong(mTxtX.getText());
                    final long offsetY = Long.parseLong(mTxtY.getText());
                    // The field shows absolute rotation, which is the stored value plus the path
                    // rotation (see the fill-in below), so the path rotation is subtracted here.
                    // With a path rotation of 90 and a field value of 135, the stored rotation is
                    // 45.
                    final float rot = Float.parseFloat(mTxtRot.getText()) - mDevPath.getRot();
                    // 0 = fit to device bounds, 1 = place with cursor, 2 = offset from device origin
                    final int placeType = (mRadFit.isSelected()) ? 0 :
                                                 ((mRadCursor.isSelected()) ? 1 : 2);

                    // If text already exists then delete it and make a new one
                    // with updated attributes.
                    if (mText != null) {
                        // The old object is removed first and a new one created below, so mText
                        // ends up referring to a different Text.
                        Cp.exec("%s.deleteFromDb();",
                                new Object[] { CpHelper.getObjCmdStr(mText) });
                    }

                    // Add text
                    mText = (Text)Cp.exec(
                             "Text.create(curDb(), \"Device\", "
                          +  "\"%s\", \"%s\", \"%s\", \"%s\", "
                          +  "\"%s\", %d, %b, %b, %b, "
                          +  "%f, %dL, %dL, %d, %d);",
                            new Object[] { escapeScriptString(mDev.getKeyStr()),
                                    escapeScriptString(layer.getSubstrate().getKeyStr()),
                                    escapeScriptString(layer.getName()), escapeScriptString(desc),
                                    escapeScriptString(font), col.getRGB(), bold, ita, mirror,
                                    mChkDevRot.isSelected() ? 0.0 : rot, offsetX, offsetY, size, placeType});

                    // Copies the previous displayed size onto the recreated text; both values
                    // being 0 means there was nothing to restore.
                    if ((mPrevWidth != 0) || (mPrevHeight != 0))
                        mText.setLastBoundsDisplayed(mPrevWidth, mPrevHeight);

                    mSavedData = true;
                    // Closes before interactive placement starts, so the dialog does not stay over
                    // the canvas while the user places the text.
                    UIUtil.closeWindow(EditTextDlg.this);

                    if (mRadCursor.isSelected()) {                    
                        // Turn on DoText mode
                        Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoText.Start()");

                        // Start location is the last inspected point within the canvas.
                        APoint2D startLoc = ((DesignView2D)OrbitIO.getCurView()).getCanvas().getWorldPt(AbstractViewMode.getLastInspectedPoint());
                        // The trailing comma lets locStr be spliced directly ahead of the quoted
                        // path argument in the format string below.
                        String locStr = String.format("%dL, %dL,", startLoc.getX(), startLoc.getY());

                        Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.moveObjectInteractively"
                                + "(%s \"%s\",\"%s\", false, false)",
                                new Object[] { locStr, escapeScriptString(String.valueOf(mDevPath)),
                                        escapeScriptString(mText.getKeyStr()) });
                    }

                    // Redraws so the new or replaced text appears in the view.
                    OrbitIO.getApp().refreshCurrentView(false);;
                }
            });

            // Fill fields if updating
            if (mText != null) {
                // The existing text's values fill the form only after all widgets and listeners
                // exist, so the item listeners fire safely.
                mTxtDesc.setText(Text.removeHtml(mText.getText()));
                mCboLayer.setSelectedItem(mText.getLayer());
                mChkBold.setSelected(Text.isBold(mText));
                mChkItalic.setSelected(Text.isItalic(mText));
                mBtnColor.setBackground(Text.getColor(mText));

                mCboFont.setSelectedItem(Text.getFontFace(mText));
                mTxtX.setText(String.valueOf(mText.getLoc().getX()));
                mTxtY.setText(String.valueOf(mText.getLoc().getY()));
                mSpinSize.setValue(Text.getSize(mText));
                // A text whose placement type is not FitToSize reopens with the manual offset
                // radio, which makes X and Y editable.
                if (mText.getPlaceType() == Text.PlacementType.FitToSize)
                    mRadFit.setSelected(true);
                else
                   mRadManual.setSelected(true);

                float textRot = (float) mText.getRotate();
                // Displayed rotation = stored + path rotation. Stored 0 on a path rotated 90 shows
                // 90.0 and ticks the device rotation box.
                mTxtRot.setText(Float.toString(textRot + mDevPath.getRot()));
                // The box is ticked only when the stored rotation is exactly zero; unticking it
                // fires the listener and shows the rotation field.
                mChkDevRot.setSelected(0.0f == textRot);

            } else {
                // New texts default to zero rotation, zero offset and fit placement.
                mTxtRot.setText("0.0");
                mTxtX.setText("0");
                mTxtY.setText("0");
                mRadFit.setSelected(true);
            }

            // User can hit Esc to close window.
            UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnOk);

            pack();
            // Freezes the packed size as the minimum so the layout cannot be shrunk below it.
            setMinimumSize(getPreferredSize());
            UIUtil.center(this);
            
        }


        /**
         * Do the dialog.
         *
         * @return true if the text was saved with "OK", otherwise false.
         */
        public boolean doModal() {
            // Setting modal before setVisible makes setVisible block until the dialog closes, so
            // the flag read afterwards reflects what the user did.
            setModal(true);
            setVisible(true);
            return mSavedData;
        }

        protected void manageRadios(){
            // Only manual placement uses typed offsets, and fit placement ignores the size
            // spinner, so each control tracks the radio that uses it.
            mTxtX.setEditable(mRadManual.isSelected());
            mTxtY.setEditable(mRadManual.isSelected());
            mSpinSize.setEnabled(!mRadFit.isSelected());
        }

        public Text getText() {
            return mText;
        }

        /**
         * Escapes backslash, double quote, newline, carriage return and tab so the value can sit
         * inside a double-quoted script literal. For example, a"b becomes a\"b, and a single
         * backslash becomes two. Null is returned as null.
         */
        private static String escapeScriptString(String s) {
            if (s == null)
                return null;
            StringBuilder sb = new StringBuilder(s.length() + 8);
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '\\': sb.append("\\\\"); break;
                    case '"': sb.append("\\\""); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default: sb.append(ch);
                }
            }
            return sb.toString();
        }

        /**
         * Checks if any of the fields have invalid values. <br>
         *
         * If any of the values in the fields are invalid, return false, otherwise return true.
         *
         * @return true, if all the values are valid
         */
        protected boolean validateData() {
            try {
                AFieldValidator.validateText(mTxtDesc);
                AFieldValidator.validateText(mTxtRot);
                AFieldValidator.validateText(mTxtX);
                AFieldValidator.validateText(mTxtY);

                String newDesc = mTxtDesc.getText();
                if (mText != null && !newDesc.equals(mText.getText())) {
                }
                return true;
            } catch (AFieldValidator.AFieldValidationException e) {
                return false;
            }
        }

        /**
         * Layers are copied, sorted by their natural order and reversed, so the combo lists them
         * in descending order. JComboBox selects the first item added, which is the highest layer,
         * when there was no prior selection.
         */
        protected void updateLayerCombo(Substrate substrate, JComboBox<Layer> box) {
            ArrayList<Layer> sortedLayers = new ArrayList<Layer>();
            for (Layer layer : substrate.getLayers())
                sortedLayers.add(layer);
            if (!sortedLayers.isEmpty()) {
                Collections.sort(sortedLayers);
                Collections.reverse(sortedLayers);
                for (Layer layer : sortedLayers)
                    box.addItem(layer);
            }
        }

        /**
         * Renderer for layers that shows the layer name and an icon in the layer's color.
         */
        class LayerRenderer extends DefaultListCellRenderer {

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Passing null instead of the value makes the default renderer clear its text and
                // icon, so no stale icon carries over from a previous row before the layer name is
                // set.
                Component c = super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);

                if (value instanceof Layer) {
                    Layer layer = (Layer) value;
                    setText(layer.getName());

                    ViewColorizer colorizer = OrbitIO.getCurColorizer();

                    DevicePath path = layer.getSubstrate().getADevicePathUsing();
                    APatternColor color =
                         (path == null) ? null : colorizer.getColor(path, layer, true);
                    if (color != null)
                        setIcon(new AColorIcon(16, 16, color.getColor()));
                }
                // A null entry, such as an empty selection in the combo's display area, reads "No
                // Layer".
                if (value == null)
                    setText("No Layer");
                return c;
            }
        }

        /**
         * Delegates entirely to the default renderer, so each font family name is shown as plain
         * text.
         */
        class FontRenderer extends DefaultListCellRenderer {
            
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                return c;
            }
        }

    }

    /**
     * Action that opens the text list for one device path in the current Db, owned by the main
     * window.
     */
    public static class ActionTextDevice extends AbstractAction {
            protected final DevicePath mDevicePath;

            public ActionTextDevice(DevicePath path, String name) {
                    // A null name falls back to the label "Text...".
                    super(name == null ? "Text..." : name);
                    mDevicePath = path;
                    // Without a device path the action is disabled, so createDlg is never reached
                    // with a null path from here.
                    setEnabled(mDevicePath != null);
            }

            public void actionPerformed(ActionEvent e) {
                    TextUI.createDlg(OrbitIO.getMainWindow(), OrbitApp.getCurDb(), mDevicePath);
            }
    }

}

/*
 * Edits two lists of default strings for new interfaces, kept in the "Floorplans" settings group:
 * regex selectors for IO pin personalities, and ratio specs. load reads numbered keys into each
 * list's model and sorts them; save clears the group's user-type settings and writes the models
 * back under contiguous numbered keys. Each list is an AddEditDelList whose Add, Edit and Delete
 * actions are shared by the side buttons and a right-click menu. The list subclasses supply modal
 * editor dialogs that return the new string, or null when cancelled. The ratio editor packs its
 * fields into a DbObjectRatio.RatioSpec and stores that object's string form.
 */
package com.velvevik.orbit.ui.settings;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AColor;
import com.velvevik.acl.AMutableReference;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.DbObjectRatio;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.ui.AContextMenu;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class InterfacesPanel extends JPanel implements SettingsPanel {
    public static final String Name = "Interfaces";
    
    
    @Override public Component getComponent() { return this; }
    
    
    @Override
    public void load() {
        Settings settings = Settings.getSettings("Floorplans");
        // Both models are cleared first, so calling load again replaces the entries instead of
        // appending to them.
        mLstPers.getData().clear();
        mLstRatios.getData().clear();

        LinkedList<String> data = new LinkedList<String>();
        // Keys are read as IOPinPersonalityRegex0, 1, 2 and so on until the first missing key. If
        // key 2 were absent, only keys 0 and 1 would load, even when key 3 exists; save always
        // writes contiguous keys from 0.
        for (int i = 0;; ++i) {
            String name = String.format("IOPinPersonalityRegex%d", i);
            String s = settings.getSettingOfClass(name, String.class);
            if (null == s)
                break;
            
            data.add(s);
        }
        
        // Entries are shown in the order given by this comparator, not in stored key order, so the
        // order in the lists after load can differ from the order save last wrote.
        Collections.sort(data, AAlphaNumComp.get());
        for (String s : data)
            mLstPers.getData().addElement(s);
        
        // The same buffer is reused for the ratio keys, which follow the same
        // stop-at-first-missing rule under their own prefix.
        data.clear();
        for (int i = 0;; ++i) {
            String name = String.format("IOPinPersonalityRatio%d", i);
            String s = settings.getSettingOfClass(name, String.class);
            if (null == s)
                break;
            
            data.add(s);
        }

        Collections.sort(data, AAlphaNumComp.get());
        for (String s : data)
            mLstRatios.getData().addElement(s);
    }


    /**
     * Nothing to check here, because each entry is validated in its editor dialog before it
     * reaches a list.
     */
    @Override public boolean validateInput() { return true; }
    
    
    @Override
    public boolean save() {
        Settings settings = Settings.getSettings("Floorplans");
        // Existing user settings are removed before rewriting, so shrinking a list does not leave
        // stale keys behind. For example, going from 5 entries to 3 would otherwise leave keys 3
        // and 4, and load would read them back.
        settings.removeAll(Settings.Type.User);
        
        int i = 0;
        // The counter advances once per element, so keys run 0..n-1 in the current list order.
        for (Enumeration<String> data = mLstPers.getData().elements(); data.hasMoreElements(); ++i) {
            String name = String.format("IOPinPersonalityRegex%d", i);
            settings.putSetting(name, data.nextElement());
        }

        // The counter restarts at 0 because ratio keys use a separate prefix.
        i = 0;
        for (Enumeration<String> data = mLstRatios.getData().elements(); data.hasMoreElements(); ++i) {
            String name = String.format("IOPinPersonalityRatio%d", i);
            settings.putSetting(name, data.nextElement());
        }
        
        // Changes are persisted only here; edits in the lists stay in memory until save runs. It
        // reports success unconditionally.
        settings.save();
        return true;
    }


    public InterfacesPanel() {
        final GridBagManager l = GridBagManager.layout(this);
        // One titled section holds both lists side by side in a split pane.
        l.push("New Interface Defaults", GridBagManager.FILLALL_REMAINX.noInsets());

            // Both scroll panes share this small preferred size, and the FILLALL constraints let
            // them grow to the space available.
            Dimension listDim = new Dimension(50, 50);
            
            JPanel pnlPers = l.push(GridBagManager.FILLALL.noInsets());
                l.add("IO personality selectors:", GridBagManager.LEFT.insetBottom(0));
                l.newline();
                ((JScrollPane) l.add(new JScrollPane(mLstPers), GridBagManager.FILLALL)).setPreferredSize(listDim);
                // The button column is built from the list's own Action objects, the same ones the
                // context menu uses.
                l.push(GridBagManager.TOPLEFT.noInsets());
                    l.add(UIUtil.makeTinyButton(mLstPers.getActionAdd(),    "+", "Add", false),    GridBagManager.FILLX.insetLeft(0).insetBottom(0));
                    l.newline();
                    l.add(UIUtil.makeTinyButton(mLstPers.getActionEdit(), "\u270e", "Edit", false),    GridBagManager.FILLX.insetLeft(0).insetBottom(0).insetTop(0));
                    l.newline();
                    l.add(UIUtil.makeTinyButton(mLstPers.getActionDelete(), "-", "Delete", false), GridBagManager.FILLX.insetLeft(0).insetTop(0));
                l.pop();
            l.pop();
        
            JPanel pnlRatios = l.push(GridBagManager.FILLALL.noInsets());
                l.add("Ratios:", GridBagManager.LEFT.insetBottom(0));
                l.newline();
                ((JScrollPane) l.add(new JScrollPane(mLstRatios), GridBagManager.FILLALL)).setPreferredSize(listDim);
                l.push(GridBagManager.TOPLEFT.noInsets());
                    l.add(UIUtil.makeTinyButton(mLstRatios.getActionAdd(),    "+", "Add", false),    GridBagManager.FILLX.insetLeft(0).insetBottom(0));
                    l.newline();
                    l.add(UIUtil.makeTinyButton(mLstRatios.getActionEdit(), "\u270e", "Edit", false),    GridBagManager.FILLX.insetLeft(0).insetBottom(0).insetTop(0));
                    l.newline();
                    l.add(UIUtil.makeTinyButton(mLstRatios.getActionDelete(), "-", "Delete", false), GridBagManager.FILLX.insetLeft(0).insetTop(0));
                l.pop();
            l.pop();
                
            // setDividerLocation(0.5) is relative to the split pane's current width, which is zero
            // before layout. Deferring the call with invokeLater after addNotify lets it act once
            // the pane has a real size.
            ASplitPane sp = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlPers, pnlRatios) {
                @Override public void addNotify() {
                    super.addNotify();
                    
                    EventQueue.invokeLater(new Runnable() {
                        @Override public void run() { setDividerLocation(0.5); }
                    });
                }
            };
            
            l.add(sp, GridBagManager.FILLALL.noInsets());
            // The split pane's border is removed.
            sp.setBorder(null);
            
        l.pop();
    }

    /**
     * A JList over a DefaultListModel with multiple selection. Subclasses implement add() to
     * return a new item, and edit(item) to return its replacement; either returns null to cancel.
     */
    protected abstract class AddEditDelList<T> extends JList<T> {
        protected AddEditDelList() {
            setModel(new DefaultListModel<T>());
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // Pressed, released and clicked all go to one handler, because which of these events
            // reports isPopupTrigger differs between platforms.
            addMouseListener(new MouseAdapter() {
                protected void event(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        new AContextMenu() {
                            {
                                // locationToIndex returns the nearest row, so a click below the
                                // last row targets that row; it is -1 only for an empty list.
                                // Right-clicking an unselected row selects it, and clears the
                                // other rows unless Ctrl or Shift is held, so the menu acts on the
                                // clicked row. Right-clicking a row that is already selected keeps
                                // the whole selection.
                                int itemIdx = AddEditDelList.this.locationToIndex(e.getPoint());
                                if (itemIdx >= 0 && !AddEditDelList.this.isSelectedIndex(itemIdx)) {
                                    if (0 == (e.getModifiers() & InputEvent.CTRL_MASK)
                                    &&  0 == (e.getModifiers() & InputEvent.SHIFT_MASK)
                                    ) {
                                        AddEditDelList.this.clearSelection();
                                    }
                                    
                                    AddEditDelList.this.addSelectionInterval(itemIdx, itemIdx);
                                }
                                
                                add(mActionAdd);
                                add(mActionEdit);
                                add(mActionDelete);
                                add(mUpdateAllFloorplans);
                            }
                        }.show(e.getComponent(), e.getX(), e.getY());

                        // The event is consumed after the menu is shown.
                        e.consume();
                    } else if (MouseEvent.BUTTON1 == e.getButton() && 2 == e.getClickCount()) {
                        // The Edit action ignores its event argument, so null is passed.
                        mActionEdit.actionPerformed(null);
                    }
                }

                @Override public void mouseClicked(MouseEvent e) {
                    event(e);
                }

                @Override public void mousePressed(MouseEvent e) {
                    event(e);
                }

                @Override public void mouseReleased(MouseEvent e) {
                    event(e);
                }
            });
            
            // Edit and Delete are re-enabled or disabled on every selection change.
            addListSelectionListener(new ListSelectionListener() {
                @Override public void valueChanged(ListSelectionEvent e) {
                    enabledActions();
                }
            });

            // Field initializers run before this constructor body, so the action fields already
            // exist here. This call sets their starting state for an empty selection.
            enabledActions();
        }
        
        abstract T add();
        
        abstract T edit(T item);
        
        /**
         * The cast holds because the constructor installs a DefaultListModel; replacing the model
         * with another type would make this throw.
         */
        @SuppressWarnings("unchecked")
        public DefaultListModel<T> getData() { return (DefaultListModel<T>)getModel(); }
        
        /**
         * A non-null result is appended at the end, added to the current selection without
         * clearing it, and scrolled into view. With 3 items, the new item gets index 3.
         */
        protected Action mActionAdd = new AbstractAction("Add...") {
            @Override public void actionPerformed(ActionEvent e) {
                T newVal = add();
                if (null != newVal) {
                    DefaultListModel<T> data = getData();
                    data.addElement(newVal);
                    int idx = data.getSize() - 1;
                    addSelectionInterval(idx, idx);
                    ensureIndexIsVisible(idx);
                }
            }
        };

        /**
         * One editor opens per selected index, in index order. An item is replaced only when the
         * result is non-null and not equal to the old value, so cancelling or changing nothing
         * leaves the entry as it was.
         */
        protected Action mActionEdit = new AbstractAction("Edit...") {
            @Override public void actionPerformed(ActionEvent e) {
                DefaultListModel<T> data = getData();
                for (int idx : getSelectedIndices()) {
                    T item = data.get(idx);
                    T newVal = edit(item);
                    if (null != newVal && !newVal.equals(item))
                        data.set(idx, newVal);
                }
            }
        };

        /**
         * Confirmation is asked only when more than one item is selected. Removal runs from the
         * highest index down, so earlier removals do not shift indices still to be removed. With
         * [1, 3], removing 3 and then 1 is correct; going forward would remove 1 and then the item
         * that was at 4.
         */
        protected Action mActionDelete = new AbstractAction("Delete") {
            @Override public void actionPerformed(ActionEvent e) {
                int[] indices = getSelectedIndices();
                if (indices.length > 1) {
                    String confirmMsg = String.format("Are you sure you want to delete %d items?", indices.length);
                    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(AddEditDelList.this, confirmMsg, "Confirm Delete", JOptionPane.YES_NO_OPTION))
                        return;
                }

                DefaultListModel<T> data = getData();
                for (int i = indices.length - 1; i >= 0; --i)
                    data.remove(indices[i]);
            }
        };

        /**
         * Runs Floorplan.updateDefaultIOPersonalitiesAndRatios on the current database from
         * OrbitIO. It is offered only in the context menu, not in the button column.
         */
        protected Action mUpdateAllFloorplans = new AbstractAction("Update All Floorplans") {
            @Override public void actionPerformed(ActionEvent e) { Floorplan.updateDefaultIOPersonalitiesAndRatios(OrbitIO.getCurDb()); }            
        };
        
        public Action getActionAdd() { return mActionAdd; }
        public Action getActionEdit() { return mActionEdit; }
        public Action getActionDelete() { return mActionDelete; }
        public Action getActionUpdateAllFloorplans() { return mUpdateAllFloorplans; }
        
        /**
         * Edit is enabled only for exactly one selected item and Delete for one or more, while Add
         * stays enabled. With 2 items selected, Edit is off and Delete is on.
         */
        protected void enabledActions() {
            int selected = getSelectedValuesList().size();
            mActionEdit.setEnabled(1 == selected);
            mActionDelete.setEnabled(selected > 0);
        }
    }

    /**
     * Each entry is a regex selector; an empty string stands for <NONE> and is drawn differently.
     */
    protected AddEditDelList<String> mLstPers = new AddEditDelList<String>() {
        {
            setCellRenderer(new DefaultListCellRenderer() {
                // colorNone stays null until the first render, which marks that the styles have
                // not been captured yet.
                Color colorNormal, colorNone = null;
                Font fontNormal, fontNone;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean isSel, boolean hasFocus) {
                    super.getListCellRendererComponent(list, val, idx, isSel, hasFocus);

                    // The renderer's default foreground and font are captured once, after super
                    // has configured the label. The derived colour and italic font are then used
                    // for empty entries.
                    if (null == colorNone) {
                        colorNormal = getForeground();
                        fontNormal = getFont();
                        
                        colorNone = AColor.withAlpha(colorNormal, 170);
                        fontNone = fontNormal.deriveFont(Font.ITALIC);
                    }
                    
                    // Only an empty String counts as <NONE>. Other values are shown through string
                    // concatenation, so a null value would display as "null".
                    boolean isNone = (val instanceof String && ((String)val).isEmpty());
                    setForeground(isNone
                                  ? colorNone
                                  : colorNormal
                                  );
                    setFont(isNone
                            ? fontNone
                            : fontNormal
                            );
                    setText(isNone
                            ? "<NONE>"
                            : val + "");

                    return this;
                }
            });
        }

        // Add and edit share one dialog; a null argument selects Add mode, which sets the title
        // and leaves the field empty.
        @Override String add() { return editor(null); }

        @Override String edit(String item) { return editor(item); }

        // Builds a modal dialog and blocks in setVisible until it closes. It returns the field
        // text only when OK was accepted; Cancel, Escape or closing the window return null.
        protected String editor(String editVal) {
            final JDialog dlg = new JDialog((Window) UIUtil.getParentWindow(InterfacesPanel.this));
            dlg.setTitle((null == editVal ? "Add" : "Edit") + " Default IO Personality Selector");

            final GridBagManager l = GridBagManager.layout(dlg);

            l.push(GridBagManager.FILLX_REMAINX.noInsets());

            l.add("Regex:");
            final JTextField txtRegex = new JTextField(25);
            txtRegex.setToolTipText("Pin personalities with names matching this regular expression will be added as IO personalities to new, top-level interfaces.");
            l.add(txtRegex, GridBagManager.FILLX.insetRight(0));
            l.add(new APatternHelpButton(), GridBagManager.LEFT.insetLeft(0));

            l.pop();

            l.newline();
            
            l.addFillY();

            final JLabel lblStatus = l.add("Leave regex empty for <NONE>.");
            Font fontStatus = lblStatus.getFont();
            fontStatus = fontStatus.deriveFont(Font.ITALIC);
            lblStatus.setFont(fontStatus);
            lblStatus.setForeground(AColor.withAlpha(lblStatus.getForeground(), 170));
            
            l.addFillX();

            final JButton btnOk = (JButton)l.add(new JButton("OK"));
            final JButton btnCancel = (JButton)l.add(new JButton("Cancel"));

            UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);
            
            dlg.pack();
            UIUtil.center(dlg);

            // A mutable holder is used because the anonymous listener can only capture final
            // references.
            final MutableBoolean ok = MutableBoolean.create(false);
            
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String regex = txtRegex.getText();
                    // An empty regex needs an explicit yes to be stored as <NONE>. A non-empty one
                    // must pass validateRegex, and a failure returns early with the dialog still
                    // open.
                    if (regex.isEmpty()) {
                        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(txtRegex,
                                                                                    "Do you want to add an entry for <NONE>?",
                                                                                    "Confirm <NONE>",
                                                                                    JOptionPane.YES_NO_OPTION))
                            return;
                    } else {
                        try {
                            AFieldValidator.validateRegex(txtRegex);
                        } catch (AFieldValidator.AFieldValidationException ex) {
                            return;
                        }
                    }

                    // This runs on every accepted OK, before the returned value has been added to
                    // the list.
                    Floorplan.updateDefaultIOPersonalitiesAndRatios(OrbitIO.getCurDb());

                    ok.setValue(true);
                    UIUtil.closeWindow(dlg);
                }
            });

            // The field is prefilled after the listeners are attached and before the dialog is
            // shown.
            if (null != editVal) {
                txtRegex.setText(editVal);
            }
            
            // With application modality, setVisible blocks until the dialog is closed, so the
            // return below reads the final state.
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);

            return (ok.getValue()
                    ? txtRegex.getText()
                    : null);
        }
    };

    
    /**
     * Each entry is the string form of a DbObjectRatio.RatioSpec, built and parsed by the editor
     * below.
     */
    protected AddEditDelList<String> mLstRatios = new AddEditDelList<String>() {
        @Override String add() { return editor(null); }

        @Override String edit(String item) { return editor(item); }

        // Same modal pattern as the selector editor, but the result is a RatioSpec string, or null
        // when cancelled.
        protected String editor(String editVal) {
            final JDialog dlg = new JDialog((Window) UIUtil.getParentWindow(InterfacesPanel.this));
            dlg.setTitle((null == editVal ? "Add" : "Edit") + " Default Personality Ratio");

            final GridBagManager l = GridBagManager.layout(dlg);

            // The grid lays out two rows, selector A : selector B and count A : count B, aligned
            // in columns.
            l.push(GridBagManager.FILLX_REMAINX.noInsets());
                l.add("Selectors:");
                final JTextField txtRegexA = (JTextField) l.add(new JTextField(25), GridBagManager.FILLX);
                l.add(":");
                final JTextField txtRegexB = (JTextField) l.add(new JTextField(25), GridBagManager.FILLX.insetRight(0));
                l.add(new APatternHelpButton(), GridBagManager.LEFT.insetLeft(0));
            l.newline();
                l.add("Ratio:");
                final JTextField txtRatioA = (JTextField) l.add(new JTextField(5), GridBagManager.FILLX);
                l.add(":");
                final JTextField txtRatioB = (JTextField) l.add(new JTextField(5), GridBagManager.FILLX);
            l.pop();
            l.newline();

            l.push(GridBagManager.LEFT.noInsets());
                // These fields belong to this list and are reassigned on each editor call.
                // enableControls reads them, so it must run only after these assignments.
                mCbTolerance = (JCheckBox) l.add(new JCheckBox("Allow tolerance:"));
                mTxtTolerance = (JTextField) l.add(new JTextField(5), GridBagManager.LEFT.insetRight(0));
                l.add("%", GridBagManager.LEFT);
                
                l.addFillY();
            l.pop();

            l.addFillY();

            final JLabel lblStatus = l.add("Leave selector empty for <NONE>.");
            Font fontStatus = lblStatus.getFont();
            fontStatus = fontStatus.deriveFont(Font.ITALIC);
            lblStatus.setFont(fontStatus);
            lblStatus.setForeground(AColor.withAlpha(lblStatus.getForeground(), 170));
            
            l.addFillX();

            final JButton btnOk = (JButton)l.add(new JButton("OK"));
            final JButton btnCancel = (JButton)l.add(new JButton("Cancel"));

            UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);
            
            dlg.pack();

            // don't allow resizing to be smaller
            dlg.setMinimumSize(dlg.getPreferredSize());
            
            UIUtil.center(dlg);

            // Ticking the checkbox toggles whether the tolerance field can be edited.
            mCbTolerance.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) { enableControls(); }
            });

            // The result stays null unless OK passes every check, which makes Cancel or close
            // return null.
            final AMutableReference<String> result = new AMutableReference<String>();
            
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Selectors are checked only when non-empty, both counts must be integers, and
                    // tolerance must be a double only while its field is enabled. Any failure
                    // returns with the dialog still open.
                    try {
                        if (!txtRegexA.getText().isEmpty())
                            AFieldValidator.validateRegex(txtRegexA);
                        if (!txtRegexB.getText().isEmpty())
                            AFieldValidator.validateRegex(txtRegexB);

                        AFieldValidator.validateInt(txtRatioA);
                        AFieldValidator.validateInt(txtRatioB);
                        
                        if (mTxtTolerance.isEnabled())
                            AFieldValidator.validateDouble(mTxtTolerance);
                    } catch (AFieldValidator.AFieldValidationException ex) {
                        return;
                    }

                    // is it okay to allow for <NONE> selectors?
                    if (txtRegexA.getText().isEmpty() || txtRegexB.getText().isEmpty()) {
                        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(dlg,
                                "Do you want to add a ratio for <NONE>?",
                                "Confirm <NONE>",
                                JOptionPane.YES_NO_OPTION))
                            return;
                    }
                    
                    // Tolerance becomes 0 when the checkbox is off. With selectors "a" and "b",
                    // counts 2 and 1 and no tolerance, the spec is built from ("a", "b", 2, 1, 0).
                    DbObjectRatio.RatioSpec rs = new DbObjectRatio.RatioSpec(txtRegexA.getText(),
                                                                             txtRegexB.getText(),
                                                                             Integer.parseInt(txtRatioA.getText()),
                                                                             Integer.parseInt(txtRatioB.getText()),
                                                                             mTxtTolerance.isEnabled() ? Double.parseDouble(mTxtTolerance.getText()) : 0
                                                                             );
                    // Its toString is what the list and the settings store; fromString reads it
                    // back when the entry is edited.
                    result.set(rs.toString());
                    UIUtil.closeWindow(dlg);
                }
            });

            if (null != editVal) {
                // If the string cannot be parsed, fromString gives null and every field stays
                // blank, as in Add mode.
                DbObjectRatio.RatioSpec rs = DbObjectRatio.RatioSpec.fromString(editVal);
                if (null != rs) {
                    txtRegexA.setText(rs.getRegexA());
                    txtRegexB.setText(rs.getRegexB());
                    txtRatioA.setText(rs.getCountA() + "");
                    txtRatioB.setText(rs.getCountB() + "");

                    // A tolerance of exactly 0 is shown as an unticked checkbox with an empty
                    // field; any other value ticks the box and fills in the value.
                    if (0 == rs.getTolerance().doubleValue()) {
                        mCbTolerance.setSelected(false);
                        mTxtTolerance.setText("");
                    } else {
                        mCbTolerance.setSelected(true);
                        mTxtTolerance.setText(rs.getTolerance() + "");
                    }
                }
            }
            
            // Runs after prefilling, so the tolerance field's enabled state matches the checkbox.
            enableControls();
            
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);

            // Reached only once the modal dialog has closed.
            return result.get();
        }


        protected JCheckBox mCbTolerance;
        protected JTextField mTxtTolerance;
        
        // Keeps the tolerance field editable only while its checkbox is ticked.
        protected void enableControls() {
            mTxtTolerance.setEnabled(mCbTolerance.isSelected());
        }
    };
    

}

/*
 * Shows a two-list picker dialog. The left list holds candidate objects from the helper, narrowed
 * by an optional related-object combo box, option checkboxes and a text pattern; the right list
 * holds the current selection. init builds the layout, seeds the selection from the helper's
 * default list, wires the listeners and shows the dialog. Changes rebuild the left list through
 * updateAllPropValueSelData, which queries the helper and then hands off to
 * updateFilteredPropValueData for the text pattern. Add and Remove ask the helper about each
 * object before moving it, and Done passes the selection and the related object to the helper
 * before closing the window.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

// dialog for picking objects from a filterable list into a current selection list
public class GetObjectsChooserDlg extends DbDialog {
    /**
     * Created in init from mDb; not read anywhere else in this class.
     */
    protected SelectionContext mSelCtx;

    /**
     * Assigned in init after pack; mDone uses it to send the closing event, because inside the
     * anonymous listener this is the listener, not the dialog.
     */
    protected GetObjectsChooserDlg theDialog = null; // to get THIS

    protected FilterByPropertyNameValuePanel mFilterByPropertyValuePanel = null;

    protected GetObjectsChooserHelper mHelper = null;

    /**
     * Created only when the helper asks for the related-object filter, but the renderers, Add,
     * Remove and init read it directly.
     */
    protected JComboBox<Object> mRelatedFilterCB = null;

    /**
     * Last related object the helper accepted; the combo box is reset to it when a change is
     * rejected.
     */
    protected Object relObject;

    protected AHistoryTextField mPropertyValueFilter = null;
    protected JLabel mLblHelpPatternValue = null;
    protected JLabel mObjectListLabel = null;
    /**
     * Number of rows left by the text pattern, or 0 when no pattern is applied; mListListener uses
     * 0 to drop the "filtered" part of its label.
     */
    protected int mFilteredSize = 0;
    protected JLabel mCurrentListLabel = null;

    /**
     * Full candidate list after helper and selection exclusion, before text filtering.
     */
    protected Vector<Object> mAllPropValueSelectionData = null;
    /**
     * The picked objects; it is shown directly in the right list and handed to the helper on Done.
     */
    protected Vector<Object> mCurSelectionData = null;
    List<JCheckBox> mCheckboxes = null;

    /**
     * Runs the text filter again on each update from the filter field; init turns on
     * invoke-on-text-update, so typing alone triggers it.
     */
    protected AHistoryTextField.UpdateListener mFilterChanged = new AHistoryTextField.UpdateListener() {
        public void update(AHistoryTextField.UpdateHint hint) {
            updateFilteredPropValueData();
        }
    };

    /**
     * setListData goes through setModel, so every new data set starts fully selected. For a 5-item
     * model the interval is 0..4; for an empty one it is 0..-1, which the default selection model
     * ignores. Callers that want no selection call clearSelection afterwards.
     */
    protected JList<Object> mListPropValueSelections = new JList<Object>() {
        public void setModel(ListModel<Object> model) {
            super.setModel(model);
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            setSelectionInterval(0, model.getSize() - 1);
        }
    };
    /**
     * Same select-all-on-new-model behaviour as the candidate list, for the current selection
     * list.
     */
    protected JList<Object> mListCurrentValueSelections = new JList<Object>() {
        public void setModel(ListModel<Object> model) {
            super.setModel(model);
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            setSelectionInterval(0, model.getSize() - 1);
        }
    };

    /**
     * Keeps the right-hand label in sync with the number of highlighted rows versus the size of
     * mCurSelectionData, e.g. "Current Tables (2 / 7 picked)".
     */
    protected ListSelectionListener mCurrentListListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            mCurrentListLabel.setText("Current " + mHelper.getUserObjectName() + "s (" + mListCurrentValueSelections.getSelectedValuesList().size()
                    + " / " + mCurSelectionData.size() + " picked)");
        }
    };

    /**
     * Counts picked rows against the unfiltered total, e.g. 3 highlighted of 40 candidates with 12
     * passing the pattern gives "Tables (3 / 40 picked, 12 filtered)".
     */
    protected ListSelectionListener mListListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if (mFilteredSize != 0) {
                mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mListPropValueSelections.getSelectedValuesList().size() + " / "
                        + mAllPropValueSelectionData.size() + " picked, " + mFilteredSize + " filtered)");
            } else {
                mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mListPropValueSelections.getSelectedValuesList().size() + " / "
                        + mAllPropValueSelectionData.size() + " picked)");
            }
        }
    };

    protected JButton mButAdd = new JButton("Add");
    protected JButton mButRemove = new JButton("Remove");

    protected JButton mButDone = new JButton("Done");
    protected JButton mButCancel = new JButton("Cancel");

    /**
     * The dialog takes its database from the helper; the layout is not built here, so init must
     * run before the dialog is used.
     */
    public GetObjectsChooserDlg(Window owner, GetObjectsChooserHelper listener) {
        super(listener.getDb(), owner);
        mDb = listener.getDb();
        mHelper = listener;
    }

    /**
     * Builds and initialises in one step; init calls setVisible(true), so with modal true this
     * returns only after the dialog has been closed.
     */
    public static GetObjectsChooserDlg createDialog(Window owner, GetObjectsChooserHelper listener, boolean modal) {
        GetObjectsChooserDlg dlg = null;
        dlg = new GetObjectsChooserDlg(owner, listener);
        dlg.init(modal);
        return dlg;
    }

    protected void init(boolean modal) {
        // Starts empty so sorting and display work when the helper supplies no default list.
        mCurSelectionData = new Vector<>();

        setTitle(mHelper.getTitle());
        mSelCtx = SelectionContext.create(mDb);

        GridBagManager layout = new GridBagManager(getContentPane());

        // Row: FILTER BY RELATED OBJECT
        if (mHelper.includeRelObjectFilter()) {
            layout.push(GridBagManager.LEFT_REMAINX.insetHoriz(0));
            layout.add(mHelper.relObjectLabel());
            // need to fix the combo box width otherwise it pops open as wide as the containing dialog which can cause
            // problems, so report at least the preferred width outside of layout
            mRelatedFilterCB = new JComboBox<Object>() {
                // True only while the combo box lays out its own children, so they see the real
                // width.
                private boolean layingOut = false;

                @Override
                public void doLayout() {
                    layingOut = true;
                    try {
                        super.doLayout();
                    } finally {
                        layingOut = false;
                    }
                }

                @Override
                public Dimension getSize() {
                    Dimension dim = super.getSize();
                    if (!layingOut) {
                        dim.width = Math.max(dim.width, getPreferredSize().width);
                    }
                    return dim;
                }
            };
            layout.add(mRelatedFilterCB, GridBagManager.FILLX);
            mRelatedFilterCB.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean selected, boolean hasFocus) {
                    super.getListCellRendererComponent(list, val, idx, selected, hasFocus);
                    // With the "none" option on, the null entry added by initRelObjects shows as
                    // <NONE>; without it a null value keeps the default text.
                    if (mHelper.includeRelObjectNone())
                        setText(val == null ? "<NONE>" : mHelper.getRelObjectToString(val));
                    else {
                        if (val != null)
                            setText(mHelper.getRelObjectToString(val));
                    }
                    return this;
                }
            });
            layout.popNl();
        }

        if (!mHelper.onlyShowList()) { // Filter:  [text filter]
            layout.pushFill();
            layout.add("Filter:");
        }
        // Created even when the filter row is hidden, because updateFilteredPropValueData always
        // reads its state and text.
        mPropertyValueFilter = new AHistoryTextField("GUI", "Selection_" + "PropertyValue", 12);
        if (!mHelper.onlyShowList()) {
            layout.add(mPropertyValueFilter, GridBagManager.FILLX);
        }
        mPropertyValueFilter.setUpdateListener(mFilterChanged);
        mPropertyValueFilter.setInvokeActionOnTextUpdate(true);
        mPropertyValueFilter.setToolTipText("Regular expression filter for the list of values. Leave blank to see all values.");
        // This label is created but never added to the layout; the APatternHelpButton below is
        // what appears in the filter row.
        mLblHelpPatternValue = new JLabel(DBEResources.ICON_UNKNOWN);
        APatternHelpButton helpButton = new APatternHelpButton();
        if (!mHelper.onlyShowList()) {// final layout cell of Filter row
            layout.add(helpButton, GridBagManager.RIGHT);
            layout.newline();
            layout.popNl();
        }

        // Row: CHECKBOXES FOR SELECTING OPTIONS IN PICKER
        if (mHelper.getNumCheckboxes() > 0) {
            layout.push(GridBagManager.LEFT_REMAINX.insetHoriz(0));
            mCheckboxes = new LinkedList<>();
            for (int i = 0; i < mHelper.getNumCheckboxes(); i++) {
                JCheckBox cBox = new JCheckBox(mHelper.getCheckboxTitle(i));
                cBox.setToolTipText(mHelper.getCheckboxTooltip(i));
                cBox.setSelected(mHelper.getCheckboxChecked(i));
                cBox.addActionListener(mCheckboxListener);
                layout.add(cBox, GridBagManager.LEFT);
                layout.newline();
            }
            layout.pop();
            layout.newline();
        }

        // Row: [Xs] | [CurrentXs]
        mObjectListLabel = new JLabel(mHelper.getUserObjectName() + "s");
        // The right-hand label exists only when the helper gives a default list;
        // mCurrentListListener and the Add, Remove and combo handlers set its text later.
        if (mHelper.getDefaultCurrentList() != null)
            mCurrentListLabel = new JLabel("Current " + mHelper.getUserObjectName() + "s (" + mHelper.getDefaultCurrentList().size() + ")");

        layout.push(GridBagManager.FILLALL);
        layout.add(mObjectListLabel, GridBagManager.LEFT.insetVert(0));
        if (mCurrentListLabel != null)
            layout.add(mCurrentListLabel, GridBagManager.LEFT);
        layout.newline();
        JScrollPane scrollPropValueSelections = new JScrollPane(mListPropValueSelections, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mListPropValueSelections.setToolTipText("Pick the value(s) desired to add.");
        scrollPropValueSelections.setPreferredSize(new Dimension(280, 100));
        mListPropValueSelections.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean selected, boolean hasFocus) {
                super.getListCellRendererComponent(list, val, idx, selected, hasFocus);
                setText(val == null ? "<NONE>" : mHelper.getObjectString(val));
                // The last argument is true, telling the helper this row belongs to the candidate
                // list; a null colour keeps the default background.
                Color color = mHelper.getObjectBackground(val, selected, mRelatedFilterCB.getSelectedItem(), true);
                if (color != null)
                    setBackground(color);
                setToolTipText(mHelper.getCompleteListToolTipText(val, mRelatedFilterCB.getSelectedItem()));
                return this;
            }
        });
        layout.add(scrollPropValueSelections, GridBagManager.FILLALL);

        JScrollPane scrollCurrentValueSelections = new JScrollPane(mListCurrentValueSelections, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mListCurrentValueSelections.setToolTipText("Pick the value(s) desired to remove.");
        scrollCurrentValueSelections.setPreferredSize(new Dimension(280, 100));
        mListCurrentValueSelections.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean selected, boolean hasFocus) {
                super.getListCellRendererComponent(list, val, idx, selected, hasFocus);
                setText(val == null ? "<NONE>" : mHelper.getObjectString(val));
                // Same as the candidate renderer but with false, marking a row of the current
                // selection list.
                Color color = mHelper.getObjectBackground(val, selected, mRelatedFilterCB.getSelectedItem(), false);
                if (color != null)
                    setBackground(color);
                setToolTipText(mHelper.getCurrentListToolTipText(val, mRelatedFilterCB.getSelectedItem()));
                return this;
            }
        });
        layout.add(scrollCurrentValueSelections, GridBagManager.FILLALL);
        layout.popNl();

        // Row: [add][remove] and [done][cancel]
        layout.newline();
        layout.pushFill();
        layout.add(mButAdd, GridBagManager.RIGHT);
        mButAdd.addActionListener(mAdd);
        layout.add(mButRemove, GridBagManager.RIGHT);
        mButRemove.addActionListener(mRemove);
        layout.add(mButDone, GridBagManager.RIGHT);
        mButDone.addActionListener(mDone);

        layout.add(mButCancel, GridBagManager.RIGHT);
        // init listener and member vals of GUI comps that are updated / influenced by selections in other comps.
        if (mHelper.getDefaultCurrentList() != null)
            mCurSelectionData = new Vector<>(mHelper.getDefaultCurrentList());

        // Sorted with the helper's comparator before display; Add re-sorts after each insertion,
        // so the right list stays in helper order.
        Collections.sort(mCurSelectionData, mHelper.getComparator());
        mListCurrentValueSelections.setListData(mCurSelectionData);
        // Related objects must be loaded and the initial item selected before the listener is
        // attached, so filling the combo box does not run the validation handler. Only then is the
        // candidate list built.
        initRelObjects();
        mRelatedFilterCB.addActionListener(mRelObjectActionListener);
        updateAllPropValueSelData();

        mListCurrentValueSelections.addListSelectionListener(mCurrentListListener);
        mListPropValueSelections.addListSelectionListener(mListListener);

        pack();
        // Taken after pack, so the dialog cannot shrink below its packed layout.
        setMinimumSize(getPreferredSize());

        theDialog = this;

        UIUtil.center(this);
        UIUtil.enableDefaultBtn(this, mButDone);
        UIUtil.enableEscapeClose(this, mButCancel);
        UIUtil.enforceDialogMinSize(this);

        setModal(modal);
        // For a modal dialog this call blocks until the window closes.
        setVisible(true);

        // The closing listener is added after setVisible; Done reaches it by dispatching
        // WINDOW_CLOSING, and it calls the helper's closing command.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                mHelper.doClosingCommand();
            }
        });
    }

    protected ActionListener mCheckboxListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            AbstractButton absB = (AbstractButton) e.getSource();
            // Passes the box text as its identity, so checkbox titles should be distinct. The
            // candidate list is then rebuilt under the new option state.
            mHelper.notifyCheckboxChanged(absB.getText(), absB.getModel().isSelected());
            updateAllPropValueSelData();
        }
    };

    /**
     * The helper sees the proposed related object and the current selection before anything
     * changes. If it approves, the candidate list is rebuilt for the new object, the selection is
     * emptied and relObject is updated. Otherwise the combo box goes back to the last accepted
     * object.
     */
    protected ActionListener mRelObjectActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // change in rel object of the filter
            if (mHelper.doValidateRelObjectChange(mHelper.includeRelObjectFilter() ? mRelatedFilterCB.getSelectedItem() : null, mCurSelectionData)) {
                // OK
                updateAllPropValueSelData();
                mCurSelectionData.removeAllElements();
                mCurrentListLabel.setText("Current " + mHelper.getUserObjectName() + "s (0 / " + mCurSelectionData.size()
                        + " picked)");
                mListCurrentValueSelections.setListData(mCurSelectionData);
                relObject = mRelatedFilterCB.getSelectedItem();
            } else {
                mRelatedFilterCB.setSelectedItem(relObject);
            }
        }
    };

    /**
     * Fills the related-object combo box: an optional null entry first, then the helper's sorted
     * list. When the helper has no default, the first listed object becomes the initial choice. A
     * null list returns early, leaving nothing selected.
     */
    protected void initRelObjects() {
        if (mHelper.includeRelObjectNone()) {
            mRelatedFilterCB.addItem(null);
        }
        relObject = mHelper.getDefaultRelObject();
        LinkedList<Object> relObjs = mHelper.getSortedRelObjectList();

        if (relObjs == null)
            return;

        for (Object s : relObjs) {
            if (relObject == null)
                relObject = s;
            mRelatedFilterCB.addItem(s);
        }

        mRelatedFilterCB.setSelectedItem(relObject);
        // Clearing the preferred size makes the next getPreferredSize compute it from the current
        // items. That value is then fixed as both preferred and minimum size.
        mRelatedFilterCB.setPreferredSize(null); // reset our fixed size so we can force a new one...
        mRelatedFilterCB.setPreferredSize(
                mRelatedFilterCB.getPreferredSize());
        // now set original preferred/minimum size so we don't reduce width when layout is invalidated (e.g. when popup
        // is opened).
        mRelatedFilterCB.setMinimumSize(mRelatedFilterCB.getPreferredSize());
    }

    // called:
    // 1. when the dialog is initialized
    // 2. when rel object of filter changes
    // 3. when check boxes associated with object filter are used
    // 4. after adding or removing items, if current selection items are kept out of the main list.
    // it then updates the prop values available based on these filter settings.
    protected void updateAllPropValueSelData() {
        // A new Vector each time, so earlier references to the old list are not changed.
        mAllPropValueSelectionData = new Vector<>();

        // With no related-object filter the helper is asked with null.
        Object obj = mHelper.includeRelObjectFilter() ? mRelatedFilterCB.getSelectedItem() : null;
        List<Object> list = mHelper.getPropertyValueList(obj);

        if (list != null)
            for (Object s : list) {
                // When the helper keeps picked items out of the main list, anything already in
                // mCurSelectionData is skipped; contains compares with equals.
                if (!mHelper.includeItemsInCurSelectionInMainList() && mCurSelectionData.contains(s))
                    continue;
                mAllPropValueSelectionData.add(s);
            }
        Collections.sort(mAllPropValueSelectionData, mHelper.getComparator());
        // This count label is shown only briefly: updateFilteredPropValueData below sets the label
        // again.
        mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mAllPropValueSelectionData.size() + ")");
        updateFilteredPropValueData();
    }

    /* invoked when the filter text changes or the full list of values is rebuilt */
    protected void updateFilteredPropValueData() {
        // A disabled filter field leaves the displayed list as it is.
        if (!mPropertyValueFilter.isEnabled())
            return;

        String filter = mPropertyValueFilter.getText();
        mFilteredSize = 0;

        // An empty text or a lone asterisk counts as no filter. The full list is shown with no
        // rows picked.
        if (filter.length() == 0 || filter.equals("*"))
            { // no filter
            mListPropValueSelections.setListData(mAllPropValueSelectionData);
            mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mAllPropValueSelectionData.size() + ")");
            mListPropValueSelections.clearSelection();
            return;
        }

        // append a trailing wildcard when the filter has none
        if (filter.indexOf('*') == -1 && filter.indexOf('?') == -1) {
            filter = filter + "*";
        }

        try {
            Pattern pattern = Pattern.compile(filter);
            // Capacity is the full size, since at most every item can pass.
            Vector<Object> filteredData = new Vector<>(mAllPropValueSelectionData.size()); // init to all data size
            for (int i = 0; i < mAllPropValueSelectionData.size(); ++i) {
                if (pattern.matcher(mHelper.getObjectString(mAllPropValueSelectionData.get(i))).matches()) {
                    filteredData.add(mAllPropValueSelectionData.get(i));
                }
            }
            mListPropValueSelections.setListData(filteredData);
            mFilteredSize = filteredData.size();

            // Shows rows passing the pattern against all candidates, e.g. "Tables (12 / 40
            // filtered)".
            mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mFilteredSize + " / "
                    + mAllPropValueSelectionData.size() + " filtered)");
            mListPropValueSelections.clearSelection();
        } catch (PatternSyntaxException e) {
            // robustness: invalid patterns just show all values.
            mListPropValueSelections.setListData(mAllPropValueSelectionData);
            mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mAllPropValueSelectionData.size() + ")");
            mListPropValueSelections.clearSelection();
        }
    }


    // no-op listeners
    protected ActionListener mCountChanged = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        }
    };

    protected ActionListener mNameChanged = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        }
    };

    /* final actionListener callbacks for dialog. */
    protected ActionListener mDone = new ActionListener() {
        // The helper gets the live selection Vector and, when the filter is enabled, the chosen
        // related object. The close event then reaches the window listener, which calls
        // doClosingCommand.
        public void actionPerformed(ActionEvent e) {
            if (mHelper != null)
                mHelper.doDoneCommand(mCurSelectionData, mHelper.includeRelObjectFilter() ? mRelatedFilterCB.getSelectedItem() : null);
            theDialog.dispatchEvent(new WindowEvent(theDialog, WindowEvent.WINDOW_CLOSING));
        }
    };

    protected ActionListener mAdd = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Each highlighted candidate is added once, and only if the helper allows it for the
            // current related object; duplicates and refused objects are skipped silently.
            for (Object s : mListPropValueSelections.getSelectedValuesList()) {
                if (!mCurSelectionData.contains(s) && mHelper.getObjectCanBeAdded(s, mRelatedFilterCB.getSelectedItem())) {
                    mCurSelectionData.add(s);
                }
            }

            Collections.sort(mCurSelectionData, mHelper.getComparator());
            // setListData selects all rows through the overridden setModel, and clearSelection
            // below undoes that. The label is written with 0 picked to match.
            mListCurrentValueSelections.setListData(mCurSelectionData);
            mCurrentListLabel.setText("Current " + mHelper.getUserObjectName() + "s (0 / " + mCurSelectionData.size()
                    + " picked)");
            mListCurrentValueSelections.clearSelection();

            // Positions are looked up by prefix of the display string through getNextMatch,
            // starting at row 0.
            LinkedList<Integer> indices = new LinkedList<>();
            // now auto-select in CurrentSelection pane
            if (mListCurrentValueSelections.getSelectedValuesList().size() > 0) {
                for (Object s : mListPropValueSelections.getSelectedValuesList()) {
                    indices.add(mListCurrentValueSelections.getNextMatch(mHelper.getObjectString(s), 0, Position.Bias.Forward));
                }
            }

            if (!indices.isEmpty()) {
                int cnt = 0;
                int[] ints = new int[indices.size()];
                for (int i : indices)
                    ints[cnt++] = i;
                mListCurrentValueSelections.setSelectedIndices(ints);
                mListCurrentValueSelections.ensureIndexIsVisible(indices.get(0));
            }
            // When picked items are hidden from the main list, rebuilding removes the ones just
            // added.
            if (!mHelper.includeItemsInCurSelectionInMainList())
                updateAllPropValueSelData();
        }
    };

    protected ActionListener mRemove = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The right list is showing mCurSelectionData, so each highlighted object is found by
            // indexOf; objects the helper refuses stay in place.
            for (Object str : mListCurrentValueSelections.getSelectedValuesList()) {
                if (mHelper.getObjectCanBeRemoved(str, mRelatedFilterCB.getSelectedItem())) {
                    int index = mCurSelectionData.indexOf(str);
                    mCurSelectionData.remove(index);
                }
            }
            mListCurrentValueSelections.setListData(mCurSelectionData);
            mCurrentListLabel.setText("Current " + mHelper.getUserObjectName() + "s (0 / " + mCurSelectionData.size()
                    + " picked)");
            mListCurrentValueSelections.clearSelection();
            // Rebuilding brings removed objects back into the candidate list when picked items are
            // kept out of it.
            if (!mHelper.includeItemsInCurSelectionInMainList())
                updateAllPropValueSelData();
        }
    };

    /**
     * Callback interface through which the caller supplies the dialog's data, display strings,
     * colours and decisions, and receives the final selection.
     */
    public interface GetObjectsChooserHelper {
        Db getDb();

        String getTitle();

        String getUserObjectName();

        String getObjectString(Object obj);

        /**
         * isMainList is true for the candidate list and false for the current selection list;
         * returning null keeps the default background.
         */
        Color getObjectBackground(Object obj, boolean selected, Object relObject, boolean isMainList);

        boolean getObjectCanBeAdded(Object object, Object relObject);

        boolean getObjectCanBeRemoved(Object object, Object relObject);

        /**
         * Receives the live selection Vector and the related object, or null when that filter is
         * not included.
         */
        void doDoneCommand(Vector<Object> selection, Object relObject);

        void doClosingCommand();

        /**
         * Returning false makes the dialog restore the previous related object; returning true
         * clears the current selection.
         */
        boolean doValidateRelObjectChange(Object relObject, Vector<Object> selection);

        /**
         * Called with null when the related-object filter is not included; a null result gives an
         * empty candidate list.
         */
        List<Object> getPropertyValueList(Object relObject);

        List<Object> getDefaultCurrentList();

        boolean includeRelObjectFilter();

        boolean includeRelObjectNone();

        boolean onlyShowList();

        /**
         * False keeps objects already picked out of the candidate list, so Add, Remove and
         * rebuilds update it.
         */
        boolean includeItemsInCurSelectionInMainList();

        String relObjectLabel();

        String getRelObjectToString(Object object);

        Object getDefaultRelObject();

        LinkedList<Object> getSortedRelObjectList();

        <T> Comparator<T> getComparator();

        String getCurrentListToolTipText(Object value, Object relObject);

        String getCompleteListToolTipText(Object value, Object relObject);

        /**
         * Also controls the loop bound, so it should give the same count each time during init.
         */
        int getNumCheckboxes();

        String getCheckboxTitle(int index);

        String getCheckboxTooltip(int index);

        boolean getCheckboxChecked(int index);

        /**
         * Called with the text of the clicked box and its new state, before the candidate list is
         * rebuilt.
         */
        void notifyCheckboxChanged(String title, boolean checked);
    }

}

/*
 * Provides a modal dialog and a reusable panel for choosing, adding, editing and deleting the
 * NamedGrid objects of a Substrate. Every getGrid overload ends in the InitHook form, which builds
 * a GCDialog and lets the hook configure its GCPanel. It then sets the substrate, shows the dialog
 * modally and returns the panel's list selection once the dialog closes. GCPanel keeps a sorted
 * master list of grids, with any special grids placed first, and shows a copy of it filtered by a
 * regex typed by the user. GridEditDialog edits one NamedGrid in place; add and delete go through
 * Cp.exec command strings.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.ATextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DbObjectKeyComparator;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GridChooser
{
    private GridChooser()
    {
    }

    /**
     * Callback run on a freshly built panel before its substrate is set, so anything it configures
     * is in place when the grid list is first loaded.
     */
    public static interface InitHook
    {
        public void initGridChooser(GCPanel chooserPanel);
    }

    /**
     * Column count given to the filter text field, which sets its preferred width.
     */
    protected static int COLS_FILTER = 6;


    /**
     * Create a dialog that will allow the user to pick, view , 
     * and edit {@link NamedGrid} objects associated with a {@link Substrate}
     * 
     * @param owner The parent component (used to obtain a Frame or Dialog
     * to use as the parent window for the dialog)
     * @param s The Substrate
     * @param unit The database units.
     */
    public static NamedGrid getGrid(Component owner, Substrate s, Unit unit)
    {
        return getGrid(owner, s, unit, (NamedGrid) null);
    }

    /**
     * Create a dialog that will allow the user to pick, view , 
     * and edit {@link NamedGrid} objects associated with a {@link Substrate}
     * 
     * @param owner The parent component (used to obtain a Frame or Dialog
     * to use as the parent window for the dialog)
     * @param s The Substrate
     * @param unit The database units.
     * @param initialGrid The NamedGrid to be initially selected.
     */
    public static NamedGrid getGrid(Component owner, Substrate s, Unit unit,
            final NamedGrid initialGrid)
    {
        return getGrid(owner, s, unit, initialGrid, null);
    }

    /**
     * Create a dialog that will allow the user to pick, view , 
     * and edit {@link NamedGrid} objects associated with a {@link Substrate}
     * 
     * @param owner The parent component (used to obtain a Frame or Dialog
     * to use as the parent window for the dialog)
     * @param s The Substrate
     * @param unit The database units.
     * @param initialGrid The NamedGrid to be initially selected.
     * @param special An optional collection of NamedGrid to be
     * injected into the list. These NamedGrids will not be modified.
     */
    public static NamedGrid getGrid(Component owner, Substrate s, Unit unit,
            final NamedGrid initialGrid, final Collection<NamedGrid> special)
    {
        return getGrid(owner, s, unit, initialGrid, special, null);
    }

    /**
     * Create a dialog that will allow the user to pick, view , 
     * and edit {@link NamedGrid} objects associated with a {@link Substrate}
     * 
     * @param owner The parent component (used to obtain a Frame or Dialog
     * to use as the parent window for the dialog)
     * @param s The Substrate
     * @param unit The database units.
     * @param initialGrid The NamedGrid to be initially selected.
     * @param special An optional collection of NamedGrid to be
     * injected into the list. These NamedGrids will not be modified.
     * @param filter An optional <code>GridFilter</code> that will allow only
     * certain <code>NamedGrid</code>s.
     */
    public static NamedGrid getGrid(Component owner, Substrate s, Unit unit,
            final NamedGrid initialGrid, final Collection<NamedGrid> special,
            final GridFilter filter)
    {
        // The hook only stores these values on the panel. It runs inside the InitHook overload
        // before setSubstrate, because setSubstrate loads the list and reads the special grids and
        // the filter.
        InitHook hook = new InitHook()
        {
            @Override
            public void initGridChooser(GCPanel gc)
            {
                gc.setSpecial(special);
                gc.setInitialGrid(initialGrid);
                gc.setGridFilter(filter);
            }
        };

        return getGrid(owner, s, unit, hook);
    }

    /**
     * Create a dialog that will allow the user to pick, view , 
     * and edit {@link NamedGrid} objects associated with a {@link Substrate}
     * 
     * @param owner The parent component (used to obtain a Frame or Dialog
     * to use as the parent window for the dialog)
     * @param s The Substrate
     * @param unit The database units.
     * @param hook An InitHook used to initialize the dialog.
     */
    public static NamedGrid getGrid(Component owner, Substrate s, Unit unit,
            InitHook hook)
    {
        GCDialog dlg = createGridChooserDlg(owner, unit);
        // The hook must run before setSubstrate: updateAllGrids reads mGridFilter and
        // mSpecialGrids, so settings applied afterwards would not take effect until the list is
        // reloaded.
        if (hook != null)
            hook.initGridChooser(dlg.mChooserPnl);
        dlg.setSubstrate(s);
        dlg.setModal(true);
        // The dialog is modal, so this call blocks until it closes; the result below is whatever
        // is selected in the list at that moment.
        dlg.setVisible(true);

        return dlg.getSelectedGrid();
    }

    public static GCDialog createGridChooserDlg(Component owner, Unit unit)
    {
        GCDialog dlg = new GCDialog(UIUtil.getParentWindow(owner), unit);
        return dlg;
    }

    /**
     * Opens the same dialog purely for maintenance. The OK button is hidden and Cancel is
     * relabelled Close, so no grid is returned and the user works only through the Add, Edit and
     * Delete buttons.
     */
    public static void editGrids(Component owner, Substrate s)
    {
        Db db = s.getDb();
        Unit unit = Design.getUnit(db);
        GCDialog dlg = createGridChooserDlg(owner, unit);
        dlg.setTitle(String.format("Edit Grids (Substrate: %s)", s.getName()));
        dlg.mBtnOk.setVisible(false);
        dlg.mBtnCancel.setText("Close");
        dlg.setSubstrate(s);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    public static interface GridFilter
    {
        public boolean includeGrid(NamedGrid g);
    }

    /**
     * Dialog that wraps a GCPanel with its own status label and OK and Cancel buttons; the panel's
     * status text is redirected to the dialog's label.
     */
    public static class GCDialog extends ADialog
    {
        protected Unit mUnit;
        protected GCPanel mChooserPnl;
        protected JButton mBtnOk;
        protected JButton mBtnCancel;
        protected JLabel mLblStatus;

        public GCDialog(Window owner, Unit unit) throws HeadlessException
        {
            super(owner);
            mUnit = unit;
            init();
        }

        public void setSubstrate(Substrate s)
        {
            mChooserPnl.setSubstrate(s);
        }

        public void setInitialGrid(NamedGrid initGrid)
        {
            mChooserPnl.setInitialGrid(initGrid);
        }

        public void setSpecial(Collection<NamedGrid> special)
        {
            mChooserPnl.setSpecial(special);
        }

        public NamedGrid getSelectedGrid()
        {
            return mChooserPnl.getSelectedGrid();
        }

        protected void init()
        {
            setTitle("Select Grid");

            GridBagManager l = new GridBagManager(getContentPane());

            // The anonymous subclass sends status text to the dialog's label instead of the
            // panel's own hidden one. mLblStatus is assigned only after this constructor returns,
            // so the panel must not call setStatus while it is being built.
            mChooserPnl = new GCPanel(mUnit, true, true)
            {
                @Override
                protected void setStatus(String text)
                {
                    GCDialog.this.mLblStatus.setText(text);
                }
            };

            l.add(mChooserPnl, GridBagManager.FILLALL.noInsets());
            l.newline();

            // Nested row: the status label stretches across the free width and pushes the two
            // buttons to the right.
            l.push(new JPanel(), GridBagManager.FILLX_REMAINX.noInsets());
            mLblStatus = new JLabel("");
            l.add(mLblStatus, GridBagManager.FILLX);
            mBtnOk = new JButton("OK");
            l.add(mBtnOk, GridBagManager.RIGHT);
            mBtnOk.addActionListener(mOk);

            mBtnCancel = new JButton("Cancel");
            l.add(mBtnCancel, GridBagManager.RIGHT);
            l.pop();

            UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnOk);
            pack();
            UIUtil.center(this);

            addWindowListener(mDialogListener);
        }

        /**
         * Detaches itself once the window has closed, so a closed dialog keeps no reference to
         * this listener.
         */
        protected WindowListener mDialogListener = new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                removeWindowListener(this);
            }
        };

        /**
         * OK only closes the dialog when a list entry is selected; otherwise it shows an error and
         * leaves the dialog open, so the modal getGrid call keeps waiting.
         */
        protected ActionListener mOk = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (mChooserPnl.getSelectedGrid() == null)
                {
                    JOptionPane
                            .showMessageDialog(
                                    GCDialog.this,
                                    "You must select a NamedGrid to continue.",
                                    "Select NamedGrid",
                                    JOptionPane.ERROR_MESSAGE);
                    return;
                }
                UIUtil.closeWindow(GCDialog.this);
            }
        };
    }

    /**
     * Panel with a filter field, a grid list and, when edit is true, small Add, Edit and Delete
     * buttons. It notifies GridListeners when the selection changes or an entry is activated.
     */
    public static class GCPanel extends JPanel
    {
        public static interface GridListener
        {
            /**
             * Receives the list's current selection each time a non-adjusting selection change
             * finishes.
             */
            public void GridSelected(NamedGrid g);

            /**
             * Receives the current selection on a double-click or when Enter is typed in the list,
             * if an entry is selected.
             */
            public void GridActivated(NamedGrid g);
        }

        protected Unit mUnit;
        protected Substrate mSubstrate = null;
        protected NamedGrid mInitialGrid = null;
        protected Collection<NamedGrid> mSpecialGrids = null;
        protected NamedGrid mSelectedGrid = null;
        protected GridFilter mGridFilter = null;

        protected JPanel mCustomTopPnl = new JPanel();
        protected APatternHelpButton mPhbHelpPattern;
        protected ATextField mTxtFilter;
        protected JList<NamedGrid> mLstGrids;
        protected JButton mLinkAdd;
        protected JButton mLinkEdit;
        protected JButton mLinkDelete;
        protected JLabel mLblStatus;

        /**
         * Master list: filtered grids from the substrate, sorted by key, with special grids placed
         * first. The list view shows either this vector or a filtered copy of it.
         */
        protected Vector<NamedGrid> mAllGrids;
        protected Timer mUpdateFilteredDataTimer;

        public GCPanel(Unit unit, boolean edit, boolean save)
        {
            mUnit = unit;
            GridBagManager l = new GridBagManager(this);

            l.add(mCustomTopPnl, GridBagManager.FILLX_REMAINX.noInsets());
            mCustomTopPnl.setVisible(false);
            l.newline();

            JLabel lblFilterPattern = l.add("Filter pattern:");

            l.push(new JPanel(), GridBagManager.FILLX.noInsets());
            mTxtFilter = new ATextField(COLS_FILTER);
            l.add(mTxtFilter, GridBagManager.FILLX);
            lblFilterPattern.setLabelFor(mTxtFilter);
            // The field runs mDoUpdateFilteredData as its action, and also on every text change,
            // so the list follows each keystroke.
            mTxtFilter.setActionHandler(mDoUpdateFilteredData);
            mTxtFilter.setInvokeActionOnTextUpdate(true);
            mPhbHelpPattern = new APatternHelpButton();
            l.add(mPhbHelpPattern, GridBagManager.RIGHT);
            l.pop();

            l.newline();
            mLstGrids = new JList<NamedGrid>();
            JScrollPane spGridList = new JScrollPane(mLstGrids);
            l.add(spGridList, GridBagManager.FILLALL_REMAINX);
            mLstGrids.setCellRenderer(new GridListCellRenderer(mUnit));

            l.newline();
            mLblStatus = new JLabel("");
            l.add(mLblStatus, GridBagManager.FILLX_REMAINX);
            mLblStatus.setVisible(false);

            // Single selection, so getSelectedValue gives exactly the one grid the buttons act on.
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // When edit is false the three buttons are never created and mLinkEdit and mLinkDelete
            // stay null.
            if (edit)
            {
                l.newline();
                l.pushNoFill();
                mLinkAdd = (JButton) l.add(createSmallButton("Add"),
                        GridBagManager.LEFT);
                mLinkAdd.addActionListener(e -> addGrid());

                mLinkEdit = (JButton) l.add(createSmallButton("Edit"),
                        GridBagManager.LEFT);
                // Edit and Delete do nothing while the list has no selection.
                mLinkEdit.addActionListener(e -> {
                    if (getSelectedGrid() == null)
                    {
                        return;
                    }
                    editGrid();
                });

                mLinkDelete = (JButton) l.add(createSmallButton("Delete"),
                        GridBagManager.LEFT);
                mLinkDelete.addActionListener(e -> {
                    if (getSelectedGrid() == null)
                    {
                        return;
                    }
                    deleteGrid();
                });
                l.pop();
            }
        }

        /**
         * Listeners are attached here and detached in removeNotify, so they are active only while
         * the panel is part of a displayable hierarchy and are not added twice across show and
         * hide cycles.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();
            mLstGrids.addMouseListener(mGridMouseListener);
            mLstGrids.getSelectionModel().addListSelectionListener(
                    mListSelectionListener);
            mLstGrids.addKeyListener(mKeyListener);
        }

        @Override
        public void removeNotify()
        {
            mLstGrids.removeKeyListener(mKeyListener);
            mLstGrids.getSelectionModel().removeListSelectionListener(
                    mListSelectionListener);
            mLstGrids.removeMouseListener(mGridMouseListener);
            super.removeNotify();
        }

        public void setSelectionMode(int mode)
        {
            mLstGrids.setSelectionMode(mode);
        }

        public void setSubstrate(Substrate s)
        {
            mSubstrate = s;
            updateAllGrids();
        }

        public void setInitialGrid(NamedGrid grid)
        {
            mInitialGrid = grid;
        }

        public void setGridFilter(GridFilter filter)
        {
            mGridFilter = filter;
        }

        public void setSpecial(Collection<NamedGrid> special)
        {
            mSpecialGrids = special;
        }

        /**
         * The prop argument is not used. Setting the text triggers the field's text-update action,
         * which refilters the list.
         */
        public void setFilter(String prop, String filter)
        {
            mTxtFilter.setText(filter);
        }

        public JPanel getCustomTopPanel()
        {
            return mCustomTopPnl;
        }

        /**
         * Reads the live list selection, which is null when nothing is selected, and also caches
         * it in mSelectedGrid as a side effect.
         */
        public NamedGrid getSelectedGrid()
        {
            mSelectedGrid = mLstGrids.getSelectedValue();
            return mSelectedGrid;
        }

        protected JButton createSmallButton(String label)
        {
            JButton b = new JButton(label);
            Font f = b.getFont();
            // Font is two points smaller than the default; a 12-point default becomes 10 points.
            // Together with the 1-pixel margins this keeps the buttons compact.
            b.setFont(b.getFont().deriveFont(f.getSize() - 2f));
            b.setMargin(new Insets(1, 1, 1, 1));
            return b;
        }


        protected ActionListener mUpdateFilteredDataTask = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateFilteredData();
            }
        };

        protected Runnable mDoUpdateFilteredData = new Runnable()
        {
            @Override
            public void run()
            {
                updateFilteredData();
            }
        };

        /**
         * Rebuilds the master list, then refreshes the visible list and the Edit and Delete
         * enablement. It is called after the substrate changes and after each add or delete.
         */
        public void updateAllGrids()
        {
            mAllGrids = new Vector<NamedGrid>();
            for (NamedGrid l : NamedGrid.getNamedGrids(mSubstrate))
            {
                // A null filter keeps every grid. Special grids are added after this loop and
                // never pass through the filter.
                if ((mGridFilter != null) && (!mGridFilter.includeGrid(l)))
                {
                    continue;
                }
                mAllGrids.add(l);
            }
            // The sort runs before the special grids are inserted, so the specials stay at the
            // front.
            Collections.sort(mAllGrids, new DbObjectKeyComparator());

            if (mSpecialGrids != null)
            {
                // The counter keeps the specials in their collection's iteration order: specials
                // [A, B] and sorted grids [x, y] give [A, B, x, y].
                int i = 0;
                for (NamedGrid g : mSpecialGrids)
                    mAllGrids.add(i++, g);
            }

            updateFilteredData();
            selectedGridChanged();
        }

        protected void updateFilteredData()
        {
            // A disabled filter field freezes the list at its current contents.
            if (!mTxtFilter.isEnabled())
                return;

            String filter = mTxtFilter.getText();
            if (filter.length() == 0)
            {
                mLstGrids.setListData(mAllGrids);
                setStatus("");
                return;
            }

            // Text without a backslash, dot or bracket is treated as a name prefix: "M1" becomes
            // "M1.*". matches() needs the whole name to match, so "M1.*" accepts "M1_fine" but not
            // "xM1". Text that contains one of those characters is used unchanged as a full regex.
            if ((!filter.contains("\\")) && (!filter.contains("."))
                    && (!filter.contains("[")))
            {
                filter += ".*";
            }
            try
            {
                // An unbalanced pattern such as "M1(" has no trigger characters, becomes "M1(.*",
                // fails to compile and falls into the catch below.
                Pattern pattern = Pattern.compile(filter);
                Vector<NamedGrid> filteredData = new Vector<NamedGrid>(
                        mAllGrids.size());
                // Names are read through the database field definition named "name" rather than a
                // getter on the grid.
                DbClass dbcGrid = mSubstrate.getDb().getDbClass(
                        NamedGrid.class);
                DbFieldDef fdef = dbcGrid.getField("name");
                for (NamedGrid l : mAllGrids)
                {
                    // Special grids are always shown, whatever the pattern.
                    if ((mSpecialGrids != null) && (mSpecialGrids.contains(l)))
                    {
                        filteredData.add(l);
                        continue;
                    }
                    String val = fdef.getStringValue(l);
                    if (val == null)
                    {
                        // A missing name is matched as the empty string, so it appears only when
                        // the pattern can match nothing.
                        val = "";
                    }
                    if (pattern.matcher(val).matches())
                    {
                        filteredData.add(l);
                    }
                }
                mLstGrids.setListData(filteredData);
                setStatus("List filtered.");
            }
            catch (PatternSyntaxException e)
            {
                // On a bad pattern the whole list is shown and focus returns to the filter field
                // so the user can fix the text.
                setStatus("Invalid pattern, all data displayed.");
                mLstGrids.setListData(mAllGrids);
                mTxtFilter.requestFocus();
            }
        }

        protected void setStatus(String text)
        {
            // The label is hidden for null or empty text, so clearing the status also removes its
            // space in the layout.
            mLblStatus.setVisible((text != null) && (text.length() > 0));
            mLblStatus.setText(text);
        }

        protected ArrayList<GridListener> mGridListeners = new ArrayList<GridListener>();

        public void addGridListener(GridListener g)
        {
            mGridListeners.add(g);
        }

        public void removeGridListener(GridListener g)
        {
            mGridListeners.remove(g);
        }

        /**
         * Listeners are given the list's current selection; the g argument is not passed on.
         */
        protected void fireGridActivated(NamedGrid g)
        {
            for (GridListener l : mGridListeners)
                l.GridActivated(getSelectedGrid());
        }

        /**
         * Button state is updated before listeners run, so they see the Edit and Delete buttons
         * already matching the new selection.
         */
        protected void fireGridSelected(NamedGrid g)
        {
            selectedGridChanged();
            for (GridListener l : mGridListeners)
                l.GridSelected(getSelectedGrid());
        }

        protected void selectedGridChanged()
        {
            NamedGrid g = getSelectedGrid();
            // NamedGrid.NONE counts as no real grid, so it can be selected but not edited or
            // deleted.
            boolean enableEdit = ((g != null) && (g != NamedGrid.NONE));
            mLinkEdit.setEnabled(enableEdit);
            mLinkDelete.setEnabled(enableEdit);
        }

        protected void addGrid()
        {
            // Defaults for a new grid: the name "Manufacturing Grid", 0.005 user units of spacing
            // on both axes and an origin at 0, 0. The dialog edits this object in place.
            NamedGrid g = new NamedGrid(mSubstrate, "Manufacturing Grid",
                    new AGrid(
                            mUnit.fromUser(0.005), mUnit.fromUser(0.005), 0L, 0L));

            GridEditDialog dlg = new GridEditDialog(
                    UIUtil.getParentWindow(this), mUnit, mSubstrate, g);
            dlg.setVisible(true);
            dlg.setValidator(mGridExistValidator);
            if (!dlg.getAccepted())
            {
                return;
            }

            // The edited values are converted back to user units and passed to Cp.exec in the
            // order spacing X, spacing Y, origin X, origin Y, major. %f prints six decimals, so
            // 0.005 becomes 0.005000.
            AGrid grid = g.getGrid();
            double dx = mUnit.toUser(grid.getDeltaX());
            double dy = mUnit.toUser(grid.getDeltaY());
            double ox = mUnit.toUser(grid.getOrignX());
            double oy = mUnit.toUser(grid.getOrignY());
            Cp.exec("NamedGrid.create(%s, \"%s\", %f, %f, %f, %f, %d)",
                    CpHelper.getObjCmdStr(mSubstrate), g.getName(), dx, dy, ox,
                    oy, g.getMajor());

            // The master list is rebuilt from the substrate so the new grid appears in its sorted
            // position.
            updateAllGrids();
        }

        /**
         * GridEditDialog writes the name and grid straight into the selected object on OK, so a
         * repaint is enough to show the changes.
         */
        protected void editGrid()
        {
            NamedGrid g = getSelectedGrid();
            if (g == NamedGrid.NONE)
                return;

            GridEditDialog dlg = new GridEditDialog(
                    UIUtil.getParentWindow(this), mUnit, mSubstrate, g);
            dlg.setValidator(mGridExistValidator);
            dlg.setVisible(true);

            if (!dlg.getAccepted())
            {
                return;
            }

            mLstGrids.repaint();
        }

        protected void deleteGrid()
        {
            NamedGrid g = getSelectedGrid();
            if (g == NamedGrid.NONE)
                return;

            String msg = String.format(
                    "Are you sure you want to delete grid '%s'?", g.toString());

            int response = JOptionPane.showConfirmDialog(this, msg,
                    "Confirm Delete", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            if (response != JOptionPane.YES_OPTION)
            {
                return;
            }
            // Deletion also goes through a Cp.exec command built from the grid's command string,
            // and then the list is reloaded.
            Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(g));
            updateAllGrids();
        }


        /**
         * Rejects the dialog when NamedGrid.get finds a grid on the substrate for dlg.getName().
         * It then focuses and selects the name editor and shows an error, and the dialog stays
         * open.
         */
        protected GridEditDialog.Validator mGridExistValidator = new GridEditDialog.Validator()
        {
            @Override
            public boolean validate(GridEditDialog dlg)
            {
                if (NamedGrid.get(mSubstrate, dlg.getName()) != null)
                {
                    dlg.mCboName.requestFocus();
                    dlg.mCboName.getEditor().selectAll();
                    String msg = String.format(
                            "A grid named '%s' already exits on %s '%s'.",
                            dlg.getName(), mSubstrate.getDbClass().getName(), mSubstrate.getName());
                    JOptionPane.showMessageDialog(dlg.mCboName, msg,
                            "Invalid Data", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                return true;
            }
        };

        protected MouseListener mGridMouseListener = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a double-click activates; single clicks are handled by the selection
                // listener.
                if (e.getClickCount() == 2)
                {
                    if (getSelectedGrid() == null)
                    {
                        return;
                    }
                    fireGridActivated(getSelectedGrid());
                }
            }
        };

        protected ListSelectionListener mListSelectionListener = new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Intermediate events during a drag are skipped, so listeners get one notification
                // per finished selection change.
                if (e.getValueIsAdjusting())
                    return;
                fireGridSelected(getSelectedGrid());
            }
        };

        protected KeyListener mKeyListener = new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                // key typed events carry no key code, only the character
                if (e.getKeyChar() == '\n')
                {
                    if (getSelectedGrid() == null)
                        return;
                    fireGridActivated(getSelectedGrid());
                }
            }
        };
    }



    /**
     * Application-modal editor for one NamedGrid's name, origin and spacing. On OK it writes the
     * changes into that grid and sets mAccepted; on any other close mAccepted stays false.
     */
    public static class GridEditDialog extends ADialog
    {
        protected Substrate mSubstrate;
        protected Unit mUnit;
        protected NamedGrid mNamedGrid;
        protected JComboBox<String> mCboName;
        protected JTextField mTxtOX, mTxtOY, mTxtDX, mTxtDY;

        protected Validator mValidator = null;
        protected boolean mAccepted = false;

        public GridEditDialog(Window owner, Unit unit, Substrate s,
                NamedGrid grid)
        {
            // APPLICATION_MODAL makes setVisible(true) block the caller until the dialog closes,
            // so getAccepted can be read right after it.
            super(owner, "Edit Grid", Dialog.ModalityType.APPLICATION_MODAL);
            mSubstrate = s;
            mUnit = unit;
            mNamedGrid = grid;
            init();
        }

        public void setValidator(Validator v)
        {
            mValidator = v;
        }

        public boolean getAccepted()
        {
            return mAccepted;
        }

        protected void init()
        {
            GridBagManager l = new GridBagManager(getContentPane());

            l.add("Name:");
            mCboName = (JComboBox<String>) l.add(new JComboBox<String>());
            for (String item : NamedGrid.SystemGridNames)
            {
                mCboName.addItem(item);
            }
            // The list offers the system grid names, but being editable the combo also accepts any
            // typed name.
            mCboName.setEditable(true);
            l.newline();

            l.add("Origin X:");
            mTxtOX = (JTextField) l.add(new JTextField(10),
                    GridBagManager.LEFT);
            l.add("Y:");
            mTxtOY = (JTextField) l.add(new JTextField(10),
                    GridBagManager.LEFT);
            l.newline();
            l.add("Spacing X:");
            mTxtDX = (JTextField) l.add(new JTextField(10),
                    GridBagManager.LEFT);
            l.add("Y:");
            mTxtDY = (JTextField) l.add(new JTextField(10),
                    GridBagManager.LEFT);
            l.newline();

            l.addFillY();
            l.newline();
            l.pushFillXRemainX();
            l.addFillX();

            JButton btnOK = (JButton) l.add(new JButton("OK"),
                    GridBagManager.RIGHT);
            btnOK.addActionListener(mOk);
            JButton btnCancel = (JButton) l.add(new JButton("Cancel"),
                    GridBagManager.RIGHT);
            l.pop();

            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);

            pack();
            // pack runs before the fields are filled, so the minimum size comes from the empty
            // ten-column fields and not from the values shown.
            setMinimumSize(getPreferredSize());
            UIUtil.center(this);

            mCboName.setSelectedItem(mNamedGrid.getName());
            AGrid g = mNamedGrid.getGrid();
            mTxtOX.setText(mUnit.toUserStr(g.getOrignX()));
            mTxtOY.setText(mUnit.toUserStr(g.getOrignY()));
            // Spacing is shown as at least 1e-6, so a zero or negative stored spacing appears as
            // 1e-6 and passes the positive-spacing check if accepted unchanged.
            mTxtDX.setText("" +
                    Math.max(mUnit.toUser(g.getDeltaX()), 1e-6));
            mTxtDY.setText("" +
                    Math.max(mUnit.toUser(g.getDeltaY()), 1e-6));
        }

        protected ActionListener mOk = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Checks run in this order: the name, the four numbers, the optional Validator,
                // then positive spacing. The first one to fail leaves the dialog open, either by
                // throwing AFieldValidationException or by returning early.
                try
                {
                    AFieldValidator
                            .validateSelectedItem(mCboName);
                    double ox = AFieldValidator.getValidatedDouble(mTxtOX);
                    double oy = AFieldValidator.getValidatedDouble(mTxtOY);
                    double dx = AFieldValidator.getValidatedDouble(mTxtDX);
                    double dy = AFieldValidator.getValidatedDouble(mTxtDY);

                    // A Validator that returns false returns here without an exception; it is
                    // responsible for telling the user why.
                    if ((mValidator != null) && (!mValidator.validate(GridEditDialog.this)))
                    {
                        return;
                    }

                    if (dx <= 0)
                    {
                        throw AFieldValidator.createException("" + dx,
                                "spacing (<= 0)", null, mTxtDX);
                    }
                    if (dy <= 0)
                    {
                        throw AFieldValidator.createException("" + dy,
                                "spacing (<= 0)", null, mTxtDY);
                    }

                    String newName = getNewGridName();
                    // Renaming is refused only when the name belongs to a different grid, so
                    // keeping the grid's current name is always allowed.
                    if (!mNamedGrid.getName().equals(newName))
                    {
                        NamedGrid existing = NamedGrid.get(
                                mSubstrate,
                                newName);
                        if ((existing != null) && (existing != mNamedGrid))
                        {
                            throw AFieldValidator.createException(newName,
                                    "name, it is already in use",
                                    null, mCboName);
                        }
                        mNamedGrid.setName(newName);
                    }

                    // The origin is converted with fromUser just like the spacing; the argument
                    // order is spacing X, spacing Y, origin X, origin Y.
                    AGrid grid = new AGrid(
                            mUnit.fromUser(dx),
                            mUnit.fromUser(dy),
                            mUnit.fromUser(ox),
                            mUnit.fromUser(oy));
                    // setGrid is called only when the value actually differs, so an unchanged OK
                    // leaves the grid object alone.
                    if (!mNamedGrid.getGrid().equals(grid))
                    {
                        mNamedGrid.setGrid(grid);
                    }
                }
                catch (AFieldValidator.AFieldValidationException e1)
                {
                    return;
                }

                // Reached only when no check failed. Any rename or grid change above has already
                // been written into mNamedGrid.
                mAccepted = true;
                UIUtil.closeWindow(GridEditDialog.this);
            }
        };

        protected String getNewGridName()
        {
            Object o = mCboName.getSelectedItem();
            // A null selection gives the empty string, and typed names lose surrounding
            // whitespace, so " M1 " becomes "M1".
            return o == null ? "" : o.toString().trim();
        }

        /**
         * Extra check run by the OK action after the fields parse; returning false keeps the
         * dialog open with nothing changed.
         */
        public static interface Validator
        {
            public boolean validate(GridEditDialog dlg);
        }
    }
}

/*
 * Builds and runs a dialog that maps nets of a child device onto nets of its parent template in
 * bulk. A selector pattern picks parent template nets and records each match's capture groups,
 * index-aligned with the selected list. A matcher pattern, together with those captures, goes to
 * NetMap.matchNets, whose callbacks fill a two-way parent/child preview map. Renderers and
 * cross-list selection listeners read that map, and a shared flag stops the listeners from
 * re-triggering each other. Reloads run in a fixed order: all nets, then selection and captures,
 * then matching. The Map button runs a scripted NetMap.bulkMap command built from the patterns and
 * filters inside a history transaction; it does not apply the preview map.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.NetFilters;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * UI implementation class for the Bulk Net Mapping feature.
 */
public class NetMapBulkUI {
    /**
     * ICON_MORE marks a status label whose tooltip holds more lines. ICON_MAPPED marks a child
     * already mapped to a parent other than the planned one. ICON_MAPPED_SAME marks a child
     * already mapped to the planned parent.
     */
    public static final Icon ICON_MORE = UIUtil.ICON_MORE;
    public static final Icon ICON_MAPPED = UIUtil.ICON_WARN;
    public static final Icon ICON_MAPPED_SAME = UIUtil.ICON_INFO;

    /**
     * Background for list entries that take part in the planned mapping, in either list.
     */
    protected static Color COLOR_MATCHED = new Color (0xccffcc);
    /**
     * Set lazily the first time a selected, mapped cell is drawn, by mixing that cell's selection
     * background with COLOR_MATCHED. Being static, it is then shared by both renderers and by
     * every later dialog.
     */
    protected static Color COLOR_MATCHED_SELECTED = null;

    /**
     * The dialog is application modal, so setVisible blocks here until it is closed.
     */
    public static void bulkMap (Component owner, Device child) {
        BulkMapDlg dlg = new BulkMapDlg (owner, child);
        dlg.pack ();
        dlg.setVisible (true);
    }

    /**
     * Holds the two pattern fields, the two net lists, their backing models and the preview map.
     * Every recomputation runs synchronously on the calling thread.
     */
    public static class BulkMapDlg extends ADialog {

        protected DeviceTemplate mParentTemplate;
        protected Device mChildDevice;
        protected AHistoryTextField mTxtParentRegex;
        protected NetList mLstParentNets;
        protected AHistoryTextField mTxtChildRegex;
        protected NetList mLstChildNets;
        protected JLabel mStatus;
        /**
         * HTML text collected for the status tooltip once a second status line arrives. It starts
         * with the label's own text and is reset to null by setStatus.
         */
        protected String mStatusExt;

        // Data
        protected NetListModel mAllParentNets = new NetListModel (); // All parent template nets, filtered by net filter
        protected NetListModel mSelectedParentNets = new NetListModel (); // Selected parent nets
        /**
         * Entry i holds groups 0..n from matching the i-th net of mSelectedParentNets, so both
         * lists must always be cleared and filled together.
         */
        protected List<List<String>> mCapturedValues = new ArrayList<List<String>> (); // List of regex values captured per mSelectedParentNets

        protected JCheckBox mIgnoreCaseSelect;


        protected NetListModel mAllChildNets = new NetListModel (); // All child nets, filtered by net filter
        protected NetListModel mMatchedChildNets = new NetListModel (); // Child nets matched by the child matcher regex.
        protected JCheckBox mIngoreCaseMatch;

        /**
         * True while one selection listener is changing the other list's selection, so the events
         * that causes return early instead of bouncing back.
         */
        protected boolean mUpdatingSelection = false;
        /**
         * Preview of the planned pairs, rebuilt on every match run; it drives the coloring, the
         * tooltips and the cross-list selection.
         */
        protected ParentChildrenNetMap mMap = new ParentChildrenNetMap ();

        /**
         * Shared tooltip dismiss delay, saved in addNotify and restored in removeNotify.
         */
        protected int mOldToolTipDismissDelay;

        public BulkMapDlg (Component owner, Device childDevice) {
            super (owner, "Bulk Net Mapping", Dialog.ModalityType.APPLICATION_MODAL);

            setTitle (String.format ("Bulk Net Mapping - %s", childDevice.getName ()));

            mChildDevice = childDevice;
            mParentTemplate = childDevice.getParent ();

            GridBagManager l = GridBagManager.layout ((Container) getContentPane ());
            l.pushFill ();
            l.pushFill (mParentTemplate.getName ());

            // Parent selector row
            l.add ("Selector:");
            mTxtParentRegex = new AHistoryTextField ("MRU", "BulkNetMap_Selector", 12);
            l.add(mTxtParentRegex, GridBagManager.FILLX);
            l.add (new APatternHelpButton (), GridBagManager.RIGHT);
            // Pinning the minimum size to the preferred size keeps the 12-column field from
            // collapsing when the dialog is made smaller.
            mTxtParentRegex.setMinimumSize (mTxtParentRegex.getPreferredSize ());
            // Each text update calls mParentSelectorChange, so the selection is refreshed while
            // typing. With autosave off, history entries are written only by the explicit saves in
            // the listener and the Map action.
            mTxtParentRegex.setUpdateListener (mParentSelectorChange);
            mTxtParentRegex.setInvokeActionOnTextUpdate (true);
            mTxtParentRegex.setAutoSave (false);

            // Parent selection row
            l.newline ();
            l.add ("Selected:", GridBagManager.TOPLEFT);
            mLstParentNets = new ParentNetList ();
            JScrollPane spParentNets = new JScrollPane (mLstParentNets);
            l.add (spParentNets, GridBagManager.FILLALL_REMAINX);
            // Single selection, so only one parent's mapped children are highlighted in the child
            // list at a time.
            mLstParentNets.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
            mLstParentNets.getSelectionModel ().addListSelectionListener (mParentSelectionListener);
            ParentRenderer pr = new ParentRenderer (mLstParentNets);

            // Parent select extras row
            l.newline ();
            mIgnoreCaseSelect = new JCheckBox ("Case insensitive select");
            l.add (mIgnoreCaseSelect, GridBagManager.LEFT_REMAINX);
            mIgnoreCaseSelect.addActionListener (new ActionListener () {
                @Override public void actionPerformed (ActionEvent e) {
                    updateSelectedParentNets ();
                }
            });

            // Child Matcher row
            l.pop ();
            l.pushFill (mChildDevice.getName ());

            l.add ("Matcher:");
            mTxtChildRegex = new AHistoryTextField ("MRU", "BulkNetMap_Matcher", 12);
            l.add (mTxtChildRegex, GridBagManager.FILLX);
            l.add (new APatternHelpButton (), GridBagManager.RIGHT);
            mTxtChildRegex.setMinimumSize (mTxtChildRegex.getPreferredSize ());
            mTxtChildRegex.setUpdateListener (mChildMatcherChange);
            mTxtChildRegex.setInvokeActionOnTextUpdate (true);
            mTxtChildRegex.setAutoSave (false);

            // Child matched row
            l.newline ();
            l.add ("Matched:", GridBagManager.TOPLEFT);
            mLstChildNets = new ChildNetList ();
            JScrollPane spChildNets = new JScrollPane (mLstChildNets);
            l.add (spChildNets, GridBagManager.FILLALL_REMAINX);
            // Multiple intervals are needed because the parent listener selects every child mapped
            // to the chosen parent, and those need not be adjacent.
            mLstChildNets.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            mLstChildNets.getSelectionModel ().addListSelectionListener (mChildSelectionListener);
            ChildRenderer cr = new ChildRenderer (mLstChildNets);

            // Child match extras row
            l.newline ();
            mIngoreCaseMatch = new JCheckBox ("Case insensitive match");
            l.add (mIngoreCaseMatch, GridBagManager.LEFT_REMAINX);
            mIngoreCaseMatch.addActionListener (new ActionListener () {
                @Override public void actionPerformed (ActionEvent e) {
                    updateMatchedChildNets ();
                }
            });

            // After the child section is popped, the enclosing panel's preferred height is tripled
            // so both lists show more rows than their default preferred size allows.
            l.pop ();
            Container mainPanel = l.getCurrentContainer ();
            Dimension d = mainPanel.getPreferredSize ();
            d.height *= 3;
            mainPanel.setPreferredSize (d);

            l.pop ();


            l.newline ();
            // Bottom row without insets: the status label takes the spare width, and the buttons
            // sit at the right.
            l.push (new JPanel (), GridBagManager.FILLX_REMAINX.noInsets ());
            mStatus = new JLabel ();
            l.add (mStatus, GridBagManager.FILLX);
            JButton btnApply = new JButton ("Map");
            l.add (btnApply, GridBagManager.RIGHT);
            btnApply.addActionListener (mApplyListener);
            JButton btnClose = new JButton ("Close");
            l.add (btnClose, GridBagManager.RIGHT);
            l.pop ();

            UIUtil.enableEscCloseDefaultMinSize (this, btnClose, null);
            pack ();
            UIUtil.center (this);

            // Start by selecting every parent net and matching child nets of the same name.
            mTxtParentRegex.setText ("(.*)");
            mTxtChildRegex.setText ("{1}");

            // The lists are loaded only once both fields hold their defaults. updateAllParentNets
            // cascades into selection and matching, and updateAllChildNets then matches again
            // against the freshly loaded child nets.
            updateAllParentNets ();
            updateAllChildNets ();
        }

        /**
         * While the dialog is displayable, the application-wide dismiss delay is raised to
         * Integer.MAX_VALUE, so long capture and match tooltips stay up until the pointer moves
         * away.
         */
        @Override public void addNotify () {
            super.addNotify ();
            mOldToolTipDismissDelay = ToolTipManager.sharedInstance ().getDismissDelay ();
            ToolTipManager.sharedInstance ().setDismissDelay (Integer.MAX_VALUE);
        }

        @Override public void removeNotify () {
            ToolTipManager.sharedInstance ().setDismissDelay (mOldToolTipDismissDelay);
            super.removeNotify ();
        }

        /**
         * matches() must cover the whole name, so a selector with no backslash, '.', '[' or '$' is
         * turned into a prefix match. For example, "VCC" becomes "VCC.*" and selects "VCC_3V3",
         * and "A(B)" becomes "A(B).*". "(.*)" contains '.' and stays unchanged.
         */
        protected String expandParentRegex (String parentRegex) {
            if (!parentRegex.contains ("\\") && !parentRegex.contains (".") && !parentRegex.contains ("[") && !parentRegex.contains ("$"))
                parentRegex += ".*"; // make basic regex a bit simpler
            return parentRegex;
        }

        /**
         * Returns the same expanded form that the preview uses, so the Map command selects the
         * same parent nets the list shows.
         */
        protected String getParentRegex () {
            String parentRegex = mTxtParentRegex.getText ();
            parentRegex = expandParentRegex (parentRegex);
            return parentRegex;
        }

        protected int getParentRegexFlags () {
            int flags = 0;
            if (mIgnoreCaseSelect.isSelected ())
                flags |= Pattern.CASE_INSENSITIVE;
            return flags;
        }

        /**
         * Unlike the selector, the matcher is not expanded. It is passed as typed to both
         * NetMap.matchNets and the bulkMap command.
         */
        protected String getChildRegex () {
            String regex = mTxtChildRegex.getText ();
            return regex;
        }

        protected int getChildRegexFlags () {
            int flags = 0;
            if (mIngoreCaseMatch.isSelected ())
                flags |= Pattern.CASE_INSENSITIVE;
            return flags;
        }

        /**
         * Reloads the parent template nets through the parent list's current filter and sorts them
         * by name. Selection and matching are then re-run because both read mAllParentNets.
         */
        protected void updateAllParentNets () {
            mAllParentNets.clear ();
            for (Net n: mParentTemplate.getNets (mLstParentNets.getNetFilter (), false)) {
                mAllParentNets.add (n);
            }

            mAllParentNets.sort ();

            updateSelectedParentNets ();
        }

        /**
         * Captures must be rebuilt before matching, since matching reads mSelectedParentNets and
         * mCapturedValues.
         */
        protected void updateSelectedParentNets () {
            _updateSelectedParentNets ();
            updateMatchedChildNets ();
        }

        /**
         * An empty selector only switches the list to all parent nets and returns.
         * mSelectedParentNets and mCapturedValues are not cleared on that path.
         */
        protected void _updateSelectedParentNets () {
            String selector = mTxtParentRegex.getText ();
            if (selector.length () == 0) {
                mLstParentNets.setModel (mAllParentNets);
                setStatus ("All parent nets displayed.");
                return;
            }

            // Cleared together so index i of the captures keeps pairing with index i of the
            // selected nets.
            mSelectedParentNets.clear ();
            mCapturedValues.clear ();

            selector = expandParentRegex (selector);
            int flags = getParentRegexFlags ();
            try {
                Pattern pattern = Pattern.compile (selector, flags);
                for (Net n: mAllParentNets.mNets) {
                    String val = n.getName ();
                    // A net without a name is matched as "", so only selectors that match the
                    // empty string pick it.
                    if (val == null)
                        val = "";
                    Matcher matcher = pattern.matcher (val);
                    if (matcher.matches ()) {
                        mSelectedParentNets.add (n);

                        // And record captured values for {1}, {2} etc resolution
                        int groupCount = matcher.groupCount ();
                        ArrayList<String> curValues = new ArrayList<String> ();
                        mCapturedValues.add (curValues);
                        for (int i = 0; i <= groupCount; ++i) {
                            curValues.add (matcher.group (i));
                        }
                    }
                }
                mLstParentNets.setModel (mSelectedParentNets);
                setStatus ("Parent nets selected.");
                // Every entry comes from the same pattern, so the first entry's size stands for
                // all. The count includes group 0, so "(.*)" reports 2 values.
                if (mCapturedValues.size () > 0) {
                    int groupCount = mCapturedValues.get (0).size ();
                    if (groupCount == 1) {
                        addStatus ("Captured 1 value per parent net.");
                    } else {
                        addStatus ("Captured %d values per parent net.", groupCount);
                    }
                }
            } catch (PatternSyntaxException e) {
                setStatus ("Invalid parent net pattern, all nets displayed.");
                mLstParentNets.setModel (mAllParentNets);
            }
        }

        /**
         * Skips nets that report isUnused, keeps those the child list's filter accepts (every net
         * when the filter is null), sorts by name and re-runs matching.
         */
        protected void updateAllChildNets () {
            mAllChildNets.clear ();
            for (Net n: mChildDevice.getNets ()) {
                if (n.isUnused ())
                    continue;

                // Apply the child net list's filter.
                if (NetMapBulkUI.include (mLstChildNets.getNetFilter (), n))
                    mAllChildNets.add (n);
            }

            mAllChildNets.sort ();

            updateMatchedChildNets ();
        }

        /**
         * Rebuilds the preview from scratch. If the matcher is empty or nothing is captured, it
         * adds a status line and leaves the list and the map empty. Otherwise NetMap.matchNets
         * receives the selected parents, all child nets, the matcher, its flags and the captures,
         * and reports each pair through match and each problem through error. Although it is a
         * Runnable, it is run directly on the caller's thread.
         */
        protected class UpdateMatchedChildNets  implements Runnable {
            public void run () {
                mMatchedChildNets.clear ();
                mMap.clear ();
                // NetList.setModel ignores a model that is already installed, so this call only
                // changes anything when the list was showing another model.
                mLstChildNets.setModel (mMatchedChildNets);
                String regex = getChildRegex ();
                if (regex.length () == 0) {
                    addStatus ("No child matcher specified, no mapping performed.");
                    return;
                }
                // Captures are filled alongside the selected nets, so an empty capture list means
                // no parent net is selected.
                if (mCapturedValues.size () == 0) {
                    addStatus ("No selected parent nets, no mapping performed.");
                    return;
                }

                int flags = getChildRegexFlags ();

                NetMap.matchNets (mSelectedParentNets.mNets, mAllChildNets.mNets, regex, flags, mCapturedValues, new NetMap.MatchNetsNotification () {
                    // If a child is reported for several parents, it is added to the list each
                    // time, while mMap keeps only the last parent given for it.
                    public void match (Net parent, Net child) {
                        mMatchedChildNets.add (child);
                        mMap.put (parent, child);
                    }
                    public void error (String msg) {
                        addStatus (msg);
                    }
                });
            }
        }

        /**
         * The guard returns early if the child matcher field does not exist yet. The parent list
         * is repainted afterwards because its colors and tooltips come from mMap, which was just
         * rebuilt.
         */
        protected void updateMatchedChildNets () {
            if (mTxtChildRegex == null)
                return; // called during construction before the child matcher exists

            UpdateMatchedChildNets updater = new UpdateMatchedChildNets ();
            updater.run ();

            mLstParentNets.repaint ();

            // Appended even when the run stopped early for lack of a matcher or selection.
            addStatus ("Child nets matched.");
        }

        protected NetListModel getParentNetListModel () {
            return mLstParentNets.getNetListModel ();
        }

        protected NetListModel getChildNetListModel () {
            return mLstChildNets.getNetListModel ();
        }

        /**
         * Runs on each text update. The pattern is written to history only when the hint is
         * ACTION.
         */
        protected AHistoryTextField.UpdateListener mParentSelectorChange = new AHistoryTextField.UpdateListener () {
            public void update (AHistoryTextField.UpdateHint hint) {
                updateSelectedParentNets ();
                if (hint == AHistoryTextField.UpdateHint.ACTION)
                    mTxtParentRegex.saveCurrentEntryToHistory ();
            }
        };

        /**
         * Clears the status first so this run's messages start a fresh label. The parent path
         * needs no clear because _updateSelectedParentNets always begins with setStatus.
         */
        protected AHistoryTextField.UpdateListener mChildMatcherChange = new AHistoryTextField.UpdateListener () {
            public void update (AHistoryTextField.UpdateHint hint) {
                setStatus (null);
                updateMatchedChildNets ();
                if (hint == AHistoryTextField.UpdateHint.ACTION)
                    mTxtChildRegex.saveCurrentEntryToHistory ();
            }
        };

        /**
         * Replaces the label text and tooltip, removes the "more" icon and drops collected extra
         * lines. It returns quietly if called before the label is created in the constructor.
         */
        protected void setStatus (String text) {
            if (mStatus == null)
                return;
            mStatus.setIcon (null);
            mStatus.setText (text == null ? "" : text);
            mStatus.setToolTipText (text);
            mStatusExt = null;
        }

        /**
         * On an empty label, the text becomes the label itself. Later lines leave the label
         * unchanged, add ICON_MORE and collect everything in the tooltip. The icon check seeds
         * mStatusExt only once per reset. For example, "Parent nets selected." followed by
         * "Captured 2 values per parent net." gives the tooltip "<html>Parent nets
         * selected.<br>Captured 2 values per parent net.</html>".
         */
        protected void addStatus (String text) {
            if (mStatus == null)
                return;
            if (mStatus.getText ().length () == 0) {
                setStatus (text);
                return;
            }
            if (mStatus.getIcon () == null) {
                mStatus.setIcon (ICON_MORE);
                mStatusExt = mStatus.getText ();
            }
            mStatusExt += "<br>" + text;
            mStatus.setToolTipText (String.format ("<html>%s</html>", mStatusExt));
        }

        /**
         * Formats with String.format, then adds the result as one status line.
         */
        protected void addStatus (String format, Object... args) {
            addStatus (String.format (format, args));
        }

        /**
         * Selects, in the child list, every child mNet maps to the chosen parent that is present
         * in the child list's current model, and scrolls to each one. The flag keeps the child
         * listener from reacting to these changes.
         */
        protected ListSelectionListener mParentSelectionListener = new ListSelectionListener () {
            public void valueChanged (ListSelectionEvent e) {
                if (e.getValueIsAdjusting () || mUpdatingSelection)
                    return;
                Net netParent = mLstParentNets.getSelectedValue ();
                if (netParent == null)
                    return;
                mUpdatingSelection = true;
                ArrayList<Net> children = mMap.getChildren (netParent);

                mLstChildNets.clearSelection ();
                if (children != null) {
                    // The cast holds because NetList installs a NetListModel, and this dialog only
                    // ever sets NetListModel instances.
                    NetListModel nlm = (NetListModel)mLstChildNets.getModel ();
                    for (Net child: children) {
                        int idx = nlm.mNets.indexOf (child);
                        if (idx != -1) {
                            mLstChildNets.addSelectionInterval (idx, idx);
                            mLstChildNets.ensureIndexIsVisible (idx);
                        }
                    }
                }

                mUpdatingSelection = false;
            }
        };

        /**
         * Reduces a multiple selection to the first selected child, at the lowest index, and then
         * selects and scrolls to that child's planned parent, if it is in the parent list.
         */
        protected ListSelectionListener mChildSelectionListener = new ListSelectionListener () {
            public void valueChanged (ListSelectionEvent e) {
                if (e.getValueIsAdjusting () || mUpdatingSelection)
                    return;
                Net netChild = mLstChildNets.getSelectedValue ();
                if (netChild == null)
                    return;
                mUpdatingSelection = true;
                mLstChildNets.clearSelection ();
                mLstChildNets.setSelectedValue (netChild, true);
                Net netParent = mMap.getParent (netChild);
                mLstParentNets.clearSelection ();
                if (netParent != null) {
                    NetListModel nlm = (NetListModel)mLstParentNets.getModel ();
                    int idx = nlm.mNets.indexOf (netParent);
                    if (idx != -1) {
                        mLstParentNets.setSelectedIndex (idx);
                        mLstParentNets.ensureIndexIsVisible (idx);
                    }
                }
                mUpdatingSelection = false;
            }
        };

        /**
         * Builds a NetMap.bulkMap script call from the child key, the expanded selector and its
         * flags, the matcher and its flags, and each filter's script reference (or a literal
         * null). The call runs inside a named history transaction that try-with-resources closes.
         * The result is expected to be a Long count of mapped nets.
         */
        protected ActionListener mApplyListener = e -> {
            DeviceTemplate.NetFilter parentFilter = mLstParentNets.getNetFilter ();
            DeviceTemplate.NetFilter childFilter  = mLstChildNets.getNetFilter ();
            Db db = OrbitIO.getCurDb ();
            DbHistory history = db.getHistory ();
            Object result;
            try (DbHistory.DbTransaction transaction = history.newDbTransaction ("Bulk Net Map")) {
                result = Cp.exec ("NetMap.bulkMap(curDb(), \"%s\", \"%s\", %d, \"%s\", %d, %s, %s)", mChildDevice.getKeyStr (), getParentRegex (), getParentRegexFlags (), getChildRegex (), getChildRegexFlags (), parentFilter == null ? "null" : parentFilter.getScriptRef (), childFilter == null ? "null" : childFilter.getScriptRef ());
            }
            long mapped = 0;
            // Any other result, including null, is logged as a warning with a stack trace and
            // reported with a generic status.
            if (result instanceof Long) {
                mapped = (Long)result;
                String msg = mapped == 1 ? "1 net mapped." : String.format ("%d nets mapped.", mapped);
                ALog.logInfo (msg);
                setStatus (msg);
            } else {
                ALog.logWarn (new Throwable (), "Unexpected result returned from NetMap.bulkMap(): %s", "" + result);
                setStatus ("Unexpected result returned from NetMap.bulkMap() command.");
            }
            // Both patterns are written to history on Map, even if they were never confirmed with
            // an action.
            mTxtParentRegex.saveCurrentEntryToHistory ();
            mTxtChildRegex.saveCurrentEntryToHistory ();

            // Repainting refreshes the child icons, which read the current mapping through
            // NetMap.getParentNet each time a cell is drawn.
            repaint ();
        };

        /**
         * Colors a parent when mMap holds children for it and sets an HTML tooltip listing its
         * captured values and planned children.
         */
        protected class ParentRenderer extends DefaultListCellRenderer {
            protected NetList mNetList;

            public ParentRenderer (NetList nl) {
                mNetList = nl;
            }

            public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
                Net net = (Net)value;
                setText (net.getName ());

                ArrayList<Net> children = mMap.getChildren (net);
                boolean hasMappedChildren = children != null && children.size () > 0;

                if (isSelected && hasMappedChildren) {
                    if (COLOR_MATCHED_SELECTED == null)
                        COLOR_MATCHED_SELECTED = AColor.mix (getBackground (), COLOR_MATCHED, 0.8f);
                    setBackground (COLOR_MATCHED_SELECTED);
                } else if (hasMappedChildren) {
                    setBackground (COLOR_MATCHED);
                }

                setToolTipText ("<html>" + getToolTipText (net, children) + "</html>");

                return this;
            }
            public String getToolTipText (Net net, ArrayList<Net> children) {
                String tt = String.format ("<b>%s</b>", net.getName ());

                tt += "<br>Captured values:";
                // The position is taken in whatever model the list currently shows, and that index
                // is used to look up mCapturedValues.
                int idx = mNetList.getNetListModel ().mNets.indexOf (net);
                if (mCapturedValues.size () > idx) {
                    List<String> values = mCapturedValues.get (idx);
                    for (int i = 0; i < values.size (); ++i)
                        tt += String.format ("<br>&nbsp;&nbsp;&nbsp;{%d}: '%s'", i, values.get (i));
                } else {
                    // Appended directly after "Captured values:" when no capture entry exists at
                    // that position.
                    tt += "none";
                }

                if (children != null && children.size () > 0) {
                    tt += "<br>Matches: ";
                    for (Net child: children)
                        tt += String.format ("<br>&nbsp;&nbsp;&nbsp;%s", child.getName ());
                }

                return tt;
            }
        }

        /**
         * Changing the filter reloads the parent nets, which cascades into selection and matching.
         */
        protected class ParentNetList extends NetList {
            public ParentNetList () {
                setCellRenderer (new ParentRenderer (this));
            }
            public void setNetFilter (DeviceTemplate.NetFilter nf) {
                super.setNetFilter (nf);
                updateAllParentNets ();
            }
        }

        /**
         * Colors a child that has a planned parent. The superclass call resets the icon for
         * non-Icon values, so a child with no current mapping shows no icon. Otherwise the current
         * parent is compared by identity with the planned one to choose ICON_MAPPED or
         * ICON_MAPPED_SAME.
         */
        protected class ChildRenderer extends DefaultListCellRenderer {
            protected NetList mNetList;

            public ChildRenderer (NetList nl) {
                mNetList = nl;
            }

            public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
                Net net = (Net)value;
                setText (net.getName ());

                Net parent = mMap.getParent (net);

                if (isSelected && parent != null) {
                    if (COLOR_MATCHED_SELECTED == null)
                        COLOR_MATCHED_SELECTED = AColor.mix (getBackground (), COLOR_MATCHED, 0.8f);
                    setBackground (COLOR_MATCHED_SELECTED);
                } else if (parent != null) {
                    setBackground (COLOR_MATCHED);
                }

                String tt = String.format ("<b>%s</b>", net.getName ());
                // Left blank after the colon when the child has no planned parent.
                tt += "<br>Will map to: " + (parent == null ? "" : parent.getName ());

                Net existingParent = NetMap.getParentNet (mChildDevice, net);
                if (existingParent != null) {
                    if (existingParent != parent) {
                        setIcon (ICON_MAPPED);
                        tt += "<br>Currently mapped to: " + existingParent.getName ();
                    } else {
                        setIcon (ICON_MAPPED_SAME);
                        tt += "<br>Already mapped to: " + existingParent.getName ();
                    }
                }

                setToolTipText ("<html>" + tt + "</html>");

                return this;
            }
        }

        /**
         * Changing the filter reloads the child nets and re-runs matching.
         */
        protected class ChildNetList extends NetList {
            public ChildNetList () {
                setCellRenderer (new ChildRenderer (this));
            }
            public void setNetFilter (DeviceTemplate.NetFilter nf) {
                super.setNetFilter (nf);
                updateAllChildNets ();
            }
        }
    }

    /**
     * A list of nets with its own filter, starting from the application's default filter. Its
     * popup menu offers every application filter as a check item, and choosing one calls
     * setNetFilter, which subclasses override to reload their data.
     */
    protected static class NetList extends JList<Net> {
        protected DeviceTemplate.NetFilter mNetFilter = OrbitIO.getApp ().getDefaultNetFilter ();

        public NetList () {
            setModel (new NetListModel ());
            UIUtil.installPopupMenu (this, new UIUtil.APopupMenuProvider () {

                // The menu is rebuilt on each popup, so the check mark always reflects the current
                // filter.
                public JPopupMenu getMenu (Component c, int x, int y) {
                    JPopupMenu popup = new JPopupMenu ();

                    JMenu filterMenu = new JMenu ("Filter Nets");
                    popup.add (filterMenu);

                    for (DeviceTemplate.NetFilter nf: OrbitIO.getApp ().getNetFilters ()) {
                        filterMenu.add (new JCheckBoxMenuItem (new AbstractAction (nf.getName ()) {
                            { // initialiser
                                putValue (AbstractAction.SHORT_DESCRIPTION, nf.getDescription ());
                                if (NetFilters.equals (getNetFilter (), nf))
                                    putValue (AbstractAction.SELECTED_KEY, true);
                            }

                            public void actionPerformed (ActionEvent e) {
                                setNetFilter (nf);
                            }
                        }));
                    }

                    return popup;
                }
            });
        }

        public NetListModel getNetListModel () {
            return (NetListModel)getModel ();
        }

        /**
         * JList.setModel clears the selection and fires a property change. Skipping a repeat
         * install of the same model keeps the current selection when a model is re-set.
         */
        public void setModel (ListModel<Net> model) {
            if (model == getModel ())
                return;
            super.setModel (model);
        }

        public void setNetFilter (DeviceTemplate.NetFilter nf) {
            mNetFilter = nf;
        }
        public DeviceTemplate.NetFilter getNetFilter () {
            return mNetFilter;
        }
    }

    /**
     * Backed by a LinkedList; each change fires the matching list event so the JList updates.
     * Index lookups walk the list.
     */
    protected static class NetListModel extends AbstractListModel<Net> {
        protected LinkedList<Net> mNets = new LinkedList<Net> ();

        public Net getElementAt (int index) {
            return (Net)mNets.get (index);
        }

        public int getSize () {
            return mNets.size ();
        }

        public void clear () {
            int oldLen = mNets.size ();
            // Returns early when empty, since there is no interval to report.
            if (oldLen == 0)
                return;
            mNets.clear ();
            fireIntervalRemoved (this, 0, oldLen - 1);
        }

        public void add (Net n) {
            mNets.add (n);
            fireIntervalAdded (this, mNets.size () - 1, mNets.size () - 1);
        }

        /**
         * Sorts in place by name and reports the whole range as changed.
         */
        public void sort () {
            Collections.sort (mNets, Net.NameComparator);
            fireContentsChanged (this, 0, mNets.size () - 1);
        }

        public Net getNetAt (int index) {
            return mNets.get (index);
        }

        /**
         * Returns a read-only view of the live list, so later changes show through it.
         */
        public List<Net> getList () {
            return Collections.unmodifiableList (mNets);
        }
    }

    /**
     * Two-way map in which each child has at most one parent and each parent has an ordered list
     * of children.
     */
    public static class ParentChildrenNetMap {

        protected HashMap<Net, ArrayList<Net>> mParent2Children;
        protected HashMap<Net, Net> mChild2Parent;

        public ParentChildrenNetMap () {
            mParent2Children = new HashMap<Net, ArrayList<Net>> ();
            mChild2Parent    = new HashMap<Net, Net> ();
        }

        public void clear () {
            mParent2Children.clear ();
            mChild2Parent.clear ();
        }

        /**
         * Putting a child moves it. put(P1, C) then put(P2, C) leaves P1 mapped to an empty list,
         * P2 to [C] and C to P2. Repeating the same pair removes C and appends it again, so no
         * duplicate appears.
         */
        public void put (Net parent, Net child) {
            Net oldParent = mChild2Parent.put (child, parent);
            if (oldParent != null) {
                ArrayList<Net> children = mParent2Children.get (oldParent);
                children.remove (child);
            }

            ArrayList<Net> children = mParent2Children.get (parent);
            if (children == null) {
                children = new ArrayList<Net> ();
                mParent2Children.put (parent, children);
            }

            children.add (child);
        }

        /**
         * Returns the live list, or null for a parent that was never put.
         */
        public ArrayList<Net> getChildren (Net parent) {
            return mParent2Children.get (parent);
        }

        public Net getParent (Net child) {
            return mChild2Parent.get (child);
        }

        /**
         * Includes parents whose lists became empty after their children moved.
         */
        public Set<Net> getAllParents () {
            return mParent2Children.keySet ();
        }
    }

    /**
     * A null filter keeps every net.
     */
    protected static boolean include (DeviceTemplate.NetFilter filter, Net n) {
        return filter == null ? true : filter.include (n);
    }
}

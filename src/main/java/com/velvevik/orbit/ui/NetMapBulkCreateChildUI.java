/*
 * Implements a modal dialog that creates nets on a child device in bulk, based on the used nets of
 * a parent device template. The first card lists the template's child devices. "Next" stores the
 * chosen device, rebuilds the second card and switches to it. On that card, a selector regex picks
 * source nets and records their capture groups. A name pattern is then expanded per net through
 * NetMap.generateNames into new names, which a bimap links back to their source nets; the two
 * lists' cross-selection and renderers read that bimap. "Create" passes the device key, filter,
 * selector, flags and name pattern to a Cp.exec script command and reports the count it returns.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.NetFilter;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.dbui.render.DeviceListRenderer;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.NetMapBulkUI.NetList;
import com.velvevik.orbit.ui.NetMapBulkUI.NetListModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NetMapBulkCreateChildUI
{
    private NetMapBulkCreateChildUI()
    {
    }

    /**
     * Shown on the status label once more than one status line has accumulated; the full text is
     * then only in its tool tip.
     */
    public static final Icon ICON_MORE = UIUtil.ICON_MORE;
    /**
     * Source-row icons for an existing mapping to a different name (warn) or to the same name
     * (info); the conflict icon marks a new name that already exists in the child template.
     */
    public static final Icon ICON_MAPPED = UIUtil.ICON_WARN;
    public static final Icon ICON_MAPPED_SAME = UIUtil.ICON_INFO;
    public static final Icon ICON_CONFLICT = UIUtil.ICON_ERR;

    /**
     * Background for rows that take part in a generated mapping, in both lists.
     */
    public static final Color COLOR_MATCHED = new Color(0xCCFFCC);
    /**
     * Background the two renderers give matched rows while they are selected.
     */
    protected static final Color COLOR_MATCHED_SELECTED = null;

    /**
     * Builds, packs and shows the dialog; the dialog itself asks for application modality in its
     * constructor.
     */
    public static void show(Component owner, DeviceTemplate parentDevT)
    {
        NetMapBulkCreateChildDialog dlg = new NetMapBulkCreateChildDialog(owner, parentDevT);
        dlg.pack();
        dlg.setVisible(true);
    }

    public static class NetMapBulkCreateChildDialog extends ADialog
    {
        /**
         * Null until "Next" stores a selection; the title, the target header and the target
         * renderer all check for null.
         */
        protected Device mChildDevice;
        protected DeviceTemplate mParentTemplate;
        protected AHistoryTextField mTxtSourceRegex;
        protected AHistoryTextField mTxtTargetRegex;
        protected BulkCreateSourceNetList mLstSourceNets;
        protected JList<String> mLstTargetNames;
        protected JLabel mStatus;

        /**
         * HTML text of all status lines since the last setStatus, shown as the status tool tip;
         * null until a second line is added.
         */
        protected String mStatusExt;

        /**
         * Used parent nets that pass the list's net filter, sorted; rebuilt by
         * updateAllSourceNets.
         */
        protected NetListModel mAllSourceNets = new NetListModel();
        /**
         * Subset of mAllSourceNets whose names fully match the selector, in the same order.
         */
        protected NetListModel mSelectedSourceNets = new NetListModel();
        protected JCheckBox mIgnoreCaseSelect;
        /**
         * One entry per net in mSelectedSourceNets, by position, holding groups 0 through
         * groupCount of its match; the source renderer reads it by list row index.
         */
        protected ArrayList<List<String>> mCapturedValues = new ArrayList<>();
        protected DefaultListModel<String> mTargetNames = new DefaultListModel<>();
        /**
         * Source net to generated name; the forward view serves the source list and the inverse
         * view the target list. Guava's put throws IllegalArgumentException if a different net is
         * already bound to the same name.
         */
        protected BiMap<Net, String> mSource2TargetNetName = HashBiMap.create();

        private String getSourceName()
        {
            return String.format("Parent: '%s'", mParentTemplate.getName());
        }

        private String getTargetName()
        {
            // "?" stands in before any child device is chosen, here and in updateTitle.
            return String.format("Child: '%s'", mChildDevice == null ? "?" : mChildDevice.getName());
        }

        private void updateTitle()
        {
            setTitle(String.format("Bulk Creation Child Nets - %s >>> %s", mParentTemplate.getName(), mChildDevice == null ? "?" : mChildDevice.getName()));
        }

        /**
         * updateBulkPanel has to run first because it creates the text fields and lists that the
         * following calls and the two setText calls use. The defaults are then set on those new
         * fields.
         */
        private void updateChooseDevice()
        {
            updateBulkPanel();
            updateAllSourceNets();
            updateTargetNames();
            updateTitle();
            mTxtSourceRegex.setText("(.*)");
            mTxtTargetRegex.setText("{1}"); 
        }

        /**
         * Single-selection list of the template's children. "Next" does nothing but log a hint if
         * no row is selected.
         */
        public JPanel createChildListPanel()
        {
            JPanel panel = new JPanel();
            GridBagManager gbm = new GridBagManager(panel);
            gbm.push("Bulk Create Child Device", GridBagManager.FILLALL);
            DefaultListModel<Device> model = new DefaultListModel<>();
            for (Device child : mParentTemplate.getChildren())
            {
                model.addElement(child);
            }
            mChildDevices = new JList<>(model);
            mChildDevices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mChildDevices.setCellRenderer(new DeviceListRenderer());
            mChildDevices.setBorder(BorderFactory.createEtchedBorder());
            gbm.add(new JScrollPane(mChildDevices), GridBagManager.FILLALL.anchor(GridBagConstraints.NORTHWEST));
            JButton nextButton = new JButton("Next");
            nextButton.addActionListener(e ->{
                if(mChildDevices.getSelectedValue() != null)
                {
                    mChildDevice = mChildDevices.getSelectedValue();
                    updateChooseDevice();
                    // The card switches only after the bulk card has been rebuilt for the new
                    // device, so it never shows the previous device's data.
                    mCard.show(getContentPane(),  CARD_BULK);
                }
                else
                {
                    ALog.logInfo("Please select one of child devices.");
                }
            });
            nextButton.setToolTipText("Start bulk creation");
            gbm.add(nextButton, GridBagManager.RIGHT.anchor(GridBagConstraints.SOUTHWEST));
            gbm.pop();
            return panel;
        }

        /**
         * Recreates every control of the bulk card on each call and swaps it into mBulkPanel. The
         * fields and listeners therefore always refer to the newest components, so anything that
         * holds an old component does not see later updates.
         */
        public JPanel updateBulkPanel()
        {
            JPanel panel = new JPanel();
            GridBagManager gbm = GridBagManager.layout(panel);
            gbm.pushFill();
            {
                //
                // Map from source patterns.
                //
                gbm.pushFill(getSourceName());
                {
                    gbm.add("Selector:");
                    mTxtSourceRegex = new AHistoryTextField("MRU", "BulkNetMap_Matcher", 12);
                    gbm.add(mTxtSourceRegex, GridBagManager.FILLX);
                    gbm.add(new APatternHelpButton(), GridBagManager.RIGHT);
                    mTxtSourceRegex.setMinimumSize(mTxtSourceRegex.getPreferredSize());
                    // Source edits run mSourceMatcherChange, which re-selects nets and regenerates
                    // the names.
                    mTxtSourceRegex.setUpdateListener(mSourceMatcherChange);
                    mTxtSourceRegex.setInvokeActionOnTextUpdate(true);
                    mTxtSourceRegex.setAutoSave(false);
                    
                    gbm.newline();
                    
                    gbm.add("Selected:", GridBagManager.TOPLEFT);
                    mLstSourceNets = new BulkCreateSourceNetList();
                    JScrollPane spSourceNets = new JScrollPane(mLstSourceNets);
                    gbm.add(spSourceNets, GridBagManager.FILLALL_REMAINX);
                    mLstSourceNets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    mLstSourceNets.getSelectionModel().addListSelectionListener(mSourceSelectionListener);
                    mLstSourceNets.setCellRenderer(mSourceListCellRenderer);
                    gbm.newline();
                    mIgnoreCaseSelect = new JCheckBox("Case insensitive match");
                    gbm.add(mIgnoreCaseSelect, GridBagManager.LEFT_REMAINX);
                    // Toggling case sensitivity re-runs the match with the new flags from
                    // getSourceRegexFlags.
                    mIgnoreCaseSelect.addActionListener(e -> updateSelectedSourceNets());
                }
                gbm.pop();

                //
                // Map to target pattern
                //
                gbm.pushFill(getTargetName());
                {
                    gbm.add("Name Pattern:");
                    mTxtTargetRegex = new AHistoryTextField("MRU", "BulkNetMap_Selector", 12);
                    gbm.add(mTxtTargetRegex, GridBagManager.FILLX);
                    gbm.add(new APatternHelpButton(), GridBagManager.RIGHT);
                    mTxtTargetRegex.setMinimumSize(mTxtTargetRegex.getPreferredSize());
                    mTxtTargetRegex.setUpdateListener(mTargetSelectorChange);
                    mTxtTargetRegex.setInvokeActionOnTextUpdate(true);
                    mTxtTargetRegex.setAutoSave(false);

                    gbm.newline();

                    gbm.add("New Name:", GridBagManager.TOPLEFT);
                    mLstTargetNames = new JList<>(mTargetNames);
                    JScrollPane spParentNets = new JScrollPane(mLstTargetNames);
                    gbm.add(spParentNets, GridBagManager.FILLALL_REMAINX);
                    mLstTargetNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    mLstTargetNames.getSelectionModel().addListSelectionListener(mTargetSelectionListener);
                    mLstTargetNames.setCellRenderer(mTargetListCellRenderer);
                }
                gbm.pop();
                
                Container mainPanel = gbm.getCurrentContainer();
                Dimension size = mainPanel.getPreferredSize();
                // Grows only the height to give the lists room; for example, a preferred height of
                // 200 becomes 500, and the width stays the same.
                size.height = (int) (size.height * 2.5);
                mainPanel.setPreferredSize(size);
            }
            gbm.pop();

            gbm.newline();

            //
            // Bottom panel
            //
            gbm.push(new JPanel(), GridBagManager.FILLX_REMAINX.noInsets());

            mStatus = new JLabel();
            gbm.add(mStatus, GridBagManager.FILLX);

            JButton btnApply = new JButton("Create");
            gbm.add(btnApply, GridBagManager.RIGHT);
            btnApply.addActionListener(mApplyListener);

            JButton btnClose = new JButton("Close");
            gbm.add(btnClose, GridBagManager.RIGHT);

            gbm.pop();

            UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
            // Clearing mBulkPanel first keeps the old panel from staying in the card beside the
            // rebuilt one.
            mBulkPanel.removeAll();
            mBulkPanel.setLayout(new BorderLayout());
            mBulkPanel.add(panel, BorderLayout.CENTER);

            return panel;
        }

        /**
         * Two cards share the content pane; CARD_SELECT is added first, so it is the one shown
         * when the dialog opens.
         */
        protected CardLayout mCard;
        protected JList<Device> mChildDevices;
        protected JPanel mBulkPanel = new JPanel();
        protected static final String CARD_SELECT = "select";
        protected static final String CARD_BULK = "bulkCreate";

        public NetMapBulkCreateChildDialog(Component owner, DeviceTemplate parentDevT)
        {
            super(owner, "Bulk Net Creation", Dialog.ModalityType.APPLICATION_MODAL);
            mCard = new CardLayout();
            setLayout(mCard);
            mChildDevice = null;
            // The template must be set before createChildListPanel, which reads its children, and
            // before updateChooseDevice, which reads its nets.
            mParentTemplate = parentDevT;
            JPanel bulkMainPanel = mBulkPanel;
            JPanel childPanel = createChildListPanel();
            add(childPanel, CARD_SELECT);
            add(bulkMainPanel, CARD_BULK);

            // Runs with no device chosen so that the bulk card already has its components before
            // pack sizes the dialog.
            updateChooseDevice();

            pack();
            UIUtil.center(this);
        }

        /**
         * Keeps tool tips open indefinitely while the dialog is displayed.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();

            // The dismiss delay belongs to the shared ToolTipManager and applies to the whole
            // application. It is saved here so removeNotify can put it back when the dialog goes
            // away.
            mOldToolTipDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        }

        @Override
        public void removeNotify()
        {
            ToolTipManager.sharedInstance().setDismissDelay(mOldToolTipDismissDelay);

            super.removeNotify();
        }

        protected int mOldToolTipDismissDelay;

        /**
         * Appends ".*" to the pattern when it contains none of the characters
         * \ . [ $, so plain text selects by prefix.
         */
        protected String expandSourceRegex(String regex)
        {
            if (regex.contains("\\") || regex.contains(".") || regex.contains("[") || regex.contains("$"))
            {
                // No expansion.
            }
            else
            {
                regex = regex + ".*";
            }
            return regex;
        }

        /**
         * Expanded the same way as the live preview, so "Create" sends the selector the preview
         * used.
         */
        protected String getSourceRegex()
        {
            String childRegex = mTxtSourceRegex.getText();
            childRegex = expandSourceRegex(childRegex);
            return childRegex;
        }

        /**
         * Returns 0 or Pattern.CASE_INSENSITIVE, depending on the checkbox; the same flags are
         * sent to the create command.
         */
        protected int getSourceRegexFlags()
        {
            int flags = 0;
            if (mIgnoreCaseSelect.isSelected())
            {
                flags |= Pattern.CASE_INSENSITIVE;
            }
            return flags;
        }

        protected String getTargetRegex()
        {
            return mTxtTargetRegex.getText();
        }

        /**
         * Collects the used parent nets that pass the net filter and sorts them.
         */
        protected void updateAllSourceNets()
        {
            mAllSourceNets.clear();
            for (Net net : mParentTemplate.getNets())
            {
                if (net.isUnused())
                {
                    continue;
                }

                if (NetMapBulkUI.include(mLstSourceNets.getNetFilter(), net))
                {
                    mAllSourceNets.add(net);
                }
            }
            mAllSourceNets.sort();
            // After the candidate set changes, the selection and names are recomputed so they
            // never refer to nets that have been filtered out.
            updateSelectedSourceNets();
        }

        /**
         * Re-applies the selector pattern and regenerates the target names.
         */
        protected void updateSelectedSourceNets()
        {
            updateSelectedSourceNetsWithRegex();
            updateTargetNames();
        }

        /**
         * Updates the selected source nets and their captured values only.
         * <p>
         * Target names must be regenerated separately.
         */
        protected void updateSelectedSourceNetsWithRegex()
        {
            String selector = mTxtSourceRegex.getText();
            if (selector.length() == 0)
            {
                // Display unfiltered set of nets.
                mLstSourceNets.setModel(mAllSourceNets);
                setStatus("All child nets displayed.");
                return;
            }

            mSelectedSourceNets.clear();
            mCapturedValues.clear();

            selector = expandSourceRegex(selector);
            int flags = getSourceRegexFlags();

            try
            {
                // An invalid selector throws PatternSyntaxException here, after both collections
                // have already been cleared.
                Pattern pattern = Pattern.compile(selector, flags);

                for (Net net : mAllSourceNets.mNets)
                {
                    String val = net.getName();
                    // A net with no name is matched as the empty string, so a selector such as
                    // ".*" still selects it.
                    if (val == null)
                    {
                        val = "";
                    }
                    Matcher matcher = pattern.matcher(val);
                    // matches() needs the whole name to match, which is why plain text gets ".*"
                    // added for prefix selection.
                    if (matcher.matches())
                    {
                        mSelectedSourceNets.add(net);

                        // Store captured values.
                        int groupCount = matcher.groupCount();
                        ArrayList<String> curValues = new ArrayList<>();
                        mCapturedValues.add(curValues);
                        // The loop starts at group 0, the whole match. For example, "(.*)_(\\d+)"
                        // on "A_3" stores ["A_3", "A", "3"].
                        for (int i = 0; i <= groupCount; ++i)
                        {
                            curValues.add(matcher.group(i));
                        }
                    }
                }
                mLstSourceNets.setModel(mSelectedSourceNets);
                setStatus("Child nets selected.");

                //
                // Give feedback to the user about what has been captured
                //
                if (mCapturedValues.size() > 0)
                {
                    // This count includes group 0, so the default "(.*)" reports "Captured 2
                    // values per child net."
                    int groupCount = mCapturedValues.get(0).size();
                    if (groupCount == 1)
                        addStatus("Captured 1 value per child net.");
                    else
                        addStatus("Captured %d values per child net.", groupCount);
                }
            }
            catch (PatternSyntaxException e)
            {
                // Clearing mTargetNames empties the name list. The caller's following
                // updateTargetNames then finds no captures and only adds a status line.
                setStatus("Invalid child net pattern, all child nets displayed, no mapping performed.");
                mTargetNames.clear();
            }
        }

        /**
         * Clears the names and the bimap before it checks anything, so an empty pattern or no
         * captures leaves both lists without mappings. Otherwise NetMap.generateNames reports each
         * generated name through the callback, which fills the bimap and the name list in that
         * order.
         */
        protected void updateTargetNames()
        {
            mTargetNames.clear();
            mSource2TargetNetName.clear();

            String regex = mTxtTargetRegex.getText();
            if (regex.isEmpty())
            {
                addStatus("No target pattern specified, no mapping to perform.");
                return;
            }

            if (mCapturedValues.isEmpty())
            {
                addStatus("No source name values captured, no mapping to perform.");
                return;
            }

            //
            // Fill the source-to-target map and the target name list.
            //
            NetMap.generateNames(mSelectedSourceNets.getList(), regex, mCapturedValues,
                    new NetMap.GenerateNameNotification()
            {
                @Override
                public void generate(Net refNet, String newName)
                {
                    mSource2TargetNetName.put(refNet, newName);
                    mTargetNames.addElement(newName);
                }
            }
            );

            mLstTargetNames.repaint();
            // The source list is repainted as well, because its colors and tool tips depend on the
            // bimap that was just refilled.
            mLstSourceNets.repaint();
            addStatus("Target net names updated.");
        }

        protected NetListModel getChildNetListModel()
        {
            return mLstSourceNets.getNetListModel();
        }

        /**
         * A change to the name pattern only regenerates names; the source selection stays the
         * same. The ACTION hint also stores the entry in the field's history.
         */
        protected AHistoryTextField.UpdateListener mTargetSelectorChange = hint ->
        {
            updateTargetNames();

            if (hint == AHistoryTextField.UpdateHint.ACTION)
            {
                mTxtTargetRegex.saveCurrentEntryToHistory();
            }
        };

        protected AHistoryTextField.UpdateListener mSourceMatcherChange = hint ->
        {
            // The status is cleared first, so the messages from this pass build a fresh list
            // instead of adding to the old one.
            setStatus(null);
            updateSelectedSourceNets();

            if (hint == AHistoryTextField.UpdateHint.ACTION)
            {
                mTxtSourceRegex.saveCurrentEntryToHistory();
            }
        };

        protected void setStatus(String text)
        {
            // Calls can arrive before the bulk panel has created the label; they are ignored then.
            if (mStatus == null)
            {
                return;
            }
            
            mStatus.setIcon(null);
            mStatus.setText((text == null) ? ("") : text);
            mStatus.setToolTipText(text);
            mStatusExt = null;
        }

        /**
         * The first line becomes the label text. Each later line keeps that text, sets ICON_MORE
         * and grows the HTML tool tip. Example: setStatus("A"), addStatus("B"), addStatus("C")
         * leaves label "A" and tool tip "<html>A<br>B<br>C</html>". After setStatus(null) the text
         * is empty, so the next line becomes the label text again.
         */
        protected void addStatus(String text)
        {
            if (mStatus == null)
            {
                return;
            }

            if (mStatus.getText().length() == 0)
            {
                setStatus(text);
                return;
            }
            if (mStatus.getIcon() == null)
            {
                mStatus.setIcon(ICON_MORE);
                mStatusExt = mStatus.getText();
            }
            mStatusExt += ("<br>" + text);

            // HTML, with line breaks
            mStatus.setToolTipText(String.format("<html>%s</html>", mStatusExt));
        }

        /**
         * A call with only a string binds to the non-varargs overload, so a literal "%" in plain
         * messages is not treated as a format code.
         */
        protected void addStatus(String format, Object ... args)
        {
            addStatus(String.format(format, args));
        }

        protected ListSelectionListener mSourceSelectionListener = new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Events sent while the selection is still changing are skipped; only the final
                // selection is acted on.
                if (e.getValueIsAdjusting())
                {
                    return;
                }
                Net netChild = mLstSourceNets.getSelectedValue();
                if (netChild == null)
                    return;

                // A selected net with no generated name clears the name selection instead of
                // leaving a stale one highlighted.
                String parentName = mSource2TargetNetName.get(netChild);
                if (parentName == null)
                {
                    mLstTargetNames.clearSelection();
                }
                else
                {
                    // The first index of the name is used; the bimap allows each name for at most
                    // one net.
                    int idx = mTargetNames.indexOf(parentName);
                    if (idx != -1)
                    {
                        mLstTargetNames.setSelectedIndex(idx);
                        mLstTargetNames.ensureIndexIsVisible(idx);
                    }
                }
            }
        };

        protected ListSelectionListener mTargetSelectionListener = new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                if (e.getValueIsAdjusting())
                {
                    return;
                }
                String parentName = mLstTargetNames.getSelectedValue();
                if (parentName == null)
                    return;

                // The inverse view maps the chosen name back to the one net it was generated from.
                Net netChild = mSource2TargetNetName.inverse().get(parentName);
                if (netChild == null)
                {
                    assert false : "Unmatched parent name in parent name list.";

                    mLstSourceNets.clearSelection();
                }
                else
                {
                    // The source list is only given NetListModel instances in this class, so the
                    // cast finds the row of the net in the current model.
                    NetListModel nlm = (NetListModel) mLstSourceNets.getModel();
                    int idx = nlm.mNets.indexOf(netChild);
                    if (idx != -1)
                    {
                        mLstSourceNets.setSelectedIndex(idx);
                        mLstSourceNets.ensureIndexIsVisible(idx);
                    }
                }
            }
        };

        /**
         * This runs only from the bulk card, which is reached after "Next" has set mChildDevice. A
         * null filter is sent as the script literal null. A Long result is the number of nets
         * created: 1 gives "1 new net mapped." and 3 gives "3 new nets mapped." Any other result
         * is logged with a stack trace and shown as a warning.
         */
        protected ActionListener mApplyListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                NetFilter childFilter = mLstSourceNets.getNetFilter();
                Object result = Cp.exec("NetCommands.bulkCreateChildNets(curDb(), \"%s\", %s, \"%s\", %d, \"%s\")",
                        mChildDevice.getKeyStr(),
                        (childFilter == null) ? ("null") : (childFilter.getScriptRef()),
                        getSourceRegex(), getSourceRegexFlags(),
                        getTargetRegex());
                long mapped = 0;
                if (result instanceof Long)
                {
                    mapped = (Long) result;
                    String msg = (mapped == 1) ? ("1 new net mapped.") : (String.format("%d new nets mapped.", mapped));
                    ALog.logInfo(msg);
                    setStatus(msg);
                }
                else
                {
                    ALog.logWarn(new Throwable(), "Unexpected result returned from NetMap.bulkCreateParentNets(): %s", "" + result);
                    setStatus("Unexpected result returned from NetMap.bulkCreateParentNets() command.");
                }

                // Both patterns are stored in history whatever the result was.
                mTxtSourceRegex.saveCurrentEntryToHistory();
                mTxtTargetRegex.saveCurrentEntryToHistory();

                repaint();
            }
        };

        protected DefaultListCellRenderer mSourceListCellRenderer = new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus)
            {
                // A null value is passed so the default text is not taken from the value; the
                // net's name is set just after.
                super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);

                Net net = (Net) value;
                setText(net.getName());

                StringBuilder toolTip = new StringBuilder(String.format("<b>%s</b>", net.getName()));

                // Captures are looked up by row index and labelled %0, %1 and so on, because
                // "%%%d" formats to a literal percent sign followed by the number.
                if (mCapturedValues.size() > index)
                {
                    List<String> values = mCapturedValues.get(index);

                    for (int i = 0; i < values.size(); ++i)
                    {
                        if (i == 0)
                            toolTip.append("<br>Captured values:");

                        toolTip.append(String.format("<br>&nbsp;&nbsp;&nbsp;%%%d: '%s'", i, values.get(i)));
                    }
                }
                String targetName = (String) mSource2TargetNetName.get(net);
                if (targetName != null)
                {
                    if (isSelected)
                    {
                        setBackground(COLOR_MATCHED_SELECTED);
                    }
                    else
                    {
                        setBackground(COLOR_MATCHED);
                    }

                    if (toolTip.length() > 0)
                        toolTip.append("<br>");
                    toolTip.append("Will create and map to: " + targetName);
                }

                // One tool tip line is added for each existing mapping of this net. When there are
                // several, the icon comes from the last one.
                for (NetMap nm : NetMap.getChildNets(net))
                {
                    Net childNet = nm.getChildNet();
                    if(!childNet.getName().equals(targetName))
                    {
                        setIcon(ICON_MAPPED);
                        toolTip.append("<br>Currently mapped to: " + childNet.getName());
                    }
                    else
                    {
                        setIcon(ICON_MAPPED_SAME);
                        toolTip.append("<br>Already mapped to: " + childNet.getName());
                    }
                }

                setToolTipText("<html>" + toolTip + "</html>");
                return this;
            }
        };

        /**
         * A non-static inner class, so that changing the filter can rebuild this dialog's source
         * nets. The constructor sets the default filter field directly, so no rebuild runs while
         * mLstSourceNets is still unassigned.
         */
        public class BulkCreateSourceNetList extends NetList
        {
            public BulkCreateSourceNetList()
            {
                mNetFilter = OrbitIO.getApp().getDefaultNetFilter();
            }

            @Override
            public void setNetFilter(NetFilter filter)
            {
                super.setNetFilter(filter);
                updateAllSourceNets();
            }
        }

        /**
         * Before a child device is chosen, names get the default rendering only. Afterwards, a
         * name that already exists in the child template gets the conflict icon, and the inverse
         * bimap lookup gives the source net shown as "Created from".
         */
        protected DefaultListCellRenderer mTargetListCellRenderer = new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if(mChildDevice == null)
                {
                    return this;
                }

                String targetName = (String) value;
                setText(targetName);

                String toolTip = String.format("<b>%s</b>", targetName);

                Net existingNet = mChildDevice.getTemplate().getNet(targetName);
                if (existingNet != null)
                {
                    setIcon(ICON_CONFLICT);
                    toolTip += "<br>Net already exists: " + existingNet.getName();
                }

                Net parentNet = mSource2TargetNetName.inverse().get(targetName);

                if (parentNet != null)
                {
                    if (isSelected)
                    {
                        setBackground(COLOR_MATCHED_SELECTED);
                    }
                    else
                    {
                        setBackground(COLOR_MATCHED);
                    }

                    if (toolTip.length() > 0)
                        toolTip += "<br>";
                    toolTip += "Created from: " + parentNet.getName();
                }
                else
                {
                    assert false : "No matching child net found.";
                }

                setToolTipText("<html>" + toolTip + "</html>");
                return this;
            }
        };
    }
}

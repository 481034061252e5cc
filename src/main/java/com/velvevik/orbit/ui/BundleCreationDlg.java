/*
 * Shows a per-database dialog for choosing fixed and free pins, bundle wire width, clearance,
 * routing layers and options, then starts interactive bundle creation through command-processor
 * calls. The static map keeps one dialog per Db. Static helpers such as getLayers, getSubstrate,
 * resetStatus and setOptimizeFreeEnd reach the current Db's dialog through that map, and fall back
 * to empty or null results when none is open. Option values are read from the settings section
 * when the dialog is built and written back when the window closes. Relation listeners attached in
 * addNotify keep the pin trees current while the dialog is displayable, and removeNotify detaches
 * them.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizationControllerThread;
import com.velvevik.acl.ui.AHtmlPane;
import com.velvevik.acl.ui.ATabbedPane;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.AutoBundleNetUI;
import com.velvevik.orbit.automation.router.BundleRakeUI;
import com.velvevik.orbit.automation.router.InteractiveBundleCreator;
import com.velvevik.orbit.ui.wb_route.LayerSelectorDlg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BundleCreationDlg extends DbDialog {

    protected static final Icon ICON_BUNDLEEDITOR = OrbitIcons.ROUTE_EDIT;

    protected static final String CFG_SECTION_UI = "ConnectionOptimizationUI";
    protected static final String CFG_ITEM_CLOSE_DIALOG = "CloseConnOptAuto";
    protected static final boolean CFG_ITEM_CLOSE_DIALOG_DFLT = false;
    protected static final String CFG_ITEM_WIRE_WIDTH = "BundleWireWidth";
    protected static final String CFG_ITEM_WIRE_WIDTH_DFLT = "20";
    protected static final String CFG_ITEM_WIRE_CLEARANCE = "BundleWireClearance";
    protected static final String CFG_ITEM_WIRE_CLEARANCE_DFLT = "20";
    protected static final String CFG_ITEM_OPT_FREE_END = "BundleOptFreeEnd";
    protected static final boolean CFG_ITEM_OPT_FREE_END_DFLT = true;
    protected static final String CFG_ITEM_SHOW_KEYS = "BundleShowKeys";
    protected static final boolean CFG_ITEM_SHOW_KEYS_DFLT = true;
    protected static final String CFG_ITEM_SAME_NETS = "BundleSameNets";
    protected static final boolean CFG_ITEM_SAME_NETS_DFLT = false;

    /**
     * Button text requested by the last showMeOnTab call. The constructor applies it through
     * updateEnablementForStandardChoice. Closing the window resets it to empty, which stands for
     * the default "Create Bundle" label.
     */
    protected static String mPreferredButtonText = "";
    /**
     * Weak keys let an entry disappear once its Db is no longer strongly reachable elsewhere; the
     * window-closed handler also removes the entry explicitly.
     */
    protected static Map<Db, BundleCreationDlg> dialogMap = new WeakHashMap<>();
    private ATabbedPane mTabs;
    private JButton mCreateBundle;
    private JTextField mRouteWidth;
    private JTextField mRouteClr;
    private JCheckBox mOptimizeFreeEnd;
    private JCheckBox mShowKeys;
    private JCheckBox mSameNets;
    private JCheckBox mCloseDialog;
    private JButton mLayerButton;
    /**
     * Route layers chosen through the layer selector. Static getLayers hands out this live set, so
     * callers that clear it change the dialog's state.
     */
    protected Set<Layer> mLayerList = new HashSet<>();
    protected final AAppView mView;
    protected JPanel bundlePanel;
    protected JPanel mHtmlPanel;
    protected AGeneticOptimizationControllerThread agoct;
    protected final FixedFreePinSelection pinSelectionPanel = new FixedFreePinSelection();
    /**
     * References are kept so that removeNotify detaches exactly the instances addNotify attached.
     */
    protected DbRelationDef.DbRelationListener mFL = null;
    protected DbRelationDef.DbRelationListener mPL = null;
    protected FixedFreePinSelection.SetAAdapter mSetAListener = null;
    /**
     * Substrate resolved the last time the layer button ran; it stays null until then.
     */
    protected Substrate mSubstrate = null;

    /**
     * The button text is stored before the lookup so that a newly built dialog picks it up in its
     * constructor. An existing dialog for the current Db is reused, and resetStatus clears its pin
     * selection, the design selection and its layer set.
     */
    public static BundleCreationDlg showMeOnTab(Window owner, int tab, String buttonText, String bundleKeyStr) {
        mPreferredButtonText = buttonText;
        BundleCreationDlg theDialog = dialogMap.get(OrbitIO.getCurDb());
        if (theDialog == null) {
            theDialog = new BundleCreationDlg(owner, bundleKeyStr);
            dialogMap.put(OrbitIO.getCurDb(), theDialog);
        } else {
            resetStatus();
        }
        return theDialog;
    }

    public static BundleCreationDlg getCurrent() {
        return dialogMap.get(OrbitIO.getCurDb());
    }

    public static void showMe(Frame owner) {
        showMeOnTab(owner, 0, "", null);
    }

    public interface MessageReceiver {
        public void stats(String data);
    }

    /**
     * Receivers of status strings. The constructor clears this list, so registrations made for an
     * earlier dialog do not survive the creation of a new one.
     */
    protected static LinkedList<MessageReceiver> sChannels = new LinkedList<>();

    public static boolean addLoadListener(MessageReceiver l) {
        return sChannels.add(l);
    }

    public static boolean removeLoadListener(MessageReceiver l) {
        return sChannels.remove(l);
    }

    /**
     * Delivered on the calling thread in registration order; the window-closed handler sends
     * "Closed" unless auto close is checked.
     */
    protected static void sendMessage(String data) {
        for (MessageReceiver l : sChannels) {
            l.stats(data);
        }
    }

    /**
     * Refreshes both pin trees whenever the FloorplanPin-owner relation gains or loses a link, so
     * the pin choices follow database edits.
     */
    protected class FloorplanListener extends DbRelationDef.DbRelationAdapter {
        public void related(DbRelationDef.RelationChange change) {
            pinSelectionPanel.refreshTrees();
        }

        public void unrelated(DbRelationDef.RelationChange change) {
            pinSelectionPanel.refreshTrees();
        }
    }

    /**
     * Same tree refresh as FloorplanListener, but driven by changes in the Personality-owner
     * relation.
     */
    protected class PersonalityListener extends DbRelationDef.DbRelationAdapter {
        public void related(DbRelationDef.RelationChange change) {
            pinSelectionPanel.refreshTrees();
        }

        public void unrelated(DbRelationDef.RelationChange change) {
            pinSelectionPanel.refreshTrees();
        }
    }

    /**
     * Listeners are attached when the dialog becomes displayable and detached in removeNotify, so
     * they live exactly as long as the native window.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        mFL = new FloorplanListener();
        DbRelationDef rd = mDb.getRelation("FloorplanPin-owner");
        assert rd != null;
        rd.addRelationListener(mFL, DbRelationDef.RELATION_UPDATED);
        mPL = new PersonalityListener();
        rd = mDb.getRelation("Personality-owner");
        assert rd != null;
        rd.addRelationListener(mPL, DbRelationDef.RELATION_UPDATED);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();

        // The null checks let detachment proceed quietly when the database or a relation is
        // already gone. Both fields are dropped so that a later addNotify installs fresh
        // listeners.
        if (mDb != null) {
            DbRelationDef rd = mDb.getRelation("FloorplanPin-owner");
            if (rd != null) {
                rd.removeRelationListener(mFL, DbRelationDef.RELATION_UPDATED);
            }
            rd = mDb.getRelation("Personality-owner");
            if (rd != null) {
                rd.removeRelationListener(mPL, DbRelationDef.RELATION_UPDATED);
            }
            mFL = null;
            mPL = null;
        }
    }

    /**
     * On database close, looks only at the first layer of the current dialog's set; if that layer
     * belongs to the closing Db, the whole set is cleared. When no dialog is open, getLayers
     * returns a fresh empty set and nothing lasting happens.
     */
    static class MyDbListener extends Db.DbListenerAdapter {
        public void dbClosing(Db db) {
            if (getLayers() != null) {
                Iterator<Layer> layerItr = getLayers().iterator();
                if (layerItr.hasNext()) {
                    Layer l = layerItr.next();
                    if (l.getDb() != null && l.getDb() == db) {
                        getLayers().clear();
                    }
                }
            }
        }
    }

    /**
     * Shared by all dialogs and registered with Db once, on the first construction.
     */
    protected static Db.DbListener mDbListener = null;

    private BundleCreationDlg(Window owner, String bundleKeyStr) {
        super(OrbitIO.getCurDb(), owner);
        setTitle("Bundle Creation");

        // Optional bundle whose wire width and clearance seed the text fields instead of the
        // stored settings; a null or empty key string leaves it null.
        Bundle b = null;
        if (bundleKeyStr != null && !bundleKeyStr.isEmpty()) {
            b = (Bundle) mDb.getByKeyStr(Bundle.class, bundleKeyStr);
        }

        final Settings settings = Settings.getSettings(CFG_SECTION_UI);

        // register a DB listener
        if (mDbListener == null) {
            mDbListener = new MyDbListener();
            Db.addDbListener(mDbListener);
        }

        // Runs after dispose, including the automatic dispose from Create Bundle. It unregisters
        // the dialog, resets the requested button text and saves every option field, so the next
        // dialog starts from these values.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                dialogMap.remove(OrbitIO.getCurDb());
                mPreferredButtonText = "";

                if (mCloseDialog.isSelected() == false) {
                    sendMessage("Closed");
                }
                boolean closeConnOptAuto = mCloseDialog.isSelected();
                settings.putSetting(CFG_ITEM_CLOSE_DIALOG, Boolean.valueOf(closeConnOptAuto));
                settings.putSetting(CFG_ITEM_WIRE_WIDTH, mRouteWidth.getText());
                settings.putSetting(CFG_ITEM_WIRE_CLEARANCE, mRouteClr.getText());
                settings.putSetting(CFG_ITEM_OPT_FREE_END, Boolean.valueOf(mOptimizeFreeEnd.isSelected()));
                settings.putSetting(CFG_ITEM_SHOW_KEYS, Boolean.valueOf(mShowKeys.isSelected()));
                settings.putSetting(CFG_ITEM_SAME_NETS, Boolean.valueOf(mSameNets.isSelected()));
                settings.save();

                pinSelectionPanel.removeSetAListener(mSetAListener);
            }
        });
        // Drops receivers left by any earlier dialog before this one registers itself in the map.
        sChannels.clear();
        dialogMap.put(getDb(), this);

        mView = OrbitIO.getCurView();
        // Starts with nothing selected in the design, done through the command processor.
        Cp.exec("UserCommands.unselectAll()");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        mTabs = new ATabbedPane();

        // The creation panel must be built before updateEnablementForStandardChoice below, because
        // that method uses mCreateBundle, which the panel creates.
        mTabs.addTab("Manual", createCreationPanel(owner, b));
        mTabs.addTab("Auto Bundle", AutoBundleNetUI.createAutoBundlePanel(this));
        mTabs.addTab("Rake Pattern", BundleRakeUI.createBundleRakePanel(this));

        setLayout(new BorderLayout());
        add(mTabs, BorderLayout.CENTER);
        updateEnablementForStandardChoice();
        // The dialog is made visible first and is sized and centered afterwards.
        setVisible(true);
        pack();
        UIUtil.center(this);
        // Its windowClosing clears the active port-pair optimizer of the current Db when the user
        // closes the window.
        addWindowListener(mDialogListener);
    }

    /**
     * Builds the Manual tab: pin selection on top, a Bundle Options group, and right-aligned
     * Create Bundle and Close buttons. The option fields are assigned here, so the window-closed
     * handler and the static helpers depend on this method having run.
     */
    private JPanel createCreationPanel(Window owner, Bundle b) {
        final Db curDb = OrbitIO.getCurDb();
        final Unit unit = Design.getUnit(curDb);
        final Settings settings = Settings.getSettings(CFG_SECTION_UI);
        final JPanel panel = new JPanel();
        final GridBagManager l = new GridBagManager(panel);

        // Pin selection
        l.newline();{
            l.add(this.pinSelectionPanel, GridBagManager.FILLALL);
        }

        // Settings
        l.newline();{
            l.push("Bundle Options", GridBagManager.FILLX);

            mRouteWidth = new JTextField(10);
            // An existing bundle wins over saved settings. Its internal wire width is turned into
            // a user string with the design's unit, while stored settings are already user strings
            // (default "20").
            String routeWidth = (b != null)
                    ? unit.toUserStr(b.getWireWidth())
                    : (String)settings.getSetting(CFG_ITEM_WIRE_WIDTH, CFG_ITEM_WIRE_WIDTH_DFLT);
            mRouteWidth.setText(routeWidth);

            mRouteClr = new JTextField(10);
            String routeClearance = (b != null)
                    ? unit.toUserStr(b.getWireClr())
                    : (String)settings.getSetting(CFG_ITEM_WIRE_CLEARANCE, CFG_ITEM_WIRE_CLEARANCE_DFLT);
            mRouteClr.setText(routeClearance);

            l.add("Wire Width:", mRouteWidth, GridBagManager.LEFT);
            l.newline();
            l.add("Wire Clearance:", mRouteClr, GridBagManager.LEFT);
            l.newline();

            mLayerButton = new JButton("Select Layers...");
            // Needs an active port-pair optimizer and a common device path for the chosen pins. A
            // path that does not end at a substrate is walked up to its substrate. The selector
            // starts from a copy of the current layers and offers route layers only. The set is
            // replaced only when the user confirms.
            mLayerButton.addActionListener((ActionEvent ae) -> {
                PortPairOpt ppo = PortPairOpt.getActive();
                if (ppo == null) {
                    ALog.logWarn("No pin selected. Select fixed and free pins first");
                    return;
                }
                DevicePath dp = FixedFreePinSelection.deriveLeastCommonDevicePath(null, null);
                if (dp != null
                        && (dp.getDeviceTemplate().amIASubstrate() == false)) {
                    dp = dp.pathToSubstrate();
                }
                if (dp == null) {
                    ALog.logWarn("No pin selected. Select fixed and free pins first.");
                    return;
                }
                mSubstrate = dp.getSubstrate();
                HashSet<Layer> preSelected = new HashSet<>(mLayerList);
                LayerSelectorDlg layerDialog = LayerSelectorDlg.showMe(mView, mSubstrate, preSelected, Layer.LayerType.Route);
                if (layerDialog.getUserOked()) {
                    mLayerList.clear();
                    layerDialog.getSelected().stream().forEach(mLayerList::add);
                }
            });
            // Enabled only while the fixed side has at least one pin; mSetAListener below keeps
            // this in step with later changes.
            mLayerButton.setEnabled(pinSelectionPanel.getACount() > 0);
            UIUtil.makeSmallButton(mLayerButton);
            l.add("Layers:", mLayerButton, GridBagManager.LEFT.insetVert(0));

            l.addFillX();
            l.newline();

            mOptimizeFreeEnd = new JCheckBox("Optimize Free End");
            l.add(mOptimizeFreeEnd, GridBagManager.LEFT.width(2).insetVert(0));
            l.newline();
            boolean optFreeEnd = (boolean)settings.getSetting(CFG_ITEM_OPT_FREE_END, CFG_ITEM_OPT_FREE_END_DFLT);
            mOptimizeFreeEnd.setSelected(optFreeEnd);

            mCloseDialog = new JCheckBox("Close Dialog Box Automatically");
            l.add(mCloseDialog, GridBagManager.LEFT.width(2).insetVert(0));
            l.newline();
            boolean closeOnOpt = (boolean)settings.getSetting(CFG_ITEM_CLOSE_DIALOG, CFG_ITEM_CLOSE_DIALOG_DFLT);
            mCloseDialog.setSelected(closeOnOpt);

            mSameNets = new JCheckBox("Allow identical nets from Fixed side");
            l.add(mSameNets, GridBagManager.LEFT.width(2).insetVert(0));
            boolean optSameNets = (boolean)settings.getSetting(CFG_ITEM_SAME_NETS, CFG_ITEM_SAME_NETS_DFLT);
            mSameNets.setSelected(optSameNets);
            // Checking the box turns off one-pin-one-net on the pin panel, so a net may repeat on
            // the fixed side, and the port-pair options are rebuilt at once.
            mSameNets.addActionListener((ActionEvent ae) -> {
                pinSelectionPanel.setOnePinOneNet(!mSameNets.isSelected());
                pinSelectionPanel.updatePPOptions();
            });
            l.newline();

            mShowKeys = new JCheckBox("Show Key Shortcuts");
            boolean showKeys = (boolean)settings.getSetting(CFG_ITEM_SHOW_KEYS, CFG_ITEM_SHOW_KEYS_DFLT);
            mShowKeys.setSelected(showKeys);
            // Shows or hides the shortcut table and grows or shrinks the dialog by the table's
            // preferred height before pack. With the 200-pixel height set below, a 500-high dialog
            // becomes 700 when shown and returns to 500 when hidden.
            mShowKeys.addActionListener((ActionEvent ae) -> {
                mHtmlPanel.setVisible(mShowKeys.isSelected());
                Dimension dim = getSize();
                Dimension htmlDim = mHtmlPanel.getPreferredSize();
                dim.height += (mShowKeys.isSelected()) ? htmlDim.height : -htmlDim.height;
                setSize(dim);
                pack();
            });
            mSetAListener = new FixedFreePinSelection.SetAAdapter() {
                @Override
                public void setAChanged(int count) {
                    mLayerButton.setEnabled(count > 0);
                }
            };
            pinSelectionPanel.addSetAListener(mSetAListener);
            // Applies the saved same-nets choice to the pin panel at build time, because the
            // action listener above fires only on later clicks.
            pinSelectionPanel.setOnePinOneNet(!mSameNets.isSelected());
            l.add(mShowKeys, GridBagManager.LEFT.width(2).insetVert(0));
            l.newline();

            mHtmlPanel = new JPanel();
            mHtmlPanel.setVisible(mShowKeys.isSelected());
            // Fixed preferred size; the show-keys toggle adds this height to the dialog or
            // subtracts it.
            mHtmlPanel.setPreferredSize(new Dimension(327, 200));
            AHtmlPane htmlNotes = new AHtmlPane();
            htmlNotes.setEditable(false);
            htmlNotes.setOpaque(false);
            // Only activated links (clicks) open the browser; hover enter and exit events are
            // ignored.
            htmlNotes.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                        return;
                    }
                    URL url = e.getURL();
                    ABrowserControl.displayURL(url);
                }
            });
            populateHTMLNotes(htmlNotes);
            mHtmlPanel.add(new JScrollPane(htmlNotes), GridBagManager.FILLALL_REMAINX);
            l.add(mHtmlPanel, GridBagManager.FILLALL_REMAINX);

            l.newline();
            l.popNl();
        }

        l.push(GridBagManager.RIGHT_REMAINX); {
            // make Create Bundle button
            mCreateBundle = new JButton("Create Bundle");
            mCreateBundle.setIcon(ICON_BUNDLEEDITOR);
            // Saves the auto-close choice first, then stops with a warning if no optimizer is
            // active. Otherwise it rebinds the command-processor variable _ibr to a fresh
            // interactive bundle creator. It passes width and clearance in internal units with a
            // 45-degree route angle, then the free-end flag, then the last floorplan interface's
            // color, name and key as hints when one is known. Finally it starts the creator in
            // Create mode.
            mCreateBundle.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {

                    boolean closeConnOptAuto = mCloseDialog.isSelected();
                    settings.putSetting(CFG_ITEM_CLOSE_DIALOG, Boolean.valueOf(closeConnOptAuto));
                    settings.save();

                    PortPairOpt ppo = PortPairOpt.getActive();
                    if (ppo == null) {
                        ALog.logWarn("Nothing selected");
                        return;
                    }

                    Unit unit = Design.getUnit(OrbitIO.getCurDb());

                    Cp.exec("unset(\"_ibr\")");

                    Cp.exec("_ibr=com.velvevik.orbit.automation.router.InteractiveBundleCreator.show()");

                    long w = unit.fromUserString(mRouteWidth.getText());
                    long c = unit.fromUserString(mRouteClr.getText());
                    Cp.exec("_ibr.setConstraints(%dL, %dL, \"%s\")", w, c, Constraint.RouteAngle.FortyFive.toString());
                    Cp.exec("_ibr.setOptimizeFreeEndFlag(%b)", mOptimizeFreeEnd.isSelected());

                    Floorplan floorplan = pinSelectionPanel.getLastFloorPlan();
                    if (floorplan != null) {
                        Cp.exec("_ibr.setColorHint(\"%s\")", AUtil.colorToString(floorplan.getMyInterface().getColor()));
                        Cp.exec("_ibr.setNameHint(\"%s\")", floorplan.getMyInterface().getName());
                        Cp.exec("_ibr.setInterfaceHint (\"%s\")", floorplan.getMyInterface().getKeyStr());
                    }

                    // Disposing before start fires the window-closed handler, which saves all
                    // options and, because auto close is checked, sends no "Closed" message.
                    if (mCloseDialog.isSelected()) {
                        dispose();
                    }

                    InteractiveBundleCreator.UseMode um=InteractiveBundleCreator.UseMode.Create;
                    String mode=um.toString();
                    Cp.exec("_ibr.start(null, \"%s\")", mode);

                }
            });
            l.add(mCreateBundle, GridBagManager.RIGHT);

            JButton close = new JButton("Close");
            l.add(close, GridBagManager.RIGHT);

            UIUtil.enableEscCloseDefaultMinSize(this, close, mCreateBundle);
        }

        return panel;
    }

    /**
     * Fixed reference table for the single-letter keys of the interactive creator, rendered as
     * HTML with alternate rows shaded through the odd class.
     */
    protected void populateHTMLNotes(AHtmlPane pane) {
        String text = "<style type='text/css'>\n"
                + "table {border-collapse:collapse}\n"
                + "th {text-align:left;font-weight:bold}\n"
                + "td {text-align:left;} \n"
                + ".key {font-weight:bold;width:1%;white-space:wrap;margin-right:6px}\n"
                + ".odd {background-color:white}\n"
                + "</style>\n"
                + "<table width='100%' cellspacing='0' cellpadding='2'>\n"
                + "<tr><th class='key'>Key</th><th>Definition</th></tr>\n"
                + "<tr class='odd'><td class='key'>t</td><td>Zoom around the free (to) end</td></tr>\n"
                + "<tr><td class='key'>f</td><td>Zoom around the fixed (from) end</td></tr>\n"
                + "<tr class='odd'><td class='key'>a</td><td>Zoom around both ends</td></tr>\n"
                + "<tr><td class='key'>s</td><td>Cycle through 8 options of bundle shapes</td></tr>\n"
                + "<tr class='odd'><td class='key'>e</td><td>End and commit the bundle</td></tr>\n"
                + "<tr><td class='key'>l</td><td>Lock/Unlock the current selection of pins</td></tr>\n"
                + "<tr class='odd'><td class='key'>o</td><td>Cycle through various diff pair alignment options</td></tr>\n"
                + "</table>\n"
                + "</body>";
        pane.setText(text);
    }

    /**
     * Uses the text stored by showMeOnTab, or "Create Bundle" when that text is empty. Callers
     * must run it after createCreationPanel has created the button.
     */
    protected void updateEnablementForStandardChoice() {
        if (mPreferredButtonText.isEmpty()) {
            mCreateBundle.setText("Create Bundle");
        } else {
            mCreateBundle.setText(mPreferredButtonText);
        }
        mCreateBundle.setIcon(ICON_BUNDLEEDITOR);
    }

    /**
     * windowClosing fires for a close request from the window system, not for dispose(), so the
     * auto-close path in Create Bundle keeps the active optimizer.
     */
    protected WindowListener mDialogListener = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
            super.windowClosing(e);
            PortPairOpt.clearActive(OrbitIO.getCurDb());
        }
    };

    /**
     * Logs a warning when no optimizer is active but still goes on. The design selection, the
     * current dialog's tree selections and counts, and the layer set are cleared in every case.
     */
    public static void resetStatus() {
        {
            PortPairOpt ppo = PortPairOpt.getActive();
            if (ppo == null) {
                ALog.logWarn("Nothing selected");
            } else {
                ppo.setAPorts(new ArrayList<>());
                ppo.setBPorts(new ArrayList<>());
            }
        }
        Design design = OrbitIO.getCurDesign();
        Selection selection = design.getCurSelection();
        selection.clear();
        BundleCreationDlg theDialog = getCurrent();
        if (theDialog != null) {
            theDialog.pinSelectionPanel.mSubstrateTreeA.clearSelection();
            theDialog.pinSelectionPanel.mSubstrateTreeB.clearSelection();

            theDialog.pinSelectionPanel.updateACount();
            theDialog.pinSelectionPanel.updateBCount();
        }
        getLayers().clear();
    }

    /**
     * Returns the current dialog's live set, or a new empty set when none is open, in which case
     * clearing or filling the result has no lasting effect.
     */
    public static Set<Layer> getLayers() {
        BundleCreationDlg theDialog = getCurrent();
        if (theDialog == null) {
            return new HashSet<>();
        }
        return theDialog.mLayerList;
    }

    /**
     * Null until the layer button has resolved a substrate, or when no dialog is open for the
     * current Db.
     */
    public static Substrate getSubstrate() {
        BundleCreationDlg dlg = getCurrent();
        if (dlg == null) {
            return null;
        }
        return dlg.mSubstrate;
    }

    /**
     * The null check covers calls made before createCreationPanel has built the layer button.
     */
    public void updateCounts() {
        pinSelectionPanel.updateCounts();
        if (mLayerButton != null) {
            mLayerButton.setEnabled(pinSelectionPanel.getACount() > 0);
        }
    }

    /**
     * Looks up the dialog by the given Db rather than the current one, and does nothing when that
     * Db has no dialog.
     */
    public static void setOptimizeFreeEnd(Db db, boolean b) {
        BundleCreationDlg dlg = dialogMap.get(db);
        if (dlg != null) {
            dlg.mOptimizeFreeEnd.setSelected(b);
        }
    }

}

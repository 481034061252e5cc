/*
 * Builds a non-modal tabbed dialog that lays out bump patterns on a die substrate and routes
 * traces to them. One tab creates or rebuilds a bump matrix, two tabs schedule and route package
 * escape traces and RDL traces, and one edits the substrate's bump grid. A single static instance
 * owns the dialog. The protected getters read the die, device path, pattern name, layer and
 * personality from the bump creation tab, so every other tab acts on the die selected there.
 * Actions become command texts passed to Cp.exec. The texts starting with "bf." name a variable
 * that only the texts sent by createAction and setEnvironment declare.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.APatternColor;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.PersonalityListRenderer;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.BumpFactoryData;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Every instance method reaches the dialog through the static theBumpPadFeasibilityUI rather than
 * this, so all getters and show calls act on the shared instance's dialog even when called on
 * another instance.
 */
public class BumpPadFeasibilityUI {
    /**
     * Null until newOne or show() runs. newOne replaces it on every call, while show() keeps an
     * existing instance and so reuses that instance's dialog and its field values.
     */
    static BumpPadFeasibilityUI theBumpPadFeasibilityUI;
    /**
     * Created on the first show and then kept, because the dialog hides on close; the tab contents
     * survive between openings.
     */
    BumpPadFeasibilityDlg mDlg = null;

    protected String mDesignName;
    /**
     * Written by the dialog's database listener: set to the database when one loads and reset to
     * null when it closes.
     */
    protected Db mMyDb;
    protected DeviceTemplate mDieTemplate;
    protected Layer mLayer;
    protected String mGroupName;

    /**
     * The body is empty, but the declared license exception still makes callers handle it; show()
     * catches it and returns without opening anything.
     */
    public BumpPadFeasibilityUI() throws LSession.NoLicenseException {
    }

    /**
     * Always builds a fresh instance, so a dialog held by a previous instance is no longer
     * reachable from the static field. The new dialog gets no owner window.
     */
    public static void newOne() throws LSession.NoLicenseException {
        theBumpPadFeasibilityUI = new BumpPadFeasibilityUI();
        theBumpPadFeasibilityUI.show(null);
        theBumpPadFeasibilityUI.enableTabs();
    }

    /**
     * Creates the shared instance only when none exists, then shows it owned by the application's
     * main window. A license failure ends the call silently, with no dialog shown.
     */
    public static void show() {
        if (theBumpPadFeasibilityUI == null)
            try {
                theBumpPadFeasibilityUI = new BumpPadFeasibilityUI();
            } catch (LSession.NoLicenseException e) {
                return;
            }
        theBumpPadFeasibilityUI.show(OrbitIO.getMainWindow());
        theBumpPadFeasibilityUI.enableTabs();
    }

    /**
     * The owner is only used when the dialog is first created; later calls just make the existing
     * dialog visible again. Because the dialog is non-modal, setVisible returns at once.
     */
    public void show(Window owner) {
        if (theBumpPadFeasibilityUI.mDlg == null) {
            theBumpPadFeasibilityUI.mDlg = new BumpPadFeasibilityDlg(owner);
            theBumpPadFeasibilityUI.mDlg.setTitle("Bump Feasability");
        }
        theBumpPadFeasibilityUI.mDlg.setVisible(true);
    }

    /**
     * Empty hook, called after each static show and whenever the dialog's database listener sees a
     * load or close.
     */
    protected void enableTabs() {
    }

    /**
     * This getter and the four after it return null until the dialog exists. After that, each
     * reads the current selection of the bump creation tab, which is the single place where the
     * die is chosen.
     */
    protected DeviceTemplate getDieTemplate() {
        if (theBumpPadFeasibilityUI.mDlg == null)
            return null;
        else
            return theBumpPadFeasibilityUI.mDlg.bumpCreationPanel.getDeviceTemplate();
    }

    /**
     * Delegates to the creation tab, which builds the path from one instance of the selected die
     * template.
     */
    protected DevicePath getDevicePath() {
        if (theBumpPadFeasibilityUI.mDlg == null)
            return null;
        else
            return theBumpPadFeasibilityUI.mDlg.bumpCreationPanel.getDevicePath();
    }

    /**
     * The pattern name text field. createAction also uses it to find and replace an existing child
     * device with the same name.
     */
    protected String getGroupName() {
        if (theBumpPadFeasibilityUI.mDlg == null)
            return null;
        else
            return theBumpPadFeasibilityUI.mDlg.bumpCreationPanel.getGroupName();
    }

    /**
     * The layer selected in the creation tab's layer box. That box is emptied when no die is
     * selected.
     */
    protected Layer getLayer() {
        if (theBumpPadFeasibilityUI.mDlg == null)
            return null;
        else
            return theBumpPadFeasibilityUI.mDlg.bumpCreationPanel.getLayer();
    }

    /**
     * May legitimately be null, because the personality list always starts with a null entry that
     * stands for no personality.
     */
    protected Personality getPersonality() {
        if (theBumpPadFeasibilityUI.mDlg == null)
            return null;
        else
            return theBumpPadFeasibilityUI.mDlg.bumpCreationPanel.getPersonality();
    }

    /**
     * This tab allows the user to set the grid for the die
     * substrate.
     * 
     */
    protected class GridPanel extends JPanel {
        /**
         * Grid spacing and offset fields in user units. saveGrid strips commas before parsing, so
         * formatted text such as "1,250" reads as 1250.
         */
        protected JTextField mGridDx;
        protected JTextField mGridDy;
        protected JTextField mGridOx;
        protected JTextField mGridOy;
        /**
         * Parsed as an integer without comma stripping, and updateGrids never rewrites it, so it
         * keeps whatever was last typed.
         */
        protected JTextField mMajorGrid;

        /**
         * The default of 10 in each field lasts only until the panel is first shown. At that point
         * updateGrids overwrites the four spacing fields from the die's stored grid, if it has
         * one.
         */
        protected GridPanel() {
            final GridBagManager l = new GridBagManager(this);
            l.pushFillX("Bump Grid for Die Substrate");

            l.add(new JLabel("X Space:"), GridBagManager.LEFT);
            mGridDx = new JTextField("10", 4);
            l.add(mGridDx, GridBagManager.LEFT);

            l.add(new JLabel("Y Space:"), GridBagManager.LEFT);
            mGridDy = new JTextField("10", 4);
            l.add(mGridDy, GridBagManager.LEFT);

            l.newline();
            l.add(new JLabel("X Offset:"), GridBagManager.LEFT);
            mGridOx = new JTextField("10", 4);
            l.add(mGridOx, GridBagManager.LEFT);

            l.add(new JLabel("Y Offset:"), GridBagManager.LEFT);
            mGridOy = new JTextField("10", 4);
            l.add(mGridOy, GridBagManager.LEFT);

            l.newline();
            l.add(new JLabel("Major Grid "), GridBagManager.LEFT);
            mMajorGrid = new JTextField("10", 4);
            l.add(mMajorGrid, GridBagManager.LEFT);

            l.newline();

            l.pushFillXRemainX();
            l.addFillX();
            final JButton saveGrid = new JButton("Save Grid");
            l.add(saveGrid, GridBagManager.RIGHT_REMAINX);
            saveGrid.addActionListener(new saveGridButtonAction());
            l.pop();

            l.pop();
            l.newline();
            // A tabbed pane fires componentShown each time this tab becomes the visible one, so
            // switching to it reloads the grid of the die currently chosen on the creation tab.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(final ComponentEvent e) {
                    updateGrids();
                }
            });

        }


        class saveGridButtonAction implements ActionListener {
            @Override
            public void actionPerformed(final ActionEvent e) {
                saveGrid();
            }

        }


        /**
         * Builds a NamedGrid.create command text with the die's device path, the fixed name "Pin
         * Grid" and the four spacings formatted with %f, so "1,250" is sent as 1250.000000.
         * Non-numeric or empty text throws NumberFormatException while the argument array is
         * built, before Cp.exec is reached. Saving under "Pin Grid" matches the name updateGrids
         * looks for first.
         */
        protected void saveGrid() {
            Cp.exec("NamedGrid.create (\"%s\", \"%s\", %f, %f, %f, %f, %d)", new Object[] {
                    getDevicePath(),
                    "Pin Grid",
                    Double.parseDouble(mGridDx.getText().replace(",", "")),
                    Double.parseDouble(mGridDy.getText().replace(",", "")),
                    Double.parseDouble(mGridOx.getText().replace(",", "")),
                    Double.parseDouble(mGridOy.getText().replace(",", "")),
                    Integer.parseInt(mMajorGrid.getText())
            });
        }


        /**
         * Returns before touching any field when no die is selected. Otherwise each grid value is
         * converted from database units to user units and formatted through the design's Unit.
         */
        protected void updateGrids() {
            final DeviceTemplate dt = getDieTemplate();
            if (dt == null)
                return;
            final Db db = OrbitIO.getCurDb();
            final Unit unit = Design.getUnit(db);

            final Substrate s = dt.getSubstrate();

            // prefer the pin grid, fall back to the manufacturing grid
            NamedGrid ng = NamedGrid.get(s, "Pin Grid");
            // When the substrate has neither the pin grid nor the manufacturing grid, the fields
            // keep their previous text.
            if (ng == null)
                ng = NamedGrid.get(s, "Manufacturing Grid");
            if (ng != null) {
                String f = unit.formatUser(unit.toUser(ng.getGrid().getDeltaX()));
                mGridDx.setText(f);
                f = unit.formatUser(unit.toUser(ng.getGrid().getDeltaY()));
                mGridDy.setText(f);
                f = unit.formatUser(unit.toUser(ng.getGrid().getOrignX()));
                mGridOx.setText(f);
                f = unit.formatUser(unit.toUser(ng.getGrid().getOrignY()));
                mGridOy.setText(f);
            }
        }

    }

    /**
     * This tab allows the user to schedule and route RDL traces
     * from the die IO pads to the bumps.
     * 
     */
    public class RDLRoute extends JPanel {

        /**
         * The first width and clearance column is what routeAction sends to the routing command;
         * the second column sits beside it in the layout.
         */
        JTextField mTraceWidth1;
        JTextField mTraceClr1;

        JTextField mTraceWidth2;
        JTextField mTraceClr2;

        /**
         * The radio pair chooses between routing every IO pad and a personality filter;
         * mPopupListener holds the personalities picked for that filter.
         */
        JRadioButton mAllIOPads;
        JRadioButton mByPersonality;
        JButton mPersonalities;
        SelectPersonalityPopupListener mPopupListener;

        /**
         * The Standard and Alternate buttons each own a separate popup listener with its own
         * selection list, independent of the connection strategy selection.
         */
        JButton mStdButton;
        SelectPersonalityPopupListener mStdListener;
        JButton mAltButton;
        SelectPersonalityPopupListener mAltListener;

        JComboBox<Layer> mLayers;

        public RDLRoute() {
            final GridBagManager l = new GridBagManager(this);
            l.pushFillX("Layer Constraints");

            l.advance();
            mStdButton = new JButton("Standard");
            mStdListener = new SelectPersonalityPopupListener(mStdButton);
            mStdButton.addActionListener(mStdListener);
            l.add(mStdButton);

            mAltButton = new JButton("Alternate");
            mAltListener = new SelectPersonalityPopupListener(mAltButton);
            mAltButton.addActionListener(mAltListener);
            l.add(mAltButton);
            l.newline();

            final JLabel lb = new JLabel("Trace Width:");
            l.add(lb, GridBagManager.LEFT);
            mTraceWidth1 = new JTextField("", 5);
            l.add(mTraceWidth1, GridBagManager.LEFT);
            mTraceWidth2 = new JTextField("", 5);
            l.add(mTraceWidth2, GridBagManager.LEFT);
            l.newline();

            final JLabel lc = new JLabel("Trace Clear:");
            l.add(lc, GridBagManager.LEFT);
            mTraceClr1 = new JTextField("", 5);
            l.add(mTraceClr1, GridBagManager.LEFT);
            mTraceClr2 = new JTextField("", 5);
            l.add(mTraceClr2, GridBagManager.LEFT);
            l.pop(); // layer Constrains
            l.newline();

            l.pushFillX("Connection Strategy");
            mAllIOPads = new JRadioButton("Connect All IO Pads");
            l.add(mAllIOPads);
            l.newline();
            mByPersonality = new JRadioButton("Only IO Pads of Selected Personality");
            l.add(mByPersonality);
            mPersonalities = new JButton("Select Personalities");
            mPopupListener = new SelectPersonalityPopupListener(mPersonalities);
            mPersonalities.addActionListener(mPopupListener);
            l.newline();
            l.add(mPersonalities);

            // The starting state matches the rule enableControls keeps afterwards: with all pads
            // selected, the personality button is disabled.
            mAllIOPads.setSelected(true);
            mPersonalities.setEnabled(false);

            UIUtil.groupButtons(new AbstractButton[] { mAllIOPads, mByPersonality });
            mAllIOPads.addActionListener(new SomethingChanged());
            mByPersonality.addActionListener(new SomethingChanged());
            l.pop();

            l.newline();
            l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
            final JButton schedule = new JButton("Just Schedule");
            schedule.addActionListener(scheduleAction);
            l.add(schedule);
            final JButton route = new JButton("Route");
            route.addActionListener(routeAction);
            l.add(route);
            l.pop();

            // Runs on every tab switch to this panel, refreshing the substrate of all three
            // personality popups and the button enable state.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(final ComponentEvent e) {
                    enableControls();
                }
            });

        } // the constructor

        /**
         * Tells the bump factory object whether to restrict routing to
         * personalities and passes it the selected ones.
         */
        protected void setActiveRoutePersonalities() {
            // %b renders the flag as true or false, and it is true when the personality filter is
            // chosen. The list is cleared and then rebuilt from the current selection, so
            // selecting A and B and then unticking A sends a clear followed by a single add for B.
            // Personalities are identified here by getKeyStr.
            Cp.exec("bf.usePersonalities (%b)", new Object[] { !mAllIOPads.isSelected() });
            Cp.exec("bf.clrActivePersonalities()", new Object[] {});
            for (final Personality p: mPopupListener.getSelectedPersonality())
                Cp.exec("bf.addActivePersonality(\"%s\")", new Object[] { p.getKeyStr() });
        }

        /**
         * Sends the personality settings before the schedule command, so scheduling uses the
         * filter as it currently stands; no trace width or clearance is sent.
         */
        protected ActionListener scheduleAction = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setActiveRoutePersonalities();
                Cp.exec("bf.scheduleFromDieIOtoBump()", new Object[] {});
            }
        };

        /**
         * Sends the first column's width and clearance text unchecked inside quotes, so an empty
         * field goes as an empty string. The layer comes from the creation tab's selection, not
         * from this panel.
         */
        protected ActionListener routeAction = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setActiveRoutePersonalities();
                Cp.exec("bf.rdlRoute (\"%s\", \"%s\", \"%s\")", new Object[] {
                        mTraceWidth1.getText(),
                        mTraceClr1.getText(),
                        getLayer().getName()
                });
            }
        };

        /**
         * Hands the selected die's substrate to all three popup listeners, so their menus list
         * personalities from that die, then enables the personality button only when the filter
         * option is chosen.
         */
        protected void enableControls() {

            final Substrate s = getDieTemplate().getSubstrate();
            mPopupListener.setSubstrate(s);
            mStdListener.setSubstrate(s);
            mAltListener.setSubstrate(s);

            if (mAllIOPads.isSelected()) {
                mPersonalities.setEnabled(false);
            } else {
                mPersonalities.setEnabled(true);
            }
        }

        /**
         * One instance is attached to each radio button, so clicking either one re-evaluates the
         * enable state.
         */
        public class SomethingChanged implements ActionListener {
            @Override
            public void actionPerformed(final ActionEvent e) {
                enableControls();
            }
        }
    } // the RDL routes

    /**
     * This tab allows the user to schedule and route escape traces
     * from the bumps to vias or surface-mount pads.
     * 
     */
    public class PackageEscapeRoute extends JPanel {

        /**
         * Three columns stand for up to three layers; the shown schedule and route actions read
         * only the layer 1 width, clearance and via size.
         */
        JTextField mTraceWidth1;
        JTextField mTraceClr1;
        JTextField mBumpViaSize1;

        JTextField mTraceWidth2;
        JTextField mTraceClr2;
        JTextField mBumpViaSize2;

        JTextField mTraceWidth3;
        JTextField mTraceClr3;
        JTextField mBumpViaSize3;

        // The distances between vias:
        JTextField mMinBumpDist1;
        JTextField mMinBumpDist2;
        JTextField mMinBumpDist3;
        JTextField mMaxBumpDist1;
        JTextField mMaxBumpDist2;
        JTextField mMaxBumpDist3;

        JTextField mMaxBumpPushDistance;

        JRadioButton mAllBumps;
        JRadioButton mByPersonality;
        JButton mPersonalities;
        protected SelectPersonalityPopupListener mPopupListener;

        public PackageEscapeRoute() {
            final GridBagManager l = new GridBagManager(this);
            l.pushNoFill("Layer Constraints");

            l.advance();
            final JLabel h1 = new JLabel("Layer 1");
            l.add(h1, GridBagManager.CENTER);
            // The layer 2 and 3 headers are radio buttons that start disabled, while layer 1 is a
            // plain label.
            final JRadioButton h2 = new JRadioButton("Layer 2");
            l.add(h2, GridBagManager.CENTER);
            final JRadioButton h3 = new JRadioButton("Layer 3");
            l.add(h3, GridBagManager.CENTER);
            h2.setEnabled(false);
            h3.setEnabled(false);
            l.newline();

            final JLabel la = new JLabel("Trace Width:");
            l.add(la, GridBagManager.LEFT_REMAINX);
            mTraceWidth1 = new JTextField("", 5);
            l.add(mTraceWidth1, GridBagManager.LEFT);
            mTraceWidth2 = new JTextField("", 5);
            l.add(mTraceWidth2, GridBagManager.LEFT);
            mTraceWidth3 = new JTextField("", 5);
            l.add(mTraceWidth3, GridBagManager.LEFT);
            l.newline();

            final JLabel lb = new JLabel("Trace Clear:");
            l.add(lb, GridBagManager.LEFT);
            mTraceClr1 = new JTextField("", 5);
            l.add(mTraceClr1, GridBagManager.LEFT);
            mTraceClr2 = new JTextField("", 5);
            l.add(mTraceClr2, GridBagManager.LEFT);
            mTraceClr3 = new JTextField("", 5);
            l.add(mTraceClr3, GridBagManager.LEFT);
            l.newline();

            final JLabel lc = new JLabel("Bump Via Diameter:");
            l.add(lc, GridBagManager.LEFT);
            mBumpViaSize1 = new JTextField("", 5);
            l.add(mBumpViaSize1, GridBagManager.LEFT);
            mBumpViaSize2 = new JTextField("", 5);
            l.add(mBumpViaSize2, GridBagManager.LEFT);
            mBumpViaSize3 = new JTextField("", 5);
            l.add(mBumpViaSize3, GridBagManager.LEFT);
            l.newline();

            final JLabel ld = new JLabel("Min Bump Via Distance:");
            l.add(ld, GridBagManager.LEFT);
            mMinBumpDist1 = new JTextField("", 5);
            l.add(mMinBumpDist1, GridBagManager.LEFT);
            mMinBumpDist2 = new JTextField("", 5);
            l.add(mMinBumpDist2, GridBagManager.LEFT);
            mMinBumpDist3 = new JTextField("", 5);
            l.add(mMinBumpDist3, GridBagManager.LEFT);
            l.newline();

            final JLabel le = new JLabel("Max Bump Via Distance:");
            l.add(le, GridBagManager.LEFT);
            mMaxBumpDist1 = new JTextField("", 5);
            l.add(mMaxBumpDist1, GridBagManager.LEFT);
            mMaxBumpDist2 = new JTextField("", 5);
            l.add(mMaxBumpDist2, GridBagManager.LEFT);
            mMaxBumpDist3 = new JTextField("", 5);
            l.add(mMaxBumpDist3, GridBagManager.LEFT);

            l.pop(); // layer Constrains
            l.newline();

            l.pushNoFill();
            l.pushRemainX("Connection Strategy");

            mAllBumps = new JRadioButton("Connect All Bumps");
            l.add(mAllBumps);
            l.newline();
            mByPersonality = new JRadioButton("Only Bumps of Selected Personality");
            l.add(mByPersonality);
            mPersonalities = new JButton("Select Personalities");
            mPopupListener = new SelectPersonalityPopupListener(mPersonalities);
            mPersonalities.addActionListener(mPopupListener);
            l.newline();
            l.add(mPersonalities);

            mAllBumps.setSelected(true);
            mPersonalities.setEnabled(false);

            UIUtil.groupButtons(new AbstractButton[] { mAllBumps, mByPersonality });
            mAllBumps.addActionListener(new SomethingChanged());
            mByPersonality.addActionListener(new SomethingChanged());
            l.pop();

            l.newline();
            l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
            final JButton schedule = new JButton("Just Schedule");
            schedule.addActionListener(scheduleAction);
            l.add(schedule);
            final JButton route = new JButton("Route");
            route.addActionListener(routeAction);
            final JButton removePackage = new JButton("Remove Test Package");
            removePackage.addActionListener(removeAction);
            l.add(route);
            l.add(removePackage);

            l.pop();

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(final ComponentEvent e) {
                    enableControls();
                }
            });

        } // the constructor

        class SomethingChanged implements ActionListener {
            @Override
            public void actionPerformed(final ActionEvent e) {
                enableControls();

            }
        }


        protected void enableControls() {
            mPopupListener.setSubstrate(getDieTemplate().getSubstrate());
            if (mAllBumps.isSelected()) {
                mPersonalities.setEnabled(false);
            } else {
                mPersonalities.setEnabled(true);
            }
        }

        /**
         * Declares bf as a new BumpFactory in command text, then gives it the die's device path
         * and the pattern name from the creation tab. Only scheduleAction calls this; the route
         * and remove actions send no declaration of bf and name whichever bf was declared before.
         */
        protected void setEnvironment() {
            Cp.exec("com.velvevik.orbit.automation.BumpFactory bf = new com.velvevik.orbit.automation.BumpFactory();", new Object[] {});
            Cp.exec("bf.setParentDevicePathString(\"%s\");", new Object[] { getDevicePath().toString() });
            Cp.exec("bf.setBumpGroupTemplateName(\"%s\")", new Object[] { getGroupName() });
        }

        /**
         * Pass the personality selection to the bump factory object
         */
        protected void setActiveRoutePersonalities() {
            // Same clear-then-add sequence as the RDL tab: the flag is true when only bumps of the
            // selected personalities are wanted, and each personality is passed by getKeyStr.
            Cp.exec("bf.usePersonalities(%b)", new Object[] { !mAllBumps.isSelected() });
            Cp.exec("bf.clrActivePersonalities()", new Object[] {});
            for (final Personality p: mPopupListener.getSelectedPersonality())
                Cp.exec("bf.addActivePersonality(\"%s\")", new Object[] { p.getKeyStr() });
        }

        /**
         * Order matters: setEnvironment declares bf, the personality settings follow, and the
         * escape command is sent last with a final true argument. The view is then zoomed to fit
         * so the scheduled result is visible.
         */
        protected ActionListener scheduleAction = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setEnvironment();
                setActiveRoutePersonalities();
                // defaults for trace width, clearance and bump via size
                if (mTraceWidth1.getText().isEmpty())
                    Cp.exec("bf.escapeRouteBumps (\"%s\", \"%s\", \"%s\", true)", new Object[] { 30, 30, 180 });
                else
                    Cp.exec("bf.escapeRouteBumps (\"%s\", \"%s\", \"%s\", true)", new Object[] { mTraceWidth1.getText(), mTraceClr1.getText(),
                            mBumpViaSize1.getText() });
                OrbitIO.getApp().zoomFitCurrentView();
            }
        };

        /**
         * Differs from scheduling by the final false argument and by applying no defaults, so
         * empty fields are sent as empty strings. It neither recreates nor reconfigures bf.
         */
        protected ActionListener routeAction = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setActiveRoutePersonalities();
                Cp.exec("bf.escapeRouteBumps (\"%s\", \"%s\", \"%s\", false)", new Object[] { mTraceWidth1.getText(), mTraceClr1.getText(),
                        mBumpViaSize1.getText() });
                OrbitIO.getApp().zoomFitCurrentView();
            }
        };

        /**
         * Sends the personality settings before the remove command, then refreshes the current
         * view so the removed package disappears.
         */
        protected ActionListener removeAction = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setActiveRoutePersonalities();
                Cp.exec("bf.removeTermPackage();", new Object[] {});
                OrbitIO.getApp().refreshCurrentView(true);
            }
        };

    } // the PackageEscapeRoute panel

    /**
     * This tab allows the user to create parametric bump patterns
     * 
     */
    public class BumpCreationPanel extends JPanel {
        /**
         * Never assigned in the shown code; the panel's lists are filled from OrbitIO.getCurDb()
         * instead.
         */
        protected Db mDb;
        /**
         * Lists die templates of substrate devices. Its selection is the source of the device
         * template, device path and layers used by every tab.
         */
        protected JComboBox<DeviceTemplate> mDevices;
        /**
         * Holds templates created by the bump factory. Picking one loads its stored parameters
         * into the fields through itemSelected.
         */
        protected JComboBox<DeviceTemplate> mPatterns;

        protected JRadioButton mCreateNewOption;
        protected JRadioButton mUseExistingOption;
        protected JComboBox<Layer> mLayers;
        /**
         * The model built by updatePersonalities always starts with a null entry, so no
         * personality is the default selection.
         */
        protected JComboBox<Personality> mPersonalities;
        protected JTextField mName;
        protected JLabel la;
        protected JLabel lb;
        protected JLabel lc;
        protected JLabel ld;
        protected JLabel le;
        protected JPanel mPnlNetLists;
        protected JTextField mBumpSize;
        protected JTextField mBumpPitchX;
        protected JTextField mBumpPitchY;
        protected JTextField mRows;
        protected JTextField mCols;

        protected JCheckBox mStagger;
        protected JComboBox<String> mBumpShape;
        /**
         * Field initializer; the parametric and template radio buttons are added to it later in
         * the constructor.
         */
        protected AButtonGroup mCreateGroup = new AButtonGroup();
        protected JRadioButton mByExistingTemplate;
        protected JRadioButton mBySize;
        protected JComboBox<DeviceTemplate> mBumpTemplates;
        protected JButton mCreate;

        /**
         * Kept so enableControls can pass it the current device path, which the renderer uses to
         * colour each layer.
         */
        protected LayerRenderer layerRenderer;

        /**
         * Field initializers, including mControlsChanged, createAction and mCreateGroup, run
         * before this body, so the listeners registered below are already non-null.
         */
        public BumpCreationPanel() {
            final GridBagManager l = new GridBagManager(this);
            l.pushNoFill();
            la = new JLabel("Die:");
            l.add(la, GridBagManager.LEFT);
            mDevices = new JComboBox<>();
            l.add(mDevices, GridBagManager.LEFT);
            l.popNl();

            l.pushFill("Create or Edit Pattern");
            // pattern name
            mCreateNewOption = new JRadioButton("Create New Pattern");
            l.add(mCreateNewOption);
            mName = new JTextField("BumpGroup", 10);// pattern name
            l.add(mName, GridBagManager.FILLX);
            l.newline();
            mUseExistingOption = new JRadioButton("Edit Existing Pattern");
            l.add(mUseExistingOption);
            mPatterns = new JComboBox<>();
            l.add(mPatterns, GridBagManager.FILLX);

            l.newline();

            UIUtil.groupButtons(new AbstractButton[] { mCreateNewOption, mUseExistingOption });
            mCreateNewOption.setSelected(true);
            // removeAllItems clears the selection and fires this listener with null, which is why
            // the listener checks for null. Adding the first item to an empty combo box selects it
            // and fires again, so each refill through updatePatterns reloads the fields from the
            // first pattern.
            mPatterns.addActionListener(new itemSelected());
            // These use the inner class somethingChanged, which switches between create and edit
            // mode. The call further down, somethingChanged(), is the method of the same name that
            // switches between parametric and template creation.
            mCreateNewOption.addActionListener(new somethingChanged());
            mUseExistingOption.addActionListener(new somethingChanged());
            l.popNl();

            l.pushFill("Bump Parameters");
            final JLabel lb = new JLabel("Bump Layer:");
            l.add(lb, GridBagManager.LEFT);
            mLayers = new JComboBox<>();
            l.add(mLayers, GridBagManager.FILLX);
            l.newline();

            final JLabel lc = new JLabel("Pin Personality:");
            l.add(lc, GridBagManager.LEFT);
            mPersonalities = new JComboBox<>();
            l.add(mPersonalities, GridBagManager.FILLX);
            l.newline();

            mBySize = new JRadioButton("Parametrically");
            l.add(mBySize);
            // mControlsChanged fires on radio clicks and on Enter in the text fields. It rebuilds
            // the bump template list and resets which creation controls are enabled.
            mBySize.addActionListener(mControlsChanged);
            l.newline();
            la = new JLabel("Bump size:");
            l.add(la, GridBagManager.LEFT);
            mBumpSize = new JTextField("", 5);
            mBumpSize.setMinimumSize(mBumpSize.getPreferredSize());
            l.add(mBumpSize);
            mBumpSize.addActionListener(mControlsChanged);

            l.newline();
            mBumpShape = new JComboBox<>();
            l.add(mBumpShape, GridBagManager.LEFT);
            // Only the enum names go into the box, and updateFieldsFromData selects by name(), so
            // stored pad styles must match these names exactly.
            final int n = PadTemplate.PadShapeStyle.valuesOrig().length;
            final PadTemplate.PadShapeStyle[] s = PadTemplate.PadShapeStyle.valuesOrig();
            for (int i = 0; i < n; i++) {
                mBumpShape.addItem(s[i].name());
            }

            l.newline();
            mByExistingTemplate = new JRadioButton("Template");
            l.add(mByExistingTemplate, GridBagManager.FILLALL_REMAINX);
            mByExistingTemplate.addActionListener(mControlsChanged);
            ld = new JLabel("Bump Template:");
            mBumpTemplates = new JComboBox<>();
            l.add(mBumpTemplates, GridBagManager.FILLX);
            mBumpTemplates.setRenderer(new TemplateListRenderer());
            l.newline();

            mCreateGroup.add(mBySize);
            mCreateGroup.add(mByExistingTemplate);

            l.popNl();

            l.pushFillXRemainX("Bump Matrix");
            l.add(new JLabel("Rows:"), GridBagManager.LEFT);
            mRows = new JTextField("", 5);
            l.add(mRows, GridBagManager.FILLX);

            l.add(new JLabel("Cols:"), GridBagManager.LEFT);
            mCols = new JTextField("", 5);
            l.add(mCols, GridBagManager.FILLX);
            l.newline();

            l.add(new JLabel("Pitch X:"), GridBagManager.LEFT);
            mBumpPitchX = new JTextField("", 5);
            l.add(mBumpPitchX, GridBagManager.FILLX);
            l.add(new JLabel("Pitch Y:"), GridBagManager.LEFT);
            mBumpPitchY = new JTextField("", 5);
            l.add(mBumpPitchY, GridBagManager.FILLX);
            l.newline();

            mStagger = new JCheckBox("Stagger Patern");
            l.add(mStagger, GridBagManager.LEFT_REMAINX);
            mStagger.setToolTipText("");
            l.pop(); // Matrix

            l.newline();
            l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
            mRows.addActionListener(mControlsChanged);
            mCols.addActionListener(mControlsChanged);
            mBumpPitchX.addActionListener(mControlsChanged);
            mBumpPitchY.addActionListener(mControlsChanged);
            mCreate = new JButton("Create Pattern");
            l.add(mCreate, GridBagManager.RIGHT);
            mCreate.addActionListener(createAction);
            l.pop();

            // Selecting parametric mode before calling the method leaves template controls
            // disabled at start. During the first construction the outer dialog field is still
            // null, so updateBumpTemplates finds no die and leaves the template list empty.
            mBySize.setSelected(true);
            somethingChanged();

            mPersonalities.setRenderer(new PersonalityListRenderer());
            mPatterns.setRenderer(new TemplateListRenderer());
            // Shows a die template as its instance names joined by commas, so a die placed as U1
            // and U2 reads "U1, U2". Null is passed to the superclass so the template's own string
            // never appears, and any non-template value, including an empty selection, shows
            // "<INVALID>".
            mDevices.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
                    if (value instanceof DeviceTemplate) {
                        final DeviceTemplate dt = (DeviceTemplate) value;
                        final StringBuilder deviceList = new StringBuilder();
                        for (final Device d: dt.getDeviceInstances()) {
                            if (deviceList.length() > 0) {
                                deviceList.append(", ");
                            }
                            deviceList.append(d.getName());
                        }
                        setText(deviceList.toString());
                        setIcon(DbExplorerPanel.getIconForTemplate(dt));
                    } else {
                        setText("<INVALID>");
                    }
                    return this;
                }
            });
            layerRenderer = new LayerRenderer();
            mLayers.setRenderer(layerRenderer);

            l.newline();
            l.pushFillXRemainX();
            l.addFillX();
            l.pop();
            // listeners
            mDevices.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    enableControls();
                }
            });
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(final ComponentEvent e) {
                }
            });
            // Adding the first die selects it and fires the device listener, which already runs
            // enableControls; the explicit call that follows refreshes again and also covers a
            // database with no dies.
            populateSubstrates();
            enableControls();

        } // bump creation constructor

        /**
         * The name field is always overwritten. The other fields change only when bump factory
         * data exists for the template, otherwise they keep their previous values.
         */
        protected void updateFieldsFromData(final DeviceTemplate t) {
            final Db db = OrbitIO.getCurDb();
            mName.setText(t.getName());
            final BumpFactoryData bfd = BumpFactoryData.getForTemplate(t, false);
            if (bfd != null) {
                final Unit unit = Design.getUnit(db);
                // A null bump template means the pattern was built parametrically: size, layer and
                // shape are restored and parametric mode is selected. Otherwise only the template
                // is selected. setSelected fires no action event, so the enable states of the
                // creation controls are not refreshed by this call.
                if (bfd.getBumpTemplate() == null) {
                    mBumpSize.setText(unit.toUserStr(bfd.getBumpSize()));
                    mLayers.setSelectedItem(bfd.getLayer());
                    mBySize.setSelected(true);
                    mBumpShape.setSelectedItem(bfd.getPadStyle().name());
                } else {
                    mBySize.setSelected(false);
                    mBumpTemplates.setSelectedItem(bfd.getBumpTemplate());
                }
                // Pitches are converted to user unit text, and the row and column counts are boxed
                // only to call toString on them.
                mPersonalities.setSelectedItem(bfd.getBumpPersonality());
                mBumpPitchX.setText(unit.toUserStr(bfd.getDx()));
                mBumpPitchY.setText(unit.toUserStr(bfd.getDy()));
                mRows.setText(((Integer) bfd.getRows()).toString());
                mCols.setText(((Integer) bfd.getCols()).toString());

                final boolean stagger = bfd.isStagger();
                if (stagger)
                    mStagger.setSelected(true);
                else
                    mStagger.setSelected(false);
            }
        } // set fields from patterns combo box selection

        /**
         * Loads the fields from whichever pattern becomes selected, both on a user pick and on the
         * automatic selection after a refill.
         */
        public class itemSelected implements ActionListener {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (mPatterns.getSelectedItem() != null) {
                    final DeviceTemplate t = (DeviceTemplate) mPatterns.getSelectedItem();
                    updateFieldsFromData(t);
                }
            }
        } // itemSelected listener

        /**
         * Null when the database has no die templates on substrate devices. Callers such as
         * getDevicePath check for that.
         */
        public DeviceTemplate getDeviceTemplate() {
            return (DeviceTemplate) mDevices.getSelectedItem();
        }

        /**
         * In edit mode, the selected pattern's name is copied into the disabled name field, so
         * createAction replaces that pattern. enableControls runs last and refills mPatterns,
         * which reselects the first entry and reloads the fields through itemSelected.
         */
        protected class somethingChanged implements ActionListener {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (mCreateNewOption.isSelected()) {
                    mPatterns.setEnabled(false);
                    mName.setEnabled(true);
                } else {
                    mPatterns.setEnabled(true);
                    if (mPatterns.getSelectedItem() != null) {
                        final DeviceTemplate t = (DeviceTemplate) mPatterns.getSelectedItem();
                        mName.setText(t.getName());
                    }
                    mName.setEnabled(false);
                }

                enableControls();
            }
        } // select either edit or create patern

        /**
         * populate the list of patterns.
         */
        protected void updatePatterns() {
            // get complete list
            final ArrayList<DeviceTemplate> patterns = new ArrayList<>();
            // Scans every device template in the current database, not only those on the selected
            // die. contains drops duplicates, and the sort uses the templates' natural order.
            for (final DeviceTemplate dt: OrbitIO.getCurDb().getObjects(DeviceTemplate.class)) {
                if (!patterns.contains(dt) && dt.getSourceType() == DeviceTemplate.SourceType.BUMPFACTORY) {
                    patterns.add(dt);
                }
            }
            Collections.sort(patterns);
            // add to combo box, alphabetical order
            mPatterns.removeAllItems();
            for (final DeviceTemplate dt: patterns) {
                mPatterns.addItem(dt);
            }
        }

        /**
         * Several devices can share one die template, so duplicates are dropped; two placements of
         * the same die give one entry, rendered with both instance names.
         */
        protected void populateSubstrates() {
            mDevices.removeAllItems();
            // collect the die templates of all substrate devices
            final ArrayList<DeviceTemplate> dts = new ArrayList<>();
            for (final Device d: OrbitIO.getCurDb().getObjects(Device.class)) {
                if (d.getIsSubstrate()) {
                    final DeviceTemplate dt = d.getTemplate();
                    if (dt.getType() == DeviceTemplate.Type.DIE) {
                        if (!dts.contains(dt))
                            dts.add(dt);
                    }
                }
            }
            Collections.sort(dts);
            // add to combo box, alphabetical order
            for (final DeviceTemplate dt: dts) {
                mDevices.addItem(dt);
            }

        }

        /**
         * Only repopulates the die list. Adding the first item again fires the device listener and
         * refreshes the dependent lists.
         */
        protected void enableNewSubstrates() {
            populateSubstrates();
        }

        /**
         * The renderer gets the new device path before the layer list is rebuilt, so layers are
         * drawn with colours for the newly selected die. The null check allows this to run before
         * the renderer is created.
         */
        protected void enableControls() {
            if (layerRenderer != null)
                layerRenderer.setDevicePath(getDevicePath());
            updateLayers();
            updatePersonalities();
            updatePatterns();
        }

        protected String getGroupName() {
            return mName.getText();
        }

        /**
         * Builds the path from one instance of the selected template, so a die with several
         * placements resolves to a single path.
         */
        public DevicePath getDevicePath() {
            if (getDeviceTemplate() != null)
                return getDeviceTemplate().getAnInstance().getADevicePath();
            else
                return null;
        }

        protected Layer getLayer() {
            return (Layer) mLayers.getSelectedItem();
        }

        protected Personality getPersonality() {
            return (Personality) mPersonalities.getSelectedItem();
        }

        /**
         * Clears first, so an absent database or die leaves the list empty rather than stale.
         * validateLayerOrder runs before the top-first sorted read, so the box lists the top layer
         * first.
         */
        protected void updateLayers() {
            mLayers.removeAllItems();
            if (OrbitIO.getCurDb() == null)
                return;
            final DeviceTemplate dt = getDeviceTemplate();
            if (dt == null)
                return;
            final Substrate s = dt.getSubstrate();
            s.validateLayerOrder();
            for (final Layer l: s.getLayers(Layer.TopFirstSort))
                mLayers.addItem(l);
        }

        /**
         * Gathers the PORT personalities of every device template on the die's substrate and sorts
         * them. The null entry is inserted after sorting, so it stays at the top as the default.
         */
        protected void updatePersonalities() {
            mPersonalities.setModel(new DefaultComboBoxModel<>());
            if (OrbitIO.getCurDb() == null)
                return;
            final DeviceTemplate dt = getDeviceTemplate();
            if (dt == null)
                return;
            final Substrate s = dt.getSubstrate();

            final LinkedList<Personality> elems = new LinkedList<>();

            for (final DeviceTemplate devTemp: s.getDeviceTemplates())
                Personality.getPersonalities(devTemp, Personality.Type.PORT).forEach(elems::add);

            Collections.sort(elems);

            // The combobox should support null as a value
            elems.addFirst(null);

            mPersonalities.setModel(new DefaultComboBoxModel<>(elems.toArray(new Personality[elems.size()])));
        }

        /**
         * Uses the outer getDieTemplate, which goes through the shared dialog rather than this
         * panel. It therefore finds nothing while the dialog is still being built, and later
         * follows the dialog's creation tab.
         */
        protected void updateBumpTemplates() {
            mBumpTemplates.setModel(new DefaultComboBoxModel<>());
            if (OrbitIO.getCurDb() == null)
                return;
            final DeviceTemplate dt = getDieTemplate();
            if (dt == null)
                return;
            final ArrayList<DeviceTemplate> dts = new ArrayList<>();
            final Substrate s = dt.getSubstrate();

            // Add any templates imported from LEF files
            for (final DeviceTemplate candidate: s.getDeviceTemplates())
                if (candidate.getType() == DeviceTemplate.Type.BUMP)
                    if (candidate.getSourceType() == DeviceTemplate.SourceType.LEFDEF)
                        dts.add(candidate);

            Collections.sort(dts);
            mBumpTemplates.setModel(new DefaultComboBoxModel<>(dts.toArray(new DeviceTemplate[dts.size()])));
        }

        /**
         * In template mode the bump size is not checked. In parametric mode the size must pass as
         * a double before the matrix fields are checked in order: pitch X, pitch Y, cols, rows.
         * The first failure returns false.
         */
        protected boolean validateUserInput() {
            // does nothing for template,
            if (mBySize.isSelected()) {
                mCreate.setEnabled(true);

                // check size
                try {
                    AFieldValidator.validateDouble(mBumpSize);
                } catch (final AFieldValidator.AFieldValidationException ve) {
                    return false;
                }
            }

            try {
                AFieldValidator.validateDouble(mBumpPitchX);
                AFieldValidator.validateDouble(mBumpPitchY);
                AFieldValidator.validateInt(mCols);
                AFieldValidator.validateInt(mRows);
                return true;

            } catch (final AFieldValidator.AFieldValidationException ve) {
                return false;
            }
        }

        /**
         * The template list is rebuilt on every change, so its selection restarts from the new
         * model. The two branches switch the enable states of the parametric and template
         * controls.
         */
        protected void somethingChanged() {
            updateBumpTemplates();
            if (mBySize.isSelected()) {
                mBumpShape.setEnabled(true);
                mBumpSize.setEnabled(true);
                mBumpTemplates.setEnabled(false);
                ld.setEnabled(false);
                la.setEnabled(true);

            } else {
                mBumpShape.setEnabled(false);
                mBumpSize.setEnabled(false);
                mBumpTemplates.setEnabled(true);
                mCreate.setEnabled(true);
                ld.setEnabled(true);
                la.setEnabled(false);
            }

        }

        /**
         * A field initializer, so it already exists when the constructor adds it to the radio
         * buttons and text fields.
         */
        protected ActionListener mControlsChanged = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                somethingChanged();
            }
        };

        // when create button pushed.
        protected ActionListener createAction = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Nothing is sent when validation fails, and no existing pattern is touched.
                if (!validateUserInput())
                    return;
                /**
                 * check to see whether this is an existing
                 * pattern, in which case we'll delete it
                 * and re-place all pads belonging to this
                 * pattern
                 */
                APoint2D oldLoc = null;
                // Looks for a child device named after the pattern inside the die's template. If
                // one exists, its location is kept and both the instance and its template are
                // deleted first, so the rebuilt pattern can reuse the name.
                final Device oldInstance = Device.getChildDevice(getDevicePath().getLast().getTemplate(), getGroupName());
                if (oldInstance != null) {
                    // remember where the old pattern was placed
                    oldLoc = oldInstance.getLoc();
                    // delete the device and its template
                    DeviceTemplate dt;
                    dt = oldInstance.getTemplate();
                    // The instance is deleted before its template, which is still held in dt.
                    oldInstance.deleteFromDb(true);
                    dt.deleteFromDb();
                }
                // The same three setup texts as setEnvironment: declare bf, then set the die path
                // and the pattern name, before any parameter text that names bf.
                Cp.exec("com.velvevik.orbit.automation.BumpFactory bf = new com.velvevik.orbit.automation.BumpFactory();", new Object[] {});
                Cp.exec("bf.setParentDevicePathString(\"%s\");", new Object[] { getDevicePath().toString() });
                Cp.exec("bf.setBumpGroupTemplateName(\"%s\")", new Object[] { getGroupName() });
                if (mBySize.isSelected()) {
                    // The size text goes in unquoted, while the layer name and shape name are
                    // quoted. The size was already checked as a double.
                    Cp.exec("bf.setBumpParams(%s, \"%s\", \"%s\")", new Object[] { mBumpSize.getText(), getLayer().getName(), mBumpShape.getSelectedItem().toString() });
                } else {
                    final DeviceTemplate dt = (DeviceTemplate) mBumpTemplates.getSelectedItem();
                    Cp.exec("bf.setBumpTemplateName(\"%s\");", new Object[] { dt.getName() });
                }
                String pName = null;
                if (getPersonality() != null)
                    pName = getPersonality().getName();
                // pitch x, pitch y, cols, rows, stagger, personality
                Cp.exec("bf.setMatrixParams(%s, %s, %s, %s, %s, \"%s\")", new Object[] {
                        mBumpPitchX.getText(),
                        mBumpPitchY.getText(), mCols.getText(),
                        mRows.getText(), mStagger.isSelected(), pName
                });
                // A new pattern goes to 0, 0. A rebuilt one returns to where the old one was, so
                // an old location of 5000, -2000 sends "bf.goMatrix (5000L, -2000L);".
                if (oldLoc == null)
                    Cp.exec("bf.goMatrix(0, 0);", new Object[] {});
                else
                    Cp.exec("bf.goMatrix (%dL, %dL);", new Object[] {
                            Long.valueOf(oldLoc.getX()),
                            Long.valueOf(oldLoc.getY())
                    });
                // Refreshes the view and the template and pattern lists so the new pattern shows
                // up. The refill reselects the first pattern and reloads the fields from it.
                OrbitIO.getApp().refreshCurrentView(true);
                updateBumpTemplates();
                updatePatterns();
            }

        };

    } // bump creation panel

    /**
     * Actually build dialog
     * 
     */
    protected class BumpPadFeasibilityDlg extends ADialog {

        /**
         * The panels are created as field initializers, before this constructor body runs and
         * before the outer mDlg field is assigned. Any outer getter they call during construction
         * therefore sees no dialog.
         */
        protected JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        protected GridPanel gridPanel = new GridPanel();
        protected BumpCreationPanel bumpCreationPanel = new BumpCreationPanel();
        protected PackageEscapeRoute packageEscapeRoutePanel = new PackageEscapeRoute();
        protected RDLRoute rdlRoutePanel = new RDLRoute();

        public BumpPadFeasibilityDlg(final Window owner) throws HeadlessException {
            super(owner);
            final GridBagManager l = new GridBagManager(getContentPane());
            final Icon ICON_DIE = DBEResources.ICON_DIE;
            final Icon ICON_PACKAGE = DBEResources.ICON_PACKAGE;
            final Icon ICON_COG = DBEResources.ICON_COG_EDIT;

            l.pushFill();
            // The creation tab is added first, so it is the tab shown when the dialog first opens.
            tabPane.addTab("Bump Creation", ICON_DIE, bumpCreationPanel, "Create a matrix bump pattern");
            tabPane.addTab("Package Route", ICON_PACKAGE, packageEscapeRoutePanel, "Route current bump pattern");
            tabPane.addTab("RDL Route", ICON_DIE, rdlRoutePanel, "Route current bump pattern");
            tabPane.addTab("General", ICON_COG, gridPanel, "Set Up");

            l.add(tabPane, GridBagManager.FILLALL_REMAINX);
            l.newline();

            l.pushFillX();
            l.addFillX();

            final JButton btnCancel = new JButton("Cancel");
            l.pop();

            UIUtil.enableEscCloseDefaultMinSize(BumpPadFeasibilityDlg.this, btnCancel, btnCancel);

            // Packing before centring gives the centring the real size. The minimum size is then
            // fixed to the packed size, so the layout cannot be shrunk below it.
            pack();
            UIUtil.center(this);
            setMinimumSize(getPreferredSize());
            // Closing only hides the dialog, so show() can display the same object again with its
            // field values intact. Being non-modal, it leaves the main window usable.
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            setModal(false);
        }

        /**
         * Writes the outer database field and calls the enableTabs hook on every load and close.
         */
        Db.DbListener mDbListener = new Db.DbListenerAdapter() {
            @Override
            public void dbLoaded(final Db db) {
                mMyDb = db;
                enableTabs();
            }

            @Override
            public void dbClosing(final Db db) {
                mMyDb = null;
                enableTabs();
            }

        };

    } // the dialog

    /**
     * Colours each layer with the current view colorizer for the stored device path and shows the
     * layer name instead of the object's string.
     */
    class LayerRenderer extends DefaultListCellRenderer {
        /**
         * Set by the creation panel's enableControls from its device path; it stays null until a
         * die is selected.
         */
        DevicePath dp;

        public void setDevicePath(final DevicePath dp) {
            this.dp = dp;
        }

        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value,
                final int index, final boolean isSelected, final boolean cellHasFocus) {
            // The superclass call resets the icon each time, so a layer without a colour shows no
            // swatch left over from an earlier row.
            final Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);

            if (value instanceof Layer) {
                final Layer l = (Layer) value;
                setText(l.getName());
                final ViewColorizer colorizer = OrbitIO.getCurColorizer();
                DevicePath path = dp;
                final APatternColor color = colorizer.getColor(path, l);
                if (color != null)
                    setIcon(new AColorIcon(16, 16, color.getColor()));
            }
            return c;
        }

    }

    /**
     * Pops up a checkable menu of the substrate's PORT personalities next to its button and keeps
     * the ticked ones in a list that survives between popups. The route panels read that list when
     * they send their personality settings.
     */
    class SelectPersonalityPopupListener implements ActionListener {
        JPopupMenu menu;
        /**
         * Set by the owning panel's enableControls when its tab is shown, which happens before its
         * buttons can be clicked.
         */
        Substrate substrate;
        Component c;
        /**
         * Toggled by HitPersonality, so each personality appears at most once.
         */
        ArrayList<Personality> selectedPersonality = new ArrayList<Personality>();

        SelectPersonalityPopupListener(final Component c) {
            menu = new JPopupMenu();
            this.c = c;
        }

        public void setSubstrate(final Substrate s) {
            this.substrate = s;
        }

        /**
         * Returns the live list rather than a copy, so callers iterating it see every toggle made
         * so far.
         */
        public ArrayList<Personality> getSelectedPersonality() {
            return selectedPersonality;
        }

        /**
         * The menu is rebuilt on every click, so it follows the currently selected die's
         * substrate.
         */
        private void showPopup() {
            menu.removeAll();
            for (final DeviceTemplate devTemp: substrate.getDeviceTemplates())
                Personality.getPersonalities(devTemp, Personality.Type.PORT).forEach(personality -> {
                    final JCheckBoxMenuItem p1 = new JCheckBoxMenuItem(personality.getName());
                    final Icon icon = new AColorIcon(16, 16, personality.getColor());
                    p1.setIcon(icon);
                    p1.addActionListener(new HitPersonality(personality));
                    menu.add(p1);
                    // Tick marks mirror the stored selection, so items chosen in an earlier popup
                    // appear ticked again.
                    if (selectedPersonality.contains(personality)) {
                        p1.setSelected(true);
                    } else {
                        p1.setSelected(false);
                    }
                });
            // The x offset of the button's width places the menu to the right of the button,
            // aligned with its top.
            menu.show(c, c.getWidth(), 0);

        }

        /**
         * One action per menu item, bound to that item's personality.
         */
        public class HitPersonality extends AbstractAction {
            protected Personality p;

            public HitPersonality(final Personality p) {
                this.p = p;
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Removes the personality when present and adds it otherwise, so two clicks on the
                // same item return the list to its earlier state.
                if (selectedPersonality.contains(p)) {
                    selectedPersonality.remove(p);
                } else {
                    selectedPersonality.add(p);
                }

            }

        }

        /**
         * Every button press rebuilds the menu and shows it.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            showPopup();

        }

    }
}

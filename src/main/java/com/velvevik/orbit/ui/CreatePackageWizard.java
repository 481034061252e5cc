/*
 * Runs a four-step dialog (substrate, package names, pin pattern, outline bound) that collects
 * parameters and then builds a package device whose pads form a center array, up to two rings
 * around it, or both. Each step is a StepForm whose panel sits in one CardLayout. The Next and
 * Prev footer buttons and the header progress buttons move mCurrentStage along mStepCmds, and each
 * form's next() decides whether a forward move is allowed. Three ArrayOrRingInfo groups hold the
 * fields for the center array, inner ring and outer ring, and the index-based helpers resolve
 * inheritance so an inner group can take pitch, counts, stagger and pad shape from an enclosing
 * one. optionsChanged is the shared refresh point for visibility, spec-type choices, outline
 * defaults and the pin-count label, and on Create doCommand validates and then runs script
 * commands inside one database transaction to start the package, add each group and number the
 * pins.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PadTemplate.PadShapeStyle;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.SubstrateTemplateListRenderer;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGeomUtil.CompassCorners;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AComboBox.AComboBoxItem;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFieldValidator.AFieldValidationException;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.SubstrateTemplate;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * UI to create references for creation of packages. This contains options to
 * create the array with up to two outer rings.
 */
public class CreatePackageWizard extends DesignDialog {
    /**
     * Positions of the three groups in mArrayOrRingInfos. Every index-based helper below takes one
     * of these values, and the inheritance rules assume the outer ring encloses the inner ring,
     * which in turn encloses the center array.
     */
    static final int UNIFORM_ARRAY_INDEX = 0;
    static final int INNER_RING_INDEX = 1;
    static final int OUTER_RING_INDEX = 2;

    /**
     * Show the wizard to create a package parametrically.
     *
     * @dbAccess Accesses current design
     * @dbModify modifies current design
     */
    public static void showUI() {
        // The constructor builds, packs and shows the dialog itself, so no reference needs to be
        // kept here.
        new CreatePackageWizard(OrbitIO.getMainWindow());
    } // end showUI

    /**
     * Keys of the pattern-type combo items. hasOuterRing, hasInnerRing and hasCenterArray map each
     * value to the groups it contains: ARRAY_2RINGS has all three, ARRAY_1RING has the outer ring
     * and center array, TWO_RINGS both rings, ONE_RING only the outer ring and UNIFORM_ARRAY only
     * the center array.
     */
    private enum PkgStyleType {
        UNIFORM_ARRAY, ARRAY_1RING, ARRAY_2RINGS, ONE_RING, TWO_RINGS, UNKNOWN
    }

    /**
     * Keys of the spec-type combo items in each group. COUNT_AND_PITCH, SIZE_AND_PITCH and
     * SIZE_AND_COUNT say which two of size, count and pitch the user types, while the INHERIT
     * values take pitch and counts from an enclosing group, and the INHERIT_ALL values also take
     * its pad shape. SPACING_FROM_COUNT, COUNT_FROM_SPACING and UNKNOWN get no combo item here.
     */
    private enum RingSpecType {
        SPACING_FROM_COUNT, COUNT_FROM_SPACING, INHERIT_FROM_OUTER, INHERIT_ALL_FROM_OUTER, COUNT_AND_PITCH, SIZE_AND_PITCH, SIZE_AND_COUNT, INHERIT_FROM_INNER, INHERIT_ALL_FROM_INNER, UNKNOWN
    }

    // ---------------------------------------
    // Wizard forms
    interface StepForm {

        /**
         * Contract of one wizard step: getCommand is both the CardLayout key and the
         * progress-button name, next() validates and returns true to advance, a false hasNextStep
         * makes the footer button read "Create", and getShortDesc labels the progress button once
         * the step has been reached.
         */
        public String getCommand();

        public boolean next();

        public boolean hasNextStep();

        public JPanel getContentPane();

        public String getShortDesc();
    }

    /**
     * Background of a pitch field whose size divides evenly. ColorWarn is yellow blended half and
     * half with white, marking a SIZE_AND_PITCH pitch that does not divide the width or height, so
     * the derived count gets truncated.
     */
    private static final Color ColorOk = Color.WHITE;
    private static final Color ColorWarn = AColor.mix(Color.YELLOW,
            Color.WHITE,
            0.5f);
    // ----------------------------------------------------------------------
    // Instance members
    protected JButton mButCancel = new JButton("Close");
    /**
     * Assigned in the constructor before initContent, so every card can register its distance
     * fields with it; while it is still null, getUnitDist falls back to the design's unit.
     */
    protected UserUnitsPanel mUnitsPanel = null;
    protected AComboBox<SubstrateTemplate> mCboSubstrate;
    protected JTextField mPackageName;
    protected JTextField mPackageTemplateName;
    protected JRadioButton mBoundDefaultBtn = new JRadioButton("Default");
    protected JRadioButton mBoundPerimeterBtn = new JRadioButton("Perimeter");
    protected JRadioButton mBoundSpecificBtn = new JRadioButton("Specific");
    protected final CardLayout mCardLayout = new CardLayout();
    /**
     * These three lists are filled in parallel in initContent, so position i in mForms, mProgress
     * and mStepCmds always refers to the same step.
     */
    private List<StepForm> mForms = new ArrayList<StepForm>();
    private List<JButton> mProgress = new ArrayList<JButton>();
    private List<String> mStepCmds = new ArrayList<String>();
    /**
     * Command of the visible step. updateNav and both footer buttons look up its index in
     * mStepCmds, so it must equal one of the form commands at all times.
     */
    private String mCurrentStage = CMD_SUBSTRATE;
    private final JPanel mContentPanel = new JPanel();
    private final JLabel mWarningTip = new JLabel();
    private final JPanel mFooterPanel = new JPanel();
    private final JButton mPrevBtn = (JButton) UIUtil
            .makeFootButton(new JButton("Prev"));
    private final JButton mNextBtn = (JButton) UIUtil
            .makeFootButton(new JButton("Next"));
    private static final String CMD_SUBSTRATE = "Substrate";
    private static final String CMD_PACKAGE = "Package";
    private static final String CMD_RING = "Ring";
    private static final String CMD_BOUND = "Bound";

    /**
     * Lays out the dialog with the wizard content filling the top and a footer row holding the
     * units selector on the left and Close on the right, then packs, fixes the minimum size and
     * shows the dialog centered.
     */
    public CreatePackageWizard(Component owner) {
        super(OrbitIO.getCurDb(), owner);
        setTitle("Create Package Parametrically");
        Unit unit = getUnitDist();
        mUnitsPanel = new UserUnitsPanel(unit);
        GridBagManager l = GridBagManager.layout(getContentPane());
        JPanel contentPane = new JPanel();
        initContent(contentPane);
        l.add(contentPane, GridBagManager.FILLALL.noInsets());
        setResizable(true);
        l.addFillY();
        l.pushFillX();

        // Units selector on the left
        l.add(mUnitsPanel, GridBagManager.LEFT.insetTop(0));
        // Fill to buttons flush right
        l.addFillX();
        l.add(mButCancel, GridBagManager.RIGHT);
        l.newline();
        UIUtil.makeFootButton(mButCancel);
        l.pop();
        // Escape triggers the Close button.
        UIUtil.enableEscapeClose(this, mButCancel);

        UIUtil.enforceDialogMinSize(this);
        // Packing first makes the preferred size reflect the largest card, since CardLayout sizes
        // itself to its biggest child, so the minimum size set next keeps every step's content
        // fully visible.
        pack();
        setMinimumSize(getPreferredSize());

        UIUtil.center(this);
        setVisible(true);
    } // end constructor

    /**
     * First step: it passes only when the substrate combo holds a real selection.
     * populateSubstrates puts a null entry in the combo when the database has no substrate,
     * getSubstrate then returns null, and the step shows a warning instead of advancing.
     */
    class SubstrateForm implements StepForm {

        @Override
        public String getCommand() {
            return CMD_SUBSTRATE;
        }

        @Override
        public JPanel getContentPane() {
            return createSubstrateCardPanel();
        }

        @Override
        public boolean next() {
            if (getSubstrate() == null) {
                mWarningTip.setVisible(true);
                mWarningTip.setText("Please create substrate first");
                return false;
            } else {
                mWarningTip.setVisible(false);
                return true;
            }
        }

        @Override
        public boolean hasNextStep() {
            return true;
        }

        @Override
        public String getShortDesc() {
            if (getSubstrate() == null) {
                return CMD_SUBSTRATE;
            }
            String name = getSubstrate().getName();
            // Long names are cut to 16 characters plus an ellipsis to keep the header short;
            // "AVeryLongSubstrateName" becomes "AVeryLongSubstra...".
            if (name.length() > 16) {
                name = name.substring(0, 16) + "...";
            }
            return String.format("Substrate (%s)", name);
        }
    }

    /**
     * Second step: checks the new device name against the current design and the template name
     * against the selected substrate.
     */
    class PackageForm implements StepForm {

        @Override
        public String getCommand() {
            return CMD_PACKAGE;
        }

        @Override
        public JPanel getContentPane() {
            return createPackageCardPanel();
        }

        @Override
        public boolean next() {
            // A blank name stops the step with a warning in the footer.
            if (mPackageName.getText().isBlank()) {
                mWarningTip.setVisible(true);
                mWarningTip.setText("Package name cannot be empty.");
                return false;
            }
            String childDeviceName = mPackageName.getText();
            DeviceTemplate parent = Design.getDesign(mDb);
            // On a clash the field is replaced by a unique name derived from the typed one and
            // next() still returns false, so the user sees the suggestion and must press Next
            // again to accept it.
            if (parent.getChild(childDeviceName) != null) {
                mWarningTip.setVisible(true);
                mWarningTip.setText(String
                        .format("Please check device name '%s'",
                                childDeviceName));
                childDeviceName = Device.getUniqueName(parent,
                        childDeviceName);
                mPackageName.setText(childDeviceName);
                return false;
            }
            String templtName = mPackageTemplateName.getText();
            Substrate sub = getSubstrate();
            // Same pattern for the template name, looked up among the templates of the selected
            // substrate; the dialog's validateInput repeats these checks before anything is
            // created.
            if (sub == null
                    || DeviceTemplate.getDeviceTemplate(sub,
                            templtName) != null) {
                mWarningTip.setVisible(true);
                mWarningTip.setText(String
                        .format("Please check template name '%s'",
                                templtName));
                templtName = DeviceTemplate.getUniqueName(sub,
                        templtName);
                mPackageTemplateName.setText(templtName);
                return false;
            }
            mWarningTip.setVisible(false);
            return true;
        }

        @Override
        public boolean hasNextStep() {
            return true;
        }

        @Override
        public String getShortDesc() {
            return String.format("Package (%s)", mPackageName.getText());
        }

    }

    /**
     * Third step. It lets the user move on unconditionally because its fields are checked by
     * validateInput when Create is pressed.
     */
    class RingForm implements StepForm {

        @Override
        public String getCommand() {
            return CMD_RING;
        }

        @Override
        public JPanel getContentPane() {
            return createRingCardPanel();
        }

        @Override
        public boolean next() {
            return true;
        }

        @Override
        public boolean hasNextStep() {
            return true;
        }

        @Override
        public String getShortDesc() {
            return CMD_RING;
        }

    }

    /**
     * Last step: hasNextStep false relabels the footer button "Create", and next() returning false
     * sends the footer click to createPackage instead of stepping past the end of mStepCmds.
     */
    class BoundForm implements StepForm {

        @Override
        public String getCommand() {
            return CMD_BOUND;
        }

        @Override
        public JPanel getContentPane() {
            return createBoundCardPanel();
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public boolean hasNextStep() {
            return false;
        }

        @Override
        public String getShortDesc() {
            return CMD_BOUND;
        }

    }

    /**
     * Builds the wizard frame. The four forms are created in step order, each panel is added to
     * the card panel under its command, and a borderless header button is made per step, separated
     * by ">" labels. The footer is built and updateNav run before populateSubstrates, whose
     * closing optionsChanged call looks up the current step in the navigation lists.
     */
    protected void initContent(JPanel contentPane) {
        contentPane.setLayout(new BorderLayout());
        mContentPanel.setLayout(mCardLayout);

        mForms.add(new SubstrateForm());
        mForms.add(new PackageForm());
        mForms.add(new RingForm());
        mForms.add(new BoundForm());
        for (StepForm form : mForms) {
            // Each getContentPane call builds a new panel and assigns dialog fields such as
            // mCboSubstrate, so it is called exactly once per form, here.
            JPanel p = form.getContentPane();
            mContentPanel.add(p, form.getCommand());
            JButton nagBtn = new JButton(form.getCommand());
            nagBtn.setName(form.getCommand());
            mProgress.add(nagBtn);
            mStepCmds.add(form.getCommand());
        }
        // Starts on the substrate card, matching the initial value of mCurrentStage.
        mCardLayout.show(mContentPanel, mForms.get(0).getCommand());
        JPanel headerPanel = new JPanel();
        GridBagManager l = new GridBagManager(headerPanel);
        for (int i = 0; i < mProgress.size(); i++) {
            JButton btn = mProgress.get(i);
            btn.setOpaque(false);
            btn.setContentAreaFilled(false);
            btn.setBorderPainted(false);
            btn.setMargin(new Insets(0, 0, 0, 0));
            // A header click jumps straight to that step without running next(). updateNav leaves
            // only the steps up to the current one enabled, so such jumps can only go back or
            // stay.
            btn.addActionListener(e -> {
                mCurrentStage = btn.getName();
                mCardLayout.show(mContentPanel, btn.getName());
                updateNav();
            });
            l.add(btn, GridBagManager.LEFT);
            // A ">" goes between steps; after the last one a filler keeps the buttons packed to
            // the left.
            if (i != mProgress.size() - 1) {
                l.add(">");
            } else {
                l.addFillX();
            }
        }
        initFooter();
        contentPane.add(headerPanel, BorderLayout.NORTH);
        contentPane.add(mContentPanel, BorderLayout.CENTER);
        contentPane.add(mFooterPanel, BorderLayout.SOUTH);
        updateNav();
        populateSubstrates();

    }

    /**
     * Builds the first card: the substrate combo, an import button whose action opens the
     * substrate popup menu, and a refresh button that reloads the list.
     */
    private JPanel createSubstrateCardPanel() {
        JPanel panel = new JPanel();
        GridBagManager l = new GridBagManager(panel);
        //
        // Top panel. Substrate selection
        l.push("Substrate Definition", GridBagManager.FILLALL);
        l.add(new JLabel("Substrate:"), GridBagManager.LEFT);
        mCboSubstrate = new AComboBox<SubstrateTemplate>();
        l.add(mCboSubstrate, GridBagManager.FILLX);
        mCboSubstrate.setRenderer(new SubstrateTemplateListRenderer());
        JButton importBtn = new JButton();
        // The action gets the button to anchor its popup under and this dialog as parent window
        // for the dialogs it opens.
        importBtn.setAction(new ActionImportSubstrate(importBtn, this));
        UIUtil.makeToolBarButton(importBtn);
        importBtn.setIcon(UIUtil.getScaledIcon(OrbitIcons.IMPORT, 16, 16));
        l.add(importBtn);
        JButton refresh = new JButton("");
        refresh.addActionListener(e -> populateSubstrates());
        UIUtil.makeToolBarButton(refresh);
        refresh.setIcon(OrbitIcons.REFRESH);
        l.add(refresh);
        l.newline();

        l.addFillX();
        l.addFillY();
        return panel;
    }

    /**
     * Returns the substrate of the selected SubstrateTemplate, or null when the placeholder null
     * entry or nothing is selected.
     */
    protected Substrate getSubstrate() {
        SubstrateTemplate subTemp = (SubstrateTemplate) mCboSubstrate
                .getSelectedItem();
        if (subTemp != null) {
            return (Substrate) subTemp.first;
        }
        return null;
    }

    /**
     * Rebuilds the combo from the current database each time, so substrates added through the
     * import menu appear. It ends with optionsChanged so the header and dependent fields refresh.
     */
    protected void populateSubstrates() {
        mCboSubstrate.removeAllItems();
        LinkedList<SubstrateTemplate> list = SubstrateTemplate
                .getSubstrateInstances(OrbitIO.getCurDb(), true, false,
                        null);
        // An empty list still gets one null entry; getSubstrate then returns null and the
        // substrate step refuses to advance.
        if (list.isEmpty()) {
            mCboSubstrate.addItem(null);
        }
        for (SubstrateTemplate st : list) {
            mCboSubstrate.addItem(st);
        }
        optionsChanged();
    }

    /**
     * Builds the second card. Both names default to "MyPackage" and are checked for uniqueness in
     * PackageForm.next.
     */
    protected JPanel createPackageCardPanel() {
        JPanel panel = new JPanel();
        GridBagManager l = new GridBagManager(panel);
        l.push("Package Definition", GridBagManager.FILLALL);
        mPackageTemplateName = new JTextField("MyPackage", 20);
        l.add("Template:", GridBagManager.FILLX);
        l.add(mPackageTemplateName, GridBagManager.FILLX);
        l.newline();
        mPackageName = new JTextField("MyPackage", 20);
        l.add("Name:", mPackageName, GridBagManager.FILLX);
        // Pressing Enter in the name field refreshes the dialog, so the header's "Package (...)"
        // label follows the new name.
        mPackageName.addActionListener(e -> optionsChanged());
        l.newline();

        l.addFillX();
        l.addFillY();
        return panel;
    }

    /**
     * Refreshes footer and header from mCurrentStage. Prev is enabled past the first step, and
     * Next reads "Create" on a step without a next step. Steps up to and including the current one
     * get enabled, underlined blue buttons labelled by getShortDesc; later steps are disabled and
     * drawn black, keeping whatever label they had.
     */
    private void updateNav() {
        int index = mStepCmds.indexOf(mCurrentStage);
        mPrevBtn.setEnabled(index > 0);
        if (mForms.get(index).hasNextStep()) {
            mNextBtn.setText("Next");
        } else {
            mNextBtn.setText("Create");
        }
        for (int i = 0; i <= index; i++) {
            JButton btn = mProgress.get(i);
            btn.setEnabled(true);
            btn.setText(mForms.get(i).getShortDesc());
            Map<TextAttribute, Object> textAttrMap = new HashMap<TextAttribute, Object>();
            textAttrMap.put(TextAttribute.UNDERLINE,
                    TextAttribute.UNDERLINE_ON);
            textAttrMap.put(TextAttribute.FOREGROUND, Color.BLUE);
            btn.setFont(btn.getFont().deriveFont(textAttrMap));
        }
        for (int i = index + 1; i < mStepCmds.size(); i++) {
            JButton btn = mProgress.get(i);
            btn.setEnabled(false);
            Map<TextAttribute, Object> textAttrMap = new HashMap<TextAttribute, Object>();
            textAttrMap.put(TextAttribute.FOREGROUND, Color.BLACK);
            btn.setFont(btn.getFont().deriveFont(textAttrMap));
        }
    }

    /**
     * Footer layout: red warning text on the left, then Prev and Next flush right.
     */
    private void initFooter() {
        GridBagManager l = new GridBagManager(mFooterPanel);
        mWarningTip.setForeground(Color.RED);
        l.add(mWarningTip, GridBagManager.LEFT);
        l.addFillX();
        l.add(mPrevBtn, GridBagManager.RIGHT);
        l.add(mNextBtn, GridBagManager.RIGHT);
        // Next asks the current form. On true it moves to the following step. On false it creates
        // the package only when the button reads "Create", which updateNav sets on the last step;
        // on earlier steps a false result just leaves the warning visible.
        mNextBtn.addActionListener(e -> {
            int index = mStepCmds.indexOf(mCurrentStage);
            if (mForms.get(index).next()) {
                mCurrentStage = mStepCmds.get(index + 1);
                mCardLayout.show(mContentPanel, mCurrentStage);
                updateNav();
            } else if (mNextBtn.getText().equals("Create")) {
                createPackage();
            }
        });
        // updateNav disables Prev on the first step, so index - 1 is never negative here.
        mPrevBtn.addActionListener(e -> {
            int index = mStepCmds.indexOf(mCurrentStage);
            mCurrentStage = mStepCmds.get(index - 1);
            mCardLayout.show(mContentPanel, mCurrentStage);
            updateNav();
        });
    }

    /**
     * Import-button action that shows a popup under the button offering three ways to add a
     * substrate; each entry reloads the substrate combo after it runs.
     */
    private class ActionImportSubstrate extends AbstractAction {
        private final AbstractButton mOri;
        private final Window mWindow;

        public ActionImportSubstrate(AbstractButton button,
                Window window) {
            super("");
            mOri = button;
            mWindow = window;
        }

        /**
         * The menu is rebuilt on every click and styled by the workspace before it is shown.
         */
        public void actionPerformed(ActionEvent e) {
            JPopupMenu menu = new JPopupMenu();
            OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
            // Opens the substrate creation dialog, then reloads the list so the new substrate can
            // be picked.
            Action newSub = new AbstractAction("New...") {
                public void actionPerformed(ActionEvent e) {
                    CreateSubstrateUI.showMe(OrbitIO.getCurDb(),
                            mWindow);
                    populateSubstrates();
                }
            };
            Action fromLEF = new AbstractAction("From LEF") {

                public void actionPerformed(ActionEvent e) {
                    LefDefUI.showDialog(mWindow);
                    populateSubstrates();
                }
            };
            fromLEF.putValue(Action.SHORT_DESCRIPTION,
                    AFileFilter.LEF.getDescription());
            Action fromCSV = new AbstractAction("From Layer CSV") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    AFileChooser fc = new AFileChooser();
                    AFileFilter filter = AFileFilter.CSV;
                    fc.setFileFilter(filter);
                    fc.setDialogTitle("Import Layer CSV...");
                    // Any chooser result other than approval leaves without importing.
                    if (fc.showOpenDialog(
                            OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
                        // User cancelled.
                        return;
                    }
                    File f = fc.getSelectedFile();
                    String path = f.getPath();
                    // While the CSV filter is still active, a name without a dot gets ".csv"
                    // appended: "layers" becomes "layers.csv", while "layers.v2" is kept as typed.
                    if (fc.getFileFilter() == filter) {
                        if (!f.getName().contains(".")) {
                            path = String.format("%s.csv", path);
                        }
                    }
                    // Runs the layer import as a script command with the path passed through
                    // Cp.getFileAsArgument, then refreshes the substrate list.
                    Cp.exec(
                            "com.pribefen.orbit.pi.csvio.LayerCsvImport.importCsv(curDb(), %s)",
                            Cp.getFileAsArgument(path));
                    populateSubstrates();
                }

            };

            menu.add(newSub);
            menu.add(fromLEF);
            menu.add(fromCSV);

            ws.beautify(menu);
            menu.show(mOri, 0, mOri.getHeight());
        }
    }

    // ----------------------------------------------------------------------
    //
    protected static class RowAndColumn {
        /**
         * Row and column counts of a pin grid. The constructor lifts any value below 1 to 1, so
         * (0, -3) becomes (1, 1). The setters store values as given, so counts reduced by
         * inheritance in getNumRowsAndColumns can fall below 1.
         */
        int mRow;
        int mColumn;

        RowAndColumn(int row, int column) {
            mRow = row > 0 ? row : 1;
            mColumn = column > 0 ? column : 1;
        }

        int getRow() {
            return mRow;
        }

        int getColumn() {
            return mColumn;
        }

        public void setRow(int i) {
            mRow = i;
        }

        public void setColumn(int i) {
            mColumn = i;
        }
    }

    // ----------------------------------------------------------------------
    //

    /**
     * Represents one of the groups (array, inner ring or outer ring) of pins
     * The UI will display one of these for the center array, one for the
     * inner ring, and one for the outer ring. This class is necessary since
     * many of the fields will share validation or calculations with other
     * fields in this set.
     */
    protected class ArrayOrRingInfo {
        /**
         * Titled panel returned by the layout push in initalize; optionsChanged and doCommand
         * toggle its visibility so only the groups the pattern type uses are shown.
         */
        protected JPanel mPanel;
        protected String mName;
        protected AComboBox<AComboBoxItem> mSpecType;
        protected JLabel mRowsLabel;
        protected JTextField mRowsVal;
        protected JLabel mColumnsLabel;
        protected JTextField mColumnsVal;
        protected JLabel mPinPitchXLabel;
        protected JTextField mPinPitchXVal;
        protected JLabel mPinPitchYLabel;
        protected JTextField mPinPitchYVal;
        protected JCheckBox mStaggerCB;
        /**
         * True for the two rings. Only they get a ring-depth field, so getRingDepth may only be
         * called for them.
         */
        protected boolean mIncludeRingDepth;
        protected JLabel mRingDepthLabel;
        protected JTextField mRingDepthVal;
        /**
         * Names what the inset is measured from; when it is non-null, initalize builds the inset
         * field. All three groups are created with "2", so the field always exists, which
         * visibility relies on when it shows or hides it.
         */
        protected String mInsetFromStr;
        protected JLabel mInsetLabel;
        protected JTextField mInsetVal;
        protected JLabel mShapeLabel;
        protected JComboBox<PadShapeStyle> mCBShape;
        protected JLabel mLabelRotation;
        protected JTextField mTxtRotation;
        protected JLabel mLblPadSize;
        protected JTextField mTxtPadSize;
        protected JLabel mTxtPadSize2Label;
        protected JTextField mTxtPadSize2;
        protected JTextField mTxtPadName;
        protected JLabel mWidthLabel;
        protected JLabel mHeightLabel;
        protected JTextField mWidthVal;
        protected JTextField mHeightVal;
        protected AComboBoxItem[] mRingTypes;
        protected String mDefaultWidthStr;
        protected String mDefaultColStr;
        protected String mDefaultPitchStr;

        /**
         * Only stores settings. No Swing component exists until initalize runs, so visibility and
         * the calculation methods must not be called before it.
         */
        ArrayOrRingInfo(String name, AComboBoxItem[] ringTypes,
                String defaultWidthStr, String defaultColStr,
                String defaultPitchStr, boolean includeRingDepth,
                String insetFromStr) {
            mName = name;
            mInsetFromStr = insetFromStr;
            mRingTypes = ringTypes;
            mDefaultWidthStr = defaultWidthStr;
            mDefaultColStr = defaultColStr;
            mDefaultPitchStr = defaultPitchStr;
            mIncludeRingDepth = includeRingDepth;
        }

        public JPanel getPanel() {
            return mPanel;
        }

        public AComboBox<AComboBoxItem> getSpecType() {
            return mSpecType;
        }

        public void setSpecType(Object obj) {
            mSpecType.setSelectedItem(obj);
        }

        public JCheckBox getStaggerCB() {
            return mStaggerCB;
        }

        public JComboBox<PadShapeStyle> getCBShape() {
            return mCBShape;
        }

        /**
         * Replaces the spec-type choices; adjustAllowableRingTypes reselects the previous choice
         * right afterward, because the new model starts with its own selection.
         */
        private void setSpecTypes(AComboBoxItem[] ringTypes) {
            mSpecType.setModel(
                    new DefaultComboBoxModel<AComboBoxItem>(ringTypes));
        }

        /**
         * Key of the selected spec-type item. All spec-type items are built with RingSpecType
         * keys, so the cast holds.
         */
        public RingSpecType getRingType() {
            return (RingSpecType) ((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey();
        }

        /**
         * Parses the ring-depth text as a plain integer, so non-numeric text throws
         * NumberFormatException; inside doCommand that exception is caught and logged.
         */
        public long getRingDepth() {
            return Integer.parseInt(mRingDepthVal.getText());
        }

        public boolean getIncludeRingDepth() {
            return mIncludeRingDepth;
        }

        /**
         * Number of rows or columns skipped between this group and the group it inherits from,
         * parsed the same way as the ring depth.
         */
        public long getNumRingsToSkip() {
            return Integer.parseInt(mInsetVal.getText());
        }

        /**
         * Lays out the group's controls in a titled panel: the spec-type combo, a row of size,
         * count and pitch fields, a row with ring depth, inset and stagger, and a pad row with
         * shape, size and rotation. Distance fields are registered with mUnitsPanel, and every
         * field reports focus loss so optionsChanged can refresh dependent values.
         */
        public void initalize(GridBagManager l, ActionListener actionListener,
                FocusListener focusListener) {
            mPanel = l.push(mName,
                    GridBagManager.FILLX.width(2));
            l.push(GridBagManager.LEFT_REMAINX.noInsets());
            mSpecType = new AComboBox<AComboBoxItem>(mRingTypes);
            mSpecType.addActionListener(actionListener);
            l.add(mSpecType, GridBagManager.LEFT);
            l.popNl();
            l.push(GridBagManager.LEFT_REMAINX.noInsets());
            mWidthLabel = new JLabel("Width:");
            l.add(mWidthLabel, GridBagManager.LEFT);
            // Width and height both start from mDefaultWidthStr, and rows and columns both from
            // mDefaultColStr, so each group starts square.
            mWidthVal = new JTextField(mDefaultWidthStr, 10);
            mUnitsPanel.addTextField(mWidthVal);
            mWidthVal.addFocusListener(focusListener);
            mWidthLabel.setLabelFor(mWidthVal);
            l.add(mWidthVal, GridBagManager.LEFT);
            mHeightLabel = new JLabel("Height:");
            l.add(mHeightLabel, GridBagManager.LEFT);
            mHeightVal = new JTextField(mDefaultWidthStr, 10);
            mUnitsPanel.addTextField(mHeightVal);
            mHeightVal.addFocusListener(focusListener);
            mHeightLabel.setLabelFor(mHeightVal);
            l.add(mHeightVal, GridBagManager.LEFT);
            mColumnsLabel = new JLabel("Columns:");
            l.add(mColumnsLabel, GridBagManager.LEFT);
            mColumnsVal = new JTextField(mDefaultColStr, 5);
            mColumnsVal.addFocusListener(focusListener);
            mColumnsLabel.setLabelFor(mColumnsVal);
            l.add(mColumnsVal, GridBagManager.LEFT);
            mRowsLabel = new JLabel("Rows:");
            l.add(mRowsLabel, GridBagManager.LEFT);
            mRowsVal = new JTextField(mDefaultColStr, 5);
            mRowsVal.addFocusListener(focusListener);
            mRowsLabel.setLabelFor(mRowsVal);
            l.add(mRowsVal, GridBagManager.LEFT);
            mPinPitchXLabel = new JLabel("Pin Pitch: X:");
            l.add(mPinPitchXLabel, GridBagManager.LEFT);
            mPinPitchXVal = new JTextField(mDefaultPitchStr, 10);
            mUnitsPanel.addTextField(mPinPitchXVal);
            mPinPitchXVal.addFocusListener(focusListener);
            mPinPitchXVal.setToolTipText(
                    "If background color is yellow, the number of columns will be truncated "
                            + "because the width / pitch X is not an integer value.");
            mPinPitchXLabel.setLabelFor(mPinPitchXVal);
            l.add(mPinPitchXVal, GridBagManager.LEFT);
            mPinPitchYLabel = new JLabel("Y:");
            l.add(mPinPitchYLabel, GridBagManager.LEFT);
            mPinPitchYVal = new JTextField(mDefaultPitchStr, 10);
            mUnitsPanel.addTextField(mPinPitchYVal);
            mPinPitchYVal.addFocusListener(focusListener);
            mPinPitchYVal.setToolTipText(
                    "If background color is yellow, the number of rows will be "
                            + "truncated because the height / pitch Y is not an integer value.");
            mPinPitchYLabel.setLabelFor(mPinPitchYVal);
            l.add(mPinPitchYVal, GridBagManager.LEFT);
            l.popNl();
            // Ring depth, inset and stagger
            l.push(GridBagManager.LEFT_REMAINX.noInsets());
            // Only rings get the depth field; the center array's mRingDepthVal stays null.
            if (mIncludeRingDepth) {
                mRingDepthLabel = new JLabel("Ring Depth:");
                l.add(mRingDepthLabel, GridBagManager.LEFT);
                mRingDepthVal = new JTextField("2", 5);
                mRingDepthVal.addFocusListener(focusListener);
                mRingDepthLabel.setLabelFor(mRingDepthVal);
                l.add(mRingDepthVal, GridBagManager.LEFT);
            }
            if (mInsetFromStr != null) {
                String label = "Number of rings to skip from "
                        + mInsetFromStr + ":";
                mInsetLabel = new JLabel(label);
                label = "Inset from " + mInsetFromStr
                        + " by this number of row/columns "
                        + "that get skipped.";
                mInsetLabel.setToolTipText(label);
                l.add(mInsetLabel, GridBagManager.LEFT);
                mInsetVal = new JTextField("2", 5);
                mInsetVal.addFocusListener(focusListener);
                mInsetLabel.setLabelFor(mInsetVal);
                l.add(mInsetVal, GridBagManager.LEFT);
            }
            mStaggerCB = new JCheckBox("Stagger Pins");
            mStaggerCB.addFocusListener(focusListener);
            mStaggerCB.setToolTipText(
                    "If checked, adjacent pins will be offset by the pitch values.");
            l.add(mStaggerCB, GridBagManager.LEFT);

            l.popNl();
            // Pin pad template
            // Shape, Rotation, Size

            l.push(GridBagManager.LEFT_REMAINX.noInsets());
            mShapeLabel = new JLabel("Shape:");
            l.add(mShapeLabel, GridBagManager.LEFT);
            // The shape combo lists every PadShapeStyle. Its action listener leads to visibility,
            // so the size and rotation fields always match the chosen shape.
            mCBShape = l.add(new JComboBox<PadShapeStyle>());
            mCBShape.removeAllItems();
            for (PadShapeStyle shape : PadShapeStyle.values()) {
                mCBShape.addItem(shape);
            }
            mCBShape.addActionListener(actionListener);
            mLblPadSize = l.add("Size:",
                    GridBagManager.LEFT);
            mTxtPadSize = l.add(new JTextField(10));
            mUnitsPanel.addTextField(mTxtPadSize);
            // Default pad size; the second size is only shown for Rect pads.
            mTxtPadSize.setText("1000");
            mTxtPadSize2Label = l.add("x");
            mTxtPadSize2 = l.add(new JTextField(10));
            mUnitsPanel.addTextField(mTxtPadSize2);
            mTxtPadSize2.setText("1500");
            mLabelRotation = l.add("Rotation:");
            mTxtRotation = l.add(new JTextField(10));
            mTxtRotation.setText("0.00");

            l.popNl();

            l.addFillX();
            l.popNl();
        }

        /**
         * Called before this is put on screen, and anytime the type of
         * calculation providing the array size and shape change.
         */
        public void visibility() {
            // Shows the controls for the selected spec type: width and height for SIZE_AND_COUNT
            // and SIZE_AND_PITCH, rows and columns for COUNT_AND_PITCH and SIZE_AND_COUNT, and
            // pitch for SIZE_AND_PITCH and COUNT_AND_PITCH. Each direct mode therefore shows
            // exactly the two quantities the user enters, and the inherit modes show none of them.
            mWidthVal.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_COUNT
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_PITCH);
            mHeightVal.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_COUNT
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_PITCH);
            mWidthLabel.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_COUNT
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_PITCH);
            mHeightLabel.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_COUNT
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_PITCH);

            mRowsLabel.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.COUNT_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_COUNT);
            mRowsVal.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.COUNT_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_COUNT);
            mColumnsLabel.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.COUNT_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_COUNT);
            mColumnsVal.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.COUNT_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_COUNT);
            mPinPitchXLabel.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.COUNT_AND_PITCH);
            mPinPitchXVal.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.COUNT_AND_PITCH);
            mPinPitchYLabel.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.COUNT_AND_PITCH);
            mPinPitchYVal.setVisible(((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.COUNT_AND_PITCH);
            // Pad controls are hidden for the INHERIT_ALL types, whose pad shape comes from the
            // enclosing group.
            boolean shapesVisible = ((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.INHERIT_FROM_OUTER
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.INHERIT_FROM_INNER
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_PITCH
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.SIZE_AND_COUNT
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.COUNT_AND_PITCH;
            mShapeLabel.setVisible(shapesVisible);
            // Stagger is also hidden for INHERIT_FROM_OUTER and INHERIT_FROM_INNER, because
            // getStagger reads the enclosing group's box in those modes.
            mStaggerCB.setVisible(shapesVisible
                    && ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() != RingSpecType.INHERIT_FROM_OUTER
                    && ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() != RingSpecType.INHERIT_FROM_INNER);
            mCBShape.setVisible(shapesVisible);
            mLblPadSize.setVisible(shapesVisible);
            mTxtPadSize.setVisible(shapesVisible);
            // The inset field shows for all four inherit types, and its label and tip name the
            // outer or inner ring to match the choice.
            boolean needInsetOuter = ((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.INHERIT_ALL_FROM_OUTER
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.INHERIT_FROM_OUTER;
            boolean needInset = needInsetOuter || ((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.INHERIT_ALL_FROM_INNER
                    || ((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.INHERIT_FROM_INNER;
            mInsetLabel.setVisible(needInset);
            mInsetVal.setVisible(needInset);
            mInsetLabel.setText(
                    needInsetOuter ? "Number of rings to skip from outer ring:"
                            : "Number of rings to skip from inner ring");
            mInsetLabel.setToolTipText(needInsetOuter
                    ? "Inset from outer ring by this number of row/columns that get skipped."
                    : "Inset from inner ring by this number of row/columns that get skipped.");
            // Check if the background color of the pitch values should change
            if (getRingType() == RingSpecType.SIZE_AND_PITCH) {
                // Make sure the height and width are a multiple of the
                // individual pitch x and pitch y
                Unit unit = getUnitDist();
                // In SIZE_AND_PITCH the count is size / pitch + 1, so a size that is not a
                // multiple of the pitch is truncated. With a height of 7500 and a Y pitch of 2000,
                // 7500 % 2000 is 1500 and the Y pitch field turns yellow; a height of 8000 would
                // leave it white. The test compares values after unit conversion.
                if ((unit.fromUserString(mHeightVal.getText(),
                        0) % unit
                                .fromUserString(mPinPitchYVal.getText(), 1)) == 0) {
                    mPinPitchYVal.setBackground(ColorOk);
                } else {
                    mPinPitchYVal.setBackground(ColorWarn);
                }
                if ((unit
                        .fromUserString(mWidthVal.getText(), 0) % unit
                                .fromUserString(mPinPitchXVal.getText(), 1)) == 0) {
                    mPinPitchXVal.setBackground(ColorOk);
                } else {
                    mPinPitchXVal.setBackground(ColorWarn);
                }
            } else {
                mPinPitchYVal.setBackground(ColorOk);
                mPinPitchXVal.setBackground(ColorOk);
            }

            // Rect pads show a second size, Circle pads hide rotation, and Circle and Octagon
            // relabel the size as a diameter.
            PadShapeStyle padShapeStyle = (PadShapeStyle) mCBShape
                    .getSelectedItem();
            boolean need2PadShapeSizes = padShapeStyle == PadShapeStyle.Rect;
            boolean needRot = padShapeStyle != PadShapeStyle.Circle;
            mLabelRotation.setVisible(shapesVisible && needRot);
            mTxtRotation.setVisible(shapesVisible && needRot);
            mTxtPadSize.setVisible(shapesVisible);
            mTxtPadSize2Label
                    .setVisible(shapesVisible && need2PadShapeSizes);
            mTxtPadSize2.setVisible(shapesVisible && need2PadShapeSizes);
            if (padShapeStyle == PadShapeStyle.Circle
                    || padShapeStyle == PadShapeStyle.Octagon) {
                mLblPadSize.setText("Diameter:");
            } else {
                mLblPadSize.setText("Size:");
            }
        }

        RowAndColumn getNumRowsAndColumns() {
            // Count modes read rows and columns straight from the fields, with 1 used for
            // unreadable text.
            if ((((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_COUNT)
                    || (((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.COUNT_AND_PITCH)) {
                return new RowAndColumn(
                        AFieldValidator.getInt(mRowsVal.getText(), 1),
                        AFieldValidator.getInt(mColumnsVal.getText(), 1));
            } else {
                // Size-and-pitch derives counts from the spans: a width of 7500 with an X pitch of
                // 2000 gives 7500 / 2000 + 1 = 4 columns, the integer division dropping the
                // remainder. For inherit modes the index-based getNumRowsAndColumns reads the
                // enclosing group instead of this method.
                Unit unit = getUnitDist();
                return new RowAndColumn((int) (unit
                        .fromUserString(mHeightVal.getText(), 0)
                        / unit.fromUserString(mPinPitchYVal.getText(), 1)) + 1,
                        (int) (unit
                                .fromUserString(mWidthVal.getText(), 0)
                                / unit.fromUserString(mPinPitchXVal.getText(),
                                        1))
                                + 1);
            }
        }

        /**
         * Pitch modes read both pitches directly from their fields.
         */
        APoint2D getPitchXAndY() {
            Unit unit = getUnitDist();
            if ((((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() == RingSpecType.SIZE_AND_PITCH)
                    || (((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() == RingSpecType.COUNT_AND_PITCH)) {
                return new APoint2D(
                        unit.fromUserString(mPinPitchXVal.getText(), 0),
                        unit.fromUserString(mPinPitchYVal.getText(), 0));
            } else {
                // Size-and-count divides each span by its count: a width of 12500 over 6 columns
                // gives an X pitch of 2083, the remainder dropped.
                return new APoint2D(
                        unit.fromUserString(mWidthVal.getText(),
                                0) / AFieldValidator
                                        .getInt(mColumnsVal.getText(), 1),
                        unit.fromUserString(mHeightVal.getText(), 0)
                        / AFieldValidator.getInt(mRowsVal.getText(), 1));
            }
        }

        // Bounds of the pin centers, centered at the origin.
        ARect calculateBounds() {
            // Modes that are not size-based take the count-and-pitch path, where the span is
            // (count - 1) × pitch; 20 columns at 2000 give 38000. Size modes use width and height
            // as entered.
            long width = 0;
            long height = 0;
            Unit unit = getUnitDist();
            // Array and ring info
            if ((((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() != RingSpecType.SIZE_AND_COUNT)
                    && (((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() != RingSpecType.SIZE_AND_PITCH)) {
                // Pitch and count. Find H & W
                width = (AFieldValidator.getInt(mColumnsVal.getText(),
                        1) - 1)
                        * unit.fromUserString(mPinPitchXVal.getText(), 0);
                height = (AFieldValidator.getInt(mRowsVal.getText(),
                        1) - 1)
                        * unit.fromUserString(mPinPitchYVal.getText(), 0);
            } else {
                width = unit.fromUserString(mWidthVal.getText(), 0);
                height = unit.fromUserString(mHeightVal.getText(), 0);
            }
            ARect rect = new ARect();
            rect.setSize(width, height);
            rect.moveCenterTo(0, 0);
            return rect;
        }

        /**
         * Pad footprint centered at the origin. A shape whose name contains "Rect" uses both
         * sizes; every other shape is a square whose side is the first size.
         */
        private ARect getShapeBounds() {
            Unit unit = getUnitDist();
            long width = unit.fromUserString(mTxtPadSize.getText());
            long height = unit.fromUserString(mTxtPadSize2.getText());
            ARect ans = new ARect();
            if (mCBShape.getSelectedItem().toString().contains("Rect")) {
                ans.setSize(width, height);
            } else {
                ans.setSize(width, width);
            }
            ans.moveCenterTo(0, 0);
            return ans;
        }

        /**
         * Opening inside a ring's pin centers: the span minus the ring depth times two pitches on
         * each axis. A 38000-wide ring of depth 2 at pitch 2000 leaves 38000 − 2 × 2 × 2000 =
         * 30000. A group without ring depth returns a zero-size rectangle.
         */
        protected ARect calculateInnerBounds() {
            long width = 0;
            long height = 0;
            Unit unit = getUnitDist();
            // Array and ring info
            if ((((AComboBoxItem) mSpecType.getSelectedItem())
                    .getKey() != RingSpecType.SIZE_AND_COUNT)
                    && (((AComboBoxItem) mSpecType.getSelectedItem())
                            .getKey() != RingSpecType.SIZE_AND_PITCH)) {
                // These reads use Integer.parseInt and fromUserString without a fallback value, so
                // unreadable text is not defaulted as in calculateBounds.
                width = (Integer
                        .parseInt(mColumnsVal
                                .getText())
                        - 1)
                        * unit.fromUserString(mPinPitchXVal.getText());
                height = (Integer.parseInt(
                        mRowsVal.getText()) - 1)
                        * unit.fromUserString(mPinPitchYVal.getText());
            } else {
                width = unit.fromUserString(mWidthVal.getText());
                height = unit.fromUserString(
                        mHeightVal.getText());
            }
            if (this.mIncludeRingDepth) {
                APoint2D pitchVals = getPitchXAndY();
                width -= getRingDepth() * 2 * pitchVals.getX();
                height -= getRingDepth() * 2 * pitchVals.getY();
            } else {
                width = height = 0;
            }
            ARect rect = new ARect();
            rect.setSize(width, height);
            rect.moveCenterTo(0, 0);
            return rect;
        }

        // Check out fields. Flush error warnings if needed
        protected boolean validateInput() {
            // Checks only the fields the current spec type uses; the first failing validator
            // throws and the method returns false. Counts, the inset and the ring depth must lie
            // between 1 and 10000000000, and sizes, pitches and pad sizes must parse as numbers.
            try {
                if (((AComboBoxItem) mSpecType.getSelectedItem())
                        .getKey() == RingSpecType.SIZE_AND_COUNT
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.SIZE_AND_PITCH) {
                    AFieldValidator.validateDouble(mWidthVal);
                    AFieldValidator.validateDouble(mHeightVal);
                }
                if (((AComboBoxItem) mSpecType.getSelectedItem())
                        .getKey() == RingSpecType.SIZE_AND_PITCH
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.COUNT_AND_PITCH) {
                    AFieldValidator.validateDouble(mPinPitchXVal);
                    AFieldValidator.validateDouble(mPinPitchYVal);
                }
                if (((AComboBoxItem) mSpecType.getSelectedItem())
                        .getKey() == RingSpecType.SIZE_AND_COUNT
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.COUNT_AND_PITCH) {
                    AFieldValidator.validateLong(mRowsVal, 1,
                            10000000000L);
                    AFieldValidator.validateLong(mColumnsVal, 1,
                            10000000000L);
                }
                boolean needInsetOuter = ((AComboBoxItem) mSpecType.getSelectedItem())
                        .getKey() == RingSpecType.INHERIT_ALL_FROM_OUTER
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.INHERIT_FROM_OUTER;
                boolean needInset = needInsetOuter
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.INHERIT_ALL_FROM_INNER
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.INHERIT_FROM_INNER;
                if (needInset) {
                    AFieldValidator.validateLong(mInsetVal, 1,
                            10000000000L);
                }
                if (mIncludeRingDepth) {
                    AFieldValidator.validateLong(mRingDepthVal, 1,
                            10000000000L);
                }
                // Check the shape values
                boolean shapesVisible = ((AComboBoxItem) mSpecType.getSelectedItem())
                        .getKey() == RingSpecType.INHERIT_FROM_OUTER
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.INHERIT_FROM_INNER
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.SIZE_AND_PITCH
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.SIZE_AND_COUNT
                        || ((AComboBoxItem) mSpecType.getSelectedItem())
                                .getKey() == RingSpecType.COUNT_AND_PITCH;
                PadShapeStyle padShapeStyle = (PadShapeStyle) mCBShape
                        .getSelectedItem();
                boolean need2PadShapeSizes = padShapeStyle == PadShapeStyle.Rect;

                if (shapesVisible) {
                    AFieldValidator.validateDouble(mTxtPadSize);
                }
                if (shapesVisible && need2PadShapeSizes) {
                    AFieldValidator.validateDouble(mTxtPadSize2);
                }
                // Rotation is validated in every mode, including those where its field is hidden.
                AFieldValidator.validateDouble(mTxtRotation);
                return true;
            } catch (AFieldValidator.AFieldValidationException err) {
                return false;
            }
        }

        // Default perimeter.
        protected long calculateDefaultPerimeter() {
            // Equals the perimeter of the pin-center rectangle grown by one pitch per axis, 2(w +
            // px) + 2(h + py), which is the default outline. A 38000 × 38000 ring at pitch 2000
            // gives 160000.
            ARect bounds = calculateBounds();
            APoint2D pitchVals = getPitchXAndY();
            return bounds.width() * 2 + bounds.height() * 2
                    + pitchVals.getX() * 2 + pitchVals.getY() * 2;
        }

        // //////////////////////////////////////////////
        // Return the default text that can be used for calculations based on
        // defaults.
        // Default perimeter.
        protected String calculateDefaultPerimeterStr() {
            // Converts to the user's current distance unit for display in the perimeter field.
            Unit unit = getUnitDist();
            return unit.toUserStr(calculateDefaultPerimeter());
        }

        /**
         * Default outline width: pin span plus one X pitch, matching the default branch of
         * calculateOutlineBounds.
         */
        protected String calculateDefaultOutlineWidthStr() {
            Unit unit = getUnitDist();
            ARect bounds = calculateBounds();
            APoint2D pitchVals = getPitchXAndY();
            return unit
                    .toUserStr(bounds.width() + pitchVals.getX());
        }

        protected String calculateDefaultOutlineHeightStr() {
            Unit unit = getUnitDist();
            ARect bounds = calculateBounds();
            APoint2D pitchVals = getPitchXAndY();
            return unit
                    .toUserStr(bounds.height() + pitchVals.getY());
        }

        /**
         * Reads the rotation as a double, falling back to 0.0 when the field fails validation.
         */
        public double getRotation() {
            try {
                return AUtil.doubleFromString(
                        AFieldValidator.validateDouble(mTxtRotation));
            } catch (AFieldValidationException ex) {

            }
            return 0.0;
        }
    }

    // Center array with two outer rings
    protected final AComboBoxItem mArray2Rings = new AComboBoxItem(
            "Center Array with Two Outer Rings",
            null,
            PkgStyleType.ARRAY_2RINGS);
    // Center array and one ring
    protected final AComboBoxItem mArray1Ring = new AComboBoxItem(
            "Center Array with One Outer Ring",
            null,
            PkgStyleType.ARRAY_1RING);
    /**
     * Pattern-type items carry PkgStyleType keys, which the hasOuterRing, hasInnerRing and
     * hasCenterArray tests compare.
     */
    protected final AComboBoxItem m2Rings = new AComboBoxItem("Two Rings",
            null,
            PkgStyleType.TWO_RINGS);
    protected final AComboBoxItem m1Ring = new AComboBoxItem("One Ring",
            null,
            PkgStyleType.ONE_RING);
    protected final AComboBoxItem mUniformArray = new AComboBoxItem(
            "Uniform Array",
            null,
            PkgStyleType.UNIFORM_ARRAY);
    /**
     * Spec-type items are shared by the groups. adjustAllowableRingTypes builds each group's list
     * from these same objects and compares the current choice against them by identity, so each
     * must remain a single instance.
     */
    protected final AComboBoxItem mInheritFromOuter = new AComboBoxItem(
            "Inherit pin pitch from outer ring",
            null,
            RingSpecType.INHERIT_FROM_OUTER);
    protected final AComboBoxItem mInheritAllFromOuter = new AComboBoxItem(
            "Inherit pin pitch and pin shape from outer ring",
            null,
            RingSpecType.INHERIT_ALL_FROM_OUTER);
    protected final AComboBoxItem mInheritFromInner = new AComboBoxItem(
            "Inherit pin pitch from inner ring",
            null,
            RingSpecType.INHERIT_FROM_INNER);
    protected final AComboBoxItem mInheritAllFromInner = new AComboBoxItem(
            "Inherit pin pitch and pin shape from inner ring",
            null,
            RingSpecType.INHERIT_ALL_FROM_INNER);
    protected final AComboBoxItem mCountAndPitch = new AComboBoxItem(
            "Specify row/column count and pitch",
            null,
            RingSpecType.COUNT_AND_PITCH);
    protected final AComboBoxItem mSizeAndPitch = new AComboBoxItem(
            "Specify total width/height (pin centers) and pitch",
            null,
            RingSpecType.SIZE_AND_PITCH);
    protected final AComboBoxItem mSizeAndCount = new AComboBoxItem(
            "Specify total width/height (pin centers) and row/column count",
            null,
            RingSpecType.SIZE_AND_COUNT);
    protected AComboBox<AComboBoxItem> mPackageStyleType;
    /**
     * Pattern type seen by the previous optionsChanged call; adjustAllowableRingTypes uses it to
     * notice a switch from a style without an inner ring.
     */
    protected Object mPrevPackageStyle;
    protected JTextField mPerimeter;
    protected JTextField mOutlineWidth;
    protected JTextField mOutlineHeight;
    protected AComboBox<AComboBoxItem> mPinCorner;
    protected JLabel mPinCountInformation;
    /**
     * Indexed by UNIFORM_ARRAY_INDEX, INNER_RING_INDEX and OUTER_RING_INDEX, and filled in
     * createRingCardPanel.
     */
    protected ArrayOrRingInfo mArrayOrRingInfos[] = new ArrayOrRingInfo[3];

    /**
     * Package outline centered at the origin. It starts from the outermost group, the outer ring
     * when the style has one and otherwise the center array, and is then sized by the bound mode
     * chosen on the last card.
     */
    ARect calculateOutlineBounds() {
        Unit unit = getUnitDist();
        ARect rect;
        APoint2D pitchVals;
        // Get outer ring bounds.
        if (hasOuterRing(mPackageStyleType.getSelectedItem())) {
            rect = mArrayOrRingInfos[OUTER_RING_INDEX].calculateBounds();
            pitchVals = mArrayOrRingInfos[OUTER_RING_INDEX]
                    .getPitchXAndY();

        } else {
            rect = mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].calculateBounds();
            pitchVals = mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                    .getPitchXAndY();
        }
        // Perimeter mode spreads the extra length over the four sides. A 38000 × 38000 pin span
        // has perimeter 152000; requesting 160000 gives extra 8000 / 4 = 2000, so the outline
        // becomes 40000 × 40000. A request at or below the pin perimeter leaves the pin span
        // itself as the outline.
        if (mBoundPerimeterBtn.isSelected()) {
            long calcPerimeter = rect.width() * 2 + rect.height() * 2;
            long overidePerimeter = unit
                    .fromUserString(mPerimeter.getText());
            long extra = overidePerimeter - calcPerimeter;
            extra /= 4;
            if (extra > 0) {
                rect.setSize(rect.width() + extra,
                        rect.height() + extra);
                rect.moveCenterTo(0, 0);
            }
        } else if (mBoundSpecificBtn.isSelected()) {
            // Specific mode uses the typed width and height unchanged.
            rect.setSize(
                    unit.fromUserString(mOutlineWidth.getText()),
                    unit.fromUserString(mOutlineHeight.getText()));
            rect.moveCenterTo(0, 0);
        } else {
            // Default mode adds one pitch per axis, which puts the outline half a pitch beyond the
            // outermost pin centers on each side.
            rect.setSize(rect.width() + pitchVals.getX(),
                    rect.height() + pitchVals.getY());
            rect.moveCenterTo(0, 0);
        }
        return rect;
    }

    /**
     * Logs the message and asks. Only Yes returns true, so No, Cancel or closing the dialog all
     * stop creation.
     */
    protected boolean confirmQuestionableInput(String msg) {
        ALog.logWarn(msg);
        int result = JOptionPane.showConfirmDialog(this, msg,
                "Confirm Data", JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        return result == JOptionPane.YES_OPTION;

    }

    /**
     * Full check before creation: names, the bound fields of the chosen mode, each used group's
     * fields, then overlap tests. Field errors return false with the validator's own feedback,
     * name clashes are logged, and possible overlaps ask the user whether to continue.
     */
    protected boolean validateInput() {
        try {
            AFieldValidator.validateText(mPackageName);
            String childDeviceName = mPackageName.getText();
            DeviceTemplate parent = Design.getDesign(mDb);
            // Repeats PackageForm's name checks, logging a clash here instead of proposing a new
            // name.
            if (parent.getChild(childDeviceName) != null) {
                ALog.logError("Duplicate child device name %s",
                        childDeviceName);
                return false;
            }
            String templtName = mPackageTemplateName.getText();
            Substrate sub = getSubstrate();
            if (sub == null
                    || (DeviceTemplate.getDeviceTemplate(sub,
                            templtName) != null)) {
                ALog.logError("Duplicate device template name %s",
                        templtName);
                return false;
            }
            // Default mode has no bound field to check, because its outline is computed entirely
            // from the groups.
            if (mBoundPerimeterBtn.isSelected()) {
                AFieldValidator.validateDouble(mPerimeter);
            } else if (mBoundSpecificBtn.isSelected()) {
                AFieldValidator.validateDouble(mOutlineWidth);
                AFieldValidator.validateDouble(mOutlineHeight);
            }
            // //////////////////////////////////////
            // Validate the ring info
            // In some cases, error info has been flushed to log.
            //
            if (hasOuterRing(mPackageStyleType.getSelectedItem())) {
                if (!mArrayOrRingInfos[OUTER_RING_INDEX]
                        .validateInput()) {
                    return false;
                }
            }
            if (hasInnerRing(mPackageStyleType.getSelectedItem())) {
                if (!mArrayOrRingInfos[INNER_RING_INDEX]
                        .validateInput()) {
                    return false;
                }
            }
            if (hasCenterArray(mPackageStyleType.getSelectedItem())) {
                if (!mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                        .validateInput()) {
                    return false;
                }
            }
            ///////////////////////////////////////
            // Check for overlaps
            //
            if (hasOuterRing(mPackageStyleType.getSelectedItem())) {
                if (hasInnerRing(mPackageStyleType.getSelectedItem())) {
                    // Each overlap test asks whether the enclosed group's pad-inclusive bounds fit
                    // inside the opening of the ring around it (getInnerBounds), so a possible
                    // clash is raised when pads would reach into that ring's innermost row.
                    if (!getInnerBounds(OUTER_RING_INDEX)
                            .contains(
                                    getBounds(INNER_RING_INDEX, true))) {
                        if (!confirmQuestionableInput(
                                "Outer Ring and Inner ring may overlap. Proceed with current values?")) {
                            return false;
                        }

                    }
                } else if (hasCenterArray(
                        mPackageStyleType.getSelectedItem())) {
                    if (!getInnerBounds(OUTER_RING_INDEX)
                            .contains(getBounds(UNIFORM_ARRAY_INDEX, true))) {
                        if (!confirmQuestionableInput(
                                "Ring and array may overlap. Proceed with current values?")) {
                            return false;
                        }
                    }
                }
            }
            // With both an inner ring and a center array, the array is tested against the inner
            // ring, the nearest ring around it.
            if (hasInnerRing(
                    mPackageStyleType.getSelectedItem())
                    && hasCenterArray(
                            mPackageStyleType.getSelectedItem())) {
                // The center array, including pad shapes, should fit inside
                // the inner ring
                if (!getInnerBounds(INNER_RING_INDEX)
                        .contains(getBounds(UNIFORM_ARRAY_INDEX, true))) {
                    if (!confirmQuestionableInput(
                            "Inner Ring and Center Array bounds may overlap. Proceed with current values?")) {
                        return false;
                    }
                }
            }
            return true;
        } catch (AFieldValidator.AFieldValidationException err) {
            return false;
        }
    }

    /**
     * Runs doCommand, then bins devices and fits the view again; these steps run even when
     * doCommand returned early because validation failed.
     */
    public void createPackage() {
        doCommand();
        OrbitIO o = (OrbitIO) AApp.getApp();
        final Db db = o.getCurrentDb();
        Design currentDesign = Design.getDesign(db);
        // Bin all the devices so they do not end up on an area overlapping the
        // design.
        currentDesign.binAllDevices();
        o.zoomFitCurrentView();
    }

    /**
     * Validates, then within one database transaction updates the pin-count label, starts the
     * package at the outline size, adds one array per used group in the order outer, inner,
     * center, numbers the pins from the chosen corner and bins the devices. Unreadable numbers
     * raise NumberFormatException, which is logged.
     */
    public void doCommand() {
        if (!validateInput()) {
            return;
        }
        // The corner is read before the transaction starts; the corner items carry CompassCorners
        // keys.
        AGeomUtil.CompassCorners corner = (AGeomUtil.CompassCorners) ((AComboBoxItem) mPinCorner
                .getSelectedItem()).getKey();
        try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(getDb(),
                "Create Package");) {
            // /////////////////////////////////
            // Inform user of number of pins to create
            informNumberOfPins(mPackageStyleType.getSelectedItem());
            // Create template and device
            ARect bounds = calculateOutlineBounds();
            // The names go into quoted script strings, so backslashes are doubled first and quotes
            // escaped second; the other order would double the backslashes just added for the
            // quotes. For example a"b becomes a\"b.
            Object deviceObj = Cp.exec(
                    "com.velvevik.orbit.factory.DeviceFactory.startPackage(%s, "
                            + "\"%s\", \"%s\", %dL, %dL);",
                    CpHelper.getObjCmdStr(getSubstrate()),
                    mPackageTemplateName.getText().replace("\\", "\\\\").replace("\"", "\\\""),
                    mPackageName.getText().replace("\\", "\\\\").replace("\"", "\\\""),
                    bounds.width(), bounds.height());
            Device device = (Device) deviceObj;
            String deviceKeyStr = device.getKeyStr();
            Object sel = mPackageStyleType.getSelectedItem();
            // This returns only when the pattern combo has no item selected.
            if (!(sel instanceof AComboBoxItem)) {
                return;
            }
            AComboBoxItem cbi = (AComboBoxItem) sel;
            // Brings panel visibility in line with the style, as optionsChanged does.
            mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].getPanel()
                    .setVisible(cbi.getKey() == PkgStyleType.UNIFORM_ARRAY
                            || cbi.getKey() == PkgStyleType.ARRAY_1RING
                            || cbi.getKey() == PkgStyleType.ARRAY_2RINGS);
            mArrayOrRingInfos[INNER_RING_INDEX].getPanel()
                    .setVisible(cbi.getKey() == PkgStyleType.ARRAY_2RINGS
                            || cbi.getKey() == PkgStyleType.TWO_RINGS);
            mArrayOrRingInfos[OUTER_RING_INDEX].getPanel()
                    .setVisible(cbi.getKey() == PkgStyleType.ARRAY_1RING
                            || cbi.getKey() == PkgStyleType.ARRAY_2RINGS
                            || cbi.getKey() == PkgStyleType.ONE_RING
                            || cbi.getKey() == PkgStyleType.TWO_RINGS);
            // Add rings and array
            // outer ring
            if (hasOuterRing(sel)) {
                // Each group is placed by the lower-left corner of its pin-center bounds, while
                // the index-based helpers resolve inherited pitch, counts and stagger. getShapeStr
                // supplies three arguments (shape name and two sizes), and getNumRings passes the
                // ring depth.
                bounds = getBounds(OUTER_RING_INDEX, false);
                APoint2D pitchVals = getPitchXAndY(OUTER_RING_INDEX);
                RowAndColumn rowsAndCols = getNumRowsAndColumns(
                        OUTER_RING_INDEX);
                Cp.exec(
                        "com.velvevik.orbit.factory.DeviceFactory.addArrayToPackage(curDb(), "
                                + "\"%s\", %dL, %dL, %dL, %dL, %dL, %dL, %s, %dL, %s, (float) %f);",
                        deviceKeyStr, bounds.getLL().getX(),
                        bounds.getLL().getY(), pitchVals.getX(),
                        pitchVals.getY(),
                        rowsAndCols.getColumn(),
                        rowsAndCols.getRow(), getShapeStr(OUTER_RING_INDEX),
                        getNumRings(OUTER_RING_INDEX),
                        Boolean.toString(getStagger(OUTER_RING_INDEX)),
                        getRotation(OUTER_RING_INDEX));
            }
            if (hasInnerRing(sel)) {
                bounds = getBounds(INNER_RING_INDEX, false);
                APoint2D pitchVals = getPitchXAndY(INNER_RING_INDEX);
                RowAndColumn rowsAndCols = getNumRowsAndColumns(
                        INNER_RING_INDEX);
                Cp.exec(
                        "com.velvevik.orbit.factory.DeviceFactory.addArrayToPackage(curDb(), "
                                + "\"%s\", %dL, %dL, %dL, %dL, %dL, %dL, %s, %dL, %s, (float) %f);",
                        deviceKeyStr, bounds.getLL().getX(),
                        bounds.getLL().getY(), pitchVals.getX(),
                        pitchVals.getY(),
                        rowsAndCols.getColumn(),
                        rowsAndCols.getRow(),
                        getShapeStr(INNER_RING_INDEX),
                        getNumRings(INNER_RING_INDEX),
                        Boolean.toString(getStagger(INNER_RING_INDEX)),
                        getRotation(INNER_RING_INDEX));
            }
            if (hasCenterArray(sel)) {
                bounds = getBounds(UNIFORM_ARRAY_INDEX, false);
                APoint2D pitchVals = getPitchXAndY(UNIFORM_ARRAY_INDEX);
                RowAndColumn rowsAndCols = getNumRowsAndColumns(
                        UNIFORM_ARRAY_INDEX);
                // The center array passes 0L where the rings pass their depth.
                Cp.exec(
                        "com.velvevik.orbit.factory.DeviceFactory.addArrayToPackage(curDb(), "
                                + "\"%s\", %dL, %dL, %dL, %dL, %dL, %dL, %s, 0L, %s, (float) %f);",
                        deviceKeyStr, bounds.getLL().getX(),
                        bounds.getLL().getY(), pitchVals.getX(),
                        pitchVals.getY(),
                        rowsAndCols.getColumn(),
                        rowsAndCols.getRow(), getShapeStr(UNIFORM_ARRAY_INDEX),
                        Boolean.toString(getStagger(UNIFORM_ARRAY_INDEX)),
                        getRotation(UNIFORM_ARRAY_INDEX));
            }
            // Assign labels
            Cp.exec(
                    "_MatrixrenamePackPins = com.velvevik.orbit.util.MatrixRenamePins.create(curDb(),"
                            + " \"%s\");",
                    device.getTemplate().getKeyStr());
            // Numbering runs through the script variable created just above, starting from the
            // chosen corner; the finally block removes it whether or not these steps succeed.
            Cp.exec(
                    "_MatrixrenamePackPins.rename(false, \"%s\");",
                    corner.name());
            // Bin all the devices so they don't overlap
            Design currentDesign = Design.getDesign(OrbitIO.getCurDb());
            // Devices are binned inside the transaction here, and createPackage bins them once
            // more afterward.
            currentDesign.binAllDevices();
            OrbitIO.getApp().zoomFitCurrentView();
        } catch (NumberFormatException err) {
            ALog.logError(err, "Invalid string: %s", err.getMessage());
        } finally {
            Cp.exec("unset(\"_MatrixrenamePackPins\");");
        }
    }

    /**
     * Script-argument text for a group's pads: quoted shape name, then the first and second sizes
     * in database units. An inner ring or center array set to INHERIT_ALL_FROM_OUTER uses the
     * outer ring's text, and a center array set to INHERIT_ALL_FROM_INNER uses the inner ring's,
     * which may redirect to the outer one in turn. The outer ring never redirects, so the
     * recursion is at most two levels deep.
     */
    private String getShapeStr(int index) {
        if ((index == INNER_RING_INDEX) || (index == UNIFORM_ARRAY_INDEX)) {
            // Test for inner ring
            if (mArrayOrRingInfos[index]
                    .getRingType() == RingSpecType.INHERIT_ALL_FROM_OUTER) {
                return getShapeStr(OUTER_RING_INDEX);
            }
        }
        // Test for array
        if ((index == UNIFORM_ARRAY_INDEX)
                && (mArrayOrRingInfos[index]
                        .getRingType() == RingSpecType.INHERIT_ALL_FROM_INNER)) {
            return getShapeStr(INNER_RING_INDEX);
        }
        // Normal case
        Unit unit = getUnitDist();

        return String.format("\"%s\", %dL, %dL",
                mArrayOrRingInfos[index].mCBShape.getSelectedItem().toString(),
                unit
                        .fromUserString(mArrayOrRingInfos[index].mTxtPadSize
                                .getText()),
                unit.fromUserString(
                        mArrayOrRingInfos[index].mTxtPadSize2
                                .getText()));
    }

    /**
     * Same redirection as getShapeStr, returning the pad footprint that the overlap checks use.
     */
    private ARect getShapeBounds(int index) {
        if ((index == INNER_RING_INDEX) || (index == UNIFORM_ARRAY_INDEX)) {
            // Test for inner ring
            if (mArrayOrRingInfos[index]
                    .getRingType() == RingSpecType.INHERIT_ALL_FROM_OUTER) {
                return getShapeBounds(OUTER_RING_INDEX);
            }
        }
        // Test for array
        if ((index == UNIFORM_ARRAY_INDEX)
                && (mArrayOrRingInfos[index]
                        .getRingType() == RingSpecType.INHERIT_ALL_FROM_INNER)) {
            return getShapeBounds(INNER_RING_INDEX);
        }
        // Normal case
        return mArrayOrRingInfos[index].getShapeBounds();
    }

    /**
     * Only valid for the rings, since the center array has no depth field.
     */
    private long getNumRings(int index) {
        return mArrayOrRingInfos[index].getRingDepth();
    }

    /**
     * True when an inner ring or center array takes pitch and counts from the outer ring.
     */
    private boolean getSpacingFromOuterRingData(int index) {
        // The inner ring and the center array can inherit from the outer ring.
        if ((index == INNER_RING_INDEX) || (index == UNIFORM_ARRAY_INDEX)) {
            return (mArrayOrRingInfos[index]
                    .getRingType() == RingSpecType.INHERIT_FROM_OUTER)
                    || (mArrayOrRingInfos[index]
                            .getRingType() == RingSpecType.INHERIT_ALL_FROM_OUTER);
        }
        return false;
    }

    // ///////////////////////////////////////////////////
    private boolean getSpacingFromInnerRingData(int index) {
        if (index == UNIFORM_ARRAY_INDEX) {
            return (mArrayOrRingInfos[index]
                    .getRingType() == RingSpecType.INHERIT_FROM_INNER)
                    || (mArrayOrRingInfos[index]
                            .getRingType() == RingSpecType.INHERIT_ALL_FROM_INNER);
        }
        return false;
    }

    /**
     * Pin-center span from the resolved pitch and counts, centered at the origin: 12 columns at
     * pitch 2000 span 22000. With includeShape the box is expanded by half the pad width and
     * height so it covers the pads too.
     */
    private ARect getBounds(int index, boolean includeShape) {
        ARect bounds = new ARect();
        APoint2D pitchVals = getPitchXAndY(index);
        RowAndColumn rowsAndCols = getNumRowsAndColumns(index);
        bounds.setSize(pitchVals.getX() * (rowsAndCols.getColumn() - 1),
                pitchVals.getY() * (rowsAndCols.getRow() - 1));
        bounds.moveCenterTo(0, 0);
        if (includeShape) {
            ARect sBnds = getShapeBounds(index);
            bounds = bounds.expandBy(sBnds.width() / 2, sBnds.height() / 2);

        }
        return bounds;
    }

    /**
     * Region inside a ring's innermost pad row: its span shrunk by (depth − 1) pitches plus half a
     * pad per axis. With depth 2, pitch 2000 and a 1000 pad, expandBy receives −2500 on each axis.
     * The center array returns an empty rectangle.
     */
    private ARect getInnerBounds(int index) {
        if (index == UNIFORM_ARRAY_INDEX) {
            // Uniform array has no inner bounds.
            return new ARect();
        }
        ARect sBnds = getShapeBounds(index);
        ARect bounds = getBounds(index, false);
        APoint2D pitchVals = getPitchXAndY(index);
        long offsetX = (mArrayOrRingInfos[index].getRingDepth() - 1)
                * pitchVals.getX();
        long offsetY = (mArrayOrRingInfos[index].getRingDepth() - 1)
                * pitchVals.getY();
        return bounds.expandBy(-offsetX - sBnds.width() / 2,
                -offsetY - sBnds.height() / 2);
    }

    //////////////////////////////////////////////////
    private APoint2D getPitchXAndY(int index) {
        // Inherited pitch comes straight from the outer group, or recursively from the inner ring,
        // which may itself inherit from the outer one.
        if (getSpacingFromOuterRingData(index)) {
            return mArrayOrRingInfos[OUTER_RING_INDEX].getPitchXAndY();
        } else if (getSpacingFromInnerRingData(index)) {
            return getPitchXAndY(INNER_RING_INDEX);
        }
        return mArrayOrRingInfos[index].getPitchXAndY();
    }

    /**
     * Pin count of a group: the full grid minus the hollow inside a ring. A 20 × 20 ring of depth
     * 2 has 400 − 16 × 16 = 144 pins; a negative result becomes 0.
     */
    private int calculateNumberOfPins(int index) {
        RowAndColumn rowCol = getNumRowsAndColumns(index);
        int num = rowCol.getColumn() * rowCol.getRow()
                - (getIncludeRingDepth(index)
                        ? (rowCol.getColumn() - getRingDepth(index) * 2)
                                * (rowCol.getRow() - getRingDepth(index) * 2)
                        : 0);
        // A staggered grid uses about half the sites: 20 × 20 gives 400 / 2 = 200, plus 1 only for
        // an odd row count. A depth-2 ring then removes 16 × 16 / 2 = 128 hollow sites, leaving
        // 72.
        if (getStagger(index) == false) {
            return num > 0 ? num : 0;
        } else {
            // Staggered pins: about half of the grid positions are used
            int total = rowCol.getColumn() * rowCol.getRow() / 2
                    + (rowCol.getRow() % 2 == 1 ? 1 : 0);
            if (getIncludeRingDepth(index)) {
                int numCs = rowCol.getColumn() - getRingDepth(index) * 2;
                int numRs = rowCol.getRow() - getRingDepth(index) * 2;
                total -= (numCs * numRs / 2 + (numRs % 2 == 1 ? 1 : 0));
            }
            return total > 0 ? total : 0;
        }
    }

    private boolean getIncludeRingDepth(int index) {
        return mArrayOrRingInfos[index].getIncludeRingDepth();
    }

    private int getRingDepth(int index) {
        return (int) mArrayOrRingInfos[index].getRingDepth();
    }

    /**
     * Counts for inherit modes: the enclosing group's counts minus (its depth + the skipped rings)
     * on each side. An outer ring of 20 columns, depth 2, with 2 skipped gives 20 − (2 + 2) × 2 =
     * 12 columns. A center array inheriting from the inner ring starts from the inner ring's own
     * resolved counts, so two-level chains resolve too.
     */
    private RowAndColumn getNumRowsAndColumns(int index) {
        if (getSpacingFromOuterRingData(index)) {
            RowAndColumn other = mArrayOrRingInfos[OUTER_RING_INDEX]
                    .getNumRowsAndColumns();
            // The group's getNumRowsAndColumns builds a new RowAndColumn on every call, so
            // adjusting this one leaves the outer group's values untouched.
            other.setColumn(other.getColumn() - (int) (mArrayOrRingInfos[OUTER_RING_INDEX]
                    .getRingDepth()
                    + mArrayOrRingInfos[index]
                            .getNumRingsToSkip())
                    * 2);
            other.setRow(other.getRow() - (int) (mArrayOrRingInfos[OUTER_RING_INDEX]
                    .getRingDepth()
                    + mArrayOrRingInfos[index]
                            .getNumRingsToSkip())
                    * 2);
            return other;
        }
        if (getSpacingFromInnerRingData(index)) {
            RowAndColumn other = getNumRowsAndColumns(INNER_RING_INDEX);
            other.setColumn(other.getColumn() - (int) (mArrayOrRingInfos[INNER_RING_INDEX]
                    .getRingDepth()
                    + mArrayOrRingInfos[index]
                            .getNumRingsToSkip())
                    * 2);
            other.setRow(other.getRow() - (int) (mArrayOrRingInfos[INNER_RING_INDEX]
                    .getRingDepth()
                    + mArrayOrRingInfos[index]
                            .getNumRingsToSkip())
                    * 2);
            return other;
        }
        return mArrayOrRingInfos[index].getNumRowsAndColumns();
    }

    /**
     * Stagger follows the same inheritance as pitch: the outer ring's box for outer inheritance,
     * and recursion through the inner ring for inner inheritance.
     */
    private boolean getStagger(int index) {
        JCheckBox checkbox = mArrayOrRingInfos[index].getStaggerCB();
        if (getSpacingFromOuterRingData(index)) {
            checkbox = mArrayOrRingInfos[OUTER_RING_INDEX].getStaggerCB();
        } else if (getSpacingFromInnerRingData(index)) {
            return getStagger(INNER_RING_INDEX);
        }
        return checkbox.isSelected();
    }

    private double getRotation(int index) {
        return mArrayOrRingInfos[index].getRotation();
    }

    /**
     * Every style except UNIFORM_ARRAY has an outer ring; a null selection counts as none.
     */
    private boolean hasOuterRing(Object sel) {
        if (!(sel instanceof AComboBoxItem)) {
            return false;
        }
        AComboBoxItem cbi = (AComboBoxItem) sel;
        return cbi.getKey() != PkgStyleType.UNIFORM_ARRAY;
    }

    /**
     * Only ARRAY_2RINGS and TWO_RINGS have an inner ring.
     */
    private boolean hasInnerRing(Object sel) {
        if (!(sel instanceof AComboBoxItem)) {
            return false;
        }
        AComboBoxItem cbi = (AComboBoxItem) sel;
        return cbi.getKey() == PkgStyleType.ARRAY_2RINGS
                || cbi.getKey() == PkgStyleType.TWO_RINGS;
    }

    /**
     * The three array styles have a center array; ONE_RING and TWO_RINGS do not.
     */
    private boolean hasCenterArray(Object sel) {
        if (!(sel instanceof AComboBoxItem)) {
            return false;
        }
        AComboBoxItem cbi = (AComboBoxItem) sel;
        return cbi.getKey() == PkgStyleType.UNIFORM_ARRAY
                || cbi.getKey() == PkgStyleType.ARRAY_1RING
                || cbi.getKey() == PkgStyleType.ARRAY_2RINGS;
    }

    /**
     * Update the outline visibility or values based on selection.
     */
    protected void outlineVisibility(Object sel) {
        // Enables the fields of the selected bound mode and fills them with defaults from the
        // outermost group, the outer ring when present and otherwise the center array. Default
        // mode disables all three fields but still shows the computed width and height.
        if (mBoundPerimeterBtn.isSelected()) {
            mPerimeter.setEnabled(true);
            mOutlineWidth.setEnabled(false);
            mOutlineHeight.setEnabled(false);
            if (hasOuterRing(sel)) {
                mPerimeter.setText(mArrayOrRingInfos[OUTER_RING_INDEX]
                        .calculateDefaultPerimeterStr());
            } else {
                mPerimeter.setText(mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                        .calculateDefaultPerimeterStr());
            }
        } else if (mBoundSpecificBtn.isSelected()) {
            mPerimeter.setEnabled(false);
            mOutlineWidth.setEnabled(true);
            mOutlineHeight.setEnabled(true);
            if (hasOuterRing(sel)) {
                mOutlineWidth.setText(mArrayOrRingInfos[OUTER_RING_INDEX]
                        .calculateDefaultOutlineWidthStr());
                mOutlineHeight.setText(mArrayOrRingInfos[OUTER_RING_INDEX]
                        .calculateDefaultOutlineHeightStr());
            } else {
                mOutlineWidth
                        .setText(mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                                .calculateDefaultOutlineWidthStr());
                mOutlineHeight.setText(mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                        .calculateDefaultOutlineHeightStr());
            }
        } else {
            mPerimeter.setEnabled(false);
            mOutlineWidth.setEnabled(false);
            mOutlineHeight.setEnabled(false);
            if (hasOuterRing(sel)) {
                mOutlineWidth.setText(mArrayOrRingInfos[OUTER_RING_INDEX]
                        .calculateDefaultOutlineWidthStr());
                mOutlineHeight.setText(mArrayOrRingInfos[OUTER_RING_INDEX]
                        .calculateDefaultOutlineHeightStr());
            } else {
                mOutlineWidth
                        .setText(mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                                .calculateDefaultOutlineWidthStr());
                mOutlineHeight.setText(mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                        .calculateDefaultOutlineHeightStr());
            }
        }
    }

    /**
     * Builds the pin-count label with one part per group the style uses, followed by their sum.
     */
    protected void informNumberOfPins(Object sel) {
        long total = 0;
        String ans = "Pin count:   ";
        if (hasOuterRing(sel)) {
            long cur = calculateNumberOfPins(OUTER_RING_INDEX);
            total += cur;
            ans = ans + "   Outer: " + cur;
        }
        if (hasInnerRing(sel)) {
            long cur = calculateNumberOfPins(INNER_RING_INDEX);
            total += cur;
            ans = ans + "   Inner: " + cur;
        }
        if (hasCenterArray(sel)) {
            long cur = calculateNumberOfPins(UNIFORM_ARRAY_INDEX);
            total += cur;
            ans = ans + "   Center: " + cur;
        }
        ans = ans + " Total: " + total;
        mPinCountInformation.setText(ans);
    }

    // ///////////////////////////////////////////////
    protected void optionsChanged() {
        // Central refresh, reached after a substrate reload, Enter in the name field, combo and
        // stagger actions, radio changes and field focus loss.
        updateNav();
        // During initialization mPackageStyleType and others are null
        if (mPackageStyleType != null) {
            // Shows only the group panels the style uses. Spec-type lists are rebuilt for the
            // center array and inner ring, while the outer ring keeps its fixed direct-only list.
            Object sel = mPackageStyleType.getSelectedItem();
            mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].getPanel()
                    .setVisible(hasCenterArray(sel));
            mArrayOrRingInfos[INNER_RING_INDEX].getPanel()
                    .setVisible(hasInnerRing(sel));
            mArrayOrRingInfos[OUTER_RING_INDEX].getPanel()
                    .setVisible(hasOuterRing(sel));
            // adjustAllowableRingTypes reads mPrevPackageStyle, so it has to run before that field
            // is updated below.
            if (hasCenterArray(sel)) {
                adjustAllowableRingTypes(UNIFORM_ARRAY_INDEX,
                        mPrevPackageStyle);
                mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].visibility();
            }
            if (hasInnerRing(sel)) {
                adjustAllowableRingTypes(INNER_RING_INDEX,
                        mPrevPackageStyle);
                mArrayOrRingInfos[INNER_RING_INDEX].visibility();
            }
            if (hasOuterRing(sel)) {
                mArrayOrRingInfos[OUTER_RING_INDEX].visibility();
            }
            if (mPrevPackageStyle != sel) {
                mPrevPackageStyle = sel;
            }
            outlineVisibility(sel);
            informNumberOfPins(sel);
        }
        // Repacks the parent window and this dialog so that shown or hidden fields resize them.
        Window w = UIUtil.getParentWindow(this);
        if (w != null) {
            w.invalidate();
            w.pack();
        }
        invalidate();
        pack();
    }

    // /////////////////////////////////////////////
    public void adjustAllowableRingTypes(int index, Object prevSel) {
        // Rebuilds one group's spec-type list for the current style, then restores the previous
        // choice. For ARRAY_2RINGS after a style without an inner ring, a center-array choice that
        // inherited from the outer ring is switched to the matching inner-ring choice, so the
        // array follows the ring nearest to it.
        AComboBoxItem sel = (AComboBoxItem) mPackageStyleType
                .getSelectedItem();
        Object curRingSpecType = mArrayOrRingInfos[index].getSpecType()
                .getSelectedItem();
        if (index == UNIFORM_ARRAY_INDEX) {
            if (sel.getKey() == PkgStyleType.ARRAY_1RING) {
                AComboBoxItem[] ringType = { mInheritAllFromOuter,
                        mInheritFromOuter, mCountAndPitch,
                        mSizeAndPitch,
                        mSizeAndCount };
                mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].setSpecTypes(ringType);
            } else if (sel.getKey() == PkgStyleType.ARRAY_2RINGS) {
                // If the previous style had no inner ring, switch an
                // outer-ring inherit choice to the matching inner-ring one.
                if (!hasInnerRing(prevSel)) {
                    if (curRingSpecType == mInheritAllFromOuter) {
                        curRingSpecType = mInheritAllFromInner;
                    } else if (curRingSpecType == mInheritFromOuter) {
                        curRingSpecType = mInheritFromInner;
                    }
                }
                AComboBoxItem[] ringType = { mInheritAllFromOuter,
                        mInheritFromOuter, mInheritAllFromInner,
                        mInheritFromInner, mCountAndPitch,
                        mSizeAndPitch,
                        mSizeAndCount };
                mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].setSpecTypes(ringType);
            } else if (sel.getKey() == PkgStyleType.UNIFORM_ARRAY) {
                // A uniform array has no ring to inherit from, so only the three direct modes are
                // offered.
                AComboBoxItem[] ringType = { mCountAndPitch,
                        mSizeAndPitch,
                        mSizeAndCount };
                mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].setSpecTypes(ringType);
            }
            mArrayOrRingInfos[index].setSpecType(curRingSpecType);
        } else if (index == INNER_RING_INDEX) {
            if (sel.getKey() == PkgStyleType.ARRAY_1RING) {
                AComboBoxItem[] ringType = { mCountAndPitch, mSizeAndPitch,
                        mSizeAndCount };
                mArrayOrRingInfos[index].setSpecTypes(ringType);
            } else if (sel.getKey() == PkgStyleType.ARRAY_2RINGS
                    || sel.getKey() == PkgStyleType.TWO_RINGS) {
                AComboBoxItem[] ringType = { mInheritAllFromOuter,
                        mInheritFromOuter, mCountAndPitch,
                        mSizeAndPitch,
                        mSizeAndCount };
                mArrayOrRingInfos[index].setSpecTypes(ringType);
            }
            mArrayOrRingInfos[index].setSpecType(curRingSpecType);
        }
    }

    /**
     * Focus listener shared by all group fields; leaving any field refreshes dependent values and
     * pin counts.
     */
    protected class DataFocusListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            optionsChanged();
        }
    }

    // /////////////////////////////////////////////////////////////////////
    public JPanel createRingCardPanel() {
        // Builds the pattern card: pattern-type and start-corner combos, then the outer ring,
        // inner ring and center array groups in that order from top to bottom.
        JPanel panel = new JPanel();
        GridBagManager l = new GridBagManager(panel);
        l.push("Pin Pattern", GridBagManager.FILLX);
        l.push(GridBagManager.LEFT.insetHoriz(0).width(2));
        l.add(new JLabel("Pattern Type:"), GridBagManager.LEFT);
        AComboBoxItem[] pkgType = { mArray2Rings, mArray1Ring, m2Rings,
                m1Ring, mUniformArray };
        mPackageStyleType = new AComboBox<AComboBoxItem>(pkgType);
        mPackageStyleType.addActionListener(e -> optionsChanged());
        // Matches the first item, which the combo selects initially.
        mPrevPackageStyle = mArray2Rings;
        l.add(mPackageStyleType);
        l.newline();
        l.add(new JLabel("Start Pin Numbers:"),
                GridBagManager.LEFT);
        AComboBoxItem[] corners = {
                new AComboBoxItem("South-West",
                        DBEResources.ICON_VIA_NE,
                        CompassCorners.SW),
                new AComboBoxItem("South-East",
                        DBEResources.ICON_VIA_NW,
                        CompassCorners.SE),
                new AComboBoxItem("North-West",
                        DBEResources.ICON_VIA_SE,
                        CompassCorners.NW),
                new AComboBoxItem("North-East",
                        DBEResources.ICON_VIA_SW,
                        CompassCorners.NE), };
        mPinCorner = new AComboBox<AComboBoxItem>(corners);
        l.add(mPinCorner);
        l.pop();
        l.addFillX();
        l.newline();
        // ///////////////////////////
        // Orient the array fields
        //
        // Specification types offered for each group of pins
        AComboBoxItem[] centerRingTypes = { mInheritAllFromInner,
                mInheritFromInner, mInheritAllFromOuter,
                mInheritFromOuter,
                mCountAndPitch, mSizeAndPitch, mSizeAndCount };
        // Center array defaults: span 12500, 6 rows and columns, pitch 2000 and no ring depth. Its
        // list includes every inherit choice, and adjustAllowableRingTypes trims it to what the
        // chosen style allows.
        mArrayOrRingInfos[UNIFORM_ARRAY_INDEX] = new ArrayOrRingInfo(
                "Center Array",
                centerRingTypes, "12500.0", "6", "2000.00", false, "2");
        AComboBoxItem[] innerRingTypes = { mInheritAllFromOuter,
                mInheritFromOuter, mCountAndPitch, mSizeAndPitch,
                mSizeAndCount };
        // The ring defaults nest: the outer ring has 20 per side with depth 2, and skipping 2 more
        // leaves 20 − (2 + 2) × 2 = 12, the inner ring's default count.
        mArrayOrRingInfos[INNER_RING_INDEX] = new ArrayOrRingInfo(
                "Inner Ring",
                innerRingTypes, "7500.0", "12", "2000.00", true, "2");
        AComboBoxItem[] outerRingTypes = { mCountAndPitch, mSizeAndPitch,
                mSizeAndCount };
        mArrayOrRingInfos[OUTER_RING_INDEX] = new ArrayOrRingInfo(
                "Outer Ring",
                outerRingTypes, "7500.0", "20", "2000.00", true, "2");
        // Init. the values for this wizard
        DataFocusListener dfl = new DataFocusListener();
        l.push(GridBagManager.FILLX.insetHoriz(0).width(2));

        mArrayOrRingInfos[OUTER_RING_INDEX]
                .initalize(l, e -> optionsChanged(), dfl);
        mArrayOrRingInfos[INNER_RING_INDEX]
                .initalize(l, e -> optionsChanged(), dfl);
        mArrayOrRingInfos[UNIFORM_ARRAY_INDEX]
                .initalize(l, e -> optionsChanged(), dfl);
        // update the visibility of the options depending on the array
        // calculation types, or stagger (consequently, changing the number of
        // pins)
        mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].getSpecType()
                .addActionListener(e -> optionsChanged());
        // The stagger box gets its action listener only here; initalize gives it just the focus
        // listener.
        mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].getStaggerCB()
                .addActionListener(e -> optionsChanged());
        mArrayOrRingInfos[UNIFORM_ARRAY_INDEX].getCBShape()
                .addActionListener(e -> optionsChanged());
        //
        mArrayOrRingInfos[INNER_RING_INDEX].getSpecType()
                .addActionListener(e -> optionsChanged());
        mArrayOrRingInfos[INNER_RING_INDEX].getStaggerCB()
                .addActionListener(e -> optionsChanged());
        mArrayOrRingInfos[INNER_RING_INDEX].getCBShape()
                .addActionListener(e -> optionsChanged());
        //
        mArrayOrRingInfos[OUTER_RING_INDEX].getSpecType()
                .addActionListener(e -> optionsChanged());
        mArrayOrRingInfos[OUTER_RING_INDEX].getStaggerCB()
                .addActionListener(e -> optionsChanged());
        mArrayOrRingInfos[OUTER_RING_INDEX].getCBShape()
                .addActionListener(e -> optionsChanged());

        l.pop();
        l.pop();
        return panel;
    }

    // /////////////////////////////////////////////////////////////////////
    protected JPanel createBoundCardPanel() {
        JPanel panel = new JPanel();
        GridBagManager l = new GridBagManager(panel);
        l.push("Bound", GridBagManager.FILLALL);

        // Create radio buttons
        mBoundDefaultBtn.setToolTipText(
                "Calculate default outline, By default a perimeter equal to 1/2 the ball pad pitch will be added");
        mBoundPerimeterBtn.setToolTipText(
                "Overide default outline perimeter");
        mBoundSpecificBtn.setToolTipText(
                "Overide default outline by width/height");

        // Any radio change refreshes the outline fields for the current pattern style.
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                outlineVisibility(mPackageStyleType.getSelectedItem());
            }
        };

        mBoundDefaultBtn.addItemListener(listener);
        mBoundPerimeterBtn.addItemListener(listener);
        mBoundSpecificBtn.addItemListener(listener);

        mPerimeter = new JTextField("200.0", 10);
        mUnitsPanel.addTextField(mPerimeter);
        mOutlineWidth = new JTextField("200.0", 10);
        mUnitsPanel.addTextField(mOutlineWidth);
        mOutlineWidth.setToolTipText("Width of outline.");
        mOutlineWidth.setEnabled(false);
        mOutlineHeight = new JTextField("200.0", 10);
        mUnitsPanel.addTextField(mOutlineHeight);
        mOutlineHeight.setToolTipText("Height of outline.");
        mOutlineHeight.setEnabled(false);

        // Add radio buttons to button group
        ButtonGroup bg = new ButtonGroup();
        // The button group keeps exactly one bound mode selected, and Default is the starting
        // mode.
        bg.add(mBoundDefaultBtn);
        bg.add(mBoundPerimeterBtn);
        bg.add(mBoundSpecificBtn);
        mBoundDefaultBtn.setSelected(true);

        l.add(mBoundDefaultBtn, GridBagManager.LEFT);
        l.newline();
        l.add(mBoundPerimeterBtn, GridBagManager.LEFT);
        l.newline();
        l.indent();
        l.add("Perimeter:", mPerimeter, GridBagManager.LEFT);
        l.newline();
        l.add(mBoundSpecificBtn, GridBagManager.LEFT);
        l.newline();
        l.indent();
        l.add("Width", mOutlineWidth, GridBagManager.LEFT);
        l.newline();
        l.indent();
        l.add("Height", mOutlineHeight, GridBagManager.LEFT);
        l.addFillX();
        l.newline();
        l.addFillY();

        l.newline();
        l.push(GridBagManager.RIGHT_REMAINX);
        l.addFillX(); // Fill to buttons flush right

        // Placeholder text; informNumberOfPins replaces it on the next refresh.
        mPinCountInformation = new JLabel("Pin count: 0 + 0 + 10 = 10");
        l.add(mPinCountInformation, GridBagManager.RIGHT);
        l.popNl();
        return panel;
    }

    // /////////////////////////////////////////////////////////////////////
    @Override
    public Unit getUnitDist() {

        // mUnitsPanel stays null until the constructor assigns it after the superclass constructor
        // returns, so earlier calls use the design's unit, or the default distance unit when there
        // is no design.
        if (mUnitsPanel != null) {
            return mUnitsPanel.getUnit();
        } else {
            // Put fences around the possible nullppointer
            Design d = getDesign();
            if (d == null) {
                return Design.getDefaultUnitDist();
            }
            return d.getUnit();
        }
    }

}

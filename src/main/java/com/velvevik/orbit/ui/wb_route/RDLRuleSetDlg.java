/*
 * Dialog for creating or editing an RDL routing rule set on one substrate. showMe looks up the
 * substrate, builds the form, fills its combo boxes and, in edit modes, copies stored constraint
 * values into the widgets through putDbToUI. Edits re-run validateInput, directly for layer combos
 * and after a one-second pause for text fields, to gate the Apply button. Apply runs putUIToDb
 * inside a database transaction, which writes every value back as command strings passed to
 * Cp.exec. The substrate, mode and the rule set being edited are shared fields, so showMe must set
 * them before any other method runs.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AExpression;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.LayerListRenderer;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RDLRuleSetDlg extends RouterRuleSetDlg {
    /**
     * Set by showMe before layout. loadConfigurationBoard and putUIToDb read this field, not their
     * own mode parameters.
     */
    RouterRuleSetDlg.DialogMode mode;
    /**
     * When true, the secondary-layer widgets are still created and listed in doubleFields but are
     * never added to the layout, and the layer strategy combo offers only JustPrimary.
     */
    protected boolean mSingleLayerMode = false;
    JTextField ruleName;
    /**
     * Typed Object because updateRuleSetCombo puts a placeholder String ahead of the RuleSet
     * items.
     */
    JComboBox<Object> cloneFrom;
    JComboBox<Object> editRuleSetCombo;
    JComboBox<Constraint.LayerUseStrategy> lStrategy;
    JComboBox<Constraint.MaxRoutesPerBump> maxRoutesPerBump;
    AColorIcon mIconColor;
    JComboBox<Layer> pLayer, sLayer;
    JTextField pMaxWidth, sMaxWidth;
    JTextField pDefWidth, sDefWidth;
    JTextField pDefClr, sDefClr, sDefTPClr, pDefTPClr;
    JComboBox<Constraint.RouteAngle> pAngle, sAngle;
    JComboBox<Constraint.FinishingFunction> pFinishingFunction, sFinishingFunction;
    protected Substrate substrate;
    /**
     * Set from the rs argument in EditARule mode, by editListener in EditAnyRule mode, and again
     * by putUIToDb after a rule set is written. It stays null until then, or after the placeholder
     * is picked.
     */
    protected RuleSet editingRuleSet;
    JLabel messageLabel;
    JLabel gridDef;
    JButton btnApply;
    /**
     * Holds all eight width and clearance fields, primary and secondary, so validateInput can
     * number-check them and showMe can attach the document listener to each.
     */
    LinkedList<JTextField> doubleFields = new LinkedList<>();

    public RDLRuleSetDlg(Window owner) {
        super(owner);
    }

    /**
     * Builds the bottom row: a message label for validation errors, then the Apply and Close
     * buttons, right-aligned inside one pushed panel.
     */
    protected void loadLastActionButtons(GridBagManager l) {
        l.push(new JPanel(), GridBagManager.RIGHT);
        messageLabel = new JLabel("");
        l.add(messageLabel, GridBagManager.LEFT);
        Font btnFont = messageLabel.getFont();
        // Shrinks the message text four points below the default label font.
        messageLabel.setFont(btnFont.deriveFont((float) (btnFont.getSize() - 4)));
        btnApply = new JButton("Apply");
        l.add(btnApply, GridBagManager.RIGHT);
        btnApply.addActionListener(mApply);
        JButton btnClose = new JButton("Close");
        l.add(btnClose, GridBagManager.RIGHT);
        l.pop();
        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);
    }

    /**
     * Lays out the form in four titled groups: a mode-specific header, the route-group rules,
     * per-layer width and clearance fields, and the layer-dependent angle and finishing rules. It
     * reads the mode field, so showMe must set it first. Each row has a primary column and, unless
     * mSingleLayerMode, a secondary column.
     */
    protected void loadConfigurationBoard(GridBagManager l, RuleSet rs) {
        GridBagConstraints gridLeft = new GridBagConstraints();
        gridLeft.anchor = GridBagConstraints.WEST;
        gridLeft.fill = GridBagConstraints.HORIZONTAL;
        gridLeft.gridwidth = 1;
        gridLeft.weightx = 0.9;
        gridLeft.insets = new Insets(2, 8, 2, 8);

        LayerListRenderer layerRenderer = new LayerListRenderer();
        // Only create mode gets a name field. ruleName stays null in the other modes, and
        // validateInput uses that to skip the name checks.
        if (mode == RouterRuleSetDlg.DialogMode.CreateARule) {
            setTitle("Create new RDL Rule - " + substrate.getName());
            l.pushFillX("New Rule Set");
            String ruleSetName = "Name";
            l.add(new JLabel(ruleSetName));
            ruleName = new JTextField(10);
            ruleName.getDocument().addDocumentListener(mFilterChanged);
            l.add(ruleName);
            l.add(new JLabel("Seed From"));
            cloneFrom = new JComboBox<>();
            cloneFrom.setRenderer(new RuleSetRenderer());
            l.add(cloneFrom);
            l.pop();
        } else if (mode == RouterRuleSetDlg.DialogMode.EditAnyRule) {
            setTitle("Edit RDL Rule Sets - " + substrate.getName());
            l.pushFillX("Edit Rule Set");
            editRuleSetCombo = new JComboBox<>();
            editRuleSetCombo.setRenderer(new RuleSetRenderer());
            l.add(editRuleSetCombo, gridLeft);
            l.pop();
        } else if (mode == RouterRuleSetDlg.DialogMode.EditARule) {
            // In EditARule mode the rule set is fixed by the caller, so no selector combo is
            // built.
            editingRuleSet = rs;
            setTitle("Edit RDL Rule Set " + rs.getName());
        }
        l.newline();

        l.pushFillX("Global Rules For This Route Group");
        l.add(new JLabel("Layer Strategy"), GridBagManager.LEFT);
        lStrategy = new JComboBox<>();
        l.add(lStrategy, gridLeft);
        l.newline();
        l.add(new JLabel("Max Routes Per Bump On Net"), GridBagManager.LEFT);
        maxRoutesPerBump = new JComboBox<>();
        l.add(maxRoutesPerBump, gridLeft);
        l.newline();
        l.add("Color");
        mIconColor = new AColorIcon(16, 16, this.getBackground());
        // A new rule set gets the next color from RuleSetMgr. In EditAnyRule mode the icon keeps
        // the dialog background until a rule set is picked and putDbToUI sets its color.
        if (mode == RouterRuleSetDlg.DialogMode.CreateARule) {
            mIconColor.setColor(RuleSetMgr.nextColor());
        }
        if (mode == RouterRuleSetDlg.DialogMode.EditARule) {
            mIconColor.setColor(rs.getColor());
        }
        JButton mBtnColor = new JButton(mIconColor);
        mBtnColor.setContentAreaFilled(false);
        l.add(mBtnColor, gridLeft);
        mBtnColor.addActionListener(mChangeColor);
        l.newline();
        gridDef = new JLabel("Grid");
        Font f = gridDef.getFont();
        gridDef.setFont(f.deriveFont((float) (f.getSize() - 4)));
        l.add(gridDef);
        l.pop();
        l.newline();

        l.pushFillX("Layer Rules For This Route Group");
        l.add(new JLabel(""), GridBagManager.LEFT);
        l.add(new JLabel("Primary Layer"), GridBagManager.FILLX);
        // Secondary widgets are created whether or not they are shown, so later code can read them
        // without null checks.
        if (!mSingleLayerMode) l.add(new JLabel("Secondary Layer"));
        l.newline();
        l.add(new JLabel("Layer"), GridBagManager.LEFT);
        pLayer = new JComboBox<>();
        pLayer.setRenderer(layerRenderer);
        pLayer.addActionListener(validateListener);
        l.add(pLayer);
        sLayer = new JComboBox<>();
        sLayer.setRenderer(layerRenderer);
        sLayer.addActionListener(validateListener);
        if (!mSingleLayerMode) l.add(sLayer);
        l.newline();
        l.newline();
        l.add(new JLabel("Max Trace Width"), GridBagManager.LEFT);
        pMaxWidth = new JTextField(10);
        l.add(pMaxWidth);
        doubleFields.add(pMaxWidth);
        sMaxWidth = new JTextField(10);
        if (!mSingleLayerMode) l.add(sMaxWidth);
        doubleFields.add(sMaxWidth);
        l.newline();
        l.add(new JLabel("Default Trace Width"), GridBagManager.LEFT);
        pDefWidth = new JTextField(10);
        l.add(pDefWidth);
        doubleFields.add(pDefWidth);
        sDefWidth = new JTextField(10);
        if (!mSingleLayerMode) l.add(sDefWidth);
        doubleFields.add(sDefWidth);
        l.newline();
        l.add(new JLabel("Default Trace-Trace Clr"), GridBagManager.LEFT);
        pDefClr = new JTextField(10);
        l.add(pDefClr);
        doubleFields.add(pDefClr);
        sDefClr = new JTextField(10);
        if (!mSingleLayerMode) l.add(sDefClr);
        doubleFields.add(sDefClr);
        l.newline();
        l.add(new JLabel("Default Trace-Bump Clr"), GridBagManager.LEFT);
        pDefTPClr = new JTextField(10);
        l.add(pDefTPClr);
        doubleFields.add(pDefTPClr);
        sDefTPClr = new JTextField(10);
        if (!mSingleLayerMode) l.add(sDefTPClr);
        doubleFields.add(sDefTPClr);
        l.pop();
        l.newline();

        l.pushFillX("Layer Dependent Rules For All Route Groups");
        l.add(new JLabel(""));
        l.add(new JLabel("Primary Layer"));
        if (!mSingleLayerMode) l.add(new JLabel("Secondary Layer"));
        l.newline();
        l.add(new JLabel("Angle"), GridBagManager.LEFT);
        pAngle = new JComboBox<>();
        l.add(pAngle, gridLeft);
        sAngle = new JComboBox<>();
        if (!mSingleLayerMode) l.add(sAngle, gridLeft);
        l.newline();
        l.add(new JLabel("Finishing "), GridBagManager.LEFT);
        pFinishingFunction = new JComboBox<>();
        l.add(pFinishingFunction, gridLeft);
        sFinishingFunction = new JComboBox<>();
        if (!mSingleLayerMode) l.add(sFinishingFunction, gridLeft);
        l.pop();
        l.newline();
    }

    /**
     * The mode argument is not passed on. loadConfigurationBoard reads the mode field that showMe
     * has already set.
     */
    protected void loadContentPane(GridBagManager l, RouterRuleSetDlg.DialogMode mode, RuleSet rs) {
        loadConfigurationBoard(l, rs);
        loadLastActionButtons(l);
    }

    /**
     * Entry point. Builds and shows the modal dialog for the substrate with the given key.
     * setVisible blocks until the dialog closes because modality is set first.
     */
    public void showMe(String substrateKey, RouterRuleSetDlg.DialogMode mode, RuleSet rs) {
        substrate = OrbitIO.getCurDb().getByKeyStr(Substrate.class, substrateKey);
        this.mode = mode;

        // With no substrate the method returns before any widget is created.
        if (substrate == null) {
            ALog.logWarn("Substrate not found");
            return;
        }

        setModal(true);
        GridBagManager l = new GridBagManager(getContentPane());
        loadContentPane(l, mode, rs);
        setMinimumSize(getPreferredSize());
        pack();
        UIUtil.center(this);
        // Combos are filled after packing. Filling an empty JComboBox auto-selects its first item,
        // which fires validateListener on pLayer and sLayer.
        loadComboBoxes(mode);

        // The clone and edit listeners are attached only after loadComboBoxes, so the automatic
        // selection of the placeholder string does not trigger them.
        if (mode == RouterRuleSetDlg.DialogMode.CreateARule) {
            cloneFrom.addActionListener(cloneListener);
            // Both layer combos received the same list and auto-selected the same first layer.
            // Clearing the secondary avoids the "same layer" error on a fresh rule set.
            sLayer.setSelectedItem(null);
        } else if (mode == RouterRuleSetDlg.DialogMode.EditAnyRule) {
            editRuleSetCombo.addActionListener(editListener);
        } else if (mode == RouterRuleSetDlg.DialogMode.EditARule) {
            putDbToUI(editingRuleSet);
        }
        // Document listeners are added after putDbToUI has filled the fields, so loading stored
        // values does not start the debounce timer.
        for (JTextField tf : doubleFields) {
            tf.getDocument().addDocumentListener(mFilterChanged);
        }
        // Runs once directly so the Apply button and messages match the initial state before the
        // dialog appears.
        validateInput();
        updateGrid();
        setMinimumSize(getPreferredSize());
        setVisible(true);
    }

    /**
     * Returns the rule set selected or last written, or null if none.
     */
    @Override
    public RuleSet getRuleSet() {
        return editingRuleSet;
    }

    /**
     * Runs putUIToDb inside a named transaction from the current database history.
     * try-with-resources closes the transaction even when putUIToDb returns early after an error
     * dialog.
     */
    protected ActionListener mApply = e -> {
        Db db = OrbitIO.getCurDb();
        DbHistory history = db.getHistory();

        try (DbHistory.DbTransaction transaction = history.newDbTransaction("Apply Constraint")) {
            putUIToDb();
        }
    };

    protected ActionListener ruleNameChanged = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            validate();
        }
    };

    /**
     * Writes one numeric layer constraint from a text field. For a Long descriptor,
     * unit.fromUserString converts the user text before it is formatted as a long literal. For an
     * AExpression descriptor, the raw text is quoted as is. Other descriptor types write nothing.
     */
    protected void saveUnitConstraint(RuleSet rs, Constraint.Descriptor<?> d, JTextField textField, Layer layer) {
        Unit unit = Design.getUnit(OrbitIO.getCurDb());
        if (d.getType().equals(Long.class)) {
            Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", \"%s\", (Long) %dL)", new Object[]{rs.getKeyStr(), d.getName(), layer.getKeyStr(),
                    unit.fromUserString(textField.getText())});
        } else if (d.getType().equals(AExpression.class)) {
            Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", \"%s\", \"%s\")", new Object[]{rs.getKeyStr(), d.getName(), layer.getKeyStr(), textField.getText()});
        }
    }

    /**
     * Writes the same combo choice for the given layer into every rule set of the substrate whose
     * parent is null, not just the one being edited. Layer-dependent rules are therefore shared
     * across route groups, as the form's group title says.
     */
    protected void saveARuleForAllRulesSetsInvolvingThisLayer(Constraint.Descriptor<?> desc, JComboBox<?> combo, Layer layer) {
        // Matching rule sets are collected first, so the loop over RuleSet.getRuleSets finishes
        // before any constraint command runs.
        LinkedList<RuleSet> toProcess = new LinkedList<RuleSet>();
        for (RuleSet rs : RuleSet.getRuleSets(substrate)) {
            if (rs.getParent() == null) toProcess.add(rs);
        }
        for (RuleSet rs : toProcess) {
            saveComboConstraint(rs, desc, combo, layer);
        }
    }

    /**
     * The selected item must be a non-null enum constant. Its name() is what gets written. A null
     * layer writes the constraint without a layer key.
     */
    protected void saveComboConstraint(RuleSet rs, Constraint.Descriptor<?> desc, JComboBox<?> combo, Layer layer) {
        Object o = combo.getSelectedItem();
        String s = ((Enum<?>) o).name();
        if (layer != null)
            Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\",\"%s\", \"%s\", \"%s\");", new Object[]{rs.getKeyStr(), desc.getName(), layer.getKeyStr(), s});
        else Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, \"%s\");", new Object[]{rs.getKeyStr(), desc.getName(), s});
    }

    /**
     * Integer.parseInt throws NumberFormatException for text such as "2.5" or an empty field, so
     * the caller must supply whole-number text.
     */
    protected void saveIntegerConstraint(RuleSet rs, Constraint.Descriptor<?> desc, JTextField f, Layer layer) {
        String s = f.getText();
        Integer i = Integer.parseInt(s);
        if (layer != null)
            Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\",\"%s\",  \"%s\", %d);", new Object[]{rs.getKeyStr(), desc.getName(), layer.getKeyStr(), i});
        else Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\",\"%s\",  null, %d);", new Object[]{rs.getKeyStr(), desc.getName(), i});
    }

    /**
     * Layer-independent form of saveComboConstraint, always writing null for the layer.
     */
    protected void saveComboConstraint(RuleSet rs, Constraint.Descriptor<?> desc, JComboBox<?> combo) {
        Object o = combo.getSelectedItem();
        String s = ((Enum<?>) o).name();
        Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, \"%s\");", new Object[]{rs.getKeyStr(), desc.getName(), s});
    }

    /**
     * Writes nothing when layer is null.
     */
    protected void saveStringConstraint(RuleSet rs, Constraint.Descriptor<?> desc, String s, Layer layer) {
        if (layer != null)
            Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\",\"%s\",  \"%s\", \"%s\");", new Object[]{rs.getKeyStr(), desc.getName(), layer.getKeyStr(), s});
    }

    /**
     * Copies the whole form into the database. It resolves the rule set name, creates the rule set
     * in create mode, then looks it up, clears its constraints and sets its color. It then sets
     * the routing layers and writes every per-layer value before the two layer-independent combos.
     * It needs a name source and a primary layer, and stops with an error dialog otherwise.
     */
    protected void putUIToDb() {
        String name;
        // In create mode the name comes from the text field. In both edit modes it comes from the
        // selected rule set.
        if (mode == RouterRuleSetDlg.DialogMode.CreateARule) name = ruleName.getText();
        else if (editingRuleSet == null) {
            JOptionPane.showMessageDialog(this, "No current rule set.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } else name = editingRuleSet.getName();
        if (pLayer.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "No primary layer.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (mode == RouterRuleSetDlg.DialogMode.CreateARule)
            Cp.exec("com.velvevik.acl.db.std.RuleSet.create (\"%s\", \"%s\");", new Object[]{name, substrate.getKeyStr()});
        // The later command strings refer to rs, which this command string assigns. It must run
        // before clearConstraints, setColor and clrRoutingLayers.
        Cp.exec("rs = com.velvevik.acl.db.std.RuleSet.get (\"%s\", \"%s\");", new Object[]{name, substrate.getKeyStr()});
        Cp.exec("rs.clearConstraints();");
        Cp.exec("rs.setColor (\"%s\");", new Object[]{AUtil.colorToString(mIconColor.getColor())});
        // Refreshes the Java-side reference by name, so the key strings used below belong to the
        // rule set just created or fetched.
        editingRuleSet = RuleSet.get(name, substrate.getKeyStr());
        Cp.exec("com.velvevik.orbit.RuleSetMgr.clrRoutingLayers(rs);");
        Cp.exec("com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, \"%s\");", new Object[]{editingRuleSet.getKeyStr(), "RouteLayer", ((Layer) pLayer.getSelectedItem()).getKeyStr()});
        // With no secondary layer, SecRouteLayer is written as null rather than being left unset.
        if (sLayer.getSelectedItem() != null)
            Cp.exec("com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, \"%s\");", new Object[]{editingRuleSet.getKeyStr(), "SecRouteLayer", ((Layer) sLayer.getSelectedItem()).getKeyStr()});
        else
            Cp.exec("com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, null);", new Object[]{editingRuleSet.getKeyStr(), "SecRouteLayer", null, null});
        // Pass 0 writes the primary layer's fields and pass 1 the secondary's. Pass 1 is skipped
        // when no secondary layer is selected, so its fields are ignored even if filled.
        for (int layer = 0; layer < 2; layer++) {
            Layer thisLayer;
            if (layer == 0) thisLayer = (Layer) pLayer.getSelectedItem();
            else {
                thisLayer = (Layer) sLayer.getSelectedItem();
                if (thisLayer == null) continue;
            }
            boolean isPrimaryLayer = layer == 0 ? true : false;
            // One field feeds several constraints. The default width sets both minimum and default
            // width. The default clearance sets minimum, default and maximum clearance, so pDefClr
            // "10" stores 10 in all three.
            saveUnitConstraint(editingRuleSet, Constraint.MIN_WIRE_WIDTH, isPrimaryLayer ? pDefWidth : sDefWidth, thisLayer);
            saveUnitConstraint(editingRuleSet, Constraint.WIRE_WIDTH, isPrimaryLayer ? pDefWidth : sDefWidth, thisLayer);
            saveUnitConstraint(editingRuleSet, Constraint.MAX_WIRE_WIDTH, isPrimaryLayer ? pMaxWidth : sMaxWidth, thisLayer);
            saveUnitConstraint(editingRuleSet, Constraint.MIN_WIRE_CLEAR, isPrimaryLayer ? pDefClr : sDefClr, thisLayer);
            saveUnitConstraint(editingRuleSet, Constraint.WIRE_CLEAR, isPrimaryLayer ? pDefClr : sDefClr, thisLayer);
            saveUnitConstraint(editingRuleSet, Constraint.MAX_WIRE_CLEAR, isPrimaryLayer ? pDefClr : sDefClr, thisLayer);
            saveUnitConstraint(editingRuleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR, isPrimaryLayer ? pDefTPClr : sDefTPClr, thisLayer);
            // Angle and finishing function go to this rule set, then to every top-level rule set
            // of the substrate for the same layer.
            saveComboConstraint(editingRuleSet, Constraint.ROUTE_ANGLE, isPrimaryLayer ? pAngle : sAngle, thisLayer);
            saveARuleForAllRulesSetsInvolvingThisLayer(Constraint.ROUTE_ANGLE, isPrimaryLayer ? pAngle : sAngle, thisLayer);
            saveComboConstraint(editingRuleSet, Constraint.FINISHING_FUNCTION, isPrimaryLayer ? pFinishingFunction : sFinishingFunction, thisLayer);
            saveARuleForAllRulesSetsInvolvingThisLayer(Constraint.FINISHING_FUNCTION, isPrimaryLayer ? pFinishingFunction : sFinishingFunction, thisLayer);
        }
        // Route-group-wide settings written with a null layer after both layer passes.
        saveComboConstraint(editingRuleSet, Constraint.MAX_WIRE_PER_PIN, maxRoutesPerBump, null);
        saveComboConstraint(editingRuleSet, Constraint.LAYER_USE_STRATEGY, lStrategy, null);
    }

    /**
     * Shows a RuleSet by name with a 16x16 swatch of its color. Strings such as the placeholder
     * are shown as plain text.
     */
    class RuleSetRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof RuleSet) {
                RuleSet rs = (RuleSet) value;
                setText(rs.getName());
                setIcon(new AColorIcon(16, 16, rs.getColor()));
            } else if (value instanceof String) {
                setText((String) value);
            }
            return c;
        }
    }

    /**
     * Adds every constant of the descriptor's type in declaration order. The type must be an enum,
     * because getEnumConstants returns null for any other class.
     */
    protected static <T> void updateEnumCombo(JComboBox<T> box, Constraint.Descriptor<T> c) {
        Class<T> class_ = c.getType();
        for (T l : class_.getEnumConstants()) box.addItem(l);
    }

    /**
     * Fills a layer combo with the substrate's routable layers in reverse of their natural order,
     * then a trailing null entry. For example, layers that sort as A, B, C appear as C, B, A, then
     * empty.
     */
    protected static void updateLayerCombo(Substrate s, JComboBox<Layer> box) {
        ArrayList<Layer> sortedLayers = new ArrayList<>();
        for (Layer l : s.getLayers())
            if (l.isRoutable())
                sortedLayers.add(l);
        // With no routable layers the combo stays empty, so pLayer has no selection and
        // validateInput reports a missing primary layer.
        if (sortedLayers.isEmpty()) {
            ALog.logWarn("Cannot find routable layer on '%s'. Please define layers with route/signal/power/mixed type.", new Object[]{s});
            return;
        }
        Collections.sort(sortedLayers);
        Collections.reverse(sortedLayers);
        for (Layer l : sortedLayers) box.addItem(l);
        // The null entry lets the user clear the secondary layer. On pLayer, choosing it triggers
        // the "Primary layer must be specified" message.
        box.addItem(null);
    }

    /**
     * Lists top-level rule sets whose substrate is this same object, after a placeholder string.
     * Because the placeholder is first, it becomes the initial selection, and the clone and edit
     * listeners ignore it.
     */
    protected static void updateRuleSetCombo(Substrate s, JComboBox<Object> box) {
        ArrayList<RuleSet> sortedRuleSets = new ArrayList<>();
        for (RuleSet rs : s.getDb().getObjects(RuleSet.class)) {
            if (rs.isTopLevel() && s == rs.getSubstrate()) sortedRuleSets.add(rs);
        }
        box.addItem("Choose a rule Set");
        for (RuleSet rs : sortedRuleSets) box.addItem(rs);
    }

    /**
     * Shows each route angle by its user name instead of the enum's default text.
     */
    public static class RouteAngleCellRenderer implements ListCellRenderer<Constraint.RouteAngle> {
        protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

        @Override
        public Component getListCellRendererComponent(JList<? extends Constraint.RouteAngle> list, Constraint.RouteAngle value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            renderer.setText(value.getUserName());
            return renderer;
        }
    }

    /**
     * Fills every combo for the current mode. Only the selector combo built for that mode is
     * filled, since the other one is null.
     */
    protected void loadComboBoxes(RouterRuleSetDlg.DialogMode mode) {
        if (mode == RouterRuleSetDlg.DialogMode.CreateARule) updateRuleSetCombo(substrate, cloneFrom);
        else if (mode == RouterRuleSetDlg.DialogMode.EditAnyRule) updateRuleSetCombo(substrate, editRuleSetCombo);
        updateLayerCombo(substrate, pLayer);
        updateLayerCombo(substrate, sLayer);
        // Single-layer mode limits the strategy choice to JustPrimary.
        if (mSingleLayerMode) lStrategy.addItem(Constraint.LayerUseStrategy.JustPrimary);
        else {
            updateEnumCombo(lStrategy, Constraint.LAYER_USE_STRATEGY);
        }
        updateEnumCombo(maxRoutesPerBump, Constraint.MAX_WIRE_PER_PIN);
        // The angle combos offer only FortyFive and Ninety, not every RouteAngle constant.
        pAngle.addItem(Constraint.RouteAngle.FortyFive);
        pAngle.addItem(Constraint.RouteAngle.Ninety);
        pAngle.setRenderer(new RouteAngleCellRenderer());
        sAngle.addItem(Constraint.RouteAngle.FortyFive);
        sAngle.addItem(Constraint.RouteAngle.Ninety);
        sAngle.setRenderer(new RouteAngleCellRenderer());
        updateEnumCombo(pFinishingFunction, Constraint.FINISHING_FUNCTION);
        updateEnumCombo(sFinishingFunction, Constraint.FINISHING_FUNCTION);
    }

    /**
     * Copies a rule set's stored values into the form, used for editing and for seeding a new rule
     * set from an existing one. Each value is looked up first for the specific layer and then, if
     * absent, layer-independently. Fields with no stored value keep their current text. Only the
     * first two routing layers are shown.
     */
    protected void putDbToUI(RuleSet rs) {
        Db db = rs.getDb();
        DbHistory history = db.getHistory();
        Unit unit = Design.getUnit(db);
        List<Layer> layers = RuleSet.getRoutingLayers(rs);
        Layer thisLayer = null;
        boolean secondLayerDefind = false;
        // Cast to the enum type. A null result leaves the strategy selection unchanged.
        Constraint.LayerUseStrategy lus = (Constraint.LayerUseStrategy) RuleSetMgr.getConstraintValue(rs, Constraint.LAYER_USE_STRATEGY, null);
        if (lus != null) lStrategy.setSelectedItem(lus);
        Constraint.MaxRoutesPerBump mbpr = (Constraint.MaxRoutesPerBump) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_PER_PIN, null);

        // A rule set with no max-routes-per-bump value gets "One" written in its own transaction,
        // then the value is read back so the combo shows it.
        if (mbpr == null) {
            try (DbHistory.DbTransaction transaction = history.newDbTransaction("[Auto] Set Default One Wire Per Bump")) {
                Cp.exec("RuleSetMgr.setConstraintValue(\"%s\", \"%s\", %s, \"%s\")", new Object[]{rs.getKeyStr(), "Maximum Wires Per Bump", null, "One"});
            }
            mbpr = (Constraint.MaxRoutesPerBump) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_PER_PIN, null);
        }
        if (mbpr != null) {
            maxRoutesPerBump.setSelectedItem(mbpr);
        }

        // Layer 0 fills the primary column and layer 1 the secondary. The loop stops early when
        // the rule set has fewer routing layers, so secondLayerDefind stays false with one layer.
        for (int layer = 0; layer < 2; layer++) {
            if (layer < layers.size()) thisLayer = layers.get(layer);
            else break;
            if (layer == 0) pLayer.setSelectedItem(thisLayer);
            else {
                secondLayerDefind = true;
                sLayer.setSelectedItem(thisLayer);
            }
            // The trace width is stored as an expression and shown through getExpression(false).
            // Max width and the clearances are Long values shown in user units.
            if (thisLayer != null) {
                AExpression e = (AExpression) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_WIDTH, thisLayer);
                if (e == null) e = (AExpression) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_WIDTH, null);
                if (e != null) {
                    if (layer == 0) pDefWidth.setText(e.getExpression(false));
                    else sDefWidth.setText(e.getExpression(false));
                }
                Long ww = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_WIDTH, thisLayer);
                if (ww == null) ww = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_WIDTH, null);
                if (ww != null) {
                    if (layer == 0) pMaxWidth.setText(unit.toUserStr(ww));
                    else sMaxWidth.setText(unit.toUserStr(ww));
                }
                ww = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_CLEAR, thisLayer);
                if (ww == null) ww = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_CLEAR, null);
                if (ww != null) {
                    if (layer == 0) pDefClr.setText(unit.toUserStr(ww));
                    else sDefClr.setText(unit.toUserStr(ww));
                }
                ww = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.DEF_TRACE_TO_BUMP_CLEAR, thisLayer);
                if (ww == null) ww = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.DEF_TRACE_TO_BUMP_CLEAR, null);
                if (ww != null) {
                    if (layer == 0) pDefTPClr.setText(unit.toUserStr(ww));
                    else sDefTPClr.setText(unit.toUserStr(ww));
                }
                Constraint.RouteAngle ra = (Constraint.RouteAngle) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_ANGLE, thisLayer);
                if (ra == null) ra = (Constraint.RouteAngle) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_ANGLE, null);
                if (ra != null) {
                    if (layer == 0) pAngle.setSelectedItem(ra);
                    else sAngle.setSelectedItem(ra);
                }
                Constraint.FinishingFunction ff = (Constraint.FinishingFunction) RuleSetMgr.getConstraintValue(rs, Constraint.FINISHING_FUNCTION, thisLayer);
                if (ff == null) ff = (Constraint.FinishingFunction) RuleSetMgr.getConstraintValue(rs, Constraint.FINISHING_FUNCTION, null);
                if (ff != null) {
                    if (layer == 0) pFinishingFunction.setSelectedItem(ff);
                    else sFinishingFunction.setSelectedItem(ff);
                }
            }
        }
        // Without a second routing layer the secondary selection is cleared and its inputs
        // disabled, matching the state that validateInput sets for a null secondary.
        if (!secondLayerDefind) {
            sLayer.setSelectedItem(null);
            sDefWidth.setEnabled(false);
            sMaxWidth.setEnabled(false);
            sDefClr.setEnabled(false);
            sDefTPClr.setEnabled(false);
            sFinishingFunction.setEnabled(false);
            sAngle.setEnabled(false);
        } else {
            sDefWidth.setEnabled(true);
            sMaxWidth.setEnabled(true);
            sDefClr.setEnabled(true);
            sDefTPClr.setEnabled(true);
            sFinishingFunction.setEnabled(true);
            sAngle.setEnabled(true);
        }
        // Also sets the swatch color, so seeding from another rule set copies its color into the
        // new one.
        mIconColor.setColor(rs.getColor());
        getContentPane().invalidate();
    }

    /**
     * Re-validates at once when either layer combo changes.
     */
    protected ActionListener validateListener = e -> validateInput();

    /**
     * Create mode: picking an existing rule set seeds the form from it. Picking the placeholder
     * does nothing.
     */
    protected ActionListener cloneListener = e -> {
        if (cloneFrom.getSelectedItem() instanceof RuleSet) {
            RuleSet cloneFromSet = (RuleSet) cloneFrom.getSelectedItem();
            putDbToUI(cloneFromSet);
        }
    };

    /**
     * EditAnyRule mode: picking a rule set makes it the edit target and loads it. Picking the
     * placeholder clears the target, so Apply then shows "No current rule set."
     */
    protected ActionListener editListener = e -> {
        Object selItem = editRuleSetCombo.getSelectedItem();
        if (selItem instanceof RuleSet) {
            editingRuleSet = (RuleSet) selItem;
            putDbToUI(editingRuleSet);
        } else editingRuleSet = null;
    };

    /**
     * Opens a color chooser that includes opacity. A null result keeps the current color.
     */
    protected ActionListener mChangeColor = (ActionEvent e) -> {
        AColorChooserDlg ccd = AColorChooserDlg.createDialog(this, "Select Color", mIconColor.getColor());
        ccd.setShowOpacity(true);
        Color c = ccd.doModal();
        if (c != null) mIconColor.setColor(c);
    };

    /**
     * True when the substrate already has a rule set with this name, blocking duplicates in create
     * mode.
     */
    protected boolean conflictingRuleName(String name) {
        return RuleSet.get(OrbitIO.getCurDb(), name, substrate) != null;
    }

    /**
     * Shows the spacing of the substrate's "Manufacturing Grid" in blue, using its X step in user
     * units. It shows a red "Undefined" when that named grid or its geometry is missing.
     */
    protected void updateGrid() {
        Unit unit = Design.getUnit(OrbitIO.getCurDb());
        AGrid grid = null;
        NamedGrid g = NamedGrid.get(substrate, "Manufacturing Grid");
        if (g != null) grid = g.getGrid();
        if (g != null && grid != null) {
            gridDef.setForeground(Color.BLUE);
            String ds = unit.toUserStr(grid.getDeltaX());
            gridDef.setText("Manufacturing Grid: " + ds);
        } else {
            gridDef.setForeground(Color.RED);
            gridDef.setText("Manufacturing Grid: Undefined");
        }
    }

    /**
     * Checks the form and enables Apply only when every check passes. Each failed check overwrites
     * messageLabel, so the last failure shown wins: an invalid number replaces a name error, which
     * replaces a layer error. A fully valid form clears the message. It also enables or disables
     * the secondary inputs to match the secondary layer selection.
     */
    protected void validateInput() {
        boolean valid = true;
        messageLabel.setForeground(Color.RED);
        if (pLayer.getSelectedItem() == null) {
            valid = false;
            messageLabel.setText("Primary layer must be specified");
        } else if (sLayer.getSelectedItem() == pLayer.getSelectedItem()) {
            valid = false;
            messageLabel.setText("Primary and Seconday Layers can not be the same");
        }
        // Runs only in create mode, the only mode where ruleName exists.
        if (ruleName != null) {
            boolean validRuleName = true;
            if (ruleName.getText().isEmpty()) {
                validRuleName = false;
                messageLabel.setText("The Name of The Rule Set Can Not Be Blank");
            }
            if (conflictingRuleName(ruleName.getText())) {
                validRuleName = false;
                messageLabel.setText("Conflicting Rule Name");
            }
            if (validRuleName == false) {
                ruleName.setBackground(Color.PINK);
                valid = false;
            } else ruleName.setBackground(Color.WHITE);
        }
        for (JTextField doubleField : doubleFields) {
            // Spaces are stripped before the check, so "1 000" is tested as "1000". An empty field
            // is accepted and left white.
            String s = doubleField.getText().replace(" ", "");
            if (s.isEmpty()) {
                doubleField.setBackground(Color.WHITE);
                continue;
            }
            if (!AFieldValidator.isValidDouble(s)) {
                valid = false;
                doubleField.setBackground(Color.PINK);
                messageLabel.setText("Invalid Number");
            } else doubleField.setBackground(Color.WHITE);
        }
        if (valid) {
            btnApply.setEnabled(true);
            messageLabel.setText("");
        } else {
            btnApply.setEnabled(false);
        }
        // Secondary inputs are editable only while a secondary layer is selected.
        if (sLayer.getSelectedItem() == null) {
            sDefWidth.setEnabled(false);
            sMaxWidth.setEnabled(false);
            sDefClr.setEnabled(false);
            sFinishingFunction.setEnabled(false);
            sDefTPClr.setEnabled(false);
            sAngle.setEnabled(false);
        } else {
            sDefWidth.setEnabled(true);
            sMaxWidth.setEnabled(true);
            sDefClr.setEnabled(true);
            sFinishingFunction.setEnabled(true);
            sDefTPClr.setEnabled(true);
            sAngle.setEnabled(true);
        }
        getContentPane().invalidate();
    }

    /**
     * Created on first use by scheduleFilteredDataUpdate and reused after that.
     */
    protected Timer mUpdateTimer = null;

    /**
     * Sends every text change in the name field or the number fields to the same debounce.
     */
    protected DocumentListener mFilterChanged = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            scheduleFilteredDataUpdate();
        }

        public void removeUpdate(DocumentEvent e) {
            scheduleFilteredDataUpdate();
        }

        public void changedUpdate(DocumentEvent e) {
            scheduleFilteredDataUpdate();
        }
    };

    /**
     * Debounces validation: a non-repeating 1000 ms timer is restarted on every edit. Typing three
     * characters half a second apart runs validateInput once, one second after the last keystroke.
     */
    protected void scheduleFilteredDataUpdate() {
        if (mUpdateTimer == null) {
            mUpdateTimer = new Timer(1000, mUpdateAction);
            mUpdateTimer.setRepeats(false);
        }
        if (mUpdateTimer.isRunning()) mUpdateTimer.restart();
        else mUpdateTimer.start();
    }

    /**
     * Runs when the debounce timer fires, on the Swing event thread like any javax.swing.Timer
     * action.
     */
    protected ActionListener mUpdateAction = e -> validateInput();
}

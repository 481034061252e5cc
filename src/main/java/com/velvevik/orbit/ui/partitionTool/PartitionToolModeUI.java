/*
 * Builds and runs a floating tool window for a partition tool over a 2D design view. The window
 * holds draw, slide and delete mode toggles, draw and slide option panels, a read-only measurement
 * readout, snap checkboxes, a units panel and undo, redo, apply and partition buttons. User edits
 * go to a PartitionToolMode.StateMachine supplied through setStateMachine, and every forward is
 * skipped while it is null. Coordinates come in through updateStatus, which writes user-unit
 * numbers into hidden text fields and then formats those into the visible readouts. The window
 * hides and reshows along with the view, and closing it clears mWindow and runs the closing
 * callback.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.Unit;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.ALineBorder;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.UserUnitsPanel;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Instances come only from newInstance, because the constructor is private; constructing one
 * builds the whole window and shows it at once.
 */
public class PartitionToolModeUI {

    /**
     * The design view the window sits under; it supplies the fallback unit, the window position
     * and the canvas that refocusView gives focus back to.
     */
    private DesignView2D mView;
    /**
     * Set to null on a later event after the window closes, which is why reset checks it before
     * closing.
     */
    protected AFloatWindow mWindow;
    /**
     * Base title; updateStatus appends " *" to it while the reported state is not final.
     */
    protected String mWindowTitle = "Partition";

    /**
     * Indented inner panel of the Measure group that holds the seven readout fields.
     */
    protected JPanel mPnlInteractiveRulerStatus;
    protected JTextField mTxtRef1;
    /**
     * The hidden fields hold plain user-unit numbers as text, starting at "0". The enabled flag of
     * the X (or Dx) field serves as the "has a value" marker that updateVisibleFields reads.
     */
    private JTextField mTxtInvisibleRef1X = new JTextField("0");
    private JTextField mTxtInvisibleRef1Y = new JTextField("0");
    protected JTextField mTxtRef2;
    private JTextField mTxtInvisibleRef2X = new JTextField("0");
    private JTextField mTxtInvisibleRef2Y = new JTextField("0");
    /**
     * Shows either " X = ..." for a vertical cut line or " Y = ..." for a horizontal one, or
     * nothing.
     */
    protected JTextField mTxtCutLine;
    private JTextField mTxtInvisibleCutLineX = new JTextField("0");
    private JTextField mTxtInvisibleCutLineY = new JTextField("0");

    /**
     * Remembers whether the window was showing when the view was hidden, so componentShown reopens
     * it only in that case.
     */
    protected boolean mWasVisible;
    /**
     * Converts model coordinates (longs) to user units and writes them as text into the hidden
     * fields. A null argument leaves the old text in place but disables the field, which marks the
     * value as absent. Each setText fires the hidden-field document listener, so the visible
     * readouts refresh as the values are written.
     */
    private void updateInvisibleFields(APoint2D ref1, APoint2D ref2, APoint2D cutLineX, APoint2D cutLineY) {
        Unit unit = getUnitDist();
        if (ref1 != null) {
            mTxtInvisibleRef1X.setText(String.valueOf(unit.toUser(ref1.getX())));
            mTxtInvisibleRef1Y.setText(String.valueOf(unit.toUser(ref1.getY())));
        }

        mTxtInvisibleRef1X.setEnabled(ref1 != null);

        if (ref2 != null) {
            mTxtInvisibleRef2X.setText(String.valueOf(unit.toUser(ref2.getX())));
            mTxtInvisibleRef2Y.setText(String.valueOf(unit.toUser(ref2.getY())));
        }

        mTxtInvisibleRef2X.setEnabled(ref2 != null);

        // A vertical cut line uses only the X of cutLineX, and a horizontal one uses only the Y of
        // cutLineY.
        if (cutLineX != null) {
            mTxtInvisibleCutLineX.setText(String.valueOf(unit.toUser(cutLineX.getX())));
        }

        mTxtInvisibleCutLineX.setEnabled(cutLineX != null);

        if (cutLineY != null) {
            mTxtInvisibleCutLineY.setText(String.valueOf(unit.toUser(cutLineY.getY())));
        }

        mTxtInvisibleCutLineY.setEnabled(cutLineY != null);

        // For example, ref1 (0,0) and ref2 (3000,4000) give dx 3000, dy 4000 and dt 5000, all in
        // model units before conversion to user units.
        if (ref1 != null && ref2 != null) {
            long x1 = ref1.getX();
            long y1 = ref1.getY();
            long x2 = ref2.getX();
            long y2 = ref2.getY();
            long dx = x2 - x1;
            long dy = y2 - y1;
            // The cast drops any fractional part of the hypotenuse before the value is converted.
            long dt = (long) Math.hypot(dx, dy);

            mTxtInvisibleDx.setText(String.valueOf(unit.toUser(dx)));
            mTxtInvisibleDy.setText(String.valueOf(unit.toUser(dy)));
            mTxtInvisibleDt.setText(String.valueOf(unit.toUser(dt)));
        }

        mTxtInvisibleDx.setEnabled(ref1 != null && ref2 != null);
        mTxtInvisibleDy.setEnabled(ref1 != null && ref2 != null);
        mTxtInvisibleDt.setEnabled(ref1 != null && ref2 != null);
    }
    /**
     * Reads the numbers back from the hidden fields rather than from the points, so a unit change
     * can call this with null points. When isTriggeredByUnitChange is true, the direction readout
     * is left as it was, because an angle does not depend on the unit.
     */
    private void updateVisibleFields(APoint2D ref1, APoint2D ref2, boolean isTriggeredByUnitChange) {
        try {
            // Only the X field's enabled flag is checked, because updateInvisibleFields disables
            // just the X field when a point is absent. The Y text is read alongside it.
            if (mTxtInvisibleRef1X.isEnabled()) {
                double ref1x = Double.parseDouble(mTxtInvisibleRef1X.getText());
                double ref1y = Double.parseDouble(mTxtInvisibleRef1Y.getText());
                mTxtRef1.setText(String.format(mPointDisplayFormat, ref1x, ref1y));
            } else {
                mTxtRef1.setText("");
            }

            if (mTxtInvisibleRef2X.isEnabled()) {
                double ref2x = Double.parseDouble(mTxtInvisibleRef2X.getText());
                double ref2y = Double.parseDouble(mTxtInvisibleRef2Y.getText());
                mTxtRef2.setText(String.format(mPointDisplayFormat, ref2x, ref2y));
            } else {
                mTxtRef2.setText("");
            }

            // If both cut-line fields are enabled, the vertical (X) line takes precedence.
            if (mTxtInvisibleCutLineX.isEnabled()) {
                double cutLineX = Double.parseDouble(mTxtInvisibleCutLineX.getText());
                mTxtCutLine.setText(String.format(mVerticalLineDisplayFormat, cutLineX));
            } else if (mTxtInvisibleCutLineY.isEnabled()) {
                double cutLineY = Double.parseDouble(mTxtInvisibleCutLineY.getText());
                mTxtCutLine.setText(String.format(mHorizontalLineDisplayFormat, cutLineY));
            } else {
                mTxtCutLine.setText("");
            }

            if (mTxtInvisibleDx.isEnabled()) {
                double dx = Double.parseDouble(mTxtInvisibleDx.getText());
                mTxtDx.setText(String.format(mFloatDisplayFormat, dx));
            } else {
                mTxtDx.setText("");
            }

            if (mTxtInvisibleDy.isEnabled()) {
                double dy = Double.parseDouble(mTxtInvisibleDy.getText());
                mTxtDy.setText(String.format(mFloatDisplayFormat, dy));
            } else {
                mTxtDy.setText("");
            }

            if (mTxtInvisibleDt.isEnabled()) {
                double dt = Double.parseDouble(mTxtInvisibleDt.getText());
                mTxtDt.setText(String.format(mFloatDisplayFormat, dt));
            } else {
                mTxtDt.setText("");
            }

            if (!isTriggeredByUnitChange) {
                if (ref1 != null && ref2 != null) {
                    long x1 = ref1.getX();
                    long y1 = ref1.getY();
                    long x2 = ref2.getX();
                    long y2 = ref2.getY();
                    double dx = x2 - x1;
                    double dy = y2 - y1;
                    // The angle is in degrees within [0, 360), measured counterclockwise from +x
                    // in model coordinates, and a zero-length segment gives 0.
                    double angle = 0;

                    if (dx == 0 && dy == 0) {
                        angle = 0;
                    } else if (dx == 0) {
                        if (dy > 0) {
                            angle = 90.0;
                        } else {
                            angle = 270.0;
                        }
                    } else if (dy == 0) {
                        if (dx > 0) {
                            angle = 0.0;
                        } else {
                            angle = 180.0;
                        }
                    } else {
                        // atan only returns values from -90 to 90 degrees, so the sign checks
                        // below move the result into the right quadrant. For example, dx=-1, dy=1
                        // gives -45+180=135, and dx=1, dy=-1 gives -45+360=315.
                        angle = Math.atan(dy / dx) * 180 / Math.PI;
                        if (dx < 0) {
                            angle += 180.0;
                        }
                        else if (dy < 0) {
                            angle += 360.0;
                        }
                    }
                    mTxtDir.setText(String.format(mFloatDisplayFormat, angle));
                } else {
                    mTxtDir.setText("");
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Main entry from the tool. The hidden fields must be written first because the visible step
     * reads them. The listener-driven refreshes already update the text readouts, so this explicit
     * call is what adds the direction. The title loses its " *" only when isFinal is true.
     */
    public void updateStatus(APoint2D start, APoint2D end, APoint2D cutLineX, APoint2D cutLineY, boolean isFinal) {
        updateInvisibleFields(start, end, cutLineX, cutLineY);
        updateVisibleFields(start, end, false);

        if (!isFinal) {
            mWindow.setTitle(mWindowTitle + " *");
        } else {
            mWindow.setTitle(mWindowTitle);
        }
    }

    /**
     * The only way to create an instance; all arguments pass straight to the private constructor.
     */
    public static PartitionToolModeUI newInstance(DesignView2D view, String title, PartitionToolMode ptm, JCheckBox[] snapObjTypes, JCheckBox[] snapLocTypes, Runnable callbackOnModeChange, Runnable callbackOnClosingWindow) {
        return new PartitionToolModeUI(view, title, ptm, snapObjTypes, snapLocTypes, callbackOnModeChange, callbackOnClosingWindow);
    }

    /**
     * Null until setStateMachine is called; every button, field and combo handler checks it before
     * forwarding.
     */
    PartitionToolMode.StateMachine mSM = null;
    public void setStateMachine(PartitionToolMode.StateMachine sm) {
        mSM = sm;
    }
    /**
     * Combo entries; getCutLineAngle and the combo listener map index 0 to 90 and any other index
     * to 180.
     */
    static final String[] kAngles = {"90", "180"};
    static final int kAngle90 = 0;
    static final int kAngle180 = 1;
    /**
     * Kept so enableOptionsByMode can enable or disable a whole options group recursively when the
     * mode changes.
     */
    JPanel mPanelDrawOptions;
    JPanel mPanelSlideOptions;
    JButton mBtnUndo;
    JButton mBtnRedo;
    /**
     * Builds the layout in a fixed order: mode buttons, draw options, slide options, the
     * measurement panel, the snap options, then the units panel with the undo, redo, apply and
     * partition buttons. It then packs, positions and shows the window and wires the listeners.
     * The measurement readouts must exist before setFocusable is called on them at the end.
     */
    private PartitionToolModeUI(DesignView2D view, String title, PartitionToolMode ptm, JCheckBox[] snapObjTypes, JCheckBox[] snapLocTypes, Runnable callbackOnModeChange, Runnable callbackOnClosingWindow) {
        mView = view;

        // Runs first, so the readout format strings are set before any status update can format a
        // value.
        setupDisplayFormat(view);

        mWindow = AFloatWindow.createInstance(UIUtil.getParentWindow(view), mWindowTitle, false);

        GridBagManager l = new GridBagManager(mWindow.getContentPane());
        mWindow.setForcePinned(true);

        l.push(GridBagManager.FILLALL);
        addModeButtons(l, callbackOnModeChange);
        l.newline();
        addDrawOptions(l);
        addSlideOptions(l);
        // Records the slide panel's enabled states and then disables it, because the window opens
        // in draw mode.
        getEnabledChildrenState(mPanelSlideOptions);
        setEnabledChildren(mPanelSlideOptions, false);
        addMeasurement(l);
        l.addFillY();
        l.pop();

        JPanel options = createOptionsPanel(snapObjTypes, snapLocTypes);
        l.push(GridBagManager.FILLALL);
        l.add(options);
        l.newline();
        l.addFillY();
        l.pop();

        l.newline();
        // Created after the other panels; until this point getUnitDist falls back to the view's
        // unit.
        mUnitsPanel = new UserUnitsPanel(getUnitDist());
        l.addNl(mUnitsPanel, GridBagManager.LEFT);
        l.push(GridBagManager.RIGHT_REMAINX);
        addDoButtons(l);

        JButton btnExportPartition = (JButton)l.add(new JButton("Partition"), GridBagManager.RIGHT_REMAINX);
        makeSmallButton(btnExportPartition);
        // The Partition button only forwards to
        // exportPortitionWithOptionallyRemoveExistingChildren on the state machine.
        btnExportPartition.addActionListener(e -> {
            if (mSM != null)
                mSM.exportPortitionWithOptionallyRemoveExistingChildren();
        });

        l.pop();
        l.newline();

        mWindow.pack();

        // Centers the window horizontally under the view's bottom edge, then converts the point
        // from the parent's coordinates to screen coordinates. For example, a view at x=100 with
        // width 800 and a 300-wide window gives x = 100 + 400 - 150 = 350.
        Rectangle viewBounds = view.getBounds();
        Point p =
                new Point(viewBounds.x + viewBounds.width / 2 -
                                mWindow.getBounds().width / 2,
                        viewBounds.y + viewBounds.height);
        SwingUtilities.convertPointToScreen(p, view.getParent());
        mWindow.setLocation(p);

        mWindow.setVisible(true);
        mWasVisible = true;

        mWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                // Clearing mWindow and running the callback happen on a later event, after the
                // closing event has been processed.
                SwingUtilities.invokeLater(() -> {
                    mWindow = null;
                    callbackOnClosingWindow.run();
                });
            }
        });

        view.addComponentListener(mViewComponentListener);

        // Any text change in a hidden field reformats all visible readouts, without recomputing
        // the direction.
        DocumentListener invisibleFieldsDocumentListener = new DocumentListener() {

            void updateVisibles() {
                updateVisibleFields(null, null, true);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateVisibles();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateVisibles();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateVisibles();
            }
        };

        mTxtInvisibleRef1X.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleRef1Y.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleRef2X.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleRef2Y.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleCutLineX.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleCutLineY.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleDx.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleDy.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        mTxtInvisibleDt.getDocument().addDocumentListener(invisibleFieldsDocumentListener);
        // The editable offset fields are registered with the units panel as well, so that their
        // values stay in the chosen unit.
        mUnitsPanel.addTextField(mTxtCutLineOffsetX);
        mUnitsPanel.addTextField(mTxtCutLineOffsetY);
        mUnitsPanel.addTextField(mTxtSlideOffset);

        // Hidden fields get converted by the units panel; their listener then refreshes the displays
        mUnitsPanel.addTextField(mTxtInvisibleRef1X);
        mUnitsPanel.addTextField(mTxtInvisibleRef1Y);
        mUnitsPanel.addTextField(mTxtInvisibleRef2X);
        mUnitsPanel.addTextField(mTxtInvisibleRef2Y);
        mUnitsPanel.addTextField(mTxtInvisibleCutLineX);
        mUnitsPanel.addTextField(mTxtInvisibleCutLineY);
        mUnitsPanel.addTextField(mTxtInvisibleDx);
        mUnitsPanel.addTextField(mTxtInvisibleDy);
        mUnitsPanel.addTextField(mTxtInvisibleDt);

        // The read-only readouts cannot take keyboard focus.
        mTxtRef1.setFocusable(false);
        mTxtRef2.setFocusable(false);
        mTxtCutLine.setFocusable(false);
        mTxtDx.setFocusable(false);
        mTxtDy.setFocusable(false);
        mTxtDt.setFocusable(false);
        mTxtDir.setFocusable(false);
    }
    private UserUnitsPanel mUnitsPanel = null;
    private JTextField mTxtDx;
    private JTextField mTxtDy;
    private JTextField mTxtDt;
    private JTextField mTxtDir;
    private JTextField mTxtInvisibleDx = new JTextField("0");
    private JTextField mTxtInvisibleDy = new JTextField("0");
    private JTextField mTxtInvisibleDt = new JTextField("0");
    /**
     * Prefers the unit chosen in the units panel; before that panel exists (during construction)
     * it uses the view's unit.
     */
    public Unit getUnitDist() {
        if (mUnitsPanel != null)
            return mUnitsPanel.getUnit();
        return mView.getUnit();
    }

    private String mFloatDisplayFormat = null;
    protected String mPointDisplayFormat = null;
    private String mHorizontalLineDisplayFormat  = null;
    private String mVerticalLineDisplayFormat = null;
    /**
     * The default format groups thousands and shows four decimals, unless the view's unit supplies
     * its own short format. The point format substitutes the float format twice, giving for
     * example "(%,.4f, %,.4f)". These formats are built once, from the view's unit at
     * construction.
     */
    private void setupDisplayFormat(DesignView2D view) {
        Unit unit = view.getUnit();
        mFloatDisplayFormat = "%,.4f";
        if (unit != null)
            mFloatDisplayFormat = unit.getShortFormat();

        mPointDisplayFormat = String.format("(%s, %s)", mFloatDisplayFormat, mFloatDisplayFormat);
        mVerticalLineDisplayFormat = String.format(" X = %s", mFloatDisplayFormat);
        mHorizontalLineDisplayFormat = String.format(" Y = %s", mFloatDisplayFormat);
    }

    private JToggleButton mBtnDrawMode;
    private JToggleButton mBtnDeleteMode;
    private JToggleButton mBtnSlideMode;
    /**
     * The ButtonGroup keeps exactly one of the three toggles selected, starting with draw to match
     * the initial mMode. Each toggle gets its own ModeAction carrying the same mode-change
     * callback. The layout order is draw, slide, delete.
     */
    private void addModeButtons(GridBagManager l, Runnable callbackOnModeChange) {
        mBtnDrawMode = new JToggleButton();
        mBtnDrawMode.setSelected(true);
        mBtnDeleteMode = new JToggleButton();
        mBtnDeleteMode.setSelected(false);
        mBtnSlideMode = new JToggleButton();
        mBtnSlideMode.setSelected(false);
        ButtonGroup group = new ButtonGroup();
        group.add(mBtnDrawMode);
        group.add(mBtnDeleteMode);
        group.add(mBtnSlideMode);
        mBtnDrawMode.setAction(new ModeAction(UIUtil.getScaledIcon(OrbitIcons.ADD, 16, 16), "Add a partition segment", callbackOnModeChange));
        mBtnDeleteMode.setAction(new ModeAction(UIUtil.getScaledIcon(OrbitIcons.CROSS, 16, 16), "Delete partition segment(s)", callbackOnModeChange));
        mBtnSlideMode.setAction(new ModeAction(UIUtil.getScaledIcon(OrbitIcons.MOVE_DEVICE, 16, 16), "Move partition segment(s)", callbackOnModeChange));

        UIUtil.makeToolBarButton(mBtnDrawMode);
        UIUtil.makeToolBarButton(mBtnDeleteMode);
        UIUtil.makeToolBarButton(mBtnSlideMode);
        l.push("Mode", GridBagManager.FILLX);
        l.add(mBtnDrawMode, GridBagManager.LEFT);
        l.add(mBtnSlideMode, GridBagManager.LEFT);
        l.add(mBtnDeleteMode, GridBagManager.LEFT);
        l.addFillX();
        l.popNl();
    }

    /**
     * Undo and Redo start disabled until updateUndoRedoStatus enables them. Apply forwards to the
     * state machine's onSpace.
     */
    private void addDoButtons(GridBagManager l) {
        mBtnUndo = (JButton)l.add(new JButton("Undo"), GridBagManager.LEFT);
        mBtnUndo.setIcon(OrbitIcons.UNDO);
        mBtnUndo.setEnabled(false);
        makeSmallButton(mBtnUndo);
        mBtnRedo = (JButton)l.add(new JButton("Redo"), GridBagManager.LEFT);
        mBtnRedo.setIcon(OrbitIcons.REDO);
        mBtnRedo.setEnabled(false);
        makeSmallButton(mBtnRedo);
        JButton btnApply = (JButton)l.add(new JButton("Apply"), GridBagManager.LEFT);
        makeSmallButton(btnApply);

        mBtnUndo.addActionListener(e -> {
            if (mSM != null)
                mSM.undoEdit();
        });
        mBtnRedo.addActionListener(e -> {
            if (mSM != null)
                mSM.redoEdit();
        });
        btnApply.addActionListener(e -> {
            if (mSM != null)
                mSM.onSpace();
        });
    }

    /**
     * Valid only after construction, since both buttons are created by the constructor.
     */
    public void updateUndoRedoStatus(boolean canUndo, boolean canRedo) {
        mBtnUndo.setEnabled(canUndo);
        mBtnRedo.setEnabled(canRedo);
    }

    /**
     * Each readout is 8 columns wide per value, so a point field gets 16 columns and a scalar
     * field gets 8.
     */
    private void addMeasurement(GridBagManager l) {
        l.push("Measure", GridBagManager.FILLX);
        mPnlInteractiveRulerStatus = l.push(GridBagManager.FILLX_REMAINX.indent());

        mTxtRef1 = addFloatDisplay(l, "Ref1", 2);
        l.newline();
        mTxtRef2 = addFloatDisplay(l, "Ref2", 2);
        l.newline();
        mTxtCutLine = addFloatDisplay(l, "Cut Line", 2);
        l.newline();
        mTxtDx = addFloatDisplay(l, "Horizontal", 1);
        l.newline();
        mTxtDy = addFloatDisplay(l, "Vertical", 1);
        l.newline();
        mTxtDt = addFloatDisplay(l, "Total", 1);
        l.newline();
        mTxtDir = addFloatDisplay(l, "Direction", 1);
        l.popNl();

        l.addFillX();
        l.popNl(); 
    }

    /**
     * These action commands are set on the radio buttons, but the handlers below test isSelected
     * directly.
     */
    private static final String kButtionDivisionRatio = "rbDivisionRatio";
    private static final String kButtonDistance = "rbDistance";
    /**
     * Two exclusive radio choices place the cut line: "By Ratio" with a 1/N denominator (default
     * 2), or "By Offset" with X and Y fields (default 0, disabled at start). An angle combo sits
     * below them. Text edits are forwarded to the state machine only while their radio button is
     * selected, and always on a later event.
     */
    private void addDrawOptions(GridBagManager l) {
        JPanel panel = l.push("Draw Options", GridBagManager.FILLX);
        JPanel leftPanel = new JPanel();
        l.push(leftPanel, GridBagManager.TOPLEFT);

        JRadioButton buttonDivisionRatio = (JRadioButton)l.add(new JRadioButton("By Ratio"), GridBagManager.LEFT.insetLeft(0));
        buttonDivisionRatio.setActionCommand(kButtionDivisionRatio);
        buttonDivisionRatio.setSelected(true);
        l.add(new JLabel("1 /"), GridBagManager.RIGHT);
        l.pop();
        mTxtCutLineDivisionRatioDenominator = (JTextField)l.add(new JTextField("2", 5), GridBagManager.LEFT.insetLeft(0));
        UIUtil.setMinToPref(mTxtCutLineDivisionRatioDenominator);
        mTxtCutLineDivisionRatioDenominator.setEnabled(true);
        l.addFillX();
        l.newline();
        l.push(new JPanel(), new GridBagConstraints());
        JRadioButton buttonCutLineOffset = (JRadioButton)l.add(new JRadioButton("By Offset"), GridBagManager.LEFT.insetLeft(0));
        buttonCutLineOffset.setActionCommand(kButtonDistance);
        l.add(new JLabel("X:"), GridBagManager.RIGHT);
        l.pop();
        l.push(new JPanel(), GridBagManager.LEFT.insetLeft(0));
        mTxtCutLineOffsetX = (JTextField)l.add(new JTextField("0", 5), GridBagManager.LEFT.insetLeft(0));
        UIUtil.setMinToPref(mTxtCutLineOffsetX);
        mTxtCutLineOffsetX.setEnabled(false);
        l.add(new JLabel("Y:"));
        mTxtCutLineOffsetY = (JTextField)l.add(new JTextField("0", 5), GridBagManager.LEFT.insetLeft(0));
        UIUtil.setMinToPref(mTxtCutLineOffsetY);
        mTxtCutLineOffsetY.setEnabled(false);
        l.popNl();
        l.add(new JLabel("Angle:"), GridBagManager.LEFT);
        mMbCutLineAngle = (JComboBox<String>)l.add(new JComboBox<String>(kAngles), GridBagManager.LEFT);
        mMbCutLineAngle.setSelectedIndex(0);
        l.addFillX();
        l.popNl();
        mPanelDrawOptions = panel;
        ButtonGroup group = new ButtonGroup();
        group.add(buttonDivisionRatio);
        group.add(buttonCutLineOffset);
        // Switching radio buttons enables only the selected choice's fields and immediately
        // resends that choice's current value.
        ActionListener buttonActionListener = e -> {
            boolean isSelectedButtonDistance = buttonCutLineOffset.isSelected();
            boolean isSelectedButtonDivision = buttonDivisionRatio.isSelected();
            mTxtCutLineOffsetX.setEnabled(isSelectedButtonDistance);
            mTxtCutLineOffsetY.setEnabled(isSelectedButtonDistance);
            mTxtCutLineDivisionRatioDenominator.setEnabled(isSelectedButtonDivision);
            if (isSelectedButtonDivision)
                updateDivisionRatioFromUI();
            else
                updateCutLineOffsetFromUI();
        };
        buttonDivisionRatio.addActionListener(buttonActionListener);
        buttonCutLineOffset.addActionListener(buttonActionListener);

        DocumentListener divisionRatioDocumentListener = new DocumentListener() {
            // The forward runs on a later event, after the edit that fired the listener has
            // completed.
            void updateDivisionRatio() {
                if (buttonDivisionRatio.isSelected())
                    SwingUtilities.invokeLater(() -> {
                        updateDivisionRatioFromUI();
                    });
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateDivisionRatio();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateDivisionRatio();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateDivisionRatio();
            }
        };
        mTxtCutLineDivisionRatioDenominator.getDocument().addDocumentListener(divisionRatioDocumentListener);

        DocumentListener cutLineOffsetDocumentListener = new DocumentListener() {
            void updateOffset() {
                if (buttonCutLineOffset.isSelected())
                    SwingUtilities.invokeLater(() -> {
                        updateCutLineOffsetFromUI();
                    });
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateOffset();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateOffset();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateOffset();
            }
        };
        mTxtCutLineOffsetX.getDocument().addDocumentListener(cutLineOffsetDocumentListener);
        mTxtCutLineOffsetY.getDocument().addDocumentListener(cutLineOffsetDocumentListener);

        // Pressing Enter in either offset field asks the state machine to act on the offset, but
        // only in By Offset mode.
        ActionListener offsetEntered = e -> {
            if (buttonCutLineOffset.isSelected()) {
                SwingUtilities.invokeLater(() -> {
                    if (mSM != null)
                        mSM.onOffsetEntered();
                });
            }
        };
        mTxtCutLineOffsetX.addActionListener(offsetEntered);
        mTxtCutLineOffsetY.addActionListener(offsetEntered);

        // Index 0 sends 90 and any other index sends 180.
        mMbCutLineAngle.addActionListener(e -> {
            int angle = mMbCutLineAngle.getSelectedIndex();
            if (mSM != null)
                mSM.setCutLineAngle(angle == 0 ? 90 : 180);
        });
    }

    private JCheckBox mCbSlideByOffset;
    private JTextField mTxtSlideOffset;
    /**
     * The checkbox starts selected while the offset field starts disabled. The field's enabled
     * state is synced when the checkbox is clicked or when setSlideLimits is called. The panel is
     * both stored and returned.
     */
    private JPanel addSlideOptions(GridBagManager l) {
        JPanel panel = l.push("Slide Option", GridBagManager.FILLX);
        mCbSlideByOffset = (JCheckBox)l.add(new JCheckBox("Offset:"), GridBagManager.LEFT);
        mCbSlideByOffset.setSelected(true);
        mTxtSlideOffset = (JTextField)l.add(new JTextField("0", 5), GridBagManager.LEFT);
        mTxtSlideOffset.setEnabled(false);
        l.addFillX();
        l.newline();
        l.popNl();
        mPanelSlideOptions = panel;

        // The selection is captured at click time. On a later event, turning the checkbox on first
        // notifies the state machine, then the field is enabled or disabled and the current offset
        // option is sent.
        mCbSlideByOffset.addActionListener(e -> {
            boolean isSelected = mCbSlideByOffset.isSelected();
            SwingUtilities.invokeLater(() -> {
                if (isSelected && mSM != null) {
                    mSM.onSlideOffsetTurnedOn();
                }
                enableSlideOffsetFields(isSelected);
                updateSlideOffsetFromUI(isSelected);
            });
        });

        DocumentListener slideOffsetDocumentListener = new DocumentListener() {
            void updateSlideOffset() {
                if (mCbSlideByOffset.isSelected()) {
                    SwingUtilities.invokeLater(() -> {
                        updateSlideOffsetFromUI(true);
                    });
                }
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateSlideOffset();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateSlideOffset();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateSlideOffset();
            }
        };
        mTxtSlideOffset.getDocument().addDocumentListener(slideOffsetDocumentListener);

        // Pressing Enter in the slide offset field triggers onOffsetEntered while slide-by-offset
        // is on.
        mTxtSlideOffset.addActionListener(e -> {
            if (mCbSlideByOffset.isSelected()) {
                SwingUtilities.invokeLater(() -> {
                    if (mSM != null)
                        mSM.onOffsetEntered();
                });
            }
        });
        return panel;
    }

    public enum Mode {
        draw, delete, slide,
    }
    /**
     * Starts as draw, matching the initially selected toggle.
     */
    private Mode mMode = Mode.draw;
    public Mode getMode() {
        return mMode;
    }

    /**
     * Runs the mode button's action directly with a null event. ModeAction decides the mode from
     * which toggle is selected rather than from this argument, then reapplies option enabling and
     * runs the callback.
     */
    public void setMode(Mode mode) {
        ModeAction action = null;
        switch (mode) {
            case draw:
                action = (ModeAction)mBtnDrawMode.getAction();
                break;
            case delete:
                action = (ModeAction)mBtnDeleteMode.getAction();
                break;
            case slide:
                action = (ModeAction)mBtnSlideMode.getAction();
                break;
        }
        if (action != null) {
            action.actionPerformed(null);
        }
    }

    /**
     * Records the child enabled states of any options panel that is currently enabled. It then
     * recursively enables the draw options in draw mode, the slide options in slide mode, and
     * neither in delete mode.
     */
    private void enableOptionsByMode() {
        if (mPanelDrawOptions.isEnabled()) {
            getEnabledChildrenState(mPanelDrawOptions);
        }
        if (mPanelSlideOptions.isEnabled()) {
            getEnabledChildrenState(mPanelSlideOptions);
        }
        switch (mMode) {
            case draw:
                setEnabledChildren(mPanelDrawOptions, true);
                setEnabledChildren(mPanelSlideOptions, false);
                break;

            case delete:
                setEnabledChildren(mPanelDrawOptions, false);
                setEnabledChildren(mPanelSlideOptions, false);
                break;

            case slide:
                setEnabledChildren(mPanelDrawOptions, false);
                setEnabledChildren(mPanelSlideOptions, true);
                break;
        }
    }

    /**
     * Snapshot of enabled flags keyed by component; a later snapshot of the same component
     * overwrites the earlier one.
     */
    private Map<Component, Boolean> mEnabledState = new HashMap<>();
    /**
     * Walks the component tree depth-first and records every node, including the root.
     */
    private void getEnabledChildrenState(Component component) {
        mEnabledState.put(component, component.isEnabled());
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                getEnabledChildrenState(child);
            }
        }
    }
    /**
     * Sets the same flag on the component and on every descendant, regardless of each one's
     * previous state.
     */
    private void setEnabledChildren(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setEnabledChildren(child, enabled);
            }
        }
    }
    /**
     * Shared action for the three mode toggles; it runs after the ButtonGroup has updated the
     * selection.
     */
    private class ModeAction extends AbstractAction {
        Runnable mCallback;
        public ModeAction(Icon icon, String desc, Runnable callback) {
            putValue(SHORT_DESCRIPTION, desc);
            putValue(SMALL_ICON, icon);
            mCallback = callback;
        }

        /**
         * Takes the first selected toggle whose mode differs from mMode. If the selected toggle
         * already matches mMode, the mode stays the same, but the panels are still re-enabled and
         * the callback still runs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (mBtnDrawMode.isSelected() && mMode != Mode.draw)
                mMode = Mode.draw;
            else if (mBtnDeleteMode.isSelected() && mMode != Mode.delete)
                mMode = Mode.delete;
            else if (mBtnSlideMode.isSelected() && mMode != Mode.slide)
                mMode = Mode.slide;
            enableOptionsByMode();
            if (mCallback != null)
                mCallback.run();
        }
    }

    public int getCutLineAngle() {
        return mMbCutLineAngle.getSelectedIndex() == 0 ? 90 : 180;
    }

    /**
     * Flips between index 0 and 1. Changing the selection fires the combo's action listener, which
     * also sends the new angle to the state machine. For example, 90 becomes 180 and returns 180.
     */
    public int toggleCutLineAngle() {
        int index = mMbCutLineAngle.getSelectedIndex();
        index = (index == 0) ? 1 : 0;
        mMbCutLineAngle.setSelectedIndex(index);
        return getCutLineAngle();
    }

    /**
     * Closes the window only if it has not already been closed and cleared.
     */
    public void reset() {
        if (mWindow != null) {
            UIUtil.closeWindow(mWindow);
        }
    }

    /**
     * Lists the object snap checkboxes under a "Snap to:" label, then an empty label with a line
     * border spanning the full width, then the location snap checkboxes. It reads mWindow's
     * foreground colour, so it must run after the window is created.
     */
    private JPanel createOptionsPanel(JCheckBox[] snapObjTypes, JCheckBox[] snapLocTypes) {
        JPanel p = new JPanel();

        GridBagManager l = GridBagManager.layout(p);
        {
            l.addNl("Snap to:", GridBagManager.LEFT.noInsets());
            for (JCheckBox cb : snapObjTypes) {
                l.addNl(cb, GridBagManager.LEFT.noInsets());
            }

            ((JLabel) l.addNl(new JLabel(), GridBagManager.FILLX_REMAINX.noInsets())).
                    setBorder(new ALineBorder(mWindow.getForeground(),
                            0, 0,
                            1, 0));

            for (JCheckBox cb : snapLocTypes) {
                l.addNl(cb, GridBagManager.LEFT.noInsets());
            }
        }

        return p;
    }

    /**
     * Adds a label and a borderless, read-only, bold text field that is 8 columns wide per value.
     * insetBottom, when given, is applied to both cells.
     */
    private JTextField addFloatDisplay(GridBagManager l, String lbl,
                                       int floatCount, Integer insetBottom) {
        GridBagManager.GridBagConstraintsEx gbcLbl = GridBagManager.LEFT.insetTop(0);
        if (insetBottom != null) {
            gbcLbl = gbcLbl.insetBottom(insetBottom);
        }
        l.add(lbl + ": ", gbcLbl);

        JTextField tf = new JTextField(8 * floatCount);
        tf.setBorder(null);
        tf.setEditable(false);
        UIUtil.addCopySupport(tf);
        tf.setFont(tf.getFont().deriveFont(Font.BOLD));

        GridBagManager.GridBagConstraintsEx gbcTxt = GridBagManager.FILLX.insetTop(0);
        if (insetBottom != null) {
            gbcTxt = gbcTxt.insetBottom(insetBottom);
        }

        return (JTextField)l.add(tf, gbcTxt);
    }

    private JTextField addFloatDisplay(GridBagManager l, String lbl,
                                       int floatCount) {
        return addFloatDisplay(l, lbl, floatCount, null);
    }

    private void makeSmallButton(AbstractButton b) {
        UIUtil.makeFootButton(b);
    }


    /**
     * The numerator is fixed at 1 and only the denominator is read. For example, "4" sends (1, 4).
     * A negative denominator is ignored, and text that is not an integer throws inside the try, so
     * nothing is sent.
     */
    private void updateDivisionRatioFromUI() {
        try {
            int numerator = 1;
            int denominator = Integer.parseInt(mTxtCutLineDivisionRatioDenominator.getText());
            if (numerator < 0 || denominator < 0)
                return;
            if (mSM != null)
                mSM.setCutLinePositionByDivision(numerator, denominator);
        } catch (Exception e) {

        }
    }

    /**
     * Returns early when both fields are empty. Otherwise both texts are parsed in the current
     * unit, and the position is sent only if both parse to non-null model distances.
     */
    private void updateCutLineOffsetFromUI() {
        ALog.logInfo("updateCutLineOffsetFromUI:%s, %s", mTxtCutLineOffsetX.getText(), mTxtCutLineOffsetY.getText());

        if (mTxtCutLineOffsetX.getText().isEmpty() && mTxtCutLineOffsetY.getText().isEmpty())
            return;

        Unit unit = getUnitDist();
        Long offsetX = unit.fromUserString(mTxtCutLineOffsetX.getText());
        Long offsetY = unit.fromUserString(mTxtCutLineOffsetY.getText());
        if (offsetX != null && offsetY != null)
            if (mSM != null)
                mSM.setCutLinePositionByDistance(offsetX, offsetY);
    }

    /**
     * Inclusive allowed range for the slide offset in model units; null means no limit.
     */
    private APair<Long, Long> mSlideLimit;
    /**
     * Also resyncs the offset field's enabled state with the checkbox.
     */
    public void setSlideLimits(APair<Long, Long> range) {
        mSlideLimit = range;
        enableSlideOffsetFields(mCbSlideByOffset.isSelected());
    }

    private void enableSlideOffsetFields(boolean isSlideByOffsetOn) {
        mTxtSlideOffset.setEnabled(isSlideByOffsetOn);
    }

    /**
     * Both ends are inclusive, and with no limit set every offset counts as in range.
     */
    private boolean isInOffsetRange(double offset) {
        if (mSlideLimit == null)
            return true;
        return offset >= mSlideLimit.first && offset <= mSlideLimit.second;
    }

    /**
     * Reads the current option through getSlideOffsetOption and forwards its flag and offset to
     * the state machine.
     */
    private void updateSlideOffsetFromUI(boolean isByOffset) {
        APair<Boolean, Long> slideOffsetOption = getSlideOffsetOption();
        if (mSM != null)
            mSM.setSlideOffset(slideOffsetOption.first, slideOffsetOption.second);
    }

    /**
     * Returns (false, 0) when slide-by-offset is off, and (true, 0) for empty or unparsable text.
     * An out-of-range offset is clamped by its sign: a negative value goes to the lower bound,
     * anything else to the upper bound. For example, with limits (-500, 800), 1000 becomes 800 and
     * -700 becomes -500.
     */
    public APair<Boolean, Long> getSlideOffsetOption() {
        boolean isByOffset = mCbSlideByOffset.isSelected();
        if (!isByOffset)
            return new APair(false, 0L);

        Unit unit = getUnitDist();
        if (mTxtSlideOffset.getText().isEmpty()) {
            return new APair(isByOffset, 0L);
        }

        Long offset = unit.fromUserString(mTxtSlideOffset.getText());
        if (offset == null)
            return new APair(isByOffset, 0L);

        if (!isInOffsetRange(offset)) {
            if (offset < 0)
                offset = mSlideLimit.first;
            else
                offset = mSlideLimit.second;
            // A final copy is needed because the lambda cannot capture the reassigned offset.
            // Rewriting the text later fires the document listener again, which then sends the now
            // in-range value.
            long offsetCopy = offset;
            SwingUtilities.invokeLater(() -> {
                mTxtSlideOffset.setText(unit.toUserStr(offsetCopy));
            });
        }

        return new APair(isByOffset, offset);
    }

    /**
     * Hides the window together with the view, recording first whether it was showing. On show, it
     * re-packs and reshows the window only if it was showing before, then hands focus back to the
     * view.
     */
    ComponentListener mViewComponentListener = new ComponentAdapter() {
        @Override
        public void componentHidden(ComponentEvent e) {
            mWasVisible = mWindow.isVisible();
            mWindow.setVisible(false);
        }

        @Override
        public void componentShown(ComponentEvent e) {
            if (mWasVisible) {
                if (mWindow != null) {
                    mWindow.pack();
                    mWindow.setVisible(true);
                }
                refocusView();
            }
        }
    };

    /**
     * On a later event, and only if the tool window is the active one, this brings the view's
     * parent window forward and asks the view's canvas for focus.
     */
    private void refocusView() {
        EventQueue.invokeLater(() -> {
            if (mWindow.isActive()) {
                Window parentWin = UIUtil.getParentWindow(mView);
                if (parentWin != null) {
                    parentWin.setVisible(true);
                    mView.getCanvas().requestFocusInWindow();
                }
            }
        });
    }

    /**
     * Shows a modal three-choice dialog with Overwrite as the default. Overwrite (0) and Append
     * (1) run their callback on a later event, while Cancel (2) or closing the dialog runs
     * nothing.
     */
    public void promptOverwrite(Runnable callbackOverwrite, Runnable callbackAppend) {
        int kSelOverwrite = 0;
        int kSelAppend = 1;
        Object[] options = {"Overwrite", "Append", "Cancel"};
        int sel = JOptionPane.showOptionDialog(UIUtil.getParentWindow(mView),
                "Do you want to overwrite, i.e. delete all previously partition generated devices? Or just append without deleteing.",
                "Attention",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[kSelOverwrite]);
        if (sel != JOptionPane.CLOSED_OPTION) {
            SwingUtilities.invokeLater(() -> {
                if (sel == kSelOverwrite) {
                    callbackOverwrite.run();
                } else if (sel == kSelAppend) {
                    callbackAppend.run();
                }
            });
        }
    }

    /**
     * Combo whose index selects the 90 or 180 degree cut-line angle.
     */
    private JComboBox<String> mMbCutLineAngle;
    /**
     * Text of the N in the "1 / N" division ratio.
     */
    private JTextField mTxtCutLineDivisionRatioDenominator;
    private JTextField mTxtCutLineOffsetX;
    private JTextField mTxtCutLineOffsetY;
}

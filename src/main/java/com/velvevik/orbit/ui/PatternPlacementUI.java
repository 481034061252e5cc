/*
 * Collects bump pattern settings in a dialog and turns them into script commands run through Cp.
 * The commands build a DeviceMatrixFactory in the script variable _dmf, attach the placeable
 * factory from the definition panel, set the options and call one create method. The pattern type
 * picks a card of input fields. Pitches are entered in the design's user unit and parsed to
 * database units before any command runs. A static reference to the visible dialog lets
 * updateProgress reach it from code that only knows the class. In edit mode the new cover cell
 * takes the old one's location and rotation, and the old one is deleted.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.BumpFactoryData;
import com.velvevik.orbit.automation.BumpFactoryData.BumpFactoryType;
import com.velvevik.orbit.automation.placement.PlaceableDefinitionUI;
import com.velvevik.orbit.factory.DeviceMatrixFactory;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.w3c.dom.Element;

/**
 * Places a bump pattern (a cover cell of bumps) in a die or package template: a centre matrix, a
 * peripheral matrix, peripheral rings, or a ratio-driven signal/power/ground pattern. The bump is
 * defined by the placeable definition panel (a template, or a pad shape on a layer). Creation
 * runs as script commands through DeviceMatrixFactory in one undo step; editing a pattern replaces
 * the old cover cell by the new one at the same place.
 */
public class PatternPlacementUI extends ADialog {

	/** The open dialog that progress reports go to. */
	protected static PatternPlacementUI sCurrent;

	/** Context menu: "Bump Pattern Placement..." on a die or package, "Edit Bump Pattern..." on a cover cell. */
	public static final ObjectActionRegistry.ActionFactory<HierInst<DbObject>> ActionFactory = new ObjectActionRegistry.ActionFactory<HierInst<DbObject>>() {
		// Offers at most one action. A device whose template has stored pattern data and which has
		// a parent gets the edit action. A die, package, packaged die, interposer or group
		// template gets the placement action. Anything else gets none.
		@Override
		public Iterator<Action> getActions(HierInst<DbObject> hi, Set<ObjectActionRegistry.ActionConstraint> constraints) {
			if (!(hi.getDbObject() instanceof Device))
				return AEmptyItr.create();
			Device d = (Device) hi.getDbObject();
			DeviceTemplate t = d.getTemplate();
			if (t == null)
				return AEmptyItr.create();
			// This check comes before the type check, so a cover cell is edited rather than
			// offered a new placement inside it.
			if (BumpFactoryData.getForTemplate(t, false) != null && d.getParent() != null)
				return new ASingletonItr<Action>(new AbstractAction("Edit Bump Pattern...") {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The dialog opens on the template that contains the cover cell, since the
						// replacement is placed there.
						PatternPlacementUI ui = create(OrbitIO.getMainWindow(), d.getParent());
						if (ui != null) {
							ui.setEditPattern(d);
							ui.setVisible(true);
						}
					}
				});
			// Templates of other types, such as a bump itself, get no action.
			DeviceTemplate.Type type = t.getType();
			if (type == DeviceTemplate.Type.DIE || type == DeviceTemplate.Type.PACKAGE || type == DeviceTemplate.Type.PACKAGEDDIE
					|| type == DeviceTemplate.Type.INTERPOSER || type == DeviceTemplate.Type.GROUP)
				return new ASingletonItr<Action>(new AbstractAction("Bump Pattern Placement...") {
					@Override
					public void actionPerformed(ActionEvent e) {
						PatternPlacementUI ui = create(OrbitIO.getMainWindow(), t);
						if (ui != null)
							ui.setVisible(true);
					}
				});
			return AEmptyItr.create();
		}
	};

	/**
	 * The template that receives the pattern. Its database also supplies the unit and the undo
	 * transaction.
	 */
	protected final DeviceTemplate mOwner;
	protected final Unit mUnit;
	/**
	 * Non-null only in edit mode. Create then replaces this device and clears the field.
	 */
	protected Device mEditDevice = null;

	protected JComboBox<BumpFactoryType> mCbType = new JComboBox<>(BumpFactoryType.values());
	protected JTextField mTxtBaseName = new JTextField(DeviceMatrixFactory.DEFAULT_BUMP_BASENAME, 12);
	protected JCheckBox mChkNameIsScript = new JCheckBox("Name is a script");
	protected JCheckBox mChkStagger = new JCheckBox("Stagger");
	protected PlaceableDefinitionUI mPlaceable;
	protected JPanel mCards = new JPanel(new CardLayout());

	// centre matrix
	protected JSpinner mSpCols = new JSpinner(new SpinnerNumberModel(10, 1, 10000, 1));
	protected JSpinner mSpRows = new JSpinner(new SpinnerNumberModel(10, 1, 10000, 1));
	protected JTextField mTxtDx = new JTextField(8), mTxtDy = new JTextField(8);
	// peripheral matrix and rings
	protected JSpinner mSpRings = new JSpinner(new SpinnerNumberModel(2, 1, 1000, 1));
	/**
	 * These clearance fields belong to the rings card. The peripheral matrix card shows mirrors of
	 * them, so both cards edit the same text.
	 */
	protected JTextField mTxtClearL = new JTextField("0", 6), mTxtClearR = new JTextField("0", 6),
			mTxtClearT = new JTextField("0", 6), mTxtClearB = new JTextField("0", 6);
	protected JTextField mTxtPDx = new JTextField(8), mTxtPDy = new JTextField(8);
	protected JTextField mTxtRingPitch = new JTextField(8);
	// ratio driven
	protected JSpinner mSpNumIO = new JSpinner(new SpinnerNumberModel(0, 0, 1000000, 1));
	protected JTextField mTxtWidth = new JTextField(8), mTxtHeight = new JTextField(8);
	protected JTextField mTxtMinPitch = new JTextField(8), mTxtXPitch = new JTextField(8), mTxtYPitch = new JTextField(8);
	protected JTextField mTxtKeepL = new JTextField("0", 6), mTxtKeepR = new JTextField("0", 6),
			mTxtKeepT = new JTextField("0", 6), mTxtKeepB = new JTextField("0", 6);
	protected JTextField mTxtCornerX = new JTextField("0", 6), mTxtCornerY = new JTextField("0", 6);
	protected JTextArea mTxtRatio = new JTextArea(4, 30);
	protected JCheckBox mChkOptimize = new JCheckBox("Optimize (slower, better)");

	protected JProgressBar mProgress = new JProgressBar(0, 100);
	protected JLabel mLblStatus = new JLabel(" ");
	protected JButton mBtnCreate = new JButton("Create");

	/** The dialog for placing a pattern in owner; null (logged) without an owner. */
	public static PatternPlacementUI create(Window owner, DeviceTemplate patternOwner) {
		// A null owner is logged and yields no dialog, so callers must check for null.
		if (patternOwner == null) {
			ALog.logError("No template to place a bump pattern in.");
			return null;
		}
		return new PatternPlacementUI(owner, patternOwner);
	}

	/**
	 * Shows the progress of a running pattern optimisation in the open dialog (done: finished;
	 * percent 0..100; message for the status line).
	 */
	public static void updateProgress(boolean done, int percent, String message) {
		// The static field is read once so the posted task below updates the same dialog, even if
		// sCurrent changes before it runs.
		PatternPlacementUI ui = sCurrent;
		// The message is logged even when no dialog is open.
		if (message != null)
			ALog.logInfo("%s", message);
		if (ui == null)
			return;
		// The update is posted to the event dispatch thread so it can be called from any thread.
		EventQueue.invokeLater(() -> {
			// Done forces 100. Otherwise the percent is clamped to 0..100, so -5 becomes 0 and 130
			// becomes 100.
			ui.mProgress.setValue(Math.max(0, Math.min(100, done ? 100 : percent)));
			ui.mLblStatus.setText(message == null ? " " : message);
			// Create stays disabled while a run is in progress and is re-enabled when done is
			// reported.
			ui.mBtnCreate.setEnabled(done);
		});
	}

	protected PatternPlacementUI(Window owner, DeviceTemplate patternOwner) {
		super(owner, String.format("Bump Pattern Placement (%s)", patternOwner.getName()));
		mOwner = patternOwner;
		// The unit converts between the user's text and database units in every parse and display
		// call below.
		mUnit = Design.getUnit(patternOwner.getDb());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		GridBagManager l = GridBagManager.layout(this);
		l.add("Pattern:", mCbType, GridBagManager.LEFT);
		l.add("Bump Name:", mTxtBaseName, GridBagManager.FILLX);
		l.add(mChkNameIsScript, GridBagManager.LEFT);
		l.add(mChkStagger, GridBagManager.LEFT_REMAINX);
		l.newline();

		mPlaceable = new PlaceableDefinitionUI(patternOwner, true, patternOwner.getSubstrate(), DeviceTemplate.Type.BUMP);
		l.add(mPlaceable, GridBagManager.FILLX_REMAINX);
		l.newline();

		// Each card is registered under its enum constant's name, so showCard can select it with
		// name().
		mCards.add(createCenterPanel(), BumpFactoryType.CENTER_MATRIX.name());
		mCards.add(createPeripheralPanel(false), BumpFactoryType.PERIPHERAL_MATRIX.name());
		mCards.add(createPeripheralPanel(true), BumpFactoryType.PERIPHERAL_RINGS.name());
		mCards.add(createRatioPanel(), BumpFactoryType.RATIO_DRIVEN.name());
		l.add(mCards, GridBagManager.FILLALL_REMAINX);
		l.newline();
		mCbType.addActionListener(e -> showCard());

		l.add(mProgress, GridBagManager.FILLX.width(3));
		l.add(mLblStatus, GridBagManager.FILLX_REMAINX);
		l.newline();
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(e -> dispose());
		mBtnCreate.addActionListener(e -> onCreate());
		l.add(new JPanel(), GridBagManager.FILLX.width(3));
		l.add(mBtnCreate, GridBagManager.RIGHT);
		l.add(btnClose, GridBagManager.RIGHT_REMAINX);

		// All pitch fields start at 150 µm converted to database units, but never below 1 unit.
		String dflt = mUnit.toUserStr(Math.max(1, Design.micronToInternal(patternOwner.getDb(), 150.0)));
		for (JTextField f : new JTextField[] {mTxtDx, mTxtDy, mTxtPDx, mTxtPDy, mTxtRingPitch, mTxtMinPitch, mTxtXPitch, mTxtYPitch})
			f.setText(dflt);
		// The ratio-driven width and height start at the owner's bounding box size.
		mTxtWidth.setText(mUnit.toUserStr(patternOwner.getBB().width()));
		mTxtHeight.setText(mUnit.toUserStr(patternOwner.getBB().height()));
		showCard();
		pack();
		UIUtil.center(this);
	}

	@Override
	public void setVisible(boolean visible) {
		// sCurrent tracks the most recently shown dialog. Hiding clears it only if it is this
		// dialog, so hiding an older dialog does not detach a newer one.
		if (visible)
			sCurrent = this;
		else if (sCurrent == this)
			sCurrent = null;
		super.setVisible(visible);
	}

	@Override
	public void dispose() {
		// Disposing without hiding must also drop the static reference, or progress would still be
		// sent to a closed dialog.
		if (sCurrent == this)
			sCurrent = null;
		super.dispose();
	}

	protected JPanel createCenterPanel() {
		JPanel p = new JPanel();
		GridBagManager l = GridBagManager.layout(p);
		l.add("Columns:", mSpCols, GridBagManager.LEFT);
		l.add("Rows:", mSpRows, GridBagManager.LEFT_REMAINX);
		l.newline();
		l.add("Pitch X:", mTxtDx, GridBagManager.FILLX);
		l.add("Pitch Y:", mTxtDy, GridBagManager.FILLX_REMAINX);
		return p;
	}

	/**
	 * The rings and peripheral matrix cards share one ring count, the clearances and the X pitch.
	 * The matrix card uses a spinner on the same model and mirror fields, so a value typed on one
	 * card appears on the other.
	 */
	protected JPanel createPeripheralPanel(boolean rings) {
		JPanel p = new JPanel();
		GridBagManager l = GridBagManager.layout(p);
		// the two panels share the ring count and clearances (only one is shown at a time)
		l.add(rings ? "Rings:" : "Rows from edge:", rings ? mSpRings : new JSpinner(mSpRings.getModel()), GridBagManager.LEFT_REMAINX);
		l.newline();
		l.add("Edge clearance L:", rings ? mTxtClearL : mirror(mTxtClearL), GridBagManager.FILLX);
		l.add("R:", rings ? mTxtClearR : mirror(mTxtClearR), GridBagManager.FILLX);
		l.add("T:", rings ? mTxtClearT : mirror(mTxtClearT), GridBagManager.FILLX);
		l.add("B:", rings ? mTxtClearB : mirror(mTxtClearB), GridBagManager.FILLX_REMAINX);
		l.newline();
		if (rings) {
			l.add("Bump pitch:", mTxtPDx, GridBagManager.FILLX);
			l.add("Ring pitch:", mTxtRingPitch, GridBagManager.FILLX_REMAINX);
		}
		else {
			l.add("Pitch X:", mirror(mTxtPDx), GridBagManager.FILLX);
			// Pitch Y appears only on the matrix card and is not mirrored.
			l.add("Pitch Y:", mTxtPDy, GridBagManager.FILLX_REMAINX);
		}
		return p;
	}

	/** A second field showing (and editing) the same text as f. */
	protected JTextField mirror(JTextField f) {
		// Sharing the Document makes both fields show and change the same text.
		JTextField m = new JTextField(f.getDocument(), null, f.getColumns());
		return m;
	}

	protected JPanel createRatioPanel() {
		JPanel p = new JPanel();
		GridBagManager l = GridBagManager.layout(p);
		l.add("Signal bumps (IO):", mSpNumIO, GridBagManager.LEFT_REMAINX);
		l.newline();
		l.add("Width:", mTxtWidth, GridBagManager.FILLX);
		l.add("Height:", mTxtHeight, GridBagManager.FILLX_REMAINX);
		l.newline();
		l.add("Min pitch:", mTxtMinPitch, GridBagManager.FILLX);
		l.add("Pitch X:", mTxtXPitch, GridBagManager.FILLX);
		l.add("Pitch Y:", mTxtYPitch, GridBagManager.FILLX_REMAINX);
		l.newline();
		l.add("Keepout L:", mTxtKeepL, GridBagManager.FILLX);
		l.add("R:", mTxtKeepR, GridBagManager.FILLX);
		l.add("T:", mTxtKeepT, GridBagManager.FILLX);
		l.add("B:", mTxtKeepB, GridBagManager.FILLX_REMAINX);
		l.newline();
		l.add("Corner keepout X:", mTxtCornerX, GridBagManager.FILLX);
		l.add("Y:", mTxtCornerY, GridBagManager.FILLX_REMAINX);
		l.newline();
		mTxtRatio.setToolTipText("One instruction per line: personality name, signals per bump, e.g. VDD 4");
		l.add("Ratio instructions:", new JScrollPane(mTxtRatio), GridBagManager.FILLALL_REMAINX);
		l.newline();
		l.add(mChkOptimize, GridBagManager.LEFT_REMAINX);
		return p;
	}

	protected void showCard() {
		BumpFactoryType t = (BumpFactoryType) mCbType.getSelectedItem();
		((CardLayout) mCards.getLayout()).show(mCards, t.name());
		// The dialog is packed again so its size fits the newly shown card.
		pack();
	}

	/** Only the ratio-driven pattern can be chosen. */
	public void setJustRatioDriven() {
		// Setting the item fires the combo listener, which shows the ratio card before the combo
		// is locked.
		mCbType.setSelectedItem(BumpFactoryType.RATIO_DRIVEN);
		mCbType.setEnabled(false);
	}

	/** Edits the pattern of cover cell d: its settings are loaded, Create replaces it. */
	public void setEditPattern(Device d) {
		// A null d is tolerated: nothing is loaded, but the dialog still switches to Replace mode.
		mEditDevice = d;
		BumpFactoryData bfd = d == null ? null : BumpFactoryData.getForTemplate(d.getTemplate(), false);
		if (bfd != null)
			load(bfd);
		// The type is locked because the replacement must be built with the same factory method.
		mCbType.setEnabled(false);
		mBtnCreate.setText("Replace");
		setTitle(String.format("Edit Bump Pattern '%s'", d == null ? "" : d.getName()));
	}

	protected String user(long dbu) {
		return mUnit.toUserStr(dbu);
	}

	/** Fills the dialog from stored pattern settings. */
	public void load(BumpFactoryData bfd) {
		if (bfd == null)
			return;
		if (bfd.getFactoryType() != null)
			mCbType.setSelectedItem(bfd.getFactoryType());
		if (bfd.getBumpBaseName() != null)
			mTxtBaseName.setText(bfd.getBumpBaseName());
		// Zero or negative pitches, counts and sizes leave the current field values in place. The
		// flags, IO count and keepouts are always copied.
		mChkNameIsScript.setSelected(bfd.getBumpNameIsScript());
		mChkStagger.setSelected(bfd.isStagger());
		if (bfd.getCols() > 0)
			mSpCols.setValue(bfd.getCols());
		if (bfd.getRows() > 0)
			mSpRows.setValue(bfd.getRows());
		if (bfd.getDx() > 0) {
			// A stored X pitch fills both the centre pitch and the shared peripheral pitch, so
			// whichever card the type shows has it.
			mTxtDx.setText(user(bfd.getDx()));
			mTxtPDx.setText(user(bfd.getDx()));
		}
		if (bfd.getDy() > 0) {
			mTxtDy.setText(user(bfd.getDy()));
			mTxtPDy.setText(user(bfd.getDy()));
		}
		if (bfd.getMinPitch() > 0)
			mTxtMinPitch.setText(user(bfd.getMinPitch()));
		if (bfd.getXPitch() > 0)
			mTxtXPitch.setText(user(bfd.getXPitch()));
		if (bfd.getYPitch() > 0)
			mTxtYPitch.setText(user(bfd.getYPitch()));
		if (bfd.getWidth() > 0)
			mTxtWidth.setText(user(bfd.getWidth()));
		if (bfd.getHeight() > 0)
			mTxtHeight.setText(user(bfd.getHeight()));
		mSpNumIO.setValue(bfd.getNumIO());
		mTxtKeepL.setText(user(bfd.getLeftKeepout()));
		mTxtKeepR.setText(user(bfd.getRightKeepout()));
		mTxtKeepT.setText(user(bfd.getTopKeepout()));
		mTxtKeepB.setText(user(bfd.getBottomKeepout()));
		mTxtCornerX.setText(user(bfd.getCornerKeepoutX()));
		mTxtCornerY.setText(user(bfd.getCornerKeepoutY()));
		if (bfd.getRatioInstructions() != null)
			mTxtRatio.setText(ratioText(bfd.getRatioInstructions()));
		// The bump definition panel restores its own part of the stored settings.
		mPlaceable.load(bfd);
		// The stored type may differ from the previous selection, so the matching card is shown
		// again.
		showCard();
	}

	protected long parse(JTextField f, String what) {
		// Blank or malformed text and negative values are rejected with an
		// IllegalArgumentException. onCreate shows its message to the user. Zero is accepted here.
		Long v = mUnit.fromUserString(f.getText());
		if (v == null || v < 0)
			throw new IllegalArgumentException(String.format("'%s' is not a valid %s.", f.getText(), what));
		return v;
	}

	protected long parsePositive(JTextField f, String what) {
		long v = parse(f, what);
		// Used for pitches and sizes, where zero would not give a usable pattern.
		if (v <= 0)
			throw new IllegalArgumentException(String.format("The %s must be greater than 0.", what));
		return v;
	}

	/**
	 * The ratio instructions DeviceMatrixFactory reads (RatioData elements) from the text lines
	 * "name ratio [netType [bias]]", e.g. "VDD 4" or "VSS 4 GROUND NEAR_SIGNAL".
	 */
	protected static String ratioXml(String text) {
		StringBuilder b = new StringBuilder("<RatioData>");
		// Lines split on newlines or semicolons, so "VDD 4; VSS 4 GROUND NEAR_SIGNAL" gives two
		// elements. The first takes netType POWER and bias NONE. A line with fewer than two words
		// is skipped.
		for (String line : text.split("[\\n;]")) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 2)
				continue;
			// A non-integer ratio or an unknown net type or bias throws an
			// IllegalArgumentException (NumberFormatException is a subclass). onCreate reports it
			// like a parse error. Only the name is escaped for the attribute value.
			b.append(String.format("<RatioData net=\"%s\" ratio=\"%d\" netType=\"%s\" bias=\"%s\"/>",
					f[0].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"), Integer.parseInt(f[1]),
					f.length > 2 ? Net.Use.valueOf(f[2]) : Net.Use.POWER,
					f.length > 3 ? BumpFactoryData.BumpBiasType.valueOf(f[3]) : BumpFactoryData.BumpBiasType.NONE));
		}
		return b.append("</RatioData>").toString();
	}

	/** The text lines of stored ratio instructions (as ratioXml takes them). */
	protected static String ratioText(String xml) {
		StringBuilder b = new StringBuilder();
		Element root = AXDomUtil.getDocumentElement(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		if (root != null) {
			for (Element e : AXDomUtil.getChildElems(root, "RatioData")) {
				// A missing netType is shown as POWER, matching ratioXml's default. A missing bias
				// leaves a trailing space that ratioXml's trim ignores.
				b.append(String.format("%s %s %s %s%n", e.getAttribute("net"), e.getAttribute("ratio"),
						e.getAttribute("netType").isEmpty() ? Net.Use.POWER : e.getAttribute("netType"), e.getAttribute("bias")));
			}
		}
		// Only the whole text is trimmed, which removes the final line break.
		return b.toString().trim();
	}

	protected static String quote(String s) {
		// Backslashes are doubled first, so the backslashes added for quotes and newlines are not
		// doubled again. For example, a"b becomes a\"b, for use inside a quoted script string.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	/** The script lines that make the factory, ending in the call that creates the pattern. */
	protected String getCreateCmd() {
		// Parsing happens here, before any script runs, so invalid input aborts without touching
		// the database.
		BumpFactoryType type = (BumpFactoryType) mCbType.getSelectedItem();
		switch (type) {
			case CENTER_MATRIX:
				return String.format("_dmf.createCenterMatrix(%d, %d, %dL, %dL)", (Integer) mSpCols.getValue(),
						(Integer) mSpRows.getValue(), parsePositive(mTxtDx, "pitch X"), parsePositive(mTxtDy, "pitch Y"));
			case PERIPHERAL_MATRIX:
				return String.format("_dmf.createPeripheralMatrix(%d, %dL, %dL, %dL, %dL, %dL, %dL)", (Integer) mSpRings.getValue(),
						parse(mTxtClearL, "clearance"), parse(mTxtClearR, "clearance"), parse(mTxtClearT, "clearance"),
						parse(mTxtClearB, "clearance"), parsePositive(mTxtPDx, "pitch X"), parsePositive(mTxtPDy, "pitch Y"));
			case PERIPHERAL_RINGS:
				return String.format("_dmf.createPeripheralRings(%d, %dL, %dL, %dL, %dL, %dL, %dL)", (Integer) mSpRings.getValue(),
						parse(mTxtClearL, "clearance"), parse(mTxtClearR, "clearance"), parse(mTxtClearT, "clearance"),
						parse(mTxtClearB, "clearance"), parsePositive(mTxtPDx, "bump pitch"),
						parsePositive(mTxtRingPitch, "ring pitch"));
			default:
				// The ratio-driven call takes no arguments. Its settings are passed by setter
				// commands in onCreate.
				return "_dmf.createRatioDriven()";
		}
	}

	protected void onCreate() {
		// This check comes first, so an incomplete bump definition is reported before any number
		// is parsed.
		if (!mPlaceable.hasValidBumpSetting()) {
			JOptionPane.showMessageDialog(this, "The bump definition is not complete.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		BumpFactoryType type = (BumpFactoryType) mCbType.getSelectedItem();
		String createCmd;
		String ratios = null;
		try {
			createCmd = getCreateCmd();
			if (type == BumpFactoryType.RATIO_DRIVEN) {
				// The width and height are checked here only to fail early. They are parsed again
				// inside the transaction.
				parsePositive(mTxtWidth, "width");
				parsePositive(mTxtHeight, "height");
				ratios = ratioXml(mTxtRatio.getText());
			}
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		String[] factory = mPlaceable.getFactoryCreationCmds();
		// A null result ends silently, without a message from this dialog.
		if (factory == null)
			return;
		Db db = mOwner.getDb();
		Device created;
		updateProgress(false, 0, "Placing bumps...");
		// Every command below runs in one transaction, so the placement, and in edit mode the
		// deletion of the old pattern, form a single undo step.
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Bump Pattern Placement")) {
			// The factory is built on the script side for the owner's key, and the later commands
			// reach it through the variable _dmf.
			Cp.exec("_dmf = new %s(curDb(), \"%s\");", DeviceMatrixFactory.class.getName(), quote(mOwner.getKeyStr()));
			// The placeable definition's commands are joined and evaluated into _pf, the bump
			// factory the matrix factory places.
			Cp.exec("_pf = eval(\"%s\");", quote(String.join("", factory)));
			Cp.exec("_dmf.setPlaceableFactory(_pf);");
			Cp.exec("_dmf.setBumpBaseName(\"%s\");", quote(mTxtBaseName.getText().trim()));
			Cp.exec("_dmf.setBumpNameIsScript(%b);", mChkNameIsScript.isSelected());
			Cp.exec("_dmf.setStagger(%b);", mChkStagger.isSelected());
			if (type == BumpFactoryType.RATIO_DRIVEN) {
				// createRatioDriven names the cover cell by the custom name only
				Cp.exec("_dmf.setCustomName(\"%s\");", quote(mOwner.getName() + "_RatioDriven"));
				Cp.exec("_dmf.setNumIO(%d);", (Integer) mSpNumIO.getValue());
				Cp.exec("_dmf.setWidth(%dL);", parsePositive(mTxtWidth, "width"));
				Cp.exec("_dmf.setHeight(%dL);", parsePositive(mTxtHeight, "height"));
				Cp.exec("_dmf.setMinPitch(%dL);", parse(mTxtMinPitch, "min pitch"));
				Cp.exec("_dmf.setXPitch(%dL);", parse(mTxtXPitch, "pitch X"));
				Cp.exec("_dmf.setYPitch(%dL);", parse(mTxtYPitch, "pitch Y"));
				Cp.exec("_dmf.setLeftKeepout(%dL);", parse(mTxtKeepL, "keepout"));
				Cp.exec("_dmf.setRightKeepout(%dL);", parse(mTxtKeepR, "keepout"));
				Cp.exec("_dmf.setTopKeepout(%dL);", parse(mTxtKeepT, "keepout"));
				Cp.exec("_dmf.setBottomKeepout(%dL);", parse(mTxtKeepB, "keepout"));
				Cp.exec("_dmf.setCornerKeepouts(%dL, %dL);", parse(mTxtCornerX, "corner keepout"),
						parse(mTxtCornerY, "corner keepout"));
				Cp.exec("_dmf.setRatioInstructions(\"%s\");", quote(ratios));
				Cp.exec("_dmf.setOptimize(%b);", mChkOptimize.isSelected());
				// the optimizer places the signal bumps by the selected (first registered) pattern
				Cp.exec("com.velvevik.orbit.automation.BumpRatioOptimizer.registerStandardPatterns();");
			}
			// The result is taken from the command's return value or, failing that, from the
			// _pattern variable the command assigned.
			Object o = Cp.exec("_pattern = %s;", createCmd);
			created = o instanceof Device ? (Device) o : (Device) Cp.getValue("_pattern");
			if (created == null) {
				// Cancelling the transaction when nothing was created is what keeps a failed run
				// out of the undo history.
				t.cancel();
			}
			else if (mEditDevice != null && mEditDevice.getDb() != null) {
				Cp.exec("_pattern.setLoc(%s.getLoc());", CpHelper.getObjCmdStr(mEditDevice));
				Cp.exec("_pattern.setRotate(%s.getRotate());", CpHelper.getObjCmdStr(mEditDevice));
				Cp.exec("%s.deleteFromDb();", CpHelper.getObjCmdStr(mEditDevice));
				mEditDevice = null;
			}
		} catch (IllegalArgumentException e) {
			updateProgress(true, 0, e.getMessage());
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (created == null) {
			updateProgress(true, 0, "The bumps could not be placed with these settings.");
			JOptionPane.showMessageDialog(this, "The bumps could not be placed with these settings.", getTitle(),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Success also re-enables Create through done, then the views of the database are
		// refreshed to show the new cover cell.
		updateProgress(true, 100, String.format("Created '%s'.", created.getName()));
		OrbitIO.refreshViewsOf(db);
	}
}

/*
 * Runs a four-step wizard dialog (substrate, device, pins, bounds) that gathers settings and then
 * creates a device in the current database. Each step is a StepForm whose panel is a card in
 * mContentPanel. The header holds one button per step, and the footer's Prev/Next buttons move
 * mCurrentStage; updateNav restyles both after each move. Widgets built by one step's panel are
 * read by listeners and checks for other steps, so all four panels are built before
 * populateSubstrates and optionsChanged run. Creation goes createDevice, doCommand, isValidConfig,
 * then executeCommand, which drives a scripted device factory through Cp.exec inside one
 * transaction.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AAlphaNumComp;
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
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.DeviceTemplateTypeListRenderer;
import com.velvevik.acl.dbui.render.SubstrateTemplateListRenderer;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AComponentTitledBorder;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.SubstrateTemplate;
import com.velvevik.orbit.automation.placement.PlaceableDefinitionUI;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The dialog is built and shown from its constructor. Most widget fields below are filled in while
 * the step panels are built, so they are null until initialize has run.
 */
public class TemplateUI extends DesignDialog {
	/**
	 * Builds and shows the wizard for the "device" type over the main window. Nothing keeps the
	 * new instance, since the constructor itself makes the dialog visible.
	 */
	public static void showUI() {
		new TemplateUI(OrbitIO.getMainWindow(), "device");
	}

	// the panel object
	protected JPanel mPanel = null;

	// constructor
	public TemplateUI(Component owner, String typeName) {
		// Binds the dialog to the database that is current at construction time.
		// populateSubstrates and createBoundPanel still read OrbitIO.getCurDb() directly.
		super(OrbitIO.getCurDb(), owner);

		GridBagManager gbm = GridBagManager.layout(getContentPane());

		// Only the "device" type builds wizard content; any other name reaches the assertion.
		if (typeName.equalsIgnoreCase("device")) {
			setTitle("Create Device");

			JPanel contentPane = new JPanel();
			initialize(contentPane);

			gbm.add(contentPane, GridBagManager.FILLALL.noInsets());
		} else {
			assert (false);
		}
		gbm.newline();
		gbm.pushFillX();
		// Tells the user the distance unit for width, height and pin sizes; executeCommand
		// converts those values with the same getUnitDist unit.
		Unit unit = getUnitDist();
		JLabel unitNote = new JLabel("Unit: " + unit.getUserName());
		gbm.add(unitNote, GridBagManager.LEFT.insetTop(0));
		gbm.addFillX();
		gbm.add(mButCancel, GridBagManager.RIGHT);
		gbm.newline();
		gbm.pop();

		// pack runs first so the preferred size is computed; the fixed 400x500 limits are set
		// after it, and enforceDialogMinSize is called once they are in place.
		pack();
		setMinimumSize(new Dimension(400, 500));
		setMaximumSize(new Dimension(400, 500));
		UIUtil.enableEscapeClose(this, mButCancel);
		UIUtil.enforceDialogMinSize(this);
		UIUtil.center(this);
		setVisible(true);
	}

	/**
	 * As a field initializer this runs before the constructor body, even though it is declared
	 * after it, so the button already exists for gbm.add and enableEscapeClose.
	 */
	protected JButton mButCancel = new JButton("Close");

	/**
	 * Contract for one wizard step. getCommand is both the CardLayout key and the header button
	 * name, so each form needs a distinct command. next() validates and returns true to advance,
	 * and hasNextStep picks the Next or Create label.
	 */
	interface StepForm {

		/**
		 * each step form has a command string
		 * 
		 */
		public String getCommand();

		/**
		 * @return check if all fields are valid for this form
		 */
		public boolean next();

		/**
		 * @return whether the step has a next step
		 */
		public boolean hasNextStep();

		/**
		 * 
		 * @return the form panel
		 */
		public JPanel getContentPane();
		
		/**
		 * @return each form have short description showing on header
		 */
		public String getShortDesc();

	}

	/**
	 * Panels are built in mForms order, and that order matters. The device panel copies
	 * mTxtScaleFactor's border from the substrate panel. optionsChanged needs mPlcDefUI and
	 * mDieExtentPanel from the pin and bound panels.
	 */
	private void initialize(JPanel contentPane) {
		contentPane.setLayout(new BorderLayout());
		mContentPanel.setLayout(mCardLayout);

		// The list order is the wizard order. mForms, mProgress and mStepCmds stay index-aligned,
		// because navigation finds a position in mStepCmds and uses it in the other two.
		mForms.add(new SubstrateForm());
		mForms.add(new DeviceTemplateForm());
		mForms.add(new PinForm());
		mForms.add(new BoundForm());

		for (StepForm form : mForms) {
			// getContentPane builds a new panel on each call, so it is called once per form here.
			JPanel p = form.getContentPane();
			mContentPanel.add(p, form.getCommand());
			
			// The button's name keeps the command so its click handler can still find the card
			// after updateNav replaces the button text with the short description.
			JButton nagBtn = new JButton(form.getCommand());
			nagBtn.setName(form.getCommand());
			
			mProgress.add(nagBtn);
			mStepCmds.add( form.getCommand());
		}

		mCardLayout.show(mContentPanel, mForms.get(0).getCommand());

		JPanel headerPanel = new JPanel();
		GridBagManager gbm = new GridBagManager(headerPanel);

		// Header buttons are drawn like links, with a ">" separator between neighbours and a
		// horizontal filler after the last one.
		for (int i = 0; i < mProgress.size(); i++) {
			JButton btn = mProgress.get(i);
			btn.setOpaque(false);
			btn.setContentAreaFilled(false);
			btn.setBorderPainted(false);
			btn.setMargin(new Insets(0,0,0,0));
			
			// Jumps straight to the clicked step without calling next(). updateNav disables
			// buttons past the current step, so this only revisits the current step or an earlier
			// one.
			btn.addActionListener(e->{
				mCurrentStage = btn.getName();
				mCardLayout.show(mContentPanel, btn.getName());
				updateNav();
			});
			
			gbm.add(btn, GridBagManager.LEFT);
			if (i != mProgress.size() - 1) {
				gbm.add(">");
			} else {
				gbm.addFillX();
			}
		}

		initFooter();

		contentPane.add(headerPanel, BorderLayout.NORTH);
		contentPane.add(mContentPanel, BorderLayout.CENTER);
		contentPane.add(mFooterPanel, BorderLayout.SOUTH);
		// Runs once so the header and footer have labels before the substrate list exists;
		// optionsChanged runs it again afterwards.
		updateNav();

		// populateSubstrates already ends with optionsChanged. initSwitches then clears the
		// substrate selection and the pin checkbox, and the final optionsChanged refreshes the
		// dependent controls for that cleared state.
		populateSubstrates();
		initSwitches();
		optionsChanged();
	}

	/**
	 * Restyles navigation from mCurrentStage. Prev is enabled past the first step, and Next reads
	 * "Create" when the current form has no next step. Steps up to the current one become enabled
	 * blue underlined links; later ones are disabled and black. On the Device step (index 1),
	 * Substrate and Device are links while Pin and Bound are disabled.
	 */
	private void updateNav() {
		int index = mStepCmds.indexOf(mCurrentStage);
		
		mPrevBtn.setEnabled(index>0);
		
		if (mForms.get(index).hasNextStep()) {
			mNextBtn.setText("Next");
		}else {
			// The Next handler compares against this exact text to decide whether to create, so
			// the two strings must stay the same.
			mNextBtn.setText("Create");
		}
		
		for (int i = 0; i <= index; i++) {
			JButton btn = mProgress.get(i);
			btn.setEnabled(true);
			// Short descriptions are set only on reached steps; later buttons keep whatever text
			// they last had.
			btn.setText(mForms.get(i).getShortDesc());
			
			Map<TextAttribute, Object> textAttrMap = new HashMap<>();
			textAttrMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			textAttrMap.put(TextAttribute.FOREGROUND, Color.BLUE);

			btn.setFont(btn.getFont().deriveFont(textAttrMap));
		}
		for (int i = index + 1; i < mStepCmds.size(); i++) {
			JButton btn = mProgress.get(i);
			btn.setEnabled(false);
			
			Map<TextAttribute, Object> textAttrMap = new HashMap<>();
			textAttrMap.put(TextAttribute.FOREGROUND, Color.BLACK);
			
			btn.setFont(btn.getFont().deriveFont(textAttrMap));
		}
	}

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

			// Advancing needs a selected substrate. The red footer label is shared by all steps,
			// so each form shows or hides it itself.
			if (getSubstrate() == null) {
				mWarningTip.setVisible(true);
				mWarningTip.setText("Please create substrate first");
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
			
			if (getSubstrate() == null) {
				return CMD_SUBSTRATE;
			}
			String name = getSubstrate().getName();
			// Long names are cut to 16 characters plus "...". A 20-character name shows as
			// "Substrate (" followed by its first 16 characters and "...)".
			if (name.length() > 16) {
				name = name.substring(0, 16) + "...";
			}
			return String.format("%s (%s)", CMD_SUBSTRATE, name);
		}

	}

	class DeviceTemplateForm implements StepForm {

		@Override
		public String getCommand() {
			return CMD_DEVICE;
		}

		@Override
		public JPanel getContentPane() {
			return createDeviceCardPanel();
		}

		@Override
		public boolean next() {

			// Checks run in order: a child name clash under the parent (the design when no parent
			// device is chosen), then the template source, then the new template name. On a clash
			// the field is replaced with a unique suggestion and false is returned, so the next
			// click checks the suggested name.
			String childDeviceName = mTxtDevName.getText();
			DeviceTemplate parent = mParentDevice == null ? Design.getDesign(mDb) : mParentDevice.getDeviceTemplate();
			if (parent.getChild(childDeviceName) != null) {
				mWarningTip.setVisible(true);
				mWarningTip.setText(String.format("Please check device name '%s'", childDeviceName));
				childDeviceName = Device.getUniqueName(parent, childDeviceName);
				mTxtDevName.setText(childDeviceName);
				return false;
			}

			// With an existing template there is no further step. Returning false sends the Next
			// handler to its Create branch, because hasNextStep has made the button read "Create".
			if (mRadioBtnFromTemplate.isSelected()) {
				return false;
			}

			String templtName = mTxtDevTempltName.getText();
			Substrate sub = getSubstrate();
			// A new template name is accepted only when a substrate is selected and has no
			// template of that name. Otherwise the warning shows and a unique name derived from
			// the typed one replaces it.
			if (sub != null && DeviceTemplate.getDeviceTemplate(sub, templtName) == null) {
				mWarningTip.setVisible(false);
				return true;
			}
			mWarningTip.setVisible(true);
			mWarningTip.setText(String.format("Please check template name '%s'", templtName));
			templtName = DeviceTemplate.getUniqueName(sub, templtName);
			mTxtDevTempltName.setText(templtName);
			return false;
		}

		@Override
		public boolean hasNextStep() {

			// Mirrors next(): using an existing template skips the pin and bound steps, so
			// creation happens from this step.
			if (mRadioBtnFromTemplate.isSelected()) {
				return false;
			}

			return true;
		}

		@Override
		public String getShortDesc() {
			// Formats the selected type with %s; getDeviceTemplateType gives UNKNOWN when the type
			// box is empty.
			return String.format("%s (%s)", CMD_DEVICE,  getDeviceTemplateType());
		}

	}

	class PinForm implements StepForm {

		@Override
		public String getCommand() {
			return CMD_PIN;
		}

		@Override
		public JPanel getContentPane() {
			return createPinPanel();
		}

		/**
		 * Pin settings are not checked here. isValidConfig checks them at creation time, and only
		 * when the Pins checkbox is ticked.
		 */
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
			return CMD_PIN;
		}

	}

	class BoundForm implements StepForm {

		@Override
		public String getCommand() {
			return CMD_BOUND;
		}

		@Override
		public JPanel getContentPane() {
			return createBoundPanel();
		}

		/**
		 * Always false because this is the last step. The Next handler then takes its Create
		 * branch and never indexes past the end of mStepCmds.
		 */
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

	protected final CardLayout mCardLayout = new CardLayout();
	private List<StepForm> mForms = new ArrayList<>();

	/**
	 * One header button per step, in mForms order.
	 */
	private List<JButton> mProgress = new ArrayList<>();
	
	private List<String> mStepCmds = new ArrayList<>();
	/**
	 * Command of the visible card. It must always be an entry of mStepCmds, because updateNav and
	 * the footer handlers use its index directly.
	 */
	private String mCurrentStage = CMD_SUBSTRATE;
	private final JPanel mContentPanel = new JPanel();
	private final JLabel mWarningTip = new JLabel();
	private final JPanel mFooterPanel = new JPanel();
	private final JButton mPrevBtn = (JButton) UIUtil.makeFootButton(new JButton("Prev"));
	private final JButton mNextBtn = (JButton) UIUtil.makeFootButton(new JButton("Next"));
	/**
	 * Gate for the Create branch of the Next handler; pinDataChanged and templateSourceChange set
	 * it.
	 */
	private boolean mCreateCheck = false;

	/**
	 * Each string serves as card key, button name and default short description.
	 */
	private static final String CMD_SUBSTRATE = "Substrate";
	private static final String CMD_DEVICE = "Device";
	private static final String CMD_PIN = "Pin";
	private static final String CMD_BOUND = "Bound";

	private void initFooter() {
		GridBagManager gbm = new GridBagManager(mFooterPanel);
		mWarningTip.setForeground(Color.RED);
		gbm.add(mWarningTip, GridBagManager.LEFT);
		gbm.addFillX();
		gbm.add(mPrevBtn, GridBagManager.RIGHT);
		gbm.add(mNextBtn, GridBagManager.RIGHT);

		// A true next() moves one step forward. A false next() creates only when the button reads
		// "Create" and mCreateCheck is set; otherwise the form's warning is left for the user.
		mNextBtn.addActionListener(e -> {
			int index = mStepCmds.indexOf(mCurrentStage);
			if (mForms.get(index).next()) {
				mCurrentStage = mStepCmds.get(index + 1);
				mCardLayout.show(mContentPanel, mCurrentStage);
				updateNav();
			} else if (mNextBtn.getText().equals("Create") && mCreateCheck) {
				createDevice();
			}
		});

		// Prev is disabled on the first step, so index - 1 stays in range; going back skips
		// validation.
		mPrevBtn.addActionListener(e -> {
			int index = mStepCmds.indexOf(mCurrentStage);
			mCurrentStage = mStepCmds.get(index - 1);
			mCardLayout.show(mContentPanel, mCurrentStage);
			updateNav();

		});
	}

	protected AComboBox<SubstrateTemplate> mCboSubstrate;
	protected JCheckBox mCbScale;
	protected JTextField mTxtScaleFactor;

	protected static final int PINSIZE = 200;

	private JPanel createSubstrateCardPanel() {

		JPanel panel = new JPanel();
		GridBagManager gbm = new GridBagManager(panel);

		gbm.push("Substrate Definition", GridBagManager.FILLALL);

		JLabel label = new JLabel("Substrate:");
		gbm.add(label, GridBagManager.LEFT);
		mCboSubstrate = new AComboBox<SubstrateTemplate>();
		gbm.add(mCboSubstrate, GridBagManager.FILLX);

		// Selecting a substrate runs substrateChanged, which refreshes type options, scale
		// controls and the pin layer and template lists.
		mCboSubstrate.addActionListener(mSubstrateListener);
		mCboSubstrate.setRenderer(new SubstrateTemplateListRenderer());
		JButton importBtn = new JButton();
		// The import button opens a popup of substrate sources, and each choice refreshes this
		// combo afterwards.
		importBtn.setAction(new ActionImportSubstrate(importBtn, this));
		UIUtil.makeToolBarButton(importBtn);
		importBtn.setIcon(UIUtil.getScaledIcon(OrbitIcons.IMPORT, 16, 16));
		gbm.add(importBtn);

		JButton refresh = new JButton("");
		// Rebuilds the substrate list from the database, picking up substrates made outside this
		// dialog.
		refresh.addActionListener(e -> {
			populateSubstrates();
		});
		UIUtil.makeToolBarButton(refresh);
		refresh.setIcon(OrbitIcons.REFRESH);
		gbm.add(refresh);

		gbm.newline();
		gbm.indent();
		gbm.push(new JPanel(), GridBagManager.LEFT);
		mCbScale = (JCheckBox) gbm.add(new JCheckBox("Process Shrink:"));
		mCbScale.setToolTipText("Select to scale the substrate");
		mTxtScaleFactor = (JTextField) gbm.add(new JTextField(10));
		mTxtScaleFactor.setText("1.0");
		// Starts disabled; updateScaleControls enables it only while the checkbox is ticked and
		// scaling is allowed for the selected substrate.
		mTxtScaleFactor.setEnabled(false);
		mTxtScaleFactor.setToolTipText("The scale factor for the substrate (e.g., 0.75 to scale to 75%)");
		mCbScale.addActionListener(e -> {
			updateScaleControls();
		});
		gbm.newline();
		gbm.indent();
		gbm.add("(1.00 = no shrink, 0.75 = shrink to 0.75)", GridBagManager.LEFT.width(2));
		gbm.pop();
		gbm.newline();
		gbm.addFillX();

		gbm.addFillY();
		
		return panel;
	}

	protected JRadioButton mRadioBtnFromTemplate;
	protected JRadioButton mRadioBtnFromNew;
	protected JTextField mTxtDevName;
	protected JTextField mTxtDevTempltName;
	protected JComboBox<DeviceTemplate> mCboDevTemplt;
	protected DevicePath mParentDevice;
	protected DeviceTemplate mReferDeviceTemplate;
	protected JComboBox<DeviceTemplate.Type> mCboDeviceType;
	private JButton mParentDevBtn;

	private JPanel createDeviceCardPanel() {
		JPanel panel = new JPanel();
		GridBagManager gbm = new GridBagManager(panel);

		gbm.push("Device Definition", GridBagManager.FILLALL);

		JLabel label;

		label = new JLabel("Parent Device:");
		gbm.add(label, GridBagManager.LEFT);
		mParentDevBtn = new JButton();
		mParentDevBtn.setHorizontalAlignment(SwingConstants.LEFT);
		mParentDevBtn.setOpaque(true);
		mParentDevBtn.setForeground(Color.BLUE);
		mParentDevBtn.setBackground(Color.WHITE);
		// Copies a text field border so the button looks like an entry field. This needs
		// mTxtScaleFactor, which createSubstrateCardPanel builds first.
		mParentDevBtn.setBorder(mTxtScaleFactor.getBorder());
		mParentDevBtn.addActionListener((e) -> {
			// The chooser's result replaces mParentDevice, and refreshParentDevUI narrows the type
			// list to types valid under the new parent.
			mParentDevice = DevicePathChooser.Dialog.createDialog(this, mDb);
			refreshParentDevUI();
		});
		refreshParentDevUI();
		gbm.add(mParentDevBtn, GridBagManager.FILLX);
		gbm.newline();

		gbm.add("Type", GridBagManager.LEFT);
		mCboDeviceType = new JComboBox<>();
		mCboDeviceType.setRenderer(new DeviceTemplateTypeListRenderer());
		// Fills the types before any parent is chosen, using UNKNOWN as the parent type.
		updateTypeOptions(DeviceTemplate.Type.UNKNOWN);
		gbm.add(mCboDeviceType, GridBagManager.FILLX);
		// A die is placed as a device and any other type as a pin; optionsChanged then refreshes
		// template lists, die extents and navigation. Item listeners fire for both the deselected
		// and the selected item, so this runs twice per change.
		mCboDeviceType.addItemListener((e) -> {
			if (getDeviceTemplateType() == DeviceTemplate.Type.DIE) {
				mPlcDefUI.setPlaceableType(PlaceableDefinitionUI.PlaceableType.Device);
			} else {
				mPlcDefUI.setPlaceableType(PlaceableDefinitionUI.PlaceableType.Pin);
			}
			optionsChanged();
		});
		gbm.newline();

		label = new JLabel("Template:");
		mRadioBtnFromNew = new JRadioButton("New");
		mRadioBtnFromNew.addItemListener((e) -> {
			mTxtDevTempltName.setEnabled(mRadioBtnFromNew.isSelected());
			templateSourceChange();
		});
		mTxtDevTempltName = new JTextField("MyChip", 20);
		mRadioBtnFromTemplate = new JRadioButton("Existing");
		mRadioBtnFromTemplate.addItemListener((e) -> {
			mCboDevTemplt.setEnabled(mRadioBtnFromTemplate.isSelected());
			templateSourceChange();
		});
		mCboDevTemplt = new JComboBox<>();
		mCboDevTemplt.setRenderer(new TemplateListRenderer());
		mCboDevTemplt.addItemListener((e2) -> {
			templateSourceChange();
		});
		mCboDevTemplt.setPreferredSize(new Dimension(200, 24));
		mCboDevTemplt.setMinimumSize(new Dimension(200, 24));

		ButtonGroup templateSourceGroup = new ButtonGroup();
		templateSourceGroup.add(mRadioBtnFromNew);
		templateSourceGroup.add(mRadioBtnFromTemplate);

		// Selecting "New" fires its item listener, which runs templateSourceChange and sets
		// mCreateCheck.
		mRadioBtnFromNew.setSelected(true);

		gbm.pushFillX();
		gbm.add(label, GridBagManager.LEFT);
		gbm.addFillX();
		gbm.add(mRadioBtnFromNew, GridBagManager.LEFT);
		gbm.newline();
		gbm.indent();
		gbm.addFillX();
		gbm.add(mRadioBtnFromTemplate, GridBagManager.LEFT);
		gbm.pop();
		gbm.pushFillX();
		gbm.add(mTxtDevTempltName, GridBagManager.FILLX);
		gbm.newline();
		gbm.add(mCboDevTemplt, GridBagManager.FILLX);
		gbm.pop();
		gbm.newline();

		label = new JLabel("Name:");
		gbm.add(label, GridBagManager.LEFT);
		mTxtDevName = new JTextField("MyChip", 20);

		gbm.add(mTxtDevName, GridBagManager.FILLX);
		gbm.newline();
		
		gbm.addFillX();

		gbm.addFillY();
		
		return panel;
	}

	/**
	 * With a parent, shows its device name and template icon and narrows the type list. With none,
	 * shows "<Design>" and leaves the type list as it was.
	 */
	private void refreshParentDevUI() {
		if (mParentDevice != null) {
			mParentDevBtn.setIcon(DbExplorerPanel.getIconForTemplate(mParentDevice.getDeviceTemplate()));
			mParentDevBtn.setText(mParentDevice.getDevice().getName());
			updateTypeOptions(mParentDevice.getDeviceTemplate().getType());
		} else {
			mParentDevBtn.setIcon(DBEResources.ICON_DESIGN);
			mParentDevBtn.setText("<Design>");
		}
		mParentDevBtn.repaint();
	}

	protected PlaceableDefinitionUI mPlcDefUI = null;
	protected JCheckBox mCbSpecifyPinData; // Enables the pin data section (CSV file and pin definition)
	protected JLabel mCSVLabel;
	protected AFileChooserControl mFcCSV;

	private JPanel createPinPanel() {

		JPanel panel = new JPanel();
		GridBagManager gbm = new GridBagManager(panel);

		String pinSectName = "Pins";
		mCbSpecifyPinData = new JCheckBox(pinSectName);
		mCbSpecifyPinData.addItemListener((e) -> pinDataChanged());
		// The Pins checkbox sits in the section's titled border and toggles the whole section
		// through pinDataChanged.
		JPanel pnlPinData = gbm.push(pinSectName, GridBagManager.FILLX_REMAINX);
		pnlPinData.setBorder(new AComponentTitledBorder(mCbSpecifyPinData, pnlPinData));

		mFcCSV = new AFileChooserControl();
		mFcCSV.addChoosableFileFilter(AFileFilter.CSV);
		mFcCSV.setMultiple(false);
		mCSVLabel = gbm.add("CSV file:");
		mCSVLabel.setLabelFor(mFcCSV);
		gbm.addNl(mFcCSV, GridBagManager.FILLX);
		mFcCSV.setMinimumSize(mFcCSV.getPreferredSize());
		// Each edit of the CSV path reruns pinDataChanged.
		mFcCSV.getTextField().getDocument().addDocumentListener(mTextBoxChangedListener);
		gbm.newline();

		// Created only once and reused. It starts from the substrate and type selected at this
		// point, and updateTemplates and updateLayerList refresh it later.
		if (mPlcDefUI == null) {
			mPlcDefUI = new PlaceableDefinitionUI(null, true, getSubstrate(), getDeviceTemplateType());
			// pin data section
			gbm.add(mPlcDefUI, GridBagManager.LEFT_REMAINX.noInsets());
			gbm.newline();
		}
		gbm.popNl();

		gbm.addFillY();
		gbm.newline();

		JLabel label = new JLabel("Note: CSV data is expected to be in microns.");
		gbm.add(label, GridBagManager.FILLX_REMAINX);
		gbm.newline();
		
		return panel;
	}

	protected JTextField mTxtWidth;
	protected JTextField mTxtHeight;
	protected DieExtentsUI.DieExtentPanel mDieExtentPanel;

	private JPanel createBoundPanel() {
		JPanel panel = new JPanel();
		GridBagManager gbm = new GridBagManager(panel);

		// Width and height start at 0, the automatic bound; isValidConfig still parses both as
		// numbers before creation.
		JPanel pnlBounds = gbm.push("Specify Bounds", GridBagManager.FILLALL);
		mTxtWidth = new JTextField("0", 20);
		mTxtWidth.setToolTipText("If set 0, compute bound automatically");
		mTxtHeight = new JTextField("0", 20);
		mTxtHeight.setToolTipText("If set 0, compute bound automatically");

		gbm.add(new JLabel("Width:"));
		gbm.add(mTxtWidth, GridBagManager.LEFT);
		gbm.addFillX();
		gbm.newline();

		gbm.add(new JLabel("Height:"));
		gbm.add(mTxtHeight, GridBagManager.LEFT);
		gbm.addFillX();
		gbm.newline();
		gbm.addFillX();
		gbm.newline();
		gbm.addFillY();
		gbm.pop();

		// Reads the current database's design, starts with its contents disabled and is shown only
		// for the DIE type. executeCommand later points it at the new template and applies it.
		mDieExtentPanel = new DieExtentsUI.DieExtentPanel(Design.getDesign(OrbitIO.getCurDb()));
		mDieExtentPanel.setContentsEnabled(false);
		mDieExtentPanel.setVisible(getDeviceTemplateType() == DeviceTemplate.Type.DIE);
		gbm.add(mDieExtentPanel, GridBagManager.FILLALL);

		pnlBounds.setMinimumSize(pnlBounds.getPreferredSize());
		return panel;

	}

	/**
	 * Filters the type choices twice. The first filter uses the substrate's inferred type: a fixed
	 * list of ten types when there is no substrate or no inferred type, otherwise every named type
	 * valid under or equal to it. The second keeps only types valid under parentType. The result
	 * is sorted by ComparePriority, and the new model selects its first entry, or none when empty.
	 */
	private void updateTypeOptions(DeviceTemplate.Type parentType) {
		Substrate useSubstrate = getSubstrate();
		DeviceTemplate.Type subType = useSubstrate == null ? null : useSubstrate.getInferredType(true).orElse(null);
		List<DeviceTemplate.Type> types;
		if (subType == null) {
			types = AUtil.arrayList(DeviceTemplate.Type.DIE, DeviceTemplate.Type.PACKAGE,
					DeviceTemplate.Type.COVER, DeviceTemplate.Type.PACKAGEDDIE, DeviceTemplate.Type.CORE,
					DeviceTemplate.Type.BOARD, DeviceTemplate.Type.INTERPOSER, DeviceTemplate.Type.PAD,
					DeviceTemplate.Type.BUMP, DeviceTemplate.Type.GROUP);
		} else {
			types = new ArrayList<>();
			for (DeviceTemplate.Type type : DeviceTemplate.Type.values()) {
				// Types without a user name are left out.
				if (type.getUserName() != null) {
					if (DeviceTemplate.Type.isValid(subType, type) || subType == type) {
						types.add(type);
					}
				}
			}
		}

		types = types.stream().filter(t -> DeviceTemplate.Type.isValid(parentType, t)).collect(Collectors.toList());
		Collections.sort(types, DeviceTemplate.Type.ComparePriority);
		mCboDeviceType.setModel(
				new DefaultComboBoxModel<>(types.toArray(new DeviceTemplate.Type[types.size()])));
	}

	private void setCreateCheck(boolean ok) {
		mCreateCheck = ok;
	}

	// Checks to make sure the data is valid
	private boolean isValidConfig() {
		try {
			if (mCbScale.isEnabled()) {
				AFieldValidator.validateDouble(mTxtScaleFactor);
			}
			if (mCbSpecifyPinData.isSelected()) {
				mPlcDefUI.validateSettings();
			}
			AFieldValidator.validateDouble(mTxtWidth);
			AFieldValidator.validateDouble(mTxtHeight);
			if (mRadioBtnFromTemplate.isSelected() && mCboDevTemplt.getSelectedItem() == null) {
				return false;
			}

			String childDeviceName = mTxtDevName.getText();
			// Repeats the device step's name clash check, because the name can be edited after
			// that step was passed.
			DeviceTemplate parent = mParentDevice == null ? Design.getDesign(mDb) : mParentDevice.getDeviceTemplate();
			if (parent.getChild(childDeviceName) != null) {
				return false;
			}

		} catch (AFieldValidator.AFieldValidationException e) {
			return false;
		}
		
		// Die extents are checked only for a die, through the panel's return value rather than an
		// exception.
		if (getDeviceTemplateType() == DeviceTemplate.Type.DIE) {
			if (!mDieExtentPanel.validateFields()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Performs creation through scripted Cp.exec commands. With an existing template it only
	 * instantiates that template under the parent and returns, so no scaling or die extent work
	 * runs. Otherwise it configures a factory held in the script variable _deviceFactory, creates
	 * the template and device, then applies scaling.
	 */
	private void executeCommand() {

		Unit unit = getUnitDist();
		if (mRadioBtnFromTemplate.isSelected()) {
			Cp.exec("Device.create(\"%s\", %s, %s)", mTxtDevName.getText(),
					CpHelper.getObjCmdStr((DeviceTemplate) mCboDevTemplt.getSelectedItem()),
					CpHelper.getObjCmdStr(mParentDevice == null ? Design.getDesign(mDb)
							: mParentDevice.getDeviceTemplate()));
			return;
		}

		DeviceTemplate.Type type = getDeviceTemplateType();

		// Clears any leftover factory variable before a fresh one is created for the current
		// database.
		Cp.exec("unset(\"_deviceFactory\")");
		Cp.exec("_deviceFactory = com.velvevik.orbit.factory.DeviceFactory.create(curDb())");
		Cp.exec("_deviceFactory.setInstantiateAsDevices(%b)",
				mPlcDefUI.getPlaceableType() == PlaceableDefinitionUI.PlaceableType.Device);
		// Needs a selected substrate; on the new-template path the device step only advances when
		// one is selected.
		Cp.exec("_deviceFactory.setSubstrateName(\"%s\")", getSubstrate().getName());

		if (mCbSpecifyPinData.isSelected()) {
			String pinFilePath = mFcCSV.getPath();
			if (pinFilePath != null) {
				Cp.exec("_deviceFactory.setPinFile(%s)", Cp.getFileAsArgument(pinFilePath));
			}
			// Pins come either from a named template, with the parametric names cleared, or from
			// parametric settings, with the template name cleared.
			if (mPlcDefUI.fromTemplate()) {
				Cp.exec("_deviceFactory.setPinFromTemplateName(\"%s\")", mPlcDefUI.getTemplateName());
				Cp.exec("_deviceFactory.setPinParamDevTName(null)");
				Cp.exec("_deviceFactory.setPinParamPadTName(null)");
			} else {
				Cp.exec("_deviceFactory.setPinFromTemplateName(null)");
				Cp.exec("_deviceFactory.setPinParamPadTName(\"%s\")", mPlcDefUI.getPinPadTemplateName());
				Cp.exec("_deviceFactory.setPinParamDevTName(\"%s\")", mPlcDefUI.getPinDeviceTemplateName());
				String pinLayerName = mPlcDefUI.getLayerName();
				if (pinLayerName != null) {
					Cp.exec("_deviceFactory.setLayerName(%s)", pinLayerName);
				}
				Cp.exec("_deviceFactory.setPinSize(%s)", mPlcDefUI.getSizeStr(unit));
				// A second size is passed only for rectangular and oblong pads, and a rotation
				// only when it is non-zero.
				if (mPlcDefUI.getPadShapeStyle() == PadTemplate.PadShapeStyle.Rect
						|| mPlcDefUI.getPadShapeStyle() == PadTemplate.PadShapeStyle.Oblong) {
					Cp.exec("_deviceFactory.setPinSizeB(%s)", mPlcDefUI.getSize2Str(unit));
				}
				float rot = (float) mPlcDefUI.getRotation();
				if (rot != 0) {
					Cp.exec("_deviceFactory.setPinRotation((float) %f)", rot);
				}
				Cp.exec("_deviceFactory.setPadShape(PadTemplate.PadShapeStyle.%s)", mPlcDefUI.getShapeName());
			}
		}
		// Width and height are converted from the user's unit and written into the script as long
		// literals.
		Cp.exec("_deviceFactory.setWidth(%dL)", unit.fromUserString(mTxtWidth.getText()));
		Cp.exec("_deviceFactory.setHeight(%dL)", unit.fromUserString(mTxtHeight.getText()));
		if (mParentDevice != null) {
			Cp.exec("_deviceFactory.setParentDevice(\"%s\")", mParentDevice.getDevice().getTemplate().getKeyStr());
		}
		// Returns the created device. The template name, device name and type enum name become the
		// arguments, for example "MyChip", "MyChip", DeviceTemplate.Type.DIE.
		Device device = (Device)Cp.exec(
				"_deviceFactory.createDevice(\"%s\", \"%s\", %s)",
				mTxtDevTempltName.getText(),
				mTxtDevName.getText(),
				"DeviceTemplate.Type." + type.name());
		if (mPlcDefUI.getPlaceableType() != PlaceableDefinitionUI.PlaceableType.Device) {
			Cp.exec("_deviceFactory.setInstantiateAsDevices(false)");
		}
		// The factory variable is removed before the null check, so it is cleared even when
		// creation fails.
		Cp.exec("unset(\"_deviceFactory\")");

		if (device == null) {
			ALog.logError("Device not created");
			return;
		}
		
		
		// The die extent panel is applied to the new template whatever its type.
		mDieExtentPanel.setDeviceTemplate(device.getTemplate());
		mDieExtentPanel.apply();
		String msg = String.format("Device '%s' created.", device.getName());

		// Scaling has two paths. When the factor field is enabled (scaling allowed and the
		// checkbox ticked), a factor other than 1.0, such as 0.75, is passed to scaleDependents on
		// the substrate. Otherwise a substrate already carrying a scale other than 1.0, say 0.8,
		// has the new template and its layer shapes scaled by 0.8 in both x and y.
		if (mTxtScaleFactor.isEnabled()) {
			double scaleFactor = AFieldValidator.getDouble(mTxtScaleFactor, 1.0);
			if (scaleFactor != 1.0) {
				Cp.exec("Substrate.getSubstrate(curDb(), \"%s\").scaleDependents(%f)",
						device.getSubstrate().getName(), scaleFactor);
				msg += String.format(" Shrink amount: %f", scaleFactor);
			}
		} else {
			Substrate substrate = device.getSubstrate();
			// A missing substrate or a NaN scale skips scaling, the same as a scale of 1.0.
			double existingScale = substrate == null ? Double.NaN : substrate.getScale();
			if (!Double.isNaN(existingScale) && existingScale != 1.0) {
				Cp.exec("DeviceTemplate.get(curDb(), \"%s\", \"%s\").transform(java.awt.geom.AffineTransform.getScaleInstance(%f, %f))",
						device.getSubstrate().getName(),
						device.getTemplate().getName(),
						existingScale, existingScale);
				Cp.exec("DeviceTemplate.get(curDb(), \"%s\", \"%s\").transformLayerShapes(java.awt.geom.AffineTransform.getScaleInstance(%f, %f))",
						device.getSubstrate().getName(),
						device.getTemplate().getName(),
						existingScale, existingScale);
				msg += String.format(" Scaled per existing substrate shrink amount: %f", existingScale);
			}
		}

		ALog.logInfo(msg);
	}

	/**
	 * Binning and zoom-to-fit run after doCommand whether or not validation let the command
	 * through.
	 */
	private void createDevice() {

		doCommand();

		OrbitIO app = (OrbitIO) AApp.getApp();
		Db db = app.getCurrentDb();
		Design currentDesign = Design.getDesign(db);
		currentDesign.binAllDevices();
		app.zoomFitCurrentView();
	}

	/**
	 * Runs the whole scripted sequence in one transaction named "Create Device". Clearing the Pins
	 * checkbox afterwards, if it was ticked, runs pinDataChanged, which disables the pin section
	 * and sets mCreateCheck.
	 */
	private void doCommand() {

		if (!isValidConfig())
			return;

		try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Create Device")) {
			executeCommand();
			mCbSpecifyPinData.setSelected(false);
		}
	}

	/**
	 * Never returns null: an empty type combo reads as UNKNOWN.
	 */
	private DeviceTemplate.Type getDeviceTemplateType() {
		DeviceTemplate.Type selected = (DeviceTemplate.Type) mCboDeviceType.getSelectedItem();
		if (selected == null)
			return DeviceTemplate.Type.UNKNOWN;
		return selected;
	}

	/**
	 * Clears the substrate selection and the pin checkbox, then calls pinDataChanged directly so
	 * the pin section's state is set even if the checkbox was already clear.
	 */
	protected void initSwitches() {
		mCboSubstrate.setSelectedItem(null);
		mCbSpecifyPinData.setSelected(false);

		pinDataChanged();
	}

	/**
	 * Central refresh after type, substrate-list and initial changes. With no substrate selected,
	 * the pin UI switches to parametric mode and reloads its layers; mPlcDefUI must already exist
	 * for that branch. The remaining calls refresh scale controls, the template list, the pin
	 * section, die extents and navigation, and pack resizes the dialog to fit.
	 */
	protected void optionsChanged() {
		if (mCboSubstrate.getSelectedItem() == null) {
			mPlcDefUI.setByParametric(true);
			mPlcDefUI.updateLayerList(getSubstrate(), getDeviceTemplateType());
		}
		if (mPlcDefUI != null) {
			mPlcDefUI.updateTemplates(getSubstrate(), getDeviceTemplateType());
		}

		updateScaleControls();
		updateDevTemplt();
		pinDataChanged();
		updateDieExtent();
		updateNav();
		revalidate();
		pack();
	}

	protected DocumentListener mTextBoxChangedListener = new DocumentListener() {

		@Override
		public void insertUpdate(DocumentEvent e) {
			pinDataChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			pinDataChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			pinDataChanged();
		}

	};

	/**
	 * Unticking Pins sets mCreateCheck, while ticking it leaves the flag unchanged. The CSV
	 * controls and placeable UI are enabled only while Pins is ticked, and they are always left
	 * visible.
	 */
	protected void pinDataChanged() {
		if (mCbSpecifyPinData.isSelected()) {
			mCSVLabel.setEnabled(true);
			mFcCSV.setEnabled(true);
			UIUtil.setEnabled(mPlcDefUI, true);
		} else {
			// allow go to next
			setCreateCheck(true);
			mCSVLabel.setEnabled(false);
			mFcCSV.setEnabled(false);
			UIUtil.setEnabled(mPlcDefUI, false);
		}

		mCSVLabel.setVisible(true);
		mFcCSV.setVisible(true);

		repaint();
	}

	/**
	 * New always allows creation. Existing allows it only once a template is picked, and calls
	 * updateNav so the footer label follows hasNextStep.
	 */
	protected void templateSourceChange() {

		if (mRadioBtnFromNew.isSelected()) {
			setCreateCheck(true);
			return;
		}
		setCreateCheck(mCboDevTemplt.getSelectedItem() != null);
		updateNav();
	}

	/**
	 * Lists the selected substrate's templates of exactly the selected type, sorted by name
	 * through AAlphaNumComp. With no substrate the list is empty.
	 */
	private void updateDevTemplt() {
		DeviceTemplate.Type type = getDeviceTemplateType();
		Substrate sub = getSubstrate();
		if (sub != null) {
			List<DeviceTemplate> devices = new ArrayList<>();
			for (DeviceTemplate dt : sub.getDeviceTemplates()) {
				if (dt.getType() == type) {
					devices.add(dt);
				}
			}
			Collections.sort(devices, (dt1, dt2) -> AAlphaNumComp.get().compare(dt1.getName(), dt2.getName()));
			mCboDevTemplt
					.setModel(new DefaultComboBoxModel<>(devices.toArray(new DeviceTemplate[devices.size()])));
		} else {
			mCboDevTemplt.setModel(new DefaultComboBoxModel<>());
		}
	}

	/**
	 * Both visibility and enabled state follow whether the type is DIE.
	 */
	protected void updateDieExtent() {
		boolean visible = DeviceTemplate.Type.DIE == getDeviceTemplateType();
		mDieExtentPanel.setVisible(visible);
		mDieExtentPanel.setEnabled(visible);
	}

	/**
	 * Scaling is offered when no substrate is selected or the selected one has no device templates
	 * yet. The factor text shows the substrate's recorded scale, or 1.0 when that is NaN; with no
	 * selection the text is left unchanged.
	 */
	protected void updateScaleControls() {
		SubstrateTemplate st = (SubstrateTemplate) mCboSubstrate.getSelectedItem();
		boolean scaleEnabled = st == null
				|| mCboSubstrate.getSelectedItem() == null
				|| st.first == null || ((Substrate) st.first).getDeviceTemplateCount() == 0;

		mCbScale.setEnabled(scaleEnabled);
		mTxtScaleFactor.setEnabled(scaleEnabled && mCbScale.isSelected());
		if (st != null) {
			Substrate substrate = (Substrate) st.first;
			if (!Double.isNaN(substrate.getScale())) {
				mTxtScaleFactor.setText(
						"" + substrate.getScale());
			} else {
				mTxtScaleFactor.setText("1.0");
			}
		}
	}

	protected ActionListener mSubstrateListener = (e) -> substrateChanged();

	/**
	 * The combo holds SubstrateTemplate pairs whose first element is the substrate; an empty
	 * selection gives null.
	 */
	protected Substrate getSubstrate() {
		SubstrateTemplate subTemp = ((SubstrateTemplate) mCboSubstrate.getSelectedItem());
		if (subTemp != null)
			return (Substrate) subTemp.first;
		return null;
	}

	/**
	 * Reloads pin layers and templates, scale controls and type options for the new selection. The
	 * parent's type, or null without a parent, is passed as the parent type.
	 */
	protected void substrateChanged() {

		if (mPlcDefUI != null) {
			mPlcDefUI.updateLayerList(getSubstrate(), getDeviceTemplateType());
			mPlcDefUI.updateTemplates(getSubstrate(), getDeviceTemplateType());
		}

		updateScaleControls();
		updateTypeOptions(mParentDevice == null ? null : mParentDevice.getDeviceTemplate().getType());
	}

	/**
	 * Rebuilds the list from the current database. An empty result still adds a single null entry,
	 * so the combo has something to select. A substrate that is the same object as the pin UI's
	 * temporary substrate is skipped. The method ends with optionsChanged so every control that
	 * depends on the selection is refreshed.
	 */
	protected void populateSubstrates() {

		mCboSubstrate.removeAllItems();
		LinkedList<SubstrateTemplate> list = SubstrateTemplate.getSubstrateInstances(OrbitIO.getCurDb(), true, false,
				null);
		if (list.isEmpty()) {
			mCboSubstrate.addItem(null);
		}
		for (SubstrateTemplate st : list) {
			if (mPlcDefUI != null && mPlcDefUI.getTempSubstrate() == st.first) {
				continue;
			} else {
				mCboSubstrate.addItem(st);
			}
		}
		optionsChanged();
	}

	/**
	 * Lets a caller preset the parent. The parent button updates at once, and a non-null path also
	 * narrows the type list.
	 */
	public void setParentDevPath(DevicePath devPath) {
		mParentDevice = devPath;
		refreshParentDevUI();
	}

	private class ActionImportSubstrate extends AbstractAction {

		/** the toolbar/menu button creating this action */
		private final AbstractButton mOri;

		/**
		 * Owner window for the dialogs opened from the popup.
		 */
		private final Window mWindow;

		public ActionImportSubstrate(AbstractButton button, Window window) {
			super("");

			mOri = button;
			mWindow = window;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu = new JPopupMenu();

			OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();

			Action newSub = new AbstractAction("New...") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Both this and the LEF action refresh the substrate list right after their
					// dialog call returns.
					CreateSubstrateUI.showMe(OrbitIO.getCurDb(), mWindow);
					populateSubstrates();
				}
			};

			Action fromLEF = new AbstractAction("From LEF") {
				@Override
				public void actionPerformed(ActionEvent e) {
					LefDefUI.showDialog(mWindow);
					populateSubstrates();
				}
			};
			fromLEF.putValue(Action.SHORT_DESCRIPTION, AFileFilter.LEF.getDescription());

			Action fromCSV = new AbstractAction("From Layer CSV") {
				@Override
				public void actionPerformed(ActionEvent e) {
					AFileChooser fc = new AFileChooser();
					AFileFilter filter = AFileFilter.CSV;
					fc.setFileFilter(filter);
					fc.setDialogTitle("Import Layer CSV...");

					if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
						return;
					}

					File f = fc.getSelectedFile();
					String path = f.getPath();
					// Appends ".csv" only when the CSV filter is still chosen and the name has no
					// dot. "layers" becomes "layers.csv", while "layers.v2" stays unchanged.
					if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
						path = String.format("%s.csv", path);
					}

					// The import runs as a script command on the current database, and the list is
					// refreshed afterwards.
					Cp.exec("com.pribefen.orbit.pi.csvio.LayerCsvImport.importCsv(curDb(), %s)",
							Cp.getFileAsArgument(path));

					populateSubstrates();
				}
			};

			menu.add(newSub);
			menu.add(fromLEF);
			menu.add(fromCSV);

			ws.beautify(menu);

			// Shows the popup just below the button, aligned to its left edge.
			menu.show(mOri, 0, mOri.getHeight());
		}
	}
}

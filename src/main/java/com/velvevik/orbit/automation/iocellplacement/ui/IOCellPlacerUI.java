/*
 * Provides a Swing dialog that gathers IO cell placement settings and drives a placer through
 * command strings handed to Cp.exec, which refer to the variables `_placer` and `_entry`. The
 * constructor first runs a command that assigns `_placer` for the current Db and base path. It
 * then builds a ParameterSetter, which checks that `_placer` is set, and finally lays out the
 * form. Before each Place button acts, and after each CSV import, ParameterSetter.setAll reads
 * every form field and pushes its value to `_placer`. Place actions then refresh the current view.
 */
package com.velvevik.orbit.automation.iocellplacement.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.iocellplacement.IOCellEntry;
import com.velvevik.orbit.ui.wb_route.PinDeviceComboBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Dialog for one base device path; its commands share the `_placer` variable, so it assumes
 * initPlacer has run before any handler fires.
 */
public class IOCellPlacerUI extends DbDialog {
	/**
	 * Unit of the view that was current when the dialog opened; length fields are converted
	 * through it, while counts and times are not.
	 */
	private Unit mUnit;

	private DevicePath mBasePath;
	
	private PinDeviceComboBox mPadCb;
	private JTextField mPadOffset;
	private JTextField mPadSpacing;

	private JTextField mHeightChange;
	private JTextField mDomainChange;
	private JTextField mRowChange;

	/**
	 * Row counts per side; they are disabled while the closer-ball-first box is checked.
	 */
	private JTextField mNumRowL;
	private JTextField mNumRowD;
	private JTextField mNumRowR;
	private JTextField mNumRowT;
	private JTextField mUncrossTime;
	private JTextField mGroupWindowsSize;
	/**
	 * Enabled only while the closer-ball-first box is checked.
	 */
	private JTextField mBallProx;

	private JCheckBox mCloserBallFirst;
	
	/**
	 * Created after initPlacer, because its constructor fails when `_placer` is not yet set.
	 */
	private ParameterSetter mParamSetter;
	
	private CellListEditor mEditor;
	
	/**
	 * Entrance to show the IOCellPlacerUI
	 * @param owner A Window that IOCellPlacerUI belongs to 
	 * @param db The Db to be used for IOCell placement
	 * @param basePathStr A string representing the base devicePath
	 * @return the IOCellPlacerUI opened, or null if no Db is given
	 */
	public static IOCellPlacerUI showMe(Window owner, Db db, String basePathStr) {
		// a Db is required
		if (db == null)
			return null;

		// The constructor may throw IllegalArgumentException from ParameterSetter if `_placer`
		// ends up unset, in which case no dialog is shown.
		IOCellPlacerUI dlg = new IOCellPlacerUI(owner, db, basePathStr);

		dlg.setVisible(true);
		return dlg;
	}
	
	/**
	 * Holds the entry from the last import; a cancelled import sets it back to null.
	 */
	private IOCellEntry mEntry = null;

	// constructor
	private IOCellPlacerUI(Window owner, Db db, String basePathStr) {
		super(db, owner);
		mBasePath = DevicePath.fromString(db, basePathStr);
		// Read once here, so a later change of view does not affect the unit used for conversions.
		mUnit = OrbitIO.getCurView().getUnit();
		// This order is required: initParamSetter checks `_placer`, and initDlg's fields are read
		// only once handlers run.
		initPlacer();
		initParamSetter();
		initDlg();
	}

	private void initPlacer() {
		// The escaped base path is put inside quotes in the command, so a placer is fetched or
		// made for this exact path string.
		Cp.exec("_placer = com.velvevik.orbit.automation.iocellplacement.IOCellPlacer.getOrCreatePlacer(curDb(), \"%s\");", mBasePath.escapedString());
	}

	private void initParamSetter() {
		mParamSetter = new ParameterSetter();
	}

	private void initDlg() {
		setTitle("IO Cell Placement");

        GridBagManager lMain = GridBagManager.layout(this);
        // The split pane takes all remaining space; the action buttons go on the next row below
        // it.
        ASplitPane splitPane = lMain.add(new ASplitPane(), GridBagManager.FILLALL_REMAINX);
        lMain.newline();

        addLeftPanel(splitPane);
        addRightPanel(splitPane);
		
		addActionButton(lMain);

        pack();
        // Fixing the minimum at the packed size stops the user from shrinking the dialog below its
        // laid-out form.
        setMinimumSize(getPreferredSize());
        UIUtil.center(this);
	}

	private void addLeftPanel(ASplitPane splitPane) {
		JPanel pnlLeft = new JPanel();
		splitPane.setLeftComponent(pnlLeft);
        GridBagManager lLeft = GridBagManager.layout(pnlLeft);
        
		addInfoSection(lLeft);
		addParameterSection(lLeft);
	}
	
	private void addRightPanel(ASplitPane splitPane) {
		mEditor = new CellListEditor();
		splitPane.setRightComponent(mEditor);
		
	}

	private void addInfoSection(GridBagManager l) {
		// device info
		l.push("<html><b><i>Devices", GridBagManager.LEFT);
		l.add("Die:");
		JTextField mDieInfo = l.add(new JTextField());
		mDieInfo.setEditable(false);
		mDieInfo.setForeground(Color.BLUE);
		// Read-only display of the same escaped path string that is sent in the placer commands.
		mDieInfo.setText(mBasePath.escapedString());
		l.pop();
		l.newline();
	}

	private void addParameterSection(GridBagManager l) {

        // pad
		l.push("<html><b><i>Pad Parameters", GridBagManager.LEFT);
		l.add("Pad: ");
		mPadCb = l.add(new PinDeviceComboBox(mBasePath), GridBagManager.LEFT);
		// The device list is rebuilt each time the popup opens, so it shows the devices present at
		// that moment, including ones made with Create.
		mPadCb.addPopupMenuListener(mPadRefreshListener);
		addButton(l, "Create", Color.black,		mCreatePadListener);
		l.newline();
		// Defaults are user strings; ParameterSetter converts length fields such as this one
		// through mUnit when it sends them.
		mPadOffset = addParameterField(l, "Offset From Edge:", "47.5");
		mPadSpacing = addParameterField(l, "Spacing:", "7.5");
		l.pop();
		l.newline();

		// driver
		l.push("<html><b><i>Driver Parameters", GridBagManager.LEFT);
		mHeightChange = addParameterField(l, "Height Change Spacing:", "36.2");
		mDomainChange = addParameterField(l, "Domain Change Spacing:", "36.2");
		l.newline();
		mRowChange = addParameterField(l, "Row Change Spacing:", "25");
		l.pop();
		l.newline();

		// placement
		l.push("<html><b><i>Placement Parameters", GridBagManager.LEFT);
		mNumRowL = addParameterField(l, "Number of Rows(Left):", "1");
        mNumRowT = addParameterField(l, "Number of Rows(Top):", "1");
        l.newline();
    	mNumRowR = addParameterField(l, "Number of Rows(Right):", "1");
        mNumRowD = addParameterField(l, "Number of Rows(Bottom):", "1");
        l.newline();
        mUncrossTime = addParameterField(l, "Times to Uncross", "10");
        mGroupWindowsSize = addParameterField(l, "Group Window Size", "40");
        l.newline();
        // The listener toggles ball proximity against the four row-count fields.
        mCloserBallFirst = addCheckBoxLabelL(l, "Closer Ball in the Front Row", false, mCloserBallFirstListener);
        mBallProx = addParameterField(l, "Ball Proximity", "800");
        // Starts disabled to match the checkbox, which starts unchecked.
        mBallProx.setEnabled(false);
		l.pop();
		l.newline();
	}
	
	/** Adds action buttons to the dialog, supposed to be called once. */
	protected void addActionButton(GridBagManager l) {
		// All buttons share one filled row, which is closed by the pop at the end.
		l.pushFill();

		JButton mExportCsvButton = l.add(new JButton("Export CSV"), GridBagManager.CENTER);
		mExportCsvButton.setForeground(Color.BLUE);
		mExportCsvButton.addActionListener(mExportCsvHandler);
		
		JButton mImportCsvButton = l.add(new JButton("Import CSV"), GridBagManager.CENTER);
		mImportCsvButton.setForeground(Color.BLUE);
		mImportCsvButton.addActionListener(mImportCsvHandler);

		addButton(l, "Place",							Color.red,		mPlaceHandler);
		addButton(l, "Place PG",						Color.red,		mPlacePGHandler);
		addButton(l, "Place Pad",						Color.red,		mPlacePadHandler);
		addButton(l, "Close",							Color.black,	mCloseHandler);
		
		l.pop();
	}
	
	/**
	 * Listeners are attached in the order given; with none, the button does nothing.
	 */
	protected JButton addButton(GridBagManager l, String label, Color color, ActionListener ... als) {
		JButton btn = l.add(new JButton(label), GridBagManager.CENTER);
		btn.setBorderPainted(true);
		btn.setFont(new Font("Arial", Font.PLAIN, 13));
	    btn.setForeground(color);
	    
	    for (ActionListener al : als )
	    	btn.addActionListener(al);
	    	
	    return btn;
	}
	
	
	// Adds a label and a right-aligned text field holding the given default value
	protected JTextField addParameterField(GridBagManager l, String label, String defaultValue) {
		l.add(label);
		JTextField field = l.add(new JTextField(6));
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		field.setText(defaultValue);
		return field;
	}
	
	protected JCheckBox addCheckBoxLabelR(GridBagManager l, String label, boolean selected, ActionListener ... als) {
		JCheckBox cBox = l.add(new JCheckBox(label, selected), GridBagManager.LEFT);
		
		for (ActionListener al : als)
			cBox.addActionListener(al);
		
		return cBox;
	}
	
	/**
	 * The label is placed as separate text to the left, and the box itself has no text and no left
	 * inset.
	 */
	protected JCheckBox addCheckBoxLabelL(GridBagManager l, String label, boolean selected, ActionListener ... als) {
		l.add(label, GridBagManager.LEFT);
		JCheckBox cBox = l.add(new JCheckBox("", selected), GridBagManager.LEFT.insetLeft(0));
		
		for (ActionListener al : als)
			cBox.addActionListener(al);
		
		return cBox;
	}

	/**
	 * Set the editor for CellList editing
	 * @param entry An entry to use
	 */
	private void setEditor(IOCellEntry entry) {
		
	}

	// Validates a field against the type of the default (falling back to the default on failure)
	// and converts it to a Long, through the given unit if there is one
	private static <T> Long validateAndConvertField(JTextField field, T def, Unit unit) {
		// Starts with the default's text, so a failed validation, or a default that is not
		// Integer, Float or Double, leaves the default in use. Example: with mNumRowL holding
		// "abc" and def 2, validateInt throws, a warning is logged, and the method returns 2.
		String ret = def.toString();

		try {
			if (def instanceof Integer)
				ret = AFieldValidator.validateInt(field);
			else if (def instanceof Float)
				ret = AFieldValidator.validateFloat(field);
			else if (def instanceof Double)
				ret = AFieldValidator.validateDouble(field);
		} catch (AFieldValidator.AFieldValidationException e) {
			ALog.logWarn("Validation of %s is failed. Use default value (%s)", field.getText(), def.toString());
		}

		// Without a unit the string is parsed as a plain long, for example "3" gives 3. With a
		// unit the value is whatever fromUserString returns for strings such as "47.5".
		return unit == null ? Long.valueOf(ret) : unit.fromUserString(ret);
	}

	// export
	static class ExportCsvDlg
	{
		private static class OptionPanel extends JPanel
		{
			public OptionPanel()
			{
				setBorder(BorderFactory.createTitledBorder("Import Options"));
			}
		}

		public static void showMe(String basePathStr) {
			AFileChooser fc = new AFileChooser();
			AFileFilter filter = AFileFilter.CSV;

			OptionPanel options = new OptionPanel();

			// The option panel is shown beside the file list in the save dialog.
			fc.setAccessory(options);
			fc.setFileFilter(filter);

			// Cancelling or closing the chooser exports nothing.
			if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
				return;

			// file selected
			File f = fc.getSelectedFile();
			String csvPath = f.getPath();

			// If name has no extension mark 
			if (!f.getName().contains("."))
				csvPath = csvPath + ".csv";
			// Export runs in a command by the static IOCellEntry.exportCsv with the escaped base
			// path; it does not touch `_placer`.
			Cp.exec("com.velvevik.orbit.automation.iocellplacement.IOCellEntry.exportCsv(\"%s\", %s)", basePathStr, Cp.getFileAsArgument(csvPath));
		}

		private ExportCsvDlg() {
		}
	}		
	
	// import csv
	static class ImportCsvDlg
	{
		private static class OptionPanel extends JPanel
		{
			/**
			 * When checked, the existing pads are kept and the import runs in update mode.
			 */
			JCheckBox mUpdateOnly;

			public OptionPanel()
			{
				setBorder(BorderFactory.createTitledBorder("Import Options"));
				GridBagManager l = new GridBagManager(this);
				mUpdateOnly = l.add(new JCheckBox("Update Cell Only"), GridBagManager.LEFT_REMAINX.noInsets());
			}

			public boolean getUpdateOnly()
			{
				return mUpdateOnly.isSelected();
			}
		}

		public static IOCellEntry showMe(String basePathStr) {
			AFileChooser fc = new AFileChooser();
			AFileFilter filter = AFileFilter.CSV;

			OptionPanel options = new OptionPanel();

			fc.setAccessory(options);
			fc.setFileFilter(filter);

			if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
				return null;

			// file selected
			File f = fc.getSelectedFile();
			String csvPath = f.getPath();

			// If name has no extension mark 
			if (!f.getName().contains("."))
				csvPath = csvPath + ".csv";

			// A full import first runs removePad on the placer, so earlier pads are cleared before
			// the CSV is read.
			if (!options.getUpdateOnly())
				Cp.exec("_placer.removePad()");
			// The result is also stored in `_entry`, which the import handler then passes to
			// `_placer`. The cast means the command is expected to yield an IOCellEntry or null.
			return (IOCellEntry) Cp.exec("_entry = com.velvevik.orbit.automation.iocellplacement.IOCellEntry.importCsv(\"%s\", %s, %b)", basePathStr, Cp.getFileAsArgument(csvPath), options.getUpdateOnly());
		}

		private ImportCsvDlg() {
		}
	}

	
	// ================ Action Listener ================ 
	
	// for create pad button
	ActionListener mCreatePadListener = ae -> 
		Cp.exec("new com.velvevik.orbit.ui.TemplateUI(OrbitIO.getMainWindow(),\"device\")");
	
	// for closerBallFirstCheckBox
	ActionListener mCloserBallFirstListener = ae -> {
		// Ball proximity and the per-side row counts are exclusive: checking the box enables one
		// and disables the other.
		boolean selected = mCloserBallFirst.isSelected();
		mBallProx.setEnabled(selected);
		mNumRowL.setEnabled(!selected);
		mNumRowD.setEnabled(!selected);
		mNumRowR.setEnabled(!selected);
		mNumRowT.setEnabled(!selected);
	};
	
	// for pad refresher
	PopupMenuListener mPadRefreshListener = new PopupMenuListener() {
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			mPadCb.populateDevices();
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
		}
		
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		}
	};
	
    private void setParam() {
    	mParamSetter.setAll();
    }

    private ActionListener mExportCsvHandler = ae -> ExportCsvDlg.showMe(mBasePath.escapedString());
    private ActionListener mImportCsvHandler = ae -> {
        // Cancelling the chooser returns null, so nothing below runs and the placer is left as it
        // was.
        mEntry = ImportCsvDlg.showMe(mBasePath.escapedString());

        // Order matters: the entry is set first, then all current form values are pushed, and only
        // then is reEntry run, so it sees both.
        if (mEntry != null) {
	        setEditor(mEntry);
	        Cp.exec("_placer.setEntry(_entry)");
	        setParam();
	        Cp.exec("_placer.reEntry()");
        }
    };

	/**
	 * Each place action sends all form values first, so the placer never runs with stale settings,
	 * and then repaints the view to show the result.
	 */
	private ActionListener mPlaceHandler = ae -> {
        setParam();
        Cp.exec("_placer.place();");
        OrbitIO.getApp().refreshCurrentView(false);
    };
    private ActionListener mPlacePGHandler = ae -> {
        setParam();
        Cp.exec("_placer.placePG();");
        OrbitIO.getApp().refreshCurrentView(false);
    };    
    private ActionListener mPlacePadHandler = ae -> {
        setParam();
        Cp.exec("_placer.placePad()");
        OrbitIO.getApp().refreshCurrentView(false);
    };
    private ActionListener mCloseHandler = ae -> 
    	UIUtil.closeWindow(this);
    
	/**
	 * Reads the form fields, falls back to fixed defaults on bad input, and sends each group of
	 * settings to `_placer` as formatted commands.
	 */
	private class ParameterSetter {

		public ParameterSetter() {
			// Fails at construction when `_placer` is void, so a dialog never exists without a
			// placer.
			if (isPlacerNull()) { throw new IllegalArgumentException(); };
		}

		protected boolean isPlacerNull() {
			// The command's result is cast to boolean, so it is taken to be true exactly when
			// `_placer` is unset.
			return (boolean) Cp.exec(false, "_placer == void");
		}

		public String getPadKeyStrFromCb(PinDeviceComboBox padCb) {
			DeviceTemplate pad = (DeviceTemplate) padCb.getSelectedItem();
			// With no pad selected an empty key string is sent, which is quoted as "" in setPad.
			return pad != null ? pad.getKeyStr() : "";
		}

		public void setRow() {
			// Bad input falls back to 2 rows here, not to the field's starting text of 1.
			Long numRowR = validateAndConvertField(mNumRowR, 2, null);
			Long numRowT = validateAndConvertField(mNumRowT, 2, null);
			Long numRowL = validateAndConvertField(mNumRowL, 2, null);
			Long numRowD = validateAndConvertField(mNumRowD, 2, null);
			// Values are sent in the order right, top, left, bottom; the "L" after each %d makes
			// them long literals.
			Cp.exec("_placer.setRowRule(%dL, %dL, %dL, %dL)", numRowR, numRowT, numRowL, numRowD);
		}

		public void setOptimize() {

			Long uncrossTime = validateAndConvertField(mUncrossTime, 10, null);
			Long groupWindowSize = validateAndConvertField(mGroupWindowsSize, 40, null);
			// Ball proximity is a length and goes through mUnit; the uncross count and window size
			// are plain counts.
			Long ballProx = validateAndConvertField(mBallProx, 800, mUnit);
			Boolean closerBallFirst = mCloserBallFirst.isSelected();

			Cp.exec("_placer.setUncrossTimes(%dL)", uncrossTime);
			Cp.exec("_placer.setGroupWindowSize(%dL)", groupWindowSize);
			Cp.exec("_placer.setBallProx(%dL)", ballProx);
			Cp.exec("_placer.setCloserBallFirst(%b)", closerBallFirst);
		}

		public void setPad() {
			Long padOffset = validateAndConvertField(mPadOffset, 47.5, mUnit);
			Long padSpacing = validateAndConvertField(mPadSpacing, 7.5, mUnit);
			String pad = getPadKeyStrFromCb(mPadCb);

			// The pad key is quoted as a string, and offset and spacing follow as converted long
			// values.
			Cp.exec("_placer.setPad(\"%s\", %dL, %dL)", pad, padOffset, padSpacing);
		}

		public void setSpacing() {

			// Pad spacing is sent again here along with the driver spacings. Row change uses an
			// Integer default, so input such as "25.5" fails validateInt and falls back to 25.
			Long padSpacing = validateAndConvertField(mPadSpacing, 7.5, mUnit);
			Long heightChange = validateAndConvertField(mHeightChange, 36.2, mUnit);
			Long domainChange = validateAndConvertField(mDomainChange, 36.2, mUnit);
			Long rowChange = validateAndConvertField(mRowChange, 25, mUnit);

			Cp.exec("_placer.updateSpacing(%dL, %dL, %dL, %dL)", padSpacing, heightChange, domainChange, rowChange);
		}

		public void setAll() {
			// Rows, optimisation, pad, and then spacing; every field is re-read and sent on each
			// call.
			setRow();
			setOptimize();
			setPad();
			setSpacing();
		}
	}

	/**
	 * Panel on the right of the split pane that shows a tree in a scroll pane; the tree's root
	 * node is hidden.
	 */
	public static class CellListEditor extends JPanel {
		protected PersonalityTree mTreePersonalities;
		
		public CellListEditor() {
			initEditor();
		}
		
		private void initEditor() {
			GridBagManager l = GridBagManager.layout(this);
			ATreeModel tm = new ATreeModel();
			tm.setRoot(new RootNode(tm));
			mTreePersonalities = new PersonalityTree(tm);
			mTreePersonalities.setRootVisible(false);
			l.add(new JScrollPane(mTreePersonalities), GridBagManager.FILLALL);
		}

		protected static class PersonalityTree extends JTree {
			/**
			 * Keeps the model passed to the constructor, so subclasses can reach it without a
			 * cast.
			 */
			protected ATreeModel mTreeModel;
			public PersonalityTree(ATreeModel tm) {
				super(tm);
				mTreeModel = tm;
			}
		}
		
		/**
		 * Lazy root of the tree model; it is never shown, because the tree hides its root.
		 */
		protected class RootNode extends ALazyTreeNode {
			public RootNode(ATreeModel owner) {
				super(owner);
			}
	
			@Override
			public ArrayList<? extends ATreeNode> populateChildren() {
				return null;
			}
			
			@Override
			public String getText() {
				return null;
			}
		
		}
	}

}

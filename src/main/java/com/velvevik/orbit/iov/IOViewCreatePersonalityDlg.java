/*
 * Modal dialog that edits an IOViewBlock's interface settings: name, gap, inset, lead and trail
 * margins, the bump-grid flag, and whether the interface sits under the die or its core. init
 * builds the widgets and calls updateUI, which copies the block's values in as user-unit strings.
 * Pressing OK runs createBlockFromDialog, which parses the fields back through the design unit,
 * writes them to the same block with a name kept out of the invalid-name list, and builds the
 * desired path; mAccepted then tells the caller the dialog was confirmed. The name field turns
 * spaces into underscores and shows red while it matches a forbidden name.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.CoreFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class IOViewCreatePersonalityDlg extends ADialog {

    protected AAppView mView ;
	/**
	 * @param owner
	 * @return the initialized dialog
	 */
	public static IOViewCreatePersonalityDlg createDialog(Window owner, IOViewBlock block, boolean create, List<String> invalidNames) {
		IOViewCreatePersonalityDlg dlg = null;
		dlg = new IOViewCreatePersonalityDlg(owner);
		dlg.init(block, create, invalidNames);
		return dlg;
	}
	
	protected IOViewBlock mBlock = null ;
	protected JTextField  mGapDistance;
	protected JTextField  mInsetDistance;
	private JTextField mLeadMarginDistance;
	private JTextField mTrailMarginDistance;
	/**
	 * Names the interface may not take, used both to colour the name field and by makeValid; the
	 * caller's list is held by reference, not copied.
	 */
	private List<String> mInvalidNames;
	private Color mValidNameColor;

	protected JTextField mIOCellName ;
	protected JCheckBox mIgnoreGrid ;
	protected JRadioButton mTopLevel;
	protected JRadioButton mCoreLevel;
	protected JLabel mDecoratorName ;
	
	protected boolean mAccepted = false;
	
	public IOViewCreatePersonalityDlg(Window owner) throws HeadlessException {
		super(owner);
	}

	/**
	 * Determines if the dialog was accepted
	 * @return  true if user clicks on OK button; false otherwise.  
	 */
	public boolean  getAccepted() {
		return mAccepted;
	}
	
	/**
	 * Initialize the dialog
	 */
	protected void init(IOViewBlock block, boolean create, List<String> invalidNames) {
		mInvalidNames = invalidNames;
		mView = OrbitIO.getCurView() ; 
		setTitle("Edit Interface ");
		setModal(true);
		
		GridBagManager layout = new GridBagManager(getContentPane());
		layout.pushFill();
		layout.add("Name:");
		mIOCellName = new JTextField(10);
		layout.add(mIOCellName, GridBagManager.FILLX_REMAINX);
		layout.newline();

		// so we restore it back to the standard name color when the name is no longer in the invalid set
		mValidNameColor = mIOCellName.getForeground();
		// auto convert spaces into underlines
		AbstractDocument document = (AbstractDocument) this.mIOCellName.getDocument();
		// Both insertString and replace are filtered, so typed and pasted text alike lose their
		// spaces; pasting "io cell" stores "io_cell", and the listener below sees the converted
		// text.
		document.setDocumentFilter(new DocumentFilter() {
		    public void insertString(DocumentFilter.FilterBypass filterBypass,
					     int offset, String string,
					     AttributeSet attr) throws BadLocationException{
			String autoConvertSpaceToUnderline = string.replace(" ", "_");
			filterBypass.insertString(offset, autoConvertSpaceToUnderline, attr);
		    }
		    public void replace(DocumentFilter.FilterBypass filterBypass,
					int offset, int length, String text,
					AttributeSet attrs) throws BadLocationException{
			String autoConvertSpaceToUnderline = text.replace(" ", "_");
			filterBypass.replace(offset, length, autoConvertSpaceToUnderline, attrs);
		    }
        	});		
        	
        	// Every edit rechecks the whole current text, so the field is red only while its full
        	// text equals an entry in mInvalidNames; a mere prefix of an invalid name keeps the
        	// normal colour.
        	this.mIOCellName.getDocument().addDocumentListener(new DocumentListener() {
   		     	@Override
            	public void changedUpdate(DocumentEvent e) {
                	setTextColor(mIOCellName.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setTextColor(mIOCellName.getText());
            }

            @Override
           public void insertUpdate(DocumentEvent e) {
                 setTextColor(mIOCellName.getText());
            }

            public void setTextColor(String name) {
               boolean invalid = mInvalidNames.contains(name);
               mIOCellName.setForeground(invalid ? Color.red : mValidNameColor);
            }
        	});          
        layout.add("Gap:");
		mGapDistance = new JTextField(10);
		layout.add(mGapDistance, GridBagManager.FILLX_REMAINX);

		layout.newline();
		layout.add("Inset:");
		mInsetDistance = new JTextField(10);
		layout.add(mInsetDistance, GridBagManager.FILLX_REMAINX);
	
		layout.newline();
		layout.add("Lead Margin:");
		mLeadMarginDistance = new JTextField(10);
		layout.add(mLeadMarginDistance, GridBagManager.FILLX_REMAINX);

		layout.newline();
		layout.add("Trail Margin:");
		mTrailMarginDistance = new JTextField(10);
		layout.add(mTrailMarginDistance, GridBagManager.FILLX_REMAINX);
		
		layout.newline();
		mIgnoreGrid = new JCheckBox("Ignore Bump Grid");
		layout.add(mIgnoreGrid, GridBagManager.FILLX);
		
		layout.newline();
		mDecoratorName = new JLabel("Decorator:");
		layout.add(mDecoratorName);
		layout.pop();
		
		layout.newline();
		
		// AButtonGroup is a ButtonGroup, so selecting one of the two radio buttons clears the
		// other.
		ButtonGroup mParent = new AButtonGroup() ;
		layout.pushFillAllRemainX("Parent of Interface");
		mTopLevel = new JRadioButton("Top Level");
		layout.add(mTopLevel, GridBagManager.FILLX_REMAINX);
		layout.newline();
		mCoreLevel = new JRadioButton("Core") ;
		layout.add(mCoreLevel, GridBagManager.FILLX_REMAINX);
		mParent.add(mTopLevel);
		mParent.add(mCoreLevel) ;
		layout.pop() ;
		layout.newline();
		
		layout.push(new JPanel(), GridBagManager.RIGHT_REMAINX) ;
		JButton btnOk = new JButton("OK");
		layout.add(btnOk,GridBagManager.RIGHT);
		btnOk.addActionListener(mOk);
		
		JButton btnClose = new JButton("Cancel");
		layout.add(btnClose, GridBagManager.RIGHT);
		layout.pop() ;

		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
		pack() ;
		setMinimumSize(getPreferredSize());

		// Fill the widgets from the block settings
		updateUI(block);
		UIUtil.center(this);
	}

        /**
         * Appends "_1" until the name is absent from mInvalidNames; with "pad" and "pad_1" both
         * listed, "pad" becomes "pad_1" and then "pad_1_1".
         */
        private String makeValid( String name ) {
           while( this.mInvalidNames.contains( name ) ) {
              name = name + "_1";
           }
           return name;
        }       

	/**
	 * Helper function to read settings from the block and set the dialog widgets accordingly
	 * @param block
	 */
	protected void updateUI(IOViewBlock block) {
		// The block is stored so that createBlockFromDialog later writes back into this same
		// object.
		mBlock = block;
		Db db = OrbitIO.getCurDb() ;
		Unit unit = Design.getUnit(db);
		String name = block.getDesiredName();
                // Block lengths are held in database units; unit.toUserStr shows them in the
                // design's user units, and createBlockFromDialog reverses this with unit.fromUser.
                String inset = unit.toUserStr(block.inset) ;
                String gap = unit.toUserStr(block.gap) ;
		String marginLead = unit.toUserStr(block.marginLead) ;
		String marginTrail= unit.toUserStr(block.marginTrail) ;
		boolean ignoreGrid = block.ignoreGrid ;

		this.mIOCellName.setText(name);
		this.mGapDistance.setText(gap);
		this.mInsetDistance.setText(inset);
		this.mLeadMarginDistance.setText(marginLead);
		this.mTrailMarginDistance.setText(marginTrail);
		// The root of the IO view is taken as the die; Top Level is labelled with its name and
		// selected by default.
		Device theDie = IOView.theIOView.getRootDevicePath().getLast() ;
		DevicePath path = theDie.getADevicePath() ;
		DevicePath corePath = CoreFactory.getCoreDevicePath(path);
		this.mTopLevel.setText(theDie.getName());
		this.mTopLevel.setSelected(true) ;
		// Core stays disabled unless CoreFactory finds a core under the die.
		this.mCoreLevel.setEnabled(false);
		if (corePath != null)
		{
			// The label path holds only the die and the core's own device, whatever lies between
			// them in corePath.
			DevicePath constructed = new DevicePath(theDie);
			constructed.add(corePath.getLast());
			this.mCoreLevel.setText(constructed.toString());
			this.mCoreLevel.setEnabled(true);

			Device interfce = block.devicePath.getLast() ;
			DeviceTemplate parent = interfce.getParent() ;
			// Core is preselected when the interface's parent template is the core's template; the
			// button group then clears Top Level.
			if (corePath.getDeviceTemplate().equals(parent))
			{
				this.mCoreLevel.setSelected(true);
			}
		}
		mIgnoreGrid.setSelected(ignoreGrid);
		String decorationName = IOView.getDecorationName(block);
		if (decorationName == null) {
			decorationName = "";
		}
		mDecoratorName.setText("Decorator: " + decorationName);
	}
	
	protected void createBlockFromDialog() {
		Db db = OrbitIO.getCurDb();
		Unit unit = Design.getUnit(db) ;
		// Empty fields keep 0. Each non-empty field is validated first, and on the first failure
		// the method returns before any field of mBlock is written, leaving the block unchanged.
		long gap = 0;
		long inset = 0;		
		long leadMargin = 0 ;
		long trailMargin = 0 ;
		if (!this.mGapDistance.getText().isEmpty())
		{
			try
			{
				AFieldValidator.validateDouble(this.mGapDistance);
			}
			catch(AFieldValidator.AFieldValidationException ve)
			{
				return;
			}
			// Commas are stripped before parsing, so "1,250.5" becomes 1250.5, which unit.fromUser
			// converts to database units.
			gap = unit.fromUser(Double.parseDouble(this.mGapDistance.getText().replace(",", "")));

		}
                if (!this.mInsetDistance.getText().isEmpty())
		{
			try
			{
				AFieldValidator.validateDouble(this.mInsetDistance);
			}
			catch(AFieldValidator.AFieldValidationException ve)
			{
				return;
			}
			inset = unit.fromUser(Double.parseDouble(this.mInsetDistance.getText().replace(",","")));

		}
		
		if (!this.mLeadMarginDistance.getText().isEmpty())
		{
			try
			{
				AFieldValidator.validateDouble(this.mLeadMarginDistance);
			}
			catch(AFieldValidator.AFieldValidationException ve)
			{
				return;
			}
			leadMargin = unit.fromUser(Double.parseDouble(this.mLeadMarginDistance.getText().replace(",", "")));

		}
		
		if (!this.mTrailMarginDistance.getText().isEmpty())
		{
			try
			{
				AFieldValidator.validateDouble(this.mTrailMarginDistance);
			}
			catch(AFieldValidator.AFieldValidationException ve)
			{
				return;
			}
			trailMargin = unit.fromUser(Double.parseDouble(this.mTrailMarginDistance.getText().replace(",", "")));
		}
	
		mBlock.ignoreGrid = mIgnoreGrid.isSelected();
		mBlock.gap = gap;
		mBlock.inset = inset ;
		mBlock.marginLead = leadMargin;
		mBlock.marginTrail = trailMargin ;
		// pinAttributes is cleared on every accepted edit, so any per-pin settings on the block
		// are dropped.
		mBlock.pinAttributes.clear() ;
		String name = this.mIOCellName.getText();
		// The stored name may differ from the typed one: a name found in the invalid list is
		// suffixed by makeValid rather than rejected.
		mBlock.setDesiredName(makeValid(name));
		mBlock.ignoreGrid = mIgnoreGrid.isSelected() ;
		Device dieDevice = IOView.theIOView.getRootDevicePath().getLast() ;
		DevicePath aPath = dieDevice.getADevicePath();
		// desiredPathName is built by hand as /die/name, or /die/core/name when Core is chosen;
		// with die "D", core "C" and name "N" it becomes "/D/C/N".
		String constructed = "/";
		constructed += dieDevice.getName();
		constructed += "/";
		if (mCoreLevel.isSelected())
		{
			DevicePath corePath = CoreFactory.getCoreDevicePath(aPath);
			if (corePath != null)
			{
				constructed += corePath.getLast().getName();
			}
			constructed += "/";
		}
		constructed += mBlock.getDesiredName();
		mBlock.desiredPathName = constructed;		
	}
	
	/**
	 *  Closes the dialog and save selected options
	 */
	protected ActionListener mOk = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The block is updated before the window closes, so the caller sees the new values as
			// soon as the modal dialog returns.
			createBlockFromDialog();
			mAccepted = true;
			UIUtil.closeWindow(IOViewCreatePersonalityDlg.this);
		}
	};	
	
	/**
	 * Panel that wraps an editable combo box of device templates. Focus given to the panel is
	 * passed to the combo box, and pressing Enter in its editor takes the entered text, removes a
	 * matching entry from the list, clears the selection and logs the text.
	 */
	public class DomainChooser extends JPanel {
		
		protected DeviceTemplate mDT;
		protected JComboBox<DeviceTemplate> mCboDomains;
		protected DefaultComboBoxModel<DeviceTemplate> mDomains;
			
		public DomainChooser(DeviceTemplate dt) {
			mDT = dt;
			setBorder(null);
			setLayout(new BorderLayout());
			//create the combo box
			mCboDomains = new JComboBox<DeviceTemplate>();
			mCboDomains.setEditable(true);
			add(mCboDomains);
			Dimension ps = mCboDomains.getPreferredSize();
			mCboDomains.setMinimumSize(new Dimension(ps.height, 20));
			mCboDomains.getEditor().getEditorComponent().addKeyListener(mKeyListener);
			mDomains = (DefaultComboBoxModel)mCboDomains.getModel();
			populateControl();
			// Index -1 leaves nothing selected, so the editor starts empty.
			mCboDomains.setSelectedIndex(-1);
			addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					mCboDomains.requestFocusInWindow();
				}
			});
		}
		
		protected KeyListener mKeyListener = new KeyAdapter()  {
			@Override
			public void keyTyped(KeyEvent e) {
				super.keyTyped(e);
				char key = e.getKeyChar();
				if (key == '\n') {
					String domainName = (String) mCboDomains.getSelectedItem();
					if (domainName != null) {
						domainName = domainName.trim();
					}
					if (domainName == null || domainName.length() == 0) {
						return;
					}
					// getIndexOf compares with equals, so only an entry equal to the typed string
					// is removed; the selection is cleared whether or not one matched.
					int idx = mDomains.getIndexOf(domainName);
					if (idx >= 0) {
						mDomains.removeElementAt(idx);
					}
					mDomains.setSelectedItem(null);
					ALog.logInfo("Executing user command '%s'.", domainName);
				}
			}
		};
		
		protected void populateControl() {
		}
	}

}

package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Used to specify a ratio between two thing.
 * 
 * The things may have a US string and image associated with them.
 * 
 */
public class RatioSpecificationDlg extends DbDialog
{
	//
	// DATA MEMBERS
	//

	protected RatioSpecificationDlg theDialog = null;

	/**
	 * Supplies the title, initial values, list entries and their text and icons, and receives the
	 * result through doOk. It must be set before init() runs.
	 */
	protected RatioSpecificationListener mListener = null;

	protected AComboBox<DbObject> mItem1;

	protected AComboBox<DbObject> mItem2;

	protected JCheckBox mAllowTolerance;

	protected JTextField mValue1 = null;

	protected JTextField mValue2 = null;

	protected JTextField mToleranceValue = null;

	protected JLabel mColonLabel = null;

	protected JLabel mPercentLabel = null;

	protected JButton mButOk = new JButton("OK");

	protected JButton mButCancel = new JButton("Cancel");

	//
	// METHODS
	// 

	//
	// SECT: CONSTRUCTOR
	//

	/**
	 * Class constructor
	 */
	public RatioSpecificationDlg(Window owner, Db db, RatioSpecificationListener listener)
	{
		super(db, owner);
		mListener = listener;

	}

	/**
	 * The constructor only stores the listener; init() builds the components and shows the dialog.
	 * Because init() ends with a modal setVisible(true), this method returns only after the dialog
	 * has closed.
	 */
	public static RatioSpecificationDlg createDialog(Window owner, Db db,
			RatioSpecificationListener listener)
	{
		RatioSpecificationDlg dlg = null;

		dlg = new RatioSpecificationDlg(owner, db, listener);

		dlg.init();

		return dlg;

	}

	/**
	 * Keeps the two combo boxes on different entries. If the first box is changed to match the
	 * second, the second moves to index 1 when the match is at index 0, and to index 0 otherwise.
	 * The resulting change fires mItem2Listener, but the indexes then differ, so the two listeners
	 * do not loop.
	 */
	protected ActionListener mItem1Listener = new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
			if (mItem1.getSelectedIndex() == mItem2.getSelectedIndex()) {
				mItem2.setSelectedIndex(mItem1.getSelectedIndex() == 0 ? 1 : 0);
			}
		}
	};

	/**
	 * Mirror of mItem1Listener: if the second box is changed to match the first, the first box is
	 * moved away.
	 */
	protected ActionListener mItem2Listener = new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
			if (mItem1.getSelectedIndex() == mItem2.getSelectedIndex()) {
				mItem1.setSelectedIndex(mItem2.getSelectedIndex() == 0 ? 1 : 0);
			}
		}
	};

	/**
	 * The tolerance field and its "%" label are visible only while the check box is ticked. init()
	 * also calls this once, so the initial visibility matches the initial check state.
	 */
	protected void allowToleranceChanged()
	{
		mToleranceValue.setVisible(mAllowTolerance.isSelected());
		mPercentLabel.setVisible(mAllowTolerance.isSelected());
	}

	protected ActionListener mAllowToleranceListener = new ActionListener() {

		public void actionPerformed(ActionEvent e)
		{
			allowToleranceChanged();

		}

	};

	/**
	 * A null list from the listener is treated as empty. Each box gets its own model built from
	 * the same list, so the two selections stay independent.
	 */
	protected void populateItem1()
	{
		List<DbObject> list = mListener.getList();

		if (list == null) {
			list = Collections.emptyList();
		}

		mItem1.setModel(new DefaultComboBoxModel<>(list.toArray(new DbObject[list.size()])));

	}

	protected void populateItem2()
	{
		List<DbObject> list = mListener.getList();

		if (list == null) {
			list = Collections.emptyList();
		}

		mItem2.setModel(new DefaultComboBoxModel<>(list.toArray(new DbObject[list.size()])));

	}

	protected void init()
	{
		setTitle(mListener.getTitle());

		//
		// Create the layout manager
		//

		GridBagManager l = new GridBagManager(getContentPane());

		//
		// Layout user components
		//

		l.push(GridBagManager.FILLX_REMAINX.noInsets());

		// First combo box
		mItem1 = new AComboBox<>();
		l.add(mItem1, GridBagManager.FILLX);
		// A null value shows as "<NONE>" with no icon, for example when nothing is selected. Other
		// entries take their text and icon from the listener.
		mItem1.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				//
				// Set up the label
				//

				DbObject obj = (DbObject) value;

				if (obj == null) {
					setIcon(null);
					setText("<NONE>");
					return this;
				}

				setIcon(mListener.getIcon(obj));
				setText(mListener.getText(obj));

				//
				// return the component
				//

				return this;
			}

		});

		// Colon between the two combo boxes
		JLabel la = new JLabel(":");
		// Uses the same bold font as mColonLabel below, so both colons match.
		la.setFont(new Font("Times New Roman", Font.BOLD, 12));

		l.add(la);

		// Second combo box
		mItem2 = new AComboBox<>();
		l.add(mItem2, GridBagManager.FILLX);
		mItem2.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				//
				// Set up the label
				//

				DbObject obj = (DbObject) value;

				if (obj == null) {
					setIcon(null);
					setText("<NONE>");
					return this;
				}

				setIcon(mListener.getIcon(obj));
				setText(mListener.getText(obj));

				//
				// return the component
				//

				return this;
			}

		});
		l.newline();

		// Value text boxes for the two combo boxes (ie. 1:1)
		mValue1 = new JTextField("", 5);
		l.add(mValue1, GridBagManager.FILLX);
		mColonLabel = new JLabel(":");
		mColonLabel.setFont(new Font("Times New Roman", Font.BOLD, 12));
		l.add(mColonLabel);
		mValue2 = new JTextField("", 5);
		l.add(mValue2, GridBagManager.FILLX);
		l.pop();

		// New line for tolerance option
		l.newline();
		l.push(GridBagManager.LEFT.noInsets());
		mAllowTolerance = new JCheckBox("Allow Tolerance");
		mAllowTolerance
				.setToolTipText("If checked ratio values which are not exact, but withing the tolerance will be displayed in with a yellow background.");
		mAllowTolerance.addActionListener(mAllowToleranceListener);
		// A tolerance of exactly 0 means no tolerance: the box starts unticked and the field
		// starts blank. Any other value ticks the box and shows the value, for example 5.0 as
		// "5.0".
		mAllowTolerance.setSelected(mListener.getToleranceInitValue() != 0);
		l.add(mAllowTolerance);

		mToleranceValue = new JTextField("", 5);
		mToleranceValue.setText(mListener.getToleranceInitValue() == 0 ? "" : Double
				.toString(mListener.getToleranceInitValue()));
		l.add(mToleranceValue, GridBagManager.LEFT);

		mPercentLabel = new JLabel("%");

		l.add(mPercentLabel, GridBagManager.FILLALL_REMAINX);

		l.pop();

		//
		// STEP: Initialize the variables from the listener
		//

		l.newline();

		// A negative initial value leaves the field blank; 0 or more is shown as is. OK still
		// rejects anything below 1.
		if (mListener.getValue1InitValue() < 0) {
			mValue1.setText("");
		}
		else {
			mValue1.setText(Integer.toString(mListener.getValue1InitValue()));
		}

		if (mListener.getValue2InitValue() < 0) {
			mValue2.setText("");
		}
		else {
			mValue2.setText(Integer.toString(mListener.getValue2InitValue()));
		}

		//
		// Add space that grows
		//

		l.addFillY();

		//
		// Layout the buttons
		//

		l.push(GridBagManager.FILLX_REMAINX.noInsets());
		l.addFillX();
		l.add(mButOk, GridBagManager.RIGHT);
		mButOk.addActionListener(mOk);
		l.add(mButCancel, GridBagManager.RIGHT);
		l.pop();

		//
		// Pack the dialog
		//

		pack();

		//
		// Initialize the combo boxes
		//
		populateItem1();
		// Both boxes are filled from separate getList() calls on the listener.
		populateItem2();

		//
		// STEP: set the initial selection of combo boxes
		//

		mItem1.setSelectedItem(mListener.getItem1InitValue());
		// The initial selections are set before the listeners are added below, so setting them
		// does not trigger the swap logic.
		mItem2.setSelectedItem(mListener.getItem2InitValue());

		// If both initial items are the same object, the second box is moved to index 1 so the
		// pair starts distinct. This happens only when there is more than one entry.
		if (mListener.getItem1InitValue() != null
				&& mListener.getItem1InitValue() == mListener.getItem2InitValue()
				&& mItem2.getItemCount() > 1) {
			mItem2.setSelectedIndex(1);
		}

		//
		// Add listeners
		//

		mItem1.addActionListener(mItem1Listener);
		// Attached only now so that populating and preselecting the boxes above do not fire them.
		mItem2.addActionListener(mItem2Listener);

		// Applies the initial check state to the tolerance field's visibility.
		allowToleranceChanged();

		//
		// Set minimum size
		//

		setMinimumSize(getPreferredSize());

		//
		// Center the dialog box
		//

		theDialog = this;
		// mOk closes the dialog through this reference.
		UIUtil.center(this);
		UIUtil.enableDefaultBtn(this, mButOk);
		UIUtil.enableEscapeClose(this, mButCancel);
		UIUtil.enforceDialogMinSize(this);

		//
		// Set modal
		//

		setModal(true);
		// Must stay last: a modal setVisible(true) blocks until the dialog closes.
		setVisible(true);

	}

	/**
	 * Rejects a pair whose selected items are the same object; two null selections count as the
	 * same. The ratio terms must be whole numbers from 1 to Integer.MAX_VALUE, so the parseInt
	 * calls below stay within int range. The tolerance is passed as 0 whenever the box is
	 * unticked.
	 */
	protected ActionListener mOk = new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
			//
			// STEP: Verify that the combo boxes are not identical
			//
			if (mItem1.getSelectedItem() == mItem2.getSelectedItem()) {
				JOptionPane.showConfirmDialog(RatioSpecificationDlg.this,
						"Cannot set a ratio betwwen an object and itself", "Confirm Invalid ratio",
						JOptionPane.OK_CANCEL_OPTION);
				return;
			}

			//
			// STEP: Verify that the number in text boxes are valid
			//

			try {
				// The lower bound of 1 keeps zero and negative ratio terms out, so 0:3 is
				// rejected.
				AFieldValidator.validateLong(mValue1, 1, Integer.MAX_VALUE);
				AFieldValidator.validateLong(mValue2, 1, Integer.MAX_VALUE);
			}
			catch (AFieldValidator.AFieldValidationException ex) {
				return;
			}

			double tolerance = 0;
			if (mAllowTolerance.isSelected()) {
				tolerance = Double.parseDouble(mToleranceValue.getText());
			}

			//
			// STEP: Call out to listener to process the ok
			//

			mListener.doOk((DbObject) mItem1.getSelectedItem(), (DbObject) mItem2.getSelectedItem(),
					Integer.parseInt(mValue1.getText()), Integer.parseInt(mValue2.getText()),
					tolerance);

			//
			// STEP: close the dialog box
			//

			UIUtil.closeWindow(theDialog);

		}
	};

	//
	// INNER CLASSES: Ratio Specification Listener
	//

	/**
	 * Processes call backs for ratio specification data entry dialog. This class provides the
	 * various title for the listener and gets / sets the listener given data.
	 */
	public interface RatioSpecificationListener
	{
		//
		// SECTION: title and initial values
		//

		/**
		 * Returns the title string
		 * 
		 * @return the title of the dialog window
		 */
		public String getTitle();

		/**
		 * Returns the initial value for the first combo box
		 * 
		 * @return the initialize value for the first combo box
		 */
		public DbObject getItem1InitValue();

		/**
		 * Returns the initial value for the second combo box
		 * 
		 * @return the initialize value for the second combo box
		 */
		public DbObject getItem2InitValue();

		/**
		 * Returns the tolerance value to be initialized to
		 * 
		 * @return the initialize value for tolerance value
		 */
		public double getToleranceInitValue();

		/**
		 * Returns the value for the first text box
		 * 
		 * @return the initialize value for first text box
		 */
		public int getValue1InitValue();

		/**
		 * Returns the value for the second text box
		 * 
		 * @return the initialize value for second text box
		 */
		public int getValue2InitValue();

		//
		// SECTION: List, and entry info
		//

		/**
		 * Returns the list of objects used for both combo boxes
		 * 
		 * @return the list of objects
		 */
		public List<DbObject> getList();

		/**
		 * Returns the string used by the combo box for the given DbObject
		 * 
		 * @param the
		 *            DbObject
		 * @return the associated string
		 */
		public String getText(DbObject obj);

		/**
		 * Returns the icon used by the combo box for the given DbObject
		 * 
		 * @param the
		 *            DbObject
		 * @return the associated icon
		 */
		public Icon getIcon(DbObject obj);

		/**
		 * Processes the user input (ok) for this dialog box
		 * 
		 * @param the
		 *            value object in combo box 1
		 * @param the
		 *            value object in combo box 2
		 * @param the
		 *            value in text box 1
		 * @param the
		 *            value in text box 2
		 * @param the
		 *            value in tolerance text box
		 */
		public void doOk(DbObject item1, DbObject Item2, int value1, int value2, double tolerance);

	}

}

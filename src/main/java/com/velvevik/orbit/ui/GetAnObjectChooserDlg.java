/*
 * Shows a dialog that lists objects supplied by a GetAnObjectChooserHelper, lets the user narrow
 * them with a regular-expression filter and multi-select them, and hands the chosen objects back
 * to the helper. The helper provides the data, the display text and color of each object, and any
 * option checkboxes. init builds the layout, loads the list through updateAllObjects and shows the
 * dialog. The filter field's update listener reruns updateFilteredPropValueData over the full copy
 * in mAllObjectsSelectionData. Ok copies the current selection into doDoneCommand before closing.
 * Construct through createDialog so that init runs, because the constructor alone builds no UI.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GetAnObjectChooserDlg extends DbDialog
{
	protected SelectionContext mSelCtx;

	/**
	 * Callbacks the dialog uses for all its data and results; getObjectString supplies both the
	 * text shown for a row and the string the filter pattern is matched against.
	 */
	public interface GetAnObjectChooserHelper
	{
		Db getDb();
		String getTitle();
		String getUserObjectName();
		String getObjectString(Object obj);
		Color getObjectColor(Object obj); // Return null for no color square. Return a color to have it drawn as a color square next to the text.
		default String getObjectTip(Object obj) { return null; }
		void doDoneCommand(List<Object> selectedObjs);
		void doClosingCommand();
		/**
		 * Read on each updateAllObjects call; the dialog copies the result and keeps its order.
		 */
		List<Object> getSortedObjectList();
		int getNumCheckboxes(); // Return the number of checkbox options. Return 0 for no checkbox options. Checkboxes will appear after the object selection list.
		String getCheckboxTitle(int index);
		String getCheckboxTooltip(int index);
		boolean getDefaultCheckboxValue(int index);
		/**
		 * Receives the checkbox's title, not its index, so checkboxes with duplicate titles can't
		 * be told apart.
		 */
		void notifyCheckboxChanged(String title, boolean selected);
	}

	protected FilterByPropertyNameValuePanel mFilterByPropertyValuePanel = null;

	protected GetAnObjectChooserHelper mHelper = null;
	protected AHistoryTextField mPropertyValueFilter = null;
	protected JLabel mLblHelpPatternValue = null;
	protected JLabel mObjectListLabel = null;
	/**
	 * Number of rows that matched the last filter; it is reset to 0 when no filter is applied or
	 * the pattern fails to compile, so 0 also results when a filter matches nothing.
	 */
	protected int mFilteredSize = 0;
	/**
	 * Full, unfiltered copy of the helper's objects; the filter always works from this, and the
	 * list shows either this vector or a subset of it.
	 */
	protected Vector<Object> mAllObjectsSelectionData = null;
	protected List<JCheckBox> mCheckboxes = null;

	protected AHistoryTextField.UpdateListener mFilterChanged = new AHistoryTextField.UpdateListener()
	{
		@Override
		public void update(AHistoryTextField.UpdateHint hint)
		{
			updateFilteredPropValueData();
		}		
	};

	/**
	 * Reloads the full object list from the helper and reapplies the current filter text, so a
	 * refresh doesn't discard what the user typed. It needs mObjectListLabel and
	 * mPropertyValueFilter to exist, so it may run only after init has built them.
	 */
	protected void updateAllObjects()
	{
		mAllObjectsSelectionData = new Vector<Object>();
		
    	List<Object> list = mHelper.getSortedObjectList();
    	for(Object s : list) {
			mAllObjectsSelectionData.add(s);
    	}
		int numPicked = mListObjects.getSelectedValuesList().size();
		mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mAllObjectsSelectionData.size() + ")" + numPicked + " picked");

		// If there is text in the filter and they update the list, we need to honor the filter.
		updateFilteredPropValueData();
	}

	protected ListSelectionListener mCurrentListListener = new ListSelectionListener()
	{
		@Override
		public void valueChanged(ListSelectionEvent e) 
		{
		}
	};
	protected ListSelectionListener mListListener = new ListSelectionListener()
	{
		@Override
		public void valueChanged(ListSelectionEvent e) 
		{
			int numPicked = mListObjects.getSelectedValuesList().size();
			if(mFilteredSize != 0) {
				mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mListObjects.getSelectedValuesList().size() + " / " + mAllObjectsSelectionData.size() + " picked, " + mFilteredSize + " filtered) " + numPicked + " picked");
			} else {
				mObjectListLabel.setText(mHelper.getUserObjectName() + "s (" + mListObjects.getSelectedValuesList().size() + " / " + mAllObjectsSelectionData.size() + " picked) " + numPicked + " picked");
			}
		}
	};
	/**
	 * Every model change, including each setListData call, switches to multiple-interval selection
	 * and selects every row; callers that want nothing selected clear the selection afterwards, as
	 * updateFilteredPropValueData does.
	 */
	protected JList<Object> mListObjects = new JList<Object>()
	{
		public void setModel(ListModel<Object> model)
		{
			super.setModel(model);
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			setSelectionInterval(0, model.getSize() - 1);
		}
	};	

	protected JButton mButDone = new JButton("Ok");
	protected JButton mButCancel = new JButton("Cancel");

	public GetAnObjectChooserDlg(Window owner, GetAnObjectChooserHelper listener)
	{
		super(listener.getDb(), owner);
		mDb=listener.getDb();
		mHelper=listener;
	}

	/**
	 * Builds and shows the dialog; with modal true, setVisible blocks inside init, so this returns
	 * only after the dialog has been closed.
	 */
	public static GetAnObjectChooserDlg createDialog(Window owner, GetAnObjectChooserHelper listener, boolean modal)
	{
		GetAnObjectChooserDlg dlg=null;
		dlg = new GetAnObjectChooserDlg(owner, listener);
		dlg.init(modal);
		return dlg;
	}

	protected ActionListener mCheckboxListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			AbstractButton absB = (AbstractButton) e.getSource();
			// The helper identifies the checkbox by its text and new state.
			mHelper.notifyCheckboxChanged(absB.getText(), absB.getModel().isSelected());
		}
	};

	/**
	 * Lays out, top to bottom, the filter row, the count label, the object list, one checkbox per
	 * helper option and the Ok/Cancel row, then fills the list and shows the dialog.
	 * updateAllObjects must come after the label and filter field it writes to are created.
	 */
	protected void init(boolean modal)
	{
		setTitle(mHelper.getTitle());
    	mSelCtx=SelectionContext.create(mDb);
		GridBagManager l=new GridBagManager(getContentPane());

		l.pushFillX();
		l.add("Filter:");
		mPropertyValueFilter=new AHistoryTextField("GUI", "Selection_PropertyValue", 12);
		l.add(mPropertyValueFilter, GridBagManager.FILLX);
		mPropertyValueFilter.setUpdateListener(mFilterChanged);
		mPropertyValueFilter.setInvokeActionOnTextUpdate(true);
		mPropertyValueFilter.setToolTipText("Regular expression filter for the list of values. Leave blank to see all values.");
		mLblHelpPatternValue=new JLabel(DBEResources.ICON_UNKNOWN);
		APatternHelpButton help2 = new APatternHelpButton();
		l.add(help2, GridBagManager.RIGHT);
		l.popNl();

		mObjectListLabel = new JLabel(mHelper.getUserObjectName());
		l.add(mObjectListLabel, GridBagManager.LEFT);
		l.newline();

		JScrollPane scrollObjectSelections=new JScrollPane(mListObjects,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mListObjects.setToolTipText("Pick the value(s) desired to add.");

		mListObjects.addListSelectionListener(mListObjectListener);
		scrollObjectSelections.setPreferredSize(new Dimension(280,100));
		mListObjects.setCellRenderer(new ObjectCellRenderer());		
		l.add(scrollObjectSelections,GridBagManager.FILLALL_REMAINX);
		l.newline();

		if(mHelper.getNumCheckboxes() > 0) {
			l.push(GridBagManager.LEFT_REMAINX.insetHoriz(0));
			mCheckboxes = new LinkedList<JCheckBox>();

			// getNumCheckboxes is queried on each pass, and i is the option index passed to the
			// title, tooltip and default-value callbacks.
			for (int i = 0; i < mHelper.getNumCheckboxes(); i++) {
				JCheckBox cBox = new JCheckBox(mHelper.getCheckboxTitle(i));
				cBox.setToolTipText(mHelper.getCheckboxTooltip(i));
				cBox.setSelected(mHelper.getDefaultCheckboxValue(i));
				cBox.addActionListener(mCheckboxListener);
				l.add(cBox,GridBagManager.LEFT);
				l.newline();
			}
			l.pop();
			l.newline();
		}
		
		l.pushFillXRemainX();		
		l.addFillX();
		l.add(mButDone,GridBagManager.RIGHT);
		mButDone.addActionListener(mDone);
		l.add(mButCancel,GridBagManager.RIGHT);
		updateAllObjects();

		pack();
		// Uses the packed size as the minimum so the dialog can't be shrunk below its initial
		// layout.
		setMinimumSize(getPreferredSize());

        // show the dialog in the center of the screen
		UIUtil.center(this);
        UIUtil.enableDefaultBtn(this,mButDone);
        UIUtil.enableEscapeClose(this,mButCancel);
        
        UIUtil.enforceDialogMinSize(this);
        setModal(modal);
        setVisible(true);
        addWindowListener(
        	new WindowAdapter()
			{
				public void windowClosing(WindowEvent e) 
				{
					mHelper.doClosingCommand();
				}
			}
		);
	}

	/**
	 * Keeps the count label current as the selection changes; the total shown is the full object
	 * count even while a filter is active.
	 */
	protected ListSelectionListener mListObjectListener = new ListSelectionListener()
	{
		@Override
		public void valueChanged(ListSelectionEvent e) 
		{
			int numPicked = mListObjects.getSelectedValuesList().size();
			mObjectListLabel.setText(mHelper.getUserObjectName() + " (" + mAllObjectsSelectionData.size() + " total) " + numPicked + " picked");
		}
	};
	/**
	 * One label instance paints every row, so text, icon and background are set again on each
	 * call.
	 */
	class ObjectCellRenderer extends JLabel implements ListCellRenderer<Object> 
	{
		public ObjectCellRenderer() 
		{
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
		{
			if(value == null) {
				setText("<NONE>");
				setIcon(null);
			} else {
				setText(mHelper.getObjectString(value));
				setToolTipText(mHelper.getObjectTip(value));
				// A non-null color adds a 16x16 color square before the text.
				if(mHelper.getObjectColor(value) != null)
					setIcon(new AColorIcon(16,16,mHelper.getObjectColor(value)));
				else
					setIcon(null);
			}

			if(isSelected)
				setBackground(Color.lightGray);
			else
				setBackground(Color.white);
			return(this);
		}
	}

	/**
	 * Rebuilds the visible list from mAllObjectsSelectionData using the filter text and updates
	 * the label. It does nothing while the filter field is disabled.
	 */
	protected void updateFilteredPropValueData()
	{
		// The filter text is compiled as a regular expression.

		if(!mPropertyValueFilter.isEnabled())
			return;
		String filter = mPropertyValueFilter.getText();
		mFilteredSize = 0;
		// Counted before the list data is replaced, so the label shows the size of the previous
		// selection.
		int numPicked = mListObjects.getSelectedValuesList().size();
		// An empty filter or a lone "*" shows everything.
		if(filter.length() == 0 || filter.equals("*")) {
			mListObjects.setListData(mAllObjectsSelectionData);
			mObjectListLabel.setText(mHelper.getUserObjectName() + " (" + mAllObjectsSelectionData.size() + " total) " + numPicked + " picked");
			mListObjects.clearSelection();
			return;
		}

		// Check if any ? and/or * present. If not, append a * to the pattern.
		if(filter.indexOf('*')==-1 && filter.indexOf('?')==-1) {
			// For example "ab" becomes the regex "ab*", which must match the whole string, so "a",
			// "ab" and "abb" pass but "abc" does not; a filter such as "a.*" already has "*" and
			// is used as is.
			filter = filter + "*";
		}

		try {
			Pattern pattern=Pattern.compile(filter);
			Vector<Object> filteredData=new Vector<Object>(mAllObjectsSelectionData.size());
			for(int i=0; i < mAllObjectsSelectionData.size(); i++) {
				// matches requires the pattern to cover the entire display string, not just part
				// of it.
				if(pattern.matcher(mHelper.getObjectString(mAllObjectsSelectionData.get(i))).matches())
					filteredData.add(mAllObjectsSelectionData.get(i));
			}
			mListObjects.setListData(filteredData);
			mFilteredSize = filteredData.size();
			mObjectListLabel.setText(mHelper.getUserObjectName() + " (" +  mFilteredSize + " total / " + mAllObjectsSelectionData.size() + " filtered) " + numPicked + " picked");
			// Clears the select-all that the overridden setModel applied.
			mListObjects.clearSelection();
		} catch(PatternSyntaxException e) {
			mListObjects.setListData(mAllObjectsSelectionData);
			mObjectListLabel.setText(mHelper.getUserObjectName() + " (" + mAllObjectsSelectionData.size() + " total) " + numPicked + " picked");
			mListObjects.clearSelection();
		}
	}

	protected ActionListener mCountChanged=new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		}
	};
	protected ActionListener mNameChanged=new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		}
	};

    /**
     * Collects the selected values in list order into a new Vector for the helper, then closes the
     * dialog whether or not a helper is set.
     */
    protected ActionListener mDone=new ActionListener() // mButDone or Enter key
    {
        public void actionPerformed(ActionEvent e)
        {
        	if(mHelper != null) {
            	Vector<Object> list = new Vector<Object>();
            	for(Object obj : mListObjects.getSelectedValuesList()) {
            		list.add(obj);
            	}
        		mHelper.doDoneCommand(list);
        	}
        	UIUtil.closeWindow(GetAnObjectChooserDlg.this);
        }
    };
}

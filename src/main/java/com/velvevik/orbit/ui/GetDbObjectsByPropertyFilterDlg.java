/*
 * Shows a modal dialog that lets the user pick a property and some of its values through a
 * FilterByPropertyNameValuePanel, then reports the picked values and the property name to a
 * GetDbObjectsByPropertyFilterListener. The nested FilterByPropertyAdapter answers the panel's
 * questions by forwarding each one to the listener, while always asking the panel for list-only
 * display. createDialog constructs the dialog and runs init, which builds the layout and shows it.
 * Because the dialog is modal, createDialog returns once the dialog has closed.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;

public class GetDbObjectsByPropertyFilterDlg extends DbDialog
{
	/**
	 * Set to this in init before the dialog is shown; the Ok listener, an anonymous inner class,
	 * uses it to reach the dialog.
	 */
	protected GetDbObjectsByPropertyFilterDlg theDialog = null;
	protected FilterByPropertyNameValuePanel mFilterByPropertyValuePanel = null;

	// Filter property value based on property name
	protected FilterByPropertyAdapter mSelListAdapter = null;    
    protected GetDbObjectsByPropertyFilterListener mListener = null;
    protected JButton mButOk = new JButton("Ok");
    protected JButton mButCancel = new JButton("Close");

    public GetDbObjectsByPropertyFilterDlg(Window owner, GetDbObjectsByPropertyFilterListener listener)
    {
    	super(listener.getDb(), owner);
    	mDb=listener.getDb();
    	mListener=listener;
    }

    public static GetDbObjectsByPropertyFilterDlg createDialog(Window owner, GetDbObjectsByPropertyFilterListener listener)
    {
    	GetDbObjectsByPropertyFilterDlg dlg=null;
    	dlg = new GetDbObjectsByPropertyFilterDlg(owner, listener);
    	dlg.init();
    	return dlg;
    }

    public interface GetDbObjectsByPropertyFilterListener
    {
    	Db getDb();
    	String getTitle();
    	String getUserObjectName();
    	Selector.Descriptor<?> getDescriptor();
    	void doOkCommand(IterableIterator<Object> selectedItems, String propertyName);
    	List<Selector.Property<?>> getOverridePropertyList();
    	List<Object> getOverridePropertyValueList(Selector.Property<?> prop);
		Selector.Property<?> getDefaultToSelect();
    }

	/**
	 * Forwards the panel's queries to mListener, so the listener supplies the descriptor, property
	 * lists, value lists and default property.
	 */
	public class FilterByPropertyAdapter implements FilterByPropertyNameValuePanel.FilterByPropertyListener
	{
		@Override
		public Selector.Descriptor<?> getDescriptor() 
		{
			return mListener.getDescriptor();
		}

		@Override
		public String objTypeName() 
		{
			return mListener.getUserObjectName();
		}

		@Override
		public List<Selector.Property<?>> getOverridePropertyList() 
		{
			return mListener.getOverridePropertyList();
		}

		@Override
		public List<Object> getOverridePropertyValueList(Selector.Property<?> prop) 
		{
			return mListener.getOverridePropertyValueList(prop);
		}

		@Override
		public Selector.Property<?> getDefaultToSelect() 
		{
			return mListener.getDefaultToSelect();
		}

		@Override
		public boolean onlyShowList()
		{
			// Fixed to true for every use of this dialog.
			return true;
		}
	}

    protected void init()
    {
    	setTitle(mListener.getTitle());
		GridBagManager l=new GridBagManager(getContentPane());

		mSelListAdapter = new FilterByPropertyAdapter();
		// The panel is given the dialog's GridBagManager, and the button row is added after it.
		mFilterByPropertyValuePanel = new FilterByPropertyNameValuePanel(l, mDb, mSelListAdapter);
		
		l.newline();
		l.pushFillXRemainX();		
		l.addFillX();
		l.add(mButOk,GridBagManager.RIGHT);
		mButOk.addActionListener(mOk);
		l.add(mButCancel,GridBagManager.RIGHT);
		// Ends the fill settings pushed for the button row.
		l.pop();
		pack();
		setMinimumSize(getPreferredSize());
		theDialog=this;

        // show the dialog in the center of the screen
		UIUtil.center(this);
        UIUtil.enableDefaultBtn(this,mButOk);
        UIUtil.enableEscapeClose(this,mButCancel);
        
        UIUtil.enforceDialogMinSize(this);
        setModal(true);
        setVisible(true);
    }

    protected ActionListener mCountChanged=new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
        }
    };
    protected ActionListener mNameChanged=new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
        }
    };

    /**
     * Reports only when the panel has a filter property chosen; without one, Ok just closes.
     * Closing works by sending WINDOW_CLOSING to the dialog, the same event the title-bar close
     * button produces.
     */
    protected ActionListener mOk=new ActionListener() // mButOk or Enter key
    {
        public void actionPerformed(ActionEvent e)
        {
        	if(mFilterByPropertyValuePanel.getFilterProperty() != null)
        		mListener.doOkCommand(mFilterByPropertyValuePanel.getPropValueSelectedItems(),
        				mFilterByPropertyValuePanel.getFilterProperty().getName());
        	theDialog.dispatchEvent(new WindowEvent(theDialog,WindowEvent.WINDOW_CLOSING));
        }
    };
}

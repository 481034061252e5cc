/*
 * Swing panel listing database objects that a DbObjectListListener supplies, with a right-click
 * menu to add, delete, copy and paste them. The panel keeps no object set of its own. refresh()
 * clears the model and refills it from getObjects(), and edits go through the listener's addObject
 * and removeObject. Cell text and icon color also come from the listener. Adding opens a
 * property-filter dialog through an adapter that forwards its calls and choices to the same
 * listener.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.Selector.Descriptor;
import com.velvevik.acl.db.Selector.Property;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DbObjectListPanel extends JPanel{
	protected Db mDb=null;
	protected SelectionContext mSelCtx;
	protected DbObjectListListener mListener=null;
	protected AList<DbObject> mLstDBObjects;
    protected AListModel<DbObject> mDBObjects;
	protected JScrollPane mListScroller=null;
	protected ObjectCellRenderer mObjectCellRenderer = null;
	
	public DbObjectListPanel(Db db, DbObjectListListener listener){
		super();
		init(db, listener);
	}
	
	
	/**
	 * mListener must be set before refresh(), which calls getObjects() on it, so the listener
	 * passed in must be non-null.
	 */
	protected void init(Db db, DbObjectListListener listener){
		GridBagManager l = GridBagManager.layout(this);
		mDb = db;
		mListener = listener;
		
		mSelCtx = SelectionContext.create(db);
		//Object list
		mDBObjects = new AListModel<DbObject>();
		mLstDBObjects = new AList<DbObject>(mDBObjects);
		
		
		mLstDBObjects.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mLstDBObjects.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				
			}
		});
		mLstDBObjects.setCellRenderer(mObjectCellRenderer=new ObjectCellRenderer());
		
		mListScroller = new JScrollPane(mLstDBObjects);
		//add existing object
		refresh();
		
		//add list
		l.add(mListScroller, GridBagManager.FILLALL);
		
		installObjectListPopupMenu();
	}
	
	/**
	 * A null list from the listener leaves the panel empty; duplicates are added as they come.
	 */
	public void refresh(){
		mDBObjects.clear();
		List<DbObject> list =mListener.getObjects();
		if(list!=null){
			for(DbObject obj:list){
				mDBObjects.addItem(obj);
			}	
		}
	}
	
	/**
	 * The renderer reads null from cellText as "use asString()" and null from cellIconColor as "no
	 * icon"; a null getPasteObjects() hides Paste.
	 */
	public interface DbObjectListListener{
		String getTitle();
		String getUserObjectName();
	    Descriptor<?> getDescriptor();
	    List<DbObject> getObjects();
	    List<Property<?>> getOverridePropertyList();
	    List<Object> getOverridePropertyValueList(Property<?> prop);
	    void addObject(DbObject obj);
	    void removeObject(DbObject obj);
	    boolean enableCopyPaste();
	    void copyObjects(List<DbObject> objs);
	    List<DbObject> getPasteObjects();
	    String cellText(DbObject obj);
	    Color cellIconColor(DbObject obj, boolean isSelected);
	}
	
	 /**
	  * One opaque JLabel is reused for every cell; the background is light gray when selected and
	  * white otherwise.
	  */
	 class ObjectCellRenderer extends JLabel implements ListCellRenderer<Object>{
	 
		 public ObjectCellRenderer(){
	        super();
	        setOpaque(true);
		 }
		 
		 @Override
	     public Component getListCellRendererComponent(JList<?> list, Object value,
	            int index, boolean isSelected, boolean cellHasFocus)
	     {
	        if (value == null) {
	            setText("<NONE>");
	            setIcon(null);
	            if (isSelected) {
	                setBackground(Color.lightGray);
	            } else {
	                setBackground(Color.white);
	            }
	        }
	        else if (value instanceof DbObject) {
	            // cellText and cellIconColor are each called twice per cell when they return
	            // non-null. A returned color becomes a 16x16 color icon.
	            if(mListener.cellText((DbObject) value)==null){
	            	setText(((DbObject) value).asString());
	            }else{
	            	setText(mListener.cellText((DbObject) value));
	            }
	            if(mListener.cellIconColor((DbObject)value, isSelected)!=null){
	            	setIcon(new AColorIcon(16,16,mListener.cellIconColor((DbObject)value, isSelected)));
	            }else{
	            	setIcon(null);
	            }
	            if (isSelected) {
	                setBackground(Color.lightGray);
	            } else {
	                setBackground(Color.white);
	            }
	        } else {
	            setText(value.toString());
	        }
	        return this;
	     }
	 }
	 
		
	 /**
	  * For a listener titled "Group A" with user object name "Net", the dialog title is "Add Net's
	  * to Group A".
	  */
	 public class GetDbObjectsByPropertyFilterAdapter 
		implements GetDbObjectsByPropertyFilterDlg.GetDbObjectsByPropertyFilterListener{
			
			public Db getDb() { return mDb; }
			public String getTitle() { return "Add " + mListener.getUserObjectName() + "'s to " + mListener.getTitle(); }
			public String getUserObjectName() { return mListener.getUserObjectName(); }
			public Descriptor<?> getDescriptor() { return mListener.getDescriptor(); }
			/**
			 * The string "<NONE>" is turned into addObject(null), DbObjects are added as they are,
			 * and any other item is ignored.
			 */
			public void doOkCommand(IterableIterator<Object> filterItems, String propName) {
				for (Object obj : filterItems) {
					if (obj instanceof String && obj.toString().equals("<NONE>")) {
						mListener.addObject(null);
					} else {
						if(obj instanceof DbObject){
							mListener.addObject((DbObject) obj);
						}
					} 
				}
			}
			public List<Property<?>> getOverridePropertyList() {
				return mListener.getOverridePropertyList();
			}
			public List<Object> getOverridePropertyValueList(Property<?> prop) {
				return mListener.getOverridePropertyValueList(prop);
			}
			
			/**
			 * Preselects the first override property named "name", or nothing if there is none.
			 */
			@Override
			public Property<?> getDefaultToSelect() { 
				for (Property<?> prop : mListener.getOverridePropertyList()) { 
					if (prop.getName().equals("name")) {
						return prop;
					}
				}
				return null;
			}
		};
		
		protected class ActionAddItems extends AbstractAction{
			public ActionAddItems(){
				super("Add...");
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				GetDbObjectsByPropertyFilterDlg.createDialog(
						OrbitIO.getMainWindow(), new GetDbObjectsByPropertyFilterAdapter());
			}
		}
		
		/**
		 * Selected objects are read from the model before any removal, and the model is rebuilt by
		 * refresh() only after all removals.
		 */
		protected class ActionDeleteItems extends AbstractAction{
			public ActionDeleteItems(){
				super("Delete picked");
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] objInds=mLstDBObjects.getSelectedIndices();
				List<DbObject> list=new ArrayList<>();
				for(int i:objInds){
					list.add(mDBObjects.getElementAt(i));
				}
				for(DbObject obj:list){
					mListener.removeObject(obj);
				}
				refresh();
			}
		}
		
		/**
		 * Hands the selected objects to the listener, which decides what copying means.
		 */
		protected class ActionCopyItems extends AbstractAction{
			public ActionCopyItems(){
				super("Copy picked");
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] objInds=mLstDBObjects.getSelectedIndices();
				List<DbObject> list=new ArrayList<>();
				for(int i:objInds){
					list.add(mDBObjects.getElementAt(i));
				}
				mListener.copyObjects(list);
			}
		}
		
		/**
		 * This item is added to the menu only when copy/paste is enabled and getPasteObjects() is
		 * non-null.
		 */
		protected class ActionPasteItems extends AbstractAction{
			public ActionPasteItems(){
				super("Paste");
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				List<DbObject> list = mListener.getPasteObjects();
				for(DbObject obj:list){
					mListener.addObject(obj);
				}
			}
		}
		
		/**
		 * The row index and the label text are fixed when the menu is built; choosing the item
		 * removes whatever object is at that index in the model.
		 */
		protected class ActionDeleteRow extends AbstractAction{
			int row=0;
			public ActionDeleteRow(int r){
				super("Delete " + mListener.cellText(mDBObjects.getElementAt(r)));
				row=r;
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				mListener.removeObject(mDBObjects.getElementAt(row));
				refresh();
			}
		}
		
		/**
		 * Copies every model entry into a separate list before removing, then refreshes once.
		 */
		protected class ActionDeleteAll extends AbstractAction{
			public ActionDeleteAll(){
				super("Delete all");
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				List<DbObject> list=new ArrayList<>();
				for(int i=0; i<mDBObjects.getSize();i++){
					list.add(mDBObjects.getElementAt(i));
				}
				for(DbObject obj:list){
					mListener.removeObject(obj);
				}
				refresh();
			}
		}
	
		/**
		 * The menu is rebuilt on each trigger. locationToIndex gives the nearest row, or -1 for an
		 * empty list.
		 */
		protected void installObjectListPopupMenu() {
			class ObjectListButtonMouseListener extends MouseAdapter {
				JPopupMenu popup;
	
				public ObjectListButtonMouseListener() {
				}
				protected void showPopup(MouseEvent e) {
					int row = mLstDBObjects.locationToIndex(e.getPoint());
					popup = new JPopupMenu();
					popup.add(new ActionAddItems());
					// Delete picked and Copy need the pointer over a row and at least one selected
					// item.
					if (row>=0 && mLstDBObjects.getSelectedIndex() >=0) {
						popup.add(new ActionDeleteItems());
						if(mListener.enableCopyPaste()){
							popup.add(new ActionCopyItems());
						}
					}
					if(mListener.enableCopyPaste() && mListener.getPasteObjects()!=null){
						popup.add(new ActionPasteItems());
					}
					if(row>=0){
						popup.add(new ActionDeleteRow(row));
						popup.add(new ActionDeleteAll());
					}
					
					Component c = e.getComponent();
					popup.show(c, e.getX(), e.getY());
				}
				/**
				 * The popup trigger is checked on press, release and click because platforms
				 * differ on which mouse event reports it.
				 */
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.isPopupTrigger()) {
						showPopup(e);
					}
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger()) {
						showPopup(e);
					}
				}
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.isPopupTrigger()) {
						showPopup(e);
					}
				}
			}
	
			mLstDBObjects.addMouseListener(new ObjectListButtonMouseListener());
	
		}

}

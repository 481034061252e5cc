/*
 * Shows a checkable tree of the device paths below a root path inside a vertical box and reports
 * which paths and devices the user has ticked. The private tree view builds every item once,
 * recursively, at construction, and keeps a map from each path to its item. The selection queries
 * and the select or clear actions all work through that map rather than walking the tree. The
 * public methods only forward to that single tree view.
 */
package com.velvevik.orbit.jfxui;

import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

/** A little self-contained layout holding a check-box tree view
 * of the devices below a given root device-path, letting you
 * choose any devices you want.
 */
public class DevicePathCheckBoxTreeChooser extends VBox
{
	private DevicePathCheckBoxTreeView  	mDevPathTreeView;
	
	public DevicePathCheckBoxTreeChooser(DevicePath rootDevicePath)
	{
		this(rootDevicePath, null);
	}
	
	public DevicePathCheckBoxTreeChooser(DevicePath rootDevicePath
			, DeviceFilters.DeviceFilter deviceFilter)
	{
		// The 5.0 passed to VBox is the spacing between children.
		super(5.0);

		mDevPathTreeView = new DevicePathCheckBoxTreeView(rootDevicePath, deviceFilter);
		// Lets the tree take all the spare height of the box.
		VBox.setVgrow(mDevPathTreeView, Priority.ALWAYS);
		getChildren().add(mDevPathTreeView);
	}


    public void setExpanded(boolean b)
    {
        mDevPathTreeView.setExpanded(b);
    }
    
	public boolean isRootSelected()
	{
		return mDevPathTreeView.isRootSelected();
	}
	
	public Set<Device> getSelectedDevices()
	{
		return mDevPathTreeView.getSelectedDevices();
	}
	
	public Set<DevicePath> getSelectedDevicePaths()
	{
	    return mDevPathTreeView.getSelectedDevicePaths();
	}
	
	/**
	 * Tree whose items are all CheckBoxTreeItems made by initTreeItem, so the casts to
	 * CheckBoxTreeItem below hold for the root and for every mapped item.
	 */
	private static class DevicePathCheckBoxTreeView extends TreeView<DevicePath>
	{
		private DevicePath  mRootDevPath;
		private DeviceFilters.DeviceFilter mDeviceFilter;
		/**
		 * Holds one entry per path that passed the filter and so has a tree item. Paths dropped by
		 * the filter have no entry, and lookups for them return null.
		 */
		private Map<DevicePath, CheckBoxTreeItem<DevicePath>>  mDevPath2TreeItems = new HashMap<>();
		
		/**
		 * Gives the check box cell the selected property to bind to, or null for an item that is
		 * not a CheckBoxTreeItem.
		 */
		private static final Callback<TreeItem<DevicePath>, ObservableValue<Boolean>> CHECKBOXTREEITEM_SELECTED_PROPERTY
            = (item) -> {
                 if (item instanceof CheckBoxTreeItem)
                 {
                     return ((CheckBoxTreeItem<DevicePath>)item).selectedProperty();              
                 }
                 else
                 {
                     return null;
                 }
             };
		
		/**
		 * Labels a node with its device's name, or with its device template's name when the path
		 * has no device.
		 */
		private static final StringConverter<TreeItem<DevicePath>> DEVICEPATH_STRING_CONVERTER = new StringConverter<TreeItem<DevicePath>>() {
            
            @Override
            public String toString(TreeItem<DevicePath> object) 
            {
                DevicePath item = object.getValue();
                Device device = item.getDevice();
                return (device == null) ? item.getDeviceTemplate().getName() : device.getName();
            }
            
            @Override
            public TreeItem<DevicePath> fromString(final String string) 
            {
                // Cells only display names and never edit them, so no conversion back from text is
                // offered.
                throw new UnsupportedOperationException();
            }
        };
        
		public DevicePathCheckBoxTreeView(DevicePath rootDevPath, DeviceFilters.DeviceFilter deviceFilter)
		{
			mRootDevPath = rootDevPath;
			mDeviceFilter = deviceFilter;
			init();
		}
		
		public void setExpanded(boolean b)
		{
			getRoot().setExpanded(b);
		}
		
		public boolean isRootSelected()
		{
			return ((CheckBoxTreeItem<?>)getRoot()).isSelected();
		}
		
		public Set<Device> getSelectedDevices()
		{	
			// Paths with a null device are dropped, so a ticked template-only path adds nothing
			// here. Collecting into a set merges paths that share one device.
			return mDevPath2TreeItems.values().stream()
					.filter(CheckBoxTreeItem::isSelected)
					.map(TreeItem::getValue)
					.map(DevicePath::getDevice)
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());
		}
		
		public Set<DevicePath> getSelectedDevicePaths()
		{
		    // Unlike getSelectedDevices, this keeps ticked paths whether or not they have a
		    // device.
		    return mDevPath2TreeItems.values().stream()
		            .filter(CheckBoxTreeItem::isSelected)
		            .map(TreeItem::getValue)
		            .collect(Collectors.toSet());
		}
		private void init()
		{
			TreeItem<DevicePath> rootTreeItem = initTreeItem(mRootDevPath);
			// initTreeItem returns null for a non-empty root path that the filter rejects. The
			// tree needs a real root.
			assert(rootTreeItem!=null);
			rootTreeItem.setExpanded(true);
			setRoot(rootTreeItem);
			setShowRoot(true);
			setCellFactory(treeView -> new CheckBoxTreeCell<DevicePath>(CHECKBOXTREEITEM_SELECTED_PROPERTY, DEVICEPATH_STRING_CONVERTER) {
					
					@Override
					public void updateItem(DevicePath item, boolean empty) {
						super.updateItem(item,empty);
						
						if (!empty)
			            {
						    // A new menu is built on each non-empty update, so its actions always
						    // act on the item the cell shows at that moment.
						    ContextMenu menu = new ContextMenu();
                            MenuItem selectAllMenuItem = new MenuItem("Select all children");
                            selectAllMenuItem.setOnAction(e->{selectAllChildern(getTreeItem());});
                            menu.getItems().add(selectAllMenuItem);
                            MenuItem clearAllMenuItem = new MenuItem("Clear all children");
                            clearAllMenuItem.setOnAction(e->clearAllChildern(getTreeItem()));
                            menu.getItems().add(clearAllMenuItem);                                
                            setContextMenu(menu);   
			            }
					}
				});
		}
		
		private TreeItem<DevicePath> initTreeItem(DevicePath devPath)
		{
			// The filter is skipped for an empty path and when none is given. A rejected path
			// returns null before its children are visited, so its whole subtree is left out.
			if (!devPath.isEmpty() && mDeviceFilter!=null && !mDeviceFilter.includeDevice(devPath.getDevice()))
			{
				return null;
			}
			
			CheckBoxTreeItem<DevicePath>  treeItem = new CheckBoxTreeItem<>(devPath);
			// Independent items do not tick or untick their parent or children on their own.
			// Spreading a selection downward is done only by the listener below and by the menu
			// actions.
			treeItem.setIndependent(true);
			treeItem.selectedProperty().addListener((obs, oldVal, newVal) ->
			{
			    // An expanded node leaves its visible children as they are. A collapsed one pushes
			    // its new state down to the children the user cannot see.
			    if (!treeItem.isExpanded())
			    {
			        selectClearAllChildern(treeItem, newVal);
			    }
			});
			
			for (DevicePath childDevPath : devPath.getChildren())
			{
				TreeItem<DevicePath> childTreeItem = initTreeItem(childDevPath);
				if (childTreeItem!=null)
				{
					treeItem.getChildren().add(childTreeItem);
				}
			}
			
			// The path is mapped only after its children, so all of a subtree's items are in the
			// map once its root returns.
			mDevPath2TreeItems.put(devPath, treeItem);
			
			return treeItem;
		}
		
		private void selectAllChildern(TreeItem<DevicePath> treeItem)
		{
		    selectClearAllChildern(treeItem, true);
		}
		private void clearAllChildern(TreeItem<DevicePath> treeItem)
		{
		    selectClearAllChildern(treeItem, false);
		}
		private void selectClearAllChildern(TreeItem<DevicePath> treeItem, boolean isSelect)
		{
	          DevicePath item = treeItem.getValue();
	          // Works on the path's descendants from the data model, not on the tree's children.
	          // Each of them is mapped back to its item.
	          item.getDescendants(true).forEach(devPath -> {
	            CheckBoxTreeItem<DevicePath> checkBoxTreeItem = mDevPath2TreeItems.get(devPath);
	            // Descendants that the filter dropped have no item and are skipped.
	            if (checkBoxTreeItem!=null)
	            {
	                checkBoxTreeItem.setSelected(isSelect);
	            }
	            if (treeItem instanceof CheckBoxTreeItem<?>)
	            {
	                ((CheckBoxTreeItem<?>)treeItem).setSelected(isSelect);
	            }
	        });		    
		}
	}
}

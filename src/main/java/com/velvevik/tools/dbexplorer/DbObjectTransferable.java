/*
 * Groups the Transferable types that carry Db objects, devices and nets through the AWT data
 * transfer API. Three of them also implement HierInstTransferable, so a receiver can read a
 * DevicePath and a DbObject from any of them without knowing which one was sent. Each is
 * constructed with its payload; those three return the Transferable itself as transfer data, while
 * NetListTransferable returns a UIData pair of nets and source Component. Flavors are fixed static
 * instances, and all but NetListTransferable test support by reference identity.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.tree.TreePath;

public class DbObjectTransferable
{
    /**
     * Private and empty: the class only serves as a namespace for its nested types.
     */
    private DbObjectTransferable()
    {
    }
    
    public interface HierInstTransferable
    {
        public DevicePath getDevicePath();
        public DbObject getDbObject();
    }
    
    public static class HierDboTransferable
    implements Transferable,HierInstTransferable
    {
        public static final DataFlavor FLAVOR
        = new DataFlavor(DbObject.class, "DbObject");
        
        protected static final DataFlavor[] FLAVORS = {FLAVOR};
        
        protected DevicePath mDevicePath;
        protected DbObject   mObject;

        public HierDboTransferable(DevicePath dpath, DbObject object)
        {
            mDevicePath = dpath;
            mObject = object;
        }
        
        /**
         * Ignores the requested flavor and never throws, returning the transferable itself so the
         * receiver reads the path and object through its getters.
         */
        public Object
        getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
        {
            return this;
        }

        public DataFlavor[]
        getTransferDataFlavors()
        {
            return FLAVORS;
        }
    
        public boolean
            isDataFlavorSupported(DataFlavor flavor)
            {
                // Identity check: only the FLAVOR instance itself passes, so an equal DataFlavor
                // built elsewhere is reported as unsupported.
                return (flavor == FLAVOR);
            }
    
        public DevicePath getDevicePath()
        {
            return mDevicePath;
        }
        
        public DbObject getDbObject()
        {
            return mObject;
        }
    }
    
    public static class DeviceTransferable
    implements Transferable,HierInstTransferable
    {
        public static final DataFlavor FLAVOR
        = new DataFlavor(Device.class, "Device"); 
        
        protected static final DataFlavor[] FLAVORS = {FLAVOR};
        
        protected DevicePath mDevicePath;
        protected TreePath   mTreePath;

        public DeviceTransferable(DevicePath dpath, TreePath tpath)
        {
            mDevicePath = dpath;
            mTreePath = tpath;
        }
        
        public Object
        getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException
        {
            return this;
        }

        public DataFlavor[]
        getTransferDataFlavors()
        {
            return FLAVORS;
        }
    
        public boolean
        isDataFlavorSupported(DataFlavor flavor)
        {
            return (flavor == FLAVOR);
        }
    
        public DevicePath
        getDevicePath()
        {
            return mDevicePath;
        }
        
        /**
         * No object is stored for a device; it is derived from the path on every call, so a null
         * path fails here.
         */
        public DbObject
        getDbObject()
        {
            return mDevicePath.getDevice();
        }
    }
    
    public static class NetListTransferable
    implements Transferable
    {
        public static final DataFlavor NetListFlavor =
            new DataFlavor("application/x-velvevik-orbit-nets","Net");

        protected static final DataFlavor[] sSupportedFlavors = {
            NetListFlavor
        };
        
        /**
         * Pairs the nets with the Component the transfer started from; the getters cast APair's
         * first back to the list and second back to the component.
         */
        public static final class UIData
        extends APair<List<Net>, Component>
        {
            public UIData(List<Net> nets, Component c)
            {
                super(nets, c);
            }
            
            public Component
            getSource()
            {
                return (Component)second;
            }
            
            @SuppressWarnings("unchecked")
            public List<Net>
            getNets()
            {
                return (List<Net>)first;
            }
        }
        
        protected UIData mData;

        public NetListTransferable(List<Net> nets, Component c)
        {
            mData = new UIData(nets, c);
        }

        /**
         * Unlike the other transferables, this one compares flavors with equals and returns null,
         * rather than throwing, for a flavor it does not support.
         */
        public Object
        getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException
        {
            if (flavor.equals(NetListFlavor)) {
                return mData;
            }
            return null;
        }

        public DataFlavor[]
        getTransferDataFlavors()
        {
            return sSupportedFlavors; 
        }
    
        public boolean
        isDataFlavorSupported(DataFlavor flavor)
        {
            return NetListFlavor.equals(flavor);
        }
    }
    
    public static class NetTransferable
    implements Transferable,HierInstTransferable
    {
        public static final DataFlavor NetFlavor =
                new DataFlavor("application/x-velvevik-orbit-net","Net");

        protected static final DataFlavor[] sSupportedFlavors =
                new DataFlavor[] { NetFlavor };

        /**
         * The net side of the transfer is given at construction and never changed afterwards.
         */
        protected DevicePath mNetDevicePath;
        protected Net        mDbNet;
        
        /**
         * The target pin fields start null and are assigned only through the setters below, so
         * readers must expect null until one is called.
         */
        protected DevicePath mPinDevicePath;
        protected PinTemplate mPinTemplate;
        
        public NetTransferable(DevicePath dpath, Net dbNetObj)
        {
            mNetDevicePath = dpath;
            mDbNet = dbNetObj;
        }

        public
        Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException
        {
            return this;
        }

        public
        DataFlavor[] getTransferDataFlavors()
        {
            return sSupportedFlavors; 
        }
    
        public
        boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return (flavor == NetFlavor);
        }
    
        public DevicePath getDevicePath()
        {
            return mNetDevicePath;
        }
        
        /**
         * Narrows the interface's DbObject return type to Net, so callers get the net without a
         * cast.
         */
        public Net getDbObject()
        {
            return mDbNet;
        }
        
        public DevicePath getTargetPinPath()
        {
            return mPinDevicePath;
        }
        
        public PinTemplate getTargetPinTemplate()
        {
            return mPinTemplate;
        }

        public void setTargetPinPath(DevicePath pinDevicePath)
        {
            mPinDevicePath = pinDevicePath;
        }

        public void setTargetPinTemplate(PinTemplate pinTemplate)
        {
            mPinTemplate = pinTemplate;
        }
        
    }
}

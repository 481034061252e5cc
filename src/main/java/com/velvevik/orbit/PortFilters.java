package com.velvevik.orbit;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;

import java.util.LinkedHashSet;

/**
 * The set of port filters for informational purposes.
 */
public class PortFilters
{
    /** The default filters. These filter objects are shared across the application. */
    protected static final DeviceTemplate.PortFilter[] DEFAULT_FILTERS = new DeviceTemplate.PortFilter[]
    {
        new AllFilter(),
        new MappedUpFilter(),
        new MappedUpExternalTypeFilter(),
        new ExternalTypeFilter()
    };
    
    
    /** Creates a new filter set containing the default filters. */
    public PortFilters()
    {
        // Insertion order is kept, so the defaults come first in array order and later filters
        // follow in the order added. Duplicates are detected by equals, which for these filters is
        // identity.
        mFilters = new LinkedHashSet<DeviceTemplate.PortFilter>();
        AUtil.addAll(mFilters, DEFAULT_FILTERS);
    }
    
    
    /** Registered port filters. */
    protected LinkedHashSet<DeviceTemplate.PortFilter> mFilters;

    
    /** Gets the filters. */
    public IterableIterator<DeviceTemplate.PortFilter> getFilters()
    {
        return new AIterableItr(mFilters);
    }
    
    
    /** Adds a new filter to the filter set.
    If the filter is already registered then it is not added. */
    public void addFilter(DeviceTemplate.PortFilter filter)
    {
        mFilters.add(filter);
    }
    
    
    /** Removes a filter from the set. */
    public void removeFilter(DeviceTemplate.PortFilter filter)
    {
        mFilters.remove(filter);
    }
    
    
    /** Filter that includes all pins. */
    public static class AllFilter implements DeviceTemplate.PortFilter
    {
        /**
         * Not final so that subclass constructors can replace the name and description, as
         * MappedUpExternalTypeFilter does.
         */
        protected String NAME =         "All";
        protected String DESCRIPTION =  "All pins";
        
        
        public String getName()
        {
            return NAME;
        }
        
        public String getDescription()
        {
            return DESCRIPTION;
        }
        
        
        public boolean include(DeviceTemplate refTemplate, DeviceTemplate.DescendantPin descendantPort)
        {
            return true;
        }
    }
    
    
    /** Filter that include descendant pins that are mapped to the port filter's template. */
    public static class MappedUpFilter implements DeviceTemplate.PortFilter
    {
        protected String NAME =         "External (mapped)";
        protected String DESCRIPTION =  "Pins on the Device and on descendant Nets that map to the reference Device";
        
        
        public String getName()
        {
            return NAME;
        }
        
        public String getDescription()
        {
            return DESCRIPTION;
        }
        
        
        public boolean include(DeviceTemplate refTemplate, DeviceTemplate.DescendantPin descendantPort)
        {
            // Assumes every descendant port wraps a PinTemplate; any other object causes a
            // ClassCastException.
            Net desNet = ((PinTemplate)descendantPort.getDbObject()).getNet();
            if (desNet.isUnused())
                return false;

            // Null means the net has no mapping up the path to refTemplate. A mapped net counts
            // only if it belongs to refTemplate itself, not to an intermediate device.
            Net topNet = NetMap.getNetAt(desNet, descendantPort.getPath(), refTemplate);
            if (topNet != null && topNet.getDeviceTemplate() == refTemplate)
                return true;
            
            return false;
        }
    }
    

    /** Filter that includes pins with an external type. */
    public static class ExternalTypeFilter implements DeviceTemplate.PortFilter
    {
        protected String NAME =         "External (type)";
        protected String DESCRIPTION =  "Pins of type BALLPAD, BONDFINGERPAD, BUMPPAD, IOPAD, or WIREBONDPAD";
        
        
        public String getName()
        {
            return NAME;
        }
        
        public String getDescription()
        {
            return DESCRIPTION;
        }
        
        
        public boolean include(DeviceTemplate refTemplate, DeviceTemplate.DescendantPin descendantPort)
        {
            // This type list must stay in step with DESCRIPTION and with the list in
            // MappedUpExternalTypeFilter.
            switch (((PinTemplate)descendantPort.getDbObject()).getType())
            {
            case BALLPAD:
            case BONDFINGERPAD:
            case BUMPPAD:
            case IOPAD:
            case WIREBONDPAD:
                return true;
            default:
                return false;
            }
        }
    }
    

    /** Filter that includes pins with an external type and that maps to the port filter's template. */
    public static class MappedUpExternalTypeFilter extends MappedUpFilter
    {
        public MappedUpExternalTypeFilter()
        {
            NAME =          "External (type and mapped)";
            DESCRIPTION =   "Pins of type BALLPAD, BONDFINGERPAD, BUMPPAD, IOPAD, and WIREBONDPAD from the "
                          + "Device and on descendant Nets that map to Device";
        }
        
        @Override
        public boolean include(DeviceTemplate refTemplate, DeviceTemplate.DescendantPin descendantPort)
        {
            // Both conditions must hold. The mapping check runs first, so pins on unused nets are
            // rejected before their type is read.
            if (!super.include(refTemplate, descendantPort))
                return false;
            
            switch (((PinTemplate)descendantPort.getDbObject()).getType())
            {
            case BALLPAD:
            case BONDFINGERPAD:
            case BUMPPAD:
            case IOPAD:
            case WIREBONDPAD:
                return true;
            default:
                return false;
            }
        }
    }
}

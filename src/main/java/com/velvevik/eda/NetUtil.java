package com.velvevik.eda;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;

/**
 * Namespace placeholder class for various methods that
 * involve design nets.  The dependents of this library will
 * parent a device path at NetUtil.DESIGN_PLACEHOLDER as a place
 * holder in a net's path when one end of the net is a design port.
 */
public class NetUtil {

    /**
     * Holds only static members. DESIGN_PLACEHOLDER is one shared Device with a null template.
     */
    private NetUtil() { // prevent instantiation
    }

    /** place holder device for ports on the design */
    public static final Device DESIGN_PLACEHOLDER = new Device("<Design>", (DeviceTemplate) null, null);

	
	

}

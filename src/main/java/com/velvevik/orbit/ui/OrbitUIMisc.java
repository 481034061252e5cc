/*
 * Shared layout sizes and the list of device template types that Orbit UIs group together, all
 * held as static constants of a class that cannot be instantiated.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.std.DeviceTemplate;

/** Misc constants and types that Orbit UIs need. */
public class OrbitUIMisc
{
    /**
     * Four width constants from the widest for descriptions down to the narrowest numeric one;
     * COLS_NUM_SM is half of COLS_NUM.
     */
    public static final int COLS_NAME = 20;

    public static final int COLS_DESC = 50;

    public static final int COLS_NUM = 10;

    public static final int COLS_NUM_SM = 5;

    public static final int INDENT_SIZE_PX = 12;

    /**
     * The private constructor keeps the class usable only through its static members.
     */
    private OrbitUIMisc ()
    {
    }

    // device template types that are grouped
    public final static DeviceTemplate.Type[] GroupDeviceTemplateTypes =
            new DeviceTemplate.Type[] {DeviceTemplate.Type.PAD,
                                       DeviceTemplate.Type.BONDFINGER,
                                       DeviceTemplate.Type.BUMP,
                                       DeviceTemplate.Type.BLOCK,
                                       DeviceTemplate.Type.COVER,
                                       DeviceTemplate.Type.RING,
                                       DeviceTemplate.Type.HARDMACRO,
                                       DeviceTemplate.Type.SOFTMACRO,
                                       DeviceTemplate.Type.CORE,
                                       DeviceTemplate.Type.ENDCAP,
                                       };
}

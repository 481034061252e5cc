/*
 * Builds every icon the DB Explorer code uses as public static final fields, each loaded once when
 * the class is first initialized. Every field except ICON_UNKNOWN goes through the private getIcon
 * overloads, which prefix the file name with "db/" and pass it to OrbitIcons.getIcon; ICON_UNKNOWN
 * instead reuses the icon already held by AclResources. Because the loads sit in static
 * initializers, touching any member runs all of them in declaration order, and an exception from
 * any load would stop the class from initializing at all. Callers only read the fields, and
 * nothing here reassigns them.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.ui.AclResources;
import com.velvevik.orbit.ui.OrbitIcons;

import javax.swing.Icon;

/**
 * DB Explorer shared resources.
 */
public class DBEResources
{
    /**
     * Private and empty so the class is never instantiated; it exists only for its static fields.
     */
    private DBEResources()
    {
    }
    
    /**
     * Shortcut for the common case with no override name, e.g. getIcon("iconPad.gif") becomes
     * OrbitIcons.getIcon("db/iconPad.gif", null).
     */
    private static Icon
    getIcon(String iname)
    {
        return getIcon(iname, null);
    }
    
    /**
     * Single place where the resource folder is applied, so every loaded file resolves under the
     * "db/" prefix; overrideName is passed through unchanged and may be null.
     */
    private static Icon
    getIcon(String iname, String overrideName)
    {
        return OrbitIcons.getIcon("db/" + iname, overrideName);
    }
    
    /**
     * Each field keeps the Icon returned at class initialization, so every later read shares that
     * one object instead of loading the file again.
     */
    public static final Icon ICON_DBCLASS
        = getIcon("iconClass.gif");
    public static final Icon ICON_DBOBJ
        = getIcon("iconObj.gif");
    public static final Icon ICON_DBRELATION
        = getIcon("iconRelation.gif");
    public static final Icon ICON_DBRELATION_RTOL
        = getIcon("iconRelationRtoL.gif");
    public static final Icon ICON_DBRELATION_LTOR
        = getIcon("iconRelationLtoR.gif");
    public static final Icon ICON_DESIGN
        = getIcon("iconDesign.png");
    public static final Icon ICON_DEVICE
        = getIcon("iconDevice.png");
    public static final Icon ICON_DIE
        = getIcon("iconDie.gif");
    public static final Icon ICON_DOWNLOAD
        = getIcon("iconDownload.png");
    public static final Icon ICON_PACKAGE
        = getIcon("iconPackage.gif");
    public static final Icon ICON_BOARD
        = getIcon("iconBoard.gif");
    public static final Icon ICON_CORE
        = getIcon("iconCore.gif");
    public static final Icon ICON_CORNER
        = getIcon("iconCorner.png");
    public static final Icon ICON_COVER
        = getIcon("iconCover.png");
    public static final Icon ICON_MACRO
        = getIcon("iconCore.gif");
    public static final Icon ICON_PAD
        = getIcon("iconPad.gif");
    public static final Icon ICON_SYN
        = getIcon("iconSyn.gif");
    public static final Icon ICON_DIP
        = getIcon("iconDip.gif");
    public static final Icon ICON_BALL
        = getIcon("iconBall.png");
    public static final Icon ICON_BALL_PIN
        = getIcon("iconBallPin.png");
    public static final Icon ICON_BUMP
        = getIcon("iconBump.png");
    public static final Icon ICON_BUMP_BOTH
        = getIcon("iconBumpBoth.png");
    public static final Icon ICON_BUMP_DOWN
        = getIcon("iconBumpDown.png");
    public static final Icon ICON_BUMP_UP
        = getIcon("iconBumpUp.png");
    public static final Icon ICON_BUMP_PIN
        = getIcon("iconBumpPin.png");
    public static final Icon ICON_BUNDLE
        = getIcon("iconBundle.png");
    public static final Icon ICON_BUNDLES
        = getIcon("iconBundles.png");
    public static final Icon ICON_BONDFINGER
        = getIcon("iconFinger.png");
    public static final Icon ICON_BONDFINGERS
        = getIcon("iconFingers.png");
    public static final Icon ICON_BONDFINGERS4
        = getIcon("iconFingers4.png");
    public static final Icon ICON_RING
        = getIcon("iconRing.png");
    public static final Icon ICON_TSV
        = getIcon("iconTSV.png");
    public static final Icon ICON_INTERPOSER
        = getIcon("iconInterposer.png");
    public static final Icon ICON_CONTACT_DEVICE
        = getIcon("iconContactDevice.gif");
    public static final Icon ICON_CONTACT_ATTRIBUTE
        = getIcon("iconContactAttribute.gif");
    public static final Icon ICON_NET
        = getIcon("iconNet.png");
    public static final Icon ICON_NETS
        = getIcon("iconNets.png");
    public static final Icon ICON_TERMS
        = getIcon("iconTerms.png");
    public static final Icon ICON_DESIGNNETS
        = getIcon("iconDesignNets.png");
    public static final Icon ICON_TEMPLATE
        = getIcon("iconTemplate.png");
    public static final Icon ICON_TEMPLATES
        = getIcon("iconTemplates.png");
    public static final Icon ICON_DESIGNDEVICES
        = getIcon("iconDesignDevices.png");
    public static final Icon ICON_PIN
        = getIcon("iconPin.gif");
    public static final Icon ICON_PINS
        = getIcon("iconPins.png");
    /**
     * Not loaded from the "db/" folder: the field copies the reference built by AclResources, so
     * both classes hand out the very same Icon object, and AclResources is initialized first if it
     * was not already.
     */
    public static final Icon ICON_UNKNOWN
        = AclResources.ICON_UNKNOWN;
    public static final Icon ICON_FOLDER
        = getIcon("iconFolder.png");
    public static final Icon ICON_REPORT_EMPTY
        = getIcon("iconReportEmpty.png");
    public static final Icon ICON_REPORT_WRITTEN
        = getIcon("iconReportWritten.png");
    public static final Icon ICON_SCALE_DOWN
        = getIcon("iconScaleDown.png");
    public static final Icon ICON_SCALE_UP
        = getIcon("iconScaleUp.png");
    public static final Icon ICON_DEVICE_UP
        = getIcon("iconDeviceUp.png");
    public static final Icon ICON_DEVICE_DN
        = getIcon("iconDeviceDn.png");
    public static final Icon ICON_ARROW_UP
        = getIcon("iconArrowUp.png");
    public static final Icon ICON_ARROW_DN
        = getIcon("iconArrowDn.png");
    public static final Icon ICON_ARROW_RT
        = getIcon("iconArrowRt.png");
    public static final Icon ICON_ARROW_LT
        = getIcon("iconArrowLt.png");
    public static final Icon ICON_INVALID
        = getIcon("iconInvalid.png");
    public static final Icon ICON_STOP
        = getIcon("iconStop.png");
    public static final Icon ICON_COG_EDIT
        = getIcon("cog_edit.png");
    public static final Icon ICON_VIAS
        = getIcon("iconVias4.png");
    public static final Icon ICON_VIA_IN_PAD
        = getIcon("iconViaInPad.png");
    /**
     * The eight ICON_VIA_ fields that follow pair compass directions with file names of the same
     * suffix, going clockwise from N to NW.
     */
    public static final Icon ICON_VIA_N
        = getIcon("iconViaN.png");
    public static final Icon ICON_VIA_NE
        = getIcon("iconViaNE.png");
    public static final Icon ICON_VIA_E
        = getIcon("iconViaE.png");
    public static final Icon ICON_VIA_SE
        = getIcon("iconViaSE.png");
    public static final Icon ICON_VIA_S
        = getIcon("iconViaS.png");
    public static final Icon ICON_VIA_SW
        = getIcon("iconViaSW.png");
    public static final Icon ICON_VIA_W
        = getIcon("iconViaW.png");
    public static final Icon ICON_VIA_NW
        = getIcon("iconViaNW.png");
    public static final Icon ICON_INWARD
        = getIcon("iconInward.png");
    public static final Icon ICON_OUTWARD
        = getIcon("iconOutward.png");
    public static final Icon ICON_INWARD_OUTWARD
        = getIcon("iconInwardOutward.png");
    /**
     * Both block icons name the same base file as ICON_TEMPLATE and differ only in the override
     * name passed on; what that name selects is decided inside OrbitIcons.getIcon.
     */
    public static final Icon ICON_HARDBLOCK
        = getIcon("iconTemplate.png", "CDNS.hardBlockIcon");
    public static final Icon ICON_SOFTBLOCK
        = getIcon("iconTemplate.png", "CDNS.softBlockIcon");
}

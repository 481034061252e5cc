/*
 * Writes the design's die and package data from the current database as an AIF text file, with
 * sections in a fixed order: [DATABASE], die or MCM die sections, [BGA], [PADS], [NETLIST] and an
 * optional [WIRE]. The static exportAIF picks package or die mode from the substrate type,
 * configures an instance and calls write. Unless WYSIWYG is set, write temporarily undoes the
 * reference device's rotation and mirror and restores them in a finally block. Every exported
 * coordinate is offset from the reference center and converted to user units. For the netlist,
 * package balls are first grouped by net and bond fingers are pooled; each die pad then claims a
 * finger and a ball, removing them from those pools, so whatever remains is written as unused.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ABoolean;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds the export settings plus the state filled during write: the pad templates already emitted,
 * and the balls and bond fingers no die pad has claimed yet.
 */
public class AIFExport {
protected Db           mDb;
protected Design       mDesign;
protected Unit         mUnit;
/**
 * A null value means a die-only export; it turns off the [BGA] section, package padstacks, ball
 * and bond-finger matching, and the unused listing.
 */
protected DevicePath   mPackagePath;
/**
 * Returns false only when there is no current database; otherwise it returns true whatever write
 * reports. Setting the system property built on the next line switches the whole call to AIFOut.
 */
public static boolean exportAIF(String filePath, String devicePathString, boolean isWYSIWYG, boolean sortDiePads)
{
	String	useOldExportPropKey = String.format("%s.UseOldAIFExport", OrbitIO.class.getName());
	String	useOldExportPropVal = System.getProperty(useOldExportPropKey);
    if (ABoolean.fromString(useOldExportPropVal))
    {
        ALog.logInfo("Using old AIF export ('%s' system property is set).", useOldExportPropKey);
        return AIFOut.exportAIF(filePath, devicePathString, isWYSIWYG, sortDiePads);
    }
    
    Db db = OrbitIO.getCurDb();
    if ( db == null )
    {
        ALog.logError("Cannot export '%s', there is no current database.", filePath);
        return false;
    }
    DevicePath path = DevicePath.fromString(db, devicePathString);
    AIFExport   w = new AIFExport();
    w.setFilename(filePath);
    
    // The type is read from the substrate on the path. A package or interposer path exports the
    // whole package with all its dies, and a die path exports that die alone. Any other type sets
    // neither, so write logs "No output device" and writes nothing.
    DevicePath pathToSubstrate = path.pathToSubstrate();
    DeviceTemplate.Type type = pathToSubstrate.getDeviceTemplate( ).getType( );
    if ( type == DeviceTemplate.Type.PACKAGE || type == DeviceTemplate.Type.INTERPOSER )
    {
        w.setPackage(devicePathString);
    }
    else if ( type == DeviceTemplate.Type.DIE )
    {
        w.addDie(devicePathString);
    }
    w.setWYSIWYG(isWYSIWYG);
    // False maps to NONE, which leaves die pads in the per-device pin-name order built in
    // emitNetList.
    w.setSortDiePads((sortDiePads) ? Sort.DIEPADS_CCW : Sort.NONE);
    w.write( );
    
    return true;
}
/**
 * Pairs a user-facing label with an optional die-pad comparator; NONE carries null, and
 * emitNetList treats null as no extra sorting.
 */
public static enum Sort
{
    NONE("None", null)
    ,
    DIEPADS_CCW("Die Pads (CCW)",   AIFExport.Comparator_DiePinCCW)
    ;
    protected String                    mUserName;
    protected Comparator<AifDiePad>     mDiePadComparator;
    Sort(String userName, Comparator<AifDiePad> diePadComparator)
    {
        mUserName = userName;
        mDiePadComparator = diePadComparator;
    }
    public String       getUserName()               { return mUserName; }
    public Comparator<AifDiePad> getDiePadComparator()  { return mDiePadComparator; }
}

/**
 * One die port in the netlist. Its bond finger and ball are found lazily on first access and then
 * cached, because matching removes entries from the shared pools of the outer instance.
 */
protected class AifDiePad
{
    protected HierPort  mDiePin;

    /**
     * Set before any lookup, so a pad that finds no match is not searched again and cannot claim
     * something on a later call.
     */
    protected boolean   mConnInit = false;
    protected HierPort  mBondFinger;
    protected HierPort  mBall;
    
    protected ALine     mDiePinFromCenter = null;

    public AifDiePad(HierPort diePin)
    {
        assert(diePin != null);
        mDiePin = diePin;
    }
    
    public HierPort     getDiePin()         { return mDiePin; }

    public HierPort getBondFinger()
    {
        populateConnectionsIfNeeded( );
        return mBondFinger;
    }

    public HierPort getBall()
    {
        populateConnectionsIfNeeded( );
        return mBall;
    }

    public APoint2D     getDiePinLoc()      { return mDiePin.getSubstrateLoc(); }
    public Net          getTopNet()         { return NetMap.getTopmostNet(mDiePin.getNet( ), mDiePin.getPath( )); }
    public String       getNetName()
    {
    	return mDiePin.getTopMostNet().getName();
    }
    
    /**
     * Any rotation relative to the substrate other than 0 or 180 adds "_rot". This points at the
     * variant lines written by emitPadTemplates, where rectangles have width and height swapped.
     * Example: pad template "P1" on a die rotated 90 gives "P1_rot". A missing pad template gives
     * "-" with no suffix.
     */
    public String   getDiePTName()
    {
        float   rotation    = Device.getRotRelativeToSubstrate(mDiePin.getPath( ));
        PadTemplate   padT  = mDiePin.getPadTemplate( );
        String  suffix      = (rotation == 0 || rotation == 180) ? "" : AIFExport.rotPadStackSuffix;
        return (padT == null) ? "-" : padT.getName()+suffix;
    }

    /**
     * World location minus the reference center, converted to user units; the Y getter and the
     * ball and bond-finger getters follow the same path.
     */
    public String getDiePinX( )
    {
        return toUser(exportXForm(mDiePin.getWorldLoc( )).getX( ));
    }

    public String getDiePinY( )
    {
        return toUser(exportXForm(mDiePin.getWorldLoc( )).getY( ));
    }

    /**
     * Each ball and bond-finger getter returns "-" when nothing was matched, which keeps the
     * tab-separated columns aligned.
     */
    public String getBallName( )
    {
        populateConnectionsIfNeeded( );
        if ( mBall == null )
            return "-";

        return mBall.getPinTemplate( ).getName( );
    }

    public String getBallPTName( )
    {
        populateConnectionsIfNeeded( );
        if ( mBall == null )
            return "-";

        PadTemplate padT = mBall.getPadTemplate( );
        return (padT == null) ? "-" : padT.getName( );
    }

    public String getBallX( )
    {
        populateConnectionsIfNeeded( );
        if ( mBall == null )
            return "-";

        APoint2D pt = mBall.getWorldLoc( );
        return toUser(exportXForm(pt).getX( ));
    }

    public String getBallY( )
    {
        populateConnectionsIfNeeded( );
        if ( mBall == null )
            return "-";
        
        APoint2D pt = mBall.getWorldLoc( );
        return toUser(exportXForm(pt).getY( ));
    }

    public String getBFName( )
    {
        populateConnectionsIfNeeded( );
        if ( mBondFinger == null )
            return "-";

        return mBondFinger.getPath( ).getLast( ).getName( );
    }

    public String getBFPTName( )
    {
        populateConnectionsIfNeeded( );
        if ( mBondFinger == null )
            return "-";

        PadTemplate padT = mBondFinger.getPadTemplate( );
        return (padT == null) ? "-" : padT.getName( );
    }

    public String getBFX( )
    {
        populateConnectionsIfNeeded( );
        if ( mBondFinger == null )
            return "-";

        APoint2D pt = mBondFinger.getWorldLoc( );
        return toUser(exportXForm(pt).getX( ));
    }

    public String getBFY( )
    {
        populateConnectionsIfNeeded( );
        if ( mBondFinger == null )
            return "-";

        APoint2D pt = mBondFinger.getWorldLoc( );
        return toUser(exportXForm(pt).getY( ));
    }

    /**
     * Reports 360 minus the bond finger path rotation, normalised; for example, a path rotation of
     * 90 is written as 270.
     */
    public String getBFRot( )
    {
        populateConnectionsIfNeeded( );
        if ( mBondFinger == null )
            return "-";

        return "" + ATransformUtil.normRot(360 - mBondFinger.getPath( ).getRot( ));
    }
    
    /**
     * Builds a line from the bounds center of the last device on the die path (trimmed at the
     * pin's substrate) to the pin's substrate location. It is cached because the CCW comparator
     * asks for it on every comparison.
     */
    public ALine    getDiePinFromCenter( )
    {
        if (mDiePinFromCenter == null)
        {
            
            DevicePath die = mDiePin.getPath( );
            Substrate substrateA = die.getSubstrate( );
            die = die.pathToParent(substrateA);
            APoint2D dieCenterA = die.getLast( ).getBounds( ).center( );
            mDiePinFromCenter = new ALine(dieCenterA, getDiePinLoc( ));
        }
        return mDiePinFromCenter;
    }

    /**
     * Does nothing without a package. The bond finger comes from BondFingerUtil for this die pin
     * and is removed from mBondFingers. For the ball, the pin's net is mapped to the package
     * template level; a ball is taken only when that net is used and has one or two balls left. It
     * takes the first remaining ball in insertion order and removes it. Example: on a net with two
     * balls, the first pad written takes ball 1, the second takes ball 2, and a third gets "-". A
     * net with three or more balls never gives any ball to a pad.
     */
    protected void populateConnectionsIfNeeded( )
    {
        if ( this.mConnInit )
            return;

        this.mConnInit = true;

        if ( AIFExport.this.mPackagePath != null )
        {
            // try to connect bond finger
            PinTemplate bf = BondFingerUtil.getConnectedBF(AIFExport.this.mDesign, this.mDiePin.getPin( ));
            if ( bf != null )
            {
                this.mBondFinger = new HierPort(AIFExport.this.mPackagePath, bf.getFirstPortTemplate( ));
                AIFExport.this.mBondFingers.remove(this.mBondFinger);
            }

            // try to connect solder ball
            Net netOnPkg = NetMap.getNetAt(this.mDiePin.getNet( ), this.mDiePin.getPath( ), AIFExport.this.mPackagePath.getDeviceTemplate( ));
            if ( netOnPkg != null && !netOnPkg.isUnused())
            {
                LinkedHashSet<HierPort> balls = AIFExport.this.mNetBalls.get(netOnPkg);
                if ( balls != null && balls.size( ) > 0 && balls.size( ) < 3 )
                {
                    this.mBall = balls.iterator( ).next( );
                    balls.remove(this.mBall);
                }
            }
        }
    }
}

/**
 * Dies to export, in output order. When there is no package, the first entry is the reference
 * device.
 */
protected ArrayList<DevicePath>              mDiePaths         = new ArrayList<DevicePath>( );
protected File                               mFile;
protected FileWriter                         mFileWriter;
/**
 * Shared by die and package padstack emission, so a pad template used in both places is written
 * only once, by whichever runs first.
 */
ArrayList<PadTemplate>                       mPadTemplateList  = new ArrayList<PadTemplate>( );
final static String rotPadStackSuffix                          = "_rot";

/**
 * Passed to getSortedLayerShapes to keep only preferred-attachment shapes when a pad template has
 * any.
 */
protected boolean                            mPrefer           = true;
/**
 * A value of -1 means no bond finger has been seen. The first bond finger found in
 * createBallAndBFList sets it, and only then is a [WIRE] section written.
 */
protected long                               mWireDiameter     = -1;
protected String                             mFileName;
protected boolean                            mIsWYSIWYG        = false;
protected Sort                               mSort             = Sort.DIEPADS_CCW;
/**
 * Reference device state: mRefR is the rotation that write adds to undo the path rotation, mRefM
 * is the mirror to clear, and mRefCenter is the origin for all exported coordinates.
 */
protected DevicePath                         mRefDevicePath    = null;
protected Device                             mRefDevice        = null;
protected APoint2D                           mRefCenter        = new APoint2D( );
protected float                              mRefR             = 0;
protected boolean                            mRefM             = false;

/**
 * Package-level net mapped to the balls not yet claimed by a die pad. Balls with no mapped net are
 * filed under the template's unused net. Insertion order is kept, so claims follow a fixed order.
 */
protected HashMap<Net,LinkedHashSet<HierPort>>   mNetBalls = new HashMap<Net,LinkedHashSet<HierPort>>( );
/**
 * Bond fingers not yet claimed by a die pad; whatever remains after the netlist is written as
 * unused.
 */
protected LinkedHashSet<HierPort>                mBondFingers = new LinkedHashSet<HierPort>( );

/**
 * Reads the current database. If there is no design, Unit.IDENTITY is used for unit conversion.
 */
public AIFExport()
{
	mPackagePath	= null;
	mFile			= null;
	
	mDb				= OrbitIO.getCurDb();
	mDesign			= Design.getDesign(mDb);
	mUnit			= (mDesign == null) ? Unit.IDENTITY : mDesign.getUnit();
}
public void setFilename(String val)
{
    mFileName = val;
}
/**
 * Collects descendant die substrates whose parent is not a die, so dies nested inside a die are
 * not listed on their own. The list is sorted for a fixed order. An invalid path logs an error and
 * leaves mPackagePath null.
 */
public void setPackage(String devicePath)
{
    mPackagePath = DevicePath.fromString(OrbitIO.getCurDb(), devicePath);
    if ( mPackagePath == null )
    {
        ALog.logError("The device path '%s' specified for the package is invalid.", devicePath);
        return;
    }
    ALog.logInfo("Package " + mPackagePath.toString( ) + " will be exported");
    for ( DevicePath path : mPackagePath.getDescendants( ) )
    {
        if (path.getLast( ).getIsSubstrate( ) && path.getDeviceTemplate( ).getType( ) == DeviceTemplate.Type.DIE && 
            path.getParent( ).getDeviceTemplate( ).getType( ) != DeviceTemplate.Type.DIE)
        {
            mDiePaths.add(path);
        }
    }
    Collections.sort(mDiePaths);
    for ( DevicePath path : mDiePaths )
    {
        ALog.logInfo("Die " + path.toString( ) + " will be exported");
    }
    // The package becomes the reference, so die centers and all netlist coordinates are relative
    // to the package's bounds center.
    setReferenceDevice(mPackagePath);
}
/**
 * Appends a die. The reference is always reset to the first die, so later calls do not move the
 * origin.
 */
public void addDie(String devicePath)
{
    DevicePath path = DevicePath.fromString(mDb, devicePath);
    if ( path == null )
    {
        ALog.logError("The device path '%s' specified for the die is invalid.", devicePath);
        return;
    }
    mDiePaths.add(path);
    ALog.logInfo("Die "+ path.toString( ) + " will be exported");
    // just in case there is no package, set die as reference device
    setReferenceDevice(mDiePaths.get(0));
}
/**
 * Stores the rotation needed to undo the path rotation; for example, a path rotation of 90 stores
 * 270.
 */
protected void setReferenceDevice(DevicePath path)
{
    mRefDevicePath = path;
    if ( mRefDevicePath != null )
    {
        mRefDevice = mRefDevicePath.getLast( );
        mRefR = ATransformUtil.normRot(360 - mRefDevicePath.getRot( ));
        mRefM = mRefDevicePath.getMirror( );
    }
}
public void setWYSIWYG(boolean   isWYSIWYG)
{
    mIsWYSIWYG = isWYSIWYG;
}
public void setSortDiePads(Sort sort)
{
    mSort = sort;
}
/**
 * Checks the file name and that there is something to export, then opens the file before touching
 * any transform, so a failed open changes nothing. Unless WYSIWYG is set, it changes the reference
 * device itself and reverts it in finally, so the database is restored even when writing fails.
 */
public boolean write()
{
    if (mFileName == null)
    {
        ALog.logError("An output file must be specified.");
        return false;
    }
    
    if (mPackagePath == null && mDiePaths.size() == 0)
    {
        ALog.logError("No output device was specified.");
        return false;
    }

    try
    {
        mFile       = new File(mFileName);
        mFileWriter = new FileWriter(mFile);
    }
    catch (IOException e)
    {
        ALog.logError(e, "Unable to open '%s' for writing.", mFileName);
        return false;
    }
    if ( ! mIsWYSIWYG )
    {
        // Rotate then mirror (reverse order to undo)
        if ( mRefR != 0 )
        {
            float  newR = ATransformUtil.normRot(mRefDevice.getRotate( ) + mRefR);
            mRefDevice.setRotate(newR);
        }
        if ( mRefM )
        {
            mRefDevice.setMirror(false);
        }
    }
    // Computed after the transform is undone, so the origin matches the orientation actually being
    // exported.
    mRefCenter = mRefDevicePath.getBB().center();
    ALog.logInfo("Writing AIF data to '%s'", mFileName);
    try
    {
        // emitWireWidth must come after emitNetList, because mWireDiameter is only filled by
        // createBallAndBFList, which emitNetList calls.
        emitDataBase( );
        emitDie( );
        emitPackage( );
        emitPads( );
        emitNetList( );
        emitWireWidth( );
        mFileWriter.flush( );
        mFileWriter.close( );
        ALog.logInfo("AIF output complete.", mFileName);
    }
    catch (IOException e)
    {
        ALog.logError(e, "Error writing AIF data to '%s'.", mFileName);
        return false;
    }
    finally
    {
        if ( ! mIsWYSIWYG )
        {
            // Unrotate then mirror (reverse order of transforms)
            if ( mRefR != 0 )
            {
                // Subtracts the same amount that was added above and restores the mirror,
                // reversing the earlier order.
                mRefDevice.setRotate(ATransformUtil.normRot(mRefDevice.getRotate( ) - mRefR));
            }
            if ( mRefM )
            {
                mRefDevice.setMirror(true);
            }
        }
    }
    return true;
}

protected void emitWireWidth() throws IOException
{
    if ( mWireDiameter != -1 )
    {
        print("\n[WIRE]\n" + "DIAMETER=" + toUser(mWireDiameter) + "\n");
    }
}

/**
 * Writes the header. For more than one die, [MCM_DIE] lists each die template, sorted, followed by
 * its sorted device names, for example "DT1=U1, U2". Devices are grouped per template through the
 * map.
 */
protected boolean emitDataBase() throws IOException
{
    print("[DATABASE]" + "\n");
    print("TYPE=AIF" + "\n");
    print("VERSION=2.0" + "\n");
    print("UNITS=UM" + "\n");
    if ( mDiePaths.size( ) > 1 )
    {
        print("MCM=TRUE" + "\n");
        print("\n[MCM_DIE]\n");
        HashMap<DeviceTemplate, ArrayList<Device>> dt2d = new HashMap<DeviceTemplate, ArrayList<Device>>( );
        for(DevicePath dp : mDiePaths) {
            Device d = dp.getLast( );
            DeviceTemplate dt = d.getTemplate( );
            ArrayList<Device> devices;
            Set<DeviceTemplate> dts = dt2d.keySet( );
            if(dts.contains(dt)) {
                devices = dt2d.get(dt);
            } else {
                devices = new ArrayList<Device> ( ); 
                dt2d.put(dt, devices);
            }
            devices.add(d);
        }
        Set<DeviceTemplate> dts = dt2d.keySet( );
        if(dts.isEmpty( )) return true;
        ArrayList<DeviceTemplate> sortedDts = new ArrayList<DeviceTemplate> ( );
        for(DeviceTemplate dt : dts) {
            sortedDts.add(dt);
        }
        Collections.sort(sortedDts);
        for(DeviceTemplate t : sortedDts) {
            ArrayList<Device> devices = dt2d.get(t);
            if(devices.isEmpty( )) continue;
            print(String.format("%s=", t.getName( )));
            Collections.sort(devices);
            Device first = devices.get(0);
            for(Device d : devices) {
                // Comparing by identity with the first device decides which name has no leading
                // comma separator.
                print(String.format((d==first)?"%s":", %s", d.getName( )));
            }
            print(String.format("\n"));
        }
    }
    return true;
}

/**
 * With one die it writes a [DIE] header and NAME; with several dies it writes one
 * [MCM_<template>_<device>] section per die and no NAME line.
 */
protected void emitDie() throws IOException
{
    boolean multiDie = mDiePaths.size() > 1;
    if ( ! multiDie )
        print("\n[DIE]\n");

    for (DevicePath dp : mDiePaths)
    {
        Device d = dp.getLast( );
        if (multiDie)
        {
            DeviceTemplate dt = d.getTemplate();
            print(String.format("\n[MCM_%s_%s]\n", dt.getName(), d.getName()));
        }
        else
        {
            print("NAME=" + d.getName() + "\n");
        }
        ARect bb = dp.getBB( );
        APoint2D center;
        // In a die-only export the first die is the reference, so its center is 0 0. Any other die
        // is offset from the reference center; for example, a bounds center of (1500,800) against
        // a reference center of (1000,1000) gives 500 -200 before unit conversion.
        if ( mPackagePath == null && dp == mDiePaths.get(0))
        {
            center = new APoint2D();
        }
        else
        {
            center = bb.center().sub(mRefCenter);
        }
        print("WIDTH=" + toUser(bb.width( )) + "\n");
        print("HEIGHT=" + toUser(bb.height( )) + "\n");
        print("CENTER=" + toUser(center.getX()) + " " + toUser(center.getY()) + "\n");
    }
}

/**
 * Covers package substrates among the package's descendants and their ball-pad, bond-finger-pad
 * and contact pins, skipping pad templates already written. Ball pads become CIRCLE with the width
 * of their world bounds. The others become OBLONG from the bounds of their last layer shape, and
 * no line is written when there are no shapes. Lines are sorted before printing.
 */
protected void emitPadStackForPackage() throws IOException
{
    if ( this.mPackagePath == null )
        return;

    int numGenerated = 0;
    ArrayList<String> lines = new ArrayList<String>();
    for ( DevicePath childPath : this.mPackagePath.getDescendants( ) )
    {
        Device p = childPath.getLast( );

        if ( p.getSubstrate( ) == null || !p.getIsSubstrate( ) || p.getType( ) != DeviceTemplate.Type.PACKAGE )
            continue;
                
        for ( PinInstance port : p.getPins( ) )
        {
            PinTemplate dtp = port.getPinTemplate( );
            if ( dtp.getType( ) != PinTemplate.Type.BALLPAD && 
                    dtp.getType( ) != PinTemplate.Type.BONDFINGERPAD && 
                    dtp.getType( ) != PinTemplate.Type.CONTACT)
            {
                continue;
            }
            PadTemplate pt = port.getPinTemplate( ).getPadTemplate( );
            if ( mPadTemplateList.contains(pt) )
            {
                continue;
            }
            numGenerated += 1;
            mPadTemplateList.add(pt);
            
            String ptName = pt.getName( );
            if (dtp.getType()==PinTemplate.Type.BALLPAD) {
            	ARect r = port.getWorldBounds(childPath);
                lines.add(ptName + "=CIRCLE " +  toUser(r.width())+"\n");
            } else
            {
                ARect r = null;

                // keep only the bounds of the last layer shape
                for(LayerShape ls: pt.getLayerShapes()) {
                    r = ls.getBounds();
                }
                
                if (r != null) {
                    lines.add(ptName + "=OBLONG " +  toUser(r.width( ))+" "+toUser(r.height( ))+"\n");
                }
            }
        }
    }
    Collections.sort(lines);
    for (String line : lines )
    {
        print(line);
    }
    
    String pWord;
    if(numGenerated==1) {
        pWord = " padstack";
    }
    else {
        pWord = " padstacks";
    }
    ALog.logInfo(" "+numGenerated+pWord+" generated for the package");
    if ( numGenerated ==0 )
        ALog.logInfo("Perhaps there where no Pads of Type Ball Pad?");
}

/**
 * Walks the placed descendants of each die and passes every wire-bond pin to emitPadTemplates. It
 * counts the calls that added a new pad template, and the logged figure is twice that count.
 */
protected void emitPadStackforDie() throws IOException
{
    int numGenerated = 0;
    ArrayList<String> lines = new ArrayList<String>();
    for (DevicePath dp: mDiePaths) {
        for ( DevicePath childPath : dp.getDescendants( ) )
        {
            Device child = childPath.getLast( );
            if ( !child.getIsPlaced( ) )
                continue;

            List<PinInstance> dps = child.getWireBondPins();
            for (PinInstance wbPort : dps )
            {
                if (wbPort == null) continue;
                if (emitPadTemplates(dp, wbPort, lines)) {
                    numGenerated += 1;
                }
            }
        }
    }
    Collections.sort(lines);
    for (String line : lines )
    {
        print(line);
    }
    numGenerated*=2;

    String pWord;
    if ( numGenerated == 1 )
        pWord = " padstack";
    else
        pWord = " padstacks";

    ALog.logInfo(" "+numGenerated+pWord+" generated for the die");
    if ( numGenerated ==0 )
    {
        ALog.logInfo("Perhaps there where no Pads of Wire Bond Pad?");
    }
}

/**
 * Returns false for a null or already-listed template, and marks the template as listed before
 * writing anything. Only shapes on the layer of the last sorted shape are written, each
 * transformed to world coordinates by the port's transform. The name suffix comes from the shape's
 * index in the sorted list: index 0 keeps the plain name, and index 2 writes "P_2". Every shape
 * also gets a "_rot" line; for rectangles it swaps width and height, while circles and polygons
 * repeat the same geometry.
 */
private boolean emitPadTemplates(DevicePath path, PinInstance wbPort, ArrayList<String> lines) {

    PinTemplate dtp = wbPort.getPinTemplate( );
    PadTemplate pt = dtp.getPadTemplate( );
    
    if ( pt == null || mPadTemplateList.contains(pt) )
    {
        return false;
    }

    mPadTemplateList.add(pt);
    
    String ptName = pt.getName( );
    
    LinkedList<LayerShape> layerShapes = getSortedLayerShapes(pt, mPrefer);
    LayerShape last = layerShapes.getLast( );
    Layer topLayer = last.getLayer( );
    int lsIdx = -1;
    for (LayerShape ls : layerShapes)
    {
        lsIdx += 1;
        Layer layer = ls.getLayer( );

        // we just want padstack for port with top most layer.
        if (layer == topLayer)
        {
            AffineTransform  xform = wbPort.getWorldTransform(path);
            AGeom s = ls.getGeom( ).transform(xform);
            if ( s == null )
                continue;
            String outPtName = (lsIdx == 0) ? ptName : ptName + "_" + Integer.toString(lsIdx);
            if ( s instanceof ACircle )
            {
                ACircle c = (ACircle)s;
                lines.add(outPtName + "=CIRCLE " + toUser(c.getD( ))+"\n");
                lines.add(outPtName + "_rot=CIRCLE " +  toUser(c.getD( ))+"\n");
            }
            else if ( s instanceof APolygon ) {
                APolygon poly = (APolygon)s;
                // The polygon record starts with the fixed values 1 and 0 and the point count,
                // followed by each point's X and Y in user units.
                StringBuilder sb = new StringBuilder(String.format("%d %d %d", 1, 0, poly.getPointCount()));
                for(APoint2D p : poly.getPoints()) {
                    sb.append(" "+toUser(p.getX())+" "+toUser(p.getY()));
                }
                lines.add(outPtName + "=POLYGON " + sb.toString() + "\n");
                lines.add(outPtName + "_rot=POLYGON " + sb.toString() + "\n");
            } else {
                ARect r = s.getBounds();
                lines.add(outPtName + "=RECT " + toUser(r.width( ))+" "+toUser(r.height( ))+"\n");
                lines.add(outPtName + "_rot=RECT " +  toUser(r.height( ))+" "+toUser(r.width( ))+"\n");
            }
        }
    }
    return true;
}

/**
 * Die padstacks run first, so a template shared with the package is written in die form. Each
 * group is sorted on its own, so the output is sorted die lines followed by sorted package lines.
 */
protected void emitPads() throws IOException
{
    print("\n[PADS]\n");
    emitPadStackforDie();
    emitPadStackForPackage();
}

/**
 * WYSIWYG uses the local bounding box; otherwise it uses the bounds of the untransformed shape.
 */
protected void emitPackage() throws IOException
{
    if ( mPackagePath == null )
        return;

    print("\n[BGA]\n");
    Device aPackage = mPackagePath.getLast( );
    print("NAME=" + aPackage.getName( ) + "\n");

    ARect r;
    if (mIsWYSIWYG)
    {
        r = aPackage.getLocalBB();
    }
    else
    {
        r = aPackage.getUntransformedShape().getBounds();
    }

    print("WIDTH=" + toUser(r.width( )) + "\n");
    print("HEIGHT=" + toUser(r.height( )) + "\n");
}

/**
 * Natural order compares the other port's name against this one's, which sorts pairs by port name
 * in descending order.
 */
class portPathPair implements Comparable<portPathPair> {
    PinInstance port;
    DevicePath path;
    
    portPathPair(PinInstance port, DevicePath path) {
        this.port = port;
        this.path = path;
    }
    
    public DevicePath getPath() {
        return this.path;
    }
    
    public PinInstance getPort() { 
        return this.port; 
    }

    @Override
    public int compareTo(portPathPair o) {
        return o.getPort().getName().compareTo(this.getPort().getName());
    }
}

/**
 * Fills the ball and bond-finger pools first, because AifDiePad matching takes entries from them.
 * For each die it collects the wire-bond, bump and contact pins of every placed descendant's
 * template and makes one AifDiePad per port template. It then applies the optional sort and
 * numbers the pads from 1, restarting for each die. Package leftovers follow under the same
 * header. A package with no dies gets a shorter header without the bond-finger columns.
 */
protected void emitNetList() throws IOException
{
    createBallAndBFList();
    boolean wroteHeader = false;
    if (mDiePaths.size() > 0) {
        print("\n[NETLIST]\n");
        print(";NETNAME \tDIE_PAD# \tDIE_PADSTACK_NAME \tDIE_PAD_X " +
                "\tDIE_PAD_Y \tBALL# \tBALL_PADSTACK_NAME \tBALL_X \tBALL_Y \tFIN# " +
                "\tTYPE \tFIN_X    \tFIN_Y    \tANGLE\n");
        wroteHeader = true;
    }
    
    for (DevicePath dp : mDiePaths)
    {
        LinkedList<AifDiePad> aifNets = new LinkedList<AifDiePad>( ); 
        for ( DevicePath childPath : dp.getDescendants( ) )
        {
            Device child = childPath.getLast( );
            if ( !child.getIsPlaced( ) )
                continue;
            // Wirebond, bump and contact pins of the device template
            List<PinTemplate> pins = new ArrayList<PinTemplate>();
            for ( PinTemplate pin : child.getTemplate( ).getPins( ) )
            {
                switch (pin.getType( ))
                {
                case WIREBONDPAD:
                case BUMPPAD:
                case CONTACT:
                    pins.add(pin);
                    break;
                default:
                    break;
                }
            }

            // Pins are sorted by name with AAlphaNumComp, so each device contributes its pads in a
            // fixed order before any angle sort.
            Collections.sort(pins, ( pinA, pinB ) -> AAlphaNumComp.get( ).compare(pinA.getName( ), pinB.getName( )));
            
            for ( PinTemplate pin : pins )
            {
                for(PortTemplate diePort: pin.getPortTemplates()) {
                    aifNets.add(new AifDiePad(new HierPort(childPath, diePort)));
                }
            }
        }
        ALog.logInfo("Writing %d NETLIST die pad entries.", aifNets.size());
        
        // Collections.sort is stable, so pads at equal angles keep their name order.
        if (mSort != null && mSort.getDiePadComparator( ) !=null)
            Collections.sort(aifNets, mSort.getDiePadComparator( ));
        
        int pinNum = 0;
        // Ball and bond-finger claims happen inside writeNetLine on the first getter call, so this
        // order decides which pad on a shared net gets which ball.
        for (AifDiePad aifNet : aifNets)
        {
            ++pinNum;
            writeNetLine(pinNum, aifNet);
        }
    }
    if(mPackagePath != null) {
        if(!wroteHeader) {
            print("\n[NETLIST]\n");
            print(";NETNAME \tDIE_PAD# \tDIE_PADSTACK_NAME \tDIE_PAD_X " +
                    "\tDIE_PAD_Y \tBALL# \tBALL_PADSTACK_NAME \tBALL_X \tBALL_Y\n");
            wroteHeader = true;
        }
        emitUnusedBallsandBFS(mPackagePath);
    }
}

/**
 * Writes the die columns and ball columns (with "-" placeholders), and appends the bond-finger
 * columns only when a finger was matched.
 */
protected void writeNetLine(int pinNum, AifDiePad aifNet) throws IOException
{
    print("%s\t%d\t%s\t%s\t%s", aifNet.getNetName(), pinNum, aifNet.getDiePTName(),
            aifNet.getDiePinX(), aifNet.getDiePinY());

    print("\t%s\t%s\t%s\t%s",
            aifNet.getBallName(), aifNet.getBallPTName( ), aifNet.getBallX( ), aifNet.getBallY( ));

    if ( aifNet.getBondFinger( ) != null )
    {
        print("\t%s\t%s\t%s\t%s\t%s",
                aifNet.getBFName( ), aifNet.getBFPTName( ),
                aifNet.getBFX( ), aifNet.getBFY( ),
                aifNet.getBFRot( ));
    }
    print("\n");
}

/**
 * Skips descendants whose substrate is a die, and contact devices. Ball and bump pads are grouped
 * by their net mapped to package level, and pins with no mapping go under the unused net.
 * Bond-finger pads are added to the pool, and the first one also sets the wire diameter from its
 * wire bond.
 */
protected void createBallAndBFList()
{
    if ( mPackagePath == null )
        return;
    
    // search for all balls and bond fingers on this device
    for (DevicePath childPath: mPackagePath.getDescendants())
    {

        Device d = childPath.getLast( );

        // skip descendants that are dies or contact devices
        DevicePath pathToSubstrate = childPath.pathToSubstrate( );
        DeviceTemplate dt = pathToSubstrate.getDeviceTemplate( );
        if ( dt.getType( ) == DeviceTemplate.Type.DIE || d.getTemplate( ).getType( ) == DeviceTemplate.Type.CONTACT_DEVICE)
            continue;
                
        for(PinInstance pin: d.getPins( ))
        {
            PinTemplate pinT = pin.getPinTemplate( );
            PinTemplate.Type pinType = pinT.getType( );
            if ( pinType == PinTemplate.Type.BALLPAD || pinType == PinTemplate.Type.BUMPPAD)
            {
                for(PortTemplate port: pinT.getPortTemplates())
                {
                    HierPort ball = new HierPort(childPath, port);
                    Net netOnPkg = NetMap.getNetAt(pinT.getNet( ), childPath, this.mPackagePath.getDeviceTemplate( ));
                    if ( netOnPkg == null )
                    {
                        // ball not connected to die - call it unused
                        netOnPkg = this.mPackagePath.getDeviceTemplate( ).getNetUnused( );
                    }
                    LinkedHashSet<HierPort> list = mNetBalls.get(netOnPkg);
                    if ( list == null )
                    {
                        list = new LinkedHashSet<HierPort>( );
                        mNetBalls.put(netOnPkg, list);
                    }
                    list.add(ball);
                }
            }
            else if ( pinType == PinTemplate.Type.BONDFINGERPAD )
            {
                for ( PortTemplate port : pinT.getPortTemplates( ) )
                {
                    HierPort bondFinger = new HierPort(childPath, port);
                    mBondFingers.add(bondFinger);
                }

                // get wire width
                if ( mWireDiameter == -1 )
                {
                    Wire w = BondFingerUtil.getWireBond(pinT);
                    mWireDiameter = w.getWidth( );
                }
            }
        }
    }
}

/**
 * Writes the balls still left in each net, with nets sorted and the balls in each net sorted, and
 * the die columns set to "-". This includes every ball of a net with three or more balls and every
 * ball under the unused net. Unclaimed bond fingers follow, with the die and ball columns set to
 * "-" and the same angle rule as getBFRot.
 */
protected void emitUnusedBallsandBFS(DevicePath packagePath) throws IOException
{
    // unused balls
    LinkedList<Net> nets = AUtil.linkedList(mNetBalls.keySet( ));
    Collections.sort(nets);
    for (Net n : nets)
    {
        LinkedHashSet<HierPort> balls = mNetBalls.get(n);
        if(balls == null || balls.size() == 0) continue;
        String netName = n.getName( );
	    LinkedList<HierPort> sortedBalls = AUtil.linkedList(balls);
        Collections.sort(sortedBalls);
        for(HierPort ball: sortedBalls) {
            String ballName = ball.getPinTemplate( ).getName( );
            PadTemplate pt = ball.getPadTemplate( );
            String ptName = (pt == null) ? "-" : pt.getName( );
            APoint2D wloc = ball.getWorldLoc(); 
            wloc = exportXForm(wloc);
            long x = wloc.getX();
            long y = wloc.getY();

            print(netName + "\t-\t-\t-\t-\t" + ballName + "\t" + ptName + "\t" + toUser(x) + "\t" + toUser(y) + "\n");
        }
    }

    // unused bond fingers
    LinkedList<HierPort> unusedBondFingers = AUtil.linkedList(mBondFingers);
    Collections.sort(unusedBondFingers);
    for (HierPort bf: unusedBondFingers) {
        String netName = bf.getTopMostNet( ).getName( );
        String bfName = bf.getPath( ).getLast( ).getName( );
        PadTemplate pt = bf.getPadTemplate( );
        String ptName = (pt == null) ? "-" : pt.getName( );
        APoint2D wloc = bf.getWorldLoc();
        wloc = exportXForm(wloc);
        long x = wloc.getX();
        long y = wloc.getY();
        float r = ATransformUtil.normRot(360 - bf.getPath( ).getRot( ));

        print(netName + "\t-\t-\t-\t-\t-\t-\t-\t-\t" + bfName + "\t" + ptName + "\t" + toUser(x) + "\t" + toUser(y) + "\t" + r + "\n");
    }
}

/**
 * Converts a world value to user units with the design unit, as a plain string.
 */
protected String toUser(long world)
{
    return "" + mUnit.toUser(world);
}
/**
 * Every line goes through String.format, so each string passed in is treated as a format pattern.
 */
protected boolean print(String fmt, Object ... args) throws IOException
{
    String s = String.format(fmt, args);
    mFileWriter.write(s);
    return true;
}
/**
 * Only subtracts the reference center, for example (1200,900) minus (1000,1000) gives (200,-100).
 * Any rotation has already been removed by write unless WYSIWYG is set.
 */
private APoint2D exportXForm(APoint2D loc)
{
    // assume reference device does not have a transformation
    return loc.sub(mRefCenter);
}

/**
 * Orders pads by the angle of their center-to-pin line minus 135, normalised, in ascending order,
 * so the sequence starts from the 135-degree direction. Example: a pin at 180 maps to 45 and sorts
 * before a pin at 90, which maps to 315.
 */
static final Comparator<AifDiePad> Comparator_DiePinCCW      = new Comparator<AifDiePad>( )
{
    @Override public int compare(AifDiePad hpa, AifDiePad hpb)
    {
        ALine   la = hpa.getDiePinFromCenter( );
        float   aa = ATransformUtil.normRot( ((float)la.getAngle( )) -135 );
        ALine   lb = hpb.getDiePinFromCenter( );
        float   ab = ATransformUtil.normRot( ((float)lb.getAngle( )) -135 );
        return Float.compare(aa, ab);
    }
};
/**
 * Filters to preferred-attachment shapes only when this is asked for and the template has at least
 * one; otherwise it keeps all shapes. The result is in LayerShape natural order, and
 * emitPadTemplates treats the last entry's layer as the top layer.
 */
public static LinkedList<LayerShape> getSortedLayerShapes(PadTemplate pt, boolean preferredOnly)
{
    // make sure there is at least one preferred otherwise return all layer shapes
    if ( preferredOnly == false || !pt.hasPreferredAttachment( ) )
        preferredOnly = false;

    LinkedList<LayerShape> layerShapes = new LinkedList<LayerShape>( );
    for (LayerShape ls : pt.getLayerShapes( ) )
    {
        if (preferredOnly)
        {
            if ( !ls.isPreferredAttachment( ) )
                continue;
        }
        layerShapes.add(ls);
    }
    Collections.sort(layerShapes);
    return layerShapes;
}
}

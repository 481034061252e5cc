/*
 * Exports a design to a CCT session (.dsn) file without the GUI. All state lives in static fields:
 * writeSession(Db, String, String) checks the database, resolves the device path and stores both
 * with the output file, then calls writeSession(), which runs init and writes the file. init calls
 * setParams to gather nets, layers and constraints for the device path and only then hands those
 * collections to deriveMaps, so the order of these calls matters.
 */
package com.velvevik.orbit;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.CCTFile.CCTFile;
import com.velvevik.orbit.CCTFile.CCTFileConstraints;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 *  Simple (i.e., non-GUI) export to CCT File commands for Orbit.
 */
public class CCTFileCommands
{
    
    /**
     * These static fields are shared by every call; each writeSession call overwrites them.
     */
    protected static Db    mDb;
    protected static File  mFile;
    protected static CCTFile mCCTFile;
    protected static DevicePath    mDevicePath;
    
    // Selected nets;
    // (Default: initialize as all used nets).
    protected static HashSet<Net> mSelectedNets = new HashSet<Net>();
    
    // Selected bundles.
    protected static LinkedList<Bundle> mSelectedBundles = new LinkedList<Bundle>();
   
    // Selected pin pairs.
    protected static HashMap<APair<HierInst<PinTemplate>,HierInst<PinTemplate>>,LinkedList<Layer>>
            mSelectedPinPairs = new HashMap<APair<HierInst<PinTemplate>,HierInst<PinTemplate>>,LinkedList<Layer>>();

    /**
     * LinkedHashMap keeps layers in insertion order: substrates sorted by name, then each
     * substrate's layers top first; every included layer maps to true.
     */
    protected static LinkedHashMap<Layer,Boolean> mAllLayers = new LinkedHashMap<Layer,Boolean>();
    
    protected static List<CCTFileConstraints.CCTConstraint> mConstraints;
    
    
    private static void init()
    {

        
        // A new CCTFile on each call, so settings from an earlier export do not carry over.
        mCCTFile = new CCTFile();
        
        setParams();
        
        // Disable name massaging.
        mCCTFile.setMassageNames(false);
        
        // Must follow setParams, which fills the nets and layers passed here and the constraints
        // passed to setConfiguration.
        mCCTFile.deriveMaps(mDevicePath, mSelectedNets, mSelectedBundles,
                mAllLayers, mSelectedPinPairs);
        
        mCCTFile.setConfiguration(null, mConstraints, CCTFile.ViaPattern.Spiral, 0.4, true, false, true);

    }
    
    
    /**
     * Write a session file ('.dsn') for the given device path.  This is a
     * non-GUI command.
     */
    public static boolean writeSession( Db curDb, String devPathStr, String filePathStr )
    {
        boolean status = false;
        
        // Returns false before touching the static state; a path string that resolves to no device
        // also returns false, with a warning.
        if ( curDb == null )
        {
            ALog.logError( "No database specified." );
            return status;
        }
        mDb = curDb;

        mDevicePath = DevicePath.fromString( mDb, devPathStr );
        
        if ( mDevicePath == null )
        {
            ALog.logWarn( "DevicePath '%s' does not exist", devPathStr );
            return status;
        }
        
        mFile = new File( filePathStr );

        status = writeSession();

        return status;
    }
    
    
    /**
     * Relies on mDb, mDevicePath and mFile having been set, as the three-argument overload does.
     * Returns the result of CCTFile.write and logs an error when it is false.
     */
    public static boolean writeSession()
    {
        init();
        
        boolean status = mCCTFile.write( mFile, mDevicePath, CCTFile.FileType.SessionFile );
        
        if ( !status )
        {
            ALog.logError( "Error writing DSN (design) file." );
        }
        
        return status;
    }


    /**
     * Keeps the device template's nets not marked unused, refills the layer map with substrate
     * layers that are not dielectric and that CCTFile accepts as CCT layers, and builds
     * layer-specific constraints for the device path.
     */
    public static void setParams()
    {
        DeviceTemplate devT = mDevicePath.getDeviceTemplate();

        // Selected nets
        //
        mSelectedNets.clear();
        devT.getNets().stream().filter((net) -> !net.isUnused() ).forEach(
                (net) -> {
                    mSelectedNets.add( net );
                } );

        // Selected layers (all non-dielectric ones)
        //
        mAllLayers.clear();
        // Get all substrates.
        //
        AUtil.linkedList(SubstrateTemplate.getSubstrateInstances(mDb, true, false, null))
                .stream()
                .sorted(ALPHA_NUMERIC_ORDER)
                .forEach(dbObj -> {
                    Substrate sub = (Substrate) dbObj.first;

                    // Layers in top-down order
                    sub.getLayers( Layer.TopFirstSort ).stream()
                            .filter(
                                    l -> !l.getType().equals( Layer.LayerType.Dielectric )
                                            && CCTFile.isCCTLayer( l )
                            )
                            .forEach(l -> mAllLayers.put( l, true ) );
                } );

        // Constraints (layer specific)
        //
        CCTFileConstraints mCons = new CCTFileConstraints( mDevicePath );
        mConstraints = mCons.getConstraints();
    }


    // Sort order for substrates
    //
    private static final Comparator<SubstrateTemplate> ALPHA_NUMERIC_ORDER = new Comparator<SubstrateTemplate>()
    {
        @Override
        public int compare(
                SubstrateTemplate e1,
                SubstrateTemplate e2
        )
        {
            // Compares the names of the substrates held in each entry's first element, using
            // AAlphaNumComp.
            AAlphaNumComp c = AAlphaNumComp.get();
            return c.compare(
                    ( (Substrate) e1.first ).getName(),
                    ( (Substrate) e2.first ).getName()
            );
        }
    };
   
}

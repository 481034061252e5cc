/*
 * Upgrades .oio library files in place to the application's current database version.
 * convertAllToLatestDbVersion lists the files in one directory whose extension is "oio" in any
 * letter case and passes each to convertOioToLatestDbVersion. Each conversion opens its own new
 * design, imports the file with old and different versions accepted, and writes it back only when
 * the version it read differs from OrbitApp.DBVERSION. The design is closed after each file
 * whatever the outcome, so no design stays open between files.
 */
package com.pribefen.orbit;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitDbReader;
import com.velvevik.orbit.OrbitDbReaderImport;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOWriter;

import java.io.File;
import java.util.Optional;
import java.util.stream.Stream;

public class OrbitDbUtil
{
    private OrbitDbUtil()
    {
        
    }
    
    public static boolean convertAllToLatestDbVersion(String libDirPath)
    {
        if(libDirPath == null || libDirPath.trim().isEmpty())
        {
            //No path specified.
            ALog.logError("No library directory path specified.");
            return false;
        }
        
        File dir = new File(libDirPath);
        ALog.logInfo("Converting oio files in '%s' to latest database version.", dir.getAbsolutePath());
        
        // File.listFiles returns null when the path is not a readable directory, which the next
        // check reports as a failure.
        File[] oioFiles = dir.listFiles(f -> AFile.getExtension(f).equalsIgnoreCase("oio"));
        if(oioFiles == null)
        {
            ALog.logError("Cannot list files in '%s'.", dir.getAbsolutePath());
            return false;
        }
        // Every file is converted, because reduce consumes the whole stream even after one
        // conversion returns false; for results true, false, true the combined value is false.
        Optional<Boolean> success = Stream.of(oioFiles).map(OrbitDbUtil::convertOioToLatestDbVersion).reduce(Boolean::logicalAnd);
        // An empty directory gives an empty Optional, which counts as success.
        return success.orElse(true);
    }
    
    public static boolean convertOioToLatestDbVersion(File oioFile)
    {
        // If no design can be created, the file is left untouched and the conversion fails.
        Design design = OrbitIO.getApp().createDesign().orElse(null);
        if(design == null)
            return false;
        
        Db db = design.getDb();
        
        try
        {
            OrbitDbReaderImport dbr = new OrbitDbReaderImport(db);
            
            //Open oio file
            dbr.setConvertOld(true);
            // Both reader flags are set before read so that a file with an older or otherwise
            // different version is imported instead of rejected.
            dbr.setAllowDifferentVersion(true);
            if(!dbr.read(oioFile.getAbsolutePath()))
            {
                ALog.logError("Error reading '%s', not converted.", oioFile.getAbsolutePath());
                return false;
            }
            
            // A file already at the current version is not rewritten and counts as success.
            Db.Version readVer = OrbitDbReader.getLastReadVersion(db);
            if(readVer.equals(OrbitApp.DBVERSION))
            {
                ALog.logDebug("File '%s', is already up to date.", oioFile.getAbsolutePath());
                return true;
            }
            
            //Write oio file
            if(!OrbitIOWriter.write(db, AUtil.getCanonicalPath(oioFile), true))
            {
                ALog.logError("Writing updated '%s' failed.", oioFile.getAbsolutePath());
                return false;
            }
            
            ALog.logInfo("Converted '%s' from Db version %s to %s", oioFile.getAbsolutePath(), 
                    readVer, OrbitApp.DBVERSION);
            
            
            return true;
        }
        finally
        {
            // This finally block runs on every return after the design was created, including read
            // and write failures, so each file's design is closed before the next one is opened.
            db.setDirty(false);
            OrbitIO.getApp().closeDesign(db);
        }
    }
}

/*
 * Entry points for moving SPD files in and out of the current design, plus the hook that lets the
 * workspace recognise them. Importing builds a reader and a processor that hold references to each
 * other, then lets the reader open the file and drive the build into the current database.
 * Exporting is delegated entirely to SPDOut. The nested SpdReader interface is the token-level
 * contract the reader offers during an import.
 */
package com.velvevik.orbit.spd2000;

import com.velvevik.acl.AFile;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.SPDOut;

import java.io.File;
import java.util.ArrayList;

public class Spd2000 {
    public final static String FILE_EXT_SPD  = "spd";
    public final static String FILE_DESC_SPD = "SPD File";
    
    
    public static void importFile(String importFile, 
                                  String rootDeviceName,
                                  String devTmpltPrefix,
                                  DeviceTemplate.Type devType,
                                  boolean importAsNet,
                                  boolean importShapes,
                                  String substrateKeyStr) {
        // Both layer-prefix and dielectric filtering are turned off here, unlike the import panel,
        // whose two checkboxes start ticked.
        importFile(importFile, rootDeviceName, devTmpltPrefix, devType, 
                   importAsNet, importShapes, substrateKeyStr, false, false);
    }
    
    
    public static void importFile(String importFile, 
                                  String rootDeviceName,
                                  String devTmpltPrefix,
                                  DeviceTemplate.Type devType,
                                  boolean importAsNet,
                                  boolean importShapes,
                                  String substrateKeyStr,
                                  boolean ignoreLayerPrefix,
                                  boolean ignoreDielectric) {
        // Without an open design, one is created first so the processor always has a database to
        // write into.
        Db db = OrbitIO.getCurDb();
        if (db == null) {
            OrbitIO.getApp().createDesign();
            db = OrbitIO.getCurDb();
        }
        assert db != null;

        Spd2000Reader reader = new Spd2000Reader();
        SpdDBProcessor p = new SpdDBProcessor(db, reader, rootDeviceName, 
            devTmpltPrefix, devType, importAsNet, importShapes, 
            substrateKeyStr, ignoreLayerPrefix, ignoreDielectric);
        // The processor is linked before mkDesign runs, because mkDesign hands control to it as
        // soon as the file is open.
        reader.setDbProcessor(p);
        reader.mkDesign(importFile);
    }
    
    
    /** Call <tt>com.velvevik.orbit.export.SPDOut</tt> 
     *  to export SPD file.
     */
    public static boolean exportSpd(String fileName, String substrateKeyStr) {
        // A fresh exporter is built for each call, so no state carries over between exports.
        SPDOut out = new SPDOut(true);

        return out.exportSpd(fileName, substrateKeyStr);
    }

    
    /** Import file handler.
     *  @see OrbitIO.FileHandler
     */
    public final static OrbitIO.FileHandler FileHandler = new OrbitIO.FileHandler() {
        // Accepts only existing, readable regular files whose extension matches "spd" in any
        // letter case; the action string is not consulted.
        public boolean canHandle(String action, File file) {
            if (!file.isFile()) return false;
            if (!file.canRead()) return false;

            String ext = AFile.getExtension(file);
            if (ext == null) return false;
            if (ext.equalsIgnoreCase(FILE_EXT_SPD)) return true;
            return false;
        }

        public boolean handle(String action, File file) {
            // Re-checking here means handle returns false instead of importing when called
            // directly with an unsuitable file.
            if (!canHandle(action, file)) return false;
            OrbitIO.getApp().getWorkspace().importSpeed(null, file);
            return true;
        }
    };

    
    /**
     * Tokens are whole words of a logical line, "=" split out on its own, and a newline-string
     * marker at each line end; the skip, find and read methods stop at that marker.
     */
    protected static interface SpdReader {
        public String newLineString();
        public String nextToken();
        public String currentToken();
        public void pushbackToken(String token);
        public void skipLine();
        public boolean skipTokens(int tokenNum);
        public boolean findToken(String token);
        public ArrayList<String> readTokens(int tokenNum);
        public String getSourceFile();
        public String getCurrentContent();
        public long   getCurrentLineID();
    }
}

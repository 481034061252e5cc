/*
 * Writes one bump-map text file per valid contact layer into a chosen folder. `export` checks the
 * database and caches its unit in `mUnit`, then `writeBumpFiles` walks `ContactLayer.getValid`.
 * For each layer, `writeBumpFile` names and opens the file, and `writeDieBumpDefinition` writes
 * the header, the die area taken from device A's template bounding box, a model section and an
 * instance section. Both sections read only the pins on contact layer A whose net is a power net,
 * and every coordinate passes through `mUnit`, so `export` must run before any writer.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ARect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class CelsiusBumpFilesExport {
    private final Db mDb;
    /**
     * Set only in export; the private writers call toUser on it, so reaching them before export
     * would throw a NullPointerException.
     */
    private Unit mUnit;
    
    public CelsiusBumpFilesExport(Db db) {
        mDb = db;
    }
    
    public void export(String filePath) {
        // A null or closed database logs an error and writes nothing.
        if (mDb == null || mDb.closed()) {
            ALog.flogError("Cannot find database.");
            return;
        }
        
        mUnit = Design.getUnit(mDb);
        
        File file = new File(filePath);
        writeBumpFiles(file);
    }
    
    private void writeBumpFiles(File folder) {
        // The folder is not created; a missing path or a plain file stops the export with an
        // error.
        if (!folder.isDirectory()) {
            ALog.logError("%s is not a folder.", folder);
            return;
        }
        
        ContactLayer.getValid(mDb).forEach(cl -> writeBumpFile(folder, cl));
    }
    
    private void writeBumpFile(File folder, ContactLayer cl) {
        // Both device paths go through AFile.escapeName so they can sit inside a file name of the
        // form pathA(layerA)-pathB(layerB).map.
        String pathA      = AFile.escapeName(cl.getDevicePathA().escapedString());
        String layerA     = cl.getContactLayerA().getName();
        String pathB      = AFile.escapeName(cl.getDevicePathB().escapedString());
        String layerB     = cl.getContactLayerB().getName();
        // PrintWriter(File) creates the file or truncates an existing one, so a rerun overwrites
        // earlier maps with the same name.
        File   bumpFile   = new File(folder, String.format("%s(%s)-%s(%s).map", pathA, layerA, pathB, layerB));
        
        // Try-with-resources closes the writer even on failure; if the file cannot be opened, the
        // error is logged and the remaining contact layers are still written.
        try (PrintWriter writer = new PrintWriter(bumpFile)) {
            writeDieBumpDefinition(writer, cl);
            ALog.flogInfo("Write bump file to %s.", bumpFile);
        } catch (FileNotFoundException fnfe) {
            ALog.logError(fnfe, "Unable to write to output file '%s'.", bumpFile);
        }
    }
    
    private void writeDieBumpDefinition(PrintWriter writer, ContactLayer cl) {
            writer.append("DIE_BUMP_DEFINITION");
            writer.println();
            // The unit name comes from the design unit, the same unit that converts every
            // coordinate below.
            writer.format(" UNIT %s", mUnit.getUserName());
            writer.println();
            
            // Die Area
            ARect bb = cl.getDeviceA().getTemplate().getBB();
            // DieArea:  LL and UR coord
            writer.format("DIEAREA %f %f %f %f",
                mUnit.toUser(bb.getLL().getX()),
                mUnit.toUser(bb.getLL().getY()),
                mUnit.toUser(bb.getUR().getX()),
                mUnit.toUser(bb.getUR().getY()));
            writer.println();
            
            // Bump model
            writeBumpModel(writer, cl);
            // Bump instance
            writeBumpInst(writer, cl);
            
            // No println follows this end marker, so the file ends without a trailing newline.
            writer.append("END_DIE_BUMP_DEFINITION");
    }
    
    private void writeBumpModel(PrintWriter writer, ContactLayer cl) {
        writer.append("BUMP_MODEL");
        writer.println();
        
        // Record padT names, avoid writing out repeated padT
        Set<PadTemplate> padTs = new HashSet<>();
        // The HashSet keeps each pad template on one model line even when many power pins share
        // it.
        cl.getPinOnContactLayerA().forEach(hierPin -> {
            PinTemplate pin = (PinTemplate) (hierPin.getDbObject());
            PadTemplate padT = pin.getPadTemplate();
            boolean isPower  = Net.isPowerNet(pin.getNet(), hierPin.getPath());
            
            if (isPower && !padTs.contains(padT)) {
                // Bounds are taken on contact layer A; when they are null the size written is
                // toUser(0).
                ARect bb = padT.getBounds(cl.getContactLayerA());
                
                // The bump size is the smaller side of the pad bounds; a 40 by 60 pad in database
                // units gives toUser(40).
                writer.format(" %s %f", 
                    padT.getName(),
                    (bb != null) ? mUnit.toUser(Math.min(bb.width(), bb.height())) : mUnit.toUser(0L));
                writer.println();
                padTs.add(padT);
            }
        });
        
        writer.append("END_BUMP_MODEL");
        writer.println();
    }
    
    private void writeBumpInst(PrintWriter writer, ContactLayer cl) {
        writer.append("BUMP_INST");
        writer.println();
        
        // The same pins are walked again without de-duplication, so each qualifying pin yields one
        // instance line.
        cl.getPinOnContactLayerA().forEach(hierPin -> {
            Device bump      = hierPin.getPath().getDevice();
            PinTemplate pin  = (PinTemplate) (hierPin.getDbObject());
            Net net          = pin.getNet();
            PadTemplate padT = pin.getPadTemplate();
            boolean isPower  = Net.isPowerNet(net, hierPin.getPath());
            
            // A pin is written only when its path ends in a device of type BUMP and its net is a
            // power net, the same power test the model section uses.
            if (bump != null && bump.getType() == DeviceTemplate.Type.BUMP && isPower) {
                // The coordinates are the bump device location, not the pad bounds; unlike model
                // lines, these lines have no leading space.
                writer.format("%s %s %f %f",
                    bump.getName(),
                    padT.getName(),
                    mUnit.toUser(bump.getLocX()),
                    mUnit.toUser(bump.getLocY()));
                writer.println();
            }
        });
        
        writer.append("END_BUMP_INST");
        writer.println();
    }
}

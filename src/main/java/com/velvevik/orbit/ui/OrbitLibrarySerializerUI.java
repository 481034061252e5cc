/*
 * Imports every .oio file in a directory into the current database, sending substrate data to the
 * substrate of the die template found by dieKey. Each file gets a fresh reader built through
 * script commands run by Cp.exec, set so conflicting templates and personalities take the source's
 * version, and each successful read is logged.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

public class OrbitLibrarySerializerUI {

  public static void readDirectoryOfTemplates(String fileName, String dieKey) {
    Db db = OrbitIO.getCurDb();

    DeviceTemplate die = (DeviceTemplate)db.getByKeyStr(DeviceTemplate.class, dieKey);

    Substrate s = die.getSubstrate();

    try {
      File f = new File(fileName);
      // A path that is not a directory imports nothing.
      if (f.isDirectory()) {
        for (File fSubFile : f.listFiles()) {
          String afileName = fSubFile.getAbsolutePath();
          if (afileName.endsWith(".oio")) {

            // Clears the previous file's reader before a new one is made.
            Cp.exec("unset(\"_dbr\")");

            Cp.exec("_dbr = new com.velvevik.orbit.OrbitDbReaderImport(curDb())");

            Cp.exec("_dbr.setDefaultInputSubstDest(\"%s\")", s.getName());

            Cp.exec("_dbr.setConflictingTemplateOption(com.velvevik.orbit.OrbitDbReaderImport.ConflictOpt.UseSrc);");

            Cp.exec("_dbr.setConflictingPersonalityOption(com.velvevik.orbit.OrbitDbReaderImport.ConflictOpt.UseSrc);");

            Boolean readResult = (Boolean)Cp.exec("_dbr.read(\"%s\")", afileName);

            if (readResult) {
              ALog.logInfo("Read " + afileName);
            }
          }
        }
      }
    } finally {
      // Runs even when a read throws, so the script variable _dbr does not outlive this call.
      Cp.exec("unset(\"_dbr\")");
    }
  }
}

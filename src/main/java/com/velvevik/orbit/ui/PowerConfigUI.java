/*
 * Exports a power configuration file. getAction wraps the flow in a menu action, showUI asks for a
 * save path, and exportPowerConfig runs the exporter through script commands.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class PowerConfigUI
{
   public static Action getAction(DevicePath path) {
      return new AbstractAction("Export Power Config")
      {
         @Override
         public void actionPerformed(ActionEvent e) {
            showUI(path);
         }

         // The enabled state is recomputed on each query, so it follows whether a database is
         // open.
         @Override
         public boolean isEnabled() {
            return super.isEnabled() && OrbitApp.getCurDb() != null;
         }
      };
   }

   public static void showUI(DevicePath path) {
      AFileChooser fc = new AFileChooser();
      AFileFilter fileFilter = new AFileFilter("pwrcfg", "Power Config");
      fc.addChoosableFileFilter(fileFilter);
      fc.setFileFilter(fileFilter);
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fc.setMultiSelectionEnabled(false);
      fc.setDialogTitle("Export Power Config file");
      // Cancelling or closing the chooser, or getting no file back, ends without exporting.
      if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
         return;
      File fcFilePath = fc.getSelectedFile();
      if (fcFilePath == null)
         return;
      String fileName = fcFilePath.getPath();
      exportPowerConfig(path, fileName);
   }

   private static void exportPowerConfig(DevicePath path, String fileName) {
      // The first unset clears any leftover exporter variable from an earlier run before a new one
      // is created; the file path goes through getFileAsArgument and the variable is unset again
      // afterwards.
      Cp.exec("unset(\"_pwrCfgExport\");");
      Cp.exec("_pwrCfgExport = new com.velvevik.orbit.export.PowerConfigExport();");
      Cp.exec("_pwrCfgExport.export(%s);", Cp.getFileAsArgument(fileName));
      Cp.exec("unset(\"_pwrCfgExport\");");
   }

   private PowerConfigUI() {
   }
}

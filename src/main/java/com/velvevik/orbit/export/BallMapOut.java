/*
 * Exports a device's ball-pad pins as a ball map file, in one of the formats defined in the
 * BallMapOut.xml configuration. write arranges the pins into a row and column matrix and builds an
 * XML document with one Row element per matrix row and one Column element per cell. It fills each
 * cell by running the chosen format's BeanShell column script, collects the pin personalities, and
 * finally serializes the XML or passes it through the format's XSL stylesheet. Each ExportConfig
 * owns its own interpreter: setExportDevicePath and setExporFile must run before any outputPinCell
 * call, and transform runs last. showFor asks the user for a file and a format, then runs write as
 * a Cp command.
 */
package com.velvevik.orbit.export;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AFile;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.acl.xml.AXslUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.JedecAlphabet;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Writes textual ball map files.
 */
public class BallMapOut
{

  /**
   * One filter per format, named and filtered by that format's extension, so the filter the user
   * picks identifies the format.
   */
  public static class ExportConfigFileFilter
      extends AFileFilter
  {

    //=============================== INTERFACE =============================

    public ExportConfigFileFilter(ExportConfig ec)
    {
      super(ec.getFileExt(), ec.getName());
      mExportConfig = ec;
    }

    public ExportConfig getExportConfig()
    {
      return mExportConfig;
    }

    //============================== INTERNALS ==============================

    protected ExportConfig mExportConfig;
  }

  public static boolean showFor(String strDevicePath)
  {
    AFileChooser fc = new AFileChooser();

    fc.setDialogTitle("Export Ball Map");
    // Without the accept-all filter, the chosen filter is always an ExportConfigFileFilter, which
    // the cast below depends on.
    fc.setAcceptAllFileFilterUsed(false);

    List<ExportConfig> exportConfigs = getExportConfigs();
    // Null means BallMapOut.xml was not found; no dialog is shown.
    if (exportConfigs == null) {
      return false;
    }
    for (ExportConfig ec : exportConfigs) {
      fc.addChoosableFileFilter(new ExportConfigFileFilter(ec));
    }

    if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
      return false;
    }

    File f = fc.getSelectedFile();
    String exportConfigName = ((ExportConfigFileFilter) fc.getFileFilter())
        .getExportConfig().getName();
    // Does not write the file directly: it runs write(curDb(), path, file, format) as a Cp
    // command, with the device path and format name placed inside quotes.
    Cp.exec("com.velvevik.orbit.export.BallMapOut.write(curDb(), \"%s\", %s, \"%s\")",
        strDevicePath, Cp.getFileAsArgument(f), exportConfigName);
    // True means the command was issued, not that the file was written.
    return true;
  }

  /**
   * Contains the transfomations and metadata per ball map format.
   */
  public static class ExportConfig
  {

    //=============================== INTERFACE =============================

    public String getName()
    {
      return mName;
    }

    public String getDesc()
    {
      return mDesc;
    }

    public String getFileExt()
    {
      return mFileExt;
    }

    /**
     * 
     * @param dp  The DevicePath describing the context in which the ball map is to appear.
     */
    public void setExportDevicePath(DevicePath dp)
    {
      try {
        // Exposes the device path to the column script as exportDevPath for all later calls.
        mInterpreter.set("exportDevPath", dp);
      }
      catch (EvalError e) {
        ALog.logError(e, "Error initializing export configuration.");
      }
    }

    /**
     * 
     * @param fileName  The name of the file the ball map is written to.
     */
    public void setExporFile(String fileName)
    {
      try {
        mInterpreter.set("exportFile", fileName);
      }
      catch (EvalError e) {
        ALog.logError(e, "Error initializing export configuration.");
      }
    }

    /**
     * Runs the column script for one matrix cell, with curPin set to the pin (null for an empty
     * cell) and xmlElement set to the Column element. A false return stops write's loops.
     */
    public boolean outputPinCell(Element xeColumn, HierInst<PinTemplate> hPinT)
    {
      try {
        mInterpreter.set("curPin", hPinT);
        mInterpreter.set("xmlElement", xeColumn);
        Cp.eval(mInterpreter, "_ColumnScript();", true);
        return true;
      }
      catch (EvalError e) {
        ALog.logError(e, "The Column scipt of the BallMapOut.ExportConfig "
            + " generated an error, output aborted:\n%s", mColumnScript);
        return false;
      }
    }

    public void transform(Element xe,
        String outputFilePath)
    {
      // With no stylesheet, the raw XML is written to the path exactly as given, with no extension
      // appended.
      if (mXslStylesheet == null || mXslStylesheet.isEmpty()) {
        try (OutputStream os = new FileOutputStream(outputFilePath)) {
          AXDomUtil.serialize(xe, os);
        }
        catch (Exception e) {
          ALog.logError(e, "Error writing ball map output.");
        }
        return;
      }

      // The stylesheet is looked up among the configuration files; if it is missing, no output is
      // written.
      File xslFile = Settings.findConfigFile(mXslStylesheet);
      if (xslFile == null) {
        ALog.logError(
            "Unable to locate '%s', ball map output will not be generated.",
            mXslStylesheet);
        return;
      }

      // If an extension was not provided on the output
      // file name, append the required extension.
      {
        // Example: with mFileExt "html", "map" becomes "map.html", and "map." also becomes
        // "map.html". This applies only when AFile.getExtension finds no extension.
        String ext = AFile.getExtension(new File(outputFilePath));
        if (ext == null) {
          if (mFileExt != null) {
            if (!outputFilePath.endsWith(".")) {
              outputFilePath += ".";
            }
            outputFilePath += mFileExt;
          }
        }
      }

      try (
          InputStream isXsl = new FileInputStream(xslFile);
          FileOutputStream osHtml = new FileOutputStream(outputFilePath);
          ) {
        AXslUtil.xslTransform(xe, isXsl, osHtml);
      }
      catch (Exception e) {
        ALog.logError(e, "Error writting HTML ball map file.");
      }
    }

    public static ExportConfig fromXml(Element xe)
    {
      // The name comes from an attribute; the description, extension, stylesheet and script come
      // from the text of child elements.
      String name = xe.getAttribute("name");
      String desc = AXDomUtil.getTextContent(xe, "Description");
      String fileExt = AXDomUtil.getTextContent(xe, "FileExt");
      String xslStylesheet = AXDomUtil.getTextContent(xe, "XslTransform");
      String colScript = AXDomUtil.getTextContent(xe, "Column");
      return new ExportConfig(name, desc, fileExt, xslStylesheet, colScript);
    }

    //============================== INTERNALS ==============================

    protected String mName;
    protected String mDesc;
    protected String mFileExt;
    protected String mXslStylesheet;
    protected String mColumnScript;

    protected Interpreter mInterpreter;

    public ExportConfig(String name,
        String desc,
        String fileExt,
        String xslStylesheet,
        String columScript)
    {
      mName = name;
      mDesc = desc;
      mFileExt = fileExt;
      mXslStylesheet = xslStylesheet;
      mColumnScript = columScript;

      // Each config gets its own child interpreter, so one format's variables and _ColumnScript do
      // not leak into another's.
      mInterpreter = Cp.getCp().createChildInterpreter();
      {
        try {
          mInterpreter.eval("import com.velvevik.orbit.export.BallMapOut;"
              + "import com.velvevik.acl.xml.AXDomUtil;");
          // The Column text becomes the body of a method named _ColumnScript, which outputPinCell
          // then calls once per cell.
          String script = String.format("_ColumnScript() { %s }", mColumnScript);
          mInterpreter.eval(script);
        }
        catch (EvalError e) {
          ALog.logError(e, "Error during interpretter initialization.");
        }
      }
    }
  }

  /**
   * Static, so the configuration path is logged only the first time configs are loaded in a run.
   */
  public static boolean LoggedExportConfigFilePath = false;

  public static List<ExportConfig> getExportConfigs()
  {
    File file = Settings.findConfigFile("BallMapOut.xml");
    if (file == null) {
      ALog.logError("Unable to find BallMapOut.xml configuration file.");
      return null;
    }

    if (!LoggedExportConfigFilePath) {
      LoggedExportConfigFilePath = true;
      try {
        ALog.logDebug("Using output configuration from '%s'.",
            file.getCanonicalPath());
      }
      catch (IOException e) {
        ALog.logDebug("Using output configuration from '%s'.",
            file.getAbsolutePath());
      }
    }

    LinkedList<ExportConfig> res = new LinkedList<>();
    Element doc = AXDomUtil.getDocumentElement(file);
    // An empty attribute value means no default format is declared.
    String defFmtName = doc.getAttribute("default");
    ExportConfig ecDefault = null;

    for (Element xeExportOption : AXDomUtil.getChildElems(doc, "ExportOption")) {
      ExportConfig ec = ExportConfig.fromXml(xeExportOption);
      if (ec == null) {
        continue;
      }
      if (defFmtName != null && defFmtName.length() > 0
          && ec.getName().equals(defFmtName)) {
        ecDefault = ec;
      }
      res.add(ec);
    }

    // Move the default export configuration to the top of the list.
    if (ecDefault != null) {
      // Moves the default to the front. Example: with configs A, B, C and default="C", the order
      // becomes C, A, B, so C is the first filter offered and the one getExportConfig falls back
      // to.
      res.remove(ecDefault);
      res.add(0, ecDefault);
    }

    return res;
  }

  /**
   * Returns the config whose name matches exactly; otherwise it returns the first in the list,
   * which is the default when one is declared. A null name therefore selects the first config. The
   * result is null when the file is missing or defines no ExportOption.
   */
  public static ExportConfig getExportConfig(String exportConfigName)
  {
    ExportConfig defaultExportConfig = null;

    List<ExportConfig> exportConfigs = getExportConfigs();
    if (exportConfigs == null) {
      return null;
    }
    for (ExportConfig exportConfig : exportConfigs) {
      if (exportConfig.getName().equals(exportConfigName)) {
        return exportConfig;
      }
      if (defaultExportConfig == null) {
        defaultExportConfig = exportConfig;
      }
    }

    return defaultExportConfig;
  }

  public static void write(Db db, String packagePathString, String fileName)
  {
    // With no format name, the default or first format is used.
    write(db, packagePathString, fileName, null);
  }

  public static void write(Db db,
      String packagePathString,
      String fileName,
      String exportConfigName)
  {
    // Find the chip or package.
    DevicePath dp = DevicePath.fromString(db, packagePathString);
    if (dp == null) {
      ALog.logError("Device " + packagePathString + " not found");
      return;
    }

    // validate the chosen export config.
    ExportConfig exportConfig = getExportConfig(exportConfigName);
    if (exportConfig == null) {
      ALog.logError("Ball map out configuration named '%s' was not found,"
          + " output aborted.", exportConfigName);
      return;
    }

    // Both variables must be set before the per-cell scripts run below.
    exportConfig.setExportDevicePath(dp);
    exportConfig.setExporFile(fileName);

    ALog.logInfo("Exporting ball map file: %s", fileName);

    // Get the ball pad pins on the device's substrate and arrange them in a matrix.
    final DeviceTemplate devT = dp.getDeviceTemplate();

    IterableIterator<HierInst<PinTemplate>> hPins = com.velvevik.acl.AIterableItr.itr(devT.getDescendantPins().iterator());
    Iterable<HierInst<PinTemplate>> ballHPins = new FilteringIterator<HierInst<PinTemplate>>(
        hPins) {

          @Override
          protected boolean include(HierInst<PinTemplate> pT)
          {
            // Keeps only ball-pad pins that sit on the device's own substrate.
            return pT.getDbObject().getType() == PinTemplate.Type.BALLPAD
                && pT.getDbObject().getSubstrate() == devT.getSubstrate();
          }
        };
    // The rows are not assumed to be equally long; the inner loop uses each row's own length, and
    // an empty position holds null.
    HierInst<PinTemplate>[][] portMatrix = devT.getHierPortMatrix(ballHPins);

    int length = portMatrix.length;

    // Create the structural export file.
    Element xdoc = AXDomUtil.createXmlDoc("BallMap");
    AXDomUtil.addElementWithText(xdoc, "Device", packagePathString);

    HashSet<Personality> personalities = new HashSet<>();

    Element xePersonalities = AXDomUtil.addElement(xdoc, "Personalities");

    boolean err = false;

    // Once a column script fails, both loops stop, but the partly built document is still
    // transformed and written below.
    for (int row = 0; !err && row < length; row++) {
      Element xeRow = AXDomUtil.addElement(xdoc, "Row");
      // The row name comes from JedecAlphabet.getNth for the zero-based row index.
      xeRow.setAttribute("name", JedecAlphabet.getNth(row));
      for (int col = 0; !err && col < portMatrix[row].length; col++) {
        // Add the column, named by its 1-based number
        Element xeCol = AXDomUtil.addElement(xeRow, "Column");
        // Columns are numbered from 1; index 0 is named "1".
        xeCol.setAttribute("name", String.format("%s", col + 1));

        HierInst<PinTemplate> hMatrixPinT = portMatrix[row][col];
        HierInst<PinTemplate> hPinT = null;
        if (hMatrixPinT != null) {
          // Prefixes the matrix pin's path with the export device's path, so the script sees the
          // pin in the context of the exported device.
          hPinT = new HierInst<>(dp.addPath(hMatrixPinT.getPath()),
              hMatrixPinT.getDbObject());
        }

        err = !exportConfig.outputPinCell(xeCol, hPinT);

        // Yields null when any link is missing; otherwise it asks the last instance on the path
        // for its pin of this template.
        PinInstance pin = hPinT == null ? null
            : hPinT.getPath() == null ? null
                : hPinT.getPath().isEmpty() ? null
                    : hPinT.getPath().getLast()
                        .getPin(hPinT.getDbObject());
        Personality pinPers = pin == null ? null : pin.getPersonality();
        if (pinPers != null) {
          // The set keeps each personality once, however many pins share it.
          personalities.add(pinPers);
        }
      }
    }

    List<Personality> ps = AUtil.linkedList(personalities);
    // Sorting by name gives the Personalities element the same order on every export.
    java.util.Collections.sort(ps, new Comparator<Personality>() {

      @Override
      public int compare(Personality l, Personality r)
      {
        return l.getName().compareTo(r.getName());
      }
    });

    for (Personality p : ps) {
      Element xePers = AXDomUtil.addElement(xePersonalities, "Personality");
      xePers.setAttribute("name", getName(p));
      Color c = p.getColor();
      if (c != null) {
        // The contrast color is emitted only for personalities that have a color.
        xePers.setAttribute("color", AColor.formatColor(c));
        xePers.setAttribute("contrastColor",
            AColor.formatColor(getContrastColor(c)));
      }
    }

    // For stylesheet formats, transform may append the extension to fileName before writing.
    exportConfig.transform(xdoc, fileName);

    ALog.logInfo("Ball map export complete.");
  }

  public static String getName(Personality p)
  {
    // Example: "CORE.IO" becomes "CORE_IO".
    return p.getName().replace('.', '_');
  }

  public static Color getContrastColor(Color c)
  {
    // Weighted brightness from 0 to 255. Example: red (255,0,0) gives 76245/1000 = 76, which is
    // below 128, so the result is WHITE; yellow (255,255,0) gives 225, so the result is BLACK.
    long yiq = ((long) c.getRed() * 299 + (long) c.getGreen() * 587
        + (long) c.getBlue() * 114) / 1000L;
    return yiq >= 128 ? Color.BLACK : Color.WHITE;
  }

}

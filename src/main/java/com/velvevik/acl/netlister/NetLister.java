/*
 * Reads and writes netlists as CSV text against a design database, either as nets with interfaces
 * and directions for one device template, or as nets with the device paths and pins on them.
 * Import reads the first line as a header or falls back to a default column layout, then handles
 * each data line inside one database transaction. After the lines are read it places the pins of
 * each touched interface on the floorplan, raises their expected IO counts and reports pins given
 * conflicting nets. Export writes either format for a top path, filtered by depth and the current
 * selection. The setters or entry methods must set the top path and mode before the private import
 * or export routines run, because those read only the fields.
 */
package com.velvevik.acl.netlister;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.InterfaceCmds;
import com.velvevik.orbit.OrbitIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NetLister {
  public static final String NET_COLUMN = "Net";
  public static final String INTERFACE_COLUMN = "Interface";
  /**
   * Uses the stored field name of the direction, so header text and the field set on the net
   * always match.
   */
  public static final String NETDIR_COLUMN = Net.getDirectionFieldName();
  /**
   * Contains commas itself, so in net-to-pins mode the whole header line must equal
   * "Net,DevicePath,Pins,..." to be accepted.
   */
  public static final String PINS_COLUMN = "DevicePath,Pins,...";
  public static final String DETAIL_SUB_COLUMN = ",Nets";
  public static final int NUM_DETAIL = 1;
  protected final Db mDb;

  /**
   * Rebuilt as an empty set at the start of each import, so processNetInterfaceLine must only run
   * from importNetList.
   */
  protected Set<Interface> listToAutoAssign = null; // collect the interface to assign for each line in csv file
  /**
   * Maps a column name to its token index in each data line; tryParseHeader or useDefaultHeader
   * fills it before any data line is handled.
   */
  protected Map<String, Integer> mHeaderIndices = null;
  /**
   * For each hierarchical pin, maps every net name assigned to it to the line numbers that
   * assigned it; a pin with two or more net names is a conflict.
   */
  protected HashMap<HierInst<PinTemplate>, HashMap<String, List<Long>>> mPin2NetName = new HashMap<>();


  private DevicePath mTopDevPath;
  /**
   * True selects the Net/Interface/Direction format; false selects the net-to-pins format, for
   * header parsing and line handling alike.
   */
  private boolean mOnlyReadNet = false;
  private boolean mAssignIOPadsToFloorplan = false;
  /**
   * A descendant path deeper than this below the top path is left out of the export; any negative
   * value removes the limit, while the default 0 keeps only paths at depth 0.
   */
  private int mDepth = 0;
  private boolean mOnlySelectedDevices = false;
  private boolean mOnlySelectedPorts = false;
  private boolean mAbsolutePaths = false;


  /**
   * Lists of pins per device path; they are sorted with Collections.sort before output, so pins
   * print in their natural order.
   */
  static class PortList extends ArrayList<PinTemplate> {}

  public NetLister() {
    this(OrbitIO.getCurDb());
  }

  public NetLister(Db db) {
    mDb = db;
  }

  /**
   * On a path that cannot be parsed the field becomes null, and the import and export entry points
   * then return without doing anything more.
   */
  public void setTopDevPath(String topPathString) {
    mTopDevPath = DevicePath.fromEscapedString(mDb, topPathString);
    if (mTopDevPath == null) {
      ALog.logWarn("The device path '%s' does not exist", topPathString);
    }
  }

  public void setOnlyReadNet(boolean onlyReadNet) {
    mOnlyReadNet = onlyReadNet;
  }

  public void setDepth(int depth) {
    mDepth = depth;
  }

  public void setOnlySelectedDevices(boolean onlySelectedDevices) {
    mOnlySelectedDevices = onlySelectedDevices;
  }

  public void setOnlySelectedPorts(boolean onlySelectedPorts) {
    mOnlySelectedPorts = onlySelectedPorts;
  }

  public void setAbsolutePaths(boolean absolutePaths) {
    mAbsolutePaths = absolutePaths;
  }

  public void setAssignIOPadsToFloorplan(boolean assignIOPadsToFloorplan) {
    mAssignIOPadsToFloorplan = assignIOPadsToFloorplan;
  }

  public void importCSV(String topPathString, String filePath, boolean netsOnly) {
    importCSV(topPathString, filePath, netsOnly, false);
  }
  
  /**
   * Sets the mode and top path fields first, then reads the file; a missing database or a bad top
   * path ends the call, and read errors are logged rather than thrown.
   */
  public void importCSV(String topPathString, String filePath, boolean netsOnly, boolean assignIOPadsToFloorplan) {
    if (mDb == null) {
      return;
    }

    setTopDevPath(topPathString);
    setOnlyReadNet(netsOnly);
    setAssignIOPadsToFloorplan(assignIOPadsToFloorplan);

    if (mTopDevPath == null) {
      return;
    }

    try (BufferedReader input = new BufferedReader(new FileReader(new File(filePath)))) {
      importNetList(input);
    } catch (IOException e) {
      ALog.logError(e, "Unable to read input file '%s'.", filePath);
    }
  }

  /**
   * Returns the specified data column if the specified column exists for this import.
   * 
   * @param head Column header to parse
   * @param tokens Tokens to parse
   * @return Specified data column if the header exists. Null otherwise.
   */
  private String getColumnData(String head, String[] tokens) {
    // Returns null both when the header lacks the column and when the row is too short. For
    // example, with header Net,Interface,Direction the row "n1,," splits to one token, because
    // split drops trailing empty strings, so Interface gives null.
    if (!mHeaderIndices.containsKey(head)) {
      return null;
    }

    int index = mHeaderIndices.get(head);
    if (index >= 0 && index < tokens.length) {
      return tokens[index];
    }

    return null;
  }

  /**
   * Finds or creates the named net in devTemplate, then optionally moves it into an interface and
   * sets its direction; the result only decides whether importNetList counts the line as passed.
   */
  protected boolean processNetInterfaceLine(DeviceTemplate devTemplate, String line, int lineNumber) {

    // Returns false if the line is invalid
    // and updates the nets and interface associated with the pin

    // line should look like this: net,[Interface] interfacepath
    String[] tokens = line.split(",");
    // Only a line made entirely of commas splits to zero tokens; an empty line gives one empty
    // token and is rejected below as having no net.
    if (tokens.length == 0) {
      return false;
    }

    // find the net by name
    String netName = getColumnData(NET_COLUMN, tokens);
    netName = (netName == null) ? "" : netName.trim();
    if (netName.isEmpty()) {
        ALog.logInfo("On line %d there is no net specified", lineNumber);
        return false;
    }

    Net theNet = devTemplate.getNet(netName);
    if (theNet == null) { // no net has the name
        theNet = Net.create(devTemplate, netName);
        if (theNet == null) {
            ALog.logError("There was an error adding net '%s' to device template '%s'.",
                netName, devTemplate.getKeyStr());
            return false;
        }
    }

    // add the net to the interface if one is defined
    String interfaceStr = getColumnData(INTERFACE_COLUMN, tokens);
    if (interfaceStr != null && !interfaceStr.trim().isEmpty()) {
      interfaceStr = interfaceStr.trim();
      // The interface is looked up by its path text and created when absent.
      Interface intf = Interface.getOrCreate(theNet.getDb(), interfaceStr);

      // dt is the template that the interface's nets are held relative to; the first CSV to use
      // the interface fixes it to the current template.
      DeviceTemplate dt = intf.getNetsReferencedWRT();
      if (dt == null) {
        intf.setNetsReferencedWRT(devTemplate);
      }

      // handle parent generated csv
      if (devTemplate != dt && dt != null) {
        // pick the first hierarchical instance of current device template
        Net refNet = theNet;
        // Maps the net to its connected net in dt through only the first hierarchical instance of
        // the net's template, so the template needs at least one instance.
        theNet = NetMap.getConnectedNetsAt(theNet, theNet.getDeviceTemplate().getHierarchicalInstances().next(), dt);
        if (theNet == null) {
          ALog.logWarn("Unable to find connection from Net '%s' to any instance of key-net DeviceTemplate '%s'. " +
              "Ignoring interface '%s' assignment on line '%d'.", refNet.getKeyStr(), dt.getKeyStr(), interfaceStr,
              lineNumber);
          // Counts as passed although the interface is not assigned, so the import carries on.
          return true; // just warning, but keep on importing CSV file
        }
      }

      // A net is moved, not copied: it is taken out of any other interface before being added
      // here.
      Interface other = intf.isNetInAnotherInterface(theNet);
      if (other != null) { // if the net is already in an interface, remove it from the original
        other.removeNet(theNet);
      }

      // add net to  interface
      intf.addNet(theNet);
      if (!listToAutoAssign.contains(intf)) {
        listToAutoAssign.add(intf);
      }
      
      // Status is reset after each change; importNetList resets it again after the counts are
      // adjusted.
      intf.resetInterfaceStatus();
    }
    
    // Add the net direction field
    String directionStr = getColumnData(NETDIR_COLUMN, tokens);
    if (directionStr != null && !directionStr.isEmpty()) {
        // The direction text must exactly match an enum constant name; valueOf throws
        // IllegalArgumentException otherwise, and importNetList catches only IOException.
        Net.Direction netDirection = Net.Direction.valueOf(directionStr);
        theNet.setValue(Net.getDirectionFieldName(), netDirection);
    }

    return true;
  }

  /**
   * Handles a line of the form net,path,pins,path,pins,... where each pins cell holds names
   * separated by spaces.
   */
  protected boolean processNetPortLine(String line, int lineNumber) {

    String[] tokens = line.split(",");
    if (tokens.length == 0) {
      return false;
    }

    // Both header routes in this class put Net at index 0 for this format, and the tokens are read
    // by fixed position below.
    if (mHeaderIndices.get(NET_COLUMN) != 0) { // right now the Net has to be in the first column
        ALog.logError("The %s should be in the first column.\n", NET_COLUMN);
        return false;
    }

    // find the net by name
    String netName = tokens[0];
    netName = netName.trim();
    if (netName.isEmpty()) {
        ALog.logInfo("On line %d there is no net specified", lineNumber);
        return false;
    }

    // Counts complete path/pins pairs. "n1,./a,p1 p2,./b,q" gives 5 tokens, so (5-1)/2 = 2 pairs;
    // in "n1,./a" the path has no pins cell, and (2-1)/2 = 0 drops it.
    int numberOfPaths = (tokens.length - 1)/2;
    // process path/pins pair, line may contain multiple pairs
    // tricky here, (tokens.length-1)/2 should be an integer
    for (int paths = 0; paths < numberOfPaths; paths++ ) {
      String pathName = tokens[paths * 2 + 1];
      String portList = tokens[paths * 2 + 2];
      // Splits on single spaces, the same separator exportNetPortList writes between pin names.
      String[] ports = portList.split(" ");
      // multiple ports for this path
      for (String port : ports) {
        updateNet(line, lineNumber, netName, pathName, port);
      }
    }

    return true;
  }

  /**
   * Resolves pathName relative to the top template, finds the pin there, records the assignment,
   * and changes the connection only when the pin does not already reach the requested net.
   */
  protected void updateNet(String line, int lineNumber, String netName, String pathName, String portName) {
    DevicePath relPath = DevicePath.fromString(mDb, pathName, mTopDevPath.getDeviceTemplate(), true);
    if (relPath == null) {
      ALog.logWarn("Line %d: Invalid path '%s/%s'.", lineNumber, mTopDevPath, pathName);
      ALog.logWarn("       > %s", line);
      return;
    }

    DeviceTemplate dt = relPath.getDeviceTemplate();
    PinTemplate dtp = dt.getPinByName(portName);
    if (dtp == null) {
      ALog.logWarn("Line %d: Invalid pin '%s' for path '%s/%s'.", lineNumber, portName, mTopDevPath, pathName);
      ALog.logWarn("       > %s", line);
      return;
    }

    DevicePath fullPath = mTopDevPath.addPath(relPath);
    // Null when the full path has no actual device, in which case only the template-level
    // connection changes.
    PinInstance dPort = (fullPath.getDevice() == null) ? null :  fullPath.getDevice().getPin(dtp);

    // record every assignment so conflicting duplicates can be reported
    addImportAssignment(HierInst.create(fullPath, dtp), netName, lineNumber);
    
    // The highest net that the pin's net reaches along relPath decides whether anything changes.
    Net curTopNet = NetMap.getTopmostNet(dtp.getNet(), relPath);
    // Nothing to do when the pin already reaches a net of this name owned by the root template, or
    // when the pin template has no net.
    if ((netName.equals(curTopNet.getName()) && (curTopNet.getDeviceTemplate() == relPath.getRoot()))
        || dtp.getNet() == null) {
        return;
    }

    // The old name is shown only if the reached net belongs to the root; otherwise it is reported
    // as empty.
    String oldNetName = (curTopNet.getDeviceTemplate() == relPath.getRoot()) ? curTopNet.getName() : "";
    // The label is "Pin" for "." or a blank path; otherwise "./" is stripped, so "./u1/u2" prints
    // as "u1/u2 pin".
    ALog.flogInfo("'%s' '%s' net changed from '%s' to '%s'.",
      (pathName.equals(".") || pathName.trim().isEmpty()) ? "Pin" :
      ((pathName.startsWith("./") ? pathName.substring(2) : pathName) + " pin"), portName, oldNetName, netName);

    // An empty relative path means the pin belongs to the top template itself, so the net is found
    // or created there and attached directly; deeper pins are connected through the hierarchy by
    // NetMap.
    if (relPath.isEmpty()) {
      Net net = dt.getNet(netName);
      if (net == null) {
        net = dt.createNet(netName);
      }
      dtp.setNet(net);
    } else {
      // attach dtp to a net
      NetMap.mapThroughPath(relPath, dPort, netName);
    }

    if (dPort != null) {
      // Marks the pin instance as having got its net from a CSV import.
      dPort.setNetSetterType(PinInstance.NetSetterType.CSV);
    }

  }

  /**
   * Record the assignment in mPin2NetName, which is used when checking redundant assignment 
   */
  protected void addImportAssignment(HierInst<PinTemplate> hPinT, String netName, long lineNum ) {
    Map<String, List<Long>> netName2Lines = mPin2NetName.computeIfAbsent(hPinT, k -> new HashMap<String, List<Long>>());
    List<Long> lines = netName2Lines.computeIfAbsent(netName, k -> new LinkedList<Long>());
    lines.add(lineNum);
  }


  /**
   * Report the pins that were assigned to more than one net during the import
   * 
   * @param rootDevT device template the reported pin paths are relative to
   */
    protected void reportImportDuplicates(DeviceTemplate rootDevT) {
        // Keeps only pins with more than one distinct net name, ordered by the entry's string form
        // so the report order is stable.
        mPin2NetName.entrySet().stream()
                .filter(ent -> ent.getValue().size() > 1)
                .sorted((a,b) -> a.toString().compareTo(b.toString()))
                .forEach(ent -> {
                    HierInst<PinTemplate> hPinT = ent.getKey();
                    HashMap<String, List<Long>> netName2Lines = ent.getValue();
                    // The path part is omitted when the pin has no path or an empty one.
                    DevicePath relPath = (hPinT.first == null || ((DevicePath)hPinT.first).isEmpty())
                            ? null
                            : ((DevicePath)hPinT.first).getRelativePathFromAnchor(rootDevT);
                    // A min over a negated comparison picks the net whose highest line number is
                    // largest, which is the one written last. {n1:[4], n2:[9]} gives n2, matching
                    // the later line overriding the earlier one.
                    String lastNetName = netName2Lines.entrySet().stream()
                            .min((a,b) -> -Long.compare(a.getValue().stream().max(Long::compare).orElse(0L),
                                                      b.getValue().stream().max(Long::compare).orElse(0L)))
                            .map(Map.Entry::getKey).orElse("");
                    ALog.logWarn("The pin %s%s was specified multiple times with conflicting nets, the last specified Net '%s' was used.",
                            relPath != null && !relPath.isEmpty() ? String.format("%s ", relPath) : "",
                                                  hPinT.second.getName(), lastNetName);
                    // Then lists each conflicting net in alphanumeric order with its line numbers.
                    netName2Lines.entrySet().stream()
                            .sorted((a,b) -> AAlphaNumComp.comp(a.getKey(), b.getKey()))
                            .forEach(netNameAndLines -> {
                                String netName   = netNameAndLines.getKey();
                                List<Long> lines = netNameAndLines.getValue();
                                ALog.logWarn("  Net '%s' specified at line%s %s.", netName, lines.size() == 1 ? "" : "s", lines.stream().map(l -> Long.toString(l)).collect(Collectors.joining(", ")));
                            });
                });                    
    }


  /**
   * parse the header line and get the column indices
   */
  private boolean tryParseHeader(String header) {

    String[] tokens = header.split(",");

    // A header of nothing but commas gives zero tokens and is rejected; the map is created only
    // for non-empty token lists.
    if (tokens.length > 0) {
      mHeaderIndices = new HashMap<>();
    } else {
      return false;
    }

    // is with interface or not in header
    if (mOnlyReadNet) {
        // In nets mode every token must be exactly Net, Interface or the direction field name, in
        // any order or subset; a surrounding space or unknown name rejects the header.
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];

            if (token.equals(NET_COLUMN)) {
                mHeaderIndices.put(NET_COLUMN, i);
            } else if (token.equals(INTERFACE_COLUMN)) {
                mHeaderIndices.put(INTERFACE_COLUMN, i);
            } else if (token.equals(NETDIR_COLUMN)) {
                mHeaderIndices.put(NETDIR_COLUMN, i);
            } else {
                // A partly filled map is left here, but useDefaultHeader replaces it when the
                // header is rejected.
                return false;
            }
        }
    } else {
        if (header.equals(NET_COLUMN+","+PINS_COLUMN)) {
            mHeaderIndices.put(NET_COLUMN, 0);
        } else {
            return false;
        }
    }

    return true;
  }

  /**
   * Fixes Net at 0, then either Interface at 1 and direction at 2, or the pins column at 1; the
   * text it returns is only used in the log message.
   */
  private String useDefaultHeader() {
    int index = 0;
    String header = NET_COLUMN; // Net should always be first

    mHeaderIndices = new HashMap<>();
    mHeaderIndices.put(NET_COLUMN, index++);

    if (mOnlyReadNet) {
        mHeaderIndices.put(INTERFACE_COLUMN, index++);
        header = header + "," + INTERFACE_COLUMN;
        mHeaderIndices.put(NETDIR_COLUMN, index++);
        header = header + "," + NETDIR_COLUMN;
    } else {
        mHeaderIndices.put(PINS_COLUMN, index++);
        header = header + "," + PINS_COLUMN;
    }
    return header;
  }

  public void exportCSV(String topPathString, String filePath, int depth, boolean onlySelectedDevices,
                        boolean onlySelectedPorts, boolean absolutePaths) {
    if (mDb == null) {
      return;
    }

    setTopDevPath(topPathString);
    setDepth(depth);
    setOnlySelectedDevices(onlySelectedDevices);
    setOnlySelectedPorts(onlySelectedPorts);
    setAbsolutePaths(absolutePaths);

    exportCSV(filePath);
  }

  /**
   * Requires the top path to be set already; any exception from opening or writing the file is
   * logged as a warning, not thrown.
   */
  public void exportCSV(String filePath) {
    if (mTopDevPath == null) {
      return;
    }
    try (PrintStream out = new PrintStream(filePath)) {
      ALog.logInfo("The netlist for %s will be written to %s.", mTopDevPath, filePath);
      exportNetPortList(out);
    } catch (Exception e) {
      ALog.logWarn(e, "Can not open " + filePath);
    }
  }

  /**
   * Replays the same settings as command strings on a temporary script variable through Cp.exec,
   * then unsets that variable.
   */
  public static void cpExportCSV(String topPathString, String filePath, int depth, boolean onlySelectedDevices,
                               boolean onlySelectedPorts, boolean absolutePaths) {
    Cp.exec("_netLister = new com.velvevik.acl.netlister.NetLister(curDb());");
    Cp.exec("_netLister.setTopDevPath(\"%s\");", topPathString);
    Cp.exec("_netLister.setDepth(%d)", depth);
    Cp.exec("_netLister.setOnlySelectedDevices(%b);", onlySelectedDevices);
    Cp.exec("_netLister.setOnlySelectedPorts(%b);", onlySelectedPorts);
    Cp.exec("_netLister.setAbsolutePaths(%b);", absolutePaths);
    Cp.exec("_netLister.exportCSV(%s);", Cp.getFileAsArgument(filePath));
    Cp.exec("unset(\"_netLister\");");
  }

  public static void exportCSV(DevicePath topPath, String filePath, boolean doInterfaces) {
      exportCSV (topPath, filePath, doInterfaces, false);
  }

  /**
   * Static, so it uses none of the instance fields; a null, database-less or empty top path is
   * rejected with an error.
   */
  public static void exportCSV(DevicePath topPath, String filePath, boolean doInterfaces, boolean includeNetDirection) {
    if (topPath == null || topPath.getDb() == null || topPath.isEmpty()) {
      ALog.logError("The specified top device path '%s' is invalid.", topPath);
      return;
    }
    try (PrintStream out = new PrintStream(filePath)) {
      ALog.logInfo("Writing netlist for '%s' to '%s'.", topPath.toString(), filePath);
      exportNetInterfaceList(topPath, doInterfaces, includeNetDirection, out);
    } catch (FileNotFoundException e) {
      ALog.logWarn("Can not open " + filePath);
    }

  }

  private void importNetList(BufferedReader input) {
    // The top path's template owns the nets created or changed in nets mode.
    DeviceTemplate devTemplate = mTopDevPath.getDeviceTemplate();
    if (devTemplate == null) {
      ALog.logError("No template found for device path '%s'.", mTopDevPath);
      return;
    }

    // start the change transaction
    try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Import Nets CSV")) {
      int lineNumber = 1;
      int passCount = 0;
      long startNum = devTemplate.getNetCount();
      String curLine = input.readLine();
      listToAutoAssign = new HashSet<Interface>();

      while (curLine != null) {
        // Try parsing the header
        if (lineNumber == 1){
          if (tryParseHeader(curLine)){
            ALog.logInfo("Detect CSV header %s successfully.", curLine);
            // read in the next line
            curLine = input.readLine();
            lineNumber++;
            continue;
          }else{
            String header = useDefaultHeader();
            ALog.logWarn("Failed on parsing header. Use default %s header.", header);
            // process the current line as data, do not loss this line.
          }
        }

        boolean pass = false;
        if (mOnlyReadNet) {
            pass = processNetInterfaceLine(devTemplate, curLine, lineNumber);
        } else {
            pass = processNetPortLine(curLine, lineNumber);
        }

        if (pass) {
          passCount++;
        }

        // read in the next line
        curLine = input.readLine();
        lineNumber++;
      }

      // assign the pins to the interface
      for (Interface intf : listToAutoAssign) {
        InterfaceCmds.assignExistingPinsToFloorplan(intf, mAssignIOPadsToFloorplan);
      }

      for (Interface intf : listToAutoAssign) {
          // expected IO count should be at least the count of those assigned via new import CSV
          int minCnt = intf.getNets(true).size();
          // For example, with 5 nets now in the interface and an expected count of 3, the expected
          // count becomes 5; it is never lowered.
          if(minCnt > intf.getExpectedIOCount()){
            intf.setExpectedIOCount(minCnt);
          }

          // update the ancestors' net counts after the assignment
          intf.adjustAncestorsCountForNetsIfNecessary(true);
        }
      for (Interface intf : listToAutoAssign) {
        intf.resetInterfaceStatus();
      }

      // New nets are the change in the template's net count since the import began.
      if (mOnlyReadNet) {
          ALog.logInfo("%s nets processed for device template '%s'.", passCount, devTemplate.getKeyStr());
          ALog.logInfo("%d new nets added to device template '%s'.", devTemplate.getNetCount() - startNum,
                       devTemplate.getKeyStr());
      }
      
      // Runs inside the transaction, after all lines have been recorded.
      reportImportDuplicates(devTemplate);
    } catch (IOException e) {
      ALog.logError(e);
    }
  }

  private void exportNetPortList(PrintStream out) {
    Design design = Design.getDesign(mDb);
    Selection s = null;

    int totalNetsWritten = 0;
    int totalPinsWritten = 0;

    // The selection is fetched only when a selection filter is on; otherwise s stays null and is
    // only read behind those flags.
    if (mOnlySelectedDevices || mOnlySelectedPorts) {
      s = design.getCurSelection();
    }

    String columns = NET_COLUMN + "," + PINS_COLUMN;
    out.println(columns);

    ArrayList<Net> designNets = new ArrayList<Net>();
    // Unused nets are dropped, and the rest are sorted alphanumerically by name.
    for (Net net : mTopDevPath.getDeviceTemplate().getNets()) {
      if (net.isUnused()) {
        continue;
      }
      designNets.add(net);
    }

    Collections.sort(designNets, (a, b) -> AAlphaNumComp.get().compare(a.getName(), b.getName()));

    for (Net net : designNets) {
      HashMap<DevicePath, PortList> devicePathToPortList = new HashMap<DevicePath, PortList>();

      // add the pins on the top net
      PortList pl = new PortList();
      // The top path always gets an entry, even if it stays empty; empty lists are skipped when
      // printing.
      devicePathToPortList.put(mTopDevPath, pl);
      for (PinTemplate port : net.getPins()) {
        PinTemplate.Type pinType = port.getType();
        // Topology points, wire ends and virtual pins are never written.
        if (pinType != PinTemplate.Type.TOPOLOGYPOINT && pinType != PinTemplate.Type.WIREEND && !port.getIsVirtual()) {
          Device topDev = mTopDevPath.getDevice();
          PinInstance pinInst = (topDev == null) ? null : PinInstance.getPinInstance(topDev, port);
          // A top-level pin passes the port filter when the selection holds either its instance on
          // the top device or the pin template.
          if (mOnlySelectedPorts && !s.contains(pinInst) && !s.contains(port)) {
            continue;
          }
          pl.add(port);
        }
      }

      // add children of paths for this top net
      for (APair<DevicePath, Net> p : NetMap.getDescendantNetsWithPaths(mTopDevPath, net)) {
        DevicePath dp = p.first;
        int thisDepth = mTopDevPath.depthTo(new DevicePath(dp));
        // A descendant is skipped when it is deeper than the depth limit, or when device filtering
        // is on and its last device is not selected.
        if ((mDepth > -1 && thisDepth > mDepth) || (mOnlySelectedDevices && !s.contains(dp.getLast()))) {
          continue;
        }
        PortList apl = devicePathToPortList.get(dp);
        Net n = p.second;

        // collect the real pins of the child net
        for (PinTemplate port : n.getPins()) {
          if (port.getType() == PinTemplate.Type.TOPOLOGYPOINT || port.getType() == PinTemplate.Type.WIREEND
              || port.getIsVirtual()) {
            continue;
          }
          Device d = dp.getLast();
          // Pins with no instance on the device are skipped.
          PinInstance aPinInstance = d.getPin(port);

          if ((aPinInstance == null) || (mOnlySelectedPorts && !s.contains(aPinInstance))) {
            continue;
          }

          // Lists are created lazily, so a descendant path with no eligible pins gets no entry;
          // several descendant nets on the same path share one list.
          if (apl == null) {
            apl = new PortList();
            devicePathToPortList.put(dp, apl);
          }

          apl.add(port);
        }
      }

      ArrayList<DevicePath> devicePathsOnThisNet = new ArrayList<DevicePath>(devicePathToPortList.keySet());
      if (devicePathsOnThisNet.isEmpty()) { // Net is not connected to anything, skip printing it
        continue;
      }
      // Paths are ordered by their string form, and each path's pins are sorted before writing.
      Collections.sort(devicePathsOnThisNet, (a, b) -> a.toString().compareTo(b.toString()));

      StringBuilder line = new StringBuilder();
      for (DevicePath path : devicePathsOnThisNet) {
        PortList apl = devicePathToPortList.get(path);
        if (apl != null && !apl.isEmpty()) {
          Collections.sort(apl);
          // The net name is written only before the first non-empty path, so a net with no
          // eligible pins produces no line at all.
          if (line.length() == 0) {
            line.append(net.getName());
          }
          totalNetsWritten++;
          line.append(",");
          if (mAbsolutePaths) {
            line.append(path);
          } else {
            DevicePath child = path;
            // Relative paths are computed from the top path, the form updateNet resolves on
            // import.
            DevicePath rPath = mTopDevPath.getRelativePath(child);
            line.append(rPath.toString());
          }
          line.append(",");
          // Pins are joined with single spaces, so the line reads back through processNetPortLine.
          boolean first = true;
          for (PinTemplate dp : apl) {
            if (!first) {
              line.append(" ");
            }
            line.append(dp.getName());
            totalPinsWritten++;
            first = false;
          }
        }
      }
      if (line.length() > 0) {
        out.println(line);
      }
    }
    ALog.logInfo("A total of %d nets and %d pins were output.", totalNetsWritten, totalPinsWritten);
  }

  /**
   * The header holds only the columns asked for, but each row always has two separators; with
   * interfaces and no direction, net n1 in an interface prints as "n1,<interface path>,".
   */
  private static void exportNetInterfaceList(DevicePath topPath, boolean doInterfaces, boolean includeNetDirection, PrintStream out) {
    String header = NET_COLUMN;
    if (doInterfaces) {
        header = header + "," + INTERFACE_COLUMN;
    }
    if (includeNetDirection) {
        header = header + "," + NETDIR_COLUMN;
    }
    out.println(header);

    int totalNetsWritten = 0;
    int totalInterfacesWritten = 0;
    Db db = topPath.getDb();

    // Takes the nets of the path's last element, drops unused ones and sorts the rest
    // alphanumerically.
    List<Net> designNets = topPath.getLast().getNets().stream().filter(net -> !net.isUnused())
                                  .collect(Collectors.toList());

    Collections.sort(designNets, AAlphaNumComp.get());

    for (Net net : designNets) {
      totalNetsWritten++;
      StringBuilder line = new StringBuilder();
      line.append(net.getName());
      line.append(",");

      if (doInterfaces) {
        // The interface cell stays blank when the net belongs to no interface.
        Interface intf = Interface.findInterface(db, net);
        if (intf != null) {
          totalInterfacesWritten++;
          line.append(intf.toStringPath());
        }
      }

      line.append(",");
      if (includeNetDirection) {
          Net.Direction netDirection = net.getDirection();
          if (netDirection != null) {
              line.append(netDirection.toString());
          }
      }
      out.println(line);
    }
    // The interface count is reported only when interfaces were exported.
    if (doInterfaces) {
      ALog.logInfo("A total of %d nets were written and %d interfaces were written", totalNetsWritten,
                   totalInterfacesWritten);
    } else {
      ALog.logInfo("A total of %d nets were written", totalNetsWritten);
    }
  }

}

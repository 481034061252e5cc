/*
 * Writes a structural Verilog netlist for the hierarchy below one device path into a file. write
 * resolves the path and opens a PrintWriter, writeVerilog prints a header and records the start
 * template, and writeModuleFor emits one module and then recurses depth-first into the child
 * templates, with writeChildDevice formatting each instance. Per-template data lives in
 * DeviceTemplateInfo objects that DeviceTemplateInfoMap creates lazily: sorted ports, bus
 * grouping, whether the definition is omitted, and whether the module has been written. Bus-shaped
 * ports are collapsed into vectors, and BusConnections with BusAssignments turn a child bus's
 * bit-by-bit parent nets into slice concatenations, zero padding and intermediate wires. Setters
 * must be called before write, since options are read when each template's info is first built and
 * that info, including its written flag, stays cached for the exporter's life.
 */
package com.velvevik.orbit.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.verilog.VerilogIdentifier;
import com.velvevik.acl.verilog.VerilogSyntax;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.NetFilters;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class VerilogExport {
	
	/**
	 * Global switch read by writeModuleFor: when true, '[' and ']' in each instance name become
	 * '_' before the name is checked against identifiers already used, so "u[3]" is written as
	 * "u_3_". It is shared by every exporter in the process.
	 */
	public static boolean ReplaceSquareBracketsWithUnderscoresInInstNames = false;
	
	public static final String KW_MODULE = "module";
	
	/**
	 * Matches the zero-fill literals built by BusAssignments.outputAndResetUnassigned, such as
	 * "3'b000", so BusAssignments can pick those padding pieces out when it adds intermediate
	 * wires.
	 */
	protected static Pattern Bit0PaddingRegex = Pattern.compile("[0-9]+'b0+");
	
	public static final String PORTTYPE_IN = "input";
	public static final String PORTTYPE_OUT = "output";
	public static final String PORTTYPE_IO = "inout";
	
	/**
	 * Template value key; when a template holds Boolean true under it, DeviceTemplateInfo marks
	 * its definition omitted, so instances of it are still written but no module body is.
	 */
	public static final String OMIT_FROM_VERILOG_DEFINITION_FIELD = "omitFromVerilogDefinition";
	
	/**
	 * Which nets of a template become module ports; exportPort evaluates it, with
	 * mExportAsPortsTop for the start template and mExportAsPorts for all others.
	 */
	public static enum ExportAsPorts {
		AllNets("All Nets"),
		NetsMappedUp("Nets Mapped up"),
		NetsWithExternalPorts("Nets With External Ports"),
		NetsWithExternalPortsOnSubstrate("Nets With External Ports On Same Substrate");

		protected String mLabel;

		ExportAsPorts(String label) {
			mLabel = label;			
		}

		public String getLabel() {
			return mLabel;
		}
	}

	/**
	 * Named comparator choices for ordering child instances; the "<Default>" entry captures
	 * DefaultDeviceSort's value at class initialization. A null comparator given to
	 * Collections.sort means the devices' natural ordering.
	 */
	public static final LinkedList<APair<String, Comparator<Device>>> DeviceSort = new LinkedList<>();
	
	public static Comparator<Device> DefaultDeviceSort = null;
	static {
		DeviceSort.add(APair.create("<Default>", DefaultDeviceSort));
	}

	/**
	 * When true, getPortType checks every pin reached through the net's getDescendantPins,
	 * unwrapped from HierInst; when false, only the net's own pin templates.
	 */
	protected static boolean GetPortTypeChecksAllDescendants = true;

	protected Db mDb;
	protected DevicePath mStartDevicePath;
	protected DeviceTemplate mStartDeviceTemplate;

	protected String mOutFilePath;

	/**
	 * Copied from DefaultDeviceSort when the exporter is constructed, so changing the static
	 * afterwards does not affect existing exporters.
	 */
	protected Comparator<Device> mDeviceSort = DefaultDeviceSort;
	protected boolean mUseDefOutNames = false;
	protected boolean mExportLeafDefs = true;
	protected boolean mExportLeafDefsSynth = true;
	protected boolean mExportLeafDefsLef = true;
	/**
	 * For templates whose definition is omitted, ports take the name of the first pin on the net
	 * after sorting, instead of the net name.
	 */
	protected boolean mOmittedDefnInstancesUsePinNames = false;
	protected boolean mUseNetUnusedForUnconnectedPorts = false;
	/**
	 * When true, each port carries its net's sorted pin templates; those pin names are declared as
	 * module ports, tied to a net-named wire with tran, and such ports are never grouped into
	 * buses.
	 */
	protected boolean mUsePhysPinNamesForPorts = false;
	/**
	 * When true, leaf templates get no net-named wire and no tran bridges for physical-pin ports.
	 */
	protected boolean mLeafsOmitSignalInfo = false;

	/**
	 * Templates listed here always have their definitions omitted, and their instances connect
	 * only the ports exportPort accepts.
	 */
	protected HashSet<DeviceTemplate> mStopTemplates = new HashSet<>();

	protected ExportAsPorts mExportAsPortsTop = ExportAsPorts.NetsMappedUp;
	protected ExportAsPorts mExportAsPorts = ExportAsPorts.NetsMappedUp;

	/**
	 * Open only while write runs; every output helper writes through it.
	 */
	protected PrintWriter mOutput = null;
	
	protected VerilogIdentifier mVerilogIdentifier = new VerilogIdentifier();
	
	/**
	 * Options are read when an entry is created, so they must be set before write; entries also
	 * carry the flag that keeps each module from being written twice.
	 */
	protected DeviceTemplateInfoMap mDeviceTemplateInfo = new DeviceTemplateInfoMap();
	
	///////////////////////////////
	/// Initialization
	///////////////////////////////

	public VerilogExport(Db db, String outputFilePath) {
		mDb = db;
		mOutFilePath = outputFilePath;
	}
	
	///////////////////////////////
	/// Configuration
	///////////////////////////////

	public void setExportAsPortsTop(ExportAsPorts option) {
		mExportAsPortsTop = option;
	}

	public void setExportAsPorts(ExportAsPorts option) {
		mExportAsPorts = option;
	}

	public void setUseDefOutNames(boolean b) {
		mUseDefOutNames = b;
	}

	public void setExportLeafDefs(boolean b) {
		mExportLeafDefs = b;
	}

	public void setExportLeafDefsSynth(boolean b) {
		mExportLeafDefsSynth = b;
	}

	public void setExportLefDefinedLeafs(boolean b) {
		mExportLeafDefsLef = b;
	}
	
	/**
	 * Only affects templates whose definitions are omitted, and only if set before their info is
	 * built.
	 */
	public void setUnexportedLeafModuleInstancesUsePinNames(boolean b) {
		mOmittedDefnInstancesUsePinNames = b;
	}

	public void setUseNetUnusedForUnconnectedPorts(boolean b) {
		mUseNetUnusedForUnconnectedPorts = b;
	}

	public void setUsePhysPinNamesForPorts(boolean b) {
		mUsePhysPinNamesForPorts = b;
	}

	public void setLeafsOmitSignalInfo(boolean b) {
		mLeafsOmitSignalInfo = b;
	}

	public void setDeviceSort(Comparator<Device> sort) {
		mDeviceSort = sort;
	}

	/**
	 * Resolves the key through the Db; an unknown key is logged and ignored rather than failing
	 * the export.
	 */
	public void addStopTemplate(String stopDeviceTemplateKey) {
		DeviceTemplate stopTemplate = mDb.getByKeyStr(DeviceTemplate.class, stopDeviceTemplateKey);
		if (stopTemplate == null) {
			ALog.logError("Invalid DeviceTemplate key '%s' specified to VerilogExport.addStopTemplate, it is being ignored.", stopDeviceTemplateKey);
			return;
		}
		addStopTemplate(stopTemplate);
	}

	/**
	 * A null template is ignored, and adding one twice has no effect since the templates are kept
	 * in a set.
	 */
	public void addStopTemplate(DeviceTemplate stopTemplate) {
		if (stopTemplate == null)
			return;
		mStopTemplates.add(stopTemplate);
	}

	///////////////////////////////
	/// Verilog construction
	///////////////////////////////

	public boolean write() {
		// Exports from the path "/".
		return write("/");
	}

	/**
	 * Returns true only if the path resolves, the file opens, writeVerilog returns true without
	 * throwing, and the writer reports no error.
	 */
	public boolean write(String startDevicePath) {
		mStartDevicePath = DevicePath.fromString(mDb, startDevicePath);
		if (mStartDevicePath == null) {
			ALog.logError("Invalid device path '%s'.", startDevicePath);
			return false;
		}

		boolean res = false;
		File f = new File(mOutFilePath);
		try {
			// new PrintWriter(File) creates the file or truncates an existing one;
			// FileNotFoundException covers a path that cannot be opened.
			mOutput = new PrintWriter(f);
		} catch (FileNotFoundException e) {
			ALog.logError(e, "Unable to open specified file '%s' for writing.", mOutFilePath);
			return false;
		}
		// Any Throwable, errors included, is logged so the writer is still checked and closed
		// below; res stays false in that case.
		try {
			res = writeVerilog();
		} catch(Throwable t) {
			ALog.logError(t, "There we an unexpected exception while writing Verilog.");
			// whatever was written so far is kept
		}
		// PrintWriter swallows IOExceptions; checkError flushes and reports whether any occurred,
		// turning an otherwise successful run into false.
		if (mOutput.checkError()) {
			ALog.logError("There was an error writing the file '%s'.", mOutFilePath);
			res = false;
		} else {
			ALog.logInfo("Verilog output complete.");
		}
		mOutput.close();
		return res;
	}

	protected boolean writeVerilog() {
		ALog.logInfo("Writing Verilog to '%s'...", mOutFilePath);

		outputln("// %s version %s", OrbitIO.getApp().getName(true), OrbitIO.getApp().getVersion());
		outputln("// Build: %s (%s)", ABuildInfo.getVersion(), ABuildInfo.getTimestamp());
		outputln("// User: %s", System.getProperty("user.name"));
		outputln("// Time: %s", new Date());
		String file = mDb.getCanonicalPath();
		outputln("// Source design: %s", file != null ? file : "<Unsaved Design>");

		// Must be set before writeModuleFor, because exportPort compares each device's template
		// with it to choose the top-level or the general port option.
		mStartDeviceTemplate = mStartDevicePath.getDeviceTemplate();
		boolean res = writeModuleFor(mStartDevicePath);

		return res;
	}

	/**
	 * Emits the module for the template at path, then recursively for its children's templates;
	 * returns false only when the template was already written. Order inside the module: port name
	 * list, direction declarations, wires for pin-named ports, internal wires, tran bridges,
	 * instances, endmodule.
	 */
	protected boolean writeModuleFor(DevicePath path) {
		DeviceTemplate dt = path.getDeviceTemplate();
		DeviceTemplateInfo info = mDeviceTemplateInfo.getInfo(dt); 

		if (info.getOutput()) // multiple devices could reference the same DT, so only output once
			return false;
		info.setOutput(true);

		outputln();
		// Designs are named by their user name, other templates by their name.
		String dtName = (dt instanceof Design) ? ((Design)dt).getUserName() : dt.getName();
		output("%s %s (", KW_MODULE, identifier(dtName));
		LinkedList<VPort> verilogPorts = new LinkedList<>();
		LinkedList<VPort> verilogWires = new LinkedList<>();
		// Ensures each bus is classified once, from the member port met first in sorted order.
		HashSet<String> processedBusses = new HashSet<>();
		
		int portOutputCount = 0;
		// Classifies each port: if exportPort accepts it (for a bus, judged over all its member
		// ports) it becomes a module port; otherwise, if its net maps down into a child, an
		// internal wire; otherwise it is dropped. A bus stands in both lists as its first
		// encountered member port.
		for (VPort port : info.getPorts()) {
			BusInfo busInfo = info.getBusInfo(port);
			if (busInfo != null) {
				String busName = busInfo.getBusName();
				if (processedBusses.contains(busName))
					continue;
				// path.getLast() is the device of this template, and its mapping to its parent
				// decides mapsUp.
				if (exportPort(path.getLast(), AUtil.arrayList(busInfo.getPorts()))) {
					verilogPorts.add(port);
				} else if (mapsDown(busInfo.getPorts())) {
					verilogWires.add(port);
				}
				processedBusses.add(busName);
			} else {
				if (exportPort(path.getLast(), port)) {
					verilogPorts.add(port);
				} else if (mapsDown(port)) {
					verilogWires.add(port);
				}
			}
		}
		
		// Collects names taken by ports and wires so that instance names can be made distinct
		// below.
		HashSet<String> idsUsed = new HashSet<>();
		// A bus member is replaced by its bus name and a physical-pin port contributes one entry
		// per pin. Each entry after the first is preceded by " ,", giving "(", "\tA ,", "\tB",
		// ");" on separate lines.
		for (VPort port : verilogPorts) {
			String portName = port.getName();
			BusInfo busInfo = info.getBusInfo(port);
			if (busInfo != null) {
				String busName = busInfo.getBusName();
				portName = busName;
			}
			if (port.getUsePhysPinName() != null) {
				for(PinTemplate pinT : port.getUsePhysPinName()) {
					if (portOutputCount != 0)
						output(" ,");
					outputln(); portOutputCount++;
					output("\t%s", identifier(pinT.getName()));
					idsUsed.add(pinT.getName());
				}
			} else {
				if (portOutputCount != 0)
					output(" ,"); 
				outputln(); portOutputCount++;
				output("\t%s", identifier(portName));
				idsUsed.add(portName);
			}
		}
		// With no ports the header closes as "module x ();" on one line.
		if (portOutputCount > 0)
			outputln();
		outputln(");");

		// portOutputCount is reused: after this loop it tells later sections whether anything was
		// declared, to decide on blank separator lines.
		portOutputCount = 0;
		processedBusses = new HashSet<>();
		for (VPort port : verilogPorts) {
			BusInfo busInfo = info.getBusInfo(port);
			if (portOutputCount == 0)
				outputln();
			portOutputCount++;
			
			String portName = port.getName();
			if (busInfo != null) {
				// Bus declarations use the highest and lowest member index, so members d[0], d[1],
				// d[3] give "[3:0]", and the direction is computed over all member nets.
				outputln("%s\t[%d:%d]\t%s ;", getPortType(busInfo.getPorts()), busInfo.getRangeMax(), busInfo.getRangeMin(), identifier(busInfo.getBusName()));
			} else {
				String portType = getPortType(port);
				if (port.getUsePhysPinName() != null) {
					for (PinTemplate pinT : port.getUsePhysPinName()) {
						outputln("%s\t%s ;", portType, identifier(pinT.getName()));
					}
				} else {
					outputln("%s\t%s ;", portType, identifier(portName));
				}
			}
		}
		
		LinkedList<VPort> useTran = new LinkedList<VPort>();
		// Physical-pin ports get a wire named after the net and are queued for tran bridging,
		// unless this is a leaf and mLeafsOmitSignalInfo is set.
		if (!(isLeaf(dt) && mLeafsOmitSignalInfo)) {
			for(VPort port : verilogPorts) {
				if (port.getUsePhysPinName() != null) {
					outputln("wire\t%s ;", identifier(port.getName()));
				}
			}
			for(VPort port : verilogPorts) {
				if (port.getUsePhysPinName() != null) {
					useTran.add(port);
				}
			}
		}

		// Internal wires are nets that map into children but are not ports; a bus is declared once
		// over its full index range.
		for (VPort port : verilogWires) {
			String wireName = port.getName();
			BusInfo busInfo = info.getBusInfo(port);
			if (portOutputCount == 0)
				outputln();
			portOutputCount++;
			if (busInfo != null) {
				outputln("wire\t[%d:%d]\t%s ;", busInfo.getRangeMax(), busInfo.getRangeMin(), identifier(busInfo.getBusName()));
			} else {
				outputln("wire\t%s ;", identifier(wireName));
			}
			idsUsed.add(wireName);
		}

		// tran instance names count up across the whole module: a port "A" with pins P1 and P2
		// yields "tran u1( P1 , A );" and "tran u2( P2 , A );", each name passed through
		// identifier.
		long tranId = 0;
		for(VPort port : useTran) {
			if (tranId == 0)
				outputln();
			for (PinTemplate pinT : port.getUsePhysPinName())
				outputln("tran %s( %s , %s );", identifier("u"+(++tranId)), identifier(pinT.getName()), identifier(port.getName()));
		}
		
		// Children are sorted with mDeviceSort, so instance order and recursion order both follow
		// it.
		LinkedList<Device> devices = AUtil.linkedList(dt.getChildren());
		Collections.sort(devices, mDeviceSort);
		LinkedList<DevicePath> childrenOutput = new LinkedList<>();
		int deviceOutputCount = 0;
		for (Device d : devices) {
			if (portOutputCount > 0 && deviceOutputCount == 0)
				outputln();
			deviceOutputCount++;

			DevicePath childPath = new DevicePath(path, d); 
			// With mUseDefOutNames the name comes from DEFOut, given the child path relative to
			// the start path; otherwise it is the device name.
			String deviceName = mUseDefOutNames ? DEFOut.getDefOutName(childPath, mStartDevicePath.getRelativePath(childPath)) : d.getName();
			if (ReplaceSquareBracketsWithUnderscoresInInstNames) {
				deviceName = deviceName.replace('[', '_').replace(']', '_');
			}
			// On a collision the name is rebuilt from the device's own name: "<name>Inst", then
			// "<name>Inst1", "<name>Inst2" and so on until unused. A device "clk" beside a port
			// "clk" becomes "clkInst".
			for (int i = 0; idsUsed.contains(deviceName); ++i) {
				deviceName = String.format("%sInst%s", d.getName(), i == 0 ? "" : i);
			}
			idsUsed.add(deviceName);
			writeChildDevice(d, deviceName);

			childrenOutput.add(childPath);
		}

		outputln("endmodule");
		
		// Child modules follow endmodule, depth-first; omitted definitions are skipped, and
		// writeModuleFor skips templates already written, so each template appears at most once
		// however many instances it has.
		for (DevicePath childPath : childrenOutput) {
			DeviceTemplate childTemplate = childPath.getDeviceTemplate();
			if (mDeviceTemplateInfo.getInfo(childTemplate).getOmitDefn())
				continue;
			writeModuleFor(childPath);
		}
		
		return true;
	}

	/**
	 * Scalar rule: AllNets exports every port; under any option a net that maps up to a parent net
	 * is exported; the two external-port options also accept nets passing the matching NetFilters
	 * filter.
	 */
	protected boolean exportPort(Device d, VPort p) {
		ExportAsPorts exportAsPorts = d.getTemplate() == mStartDeviceTemplate ? mExportAsPortsTop : mExportAsPorts;
		return exportAsPorts == ExportAsPorts.AllNets ||
			mapsUp(d, p) ||
			(exportAsPorts == ExportAsPorts.NetsWithExternalPorts && hasExternalPorts(p)) ||
			(exportAsPorts == ExportAsPorts.NetsWithExternalPortsOnSubstrate && hasExternalPortsOnSubstrate(p));
	}
	
	/**
	 * Bus rule: as for scalars, but mapping up only counts below the start template, or at it when
	 * the top option is NetsMappedUp. Under NetsWithExternalPorts at the top, a bus is exported
	 * only if some member net passes EXTERNAL_PORTS.
	 */
	protected boolean exportPort(Device d, List<VPort> ports) {
		boolean isStartDevT = d.getTemplate() == mStartDeviceTemplate;
		ExportAsPorts exportAsPorts = isStartDevT ? mExportAsPortsTop : mExportAsPorts;
		return exportAsPorts == ExportAsPorts.AllNets ||
		(!isStartDevT || exportAsPorts == ExportAsPorts.NetsMappedUp) && mapsUp(d, ports) ||
		(exportAsPorts == ExportAsPorts.NetsWithExternalPorts && hasExternalPorts(ports)) ||
		(exportAsPorts == ExportAsPorts.NetsWithExternalPortsOnSubstrate && hasExternalPortsOnSubstrate(ports));
	}

	/**
	 * Writes one instance: bus intermediate lines first, then "<template> <name> (", the bus
	 * entries, then scalar ports as ".pin (parent)", one per line and comma-separated. Always
	 * returns true.
	 */
	protected boolean writeChildDevice(Device d, String outputName) {
		// Text for an unconnected scalar port: "NetUnused" when the option is set, otherwise
		// empty, which yields ".A ()".
		String unconnectedPortParameter = mUseNetUnusedForUnconnectedPorts ? "NetUnused" : "";
		DeviceTemplate dt = d.getTemplate();
		DeviceTemplateInfo info = mDeviceTemplateInfo.getInfo(dt);
		LinkedList<VPort> ports = AUtil.linkedList(info.getPorts().iterator());

		// Built before the instance header because its wire and assign lines must be printed ahead
		// of the instance that uses them.
		BusConnections busConnections = new BusConnections(d, outputName);
		
		for (String ibd : busConnections.getIntermediateBusLines()) {
			outputln(ibd);
		}
		
		outputName = identifier(outputName);
		// A name containing '[' gets a leading backslash, making a Verilog escaped identifier,
		// unless it already starts with one; the space after the name in the format below ends the
		// escaped identifier.
		if (outputName.contains("[") && !outputName.startsWith("\\")) {
			outputName = "\\" + outputName;
		}
		output("\t%s %s (", identifier(dt.getName()), outputName);
	
		int portCount = 0;
		for (String entry : busConnections.getVerilogEntries()) {
			if (portCount == 0) 
				outputln();
			if (++portCount != 1)
				outputln(" ,");
			output("\t\t%s", entry);
		}
		
		for(VPort port : ports) {
			if (info.getBusInfo(port) != null)
				continue;  // handled above
			// A template with a written definition gets connections only for ports exportPort
			// accepts, matching the ports its module declares; one with an omitted definition gets
			// all its ports.
			if ( !(info.getOmitDefn() || exportPort(d,port)) )
				continue;
			// Stop templates always have omitted definitions, so the check above passes all their
			// ports; this applies the exportPort filter to them again.
			if (mStopTemplates.contains(d.getTemplate()) && !exportPort(d, port))
					continue;
			// The parent port is the port, in the parent template's info, that holds the net this
			// port maps up to.
			VPort parentPort = getParentVPort(d, port);
			String parentName = (parentPort == null) ? unconnectedPortParameter : identifier(parentPort.getName());
			
			// A non-empty name is padded with spaces, giving ".A ( n1 )"; an empty one gives ".A
			// ()".
			if (parentName.length() > 0)
				parentName = String.format(" %s ", parentName);
		
			// Every physical pin of the port is connected to the same parent net.
			if(port.getUsePhysPinName() != null) {
				for(PinTemplate pinT : port.getUsePhysPinName()) {
					if (portCount == 0)
						outputln();
					if (++portCount != 1)
						outputln(" ,");
					output("\t\t.%s (%s)", identifier(pinT.getName()), parentName);
				}
			} else {
				if (portCount == 0)
					outputln();
				if (++portCount != 1)
					outputln(" ,");
				output("\t\t.%s (%s)", identifier(port.getName()), parentName);
			}
		}

		// The closing ");" goes on its own tab-indented line after any connections; with none it
		// follows "(" directly.
		if (portCount > 0) {
			outputln();
			output("\t");
		}
		outputln(");");
		
		return true;
	}

	/**
	 * fmt is a java.util.Formatter pattern applied through the PrintWriter, so a literal '%' in it
	 * must be doubled.
	 */
	protected void output(String fmt, Object... args) {
		mOutput.format(fmt, args);
	}

	protected void outputln() {
		mOutput.println();
	}

	protected void outputln(String fmt, Object... args) {
		output(fmt, args);
		outputln();
	}

	public static String getPortType(VPort port) {
		return getPortType(ASingletonItr.create(port));
	}

	/**
	 * Maps a driver pin's direction to a Verilog keyword; any other value, null included, logs a
	 * warning and returns null so the caller keeps looking at further driver pins.
	 */
	static String getDriverVPortDirection(PinTemplate pt) {
		PinTemplate.Direction dir = pt.getDirection();
		if (dir != null) {
			if (dir == PinTemplate.Direction.IN)
				return PORTTYPE_IN;
			else if (dir == PinTemplate.Direction.OUT)
				return PORTTYPE_OUT;
			else if (dir == PinTemplate.Direction.INOUT)
				return PORTTYPE_IO;
		}
		ALog.logWarn("Pin '%s' on DeviceTemplate '%s' is marked as a driver pin but it's direction is set to %s; therefore, its direction is being ignored.");
		return null;
	}

	/**
	 * First pass: per port, the first pin marked "tech.driver" with a usable direction fixes that
	 * port's type; INOUT, or IN and OUT on consecutive ports, returns "inout". type holds only the
	 * latest port's result, so a port with no driver pin resets it to null and the second pass
	 * runs.
	 */
	public static String getPortType(Iterable<VPort> ports) {
		/*
		 * driver pins determine the port type
		 */
		LinkedList<VPort> portList = AUtil.linkedList(ports.iterator());
		String type = null;
		for(VPort port : portList) {
			String thisPortType = null;
			Iterable<PinTemplate> pins = GetPortTypeChecksAllDescendants ?
						new ProcessingIterator<HierInst<PinTemplate>, PinTemplate>(port.getNet().getDescendantPins()) {
							@Override
							protected PinTemplate process(HierInst<PinTemplate> in) {
								return in.getDbObject();
							}
						} : port.getNet().getPinTemplates();
			for (PinTemplate pt: pins) {
				Boolean isDriver = (Boolean)pt.getValue("tech.driver");
				if (isDriver == null || !isDriver)
					continue;
				String vdir = getDriverVPortDirection(pt);
				if (vdir != null) {
					thisPortType = vdir;
					break;
				}
			}
			if (PORTTYPE_IO.equals(thisPortType)) {
				return PORTTYPE_IO;
			}
			if (PORTTYPE_OUT.equals(thisPortType) && PORTTYPE_IN.equals(type)) {
				return PORTTYPE_IO;
			}
			if (PORTTYPE_IN.equals(thisPortType) && PORTTYPE_OUT.equals(type)) {
				return PORTTYPE_IO;
			}
			type = thisPortType;
		}
		// Reached only when the last port had a usable driver pin and no conflict was found.
		if (type != null) {
			return type;
		}

		/*
		 * phrased such that in and out pins imply IO port
		 */
		for(VPort port : portList) {
			// The second pass starts with type null and checks every pin: a direction other than
			// IN or OUT, null included, returns "inout" at once. A two-bit bus with one IN pin and
			// one OUT pin also gives "inout".
			Iterable<PinTemplate> pins = GetPortTypeChecksAllDescendants ?
					new ProcessingIterator<HierInst<PinTemplate>, PinTemplate>(port.getNet().getDescendantPins()) {
				@Override
				protected PinTemplate process(HierInst<PinTemplate> in) {
					return in.getDbObject();
				}
			} : port.getNet().getPinTemplates();
			for (PinTemplate pt: pins) {
				PinTemplate.Direction dir = pt.getDirection();
				if (dir == PinTemplate.Direction.IN) {
					if (PORTTYPE_OUT.equals(type)) {
						return PORTTYPE_IO;
					}
					type = PORTTYPE_IN;
				} else if (dir == PinTemplate.Direction.OUT) {
					if (PORTTYPE_IN.equals(type)) {
						return PORTTYPE_IO;
					}
					type = PORTTYPE_OUT;
				} else {
					return PORTTYPE_IO;
				}
			}
		}
		// Reached when no port had any pin, an empty ports iterable included.
		if (type == null) {
			return PORTTYPE_IO;//no pindir info, default to inout
		}
		return type;
	}
	
	/**
	 * True when any port's net maps to a net in the parent through this device; false for no
	 * ports.
	 */
	public static boolean mapsUp(Device device, Iterable<VPort> ports) {
		for (VPort port : ports) {
			if (NetMap.getParentNet(device, port.getNet()) != null)
				return true;
		}

		return false;
	}

	public static boolean mapsUp(Device device, VPort port) {
		return NetMap.getParentNet(device, port.getNet()) != null;
	}

	/**
	 * True when any port's net has a child net, which makes a non-exported net an internal wire.
	 */
	public static boolean mapsDown(Iterable<VPort> ports) {
		for (VPort port : ports) {
			if (NetMap.getChildNets(port.getNet()).hasNext())
				return true;
		}

		return false;
	}

	public static boolean mapsDown(VPort port) {
		return NetMap.getChildNets(port.getNet()).hasNext();
	}

	/**
	 * Any-member tests used for buses; the single-port forms below apply the same filter to one
	 * net.
	 */
	public static boolean hasExternalPorts(Iterable<VPort> ports) {
		for (VPort port : ports) {
			if (NetFilters.EXTERNAL_PORTS.include(port.getNet()))
				return true;
		}

		return false;
	}

	public static boolean hasExternalPorts(VPort port) {
		return NetFilters.EXTERNAL_PORTS.include(port.getNet());
	}

	public static boolean hasExternalPortsOnSubstrate(Iterable<VPort> ports) {
		for (VPort port : ports) {
			if (NetFilters.EXTERNAL_PORTS_ON_SUBSTRATE.include(port.getNet()))
				return true;
		}

		return false;
	}

	public static boolean hasExternalPortsOnSubstrate(VPort port) {
		return NetFilters.EXTERNAL_PORTS_ON_SUBSTRATE.include(port.getNet());
	}

	/**
	 * Null for null arguments, the NOPORT sentinel or a net not mapped upward; otherwise the
	 * parent net's template info, created if needed, supplies the port for that net, which is null
	 * when the parent net is unused and so not a port.
	 */
	protected VPort getParentVPort(Device device, VPort port) {
		if (device == null || port == null || port == BusInfo.NOPORT)
			return null;
		Net parentNet = NetMap.getParentNet(device, port.getNet());
		if (parentNet == null)
			return null;
		DeviceTemplateInfo info = mDeviceTemplateInfo.getInfo(parentNet.getDeviceTemplate());
		return info.getPort(parentNet);
	}
	
	protected String identifier(String in) {
		return mVerilogIdentifier.identifier(in);
	}
	
	protected class DeviceTemplateInfoMap {
		protected HashMap<DeviceTemplate, DeviceTemplateInfo> mTemplate2Info = new HashMap<>();
		
		/**
		 * Later calls return the same object, so its flags and ports persist across the whole
		 * export.
		 */
		public DeviceTemplateInfo getInfo(DeviceTemplate dt)
		{
			DeviceTemplateInfo info = mTemplate2Info.get(dt);
			if (info == null) {
				info = new DeviceTemplateInfo(dt);
				mTemplate2Info.put(dt, info);
			}
			return info;
		}
	}
	
	/**
	 * A name, the net it stands for, and optionally the pin templates whose names replace it.
	 * compareTo orders by AAlphaNumComp.comp on names, setting port order and so bus grouping
	 * order; equality and hashing are by identity since neither is overridden.
	 */
	protected static class VPort implements Comparable<VPort> {
        public static VPort create(String name, Net net) {
            return new VPort(name, net);
        }

        protected String mName;
        protected Net mNet;
        protected List<PinTemplate> mUsePhysPinName = null;
        
        protected VPort(String name, Net net) {
            mName = name;
            mNet = net;
        }

        public String getName() {
            return mName;
        }

        public Net getNet() {
            return mNet;
        }

        public void setUsePhysPinNames(List<PinTemplate> pins) {
        	mUsePhysPinName = pins;
        }
        
        public List<PinTemplate> getUsePhysPinName() {
        	return mUsePhysPinName;
        }
        
        @Override
        public int compareTo(VPort other) {
            return AAlphaNumComp.comp(getName(), other.getName());
        }
    }

	/**
	 * A template with no children counts as a leaf.
	 */
	protected static boolean isLeaf(DeviceTemplate dt) {
		return !dt.getChildren().hasNext();
	}

	public static boolean isLefLeaf(DeviceTemplate dt) {
		return dt.getSourceType() == DeviceTemplate.SourceType.LEFDEF && isLeaf(dt);
	}

	public static boolean isSynthLeaf(DeviceTemplate dt) {
		return dt.getIsSynthesized() && isLeaf(dt);
	}
	
	/**
	 * Per-template export data: whether the definition is omitted, the ports built from the
	 * template's nets, their bus grouping, and whether the module has been written.
	 */
	protected class DeviceTemplateInfo {
		protected DeviceTemplate mDeviceTemplate;
		protected boolean mOmitDefn = false;
		protected LinkedList<VPort> mPorts = Lists.newLinkedList();
		protected HashMap<Net, VPort> mNet2Port = Maps.newHashMap();
		protected Buses mBuses;
		protected boolean mOutput = false;
		
		public DeviceTemplateInfo(DeviceTemplate dt) {
			mDeviceTemplate = dt;

			// With leaf definitions disabled every leaf is omitted; otherwise synthesized or
			// LEF/DEF leaves are omitted by their own flags.
			if (!mExportLeafDefs && isLeaf(dt)) {
				mOmitDefn = true;
			} else {
				if (!mExportLeafDefsSynth && isSynthLeaf(dt)) {
					mOmitDefn = true;
				}
				if (!mExportLeafDefsLef && isLefLeaf(dt)) {
					mOmitDefn = true;
				}
			}
			Boolean omit = (Boolean)mDeviceTemplate.getValue(OMIT_FROM_VERILOG_DEFINITION_FIELD);
			if (omit != null && omit) {
				mOmitDefn = true;
			}
			if (mStopTemplates.contains(dt)) {
				mOmitDefn = true;
			}
			// Gather ports here
			for (Net net : dt.getNets()) {
				// Unused nets never become ports, so getParentVPort returns null for them.
				if (net.isUnused())
					continue;
				
				String portName = net.getName();
				// The omission decision comes first because naming depends on it: a net "n1" with
				// pins B and A in an omitted template gets the port name "A" when the option is
				// set. Uses PinTemplate's natural order.
				if (mOmittedDefnInstancesUsePinNames && getOmitDefn()) {
					LinkedList<PinTemplate> pins = AUtil.linkedList(net.getPinTemplates());
					if (pins.size() > 0) {
						Collections.sort(pins);
						portName = pins.get(0).getName(); 
					}
				}
				VPort port = VPort.create(portName, net);
				// Pins are sorted once and stored on the port; a net without pins keeps its net
				// name.
				if (mUsePhysPinNamesForPorts) {
					List<PinTemplate> pins = AUtil.linkedList(net.getPinTemplates());
					Collections.sort(pins);
					if (pins.size() > 0) {
						port.setUsePhysPinNames(pins);
					}
				}
				
				mPorts.add(port);
				mNet2Port.put(net, port);
			}
			// Sorting fixes port order in the module and the first-seen order of buses.
			Collections.sort(mPorts);
			
			mBuses = new Buses();
			
			// Ports whose names VerilogSyntax.isBusName accepts are grouped by base name.
			for(VPort port : mPorts) {
				if (mUsePhysPinNamesForPorts && port.getUsePhysPinName() != null) { // no bus support with customized port names 
					continue;
				}
				String name = port.getName();
				if (VerilogSyntax.isBusName(name)) {
					mBuses.add(port);
				}
			}
		}
		
		public boolean getOmitDefn() {
			return mOmitDefn;
		}
		
		public void setOutput(boolean b) {
			mOutput = b;
		}
		
		public boolean getOutput() {
			return mOutput;
		}
		
		public BusInfo getBusInfo(VPort port) {
			return mBuses.getBus(port);
		}
		
		public IterableIterator<BusInfo> getBuses() {
			return mBuses.itr();
		}
		
		public Iterable<VPort> getPorts() {
			return mPorts;
		}
		
		public VPort getPort(Net net) {
			return mNet2Port.get(net);
		}
	}
	
	/**
	 * The linked map keeps buses in the order their first member was added; the second map finds a
	 * port's bus by identity.
	 */
	protected static class Buses {
		protected LinkedHashMap<String, BusInfo> mName2BusInfo = new LinkedHashMap<>();
		protected HashMap<VPort,BusInfo> mPort2BusInfo = new HashMap<>();
	
		public Buses() {}
		
		/**
		 * Each port is filed under its parsed base name, creating the BusInfo on first sight, so a
		 * new BusInfo always holds at least one port.
		 */
		public void add(VPort port) {
			APair<String, Long> nameAndNum = VerilogSyntax.parseBusName(port.getName());
			BusInfo busInfo = mName2BusInfo.get(nameAndNum.first);
			if (busInfo == null) {
				busInfo = new BusInfo(nameAndNum.first);
				mName2BusInfo.put(nameAndNum.first, busInfo);
			}
			busInfo.addPort(port);
			mPort2BusInfo.put(port, busInfo);
		}
		
		public BusInfo getBus(VPort vport) {
			return mPort2BusInfo.get(vport);
		}
		
		public IterableIterator<BusInfo> itr() {
			return AIterableItr.itr(mName2BusInfo.values());
		}
	}
	
	protected static class BusInfo {
		/**
		 * Sentinel treated as an unconnected bit by getParentVPort and BusAssignments.
		 */
		public static final VPort NOPORT = new VPort(null,null);
		
		protected String mBusName;
		/**
		 * (index, port) pairs sorted lazily by index; each add clears mSorted so the next read
		 * sorts again.
		 */
		protected LinkedList<APair<Long, VPort>> mPorts = new LinkedList<>();
		protected boolean mSorted = false;
		
		public BusInfo(String busName) {
			mBusName = busName;
		}
		
		public void addPort(VPort port) {
			addPort(port, null);
		}
		
		/**
		 * The assert only runs with assertions enabled; callers with an already parsed name can
		 * pass it to skip parsing.
		 */
		public void addPort(VPort port, APair<String, Long> nameAndNum) {
			if (nameAndNum == null)
				nameAndNum = VerilogSyntax.parseBusName(port.getName());
			assert nameAndNum.first.equals(mBusName);
			mPorts.add(new APair<Long,VPort>(nameAndNum.second, port));
			mSorted = false;
		}
		
		public String getBusName() {
			return mBusName;
		}
		
		/**
		 * Like getRangeMax, needs at least one port, as getFirst and getLast throw on an empty
		 * list.
		 */
		public long getRangeMin() {
			if (!mSorted)
				sort();
			return mPorts.getFirst().first;
		}
		
		public long getRangeMax() {
			if (!mSorted)
				sort();
			return mPorts.getLast().first;
		}
		
		/**
		 * Member ports in ascending index order, with the indices dropped.
		 */
		public IterableIterator<VPort> getPorts() {
			if (!mSorted)
				sort();
			return new ProcessingIterator<APair<Long,VPort>, VPort>(mPorts.iterator()) {
				@Override
				protected VPort process(APair<Long, VPort> p) {
					return p.second;
				}
			};
		}

		public Iterable<APair<Long, VPort>> getIndexedPorts() {
			if (!mSorted)
				sort();
			return AIterableItr.itr(mPorts);
		}
		
		protected void sort() {
			Collections.sort(mPorts, new Comparator<APair<Long, VPort>>() {
				@Override
				public int compare(APair<Long, VPort> left, APair<Long, VPort> right) {
					return left.first.compareTo(right.first);
				}
			});
			
			mSorted = true;
		}
	}
	
	/**
	 * One piece of a bus connection: a source expression and the inclusive child bit range it
	 * drives.
	 */
	protected static class BusAssignment {
		protected String src;
		protected long tgtRangeStart;
		protected long tgtRangeEnd;
		
		protected BusAssignment(String src, long tgtRangeStart, long tgtRangeEnd) {
			this.src = src;
			this.tgtRangeStart = tgtRangeStart;
			this.tgtRangeEnd = tgtRangeEnd;
		}
		
		public String getSrc() {
			return src;
		}
		
		public long getTgtRangeStart() {
			return tgtRangeStart;
		}
		
		public long getTgtRangeEnd() {
			return tgtRangeEnd;
		}
	}
	
	/**
	 * Turns one child bus of an instance into the expression connected to it. Bits are walked in
	 * ascending index; consecutive bits whose parents are contiguous bits of one parent bus merge
	 * into a slice, unconnected bits become zero literals or the no-connect name, and pieces are
	 * prepended.
	 */
	protected class BusAssignments {
		protected LinkedList<String> mIntermediateBusDefns = null;
		protected LinkedList<BusAssignment> mAssignments = new LinkedList<BusAssignment>();
		/**
		 * Bit counts with and without a parent; zero connected bits makes BusConnections leave the
		 * bus out of the instance.
		 */
		protected long mConnected = 0; 
		protected long mNotConnected = 0;
    		
		/**
		 * The parent bus slice being built; the start is its first bit, the end its latest bit.
		 */
		protected String mCurSrcName = null;
		protected Long mCurSrcRangeStart = null;
		protected Long mCurSrcRangeEnd = null; // null means no range end
		/**
		 * Child bit range covered by the current piece; null after a one-bit piece, so the next
		 * bit restarts it.
		 */
		protected Long mTgtRangeStart = null;
		protected Long mTgtRangeEnd = null;
		
		
		public BusAssignments(Device device, BusInfo busInfo, String noConnectId) {
			int usedIntermediateWireCount = 0;
			int usedIOPaddingWireCount = 0;
			Long lastIdx = null;
			int curUnAssignGrpSize = 0;
			
			for (APair<Long, VPort> idxPort : busInfo.getIndexedPorts()) {
				if (mTgtRangeStart == null) {
					mTgtRangeStart = mTgtRangeEnd = idxPort.first;
				}
				// Indices missing from the bus count as unconnected: with members d[0] and d[2],
				// d[1] becomes one unassigned bit, later flushed as "1'b0" for target range 1..1.
				if (lastIdx != null && (lastIdx + 1) < idxPort.first) {
					if (curUnAssignGrpSize == 0)
						outputAndReset();
					long unspec = (idxPort.first - lastIdx) - 1;
					curUnAssignGrpSize += unspec;
					mNotConnected += unspec;
					mTgtRangeEnd += (unspec - 1);
				}
				lastIdx = idxPort.first;
				
				VPort vport = idxPort.second;
				VPort parentPort = getParentVPort(device, vport);
				// Without the NetUnused option unconnected bits collect into a zero group;
				// starting a group first flushes any open parent slice.
				if (vport == BusInfo.NOPORT || (parentPort == null && !mUseNetUnusedForUnconnectedPorts)) {
					if (curUnAssignGrpSize == 0)
						outputAndReset();
					curUnAssignGrpSize += 1;
					mNotConnected += 1;
					continue;
				}
				// With the NetUnused option an unconnected bit becomes a one-bit piece tied to
				// noConnectId, such as "u1_NetUnused".
				if (parentPort == null) {
					if (curUnAssignGrpSize == 0)
						outputAndReset();
					else {
						outputAndResetUnassigned(curUnAssignGrpSize);
						curUnAssignGrpSize = 0;
					}
					mNotConnected += 1;
					mAssignments.addFirst(new BusAssignment(noConnectId, idxPort.first, idxPort.first));
					mTgtRangeStart = null;
					mTgtRangeEnd = null;
				} else {
					if (curUnAssignGrpSize > 0) {
						outputAndResetUnassigned(curUnAssignGrpSize);
						curUnAssignGrpSize = 0;
					}
					mConnected += 1;
					String parentName = (parentPort == null) ? null : parentPort.getName(); 
					// A parent that is not a bus bit can't join a slice, so it becomes its own
					// one-bit piece.
					if (!VerilogSyntax.isBusName(parentName)) {
						outputAndReset();
						mAssignments.addFirst(new BusAssignment(parentName, idxPort.first, idxPort.first));
						mTgtRangeStart = null;
						mTgtRangeEnd = null;
					} else {
						APair<String, Long> busNetInfo = VerilogSyntax.parseBusName(parentName);
						String name = busNetInfo.first;
						Long bit = busNetInfo.second;
						if (!name.equals(mCurSrcName))
							outputAndReset();
						if (mCurSrcName == null) {
							mCurSrcName = name;
							mCurSrcRangeStart = bit;
						}
						else {
							// A second bit continues the slice if it is one above or below the
							// first; later bits must keep that direction. d[0] on a[7] and d[1] on
							// a[6] give "a[6:7]" for target 0..1, so d[1]=a[6] and d[0]=a[7].
							boolean contRange = false;
							if (mCurSrcRangeEnd == null) {
								contRange = (bit.longValue() == (mCurSrcRangeStart.longValue() + 1)) ||
											(bit.longValue() == (mCurSrcRangeStart.longValue() - 1)); 
							} else {
								contRange = bit.longValue() == (mCurSrcRangeEnd.longValue() + Long.signum(mCurSrcRangeEnd.longValue() - mCurSrcRangeStart.longValue()));
							}
							
							if (contRange)
								mCurSrcRangeEnd = bit;
							else {
								outputAndReset();
								mCurSrcName = name;
								mCurSrcRangeStart = bit;
							}
						}		
						// Each bit accepted into the current slice extends the target range to
						// itself.
						mTgtRangeEnd = idxPort.first;
					}
				}
			}

			// Flushes whatever is pending at the end: the open slice or the zero group.
			if (curUnAssignGrpSize == 0)
				outputAndReset();
			else {
				outputAndResetUnassigned(curUnAssignGrpSize);
				curUnAssignGrpSize = 0;
			}

			// Any unconnected bit triggers a rewrite chosen by the direction computed over the
			// child's member nets.
			if (mNotConnected > 0) {
				mIntermediateBusDefns = new LinkedList<String>();
				String busPortType = getPortType(busInfo.getPorts());
				// For inout buses each zero literal is replaced by a new padding wire
				// "<device>_<bus><n>_padded_<width>", such as "u1_d_padded_1" then
				// "u1_d1_padded_2", declared scalar for one bit, else as [width-1:0].
				if (PORTTYPE_IO.equals(busPortType)) {
					for (BusAssignment assignment : mAssignments) {
						if (Bit0PaddingRegex.matcher(assignment.src).matches()) {
							String padWireName = String.format("%s_%s%s_padded_%d", device.getName(), busInfo.getBusName(), usedIOPaddingWireCount == 0 ? "" : usedIOPaddingWireCount, assignment.tgtRangeEnd-assignment.tgtRangeStart+1);
							++usedIOPaddingWireCount;
							
							mIntermediateBusDefns.add(
									(assignment.tgtRangeStart == assignment.tgtRangeEnd) ? 
											String.format("wire %s;", padWireName) : 
											String.format("wire [%d:%d] %s;", assignment.tgtRangeEnd-assignment.tgtRangeStart, 0, padWireName));
				
							assignment.src = padWireName;
						}
					}
				} else {
					// Otherwise one intermediate wire "<device>_<bus>" over the bus's full range
					// takes the child's place.
					String intermediateWireName = String.format("%s_%s%s", device.getName(), busInfo.getBusName(), usedIntermediateWireCount == 0 ? "" : usedIntermediateWireCount);
					++usedIntermediateWireCount;
					
					mIntermediateBusDefns.add(String.format("wire [%d:%d] %s;", busInfo.getRangeMax(), busInfo.getRangeMin(), intermediateWireName));

					// Input buses get "assign wire[hi:lo] = src;" for every piece, zero literals
					// included; other buses get "assign src = wire[hi:lo];" with zero pieces
					// skipped, leaving those wire bits unassigned.
					for (BusAssignment assignment : mAssignments) {
						if (Bit0PaddingRegex.matcher(assignment.src).matches() && !PORTTYPE_IN.equals(busPortType))
							continue;
						if (PORTTYPE_IN.equals(busPortType))
							mIntermediateBusDefns.add(String.format("assign %s[%d:%d] = %s;", intermediateWireName, assignment.tgtRangeEnd, assignment.tgtRangeStart, assignment.src));
						else
							mIntermediateBusDefns.add(String.format("assign %s = %s[%d:%d];", assignment.src, intermediateWireName, assignment.tgtRangeEnd, assignment.tgtRangeStart));
					}
					// The pieces are then replaced by the single full-width wire slice.
					mAssignments.clear();

					String src = String.format("%s[%d:%d]", intermediateWireName, busInfo.getRangeMax(), busInfo.getRangeMin());
					mAssignments.add(new BusAssignment(src, busInfo.getRangeMin(), busInfo.getRangeMax()));
				}
			}
		}
		
		public long getNotConnected() {
			return mNotConnected;
		}
		
		public long getConnected() {
			return mConnected;
		}
		
		public LinkedList<String> getIntermediatBusDefintions() {
			return mIntermediateBusDefns;
		}
		
		/**
		 * Pieces are joined with " , " and braced only when there are several, as in "{ 1'b0 ,
		 * a[0] }" versus "q[7:4]".
		 */
		public String getVerilog() {
			StringBuffer buf = new StringBuffer();
			for (BusAssignment assignment : mAssignments) {
				if (buf.length() > 0) {
					buf.append(" , ");
				}
				buf.append(assignment.getSrc());
			}
			String fmt = mAssignments.size() > 1 ? "{ %s }" : "%s";
			return String.format(fmt, buf.toString());
		}

		/**
		 * Does nothing when no slice is open. Otherwise emits it over the current target range and
		 * starts the next range just above; q[4] to q[7] on d[0] to d[3] emit "q[7:4]" for target
		 * 0..3.
		 */
		protected void outputAndReset() {
			if (mCurSrcName == null)
				return;
			String src = (mCurSrcRangeEnd == null) ?
					String.format("%s[%d]", mCurSrcName, mCurSrcRangeStart) :
					String.format("%s[%d:%d]", mCurSrcName, mCurSrcRangeEnd, mCurSrcRangeStart);
			// prepend so that higher target bits end up on the left (MSB first)
			mAssignments.addFirst(new BusAssignment(src, mTgtRangeStart, mTgtRangeEnd));

			mCurSrcName = null;
			mCurSrcRangeStart = null;
			mCurSrcRangeEnd = null;
			mTgtRangeStart = ++mTgtRangeEnd;
		}
		
		/**
		 * Emits a zero literal over the next curUnAssignGrpSize target bits, so 3 gives "3'b000"
		 * for start..start+2, then moves the target start past it.
		 */
		protected void outputAndResetUnassigned(int curUnAssignGrpSize) {
			mTgtRangeEnd = mTgtRangeStart + curUnAssignGrpSize - 1;
			StringBuilder sb = new StringBuilder(3 + curUnAssignGrpSize);
			sb.append(curUnAssignGrpSize);
			sb.append('\'');
			sb.append('b');
			for (int i = 0; i < curUnAssignGrpSize; ++i)
				sb.append('0');
			mAssignments.addFirst(new BusAssignment(sb.toString(), mTgtRangeStart, mTgtRangeEnd));
			mTgtRangeStart = ++mTgtRangeEnd;
		}
	}
	
	/**
	 * For one instance, collects the entry of each bus with a connected bit plus the wire and
	 * assign lines those entries need.
	 */
	protected class BusConnections {
		protected LinkedList<String> mIntermediateBusLines = new LinkedList<>();
		protected LinkedList<String> mVerilogConnectionEntries = new LinkedList<>();
		
		public BusConnections(Device device, String deviceOutputName) {
			DeviceTemplate dt = device.getTemplate();
			DeviceTemplateInfo info = mDeviceTemplateInfo.getInfo(dt);
			
			// Built from the instance's output name plus "_NetUnused" and shared by all of its
			// buses.
			String noConnectId = identifier(String.format("%s_NetUnused", deviceOutputName));

			for (BusInfo busInfo : info.getBuses()) {
				BusAssignments assignments = new BusAssignments(device, busInfo, noConnectId);
				
				if (assignments.getConnected() == 0)
					continue;
				// Entries take the form ".d ( q[7:4] )", with the bus name written as is.
				mVerilogConnectionEntries.add(String.format(".%s ( %s )", busInfo.getBusName(), assignments.getVerilog()));
				
				LinkedList<String> intBusDefs = assignments.getIntermediatBusDefintions();
				if (intBusDefs != null) {
					mIntermediateBusLines.addAll(intBusDefs);
					// An empty line follows each bus's intermediate lines in the output.
					mIntermediateBusLines.add("");
				}
			}
		}
		
		public IterableIterator<String> getIntermediateBusLines() {
			return AIterableItr.itr(mIntermediateBusLines);
		}
		
		public IterableIterator<String> getVerilogEntries() {
			return AIterableItr.itr(mVerilogConnectionEntries);
		}
	}
}

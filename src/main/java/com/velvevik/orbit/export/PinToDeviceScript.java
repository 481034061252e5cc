/*
 * Writes .ojs script text with PinToDevice calls for each chosen device template and for each
 * distinct pad template used by its pins. The calls load the template, pad, device and pin, then
 * convert pins to devices. Static entry points pick the templates, either one by substrate and
 * name or every eligible one in the current database. They build an instance whose template list
 * and rotation flag drive the writing. Each instance opens one file, writes a comment header with
 * the build, user, time and source design, then writes one section per template and closes the
 * file.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PinToDeviceScript
{
	/**
	 * Every generated loadPin call uses this pin template name.
	 */
	static final String DEFAULT_PINTEMPLATE_NAME_IN_BUMP = "PAD";

	private List<DeviceTemplate> mDevTs;
	private PrintWriter mOutput;
	/**
	 * When true, the generated script calls pinsToDevices(true) instead of the form with no
	 * argument.
	 */
	private boolean mSetBumpRotation;

	public static void exportAllDefaultScript(String outFilePath)
	{
		exportAllDefaultScript(outFilePath, false);
	}
	/**
	 * Eligible templates are those that are not of type BUMP, not a Design, and have at least one
	 * pin. They are sorted so that the per-template files and the combined script follow a fixed
	 * order despite the parallel stream.
	 */
	public static void exportAllDefaultScript(String outFilePath, boolean setBumpRotation)
	{
		Db curDb = OrbitIO.getCurDb();
		if (curDb == null)
		{
		    ALog.logWarn("No active database, ignore exportAllDefaultScript");
		    return;
		}
		List<DeviceTemplate> devTs = curDb.getObjects(DeviceTemplate.class).parallelStream()
		.map(devTemplate -> {
			return (DeviceTemplate) devTemplate;
		}).filter(devTemplate -> {
			return (devTemplate.getType() != DeviceTemplate.Type.BUMP &&
				! (devTemplate instanceof Design) && devTemplate.getPins().hasNext() );
		}).collect(Collectors.toList());
		Collections.sort(devTs);

		// For example, out.ojs becomes out, which gives out_SUB_DEV.ojs for each template and
		// out_all.ojs for the combined script; every .ojs occurrence is removed, not only a
		// trailing one.
		outFilePath = outFilePath.replace(".ojs", "");
		for (DeviceTemplate devT : devTs)
		{
			String outFile = String.format("%s_%s_%s.ojs", outFilePath, devT.getSubstrate().getName(), devT.getName());
			// Each per-template file goes through the name-based entry point, which looks the
			// template up again in the current database.
			exportDefaultScript(devT.getSubstrate().getName(), devT.getName(), outFile, setBumpRotation);
		}

		// Also write a single script covering all device templates.
		exportAllDeviceTemplate(devTs, outFilePath, setBumpRotation);
	}

	private static void exportAllDeviceTemplate(List<DeviceTemplate> devTs, String outFilePath, boolean setBumpRotation) {
		String outFile = String.format("%s_all.ojs", outFilePath);
		PinToDeviceScript sc = new PinToDeviceScript(devTs, setBumpRotation);
		sc.exportDefaultScript(outFile);
	}
	
	public static void exportDefaultScript(String substrateName, String deviceTemplateName, String outFilePath)
	{
		exportDefaultScript(substrateName, deviceTemplateName, outFilePath, false);
	}

	/**
	 * Logs an error and writes nothing when the substrate, or the template within it, cannot be
	 * found.
	 */
	public static void exportDefaultScript(String substrateName, String deviceTemplateName, String outFilePath
			, boolean setBumpRotation)
	{
		// Find our db
		Db curDb = OrbitIO.getCurDb();

		// Use of substrate and Device to narrow down.
		Substrate substrate = Substrate.getSubstrate(curDb, substrateName);
		if (substrate == null)
		{
			ALog.logError("Cannot find the substrate %s", substrateName);
			return;
		}

		DeviceTemplate devT = substrate.getDeviceTemplate(deviceTemplateName);
		if (devT == null)
		{
			ALog.logError("Cannot find the deviceTemplate %s", deviceTemplateName);
			return;
		}

		PinToDeviceScript sc = new PinToDeviceScript(devT, setBumpRotation);
		sc.exportDefaultScript(outFilePath);
	}
	
	
	private PinToDeviceScript(List<DeviceTemplate> devTs, boolean setBumpRotation)
	{
		mDevTs = devTs;
		mSetBumpRotation = setBumpRotation;
	}
	
	private PinToDeviceScript(DeviceTemplate devT, boolean setBumpRotation)
	{
		mDevTs = new LinkedList<>();
		mDevTs.add(devT);
		mSetBumpRotation = setBumpRotation;
	}

	private void exportDefaultScript(String outFilePath)
	{
		try
		{
			mOutput = new PrintWriter(new File(outFilePath));
		}
		catch (FileNotFoundException e)
		{
			ALog.logError(e, "Unable to open specified file '%s' for writing.", outFilePath);
			return;
		}

		// Any exception from writing is caught and logged here, so callers never see a failure,
		// only the log entry.
		try
		{
			exportDefaultScript();
		}
		catch (Throwable t)
		{
			ALog.logError(t, "There was an unexpected exception while writing a script.");
			mOutput.close();
			return;
		}

		// Checks if there were any errors writing to the file
		if (mOutput.checkError())
		{
			ALog.logError("There was an error writing the file '%s'.", outFilePath);
			mOutput.close();
			return;
		}
		
		mOutput.close();
		ALog.logInfo("Export script to %s complete.", outFilePath);
	}

	private void exportDefaultScript() {
		printDesignInfo();
		mOutput.println("import com.velvevik.orbit.factory.PinToDevice;");
		mOutput.println();

		// Sections appear in mDevTs order, which is sorted on the all-templates path.
		mDevTs.forEach(dt -> {
			printPinToDeviceScript(dt);
		});
	}

	private void printDesignInfo()
	{
		mOutput.format("// %s version %s\n", OrbitIO.getApp().getName(true), OrbitIO.getApp().getVersion());
		mOutput.format("// Build: %s (%s)\n", ABuildInfo.getVersion(), ABuildInfo.getTimestamp());
		mOutput.format("// User: %s\n", System.getProperty("user.name"));
		mOutput.format("// Time: %s\n", new Date());
		// Needs at least one template; with an empty list this call throws, and the Throwable
		// handler in the caller logs it.
		String file = mDevTs.get(0).getDb().getCanonicalPath();
		mOutput.format("// Source design: %s\n", (file != null) ? file : "<Unsaved Design>");
		mOutput.println();
	}
	
	/**
	 * Collecting to a set removes repeats so each pad template gets one block, but
	 * Collectors.toSet gives no ordering, so block order within a template is not fixed.
	 */
	private Set<PadTemplate> getDevTPads(DeviceTemplate dt)
	{
		// Distinct PadTemplates used by the pins of the device template
		return dt.getPins().stream().map(pin -> pin.getPadTemplate()).collect(Collectors.toSet());
	}
	
	private void printPinToDeviceScript(DeviceTemplate dt) {
		mOutput.format("// Subatrate: %s, DeviceTemplate: %s\n", dt.getSubstrate().getName(), dt.getName());
		getDevTPads(dt).forEach(p -> {
			printPinToDeviceScript(dt, p);
		});
		mOutput.println();
	}
	
	/**
	 * Each block stands alone: it loads the template by substrate and name, then uses the pad
	 * template's name both as the pad and as the device name before loading the pin and
	 * converting.
	 */
	private void printPinToDeviceScript(DeviceTemplate dt, PadTemplate pad) {
		mOutput.format("// PadTemplate: %s\n", pad.getName());
		mOutput.format("PinToDevice ptd = new PinToDevice();\n");
		mOutput.format("ptd.loadTemplate(\"%s\", \"%s\");\n", dt.getSubstrate().getName(), dt.getName());
		mOutput.format("ptd.loadPadTemplate(\"%s\");\n", pad.getName());
		// Use the PadTemplate as the DeviceTemplate need a name to identify.
		mOutput.format("ptd.loadDevice(\"%s\");\n", pad.getName());
		// TODO: The PinTemplate could be BUMPSIGNAL. For now just force it to be PAD
		mOutput.format("ptd.loadPin(\"%s\");\n", DEFAULT_PINTEMPLATE_NAME_IN_BUMP);
		printPinsToDevicesCommand();
		mOutput.println();
	}
	
	private void printPinsToDevicesCommand() {
		if(mSetBumpRotation) {
			mOutput.format("ptd.pinsToDevices(true);\n");
		} else {
			mOutput.format("ptd.pinsToDevices();\n");
		}
	}

}

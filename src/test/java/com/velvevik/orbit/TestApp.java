package com.velvevik.orbit;

import java.io.IOException;
import java.nio.file.Files;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;

//!
//! Starts OrbitIO once per test JVM in batch mode (a private user config dir, holding the command
//! log, with the licence agreement accepted), so that script commands find an app; design() opens
//! a new current design.
//!
public final class TestApp {

	private TestApp() {
	}

	private static OrbitIO sApp;

	//! the test app, made current again (with its command processor) when another test replaced it
	public static synchronized OrbitIO get() {
		if (sApp == null) {
			try {
				java.nio.file.Path dir = Files.createTempDirectory("orbit-test-conf");
				System.setProperty(Settings.PROP_USER_CONF_DIR, dir.toString());
				OrbitIO.sLogFileBaseName = dir.resolve("OrbitIO").toString(); // the command log
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			Settings.set("App", "AcceptedLicense", 2012.1d);
			// pages that jobs show in the web browser go to a command that does nothing
			Settings.set(ABrowserControl.SettingSection, ABrowserControl.SETTING_BROWSER_CMD, "true");
			AApp.setApp(null);
			OrbitIO.main(new String[] { "-batch", "-noMsgLog" });
			sApp = OrbitIO.getApp();
		}
		AApp.setApp(sApp);
		Cp.setCp(sApp.mCp);
		return sApp;
	}

	//! a new empty design (micron, 1000 dbu per micron), made the current one
	public static Db design() {
		get();
		Cp.exec("OrbitIO.createDesign(\"t\", \"micron\", 1000L, 1000L, 3)");
		return OrbitApp.getCurDb();
	}

	//! a pin CSV of five pins (numbers 1-5, PIN_NAME A1..B2 on nets N1, N2, N3, N1, VSS; microns)
	public static String pinCsv() {
		try {
			java.nio.file.Path f = Files.createTempFile("pins", ".csv");
			Files.writeString(f, "PIN_NAME,PIN_NUMBER,X,Y,NET_NAME\nA1,1,0,0,N1\nA2,2,100,0,N2\nA3,3,200,0,N3\n"
					+ "B1,4,0,100,N1\nB2,5,100,100,VSS\n");
			return f.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	//! a device with the pins of the CSV, made by the statements the template dialog issues
	public static com.velvevik.acl.db.std.Device makeDevice(String templateName, String deviceName,
			String substrate, String type, String csv) {
		return makeDevice(templateName, deviceName, substrate, type, csv, null);
	}

	//! as above, the pads on the named layer of the substrate (null: the factory's choice)
	public static com.velvevik.acl.db.std.Device makeDevice(String templateName, String deviceName,
			String substrate, String type, String csv, String layer) {
		Cp.exec("unset(\"_deviceFactory\")");
		Cp.exec("_deviceFactory = com.velvevik.orbit.factory.DeviceFactory.create(curDb())");
		Cp.exec("_deviceFactory.setInstantiateAsDevices(false)");
		Cp.exec("_deviceFactory.setSubstrateName(\"%s\")", substrate);
		Cp.exec("_deviceFactory.setPinFile(%s)", Cp.getFileAsArgument(csv));
		Cp.exec("_deviceFactory.setPinFromTemplateName(null)");
		if (layer != null)
			Cp.exec("_deviceFactory.setLayerName(\"%s\")", layer);
		Cp.exec("_deviceFactory.setPinParamPadTName(\"%s\")", "Pad" + templateName);
		Cp.exec("_deviceFactory.setPinParamDevTName(\"PinDev\")");
		Cp.exec("_deviceFactory.setPinSize(20.0)");
		Cp.exec("_deviceFactory.setPadShape(PadTemplate.PadShapeStyle.Square)");
		Cp.exec("_deviceFactory.setWidth(0L)");
		Cp.exec("_deviceFactory.setHeight(0L)");
		Object d = Cp.exec("_deviceFactory.createDevice(\"%s\", \"%s\", DeviceTemplate.Type.%s)", templateName,
				deviceName, type);
		Cp.exec("unset(\"_deviceFactory\")");
		return (com.velvevik.acl.db.std.Device) d;
	}
}

package com.velvevik.acl.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import com.velvevik.acl.ALog;

/**
 * Version, release and build time of the application, read from the resource "build.properties"
 * beside this class, which the build writes.
 */
public class ABuildInfo {

	public static final String RESOURCE = "build.properties";

	private static final String DEV_VERSION = "dev";

	private static Properties sProps = null;
	private static Date sTimestamp = null;

	private static synchronized Properties getProps() {
		if (sProps == null) {
			sProps = new Properties();
			try (InputStream in = ABuildInfo.class.getResourceAsStream(RESOURCE)) {
				if (in == null) {
					ALog.logWarn("Build information resource '%s' is missing.", RESOURCE);
				} else {
					sProps.load(in);
				}
			} catch (IOException e) {
				ALog.logWarn(e, "Unable to read build information resource '%s'.", RESOURCE);
			}
		}
		return sProps;
	}

	/**
	 * @return The value of a build property, or null when the build did not fill it in.
	 */
	private static String getProp(String name) {
		String v = getProps().getProperty(name);
		if (v == null || v.contains("${")) {
			return null;
		}
		return v.trim();
	}

	/**
	 * @return The build version, "dev" for a build that did not stamp one.
	 */
	public static String getVersion() {
		String v = getProp("version");
		return v == null ? DEV_VERSION : v;
	}

	/**
	 * @return The product release, for example "17.2".
	 */
	public static String getRelease() {
		String r = getProp("release");
		return r == null ? "" : r;
	}

	/**
	 * @return The time of the build. A build that did not stamp one gives the modification time of
	 *         the build information resource.
	 */
	public static synchronized Date getTimestamp() {
		if (sTimestamp != null) {
			return sTimestamp;
		}
		String ts = getProp("timestamp");
		String fmt = getProp("timestampFormat");
		if (ts != null && fmt != null) {
			SimpleDateFormat df = new SimpleDateFormat(fmt);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				sTimestamp = df.parse(ts);
			} catch (ParseException e) {
				ALog.logWarn(e, "Invalid build timestamp '%s'.", ts);
			}
		}
		if (sTimestamp == null) {
			long t = 0;
			URL url = ABuildInfo.class.getResource(RESOURCE);
			if (url != null) {
				try {
					t = url.openConnection().getLastModified();
				} catch (IOException e) {
					ALog.logDebug(e, "Unable to read the date of '%s'.", url);
				}
			}
			sTimestamp = new Date(t);
		}
		return sTimestamp;
	}
}

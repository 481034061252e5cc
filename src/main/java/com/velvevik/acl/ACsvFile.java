package com.velvevik.acl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.ABuildInfo;

/**
 * What the exported CSV files record about their origin.
 */
public class ACsvFile {

	/**
	 * Lines naming the program, build, user and time, e.g. "User: jo". Callers write them as
	 * comment lines.
	 */
	public static List<String> getStandardHeaders() {
		List<String> h = new ArrayList<>();
		AApp app = AApp.getApp();
		if (app != null) {
			h.add(String.format("%s version %s", app.getName(true), app.getVersion()));
		}
		h.add(String.format("Build: %s (%s)", ABuildInfo.getVersion(), ABuildInfo.getTimestamp()));
		h.add(String.format("User: %s", System.getProperty("user.name")));
		h.add(String.format("Time: %s", new Date()));
		return h;
	}
}

/*
 * Writes a CSV report of single-layer router results for the current database. Route information
 * is copied from the router singleton, sorted by the net of each route's from end, and written one
 * row per route. The mode sets how much follows the net name and routed flag. JustCompletion stops
 * there, Regression adds DRC, layer, width and angle, and Full also appends the wire length.
 * Failures to open or write the file are logged, not thrown.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RouterReportWriter {
	// Sorts route information by net name
	public class RiNetSorter implements Comparator<SingleLayerRouter.RouteInformation> {

		@Override
		public int compare(SingleLayerRouter.RouteInformation ri0, SingleLayerRouter.RouteInformation ri1) {
			AAlphaNumComp c = AAlphaNumComp.get();
			return c.compare(ri0.getFrom().getNet().getName(), ri1.getFrom().getNet().getName());
		}

	}

	public enum ReportMode {
		Full, Regression, JustCompletion
	}

	/**
	 * Defaults give a full report into rr.csv, a relative name that File resolves against the
	 * working directory.
	 */
	ReportMode mode = ReportMode.Full;
	String fileName = "rr.csv";

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMode(ReportMode mode) {
		this.mode = mode;
	}

	public void write() {
		Db db = OrbitIO.getCurDb();
		Unit unit = Design.getUnit(db);
		// Get all the route information sorted by net name
		ArrayList<SingleLayerRouter.RouteInformation> sortedRis = new ArrayList<SingleLayerRouter.RouteInformation>();
		for (SingleLayerRouter.RouteInformation ri : SingleLayerRouter.getSingleLayerRouter().getRouteInformation()) {
			sortedRis.add(ri);
		}
		// Sorting this separate list leaves the router's own route order untouched.
		Collections.sort(sortedRis, new RiNetSorter());
		// Write the file
		try (FileWriter mFileWriter = new FileWriter(new File(fileName))) {
			// Write the header
			mFileWriter.write("Net,Routed,DRCClean,Layer,Width,Angle");
			mFileWriter.write("\n");

			for (SingleLayerRouter.RouteInformation ri : sortedRis) {
				mFileWriter.write(ri.getFrom().getNet().getName() + ",");
				if (ri.getSucess()) {
					mFileWriter.write("true,");
				} else {
					mFileWriter.write("false,");
				}
				// All of this block is skipped for JustCompletion, so those rows hold only the net
				// and the routed flag.
				if (this.mode != ReportMode.JustCompletion) {
					if (ri.drcOk) {
						mFileWriter.write("true,");
					} else {
						mFileWriter.write("false,");
					}
					if (ri.getSucess()) {
						mFileWriter.write(ri.getWire().getLayer().getName());
					} else {
						mFileWriter.write("NA");
					}
					mFileWriter.write(",");

					// Width and angle
					if (ri.getSucess()) {
						long width = ri.getWire().getPath().getWidth();
						mFileWriter.write(unit.toUser(width) + ",");
						// Any angle other than exactly 90 or 45 is written as Any.
						int angle = ri.getWire().getPath().angle();
						if (angle == 90) {
							mFileWriter.write("90,");
						} else if (angle == 45) {
							mFileWriter.write("45,");
						} else {
							mFileWriter.write("Any,");
						}
					} else {
						// A failed route writes one NA for width and one for angle, so the columns
						// stay aligned with successful rows.
						mFileWriter.write("NA,");
						mFileWriter.write("NA,");
					}
					// Length
					if (this.mode != ReportMode.Regression) {
						long length = ri.getWire().getPath().getLength();
						mFileWriter.write(unit.toUser(length) + ",");
					}
				}
				mFileWriter.write("\n");
			}
		} catch (IOException e) {
			ALog.logError("Can not open " + fileName + " for writing");
		}
	}
}

/*
 * Exports every hierarchical port of the currently selected pins to a text file, as either a
 * tab-delimited APD pad listing or a comma-delimited table of coordinates, net names and pin
 * personalities. write, or the static writeNow, stores the options and the current database.
 * validate then opens the FileWriter that print relies on. writeTheFile gathers the ports, maps
 * each die bump to a package ball when it can find one, and prints the rows. In APD mode,
 * matrixPorts can reorder the ports into an x/y grid so that pins are named by row letter and
 * column number.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.JedecAlphabet;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Export all hierarchical ports of the selected pins to a file, either APD formatted
 * (tab delimited) or as CSV (comma delimited).
 */
public class HierExportSelectedPortsToCSV {
	// Input
	protected Db mDb;
	protected Design mDesign;
	protected DevicePath mDevicePath;
	protected ArrayList<DevicePath> mDiePaths = new ArrayList<>();

	// Output
	protected File mFile;
	protected FileWriter mFileWriter;
	protected String mFileName;

	/**
	 * Set by write: mAPDStyle picks the tab-delimited APD layout over CSV, mMatrixPorts (APD only)
	 * names pins by grid position, and mPadStackName fills the Padstack column of every APD row.
	 */
	boolean mAPDStyle = false;
	boolean mMatrixPorts = false;
	String mPadStackName = "PAD";

	/**
	 * Builds a fresh exporter for each call, so no file, writer or option state carries over from
	 * an earlier export.
	 */
	public static void writeNow(String fileName, boolean apdStyle, boolean matrixports, String padstackname) {
		HierExportSelectedPortsToCSV exporter = new HierExportSelectedPortsToCSV();
		exporter.write(fileName, apdStyle, matrixports, padstackname);
	}

	/**
	 * Nothing is written when fileName is null or the file cannot be opened; validate logs the
	 * failure and this method returns quietly. The database and design are read from the current
	 * OrbitIO session at call time.
	 */
	public void write(String fileName, boolean apdStyle, boolean matrixports, String padstackname) {
		mFile = null;
		mFileName = fileName;
		mDb = OrbitIO.getCurDb();
		mDesign = Design.getDesign(mDb);

		mAPDStyle = apdStyle;
		mMatrixPorts = matrixports;
		mPadStackName = padstackname;

		if (!validate()) return;

		writeTheFile();
	}

	/**
	 * Converts a length in internal database units to user units through the design and renders it
	 * with Double.toString, so the number of printed decimals depends on the value.
	 */
	protected String formatUM(long d) {
		return Double.toString(mDesign.getUser(d));
	}

	/**
	 * Write the file either APD formatted, or as CSV which has all netlist info
	 */
	private void writeTheFile() {

		// One HierPort per combination of selected pin, selected path of that pin and port
		// template of the pin; a pin selected along two paths with three port templates yields six
		// ports.
		ArrayList<HierPort> hps = new ArrayList<>();

		Design d = Design.getDesign(mDb);
		Selection s = d.getCurSelection();
		for (PinInstance pin: s.get(PinInstance.class)) {
			for (DevicePath dp: s.getSelectedPaths(pin)) {
				for (PortTemplate port: pin.getPinTemplate().getPortTemplates()) {

					HierPort hp = new HierPort(dp, port);
					hps.add(hp);

				}
			}
		}

		try {
			if (mAPDStyle) {
				// NOTE: Hard coded for BALLPAD
				String name = "Unknown";
				String refdes = "Unknown";
				String w = "0.0";
				String h = "0.0";
				float r = 0.0f;

				if (!hps.isEmpty()) {
					DevicePath diePath = hps.get(0).getPath().pathToLowestDie();
					name = diePath.getDeviceTemplate().getName();
					refdes = diePath.getLast().getName();
					w = formatUM(diePath.getDeviceTemplate().getBB().width());
					h = formatUM(diePath.getDeviceTemplate().getBB().height());
					r = diePath.getLast().getRotate();
				}

				Date now = new Date();

				String tab = "\t";

				// getCanonicalPath may throw IOException, which ends the export through the catch
				// at the bottom.
				print("File: "			+ mFile.getCanonicalPath() + "\n");
				print("Date: "   		+ now.toString() + "\n");
				print("Units: " 		+ "microns, 1 decimal places" + "\n");
				print("Name: "			+ name + "\n");
				print("RefDes: "		+ refdes + "\n");
				print("Origin: "		+ "(" + 0.0 + " " + 0.0 + ")" + "\n");
				print("Rotation: " 	+ r + "\n");
				print("Dimensions: " 	+ "(" + w + " " + h + ")" + "\n");
				print("\n");

				print("Pin Number" + tab +
					  "Pin Name" + tab +
					  "Padstack" + tab +
					  "X Coord" + tab +
					  "Y Coord" + tab +
					  "Rotation" + tab +
					  "Net Name" + tab +
					  "Ref Des" + tab +
					  "Package Pin" + "\n");
				print("\n");

				// Maps each collected bump to the package ball it connects to. The first connected
				// pin whose template type is BALLPAD wins. When there is none, but the bump's
				// topmost net belongs to a PACKAGE template, a ball on the bump's own path with no
				// port template is stored instead. Bumps matching neither case get no entry and
				// print as NC with an empty ball name and refdes.
				HashMap<HierPort, HierPort> bumpToBall = new HashMap<HierPort, HierPort>();
				for (HierPort bump: hps) {
					boolean foundBump = false;
					for (HierPin candidate: NetMap.getConnectedDevicePathPorts(bump.getNet(), bump.getPath())) {
						if (candidate.getPinTemplate().getType() == PinTemplate.Type.BALLPAD) {
							HierPort ball = new HierPort(candidate.getPath(), candidate.getPin().getPinTemplate().getFirstPortTemplate());
							bumpToBall.put(bump, ball);
							foundBump = true;
							break;
						}
					}
					if (!foundBump) {
						Net packageNet = NetMap.getTopmostNet(bump.getNet(), bump.getPath());
						if (packageNet.getDeviceTemplate().getType() == DeviceTemplate.Type.PACKAGE) {
							HierPort ball = new HierPort(bump.getPath(), null);// <-- X,Y are same.. .but we want ball's location!
							bumpToBall.put(bump, ball);
						}
					}
				}

				if (mMatrixPorts) {
					// Grid cells without a port are null and skipped, so each row prints only its
					// occupied positions.
					HierPort[][] mlist = matrixPorts(hps);

					int maxColumns = 0;
					for (int row = 0, len = mlist.length; row < len; row++) {
						maxColumns = Math.max(maxColumns, mlist[row].length);
						for (int col = 0; col < mlist[row].length; col++) {
							HierPort hp = mlist[row][col];
							if (hp == null) continue;
							long x = hp.getSubstrateLoc().getX();
							long y = hp.getSubstrateLoc().getY();

							// The row index selects a letter sequence from JedecAlphabet, and the
							// zero-based column number is appended directly after it.
							String portName = JedecAlphabet.getNth(row) + col;

							String dieNetName = "";
							Net n = hp.getSubstrateNet();
							if (n != null) {
								dieNetName = n.getName();
							}

							String refDes = "";
							HierPort ball = bumpToBall.get(hp);
							String ballName = "";
							// NC remains when the bump has no ball, when the ball's path has no
							// substrate path, or when no net is found at the package template.
							String packageNetName = "NC";
							if (ball != null) {
								if (ball.getDPort() == null) {
									ballName = "";
								}
								else {
									ballName = ball.getPin().getName();
								}
								// The reference designator and the package net both come from the
								// first device on the ball's substrate path.
								DevicePath packagePath = ball.getPath().substratePath();
								if (packagePath != null) {
									refDes = packagePath.getFirst().getName();
									Net packageNet = NetMap.getNetAt(hp.getNet(), hp.first, packagePath.getFirst().getTemplate());
									if (packageNet != null) {
										packageNetName = packageNet.getName();
									}
								}
							}

							print(portName + tab
								+ dieNetName + tab
								+ mPadStackName + tab
								+ formatUM(x) + tab
								+ formatUM(y) + tab
								+ "0.000" + tab
								+ packageNetName + tab
								+ refDes + tab
								+ ballName + "\n");
						}
					}
				} else {
					// Non-matrix mode keeps the collection order and uses the pin's own name, or
					// an empty string when that name is null.
					for (HierPort dpp: hps) {
						APoint2D p = dpp.getSubstrateLoc();
						long x = p.getX();
						long y = p.getY();

						String portName = "";
						if (dpp.getPin().getName() != null) {
							portName = dpp.getPin().getName();
						}

						String dieNetName = "";
						Net n = dpp.getSubstrateNet();
						if (n != null) {
							dieNetName = n.getName();
						}

						HierPort ball = bumpToBall.get(dpp);
						String ballName = "";
						String refDes = "";
						String packageNetName = "NC";
						if (ball != null) {
							if (ball.getDPort() == null) {
								ballName = "";
							}
							else {
								ballName = ball.getPin().getName();
							}
							DevicePath packagePath = ball.getPath().substratePath();
							if (packagePath != null) {
								refDes = packagePath.getFirst().getName();
								Net packageNet = NetMap.getNetAt(dpp.getNet(), dpp.first, packagePath.getFirst().getTemplate());
								if (packageNet != null) {
									packageNetName = packageNet.getName();
								}
							}
						}

						print(portName + tab
							+ dieNetName + tab
							+ mPadStackName + tab
							+ formatUM(x) + tab
							+ formatUM(y) + tab
							+ "0.000" + tab
							+ packageNetName + tab
							+ refDes + tab
							+ ballName + "\n");
					}
				}


			} else {
				// Each row holds x and y in user units, then the substrate net name, the pin name,
				// and the string from getPersonalitiesString(false, true).
				print("x,y,PIN_NAME,PIN_NUMBER,PIN_PERSONALITY\n");
				for (HierPort dpp: hps) {
					long x = dpp.getSubstrateLoc().getX();
					long y = dpp.getSubstrateLoc().getY();
					String portName = "";
					if (dpp.getPin().getName() != null) {
						portName = dpp.getPin().getName();
					}
					String pName = dpp.getPin().getPersonalitiesString(false, true);
					String nName = "";
					Net n = dpp.getSubstrateNet();
					if (n != null) {
						nName = n.getName();
					}

					print(formatUM(x) + "," + formatUM(y) + "," + nName + "," + portName + "," + pName + "\n");
				}
			}

			// print logs write failures itself and never throws, so the loops above keep going
			// after a failed write and these calls still run.
			mFileWriter.flush();
			mFileWriter.close();

			ALog.logInfo("Wrote "+hps.size()+" ports to" + mFileName);
		} catch (IOException ex) {
			ALog.logError(ex, "Problem writing", new Object[0]);
		}
	}

	/**
	 * Returns true if we have a file set up to write out
	 */
	protected boolean validate() {
		// FileWriter creates or truncates the file. On success, mFile and mFileWriter are ready
		// for writeTheFile and print.
		if (mFileName == null) return false;

		try {
			mFile = new File(mFileName);
			mFileWriter = new FileWriter(mFile);
			return true;
		} catch (IOException ex) {
			ALog.logError(ex, "Can not open " + mFileName + " for writing", new Object[0]);
			return false;
		}
	}

	/**
	 * Helper method to write a string into the file
	 * @param s the string to write
	 * @return Returns false if it could not write.
	 * @throws IOException
	 */
	protected boolean print(String s) throws IOException {
		try {
			mFileWriter.write(s);
		} catch (IOException ex) {
			ALog.logError(ex, "Problems writing", new Object[0]);
			return false;
		}

		return true;
	}

	/**
	 * Creates a 2D array populated with ports from the incoming list, with columns and rows
	 * sorted by (x, y) uniqueness. This is used returning a sorted grid for each x,y location.
	 * @param hps the list of incoming ports which will be put into a grid
	 * @return returns a grid of ports at each x,y intersection
	 */
	protected HierPort[][] matrixPorts(ArrayList<HierPort> hps) {
		// Create list of unique X and Y values for substrate ports
		ArrayList<Long> xs = new ArrayList<Long>();
		// Distinct x and y values are found by a linear scan of the lists built so far, so the
		// work grows with the number of ports times the number of distinct coordinates.
		ArrayList<Long> ys = new ArrayList<Long>();
		for (HierPort dpp: hps) {
			APoint2D p = dpp.getSubstrateLoc();

			long px = p.getX();
			long py = p.getY();

			boolean foundX = false;
			for (Long x: xs) {
				if (px == x) { foundX = true;}
			}
			if (!foundX) {
				xs.add(px);
			}

			boolean foundY = false;
			for (Long y: ys) {
				if (py == y) { foundY = true;}
			}
			if (!foundY) {
				ys.add(py);
			}
		}

		// Create 2D array and populate
		HierPort[][] mlist = new HierPort[ys.size()][xs.size()];

		// Sort rows and cols so that the lowest X, and highest Y appear at mlist[0][0]
		Collections.sort(xs);
		// xs ascend and ys descend, so row 0 holds the highest y and column 0 the lowest x.
		// Example: ports at (0,10), (5,10) and (0,0) give xs [0,5] and ys [10,0], a 2x2 grid with
		// (0,0) at [1][0] and [1][1] left null.
		Collections.sort(ys);
		Collections.reverse(ys);

		for (HierPort dpp: hps) {
			APoint2D p = dpp.getSubstrateLoc();

			long px = p.getX();
			long py = p.getY();

			int row;
			// Every port's coordinates were added in the first pass, so these searches always stop
			// on a match and row and col stay in range.
			for (row = 0; row < ys.size(); row++) {
				long y = ys.get(row);
				if (py == y) break;
			}
			int col;
			for (col = 0; col < xs.size(); col++) {
				long x = xs.get(col);
				if (px == x) break;
			}

			// Two ports at the same x,y share a cell; the later one in hps overwrites the earlier,
			// which is then not printed.
			mlist[row][col] = dpp;
		}

		return mlist;
	}

}

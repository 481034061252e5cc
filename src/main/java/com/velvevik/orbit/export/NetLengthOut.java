package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class NetLengthOut {
	// Input
	protected Db mDb;

	// Output
	protected File mFile;
	protected FileWriter mFileWriter;
	protected String mFileName;

	protected Design mDesign;

	ArrayList<Long> mLengthOnSubs = new ArrayList<Long>();

	public NetLengthOut() {
		mFile = null;

		// The database is captured at construction, not at write time.
		mDb = OrbitIO.getCurDb();
		mDesign  = Design.getDesign(mDb);
	}

	protected boolean validate() {
		if (mFileName == null) return false;

		try {
			mFile = new File(mFileName);
			mFileWriter = new FileWriter(mFile);
			return true;
		} catch (IOException ex) {
			ALog.logError(ex, "Can not open %s for writing", new Object[]{mFileName});
			return false;
		}
	}

	/**
	 * Writes out a CSV file in the form of:
	 * NetName, net-length-on-DIE1, net-length-on-DIE2, net-length-on-DIE3, total-length
	 * @param fileName filename to write to.
	 * @param justSelected set to true if ONLY net objects that are selected should be processed,
	 *                     false if all net objects in the design should be processed.
	 * @param openWhenFinished if set to true, will open the exported file in the CSV editor
	 */
	public void write(String fileName, boolean justSelected, boolean openWhenFinished) {
		mFileName = fileName;

		if (!validate()) return;

		List<Substrate> subList = mDb.getObjects(Substrate.class).stream()
			.distinct()
			.sorted()
			.collect(Collectors.toList());

		// The header must be written before any net rows, because its column order is the sorted
		// subList.
		writeHeader(subList);

		// Initialize length values to 0
		for (int i = 0; i <= subList.size(); i++) {
			mLengthOnSubs.add(i, 0L);
		}

		List<Net> netLists;
		if (!justSelected) {
			netLists = mDb.getObjects(Net.class).stream()
					.map(x -> (Net)x)
					.distinct()
					.sorted()
					.collect(Collectors.toList());
		} else {
			netLists = mDesign.getCurSelection().get(Net.class).stream()
					.distinct()
					.sorted()
					.collect(Collectors.toList());
		}

		List<Connection> connectionList = mDb.getObjects(Connection.class).stream()
				.collect(Collectors.toList());

		for (Net n: netLists) {
			// Unused nets get no row. A failed row write stops further rows, but the totals row is
			// still attempted.
			if (n.isUnused()) continue;
			if (!writeNet(n, subList, connectionList)) break;
		}

		writeTotals();

		try {
			mFileWriter.close();
		} catch (IOException ex) {
			ALog.logError(ex, "Problems closing", new Object[0]);
			return;
		}

		if (openWhenFinished) {
			openWhenFinished();
		}
	}

	/**
	 * Writes in the row of totals for each substrate and one for sum total of all substrates.
	 */
	protected void writeTotals() {
		String s = "Totals";
		int l = mLengthOnSubs.size();
		// The last value written is the design-wide total.
		for (int i = 0; i < l; i++) {
			s += ",";
			s += mDesign.getUser(mLengthOnSubs.get(i));
		}

		s += "\n";

		try {
			mFileWriter.write(s);
		} catch (IOException ex) {
			ALog.logError(ex, "Problems writing", new Object[0]);
		}
	}

	/**
	 * Helper method to open the CSV editor with the given file path.
	 */
	protected void openWhenFinished() {
		// Backslashes in the path are escaped for the editor
		String fixedFileName = mFileName.replace("\\", "\\\\");
		UIUtil.openLocalEditor("EditorCSV", fixedFileName);
	}

	/**
	 * Writes in the top header row, having each substrate name, and last column with "Design"
	 * @param subList the substrates forming the columns
	 */
	protected void writeHeader(List<Substrate> subList) {
		try {
			// The blank first cell sits above the net-name column.
			print(" ");
			for (Substrate s: subList) {
				print(",");
				print(s.getName());
			}
			print(", Design");
			print("\n");
		} catch (IOException ex) {
			ALog.logError(ex, "Problems closing", new Object[0]);
			return;
		}
	}

	/**
	 * Writes out a single row that populates the net name, net lengths on each substrate, and last
	 * column containing sum length for entire design.
	 * @param n the net object being written.
	 * @param subList a list containing all substrates in design which forms the "column".
	 * @param connectionList all connections in the design.
	 * @return false if the row could not be written.
	 */
	protected boolean writeNet(Net n, List<Substrate> subList, List<Connection> connectionList) {
		List<Long> lengthOnSub = new ArrayList<Long>();

		int l = subList.size();
		for (int i = 0; i <= l; i++) {
			lengthOnSub.add(i, 0L);
		}

		// Connections are attributed to a net through the topmost net of their A side. Every net
		// scans the full connection list.
		connectionList.stream()
			.filter(c -> c.getDPPA().getTopMostNet().equals(n))
			.forEach(c -> {
				Substrate s0 = c.getPortA().getSubstrate();
				Substrate s1 = c.getPortB().getSubstrate();
				// Both port substrates must be in subList. An index of -1 would make set() throw
				// IndexOutOfBoundsException.
				int s0Index = subList.indexOf(s0);
				int s1Index = subList.indexOf(s1);
				long length = c.getLine().getLength();

				long s0Length = length;
				long s1Length = 0L;
				// Across substrates, the whole length goes to the side with the larger
				// world-bounds area, and ties go to A. For example, a length of 500 with A area 4
				// and B area 9 puts 0 on A's substrate and 500 on B's.
				if (s0Index != s1Index) {
					// Distribute net length between two substrates contextually
					// by finding which Die's world bounds has the largest area.
					if (c.getDPPA().getWorldBounds().area() < c.getDPPB().getWorldBounds().area()) {
						s0Length = 0L;
						s1Length = length;
					}
				}

				// When both ends share a substrate, s1Length is 0, so adding to the same index
				// twice counts the length once.
				lengthOnSub.set(s0Index, s0Length + lengthOnSub.get((int)s0Index));
				lengthOnSub.set(s1Index, s1Length + lengthOnSub.get((int)s1Index));
				lengthOnSub.set(l, s1Length + s0Length + lengthOnSub.get(l));

				// Add to the design totals by substrate
				mLengthOnSubs.set(s0Index, s0Length + mLengthOnSubs.get((int)s0Index));
				mLengthOnSubs.set(s1Index, s1Length + mLengthOnSubs.get((int)s1Index));
				mLengthOnSubs.set(l, s1Length + s0Length + mLengthOnSubs.get(l));
			});

		String s = "" + n.getFullPathName();
		for (int i = 0; i <= l; i++) {
			s += ",";
			// Lengths are summed in database units and converted to user units only at output.
			s += mDesign.getUser(lengthOnSub.get(i));
		}

		s += "\n";

		try {
			mFileWriter.write(s);
		} catch (IOException ex) {
			ALog.logError(ex, "Problems writing", new Object[0]);
			return false;
		}
		return true;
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

}

/*
 * Keeps a column-based layout of a die template's child devices and moves data both ways between
 * that layout and the template. makeColViewFromDataBase groups children into columns by matching
 * their edge distance to each column's inset, sorts them, and can store the column attributes as
 * Column.N.inset and Column.N.leftAligned values on the template. updateDataBaseFromColView does
 * the reverse: it renames every device by column and row, then stacks each column downward from
 * the die's top edge, using per-row gaps read from Row.N.gap values. The most recently constructed
 * instance is published in a static field so other classes can reach it.
 */
package com.velvevik.orbit.colView;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ColView {
	public static final String ShowTemplateNames = "ColView.showTemplateNames";
	public static final String ShowInstanceNames = "ColView.showInstanceNames";
	public static final String ShowGapValues = "ColView.showGapValues";
	public static final String ShowDimensions = "ColView.showDimensions";
	/**
	 * Each constructor call overwrites this, so it refers to the last ColView built; the column
	 * edit dialog reads its columns through it.
	 */
	public static ColView TheColView = null;
	/**
	 * Upper bound on stored column indices: getColumnCount scans at most this many and the
	 * clearing step unsets exactly this many.
	 */
	protected static int MAXCOLS = 16;

	protected DeviceTemplate dieTemplate = null;
	protected ArrayList<ColData> columns = new ArrayList<ColData>();

	public ColView(DeviceTemplate dieTemplate) {
		TheColView = this;
		this.dieTemplate = dieTemplate;
		columns.clear();
	}

	public DeviceTemplate getDieTemplate() {
		return dieTemplate;
	}

	public ArrayList<ColData> getColumns() {
		return columns;
	}

	/**
	 * Counts the columns stored on the template, not the in-memory list; it stops at the first
	 * index with no inset value, so with insets stored at 0, 1 and 3 it returns 2.
	 */
	public int getColumnCount() {
		int max = 0;
		for (int i = 0; i < MAXCOLS; i++) {
			Long d = (Long) dieTemplate.getValue(colToName(i) + ".inset");
			if (d == null)
				return max;
			max = i + 1;
		}
		return max;
	}

	public void addColumn() {
		ColData cd = new ColData();
		cd.alignLeft = true;
		// With a die width of 1000 and two stored columns, the inset is 1000 / 5 * 2 = 400; the
		// count is read before the save below, so it excludes this new column.
		cd.inset = dieTemplate.getBounds(true).getBounds().width() / 5 * getColumnCount();
		columns.add(cd);
		saveColumnAttributesToDieTemplate();
	}

	public void saveColumnAttributesToDieTemplate() {
		// Unsetting every index first removes values left by a longer earlier list, which
		// getColumnCount would otherwise still count.
		clearColumnAttributesDieData();
		int ith = 0;
		for (ColData c : columns) {
			dieTemplate.setValue(colToName(ith) + ".inset", c.inset);
			dieTemplate.setValue(colToName(ith) + ".leftAligned", c.alignLeft);
			ith++;
		}
	}

	/**
	 * Returns the first column with this name or null; a column made by addColumn keeps an empty
	 * name until restore or renameColumns runs.
	 */
	public ColData getColumn(String name) {
		for (ColData cd : columns) {
			if (cd.name.equals(name))
				return cd;
		}
		return null;
	}

	/**
	 * Rebuilds the list as empty columns named Column.0 onward from the stored values;
	 * makeColViewFromDataBase then fills in the devices.
	 */
	protected void restoreColumnAttributesFromDieTemplate() {
		columns.clear();
		int count = this.getColumnCount();
		for (int i = 0; i < count; i++) {
			String name = colToName(i);
			Long d = (Long) dieTemplate.getValue(name + ".inset");
			Boolean b = (Boolean) dieTemplate.getValue(name + ".leftAligned");
			ColData cd = new ColData();
			cd.alignLeft = b;
			cd.inset = d;
			cd.name = name;
			columns.add(cd);
		}
	}

	protected void clearColumnAttributesDieData() {
		for (int i = 0; i < ColView.MAXCOLS; i++) {
			dieTemplate.unsetSoftValue(ColView.colToName(i) + ".inset");
			dieTemplate.unsetSoftValue(ColView.colToName(i) + ".leftAligned");
		}
	}

	/**
	 * A negative position, or one at or past the column's size, appends; for a column of 3,
	 * position 5 adds at index 3.
	 */
	public void insert(Device d, int column, int position) {
		if (position < 0) {
			columns.get(column).add(d); // add at end
		} else {
			if (position < columns.get(column).size()) {
				columns.get(column).add(position, d);
			} else {
				columns.get(column).add(d);
			}
		}
	}

	public void remove(int column, int position) {
		columns.get(column).remove(position);
	}

	/**
	 * Renames first so names follow the current order; row counts only non-null devices, so a null
	 * entry does not use up a row's gap.
	 */
	public void updateDataBaseFromColView() {
		renameCells();
		for (ColData c : columns) {
			long x = c.inset;
			long y = dieTemplate.getBB().top();
			int row = 0;
			for (Device d : c) {
				if (d != null) {
					long myHeight = d.getBB().height();
					long myWidth = d.getBB().width();
					if (c.alignLeft) {
						x = d.getParent().getBB().left() + c.inset;
						// With top 1000, height 100 and gap 20, the first lower-left y is 880; a
						// next device of height 50 with no gap lands at 830.
						long dy = myHeight + getGap(row);
						putDevLLAt(d, new APoint2D(x, y - dy));
						y -= dy;
					} else {
						// Measured from the die's right edge minus the device width, so the
						// device's right side ends inset units left of that edge.
						x = dieTemplate.getBB().right() - myWidth - c.inset;
						long dy = myHeight + getGap(row);
						putDevLLAt(d, new APoint2D(x, y - dy));
						y -= dy;
					}
					row++;
				}
			}
		}
	}

	// the lower-left of the local bounding box can differ from the location,
	// so shift the location by that difference to land the box on ll
	protected void putDevLLAt(Device d, APoint2D ll) {
		d.setLoc(ll);
		ARect bb = d.getLocalBB();
		// For ll (100, 200) and a local box whose lower-left comes out at (90, 200), the offset is
		// (10, 0) and the final location is (110, 200).
		long xOff = ll.getX() - bb.getLL().getX();
		long yOff = ll.getY() - bb.getLL().getY();
		APoint2D newPos = new APoint2D();
		newPos.setX(ll.getX() + xOff);
		newPos.setY(ll.getY() + yOff);
		d.setLoc(newPos);
	}

	public void makeColViewFromDataBase() {
		makeColViewFromDataBase(true);
	}

	/**
	 * Each child joins the first column whose inset equals its distance from that column's edge;
	 * for left-aligned columns that distance is the device's lower-left x as stored.
	 */
	public void makeColViewFromDataBase(boolean save) {
		restoreColumnAttributesFromDieTemplate();
		for (Device d : dieTemplate.getChildren()) {
			boolean foundColumn = false;
			for (ColData col : columns) {
				if (col.alignLeft) {
					if (d.getBB().getLL().getX() == col.inset) {
						col.add(d);
						foundColumn = true;
					}
				} else {
					if (d.getParent().getBB().right() - d.getBB().getUR().getX() == col.inset) {
						col.add(d);
						foundColumn = true;
					}
				}
				if (foundColumn)
					break;
			}
			if (!foundColumn) {
				ColData c = new ColData();
				c.add(d);
				long dLeft = d.getBB().getLL().getX();
				long dRight = d.getParent().getBB().right() - d.getBB().getUR().getX();
				// An unmatched device starts a new column on the nearer edge; equal distances
				// choose right alignment.
				if (dLeft < dRight) {
					c.alignLeft = true;
					c.inset = dLeft;
				} else {
					c.alignLeft = false;
					c.inset = dRight;
				}
				columns.add(c);
			}
		}
		// sort contents of columns by y-loc - largest y at top
		for (ColData c : columns) {
			Collections.sort(c, new ColumnYSorter());
		}
		// sort columns left to right by x-loc
		Collections.sort(columns, new ColumnsXSorter());

		// Renaming after the x-sort makes Column.N follow left-to-right order, the same order the
		// save writes indices in.
		renameColumns();
		if (save)
			saveColumnAttributesToDieTemplate();
	}

	class ColumnYSorter implements Comparator<Device> {
		public int compare(Device d1, Device d2) {
			// The arguments are swapped to sort descending, so the highest device becomes row 0.
			return Long.compare(d2.getBB().getLL().getY(), d1.getBB().getLL().getY());
		}
	}

	class ColumnsXSorter implements Comparator<ColData> {
		public int compare(ColData c1, ColData c2) {
			// A right-aligned column is keyed by the die's right edge minus its inset; equal keys
			// fall back to the columns' current list positions.
			long c1x;
			if (c1.alignLeft)
				c1x = c1.inset;
			else
				c1x = dieTemplate.getBB().right() - c1.inset;
			long c2x;
			if (c2.alignLeft)
				c2x = c2.inset;
			else
				c2x = dieTemplate.getBB().right() - c2.inset;
			if (c1x < c2x)
				return -1;
			else if (c2x < c1x)
				return 1;
			else { // c1x == c2x
				c1x = columns.indexOf(c1);
				c2x = columns.indexOf(c2);
				if (c1x < c2x)
					return -1;
				else if (c2x < c1x)
					return 1;
				else
					return 0;
			}
		}
	}

	static String colToName(int num) {
		return "Column." + num;
	}

	protected long getGap(int r) {
		Long g = (Long) dieTemplate.getValue(rowToName(r) + ".gap");
		if (g == null) {
			return 0;
		}
		return g;
	}

	String rowToName(int ith) {
		return "Row." + ith;
	}

	public void setGap(int row, long g) {
		dieTemplate.setValue(rowToName(row) + ".gap", g);
	}

	protected void renameColumns() {
		int col = 0;
		for (ColData cd : columns) {
			cd.name = colToName(col);
			col++;
		}
	}

	protected void renameCells() {
		int maxRows = 0;
		// The first pass gives each device a generated name before the position names are set;
		// maxRows is the longest column, used for zero padding.
		NameGenerator ng = new NameGenerator("c", false);
		// give every instance a temporary array name first
		for (ColData cd : columns) {
			for (Device d : cd) {
				d.setName(Device.getNextArrayName(d.getParent(), ng));
			}
			int rows = cd.size();
			maxRows = Math.max(maxRows, rows);
		}
		// rename instances to match col/row pos
		int col = 0;
		for (ColData cd : columns) {
			int row = 0;
			for (Device d : cd) {
				// prepend "0" to rows below 10 when there are more than 10 rows, so
				// "c_0_09" sorts before "c_0_10"
				String rowVal = "" + row;
				// With 12 rows, row 3 of column 1 becomes c_1_03; with exactly 10 rows no name is
				// padded.
				if (maxRows > 10 && row < 10)
					rowVal = "0" + row;
				d.setName("c_" + col + "_" + rowVal);
				row++;
			}
			col++;
		}
	}
}

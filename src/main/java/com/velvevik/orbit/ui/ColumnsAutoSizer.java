package com.velvevik.orbit.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Sizes JTable columns to fit their header and cell contents. It can also widen the last column so
 * the table fills its viewport.
 */
public class ColumnsAutoSizer {
	public static ColumnsAutoSizer create() {
		return new ColumnsAutoSizer();
	}

	// //////////////////////////////////////////////////////////////////////
	protected ColumnsAutoSizer() {
	}

	protected boolean mDistributeExcessToLastCol = false;
	protected int minWidth = 20;
	protected int maxPrefWidth = 400;
	protected ExcessTracker mExcessDistributed = new ExcessTracker();

	/**
	 * The copy carries only the last-column flag. minWidth and maxPrefWidth return to their
	 * defaults, and the copy gets an empty excess tracker.
	 */
	protected ColumnsAutoSizer copy() {
		ColumnsAutoSizer r = new ColumnsAutoSizer();
		r.mDistributeExcessToLastCol = mDistributeExcessToLastCol;
		return r;
	}

	/**
	 * Returns a new sizer and leaves this one unchanged.
	 */
	public ColumnsAutoSizer setDistributeExcessToLastCol(boolean b) {
		ColumnsAutoSizer r = copy();
		r.mDistributeExcessToLastCol = b;
		return r;
	}

	// setDistributeExcessToLastCol
	// //////////////////////////////////////////////////////////////////////
	public void sizeColumnsToFit(JTable table) {
		for (int col = 0; col < table.getColumnCount(); ++col)
			sizeColumnToFit(table, col);

		if (mDistributeExcessToLastCol)
			distributeExcessToLastCol(table);
	}

	public void sizeColumnToFit(JTable table, int col) {
		// The content width is raised to at least the minimum, then the preferred width is capped.
		// Content 520 gives preferred 400, and content 10 gives 20.
		int width = getPreferredWidth(table, col);
		int minWidth = getMinWidth(col);
		width = Math.max(width, minWidth);

		TableColumn tc = table.getColumnModel().getColumn(col);
		tc.setMinWidth(minWidth);
		tc.setPreferredWidth(Math.min(width, maxPrefWidth));
		// An unbounded max lets the user drag a column wider than the 400 preferred cap.
		tc.setMaxWidth(Integer.MAX_VALUE);
	}

	protected int getPreferredWidth(JTable table, int col) {
		TableColumn tc = table.getColumnModel().getColumn(col);
		JTableHeader th = table.getTableHeader();
		int width = 0;

		// We're not interested in the row number in the table being sized.
		if (th != null) {
			Object val = tc.getHeaderValue();
			TableCellRenderer renderer = tc.getHeaderRenderer();
			if (renderer == null)
				renderer = table.getTableHeader().getDefaultRenderer();

			// Row -1 marks the header cell. The 3 pixels added below are padding on the measured
			// width.
			Component c = renderer.getTableCellRendererComponent(table, val, false, false, -1, col);
			width = c.getPreferredSize().width + 3;
		}

		// Every row is rendered and measured, so cost grows with row count.
		for (int row = 0; row < table.getRowCount(); row++) {
			TableCellRenderer cellRenderer = table.getCellRenderer(row, col);

			Component rendererComponent = table.prepareRenderer(cellRenderer, row, col);
			width = Math.max(width, rendererComponent.getPreferredSize().width + 3);
		}

		return width;
	}

	public int getMinWidth(int col) {
		return minWidth;
	}

	// //////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////
	// Facts:
	// . We can't act on the event when the scrollpane is narrowed or
	// widened, unfortunately. You simply don't get a component event
	// when only the width of a component of table view changes.
	// . The last column of a table (with auto-resort up) is always the
	// "right" column, or, if there's less columns than is needed to
	// cover the horizontal width of the table, it is the column
	// immediately following the last column.
	//
	// ////////////////////////////////////////
	public void distributeExcessToLastCol(JTable table) {
		// A table with no columns has no last column to widen.
		if (table.getColumnCount() < 1)
			return;

		Container c = table.getParent();
		if (!(c instanceof JViewport))
			return;
		JViewport vp = (JViewport) c;
		// Laying out the viewport first means getWidth() reflects its current size rather than a
		// stale one.
		vp.doLayout();
		int desiredWidth = vp.getWidth();

		// A viewport of 600 and a table of 550 give diff 50, all of which goes to the last column
		// and is recorded as excess.
		int diff = desiredWidth - table.getWidth();
		TableColumnModel colModel = table.getColumnModel();
		TableColumn lastCol = colModel.getColumn(colModel.getColumnCount() - 1);

		if (diff > 0) { // too narrow table
			// not much to do here, just record so can remove it later if
			// actually become wider
			int newWidth = lastCol.getPreferredWidth() + diff;
			lastCol.setPreferredWidth(newWidth);
			mExcessDistributed.add(lastCol, diff);

		} else if (diff < 0) { // becomes too wide
			// Only width this sizer itself added is taken back. Shrinking never cuts into the
			// column's own preferred width.
			Integer curExcess = mExcessDistributed.get(lastCol);
			if (curExcess == null)
				return;

			// If our former excess is no more than the shrink amount, then
			// remove all of it.
			// Otherwise, just remove the part of the excess covered by the
			// shrink amount.
			if (curExcess <= -diff) {
				// With excess 50 and diff -80, only 50 is removed, so the table can stay wider
				// than the viewport.
				int newWidth = lastCol.getPreferredWidth() - curExcess;
				lastCol.setPreferredWidth(newWidth);
				mExcessDistributed.remove(lastCol);
			} else {
				// With excess 50 and diff -30, the width drops by 30 and 20 stays recorded.
				int newWidth = lastCol.getPreferredWidth() + diff;
				lastCol.setPreferredWidth(newWidth);
				mExcessDistributed.set(lastCol, curExcess + diff);
			}
		}
	}

	// distributeExcessToLastCol
	// //////////////////////////////////////////////////////////////////////
	protected static class ExcessTracker {
		/**
		 * Holds excess widths for each column. Only positive amounts are kept, because set() drops
		 * zero or negative values.
		 */
		protected HashMap<TableColumn, Integer> mCol2Excess = new HashMap<TableColumn, Integer>();

		/**
		 * A zero or negative excess removes the entry instead of storing it.
		 */
		public void set(TableColumn col, int excess) {
			if (excess <= 0)
				remove(col);
			else
				mCol2Excess.put(col, excess);
		}

		public int get(TableColumn col) {
			Integer i = mCol2Excess.get(col);
			return i == null ? 0 : i;
		}

		public void add(TableColumn col, int excess) {
			set(col, get(col) + excess);
		}

		public void remove(TableColumn col) {
			mCol2Excess.remove(col);
		}
	}

}

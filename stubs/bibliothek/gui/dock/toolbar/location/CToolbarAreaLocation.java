/*
 * Stand-in for the DockingFrames toolbar extension (not served in a version that loads with
 * docking-frames-common 1.1.1), written from its callers in OrbitGuiWS. A location on a toolbar
 * strip of bibliothek.gui.dock.toolbar.CToolbarContentArea, narrowed step by step:
 * group(g).toolbar(column, line).item(i). The strip shows its items ordered by
 * (group, column, line, item); gaps in the numbers are closed up.
 */
package bibliothek.gui.dock.toolbar.location;

import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import bibliothek.gui.dock.layout.DockableProperty;
import bibliothek.gui.dock.toolbar.CToolbarContentArea;

public class CToolbarAreaLocation extends CLocation {

	private final CToolbarContentArea.ToolbarArea mArea;

	public CToolbarAreaLocation(CToolbarContentArea.ToolbarArea area) {
		mArea = area;
	}

	public CToolbarContentArea.ToolbarArea getArea() {
		return mArea;
	}

	/** A group of toolbars on this strip. */
	public Group group(int group) {
		return new Group(this, group);
	}

	@Override
	public CLocation getParent() {
		return null;
	}

	@Override
	public String findRoot() {
		return mArea.getUniqueId();
	}

	@Override
	public ExtendedMode findMode() {
		return ExtendedMode.NORMALIZED;
	}

	@Override
	public DockableProperty findProperty(DockableProperty successor) {
		return successor;
	}

	@Override
	public CLocation aside() {
		return this;
	}

	public static class Group extends CLocation {
		private final CToolbarAreaLocation mParent;
		private final int mGroup;

		Group(CToolbarAreaLocation parent, int group) {
			mParent = parent;
			mGroup = group;
		}

		/** The toolbar in the given column of this group, on the given line of that column. */
		public Toolbar toolbar(int column, int line) {
			return new Toolbar(this, column, line);
		}

		@Override
		public CLocation getParent() {
			return mParent;
		}

		@Override
		public String findRoot() {
			return mParent.findRoot();
		}

		@Override
		public ExtendedMode findMode() {
			return ExtendedMode.NORMALIZED;
		}

		@Override
		public DockableProperty findProperty(DockableProperty successor) {
			return successor;
		}

		@Override
		public CLocation aside() {
			return new Group(mParent, mGroup + 1);
		}
	}

	public static class Toolbar extends CLocation {
		private final Group mParent;
		private final int mColumn;
		private final int mLine;

		Toolbar(Group parent, int column, int line) {
			mParent = parent;
			mColumn = column;
			mLine = line;
		}

		/** The place of one item on this toolbar. */
		public Item item(int index) {
			return new Item(this, index);
		}

		@Override
		public CLocation getParent() {
			return mParent;
		}

		@Override
		public String findRoot() {
			return mParent.findRoot();
		}

		@Override
		public ExtendedMode findMode() {
			return ExtendedMode.NORMALIZED;
		}

		@Override
		public DockableProperty findProperty(DockableProperty successor) {
			return successor;
		}

		@Override
		public CLocation aside() {
			return new Toolbar(mParent, mColumn, mLine + 1);
		}
	}

	/** The place of one toolbar item; items compare by (group, column, line, item). */
	public static class Item extends CLocation implements Comparable<Item> {
		private final Toolbar mParent;
		private final int mIndex;

		Item(Toolbar parent, int index) {
			mParent = parent;
			mIndex = index;
		}

		public CToolbarContentArea.ToolbarArea getArea() {
			return mParent.mParent.mParent.mArea;
		}

		/** true when both items lie on the same toolbar. */
		public boolean isSameToolbar(Item other) {
			return mParent.mParent.mGroup == other.mParent.mParent.mGroup && mParent.mColumn == other.mParent.mColumn
					&& mParent.mLine == other.mParent.mLine;
		}

		@Override
		public int compareTo(Item o) {
			int c = Integer.compare(mParent.mParent.mGroup, o.mParent.mParent.mGroup);
			if (c == 0)
				c = Integer.compare(mParent.mColumn, o.mParent.mColumn);
			if (c == 0)
				c = Integer.compare(mParent.mLine, o.mParent.mLine);
			if (c == 0)
				c = Integer.compare(mIndex, o.mIndex);
			return c;
		}

		@Override
		public CLocation getParent() {
			return mParent;
		}

		@Override
		public String findRoot() {
			return mParent.findRoot();
		}

		@Override
		public ExtendedMode findMode() {
			return ExtendedMode.NORMALIZED;
		}

		@Override
		public DockableProperty findProperty(DockableProperty successor) {
			return successor;
		}

		@Override
		public CLocation aside() {
			return new Item(mParent, mIndex + 1);
		}
	}
}

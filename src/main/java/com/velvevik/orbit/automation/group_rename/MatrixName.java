/*
 * Gives a group of objects names from their place in a grid. setObjs reads each object's location
 * and sorts the distinct x values into columns and the distinct y values into rows, in the order
 * the Origin sets. It then turns each object's row and column into an index or indices into one or
 * two name sequences. Names are pulled from each sequence only as far as needed and kept in
 * mNamesA and mNamesB, so an index can be reused. The results go into mNames, which getName reads.
 * The pattern, origin, sequences and prefix must be set before setObjs is called.
 */
package com.velvevik.orbit.automation.group_rename;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.HierInst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Names a group of objects by their row and column in the matrix their locations form: the
 * distinct y values are the rows, the distinct x values the columns, counted from the chosen
 * corner. A name is an optional prefix, then the row and column names (or one running name),
 * taken from name sequences (e.g. JEDEC letters, numbers).
 */
public class MatrixName implements Group.Namer {

	/**
	 * RowCol and ColRow use both sequences; RowByRow and ColByCol use sequence A alone.
	 */
	public enum Pattern {
		RowCol("Row name, then column name"),
		ColRow("Column name, then row name"),
		RowByRow("One sequence, row by row"),
		ColByCol("One sequence, column by column");

		private final String mDesc;

		Pattern(String desc) {
			mDesc = desc;
		}

		public String getDesc() {
			return mDesc;
		}
	}

	/** The corner of the first row and column. */
	public enum Origin {
		/**
		 * With a top origin, rows run from the largest y down; with a left origin, columns run
		 * from the smallest x up.
		 */
		TopLeft("Top left", true, true),
		TopRight("Top right", true, false),
		BottomLeft("Bottom left", false, true),
		BottomRight("Bottom right", false, false);

		private final String mDesc;
		private final boolean mTop;
		private final boolean mLeft;

		Origin(String desc, boolean top, boolean left) {
			mDesc = desc;
			mTop = top;
			mLeft = left;
		}

		public String getDesc() {
			return mDesc;
		}
	}

	public enum Prefix {
		NONE("None", o -> ""),
		TEXT("Text", o -> ""),
		PARENT("Name of the owning device", o -> ownerName(o) + "_");

		private final String mDesc;
		/**
		 * An enum constant exists only once, so setPrefix changes this prefix for every MatrixName
		 * that uses it.
		 */
		private Function<DbObject, String> mPrefix;

		Prefix(String desc, Function<DbObject, String> prefix) {
			mDesc = desc;
			mPrefix = prefix;
		}

		public String getDesc() {
			return mDesc;
		}

		public void setPrefix(Function<DbObject, String> prefix) {
			mPrefix = prefix;
		}

		public String getPrefix(DbObject o) {
			String p = mPrefix.apply(o);
			return p == null ? "" : p;
		}
	}

	protected Pattern mPattern = Pattern.RowCol;
	protected Origin mOrigin = Origin.TopLeft;
	protected Iterator<String> mGenA;
	protected Optional<Iterator<String>> mGenB = Optional.empty();
	/**
	 * Entry i is the i-th name of the sequence; the list is kept across setObjs calls and cleared
	 * only when a new sequence is set.
	 */
	protected final List<String> mNamesA = new ArrayList<>();
	protected final List<String> mNamesB = new ArrayList<>();
	protected Prefix mPrefix = Prefix.NONE;
	protected String mPrefixText = null;
	protected boolean mOnlyPrefixIfOne = false;
	protected final Map<HierInst<DbObject>, String> mNames = new HashMap<>();

	public void setPattern(Pattern p) {
		mPattern = p;
	}

	public void setOrigin(Origin o) {
		mOrigin = o;
	}

	public void setNameGeneratorA(Stream<String> names) {
		mGenA = names.iterator();
		mNamesA.clear();
	}

	public void setNameGeneratorB(Optional<Stream<String>> names) {
		mGenB = names.map(Stream::iterator);
		mNamesB.clear();
	}

	public void setPrefix(Prefix p) {
		mPrefix = p == null ? Prefix.NONE : p;
	}

	/** The text of the TEXT prefix; null keeps the text the prefix already has. */
	public void setPrefixText(String text) {
		mPrefixText = text;
	}

	/** With a prefix: a group of one object is named by the prefix alone. */
	public void setOnlyPrefixIfOneDbObject(boolean b) {
		mOnlyPrefixIfOne = b;
	}

	@Override
	public APair<Boolean, String> setObjs(Supplier<Stream<HierInst<DbObject>>> objs) {
		mNames.clear();
		// The supplier is called once and the list is used for both passes.
		List<HierInst<DbObject>> list = objs.get().collect(Collectors.toList());
		Map<HierInst<DbObject>, APoint2D> locs = new HashMap<>();
		TreeSet<Long> xs = new TreeSet<>();
		TreeSet<Long> ys = new TreeSet<>();
		for (HierInst<DbObject> hi : list) {
			APoint2D p = getLoc(hi.getDbObject());
			// A single object without a location fails the whole group before any name is stored.
			if (p == null) {
				return new APair<>(false, String.format("'%s' has no location.", hi.getDbObject()));
			}
			locs.put(hi, p);
			xs.add(p.getX());
			ys.add(p.getY());
		}
		// Example: xs {0,10,20} with a right origin give cols [20,10,0], so an object at x=0 is
		// column 2.
		List<Long> cols = new ArrayList<>(mOrigin.mLeft ? xs : xs.descendingSet());
		List<Long> rows = new ArrayList<>(mOrigin.mTop ? ys.descendingSet() : ys);
		boolean two = mPattern == Pattern.RowCol || mPattern == Pattern.ColRow;
		if (mGenA == null || (two && !mGenB.isPresent())) {
			return new APair<>(false, "No name sequence is set.");
		}
		for (HierInst<DbObject> hi : list) {
			// Objects at the same point get the same row and column, and therefore the same name.
			int r = rows.indexOf(locs.get(hi).getY());
			int c = cols.indexOf(locs.get(hi).getX());
			String body;
			switch (mPattern) {
			case RowCol:
				body = nameA(r) + nameB(c);
				break;
			case ColRow:
				body = nameA(c) + nameB(r);
				break;
			case RowByRow:
				// Example: with 3 columns, row 1 and column 2 give index 5, the sixth name.
				body = nameA(r * cols.size() + c);
				break;
			default:
				body = nameA(c * rows.size() + r);
				break;
			}
			// take returned null because the sequence ran out before this index.
			if (body == null) {
				return new APair<>(false, "The name sequence has too few names for the matrix.");
			}
			String prefix = getPrefix(hi.getDbObject());
			// With one object and a non-empty prefix, the name is the prefix alone with one
			// trailing underscore dropped, so the PARENT prefix "U1_" gives "U1". A body must
			// still exist.
			if (mOnlyPrefixIfOne && list.size() == 1 && !prefix.isEmpty()) {
				mNames.put(hi, prefix.endsWith("_") ? prefix.substring(0, prefix.length() - 1) : prefix);
			} else {
				mNames.put(hi, prefix + body);
			}
		}
		return new APair<>(true, "");
	}

	protected String getPrefix(DbObject o) {
		// TEXT without text falls back to the enum's function, which gives "" unless it was
		// replaced.
		if (mPrefix == Prefix.TEXT && mPrefixText != null) {
			return mPrefixText;
		}
		return mPrefix.getPrefix(o);
	}

	@Override
	public Optional<String> getName(HierInst<DbObject> obj) {
		return Optional.ofNullable(mNames.get(obj));
	}

	protected String nameA(int i) {
		return take(mGenA, mNamesA, i);
	}

	protected String nameB(int i) {
		// This is reached only for RowCol and ColRow, for which setObjs has checked that mGenB is
		// present.
		return take(mGenB.get(), mNamesB, i);
	}

	protected static String take(Iterator<String> gen, List<String> names, int i) {
		// Names are pulled from the generator only up to index i; null means it has run out.
		while (names.size() <= i && gen.hasNext()) {
			names.add(gen.next());
		}
		return i < names.size() ? names.get(i) : null;
	}

	/** The object's location in the template it is placed in. */
	protected static APoint2D getLoc(DbObject o) {
		if (o instanceof Device) {
			return ((Device) o).getLoc();
		}
		if (o instanceof PinInstance) {
			return ((PinInstance) o).getLoc();
		}
		if (o instanceof PinTemplate) {
			return ((PinTemplate) o).getLoc();
		}
		return null;
	}

	protected static String ownerName(DbObject o) {
		if (o instanceof Device) {
			// A device is prefixed by the name of the template it is placed in.
			return ((Device) o).getParent().getName();
		}
		if (o instanceof PinInstance) {
			return ((PinInstance) o).getDevice().getName();
		}
		if (o instanceof PinTemplate) {
			return ((PinTemplate) o).getDeviceTemplate().getName();
		}
		return "";
	}
}

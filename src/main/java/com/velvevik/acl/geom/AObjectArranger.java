package com.velvevik.acl.geom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.velvevik.acl.ALog;

/**
 * Works out moves that line objects up. Modes: aligntop, alignbottom, alignleft, alignright,
 * aligncenterx, aligncentery. Objects are aligned to the outermost edge (top-most top, left-most
 * left, ...) or to the mean center; then, going along the aligned edge, an object that comes
 * closer to the previous one than their minimum separation (where their extents overlap across
 * the edge) is pushed along until the separation holds.
 */
public class AObjectArranger<T> {

	/**
	 * The offset to move each object by. Objects without an outline are left out.
	 */
	public HashMap<T, APoint2D> arrangeObjects(String mode, List<T> objects, Function<T, APolygon> outline, BiFunction<T, T, Long> minSep) {
		HashMap<T, APoint2D> ans = new HashMap<>();
		List<T> objs = new ArrayList<>();
		HashMap<T, ARect> bounds = new HashMap<>();
		for (T o : objects) {
			APolygon p = outline.apply(o);
			if (p != null && p.getPointCount() > 0) {
				objs.add(o);
				bounds.put(o, p.getBounds());
			}
		}
		if (objs.isEmpty()) {
			return ans;
		}
		String m = mode == null ? "" : mode.toLowerCase();
		boolean vertical;
		switch (m) {
			case "aligntop":
			case "alignbottom":
			case "aligncentery":
				vertical = false;
				break;
			case "alignleft":
			case "alignright":
			case "aligncenterx":
				vertical = true;
				break;
			default:
				ALog.logError("Unknown arrange mode '%s'.", mode);
				return ans;
		}
		long target;
		switch (m) {
			case "aligntop":
				target = objs.stream().mapToLong(o -> bounds.get(o).top()).max().getAsLong();
				break;
			case "alignbottom":
				target = objs.stream().mapToLong(o -> bounds.get(o).bottom()).min().getAsLong();
				break;
			case "alignleft":
				target = objs.stream().mapToLong(o -> bounds.get(o).left()).min().getAsLong();
				break;
			case "alignright":
				target = objs.stream().mapToLong(o -> bounds.get(o).right()).max().getAsLong();
				break;
			case "aligncenterx":
				target = Math.round(objs.stream().mapToLong(o -> bounds.get(o).centerX()).average().getAsDouble());
				break;
			default:
				target = Math.round(objs.stream().mapToLong(o -> bounds.get(o).centerY()).average().getAsDouble());
				break;
		}
		HashMap<T, ARect> moved = new HashMap<>();
		for (T o : objs) {
			ARect b = bounds.get(o);
			long d;
			switch (m) {
				case "aligntop":
					d = target - b.top();
					break;
				case "alignbottom":
					d = target - b.bottom();
					break;
				case "alignleft":
					d = target - b.left();
					break;
				case "alignright":
					d = target - b.right();
					break;
				case "aligncenterx":
					d = target - b.centerX();
					break;
				default:
					d = target - b.centerY();
					break;
			}
			APoint2D ds = vertical ? new APoint2D(d, 0) : new APoint2D(0, d);
			ans.put(o, ds);
			ARect nb = new ARect(b);
			nb.moveBy(ds);
			moved.put(o, nb);
		}
		// keep the minimum separation along the aligned edge
		objs.sort(Comparator.comparingLong(o -> vertical ? moved.get(o).bottom() : moved.get(o).left()));
		for (int i = 1; i < objs.size(); i++) {
			T cur = objs.get(i);
			ARect cb = moved.get(cur);
			long push = 0;
			for (int j = 0; j < i; j++) {
				T prev = objs.get(j);
				ARect pb = moved.get(prev);
				Long sep = minSep.apply(prev, cur);
				long s = sep == null ? 0 : sep;
				boolean across = vertical ? (pb.left() < cb.right() && pb.right() > cb.left())
						: (pb.bottom() < cb.top() && pb.top() > cb.bottom());
				if (!across) {
					continue;
				}
				long gap = vertical ? cb.bottom() - pb.top() : cb.left() - pb.right();
				push = Math.max(push, s - gap);
			}
			if (push > 0) {
				APoint2D extra = vertical ? new APoint2D(0, push) : new APoint2D(push, 0);
				cb.moveBy(extra);
				ans.put(cur, ans.get(cur).add(extra));
			}
		}
		return ans;
	}
}

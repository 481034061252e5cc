package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.HierPin;

/**
 * The shapes of a pad (a padstack): one or more layer shapes, in pad coordinates, on the layers of
 * one substrate. Ports place a pad template in a device template. Names need not be unique (an
 * importer may give every port its own pad "P"); get() finds the first pad of a name.
 */
public class PadTemplate extends DbObject {

	/**
	 * The standard pad shapes; sizes are in database units, centered on the origin.
	 */
	public enum PadShapeStyle {
		Circle, Square, Rect, Octagon, Oblong;

		/**
		 * The styles offered before Oblong was added.
		 */
		public static PadShapeStyle[] valuesOrig() {
			return new PadShapeStyle[] {Circle, Square, Rect, Octagon};
		}

		/**
		 * The shape of a style: size[0] is the diameter or width, size[1] (when given) the height
		 * of a Rect or Oblong.
		 */
		public static AGeom createShape(PadShapeStyle style, Object[] size) {
			long w = ((Number) size[0]).longValue();
			long h = size.length > 1 && size[1] != null ? ((Number) size[1]).longValue() : w;
			switch (style) {
			case Circle:
				return new ACircle(0, 0, w / 2);
			case Square:
				return new ARect(-w / 2, -w / 2, w - w / 2, w - w / 2);
			case Rect:
				return new ARect(-w / 2, -h / 2, w - w / 2, h - h / 2);
			case Octagon:
				return new AOctagon(w / 2);
			case Oblong:
				long d = Math.min(w, h);
				long half = (Math.max(w, h) - d) / 2;
				APoint2D a = w >= h ? new APoint2D(-half, 0) : new APoint2D(0, -half);
				APoint2D b = w >= h ? new APoint2D(half, 0) : new APoint2D(0, half);
				return new APath(d, APath.ExtStyle.ROUND, a, b);
			default:
				throw new IllegalArgumentException("Unknown pad shape " + style);
			}
		}
	}

	/**
	 * Who made a via pad template.
	 */
	public enum ViaMakerType {
		Unknown, Def, User
	}

	/**
	 * Decides whether two layers (of possibly different substrates) count as the same when pads
	 * are compared.
	 */
	public interface EquivalentLayer {
		boolean equivalent(Layer a, Layer b);
	}

	/**
	 * By the order of the top layer a pad has shapes on (bottom-most first), then by name.
	 */
	public static final Comparator<PadTemplate> TopLayerSorter = Comparator
			.comparingInt(PadTemplate::getTopLayerOrder)
			.thenComparing(PadTemplate::getName, Comparator.nullsFirst(Comparator.naturalOrder()));

	protected static final Map<String, Set<PadTemplate>> sAdoptContexts = new HashMap<>();

	@DbFieldDef.Hard(owner = true)
	protected Substrate mSubstrate;
	@DbFieldDef.Hard
	protected String mName;

	protected PadTemplate() {
	}

	public PadTemplate(Substrate substrate, String name) {
		mSubstrate = substrate;
		mName = name;
	}

	/**
	 * A new pad on the substrate (also when one of that name exists; a null name gives a free
	 * name "pad", "pad_1" ...).
	 */
	public static PadTemplate create(Db db, Substrate substrate, String name) {
		if (name == null) {
			name = getUniqueName(db, substrate, "pad");
		}
		return db.add(new PadTemplate(substrate, name));
	}

	public static PadTemplate create(Db db, Substrate substrate) {
		return create(db, substrate, null);
	}

	/**
	 * The first pad of the name on the substrate (of any substrate when null), or null.
	 */
	public static PadTemplate get(Db db, Substrate substrate, String name) {
		if (db == null || name == null) {
			return null;
		}
		Iterable<PadTemplate> pads = substrate != null && substrate.getDb() == db
				? substrate.getRelated("PadTemplate-substrate", PadTemplate.class)
				: db.getObjects(PadTemplate.class);
		PadTemplate first = null;
		for (PadTemplate p : pads) {
			if (name.equals(p.getName()) && (substrate == null || p.getSubstrate() == substrate)
					&& (first == null || p.getDbObjId() < first.getDbObjId())) {
				first = p;
			}
		}
		return first;
	}

	public static PadTemplate getOrCreate(Db db, Substrate substrate, String name) {
		PadTemplate pt = get(db, substrate, name);
		return pt != null ? pt : create(db, substrate, name);
	}

	/**
	 * name, or name_1, name_2 ... whichever is free on the substrate.
	 */
	public static String getUniqueName(Db db, Substrate substrate, String name) {
		name = PrimaryKey.getValidField(name);
		String n = name;
		for (int i = 1; get(db, substrate, n) != null; i++) {
			n = name + "_" + i;
		}
		return n;
	}

	/**
	 * Forgets the pad templates adopted (shared by equal shapes) under the context name.
	 */
	public static void releaseAdoptContext(Db db, String context) {
		sAdoptContexts.remove(adoptKey(db, context));
	}

	protected static String adoptKey(Db db, String context) {
		return System.identityHashCode(db) + ":" + context;
	}

	/**
	 * A pad template on the substrate whose shapes equal the given ones, adopted under the context
	 * (so later requests in the same context share it); when there is none, a new one named like
	 * name with copies of the shapes. created (when given) is set to whether one was made.
	 */
	public static PadTemplate getEquiv(Db db, String context, Substrate substrate, List<LayerShape> layerShapes,
			String name, MutableBoolean created) {
		Set<PadTemplate> adopted = sAdoptContexts.computeIfAbsent(adoptKey(db, context), k -> new HashSet<>());
		for (PadTemplate pt : adopted) {
			if (pt.getDb() == db && pt.getSubstrate() == substrate && sameShapes(AUtil.arrayList(pt.getLayerShapes()), layerShapes)) {
				if (created != null) {
					created.setValue(false);
				}
				return pt;
			}
		}
		PadTemplate pt = create(db, substrate, name);
		for (LayerShape ls : layerShapes) {
			LayerShape.create(db, ls.getLayer(), pt, ls.getGeom().copy());
		}
		adopted.add(pt);
		if (created != null) {
			created.setValue(true);
		}
		return pt;
	}

	protected static boolean sameShapes(List<LayerShape> a, List<LayerShape> b) {
		if (a.size() != b.size()) {
			return false;
		}
		List<LayerShape> rest = new ArrayList<>(b);
		for (LayerShape x : a) {
			LayerShape match = null;
			for (LayerShape y : rest) {
				if (x.getLayer() == y.getLayer() && AUtil.equals(x.getGeom(), y.getGeom())) {
					match = y;
					break;
				}
			}
			if (match == null) {
				return false;
			}
			rest.remove(match);
		}
		return true;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	public void setSubstrate(Substrate substrate) {
		setValue("substrate", substrate);
	}

	public IterableIterator<LayerShape> getLayerShapes() {
		return getRelated("LayerShape-owner", LayerShape.class);
	}

	public int getLayerShapeCount() {
		return getRelatedCount("LayerShape-owner", false);
	}

	/**
	 * The shapes on the layer; all shapes for a null layer.
	 */
	public IterableIterator<LayerShape> getLayerShapes(Layer layer) {
		return getRelated("LayerShape-owner", LayerShape.class).filter(ls -> layer == null || ls.getLayer() == layer);
	}

	public void removeLayerShapes(Layer layer) {
		for (LayerShape ls : getLayerShapes(layer)) {
			ls.deleteFromDb();
		}
	}

	/**
	 * The layers the pad has shapes on, bottom first.
	 */
	public TreeSet<Layer> getLayers() {
		TreeSet<Layer> s = new TreeSet<>(Layer.OrderComparator);
		for (LayerShape ls : getRelated("LayerShape-owner", LayerShape.class)) {
			if (ls.getLayer() != null) {
				s.add(ls.getLayer());
			}
		}
		return s;
	}

	public Layer getTopLayer() {
		List<Layer> l = new ArrayList<>(getLayers());
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	public Layer getBottomLayer() {
		List<Layer> l = new ArrayList<>(getLayers());
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The order of the top layer, or -1 for a pad without shapes.
	 */
	public int getTopLayerOrder() {
		Layer l = getTopLayer();
		return l == null ? -1 : l.getOrder();
	}

	public Layer getTopRoutableLayer() {
		List<Layer> l = new ArrayList<>(getLayers());
		for (int i = l.size() - 1; i >= 0; i--) {
			if (l.get(i).isRoutable()) {
				return l.get(i);
			}
		}
		return null;
	}

	public Layer getBottomRoutableLayer() {
		for (Layer l : getLayers()) {
			if (l.isRoutable()) {
				return l;
			}
		}
		return null;
	}

	/**
	 * The bottom and top layer the pad spans, or null without shapes.
	 */
	public APair<Layer, Layer> getLayerSpans() {
		List<Layer> l = new ArrayList<>(getLayers());
		return l.isEmpty() ? null : APair.create(l.get(0), l.get(l.size() - 1));
	}

	/**
	 * The bounding box of the shapes on the layer (all layers when null), or null without shapes.
	 */
	public ARect getBounds(Layer layer) {
		ARect r = null;
		for (LayerShape ls : getLayerShapes(layer)) {
			ARect b = ls.getBounds();
			if (b == null) {
				continue;
			}
			r = r == null ? b.copy() : r.expand(b);
		}
		return r;
	}

	/**
	 * The bounds of all shapes, transformed by t (as they are when t is null); null without
	 * shapes.
	 */
	public ARect getBB(java.awt.geom.AffineTransform t) {
		ARect r = null;
		for (LayerShape ls : getLayerShapes()) {
			if (ls.getGeom() == null) {
				continue;
			}
			ARect b = t == null ? ls.getGeom().getBounds() : ls.getGeom().transform(t).getBounds();
			r = r == null ? b.copy() : r.expand(b);
		}
		return r;
	}

	public ARect getBB() {
		return getBB(null);
	}

	/**
	 * The largest shape (by area) on the layer (any layer when null) with its area, or null.
	 */
	public APair<LayerShape, Double> getLargestGeom(Layer layer) {
		APair<LayerShape, Double> best = null;
		for (LayerShape ls : getLayerShapes(layer)) {
			if (ls.getGeom() == null) {
				continue;
			}
			double a = ls.getGeom().getArea();
			if (best == null || a > best.second) {
				best = APair.create(ls, a);
			}
		}
		return best;
	}

	public boolean hasPreferredAttachment() {
		for (LayerShape ls : getRelated("LayerShape-owner", LayerShape.class)) {
			if (ls.isPreferredAttachment()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The ports that use this pad.
	 */
	public IterableIterator<PortTemplate> getPortTemplates() {
		return getRelated("PortTemplate-padTemplate", PortTemplate.class);
	}

	/**
	 * Same shapes on the same layers (by name when the substrates differ).
	 */
	public boolean equivalent(PadTemplate other) {
		return equivalent(other, (a, b) -> a == b
				|| (a != null && b != null && AUtil.equals(a.getName(), b.getName())));
	}

	public boolean equivalent(PadTemplate other, EquivalentLayer layerCompare) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		List<LayerShape> a = AUtil.arrayList(getLayerShapes());
		List<LayerShape> rest = AUtil.arrayList(other.getLayerShapes());
		if (a.size() != rest.size()) {
			return false;
		}
		for (LayerShape x : a) {
			LayerShape match = null;
			for (LayerShape y : rest) {
				if (layerCompare.equivalent(x.getLayer(), y.getLayer()) && AUtil.equals(x.getGeom(), y.getGeom())) {
					match = y;
					break;
				}
			}
			if (match == null) {
				return false;
			}
			rest.remove(match);
		}
		return true;
	}

	/**
	 * A copy of this pad (same name when free) on another substrate, its shapes on the layers of
	 * the same names there; shapes on layers the substrate lacks are left out.
	 */
	public PadTemplate copyToSubstrate(Substrate substrate) {
		Db db = getDb();
		PadTemplate copy = get(db, substrate, mName);
		if (copy != null && equivalent(copy)) {
			return copy;
		}
		copy = create(db, substrate, mName);
		for (LayerShape ls : getLayerShapes()) {
			Layer l = ls.getLayer() == null ? null : substrate.getLayer(ls.getLayer().getName());
			if (l != null) {
				LayerShape.create(db, l, copy, ls.getGeom().copy());
			}
		}
		return copy;
	}

	public PadTemplate copyToOtherSubstrate(Substrate substrate) {
		return copyToSubstrate(substrate);
	}

	/**
	 * The pad named by keyStr (a key string, or a name on substrate), on substrate: a pad of
	 * another substrate gives the pad of its name there, copied when missing. Null when there is
	 * none.
	 */
	public static PadTemplate getByKeyStr(Db db, String keyStr, Substrate substrate) {
		PadTemplate p = keyStr == null ? null : db.getByKeyStr(PadTemplate.class, keyStr);
		if (p == null) {
			return substrate == null ? null : get(db, substrate, keyStr);
		}
		if (substrate == null || p.getSubstrate() == substrate) {
			return p;
		}
		PadTemplate other = get(db, substrate, p.getName());
		return other != null ? other : p.copyToSubstrate(substrate);
	}

	/**
	 * The pins with a port using this pad.
	 */
	public List<PinTemplate> getPinTemplates() {
		List<PinTemplate> l = new ArrayList<>();
		for (PortTemplate p : getRelated("PortTemplate-padTemplate", PortTemplate.class)) {
			if (p.getPinTemplate() != null && !l.contains(p.getPinTemplate())) {
				l.add(p.getPinTemplate());
			}
		}
		return l;
	}

	/**
	 * How far the geometry reaches from its centre (the centre of its bounds) in the direction:
	 * the edge of its bounds for N, S, E, W; the farthest point along the diagonal for NE, NW, SE,
	 * SW; the largest of the four edges otherwise. Measured from the centre, a shape already
	 * placed in the world (a pin's port shape) gives its own radius, not its distance from the
	 * world origin.
	 */
	public static long geomRadForDir(AGeom geom, HierPin.FanoutDirection dir) {
		ARect r = geom.getBounds();
		APoint2D c = r.center();
		long top = r.top() - c.getY();
		long bottom = r.bottom() - c.getY();
		long right = r.right() - c.getX();
		long left = r.left() - c.getX();
		switch (dir) {
		case N:
			return top;
		case S:
			return -bottom;
		case E:
			return right;
		case W:
			return -left;
		case NE:
		case NW:
		case SE:
		case SW:
			double sx = (dir == HierPin.FanoutDirection.NE || dir == HierPin.FanoutDirection.SE) ? 1 : -1;
			double sy = (dir == HierPin.FanoutDirection.NE || dir == HierPin.FanoutDirection.NW) ? 1 : -1;
			double best = Double.NEGATIVE_INFINITY;
			for (APoint2D p : geom.toPoly().getPoints()) {
				best = Math.max(best, (sx * (p.getX() - c.getX()) + sy * (p.getY() - c.getY())) / Math.sqrt(2));
			}
			return (long) Math.ceil(best);
		default:
			return Math.max(Math.max(top, -bottom), Math.max(right, -left));
		}
	}

	/**
	 * How far the pad's shapes on the layer (all layers when null) reach from its origin in the
	 * direction (see geomRadForDir); 0 without shapes.
	 */
	public long getEscapeDist(Layer layer, HierPin.FanoutDirection dir) {
		long d = 0;
		for (LayerShape ls : getLayerShapes(layer)) {
			if (ls.getGeom() != null) {
				d = Math.max(d, geomRadForDir(ls.getGeom(), dir));
			}
		}
		return d;
	}

	/**
	 * Whether the two lists hold the same shapes: each shape of a matches one of b on an
	 * equivalent layer with a geometry the comparator (null: equals) finds equal.
	 */
	public static boolean isEquivLayerShapes(List<LayerShape> a, List<LayerShape> b, EquivalentLayer layerCompare,
			Comparator<AGeom> geomCompare) {
		if (a.size() != b.size()) {
			return false;
		}
		List<LayerShape> rest = new ArrayList<>(b);
		for (LayerShape x : a) {
			LayerShape match = null;
			for (LayerShape y : rest) {
				if (layerCompare.equivalent(x.getLayer(), y.getLayer()) && (geomCompare == null
						? java.util.Objects.equals(x.getGeom(), y.getGeom()) : geomCompare.compare(x.getGeom(), y.getGeom()) == 0)) {
					match = y;
					break;
				}
			}
			if (match == null) {
				return false;
			}
			rest.remove(match);
		}
		return true;
	}

	@Override
	public String toString() {
		return mName;
	}

	@Override
	public String asString() {
		return String.format("PadTemplate %s (%d shapes)", getKeyStr(), getLayerShapeCount());
	}
}

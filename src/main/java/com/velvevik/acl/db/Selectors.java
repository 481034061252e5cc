/*
 * Defines the concrete selectors of the design schema and registers twelve of them in the default
 * Selector.Registry. Template-based selectors list every object of each device template once per
 * path that reaches the template, and map the object's local geometry into design coordinates with
 * that path's transform. Device and pin selectors walk the design's descendant device paths
 * directly and take world bounds from DbObjectUI, while connections come from the whole Db on the
 * design path. No getCandidates here looks at its area argument, so Selector.getMatching does
 * every area test.
 */
package com.velvevik.acl.db;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.DbObjectUI;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

//!
//! The selectors of the design schema. Instances are found by walking the device hierarchy of the
//! design: objects of a template are seen through every path to a device of that template; a
//! device is seen through the path of its parent.
//!
public class Selectors {
	/**
	 * Pin types ViaSelector accepts, kept in an unmodifiable set so the public constant cannot be
	 * changed.
	 */
	public static final Set<PinTemplate.Type> VIA_PIN_TYPE = Collections.unmodifiableSet(
			EnumSet.of(PinTemplate.Type.VIA, PinTemplate.Type.TSV));
	/**
	 * Pin types FingerSelector accepts.
	 */
	public static final Set<PinTemplate.Type> FINGER_PIN_TYPE = Collections.unmodifiableSet(
			EnumSet.of(PinTemplate.Type.BONDFINGERPAD, PinTemplate.Type.WIREBONDPAD));

	//! the device name
	public static final Selector.Property<Device> PropDeviceName =
			new Selector.Property<Device>(Device.class, "name", "Name") {
				@Override
				public Object getValue(Device d) {
					// A null name is compared as the empty string by Selector.passes.
					return d.getName();
				}
			};

	//! the names of the personalities the device is mapped into
	public static final Selector.Property<Device> DevicePropPersonalityName =
			new Selector.Property<Device>(Device.class, "personalityName", "Personality Name") {
				@Override
				public Object getValue(Device d) {
					// Joins the names into one value: personalities "A" and "B" give "A, B", and
					// none gives null. Because passes compares this joined string, an Equals
					// filter for "A" matches only devices mapped into "A" alone.
					List<String> l = getValues(d, null);
					return l.isEmpty() ? null : String.join(", ", l);
				}

				@Override
				public List<String> getValues(Device d, DevicePath path) {
					// The path is not used. Names come from every PersonalityMap related to the
					// device, skipping maps without a personality and repeated names, in
					// first-seen order.
					List<String> l = new ArrayList<>();
					d.getAllRelated().forEach(r -> {
						if (r.getObj() instanceof PersonalityMap) {
							PersonalityMap pm = (PersonalityMap) r.getObj();
							if (pm.getPersonality() != null && !l.contains(pm.getPersonality().getName()))
								l.add(pm.getPersonality().getName());
						}
					});
					return l;
				}
			};

	//! hides what the view's colorizer does not show
	public static class VisibleItemFilter implements Selection.Filter {
		protected final ViewColorizer mColorizer;

		public VisibleItemFilter(ViewColorizer colorizer) {
			mColorizer = colorizer;
		}

		@Override
		public boolean accept(HierInst<? extends DbObject> hi) {
			// A null colorizer accepts everything; otherwise visibility is asked per path and
			// object, so one template object can pass on one path and fail on another.
			return mColorizer == null || mColorizer.isVisible(hi.getPath(), hi.getDbObject());
		}
	}

	//! the area of an object's own geometry, -1 when it has none
	public static double getArea(DbObject dbo) {
		// Measures local geometry, with no path transform applied; a pin instance takes the area
		// of its template's bounds.
		if (dbo instanceof Device)
			return ((Device) dbo).getBounds().getArea();
		if (dbo instanceof LayerShape)
			return ((LayerShape) dbo).getGeom().getArea();
		if (dbo instanceof Wire)
			return ((Wire) dbo).getPath().getArea();
		if (dbo instanceof Bundle)
			return ((Bundle) dbo).getPath().getArea();
		if (dbo instanceof PinTemplate)
			return ((PinTemplate) dbo).getBounds().getArea();
		if (dbo instanceof PinInstance)
			return ((PinInstance) dbo).getPinTemplate().getBounds().getArea();
		return -1;
	}

	//! the absolute paths to every template instance of the design (the design's own first)
	protected static List<DevicePath> getTemplatePaths(SelectionContext ctx) {
		List<DevicePath> l = new ArrayList<>();
		Design design = Design.getDesign(ctx.getDb());
		if (design == null)
			return l;
		// The design's own path, when present, comes first, followed by every descendant device
		// path.
		DevicePath root = Design.getDesignPath(ctx.getDb());
		if (root != null)
			l.add(root);
		for (DevicePath dp : design.getDescendantDevices())
			l.add(dp);
		// With a substrate limit, paths whose template is missing or lies on another substrate are
		// dropped, the design path included.
		if (ctx.getSubstrate() != null)
			l.removeIf(dp -> dp.getDeviceTemplate() == null || dp.getDeviceTemplate().getSubstrate() != ctx.getSubstrate());
		return l;
	}

	protected static AGeom world(AGeom local, DevicePath path) {
		// Null geometry passes through, so getMatching skips objects without geometry.
		return (local == null) ? null : local.transform(path.getTransform());
	}

	//! objects of the templates, seen through each path to them
	protected abstract static class TemplateObjectSelector<T extends DbObject> extends Selector<T> {
		protected TemplateObjectSelector(SelectionContext ctx, Selector.Descriptor<T> d) {
			super(ctx, d);
		}

		protected abstract Iterable<? extends DbObject> getObjects(DeviceTemplate t);

		@Override
		protected Iterable<HierInst<DbObject>> getCandidates(ARect area) {
			List<HierInst<DbObject>> l = new ArrayList<>();
			// Every object of every reached template becomes a candidate once per path, so a
			// template placed three times yields each of its wires three times with different
			// paths.
			for (DevicePath p : getTemplatePaths(mCtx)) {
				DeviceTemplate t = p.getDeviceTemplate();
				// Paths without a template contribute nothing.
				if (t == null)
					continue;
				for (DbObject o : getObjects(t))
					l.add(HierInst.create(p, o));
			}
			return l;
		}
	}

	public static class DeviceSelector extends Selector<Device> {
		public static final Selector.Descriptor<Device> Descriptor =
				new Selector.Descriptor<Device>("Device", "Device", Device.class) {
					@Override
					public Selector<Device> createSelector(SelectionContext ctx) {
						return new DeviceSelector(ctx);
					}
				};

		public DeviceSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<HierInst<DbObject>> getCandidates(ARect area) {
			List<HierInst<DbObject>> l = new ArrayList<>();
			Design design = Design.getDesign(mCtx.getDb());
			if (design == null)
				return l;
			for (DevicePath dp : design.getDescendantDevices()) {
				DevicePath parent = dp.getParent();
				// The substrate test reads the device's own substrate, whereas getTemplatePaths
				// reads the template's.
				if (mCtx.getSubstrate() != null && dp.getLast().getSubstrate() != mCtx.getSubstrate())
					continue;
				// Each device is paired with its parent's path, not with the path that ends at the
				// device.
				l.add(HierInst.create(parent, dp.getLast()));
			}
			return l;
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			return DbObjectUI.getWorldBounds(hi.getDbObject(), hi.getPath());
		}
	}

	public static class WireSelector extends TemplateObjectSelector<Wire> {
		public static final Selector.Descriptor<Wire> Descriptor =
				new Selector.Descriptor<Wire>("Wire", "Wire", Wire.class) {
					@Override
					public Selector<Wire> createSelector(SelectionContext ctx) {
						return new WireSelector(ctx);
					}
				};

		public WireSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			return t.getWires();
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			return world(((Wire) hi.getDbObject()).getPath(), hi.getPath());
		}

		//! the wires of the template at path whose geometry (through the path) meets r
		public static IterableIterator<Wire> getWires(DevicePath path, ARect r, Selection.AreaMode mode) {
			// Static helper with no property filters or Selection.Filter: each wire path is
			// transformed through path and tested with inArea under mode. A path without a
			// template yields nothing.
			List<Wire> l = new ArrayList<>();
			DeviceTemplate t = path.getDeviceTemplate();
			if (t != null)
				for (Wire w : t.getWires())
					if (inArea(world(w.getPath(), path), r, mode))
						l.add(w);
			return AIterableItr.itr(l.iterator());
		}
	}

	public static class BundleSelector extends TemplateObjectSelector<Bundle> {
		public static final Selector.Descriptor<Bundle> Descriptor =
				new Selector.Descriptor<Bundle>("Bundle", "Bundle", Bundle.class) {
					@Override
					public Selector<Bundle> createSelector(SelectionContext ctx) {
						return new BundleSelector(ctx);
					}
				};

		public BundleSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			return t.getBundles();
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			return world(((Bundle) hi.getDbObject()).getPath(), hi.getPath());
		}
	}

	//! layer shapes of templates and of their obstacles
	public static class ShapeSelector extends TemplateObjectSelector<LayerShape> {
		public static final Selector.Descriptor<LayerShape> Descriptor =
				new Selector.Descriptor<LayerShape>("Shape", "Shape", LayerShape.class) {
					@Override
					public Selector<LayerShape> createSelector(SelectionContext ctx) {
						return new ShapeSelector(ctx);
					}
				};

		public ShapeSelector(SelectionContext ctx) {
			// The protected constructor below lets ObstacleLayerShapeSelector reuse this class
			// with its own descriptor.
			this(ctx, Descriptor);
		}

		protected ShapeSelector(SelectionContext ctx, Selector.Descriptor<LayerShape> d) {
			super(ctx, d);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			// Template shapes come first, then each obstacle's shapes, so this selector also finds
			// obstacle shapes.
			List<LayerShape> l = new ArrayList<>();
			for (LayerShape ls : t.getLayerShapes())
				l.add(ls);
			for (Obstacle o : t.getObstacles())
				for (LayerShape ls : o.getLayerShapes())
					l.add(ls);
			return l;
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			return world(((LayerShape) hi.getDbObject()).getGeom(), hi.getPath());
		}
	}

	//! the layer shapes of obstacles only
	public static class ObstacleLayerShapeSelector extends ShapeSelector {
		public static final Selector.Descriptor<LayerShape> Descriptor =
				new Selector.Descriptor<LayerShape>("ObstacleShape", "Obstacle Shapes", LayerShape.class) {
					@Override
					public Selector<LayerShape> createSelector(SelectionContext ctx) {
						return new ObstacleLayerShapeSelector(ctx);
					}
				};

		public ObstacleLayerShapeSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			// Only obstacle shapes; the template's own layer shapes are left out.
			List<LayerShape> l = new ArrayList<>();
			for (Obstacle o : t.getObstacles())
				for (LayerShape ls : o.getLayerShapes())
					l.add(ls);
			return l;
		}

		//! the obstacle shapes of the template at path whose geometry (through the path) meets r
		public static IterableIterator<LayerShape> getLayerShapes(DevicePath path, ARect r, Selection.AreaMode mode) {
			// Same test as WireSelector.getWires, applied to obstacle shapes transformed through
			// path.
			List<LayerShape> l = new ArrayList<>();
			DeviceTemplate t = path.getDeviceTemplate();
			if (t != null)
				for (Obstacle o : t.getObstacles())
					for (LayerShape ls : o.getLayerShapes())
						if (inArea(world(ls.getGeom(), path), r, mode))
							l.add(ls);
			return AIterableItr.itr(l.iterator());
		}
	}

	//! the pins of placed devices, seen through the path of the device's parent
	public static class DevicePortSelector extends Selector<PinInstance> {
		public static final Selector.Descriptor<PinInstance> Descriptor =
				new Selector.Descriptor<PinInstance>("Pin", "Pin", PinInstance.class) {
					@Override
					public Selector<PinInstance> createSelector(SelectionContext ctx) {
						return new DevicePortSelector(ctx);
					}
				};

		public DevicePortSelector(SelectionContext ctx) {
			// The public constructor uses the Pin descriptor; subclasses pass their own through
			// the protected one, so getDescriptor and property lookup follow them.
			this(ctx, Descriptor);
		}

		protected DevicePortSelector(SelectionContext ctx, Selector.Descriptor<PinInstance> d) {
			super(ctx, d);
		}

		@Override
		protected Iterable<HierInst<DbObject>> getCandidates(ARect area) {
			List<HierInst<DbObject>> l = new ArrayList<>();
			Design design = Design.getDesign(mCtx.getDb());
			if (design == null)
				return l;
			// Unlike DeviceSelector, each pin is paired with dp, the full path that ends at its
			// device.
			for (DevicePath dp : design.getDescendantDevices()) {
				Device d = dp.getLast();
				// The substrate limit is checked per device, and all pins of a skipped device are
				// dropped with it.
				if (mCtx.getSubstrate() != null && d.getSubstrate() != mCtx.getSubstrate())
					continue;
				for (PinInstance pi : d.getPins())
					if (accept(pi))
						l.add(HierInst.create(dp, pi));
			}
			return l;
		}

		//! whether the pin is one this selector finds
		protected boolean accept(PinInstance pi) {
			// Hook for subclasses: the base accepts every pin, and ViaSelector and FingerSelector
			// narrow it by pin type.
			return true;
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			return DbObjectUI.getWorldBounds(hi.getDbObject(), hi.getPath());
		}

		//! the pin a click at r means (the smallest, then nearest), or null
		@SuppressWarnings("unchecked")
		public static HierInst<PinInstance> getBestAt(Db db, ARect r) {
			// A new context has no substrate limit, and the search uses Touch with no property
			// filters or Selection.Filter. getBetter folds the matches: pads of area 100 and 400
			// that both touch r give the 100 one, and equal areas give the one whose bounds lie
			// nearer r's center.
			DevicePortSelector s = new DevicePortSelector(SelectionContext.create(db));
			HierInst<DbObject> best = null;
			for (HierInst<DbObject> hi : s.getMatching(r, Selection.AreaMode.Touch, null, null))
				best = s.getBetter(best, hi, r);
			// The double cast is needed because getMatching is typed for DbObject, while every
			// candidate here is a PinInstance. The result is null when nothing touches r.
			return (HierInst<PinInstance>) (HierInst<?>) best;
		}
	}

	//! the via and TSV pins of placed devices
	public static class ViaSelector extends DevicePortSelector {
		public static final Selector.Descriptor<PinInstance> Descriptor =
				new Selector.Descriptor<PinInstance>("Via", "Via", PinInstance.class) {
					@Override
					public Selector<PinInstance> createSelector(SelectionContext ctx) {
						return new ViaSelector(ctx);
					}
				};

		public ViaSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected boolean accept(PinInstance pi) {
			// Pins of other types never become candidates, so the area test never sees them.
			return VIA_PIN_TYPE.contains(pi.getType());
		}
	}

	//! the bond-finger and wire-bond pads of placed devices
	public static class FingerSelector extends DevicePortSelector {
		public static final Selector.Descriptor<PinInstance> Descriptor =
				new Selector.Descriptor<PinInstance>("Finger", "Finger", PinInstance.class) {
					@Override
					public Selector<PinInstance> createSelector(SelectionContext ctx) {
						return new FingerSelector(ctx);
					}
				};

		public FingerSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected boolean accept(PinInstance pi) {
			// Same narrowing as ViaSelector, using FINGER_PIN_TYPE.
			return FINGER_PIN_TYPE.contains(pi.getType());
		}
	}

	//! the ports (pads of pins) of the templates
	public static class PortSelector extends TemplateObjectSelector<PortTemplate> {
		public static final Selector.Descriptor<PortTemplate> Descriptor =
				new Selector.Descriptor<PortTemplate>("Port", "Port", PortTemplate.class) {
					@Override
					public Selector<PortTemplate> createSelector(SelectionContext ctx) {
						return new PortSelector(ctx);
					}
				};

		public PortSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			// Collects the ports of every pin of the template; the area test sees their bounds
			// transformed by the path.
			List<PortTemplate> l = new ArrayList<>();
			for (PinTemplate p : t.getPins())
				p.getPortTemplates().forEach(l::add);
			return l;
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			return world(((PortTemplate) hi.getDbObject()).getBounds(), hi.getPath());
		}
	}

	public static class ObstacleSelector extends TemplateObjectSelector<Obstacle> {
		public static final Selector.Descriptor<Obstacle> Descriptor =
				new Selector.Descriptor<Obstacle>("Obstacle", "Obstacle", Obstacle.class) {
					@Override
					public Selector<Obstacle> createSelector(SelectionContext ctx) {
						return new ObstacleSelector(ctx);
					}
				};

		public ObstacleSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			return t.getObstacles();
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			// Obstacles are tested by their bounds, not by their layer shapes.
			return world(((Obstacle) hi.getDbObject()).getBounds(), hi.getPath());
		}
	}

	//! the geometry of a net in its template: its pins and its wires; null when it has none
	protected static AGeom getNetGeom(Net net) {
		if (net == null)
			return null;
		// Collects the bounds of the net's pin templates and the paths of its wires, skipping
		// nulls; an empty composite gives null, so getMatching skips the net.
		ACompositeGeom g = new ACompositeGeom();
		for (PinTemplate p : net.getPinTemplates())
			if (p.getBounds() != null)
				g.addChild(p.getBounds());
		for (Wire w : net.getWires())
			if (w.getPath() != null)
				g.addChild(w.getPath());
		return g.getChildCount() == 0 ? null : g;
	}

	//! the nets of the templates, found through their pins and wires
	public static class NetSelector extends TemplateObjectSelector<Net> {
		public static final Selector.Descriptor<Net> Descriptor =
				new Selector.Descriptor<Net>("Net", "Net", Net.class) {
					@Override
					public Selector<Net> createSelector(SelectionContext ctx) {
						return new NetSelector(ctx);
					}
				};

		public NetSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			return t.getNets();
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			return world(getNetGeom((Net) hi.getDbObject()), hi.getPath());
		}
	}

	//! the terms of the templates, found through the pins and wires of their nets
	public static class TermSelector extends TemplateObjectSelector<Term> {
		public static final Selector.Descriptor<Term> Descriptor =
				new Selector.Descriptor<Term>("Term", "Term", Term.class) {
					@Override
					public Selector<Term> createSelector(SelectionContext ctx) {
						return new TermSelector(ctx);
					}
				};

		public TermSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<? extends DbObject> getObjects(DeviceTemplate t) {
			return t.getTerms();
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			// A term has no geometry of its own here: it matches wherever its net's pins or wires
			// do, and a term without a net gets null and never matches.
			return world(getNetGeom(((Term) hi.getDbObject()).getNet()), hi.getPath());
		}
	}

	//! the connections of the design (drawn in design coordinates, on the design path)
	public static class ConnectionSelector extends Selector<Connection> {
		public static final Selector.Descriptor<Connection> Descriptor =
				new Selector.Descriptor<Connection>("Connection", "Connection", Connection.class) {
					@Override
					public Selector<Connection> createSelector(SelectionContext ctx) {
						return new ConnectionSelector(ctx);
					}
				};

		public ConnectionSelector(SelectionContext ctx) {
			super(ctx, Descriptor);
		}

		@Override
		protected Iterable<HierInst<DbObject>> getCandidates(ARect area) {
			List<HierInst<DbObject>> l = new ArrayList<>();
			// Connections are read from the whole Db and all share the design path; without a
			// design path nothing is found, and no substrate limit applies.
			DevicePath root = Design.getDesignPath(mCtx.getDb());
			if (root == null)
				return l;
			for (Connection c : mCtx.getDb().getObjects(Connection.class))
				l.add(HierInst.create(root, c));
			return l;
		}

		@Override
		protected AGeom getWorldGeom(HierInst<DbObject> hi) {
			// The line is used untransformed, so it has to be in design coordinates already.
			return ((Connection) hi.getDbObject()).getLine();
		}
	}

	//! pins, filtered by the properties of their personalities
	public static class PinPersonalitySelector extends DevicePortSelector {
		public static final Selector.Descriptor<PinInstance> Descriptor =
				new Selector.Descriptor<PinInstance>("PinPersonality", "Pins by Personality", PinInstance.class) {
					@Override
					public Selector<PinInstance> createSelector(SelectionContext ctx) {
						return new PinPersonalitySelector(ctx);
					}
				};

		public PinPersonalitySelector(SelectionContext ctx) {
			// Only the descriptor differs; candidates and accept are inherited, so it finds the
			// same pins as DevicePortSelector.
			super(ctx, Descriptor);
		}
	}

	//! registers the selectors the selection UI offers (PinPersonality and ObstacleShape are used directly)
	static void addAll(Selector.Registry r) {
		// Registration order is the order Registry.getDescriptors returns, so Device is the
		// last-resort fallback in SelectionCriteria.getSelectorDesciptor, and
		// getDescriptorForClass for PinInstance finds the Pin selector before Via and Finger. A
		// second descriptor with an existing name replaces the first.
		r.add(DeviceSelector.Descriptor);
		r.add(BundleSelector.Descriptor);
		r.add(NetSelector.Descriptor);
		r.add(ConnectionSelector.Descriptor);
		r.add(DevicePortSelector.Descriptor);
		r.add(WireSelector.Descriptor);
		r.add(PortSelector.Descriptor);
		r.add(ObstacleSelector.Descriptor);
		r.add(ViaSelector.Descriptor);
		// ObstacleShape is not registered, so getDescriptorForClass("LayerShape") resolves to this
		// Shape selector.
		r.add(ShapeSelector.Descriptor);
		r.add(FingerSelector.Descriptor);
		r.add(TermSelector.Descriptor);
	}
}

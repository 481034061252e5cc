/*
 * Compares an original and an updated PinTemplate and turns each difference into a mergeable diff
 * whose merge writes the updated value back onto the original. findDiffs checks the pin's net
 * name, direction, use and type, then hands off to comparePorts, which pairs the two pins' ports
 * by their sorted order. Pad templates on paired ports are judged by an EquivPadTemplates held in
 * the CompareContext, which caches each verdict. The diff classes share PinTemplateMergeable,
 * whose owner is the original pin's DeviceTemplate and whose Select and Show actions act on the
 * original pin.
 */
package com.velvevik.orbit.diff_merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;

import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Side A is the original and side B the updated pin; every merge below changes objects on side A
 * using values read from side B.
 */
public class ComparePinTemplate extends Compare<PinTemplate> {

	@Override
	public Iterator<Diff<?>> findDiffs(CompareContext context, PinTemplate pinTA, PinTemplate pinTB) {
		// The factory is registered before getItem so that the context has a way to build an
		// EquivPadTemplates when it does not already hold one.
		context.register(EquivPadTemplates.class, EquivPadTemplates.Factory);
		EquivPadTemplates equivPadTs = context.getItem(EquivPadTemplates.class);

		LinkedList<Compare.Diff<?>> diffs = Lists.newLinkedList();
		// Nets are matched by name, not by object, so nets from the two sides count as equal
		// whenever their names match.
		if (!pinTA.getNet().getName().equals(pinTB.getNet().getName()))
			diffs.add(new PinNetChanged(pinTA, pinTB));
		if (pinTA.getDirection() != pinTB.getDirection())
			diffs.add(new PinDirectionChanged(pinTA, pinTB));
		if (pinTA.getUse() != pinTB.getUse())
			diffs.add(new PinUseChanged(pinTA, pinTB));
		if (pinTA.getType() != pinTB.getType())
			diffs.add(new PinTypeChanged(pinTA, pinTB));

		// Port diffs are appended after the pin-level ones, so the result lists net, direction,
		// use and type changes first and then port changes.
		diffs.addAll(AUtil.linkedList(comparePorts(context, pinTA, pinTB, equivPadTs)));

		return diffs.iterator();
	}

	/**
	 * Variant without a context; the distance unit then comes from the design of pin A's database.
	 */
	public static Iterator<Compare.Diff<?>> comparePorts(PinTemplate pinTA, PinTemplate pinTB, EquivPadTemplates equivPadTs) {
		return comparePorts(null, pinTA, pinTB, equivPadTs);
	}

	public static Iterator<Compare.Diff<?>> comparePorts(CompareContext context, PinTemplate pinTA, PinTemplate pinTB, EquivPadTemplates equivPadTs) {
		// The unit is handed to the location comparison below, so port positions are compared in
		// that unit.
		Unit unit = null;
		if (context != null)
			unit = context.getDistanceUnit(pinTA.getDb());
		else
			unit = Design.getUnit(pinTA.getDb());

		LinkedList<Compare.Diff<?>> diffs = Lists.newLinkedList();
		// Both port lists are sorted and walked in step, so ports are paired by their place in
		// sort order, not by number or location. With 3 ports on A and 2 on B, the first two pairs
		// are compared and A's third port becomes a PortRemoved; with 4 on B, B's fourth becomes a
		// PortAdded.
		Iterator<PortTemplate> portsB = AUtil.sort(pinTB.getPortTemplates()).iterator();
		for (PortTemplate portTA : AUtil.sort(pinTA.getPortTemplates())) {
			// B has run out of ports, so each remaining A port is reported as removed.
			if (!portsB.hasNext()) {
				diffs.add(new PortRemoved(portTA));
				continue;
			}

			PortTemplate portTB = portsB.next();
			if (!portTA.getLoc().equals(portTB.getLoc(), unit))
				diffs.add(new PortMoved(portTA, portTB));
			if (portTA.getRotate() != portTB.getRotate())
				diffs.add(new PortRotateChanged(portTA, portTB));
			if (portTA.getMirror() != portTB.getMirror())
				diffs.add(new PortMirrorChanged(portTA, portTB));

			PadTemplate ptA = portTA.getPadTemplate();
			PadTemplate ptB = portTB.getPadTemplate();
			// Identical pad template objects never produce a diff. Otherwise the shared cached
			// checker is used when one was given, and PadTemplate's own equivalence test is used
			// when it was not.
			if (ptA != ptB &&
					((equivPadTs != null && !equivPadTs.equivalent(ptA, ptB)) || (equivPadTs == null && !ptA.equivalent(ptB))))
				diffs.add(new PortPadTemplateChanged(portTA, portTB));
		}

		// Leftover B ports are attached to pin A, so merging them creates copies on the original
		// pin.
		while (portsB.hasNext()) {
			PortTemplate bPort = portsB.next();
			diffs.add(new PortAdded(pinTA, bPort));
		}
		return diffs.iterator();
	}


	/** 
	 * {@link CompareContext} item that compares {@link PadTemplate}s by equivalency and caches the results.
	 */
	public static class EquivPadTemplates {

		/**
		 * Factory that the context uses to create this item, handing the new instance the context
		 * so that layer comparisons can find substrate information later.
		 */
		public final static CompareContext.ItemFactory<EquivPadTemplates> Factory = (context) -> new EquivPadTemplates(context); 

		protected CompareContext mContext = null;
		/**
		 * Stays null until setGeomComparator is called; it is handed as is to the layer shape
		 * comparison.
		 */
		protected Comparator<AGeom> mGeomComparator = null;
		/**
		 * Verdicts cached by the (orig, updated) pair; this class only adds entries and never
		 * clears them, so a later change to the geometry comparator does not alter verdicts
		 * already stored.
		 */
		protected HashMap<APair<PadTemplate, PadTemplate>, Boolean> mEquivPadTemplates = Maps.newHashMap();

		public EquivPadTemplates(CompareContext context) {
			mContext = context;
		}

		public void setGeomComparator(Comparator<AGeom> geomComarator) {
			mGeomComparator = geomComarator;
		}

		/**
		 * A null lookup means the pair has not been compared yet; the computed verdict is stored
		 * so each pair is evaluated only once per instance.
		 */
		public boolean equivalent(PadTemplate orig, PadTemplate updated) {
			APair<PadTemplate, PadTemplate> key = APair.create(orig, updated);
			Boolean val = mEquivPadTemplates.get(key);
			if (val == null) {
				val = equiv(orig, updated);
				mEquivPadTemplates.put(key, val);
			}
			return val;
		}

		/**
		 * Both null counts as equivalent, exactly one null as not equivalent, and the same object
		 * as equivalent; only after these checks are the layer shapes compared.
		 */
		protected boolean equiv(PadTemplate a, PadTemplate b) {
			if (a == null && b == null)
				return true;
			if (a == null || b == null)
				return false;
			if (a == b)
				return true;

			// Two layers match when they are the same object. Layers from different objects are
			// matched only through substrate equivalence data held in the context; when that data
			// is missing, a warning is logged and the layers count as different.
			PadTemplate.EquivalentLayer layerCompare = new PadTemplate.EquivalentLayer() {
				@Override
				public boolean equivalent(Layer a, Layer b) {
					if (a == null && b == null)
						return true;
					if (a == null || b == null)
						return false;
					if (a == b)
						return true;
					// The substrate item is fetched without registering a factory, so it is
					// present only if some other comparison registered it.
					CompareSubstrate.EquivSubstrates ess = mContext.getItem(CompareSubstrate.EquivSubstrates.class);
					if (ess == null) {
						ALog.logWarn("Attempt to compare PadTemplates of different substrates without a registered EquivSubstrates class in " +
								"the compare context.");
						return false;
					}
					CompareSubstrate.EquivSubstrates.EquivSubstrate es = ess.getEquivInfo(a.getSubstrate(), b.getSubstrate());
					if (es == null) {
						ALog.logWarn("Attempt to compare PadTemplates of different substrates without substrate equivalency information " +
								"in the compare context.");
						return false;
					}
		
					return es.isEquiv(a, b);
				}

			};
			// The shape collections are copied into fresh lists before comparison, and the layer
			// and geometry comparators decide how shapes match.
			return PadTemplate.isEquivLayerShapes(AUtil.linkedList(a.getLayerShapes()), AUtil.linkedList(b.getLayerShapes()), layerCompare, mGeomComparator);
		}

	}

	/**
	 * Base for every pin diff here: the owner is the DeviceTemplate of the original pin, and mPinT
	 * is the original pin that Select and Show act on.
	 */
	public static abstract class PinTemplateMergeable extends Compare.Mergeable<DeviceTemplate> {
		PinTemplate mPinT;

		public PinTemplateMergeable(PinTemplate port, Diff.Type type) {
			super(port.getDeviceTemplate(), type);
			mPinT = port;
		}

		public PinTemplate getOrigPinT() { return mPinT; }

		@Override
		public Class<PinTemplate> getModifiedType() { return PinTemplate.class; }

		@Override
		public List<Action> getActions() {
			// Both actions are offered by default; PortRemoved narrows this list.
			return List.of(getActionSelect(), getActionShow());
		}

		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Adds the original pin to the current selection of the owner's database, then
					// refreshes the view so the new selection appears.
					Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
					s.add(mPinT);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}

		protected Action getActionShow() {
			return new AbstractAction("Show") {
				@Override
				public void actionPerformed(ActionEvent e) {
					show();
				}
			};
		}

		/**
		 * Highlights the original pin once for each hierarchical instance of the owner device
		 * template.
		 */
		public void show() {
			for (DevicePath path : mOwner.getHierarchicalInstances())
				ShowMeTheWay.addHierPin(HierPin.forPinT(path, mPinT));
		}

		@Override
		public String getDbClass() {
			return "Pin";
		}
	}

	/**
	 * Name diff; merging copies the updated pin's name onto the original pin.
	 */
	public static class PinRenamed extends PinTemplateMergeable {

		protected PinTemplate mOrig;
		protected PinTemplate mUpdated;

		public PinRenamed(PinTemplate orig, PinTemplate updated) {
			super(orig, Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		@Override
		protected boolean _merge() {
			mOrig.setName(mUpdated.getName());
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Pin '%s' on net '%s' was renamed from %s to %s for device template '%s'.",
					mOrig.getName(), mOrig.getNet().getName(), mOrig.getName(), mUpdated.getName(), mOwner.getName());
		}
	
		@Override
		public String getItemDesc() {
			return "name";
		}

		@Override
		public String getOldDesc() {
			return mOrig.getName();
		}

		@Override
		public String getNewDesc() {
			return mUpdated.getName();
		}

		@Override
		public String getUserName() {
			return "Pin Name Changed";
		}

	}

	/**
	 * Net diff for a pin, detected by comparing net names.
	 */
	public static class PinNetChanged extends PinTemplateMergeable {

		protected PinTemplate mOrig;
		protected PinTemplate mUpdated;

		public PinNetChanged(PinTemplate orig, PinTemplate updated) {
			super(orig, Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		@Override
		protected boolean _merge() {
			// The updated net belongs to the other side, so a net with the same name is looked up
			// in the original's device template; if there is none, merge fails and the pin keeps
			// its current net.
			Net newNet = mOrig.getDeviceTemplate().getNet(mUpdated.getNet().getName());
			if (newNet == null)
				return false;
			mOrig.setNet(newNet);
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Pin '%s' net was changed from '%s' to '%s' for DeviceTemplate '%s'.",
					mOrig.getName(), mOrig.getNet().getName(), mUpdated.getNet().getName(), mOwner.getName());
		}
	
		@Override
		public String getItemDesc() {
			return String.format("%s net", mOrig.getName());
		}

		@Override
		public String getOldDesc() {
			return mOrig.getNet().getName();
		}

		@Override
		public String getNewDesc() {
			return mUpdated.getNet().getName();
		}

		@Override
		public String getUserName() {
			return "Net Changed";
		}

	}

	/**
	 * Direction diff; merging copies the updated pin's direction onto the original pin.
	 */
	public static class PinDirectionChanged extends PinTemplateMergeable {

		protected PinTemplate mOrig;
		protected PinTemplate mUpdated;

		public PinDirectionChanged(PinTemplate orig, PinTemplate updated) {
			super(orig, Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		@Override
		protected boolean _merge() {
			mOrig.setDirection(mUpdated.getDirection());
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Pin '%s' direction was changed from %s to %s for device template '%s'.",
					mOrig.getName(), mOrig.getDirection(), mUpdated.getDirection(), mOwner.getName());
		}
	
		@Override
		public String getItemDesc() {
			return String.format("%s direction", mOrig.getName());
		}

		@Override
		public String getOldDesc() {
			return "" + mOrig.getDirection();
		}

		@Override
		public String getNewDesc() {
			return "" + mUpdated.getDirection();
		}

		@Override
		public String getUserName() {
			return "Direction Changed";
		}

	}

	/**
	 * Use diff; merging copies the updated pin's use onto the original pin.
	 */
	public static class PinUseChanged extends PinTemplateMergeable {

		protected PinTemplate mOrig;
		protected PinTemplate mUpdated;

		public PinUseChanged(PinTemplate orig, PinTemplate updated) {
			super(orig, Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		@Override
		protected boolean _merge() {
			mOrig.setUse(mUpdated.getUse());
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Pin '%s' use was changed from '%s' to '%s' for DeviceTemplate '%s'.",
					mOrig.getName(), mOrig.getUse(), mUpdated.getUse(), mOwner.getName());
		}
	
		@Override
		public String getItemDesc() {
			return String.format("%s - use", mOrig.getName());
		}

		@Override
		public String getOldDesc() {
			return "" + mOrig.getUse();
		}

		@Override
		public String getNewDesc() {
			return "" + mUpdated.getUse();
		}

		@Override
		public String getUserName() {
			return "Use Changed";
		}

	}

	/**
	 * Type diff; merging copies the updated pin's type onto the original pin.
	 */
	public static class PinTypeChanged extends PinTemplateMergeable {

		protected PinTemplate mOrig;
		protected PinTemplate mUpdated;

		public PinTypeChanged(PinTemplate orig, PinTemplate updated) {
			super(orig, Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		@Override
		protected boolean _merge() {
			mOrig.setType(mUpdated.getType());
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Pin '%s' type was changed from %s to %s for device template '%s'.",
					mOrig.getName(), mOrig.getType(), mUpdated.getType(), mOwner.getName());
		}
	
		@Override
		public String getItemDesc() {
			return String.format("%s - type", mOrig.getName());
		}

		@Override
		public String getOldDesc() {
			return "" + mOrig.getType();
		}

		@Override
		public String getNewDesc() {
			return "" + mUpdated.getType();
		}

		@Override
		public String getUserName() {
			return "Type Changed";
		}
	
	}

	/**
	 * Location diff for a paired port; the owner and the selectable pin come from the original
	 * port's pin template.
	 */
	public static class PortMoved extends PinTemplateMergeable {

		protected PortTemplate mOrig;
		protected PortTemplate mUpdated;

		/**
		 * The unit and transform affect only the text descriptions, not the merge; when the
		 * transform is null the locations are shown as stored.
		 */
		protected Unit mUnit = null;
		protected AffineTransform mXform = null;

		public PortMoved(PortTemplate orig, PortTemplate updated) {
			super(orig.getPinTemplate(), Diff.Type.MODIFY);

			mOrig = orig;
			mUpdated = updated;
		}

		public void setUnit(Unit unit) {
			mUnit = unit;
		}

		public void setXform(AffineTransform xform) {
			mXform = xform;
		}

		@Override
		protected boolean _merge() {
			// The updated location is copied so that the two ports do not share one point object;
			// a null location is passed on unchanged.
			APoint2D loc = mUpdated.getLoc();
			if (loc != null)
				loc = loc.copy();
			mOrig.setLoc(loc);
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Port %d of pin '%s' on net '%s' was moved from %s to %s for DeviceTemplate '%s'.",
					mOrig.getPortNum(), mOrig.getPinTemplate().getName(), mOrig.getPinTemplate().getNet().getName(),
					getOldDesc(), getNewDesc(), mOwner.getName());
		}
	
		/**
		 * Besides highlighting the original pin, this marks the updated port in every instance of
		 * the updated port's own device template.
		 */
		@Override
		public void show() {
			super.show();
			for (DevicePath path : mUpdated.getDeviceTemplate().getHierarchicalInstances())
				ShowMeTheWay.addHierPort(path, mUpdated);
		}

		@Override
		public String getItemDesc() {
			return "location";
		}

		/**
		 * The transform, when set, is applied before formatting, so old and new locations appear
		 * in the same frame.
		 */
		@Override
		public String getOldDesc() {
			APoint2D oldLoc = mOrig.getLoc();
			if (mXform !=  null)
				oldLoc =  oldLoc.transform(mXform);
			return oldLoc.toString(mUnit);
		}

		@Override
		public String getNewDesc() {
			APoint2D newLoc = mUpdated.getLoc();
			if (mXform !=  null && newLoc != null)
				newLoc = newLoc.transform(mXform);
			// A missing location is printed as the text null rather than formatted with the unit.
			return (newLoc == null)? "" + newLoc : newLoc.toString(mUnit);
		}

		@Override
		public String getUserName() {
			return "Port Location Changed";
		}

	}

	/**
	 * Rotation diff for a paired port; merging copies the updated rotation onto the original port.
	 */
	public static class PortRotateChanged extends PinTemplateMergeable {

		protected PortTemplate mOrig;
		protected PortTemplate mUpdated;

		public PortRotateChanged(PortTemplate orig, PortTemplate updated) {
			super(orig.getPinTemplate(), Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		@Override
		protected boolean _merge() {
			mOrig.setRotate(mUpdated.getRotate());
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Port %d of pin '%s' rotate was changed from '%s' to '%s' for DeviceTemplate '%s'.",
					mOrig.getPortNum(), mOrig.getPinTemplate().getName(), mOrig.getRotate(), mUpdated.getRotate(), mOwner.getName());
		}
	
		@Override
		public String getItemDesc() {
			return String.format("%s - %d rotate", mOrig.getPinTemplate().getName(), mOrig.getPortNum());
		}

		@Override
		public String getOldDesc() {
			return "" + mOrig.getRotate();
		}

		@Override
		public String getNewDesc() {
			return "" + mUpdated.getRotate();
		}

		@Override
		public String getUserName() {
			return "Port Rotate Changed";
		}

	}

	/**
	 * Mirror diff for a paired port; merging copies the updated mirror flag onto the original
	 * port.
	 */
	public static class PortMirrorChanged extends PinTemplateMergeable {

		protected PortTemplate mOrig;
		protected PortTemplate mUpdated;

		public PortMirrorChanged(PortTemplate orig, PortTemplate updated) {
			super(orig.getPinTemplate(), Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		@Override
		protected boolean _merge() {
			mOrig.setMirror(mUpdated.getMirror());
			return true;
		}
	
		@Override
		public String getDesc() {
			return String.format("Port %d of pin '%s' mirror was changed from '%s' to '%s' for device template '%s'.",
					mOrig.getPortNum(), mOrig.getPinTemplate().getName(), getMirrorDesc(mOrig), getMirrorDesc(mUpdated), mOwner.getName());
		}
	
		/**
		 * Turns the mirror flag into readable text for both the description and the old and new
		 * columns.
		 */
		protected String getMirrorDesc(PortTemplate p) {
			return p.getMirror()? "mirrored" : "not mirrored";
		}

		@Override
		public String getItemDesc() {
			return String.format("%s - %d mirror", mOrig.getPinTemplate().getName(), mOrig.getPortNum());
		}

		@Override
		public String getOldDesc() {
			return getMirrorDesc(mOrig);
		}

		@Override
		public String getNewDesc() {
			return getMirrorDesc(mUpdated);
		}

		@Override
		public String getUserName() {
			return "Port Mirror Changed";
		}

	}

	/**
	 * Raised only when the paired ports' pad templates are different objects and the equivalence
	 * check rejects them.
	 */
	public static class PortPadTemplateChanged extends PinTemplateMergeable {

		/**
		 * Shared by all instances; while true, getDesc appends both pad templates' shape lists to
		 * the message.
		 */
		protected static boolean VerboseDescription = true;

		protected PortTemplate mOrig;
		protected PortTemplate mUpdated;

		/**
		 * Key passed to PadTemplate.getEquiv when a pad template must be rebuilt on another
		 * substrate; it stays null unless the setter is called.
		 */
		protected String mEquivPadTemplateAdoptContext = null;

		public PortPadTemplateChanged(PortTemplate orig, PortTemplate updated) {
			super(orig.getPinTemplate(), Diff.Type.MODIFY);
			mOrig = orig;
			mUpdated = updated;
		}

		/**
		 * Shapes are sorted first so the text comes out in a stable order; they are joined with
		 * commas, and a pad template without shapes gives an empty string.
		 */
		protected String getPadTemplateShapesDesc(PadTemplate padT) {
			List<LayerShape> shapes = AUtil.sort(padT.getLayerShapes());
			StringBuilder s = new StringBuilder();
			for (LayerShape shape : shapes)
				s.append(((s.length() == 0)? "" : ", ") + shape.toString());
			return s.toString();
		}

		public void setEquivPadTemplateAdoptContext(String contextKey) {
			mEquivPadTemplateAdoptContext = contextKey;
		}

		@Override
		protected boolean _merge() {
			// When both pins sit on the same substrate, the original port simply points at the
			// updated PadTemplate.
			if (sameSubstrate(mOrig.getPinTemplate(), mUpdated.getPinTemplate())) {
				// continue to point to the same (updated) PadTemplate
				mOrig.setPadTemplate(mUpdated.getPadTemplate());
			} else {
				// need to adopt the geometry before making this PadTemplate the new one for the PortTemplate
				LinkedList<LayerShape> newShapes = new LinkedList<LayerShape>();
				// Each shape is moved to the original substrate's layer with the same name, with
				// its geometry copied. Shapes whose layer name is missing there are dropped:
				// updated shapes on layers named X and Y, with only X on the original substrate,
				// give a pad template with one shape.
				for (LayerShape updatedShape : mUpdated.getPadTemplate().getLayerShapes()) {
					Layer l = mOrig.getPinTemplate().getSubstrate().getLayer(updatedShape.getLayer().getName());
					if (l == null) 
						continue;
					newShapes.add(LayerShape.create(null, l, null, updatedShape.getGeom().copy()));
				}
				// The rebuilt shapes are passed to PadTemplate.getEquiv on the original database
				// and substrate, and the returned PadTemplate becomes the original port's pad
				// template.
				PadTemplate pt = PadTemplate.getEquiv(mOrig.getDb(), mEquivPadTemplateAdoptContext, mOrig.getPinTemplate().getSubstrate(), 
						newShapes, "PT", null);
				mOrig.setPadTemplate(pt);
			}

			return true;
		}
	
		@Override
		public String getDesc() {
			String details = "";
			if (VerboseDescription) 
				details = String.format("\nOriginal shapes:\n\t%s\nUpdated shapes:\n\t%s", getPadTemplateShapesDesc(mOrig.getPadTemplate()),
						getPadTemplateShapesDesc(mUpdated.getPadTemplate()));

			return String.format("Port %d pin '%s' pad template was changed from '%s' to non-equivalent '%s' for DeviceTemplate '%s'.%s", 
					mOrig.getPortNum(), mOrig.getPadTemplate().getName(), getPadTName(mOrig.getPadTemplate()), 
					getPadTName(mUpdated.getPadTemplate()), mOwner.getName(), details);
		}
	
		@Override
		public String getItemDesc() {
			return String.format("%s - %d template", mOrig.getPinTemplate().getName(), mOrig.getPortNum());
		}

		@Override
		public String getOldDesc() {
			return getPadTName(mOrig.getPadTemplate());
		}

		@Override
		public String getNewDesc() {
			return getPadTName(mUpdated.getPadTemplate());
		}

		@Override
		public String getUserName() {
			return "Port Changed";
		}

	}

	/**
	 * Port that exists only on the updated pin; mPinT is the original pin that will receive it.
	 */
	public static class PortAdded extends PinTemplateMergeable {

		protected PortTemplate mPortUpdated;

		/**
		 * As in PortMoved, the unit and transform only shape how the location appears in the
		 * description.
		 */
		protected Unit mUnit = null;
		protected AffineTransform mXform = null;

		public PortAdded(PinTemplate pinTOrig, PortTemplate portUpdated){
			super(pinTOrig, Diff.Type.ADD);
			mPortUpdated = portUpdated;
		}

		public void setUnit(Unit unit) {
			mUnit = unit;
		}

		public void setXform(AffineTransform xform) {
			mXform = xform;
		}

		@Override
		protected boolean _merge() { 
			// The updated port is copied onto the original pin; a null result sets a merge message
			// and makes the merge fail.
			PortTemplate portCreate = mPortUpdated.copyTo(mPinT);
			if (portCreate == null) {
				setMergeMessage("Unable to create new port on PinTemplate '%s' on DeviceTemplate '%s'.", mPinT.getName(), mOwner.getName());
				return false;
			}
			return true;
		}

		@Override
		public String getDesc() {
			APoint2D loc = mPortUpdated.getLoc();
			if (mXform != null && loc != null)
				loc = loc.transform(mXform);
			// A null location is written as null instead of being formatted.
			String strLoc = (loc == null)? "" + loc : loc.toString(mUnit);
			return String.format("A port was added to PinTemplate '%s' on Net '%s' on DeviceTemplate '%s' at %s.", mPinT.getName(),
					mPinT.getNet().getName(), mOwner.getName(), strLoc);
		}

		public PortTemplate getUpdatedPort() { return mPortUpdated; }

		@Override
		public String getItemDesc() {
			return String.format("%s port", mPinT.getName());
		}

		@Override
		public String getOldDesc() {
			return "";
		}

		@Override
		public String getNewDesc() {
			return "...";
		}

		@Override
		public String getUserName() {
			return "Port Added";
		}

	}

	/**
	 * Port that exists only on the original pin; merging deletes that port from its database.
	 */
	public static class PortRemoved extends PinTemplateMergeable {

		protected PortTemplate mPortOrig;

		public PortRemoved(PortTemplate portT) {
			super(portT.getPinTemplate(), Diff.Type.DELETE);
			mPortOrig = portT;
		}

		@Override
		protected boolean _merge() {
			mPortOrig.deleteFromDb();
			return true;
		}

		@Override
		public Class<PinTemplate> getModifiedType() { return PinTemplate.class; }

		@Override
		public String getDesc() {
			// A pin without a net is described with the net name null rather than failing.
			return String.format("Port %d on pin '%s' on net '%s' was removed from device template '%s'.", mPortOrig.getPortNum(),
					mPinT.getName(), mPinT.getNet() == null? null : mPinT.getNet().getName(), mOwner.getName());
		}

		/**
		 * When the original pin no longer has a database, no actions are offered.
		 */
		@Override
		public List<Action> getActions() {
			// if deleted, there may not be a good selection op here...
			if (mPinT.getDb() == null)
				return Collections.emptyList();
			return List.of(getActionSelect(), getActionShow());
		}

		/**
		 * Unlike the base class, this selects the removed port itself rather than its pin.
		 */
		@Override
		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
					s.add(mPortOrig);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}	

		/**
		 * Highlights the removed port in each hierarchical instance of the owner device template.
		 */
		@Override
		protected Action getActionShow() {
			return new AbstractAction("Show") {
				@Override
				public void actionPerformed(ActionEvent e) {
					for (DevicePath path : mOwner.getHierarchicalInstances())
						ShowMeTheWay.addHierPort(path, mPortOrig);

				}
			};
		}

		@Override
		public String getItemDesc() {
			return String.format("%s port", mPinT.getName());
		}

		@Override
		public String getOldDesc() {
			return "...";
		}

		@Override
		public String getNewDesc() {
			return "";
		}

		@Override
		public String getUserName() {
			return "Port Removed";
		}

	}
	
	/**
	 * Gives a pad template's name, or the text null when there is no pad template, for use in
	 * descriptions.
	 */
	protected static String getPadTName(PadTemplate pt) {
		return (pt == null)? "" + pt : pt.getName();
	}

	/**
	 * Decides whether a pad template can be shared directly or has to be rebuilt onto the original
	 * pin's substrate during a merge.
	 */
	public static boolean sameSubstrate(PinTemplate a, PinTemplate b) {
		return AUtil.equals(a.getSubstrate(), b.getSubstrate());
	}

}

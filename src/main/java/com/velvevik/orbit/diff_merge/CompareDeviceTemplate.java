/*
 * Compares an original device template with an updated one and turns each difference it finds into
 * a mergeable diff object. findDiffs registers the shared equivalence caches on the
 * CompareContext, records the template pair so it is compared once, and builds a Comparator whose
 * constructor runs the whole comparison: substrate, bounds, type, source, synthesized flag, nets,
 * pins, obstacles and child devices, in that order. Nets are paired by name, pins in three
 * widening passes, obstacles by id and then by layer-shape content, and child devices by name.
 * Paired items are handed on to the compares registered in CompareRegistry. Each diff class
 * describes itself for display, offers Select and/or Show actions, and applies its change to the
 * original template in _merge.
 */
package com.velvevik.orbit.diff_merge;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Compare implementation for DeviceTemplate; its only state is the child flag, which it hands to
 * each Comparator it creates.
 */
public class CompareDeviceTemplate extends Compare<DeviceTemplate> {
	/**
	 * When false, child devices for which isPin() is false are skipped in compareChildDevices; pin
	 * children are still compared.
	 */
	private boolean mIsCompareChildern = true;

	/**
	 * Affects only Comparators created by later findDiffs calls.
	 */
	public void setIsCompareChildern(boolean b) {
		mIsCompareChildern = b;
	}

	/**
	 * Registering the three factories first lets getItem below and the Comparator's lookups find
	 * these per-context caches. A template already recorded as an original, either paired or
	 * marked removed, yields an empty iterator, so the same orig is diffed once per context.
	 */
	@Override
	public Iterator<Diff<?>> findDiffs(CompareContext context, DeviceTemplate orig, DeviceTemplate updated) {
		context.register(EquivDeviceTemplates.class, EquivDeviceTemplates.Factory);
		context.register(EquivNets.class, EquivNets.Factory);
		context.register(EquivPinTemplates.class, EquivPinTemplates.Factory);

		EquivDeviceTemplates alreadyCompared = context.getItem(EquivDeviceTemplates.class);
		if (alreadyCompared.containsOrig(orig)) {
			return AEmptyItr.create(); //Don't generate diffs again.
		} else {
			// The pair is recorded before comparing, so any comparison in the same context that
			// reaches this orig again while this one runs returns no diffs instead of repeating
			// the work.
			alreadyCompared.put(orig, updated);
		}

		// The constructor performs the comparison, so the diff list is complete as soon as it
		// returns.
		Comparator dtc = new Comparator(context, orig, updated, mIsCompareChildern);
		return dtc.getDiffs().iterator();
	}

	/**
	 * Holds one orig/updated template pair and collects the diffs between them; all the work
	 * happens in compare(), which the constructor calls.
	 */
	public static class Comparator {
		protected CompareContext mCompareContext;
		protected DeviceTemplate mDtOrig;
		protected DeviceTemplate mDtUpdated;

		/**
		 * Wraps an Obstacle so it can key a HashMap by content rather than identity: two wrappers
		 * are equal when the obstacles share a type and their sorted layer shapes match by layer
		 * name and geometry. compareObstacles uses it to pair an added obstacle with a removed one
		 * whose id differs.
		 */
		static class HashedObstacle {
			Obstacle obs;
			public HashedObstacle(Obstacle o) {
				obs = o;
			}
			/**
			 * XOR of the type hash with every shape term does not depend on shape order, which
			 * fits equals sorting both shape lists first; for shapes s1 and s2, h1 ^ h2 equals h2
			 * ^ h1.
			 */
			public int hashCode() {
				return obs.getType().hashCode() ^ hashLayerShapes(obs.getLayerShapes());
			}
			public boolean equals(Object o) {
				if (!(o instanceof HashedObstacle))
					return false;
				HashedObstacle other = (HashedObstacle)o;
				return obs.getType() == other.obs.getType() && sameLayerShapes(other);
			}

			/**
			 * Both lists are sorted with CompareObstacle.ShapeSorter so shapes are compared
			 * pairwise in one order no matter how each obstacle stores them; the loop fails as
			 * soon as the other side runs out or a pair differs.
			 */
			boolean sameLayerShapes(HashedObstacle other) {
				LinkedList<LayerShape> myShapes = AUtil.linkedList(obs.getLayerShapes());
				Collections.sort(myShapes, CompareObstacle.ShapeSorter);
				LinkedList<LayerShape> otherShapes = AUtil.linkedList(other.obs.getLayerShapes());
				Collections.sort(otherShapes, CompareObstacle.ShapeSorter);
				Iterator<LayerShape> otherShapeItr = otherShapes.iterator();
				for (LayerShape ls : myShapes) {
					if (!otherShapeItr.hasNext() || !equalShape(ls, otherShapeItr.next()))
						return false;
				}
				return true;
			}

			/**
			 * Layers are compared by name through getLayerName, which maps a null layer to a null
			 * name, so shapes whose layers are distinct objects can still match.
			 */
			boolean equalShape(LayerShape a, LayerShape b) {
				return AUtil.equals(getLayerName(a.getLayer()), getLayerName(b.getLayer())) && a.getGeom().equals(b.getGeom());
			}

			String getLayerName(Layer l) {
				return l == null ? null : l.getName();
			}
			/**
			 * A shape with a null layer adds 0 whatever its geometry, so such shapes bear on
			 * equality but not on the hash.
			 */
			int hashLayerShapes(Iterable<LayerShape> lss) {
				int hash = 0;
				for (LayerShape ls : lss) {
					hash = hash ^ (ls.getLayer() == null ? 0 : ls.getLayer().getName().hashCode() ^ AUtil.hash(ls.getGeom()) );
				}
				return hash;
			}
		}

		/**
		 * Per-comparator copy of the child flag; it is read only in compareChildDevices.
		 */
		private boolean mIsCompareChildern = true;
		/**
		 * Diffs in the order the compare steps produce them; getDiffs returns this list itself.
		 */
		protected LinkedList<Diff<?>> diffs = new LinkedList<Diff<?>>();

		public Comparator(CompareContext context, DeviceTemplate origDevT, DeviceTemplate updatedDevT) {
			this(context, origDevT, updatedDevT, true);
		}

		/**
		 * compare() runs last, so the fields must be assigned before it; the three-argument form
		 * passes true and compares all children.
		 */
		public Comparator(CompareContext context, DeviceTemplate origDevT, DeviceTemplate updatedDevT, boolean isCompareChildern) {
			mCompareContext = context;
			mDtOrig = origDevT;
			mDtUpdated = updatedDevT;
			mIsCompareChildern = isCompareChildern;
			compare();
		}

		/**
		 * compare() has already run in the constructor, so changing the flag here does not alter
		 * the diffs collected.
		 */
		public void setIsCompareChildern(boolean b) {
			mIsCompareChildern = b;
		}

		public Collection<Diff<?>> getDiffs() {
			return diffs;
		}

		protected void compare() {
			// Substrate pairing is cached per context in EquivSubstrates, and its compare returns
			// the substrate diffs, which are added before any template-level diff.
			mCompareContext.register(CompareSubstrate.EquivSubstrates.class, CompareSubstrate.EquivSubstrates.Factory);
			CompareSubstrate.EquivSubstrates eqSubstrates = mCompareContext.getItem(CompareSubstrate.EquivSubstrates.class);

			diffs.addAll(eqSubstrates.compare(mCompareContext, mDtOrig.getSubstrate(), mDtUpdated.getSubstrate()));

			AGeom origBounds = mDtOrig.getBounds();
			AGeom updatedBounds = mDtUpdated.getBounds();
			if (!AUtil.equals(origBounds, updatedBounds))
				diffs.add(new BoundsChanged(mDtOrig, mDtUpdated));

			if (mDtOrig.getType() != mDtUpdated.getType())
				diffs.add(new DeviceTemplateTypeChanged(mDtOrig, mDtUpdated));

			if(!isSourceEqual())
				diffs.add(new DeviceTemplateSourceChanged(mDtOrig, mDtUpdated));

			if (mDtOrig.getIsSynthesized() != mDtUpdated.getIsSynthesized())
				diffs.add(new DeviceTemplateIsSynthesizedChanged(mDtOrig, mDtUpdated));

			// compareNets passes EquivNets.Factory to getItem while comparePins does not, so keep
			// compareNets first; both read the same cached net pairing for this template pair.
			compareNets(mCompareContext, mDtOrig, mDtUpdated, diffs::add);
			comparePins(mCompareContext, mDtOrig, mDtUpdated, diffs::add);
			compareObstacles();
			compareChildDevices();
		}

		/**
		 * Equal only when the source types are identical and the source file strings match through
		 * AUtil.equals; a difference in either yields one DeviceTemplateSourceChanged.
		 */
		public boolean isSourceEqual() {
			if(mDtOrig.getSourceType() != mDtUpdated.getSourceType())
				return false;
			String origSrcFile = mDtOrig.getSourceFile();
			String updatedSrcFile = mDtUpdated.getSourceFile();
			if(!AUtil.equals(origSrcFile, updatedSrcFile))
				return false;
			return true;
		}

		/**
		 * Example: orig nets A and B against updated nets B and C gives A mapped to null and B to
		 * B, so the consumer receives NetRemoved(A) and then NetAdded(C). Static and
		 * consumer-based, so it can feed any collector, not only a Comparator's list.
		 */
		public static void compareNets(CompareContext compareContext, DeviceTemplate dtOrig, DeviceTemplate dtUpdated, Consumer<Diff<?>> diffConsumer) {
			/**
			 * this block is to find the diff between orig and updated and add corresponding
			 * diff to diffs list for this device template object match nets by names and
			 * for each net removed or added, diffs.add(NetRemoved or NetAdded)
			 */
			Map<Net, Net> equivNets = compareContext.getItem(EquivNets.class, EquivNets.Factory).getEquivNets(dtOrig, dtUpdated);

			//find removed nets
			for (Net netOrig : dtOrig.getNets()) {
				if (netOrig.isUnused()){ // catchem in the unused net compares.
					continue;
				}
				if (equivNets.get(netOrig) == null) {
					diffConsumer.accept(new NetRemoved(netOrig));
				}
			}
			//find added nets
			for (Net netUpdated : dtUpdated.getNets()) {
				if (netUpdated.isUnused()){
					continue;
				}
				// Added nets are found by asking the orig template for the updated net's name
				// directly, not through the equivalence map.
				Net netOrig = dtOrig.getNet(netUpdated.getName());
				if (netOrig == null) {
					diffConsumer.accept(new NetAdded(dtOrig, netUpdated));
				}
			}
		}

		/**
		 * Pairs original and updated pin templates in three passes: same name on the equivalent
		 * net, then same name anywhere with an equal local transform, then same name with any
		 * transform. Updated pins left unbound become PinTemplateAdded, originals left unpaired
		 * become PinTemplateRemoved, and each pair goes to every Compare registered for
		 * PinTemplate. Example: pin VDD moved from net N1 to net N2 with the same transform fails
		 * pass one and pairs in pass two.
		 */
		public static void comparePins(CompareContext compareContext, DeviceTemplate dtOrig, DeviceTemplate dtUpdated, Consumer<Diff<?>> diffConsumer) {
			EquivPinTemplates equivPinTs = compareContext.getItem(EquivPinTemplates.class, EquivPinTemplates.Factory);
			// The BiMap is cached in the context per template pair, so pairings made here stay
			// visible to later EquivPinTemplates lookups for the same pair.
			BiMap<PinTemplate, PinTemplate> orig2New = equivPinTs.getEquivPinTemplates(dtOrig, dtUpdated);

			//need to know pins removed and added in order to deal with exchanged pins
			HashSet<PinTemplate> removed = Sets.newLinkedHashSet();
			// Linked sets keep insertion order, so removed pins are reported in sorted orig order
			// and added pins in the updated template's pin order.
			HashSet<PinTemplate> added = Sets.newLinkedHashSet();

			// The map holds each orig net against its same-named updated net, or null when the
			// updated template lacks that name.
			Map<Net, Net> equivNets = compareContext.getItem(EquivNets.class).getEquivNets(dtOrig, dtUpdated);
			LinkedList<PinTemplate> origPins = AUtil.linkedList(dtOrig.getPins());
			// Sorting by CompareKeyStr fixes the order in which pass one claims pins, independent
			// of the template's internal pin order.
			Collections.sort(origPins, DbObject.CompareKeyStr);
			for (PinTemplate pinOrig : origPins) {
				Net netOrig = pinOrig.getNet();
				// Pins on an unused net are looked up through the template's own unused net, so
				// their pairing goes through whatever EquivNets maps that net to.
				if (netOrig.isUnused())
					netOrig = dtOrig.getNetUnused();

				// Pass one: a pin pairs when its net has an equivalent that holds a pin of the
				// same name; a missing equivalent net or pin leaves it in removed.
				Net netNew = equivNets.get(netOrig);
				if (netNew != null) {
					PinTemplate pinUpdated = netNew.getPinTemplate(pinOrig.getName());
					if (pinUpdated != null) {
						orig2New.put(pinOrig, pinUpdated);
						continue;
					}
				}
				removed.add(pinOrig);
			}

			// Groups every updated pin by name for passes two and three; a name shared by several
			// updated pins gives a list of all of them.
			Map<String,List<PinTemplate>> updatedPinMap = dtUpdated.getPins().stream().collect(Collectors.groupingBy(PinTemplate::getName));

			// Only originals left over from pass one are visited; a pin matched here is taken out
			// of removed.
			for(PinTemplate origPin: AUtil.linkedList(removed)){
				List<PinTemplate> updatedPins = updatedPinMap.get(origPin.getName());
				// if null then treat as a removed pin
				if( updatedPins == null){
					continue;
				}
				// Now we have map of pins to the same name compare local transforms
				// if there is a match here we will assume this is the pin and it was modified.
				for(PinTemplate p: updatedPins ){
					// Pins already bound are skipped: HashBiMap.put throws if a value is already
					// bound to a different key, and this also keeps one updated pin from serving
					// two originals.
					if( orig2New.containsValue(p) ){
						continue;
					}
					// The loop does not stop after a match, so if a later unbound candidate also
					// matches, put replaces the earlier value for origPin and that earlier pin
					// becomes unbound again.
					if(p.getLocalTransform().equals(origPin.getLocalTransform()) ){
						orig2New.put(origPin, p);
						removed.remove(origPin);
					}
				}
			}

			// Pass three: any original still unpaired takes an unbound updated pin of the same
			// name whatever its transform.
			for(PinTemplate origPin: AUtil.linkedList(removed)) {
				List<PinTemplate> updatedPins = updatedPinMap.get(origPin.getName());
				// if null then treat as a removed pin
				if( updatedPins == null){
					continue;
				}
				// otherwise match with an unmatched pin of the same name regardless of transform
				for(PinTemplate p: updatedPins ){
					if( orig2New.containsValue(p) ){
						continue;
					}
					// With no break, each unbound candidate in turn replaces the previous value
					// for origPin, so the pairing that remains is with the last unbound pin of
					// that name in the list.
					orig2New.put(origPin, p);
					removed.remove(origPin);

				}
			}



			// An updated pin counts as added exactly when no pass bound it as a value, so this
			// runs only after all three passes.
			for (PinTemplate pinUpdated : dtUpdated.getPins()) {
				if (!orig2New.containsValue(pinUpdated))
					added.add(pinUpdated);
			}
			// Added diffs are emitted before removed ones, and both before the modifications of
			// paired pins.
			for (PinTemplate p : added) {
				diffConsumer.accept(new PinTemplateAdded(dtOrig, p));
			}
			for (PinTemplate p : removed) {
				diffConsumer.accept(new PinTemplateRemoved(p));
			}

			// Paired pins are visited in CompareKeyStr order of the originals so the modification
			// diffs come out in a stable order.
			CompareRegistry cr = CompareRegistry.getCompareRegistry();
			LinkedList<PinTemplate> origPinsSorted = new LinkedList<PinTemplate>(orig2New.keySet());
			Collections.sort(origPinsSorted, DbObject.CompareKeyStr);
			for (PinTemplate orig : origPinsSorted) {
				PinTemplate updated = orig2New.get(orig);
				for (Compare<PinTemplate> compare : cr.getCompares(PinTemplate.class)) {
					for (Diff<?> diff : compare.getDiffs(compareContext, orig, updated)) {
						diffConsumer.accept(diff);
					}
				}
			}
		}

		/**
		 * Pairs obstacles first by id, then pairs leftovers whose type and layer shapes match,
		 * reports the rest as added or removed, and runs the registered Obstacle compares on every
		 * pair. Example: an obstacle recreated with a new id but the same type and shapes is
		 * paired in the second step rather than reported as one removal plus one addition.
		 */
		protected void compareObstacles() {
			BiMap<Obstacle, Obstacle> orig2Updated = HashBiMap.create();
			HashSet<Obstacle> removed = Sets.newLinkedHashSet();
			HashSet<Obstacle> added = Sets.newLinkedHashSet();
			for(Obstacle oNew: mDtUpdated.getObstacles()) {
				// An updated obstacle whose id the orig template does not know is provisionally
				// added; it may still pair by content below.
				Obstacle oOrig = mDtOrig.getObstacleById(oNew.getId());
				if (oOrig == null) {
					added.add(oNew);
					continue;
				}
				orig2Updated.put(oOrig, oNew);
			}
			// Originals not claimed by id are provisionally removed.
			for(Obstacle oOrig: mDtOrig.getObstacles()) {
				if (orig2Updated.containsKey(oOrig)) {
					continue;
				}
				removed.add(oOrig);
			}

			//see if we can match removed and added obstacles by layershape data.
			HashMap<HashedObstacle, Obstacle> origHash = Maps.newHashMap();
			// Removed obstacles are indexed by content; when two of them have equal content the
			// later put replaces the earlier, so only one can pair here and the other stays
			// removed.
			for (Obstacle o : removed) {
				HashedObstacle h = new HashedObstacle(o);
				origHash.put(h, o);
			}
			for (Obstacle u : AUtil.linkedList(added)) {
				HashedObstacle h = new HashedObstacle(u);
				Obstacle o = origHash.get(h);
				if (o == null)
					continue;
				orig2Updated.put(o, u);
				// Each index entry is dropped once used, so one original never pairs with two
				// added obstacles.
				origHash.remove(h);
				removed.remove(o);
				added.remove(u);
			}



			// Whatever survived both matching steps is reported, additions first.
			for(Obstacle o:added) {
				diffs.add(new ObstacleAdded(mDtOrig,o));
			}
			for(Obstacle o:removed) {
				diffs.add(new ObstacleRemoved(o));
			}

			// Pairs from both steps get every registered Obstacle compare, in CompareKeyStr order
			// of the originals.
			CompareRegistry cr = CompareRegistry.getCompareRegistry();
			LinkedList<Obstacle> origSorted = new LinkedList<Obstacle>(orig2Updated.keySet());
			Collections.sort(origSorted, DbObject.CompareKeyStr);
			for (Obstacle orig : origSorted) {
				Obstacle updated = orig2Updated.get(orig);
				for (Compare<Obstacle> compare : cr.getCompares(Obstacle.class))
					for (Diff<?> diff : compare.getDiffs(mCompareContext, orig, updated))
						diffs.add(diff);
			}
		}

		/**
		 * Emits a WireAdded for every updated wire and a WireRemoved for every original wire;
		 * wires are not paired, so a wire present on both sides shows up as both.
		 */
		public static void compareWires(CompareContext compareContext, DeviceTemplate dtOrig, DeviceTemplate dtUpdated, Consumer<Diff<?>> diffConsumer) {
			for(Wire p:dtUpdated.getWires()) {
				diffConsumer.accept(new WireAdded(dtOrig, p));
			}
			for(Wire p:dtOrig.getWires()) {
				diffConsumer.accept(new WireRemoved(p));
			}
		}

		/**
		 * Pairs child devices by name. Updated children with no orig namesake become DeviceAdded,
		 * orig children with no updated namesake become DeviceRemoved, and namesakes go to every
		 * Compare registered for Device.
		 */
		protected void compareChildDevices() {
			//Added device
			for (Device devChildUpdated : mDtUpdated.getChildren()) {
				// With child comparison off, only pin children are considered, here and in the
				// removal loop below.
				if( !mIsCompareChildern && !devChildUpdated.isPin() ){
					continue;
				}
				Device devChildOrig = mDtOrig.getChild(devChildUpdated.getName());
				if (devChildOrig != null) {
					continue;
				}
				diffs.add(new DeviceAdded(mCompareContext, mDtOrig, devChildUpdated));
			}
			//Deleted device
			CompareRegistry compareRegistry = CompareRegistry.getCompareRegistry();
			for (Device devChildOrig : mDtOrig.getChildren()) {
				if( !mIsCompareChildern && !devChildOrig.isPin() ){
					continue;
				}
				Device devChildUpdated = mDtUpdated.getChild(devChildOrig.getName());
				if (devChildUpdated == null) {
					// The updated parent is kept on the diff next to the orig parent and the
					// removed child.
					DeviceRemoved diff = new DeviceRemoved(mDtOrig, devChildOrig, mDtUpdated);
					diffs.add(diff);
					continue;
				}
				for (Compare<Device> compare : compareRegistry.getCompares(Device.class))
					for (Diff<?> change : compare.getDiffs(mCompareContext, devChildOrig, devChildUpdated))
						diffs.add(change);
			}
		}
	}

	/**
	 * Per-context record of which orig template corresponds to which updated one, plus templates
	 * seen on one side only. findDiffs uses it to compare each orig once, and DeviceAdded._merge
	 * uses the reverse lookup to reuse or record a substrate copy.
	 */
	public static class EquivDeviceTemplates {
		public static final CompareContext.ItemFactory<EquivDeviceTemplates> Factory = context -> new EquivDeviceTemplates();

		protected HashBiMap<DeviceTemplate, DeviceTemplate> mOrig2Updated = HashBiMap.create();
		protected HashSet<DeviceTemplate> mOrigRemoved = new HashSet<DeviceTemplate>();
		protected HashSet<DeviceTemplate> mUpdatedAdded = new HashSet<DeviceTemplate>();

		/**
		 * A null orig marks the updated template as added, a null updated marks the orig as
		 * removed, and otherwise the pair is stored; HashBiMap.put throws if updated is already
		 * paired with a different orig.
		 */
		public void put(DeviceTemplate orig, DeviceTemplate updated) {
			if (orig == null) {
				mUpdatedAdded.add(updated);
			} else if (updated == null) {
				mOrigRemoved.add(orig);
			} else {
				mOrig2Updated.put(orig, updated);
			}
		}

		public DeviceTemplate getUpdated(DeviceTemplate orig) {
			return mOrig2Updated.get(orig);
		}

		/**
		 * Reverse lookup through the BiMap's inverse view; null when the updated template was
		 * never paired.
		 */
		public DeviceTemplate getOrig(DeviceTemplate updated) {
			return mOrig2Updated.inverse().get(updated);
		}

		/**
		 * True for an orig that was paired or marked removed, which findDiffs treats as already
		 * compared.
		 */
		public boolean containsOrig(DeviceTemplate orig) {
			return mOrigRemoved.contains(orig) || mOrig2Updated.containsKey(orig);
		}

		public boolean containsUpdated(DeviceTemplate updated) {
			return mUpdatedAdded.contains(updated) || mOrig2Updated.containsValue(updated);
		}
	}

	/**
	 * Caches, per orig/updated template pair, the map from each orig net to its same-named updated
	 * net.
	 */
	public static class EquivNets  {
		public static final CompareContext.ItemFactory<EquivNets> Factory = context -> new EquivNets();

		protected HashMap<APair<DeviceTemplate, DeviceTemplate>, HashMap<Net, Net>> mEqNets = Maps.newHashMap();

		/**
		 * Builds the map on first request and stores it before filling it. Example: orig nets A
		 * and B against an updated template holding only B gives A to null and B to the updated B,
		 * in orig iteration order because the map is linked.
		 */
		public Map<Net, Net> getEquivNets(DeviceTemplate orig, DeviceTemplate updated) {
			APair<DeviceTemplate, DeviceTemplate> mapKey = APair.create(orig, updated);
			HashMap<Net, Net> map = mEqNets.get(mapKey);
			if (map == null) {
				map = Maps.newLinkedHashMap();
				mEqNets.put(mapKey, map);
				// If either template is null the empty map is cached and returned, so later calls
				// for that pair get the same empty map.
				if (orig == null || updated == null)
					return map;
				for (Net netOrig : orig.getNets()) {
					Net netUpdated = updated.getNet(netOrig.getName());
					map.put(netOrig, netUpdated);
				}
			}
			return map;
		}
	}

	/**
	 * Per-context pin pairings: one empty BiMap created lazily per template pair and filled by
	 * comparePins.
	 */
	public static class EquivPinTemplates {
		public static final CompareContext.ItemFactory<EquivPinTemplates> Factory = context -> new EquivPinTemplates();

		protected Map<APair<DeviceTemplate, DeviceTemplate>, BiMap<PinTemplate, PinTemplate>> mEqPinTemplates = Maps.newHashMap();

		public BiMap<PinTemplate, PinTemplate> getEquivPinTemplates(DeviceTemplate orig, DeviceTemplate updated) {
			APair<DeviceTemplate, DeviceTemplate> mapKey = APair.create(orig, updated);
			return mEqPinTemplates.computeIfAbsent(mapKey, __ -> HashBiMap.create());
		}
	}

	/**
	 * Base for diffs owned by an orig device template, giving them Select and Show actions on the
	 * owner; subclasses redirect these by overriding show or _select.
	 */
	public static abstract class DeviceTemplateMergeable extends Mergeable<DeviceTemplate> {
		public DeviceTemplateMergeable(DeviceTemplate orig, Diff.Type type) {
			super(orig, type);
		}

		@Override
		public List<Action> getActions() {
			return List.of(getActionSelect(), getActionShow());
		}

		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					select();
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
		 * Marks every hierarchical instance path of the owner template for display.
		 */
		public void show() {
			for (DevicePath path : mOwner.getHierarchicalInstances())
				ShowMeTheWay.addDevicePath(path);
		}

		/**
		 * Adds to the current selection of the owner's database, then refreshes the view so the
		 * change appears.
		 */
		public void select() {
			Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
			_select(s);
			OrbitIO.getOrbitIO().refreshCurrentView();
		}

		public void _select(Selection s) {
			s.add(mOwner);
		}
	}

	/**
	 * Bounds differ between the two templates; merging replaces the orig bounds with
	 * updated.getBounds().copy().
	 */
	public static class BoundsChanged extends DeviceTemplateMergeable {
		DeviceTemplate mUpdated;

		public BoundsChanged(DeviceTemplate owner, DeviceTemplate updated) {
			super(owner, Diff.Type.MODIFY);
			mUpdated = updated;
		}

		@Override
		public String getDesc() {
			return String.format("Bounds changed from %s to %s for device template '%s'.", mOwner.getBounds(), mUpdated.getBounds(), mOwner.getName());
		}

		@Override
		protected boolean _merge() {
			mOwner.setBounds(mUpdated.getBounds().copy());
			return true;
		}

		@Override
		public String getItemDesc() {
			return "bound";
		}

		@Override
		public String getOldDesc() {
			return mOwner.getBounds().toString();
		}

		@Override
		public String getNewDesc() {
			return mUpdated.getBounds().toString();
		}

		@Override
		public String getUserName() {
			return "Bound Changed";
		}
	}


	/**
	 * Template type differs; merging sets the orig type to the updated type.
	 */
	public static class DeviceTemplateTypeChanged extends DeviceTemplateMergeable {
		DeviceTemplate mUpdated;

		public DeviceTemplateTypeChanged(DeviceTemplate owner, DeviceTemplate updated) {
			super(owner, Diff.Type.MODIFY);
			mUpdated = updated;
		}

		@Override
		public String getDesc() {
			return String.format("Type changed from '%s' to '%s' for device template '%s'.", mOwner.getType(), mUpdated.getType(), mOwner.getName());
		}

		@Override
		protected boolean _merge() {
			mOwner.setType(mUpdated.getType());
			return true;
		}

		@Override
		public String getItemDesc() {
			return "type";
		}

		@Override
		public String getOldDesc() {
			return mOwner.getType().toString();
		}

		@Override
		public String getNewDesc() {
			return mUpdated.getType().toString();
		}

		@Override
		public String getUserName() {
			return "Type Changed";
		}
	}


	/**
	 * Source type or source file differs; getSrcDesc formats each side for display.
	 */
	public static class DeviceTemplateSourceChanged extends DeviceTemplateMergeable{
		DeviceTemplate mUpdated;

		public DeviceTemplateSourceChanged(DeviceTemplate owner, DeviceTemplate updated) {
			super(owner, Diff.Type.MODIFY);
			mUpdated = updated;
		}

		@Override
		public String getDesc() {
			return String.format("Source changed from '%s' to '%s' for device template '%s'.",
					getSrcDesc(mOwner), getSrcDesc(mUpdated), mOwner.getName());
		}

		/**
		 * Formats as the source type's text with the source file appended in parentheses when
		 * present, or the text null when there is no source type.
		 */
		protected String getSrcDesc(DeviceTemplate dt) {
			DeviceTemplate.SourceType dtType = dt.getSourceType();
			if (dtType == null)
				return "null";
			StringBuilder res = new StringBuilder(dtType.toString());
			String sf = dt.getSourceFile();
			if (sf != null)
				res.append(String.format("(%s)", sf));
			return res.toString();
		}

		/**
		 * Returns false without changes if either template is missing; otherwise copies only the
		 * parts that differ, type first, then file.
		 */
		@Override
		protected boolean _merge() {
			if (mOwner == null || mUpdated == null)
				return false;
			if (mOwner.getSourceType() != mUpdated.getSourceType())
				mOwner.setSourceType(mUpdated.getSourceType());
			if (!AUtil.equals(mOwner.getSourceFile(), mUpdated.getSourceFile()))
				mOwner.setSourceFile(mUpdated.getSourceFile());
			return true;
		}

		@Override
		public String getItemDesc() {
			return "source";
		}

		@Override
		public String getOldDesc() {
			return getSrcDesc(mOwner);
		}

		@Override
		public String getNewDesc() {
			return getSrcDesc(mUpdated);
		}

		@Override
		public String getUserName() {
			return "Source Changed";
		}

	}

	/**
	 * Synthesized flag differs; merging copies the updated flag to the orig template, and the old
	 * and new texts are the flags as strings.
	 */
	public static class DeviceTemplateIsSynthesizedChanged extends DeviceTemplateMergeable {
		DeviceTemplate mUpdated;

		public DeviceTemplateIsSynthesizedChanged(DeviceTemplate owner, DeviceTemplate updated) {
			super(owner, Diff.Type.MODIFY);
			mUpdated = updated;
		}

		@Override
		public String getDesc() {
			return String.format("IsSynthesized changed from %s to %s for device template '%s'.", mOwner.getIsSynthesized(), mUpdated.getIsSynthesized(), mOwner.getName());
		}

		@Override
		protected boolean _merge() {
			mOwner.setIsSynthesized(mUpdated.getIsSynthesized());
			return true;
		}

		@Override
		public String getItemDesc() {
			return "synthesized";
		}

		@Override
		public String getOldDesc() {
			return mOwner.getIsSynthesized() + "";
		}

		@Override
		public String getNewDesc() {
			return mUpdated.getIsSynthesized() + "";
		}

		@Override
		public String getUserName() {
			return "Synthesized Changed";
		}
	}


	/**
	 * A child device exists only in the updated template. Merging copies it into the orig template
	 * and, when its template sits on another substrate, swaps in an orig-side template.
	 */
	public static class DeviceAdded extends DeviceTemplateMergeable {
		protected CompareContext mContext;
		protected Device mUpdated;
		/**
		 * Holds the result of copyTo once _merge has run; null before any merge.
		 */
		protected Device mAddedByMerge = null;
		protected Unit mUnit = null;
		protected AffineTransform mXform = null; //when displaying things from the orig DB, transform to show in updated

		public DeviceAdded(CompareContext ctx, DeviceTemplate dtOrig, Device deviceUpdated) {
			super(dtOrig, Diff.Type.ADD);
			mContext = ctx;
			mUpdated = deviceUpdated;
		}

		public Device getAddedByMerge(){
			return mAddedByMerge;
		}



		public void setUnit(Unit unit) {
			mUnit = unit;
		}

		public void setXform(AffineTransform xform) {
			mXform = xform;
		}

		@Override
		protected boolean _merge() {
			mAddedByMerge = mUpdated.copyTo(getOwner(), false);
			// A null copy, or one without a database, counts as failure, and the message names
			// device, template and parent.
			if (mAddedByMerge == null || mAddedByMerge.getDb() == null) {
				setMergeMessage("Unable to create new device '%s' from template '%s' as a child of"
						+ "DeviceTemplate '%s'.", mUpdated.getName(),  mUpdated.getTemplate().getName(),mOwner.getName());
				return false;
			}
			DeviceTemplate updatedTemplate = mAddedByMerge.getTemplate();
			// When the copied device's template has a substrate other than the owner's, an
			// orig-side template is needed: reuse the one EquivDeviceTemplates has paired with it,
			// or copy it onto the owner's substrate and record the pair so later merges of the
			// same template reuse that copy.
			if (updatedTemplate.getSubstrate() != getOwner().getSubstrate()) {
				EquivDeviceTemplates equivTs = mContext.getItem(EquivDeviceTemplates.class);
				DeviceTemplate origT = equivTs.getOrig(updatedTemplate);
				if (origT == null) {
					origT = updatedTemplate.copyToSubstrate(mOwner.getSubstrate());
					equivTs.put(origT, updatedTemplate);
				}
				mAddedByMerge.replaceTemplate(origT);
			}
			return true;
		}

		/**
		 * Location is transformed by mXform when set and formatted with mUnit; a device without a
		 * location gives empty location text.
		 */
		@Override
		public String getDesc() {
			APoint2D loc = mUpdated.getLoc();
			String strLoc = "";
			if (loc != null) {
				if (mXform != null)
					loc = loc.transform(mXform);
				strLoc = loc.toString(mUnit);
			}
			return String.format("A new Device '%s' was created  from template "
					+ "'%s' as a child of '%s' at %s.", mUpdated.getName(), mUpdated.getTemplate().getName(), mOwner.getName(), strLoc);
		}

		/**
		 * Marks each hierarchical location of the new device in orange as Added, then, for each
		 * instance of the owner template, maps the device's local location through that instance's
		 * transform and marks it dashed green as Target Location, skipping points already marked.
		 * The set is filled through peek, so collecting it is what draws the first markers.
		 */
		@Override
		public void show() {
			Set<APoint2D> shownAddPts = mUpdated.getHierarchicalInstances().stream().
					map(DevicePath::getLoc).
					peek(pt -> ShowMeTheWay.showMeAPt(pt, "Added", ShowMeTheWay.LineStyle.Straight, Color.ORANGE)).
					collect(java.util.stream.Collectors.toSet());

			mOwner.getHierarchicalInstances().
					stream().
					map(path -> mUpdated.getLoc().transform(path.getTransform())).
					filter(pt->!shownAddPts.contains(pt)).
					forEach(pt -> ShowMeTheWay.showMeAPt(pt, "Target Location", ShowMeTheWay.LineStyle.Dashed, Color.GREEN));
		}

		/**
		 * Only Show is offered here.
		 */
		@Override
		public List<Action> getActions() {
			return List.of(getActionShow());
		}

		@Override
		public String getItemDesc() {
			return "child";
		}

		@Override
		public String getOldDesc() {
			return "";
		}

		@Override
		public String getNewDesc() {
			return mUpdated.getName();
		}

		@Override
		public String getUserName() {
			return "Added";
		}
	}

	/**
	 * A child device exists only in the orig template; merging deletes it from the orig database.
	 */
	public static class DeviceRemoved extends DeviceTemplateMergeable {
		protected Device mRemovedChild;
		protected DeviceTemplate mUpdatedParent;

		public DeviceRemoved(DeviceTemplate origParent, Device removedChild, DeviceTemplate updatedParent) {
			super(origParent, Diff.Type.DELETE); mRemovedChild = removedChild;
			mUpdatedParent = updatedParent;
		}

		@Override
		protected boolean _merge() {
			mRemovedChild.deleteFromDb();
			return true;
		}

		@Override
		public String getDesc() {
			return String.format("Device '%s' was removed from template '%s'.", mRemovedChild.getName(), mOwner.getName());
		}

		/**
		 * Labels each instance path of the removed child with its last element's name followed by
		 * removed.
		 */
		@Override
		public void show() {
			for (DevicePath path : mRemovedChild.getHierarchicalInstances())
				ShowMeTheWay.addDevicePath(path, path.getLast().getName() + " removed");
		}

		/**
		 * Selects the removed child rather than the owner template.
		 */
		@Override
		public void _select(Selection s) {
			s.add(mRemovedChild);
		}

		public DeviceTemplate getOrigParent() {
			return mOwner;
		}

		public Device getDeletedChild() {
			return mRemovedChild;
		}

		public DeviceTemplate getUpdatedParent() {
			return mUpdatedParent;
		}

		@Override
		public String getItemDesc() {
			return "child";
		}

		@Override
		public String getOldDesc() {
			return mRemovedChild.getName();
		}

		@Override
		public String getNewDesc() {
			return "";
		}

		@Override
		public String getUserName() {
			return "Removed";
		}
	}

	/**
	 * A pin template exists only in the updated template; merging copies it into the orig template
	 * onto the same-named net.
	 */
	public static class PinTemplateAdded extends DeviceTemplateMergeable {
		protected PinTemplate mPortUpdated;
		protected Unit mUnit = null;
		protected AffineTransform mXform = null; //when displaying things from the orig DB, transform to show in updated
		public PinTemplateAdded(DeviceTemplate dtOrig, PinTemplate portUpdated) {
			super(dtOrig, Diff.Type.ADD);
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
			String netName = mPortUpdated.getNet().getName();
			Net netOrig = mOwner.getNet(netName);
			// The orig template must already have a net with the pin's net name, so a NetAdded for
			// that net has to be merged first or this merge fails with a message.
			if (netOrig == null) {
				setMergeMessage("Unable to create new pin at this time, Net '%s' does not exist on DeviceTemplate '%s'.", netName, mOwner.getName());
				return false;
			}
			PinTemplate portCreate = mPortUpdated.copyTo(mOwner);
			if (portCreate == null) {
				setMergeMessage("Unable to create new pin '%s' on Net '%s' on DeviceTemplate '%s'.", mPortUpdated.getName(), netName,mOwner.getName());
				return false;
			}
			return true;
		}

		@Override
		public String getDesc() {
			APoint2D loc = mPortUpdated.getLoc();
			if (loc != null && mXform != null)
				loc = loc.transform(mXform);
			// A missing location prints as null; otherwise it is transformed by mXform when set
			// and formatted with mUnit.
			String strLoc = loc == null ? "" + loc : loc.toString(mUnit);
			return String.format("Pin '%s' on net '%s' was added to DeviceTemplate '%s' at %s.",
					mPortUpdated.getName(), mPortUpdated.getNet().getName(), mOwner.getName(), strLoc);
		}

		/**
		 * No actions when the updated pin has no database, since both actions reach it through its
		 * own template.
		 */
		@Override
		public List<Action> getActions() {
			if( mPortUpdated.getDb() == null  ) return Collections.emptyList();
			return List.of(getActionSelect(), getActionShow());
		}

		/**
		 * Selects in the database of the updated pin's template, not the owner's.
		 */
		@Override
		protected final Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					DeviceTemplate dt = mPortUpdated.getDeviceTemplate();
					Selection s = Selection.getCurrentSelectionForDb(dt.getDb());
					s.add(mPortUpdated);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}

		/**
		 * Shows the pin on every instance of the updated pin's template as a HierPin.
		 */
		@Override
		protected final Action getActionShow() {
			return new AbstractAction("Show") {
				@Override
				public void actionPerformed(ActionEvent e) {
					DeviceTemplate dt = mPortUpdated.getDeviceTemplate();
					for (DevicePath path : dt.getHierarchicalInstances()) {
						ShowMeTheWay.addHierPin(new HierPin(path, PinInstance.getPinInstance(path.getLast(), mPortUpdated)));
					}
				}
			};
		}

		public PinTemplate getUpdatedPort() {
			return mPortUpdated;
		}

		@Override
		public String getDbClass() {
			return "Pin";
		}

		@Override
		public String getItemDesc() {
			return "pin template";
		}

		@Override
		public String getOldDesc() {
			return "";
		}

		@Override
		public String getNewDesc() {
			return String.format("%s, %s", mPortUpdated.getName(), mPortUpdated.getNet().getName());
		}

		@Override
		public String getUserName() {
			return "Pin Added";
		}
	}

	/**
	 * A pin template exists only in the orig template; merging deletes it. The owner is the pin's
	 * template, and the actions are fields built once per diff.
	 */
	public static class PinTemplateRemoved extends Mergeable<DeviceTemplate> {
		protected PinTemplate mPinOrig;

		public PinTemplateRemoved(PinTemplate pinT) {
			super(pinT.getDeviceTemplate(), Diff.Type.DELETE);
			mPinOrig = pinT;
		}
		public PinTemplate getOrigPinT() {
			return mPinOrig;
		}

		@Override
		protected boolean _merge() {
			mPinOrig.deleteFromDb();
			return true;
		}

		@Override
		public Class<PinTemplate> getModifiedType() {
			return PinTemplate.class;
		}

		@Override
		public String getDesc() {
			return String.format("Pin '%s' on net '%s' was removed from device template '%s'.",
					mPinOrig.getName(), mPinOrig.getNet() == null ? null : mPinOrig.getNet().getName(), mOwner.getName());
		}

		/**
		 * No actions once the orig pin has no database.
		 */
		@Override
		public List<Action> getActions() {
			if( mPinOrig.getDb() == null  ) return Collections.emptyList();
			return AUtil.arrayList(mSelect, mShow);
		}
		protected final Action mSelect = new AbstractAction("Select") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
				s.add(mPinOrig);
				OrbitIO.getOrbitIO().refreshCurrentView();
			}
		};

		/**
		 * Shows the orig pin on every instance of the owner template.
		 */
		protected final Action mShow = new AbstractAction("Show") {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (DevicePath path : mOwner.getHierarchicalInstances()) {
					ShowMeTheWay.addHierPin(new HierPin(path, PinInstance.getPinInstance(path.getLast(), mPinOrig)));
				}
			}
		};

		@Override
		public String getDbClass() {
			return "Pin";
		}

		@Override
		public String getItemDesc() {
			return "pin template";
		}

		@Override
		public String getOldDesc() {
			return String.format("%s, %s", mPinOrig.getName(), mPinOrig.getNet() == null ? null : mPinOrig.getNet().getName());
		}

		@Override
		public String getNewDesc() {
			return "";
		}

		@Override
		public String getUserName() {
			return "Pin Removed";
		}
	}

	/**
	 * An obstacle exists only in the updated template; merging copies it into the orig template.
	 */
	public static class ObstacleAdded extends DeviceTemplateMergeable {
		protected Obstacle mObstacleUpdated;
		protected Unit mUnit = null;
		public ObstacleAdded(DeviceTemplate dtOrig, Obstacle obstacleUpdated) {
			super(dtOrig, Diff.Type.ADD);
			mObstacleUpdated = obstacleUpdated;
		}

		public void setUnit(Unit unit) {
			mUnit = unit;
		}

		@Override
		protected boolean _merge() {
			Obstacle obstacleCreate = mObstacleUpdated.copyTo(mOwner);
			if (obstacleCreate == null) {
				setMergeMessage("Unable to create new %s on DeviceTemplate '%s'.", mObstacleUpdated, mOwner.getName());
				return false;
			}
			return true;
		}

		/**
		 * Obstacle text comes from its own getDesc with mUnit, which stays null unless setUnit is
		 * called.
		 */
		@Override
		public String getDesc() {
			return String.format("%s added to DeviceTemplate '%s'.", mObstacleUpdated.getDesc(mUnit), mOwner.getName());
		}

		public Obstacle getUpdatedObstacle() {
			return mObstacleUpdated;
		}

		/**
		 * Show delegates to CompareObstacle.show for the updated obstacle, and _select adds that
		 * obstacle rather than the owner.
		 */
		@Override
		public void show() {
			CompareObstacle.show(mObstacleUpdated);
		}


		public void _select(Selection s) {
			s.add(mObstacleUpdated);
		}

		@Override
		public String getItemDesc() {
			return "obstacle";
		}

		@Override
		public String getOldDesc() {
			return "";
		}

		@Override
		public String getNewDesc() {
			return mObstacleUpdated.getDesc(mUnit);
		}

		@Override
		public String getUserName() {
			return "Obstacle Added";
		}
	}

	/**
	 * An obstacle exists only in the orig template; merging deletes it. The owner is the
	 * obstacle's template.
	 */
	public static class ObstacleRemoved extends DeviceTemplateMergeable {
		protected Obstacle mObstacleOrig;
		protected Unit mUnit = null;
		public ObstacleRemoved(Obstacle obs) {
			super(obs.getDeviceTemplate(), Diff.Type.DELETE);
			mObstacleOrig = obs;
		}

		public void setUnit(Unit unit) {
			mUnit = unit;
		}

		@Override
		protected boolean _merge() {
			mObstacleOrig.deleteFromDb();
			return true;
		}

		@Override
		public Class<Obstacle> getModifiedType() {
			return Obstacle.class;
		}

		@Override
		public String getDesc() {
			return String.format("%s removed from DeviceTemplate '%s'.", mObstacleOrig.getDesc(mUnit), mOwner.getName());
		}

		/**
		 * No actions once the obstacle has no database; Show is inherited and calls the overridden
		 * show.
		 */
		@Override
		public List<Action> getActions() {
			if( mObstacleOrig.getDb() == null  ) return Collections.emptyList();
			return List.of(getActionSelect(), getActionShow());
		}

		@Override
		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
					s.add(mObstacleOrig);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}

		@Override
		public void show() {
			CompareObstacle.show(mObstacleOrig);
		}



		public void _select(Selection s) {
			s.add(mObstacleOrig);
		}


		@Override
		public String getItemDesc() {
			return "obstacle";
		}

		@Override
		public String getOldDesc() {
			return mObstacleOrig.getDesc(mUnit);
		}

		@Override
		public String getNewDesc() {
			return "";
		}

		@Override
		public String getUserName() {
			return "Obstacle Removed";
		}
	}


	/**
	 * A wire exists only in the updated template; merging copies it into the orig template, and it
	 * is described by its database object id.
	 */
	public static class WireAdded extends DeviceTemplateMergeable {
		protected Wire mWireUpdated;
		public WireAdded(DeviceTemplate dtOrig, Wire wireUpdated) {
			super(dtOrig, Diff.Type.ADD);
			mWireUpdated = wireUpdated;
		}

		@Override
		protected boolean _merge() {
			Wire obstacleCreate = mWireUpdated.copyTo(mOwner);
			if (obstacleCreate == null) {
				setMergeMessage("Unable to create new %s on DeviceTemplate '%s'.", mWireUpdated, mOwner.getName());
				return false;
			}
			return true;
		}

		@Override
		public String getDesc() {
			return String.format("Wire %s added to DeviceTemplate '%s'.", mWireUpdated.getDbObjId(), mOwner.getName());
		}

		public Wire getUpdatedObstacle() {
			return mWireUpdated;
		}

		public void _select(Selection s) {
			s.add(mWireUpdated);
		}

		@Override
		public String getItemDesc() {
			return "wire";
		}

		@Override
		public String getOldDesc() {
			return "";
		}

		@Override
		public String getNewDesc() {
			return mWireUpdated.getDbObjId() + "";
		}

		@Override
		public String getUserName() {
			return "Wire Added";
		}
	}

	/**
	 * A wire exists only in the orig template; merging deletes it. Only Select is offered, and
	 * only while the wire has a database.
	 */
	public static class WireRemoved extends DeviceTemplateMergeable {
		protected Wire mWireOrig;
		protected Unit mUnit = null;
		public WireRemoved(Wire obs) {
			super(obs.getDeviceTemplate(), Diff.Type.DELETE);
			mWireOrig = obs;
		}

		public void setUnit(Unit unit) {
			mUnit = unit;
		}

		@Override
		protected boolean _merge() {
			mWireOrig.deleteFromDb();
			return true;
		}

		@Override
		public Class<Wire> getModifiedType() {
			return Wire.class;
		}

		@Override
		public String getDesc() {
			return String.format("Wire %s removed from DeviceTemplate '%s'.", mWireOrig.getDbObjId(), mOwner.getName());
		}

		@Override
		public List<Action> getActions() {
			if( mWireOrig.getDb() == null  ) return Collections.emptyList();
			return List.of(getActionSelect());
		}

		@Override
		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
					s.add(mWireOrig);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}

		@Override
		public void _select(Selection s) {
			s.add(mWireOrig);
		}


		@Override
		public String getItemDesc() {
			return "wire";
		}

		@Override
		public String getOldDesc() {
			return mWireOrig.getDbObjId() + "";
		}

		@Override
		public String getNewDesc() {
			return "";
		}

		@Override
		public String getUserName() {
			return "Wire Removed";
		}
	}

	//---------------------------------------------------------
	// Net Changes
	//---------------------------------------------------------
	public static abstract class NetMergeable extends Mergeable<DeviceTemplate> {
		public NetMergeable(DeviceTemplate dtOrig, Diff.Type type) {
			super(dtOrig, type);
		}

		/**
		 * Shared by the net diffs so each reports the Net class.
		 */
		@Override
		public String getDbClass() {
			return "Net";
		}
	}

	/**
	 * A net exists only in the updated template; merging creates a net with that name on the orig
	 * template and takes nothing else from the updated net.
	 */
	public static class NetAdded extends NetMergeable {
		protected Net mNetUpdated;
		public NetAdded(DeviceTemplate template, Net netUpdated) {
			super(template, Diff.Type.ADD);
			mNetUpdated = netUpdated;
		}

		@Override
		protected boolean _merge() {
			mOwner.createNet(mNetUpdated.getName());
			return true;
		}

		@Override
		public String getDesc() {
			return String.format("Net '%s' was added to the device template '%s'.", mNetUpdated.getName(), mOwner.getName());
		}

		@Override
		public Class<Net> getModifiedType() {
			return Net.class;
		}

		@Override
		public List<Action> getActions() {
			return List.of(getActionSelect());
		}

		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
					s.add(mNetUpdated);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}

		@Override
		public String getItemDesc() {
			return "net";
		}

		@Override
		public String getOldDesc() {
			return "";
		}

		@Override
		public String getNewDesc() {
			return mNetUpdated.getName();
		}

		@Override
		public String getUserName() {
			return "Added";
		}
	}

	/**
	 * A net exists only in the orig template; the owner is the net's template.
	 */
	public static class NetRemoved extends NetMergeable {
		protected Net mNet;
		public NetRemoved(Net net) {
			super(net.getDeviceTemplate(), Diff.Type.DELETE);
			mNet = net;
		}

		/**
		 * Contents are moved onto the template's unused net before deleting; if the move fails
		 * nothing is deleted and the merge fails, otherwise deleteFromDb's result is the merge
		 * result.
		 */
		@Override
		protected boolean _merge() {
			if (!mNet.moveContents(getOwner().getNetUnused()))
				return false;
			return mNet.deleteFromDb();
		}

		@Override
		public String getDesc() {
			return String.format("Net '%s' was removed from device template '%s'.", mNet.getName(), mOwner.getName());
		}

		@Override
		public Class<Net> getModifiedType() {
			return Net.class;
		}

		@Override
		public List<Action> getActions() {
			return List.of(getActionSelect());
		}

		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
					s.add(mNet);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}

		@Override
		public String getItemDesc() {
			return "net";
		}

		@Override
		public String getOldDesc() {
			return mNet.getName();
		}

		@Override
		public String getNewDesc() {
			return "";
		}

		@Override
		public String getUserName() {
			return "Removed";
		}
	}

	/**
	 * Pairs a net with a renamed counterpart; merging gives the orig net the updated name, and
	 * Select acts on the updated net.
	 */
	public static class NetRenamed extends NetMergeable {
		protected Net mNetOrig;
		protected Net mNetUpdated;
		public NetRenamed(Net netOrig, Net netUpdated) {
			super(netOrig.getDeviceTemplate(), Diff.Type.MODIFY);
			mNetOrig = netOrig;
			mNetUpdated = netUpdated;
		}

		@Override
		protected boolean _merge() {
			mNetOrig.setName(mNetUpdated.getName());
			return true;
		}

		@Override
		public String getDesc() {
			return String.format("Net '%s' on device template '%s' was renamed to '%s'.", mNetOrig.getName(), mOwner.getName(),  mNetUpdated.getName());
		}

		@Override
		public Class<Net> getModifiedType() {
			return Net.class;
		}

		@Override
		public List<Action> getActions() {
			return List.of(getActionSelect());
		}

		protected Action getActionSelect() {
			return new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
					s.add(mNetUpdated);
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};
		}

		@Override
		public String getItemDesc() {
			return "net";
		}

		@Override
		public String getOldDesc() {
			return mNetOrig.getName();
		}

		@Override
		public String getNewDesc() {
			return mNetUpdated.getName();
		}

		@Override
		public String getUserName() {
			return "Net Name Changed";
		}
	}

}

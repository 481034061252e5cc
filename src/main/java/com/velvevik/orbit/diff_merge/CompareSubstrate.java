/*
 * Compares two substrates by first pairing their layers and then running every compare registered
 * for Substrate. findDiffs fetches one EquivSubstrates store per context. Its compare builds an
 * EquivSubstrate for the pair, which takes a LayerMatcher already in the context or builds one. A
 * self-built matcher reports unmatched layers as LayerAdded or LayerRemoved and runs the Layer
 * compares on each matched pair. Results are keyed by the (orig, updated) pair, so each pair is
 * compared once per context, and later code such as LayerAdded merging can look up and extend the
 * layer equivalence.
 */
package com.velvevik.orbit.diff_merge;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;

/**
 * Implementation of {@code Compare~} for Substrates
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CompareSubstrate extends Compare<Substrate> {
    // Registering the factory before getItem lets the context produce the EquivSubstrates store
    // for this context; the raw cast turns the returned Diff<?> collection into the declared
    // iterator type.
    @Override
    public Iterator<Diff<? extends DbObject>> findDiffs(CompareContext context, Substrate orig, Substrate updated) {
        // Create necessary context information for comparing subsequent DT children objects
        context.register(EquivSubstrates.class, EquivSubstrates.Factory);
        EquivSubstrates eqSubstrate = context.getItem(EquivSubstrates.class);
        
        return (Iterator) eqSubstrate.compare(context, orig, updated).iterator();
    }

    // Pairs layers of a left list with layers of a right list. mL2R holds one right layer per left
    // layer, while mR2L is a multimap because several left layers can share one right layer, e.g.
    // two left layers both named "M1" matched to the single right "M1" in sweep 1.
    public static class LayerMatcher 
    {
        List<Layer> mLeft;
        List<Layer> mRight;
        
        /**
         * Kept in step with mR2L only through addMatch and clearMatches; writing either map
         * directly would make getLeftOnly and getRightOnly disagree.
         */
        HashMap<Layer, Layer> mL2R = new HashMap<Layer, Layer>();
        HashMultimap<Layer, Layer> mR2L = HashMultimap.create();
        
        /**
         * Null substrates become empty lists, and layers are sorted with Layer.TopFirstSort so
         * both sweeps visit them in that order. Passing the same substrate twice shares one list,
         * which detectMatches turns into identity matches; two nulls share the empty list the same
         * way.
         */
        public LayerMatcher(Substrate left, Substrate right)
        {
            if (left == null) {
                mLeft = Collections.emptyList();
            } else {
                mLeft = left.getLayers().stream()
                        .sorted(Layer.TopFirstSort)
                        .collect(Collectors.toList());
            }
            
            if (left == right) {
                mRight = mLeft;
            } else if (right == null) {
                mRight = Collections.emptyList();
            } else {
                mRight = right.getLayers().stream()
                        .sorted(Layer.TopFirstSort)
                        .collect(Collectors.toList());
            }
            
            detectMatches();
        }
        
        /**
         * Keeps the streams' given order, with no sorting, and finds no matches: call
         * detectMatches or addMatch afterwards, otherwise every layer is reported as unmatched.
         */
        public LayerMatcher(Stream<Layer> leftLayers, Stream<Layer> rightLayers) {
            mLeft = (leftLayers.collect(Collectors.toList())); 
            mRight = (rightLayers.collect(Collectors.toList()));
        }
           
        public void clearMatches() {
            mL2R.clear();
            mR2L.clear();
        }

        /**
         * Re-pointing a left layer first drops its old inverse entry so it is not still listed
         * under its previous right layer. A null right is stored in mL2R only, so the left layer
         * counts as matched for getLeftOnly but adds nothing to mR2L.
         */
        public void addMatch(Layer left, Layer right) {
            Layer oldRight = mL2R.get(left);
            if (oldRight == right)
                return;
            
            mL2R.remove(left);
            if (oldRight != null) {
                mR2L.remove(oldRight, left);
            }

            mL2R.put(left, right);
            if (right != null) {
                mR2L.put(right, left);
            }
        }
        
        /**
         * Rebuilds all matches from scratch, so matches made earlier through addMatch are lost.
         */
        public void detectMatches() {
            clearMatches();
            
            // Same layer list on both sides: match each layer to itself
            if (mLeft == mRight) {
                mLeft.forEach(l -> addMatch(l, l));
                return; // Done
            }

            // Sweep 1: Direct by-name match
            LinkedHashMap<String, Layer> rightLayersByName = new LinkedHashMap<>();
            for (Layer rl : mRight) {
                rightLayersByName.put(rl.getName(), rl);
            }
        
            for (Layer ll : mLeft) {
                Layer rl = rightLayersByName.get(ll.getName());
                if (rl != null) {
                    addMatch(ll, rl);
                }
            }
            
            // Sweep 2 works only on layers still unmatched. Both lists are copied before looping
            // so the addMatch calls inside don't change what is being walked; the left list is
            // re-read for each right layer, so a left layer taken by one rename is not offered
            // again. The first left layer in sorted order that passes isARenameOf wins.
            for (Layer rl : AUtil.linkedList(getRightOnly())) {
                for (Layer ll : AUtil.linkedList(getLeftOnly())) {
                    if (isARenameOf(ll, rl)) {
                        // Assume layer rename cause the mismatch
                        addMatch(ll, rl);
                        break;
                    }
                }
            }
        }
        
        /**
         * True when names differ only by case, e.g. "metal1" and "METAL1", or when order and type
         * are equal whatever the names, e.g. layers "Top" and "Upper" both of order 3 and the same
         * type. Type is compared with ==.
         */
        private boolean isARenameOf(Layer l1, Layer l2) {
            return l2.getName().equalsIgnoreCase(l1.getName()) ||
                    (l2.getOrder() == l1.getOrder() && l2.getType() == l1.getType());
        }

        /**
         * Returns a copy, so later addMatch calls don't show in a map already handed out.
         */
        public ImmutableMap<Layer, Layer> getMatched() {
            return ImmutableMap.copyOf(mL2R);
        }

        ImmutableMultimap<Layer, Layer> getMatchedInverse() {
            // TODO Cache this & clear on modifications
            return ImmutableMultimap.copyOf(mR2L);
        }
        
        /**
         * Lazy: the filter reads the match maps when the stream is consumed, not when it is
         * created.
         */
        public Stream<Layer> getLeftOnly() {
            return mLeft.stream()
                    .filter(l -> !mL2R.containsKey(l));
        }

        public Stream<Layer> getRightOnly() {
            return mRight.stream()
                    .filter(r -> !mR2L.containsKey(r));
        }
    }
    
    // Per-context record of which substrate pairs have been compared, each with the EquivSubstrate
    // that holds its layer matching.
    public static class EquivSubstrates {
        public final static CompareContext.ItemFactory<EquivSubstrates> Factory = context -> new EquivSubstrates();

        protected HashMap<APair<Substrate, Substrate>, EquivSubstrate> mEquivs = Maps.newHashMap();

        /**
         * These lookups scan every stored pair and match substrates by reference; if one substrate
         * appears in several pairs, findAny may return any of them.
         */
        public boolean containsOrig(Substrate orig) {
            // TODO keep a cache
            return getUpdated(orig).isPresent();
        }
        
        public boolean containsUpdated(Substrate updated) {
            // TODO keep a cache
            return getOrig(updated).isPresent();
        }
        
        public Optional<Substrate> getUpdated(Substrate orig) {
            // TODO keep a cache
            return mEquivs.keySet().stream()
                    .filter(p -> p.first == orig)
                    .findAny()
                    .map(p -> p.second);
        }
        
        public Optional<Substrate> getOrig(Substrate updated) {
            // TODO keep a cache
            return mEquivs.keySet().stream()
                    .filter(p -> p.second == updated)
                    .findAny()
                    .map(p -> p.first);
        }

        public Stream<Map.Entry<APair<Substrate, Substrate>, EquivSubstrate>> getEquivSubstrates() {
            // TODO Cache
            return mEquivs.entrySet().stream();
        }

        /**
         * Returns an empty collection when the pair is already in mEquivs, so each (orig, updated)
         * pair yields diffs once per context. Otherwise layer added, removed and layer-compare
         * diffs come first, then the diffs of every compare registered for Substrate.
         */
        public Collection<Diff<?>> compare(CompareContext context, Substrate substOrig, Substrate substUpdt) {
            LinkedList<Diff<?>> result = Lists.newLinkedList();
            APair<Substrate, Substrate> key = APair.<Substrate, Substrate>create(substOrig, substUpdt);
              
            if (mEquivs.containsKey(key)) {
                // already compared
                return result;
            }

            // Step 1: equivalent layers resolution. This step creates equivalents for layers only.
            // Other relationships resolution: For technologies, materials & transaltions, leave them to the DT compare
            // as the overall data structure is flat.
            // TODO: add materials compare / merge capabilities
            // - Prerequisite : layer context is set up.
            EquivSubstrate eq = new EquivSubstrate(context, substOrig, substUpdt);
            // Put itself to the map.
            mEquivs.put(key, eq);
            // get & clear the internal diff
            result.addAll(eq.getAndClearDiffs());
            
            // Step 2: Do the comparison
            // need to register context before calling the subclass compare.
            // The CompareContext will provide access to layers as well.
            CompareRegistry cr = CompareRegistry.getCompareRegistry();
            // The entry was stored before this loop, so a call back into compare for the same
            // pair, such as through findDiffs, returns empty instead of recursing, and nested
            // compares can already reach the layer matching through getEquivInfo.
            for (Compare<Substrate> compare : cr.getCompares(Substrate.class)) {
                for (Diff<?> change : compare.getDiffs(context, substOrig, substUpdt)) {
                    result.add(change);
                }
            }

            return result;
        }

        /**
         * The pair must be in the same (orig, updated) order as given to compare; returns null if
         * that pair was never compared.
         */
        public EquivSubstrate getEquivInfo(Substrate substOrig, Substrate substUpdt) {
            APair<Substrate, Substrate> key = APair.<Substrate, Substrate>create(substOrig, substUpdt);
            return mEquivs.get(key);
        }

        public class EquivSubstrate {
            protected boolean mLayersPrematched = false; // Was this diff prematched?
            protected LayerMatcher mLayerMatcher;
            protected LinkedList<Diff<?>> diffs = Lists.newLinkedList();
            
            /**
             * A LayerMatcher already in the context is used as given and no diffs are produced
             * here. Otherwise the matcher is built with updated as left and orig as right, so
             * left-only layers become additions, right-only layers become removals, and each mL2R
             * entry maps an updated layer to its orig layer; that is why the Layer compares get
             * the value first and the key second.
             */
            public EquivSubstrate(CompareContext context, Substrate substOrig, Substrate substUpdt) {
                mLayerMatcher = context.getItem(LayerMatcher.class);
                if (mLayerMatcher != null)
                    mLayersPrematched = true;
                else 
                    mLayerMatcher = new LayerMatcher(substUpdt, substOrig);
            
                if (!mLayersPrematched) {
                    // detects potential match/adds layer changes
                    mLayerMatcher.getLeftOnly().forEach(l -> diffs.add(new LayerAdded(substOrig, l, context)));
                    mLayerMatcher.getRightOnly().forEach(l -> diffs.add(new LayerRemoved(substOrig, l)));
                    
                    // Ensure these matches are known by ctx for other compares here.
                    // Alternative: assume this happens from the original matching context and
                    // caller supplies valid compare context (as it is done currently).
    
                    // Run layer diffs
                    CompareRegistry cr = CompareRegistry.getCompareRegistry();
                    for (Map.Entry<Layer, Layer> layers : mLayerMatcher.getMatched().entrySet()) {
                        // We need to access fields of both orig & updated layers inside the compare
                        for (Compare<Layer> compare : cr.getCompares(Layer.class)) {
                            compare.findDiffs(context, layers.getValue(), layers.getKey())
                                    .forEachRemaining(diff -> diffs.add(diff));
                        }
                    }
                }
            }
            
            /**
             * Reads the matcher's right side, which holds orig layers when the matcher is built
             * here; the result may hold several layers and is empty when none match.
             */
            public Collection<Layer> getEquivOfOrig(Layer orig) {
                return mLayerMatcher.getMatchedInverse().get(orig);
            }
            
            /**
             * Reads the matcher's left side, which holds updated layers when the matcher is built
             * here; null when unmatched.
             */
            public Layer getEquivOfUpdated(Layer updated) {
                return mLayerMatcher.getMatched().get(updated);
            }
            
            public void putEquiv(Layer orig, Layer updated) {
                // With assertions enabled, fails when getEquivOfUpdated already returns a layer
                // for updated.
                assert getEquivOfUpdated(updated) == null;
                mLayerMatcher.addMatch(orig, updated);
            }

            public boolean isEquiv(Layer orig, Layer updt) {
                return getEquivOfUpdated(updt) == orig;
            }
            /**
             * Hands over the list and leaves diffs null, so a second call returns null; call it
             * once, right after construction.
             */
            protected LinkedList<Diff<?>> getAndClearDiffs(){
                LinkedList<Diff<?>> res = diffs;
                diffs = null; // <-- Fail fast if using later misplacedly.
                return res;
            }
        }   
    }

    
    // Reports a layer present only in the updated substrate; the diff is owned by the orig
    // substrate, and merging creates a layer of that name there.
    public static class LayerAdded extends Mergeable<Substrate> {

        protected Layer mAddedLayer;
        protected CompareContext mCtx = null;
        
        /**
         * A non-null ctx lets _merge record the new layer as equivalent to the added one in that
         * context's EquivSubstrates.
         */
        public LayerAdded(Substrate substOrig, Layer l, CompareContext ctx) {
            super(substOrig, Diff.Type.ADD);
            mAddedLayer = l;
            mCtx = ctx; // if non-null means it is being observed from an external comparison (equivalence detection)
        }

        @Override
        public String getDesc() {
            return String.format("New layer added to substrate '%s', layer name '%s' of type %s.", 
                    getOwner().getName(), mAddedLayer.getName(), mAddedLayer.getType());
        }

        @Override
        public List<Action> getActions() {
            // TODO: Perhaps we need repert substrate layers action
            return Collections.emptyList();
        }

        /**
         * Appends 1, 2, ... to the original name until it is free in the owner, e.g. with "M1" and
         * "M11" present the new layer is "M12". The equivalence lookup uses (owner, substrate of
         * the added layer), the pair order EquivSubstrates.compare stores, so later merges in this
         * context see the new layer as matched. Always returns true.
         */
        @Override
        protected boolean _merge() {
            String name = mAddedLayer.getName();
            // Make the layer name unique within the substrate
            int i = 1;
            while (getOwner().getLayer(name) != null) {
                name = String.format("%s%d", mAddedLayer.getName(), i);
                ++i;
            }
            
            Layer l = Layer.create(getOwner(), name);    
            if (mCtx != null) {
                EquivSubstrates ess = mCtx.getItem(EquivSubstrates.class);
                if (ess != null) {
                    // Find equivalent substarte and add match for the newly added layer
                    EquivSubstrates.EquivSubstrate es = ess.getEquivInfo(getOwner(), mAddedLayer.getSubstrate());
                    assert es != null : "Substrates are net set as equivalent";
                    if (es != null) {
                        es.putEquiv(l, mAddedLayer);
                    }
                }
            }
            return true;
        }

        /**
         * Two LayerAdded diffs sort by Layer.TopFirstSort on their layers; any other pairing falls
         * back to comparing description text.
         */
        @Override
        public int compareTo(Diff<?> o) {
            if (o instanceof LayerAdded) {
                LayerAdded other = (LayerAdded) o;
                return Layer.TopFirstSort.compare(mAddedLayer, other.mAddedLayer);
            }
            return getDesc().compareTo(o.getDesc());
        }

        @Override
        public String getDbClass() {
            return "Layer";
        }

        @Override
        public String getItemDesc() {
            return "layer";
        }

        @Override
        public String getOldDesc() {
            return "";
        }

        @Override
        public String getNewDesc() {
            return mAddedLayer.getName();
        }

        @Override
        public String getUserName() {
            return "Added";
        }
    }

    /**
     * Reported if a layer is removed from the substrate.
     */
    public static class LayerRemoved extends Diff<Substrate> {
    
        protected Layer mRemovedLayer;
        
        /**
         * As built in EquivSubstrate, l is a layer of substOrig, which also owns the diff.
         */
        public LayerRemoved(Substrate substOrig, Layer l) {
            super(substOrig, Diff.Type.DELETE);
            mRemovedLayer = l;
        }

        @Override
        public String getDesc() {
            return String.format("Layer removed from substrate '%s', layer name '%s' of type %s.", 
                    getOwner().getName(), mRemovedLayer.getName(), mRemovedLayer.getType());
        }

        @Override
        public List<Action> getActions() {
            // TODO: Perhaps we need repert substrate layers action
            return Collections.emptyList();
        }

        /**
         * Same ordering rule as LayerAdded.compareTo, applied to the removed layers.
         */
        @Override
        public int compareTo(Diff<?> o) {
            if (o instanceof LayerRemoved) {
                LayerRemoved other = (LayerRemoved) o;
                return Layer.TopFirstSort.compare(mRemovedLayer, other.mRemovedLayer);
            }
            return getDesc().compareTo(o.getDesc());
        }

        @Override
        public String getDbClass() {
            return "Layer";
        }

        @Override
        public String getItemDesc() {
            return "layer";
        }

        @Override
        public String getOldDesc() {
            return mRemovedLayer.getName();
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
}

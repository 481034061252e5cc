/*
 * Compares an original and an updated obstacle and produces diffs that can each be merged back
 * into the original. findDiffs checks the type and id, then sorts both obstacles' layer shapes by
 * layer name and geometry and walks the two sorted lists in step. When VerboseLayerShapeChanges is
 * false, any shape difference becomes one ObstacleShapesChanged that replaces every original
 * shape. When it is true, separate layer, geometry, added and removed diffs are produced instead.
 * Every diff is a Mergeable owned by the original obstacle's device template, offers Select and
 * Show actions, and applies its change in _merge.
 */
package com.velvevik.orbit.diff_merge;

import com.google.common.collect.Lists;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CompareObstacle extends Compare<Obstacle> {
    /**
     * Marks the obstacle's centre once for each hierarchical instance of its device template,
     * moving the centre by that instance's transform so that each placed copy gets its own point;
     * a null centre means there is nothing to place, so only a warning is logged.
     */
    public static void show(Obstacle obs){
        APoint2D pt = obs.getCenter();

        if(pt == null)
            ALog.logWarn("Unable to show obstacle, it has no associated geometries.");
        else
            for(DevicePath path : obs.getDeviceTemplate().getHierarchicalInstances()){
                APoint2D wp = pt.transform(path.getTransform());

                ShowMeTheWay.showMeAPt(wp, obs.getDesc(), ShowMeTheWay.LineStyle.Straight, null);
            }
    }

    /**
     * Static and shared by every comparison: false collapses all shape differences into one diff,
     * true reports each one separately.
     */
    protected static boolean VerboseLayerShapeChanges = false;
    @Override
    public Iterator<Diff<?>> findDiffs(CompareContext context, Obstacle orig, Obstacle updated) {
        // Diffs are appended in check order: type, then id, then shape diffs.
        List<Diff<?>> diffs = Lists.newLinkedList();

        if(!AUtil.equals(orig.getType(), updated.getType()))
            diffs.add(new ObstacleTypeChanged(orig, updated));

        if(!AUtil.equals(orig.getId(), updated.getId()))
            diffs.add(new ObstacleIdChanged(orig, updated));

        //Check obstacle layer shapes
        List<LayerShape> origShapes = AUtil.linkedList(orig.getLayerShapes());
        // Both lists are sorted with the same comparator so that shapes are paired by position
        // regardless of stored order; for example, originals on layers [M2, M1] and updates on
        // [M1, M2] with equal geometries pair up with no diff.
        Collections.sort(origShapes, ShapeSorter);
        List<LayerShape> updtShapes = AUtil.linkedList(updated.getLayerShapes());
        Collections.sort(updtShapes, ShapeSorter);
        Iterator<LayerShape> updtShapeItr = updtShapes.iterator();
        // Starts at -1 so the first pair gets index 0; the index counts positions in the sorted
        // lists.
        int shapeNum = -1;
        boolean layerShapesChanged = false;
        for(LayerShape lsOrig : origShapes){
            shapeNum++;

            // The original has more shapes than the update; both branches stop here because the
            // remaining originals have no partner to compare.
            if(!updtShapeItr.hasNext()) { //ls is missing from updated
                if (!VerboseLayerShapeChanges) {
                    layerShapesChanged = true;
                    break;
                } else {
                    diffs.add(new ObstacleShapesRemoved(orig, updated));
                    break;
                }
            }

            LayerShape lsUpdt = updtShapeItr.next();

            // Layers are compared by name through getLayerName, so two shapes with null layers
            // count as equal.
            if (!AUtil.equals(getLayerName(lsOrig.getLayer()), getLayerName(lsUpdt.getLayer()))) {
                // In collapsed mode the first mismatch ends the loop, because one
                // ObstacleShapesChanged covers everything; in verbose mode the geometry check
                // below still runs, so one position can yield both a layer and a geometry diff.
                if (!VerboseLayerShapeChanges) {
                    layerShapesChanged = true;
                    break;
                } else
                    diffs.add(new ObstacleLayerChanged(orig, updated, shapeNum));
            }

            if (!AUtil.equals(lsOrig.getGeom(), lsUpdt.getGeom())) {
                if (!VerboseLayerShapeChanges) {
                    layerShapesChanged = true;
                    break;
                } else
                    diffs.add(new ObstacleGeomChanged(orig, updated, shapeNum));
            }
        }
        // Updated shapes left unpaired mean the update has more shapes: with 2 originals and 3
        // updates the loop uses 2 and one remains.
        if(updtShapeItr.hasNext()) {
            if (VerboseLayerShapeChanges)
                diffs.add(new ObstacleShapesAdded(orig, updated));
            else
                layerShapesChanged = true;
        }
        // The collapsed diff is added at most once, whichever check set the flag.
        if(!VerboseLayerShapeChanges && layerShapesChanged) {
            diffs.add(new ObstacleShapesChanged(context, orig, updated));
        }

        return diffs.iterator();
    }

    /**
     * Null-safe, so an obstacle shape without a layer compares by a null name instead of failing.
     */
    private static String getLayerName(Layer l){
        return l == null ? null : l.getName();
    }

    //**************************
    //Diffs
    //**************************

    abstract public static class ObstacleMergable extends Mergeable<DeviceTemplate>{
        /**
         * The original obstacle that Select and Show act on; the device template passed to super
         * is the owner whose database the Select action uses.
         */
        Obstacle mObstacle;

        public ObstacleMergable(Obstacle obs, Type type) {
            super(obs.getDeviceTemplate(), type);
            mObstacle = obs;
        }

        @Override
        public Class<Obstacle> getModifiedType() {
            return Obstacle.class;
        }

        @Override
        public List<Action> getActions() {
            // Both actions are rebuilt on each call and returned in an unmodifiable list.
            return List.of(getActionSelect(), getActionShow());
        }

        protected Action getActionSelect() {
            return new AbstractAction("Select") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Adds the obstacle to the owner database's current selection, then refreshes
                    // the view so that the selection becomes visible.
                    Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
                    s.add(mObstacle);
                    OrbitIO.getOrbitIO().refreshCurrentView();
                }
            };
        }

        protected Action getActionShow() {
            return new AbstractAction("Show") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CompareObstacle.show(mObstacle);
                }
            };
        }
    }

    //Obstacle ID changed
    public static class ObstacleIdChanged extends ObstacleMergable{
        protected Obstacle mOrig;
        protected Obstacle mUpdated;
        public ObstacleIdChanged(Obstacle orig, Obstacle updated) {
            super(orig, Compare.Diff.Type.MODIFY);
            mOrig = orig;
            mUpdated = updated;
        }

        @Override
        protected boolean _merge() {
            // The new id is looked up in the original's device template; if another obstacle
            // already holds it, the merge is refused and returns false, leaving the id unchanged.
            Obstacle exist = mOrig.getDeviceTemplate().getObstacleById(mUpdated.getId());
            if(exist != null){
                ALog.logError("Id '%s' is already in use by %s.",
                        mUpdated.getId(),
                        exist.getDesc());
                return false;
            }

            mOrig.setId(mUpdated.getId());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("%s id was changed to %d.",
                    mOrig.getDesc(),
                    mUpdated.getId());
        }

        @Override
        public String getItemDesc() {
            return "";
        }

        @Override
        public String getOldDesc() {
            return mOrig.getDesc();
        }

        @Override
        public String getNewDesc() {
            // Concatenating with an empty string turns the id into its text form.
            return mUpdated.getId() + "";
        }

        @Override
        public String getUserName() {
            return "Obstacle ID Changed";
        }
    }

    //Obstacle type changed
    public static class ObstacleTypeChanged extends ObstacleMergable{
        protected Obstacle mOrig;
        protected Obstacle mUpdated;
        public ObstacleTypeChanged(Obstacle orig, Obstacle updated) {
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
            return String.format("%s type was changed to %s.",
                    mOrig.getDesc(),
                    mUpdated.getType());
        }

        @Override
        public String getItemDesc() {
            return "type";
        }

        @Override
        public String getOldDesc() {
            return mOrig.getTypeName();
        }

        @Override
        public String getNewDesc() {
            return mUpdated.getTypeName();
        }

        @Override
        public String getUserName() {
            return "Type Changed";
        }
    }

    //Obstacle layer shape changed
    public static class ObstacleShapesChanged extends ObstacleMergable{

        protected CompareContext mContext;
        protected Obstacle mOrig;
        protected Obstacle mUpdated;
        public ObstacleShapesChanged(CompareContext context, Obstacle orig, Obstacle updated) {
            super(orig, Diff.Type.MODIFY);
            mContext = context;
            mOrig = orig;
            mUpdated = updated;
        }

        @Override
        protected boolean _merge() {
            // The context supplies the substrate equivalences that map layers of the updated
            // substrate onto layers of the original one, and these are needed before any shape is
            // added.
            CompareSubstrate.EquivSubstrates.EquivSubstrate es = mContext.
                    getItem(CompareSubstrate.EquivSubstrates.class).
                    getEquivInfo(mOrig.getSubstrate(), mUpdated.getSubstrate());

            // Every original shape is deleted first, so the loop below rebuilds the shape set
            // entirely from the update.
            for(LayerShape lsOrig : AUtil.linkedList(mOrig.getLayerShapes()))
                lsOrig.deleteFromDb();

            for(LayerShape lsUpdt : AUtil.linkedList(mUpdated.getLayerShapes())){
                // Each updated layer is swapped for its equivalent on the original side, so the
                // added shape uses a layer from the original substrate; its geometry comes from
                // copy().
                Layer l = es.getEquivOfUpdated(lsUpdt.getLayer());
                mOrig.addLayerShape(l, lsUpdt.getGeom().copy());
            }

            return true;
        }

        @Override
        public String getDesc() {
            return String.format("Layer shapes changed for %s.",
                    mOrig.getDesc());
        }

        @Override
        public String getItemDesc() {
            return "shape";
        }

        @Override
        public String getOldDesc() {
            return "...";
        }

        @Override
        public String getNewDesc() {
            return "...";
        }

        @Override
        public String getUserName() {
            return "Shape Changed";
        }
    }

    //Obstacle layer shape changed
    public static class ObstacleLayerChanged extends ObstacleMergable{
        protected Obstacle mOrig;
        protected Obstacle mUpdated;
        protected int mShapeNum;
        public ObstacleLayerChanged(Obstacle orig, Obstacle updated, int shapeNum) {
            super(orig, Diff.Type.MODIFY);
            mOrig = orig;
            mUpdated = updated;
            mShapeNum = shapeNum;
        }

        @Override
        protected boolean _merge() {
            // mShapeNum, which comes from the sorted comparison, is used here as an index into
            // each obstacle's getShape.
            mOrig.getShape(mShapeNum).setLayer(mUpdated.getShape(mShapeNum).getLayer());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("%s shape %d layer was changed from %s to %s.",
                    mOrig.getDesc(),
                    mShapeNum,
                    mOrig.getShape(mShapeNum).getLayer().getName(),
                    mUpdated.getShape(mShapeNum).getLayer().getName());
        }

        @Override
        public String getItemDesc() {
            return String.format("shape %d - layer", mShapeNum);
        }

        @Override
        public String getOldDesc() {
            return mOrig.getShape(mShapeNum).getLayer().getName();
        }

        @Override
        public String getNewDesc() {
            return mUpdated.getShape(mShapeNum).getLayer().getName();
        }

        @Override
        public String getUserName() {
            return "Layer Changed";
        }
    }

    //Obstacle layer shape changed
    public static class ObstacleGeomChanged extends ObstacleMergable{
        protected Obstacle mOrig;
        protected Obstacle mUpdated;
        protected int mShapeNum;
        public ObstacleGeomChanged(Obstacle orig, Obstacle updated, int shapeNum) {
            super(orig, Diff.Type.MODIFY);
            mOrig = orig;
            mUpdated = updated;
            mShapeNum = shapeNum;
        }

        @Override
        protected boolean _merge() {
            // Only the geometry at that index is replaced, with the result of copy() on the
            // updated geometry, and the layer is left as it is.
            mOrig.getShape(mShapeNum).setGeom(mUpdated.getShape(mShapeNum).getGeom().copy());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("%s shape %d geometry was changed from %s to %s.",
                    mOrig.getDesc(),
                    mShapeNum,
                    mOrig.getShape(mShapeNum).getGeom(),
                    mUpdated.getShape(mShapeNum).getGeom());
        }

        @Override
        public String getItemDesc() {
            return String.format("shape");
        }

        @Override
        public String getOldDesc() {
            return mOrig.getShape(mShapeNum).getGeom().toString();
        }

        @Override
        public String getNewDesc() {
            return mUpdated.getShape(mShapeNum).getGeom().toString();
        }

        @Override
        public String getUserName() {
            return "Shape Changed";
        }
    }

    //Obstacle shapes added
    public static class ObstacleShapesAdded extends ObstacleMergable{
        protected Obstacle mOrig;
        protected Obstacle mUpdated;
        public ObstacleShapesAdded(Obstacle orig, Obstacle updated) {
            super(orig, Diff.Type.MODIFY);
            mOrig = orig;
            mUpdated = updated;
        }

        @Override
        public String getDesc() {
            // The reported count is the difference in shape counts: 5 updated against 2 original
            // gives "3 shape(s) added".
            return String.format("%s had %d shape(s) added.",
                    mOrig.getDesc(),
                    mUpdated.getShapeCount() - mOrig.getShapeCount());
        }

        @Override
        protected boolean _merge() {
            //Add shapes after existing shapes, hope for the best in orientation
            int origShapeCount = mOrig.getShapeCount();
            // Skips as many updated shapes, in their stored order, as the original has, then adds
            // the rest with their layers taken unchanged from the update; with 2 originals and 5
            // updates, 3 shapes are added.
            Iterator<LayerShape> updatedShapes = mUpdated.getLayerShapes();
            for(int i=0; i<origShapeCount; ++i)
                updatedShapes.next();
            while(updatedShapes.hasNext()){
                LayerShape updatedShape = updatedShapes.next();
                mOrig.addLayerShape(updatedShape.getLayer(), updatedShape.getGeom().copy());
            }

            return true;
        }

        @Override
        public String getItemDesc() {
            return "shape";
        }

        @Override
        public String getOldDesc() {
            return "...";
        }

        @Override
        public String getNewDesc() {
            return String.format("... +%d", mUpdated.getShapeCount() - mOrig.getShapeCount());
        }

        @Override
        public String getUserName() {
            return "Shape Added";
        }
    }

    //Obstacle shapes removed
    public static class ObstacleShapesRemoved extends ObstacleMergable{
        protected Obstacle mOrig;
        protected Obstacle mUpdated;
        public ObstacleShapesRemoved(Obstacle orig, Obstacle updated) {
            super(orig, Diff.Type.MODIFY);
            mOrig = orig;
            mUpdated = updated;
        }

        @Override
        public String getDesc() {
            return String.format("%s had %d shape(s) removed.",
                    mOrig.getDesc(),
                    mOrig.getShapeCount() - mUpdated.getShapeCount());
        }

        @Override
        protected boolean _merge() {
            //Remove any shapes which would not be relevant to updated
            List<LayerShape> shapes = AUtil.linkedList(mOrig.getLayerShapes());
            // Deletes the original shapes from index updatedCount up to originalCount in stored
            // order: with 5 originals and 3 updates, indexes 3 and 4 are removed and the first
            // three are kept.
            for(LayerShape ls : shapes.subList(mUpdated.getShapeCount(), mOrig.getShapeCount()))
                ls.deleteFromDb();
            return true;
        }

        @Override
        public String getItemDesc() {
            return "shape";
        }

        @Override
        public String getOldDesc() {
            return "...";
        }

        @Override
        public String getNewDesc() {
            return String.format("... %d", mUpdated.getShapeCount() - mOrig.getShapeCount());
        }

        @Override
        public String getUserName() {
            return "Shape Removed";
        }
    }


    //Sort layer shapes by layer then geoms
    public static final Comparator<LayerShape> ShapeSorter = (a, b)->{
        // Orders shapes by layer name first and by geometry only when the names match; a result of
        // 0 means both parts compare equal.
        int i = AUtil.compare(a.getLayer().getName(), b.getLayer().getName());
        if(i != 0) return i;

        i = AUtil.compare(a.getGeom(), b.getGeom());
        if(i != 0) return i;

        return 0;
    };
}

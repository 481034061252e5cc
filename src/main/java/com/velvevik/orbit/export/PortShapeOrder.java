/*
 * Collects the pad shapes of a set of hierarchical pins, groups them into four quadrant lists
 * around a shared bound, and returns them quadrant by quadrant. The constructor temporarily
 * counter-rotates and unmirrors the last device on the parent path, so shapes are measured in that
 * device's unrotated frame. It then records each pin's shapes and puts each one in a quadrant
 * list. orderPinShapes must follow: it restores the device, sorts each quadrant with SortV or
 * SortH, and recomputes each shape in the restored frame before appending it.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PortShapeOrder {
	public static enum SortType{
		NO_SORT,
		SORT_PORTS,
		SORT_SHAPES_CCW,
		;
	}
	
	/**
	 * One pin shape to export: the pin, its path, the output name and either a layer shape or,
	 * when layerShape is null, a point at the pin's world location.
	 */
	public static class PortShape{
		DevicePath path;
		PinInstance port;
		String ptName;
		LayerShape layerShape;
		ARect shape;
		public PortShape(DevicePath path, PinInstance port, String ptName, LayerShape ls, ARect boundShape){
			this.path = path;
			this.port = port;
			this.ptName= ptName;
			this.layerShape = ls;
			this.shape = boundShape;
		}
		/**
		 * Rebuilds shape under the device's current transform; only the point case is shifted by
		 * refCenter, while a layer shape gets its plain world bounds.
		 */
		public void setOffsetCenterShape(APoint2D refCenter) {
			if (layerShape == null){ // shape is a point
				APoint2D wloc = port.getWorldLoc(path);
				wloc = wloc.sub(refCenter);
				shape = new ARect(wloc,wloc);
			}
			else {
				AffineTransform xform = port.getWorldTransform(path);
				AGeom s = layerShape.getGeom().transform(xform);
				shape = new ARect(s.getBounds());
			}
		}
	}
	
	/**
	 * Orders by center Y, then by center X. With lowBound true Y ascends and X descends on ties;
	 * with false both flip. Example: lowBound true, centers at Y 10 and 30 give d = -20, so the
	 * first shape sorts first.
	 */
	public static class SortV implements Comparator<PortShape> {
		private boolean mLowBound;
		public SortV(boolean lowBound) {
			mLowBound = lowBound;
		}
		@Override
		public int compare(PortShape s1, PortShape s2) {
			long d;
			
			d = s1.shape.centerY() - s2.shape.centerY();
			if (d < 0) { 
				return mLowBound? -1: 1;
			}
			else if(d > 0){
				return mLowBound? 1: -1;
			}
			else {
				d = s1.shape.centerX() - s2.shape.centerX();
				if (d < 0) { 
					return (mLowBound? 1: -1);
				}
				else if(d > 0){
					return mLowBound? -1: 1;
				}
				else {
					return 0;
				}
			}
		}
	}
	
	/**
	 * Orders by center X, with ties broken by center Y in the same direction: ascending for
	 * lowBound true, descending for false.
	 */
	public static class SortH implements Comparator<PortShape> {
		private boolean mLowBound;
		public SortH(boolean lowBound) {
			mLowBound = lowBound;
		}
		@Override
		public int compare(PortShape s1, PortShape s2) {
			long d;
			
			d = s1.shape.centerX() - s2.shape.centerX();
			if (d < 0) { 
				return mLowBound? -1: 1;
			}
			else if(d > 0){
				return mLowBound? 1: -1;
			}
			else {
				d = s1.shape.centerY() - s2.shape.centerY();
				if (d < 0) { 
					return (mLowBound? -1: 1);
				}
				else if(d > 0){
					return mLowBound? 1: -1;
				}
				else {
					return 0;
				}
			}
		}
	}
	
	/**
	 * Orders shapes by the angle of the line from mCenter to their center, measured from
	 * startAngle. Example: 240 maps to 15 and 200 maps to 335, so with CCW true the 240 shape
	 * comes first. Equal angles put the farther shape first.
	 */
	public class SortAngle implements Comparator<PortShape>{
		private APoint2D mCenter;
		private boolean mCCW; 
		
		private double startAngle = 225;
		
		public SortAngle(APoint2D center, boolean CCW){
			mCenter = center;
			mCCW = CCW;
		}
		
		@Override
		public int compare(PortShape s0, PortShape s1) {
			double dd;
			long d;
			
			ALine l0 = new ALine(mCenter, s0.shape.center());
			ALine l1 = new ALine(mCenter, s1.shape.center());
			
			// Rotates the angle so startAngle maps to 0; the +360 keeps the remainder non-negative
			// for angles from -135 upward.
			double a0 = (l0.getAngle() - startAngle + 360) % 360;
			double a1 = (l1.getAngle() - startAngle + 360) % 360;
			dd = a1 - a0;
			if ( dd < 0) return mCCW? 1: -1; 
			else if (dd > 0) return mCCW? -1: 1;
			else {
				long d0 = s0.shape.center().distance(mCenter);
				long d1 = s1.shape.center().distance(mCenter);
				d = d1 - d0;
				if (d < 0) return -1;
				if (d > 0) return 1;
				else return 0;
			}
		}
		
	}
	/**
	 * Holds pin shapes in insertion order after init; orderPinShapes replaces this with the sorted
	 * order.
	 */
	private ArrayList<PortShape> mPortShapes = new ArrayList<PortShape>();
	
	private DevicePath mDp;
	/**
	 * -1 means init left the rotation unchanged; any other value is the rotation reset must
	 * restore.
	 */
	private float mOldR = -1;
	private boolean mMirror = false;
	
	/**
	 * Four lists indexed by the quadrant number from AGeomUtil.getQuadrant, filled once by
	 * deriveQuads.
	 */
	protected ArrayList<ArrayList<PortShape>> mQPortShapes = new ArrayList<ArrayList<PortShape>>();
	/**
	 * Starts as the parent path's bounding box and grows to cover every pin shape, so quadrants
	 * are judged against that union.
	 */
	protected ARect mBound = null;
	
	private APoint2D mCenter = null;
	private APoint2D mRefCenter = null;
	
	private SortType mSortType = SortType.SORT_SHAPES_CCW;
	private boolean mPrefer;
	
	public static enum StartCorner{
		LowerRight,
		LowerLeft,
		UpperLeft,
		UpperRight,
	};
	
	private boolean mDebug = false;
	
	public PortShapeOrder (ArrayList<HierPin> ports, DevicePath parentPath, APoint2D refCenter, SortType sortType, boolean prefer){
		mDp = parentPath;
		mRefCenter  = refCenter;
		mSortType = sortType;
		mPrefer = prefer;
		this.init(ports);
	}
	
	/**
	 * With NO_SORT the list keeps the order and shapes from init. Calling this twice toggles the
	 * device mirror again, since mMirror is never cleared.
	 */
	public ArrayList<PortShape> orderPinShapes(){
		reset();
		if(mSortType != SortType.NO_SORT){
			mPortShapes.clear();
    		// shift is 2 by StartCorner order, so quadrants are visited as 2, 3, 0, 1.
    		int shift = (StartCorner.UpperLeft).ordinal();

    		for (int quad = 0; quad < 4; quad++) {
    			int shiftedQuad = (quad - shift + 4) % 4;

    			ArrayList<PortShape> portShapes = mQPortShapes.get(shiftedQuad);
    			if (portShapes.isEmpty()) {
    				continue;
    			}
    			// Even quadrants sort vertically and odd ones horizontally; only quadrants 0 and 3
    			// use the low-bound direction. For example, quadrant 2 gets SortV(false), which
    			// orders by descending Y.
    			Collections.sort(portShapes, (shiftedQuad % 2 == 0)
    					? new SortV(shiftedQuad == 0)
    					: new SortH(shiftedQuad == 3));
    			for (PortShape ps : portShapes) {
    				// Runs after reset, so the bounds reflect the device's restored rotation and
    				// mirror.
    				ps.setOffsetCenterShape(mRefCenter);
    				mPortShapes.add(ps);
    			}
    		}
		}
		
		dumpSortedPorts();
		return mPortShapes;
	}
	
	private void init(ArrayList<HierPin> ports){
		Device d = mDp.getLast();
		float r = mDp.getRot();
		// Adds 360 - r so the device rotation cancels the path's rotation; for example, a stored
		// 90 under a path rotation of 90 becomes normRot(360).
		if (r != 0.0f) {
			mOldR = d.getRotate();
			d.setRotate(ATransformUtil.normRot(mOldR+(360.0f-r)));
		}
		
		boolean m = mDp.getMirror();
		if (m) {
			mMirror = true;
			// Flips the device mirror so the path's mirror cancels out; reset flips it back.
			d.setMirror(!d.getMirror());
		}
		
		mBound = new ARect(mDp.getBB());
		
		for(HierPin ppp: ports){
			PinInstance port = ppp.getPin();
			DevicePath childPath = ppp.getPath();
			addPortShapes(childPath,port);
		}
		deriveQuads();
		// The center is taken only after the bound has grown to cover every shape.
		mCenter = mBound.center();
	}

	private void addPortShapes(final DevicePath childPath, final PinInstance port) {
		PinTemplate dtp = port.getPinTemplate();
		PadTemplate pt = dtp.getPadTemplate();
		final String ptName;
		if (pt == null) {
			ptName = "-";
		} else {
			ptName = pt.getName();
		}

		// The list must hold at least one entry, which may be null; get(0) throws on an empty
		// list.
		ArrayList<LayerShape> layerShapes = AIFOut.getSortedLayerShapes(pt, mPrefer);
		if (layerShapes.size() < 2) {
			LayerShape ls = layerShapes.get(0);
			AGeom s = ((ls != null)? ls.getGeom() : null);
			ARect r = null;
			// With no layer shape or no geometry, the pin's world location becomes a zero-size
			// rectangle, and ls is cleared so PortShape treats it as a point.
			if (s == null) {
				APoint2D wloc = port.getWorldLoc(childPath);
				r = new ARect(wloc,wloc);
				ls = null;
			}
			addPortShape(childPath, port, ptName, ls, r);
		} else {
			// Keeps only shapes on the same Layer object as the last entry, and takes each one's
			// bounds in world space.
			LayerShape last = layerShapes.get(layerShapes.size()-1);
			Layer topLayer = last.getLayer();
			for (LayerShape ls : layerShapes) {
				Layer layer = ls.getLayer();
				if (layer != topLayer)
					continue;

				AGeom s = ls.getGeom();
				if (s == null)
					continue;
				AffineTransform xform = port.getWorldTransform(childPath);
				s = s.transform(xform);

				ARect r = s.getBounds();
				int index = layerShapes.indexOf(ls);
				String attachIndex = "_"+Integer.toString(index);
				// The first entry keeps the plain name and others get their list index, e.g. pad
				// "P" at index 2 becomes "P_2"; indexOf returns the first equal entry.
				String outPtName = (index==0)? ptName: (ptName+attachIndex);
				addPortShape(childPath, port, outPtName, ls, r);
			}			
		}
	}

	private void addPortShape(final DevicePath childPath, final PinInstance port, String outPtName, LayerShape ls, ARect boundShape) {
		// Keeps mBound covering every stored shape, which deriveQuads relies on.
		mBound.expand(boundShape);
		mPortShapes.add(new PortShape(childPath,port, outPtName, ls, boundShape));
				
	}
	
	// shape based on center location
	private void deriveQuads() {
		for (int i = 0; i < 4; i++) {
			mQPortShapes.add(new ArrayList<PortShape>());
		}
		for (PortShape s : mPortShapes) {
			APoint2D loc = s.shape.center();
			int quad = AGeomUtil.getQuadrant(loc, mBound);
			mQPortShapes.get(quad).add(s);
		}
	}
	
	/**
	 * Undoes init's device changes; without this step, shapes would stay in the counter-rotated
	 * frame.
	 */
	private void reset(){
		Device d = mDp.getLast();
		if (mOldR != -1.0f) {
			d.setRotate(mOldR);
		}
		
		if (mMirror) {
			d.setMirror(!d.getMirror());
		}
	}
	
	/**
	 * Prints only when mDebug is set; each angle is measured from mCenter.
	 */
	private void dumpSortedPorts(){
		if(!mDebug) return;
		System.out.println("------------------- order "+mPortShapes.size()+" pin shapes in "+ mSortType.name()+ " ----------------");
		System.out.println("Pin no.     ARect    Angle to center" + mCenter);
		for(PortShape s: mPortShapes){
			ALine l = new ALine(mCenter, s.shape.center());
			System.out.println(" "+mPortShapes.indexOf(s) + s.path.toString() + "-"+ s.port.getName() + " "+l.getAngle());
		}
	}
	
	/**
	 * Builds the order and returns the result of orderPinShapes; SORT_PORTS and SORT_SHAPES_CCW
	 * take the same quadrant path.
	 */
	public static ArrayList<PortShape> setCCWOrder(ArrayList<HierPin> ports, DevicePath dp, APoint2D refCenter, SortType sortType, boolean prefer){
		PortShapeOrder po = new PortShapeOrder(ports, dp, refCenter,sortType,prefer);
		return po.orderPinShapes();
	}
}

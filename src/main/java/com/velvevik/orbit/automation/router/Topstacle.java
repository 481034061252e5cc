/*
 * Each Topstacle holds one object of the router's topological graph: a point, an optional shape, a
 * net, an owner, an id, the channels attached to it and a whisker limit. Static factories build
 * one either from a hierarchical pin or from a blockage. A pin gives a substrate location and a
 * net resolved through NetMap. A blockage gives a shape mapped into its device path's frame, with
 * the point at its centre and the template's unused net. Instances sort by x, then y, and moveBy
 * and getBounds need a shape set first.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

// topologic obstacle (topstacle): a point, shape, net and owner in a topologic graph
public class Topstacle implements Comparable<Topstacle> {
	protected AGeom shape;
	protected APoint2D point;
	protected Net net;
	protected Object owner;
	protected String id;
	protected ArrayList<SingleLayerRouter.Channel> cList = new ArrayList<SingleLayerRouter.Channel>();
	protected long maxWhisker;
	
	public Topstacle(APoint2D p, Object o, Net n){
		// Delegates with an empty id, so toString returns an empty string until setId is called.
		this(p, o, n, "");
	}
	
	public Topstacle(APoint2D p, Object o, Net n, String s){
		point = p;
		net = n;
		owner = o;
		id = s;
	}
	
	public void setPoint(APoint2D point) {
		this.point = point;
	}
	
	/**
	 * Shifts the point in place and then the shape, so a shape must already be set through
	 * setShape or fromBlockage.
	 */
	public void moveBy(APoint2D ds){
		point.moveBy(ds);
		shape.moveBy(ds.getX(), ds.getY());
	}
	
	public void setShape(AGeom s){
		shape = s.copy();
	}
	
	public AGeom getShape(){
		return shape;
	}
	
	public void setMaxWhisker(long w){
		maxWhisker = w;
	}
	
	public long getMaxWhisker(){
		return maxWhisker;
	}
	
	/**
	 * Only positions are compared: the result is true when both points lie at distance zero, and
	 * the owner fields are not read.
	 */
	public boolean sameOwner(Topstacle other){
		long distance;
		distance = point.distance(other.point);
		return distance == 0;
	}

	public APoint2D getPoint(){
		return point;
	}

	public Net getNet(){
		return net;
	}
	
	@Override
	public String toString(){
		return id;
	}
	
	public void setId(String s){
		id = s;
	}
	
	public Object getOwner(){
		return owner;
	}

	public PinInstance toPinInstance(){
		PinInstance dp;
		// The owner must be a HierPin, which holds for pin-built instances but not for
		// fromBlockage, whose owner is an Obstacle.
		dp = ((HierPin) owner).getPin();
		return dp;
	}
	
	public HierPin toDevicePathPort(){
		HierPin dpp;
		dpp = (HierPin) owner;
		return dpp;
	}
	
	public static Topstacle fromDevicePathPort(DevicePath dPath, PinInstance dPort){
		HierPin dpp;
		dpp = new HierPin(dPath, dPort);
		return fromDevicePathPort(dpp);
	}
	
	public static Topstacle fromDevicePathPort(HierPin dpp){
		DeviceTemplate substrateTemplate = dpp.getPath().pathToSubstrate().getDeviceTemplate();
		APoint2D p = dpp.getSubstrateLoc();
			
		Net n = NetMap.getNetAt(dpp.getDbObject().getNet(), dpp.getPath(), substrateTemplate);
		
		Topstacle topstacle = new Topstacle(p, dpp, n);
		topstacle.setId(dpp.getPath().toString() + '/' + dpp.getDbObject().getName());
		return topstacle;
	}

	public static Topstacle fromDevicePathPort(HierPin dpp, Layer l){
		DeviceTemplate substrateTemplate;
		
		// Falls back to the path's own template when the path has no substrate path.
		substrateTemplate = dpp.getPath().pathToSubstrate() != null ? dpp.getPath().pathToSubstrate().getDeviceTemplate() : dpp.getPath().getDeviceTemplate();
		APoint2D p = dpp.getSubstrateLoc();
			
		Net n = NetMap.getNetAt(dpp.getDbObject().getNet(), dpp.getPath(), substrateTemplate);
		
		Topstacle topstacle = new Topstacle(p, dpp, n);
		topstacle.setId(dpp.getPath().toString() + '/' + dpp.getDbObject().getName());
		return topstacle;
	}
	
	public static Topstacle fromDevicePathPort(HierPin dpp, Layer l, HierPin via){
		DeviceTemplate substrateTemplate = dpp.getPath().pathToSubstrate().getDeviceTemplate();
		// The location comes from the via, while the owner, net and id still come from dpp.
		APoint2D p = via.getSubstrateLoc();
			
		Net n = NetMap.getNetAt(dpp.getDbObject().getNet(), dpp.getPath(), substrateTemplate);
		
		Topstacle topstacle = new Topstacle(p, dpp, n);
		topstacle.setId(dpp.getPath().toString() + '/' + dpp.getDbObject().getName());
		return topstacle;
	}

	public static Topstacle fromBlockage(Obstacle o, DevicePath devicePathOfGeom, AGeom geom, Layer l) {
		AffineTransform t = devicePathOfGeom.getTransform();
		AGeom g;
		APoint2D p;

		// The centre of the untransformed bounds is mapped with the same transform as the shape,
		// so point and shape share one frame.
		p = geom.getBounds().center();
		p = p.transform(t);
		
		g = geom.transform(t);

		Net n = devicePathOfGeom.getDeviceTemplate().getNetUnused();
		Topstacle topstacle = new Topstacle(p, o, n);
		topstacle.setId("Obstacle");
		topstacle.setShape(g);
		return topstacle;
	}
	
	@Override
	public int compareTo(Topstacle other) {
		long compare;
		// For example, (5,3) against (5,7) gives an x difference of 0, so y decides: -4 yields -1,
		// and clamping keeps the long difference out of the int result.
		compare = getPoint().getX() - other.getPoint().getX();
		if (compare == 0){
			compare = getPoint().getY() - other.getPoint().getY();
		}
		if (compare > 0)
			return +1;
		if (compare < 0)
			return -1;
		return 0;
	}

	public ARect getBounds() {
		return shape.getBounds();
	}

	public void addChannel(SingleLayerRouter.Channel c) {
		cList.add(c);
	}
	
	public ArrayList<SingleLayerRouter.Channel> getChannelList(){
		return cList;
	}
}

package com.velvevik.orbit.automation;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DevicePathPortPair;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.SingleLayerRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Optional;

/**
 * Class with Bump Pad and Ball Pad creating tools
 **/
public class FanOutFactory {
	protected ArrayList<DevicePathPortPair> mCandidates = new ArrayList<DevicePathPortPair>();

	protected PadTemplate mPadTemplate;

	protected Layer mObstacleLayer = null;
	protected Layer mRouteLayer = null;
	protected AGeom mGeom;
	protected ACircle mCircle;

	protected DevicePath mParent = null;
	protected long mMinDist = 0;
	protected long mMaxDist = 0;
	protected long mClr = 0;
	protected boolean mOrthoOnly = false;
	protected Db mDb;
	protected ArrayList<Layer> mAvoidLayerList;
	protected Binner<AGeom> mBinner = new Binner<AGeom>();
	protected ArrayList<AGeom> mObstacles = new ArrayList<AGeom>();

	protected HashMap<AGeom, Net> mGeomToNet = new HashMap<AGeom, Net>();
	protected ArrayList<APath> mPaths = new ArrayList<APath>();

	/**
	 * Constructor 
	 **/
	public FanOutFactory(){
	}

	/**
	 * get list of candidates 
	 **/
	public void loadCandidates(ArrayList<DevicePathPortPair> candidates){
		mCandidates = candidates;
	}

	/**
	 * set the parent device path 
	 **/
	public void setParent(DevicePath parent){
		mParent = parent;
		mDb = parent.getLast().getDb();
	}

	/**
	 *  set the route layer 
	 **/
	public void setRouteLayer(Layer l){
		mRouteLayer = l;
	}

	/**
	 *  set maximum search radii 
	 **/
	public void setMaxSearchRad(long d){
		mMaxDist = d;
	}

	/**
	 * set minimum distance from port 
	 **/
	public void setMinDist(long d){
		mMinDist = d;
	}

	/**
	 * only search in orthogonal directions (90 degree increments)
	 **/
	public void setOrthoOnly(boolean oo){
		mOrthoOnly = oo;
	}

	/**
	 * set clearance 
	 **/
	public void setClr(long clr){
		mClr = clr;
	}

	/**
	 * Set Avoid layer
	 */
	public void setAvoidList(ArrayList<Layer> avoidLayerList) {
		mAvoidLayerList = avoidLayerList;
	}

	/**
	 * Set the pad template of the created vias
	 */
	public void setPadTemplate(PadTemplate pt) {
		mPadTemplate = pt; 
	}

	/**
	 *  internal function to create a binner 
	 **/
	protected void createBinner(){
		// Only the first layer shape of the pad template is used. Its layer becomes the obstacle
		// layer for createBinner and for the vias placed in go(), and its geometry must be an
		// ACircle or the cast throws. With no layer shapes, mCircle stays null.
		for (LayerShape layerShape : mPadTemplate.getLayerShapes()){
			mObstacleLayer = layerShape.getLayer();
			mGeom = layerShape.getGeom();
			mCircle = (ACircle) mGeom;
			break;
		}

		// The binner world must be set before any insert; it is the parent bounding box, the same
		// box that canIPlaceHere uses as its boundary.
		mBinner.setWorld(mParent.getBB());

		//add the obstacles on this layer to the binner
		for (DevicePath dp: mParent.getDescendants()){ 
			Device d = dp.getLast();
			for (PinInstance dport : d.getPins()){

				HierPin dpp = new HierPin(dp, dport);
				addThisPortToObstacles(dpp, mObstacleLayer);
			}
		}

		// Each avoid layer adds the shapes on that layer of every pin under a device path of the
		// layer's substrate.
		if( null != mAvoidLayerList ) {
			for( Layer avoidLayer : mAvoidLayerList ) {
				Substrate s = avoidLayer.getSubstrate();
				DevicePath p = s.getADevicePathUsing();
				for (DevicePath dp: p.getDescendants()){ 
					Device d = dp.getLast();
					for (PinInstance dport : d.getPins()){
						HierPin dpp = new HierPin(dp, dport);
						addThisPortToObstacles(dpp, avoidLayer);
					}
				}
			}
		}
	}

	/**
	 * internal function to add a geometry coincident with a device port 
	 * to the binner
	 **/
	public void addThisPortToObstacles(HierPin dpp, Layer avoid){
		AGeom s = dpp.getPin().getWorldShapeOnLayer(dpp.getPath(), avoid);
		// Pins with no shape on the layer add nothing.
		if (s != null){
			mObstacles.add(s);
			mGeomToNet.put(s, dpp.getNet());
			mBinner.insert(s, s.getBounds());
		}
	}

	/**
	 * add path between ball and via
	 **/
	public void addPathBetweenBallAndVia(HierPin ball, HierPin via){
		APoint2D pBall = ball.getWorldLoc();
		APoint2D pVia = via.getWorldLoc();
		APath p = new APath();
		p.addPoint(pBall);
		p.addPoint(pVia);
		mPaths.add(p);
	}

	/**
	 * go
	 * @param viaBaseString
	 */
	public void go(String viaBaseString){
		createBinner();
		int total = 0;
		int success = 0;

		for (DevicePathPortPair dpp : mCandidates){
			PinInstance secondaryPort = null; // may be null . just for routing tendency
			PinInstance primaryPort = dpp.getDPPA().getPin(); // A will be a ball. B, it connects to will be the signal

			if (dpp.getDPPB() != null){
				secondaryPort = dpp.getDPPB().getPin();
			}

			Net net = primaryPort.getNet();

			// total counts every candidate tried, while success counts placed vias and also
			// numbers their names. The names are consecutive among successes only, for example
			// viaToBall1, viaToBall2.
			total++;
			// The fraction runs from 0 to 1; for example, the 3rd of 12 candidates reports 0.25.
			SingleLayerRouter.updateProgress(false, (double)(total)/mCandidates.size(), "");
			// if we create the new from an existing one, then we will assign it to the 
			// same Group
			Personality p = primaryPort.getPersonality();

			APoint2D fromPortWorldLoc = primaryPort.getWorldLoc(mParent);

			APoint2D gravity = null;
			// The secondary pin only biases the search order; without it, candidates are biased
			// around the centre of the parent bounding box.
			if (secondaryPort != null){
				DevicePath gravitydp = secondaryPort.getDevice().getADevicePath();
				gravity = secondaryPort.getWorldLoc(gravitydp); 
			}

			APoint2D offset = findValidLocation(net, fromPortWorldLoc, mMinDist, mMaxDist, gravity);

			if (offset != null){
				success++;
				String name = viaBaseString + success;
				PinTemplate dtp = PinTemplate.create(primaryPort.getNet(), name);
				dtp.setPadTemplate(mPadTemplate);
				PinInstance newDP = PinInstance.create(mDb, name, mParent.getLast(), dtp);

				// The offset found around the world location is added to the pin's local location
				// to give the via's local location.
				APoint2D fromPortLocalLoc = new APoint2D(primaryPort.getLoc());
				APoint2D toPortLocalLoc = new APoint2D(fromPortLocalLoc.add(offset));
				dtp.setLoc(toPortLocalLoc);
				// add a record 
				if((offset.getX() !=0) || (offset.getY() !=0)){
					APath path = new APath(mCircle.getR() * 2, new APoint2D[]{fromPortLocalLoc, toPortLocalLoc});
					com.velvevik.acl.db.std.Wire w = Wire.create( 
							primaryPort.getNet(), 
							mRouteLayer, 
							path);

					w.setPinA(com.velvevik.acl.db.std.StoredPath.get(dtp.getDeviceTemplate()), dtp);
					w.setPinB(com.velvevik.acl.db.std.StoredPath.get(primaryPort.getPinTemplate().getDeviceTemplate()), primaryPort.getPinTemplate());

				}

				HierPin ballDpp = new HierPin(mParent, primaryPort);
				HierPin viaDpp = new HierPin(mParent, newDP);
				addPathBetweenBallAndVia(ballDpp, viaDpp);

				// add the new via to the obstacle binner
				addThisPortToObstacles(viaDpp, mObstacleLayer);

				// The via joins the ball's personality when the ball has one.
				if (p != null){
					newDP.assignToPersonality(p);
				}

			} 
		}
		SingleLayerRouter.updateProgress(true, 100.0d, success+" of "+total+" vias created");
	}

	/**
	 * Internal function to see if I can place a circle at current location 
	 **/
	protected boolean canIPlaceHere(Net net, APoint2D start, ACircle c){
		ARect bb = mParent.getBB();
		APoint2D pt = c.getC();
		// check the world bounds. Must all be positive
		if (pt.getX()- bb.left()<mClr+c.getR()){
			return false;
		}
		if (bb.right() - pt.getX()<mClr+c.getR()){
			return false;
		}
		if (pt.getY()- bb.bottom()<mClr+c.getR()){
			return false;
		}
		if (bb.top() - pt.getY()<mClr+c.getR()){
			return false;
		}

		// ask for candidates who might possibly intersect with my possible placement

		for (AGeom candidate :  mBinner.intersects(c.getBounds())){ 
			// possible that the returned rect does not intersect
			// so go ahead and check
			if(!net.isUnused()){
				if (mGeomToNet.get(candidate).getName().equals(net.getName())){
					continue;
				}
			}
			// in this case to see if I am good I have to have a spacing of clr 
			// from any port belonging to another net  or Pin 
			// (doesn't matter if part of another route)
			ALine l;
			Long d;

			// circle-to-circle
			if (candidate instanceof ACircle){
				ACircle otherC = (ACircle) candidate;
				// get the line from my center to its center 
				l = new ALine(c.getC(), otherC.getC());
				// Edge-to-edge gap is the centre distance minus both radii. For example, centres
				// 200 apart with radii 50 and 60 leave a gap of 90, which fails a clearance of
				// 100.
				d = l.getLength();
				// if the circles overlap the distance must be < 0
				// here we factor in the effect of the radii
				d -= c.getR();
				d -= otherC.getR();
				if (d<mClr){
					return false;
				}
			} else if (candidate instanceof ARect){
				ARect otherR = (ARect) candidate;
				// take the line from circle center to rect center, then subtract
				// the radius and the smaller half side of the rect

				l = new ALine(c.getC(), otherR.center());
				d = l.getLength();
				d -= c.getR();
				// The rectangle is treated as a circle whose radius is half its shorter side. For
				// example, a 100 x 40 rectangle subtracts 20.
				d -= Math.min(otherR.width()/2, otherR.height()/2);
				if (d<mClr){
					return false;
				}

			}else if(candidate instanceof APolygon) {
				APolygon otherP = (APolygon)candidate;
				// Only the via radius is subtracted, because minSpan already measures to the
				// polygon itself. When no span is returned, the location is rejected.
				l = AGeomUtil.minSpan(c.getC(), otherP);
				if (l!=null) {
					d = l.getLength();
					d-=c.getR();
					if(d<mClr)
						return false;
				}
				else {
					return false;
				}

			} else {
				// Geometry of any other type never blocks a placement; it is only logged in debug
				// mode.
				if( AclInfo.getDebugMode() ) {
					ALog.logDebug(new UnsupportedOperationException(), "Unsupport operation: '%s'", candidate.getName());
				}
			}
		}
		return true;
	}

	/**
	 *  start at current location and 'walk' outwards until success is declared.
	 **/
	protected APoint2D findValidLocation(Net net, APoint2D start, long minDist, long maxDist, APoint2D gravity){
		int alphaSteps = 0;
		// go at 45 deg intervals, or 90 deg intervals when orthogonal only
		if(mOrthoOnly){
			alphaSteps = 4;
		} else {
			alphaSteps = 8;
		}
		int rSteps = 10;
		ArrayList<APoint2D> candidateLoc = new ArrayList<APoint2D>();

		APoint2D center = mParent.getBB().center();
		// Candidates lie on rSteps rings from mMinDist outwards. For example, with min 100 and max
		// 1100, deltaDist is 100 and the rings are at 100, 200 … 1000, so mMaxDist itself is never
		// tried. The first ring gives one point at angle 0 and each later ring gives alphaSteps
		// points, so there are 1 + 9*8 = 73 candidates, or 37 when orthogonal only.
		long dist = mMinDist;
		long deltaDist = (mMaxDist-mMinDist)/(rSteps);

		for (int i = 0; i<rSteps; i++){
			for (int angleStep = 0; angleStep<alphaSteps; angleStep++){
				double alpha = (360.0/(double)alphaSteps)*(double)angleStep;
				// Offsets are truncated to long, so for example cos(90 deg), which is about 6e-17,
				// becomes exactly 0 and orthogonal steps stay on the axes.
				long y = (long) ((double)dist*Math.sin(Math.toRadians(alpha)));
				long x = (long) ((double)dist*Math.cos(Math.toRadians(alpha)));
				APoint2D ds = new APoint2D(x,y);
				APoint2D loc = new APoint2D(start.add(ds));
				candidateLoc.add(loc);

				if (i==0){
					// only one location is taken for the first round
					break;
				}
			}
			// When max and min differ by less than rSteps, deltaDist is 0 and only the single
			// point at mMinDist is tried.
			if (deltaDist==0){
				break;
			}
			dist += deltaDist;
		}
		if (gravity == null){
			Collections.sort(candidateLoc, new AgainstTheGrainSorter(center, start));
		} else {
			// use the gravity point to bias the positions towards it
			Collections.sort(candidateLoc, new AgainstTheGrainSorter(gravity, start));
		}
		for (APoint2D loc : candidateLoc){
			// The copied circle is moved by loc, not to it, so loc becomes the centre only when
			// the pad circle is centred on the origin, as the callers create it.
			ACircle c = mCircle.copy();
			c.moveBy(loc.getX(), loc.getY());
			boolean status = canIPlaceHere(net, start, c);
			if (status){
				// The result is an offset from start, not an absolute location; null means no
				// candidate passed canIPlaceHere.
				return loc.sub(start);
			}
		}
		return null;
	}

	// these functions below are examples of building
	// steady state library functions on top of these
  
	/**
	 * Look up the substrate and personality by name and create bump pads
	 */
	@Deprecated
	public static void doBumpPadsForFC(String substrateName, String personalityName){
		Db db = OrbitIO.getCurDb();
		Substrate s = Substrate.getSubstrate(db, substrateName);
		if( null == s ) return;
		Personality p = Personality.getPersonality(s, Personality.Type.FC, personalityName);
		if( null == p ) return;

		doBumpPadsForFC(s, p);
	}
	
	/**
	 * Create a bump pad on a die ball pad . Search for die to die pairings and then pairs up to do templates for that
	 * @param s
	 * @param p
	 */
	public static void doBumpPadsForFC(Substrate s, Personality p){
		Db db = s.getDb();
		long searchRad = Design.micronToInternal(db, 1000d);
		Constraint<Long> c;
		String viaRouteLayerName = null;
		String bumpLayerName = null;
		String bumpContactLayerName = null;

		/**
		 * First check to see if we can ascertain our viaDiameter
		 * */
		c = Constraint.getConstraint(db, p, Constraint.BUMP_VIA_DIAMETER);
		// Via diameter, minimum distance and clearance are required; without any of them nothing
		// is created.
		if (c == null){
			return;
		}
		Long size = c.getValue();

		c = Constraint.getConstraint(db, p, Constraint.BUMP_VIA_MIN_DISTANCE_FROM_BUMP);
		if (c == null){
			return;
		}
		Long minDist = c.getValue();

		c = Constraint.getConstraint(db, p, Constraint.BUMP_VIA_CLEAR);

		if (c == null){
			return;
		}
		Long clr = c.getValue();

		Constraint<Layer> l = Constraint.getConstraint(db, p, Constraint.BUMP_CONTACT_LAYER);
		if (l != null){
			bumpContactLayerName = l.getValue().getName();
		}

		l = Constraint.getConstraint(db, p, Constraint.ROUTE_LAYER);
		if (l != null){
			viaRouteLayerName = l.getValue().getName();
		}

		Layer viaRouteLayer = s.getLayer(viaRouteLayerName);
		@SuppressWarnings("unused")
		Layer bumpLayer = s.getLayer(bumpLayerName);
		Layer bumpContactLayer = s.getLayer(bumpContactLayerName);

		FanOutFactory fof = new FanOutFactory();
		ArrayList<DevicePathPortPair> dpList = new ArrayList<DevicePathPortPair>();

		DevicePath parentPath = s.getADevicePathUsing();
		for(PinInstance bump : PinInstance.getRoutePins(p)){
			// I only want to deal with Device Dies in this case 
			DevicePath bumpPath = bump.getDevice().getADevicePath();
			Substrate dieSub = bumpPath.getSubstrate();
			@SuppressWarnings("unused")
			Layer dieLayer = dieSub.getBottomLayer();

			PinInstance contact = null;
			if (contact != null){ // only create possible mates if we have a die contact
				dpList.add(new DevicePathPortPair(new HierPin(bumpPath, contact), null));
			}
		 }

		// When the contact layer equals the route layer, this returns before any pad template is
		// created.
		if( bumpContactLayer.equals(viaRouteLayer)) return;

		PadTemplate pt = PadTemplate.create(db, s, "viaToBump");  
		ACircle cPad = new ACircle(0,0, size/2);  
		@SuppressWarnings("unused")
		LayerShape ls = LayerShape.create(db, bumpContactLayer, pt, cPad);
		ls = LayerShape.create(db, viaRouteLayer, pt, cPad);

		// now sort the candidates  
		Collections.sort(dpList, new BallPadSort(parentPath));

		// Wires go on the bump contact layer, and the search radius is fixed at 1000 µm.
		fof.setRouteLayer(bumpContactLayer);
		fof.setMaxSearchRad(searchRad);
		fof.setMinDist(minDist);
		fof.loadCandidates(dpList);
		fof.setPadTemplate(pt);
		fof.setParent(parentPath);
		fof.setClr(clr);
		fof.go("viaToBump");
	}

	/**
	 * Create bump pads for Flip Chip of Device Templates
	 * @param devTempKeyStr
	 * @param personalityName
	 */
	public static void doDevTemplatesBumpPadsForFC(String devTempKeyStr, String personalityName){
		Db db = OrbitIO.getCurDb();
		DeviceTemplate devTemp = db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		if( null == devTemp ) return;
		Optional<Personality> p = Personality.getPersonality(devTemp, Personality.Type.FC, personalityName);

		if( p.isPresent() ) {
			doBumpPadsForFC(devTemp.getSubstrate(), p.get());
		}
	}
	
	/**
	 * Create a via pad next to each substrate ball pad that connects to a route pin of the personality.
	 */
	public static void doBallPadsForFC(Substrate s, Personality p){
		Db db = s.getDb();
		long searchRad = Design.micronToInternal(db, 1000d);
		Constraint<Long> c;
		String viaTopLayerString = null;
		String ballLayerString = null;

		/**
		 * First check to see if we can ascertain our viaDiameter
		 * */
		c = Constraint.getConstraint(db, p, Constraint.VIA_DIAMETER);
		if (c == null){
			return;
		}
		Long size = c.getValue();

		c = Constraint.getConstraint(db, p, Constraint.VIA_MIN_DISTANCE_FROM_BALL);
		if (c == null){
			return;
		}
		Long minDist = c.getValue();

		// The maximum distance is optional and falls back to 1000 µm; the other via constraints
		// are required.
		c = Constraint.getConstraint(db, p, Constraint.VIA_MAX_DISTANCE_FROM_BALL);
		if (c != null){
			searchRad = c.getValue();
		}

		c = Constraint.getConstraint(db, p, Constraint.VIA_CLEAR);
		if (c == null){
			return;
		}
		Long clr = c.getValue();

		Constraint<Layer> l = Constraint.getConstraint(db, p, Constraint.ROUTE_LAYER);
		if (l != null){
			viaTopLayerString = l.getValue().getName();
		}

		l = Constraint.getConstraint(db, p, Constraint.BALL_LAYER);
		if (l != null){
			ballLayerString = l.getValue().getName();
		}

		Layer viaTopLayer = s.getLayer(viaTopLayerString);
		Layer ballLayer = s.getLayer(ballLayerString);

		FanOutFactory fof = new FanOutFactory();
		ArrayList<DevicePathPortPair> dpList = new ArrayList<DevicePathPortPair>();
		DevicePath parentPath = s.getADevicePathUsing();

		for(PinInstance bump : PinInstance.getRoutePins(p)){

			DevicePath bumpPath = bump.getDevice().getADevicePath();
			// Candidates are ball pads of the parent package template on the net of each route
			// pin. The route pin is paired as the gravity point.
			for (PinInstance candidate : NetMap.getConnectedPorts(bump.getNet(), bumpPath)){
				PinTemplate dtp = candidate.getPinTemplate();
				if (dtp.getDeviceTemplate() == parentPath.getDeviceTemplate()){
					if (dtp.getType() == PinTemplate.Type.BALLPAD){
						dpList.add(new DevicePathPortPair(new HierPin(bumpPath, candidate), new HierPin(bumpPath, bump)));
					}
				}
			}
		}

		PadTemplate pt = PadTemplate.create(db, s, "via");  

		ACircle cPad = new ACircle(0,0, size/2);  

		@SuppressWarnings("unused")
		LayerShape ls = LayerShape.create(db, ballLayer, pt, cPad);
		// The same circle is placed on the ball layer and the route layer; wires are drawn on the
		// ball layer.
		ls = LayerShape.create(db, viaTopLayer, pt, cPad);

		// now sort the candidates  
		Collections.sort(dpList, new BallPadSort(parentPath));

		fof.setRouteLayer(ballLayer);
		fof.setMaxSearchRad(searchRad);
		fof.setMinDist(minDist);
		fof.loadCandidates(dpList);
		fof.setPadTemplate(pt);
		fof.setParent(parentPath);
		fof.setClr(clr);
		fof.go("viaToBall");
	}

	/**
	 * Look up the substrate and personality by name and create ball pad vias
	 */
	@Deprecated
	public static void doBallPadsForFC(String substrateName, String personalityName){
		Db db = OrbitIO.getCurDb();
		Substrate s = Substrate.getSubstrate(db, substrateName);
		if( null == s ) return;
		Personality p = Personality.getPersonality(s, Personality.Type.FC, personalityName);
		if( null == p ) return;

		doBallPadsForFC(s, p);
	}
	
	/**
	* Create a ball pad for Flip Chip of Device Templates
	*/
	public static void doDevTemplatesBallPadsForFC(String devTempKeyStr, String personalityName){
		Db db = OrbitIO.getCurDb();
		DeviceTemplate devTemp = db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		if( null == devTemp ) return;
		Optional<Personality> p = Personality.getPersonality(devTemp, Personality.Type.FC, personalityName);
		if( p.isPresent() ) {
			doBallPadsForFC(devTemp.getSubstrate(), p.get());
		}
	}

	/**
	 * Create vias for all ball pads of a single net
	 * @param substrateName the substrate being affected
	 * @param personalityName the personality of this
	 * @param netName the net of interest
	 */
	public static void doBallPadsForFCOfNet(String substrateName, String personalityName, String netName){
		Db db = OrbitIO.getCurDb();
		Substrate s = Substrate.getSubstrate(db, substrateName);
		long searchRad = Design.micronToInternal(db, 1000d);
		Constraint<Long> c;
		String viaTopLayerString = null;
		String ballLayerString = null;

		if( null == s ) return;
		// Every device template with a matching FC personality gets its own pad template and its
		// own fan-out run.
		for( DeviceTemplate devTemp : s.getDeviceTemplates() ) {
			Optional<Personality> p = Personality.getPersonality(devTemp, Personality.Type.FC, personalityName);
			if( !p.isPresent() ) continue;
			/**
			 * First check to see if we can ascertain our viaDiameter
			 * */
			c = Constraint.getConstraint(db, p.get(), Constraint.VIA_DIAMETER);
			if (c == null){
				continue;
			}
			Long size = c.getValue();

			c = Constraint.getConstraint(db, p.get(), Constraint.VIA_MIN_DISTANCE_FROM_BALL);
			if (c == null){
				continue;
			}
			Long minDist = c.getValue();

			c = Constraint.getConstraint(db, p.get(), Constraint.VIA_MAX_DISTANCE_FROM_BALL);
			if (c != null){
				searchRad = c.getValue();
			}

			c = Constraint.getConstraint(db, p.get(), Constraint.VIA_CLEAR);
			if (c == null){
				continue;
			}
			Long clr = c.getValue();

			Constraint<Layer> l = Constraint.getConstraint(db, p.get(), Constraint.ROUTE_LAYER);
			if (l != null){
				viaTopLayerString = l.getValue().getName();
			}

			l = Constraint.getConstraint(db, p.get(), Constraint.BALL_LAYER);
			if (l != null){
				ballLayerString = l.getValue().getName();
			}

			Layer viaTopLayer = s.getLayer(viaTopLayerString);
			Layer ballLayer = s.getLayer(ballLayerString);

			FanOutFactory fof = new FanOutFactory();
			ArrayList<DevicePathPortPair> dpList = new ArrayList<DevicePathPortPair>();

			boolean determinedParent = false;
			DevicePath parentPath = s.getADevicePathUsing();
			Net n = null;

			DeviceTemplate dt = parentPath.getDeviceTemplate();
			// The name "NetUnused" selects the template's unused net instead of a net looked up by
			// name.
			if(netName.equals("NetUnused")){
				n = dt.getNetUnused();
			}else{
				n = dt.getNet(netName);
			}
			if( null == n ) continue;

			for ( PinInstance dp : parentPath.getLast().getPinsForNet(n)){
				PinTemplate dtp = dp.getPinTemplate();
				if (dtp.getType() == PinTemplate.Type.BALLPAD){
					dpList.add(new DevicePathPortPair(new HierPin(parentPath, dp), null));
				}
			}

			PadTemplate pt = PadTemplate.create(db, s, "via");  

			ACircle cPad = new ACircle(0,0, size/2);  

			@SuppressWarnings("unused")
			LayerShape ls = LayerShape.create(db, ballLayer, pt, cPad);
			ls = LayerShape.create(db, viaTopLayer, pt, cPad);

			// now sort the candidates  
			Collections.sort(dpList, new BallPadSort(parentPath));

			fof.setRouteLayer(ballLayer);
			fof.setMaxSearchRad(searchRad);
			fof.setMinDist(minDist);
			fof.loadCandidates(dpList);
			fof.setPadTemplate(pt);
			fof.setParent(parentPath);
			fof.setClr(clr);
			fof.go("viaToBall");
		}
	}

	/**
	 * Create ball pads on a substrate (as used always for wire bond) based upon net-->port mapping.
	 */
	public static void doDevTemplatesBallPadsForWB(String devTempKeyStr, String personalityName){
		Db db = OrbitIO.getCurDb();
		DeviceTemplate devTemp = db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		Constraint<Long> c;
		String viaTopLayer = null;
		String ballLayer = null;

		// The defaults apply when a constraint is absent; the first personality with the name is
		// used, whatever its type.
		long size = Design.micronToInternal(db, 100d); // a typical default
		long searchRad = Design.micronToInternal(db, 1000d);
		long minDist = 0; // a typical default
		long clr = Design.micronToInternal(db, 50d); // a typical default

		if( null != devTemp ) {
			Optional<Personality> p = Personality.getPersonalities(devTemp, personalityName).findFirst();
			if( p.isPresent() ) {
				c = Constraint.getConstraint(db, p.get(), Constraint.VIA_DIAMETER);
				if (c != null){
					size = c.getValue();
				}

				c = Constraint.getConstraint(db, p.get(), Constraint.VIA_MIN_DISTANCE_FROM_BALL);
				if (c != null){
					minDist = c.getValue();
				}

				c = Constraint.getConstraint(db, p.get(), Constraint.VIA_CLEAR);
				if (c != null){
					clr = c.getValue();
				}

				// The bond finger layer is preferred as the via top layer; the route layer is used
				// only when it is absent.
				Constraint<Layer> l = Constraint.getConstraint(db, p.get(), Constraint.BONDFINGER_LAYER);
				if (l != null){
					viaTopLayer = l.getValue().getName();
				}
				else{
					l = Constraint.getConstraint(db, p.get(), Constraint.ROUTE_LAYER);
					if (l != null){
						viaTopLayer = l.getValue().getName();
					}
				}

				l = Constraint.getConstraint(db, p.get(), Constraint.BALL_LAYER);
				if (l != null){
					ballLayer = l.getValue().getName();
				}
			}
		}
		if( null == devTemp ) return;
		// viaTopLayer is passed as the via top layer and ballLayer as the route layer.
		doBallPads(devTemp.getSubstrate(), viaTopLayer, ballLayer, size, minDist, searchRad, clr, false);		
	}

	/**
	 * route the ball pads
	 * @param s
	 * @param viaTopLayer
	 * @param routeLayer
	 * @param size
	 * @param minDist
	 * @param searchRad
	 * @param clr
	 * @param orthoOnly
	 */
	public static void doBallPads(Substrate s, String viaTopLayer, String routeLayer, long size, long minDist, long searchRad, long clr, boolean orthoOnly){
		// The via top layer is both the only avoid layer and the layer that carries the pad shape;
		// routeLayer is where the wires are drawn.
		Layer l = s.getLayer(viaTopLayer);
		ArrayList<Layer> singleAvoidLayer = new ArrayList<Layer>();
		singleAvoidLayer.add(l);
		doBallPads(singleAvoidLayer,
				s.getLayer(routeLayer),
				l,
				size,
				minDist,
				searchRad,
				clr,
				orthoOnly);
		
	}

	/**
	 * route the ball pads
	 * @param avoidLayerList
	 * @param fromLayer
	 * @param toLayer
	 * @param size
	 * @param minDist
	 * @param searchRad
	 * @param clr
	 * @param orthoOnly
	 */
	public static void doBallPads(ArrayList<Layer> avoidLayerList, Layer fromLayer, Layer toLayer, long size, long minDist, long searchRad, long clr, boolean orthoOnly){
		FanOutFactory fof = new FanOutFactory();
		Db db = OrbitIO.getCurDb();
		ArrayList<DevicePathPortPair> dpList = new ArrayList<DevicePathPortPair>();

		boolean determinedParent = false;
		Substrate s = fromLayer.getSubstrate();
		DevicePath parentPath = s.getADevicePathUsing();

		// Every ball pad of the parent instance is a candidate, and none has a gravity pin.
		for ( PinInstance dp : parentPath.getLast().getPins()){
			PinTemplate dtp = dp.getPinTemplate();
			if (dtp.getType() == PinTemplate.Type.BALLPAD){
				dpList.add(new DevicePathPortPair(new HierPin(parentPath, dp), null));
			}
		}

		PadTemplate pt = PadTemplate.create(db, s, "via");  

		ACircle cPad = new ACircle(0, 0, size / 2);  
		// The pad has a single shape, on toLayer, so createBinner uses toLayer as the obstacle
		// layer.
		@SuppressWarnings("unused")
		LayerShape ls = LayerShape.create(db, toLayer, pt, cPad);

		// now sort the candidates  
		Collections.sort(dpList, new BallPadSort(parentPath));

		fof.setRouteLayer(fromLayer);
		fof.setMaxSearchRad(searchRad);
		fof.setMinDist(minDist);
		fof.loadCandidates(dpList);
		fof.setPadTemplate(pt);
		fof.setParent(parentPath);
		fof.setClr(clr);
		fof.setAvoidList(avoidLayerList);
		fof.setOrthoOnly(orthoOnly);
		fof.go("viaToBall");
	}

	/**
	 * For each point sort first by distance from the object. Then from a gravity point (think handle to bump pads)
	 * @param center
	 * @param start
	 */
	public static class AgainstTheGrainSorter implements Comparator<APoint2D>{
		APoint2D center;
		APoint2D start;

		public AgainstTheGrainSorter(APoint2D center, APoint2D start){
			this.center = center;
			this.start = start;
		}

		/**
		 * sort based on distance from start plus half the distance from center,
		 * then by the against-the-grain cost
		 **/
		public int compare(APoint2D o1, APoint2D o2) {

			// Sort key: distance from start plus half the distance from center, using integer
			// division. For example, a point 100 from start and 400 from center scores 300, and a
			// point 200 from start and 100 from center scores 250, so the second one sorts first.
			long v1 = start.distance(o1);
			long v2 = start.distance(o2);

			long p = 2;

			long l1 = v1 + center.distance(o1)/p;
			long l2 = v2 + center.distance(o2)/p;

			if (l1<l2){
				return -1;
			}	else if (l2<l1){
				return 1;
			}

			// On equal keys, the lower against-the-grain cost comes first.
			double c1 = AGeomUtil.againstTheGrainCost(center, start, o1);
			double c2 = AGeomUtil.againstTheGrainCost(center, start, o2);
			if (c1 < c2){
				return -1;
			} else if (c2 < c1){
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Sorts points by their axis distances from the gravity point, primary axis first
	 * @param gravity
	 * @param start
	 */
	public static class ShadowSorter implements Comparator<APoint2D>{
		APoint2D start;
		APoint2D gravity;
		boolean useX = false;

		public ShadowSorter(APoint2D gravity, APoint2D start){
			this.gravity = gravity;
			this.start = start;
			// from here we can ascertain the direction of the shadow.
			// elongate from gravity --> start to any relevant points test against.
			// whichever axis has the shortest combined distance to test points is 
			// who I want to test against
			if (Math.abs(start.xDistance(gravity)) < Math.abs(start.yDistance(gravity))){
				useX = true;
			}  else {
				useX = false;
			}
		}
		public int compare(APoint2D o1, APoint2D o2) {
			long dx1 = Math.abs(gravity.xDistance(o1));	
			long dx2 = Math.abs(gravity.xDistance(o2));	

			long dy1 = Math.abs(gravity.yDistance(o1));	
			long dy2 = Math.abs(gravity.yDistance(o2));	

			if (useX){
				if (dx1<dx2){
					return -1;
				} else if (dx2<dx1){
					return 1;
				} else {
					if (dy1<dy2){
						return -1;
					} else if (dy2<dy1){
						return 1;
					} else {
						return 0;
					}
				}
			}	else {

				if (dy1<dy2){
					return -1;
				} else if (dy2<dy1){
					return 1;
				} else {
					if (dx1<dx2){
						return -1;
					} else if (dx2<dx1){
						return 1;
					} else {
						return 0;
					}
				}
			}
		}
	}

	/**
	 * Orders candidates by the distance of their A pin from the centre of the package bounding
	 * box, so inner ball pads claim space before outer ones.
	 */
	public static class BallPadSort implements Comparator<DevicePathPortPair> {
		final DevicePath mPackagePath;
		final APoint2D mCenter;

		public BallPadSort(DevicePath path){
			mPackagePath = path;
			mCenter = mPackagePath.getBB().center();
		}
		@Override
		public int compare(DevicePathPortPair o1, DevicePathPortPair o2) {
			APoint2D p1 = o1.getDPPA().getPin().getWorldLoc(mPackagePath);
			APoint2D p2 = o2.getDPPA().getPin().getWorldLoc(mPackagePath);
			long d1 = p1.distance(mCenter);
			long d2 = p2.distance(mCenter);

			return Long.compare(d1, d2);
		}

	}
}

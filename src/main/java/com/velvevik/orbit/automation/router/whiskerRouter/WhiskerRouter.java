/*
 * Tidies a PrettyRouter result by pushing wire paths clear of pins with whiskers. apply registers
 * each cleaned wire path with the wire as its owner. It collects both end pins of every channel
 * node and sets each pin's whisker length to the longest length among its floodable nodes. It then
 * adds 16 whiskers around each pin that is not a via and runs WhiskerMgmt with a rule-based
 * clearance, writing the moved paths back to the wires. The previous debug overlay, if any, is
 * then replaced by one for the new whiskers.
 */
package com.velvevik.orbit.automation.router.whiskerRouter;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.automation.router.FloodableNode;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.router.Topstacle;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;

public class WhiskerRouter {

	static WhiskerOverlay theWhiskerOverlay = null;

	static HashSet<String> debugPins = new HashSet<String>();

	public WhiskerRouter() {

		addDebugPins();

	}

	protected void addDebugPins() {
		debugPins.add("bi_pad_top");
		debugPins.add("ACFLAG");
	}

	protected static boolean isChannel(FloodableNode fn) {

		return fn.getIsChannel();

	}

	protected static void addPins(FloodableNode fn, HashSet<Topstacle> set) {

		set.add((Topstacle) fn.getChannel().getP1());
		set.add((Topstacle) fn.getChannel().getP2());

		return;
	}



	protected Topstacle insertWhiskers(WhiskerMgmt wv, Topstacle t) {

		// 360 / 22.5 gives 16 whiskers, at 0, 22.5, ... 337.5.
		double incAngle = 22.5;
		HierPin hp = (HierPin) t.getOwner();

		if (hp == null) {
			return t;
		}

		if ( hp.second == null ) {
			return t;
		}

		/* Vias get no whiskers. */
		if ( t.toPinInstance().getPinTemplate().getType().equals(PinTemplate.Type.VIA)) {
			return t;
		}

		AGeom shape1 = t.getShape();
		ACircle p = new ACircle(new APoint2D(0L, 0L), 0L);

		for (double angle = 0 ;
				angle < 360;
				angle = angle + incAngle ) {

			ALine whisker = t.getPoint().makeVector(t.getMaxWhisker(), angle);

			// The whisker starts at P0 of the span that AGeomUtil.minSpan returns for the whisker
			// and the pin shape.
			ALine span = AGeomUtil.minSpan(whisker.getP0(), whisker.getP1(), shape1, p);

			wv.addWhisker(whisker, span.getP0(), t);


		}

		return t;
	}


	private static long maxWhiskerLength(long a, long b ) {
		return Math.max(a, b);
	}

	protected Topstacle injectMaxLength(PrettyRouter pr, Topstacle t) {

		ArrayList<FloodableNode> fns = pr.topstacleToFloodableNodes(t);

		// With no floodable nodes the Optional is empty, and get throws NoSuchElementException.
		Optional<Long> maxLength = fns.stream().map( FloodableNode::getLength ).reduce(WhiskerRouter::maxWhiskerLength);

		t.setMaxWhisker(maxLength.get());

		return t;
	}

	/**
	 * The argument must be a Wire. The clearance comes from the trace-to-bump constraint on the
	 * wire's layer, and falls back to 50000 when there is no rule set or no value.
	 */
	public Long getClearance(Object w) {

		Wire wire = (Wire) w;

		RuleSet ruleSet = RuleSetMgr.getMyRuleSet(wire);
		if (ruleSet != null) {
			Long traceToPad = (Long) RuleSetMgr.getConstraintValue(ruleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR,
					wire.getLayer());
			if (traceToPad != null) {
				return traceToPad;
			}
		}

		return 50000l;
	}

	public void apply(PrettyRouter pr) {
		WhiskerMgmt wm = new WhiskerMgmt((DesignView2D) OrbitIO.getCurView());

		HashSet<Topstacle> topstacles = new HashSet<Topstacle>() ;

		pr.getmWiretoLastFn().keySet().stream()
			.map( w -> w.clean())
			.forEach( w -> wm.addPath( w.getPath(), w ) );

		pr.getmFloodableNodes().stream()
			.filter( fn -> isChannel(fn) )
			.forEach( fn -> addPins(fn, topstacles) );

		topstacles.stream()
			.map( t -> injectMaxLength(pr, t) )
			.forEach( t -> insertWhiskers(wm, t) );

		wm.apply(p -> getClearance(p), q -> replacePath(q) );

		DesignView2D view = (DesignView2D) OrbitIO.getCurView();

		// The old overlay is removed so that only one stays on the view.
		if (theWhiskerOverlay != null) {
			((DesignView2D) view).remove(theWhiskerOverlay.mOverlay);
		}

		theWhiskerOverlay = new WhiskerOverlay(view, wm);

	}


	/**
	 * Always reports success.
	 */
	protected Boolean replacePath(APair<Object, APath> data) {
		Wire w = (Wire) data.first;
		w.setPath((APath) data.second);

		return true;
	}












}

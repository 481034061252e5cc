/*
 * Scores a connection chromosome by how close free pins lie to differential-pair wires. An entry
 * with only its second end set counts as a free ground point. A fully connected entry whose
 * topmost net carries a true NET_MATCHLENGTH constraint counts as a diff-pair point. fitness adds,
 * for each diff-pair point, the weighted vertical distance to the nearest ground point, and
 * doubles that ground point's cost each time it is used. init only logs counts, and finish moves
 * every free pin onto a shared ground net.
 */
package com.velvevik.orbit.public_source.examples;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.automation.WeightedGoalFunction;
import com.velvevik.orbit.automation.WeightedGoalRegistry;
import com.velvevik.orbit.automation.connOpt.AGeneticConnectionOptimizer;

import java.awt.Color;
import java.util.HashSet;

/**
 * Designed to give one ground net that will allocate the next shortest wire
 * when encountering a wire that is part of ana differential pair
 * 
 */
public class GroundNearDiffPairGoal extends WeightedGoalFunction {

	/**
	 * Name of the net that finish looks up on each free pin's device template, creating it there
	 * on first need.
	 */
	private static final String groundNetName = "DiffPairGround";
	
	/**
	 * A candidate ground location whose multiplicative cost grows each time a diff-pair point
	 * claims it.
	 */
	static class CostedPoint {
		protected double cost;
		protected APoint2D p;
		public CostedPoint(double cost, APoint2D p) {
			this.cost = cost;
			this.p = p;
		}
		public double getCost() {
			return cost;
		}
		public void setCost(double cost) {
			this.cost = cost;
		}
		public APoint2D getP() {
			return p;
		}
		public void setP(APoint2D p) {
			this.p = p;
		}
		public void incrCost( double incr ) {
			// The cost is multiplied, not added, so with incr 2 it goes 1, 2, 4.
			this.cost = cost*incr;
		}
		/**
		 * With cost 1, a vertical gap of 3 scores 3*8=24; after one doubling the same gap scores
		 * 3*16=48. The horizontal offset plays no part.
		 */
		public double distance( APoint2D other ) {
			// vertical distance, weighted by 2^(cost+2)
			return Math.abs(other.yDistance(p)) * Math.pow(2,cost+2);
		}
	}

	public GroundNearDiffPairGoal() {
	}

	public void init(AGeneticConnectionOptimizer.ConnectedChromosome c) {
		HashSet<Personality> personalitySet = new HashSet<Personality>();
		HashSet<APoint2D> groundPoints = new HashSet<APoint2D>();
		HashSet<APoint2D> diffPairPoints = new HashSet<APoint2D>();
		for (int i = 0; i < c.size(); i++) {
			AGeneticConnectionOptimizer.Connected cI = c.get(i);
			// An entry with both ends null is skipped entirely.
			if (cI.first == null || cI.second == null) {
				if (cI.first == null && cI.second != null) {
					groundPoints.add(((AGeneticConnectionOptimizer.DPPL)cI.second).getP());
				}
			} else {
				// The net is lifted to its topmost form relative to the path to the substrate, so
				// membership is judged on the top-level net and its personality.
				DevicePath stopPathA = cI.getFrom().getDpp().getPath().pathToSubstrate();
				Net netA = NetMap.getTopmostNet(cI.getFrom().getDpp().getNet(), stopPathA);
				Personality p = netA.getPersonality();
				if (p != null) {
					Boolean matchLength = 
						(Boolean)Constraint.getValue(p.getDb(), p, Constraint.NET_MATCHLENGTH);
					// A missing constraint value is treated as false.
					if (matchLength != null && matchLength) {
						personalitySet.add(p);
						diffPairPoints.add(((AGeneticConnectionOptimizer.DPPL)cI.second).getP());
					}
				}
			}
		}
		ALog.logInfo("There are "+personalitySet.size()+" diff pair sets and "+
			     groundPoints.size()+" available pins for ground");
	}

	public String name() { return "GroundNearDiff"; }

	public String toolTip() { return "Allocates Grounds Near Diff Pairs"; }

	public Color color() { return Color.black; }

	public double fitness(AGeneticConnectionOptimizer.ConnectedChromosome c) {
		HashSet<Personality> personalitySet = new HashSet<Personality>();
		// Fresh CostedPoints at cost 1 are built on every call, so cost doublings never carry over
		// into the next evaluation.
		HashSet<CostedPoint> groundPoints = new HashSet<CostedPoint>();
		HashSet<APoint2D> diffPairPoints = new HashSet<APoint2D>();
		for (int i = 0; i < c.size(); i++) {
			AGeneticConnectionOptimizer.Connected cI = c.get(i);
			if (cI.first == null || cI.second == null) {
				if (cI.first == null && cI.second != null) {
					groundPoints.add(new CostedPoint(1, ((AGeneticConnectionOptimizer.DPPL)cI.second).getP()));
				}
			} else {
				DevicePath stopPathA = cI.getFrom().getDpp().getPath().pathToSubstrate();
				Net netA = NetMap.getTopmostNet(cI.getFrom().getDpp().getNet(), stopPathA);
				Personality p = netA.getPersonality();
				if (p != null) {
					Boolean matchLength = 
						(Boolean)Constraint.getValue(p.getDb(), p, Constraint.NET_MATCHLENGTH);
					if (matchLength != null && matchLength) {
						personalitySet.add(p);
						diffPairPoints.add(((AGeneticConnectionOptimizer.DPPL)cI.second).getP());
					}
				}
			}
		}
		double fitness = 0;
		for (APoint2D dp : diffPairPoints) {
			// Because each use doubles cp's cost, the order in which the set yields diff-pair
			// points decides which one pays the higher weight.
			CostedPoint cp = nearestPoint(dp, groundPoints);
			if (cp != null) {
				double ds = cp.distance(dp);
				cp.incrCost(2);
				fitness += ds;
			}
		}
		return fitness;
	}
	
	protected CostedPoint nearestPoint( APoint2D p, HashSet<CostedPoint> list ) {
		CostedPoint nearP = null;
		double d = 0;
		for (CostedPoint pCandidate : list) {
			double dist = pCandidate.distance(p);
			// The first candidate is always taken, and ties keep the earlier one. An empty set
			// returns null, which fitness skips without adding anything.
			if (nearP == null || dist < d) {
				nearP = pCandidate;
				d = dist;
			}
		}
		return nearP;		
	}

	public static void install() {
		WeightedGoalRegistry.addToRegistry(new GroundNearDiffPairGoal());
	}



	public void finish(AGeneticConnectionOptimizer.ConnectedChromosome c) {
		for (int i = 0; i < c.size(); i++) {
			AGeneticConnectionOptimizer.Connected cI = c.get(i);
			// Only free pins are changed; each is cast to PinInstance and moved onto the ground
			// net of its device template.
			if (cI.first == null && cI.second != null) {
				HierPin hp = ((AGeneticConnectionOptimizer.DPPL)cI.second).getDpp();
				Net groundNet = hp.getPin().getDeviceTemplate().getNet(groundNetName);
				if (groundNet == null) {
					groundNet = hp.getPin().getDeviceTemplate().createNet(groundNetName);
				}
				((PinInstance)hp.second).setNet(groundNet);
			}
		}
	}
}

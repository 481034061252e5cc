/*
 * Keeps one process-wide list of goal functions that score a ConnectedChromosome, each looked up
 * by the string its name method returns. Three built-in goals are registered when the class loads:
 * one sums connection lengths, one groups destination points by personality and penalizes points
 * inside another group, and one scores the spread between destinations of length-matched nets.
 * BankFitness needs init called on a chromosome before fitness, because fitness reads the pin
 * locations init caches.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.automation.connOpt.AGeneticConnectionOptimizer.Connected;
import com.velvevik.orbit.automation.connOpt.AGeneticConnectionOptimizer.ConnectedChromosome;
import com.velvevik.orbit.automation.connOpt.AGeneticConnectionOptimizer.DPPL;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JSlider;

public class WeightedGoalRegistry {
	/**
	 * Connections with either end null add nothing and each other connection adds its length, so
	 * lengths 3 and 4 plus one open connection give 7.
	 */
	protected static class RoutabilityFitness extends
			WeightedGoalFunction {
		@Override
		public String name() {
			return "Routability";
		}
		@Override
		public String toolTip() {
			return "Maximizes routability";
		}
		@Override
		public Color color() {
			return Color.blue;
		}

		@Override
		public void init(ConnectedChromosome c) {
		}

		@Override
		public double fitness(ConnectedChromosome c) {
			double fitness = 0;
			for (Connected cI : c) {
				if (cI.first != null && cI.second != null) {
					fitness += cI.length();
				}
			}
			return fitness;
		}

		@Override
		public void finish(ConnectedChromosome c) {
		}
	}
	public static class BankFitness extends
			WeightedGoalFunction {
		static final long OutOfNeighborhoodFactor = 10;
		/**
		 * Filled by init from each connection's second end and read by fitness; entries from
		 * earlier init calls stay in the map.
		 */
		HashMap<HierPin, APoint2D> pinToP = new HashMap<HierPin, APoint2D>();
		@Override
		public String name() {
			return "Personality Separation";
		}
		@Override
		public String toolTip() {
			return "Groups";
		}
		@Override
		public Color color() {
			return Color.green;
		}

		@Override
		public void init(ConnectedChromosome c) {
			for (Connected cI : c) {
				if (cI.second == null)
					continue;
				APoint2D p = ((DPPL)cI.second).getDpp().getWorldLoc();  
				pinToP.put(((DPPL)cI.second).getDpp(), p);
			}
		}

		@Override
		public double fitness(ConnectedChromosome c) {
			// First pass builds one polygon per source-pin personality from the cached world
			// locations of the destination pins connected to it.
			HashMap<Personality, APolygon> maps = new HashMap<Personality, APolygon>();
			for (Connected cI : c) {
				if (cI.first == null || cI.second == null)
					continue;
				Personality p = cI.getFrom().getDpp().getPin().getPersonality();
				APoint2D pt = pinToP.get(cI.getTo().getDpp());
				APolygon poly = maps.get(p);
				if (poly == null) {
					poly = new APolygon(new APoint2D[] {pt});
				} else {
					poly.addPoint(pt);
				}
				maps.put(p, poly);
			}
			double fitness = 0;
			for (Connected cI : c) {
				if (cI.first == null || cI.second == null)
					continue;
				Personality p = cI.getFrom().getDpp().getPin().getPersonality();
				APoint2D pt = pinToP.get(cI.getTo().getDpp());
				APolygon poly = maps.get(p);
				// Starts from the distance to the centre of the own group's bounding box; for each
				// polygon, own included, the running value is multiplied by 10 when a different
				// polygon contains the point, then the length is added. With distance 5, length 2,
				// and the own polygon visited before another that holds the point: 5+2=7, then
				// 7*10+2=72, so the result depends on the order the HashMap yields polygons.
				long distance = pt.distance(poly.getBounds().center());
				for (APolygon ps : maps.values()) {
					if (ps != poly && ps.pointInside(pt))
						distance *= OutOfNeighborhoodFactor;
					distance += cI.length();
				}
				fitness += distance;
			}
			return fitness;
		}

		@Override
		public void finish(ConnectedChromosome c) {
		}
	}

	protected static class DiffPairFitness extends
			WeightedGoalFunction {
		boolean allocateAGroundPin = false;
		@Override
		public String name() {
			return "Diff Pair";
		}
		@Override
		public String toolTip() {
			return "Minimizes Diff Pair Skew";
		}
		@Override
		public Color color() {
			return Color.red;
		}

		@Override
		public void init(ConnectedChromosome c) {
		}

		@Override
		public double fitness(ConnectedChromosome c) {
			// Maps each length-matched personality to an integer key into diffList, handed out
			// from nextI in first-seen order starting at 0.
			HashMap<Personality, Integer>  pToI = 
			new HashMap<Personality, Integer>();
			HashMap<Integer, ArrayList<Connected>> diffList =
				new HashMap<Integer, ArrayList<Connected>>();
			double fitness = 0;
			Integer nextI = 0;
			for (int i = 0;i < c.size();i++) {
				Connected cI = c.get(i);
	//conn  not from all points.
				if (cI.first == null || cI.second == null)
					continue;
				// The personality comes from the topmost net above the source pin's net, bounded
				// by the path to the substrate, not from the pin's own net.
				DevicePath stopPathA = cI.getFrom().getDpp().getPath().pathToSubstrate();
				Net netA = NetMap.getTopmostNet(cI.getFrom().getDpp().getNet(), stopPathA);
				Personality p = netA.getPersonality();
				ArrayList<Connected> myDiffList = null;
				if (p != null) {
					Integer v = pToI.get(p);
					if (v != null)  {
						myDiffList = diffList.get(v);
					} else {
						// Only personalities whose NET_MATCHLENGTH constraint is true get a group;
						// others are not put in pToI, so the constraint is read again for each of
						// their connections.
						Boolean matchLength = (Boolean)Constraint.getValue(
								p.getDb(), p, Constraint.NET_MATCHLENGTH);
						if (matchLength != null && matchLength.booleanValue() == true) {
							v = nextI++; 
							pToI.put(p, v);
							myDiffList = new ArrayList<Connected>();
							diffList.put(v, myDiffList);
						}
					}
					if (myDiffList != null) {
						myDiffList.add(cI);
					}
				}
			}
			for (Integer I : diffList.keySet()) {
				ArrayList<Connected> cList = diffList.get(I);
				// Only the first two members of a group are compared; a one-member group adds 0
				// but still counts in the average below.
				if (cList.size() > 1) {
					DevicePath toPath = (
							(DevicePath)((DPPL)cList.get(0).second).getDpp().first).pathToSubstrate();
					ARect ref = toPath.getLast().
							getWorldBound(toPath.getParent());
					long dx = Math.abs(((DPPL)cList.get(0).second).getP().xDistance(
						((DPPL)cList.get(1).second).getP()));
					long dy = Math.abs(((DPPL)cList.get(0).second).getP().yDistance(
							((DPPL)cList.get(1).second).getP()));
					int q = AGeomUtil.getQuadrant(((DPPL)cList.get(0).second).getP(),ref); 
					// In quadrants 0 and 2 the x spread counts double, otherwise the y spread:
					// with dx 3 and dy 5, quadrant 0 adds 5+6=11 and quadrant 1 adds 3+10=13.
					switch (q) {
					case 0:
					case 2:
						fitness += dy + (2 * dx);
						break;
					default:
						fitness += dx + (2 * dy);
						break;
					}
				}
			}
			// Averages over the number of groups, so groups scoring 11 and 0 give 5.5; with no
			// groups the score is 0 and no division happens.
			if (diffList.size() > 0)
				fitness = fitness / (double)diffList.size();
			else
				fitness = 0;
			return fitness;
		}

		@Override
		public void finish(ConnectedChromosome c) {
		}
	}

	/**
	 * Declared above the static block so it exists when the block registers the built-ins, since
	 * static initializers run in textual order.
	 */
	public static final WeightedGoalRegistry sRegistry = new WeightedGoalRegistry();
	protected LinkedList<WeightedGoalFunction> registry = new LinkedList<WeightedGoalFunction>();
	protected LinkedList<JSlider> sliders = new LinkedList<JSlider>();
	static {
		addToRegistry(new RoutabilityFitness());
		addToRegistry(new DiffPairFitness());
		addToRegistry(new BankFitness());
	}

	public static WeightedGoalFunction getFunction(String name) {
		for (WeightedGoalFunction wgf : sRegistry.registry) {
			if (wgf.name().equals(name))
				return wgf;
		}
		return null;
	}

	/**
	 * A function whose name is already present is ignored, so the first registration of a name
	 * wins.
	 */
	public static void addToRegistry(WeightedGoalFunction f) {
		for (WeightedGoalFunction fnow : sRegistry.registry)
			if (fnow.name().equals(f.name()))
				return;
		sRegistry.registry.add(f);
	}

	public static LinkedList<WeightedGoalFunction> getRegistry() {
		return sRegistry.registry;
	}
	public static void clearRegistry() {
		sRegistry.registry.clear();
	}
}

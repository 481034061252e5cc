/*
 * Improves a routing result by reordering the connections and routing again. The router routes
 * everything once, and the code counts entries that failed or have efficiency below 0.4. For up to
 * two more passes, one heavily crossed successful route is moved to just after the last failed
 * entry and everything is rerouted. The best ordering seen so far is kept as copies with their
 * wires removed, and a pass that does worse is rolled back. Database history is switched off
 * first, and the final best order is handed to the router and routed once more.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.geom.ALine;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.router.SingleLayerRouter;

import java.util.Random;

public class IterativeRouterInterface
{
	protected Constraint.RouteStrategy mStrategy;

	protected PrettyRouter mRouter;

	protected boolean mDebug;

	Random mR = new Random(34L);

	public IterativeRouterInterface(Constraint.RouteStrategy strategy, PrettyRouter router)
	{
		this.mDebug = false;

		this.mStrategy = strategy;
		this.mRouter = router;
	}

	/**
	 * Counts the entries that goodRoute rejects: failed routes, plus successful routes with
	 * efficiency below 0.4. An empty list gives 0.
	 */
	public int numberUnroutable(java.util.ArrayList<SingleLayerRouter.RouteInformation> toBeRouted)
	{
		int num = 0;

		for (SingleLayerRouter.RouteInformation ri : toBeRouted) {
			if (!(goodRoute(ri))) {
				num++;
			}
		}

		return num;
	}

	/**
	 * Clears `to`, then fills it with one copy per entry of `from`, in the same order, calling
	 * removeWire on each copy. A saved order therefore holds no routed wires.
	 */
	protected void cloneOrder(java.util.ArrayList<SingleLayerRouter.RouteInformation> from, java.util.ArrayList<SingleLayerRouter.RouteInformation> to)
	{
		to.clear();
		for (SingleLayerRouter.RouteInformation ri : from) {
			SingleLayerRouter.RouteInformation riClone = new SingleLayerRouter.RouteInformation(ri);
			riClone.removeWire();
			to.add(riClone);
		}
	}

	public void routeByCompletion(java.util.ArrayList<SingleLayerRouter.RouteInformation> toBeRouted)
	{
		OrbitIO.getCurDb().setHistoryEnabled(false);

		int numUnrouted;

		// Three passes means the initial global route plus at most two reordered attempts.
		// Progress is pass/maxPass, e.g. 1/3 after the global route and 2/3 after the first retry.
		int maxPass = 3;
		this.mRouter.globalRoute(true);
		numUnrouted = numberUnroutable(toBeRouted);

		int pass = 1;
		SingleLayerRouter.updateProgress(false, (double) pass / maxPass, "Unrouted: " + numUnrouted);

		java.util.ArrayList best = new java.util.ArrayList();
		cloneOrder(toBeRouted, best);

		int bestUnrouteCount = numUnrouted;

		// Stops early as soon as a pass leaves nothing unroutable.
		while ((numUnrouted > 0) && (pass < maxPass)) {
			pass++;

			sortWithXings(toBeRouted);
			this.mRouter.clearRoutes();
			this.mRouter.route(true, pass);

			numUnrouted = numberUnroutable(toBeRouted);

			// Routes are cleared right after counting, so each later route call starts empty.
			this.mRouter.clearRoutes();

			// Because the test is <=, an equally good reordering still replaces the saved best, so
			// the next pass builds on the latest order.
			if (numUnrouted <= bestUnrouteCount) {
				bestUnrouteCount = numUnrouted;

				cloneOrder(toBeRouted, best);
			} else {
				// A worse pass restores the saved order into the live list, and the count is
				// redone on the restored entries so later comparisons use that order.
				cloneOrder(best, toBeRouted);
				numUnrouted = numberUnroutable(toBeRouted);
			}

			SingleLayerRouter.updateProgress(false, (double) pass / maxPass, "Unrouted: " + numUnrouted);
		}

		// The final route reuses the last pass number and the best order found. It is the only
		// place the list is handed to setToBeRouted.
		this.mRouter.clearRoutes();
		cloneOrder(best, toBeRouted);
		this.mRouter.setToBeRouted(toBeRouted);
		this.mRouter.route(true, pass);
		SingleLayerRouter.updateProgress(true, 100.0D, "Unrouted: " + numUnrouted);
	}

	protected boolean efficientRoute(SingleLayerRouter.RouteInformation ri)
	{
		// A value of exactly 0.4 counts as efficient; 0.39 does not.
		if (ri.getEfficiency() < 0.4D) {
			return false;
		}
		return true;
	}

	protected boolean loopiRoute(SingleLayerRouter.RouteInformation ri)
	{
		// Loopiness at or above 0.4 is reported as loopy, e.g. 0.4 gives true.
		if (ri.getLoopiness() >= 0.4D) {
			return true;
		}
		return false;
	}

	protected boolean goodRoute(SingleLayerRouter.RouteInformation ri)
	{
		if ((ri.getSucess()) && (efficientRoute(ri))) return true;

		return false;
	}

	/**
	 * Counts as good only when the entry both holds a wire and reports success, since crossings
	 * are measured against that wire's path.
	 */
	private boolean isAGoodRoute(SingleLayerRouter.RouteInformation r) {
		if (r.getWire() == null) return false;
		if (r.getSucess()) return true;
		return false;
	}

	/**
	 * Scanning starts at index 1, so entry 0 is never put in either group. lastBadRouteIndex ends
	 * as the highest index of a failed entry, or 0 when none failed.
	 */
	private void sortWithXings(java.util.ArrayList<SingleLayerRouter.RouteInformation> toBeRouted) {
		int size = toBeRouted.size();

		java.util.ArrayList badRoutes = new java.util.ArrayList();
		java.util.ArrayList<SingleLayerRouter.RouteInformation> goodRoutes = new java.util.ArrayList<>();

		java.util.HashMap numCrossed = new java.util.HashMap();

		int lastBadRouteIndex = 0;
		for (int i = 1; i < size; i++) {
			SingleLayerRouter.RouteInformation ri = (SingleLayerRouter.RouteInformation)toBeRouted.get(i);
			if (!(ri.getSucess())) {
				badRoutes.add(ri);
				lastBadRouteIndex = i;
			} else {
				goodRoutes.add(ri);
			}

		}

		// For each failed entry, a straight line joins its endpoints. Every earlier good-with-wire
		// entry whose wire path that line intersects gains one crossing; e.g. two failed lines
		// both crossing route A give A a count of 2.
		for (java.util.Iterator badIter = badRoutes.iterator(); badIter.hasNext();) { SingleLayerRouter.RouteInformation badRoute = (SingleLayerRouter.RouteInformation)badIter.next();
			ALine l = new ALine(badRoute.getFrom().getPoint(), badRoute.getTo().getPoint());
			for (int i = 0; i < lastBadRouteIndex; i++) {
				SingleLayerRouter.RouteInformation goodRoute = (SingleLayerRouter.RouteInformation)toBeRouted.get(i);

				if (isAGoodRoute(goodRoute))
				{
					if ((l == null) || (goodRoute == null) || (goodRoute.getWire() == null))
					{
						ALog.logInfo("");
					}
					if (l.intersects(goodRoute.getWire().getPath()))
					{
						Integer nc = (Integer)numCrossed.get(goodRoute);
						if (nc == null) {
							nc = Integer.valueOf(1);
						} else {
							Integer prev = nc; nc = Integer.valueOf(nc.intValue() + 1);
						}

						numCrossed.put(goodRoute, nc);
					}
				}
			}
		}

		// Picks the good route with the highest crossing count. On a tie the first in goodRoutes
		// order wins, and with no crossings nothing moves.
		SingleLayerRouter.RouteInformation mostCrossed = null;
		Integer mostCrossedNum = Integer.valueOf(0);
		for (SingleLayerRouter.RouteInformation goodRoute : goodRoutes) {
			Integer nc = (Integer)numCrossed.get(goodRoute);
			if ((nc != null) && (nc.intValue() > mostCrossedNum.intValue())) {
				mostCrossedNum = nc;
				mostCrossed = goodRoute;
			}

		}

		// The chosen entry always sits before lastBadRouteIndex, so removing it shifts the list
		// left by one. Inserting at that index then puts it just after the last failed entry, e.g.
		// [A,B,C(failed)] with B chosen becomes [A,C,B].
		if (mostCrossed != null) {
			toBeRouted.remove(mostCrossed);
			toBeRouted.add(lastBadRouteIndex, mostCrossed);
		}
	}
}

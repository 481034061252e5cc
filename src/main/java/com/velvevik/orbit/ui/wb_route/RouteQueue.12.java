package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.optimizer.Permuter;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.automation.router.BundleRoutePrep;
import com.velvevik.orbit.ui.canvas_views.RoutingViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import java.util.Comparator;
import java.util.LinkedList;
import javax.swing.JPanel;

/**
 * A class that describes the Route Queue User Interface
 *
 */
@SuppressWarnings("serial")
public class RouteQueue extends JPanel
{
	// ===========================================================================
	// Class variables
	// ===========================================================================
	/**
	 * The valid display orders for the SchedConn rows.
	 */
	public enum DisplayOrder
	{
		// Order by worst case length, SchedConns without a length last.
		RouteOrder,
		// Order by Net name ascending.
		NetNameAscending,
		// Order by Net name descending.
		NetNameDescending,
		// SchedConns that are ALL complete are listed first, PARTIALs listed
		// next, and the NONEs are listed last.
		CompletionStatusAscending,
		// The opposite order of CompletionStatusAscending.
		CompletionStatusDescending,
		// Orders the SchedConns with respect to Rule Name
		RuleNameAscending,
		// The opposite order of RuleNameAscending.
		RuleNameDescending,

		//Display in inverse sequence order, higher at the top. 
		SeqOrder,

		//Display in sequence order, lower at the top. 
		SeqOrderAscending
	}

	// An enum that is used for differentiating the status of a SchedConn, may
	// it be without routing and thus NONE type, partially routed but not
	// completely possibly miss by one path between the pins and the port and
	// thus a PARTIAL type, and finally all paths exist and is then a ALL type.
	public enum CompletionStatus
	{
		/**
		 * The sort orders depend on this declaration order (All = 0, Partial = 1, None = 2), so
		 * reordering these constants reverses or scrambles the completion status sorts.
		 */
		All, Partial, None
	}

	// ===========================================================================
	// Member variables
	// ===========================================================================
	// Singleton RouteQueue object.
	public static RouteQueue theRouteQueue = null;

	// Keys of the personalities used by the testPermutations methods.
	protected static LinkedList<String> mPerStrList = new LinkedList<String>();

	// An inner class that is used for maintaining the row data of the SchedConn
	// model table.
	protected class RouteQueueRow
	{
		// The highest subset Personality of the SchedConn.
		Personality per;
		// The SchedConn of interest.
		SchedConn fromto;
		// The toggled flag of the row indicating if the row is selected.
		boolean toggleFlag;
		// The routing template of the row.
		DeviceTemplate routingTemplate;

		// Whether the row is in edit mode.
		@SuppressWarnings("unused")
		boolean editing = false;

		// Returns the substrate net of HierPort A, or null if HierPort A has
		// no port.
		public Net getNet()
		{
			// The port checked is the D port, but the net returned is the substrate net.
			if (this.fromto.getHierPortA() != null && this.fromto.getHierPortA().getDPort() != null)
				return this.fromto.getHierPortA().getSubstrateNet();
			else
				return null;
		}
	}

	/**
	 * Sorts SchedConn rows for display by the chosen DisplayOrder; the personality limits which
	 * rule sets and bundle apply.
	 */
	public static class SchedConnDisplaySorter implements Comparator<SchedConn>
	{

		// ===========================================================================
		// Member variables
		// ===========================================================================
		// The desired order that the SchedConns will be sorted.
		DisplayOrder order = DisplayOrder.RouteOrder;
		// The personality that scope the display
		Personality personality = null;

		/**
		 * Sole constructor that does the following: - Sets the ordering of this
		 * display sorter.
		 * 
		 * @param o
		 *            The desired sorting order.
		 */
		public SchedConnDisplaySorter(DisplayOrder o, Personality personality)
		{
			// With a null personality, no rule set is applicable, so the rule name orders reduce
			// to net name order.
			this.order = o;
			this.personality = personality;
		}

		// Compare method that sorts the SchedConn based on the sort order.
		@Override
		public int compare(SchedConn sc0, SchedConn sc1)
		{
			// If this is a Route Order based ordering:
			if (this.order.equals(DisplayOrder.RouteOrder))
			{
				Long l0 = sc0.getWorstCaseLength();
				Long l1 = sc1.getWorstCaseLength();
				// Null worst case lengths are sorted after the routed SchedConns.
				// If l0 is null, l0 is always greater than l1:
				if (l0 == null && l1 != null)
					return 1;
				// If l1 is null, l0 is always less than l1:
				else if (l1 == null && l0 != null)
					return -1;
				else
				{
					// If both are null we have to return something
					// different:
					if ((l1 == null) && (l0 == null))
					{
						// When neither has a worst case length, only sc0's port A is checked: sc0
						// goes after sc1 when it has no port A, otherwise before it.
						if (sc0.getPortA() == null)
						{
							return 1;
						} else
						{
							return -1;
						}
					} else
					{
						// Neither is null, compare the lengths regularly:
						return AUtil.compare(l0, l1);
					}
				}
			}

			// If this is a Net Name based ordering:
			else if (this.order.equals(DisplayOrder.NetNameAscending) || this.order.equals(DisplayOrder.NetNameDescending))
			{
				String s0 = "";
				String s1 = "";
				if (sc0.getHierPortA() != null && sc0.getHierPortA().complete())
					s0 = sc0.getHierPortA().getSubstrateNet().getName();
				if (sc1.getHierPortA() != null && sc1.getHierPortA().complete())
					s1 = sc1.getHierPortA().getSubstrateNet().getName();
				// A SchedConn whose HierPortA is absent or incomplete gets an empty name and sorts
				// after all named ones, in both ascending and descending order.
				if (s0.equals("") && !s1.equals(""))
					return 1;
				if (!s0.equals("") && s1.equals(""))
					return -1;
				AAlphaNumComp c = AAlphaNumComp.get();
				if (this.order.equals(DisplayOrder.NetNameAscending))
					return c.compare(s0, s1);
				else
					return c.compare(s1, s0);
			}

			// If this is a Completion Status based ordering:
			else if (this.order.equals(DisplayOrder.CompletionStatusAscending))
			{
				CompletionStatus c0 = RouteQueue.getCompletionStatus(sc0);
				CompletionStatus c1 = RouteQueue.getCompletionStatus(sc1);
				// Ordinals drive the order: All against None gives 0 - 2 = -2, so All rows come
				// first; equal statuses fall back to net name ascending.
				int i0 = c0.ordinal();
				int i1 = c1.ordinal();
				// Catch each other based on the ordinal 'integer' assignment of
				// the enum field. For example:

				// c0 = ALL -> i0 = 0;
				// c1 = ALL -> i1 = 0;

				// if (i0 != i1) return i0 - i1 is false.
				// return compareByName(sc0, sc1, true) is also called. c0 has
				// the same status as c1, so sort it by name ascending.

				// if the enum field of i1 is 1 or 2, it will return i0 - i1,
				// where i1 has the higher ordinal assignment.

				if (i0 != i1)
					return i0 - i1;
				// Secondary ordering is alphabetical in ascending.
				else
					return this.compareByName(sc0, sc1, true);
			}

			// If this is a Completion Status based ordering:
			else if (this.order.equals(DisplayOrder.CompletionStatusDescending))
			{
				CompletionStatus c0 = RouteQueue.getCompletionStatus(sc0);
				CompletionStatus c1 = RouteQueue.getCompletionStatus(sc1);
				// The subtraction is reversed here: None against All gives 2 - 0 = 2 in the
				// caller's favour of All, so None rows come first; ties sort by net name
				// descending.
				int i0 = c0.ordinal();
				int i1 = c1.ordinal();
				// Catch each other based on the ordinal 'integer' assignment of
				// the enum field. For example:

				// c0 = ALL -> i0 = 0;
				// c1 = ALL -> i1 = 0;

				// if (i0 != i1) return i1 - i0 is false.
				// return compareByName(sc0, sc1, false) is also called. c0 has
				// the same status as c1, so sort it by name descending.

				// if the enum field i0 is 1 or 2, it will return i1 - i0, where
				// i0 has the higher ordinal assignment.

				if (i0 != i1)
					return i1 - i0;
				// Secondary ordering is alphabetical in descending.
				else
					return this.compareByName(sc0, sc1, false);
			}

			// If this is a Rule Name based ordering:
			else if (this.order.equals(DisplayOrder.RuleNameAscending))
			{
				String r0 = "";
				String r1 = "";
				if ((sc0.getHierPortA().second != null) && (sc0.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc0.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r0 = rs.getName();
					}
				}
				if ((sc1.getHierPortA().second != null) && (sc1.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc1.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r1 = rs.getName();
					}
				}

				// Ties fall back to the net name order.
				if ((r0.equals("")) && (r1.equals("")))
				{
					return this.compareByName(sc0, sc1, true);
				} else if ((r0.equals("")) && !(r1.equals("")))
				{
					// Unlike the net name order, rows with no applicable rule set come first when
					// ascending; named rule sets compare with plain String.compareTo, and equal
					// names fall back to the net name.
					return -1;
				} else if (!(r0.equals("")) && (r1.equals("")))
				{
					return 1;
				} else
				{
					if (r0.equals(r1))
						return this.compareByName(sc0, sc1, true);
					else
						return r0.compareTo(r1);
				}
			}
			// If this is a Rule Name based descending ordering:
			else if (this.order.equals(DisplayOrder.RuleNameDescending))
			{
				String r0 = "";
				String r1 = "";
				if ((sc0.getHierPortA().second != null) && (sc0.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc0.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r0 = rs.getName();
					}
				}
				if ((sc1.getHierPortA().second != null) && (sc1.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc1.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r1 = rs.getName();
					}
				}

				// Ties fall back to the net name order.
				if ((r0.equals("")) && (r1.equals("")))
				{
					return this.compareByName(sc0, sc1, false);
				} else if ((r0.equals("")) && !(r1.equals("")))
				{
					// Rows with no applicable rule set go last when descending, the mirror of the
					// ascending case.
					return 1;
				} else if (!(r0.equals("")) && (r1.equals("")))
				{
					return -1;
				} else
				{
					if (r0.equals(r1))
						return this.compareByName(sc0, sc1, false);
					else
						return r1.compareTo(r0);
				}
			} else if (this.order.equals(DisplayOrder.SeqOrder) || this.order.equals(DisplayOrder.SeqOrderAscending))
			{
				Bundle bundle = Bundle.getBundle(this.personality);
				if (bundle != null)
				{
					SchedConn b0 = bundle.getSchedConnOfA(sc0.getDPPA());
					if (b0 == null)
					{
						// Fall back to the bundle SchedConn using the free hier pin.
						b0 = bundle.schedConnUsingFreeHierPin(sc0.getDPPA());
					}
					int order0 = Bundle.getOrder(b0);
					SchedConn b1 = bundle.getSchedConnOfA(sc1.getDPPA());
					if (b1 == null)
					{
						// Fall back to the bundle SchedConn using the free hier pin.
						b1 = bundle.schedConnUsingFreeHierPin(sc1.getDPPA());
					}
					int order1 = Bundle.getOrder(b1);
					// SeqOrder puts the higher bundle order at the top: orders 5 and 2 give 2 - 5
					// = -3, so the order-5 row sorts first; SeqOrderAscending negates this.
					return (this.order.equals(DisplayOrder.SeqOrder) ? (order1 - order0) : (order0 - order1));
				} else
				{
					// Without a bundle for the personality, every pair compares equal.
					return 0;
				}
			}
			// Neither true? This shouldn't happen but return a 0 result
			else
				return 0;
		}

		// An generic compare by name method that the return result is based
		// on alphabetical ascending / descending. The variable ascending
		// indicate if it is the desired order.
		protected int compareByName(SchedConn sc0, SchedConn sc1, boolean ascending)
		{
			// The order field is swapped for the duration of this call and must be restored before
			// returning, or later comparisons would run in name mode; because of the swap, one
			// sorter must not serve two sorts at the same time.
			DisplayOrder save = this.order;

			// Sort it in Ascending;
			if (ascending)
				this.order = DisplayOrder.NetNameAscending;
			// Descending 
			else
				this.order = DisplayOrder.NetNameDescending;
			// Get the return code by name
			int ret = this.compare(sc0, sc1);
			// revert back to the previous ordering
			this.order = save;
			return ret;
		}
	}

	/** Turn off route vision. */
	public static void routeVisionOff()
	{
		// The current view must be a DesignView2D, or the cast throws.
		DesignView2D v2d = (DesignView2D) OrbitIO.getCurView();
		DesignCanvas2D c2d = v2d.getCanvas();
		c2d.setDrawer(null);
	}

	/**
	 * Enables route vision for the route layers of the rule sets applicable to p.
	 */
	public static void routeVisionOn(Personality p)
	{
		DesignView2D v2d = (DesignView2D) OrbitIO.getCurView();
		DesignCanvas2D c2d = v2d.getCanvas();

		RoutingViewDrawer routingView = new RoutingViewDrawer(c2d);
		LinkedList<Layer> layers = new LinkedList<Layer>();
		DevicePath path = null;

		// Only SchedConns complete at both ends with an applicable rule set contribute; the device
		// path is taken from the first such SchedConn's B side.
		for (SchedConn sc : p.getSchedConns())
		{
			if (sc.getHierPortA().complete() && sc.getHierPortB().complete())
			{
				RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
				if (rs != null && RouteQueue.isRuleSetApplicable(p, rs))
				{
					if (path == null)
						path = sc.getDevicePathB();
					// Both the route layer and the secondary route layer are collected once each;
					// a null value can be stored and is skipped when layers are added.
					Layer l = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_LAYER, null);
					if (!layers.contains(l))
						layers.add(l);

					l = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.SEC_ROUTE_LAYER, null);
					if (!layers.contains(l))
						layers.add(l);
				}
			}
		}
		// When no SchedConn qualifies, the drawer currently set on the canvas is left as it is.
		if (path != null)
		{
			path = path.pathToSubstrate();
			for (Layer layer : layers)
			{
				if (layer != null)
				{
					routingView.addLayer(path.toString(), layer.getName());
				}
			}
			c2d.setDrawer(routingView);
		}
	}

	/** Look at the device paths in dt, find the most likely one for badPathString, if any. */
	protected DevicePath bestPath(String badPathString, DeviceTemplate dt)
	{
		DevicePath bestPath = null;
		LinkedList<String> devices;

		// Only the last path segment is matched: "a/b/c" matches any device path whose last device
		// is named "c". No match or more than one match gives null.
		devices = AUtil.linkedList(badPathString.split("/"));
		String lastDeviceName = devices.getLast();
		for (DevicePath path : dt.getHierarchicalInstances())
		{
			if (path.getLast().getName().equals(lastDeviceName))
			{
				if (bestPath == null)
				{
					bestPath = path;
				} else
				{
					return null; // more than one possible match
				}
			}
		}
		return bestPath;
	}

	/** Whether both ends of this SchedConn are valid. */
	protected boolean validateHier(SchedConn sc)
	{
		return sc.isValidBoth();
	}

	// Method that buildTableFromSchedConn for the new display sorting.
	public static void buildTableFromSchedConnForRouteQ()
	{
		// Does nothing when the singleton has not been created.
		if (theRouteQueue != null)
			theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
	}

	// ===========================================================================
	// Support functions
	// ===========================================================================
	/**
	 * Tests the routability of all permutations of the bundle with the ordering set on the PERSONALITIES of the selected nets.
	 */
	public static int testPermutations(int max)
	{
		return RouteQueue.testPermutations(max, false);
	}
	/**
	 * Tests the routability of all permutations of the bundle with the ordering set on the PERSONALITIES of the selected nets.
	 */
	public static int testPermutations(int max, boolean stopAtSuccess)
	{
		// History stays off while the trial orderings are applied, and every return below turns it
		// back on.
		OrbitIO.getCurDb().setHistoryEnabled(false);
		if (theRouteQueue != null)
		{
			int failureCount;
			int pass = 0;
			for (String s : mPerStrList)
			{
				Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
				Bundle bundle = Bundle.getBundle(per);
				LinkedList<SchedConn> originalOrder = new LinkedList<SchedConn>();
				for (SchedConn sc : bundle.getSchedConn())
				{
					originalOrder.add(sc);
				}
				int size = originalOrder.size();
				// Each permutation of 0..size-1 gives the idx-th SchedConn of the original bundle
				// order its new position; three SchedConns give 3! = 6 permutations.
				Integer[] data = new Integer[size];
				for (int i = 0; i < size; i++)
				{
					data[i] = i;
				}
				// The count is checked after it is incremented, so up to max + 1 permutations are
				// tried for each personality; with max = 10, eleven run; the count restarts for
				// each personality.
				int num = 0;
				for (Integer[] variation : new Permuter<Integer>(data))
				{
					int idx = 0;
					for (SchedConn sc : originalOrder)
					{
						Bundle.setInOrder(sc, variation[idx]);
						idx++;
					}
					// The table is rebuilt before routing because failure() counts over the table
					// rows, not over the bundle.
					theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
					BundleRoutePrep.updateBundleRouteContacts(bundle, true, per);
					theRouteQueue.reroute();
					OrbitIO.getApp().refreshCurrentView(false);
					failureCount = failure();
					// With stopAtSuccess the first fully routed permutation returns 1; otherwise
					// every fully routed permutation across all personalities adds to the pass
					// count.
					if (stopAtSuccess && (failureCount == 0))
					{
						OrbitIO.getCurDb().setHistoryEnabled(true);
						return 1;
					}
					else if (!stopAtSuccess && (failureCount == 0))
						pass++;
					num++;
					if (num > max)
						break;
				}
			}
			ALog.logInfo("Pass: " + pass);
			OrbitIO.getCurDb().setHistoryEnabled(true);
			return pass;
		} else
		{
			OrbitIO.getCurDb().setHistoryEnabled(true);
			return 0;
		}
	}

	/** Returns how many SchedConn are not routed. */
	protected static int failure()
	{
		// A row counts as a failure when either end lacks a device path or a port, or when both
		// ends exist but the status is not All; theRouteQueue must be set before this is called.
		RouteQueueRow rqr;
		SchedConn sc;
		boolean hasFrom;
		boolean hasTo;
		CompletionStatus cs;
		int failures = 0;

		for (int row = 0; row < RouteQueue.theRouteQueue.mRouteQueueModel.getRowCount(); row++)
		{
			rqr = RouteQueue.theRouteQueue.mRouteQueueModel.getRow(row);
			sc = rqr.fromto;
			hasFrom = false;
			hasTo = false;
			if (sc.getDevicePathA() != null && sc.getPortA() != null)
			{
				hasFrom = true;
			}
			if (sc.getDevicePathB() != null && sc.getPortB() != null)
			{
				hasTo = true;
			}
			if (hasFrom && hasTo)
			{
				cs = RouteQueue.getCompletionStatus(sc);
				if (!cs.equals(CompletionStatus.All))
				{
					failures++;
				}
			} else
			{
				failures++;
			}
		}
		return failures;
	}

	static HierPin fullPathHierPin(HierPin relPin)
	{
		if (relPin == null)
			return relPin;

		DevicePath path = relPin.getPath();
		if (path.getIsAbsolute())
		{
			return relPin;
		}
		// A relative path is made absolute by prefixing the device path of one instance of its
		// root template, so the result depends on which instance getAnInstance returns; null and
		// absolute inputs are returned unchanged.
		DeviceTemplate anchor = path.getRoot();
		Device exampleInstance = anchor.getAnInstance();
		DevicePath newPath = exampleInstance.getADevicePath();
		newPath.addAll(path);
		return new HierPin(newPath, (PinInstance) relPin.second);
	}

	static HierPort fullPathHierPort(HierPort relPin)
	{
		if (relPin == null)
			return relPin;

		DevicePath path = relPin.getPath();
		if (path.getIsAbsolute())
		{
			return relPin;
		}
		// As in fullPathHierPin, the prefix comes from one instance of the root template.
		DeviceTemplate anchor = path.getRoot();
		Device exampleInstance = anchor.getAnInstance();
		DevicePath newPath = exampleInstance.getADevicePath();
		newPath.addAll(path);
		return new HierPort(newPath, (PortTemplate) relPin.second);
	}

	public static boolean isRuleSetApplicable(Personality personality, RuleSet ruleset)
	{
		// This value is never changed; only the early returns give false.
		boolean applicable = true;
		if ((personality == null) || (ruleset == null)) return false;

		DeviceTemplate devT = personality.getOwner();
		// Result is false if the personality's owner and the ruleset do not
		// share the same substrate.
		if (devT == null || !(devT.getSubstrate() == ruleset.getSubstrate()))
		{
			return false;
		}
		return applicable;
	}
}

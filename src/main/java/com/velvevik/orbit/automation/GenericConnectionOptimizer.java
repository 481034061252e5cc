/*
 * Chooses pairings between the ports of two device paths that share port personalities, and writes
 * the result back as nets. init resolves the two paths and indexes each descendant pin that has
 * port personalities in mMap, by personality name and by the pin's substrate path.
 * commonPersonalities keeps the names found on both paths, sorts them and colors them. optimize
 * drops fixed pins, moves the second path's pins to the unused net, and then either pairs them
 * greedily per personality with PortPairOpt or starts a genetic run; in the genetic case the
 * caller waits on mS until onGeneticOptimizationFinished notifies it. opt2 runs this sequence and,
 * after a genetic run, maps each connected pair into nets through updateConnections.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.optimizer.genetic.GeneticFinishingFunction;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizerBroker;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.connOpt.GeneticConnectionOptimizer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class GenericConnectionOptimizer implements GeneticFinishingFunction
{
	/**
	 * Index 0 is the "from" side and index 1 the "to" side; it is set by init, and every method
	 * below reads both entries.
	 */
	private List<DevicePath> mDPs;
	private boolean mGreedy;
	private boolean mByTime;
	private long mStoppingNumber;
	private int mMaxPopulation;
	private GeneticConnectionOptimizer mGCO;
	/**
	 * Monitor used in the genetic case: optimize waits on it and onGeneticOptimizationFinished
	 * notifies it.
	 */
	private Integer mS;

	public GenericConnectionOptimizer()
	{
		mS = 0;
	}
	
	/**
	 * In the greedy case the pairing done by PortPairOpt is the result, so there is no wait and no
	 * net mapping. In the other case optimize blocks until the genetic run finishes, and only then
	 * are the pairs turned into nets and connections.
	 */
	public static void opt2(String diePath, String packagePath, boolean greedy, long seconds, int maxPop)
	{
		GenericConnectionOptimizer gco = new GenericConnectionOptimizer();
		if (greedy)
		{
			gco.setup2(diePath, packagePath, true, true, 0, 0);
			gco.optimize();
		}
		else
		{
			gco = new GenericConnectionOptimizer();
			gco.setup2(diePath, packagePath, false, true, seconds, maxPop);
			gco.optimize();
			
			// Reads gco.mGCO, which is only set inside the genetic branch of optimize(List), so
			// this call must come after optimize returns.
			updateConnections(gco);
			
			UserCommands.createConnections();
		}

	}

	/**
	 * Pins of one personality under one substrate path; addPort keeps portList free of duplicates
	 * by checking contains before adding.
	 */
	protected static class DevicePath2PortList
	{
		DevicePath dp;
		ArrayList<HierPin> portList;

		DevicePath2PortList()
		{
			portList = new ArrayList<HierPin>();
		}
	}

	/**
	 * One personality name and a list with one entry per substrate path.
	 */
	protected static class PersName2DPPList
	{
		String persName;
		List<DevicePath2PortList> dpList;

		PersName2DPPList()
		{
			dpList = new ArrayList<GenericConnectionOptimizer.DevicePath2PortList>();
		}

	};

	/**
	 * Searched linearly by name; addPort reuses an existing entry, so each name appears at most
	 * once.
	 */
	protected List<PersName2DPPList> mMap = new ArrayList<PersName2DPPList>();

	/**
	 * If init fails (after it logs a warning), the mode and stopping options are left unchanged.
	 */
	public void setup2(final String fromS, final String toS, boolean greedy, boolean byTime, long stoppingNumber, int maxPopulation)
	{
		if (!init(fromS, toS))
		{
			return;
		}

		mGreedy = greedy;
		mByTime = byTime;
		mStoppingNumber = stoppingNumber;
		mMaxPopulation = maxPopulation;
		
		return;
	}
		
	/**
	 * Example: from-side names [B, A, C] and to-side names [C, A] give [A, C], and A and C then
	 * receive the first two colors of the freshly reset sequence.
	 */
	public List<String> commonPersonalities()
	{
		
		ArrayList<String> personalities = new ArrayList<String>();
		final ArrayList<String> fromP = getPersonalitiesOfDevicePath(mDPs.get(0));
		for(String fp : fromP)
		{
			if(devicePathHasPersonality(mDPs.get(1), fp))
			{
				personalities.add(fp);
			}
		}
		
		Collections.sort(personalities);
		
		commonColorizor(personalities);
		
		return personalities;
	}
	
	/**
	 * The color sequence is reset before assigning, so the same sorted list gets the same colors
	 * on every call; a name consumes a color even if neither template defines it.
	 */
	protected void commonColorizor(ArrayList<String> common)
	{
		AColor.resetColor();
		for(String pName: common)
		{
			DeviceTemplate fromTemplate = mDPs.get(0).getDeviceTemplate();
			Optional<Personality> fromPers = Personality.getPersonality(fromTemplate, Personality.Type.PORT, pName);
			DeviceTemplate toTemplate = mDPs.get(1).getDeviceTemplate();
			Optional<Personality> toPers = Personality.getPersonality(toTemplate, Personality.Type.PORT, pName);
			
			Color c = AColor.nextColor();
			if(fromPers.isPresent())
			{
				fromPers.get().setColor(c);
			}
			if(toPers.isPresent())
			{
				toPers.get().setColor(c);
			}
		}
	}

	/**
	 * Looks only at the first path's template and returns null when it has no port personality of
	 * that name.
	 */
	public Color getCommonColor(String pName)
	{
		DeviceTemplate fromTemplate = mDPs.get(0).getDeviceTemplate();
		Optional<Personality> fromPers = Personality.getPersonality(fromTemplate, Personality.Type.PORT, pName);
		
		return fromPers.isPresent() ? fromPers.get().getColor() : null;
	}
	
	public synchronized void optimize()
	{
		List<String> common = commonPersonalities();
		
		optimize(common);
		
		if(!mGreedy)
		{
			try
			{
				synchronized(mS)
				{
					mS.wait();
				}
			}
			catch (InterruptedException e)
			{
				ALog.logError(e);
			}
		}
	}
	
	/**
	 * For each personality, every fixed pin on the to side is removed, together with each
	 * from-side pin whose topmost net is the same Net object (an identity == test). Removals are
	 * collected first because getDPPOf returns the live lists that removeDPP edits.
	 */
	protected void removeFixedNets(List<String> personalities)
	{
		for(final String s : personalities)
		{
			ArrayList<HierPin> fromDPP = getDPPOf(mDPs.get(0), s);
			ArrayList<HierPin> toDPP = getDPPOf(mDPs.get(1), s);
			
			ArrayList<HierPin> toBeRemovedA = new ArrayList<HierPin>();
			ArrayList<HierPin> toBeRemovedB = new ArrayList<HierPin>();

			for(HierPin packagedpp : toDPP)
			{
				if(packagedpp.getPin().fixed())
				{
					Net nTop = packagedpp.getTopMostNet();
					toBeRemovedB.add(packagedpp);
					for(HierPin dppdie : fromDPP)
					{
						if(dppdie.getTopMostNet() == nTop)
						{
							toBeRemovedA.add(dppdie);
						}
					}
				}
			}
			
			for(HierPin dpp : toBeRemovedA)
			{
				removeDPP(mDPs.get(0), s, dpp);
			}
			for(HierPin dpp : toBeRemovedB)
			{
				removeDPP(mDPs.get(1), s, dpp);
			}
		}
	}
	
	protected void clearToNets()
	{
	}
	
	/**
	 * Returns null when there are no names or in greedy mode; otherwise it returns the score of
	 * the connections as they stood before the run.
	 */
	public Double optimize(List<String> personalities)
	{	
		if(personalities.isEmpty())
		{
			ALog.logWarn("There are no defined pin personalities in common.");
			return null;
		}
		
		// Fixed pins and their partners are removed from mMap before either optimizer reads the
		// pin lists.
		removeFixedNets(personalities);
		
		if (mGreedy)
		{

			ArrayList<HierPin> from = new ArrayList<HierPin>();
			ArrayList<HierPin> to = new ArrayList<HierPin>();

			for (final String s : personalities)
			{
				// Copying into from and to lets the sorts below reorder the pins without
				// reordering the stored lists in mMap.
				to.clear();
				from.clear();
				
				ArrayList<HierPin> fromDPP = getDPPOf(mDPs.get(0), s);
				ArrayList<HierPin> toDPP = getDPPOf(mDPs.get(1), s);
				
				for(HierPin dpp: fromDPP)
				{
					from.add(dpp);
				}
				for(HierPin dpp: toDPP)
				{
					to.add(dpp);
				}
						
				// Existing to-side connections are dropped by setting each pin's net to the
				// template's unused net before assignment.
				Net unused = mDPs.get(1).getDeviceTemplate().getNetUnused();
				for(HierPin dpp: to)
				{
					dpp.getPin().setNet(unused);
				}
				
				// A new PortPairOpt is created for each personality, so greedy pairs only form
				// between pins of the same personality.
				PortPairOpt ppo = new PortPairOpt();
				Collections.sort(from);
				Collections.sort(to);
				ppo.setAPorts(from);
				ppo.setBPorts(to);
				ppo.setFilter(false);
				ppo.assign();
			}
			
			
			return null;
		}
		else
		{
			mGCO = new GeneticConnectionOptimizer();
			// The static reference lets updateConnections record the final score on the same
			// optimizer.
			GeneticConnectionOptimizer.theGCO = mGCO;

			ArrayList<HierPin> from = new ArrayList<HierPin>();
			ArrayList<HierPin> to = new ArrayList<HierPin>();

			// Unlike the greedy branch, all personalities are pooled into one A set and one B set.
			for (final String s : personalities)
			{
				ArrayList<HierPin> thisFrom = getDPPOf(mDPs.get(0), s);
				ArrayList<HierPin> thisTo = getDPPOf(mDPs.get(1), s);

				from.addAll(thisFrom);
				to.addAll(thisTo);
			}

			mGCO.setASet(from);
			mGCO.setBSet(to);

			// Scored before the to-side pins are moved to the unused net, so startScore reflects
			// the connections that existed before the run.
			Double score = mGCO.scoreCurrent();
			
			Net unused = mDPs.get(1).getDeviceTemplate().getNetUnused();
			for(HierPin dpp: to)
			{
				dpp.getPin().setNet(unused);
			}

			mGCO.startScore = score;
				
			// Registered under the current database's string form; the finishing callback notifies
			// mS and releases the wait in optimize().
			GeneticOptimizerBroker.addFinishingFunction(OrbitIO.getCurDb().toString(), this);
			mGCO.optimizeGenetically(mByTime, mStoppingNumber, mMaxPopulation);			
			
			return score;
		}
	}

	@Override
	public void onGeneticOptimizationFinished()
	{	
		synchronized (mS)
		{
			mS.notify();
		}
	}

	/**
	 * For each connected pair, a first pin on the unused net gets a fresh unique name from a
	 * "NewNet" generator, while one that is already connected keeps its net and reuses its topmost
	 * name. The second pin is then mapped under that same name, so both sides end on one net.
	 */
	protected static void updateConnections(GenericConnectionOptimizer co)
	{
		ArrayList<APair<HierPin, HierPin>> created = co.mGCO.getConnected();

		NameGenerator ng = new NameGenerator("NewNet");
		for (APair<HierPin, HierPin> pair : created)
		{
			// The first side stops at a path built from the first element of mDPs[0], while the
			// second side stops at mDPs[1] itself.
			DevicePath stopPathA = pair.first.getPath().pathToParent(new DevicePath(co.mDPs.get(0).getFirst()));
			String netName = null;
			if(pair.first.getNet().isUnused())
			{
				netName = Net.findAUniqueNetName(ng);
				NetMap.mapThroughPath(stopPathA, pair.first.getPinTemplate(), netName);
			}
			else
			{
				NetMap.mapThroughPath(stopPathA, pair.first.getNet());
				netName = NetMap.getTopmostNet(pair.first.getNet(), stopPathA).getName();
			}
			DevicePath stopPathB = pair.second.getPath().pathToParent(co.mDPs.get(1));
			NetMap.mapThroughPath(stopPathB, pair.second.getPinTemplate(), netName);
		}

		OrbitIO.getApp().refreshCurrentView(false);

		// Rescored after the nets are mapped and the view is refreshed, giving endScore to compare
		// with startScore.
		Double score = GeneticConnectionOptimizer.theGCO.scoreCurrent();
		GeneticConnectionOptimizer.theGCO.endScore = score;
	}

	/**
	 * Both strings are resolved against the current database, and the first one that fails returns
	 * false before mDPs or mMap change.
	 */
	public boolean init(final String dp1, final String dp2)
	{
		Db db = OrbitIO.getCurDb();
		DevicePath thisdp1 = DevicePath.fromString(db, dp1);
		DevicePath thisdp2 = DevicePath.fromString(db, dp2);

		if (thisdp1 == null)
		{
			ALog.logWarn(dp1 + " is not a device");
			return false;
		}
		if (thisdp2 == null)
		{
			ALog.logWarn(dp2 + " is not a device");
			return false;
		}

		final ArrayList<DevicePath> dps = new ArrayList<DevicePath>();
		dps.add(thisdp1);
		dps.add(thisdp2);

		init(dps);

		return true;
	}

	/**
	 * mMap is not cleared here; addPort reuses existing entries and skips pins that are already
	 * present.
	 */
	public void init(final List<DevicePath> dps)
	{
		mDPs = dps;
		createEquivPersonalities();
	}

	/**
	 * A pin with several port personalities is added once under each personality name.
	 */
	protected void createEquivPersonalities()
	{

		for (final DevicePath dp : mDPs)
		{
			for (final DevicePath dpChild : dp.getDescendants())
			{
				for (final PinInstance dport : dpChild.getLast().getPins())
				{
					final HierPin dpp = new HierPin(dpChild, dport);
					PersonalityMap.getPersonalities(Personality.Type.PORT, dport, dpChild)
							.forEach(persMap -> addPort(persMap.getPersonality().getName(), dpp));
				}
			}
		}
	}

	/**
	 * Pins are grouped by the substrate path of their own path, and lookups by an mDPs entry only
	 * match when that entry is sameAs such a substrate path.
	 */
	protected void addPort(String pName, HierPin dpp)
	{
		DevicePath substratePathofIncoming = dpp.getPath().pathToSubstrate();

		PersName2DPPList pBlock = null;
		for (final PersName2DPPList p : mMap)
		{
			if (p.persName.equals(pName))
			{
				pBlock = p;
				break;
			}
		}
		if (pBlock == null)
		{
			pBlock = new PersName2DPPList();
			pBlock.persName = pName;
			mMap.add(pBlock);
		}

		DevicePath2PortList dpBlock = null;
		for (final DevicePath2PortList dPath : pBlock.dpList)
		{
			if (dPath.dp.sameAs(substratePathofIncoming))
			{
				dpBlock = dPath;
				break;
			}
		}
		if (dpBlock == null)
		{
			dpBlock = new DevicePath2PortList();
			dpBlock.dp = substratePathofIncoming;
			pBlock.dpList.add(dpBlock);

		}

		if (!dpBlock.portList.contains(dpp))
		{
			dpBlock.portList.add(dpp);
		}
	}

	/**
	 * Names are returned in mMap order without duplicates; the caller sorts them.
	 */
	protected ArrayList<String> getPersonalitiesOfDevicePath(final DevicePath dp)
	{
		ArrayList<String> ret = new ArrayList<String>();
		for (final PersName2DPPList p : mMap)
		{
			for (final DevicePath2PortList dPath : p.dpList)
			{
				if (dPath.dp.sameAs(dp))
				{
					if(!ret.contains(p.persName))
					{
						ret.add(p.persName);
					}
				}
			}
		}
		return ret;
	}

	protected boolean devicePathHasPersonality(final DevicePath dp, String pName)
	{
		for (final PersName2DPPList p : mMap)
		{
			if (p.persName.equals(pName))
			{
				for (final DevicePath2PortList dPath : p.dpList)
				{
					if (dPath.dp.sameAs(dp))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * List.remove(Object) removes only the first equal pin in each matching list.
	 */
	protected void removeDPP(final DevicePath dp, final String pName, final HierPin dpp)
	{
		for (final PersName2DPPList p : mMap)
		{
			if (p.persName.equals(pName))
			{
				for (final DevicePath2PortList dPath : p.dpList)
				{
					if (dPath.dp.sameAs(dp))
					{
						dPath.portList.remove(dpp);
					}
				}
			}
		}
	}

	/**
	 * Returns the stored list itself, so callers that change it change mMap; a missing name or
	 * path yields a new empty list whose changes are lost.
	 */
	protected ArrayList<HierPin> getDPPOf(final DevicePath dp, final String pName)
	{
		ArrayList<HierPin> ret = new ArrayList<HierPin>();
		for (final PersName2DPPList p : mMap)
		{
			if (p.persName.equals(pName))
			{
				for (final DevicePath2PortList dPath : p.dpList)
				{
					if (dPath.dp.sameAs(dp))
					{
						return dPath.portList;
					}
				}
			}
		}
		return ret;
	}
}

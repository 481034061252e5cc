package com.velvevik.orbit.drc;

import com.velvevik.acl.APair;
import com.velvevik.acl.IslandSeparation;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Implements the Pin2PinSep class. 
 * Implementation currently provides a simple O(n^2) bounded min/max pin 
 * enforcement with error summaries.
 *
 */
public class Pin2PinSep
{
	/**
	 * Must be filled by loadCandidates or findCandidates before lessThan or moreThan is called.
	 */
	ArrayList<HierPin> dpps;
	ArrayList<Layer> layers;
	
	public void loadCandidates(ArrayList<HierPin> dpp)
	{
		this.dpps = dpp;
	}
	
	/**
	 * Finds pin pairs that are no further apart than the given distance.
	 *
	 * @param dist the minimum distance
	 * @return the violation records
	 */
	public ArrayList<DRCRecord> lessThan(long dist)
	{
		updateProgress( false, 0, "Min Clearance Check" );
		ArrayList<DRCRecord> records = new ArrayList<>();
		Db db = OrbitIO.getCurDb();
		Unit unit = Design.getUnit(db);
		
		// determine what layers are in use by the candidate pins
		deriveUsedLayers();
		int numPorts = dpps.size();
		int errors = 0;
		for (int i = 0; i < numPorts; i++)
		{
			// move to consume the range [0,99]
			double percent = (double)i / numPorts;
			updateProgress(false, percent, "Errors: " + errors);

			// Starting at i + 1 visits each unordered pair once and never pairs a pin with itself.
			for (int j = i + 1; j < numPorts; j++)
			{
				// A close pair gets one record per layer used by any candidate, even though the
				// distance does not depend on layer. Three layers give three records for the same
				// pair.
				for (Layer l: layers)
				{
					// check for conflict
					APoint2D p1 = dpps.get(i).getWorldLoc();
					APoint2D p2 = dpps.get(j).getWorldLoc();

					long thisDist = p1.distance(p2);
					// The limit is inclusive: a pair exactly dist apart is reported.
					if (thisDist <= dist)
					{
						DRCRecord r = new DRCRecord();
						r.dist = thisDist;
						r.dpp1 = new HierPin(dpps.get(i));
						r.dpp2 = new HierPin(dpps.get(j));
						r.layer = l;
						r.type = DRCRecord.Type.BumpMin;
						String thisUserDist = unit.toUserStr(thisDist);
						r.explanation = "Bumps Closer Than Minimum Distance " + r.dpp1.toString()+ 
								" and " + r.dpp2.toString() +
								" are " + thisUserDist + " apart on layer " + l.getName();
						records.add(r);
						errors++;
					}
				}
			}
		}

		updateProgress( true, 1, "Done" );
		return records;
	}
	
	/**
	 * Finds neighbouring pin islands separated by more than the given distance.
	 *
	 * @param dist the maximum distance
	 * @return the violation records
	 */
	public ArrayList<DRCRecord> moreThan(long dist)
	{
		ArrayList<DRCRecord> records = new ArrayList<>();
		
		IslandSeparation<HierPin> islandSeparation = new IslandSeparation();
		
		for ( final HierPin dpp : dpps )
		{
			islandSeparation.addObject(dpp, dpp.getWorldBounds());		
		}
		
		islandSeparation.group(dist);
		int count = islandSeparation.getIslandCount();
		// Fewer than two islands cannot violate a maximum separation.
		if (count<2)
			return records;

		// Each island is compared with the next index, and the last wraps to island 0. Three
		// islands give 0-1, 1-2 and 2-0. With two, the wrap would repeat 0-1, so only one record
		// is made.
		for (int i=0; i<count; i++)
		{
			ArrayList<ARect> ris = islandSeparation.getRsOfIsland( i ); 
			int next = i + 1;
			if ( i==count-1)
			{
				next = 0;
				if ( count == 2 )
					return records;
			}
			ArrayList<ARect> rjs = islandSeparation.getRsOfIsland( next ); 

			APair<ARect, ARect> rij = getClosestPair(ris, rjs);
			ARect ri = rij.first;
			ARect rj = rij.second;
			DRCRecord r = new DRCRecord();
			ALine l = ri.distanceToRect(rj);
			// A null line is treated as distance 0.
			if (l==null)
				r.dist = 0;
			else
				r.dist = l.getLength();
			// Maximum-gap records carry only the two rectangles, with no pins, layer or
			// explanation.
			r.dpp1 = null;
			r.dpp2 = null;
			r.layer = null;
			r.r1 = ri;
			r.r2 = rj;
			r.type = DRCRecord.Type.BumpMax;
			records.add(r);
		}
		return records;
	}
	
	/**
	 * Gets the closest pair.
	 *
	 * @param ris the rectangles of the first island
	 * @param rjs the rectangles of the second island
	 * @return the closest pair
	 */
	APair<ARect, ARect> getClosestPair(ArrayList<ARect> ris, ArrayList<ARect> rjs)
	{
		// Ties keep the first pair found. Returns null if either list is empty.
		APair<ARect, ARect> best = null;
		long bestDist=0;
		
		for (ARect ri : ris)
			for (ARect rj : rjs)
			{
				long thisDist=0;
				ALine v= ri.distanceToRect(rj);
				if (v==null)
					thisDist=0;
				else
					thisDist = ri.distanceToRect(rj).getLength();
				if (best==null || thisDist < bestDist)
				{
					best = new APair<>(ri, rj);
					bestDist = thisDist;
				}
			}
		
		return best;
	}
	

	/**
	 * Determines what layers are active/used.
	 *
	 */
	protected void deriveUsedLayers()
	{
		Set<Layer>		layerSet = new HashSet<>();

		// build the set of layers
		for ( HierPin dpp : dpps )
		{
			PinTemplate pad = dpp.getPinTemplate();
			pad.getLayersInUse().forEach(layerSet::add);
		}

		// Union over all candidates. The order comes from a HashSet, so layer order in the records
		// is not fixed.
		this.layers = new ArrayList<>(layerSet);
	}

	//
	// Pin separation
	//
	protected void findCandidates( DevicePath path )
	{
		ArrayList<HierPin> dpp = new ArrayList<>();
		for ( DevicePath dp : path.getDescendants() )
		{
			for (  PinInstance dPort : dp.getLast().getPins() )
			{
				// keep just bumps
				if ( dPort.getType() == PinTemplate.Type.BUMPPAD || 
						dp.getDeviceTemplate().getType() == DeviceTemplate.Type.BUMP )
				{
					dpp.add( new HierPin( dp, dPort) );							
				}
			}
		}

		loadCandidates(dpp);
	}

	public static ArrayList<DRCRecord> drcBumps( long minDist, long maxDist, DevicePath path )
	{
		Pin2PinSep p2ps = new Pin2PinSep();

		// add all the bumps to the class for processing
		p2ps.findCandidates( path );

		// run the dependent computations
		ArrayList<DRCRecord> rtn = new ArrayList<>();
		// A limit of zero or less disables that half, and both at zero return an empty list. rtn
		// is replaced here, so the max results must be appended after it.
		if ( minDist > 0 )
		{
			// -- pins that are too close
			rtn = p2ps.lessThan(minDist);
		}
		if ( maxDist > 0 )
		{
			// -- pins that are too far from each other
			rtn.addAll( p2ps.moreThan(maxDist) );
		}
		return rtn;
	}
	
	//-------------------------------------------------------------------------
	// Progress management
	//-------------------------------------------------------------------------

	/**
	 * Implements the LoadListener interface.
	 *
	 */
	public static interface LoadListener
	{
		public void stats(int percent, boolean done, String data );
	}

	/** The load listener. */
	protected static LinkedList< LoadListener >	sLoadListener;
	/**
	 * Listeners are static, shared by every instance and every run.
	 */
	static
	{
		sLoadListener = new LinkedList<>();
	}

	/**
	 * Adds a listener.
	 *
	 * @param l the listener
	 * @return true, if successful
	 */
	public static boolean addLoadListener( LoadListener l )
	{
		return sLoadListener.add( l );
	}

	/**
	 * Removes the listener.
	 *
	 * @param l the listener
	 * @return true, if successful
	 */
	public static boolean removeLoadListener( LoadListener l )
	{
		return sLoadListener.remove( l );
	}
	
	/**
	 * Fire percent update.
	 *
	 * @param percent the percent
	 * @param done the done
	 * @param data the data
	 */
	protected static void firePercentUpdate(int percent, boolean done, String data)
	{
		for ( LoadListener l : sLoadListener )
			l.stats( percent, done, data );
	}

	/**
	 * Update progress by %.
	 *
	 * @param done the done
	 * @param percent the percent
	 * @param data the data
	 */
	public static void updateProgress(boolean done, double percent, String data)
	{
		// Scales a 0 to 1 fraction and truncates it: 0.257 becomes 25.
		int iPercent =(int) ((double)percent*100);
		firePercentUpdate(iPercent, done, data);
	}
}

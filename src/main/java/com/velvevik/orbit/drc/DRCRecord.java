/*
 * Holds one bump-separation finding: the pins or rectangles involved, layer, measured distance,
 * text and kind, and sorts findings by ascending distance.
 */
package com.velvevik.orbit.drc;

import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.HierPin;

/**
 * Implements the DRCRecord class.
 *
 */
public class DRCRecord implements Comparable<DRCRecord>
{
	public enum Type{BumpMin, BumpMax};
	
	HierPin dpp1;
	HierPin dpp2;
	
	ARect r1;
	ARect r2;

	String explanation;
	Layer layer;
	long dist;
	Type type;
	
	/** (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(DRCRecord o)
	{
		if (this.dist<o.dist)
			return -1;

		if (this.dist>o.dist)
			return 1;

		// Equal distances fall back to enum order, so BumpMin sorts before BumpMax.
		return type.compareTo(o.type);
	}
}

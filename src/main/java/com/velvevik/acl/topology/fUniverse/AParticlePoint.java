/*
 * Holds a mutable 3D position in public long fields, compared and hashed by all three coordinates
 * so that equal positions hash alike.
 */
package com.velvevik.acl.topology.fUniverse;

/**
 * Position of a particle in the force universe, in database units.
 */
public class AParticlePoint {
	public long x;
	public long y;
	public long z;

	public AParticlePoint() {
	}

	public AParticlePoint(long x, long y, long z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AParticlePoint)) {
			return false;
		}
		AParticlePoint p = (AParticlePoint) o;
		return x == p.x && y == p.y && z == p.z;
	}

	@Override
	public int hashCode() {
		// The weights 961 (31*31) and 31 separate the axes, so (1,0,0) hashes to 961 while (0,0,1)
		// hashes to 1.
		return Long.hashCode(x) * 961 + Long.hashCode(y) * 31 + Long.hashCode(z);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}

package com.velvevik.acl.geom.delaunay;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

/**
 * An edge of a Delaunay triangulation: the owners of its two sites and their points.
 */
public class ADelauneyEdge<T> {
	protected final T mP1;
	protected final T mP2;
	protected final APoint2D mV1;
	protected final APoint2D mV2;

	public ADelauneyEdge(T p1, T p2, APoint2D v1, APoint2D v2) {
		mP1 = p1;
		mP2 = p2;
		mV1 = v1;
		mV2 = v2;
	}

	public T getP1() {
		return mP1;
	}

	public T getP2() {
		return mP2;
	}

	public APoint2D getV1() {
		return mV1;
	}

	public APoint2D getV2() {
		return mV2;
	}

	public ALine getLine() {
		return new ALine(mV1, mV2);
	}

	@Override
	public String toString() {
		return mV1 + "-" + mV2;
	}
}

/*
 * Extends the library Delaunay triangulation so that each edge is built as a caller-chosen edge
 * class. Vertices are added with an owner object. Edges arrive through outputEdge and are built by
 * reflection in addEdge. They are kept in one list that getEdges returns whole or filtered by
 * owner, and clear empties that list between runs.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.delaunay.ADelaunay;
import com.velvevik.acl.geom.delaunay.ADelauneyEdge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Single Layer Router Delaunay triangulation
 */
public class SingleLayerRouterDelaunay<T, C extends ADelauneyEdge<T>> extends ADelaunay<T> {

	public void clear() {
		if (mEdges != null) {
			mEdges.clear();
		}
	}

	/**
	 * Created on the first edge and null until then; readers treat null as no edges.
	 */
	private ArrayList<C> mEdges = null; // Delaunay edges after generation by parent
	private Class<C> mEdgeType;

	public SingleLayerRouterDelaunay(Class<C> type) {
		mEdgeType = type;

	}

	public void addVertex(APoint2D p, T owner) {
		addSite(p, owner);
	}

	// Callback from Delaunay
	public void outputEdge(T object0, T object1, APoint2D v0, APoint2D v1) {
		addEdge(object0, object1, v0, v1);
	}

	public C addEdge(T object0, T object1, APoint2D v0, APoint2D v1) {
		C e = null;
		try {
			// The edge class needs a public constructor taking two Topstacle owners and two
			// points. If the lookup or call fails, the error is logged and a null edge is still
			// added and returned.
			Constructor<C> ctor = mEdgeType.getConstructor(Topstacle.class, Topstacle.class, APoint2D.class,
					APoint2D.class);
			e = ctor.newInstance(object0, object1, v0, v1);
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e1) {
			ALog.logError(e1);
		}
		if (mEdges == null) {
			mEdges = new ArrayList<C>();
		}
		mEdges.add(e);
		return e;
	}

	public IterableIterator<C> getEdges() {
		if (mEdges == null) {
			return AEmptyItr.create();
		} else {
			return new AIterableItr<C>(mEdges.iterator());
		}
	}

	public ArrayList<C> getEdges(T object) {
		ArrayList<C> edges = new ArrayList<C>();
		if (mEdges == null) {
			return edges;
		}
		for (C e : mEdges) {
			// Compares by identity, so only edges whose either end is this exact owner object are
			// returned.
			if ((e.getP1() == object) || (e.getP2() == object)) {
				edges.add(e);
			}
		}
		return edges;
	}

}

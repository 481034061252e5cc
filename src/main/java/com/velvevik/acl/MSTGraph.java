/*
 * Holds a tree as two plain lists, nodes and edges, which addNode and addEdge fill. The getters
 * return the live lists, not copies.
 */
package com.velvevik.acl;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree found by AMinSpanTree: its nodes and its weighted edges.
 */
public class MSTGraph<V, W> {

	/**
	 * An edge between two nodes, with its weight; toString gives, for example, a-b(3).
	 */
	public static class Edge<V, W> {
		protected final V mP0;
		protected final V mP1;
		protected final W mWeight;

		public Edge(V p0, V p1, W weight) {
			mP0 = p0;
			mP1 = p1;
			mWeight = weight;
		}

		public V getP0() {
			return mP0;
		}

		public V getP1() {
			return mP1;
		}

		public W getWeight() {
			return mWeight;
		}

		@Override
		public String toString() {
			return mP0 + "-" + mP1 + "(" + mWeight + ")";
		}
	}

	protected final List<V> mNodes = new ArrayList<>();
	protected final List<Edge<V, W>> mEdges = new ArrayList<>();

	public void addNode(V v) {
		mNodes.add(v);
	}

	public void addEdge(V p0, V p1, W weight) {
		mEdges.add(new Edge<>(p0, p1, weight));
	}

	public List<V> getNodes() {
		return mNodes;
	}

	public List<Edge<V, W>> getEdges() {
		return mEdges;
	}
}

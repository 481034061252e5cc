package com.velvevik.acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Minimum spanning tree over a complete graph whose edge weights come from a distance function
 * (Prim's method, n squared distance calls).
 */
public class AMinSpanTree<V> {

	/**
	 * The tree joining all nodes with the least total weight: n - 1 edges for n nodes, each from a
	 * node already in the tree (P0) to the node it adds (P1).
	 */
	public <W extends Comparable<? super W>> MSTGraph<V, W> find(Collection<? extends V> nodes, BiFunction<? super V, ? super V, ? extends W> dist) {
		MSTGraph<V, W> g = new MSTGraph<>();
		List<V> list = new ArrayList<>(nodes);
		int n = list.size();
		for (V v : list) {
			g.addNode(v);
		}
		if (n < 2) {
			return g;
		}
		boolean[] in = new boolean[n];
		List<W> best = new ArrayList<>();
		int[] from = new int[n];
		for (int i = 0; i < n; i++) {
			best.add(null);
		}
		in[0] = true;
		for (int i = 1; i < n; i++) {
			best.set(i, dist.apply(list.get(0), list.get(i)));
			from[i] = 0;
		}
		for (int k = 1; k < n; k++) {
			int next = -1;
			for (int i = 0; i < n; i++) {
				if (!in[i] && (next < 0 || best.get(i).compareTo(best.get(next)) < 0)) {
					next = i;
				}
			}
			in[next] = true;
			g.addEdge(list.get(from[next]), list.get(next), best.get(next));
			for (int i = 0; i < n; i++) {
				if (!in[i]) {
					W d = dist.apply(list.get(next), list.get(i));
					if (d.compareTo(best.get(i)) < 0) {
						best.set(i, d);
						from[i] = next;
					}
				}
			}
		}
		return g;
	}
}

package com.velvevik.acl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;

/**
 * Groups objects into islands: two objects are in the same island when a chain of objects leads
 * from one to the other with no gap wider than the grouping distance between neighbours.
 * Progress goes to the listeners while the work runs.
 */
public class IslandSeparation<T> extends AProgress.ProviderImpl {

	protected final List<T> mObjects = new ArrayList<>();
	protected final List<ARect> mRects = new ArrayList<>();
	protected final List<List<Integer>> mIslands = new ArrayList<>();

	public void addObject(T o, ARect r) {
		mObjects.add(o);
		mRects.add(new ARect(r));
	}

	int find(int[] parent, int i) {
		while (parent[i] != i) {
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}

	ARect world() {
		ARect w = ARect.createAFaultyRect();
		for (ARect r : mRects) {
			w.expand(r);
		}
		return w;
	}

	/**
	 * Forms the islands: objects whose rectangles are at most dist apart (touching is 0) join the
	 * same island. Islands are numbered in the order of their first object.
	 */
	public void group(long dist) {
		int n = mRects.size();
		int[] parent = new int[n];
		Binner<Integer> index = new Binner<>();
		if (n > 0) {
			index.setWorld(world());
		}
		for (int i = 0; i < n; i++) {
			parent[i] = i;
			index.insert(i, mRects.get(i));
		}
		for (int i = 0; i < n; i++) {
			ARect r = mRects.get(i);
			for (Integer j : index.intersects(r.expandBy(dist))) {
				if (j != i && r.distanceTo(mRects.get(j)) <= dist) {
					parent[find(parent, i)] = find(parent, j);
				}
			}
			if (n > 100 && i % (n / 100) == 0) {
				fireProgressUpdate(this, (int) (100L * i / n), "Grouping");
			}
		}
		mIslands.clear();
		java.util.Map<Integer, List<Integer>> byRoot = new java.util.LinkedHashMap<>();
		for (int i = 0; i < n; i++) {
			byRoot.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(i);
		}
		mIslands.addAll(byRoot.values());
	}

	public int getIslandCount() {
		return mIslands.size();
	}

	public ArrayList<ARect> getRsOfIsland(int island) {
		ArrayList<ARect> ans = new ArrayList<>();
		for (int i : mIslands.get(island)) {
			ans.add(mRects.get(i));
		}
		return ans;
	}

	public ArrayList<T> getObjectsOfIsland(int island) {
		ArrayList<T> ans = new ArrayList<>();
		for (int i : mIslands.get(island)) {
			ans.add(mObjects.get(i));
		}
		return ans;
	}

	/**
	 * The empty parts of world: world is cut into squares max wide, and every square that no
	 * object rectangle touches is returned. Empty for no world or max of 0 or less.
	 */
	public LinkedList<ARect> reduce(long max, ARect world) {
		LinkedList<ARect> ans = new LinkedList<>();
		if (world == null || max <= 0) {
			return ans;
		}
		Binner<Integer> index = new Binner<>(world);
		for (int i = 0; i < mRects.size(); i++) {
			index.insert(i, mRects.get(i));
		}
		long cols = Math.max(1, (world.width() + max - 1) / max);
		long rows = Math.max(1, (world.height() + max - 1) / max);
		for (long c = 0; c < cols; c++) {
			for (long w = 0; w < rows; w++) {
				long x0 = world.left() + c * max;
				long y0 = world.bottom() + w * max;
				ARect cell = new ARect(x0, y0, Math.min(x0 + max, world.right()), Math.min(y0 + max, world.top()));
				if (index.findAnyIntersect(cell) == null) {
					ans.add(cell);
				}
			}
			fireProgressUpdate(this, (int) (100L * (c + 1) / cols), "Finding empty areas");
		}
		return ans;
	}
}

package com.velvevik.acl.topology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.geom.ARect;

/**
 * A spatial index that cuts its world rectangle into a grid of bins and files each item in every
 * bin its rectangle touches. Items reaching outside the world (or added before setWorld) go to
 * one overflow list that every search also reads, so they are still found. Setting a new world
 * files the items again.
 */
public class Binner<T> implements SpatialIndex2D<T> {

	/** Bins along each axis. */
	public static final int DEFAULT_BINS = 64;

	protected ARect mWorld;
	protected int mBins = DEFAULT_BINS;
	protected long mBinW = 1;
	protected long mBinH = 1;
	protected Map<Long, List<T>> mBinMap = new HashMap<>();
	protected List<T> mOverflow = new ArrayList<>();
	protected Map<T, ARect> mRects = new LinkedHashMap<>();

	public Binner() {
	}

	public Binner(ARect world) {
		setWorld(world);
	}

	public ARect getWorld() {
		return mWorld;
	}

	/**
	 * Sets the area the bins cover and refiles every item.
	 */
	public void setWorld(ARect world) {
		mWorld = world == null ? null : new ARect(world);
		if (mWorld != null) {
			mBinW = Math.max(1, (mWorld.width() + mBins - 1) / mBins);
			mBinH = Math.max(1, (mWorld.height() + mBins - 1) / mBins);
		}
		mBinMap.clear();
		mOverflow.clear();
		for (Map.Entry<T, ARect> e : mRects.entrySet()) {
			file(e.getKey(), e.getValue());
		}
	}

	int col(long x) {
		return (int) Math.max(0, Math.min(mBins - 1, Math.floorDiv(x - mWorld.left(), mBinW)));
	}

	int row(long y) {
		return (int) Math.max(0, Math.min(mBins - 1, Math.floorDiv(y - mWorld.bottom(), mBinH)));
	}

	static long key(int c, int r) {
		return ((long) c << 32) | r;
	}

	void file(T item, ARect r) {
		if (mWorld == null || !mWorld.inOrOnRect(r)) {
			mOverflow.add(item);
			return;
		}
		for (int c = col(r.left()); c <= col(r.right()); c++) {
			for (int w = row(r.bottom()); w <= row(r.top()); w++) {
				mBinMap.computeIfAbsent(key(c, w), k -> new ArrayList<>()).add(item);
			}
		}
	}

	void unfile(T item, ARect r) {
		if (mWorld == null || !mWorld.inOrOnRect(r)) {
			mOverflow.remove(item);
			return;
		}
		for (int c = col(r.left()); c <= col(r.right()); c++) {
			for (int w = row(r.bottom()); w <= row(r.top()); w++) {
				List<T> l = mBinMap.get(key(c, w));
				if (l != null) {
					l.remove(item);
				}
			}
		}
	}

	@Override
	public void insert(T item, ARect rect) {
		remove(item);
		ARect r = new ARect(rect).normalize();
		mRects.put(item, r);
		file(item, r);
	}

	@Override
	public boolean remove(T item) {
		ARect r = mRects.remove(item);
		if (r == null) {
			return false;
		}
		unfile(item, r);
		return true;
	}

	@Override
	public void clear() {
		mRects.clear();
		mBinMap.clear();
		mOverflow.clear();
	}

	@Override
	public int size() {
		return mRects.size();
	}

	@Override
	public ARect getRect(T item) {
		ARect r = mRects.get(item);
		return r == null ? null : new ARect(r);
	}

	public Set<T> getAll() {
		return mRects.keySet();
	}

	//! the items whose rectangle touches area (every item when area is null: no bound) and passes filter
	List<T> find(ARect area, Predicate<ARect> filter, boolean firstOnly) {
		Set<T> seen = new LinkedHashSet<>();
		List<T> ans = new ArrayList<>();
		if (area == null) {
			for (T item : mRects.keySet()) {
				if (filter == null || filter.test(mRects.get(item))) {
					ans.add(item);
					if (firstOnly) {
						return ans;
					}
				}
			}
			return ans;
		}
		ARect q = new ARect(area).normalize();
		List<List<T>> lists = new ArrayList<>();
		lists.add(mOverflow);
		if (mWorld != null && mWorld.intersects(q)) {
			for (int c = col(q.left()); c <= col(q.right()); c++) {
				for (int w = row(q.bottom()); w <= row(q.top()); w++) {
					List<T> l = mBinMap.get(key(c, w));
					if (l != null) {
						lists.add(l);
					}
				}
			}
		}
		for (List<T> l : lists) {
			for (T item : l) {
				if (!seen.add(item)) {
					continue;
				}
				ARect r = mRects.get(item);
				if (r.intersects(q) && (filter == null || filter.test(r))) {
					ans.add(item);
					if (firstOnly) {
						return ans;
					}
				}
			}
		}
		return ans;
	}

	@Override
	public IterableIterator<T> intersects(ARect r) {
		return new AIterableItr<T>(find(r, null, false).iterator());
	}

	@Override
	public IterableIterator<T> intersects(ARect r, Predicate<ARect> filter) {
		return new AIterableItr<T>(find(r, filter, false).iterator());
	}

	/**
	 * One item whose rectangle touches r, or null.
	 */
	public T findAnyIntersect(ARect r) {
		List<T> l = find(r, null, true);
		return l.isEmpty() ? null : l.get(0);
	}
}

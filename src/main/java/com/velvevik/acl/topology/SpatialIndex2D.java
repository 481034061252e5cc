package com.velvevik.acl.topology;

import java.util.function.Predicate;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.geom.ARect;

/**
 * Items with a rectangle each, found by the rectangles they touch. A rectangle touches another
 * when they share any point, edges included.
 */
public interface SpatialIndex2D<T> {

	/**
	 * Adds item with rect, or moves it to rect when it is in the index already.
	 */
	void insert(T item, ARect rect);

	/**
	 * @return whether item was in the index
	 */
	boolean remove(T item);

	void clear();

	int size();

	/**
	 * The rectangle stored for item, or null.
	 */
	ARect getRect(T item);

	/**
	 * The items whose rectangle touches r, each once.
	 */
	IterableIterator<T> intersects(ARect r);

	/**
	 * As intersects(r), without the items whose rectangle the filter turns down.
	 */
	IterableIterator<T> intersects(ARect r, Predicate<ARect> filter);
}

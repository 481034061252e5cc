package com.velvevik.acl.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.velvevik.acl.ALog;

/**
 * Graphical output for debugging: code under study adds shapes (lines, rectangles, any shape);
 * a finished batch is published to the listeners (a view that draws them) and written to the
 * debug log. With auto close on (the default) every shape added is published at once; with it
 * off, shapes are collected until flush() or close().
 */
public final class GOD {

	private static final List<AGeom> sShapes = new ArrayList<>();
	private static final List<AGeom> sPending = new ArrayList<>();
	private static final List<Consumer<List<AGeom>>> sListeners = new CopyOnWriteArrayList<>();
	private static boolean sAutoClose = true;

	private GOD() {
	}

	/**
	 * Listeners get the whole list of shapes shown after each publish.
	 */
	public static void addListener(Consumer<List<AGeom>> l) {
		sListeners.add(l);
	}

	public static void removeListener(Consumer<List<AGeom>> l) {
		sListeners.remove(l);
	}

	public static synchronized void setAutoClose(boolean autoClose) {
		sAutoClose = autoClose;
	}

	/**
	 * Forgets every shape shown or pending.
	 */
	public static void reset() {
		synchronized (GOD.class) {
			sShapes.clear();
			sPending.clear();
		}
		publish();
	}

	public static void geom(AGeom g, boolean reset) {
		if (reset) {
			reset();
		}
		boolean now;
		synchronized (GOD.class) {
			sPending.add(g);
			now = sAutoClose;
		}
		if (now) {
			flush();
		}
	}

	public static void line(long x0, long y0, long x1, long y1, boolean reset) {
		geom(new ALine(x0, y0, x1, y1), reset);
	}

	public static void rect(ARect r, boolean reset) {
		geom(new ARect(r), reset);
	}

	/**
	 * Publishes the pending shapes.
	 */
	public static void flush() {
		List<AGeom> batch;
		synchronized (GOD.class) {
			batch = new ArrayList<>(sPending);
			sPending.clear();
			sShapes.addAll(batch);
		}
		for (AGeom g : batch) {
			ALog.logDebug("GOD %s", g);
		}
		publish();
	}

	/**
	 * Ends a batch: publishes what is pending.
	 */
	public static void close() {
		flush();
	}

	public static synchronized List<AGeom> getShapes() {
		return Collections.unmodifiableList(new ArrayList<>(sShapes));
	}

	private static void publish() {
		List<AGeom> all = getShapes();
		for (Consumer<List<AGeom>> l : sListeners) {
			l.accept(all);
		}
	}
}

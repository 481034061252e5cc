package com.velvevik.orbit;

import com.velvevik.acl.db.std.Net;

import java.util.LinkedList;

/**
 * Static Retainer for listeners to know what to change stuff in orbit to follow changes in DBMs going on elsewhere
 * For example, if a component pad has been modified in a personality viewer, and I update the pad, I can tell PCM to follow the user to the new object
 * This would be preferable to every happening and direct listener subscription for every object
 *
 * This has become a kind of silly form of indirection that turns 
 * 	o.firePropertyChange(PROP,o,null); 
 * into:
 * 	if (o is Foo)
 * 		for (listener)listener.locateFoo(o)
 * which is stupid because most properties are like foo, some bar, some baz
 *
 * So not a good model, I think it needs to be replaced by the following:
 * 	ObjectServer.getServer(o).notify(PROP,o);
 * which will keep the firePropertyChange model, and for each listener, if it extends an 
 * interface, then notify becomes a type check & cast for that interface, and listeners may 
 * be aggregated (ie. ui.locator), or simply retained in a map:
 * 	map.put(class,interface,listener)
 * which is similar but has similar type complexity.
 *
 * Really, the problem is the overloading of the return type: who should receive the object? the caller? someone else?
 */

public class ObjectLocator {
	/**
	 * Listeners report whether they handled the request, but the static broadcasters below ignore
	 * the result.
	 */
	public static abstract interface ObjectLocatorListener {
		/** Locate a device path, return true if handled, false otherwise. */
		public abstract boolean locateDevicePath(DevicePath path, String calledFromClassId);
		
		/** Locate a hierarchical port, return true if handled, false otherwise. */
		public abstract boolean locateHierPort(HierPort hp, String calledFromClassId);

		/**
		 * Locate a single device path to a design net. The use case is to support clicking on a hierarchical net, and mapping that
		 * click to a hierarchical net reflecting the context of where it was clicked. Doing this requires understanding the tree,
		 * and here we have an interface for mapping the user's click to a design net path.
		 *
		 * @return true if handled, false otherwise. The last call to this can return false, and be equivalent to a return path,
		 * if you want to find the path (if any) in package X, and then register X'. 
		 */
		public abstract boolean locateHierNet(HierInst<Net> path);
	}

	/**
	 * Process-wide and unsynchronized. Adding the same listener twice notifies it twice, and
	 * remove drops one occurrence. A listener that adds or removes listeners during a broadcast
	 * modifies the list while it is being iterated.
	 */
	static LinkedList<ObjectLocatorListener> listeners = new LinkedList<ObjectLocatorListener>();
	
	/** Add a new listener. */
	public static void addListener(ObjectLocatorListener l) {
		listeners.add(l);
	}
	
	/** Remove a listener */
	public static void remove(ObjectLocatorListener l) {
		listeners.remove(l);
	}

	/** Notify every listener; their results are ignored. */
	public static void locateDevicePath(DevicePath path, String id) {
		// Every listener is called in registration order, even after one returns true.
		for (ObjectLocatorListener l : listeners)
			l.locateDevicePath(path, id);
	}
	
	/** Notify every listener; their results are ignored. */
	public static void locateHierPort(HierPort hp, String id) {
		for (ObjectLocatorListener l : listeners)
			l.locateHierPort(hp, id);
	}
}

package com.velvevik.orbit.ui;

import com.velvevik.acl.db.std.Device;

import java.util.LinkedList;

public class ExternalDeviceUpdateListener {


	
	//Public interface so that other code can get called when a device is updated.
	public static interface ListenerInterface {
		void updated( Device d );
	}
	/**
	 * Registered listeners are shared by every caller of this class.
	 */
	static LinkedList<ListenerInterface> mExternalListeners = new LinkedList<ListenerInterface>();

	/**
	 * push adds at the head, so fireExternalDeviceUpdated calls the most recently added listener
	 * first.
	 */
	public static void addListener( ListenerInterface l )
	{ mExternalListeners.push(l); }
	
	public static void removeListener( ListenerInterface l )
	{ mExternalListeners.remove(l); }
	
	public static void fireExternalDeviceUpdated( Device d )
	{
		for ( ListenerInterface l : mExternalListeners ) {
			l.updated(d);
		}

	}
}

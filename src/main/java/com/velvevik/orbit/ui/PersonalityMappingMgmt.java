package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.orbit.DevicePath;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

/**
 * Which net personality a net belongs to, seen through the hierarchy: the net of a pin deep in a
 * package takes the personality of the first net above it (itself, then the parent nets its net
 * maps connect it to) that is mapped into a NET personality. The canvas asks this for every rake
 * point, so answers are kept per database until nets, net maps or personalities change.
 */
public class PersonalityMappingMgmt {

	protected static final Class<?>[] WATCHED = {Net.class, NetMap.class, Personality.class, PersonalityMap.class};

	/** Per database: "net id|path" -> the personality (Optional.empty() for none). */
	protected static final Map<Db, Map<String, Optional<Personality>>> sCache = new WeakHashMap<>();
	protected static final Map<Db, Boolean> sListened = new WeakHashMap<>();
	protected static boolean sListenersInstalled = false;

	private PersonalityMappingMgmt() {
	}

	/**
	 * The NET personality net, seen at path (the device path of net's template), is connected to;
	 * null when none is.
	 */
	public static Personality getConnectedPersonality(Net net, DevicePath path) {
		if (net == null || net.getDb() == null)
			return null;
		Db db = net.getDb();
		if (!sListenersInstalled)
			return findConnectedPersonality(net, path);
		String key = Long.toHexString(net.getDbObjId()) + "|" + (path == null ? "" : path.toString());
		synchronized (sCache) {
			Map<String, Optional<Personality>> m = sCache.computeIfAbsent(db, d -> new HashMap<>());
			Optional<Personality> p = m.get(key);
			if (p == null) {
				p = Optional.ofNullable(findConnectedPersonality(net, path));
				m.put(key, p);
			}
			return p.orElse(null);
		}
	}

	/** Walks net up path (through the net maps) and returns the first NET personality found. */
	protected static Personality findConnectedPersonality(Net net, DevicePath path) {
		Net n = net;
		int i = path == null ? -1 : path.size() - 1;
		while (n != null) {
			Optional<PersonalityMap> pm = PersonalityMap.getPersonalities(Personality.Type.NET, n).findFirst();
			if (pm.isPresent())
				return pm.get().getPersonality();
			if (i < 0)
				break;
			Device d = path.get(i--);
			if (d.getTemplate() != n.getDeviceTemplate())
				break;
			n = NetMap.getParentNet(d, n);
		}
		return null;
	}

	/**
	 * Makes getConnectedPersonality keep its answers, forgetting those of a database whenever one
	 * of its nets, net maps, personalities or personality maps is added, changed or removed.
	 */
	public static void initPersonalityMappingListeners() {
		if (sListenersInstalled)
			return;
		sListenersInstalled = true;
		Db.addDbListener(new Db.DbListenerAdapter() {
			@Override
			public void dbCreated(Db db) {
				listenTo(db);
			}

			@Override
			public void dbLoaded(Db db) {
				clear(db);
				listenTo(db);
			}

			@Override
			public void dbClosing(Db db) {
				clear(db);
			}
		});
	}

	protected static void clear(Db db) {
		synchronized (sCache) {
			sCache.remove(db);
		}
	}

	protected static synchronized void listenTo(Db db) {
		if (db == null || sListened.containsKey(db))
			return;
		sListened.put(db, Boolean.TRUE);
		DbClass.DbObjectListener l = new DbClass.DbObjectAdapter() {
			@Override
			public void addedObject(DbClass.ObjectAdd add) {
				clear(db);
			}

			@Override
			public void changedObject(DbClass.ObjectChange change) {
				clear(db);
			}

			@Override
			public void removedObject(DbClass.ObjectRemove remove) {
				clear(db);
			}
		};
		for (Class<?> c : WATCHED) {
			DbClass dbc = db.getDbClass(c.asSubclass(com.velvevik.acl.db.DbObject.class));
			if (dbc != null)
				dbc.addObjectListener(l, DbClass.DbObjectEventType.getUpdated());
		}
	}
}

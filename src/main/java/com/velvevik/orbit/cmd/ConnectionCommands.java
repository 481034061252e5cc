/*
 * Commands that act on Connection objects in a Db. They route the selected connections through a
 * BundleEscapeInterface, replace wires with connections between their end pins, write all
 * connections to a text file, and delete selected or unselected connections. Routing reads the
 * current Db from OrbitApp, while the other commands take the Db as an argument. The clearances
 * and the wire width arrive in microns and are scaled to database units before routing.
 */
package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.wb_route.BundleEscapeInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Connection related commands
 *
 */
public class ConnectionCommands {

	/**
	 * Holds only static commands, so it is never instantiated.
	 */
	private ConnectionCommands() {
	}

	/**
	 * Routes with a null layer name and adds the routed results to the Db.
	 */
	public static int routeSelectedConnections(long wireBumpClearance, long wireWireClearance, long wireWidth) {
		return routeSelectedConnections(null, wireBumpClearance, wireWireClearance, wireWidth, true);
	}

	public static int routeSelectedConnections(String layerName, long wireBumpClearance, long wireWireClearance, long wireWidth) {
		return routeSelectedConnections(layerName, wireBumpClearance, wireWireClearance, wireWidth, true);
	}

	/**
	 * Returns the value of routeConns, or 0 when nothing is selected or the connections share no
	 * common device path. Each connection is paired with its "layer" attribute, and the pairs are
	 * sorted with APair::compare before routing.
	 */
	public static int routeSelectedConnections(String layerName, long wireBumpClearance, long wireWireClearance, long wireWidth, boolean addToDb) {
		LinkedList<APair<DbObject, Layer>> connections = new LinkedList<APair<DbObject, Layer>>();
		Db db = OrbitApp.getCurDb();
		Selection s = Design.getSelection(db);
		//! Get all selected connections.
		for (Connection con: s.get(Connection.class)) {
			Layer layer = (Layer)con.getValue("layer");
			connections.add(new APair<DbObject, Layer>(con, layer));
		}
		//! Sort the connections.
		Collections.sort(connections, APair::compare);
		int conSize = connections.size();
		if (conSize == 0) {
			ALog.logInfo("No connection selected. No routing performed.");
			return 0;
		}
		ALog.logInfo("Routing %d selected connections.", conSize);
		BundleEscapeInterface bei = new BundleEscapeInterface();
		DevicePath common = null;
		// Folds both endpoint paths of every connection into one common parent path, starting from
		// null; a null result stops routing.
		for (APair<DbObject, Layer> pair : connections) {
			Connection conn = (Connection)pair.first;
			common = conn.getDPPA().getPath().commonParent(common);
			common = conn.getDPPB().getPath().commonParent(common);
		}
		if (common == null) {
			ALog.logInfo("No common device paths for selected connections.");
			return 0;
		}
		bei.setRoutingPath(common.escapedString());
		// Each micron value is multiplied by the Db's units per micron: 2 microns at 1000 units
		// per micron becomes 2000.
		return bei.routeConns(connections, layerName, wireBumpClearance * Design.getUnitDistDbuPerMicron(db),
		    wireWireClearance * Design.getUnitDistDbuPerMicron(db),
		    wireWidth * Design.getUnitDistDbuPerMicron(db), true, addToDb);
	}

	/**
	 * Replace wires with connections
	 */
	public static void replaceWiresWithConnections() {
		// Does nothing without a current Db; the wires are copied into a list before the loop
		// deletes them from the Db.
		Db db = OrbitApp.getCurDb();
		if(db == null) return;
		replaceWiresWithConnections(db, AUtil.linkedList(db.getObjects(Wire.class)));
		OrbitIO.getApp().refreshCurrentView(true);
	}

	/**
	 * Replace the given wires with connections; returns the connections placed
	 */
	public static List<Connection> replaceWiresWithConnections(Db db, Iterable<Wire> wires) {
		List<Connection> conns = new LinkedList<Connection>();
		// Every wire passed in is deleted. Wires on unused nets or missing either end pin are
		// dropped without creating a connection.
		for (Wire wire : wires) {
			Net net = wire.getNet();
			if (net.isUnused()) {
				wire.deleteFromDb();
				continue;
			}
			// Get HPinT at ends of wire
			HierInst<PinTemplate> pinA = wire.getPinA();
			HierInst<PinTemplate> pinB = wire.getPinB();
			if (pinA == null || pinB == null) {
				wire.deleteFromDb();
				continue;
			}

			// Create new HPinT where *parent* of DevicePath has pinB.first lineage
			// as if it were created from designDb
			HierInst<PinTemplate> hip1 = new HierInst<PinTemplate>(((DevicePath)pinA.getFirst()).getAFullPath(), (PinTemplate)pinA.getSecond());
			HierInst<PinTemplate> hip2 = new HierInst<PinTemplate>(((DevicePath)pinB.getFirst()).getAFullPath(), (PinTemplate)pinB.getSecond());
			// Place connection
			
			Layer layer = wire.getLayer();

			HierPin hp1 = HierPin.forHPinT(hip1);
			HierPin hp2 = HierPin.forHPinT(hip2);
			// The wire's layer is stored under the "layer" attribute, the same key that
			// routeSelectedConnections reads back.
			Connection conn = new Connection(hp1, hp2, false);
			db.add(conn);
			conn.setValue("layer", layer);
			conns.add(conn);
			//delete the wire
			wire.deleteFromDb();
		} // wires
		return conns;
	}

	/**
	 * Write connections in design Db to file
	 */
	public static void writeConnections(Db db, String filePath) {
		// If the file cannot be opened, an error is logged and nothing is written.
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(new File(filePath));
		} catch (IOException e) {
			ALog.logError("Can not open " + filePath + " for writing");
			return;
		}
		LinkedList<Connection> connections = new LinkedList<Connection>();
		for (Connection c : db.getObjects(Connection.class)) {
			connections.add(c);
		}
		// Sorting by Connection's natural order makes the file's line order independent of the
		// Db's iteration order.
		Collections.sort(connections);
		for (Connection c : connections) {
			// A failed write is logged and the loop moves on, so the file can lack lines without
			// the command failing.
			try {
				fileWriter.write(c.toFullString() + "\n");
			} catch (IOException e) {
				ALog.logError(e);
			}
		}
		// The success message is logged only when the close succeeds.
		try {
			fileWriter.close();
			ALog.logInfo("Wrote to file: " + filePath);
		} catch (IOException e) {
			ALog.logError(e, "Problems when closing");
		}
	}

	/**
	 * Delete selected connections in design Db
	 */
	public static void deleteSelectedConnections(Db db) {
		DbObjectCmd.deleteSelected(db, Connection.class);
	}

	/**
	 * Delete unselected connections in design Db
	 */
	public static void deleteUnselectedConnections(Db db) {
		Selection sel = Selection.getCurrentSelectionForDb(db);
		// Copies the connections into a list first, so deleting one does not change the collection
		// being iterated; nothing is deleted if every connection is selected.
		for (Connection c : AUtil.arrayList(db.getObjects(Connection.class))) {
			if (!sel.contains(c)) {
				c.deleteFromDb();
			}
		}
	}

}

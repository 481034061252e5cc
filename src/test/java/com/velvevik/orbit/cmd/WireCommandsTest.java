/*
 * Builds one package template with a signal layer and a via pad, draws two wires on net S1 through
 * WireCommands, then adds a via at their shared vertex and moves it. WireCommands resolves the
 * template by key string and the net and layer by name. The via and move commands take a wire and
 * a vertex index.
 */
package com.velvevik.orbit.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.HierInst;

//!
//! Wires drawn with the wire commands: a via added at a vertex sits on the wire's net, and
//! moving that vertex moves the via and the other wires that meet there.
//!
public class WireCommandsTest {

	@Test
	void viaAtAVertexJoinsTheWiresMeetingThere() {
		Db db = new Db(new Db.Version(1, 0));
		Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "PKG_S");
		Layer top = Layer.create(s, "TOP", 1, 20L);
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		Net n = Net.create(pkg, "S1");
		PadTemplate via = PadTemplate.create(db, s, "VIA");
		// The via pad is a circle of radius 20 on TOP; addVia later finds this pad template by its
		// name VIA.
		LayerShape.create(db, top, via, new ACircle(0, 0, 20));

		Wire w1 = WireCommands.createWire(db, pkg.getKeyStr(), "S1", "TOP");
		WireCommands.addWirePoint(w1, 0, 0);
		WireCommands.addWirePoint(w1, 100, 0);
		Wire w2 = WireCommands.createWire(db, pkg.getKeyStr(), "S1", "TOP");
		// w2 starts at (100, 0), the same point as w1's second vertex, which makes that vertex the
		// meeting point.
		WireCommands.addWirePoint(w2, 100, 0);
		WireCommands.addWirePoint(w2, 100, 300);
		assertSame(n, w1.getNet());
		assertEquals(Layer.LayerType.Signal, top.getType());

		// Vertex index 1 of w1 is (100, 0), so the via lands where both wires meet.
		PortTemplate port = WireCommands.addVia(w1, 1, "VIA");
		assertNotNull(port);
		PinTemplate viaPin = port.getPinTemplate();
		assertSame(n, viaPin.getNet());
		assertEquals(PinTemplate.Type.VIA, viaPin.getType());
		assertSame(via, port.getPadTemplate());
		HierInst<PortTemplate> found = w1.getViaPin(1);
		assertNotNull(found);
		assertSame(port, found.getDbObject());

		// Moving vertex 1 to (100, 50) must also carry the via port and the first point of w2,
		// which started at the old position.
		WireCommands.moveWireVertex(w1, 1, 100, 50);
		assertEquals(new APoint2D(100, 50), port.getLoc());
		assertEquals(new APoint2D(100, 50), w1.getPath().getLastPoint());
		assertEquals(new APoint2D(100, 50), w2.getPath().getFirstPoint());
	}
}

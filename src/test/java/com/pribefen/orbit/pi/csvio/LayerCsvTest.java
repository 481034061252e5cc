/*
 * Builds a design with substrate PKG_S holding two layers and exports them to a temporary CSV with
 * GDS data switched on. It then imports that file into a second, fresh database that holds only a
 * design. Finally it looks the layers up by substrate and name and compares their order, height,
 * type and GDS number.
 */
package com.pribefen.orbit.pi.csvio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;

//!
//! Layer CSV export and import (layer editor, template and package wizard): the layers written
//! from one design are created with the same order, type, thickness and GDS numbers in another.
//!
public class LayerCsvTest {

	@Test
	void layersRoundTripThroughCsv(@TempDir Path dir) {
		Db db = new Db(new Db.Version(1, 0));
		Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "PKG_S");
		Layer top = Layer.create(s, "TOP", 2, 20000L);
		top.setType(Layer.LayerType.Signal);
		// The GDS number is stored as a named value and read back after import through
		// getGDSLayerNumber; it is written only because GDS export is switched on below.
		top.setValue("gdsLayerNumber", 17);
		Layer.create(s, "DIEL", 1, 50000L).setType(Layer.LayerType.Dielectric);
		String file = dir.resolve("layers.csv").toString();

		LayerCsvExport out = new LayerCsvExport(db, file);
		out.setIsExportGDSData(true);
		assertTrue(out.execute());

		Db db2 = new Db(new Db.Version(1, 0));
		Design.create(db2, "micron", 1000L, 1000L, 3);
		// The import returns the number of layers it created, here one per exported layer. The
		// second database holds no substrate, so the lookups below only succeed if the import
		// creates PKG_S as well.
		assertEquals(2, LayerCsvImport.importCsv(db2, file));

		Layer top2 = Layer.get(db2, "PKG_S", "TOP");
		assertNotNull(top2);
		assertEquals(2, top2.getOrder());
		assertEquals(20000L, top2.getHeight());
		assertEquals(Layer.LayerType.Signal, top2.getType());
		assertEquals(17, top2.getGDSLayerNumber());
		assertEquals(Layer.LayerType.Dielectric, Layer.get(db2, "PKG_S", "DIEL").getType());
	}
}

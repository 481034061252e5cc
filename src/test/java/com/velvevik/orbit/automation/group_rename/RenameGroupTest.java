package com.velvevik.orbit.automation.group_rename;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.rename_group.MatrixNamerUI;

//!
//! "Rename Devices..." with matrix names: the children of a device are named by their row and
//! column from the top left (JEDEC row letters, column numbers), even where the new names are
//! names other children have now.
//!
public class RenameGroupTest {

	@Test
	void childDevicesTakeTheirMatrixNames() {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "PKG_S");
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		DeviceTemplate ball = DeviceTemplate.create(s, "BALL", false);
		Device pkg1 = Device.create(db, "PKG1", pkg, design);
		// named so that the matrix names swap: the top left one is now called "B1"
		Device tl = Device.create(db, "B1", ball, pkg);
		Device tr = Device.create(db, "X2", ball, pkg);
		Device bl = Device.create(db, "A1", ball, pkg);
		Device br = Device.create(db, "X4", ball, pkg);
		tl.setLoc(new APoint2D(0, 100));
		tr.setLoc(new APoint2D(100, 100));
		bl.setLoc(new APoint2D(0, 0));
		br.setLoc(new APoint2D(100, 0));

		MatrixName namer = new MatrixName();
		namer.setPattern(MatrixName.Pattern.RowCol);
		namer.setOrigin(MatrixName.Origin.TopLeft);
		namer.setNameGeneratorA(MatrixNamerUI.CharsOpt.AlphaJedec.getGenerator());
		namer.setNameGeneratorB(Optional.of(MatrixNamerUI.CharsOpt.Numeric.getGenerator()));
		namer.setPrefix(MatrixName.Prefix.NONE);

		String path = new DevicePath(design, pkg1).escapedString();
		Optional<Group> g = RenameDeviceGroup.rename(db, path, new RenameDeviceGroup.DeviceTemplateDevices(), namer);

		assertTrue(g.isPresent());
		assertEquals(pkg, g.get().getAnchor().get());
		assertEquals("A1", tl.getName());
		assertEquals("A2", tr.getName());
		assertEquals("B1", bl.getName());
		assertEquals("B2", br.getName());
	}
}

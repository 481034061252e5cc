/*
 * Builds one design in which a die sits on a package, joined by a contact layer. Each test then
 * generates pin maps before building and running a PinMapCheck, because the checks work on those
 * maps. The first test counts violations per check type and exports them as XML. The second
 * applies the results browser's auto-fixes through Cp statements. The third compares the maps
 * against a reference CSV set on the contact layer.
 */
package com.velvevik.orbit.inter_substrate_checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.TestApp;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapCheckOptionUI;

//!
//! A die on a package touching through a contact layer: die pins D1 and D2 sit on package pins
//! K1 and K2, D3 has no partner; K2's net X differs from D2's net B.
//!
public class PinMapCheckTest {

	/**
	 * The die is offset by 1000000, 0, so D1, D2 and D3 land at package x 1000000, 1050000 and
	 * 1400000. K1 and K2 sit at the first two of those points, and nothing sits under D3. Pads are
	 * ±20000, so D1 and D2, 50000 apart, do not touch each other.
	 */
	static Db contactDesign() {
		Db db = TestApp.design();
		Design design = Design.getDesign(db);
		Substrate pkgS = Substrate.create(db, "PKG_S");
		Substrate dieS = Substrate.create(db, "DIE_S");
		Layer top = Layer.create(pkgS, "TOP", 1, 20L);
		Layer m1 = Layer.create(dieS, "M1", 0, 5L);
		DeviceTemplate pkg = DeviceTemplate.create(pkgS, "PKG", false);
		DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);
		Device pkg1 = Device.create(db, "PKG1", pkg, design);
		// The die is placed in the package template, not under the design, so it is seen through
		// PKG1.
		Device die1 = Device.create(db, "DIE1", die, pkg);
		die1.setLoc(new APoint2D(1000000, 0));
		PadTemplate diePad = PadTemplate.create(db, dieS, "BUMPPAD");
		LayerShape.create(db, m1, diePad, new ARect(-20000, -20000, 20000, 20000));
		PadTemplate pkgPad = PadTemplate.create(db, pkgS, "LAND");
		LayerShape.create(db, top, pkgPad, new ARect(-20000, -20000, 20000, 20000));
		PinTemplate.create(Net.getOrCreate(die, "A"), "D1", diePad, 0, 0).createPinInstances();
		PinTemplate.create(Net.getOrCreate(die, "B"), "D2", diePad, 50000, 0).createPinInstances();
		// D3 shares net B with D2, so its only fault is having no partner.
		PinTemplate.create(Net.getOrCreate(die, "B"), "D3", diePad, 400000, 0).createPinInstances();
		PinTemplate.create(Net.getOrCreate(pkg, "A"), "K1", pkgPad, 1000000, 0).createPinInstances();
		PinTemplate.create(Net.getOrCreate(pkg, "X"), "K2", pkgPad, 1050000, 0).createPinInstances();
		DevicePath pkgPath = new DevicePath(pkg1);
		// The contact layer joins TOP seen through PKG1 with M1 seen through PKG1/DIE1; the die
		// becomes side B, second in this call.
		ContactLayer.create(pkgPath, top, new DevicePath(pkgPath, die1), m1);
		return db;
	}

	@Test
	void contactNameAndUnmappedChecks(@TempDir Path tmp) throws Exception {
		Db db = contactDesign();
		PinMapCheckOptionUI.cpGeneratePinMaps(false);
		// Only the two touching pairs get maps; D3 gets none.
		assertEquals(2, db.getObjectCount(PinMap.class), "K1-D1 and K2-D2 touch");

		PinMapCheck check = new PinMapCheck(db);
		// Each of the three types finds exactly one fault. PORT_CONTACT finds D3 with no package
		// pin. PIN_UNMAPPED also finds D3. DESIGN_NET_NAME finds K2's net X against D2's net B.
		check.addCheck(PinMapCheck.CheckType.PORT_CONTACT);
		check.addCheck(PinMapCheck.CheckType.PIN_UNMAPPED);
		check.addCheck(PinMapCheck.CheckType.DESIGN_NET_NAME);
		check.execute();
		for (PinMapCheck.Check c : check.getChecks())
			assertEquals(1, c.getViolationCount(), c.getName());
		assertEquals(3, check.getViolationCount());

		// Index 1 is the PIN_UNMAPPED check, because getChecks is read in the order the checks
		// were added.
		PinUnmappedCheck.PinUnmappedViolation v =
				(PinUnmappedCheck.PinUnmappedViolation) check.getChecks().get(1).getViolations().get(0);
		// Side B is the die's side of the contact layer, so false means a die pin.
		assertFalse(v.isPinA(), "D3 is on the die side");
		assertEquals("D3", v.getPinTB().getName());

		File xml = tmp.resolve("pm.xml").toFile();
		check.exportResultXML(xml.getPath());
		assertTrue(Files.readString(xml.toPath()).contains("Name=\"D3\""), "the die-side unmapped pin is written");
	}

	//! the results browser's auto-fixes, by the statements it issues: a contact pin for D3 on the
	//! package, a net map for K2-D2; both violations then count as fixed
	@Test
	void autoFixPortContactAndNetMapping() {
		Db db = contactDesign();
		PinMapCheckOptionUI.cpGeneratePinMaps(false);
		PinMapCheck check = new PinMapCheck(db);
		check.addCheck(PinMapCheck.CheckType.PORT_CONTACT);
		check.addCheck(PinMapCheck.CheckType.NET_MAPPING);
		check.execute();
		PortContactCheck.PortContactViolation pc =
				(PortContactCheck.PortContactViolation) check.getChecks().get(0).getViolations().get(0);
		assertFalse(pc.isFixed());
		// The contact layer is bound to a variable first, because the auto-fix statement refers to
		// it by name.
		Cp.exec("_contactLayer = curDb().getByKeyStr(ContactLayer.class, \"%s\")", pc.getContactLayer().getKeyStr());
		Cp.exec("_autoFix = new com.velvevik.orbit.inter_substrate_checks.auto_fix.PortContactAutoFix(curDb(), _contactLayer, %b, \"%s\", \"%s\")",
				true, pc.getPortPath(), pc.getPort().getPinTemplate().getName());
		// Adding a contact port numbered like D3's port puts a package pin over D3, which alone
		// turns the violation fixed.
		Cp.exec("_autoFix.addContactPort(%d)", pc.getPort().getPortNum());
		assertTrue(pc.isFixed(), "a contact pin now sits over D3");

		// The NET_MAPPING check is second here; each of its violations is fixed by creating a net
		// map on the violation's own pin map.
		for (PinMapCheck.Violation v : check.getChecks().get(1).getViolations()) {
			NetMappingCheck.NetMappingViolation nv = (NetMappingCheck.NetMappingViolation) v;
			Cp.exec("%s.createNetMapping()", CpHelper.getObjCmdStr(nv.getPinMap()));
			assertTrue(nv.isFixed(), nv.getText());
		}
	}

	//! a reference pin map CSV set on the contact layer as its editor does: K2-D2 is not listed
	@Test
	void referenceCsvCompare(@TempDir Path tmp) throws Exception {
		Db db = contactDesign();
		PinMapCheckOptionUI.cpGeneratePinMaps(false);
		File csv = tmp.resolve("ref.csv").toFile();
		// The only data row maps K1 to D1 on net A.
		Files.writeString(csv.toPath(), "PinPath A,Pin A,Term A,Net A,PinPath B,Pin B,Term B,Net B\n,K1,,A,,D1,,A\n");
		// The design has one contact layer, so the first valid one is it.
		ContactLayer cl = ContactLayer.getValid(db).next();
		Cp.exec("_contactLayer = %s", CpHelper.getObjCmdStr(cl));
		// The file is set through a Cp statement as the editor does it, then read back from the
		// layer for the check.
		Cp.exec("_contactLayer.setRefPinMapCsv(%s);", Cp.getFileAsArgument(csv));
		ReferenceCsvCheck ref = new ReferenceCsvCheck(db);
		ref.addCsvFile(cl, cl.getRefPinMapCsv());
		PinMapCheck check = new PinMapCheck(db);
		check.addCheck(ref);
		check.execute();
		List<String> found = ref.getViolations().stream().map(v -> v.getText()).sorted().collect(Collectors.toList());
		// K2-D2 exists but has no CSV row, giving "Pin Map Removed". K2, D2 and D3 each have no
		// row, giving three "Pin Unmapped". The texts are sorted, so the order of findings does
		// not matter.
		assertEquals(List.of("Pin Map Removed", "Pin Unmapped", "Pin Unmapped", "Pin Unmapped"), found,
				"K2-D2 is not in the CSV; K2, D2 and D3 have no CSV row");
	}
}

/*
 * Creates device U1 and adds a soft field Grp to the PinLabel class. It sets pin 1's label to A
 * and exports the template's labels to CSV through Cp statements. It then rewrites the A to B in
 * the file, imports the file back and reads the label.
 */
package com.velvevik.orbit.pin_label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.orbit.TestApp;
import com.velvevik.orbit.ui.cphelper.CpHelper;

//!
//! The pin-label editor's "Export" and "Import": an attribute written to the CSV and changed there
//! comes back onto the label.
//!
public class PinLabelCsvTest {

	@Test
	void exportedLabelsImportBack(@TempDir Path dir) throws Exception {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		Cp.exec("%s.addSoftField(\"Grp\", String.class)", CpHelper.getDbClassCmdStr(db, PinLabel.class));
		PinLabel pl = PinLabel.get(u1.getTemplate().getPinByName("1"));
		pl.setValue("Grp", "A");
		String t = CpHelper.getObjCmdStr(u1.getTemplate());
		Path csv = dir.resolve("labels.csv");
		Cp.exec("_exportCsv = new com.velvevik.orbit.pin_label.PinLabelExport(%s)", t);
		Cp.exec("_exportCsv.exportCsv(\"%s\")", csv);
		// Only a ",A" right before a line end changes, and $1 keeps LF or CRLF as found; the test
		// expects Grp to be the last column.
		Files.writeString(csv, Files.readString(csv).replaceAll(",A(\\r?\\n)", ",B$1"));
		Cp.exec("_importCsv = new com.velvevik.orbit.pin_label.PinLabelImport(%s)", t);
		Cp.exec("_importCsv.importCsv(\"%s\")", csv);
		assertEquals("B", pl.getValue("Grp"));
	}
}

/*
 * Applies a layer CSV to the database inside one transaction. importCsv maps header names to
 * column indexes and hands each data row to importLayer. importLayer finds or creates the
 * substrate and the layer, then copies each non-empty cell onto the layer. Every cell is read
 * through get, so a missing column and an empty cell behave alike. A row whose values cannot be
 * parsed is logged and skipped, and the other rows still apply.
 */
package com.pribefen.orbit.pi.csvio;

import au.com.bytecode.opencsv.CSVReader;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads layers from a CSV file as LayerCsvExport writes it: a header line naming the columns
 * (Substrate and Layer are required; Order, Type, Thickness, Material and the GDS columns are
 * optional, in any order), then one row per layer. Missing substrates and layers are created,
 * existing layers take the values given; an empty cell keeps the layer's value.
 */
public class LayerCsvImport {

	private LayerCsvImport() {
	}

	/** Returns the number of layers created or updated. */
	public static int importCsv(Db db, String filePath) {
		if (db == null) {
			ALog.logError("Cannot import '%s', there is no current database.", filePath);
			return 0;
		}
		Unit.Distance unit = Design.getUnit(db);
		int n = 0;
		// All changes are made inside the transaction named "Import Layer CSV", which closes
		// together with the reader.
		try (CSVReader r = new CSVReader(new FileReader(filePath));
				DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Import Layer CSV")) {
			String[] line = r.readNext();
			Map<String, Integer> cols = new HashMap<>();
			// Names are trimmed and lower-cased, so " ORDER " finds the Order column; if two
			// columns share a name, the later one wins. An empty file leaves the map empty and
			// fails the check below.
			for (int i = 0; line != null && i < line.length; i++) {
				cols.put(line[i].trim().toLowerCase(Locale.ROOT), i);
			}
			if (!cols.containsKey(key(LayerCsvExport.COL_SUBSTRATE)) || !cols.containsKey(key(LayerCsvExport.COL_LAYER))) {
				ALog.logError("'%s' has no '%s' and '%s' columns.", filePath, LayerCsvExport.COL_SUBSTRATE,
						LayerCsvExport.COL_LAYER);
				return 0;
			}
			int lineNo = 1;
			while ((line = r.readNext()) != null) {
				lineNo++;
				String subName = get(line, cols, LayerCsvExport.COL_SUBSTRATE);
				String name = get(line, cols, LayerCsvExport.COL_LAYER);
				// Rows with no substrate or layer name are skipped without a message. So are rows
				// whose substrate cell starts with "#", which lets comment lines sit in the file.
				if (subName == null || name == null || subName.startsWith("#")) {
					continue;
				}
				try {
					if (importLayer(db, unit, line, cols, subName, name)) {
						n++;
					}
				} catch (IllegalArgumentException e) {
					ALog.logError("Line %d of '%s' is skipped: %s", lineNo, filePath, e.getMessage());
				}
			}
		} catch (IOException e) {
			ALog.logError(e, "Unable to read '%s'.", filePath);
			// The result counts the rows applied before the read error.
			return n;
		}
		ALog.logInfo("%d layers imported from '%s'.", n, filePath);
		return n;
	}

	protected static boolean importLayer(Db db, Unit.Distance unit, String[] line, Map<String, Integer> cols,
			String subName, String name) {
		// The substrate is created before the row's values are checked, so a row that fails later
		// still leaves the new substrate behind.
		Substrate s = Substrate.getSubstrate(db, subName);
		if (s == null) {
			s = Substrate.create(db, subName);
		}
		String order = get(line, cols, LayerCsvExport.COL_ORDER);
		String thickness = get(line, cols, LayerCsvExport.COL_THICKNESS);
		Long height = thickness == null ? null : unit.fromUserString(thickness);
		// Thickness is present but fromUserString could not turn it into database units.
		if (thickness != null && height == null) {
			throw new IllegalArgumentException(String.format("invalid thickness '%s'", thickness));
		}
		Layer l = Layer.get(db, s, name);
		if (l == null) {
			// A new layer without an Order goes after the existing ones: on a substrate with three
			// layers it gets order 3. A missing thickness gives height 0.
			int ord = order != null ? Integer.parseInt(order) : s.getLayers().size();
			l = Layer.create(s, name, ord, height == null ? 0 : height);
			// Layer.create may give null; the row then does not count as imported.
			if (l == null) {
				return false;
			}
		} else {
			// For an existing layer only the given cells change; an empty Order or Thickness keeps
			// the stored value.
			if (order != null) {
				l.setOrder(Integer.parseInt(order));
			}
			if (height != null) {
				l.setHeight(height);
			}
		}
		String type = get(line, cols, LayerCsvExport.COL_TYPE);
		if (type != null) {
			l.setType(type);
		}
		String material = get(line, cols, LayerCsvExport.COL_MATERIAL);
		if (material != null) {
			l.setMaterial(material);
		}
		// The GDS values are set by field name. A non-integer value throws here, after the earlier
		// values of the row have already been set.
		setInt(l, "gdsLayerNumber", get(line, cols, LayerCsvExport.COL_GDS_LAYER_NUMBER));
		setInt(l, "gdsLayerType", get(line, cols, LayerCsvExport.COL_GDS_LAYER_TYPE));
		setInt(l, "gdsTextNumber", get(line, cols, LayerCsvExport.COL_GDS_TEXT_NUMBER));
		setInt(l, "gdsTextType", get(line, cols, LayerCsvExport.COL_GDS_TEXT_TYPE));
		String textUse = get(line, cols, LayerCsvExport.COL_GDS_TEXT_USE);
		if (textUse != null) {
			l.setValue("gdsTextUse", textUse);
		}
		return true;
	}

	protected static void setInt(Layer l, String field, String value) {
		if (value != null) {
			// Integer.valueOf rejects text such as "3.0" with NumberFormatException.
			l.setValue(field, Integer.valueOf(value));
		}
	}

	protected static String key(String col) {
		// Must lower-case the same way as the header loop in importCsv, or no column would be
		// found.
		return col.toLowerCase(Locale.ROOT);
	}

	/** The trimmed cell of the column, null when the column is missing or the cell empty. */
	protected static String get(String[] line, Map<String, Integer> cols, String col) {
		Integer i = cols.get(key(col));
		// A row with fewer cells than the column's index reads as empty.
		if (i == null || i >= line.length) {
			return null;
		}
		String v = line[i].trim();
		return v.isEmpty() ? null : v;
	}
}

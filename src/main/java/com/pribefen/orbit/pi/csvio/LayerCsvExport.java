/*
 * Writes the export in one pass: execute reads the design's distance unit and the substrates,
 * writes a header whose width depends on the GDS flag, then writes one row per layer. The same
 * flag decides the row columns, so header and rows have the same width. The column names are
 * shared with LayerCsvImport, which finds columns by header text. Set the GDS flag before calling
 * execute. Failures go to the log and give a false result.
 */
package com.pribefen.orbit.pi.csvio;

import au.com.bytecode.opencsv.CSVWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Writes the layers of every substrate to a CSV file, one row per layer (substrates by name,
 * layers by order): substrate, layer name, order, type, thickness (in the design's distance
 * unit) and material, and with GDS data also the GDS layer map. LayerCsvImport reads the file
 * back.
 */
public class LayerCsvExport {

	/**
	 * LayerCsvImport matches these names ignoring case, so renaming one changes both the written
	 * header and the column the importer looks for.
	 */
	static final String COL_SUBSTRATE = "Substrate";
	static final String COL_LAYER = "Layer";
	static final String COL_ORDER = "Order";
	static final String COL_TYPE = "Type";
	static final String COL_THICKNESS = "Thickness";
	static final String COL_MATERIAL = "Material";
	static final String COL_GDS_LAYER_NUMBER = "GDS Layer Number";
	static final String COL_GDS_LAYER_TYPE = "GDS Layer Type";
	static final String COL_GDS_TEXT_NUMBER = "GDS Text Number";
	static final String COL_GDS_TEXT_TYPE = "GDS Text Type";
	static final String COL_GDS_TEXT_USE = "GDS Text Use";

	protected final Db mDb;
	protected final String mFilePath;
	/**
	 * Off by default; when set, execute adds the five GDS columns to the header and to every row.
	 */
	protected boolean mExportGDSData = false;

	public LayerCsvExport(Db db, String filePath) {
		mDb = db;
		mFilePath = filePath;
	}

	public void setIsExportGDSData(boolean b) {
		mExportGDSData = b;
	}

	public boolean execute() {
		if (mDb == null) {
			ALog.logError("There is no current database.");
			return false;
		}
		// Heights are stored in database units and written in the design's unit, the same unit the
		// importer uses to parse them back.
		Unit.Distance unit = Design.getUnit(mDb);
		List<Substrate> substrates = AUtil.arrayList(mDb.getObjects(Substrate.class));
		// Sorting by name keeps the row order the same between exports of the same design.
		substrates.sort(Comparator.comparing(Substrate::getName));
		int rows = 0;
		// The writer is closed, and so flushed, when the block ends, also on a write failure; an
		// existing file at the path is replaced.
		try (CSVWriter w = new CSVWriter(new FileWriter(mFilePath))) {
			List<String> header = new ArrayList<>(List.of(COL_SUBSTRATE, COL_LAYER, COL_ORDER, COL_TYPE,
					COL_THICKNESS, COL_MATERIAL));
			if (mExportGDSData) {
				header.addAll(List.of(COL_GDS_LAYER_NUMBER, COL_GDS_LAYER_TYPE, COL_GDS_TEXT_NUMBER, COL_GDS_TEXT_TYPE,
						COL_GDS_TEXT_USE));
			}
			w.writeNext(header.toArray(new String[0]));
			for (Substrate s : substrates) {
				for (Layer l : s.getLayers(Layer.OrderComparator)) {
					// A missing type, material or GDS value is written as an empty cell, which the
					// importer reads as keeping the layer's current value.
					List<String> row = new ArrayList<>(List.of(s.getName(), l.getName(), Integer.toString(l.getOrder()),
							l.getType() == null ? "" : l.getType().name(), Double.toString(unit.toUser(l.getHeight())),
							str(l.getMaterial())));
					if (mExportGDSData) {
						row.addAll(List.of(str(l.getGDSLayerNumber()), str(l.getGDSLayerType()), str(l.getGDSTextNumber()),
								str(l.getGDSTextType()), str(l.getGDSTextUse())));
					}
					w.writeNext(row.toArray(new String[0]));
					// Only data rows are counted; with no substrates the file holds just the
					// header and the log reports 0 layers.
					rows++;
				}
			}
		} catch (IOException e) {
			// Rows written before the failure stay in the file, but the result tells the caller
			// the export failed.
			ALog.logError(e, "Unable to write '%s'.", mFilePath);
			return false;
		}
		ALog.logInfo("%d layers exported to '%s'.", rows, mFilePath);
		return true;
	}

	/**
	 * null gives an empty cell rather than the text "null".
	 */
	protected static String str(Object o) {
		return o == null ? "" : o.toString();
	}
}

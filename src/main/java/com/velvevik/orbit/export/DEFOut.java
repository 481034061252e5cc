/*
 * Exports a device path as a DEF file, plain or gzip-compressed, and also reads and writes CSV
 * maps from devices to DEF component names and dumps wires and vias to a comma-separated text
 * file. write() records the options and finds the export substrate. It opens a temporary
 * transaction that unscales that substrate, and writeDEF then builds per-run caches in preDEFOut
 * and writes the sections in a fixed order: header, PROPERTYDEFINITIONS, DIEAREA, PINS,
 * PINPROPERTIES, COMPONENTS, BLOCKAGES, VIAS and SPECIALNETS. Every coordinate goes through
 * scale(), whose factor is set by writePrelude, so the prelude must be written before anything
 * else. Component names come from a configured BeanShell command or from the substrate-relative
 * device path.
 */
package com.velvevik.orbit.export;

import bsh.ABshUtil;
import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.Parser;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.velvevik.acl.ACsvReader;
import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.LEFDEFOrient;
import com.velvevik.acl.parsers.LEFDEFSyntax;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.factory.ViaFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.javatuples.Pair;

/**
 * Keeps all export state in instance fields, including the writer, the caches built by preDEFOut
 * and the distance scale, so one instance runs one export at a time.
 */
public class DEFOut {
	private static final int STRINGBUILDER_INITIAL_CAPCITY = 4096;
	/**
	 * Name of the soft String field on Device that holds a component's DEF name; setDefOutName
	 * writes it and exportDEFNameMap reads it back.
	 */
	public static final String DBF_DEFOUTNAME = "DEFOutName";

	/**
	 * Candidate DEF database units per micron; writePrelude picks one through
	 * ImportExportUtils.getBestDbuPerMicron, writes it in UNITS and derives mDistanceScale from
	 * it.
	 */
	static final int[] LEFDEF_VALID_DBUPERMICRON = {100, 200, 1000, 2000,10000, 20000};
	/**
	 * When true, devices, nets and via hier pins are sorted before writing, and each bump entry's
	 * pins are sorted in place, so repeated exports list them in the same order.
	 */
	protected static final boolean SORT_OUTPUT = true;
	protected static final boolean DEBUG = true;
	/**
	 * When true, writePrelude leaves out the header comment with user, date and build, so output
	 * can be compared across runs.
	 */
	protected boolean mForTesting = false;
	/**
	 * Target of every section writer; assigned at the start of writeDEF and valid only during that
	 * call.
	 */
	protected BufferedWriter mOut;
	protected Db mDb;
	/**
	 * Export root; its template supplies the die area, PINS, SPECIALNETS and the anchor for
	 * relative component locations.
	 */
	protected DevicePath mDiePath;
	/**
	 * Only leaf devices on this substrate become components, and only VIA pins on it are written
	 * as net vias.
	 */
	protected Substrate mSubstrate;
	protected boolean mInclFromSynTemplate;
	protected boolean mWriteNets;
	protected boolean mWritePinSection;
	/**
	 * When false, a component that already has a stored DEFOutName keeps it and the name is not
	 * recomputed.
	 */
	protected boolean mOverwriteDefOutNames = true;
	private boolean mWriteWires = true;
	private boolean mWriteVias = true;
	/**
	 * When false, devices whose template carries LEFDEF.ignoreOnWrite = true are left out of
	 * COMPONENTS; when true they are written.
	 */
	protected boolean mWriteLEFDEFIgnoreOnWrite = false;

	/**
	 * DEF units per internal database unit, set in writePrelude. For example, 1000 DEF units per
	 * micron over 2000 internal units per micron gives 0.5. It stays 0.0 until the first prelude
	 * is written.
	 */
	private double mDistanceScale;
	/**
	 * Null means no filtering; when set, it limits the nets, wires and special pins that are
	 * written.
	 */
	private JustTheseWiresFilter justTheseWiresFilter = null;
	/**
	 * Null means no filtering; when set, include limits COMPONENTS and intersects limits the vias
	 * written on nets.
	 */
	private JustTheseDevicesFilter justTheseDevicesFilter = null;

	public void setOverwriteDefOutNames(boolean overwrite) {
		mOverwriteDefOutNames = overwrite;
	}

	public void setJustTheseWiresFilter(JustTheseWiresFilter justTheseWiresFilter) {
		this.justTheseWiresFilter = justTheseWiresFilter;
	}

	public void setJustTheseDevicesFilter(JustTheseDevicesFilter justTheseDevicesFilter) {
		this.justTheseDevicesFilter = justTheseDevicesFilter;
	}

	public void setWritePinSection(boolean writePinSection) {
		mWritePinSection = writePinSection;
	}

	public void setWriteWires(boolean v) {
		mWriteWires = v;
	}
	public void setWriteVias(boolean v) {
		mWriteVias = v;
	}


	/**
	 * Wraps the file in a gzip stream with a US-ASCII encoder; logs any IOException and returns
	 * null.
	 */
	private Writer newGZIPOutput(String filename) {
		OutputStreamWriter osw = null;
		try {
			osw = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(filename)),  StandardCharsets.US_ASCII);
		} catch (IOException e) {
			ALog.logError(e);
			return null;
		}
		return osw;
	}

	/**
	 * Opens the file through FileWriter, which encodes with the platform default charset; returns
	 * null after logging on IOException.
	 */
	private Writer newASCIIOutput(String filename) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(filename);
		} catch (IOException e) {
			ALog.logError(e);
			return null;
		}
		return fw;
	}

	/**
	 * Chooses compression by suffix: "top.def.gz" is gzipped and "top.def" is plain text. Returns
	 * null when the underlying writer could not be opened.
	 */
	private BufferedWriter newOutputDEF(String filename) {
		Writer writer;
		if (filename.endsWith(".gz")) {
			writer = newGZIPOutput(filename);
		} else {
			writer = newASCIIOutput(filename);
		}

		if (writer == null) {
			return null;
		}
		// Using a 8192 buffer size.
		BufferedWriter bw = null;
		bw = new BufferedWriter(writer);
		return bw;
	}

	/**
	 * Calls postDEFOut in finally, so the per-run caches are released even when an IOException is
	 * logged here.
	 */
	private void writeDEF(String filename) {
		try (BufferedWriter writer = newOutputDEF(filename)) {
			mOut = writer;
			preDEFOut();
			// Must follow preDEFOut, which creates mLEFSource. This puts the die substrate's LEF
			// files first in the list that getSourceFiles returns.
			collectImportedLEF(mSubstrate);
			writePrelude();
			if (mWritePinSection) {
				// The returned terms are those whose name differs from their net name; only they
				// get ORBIT_NET entries in PINPROPERTIES.
				List<Term> pinsWithDifferentNetName = writePins();
				writePinProperties(pinsWithDifferentNetName);
			}
			writeComponents();
			writeBlockages();
			if (mWriteNets) {
				// VIAS comes before SPECIALNETS because the routing written there refers to via
				// definitions by name.
				writeReferencedViaDefs();
				writeNets();
			}
			mOut.write("END DESIGN \n");
		} catch (IOException e) {
			ALog.flogError(e,"Problem writing to '%s'", filename);
		} finally {
			postDEFOut();
		}
	}

	/**
	 * Returns null, and changes nothing, when there is no substrate or its scale is NaN or exactly
	 * 1.0. Otherwise it opens a transaction and scales the substrate's dependents by the
	 * reciprocal; a scale of 2.0 gives 0.5, so geometry is written unscaled.
	 */
	private DbHistory.DbTransaction createTmpTransaction() {
		String transName = "Unscale Substrate for DEF Export";
		DbHistory.DbTransaction trans = null;
		if (mSubstrate != null) {
			double scale = mSubstrate.getScale();
			if (!Double.isNaN(scale) && scale != 1.0) {
				trans = DbHistory.newDbTransaction(mDb, transName);
				mSubstrate.scaleDependents(1 / scale);
				ALog.flogDebug("Scale substrate %f temporarily", 1 / scale);
			}
		}
		return trans;
	}

	/**
	 * Entry point for a DEF export. It returns after logging, without writing, when resolving the
	 * substrate from dp throws. The temporary transaction is cancelled after the write, so the
	 * unscaling made for the export is not kept.
	 */
	public void write(DevicePath dp, boolean includeSynthesized, boolean writeNets, String fileName, boolean forTesting) {
		mInclFromSynTemplate = includeSynthesized;
		mWriteNets = writeNets;
		mDb = dp.getDb();
		mDiePath = dp;
		mForTesting = forTesting;
		try {
			mSubstrate = dp.pathToSubstrate().getSubstrate();
		} catch (Exception e) {
			ALog.flogError("Failed to DEF out, as there is no substrate on device path '%s'.",dp);
			return;
		}

		// Try-with-resources accepts a null resource, so the unscaled case needs no separate
		// branch here.
		try (DbHistory.DbTransaction trans = createTmpTransaction()) {
			long timeSpent = System.nanoTime();
			writeDEF(fileName);
			timeSpent = System.nanoTime() - timeSpent;
			ALog.logInfo("Done exporting DEF, used %.3f seconds.", timeSpent/1.0e9);
			if (trans != null) {
				trans.cancel();
			}
		}
	}
	/**
	 * Order matters here. The two via-layer maps must exist before indexFullViaLayers fills them,
	 * and mFilteredDevices must be built before buildBumpToPinsMap keys labels by those paths. The
	 * two lazy caches are reset to null so they are recomputed for this run.
	 */
	private void preDEFOut() {
		mFilteredDevices = getFilteredDevices();
		mBumpToPinLabels = new HashMap<>();
		mFullViaLayersByOneLayer = new HashMap<Layer, List<Layer>>();
		mFullViaLayersByTwoLayers = new HashMap<Pair<Layer, Layer>, List<Layer>>();
		mIncludedTemplates = null;
		mVia2Layers = new HashMap<>();
		mTerms = null;
        mLEFSource = new LinkedHashSet<String>();
		indexFullViaLayers(mSubstrate);
		buildBumpToPinsMap(mFilteredDevices);
		mTemplateTermCount = new HashMap<DeviceTemplate, Integer>();
	}

	/**
	 * Drops the per-run caches but keeps mLEFSource, so getSourceFiles still works after the
	 * export finishes.
	 */
	private void postDEFOut() {
		mFilteredDevices = null;
		mBumpToPinLabels = null;
		mFullViaLayersByOneLayer = null;
		mFullViaLayersByTwoLayers = null;
		mIncludedTemplates = null;
		mVia2Layers = null;
		mTerms = null;
		mTemplateTermCount = null;
	}

	private Set<DeviceTemplate> mIncludedTemplates;
	/**
	 * Built on first use from the templates of the filtered devices, plus the die template whose
	 * VIA pins serve its own nets; the set lists each template once.
	 */
	private Set<DeviceTemplate> getIncludedTemplates() {
		if (mIncludedTemplates == null) {
			// Using a set to avoid duplicated vias referenced by different
			// net.
			mIncludedTemplates = mFilteredDevices.stream().
										map(DevicePath::getDeviceTemplate).
										collect(Collectors.toSet());
			// We also need to consider the die path, as we also need
			// its viaTemplates for signal nets.
			mIncludedTemplates.add(mDiePath.getDeviceTemplate());
		}
		return mIncludedTemplates;
	}

	protected long scale(long l) {
		return scale(mDistanceScale,l);
	}

	/**
	 * Math.round rounds halves upward. For example, factor 0.5 turns 3 into 2 and -3 into -1.
	 */
	protected static long scale(double factor, long l) {
		return Math.round(factor * l);
	}

	/**
	 * Must run before any other section writer, because it sets mDistanceScale, which every later
	 * coordinate uses.
	 */
	protected void writePrelude() throws IOException {
		ALog.flogDebug("writePrelude begin...");
		ARect bb = mDiePath.getDeviceTemplate().getBB();
		Date now = new Date();
		// Use BestDbuPerMicron to deploy scaling ratio and update mDistanceScale for further use
		int daPerMicron = ImportExportUtils.getBestDbuPerMicron(mDiePath.getDeviceTemplate(),LEFDEF_VALID_DBUPERMICRON);
		// For example, if the best value is 1000 and the design stores 4000 internal units per
		// micron, the scale is 0.25.
		mDistanceScale = (double) daPerMicron/ Design.getInternalPerMicron(mDb);

		if (!mForTesting) {   //update design time is not useful for testing
			mOut.write(String.format("#\n# Written by OrbitIO (%s) on %s (build %s)\n#\n",
					System.getProperty("user.name"),
					now.toString(),
					ABuildInfo.getVersion()));
		}
		// The DESIGN name is the name of the last device on the die path.
		mOut.write(String.format("VERSION 5.8 ;\n"
										+ "DIVIDERCHAR \"/\" ;\n"
										+ "BUSBITCHARS \"[]\" ;\n"
										+ "DESIGN " + mDiePath.getLast().getName() + " ;\n"
										+ "UNITS DISTANCE MICRONS %d ;\n",
										(int)daPerMicron));
		writePropertyDefinitions();
		APoint2D ll = bb.getLL();
		APoint2D ur = bb.getUR();

		long llx = ll.getX();
		long lly = ll.getY();
		long urx = ur.getX();
		long ury = ur.getY();

		// The die area is the die template's bounding box, scaled into DEF units.
		mOut.write(String.format("DIEAREA ( %d %d ) ( %d %d ) ;\n",
											scale(llx),
											scale(lly),
											scale(urx),
											scale(ury)));
	}

	/**
	 * Declares three string properties that later sections use: BUMP_ASSIGNMENT on special nets,
	 * BUMP_TO_PIN on components and ORBIT_NET on the entries written in PINPROPERTIES.
	 */
	protected void writePropertyDefinitions() throws IOException {
		StringBuilder sb = new StringBuilder(4096);
		/*
		 * PROPERTYDEFINITIONS in DEF is basically about attributes.
		 * We add Orbit related properties into the DEF file.
		 */
		sb.append("\tSPECIALNET BUMP_ASSIGNMENT STRING ;\n"
				+ "\tCOMPONENT BUMP_TO_PIN STRING ;\n"
				+ "\tCOMPONENTPIN ORBIT_NET STRING ;\n");
		if (sb.length() != 0) {
			mOut.write("PROPERTYDEFINITIONS\n");
			mOut.write(sb.toString());
			mOut.write("END PROPERTYDEFINITIONS\n");
		}
	}


	// Writes the VIAS section with the via pad templates referenced by the
	// included device templates.
	protected void writeReferencedViaDefs() throws IOException {
		ALog.flogDebug("writeReferencedViaDefs");
		// Takes pad templates only from VIA-type pins that have one; the set merges pads shared by
		// several templates, so each is defined once.
		Set<PadTemplate> vias = getIncludedTemplates().stream().
			flatMap(dt->dt.getPins().stream()).
			filter(pt->pt.getType().equals(PinTemplate.Type.VIA) && pt.getPadTemplate()!=null).
			map(PinTemplate::getPadTemplate).
			collect(Collectors.toSet());
		if (!vias.isEmpty()) {
			List<PadTemplate> sortedVias = AUtil.arrayList(vias);
			// Sorting with PadTemplate.TopLayerSorter keeps the order repeatable. The count in the
			// header equals the number of entries that follow.
			Collections.sort(sortedVias, PadTemplate.TopLayerSorter);
			mOut.write("VIAS " + sortedVias.size() + " ;\n");
			StringBuilder sb = new StringBuilder(4096);
			for (PadTemplate via:sortedVias) {
				AUtil.reuse(sb);
				appendToSBThisVia(sb, via);
				mOut.write(sb.toString());
			}
			mOut.write("END VIAS \n");
		}
	}

	/**
	 * The presence of a VIARULE value decides the form: rule-based parameters when it is present,
	 * explicit per-layer geometry when it is absent.
	 */
	private void appendToSBThisVia(StringBuilder sb, PadTemplate pt) {
		Object viaRuleName = pt.getValue("VIARULE");
		if (viaRuleName == null) {
			appendToSBThisViaFixed(sb, pt);
		} else {
			appendToSBThisViaGenerated(sb, pt);
		}
	}

	/**
	 * Writes VIARULE, CUTSIZE, LAYERS, CUTSPACING and ENCLOSURE every time, and ROWCOL, ORIGIN,
	 * OFFSET and PATTERN only when the pad template holds them. All numeric values are appended as
	 * stored, with no call to scale.
	 */
	private void appendToSBThisViaGenerated(StringBuilder sb, PadTemplate pt) {
		AUtil.appendToSBStrings(sb, new String[]{"- ", pt.getName(), "\n"});
		sb.append(" + VIARULE ");
		sb.append(pt.getValue("VIARULE"));
		sb.append("\n");
		sb.append(" + CUTSIZE ");
		@SuppressWarnings("unchecked")
		List<Long> cutSize = (List<Long>) pt.getValue("CUTSIZE");

		appendToSBList(sb, cutSize);
		sb.append("\n");

		@SuppressWarnings("unchecked")
		List<String> layers = (List<String>) pt.getValue("LAYERS");
		sb.append(" + LAYERS ");
		appendToSBList(sb, layers);

		sb.append("\n");
		sb.append(" + CUTSPACING ");
		@SuppressWarnings("unchecked")
		List<Long> cutSpacing = (List<Long>) pt.getValue("CUTSPACING");
		appendToSBList(sb, cutSpacing);
		sb.append("\n");

		sb.append(" + ENCLOSURE ");
		@SuppressWarnings("unchecked")
		List<Long> enc = (List<Long>) pt.getValue("ENCLOSURE");
		appendToSBList(sb, enc);
		sb.append("\n");

		@SuppressWarnings("unchecked")
		List<Long> rowCol = (List<Long>) pt.getValue("ROWCOL");
		if (rowCol != null) {
			sb.append(" + ROWCOL ");
			appendToSBList(sb, rowCol);
			sb.append("\n");
		}

		@SuppressWarnings("unchecked")
		List<Long> origin = (List<Long>) pt.getValue("ORIGIN");
		if (origin != null) {
			sb.append(" + ORIGIN ");
			appendToSBList(sb, origin);
			sb.append("\n");
		}

		@SuppressWarnings("unchecked")
		List<Long> offset = (List<Long>) pt.getValue("OFFSET");
		if (offset != null) {
			sb.append(" + OFFSET ");
			appendToSBList(sb, offset);
			sb.append("\n");
		}

		String pattern = (String) pt.getValue("PATTERN");
		// PATTERN is left out both when it is absent and when it is an empty string.
		if (pattern != null && !pattern.isEmpty()) {
			sb.append(" + PATTERN ");
			sb.append(pattern);
			sb.append("\n");
		}
		sb.append(" ;\n");
	}

	/**
	 * Joins the elements' string forms with single spaces; [100, 200] becomes "100 200", and an
	 * empty list appends nothing.
	 */
	private void appendToSBList(StringBuilder sb, List<?> list) {
		boolean first = true;
		for (Object obj : list) {
			if (!first) {
				sb.append(" ");
			}
			sb.append(obj);

			first = false;
		}
	}

	/**
	 * Maps a cut layer to its three-layer stack (above, cut, below) in top-first order.
	 */
	private Map<Layer, List<Layer>> mFullViaLayersByOneLayer;
	/**
	 * Maps any two layers of a stack, in top-first order, to that stack; the keys are (above,
	 * cut), (cut, below) and (above, below).
	 */
	private Map<Pair<Layer, Layer>, List<Layer>> mFullViaLayersByTwoLayers;

	/**
	 * Walks the substrate's layers top first and indexes a stack for each cut layer that has a
	 * neighbour on both sides, whatever the neighbours' types. With layers M2, V1, M1, V1 maps to
	 * [M2, V1, M1], as do the pairs (M2, V1), (V1, M1) and (M2, M1). The first and last layers are
	 * skipped because they lack a neighbour on one side.
	 */
	private void indexFullViaLayers(Substrate s) {
		List<Layer> orderedLayers = new ArrayList<>();
		s.getLayers(Layer.TopFirstSort).forEachRemaining(orderedLayers::add);

		for (int i = 1; i < orderedLayers.size() - 1; i++) {
			Layer layer = orderedLayers.get(i);
			if (layer.getType() == Layer.LayerType.Cut) {
				List<Layer> viaLayers = Arrays.asList(orderedLayers.get(i - 1), layer, orderedLayers.get(i + 1));
				mFullViaLayersByOneLayer.put(layer, viaLayers);
				mFullViaLayersByTwoLayers.put(new Pair<Layer, Layer>(orderedLayers.get(i - 1), layer),
					viaLayers);
				mFullViaLayersByTwoLayers.put(new Pair<Layer, Layer>(layer, orderedLayers.get(i + 1)),
					viaLayers);
				mFullViaLayersByTwoLayers.put(
					new Pair<Layer, Layer>(orderedLayers.get(i - 1), orderedLayers.get(i + 1)), viaLayers);
			}
		}
	}

	/**
	 * Sorts the pad's layers top first, matching the key order of the index maps, then finds the
	 * full three-layer stack: a lookup by one layer, a lookup by a pair, or the layers as they are
	 * when there are three. If the pad already covers the stack, its own shapes are returned.
	 * Otherwise each stack layer the pad lacks gets the pad's bounding box; a pad only on V1
	 * yields M2 and M1 as that box and V1 with its own shapes.
	 */
	private List<Pair<Layer, AGeom>> completeViaDef(PadTemplate pt) {
		List<Layer> layers = pt.getLayers().stream().sorted(Layer.TopFirstSort).collect(Collectors.toList());
		List<Layer> viaLayers = Collections.emptyList();
		switch (layers.size()) {
		case 0:
			ALog.flogWarn("Can not convert padtemplate '%s' to a valid via, as it no layershapes!", pt.getName());
			break;
		case 1:
			viaLayers = mFullViaLayersByOneLayer.get(layers.get(0));
			break;
		case 2:
			viaLayers = mFullViaLayersByTwoLayers.get(new Pair<Layer, Layer>(layers.get(0), layers.get(1)));
			break;
		case 3:
			viaLayers = layers;
			break;
		default:
			ALog.flogWarn("Can not convert padtemplate '%s' to a valid via, as it has more than 3 layers!", pt.getName());
			break;
		}
		// With no layers, both lists are empty and the result is the pad's empty shape list. With
		// more than three layers, the stack stays empty and so does the result.
		if (layers.equals(viaLayers)) {
			return pt.getLayerShapes().stream().map(
				ls -> new Pair<Layer, AGeom>(ls.getLayer(), ls.getGeom())).collect(Collectors.toList());
		} else {
			// Complete the via def: layers the pad template lacks get its bounding box.
			List<Pair<Layer, AGeom>> layerGeoms = new ArrayList<>();
			ARect maxBB = pt.getBB(null);
			for (Layer l : viaLayers) {
				if (!layers.contains(l)) {
					layerGeoms.add(new Pair<Layer, AGeom>(l, maxBB));
				} else {
					pt.getLayerShapes(l).stream().forEach(ls -> layerGeoms.add(new Pair<>(l, ls.getGeom())));
				}
			}
			return layerGeoms;
		}
	}

	/**
	 * Writes the via name, then one RECT or POLYGON line per layer geometry from completeViaDef.
	 * Any other shape type falls back to its bounding rectangle, with a warning.
	 */
	private void appendToSBThisViaFixed(StringBuilder sb, PadTemplate pt) {
		List<Pair<Layer, AGeom>> layerGeoms = null;
		layerGeoms = completeViaDef(pt);
		AUtil.appendToSBStrings(sb, new String[]{"- ", pt.getName(), "\n"});
		for (Pair<Layer, AGeom> lg: layerGeoms) {
			AGeom geom = lg.getValue1();
			if (geom instanceof APolygon) {
				appendToSBLayerPolygon(sb,lg.getValue0(), (APolygon)geom);
			} else if (geom instanceof ARect) {
				appendToSBLayerRect(sb,lg.getValue0(), geom.getBounds());
			} else {
				ALog.flogWarn("DEFOut: Cannot process the shape '%s'. Use bound box instead of.",geom);
				appendToSBLayerRect(sb,lg.getValue0(), geom.getBounds());
			}
		}
		sb.append("\n ;\n");
	}

	/**
	 * Emits "+ RECT layer ( llx lly ) ( urx ury )" with every coordinate scaled.
	 */
	private void appendToSBLayerRect(StringBuilder sb, Layer l, ARect r) {
		AUtil.appendToSBStrings(sb, new String[]{"+ RECT ", l.getName(), " "});
		APoint2D ll = r.getLL();
		APoint2D ur = r.getUR();
		AUtil.appendToSBStrings(sb, new String[]{
			"( ", Long.toString(scale(ll.getX())), " ",
			Long.toString(scale(ll.getY())), " ) ", "( ",
			Long.toString(scale(ur.getX())), " ",
			Long.toString(scale(ur.getY())), " )\n"
		});
	}



	/**
	 * Drops a closing point that repeats the first point, so each vertex is written once.
	 */
	private ArrayList<APoint2D> normalizePolygonPoints(APolygon poly) {
		Iterator<APoint2D> pts = poly.getPoints();
		ArrayList<APoint2D> list = (ArrayList<APoint2D>) Lists.newArrayList(pts);
		if (list.get(0).equals(list.get(list.size()-1))) {
			list.remove(list.size()-1);
		}
		return list;
	}

	/**
	 * The shape is converted with toPoly first, and its points go through normalizePolygonPoints
	 * before being written.
	 */
	private void appendToSBLayerPolygon(StringBuilder sb, Layer l, APolygon p) {
		p = p.toPoly();
		AUtil.appendToSBStrings(sb, new String[]{"+ POLYGON ", l.getName(), " "});
		for (APoint2D pt: normalizePolygonPoints(p)) {
			AUtil.appendToSBStrings(sb, new String[]{"( ", Long.toString(scale(pt.getX())), " ",
				Long.toString(scale(pt.getY())), ") "});
		}
		sb.append("\n");
	}


	protected void writeThisVia(PadTemplate pt) throws IOException {
		StringBuilder sb = new StringBuilder(4096);
		appendToSBThisVia(sb, pt);
		mOut.write(sb.toString());
	}

	/**
	 * Writes "- term + NET net", then SPECIAL when requested, then DIRECTION and USE only when
	 * their LEF/DEF mapping gives a non-empty keyword, then the ports. The term is expected to
	 * have a net.
	 */
	private void writePin(Term term, boolean isSpecial) throws IOException {
		Net net = term.getNet();

		mOut.write("- " + term.getName() + " + NET " + net.getName() + "\n");
		if (isSpecial) {
			mOut.write(" + SPECIAL");
		}
		String direction = LEFDEFSyntax.PinDirection.getPinDirection(term.getType());
		if (!direction.isEmpty()) {
			mOut.write(" + DIRECTION " + direction);
		}
		String use = LEFDEFSyntax.PinUse.getPinUse(term.getUse());
		if (!use.isEmpty()) {
			mOut.write(" + USE " + use);
		}

		writePinPorts(term);
		mOut.write(" ;\n");
	}

	/**
	 * Rectangles are written as LAYER plus two corners and polygons as their points. Any other
	 * shape is converted to a polygon, with a warning.
	 */
	private void writePinPortLayerShapes(PortTemplate port) throws IOException {
		StringBuilder sb = new StringBuilder(4096);
		for (LayerShape ls:port.getLayerShapes()) {
			AUtil.reuse(sb);
			if (ls.getGeom() instanceof ARect) {
				writePinPortRect(sb, ls);
			} else if (ls.getGeom() instanceof APolygon) {
				writePinPortPolygon(sb, ls);
			} else // convert unsupported shapes into polygon
			{

				ALog.flogWarn("Use polygon for unsupported shape %s on layer %s, for DEF PIN.",
					ls.getGeom(), ls.getLayer());
				writePinPortAsPolygon(sb, ls);
			}
			mOut.write(sb.toString());
		}
	}

	private void writePinPortRect(StringBuilder sb, LayerShape ls) {
		AUtil.appendToSBStrings(sb, new String[]{
			" + LAYER ", ls.getLayer().getName(), "\n"
		});
		ARect r = (ARect)ls.getGeom();
		APoint2D ll = r.getLL();
		APoint2D ur = r.getUR();
		sb.append(" ");
		appendToSBPt(sb, ll);
		appendToSBPt(sb, ur);
		sb.append("\n");
	}

	/**
	 * A polygon with no points writes nothing at all, not even the layer line.
	 */
	private void writePinPortPolygon(StringBuilder sb, LayerShape ls) {
		APolygon poly =(APolygon)ls.getGeom();
		if (poly.getPointCount()>0) {
			AUtil.appendToSBStrings(sb, new String[]{
				" + POLYGON ", ls.getLayer().getName(), "\n"
			});
			for (APoint2D pt:poly.getPoints()) {
				appendToSBPt(sb, pt);
			}
			sb.append("\n");
		}
	}

	private void writePinPortAsPolygon(StringBuilder sb, LayerShape ls) {
		APolygon poly = ls.getGeom().toPoly();
		if (poly.getPointCount() > 0) {
			AUtil.appendToSBStrings(sb, new String[] {
				" + POLYGON ", ls.getLayer().getName(), "\n"
			});
			sb.append(" ");
			for (APoint2D pt : poly.getPoints()) {
				appendToSBPt(sb, pt);
			}
			sb.append("\n");
		}
	}

	/**
	 * Writes one PORT for each pin label that names a pin owned directly by the die template. Bump
	 * pads are written as COVER and other pins as PLACED or FIXED. Each port ends with the pin's
	 * location and an orientation built from its rotation and mirror flag.
	 */
	private void writePinPorts(Term term) throws IOException {
		for (PinLabel pl : PinLabel.get(term)) {
			PinTemplate pinT = pl.getPin();
			if (!inPinInSameTemplate(pinT, pl)) {
				continue;
			}
			mOut.write(" + PORT\n");
			for (PortTemplate port:pinT.getPortTemplates()) {
				writePinPortLayerShapes(port);
			}

			if (pinT.getType().equals(PinTemplate.Type.BUMPPAD)) {
				mOut.write(" + COVER ");
			}
			else{
				writePlacementInfo(pinT,term);
			}

			StringBuilder sb = new StringBuilder(4096);
			APoint2D loc = pinT.getLoc();
			appendToSBPtAndOrient(sb,loc, LEFDEFOrient.ORIENT.getOrient((long) pinT.getRotate(), pinT.getMirror()).toLEFDEFString());
			mOut.write(sb.toString());
		}

	}

	/**
	 * True only when the label has a pin and an empty pin path, meaning the pin belongs to the
	 * template itself rather than to a child device.
	 */
	private boolean inPinInSameTemplate(PinTemplate pinT, PinLabel pl) {
		return pinT != null && pl.getPinPath().size() == 0;
	}

	/**
	 * Expects exactly one pin instance and warns otherwise, but still decides from the first one:
	 * FIXED only when it exists and is fixed, otherwise PLACED.
	 */
	private void writePlacementInfo(PinTemplate pinT, Term term) throws IOException {


		List<PinInstance> pinsts = pinT.getPinInstances().stream().collect(Collectors.toList());

		if(pinsts.size() != 1){
			ALog.flogWarn("DEF PIN %s has %d pininstances while expecting only 1.",term.getName(), pinsts.size() );
		}

		if(pinsts.isEmpty() || !pinsts.get(0).fixed()){
			mOut.write(" + PLACED ");
		}
		else{
			mOut.write(" + FIXED ");
		}
	}


	private List<Term> mTerms ;
	/**
	 * Computed on first use as the die template's terms in natural sort order; preDEFOut and
	 * postDEFOut reset it.
	 */
	private List<Term> getTerms() {
		if(mTerms ==null){
			mTerms = mDiePath.getDeviceTemplate().getTerms().stream().sorted().collect(Collectors.toList());
		}
		return mTerms;
	}

	/**
	 * @return pins with different net names.
	 * @throws IOException
	 */
	protected List<Term> writePins() throws IOException {
		List<Term> terms = getTerms();
		// A die without terms gets no PINS section, and the returned empty list makes
		// writePinProperties skip PINPROPERTIES.
		if (terms.isEmpty()) {
			return Collections.emptyList();
		}

		List<Term> pinsWithDifferentNetName = new LinkedList<>();
		mOut.write("PINS " + terms.size() + " ;\n");
		Set<Term> specialPins = buildSpecialPins(mDiePath.getDeviceTemplate());
		for (Term term : terms) {
			writePin(term, specialPins.contains(term));
			// For example, a term "VDD_1" on net "VDD" is collected, so its net name is recorded
			// in PINPROPERTIES.
			if (!term.getName().equals(term.getNet().getName())) {
				pinsWithDifferentNetName.add(term);
			}
		}
		mOut.write("END PINS\n");
		return pinsWithDifferentNetName;
	}


	/**
	 * Writes nothing for an empty list; otherwise the count in the header matches the number of
	 * entries.
	 */
	private void writePinProperties(List<Term> terms) throws IOException {
		if (terms.isEmpty()) {
			return;
		}
		mOut.write("PINPROPERTIES " + terms.size() + " ;\n");
		StringBuilder sb = new StringBuilder();
		for (Term term : terms) {
			writePinProperty(term, sb);
			AUtil.reuse(sb);
		}
		mOut.write("END PINPROPERTIES\n");
	}

	/**
	 * Emits "- PIN term + PROPERTY ORBIT_NET "net" ;". The caller passes one builder for all
	 * entries.
	 */
	private void writePinProperty(Term term, StringBuilder sb) throws IOException {
		sb.append("- PIN ").append(term.getName()).
					append(" + PROPERTY ORBIT_NET \"").append(term.getNet().getName()).
					append("\"").append(" ;\n");
		mOut.write(sb.toString());
	}

	private LinkedHashSet<DevicePath> mFilteredDevices;
	/**
	 * Keeps descendants of the die whose last device passes shouldInclude, then those accepted by
	 * the device filter, then sorts them. The LinkedHashSet keeps that order, which becomes the
	 * COMPONENTS order and the key set for bump labels.
	 */
	private LinkedHashSet<DevicePath> getFilteredDevices() {
		Stream<DevicePath> devices;
		devices = mDiePath.getDescendants(false).stream().filter(childPath -> {
			return shouldInclude(childPath.getLast());
		});
		if (justTheseDevicesFilter != null) {
			devices = devices.filter(path -> justTheseDevicesFilter.include(path));
		}
		if (SORT_OUTPUT) {
			devices = devices.sorted();
		}

		return devices.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Scans every Obstacle in the Db. It keeps those owned by an included template and typed as a
	 * DEF layer or placement blockage, ordered by id.
	 */
	private List<Obstacle> getSortedBlockages()
	{
		return mDb.getObjects(Obstacle.class).stream().
			filter(obs->getIncludedTemplates().contains(obs.getDeviceTemplate())).
			filter(obs->obs.getType().equals(Obstacle.ObstacleType.DefBlockageLayer) ||
			obs.getType().equals(Obstacle.ObstacleType.DefBlockagePlacement)).
			sorted(new ObstacleSorter()).collect(Collectors.toList());
	}
	/**
	 * Placement blockages are written in the PLACEMENT form, and every other kept type in the
	 * LAYER form.
	 */
	protected void writeBlockages() throws IOException {
		ALog.flogDebug("writeBlockages begin...");
		List<Obstacle> sortedObs = getSortedBlockages();
		int numObs = sortedObs.size();
		if (numObs>0) {
			mOut.write("BLOCKAGES " + numObs + " ;\n");
			StringBuilder sb = new StringBuilder(4096);
			for (Obstacle obs:sortedObs) {
				if (obs.getType()==Obstacle.ObstacleType.DefBlockagePlacement) {
					writePlacementBlockage(obs,sb);
				} else {
					writeRoutingBlockage(obs,sb);
				}
			}
			mOut.write("END BLOCKAGES\n");
		}
	}
	/**
	 * The layer name comes from the first shape only; every shape is then written as its bounding
	 * RECT under that layer.
	 */
	private void writeRoutingBlockage(Obstacle obs, StringBuilder sb)
		throws IOException
	{
		AUtil.reuse(sb);
		Layer l = null;
		sb.append("\t - LAYER ");
		for (LayerShape ls:obs.getLayerShapes()) {
			if (l == null) {
				l = ls.getLayer();
				sb.append(l.getName());
				sb.append(" ");
			}
			ARect r = ls.getGeom().getBounds();
			AUtil.appendToSBStrings(sb, new String[]{"RECT ", getRectString(r)," \n"});
		}
		sb.append(" ;\n");
		mOut.write(sb.toString());
	}

	/**
	 * Bounding boxes are collected into a set, so equal rectangles are written once; their order
	 * follows the set's iteration, not the shape order.
	 */
	private Set<ARect> getDifferentRects(Obstacle obs) {
		return obs.getLayerShapes().stream().map(ls->ls.getGeom().getBounds()).collect(Collectors.toSet());
	}
	private void writePlacementBlockage(Obstacle obs, StringBuilder sb)
		throws IOException
	{
		AUtil.reuse(sb);
		sb.append("\t - PLACEMENT ");
		Set<ARect> diffRects = getDifferentRects(obs);
		diffRects.forEach(r->AUtil.appendToSBStrings(sb,new String[]{"RECT ", getRectString(r), " \n"}));
		sb.append(" ;\n");
		mOut.write(sb.toString());
	}

	/**
	 * Formats "( llx lly ) ( urx  ury )" with scaled coordinates and no keyword, for use after
	 * RECT.
	 */
	String getRectString(ARect r)
	{
		StringBuilder sb = new StringBuilder(4096);
		APoint2D ll =r.getLL();
		APoint2D ur = r.getUR();

		AUtil.appendToSBStrings(sb, new String[]{
			"( ", Long.toString(scale(ll.getX())), " ",
			Long.toString(scale(ll.getY())), " ) ", "( ",
			Long.toString(scale(ur.getX())), "  ",
			Long.toString(scale(ur.getY())), " )"
		});

		return sb.toString();
	}

	/**
	 * Accepts the wires to write; a net is exported only when at least one of its wires passes.
	 */
	public interface JustTheseWiresFilter {
		boolean include(Wire wire);
	}

	/**
	 * include selects component paths, and intersects tests a via's world bounds for the
	 * SPECIALNETS via entries.
	 */
	public interface JustTheseDevicesFilter {
		boolean include(DevicePath path);
		boolean intersects(ARect rect);
	}
	/**
	 * Sorter used to sorted output of obstacles
	 */
	protected static class ObstacleSorter implements Comparator<Obstacle> {

		@Override
		public int compare(Obstacle obs1, Obstacle obs2) {
			return Long.compare(obs1.getId(), obs2.getId());
		}
	}

	/**
	 * Add LEF source file info of a template's substrate, once per template.
	 */
	private void collectLEFSourceFileInfo(DeviceTemplate template, Set<DeviceTemplate> collected) {
		if (!collected.contains(template)) {
			collected.add(template);
			Substrate s = template.getSubstrate();
			if (s != null) {
				collectImportedLEF(s);
			}
		}
	}


	/**
	 * Insertion-ordered set of LEF source names: repeats are dropped and first-seen order is kept.
	 * It is recreated in preDEFOut.
	 */
	private Set<String> mLEFSource;
	private void collectImportedLEF(Substrate s) {
		List<String> list = s.getImportedLEF();
		mLEFSource.addAll(list);
	}

	/**
	 * Convenience method to get all source LEF file. This function should only be called after .DEF export.
	 */
	public Set<String> getSourceFiles() {
		return mLEFSource;
	}


	/**
	 * Appends "+ SOURCE value" only when the device's DEF.SOURCE value is a non-empty string.
	 */
	private void appendToSBSource(StringBuilder sb, Device d) {
		Object obj = d.getValue("DEF.SOURCE");
		if (obj != null) {
			String source = (String) obj;
			if (!source.isEmpty()) {
				AUtil.appendToSBStrings(sb, new String[]{" + SOURCE ", source});
			}
		}
	}

	/**
	 * Name changes are collected in a map while components are written and applied in finally.
	 * Names computed before an IOException are therefore still stored.
	 */
	protected void writeComponents() {
		ALog.flogDebug("writeComponents begin...");
		Map<Device, String> device2SetDefName = new HashMap<>();
		try {
			writeComponents(device2SetDefName);
		} catch (IOException e) {
			ALog.flogError(e, "In writing COMPONENTS section");
		} finally {
			setDeferredDefOutNames(device2SetDefName);
		}
	}

	/**
	 * Adds the DEFOutName soft field to Device when it is missing. It then writes one entry per
	 * filtered device: DEF name, template name, optional SOURCE, placement when placed, and
	 * BUMP_TO_PIN. Unplaced devices get no location, and no filtered devices means no section.
	 */
	private void writeComponents(Map<Device, String> device2SetDefName) throws IOException {
		DbClass dbcDevice = mDb.getDbClass(Device.class);
		// softfield for setting def out name, works on Device only
		if (dbcDevice.getField(DBF_DEFOUTNAME) == null) {
			dbcDevice.addSoftField(DBF_DEFOUTNAME, String.class);
		}

		long numComps = mFilteredDevices.size();

		if (numComps == 0) {
			return;
		}
		Set<DeviceTemplate> collected = new HashSet<>();
		StringBuilder sb = new StringBuilder(STRINGBUILDER_INITIAL_CAPCITY);

		AUtil.appendToSBStrings(sb, new String[]{"COMPONENTS ", Long.toString(numComps), " ;\n"});
		mOut.write(sb.toString());

		for (DevicePath path : mFilteredDevices) {
			AUtil.reuse(sb);
			Device device = path.getLast();
			DeviceTemplate template = device.getTemplate();
			collectLEFSourceFileInfo(template, collected);
			String name = setDefOutName(path, mOverwriteDefOutNames, device2SetDefName);
			AUtil.appendToSBStrings(sb, new String[]{"- ", name, " ",template.getName()});
			appendToSBSource(sb, device);
			if (device.getIsPlaced()) {
				if (device.getIsFixed()) {
					sb.append(" + FIXED ");
				} else {
					sb.append(" + PLACED ");
				}
				// The location is the lower-left of the device's bounding box taken relative to
				// the die path. The rotation is truncated to a whole number for the orientation,
				// so 90.0 gives 90.
				DevicePath pathToExportRoot = mDiePath.getRelativePath(path);
				ARect bb = pathToExportRoot.getBB();
				Float r = pathToExportRoot.getRot();
				LEFDEFOrient.ORIENT o = LEFDEFOrient.ORIENT.getOrient(r.longValue(),device.getMirror());
				String orient = o.toLEFDEFString();
				appendToSBPtAndOrient(sb,bb.getLL(),orient);
			}

			String propString = writeComponentProperties(template, path);
			if (!propString.isEmpty()) {
				sb.append(propString);
			}
			sb.append(" ;\n");
			mOut.write(sb.toString());
		}
		mOut.write(("END COMPONENTS\n"));
	}



	/**
	 * Maps each filtered device path to the die's term pin labels whose pin path leads to it;
	 * filled by buildBumpToPinsMap and read by writeComponentProperties.
	 */
	private Map<DevicePath, List<PinLabel>> mBumpToPinLabels;
	/**
	 * Builds the lookup from pin path to device path lazily on the first term label, so no lookup
	 * is built when there are no such labels. Paths rooted at the die template are keys as they
	 * are; others are first made relative to it. Labels that match no filtered device are dropped.
	 */
	private void buildBumpToPinsMap(Collection<DevicePath> paths) {
		//consider its own device as prefix of all paths.
		Map<DevicePath, DevicePath> pinPath2DevPath = null;
		DeviceTemplate owner = mDiePath.getDeviceTemplate();

		for (PinLabel pl : new StreamIterableIterator<PinLabel>(getTermPins(owner))) {
			if (pinPath2DevPath == null) {
				pinPath2DevPath = new HashMap<>((paths.size() / 3) * 4);
				for (DevicePath path : paths) {
					if (path.getRoot() == owner) {
						pinPath2DevPath.put(path, path);
					} else {
						pinPath2DevPath.put(path.getRelativePathFromAnchor(owner), path);
					}
				}
			}
			DevicePath path = pinPath2DevPath.get(pl.getPinPath());
			if (path != null) {
				List<PinLabel> pls = mBumpToPinLabels.computeIfAbsent(path, k -> {
					return new LinkedList<>();
				});
				pls.add(pl);
			}
		}
	}

	private Stream<PinLabel> getTermPins(DeviceTemplate owner) {
		return PinLabel.get(owner).stream().filter(pl -> pl.getTerm()!=null);
	}


	private Map<DeviceTemplate, Integer> mTemplateTermCount;

	private int getTermCount(DeviceTemplate template) {
		// Caches the term count per template for the run; the count is converted to int.
		return mTemplateTermCount.computeIfAbsent(template, k->(int) template.getTermCount());
	}

	/**
	 * Returns an empty string when the device has no labels. For a single-term template it names
	 * only the first label's term. Otherwise it joins term:pin pairs with commas, for example
	 * "VDD:P1,VSS:P2".
	 */
	private String writeComponentProperties(DeviceTemplate template, DevicePath path) {
		List<PinLabel> pls = mBumpToPinLabels.get(path);
		if (pls == null || pls.isEmpty()) {
			return "";
		}
		if (getTermCount(template) == 1) {
			PinLabel pl = pls.get(0);
			return String.format(" + PROPERTY BUMP_TO_PIN \"%s\" ", pl.getTerm().getName());
		} else {
			boolean isFirst = true;
			StringBuilder sb = new StringBuilder();
			for (PinLabel pl : pls) {
				if(!isFirst) {
					sb.append(",");
				}
				sb.append(pl.getTerm().getName());
				sb.append(":");
				sb.append(pl.getPin().getName());
				isFirst = false;
			}
			return String.format(" + PROPERTY BUMP_TO_PIN \"%s\" ", sb.toString());
		}
	}

	private void appendToSBPtAndOrient(StringBuilder sb, APoint2D pt, String orient) {
		appendToSBPt(sb,pt);
		sb.append(orient);
	}

	/**
	 * Appends "( x y ) " with scaled coordinates; an orientation added after it is separated only
	 * by that trailing space.
	 */
	private void appendToSBPt(StringBuilder sb, APoint2D pt) {
		sb.append("( ");
		sb.append(scale(pt.getX()));
		sb.append(" ");
		sb.append(scale(pt.getY()));
		sb.append(" ) ");
	}

	/**
	 * Without a device filter every via is written; with one, only vias whose world bounds
	 * intersect the filter are written.
	 */
	protected boolean writeThisVia(HierPin via) {
		if (justTheseDevicesFilter == null) {
			return true;
		}
		ARect viaBounds = via.getWorldBounds();
		return justTheseDevicesFilter.intersects(viaBounds);
	}

	/**
	 * USE is written only for a known use, as the enum constant's name.
	 */
	private void writeNetAttributes(Net n) throws IOException {
		Net.Use use = n.getUse();
		if (use != null && use != Net.Use.UNKNOWN) {
			mOut.write("+ USE " + use.name() +"\n");
		}
	}

	/**
	 * Called only when the wire filter is set.
	 */
	private boolean hasMatchWire(Net n) {
		return n.getWires().stream().anyMatch(w -> justTheseWiresFilter.include(w));
	}

	/**
	 * A null or empty component name becomes "PIN", the DEF form for a connection to a top-level
	 * pin, for example "( PIN VDD )".
	 */
	private void appendToSBCompPin(StringBuilder sb, String name, String pinName) {
		if (Strings.isNullOrEmpty(name)) {
			name = "PIN";
		}
		AUtil.appendToSBStrings(sb, new String[] {"( ", name, " ", pinName, " ) \n"});
	}
	/**
	 * Get Def Out Name
	 * @param dp
	 * @return the found DEF out name, or empty string "" if none could be found.
	 */
	private String getDefOutName(DevicePath dp) {
		// Computes the name afresh through the custom or default rule, using the path relative to
		// its substrate, rather than reading the stored DEFOutName.
		DevicePath substrateRelPath = dp.pathToSubstrate();
		if (substrateRelPath == null) {
			return "";
		}
		substrateRelPath = substrateRelPath.getRelativePath(dp);
		if (substrateRelPath == null) {
			return "";
		}
		return getDefOutName(dp, substrateRelPath);
	}
	/**
	 * Writes one "( component pin )" connection line for a bump pin.
	 */
	private void writeBumpPin(StringBuilder sb, DevicePath dp, PinTemplate pin) throws IOException {
		String name = getDefOutName(dp);
		String pinName = pin.getName();
		AUtil.reuse(sb);
		appendToSBCompPin(sb, name, pinName);
		mOut.write(sb.toString());
	}
	/**
	 * Collects hier pins on net n within dt and keeps VIA pins on the export substrate. Each is
	 * rebuilt under the die path, with the pin instance taken from the device it sits on.
	 */
	private Stream<HierPin> getConnectedVias(DeviceTemplate dt, Net n) {
		return NetMap.getConnectedHierPins(new DevicePath(dt), n).stream().
			filter(dpp->((PinTemplate)dpp.getDbObject()).getType().equals(PinTemplate.Type.VIA)).
			filter(dpp->((PinTemplate)dpp.getDbObject()).getSubstrate() == mSubstrate).
			map(hpt->{
			DevicePath p = mDiePath.addPath(hpt.getPath());
			return new HierPin(p, PinInstance.getPinInstance(p.getDevice(), (PinTemplate) hpt.getDbObject()));
		});
	}

	/**
	 * Skips NC nets; with a wire filter, also skips nets that have no wire passing it.
	 */
	private Stream<Net> getFilteredNets(DeviceTemplate dt) {
		Stream<Net> nets = dt.getNets().stream().filter(n -> !n.isNC());
		if (justTheseWiresFilter != null) {
			nets = nets.filter(this::hasMatchWire);
		}
		return nets;
	}


	private static boolean isBump(DevicePath dp) {
		return isBump(dp.getDevice());
	}
	/**
	 * A device counts as a bump when it is typed BUMP or its template has any BUMPPAD pin.
	 */
	private static boolean isBump(Device d) {
		if (d.isTypeOf(DeviceTemplate.Type.BUMP)) {
			return true;
		}
		return d.getTemplate().getPins().anyMatch(pt -> pt.isTypeOf(PinTemplate.Type.BUMPPAD));
	}

	/**
	 * Lists the net's die terms, sorted, as "( PIN name )" lines.
	 */
	private void writeNetTerms(Net n, StringBuilder sb) throws IOException {
		AUtil.reuse(sb);
		Stream<Term> s = n.getTerms().stream();
		s = s.sorted();
		s.forEach(t->appendToSBCompPin(sb, "PIN", t.getName()));
		mOut.write(sb.toString());

	}

	/**
	 * Groups the net's filtered vias by net in insertion-ordered sets, so the sort applied above
	 * carries into the output.
	 */
	private AMap2Set<Net, PinInstance> getConnectedViaPins(DeviceTemplate dt, Net n) {
		Stream<HierPin> dpps = getConnectedVias(dt, n);
		if (SORT_OUTPUT) {
			dpps = dpps.sorted();
		}

		AMap2Set<Net, PinInstance> viaPins = new AMap2Set<>();
		dpps.forEach(dpp -> {
			if (writeThisVia(dpp)) {
				viaPins.add(dpp.getNet(), dpp.getPin());
			}
		});
		return viaPins;
	}

	private boolean writeThisWire(Wire w) {
		return justTheseWiresFilter == null ? true : justTheseWiresFilter.include(w);
	}

	/**
	 * Writes the net's wires that pass the filter, ordered by Wire.StableComparator; returns true
	 * when at least one wire was written.
	 */
	private boolean writeWiresOnNet(Net n, StringBuilder sb) throws IOException {
		List<Wire> wires = n.getWires().stream().filter(this::writeThisWire).
			collect(Collectors.toCollection(ArrayList::new));
		Collections.sort(wires, Wire.StableComparator);
		return writeWires(wires, sb);
	}

	/**
	 * Marks as SPECIAL every term on a die net; with a wire filter, only terms on nets that have a
	 * matching wire.
	 */
	private Set<Term> buildSpecialPins(DeviceTemplate dt) {
		Stream<Net> nets = dt.getNets().stream();
		if (justTheseWiresFilter != null) {
			nets = nets.filter(this::hasMatchWire);
		}
		return nets.flatMap(n -> n.getTerms().stream()).collect(Collectors.toSet());
	}

	/**
	 * For each bump among the filtered devices, lifts every pin's net up to the die template and
	 * groups bump pins by that net. Each pin gets its own BumpPins entry, so a bump with two pins
	 * on VDD adds two entries. Pins whose net does not reach the die are skipped.
	 */
	private Map<Net, List<BumpPins>> getNetConnectedBumpPins(DeviceTemplate dt, Collection<DevicePath> from) {
		Map<Net, List<BumpPins>> netHierBumpPins = new HashMap<>();

		from.stream().filter(DEFOut::isBump).forEach(dp -> {
			DeviceTemplate t = dp.getDeviceTemplate();
			t.getPins().forEach(p -> {
				Net topNet = getNetAtTemplate(dt, p.getNet(), dp);
				if (topNet != null) {
					BumpPins bumpPins = new BumpPins(dp);
					List<BumpPins> dpps = netHierBumpPins.computeIfAbsent(topNet, k -> new LinkedList<>());
					dpps.add(bumpPins);
					bumpPins.addPin(p);
				}
			});
		});
		return netHierBumpPins;
	}

	/**
	 * Pairs a bump's device path with the pins of it that connect to one die net.
	 */
	static class BumpPins {
		DevicePath bump;
		List<PinTemplate> pins = new ArrayList<>();
		BumpPins(DevicePath bump) {
			this.bump = bump;
		}
		void addPin(PinTemplate pin) {
			pins.add(pin);
		}
	}
	//get a net in a parent's local name map.
	private Net getNetAtTemplate(DeviceTemplate t, Net net, DevicePath path) {
		Iterator<Device> it = path.descendingIterator();
		while (it.hasNext()) {
			if (net.getDeviceTemplate() == t) {
				return net;
			}
			Device d = it.next();
			Net parentNet = NetMap.getParentNet(d, net);
			if (parentNet == null) {
				return null;
			}
			net = parentNet;
		}
		return null;
	}

	/**
	 * The SPECIALNETS count is the number of filtered nets, and every one is written even with
	 * nothing routed. Each net gets its name, die terms, bump pins, wires, then vias, USE, and
	 * BUMP_ASSIGNMENT when a bump pin was written, before " ;".
	 */
	protected void writeNets() throws IOException {
		ALog.flogDebug("writeNets");
		DeviceTemplate dt = mDiePath.getDeviceTemplate();
		Stream<Net> netsOnDie = getFilteredNets(dt);
		if (SORT_OUTPUT) {
			netsOnDie = netsOnDie.sorted();
		}
		List<Net> nets = netsOnDie.collect(Collectors.toList());
		if (nets.isEmpty()) {
			return;
		}
		mOut.write("SPECIALNETS " + nets.size() + " ;\n");
		boolean writeAnyHierBumpPin = false;
		Map<Net, List<BumpPins>> connectedBumpPins = getNetConnectedBumpPins(dt, mFilteredDevices);
		StringBuilder sb = new StringBuilder(4096);
		for (Net n : nets) {
			AUtil.reuse(sb);
			AUtil.appendToSBStrings(sb, new String[]{"- ", n.getName(), "\n"});
			mOut.write(sb.toString());
			writeNetTerms(n, sb);
			writeAnyHierBumpPin = false;
			List<BumpPins> bps = connectedBumpPins.get(n);
			if (bps != null) {
				writeAnyHierBumpPin = writeBumpPins(bps,sb);
			}
			// Vias are written only after a ROUTED statement exists, because each via is a NEW
			// segment that continues that routing. When mWriteWires is false, wires are not even
			// looked up.
			boolean didWriteWires = mWriteWires && writeWiresOnNet(n,sb);
			if (didWriteWires && mWriteVias) {
				AMap2Set<Net, PinInstance> viaPins = getConnectedViaPins(dt, n);
				writeViaOnNet(viaPins, n, sb);
			}
			writeNetAttributes(n);
			if (writeAnyHierBumpPin) {
				mOut.write(" + PROPERTY BUMP_ASSIGNMENT \"ASSIGNED\"\n");
			}
			mOut.write(" ;\n");
		}
		mOut.write("END SPECIALNETS\n");
	}

	/**
	 * Sorts each entry's pins in place; returns true once any bump pin line has been written.
	 */
	private boolean writeBumpPins(List<BumpPins> bps, StringBuilder sb)
		throws IOException
	{
		boolean writeAtLeaseOne = false;
		for (BumpPins hbp : bps) {
			DevicePath dp = hbp.bump;
			List<PinTemplate> pins = hbp.pins;
			if (SORT_OUTPUT) {
				Collections.sort(pins);
			}
			for (PinTemplate pin : pins) {
				writeBumpPin(sb, dp, pin);
				writeAtLeaseOne = true;
			}
		}
		return writeAtLeaseOne;
	}

	/**
	 * The first wire opens "+ ROUTED" and later ones start "NEW". Each gives its layer and scaled
	 * width, followed by its points one per line. Returns true exactly when the list is non-empty.
	 */
	private boolean writeWires(List<Wire> wires, StringBuilder sb)
		throws IOException
	{
		boolean hasWires = !wires.isEmpty();

		boolean firstWire = true;
		for (Wire w:wires) {
			AUtil.reuse(sb);
			APath p = w.getPath();
			if (firstWire) {
				sb.append("\n+ ROUTED ");
			} else {
				sb.append("\n NEW ");
			}
			AUtil.appendToSBStrings(sb, new String[]{
				w.getLayer().getName(), " ",
				Long.toString(scale(p.getWidth())), "\n"
			});
			mOut.write(sb.toString());
			firstWire = false;

			for (APoint2D ap : getAdjustedWirePoints(w)) {
				AUtil.reuse(sb);
				AUtil.appendToSBStrings(sb, new String[]{
					"( ", Long.toString(scale(ap.getX())), " ",
					Long.toString(scale(ap.getY())), " )", "\n"
				});
				mOut.write(sb.toString());
			}

		}
		return hasWires;
	}

	/**
	 * Writes each via as "NEW topLayer 0 ( x y ) viaName". When ViaFactory reports "Unknown", the
	 * name is looked up by pad template instead. A via without a top layer throws
	 * IllegalArgumentException, which writeDEF does not catch, so the export stops.
	 */
	private void writeViaOnNet(AMap2Set<Net,PinInstance> net2Via, Net n, StringBuilder sb) throws IOException {
		for (PinInstance via:net2Via.getCollection(n)) {
			String viaName = ViaFactory.getViaName(via.getPinTemplate());
			if (viaName.equals("Unknown")) {
				viaName = ViaFactory.getViaNameByPadTemplate(via.getPinTemplate());
			}
			Layer topLayer = getTopBotLayers(via).getValue0();
			if (topLayer==null) {
				ALog.flogError("SPECIALNETS: via '%s' has no top layer!", viaName);
				throw new IllegalArgumentException();
			}
			APoint2D loc = via.getLoc();
			long x = loc.getX();
			long y = loc.getY();
			AUtil.reuse(sb);
			AUtil.appendToSBStrings(sb, new String[]{
				"\n NEW ",topLayer.getName(), " 0 ", " ( ",
				Long.toString(scale(x)), " ",
				Long.toString(scale(y)), " ) ",
				viaName, "\n"
			});
			mOut.write(sb.toString());
		}
	}

	private Map<PinTemplate, Pair<Layer, Layer>> mVia2Layers;

	/**
	 * Cached per pin template: the pin's layers in natural sort order, with the first taken as top
	 * and the last as bottom.
	 */
	protected Pair<Layer, Layer> getTopBotLayers(PinInstance via) {
		PinTemplate pt = via.getPinTemplate();
		return mVia2Layers.computeIfAbsent(pt, key -> {
			List<Layer> l = key.getLayersInUse().sorted().collect(Collectors.toList());
			return new Pair<>(l.get(0), l.get(l.size() - 1));
		});
	}

	/**
	 * For wires with more than one point and an end cap other than NONE, the end points are moved
	 * along their end segments by half the width, using integer division. A width of 100 therefore
	 * gives 50 before scaling. Wires with any non-orthogonal segment are written unchanged. init
	 * resets the index to -1, so the first processed point has index 0.
	 */
	protected Iterable<APoint2D> getAdjustedWirePoints(final Wire wire) {
		final APath path = wire.getPath();
		final int pointCount = path.getPointCount();
		boolean hasNonOrtho =  path.getSegments().stream().anyMatch(l->!l.isOrthogonal());
		final boolean noExtend = hasNonOrtho;
		return new ProcessingIterator<APoint2D, APoint2D>(path.getPoints()) {
			int curPtIdx;

			@Override
			protected void init() {
				super.init();
				curPtIdx = -1;
			}

			@Override
			protected APoint2D process(APoint2D curPt) {
				if (noExtend) { // no head/tail extension for wires with non-orthogonal segments
					return curPt;
				}
				curPtIdx++;
				if (pointCount > 1 && wire.getEndCapType() != Constraint.EndCapType.NONE) {
					if (curPtIdx == 0) {
						APoint2D next = path.getPoint(1);
						ALine l = new ALine(curPt, next);
						l.extendEnds(path.getWidth() / 2);
						return l.getP0();
					} else if (curPtIdx == pointCount - 1) {
						APoint2D prev = path.getPoint(pointCount - 2);
						ALine l = new ALine(prev, curPt);
						l.extendEnds(path.getWidth() / 2);
						return l.getP1();
					}
				}
				return curPt;
			}
		};
	}

	private boolean isFromSynTemplate(Device d) {
		return d.getTemplate().getIsSynthesized();
	}

	/**
	 * Only leaf devices on the export substrate qualify. Synthesized templates are excluded unless
	 * requested, and templates flagged LEFDEF.ignoreOnWrite are excluded unless
	 * mWriteLEFDEFIgnoreOnWrite is set.
	 */
	private boolean shouldInclude(Device child) {
		if (!child.hasChildren() && child.getSubstrate() == mSubstrate) {
			if (!mInclFromSynTemplate && isFromSynTemplate(child)) {
				return false;
			}

			if (!mWriteLEFDEFIgnoreOnWrite) {
				Boolean b = (Boolean) child.getTemplate().getValue("LEFDEF.ignoreOnWrite");
				if (b != null && b.booleanValue()) {
					return false;
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * A null value in the map means the stored name is removed; any other value is stored.
	 */
	private void setDeferredDefOutNames(Map<Device, String> device2SetDefName) {
		for (Map.Entry<Device, String> ent : device2SetDefName.entrySet()) {
			Device device = ent.getKey();
			String defOutName = ent.getValue();
			if (defOutName == null) {
				device.unsetSoftValue(DBF_DEFOUTNAME);
			} else {
				device.setValue(DBF_DEFOUTNAME, defOutName);
			}
		}
	}
	protected static String setDefOutName(DevicePath path, boolean overwrite) {
		return setDefOutName(path, null, overwrite, false, null);
	}
	protected static String setDefOutName(DevicePath path, boolean overwrite, Map<Device, String> deferredNameMap) {
		return setDefOutName(path, null, overwrite, false, deferredNameMap);
	}

	/**
	 * Keeps an existing stored name unless overwrite is set. Otherwise it takes the given name or
	 * computes one, and stores it only when it differs from the default or writeEvenIfDefault is
	 * set. A default name removes any stored one, so for path "/A/B" a custom "A_B" is stored
	 * while "A/B" clears the field. With a deferred map, changes are recorded there, with null
	 * meaning remove, and not applied.
	 */
	protected static String setDefOutName(DevicePath path, String name, boolean overwrite,
		boolean writeEvenIfDefault, Map<Device, String> deferredNameMap) {
		Device device = path.getDevice();
		String curDefOutName = (String) device.getValue(DBF_DEFOUTNAME, String.class);
		if (curDefOutName != null && !overwrite) {
			return curDefOutName;
		}
		DevicePath substratePath = path.pathToSubstrate();
		substratePath = substratePath.getRelativePath(path);
		if (name == null) {
			name = getDefOutName(path, substratePath);
		}
		if (curDefOutName != null && !curDefOutName.equals(name)) {
			ALog.flogInfo("Changing DEFOutName of '%s' from '%s' to '%s'.",
				path, curDefOutName, name);
		}
		if (!name.equals(getDefaultDefOutName(substratePath)) || writeEvenIfDefault) {
			if (deferredNameMap != null) {
				deferredNameMap.put(device, name);
			} else {
				device.setValue(DBF_DEFOUTNAME, name);
			}
		} else {
			if (curDefOutName != null) {
				if (deferredNameMap != null) {
					deferredNameMap.put(device, null);
				} else {
					device.unsetSoftValue(DBF_DEFOUTNAME);
				}
			}
		}
		return name;
	}

	/*
	 * Custom Def Out Name Functionality
	 */
	private static CustomDefWS sCustomWS = null;
	private static final String SEP = ",";

	/**
	 * Holds the DEFOutNameFunction command from LefDefConfig settings, a MessageFormat pattern
	 * where {0} is the substrate-relative path and {1} the full path. An empty setting turns
	 * custom names off.
	 */
	public static class CustomDefWS {
		private boolean hasCustomOutName = false;
		private boolean canOpt = false;
		private BshMethod mOutNameMethod = null;
		private String mCmd = (String) Settings.get("LefDefConfig","DEFOutNameFunction", "");
		private int[] mPlaced;

		public static final String BSH_DEF_OUTPATH = "defOutPath";
		public static final String BSH_DEF_FULLPATH = "defOutPathFull";

		private CustomDefWS() {
			if (!mCmd.isEmpty()) {
				hasCustomOutName = true;
				setupOutNameMethod();
			}
		}
		/**
		 * Formatting with "{0}" and "{1}" keeps the placeholders while applying MessageFormat's
		 * quoting. If the result parses as one method call with at most two arguments, each
		 * exactly a placeholder, the method and argument order are stored. For example, "f({1})"
		 * gives mPlaced [1]. Any other shape, or a parse error, leaves canOpt false, so names are
		 * built by text evaluation.
		 */
		private void setupOutNameMethod() {
			String testCmd = MessageFormat.format(mCmd, "{0}", "{1}") + ";";
			ByteArrayInputStream in  = new ByteArrayInputStream(testCmd.getBytes());
			canOpt = false;
			try {
				Parser parser = new Parser(in);
				parser.Line();
				Interpreter interpreter = Cp.getCp().getInterpreter();
				APair<BshMethod, Object[]> config = ABshUtil.getCommand(parser.popNode(), interpreter);
				if (config == null || config.getSecond().length > 2) {
					return;
				}
				int n = config.getSecond().length;
				mPlaced = new int[n];
				for (int i = 0; i < n; i++) {
					if (config.getSecond()[i].equals("{0}")) {
						mPlaced[i] = 0;
					} else if (config.getSecond()[i].equals("{1}")) {
						mPlaced[i] = 1;
					} else {
						return;
					}
				}
				mOutNameMethod = config.getFirst();
				canOpt = true;
			} catch (ParseException e) {
				ALog.flogError(e,"Error getting DEF output name using command:\n\t%s", mCmd);
			}
		}
		/**
		 * Returns null when no command is set or evaluation fails, which makes getDefOutName fall
		 * back to the default. During the call, defOutPath and defOutPathFull hold the two paths
		 * in the interpreter.
		 */
		public String getCustomOutName(DevicePath fullPath, DevicePath substrateRelPath) {
			if (!hasCustomOutName) {
				return null;
			}
			if (!canOpt) {
				return getCustomOutNameNaive(fullPath, substrateRelPath);
			}
			try {
				Interpreter interpreter = Cp.getCp().getInterpreter();
				interpreter.set(BSH_DEF_OUTPATH, substrateRelPath);
				interpreter.set(BSH_DEF_FULLPATH,  fullPath);
				Object[] objs = new Object[mPlaced.length];
				String strSubstrRelPath = substrateRelPath.toString();
				String strPath = fullPath.toString();
				for (int i = 0; i < objs.length; i++) {
					if (mPlaced[i] == 0) {
						objs[i] = strSubstrRelPath;
					} else {
						objs[i] = strPath;
					}
				}
				String name = ""  + mOutNameMethod.invoke(objs, Cp.getCp().getInterpreter());
				interpreter.unset(BSH_DEF_OUTPATH);
				interpreter.unset(BSH_DEF_FULLPATH);
				return name;
			} catch (EvalError e) {
				ALog.flogError(e,"Error getting DEF output name using command:\n\t%s", mCmd);
			}
			return null;
		}

		/**
		 * Passes both path strings through AUtil.escapeBackslashes, substitutes them into the
		 * pattern and evaluates the text. For example, f("{0}") with substrate path A/B evaluates
		 * f("A/B"). Any exception is logged and yields null.
		 */
		private String getCustomOutNameNaive(DevicePath fullPath, DevicePath substrateRelPath) {

			String strSubstrRelPath = substrateRelPath.toString();
			String strPath = fullPath.toString();

			strSubstrRelPath = AUtil.escapeBackslashes(strSubstrRelPath);
			strPath = AUtil.escapeBackslashes(strPath);

			String c = MessageFormat.format(mCmd, strSubstrRelPath, strPath);

			try {
				Interpreter interpreter = Cp.getCp().getInterpreter();
				interpreter.set(BSH_DEF_OUTPATH, substrateRelPath);
				interpreter.set(BSH_DEF_FULLPATH,  fullPath);
				String name = "" + interpreter.eval(c);
				interpreter.unset(BSH_DEF_OUTPATH);
				interpreter.unset(BSH_DEF_FULLPATH);
				return name;
			} catch (EvalError e) {
				ALog.flogError(e,"Error getting DEF output name using command:\n\t%s", c);
			} catch (Exception e) {
				ALog.flogError(e, "Unexpected error getting DEF output name using command:\n\t%s",c);
			}
			return null;
		}

	}

	/**
	 * Uses the custom command's result when it gives one, else the default name.
	 */
	public static String getDefOutName(DevicePath fullPath, DevicePath substrateRelPath) {
		if (sCustomWS == null) {
			sCustomWS = new CustomDefWS();
		}
		String name = sCustomWS.getCustomOutName(fullPath, substrateRelPath);
		if (name == null) {
			name = getDefaultDefOutName(substrateRelPath);
		}
		return name;
	}
	/**
	 * Removes one leading slash from the path string, so "/top/u1" becomes "top/u1".
	 */
	public static String getDefaultDefOutName(DevicePath substrateRelPath) {
		String name = substrateRelPath.getString(null);
		if (name.startsWith("/")) {
			name = name.replaceFirst("/", "");
		}
		return name;
	}

	/**
	 * Writes a Device,DEFName CSV for the sorted descendants of the start path. It uses each
	 * stored name, or a computed one when writeDefaultNames is set, and logs devices without a
	 * name. The device column is the path relative to the start template, with its first element
	 * removed when non-empty.
	 */
	public static void exportDEFNameMap(String devicePath, String filePath, boolean writeDefaultNames) {
		Db db = OrbitApp.getCurDb();
		DevicePath dpStart = DevicePath.fromString(db, devicePath);
		if (dpStart == null) {
			ALog.flogError("Invalid device path '%s'.", devicePath);
			return;
		}
		DeviceTemplate dpStartTemplate = dpStart.getDeviceTemplate();
		try (ACsvWriter csv = ACsvWriter.open(filePath)) {
			csv.header(new String[]{"Device", "DEFName"});
			LinkedList<DevicePath> list = AUtil.linkedList(dpStart.getDescendants(false));
			Collections.sort(list);
			for (DevicePath dp : list) {
				DevicePath substratePath = dp.pathToSubstrate();
				substratePath = substratePath.getRelativePath(dp);
				String defOutName = (String) dp.getDevice().getStringValue(DBF_DEFOUTNAME);
				if (defOutName == null && writeDefaultNames) {
					defOutName = getDefOutName(dp, substratePath);
				}
				if (defOutName != null) {
					DevicePath relPath = dp.getRelativePath(dpStartTemplate);
					if (!relPath.isEmpty()) {
						relPath.removeFirst();
					}
					csv.colData(relPath.toString());
					csv.colData(defOutName);
					csv.endRow();
				}
				else{
					ALog.flogInfo(dp.toString() + "has no stored Def name");
				}
			}
		}
	}

	/**
	 * A header mismatch only logs a warning, and rows are still read. Rows whose path cannot be
	 * resolved are skipped. Each name is stored at once with overwrite on, and
	 * explicitlySetDefaultNames stores names even when they equal the default.
	 */
	public static void importDEFNameMap(String filePath, String devicePath, boolean explicitlySetDefaultNames) {
		Db db = OrbitApp.getCurDb();

		DevicePath dpStart = DevicePath.fromString(db, devicePath);
		if (dpStart == null) {
			ALog.flogError("Invalid device path '%s'.", devicePath);
			return;
		}
		try (ACsvReader csv = ACsvReader.open(filePath)) {
			if (!csv.validateHeader(new String[] {"Device", "DEFName"})) {
				ALog.flogWarn("Unexpected header in input file '%s",filePath);
			}
			for (String[] row : csv.getRows()) {
				DevicePath dp = dpStart.addPath(row[0]);
				if (dp == null) {
					ALog.flogWarn("Invalid DevicePath '%s' specified on line %d, it is being ignored.",
						row[0], csv.getCurLine());
					continue;
				}
				String name = setDefOutName(dp, row[1], true, explicitlySetDefaultNames, null);
				if (!name.equals(row[1])) {
					ALog.flogWarn("Setting DefOut name for '%s' to '%s' failed for CSV input line %d.",
						row[0], row[1], csv.getCurLine());
				}
			}
		}
	}

	/**
	 * Writes one line per wire segment, "Wire,net,layer,width,angle,x0,y0,x1,y1", with lengths in
	 * the design's user unit.
	 */
	private static void writeCustomWires(List<Wire> wires, Unit unit, BufferedWriter out, StringBuilder sb) throws IOException {
		for (Wire w : wires) {
			APath p = w.getPath();
			String net = w.getNet().getName();
			String layer = w.getLayer().getName();
			String width = unit.toUserStr(p.getWidth());
			for (ALine l : p.getLines()) {
				AUtil.reuse(sb);
				APoint2D p0 = l.getP0();
				APoint2D p1 = l.getP1();
				String x0 = unit.toUserStr(p0.getX());
				String y0 = unit.toUserStr(p0.getY());
				String x1 = unit.toUserStr(p1.getX());
				String y1 = unit.toUserStr(p1.getY());
				double angle = l.getAngle();
				AUtil.appendToSBStrings(sb,
					new String[] {"Wire", SEP, net, SEP, layer, SEP, width, SEP, Double.toString(angle) , SEP,
							x0, SEP, y0, SEP, x1, SEP, y1, "\n"});
				out.write(sb.toString());
			}
		}
	}

	/**
	 * Writes one line per via, "Via,net,viaName,x,y", using the via's substrate net and location
	 * in user units.
	 */
	private static void writeCustomVias(List<HierPin> vias, Unit unit, BufferedWriter out, StringBuilder sb) throws IOException {
		for (HierPin via : vias) {
			AUtil.reuse(sb);
			APoint2D loc = via.getSubstrateLoc();
			String x0 = unit.toUserStr(loc.getX());
			String y0 = unit.toUserStr(loc.getY());
			AUtil.appendToSBStrings(sb,
				new String[] {
					"Via", SEP, via.getSubstrateNet().getName(),
					SEP + ViaFactory.getViaName(via.second.getPinTemplate())
						, SEP, x0, SEP, y0 + "\n"});
			out.write(sb.toString());
		}
	}

	/**
	 * Uses the current Db's unit and writes wires before vias; an IOException is logged, not
	 * thrown.
	 */
	public static void writeCustom(List<Wire> wires, List<HierPin> vias, String fileName) {
		Db db = OrbitApp.getCurDb();
		Unit unit = Design.getUnit(db);
		StringBuilder sb = new StringBuilder(4096);

		try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
			writeCustomWires(wires, unit, out, sb);
			writeCustomVias(vias, unit, out, sb);
		} catch (IOException e) {
			ALog.flogError(e, "Exception while writing to file '%s'.",fileName);
		}
	}

	/**
	 * Writes any shape as a POLYGON of scaled points. It depends on mDistanceScale from a previous
	 * writePrelude, and before any export every coordinate becomes 0.
	 */
	private void appendToSBPinGeom(StringBuilder sb, LayerShape ls) {
		Layer l = ls.getLayer();

		AUtil.appendToSBStrings(sb,new String[]{"+ POLYGON ", l.getName(), " "});
		APolygon transP = ls.getGeom().toPoly();
		for(APoint2D pts : transP.getPoints()){
			appendToSBPt(sb, pts);
		}
		sb.append(" \n");
	}

	public String pinGeom(PortTemplate port, LayerShape ls) {
		StringBuilder sb = new StringBuilder(4096);
		appendToSBPinGeom(sb, ls);
		return sb.toString();
	}



	/**
	 * Maps each key to an insertion-ordered set. getCollection and getCollectionSize insert an
	 * empty set for a missing key, so a net without vias simply yields nothing.
	 */
	private class AMap2Set<KEY,TYPE> extends HashMap<KEY, Set<TYPE>> {
		private transient Set<TYPE> mSet = new LinkedHashSet<TYPE>();

		public Iterable<TYPE> getCollection(KEY k) {
			Set<TYPE> set = get(k);
			if (set == null) {
				set = new LinkedHashSet<TYPE>();
				put(k,set);
			}
			return set;
		}

		public Set<TYPE> getValueSet() {
			return mSet;
		}

		public int getCollectionSize(KEY k) {
			Set<TYPE> set = get(k);
			if (set == null) {
				set = new LinkedHashSet<TYPE>();
				put(k, set);
			}
			return set.size();
		}

		@SuppressWarnings("unchecked")
		public void add(KEY k, TYPE o) {
			Set<TYPE> set = get(k);
			if (set == null) {
				set = new LinkedHashSet<TYPE>();
				put(k,set);
			}
			set.add(o);
		}

		@SuppressWarnings("unchecked")
		public void removeEntry(KEY k, TYPE o) {
			Set<TYPE> set = get(k);
			set.remove(o);
		}

		@Override
		public int size() {
			return mSet.size();
		}

	}



}

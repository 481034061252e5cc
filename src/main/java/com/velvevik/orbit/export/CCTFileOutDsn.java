/*
 * Writes a design in the CCT DSN s-expression format from the device hierarchy under a root
 * DevicePath. Layer, net, pin and constraint maps are taken from a CCTFile. The constructor opens
 * the output through CCTFileWriter and captures those maps. writeDesign then emits header, parser,
 * resolution, structure, placement, library, network and wiring sections in a fixed order, and
 * each section opens and closes its own nested elements. mPadTemplates is shared: writeUseVias (in
 * structure) and writePins (in library images) add to it, and writePadStacks turns it into
 * padstack definitions at the end of the library. mComps is rebuilt by collectComps for both
 * placement and library.
 */
package com.velvevik.orbit.export;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.BidiLinkHashMap;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOutlineGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.CCTFile.CCTFile;
import com.velvevik.orbit.CCTFile.CCTFileConstraints;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Export to CCT DSN file.
 */
public class CCTFileOutDsn {
	protected Db mDb = null;
	protected Design mDesign = null;
	protected DevicePath mRootPath = null;
	protected Substrate mSubstrate;
	protected Device mDevice;
	protected DeviceTemplate mDeviceTemplate;
	protected DevicePath mDevicePath;
	/**
	 * Pad templates to emit as padstacks, kept in insertion order without duplicates; filled by
	 * writeUseVias and writePins and sorted before writing in writePadStacks.
	 */
	protected HashSet<PadTemplate> mPadTemplates = new LinkedHashSet<PadTemplate>();
	/**
	 * Distinct device templates met by collectComps or collectImages; a contains check on the list
	 * keeps each template once.
	 */
	protected ArrayList<DeviceTemplate> mImages = new ArrayList<DeviceTemplate>();
	/**
	 * Maps each device template to every hierarchical instance of it under the root path, keyed in
	 * first-seen order because the map is a LinkedHashMap.
	 */
	protected HashMap<DeviceTemplate, ArrayList<HierInst<Device>>> mComps = new LinkedHashMap<DeviceTemplate, ArrayList<HierInst<Device>>>();
	protected HashMap<Net, Net> mDiffPairs = new HashMap<Net, Net>();
	protected CCTFileWriter mWriter = null;
	protected CCTFile.FileType mFileType = CCTFile.FileType.DesignFile;
	protected Unit mUnit = null;
	protected boolean mSelectedOnly = false;
	protected boolean mSaveBFAsVias = true;
	protected LinkedList<Net> mNets = null;

	protected List<PadTemplate> mLimitViaPadStackList;
	protected LinkedList<CCTFile.BundleConstraint> mBundles = null;
	protected BidiLinkHashMap<String, Layer> mLayerMap = new BidiLinkHashMap<>();
	protected BiMap<String, Net> mNetMap = HashBiMap.create();
	/**
	 * Net name to the pin reference names of that net, taken from the CCTFile; only entries with
	 * at least one pin reach the network section.
	 */
	protected final HashMap<String, ArrayList<String>> mNetPinMap;
	/**
	 * Pin template to the id prefix used in pin elements, written as prefix:portNum.
	 */
	protected HashMap<PinTemplate, String> mPinTMap = new HashMap<>();
	/**
	 * Pin templates of TOPOLOGYPOINT type that validCCTPort lets through; other topology points
	 * are not exported.
	 */
	protected Set<PinTemplate> mPinPairSet;
	protected List<CCTFileConstraints.CCTConstraint> mConstraints = null;
	/**
	 * Routing width in database units, from the first constraint's first clearance value; half of
	 * it, by integer division, becomes the radius of generated vias.
	 */
	protected long mWireWidth = 0;


	/**
	 * Captures the design, substrate, root device and unit from rootPath and the maps from
	 * cctFile. mConstraints must hold at least one constraint with at least one clearance, because
	 * mWireWidth reads index 0 of both.
	 */
	public CCTFileOutDsn(File file, DevicePath rootPath, CCTFile cctFile) {
		mDb = rootPath.getDb();
		mDesign = Design.getDesign(mDb);
		mSubstrate = rootPath.getSubstrate();
		mDevicePath = rootPath;
		mDevice = mDevicePath.getLast();
		mDeviceTemplate = mDevice.getTemplate();
		mUnit = mDesign.getUnit();

		// Any existing output file is deleted before the writer opens it.
		if (file.exists()) AUtil.deleteFile(file);
		mWriter = new CCTFileWriter();
		mWriter.init(file);


		mLayerMap = cctFile.getLayerMap();
		mNetMap = cctFile.getNetMap();
		mNetPinMap = cctFile.getNetPinMap();
		mPinTMap = cctFile.getPinTMap();
		mConstraints = cctFile.getConstraints();
		mBundles = cctFile.getBundleConstraints();

		mLimitViaPadStackList = cctFile.getLimitViaPadStackList();

		// mUnit.fromUser turns the user-unit clearance value into database units.
		mWireWidth = mUnit.fromUser(mConstraints.get(0).getClearances()[0].getValue());

		mPinPairSet = cctFile.getPinPairSet();
	}


	/**
	 * Emits the top-level PCB element and its sections in a fixed order. writeStructure must run
	 * before writeLibrary because the via pad templates it gathers are written as padstacks only
	 * inside the library.
	 */
	public void writeDesign() {
		// Nothing is written when the writer's stream failed to open.
		if (mWriter.mOut == null) {
			ALog.logError("Writer is not open, unable to write design. Aborting.");
			return;
		}
		String canonPath = mDb.getCanonicalPath();
		writeHeader();
		mWriter.startElementNewLine("PCB");
		// The PCB id is the database's canonical path, or a placeholder when the database has
		// none.
		mWriter.putElement(canonPath != null ? canonPath : "temp_database_file");
		writeParser();
		writeResolution();
		writeTimeResolution();
		writeStructure();
		writePlacement();
		writeLibrary(false);
		writeNetwork();
		writeWires(true);
		mWriter.closeElement();
		mWriter.flush();
		mWriter.close();
	}

	/**
	 * Printed straight to the output stream as a comment line before any element opens; the
	 * timestamp comes from the local clock.
	 */
	protected void writeHeader() {
		String title = String.format("# File is translated from OrbitIO file %s.\n",
				LocalDateTime.now().toString());
		mWriter.mOut.println(title);
	}

	protected void writeResolution() {
		// A unit named micron, in any case, is written as UM; other unit names pass through
		// unchanged, followed by the design's distance DBU count.
		String unitStr = Design.getUnitDistName(mDb);
		mWriter.startElementNewLine("resolution");
		mWriter.putElement(unitStr.equalsIgnoreCase("micron") ? "UM" : unitStr);
		mWriter.putLong(Design.getUnitDistDbuCount(mDb));
		mWriter.closeElement();
	}

	/**
	 * Time resolution is fixed at nsec with a count of 1000000.
	 */
	protected void writeTimeResolution() {
		mWriter.startElementNewLine("time_resolution");
		mWriter.putElement("nsec");
		mWriter.putLong(1000000L);
		mWriter.closeElement();
	}

	/**
	 * Declares the single quote as string quote and allows spaces inside quoted tokens. It also
	 * names the host application and its version, and repeats the distance resolution as
	 * write_resolution.
	 */
	protected void writeParser() {
		mWriter.startElementNewLine("parser");

		mWriter.startElementNewLine("string_quote");
		mWriter.putElement("'");
		mWriter.closeElement();
		mWriter.startElementNewLine("space_in_quoted_tokens");
		mWriter.putElement("on");
		mWriter.closeElement();
		mWriter.startElementNewLine("host_cad");
		mWriter.putElement(OrbitApp.getApp().getName());
		mWriter.closeElement();
		mWriter.startElementNewLine("host_version");
		String ver = OrbitApp.getApp().getVersion();
		// An empty version string is written as unknown so the element still has a value.
		if (ver.equals("")) ver = "unknown";
		mWriter.putElement(ver);
		mWriter.closeElement();
		String unitStr = Design.getUnitDistName(mDb);
		mWriter.startElementNewLine("write_resolution");
		mWriter.putElement(unitStr.equalsIgnoreCase("micron") ? "UM" : unitStr);
		mWriter.putLong(Design.getUnitDistDbuCount(mDb));
		mWriter.closeElement();
		mWriter.startElementNewLine("routes_include");
		mWriter.putElement("testpoint");
		mWriter.closeElement();
		mWriter.startElementNewLine("via_rotate_first");
		mWriter.putElement("off");
		mWriter.closeElement();

		mWriter.closeElement();
	}



	/**
	 * Boundary, control, layers, vias and rules are nested in structure in this order;
	 * writeUseVias also fills mPadTemplates for the later padstacks.
	 */
	protected void writeStructure() {
		mWriter.startElementNewLine("structure");
		writeBoundary();
		writeControl();
		writeLayers();
		writeUseVias();
		writeRules();
		mWriter.closeElement();
	}

	protected void writeControl() {
		mWriter.startElementNewLine("control");
		// off_grid uses startElement rather than startElementNewLine, so it stays on the control
		// line.
		mWriter.startElement("off_grid");
		mWriter.putElement("off");
		mWriter.closeElement();
		mWriter.startElementNewLine("force_to_terminal_point");
		mWriter.putElement("on");
		mWriter.closeElement();
		mWriter.startElementNewLine("noise_accumulation");
		mWriter.putElement("RSS");
		mWriter.closeElement();
		mWriter.startElementNewLine("noise_calculation");
		mWriter.putElement("linear_interpolation");
		mWriter.closeElement();
		mWriter.startElementNewLine("crosstalk_model");
		mWriter.putElement("CCT1A");
		mWriter.closeElement();
		mWriter.startElementNewLine("bbv_ctr2ctr");
		mWriter.putElement("on");
		mWriter.closeElement();
		mWriter.startElementNewLine("roundoff_rotation");
		mWriter.putElement("on");
		mWriter.closeElement();
		mWriter.startElementNewLine("average_pair_length");
		mWriter.putElement("off");
		mWriter.closeElement();
		mWriter.startElementNewLine("reroute_order_viols");
		mWriter.putElement("on");
		mWriter.closeElement();
		mWriter.closeElement();
	}

	/**
	 * Writes design-wide clearance and width rules. A positive rule from the device template goes
	 * through toUserUnits. Otherwise the fallback is the first constraint's clearance[1] for
	 * clearance and clearance[0] for width, formatted by a default-locale DecimalFormat, e.g. a
	 * width rule of 0 falls back to clearance[0].
	 */
	protected void writeRules() {
		long width = CCTFile.getWidthRule(mDeviceTemplate);
		long clr = CCTFile.getClearanceRule(mDeviceTemplate);
		mWriter.startElementNewLine("rule");
		mWriter.startElement("clearance");
		mWriter.putElement(clr > 0 ? toUserUnits(clr) :
				new DecimalFormat().format(mConstraints.get(0).getClearances()[1].getValue()));
		mWriter.closeElement();
		mWriter.closeElement();

		mWriter.startElementNewLine("rule");
		mWriter.startElement("width");
		mWriter.putElement(width > 0 ? toUserUnits(width) :
				new DecimalFormat().format(mConstraints.get(0).getClearances()[0].getValue()));
		mWriter.closeElement();
		mWriter.closeElement();
	}

	/**
	 * Writes every mapped layer as a signal layer under its map key, in reversed
	 * Layer.OrderComparator order. A width rule is added only for a layer whose width is positive.
	 */
	protected void writeLayers() {
		mLayerMap.entrySet().stream()
			.sorted((e1, e2) -> Layer.OrderComparator.reversed()
				.compare(e1.getValue(), e2.getValue()))
			.forEach(entry -> {
				String name = entry.getKey();
				Layer layer = entry.getValue();
				mWriter.startElementNewLine("layer");
				mWriter.putElement(name);
				mWriter.startElementNewLine("type");
				mWriter.putElement("signal");
				mWriter.closeElement();
				if (layer.getWidth() > 0) {
					mWriter.startElementNewLine("rule");
					mWriter.startElement("width");
					mWriter.putElement(toUserUnits(layer.getWidth()));
					mWriter.closeElement();
					mWriter.closeElement();
				}
				mWriter.closeElement();
		});
	}

	/**
	 * Writes the board boundary twice, once tagged pcb and once tagged signal, from the root
	 * template's bounds; a null bounds writes nothing.
	 */
	protected void writeBoundary() {
		AGeom shape = mDevice.getTemplate().getBounds();
		if (shape == null) return;

		// For outline geometry, line endpoints and arcs are chained into one polygon in child
		// order; arcs are flattened with toPolyLine(100), and other child types are skipped.
		if (shape instanceof AOutlineGeom) {
			AOutlineGeom ao = (AOutlineGeom) shape;
			APolygon newPoly = new APolygon();
			boolean outlineOk = false;
			for (AGeom g : ao.getChildren()) {
				if (g instanceof ALine) {
					ALine l = (ALine) g;
					APoint2D pt = new APoint2D(l.getP0().getX(), l.getP0().getY());
					newPoly.addPoint(pt);
					pt = new APoint2D(l.getP1().getX(), l.getP1().getY());
					newPoly.addPoint(pt);
					outlineOk = true;
				} else if (g instanceof AArc) {
					AArc arc = (AArc) g;
					APolygon arcPoly = arc.toPolyLine(100).toPoly();
					newPoly.addPoints(arcPoly.getPointList());
					outlineOk = true;
				}
			}
			// An outline with no line or arc children produces no boundary at all.
			if (outlineOk) {
				// Repeated points are removed, e.g. the shared point B of lines A-B and B-C,
				// leaving A,B,C. The first point is then appended to close the path, giving
				// A,B,C,A.
				newPoly.removeDuplicatePoints();
				newPoly.addPoint(newPoly.getFirstPoint());
				mWriter.startElementNewLine("boundary");
				mWriter.startElement("path");
				mWriter.putElement("pcb");
				// The path width value is 1000000 database units passed through toUserUnits, so
				// its printed number depends on the design unit.
				mWriter.putElement(toUserUnits(1000000L));
				newPoly.getPoints().stream().forEach(pnt -> {
					mWriter.putElement(toUserUnits(pnt.getX()));
					mWriter.putElement(toUserUnits(pnt.getY()));
				});
				mWriter.closeElement();
				mWriter.closeElement();

				mWriter.startElementNewLine("boundary");
				mWriter.startElement("path");
				mWriter.putElement("signal");
				mWriter.putElement(toUserUnits(1000000L));
				newPoly.getPoints().stream().forEach(pnt -> {
					mWriter.putElement(toUserUnits(pnt.getX()));
					mWriter.putElement(toUserUnits(pnt.getY()));
				});
				mWriter.closeElement();
				mWriter.closeElement();
			}
		} else if (shape instanceof APolygon) {
			// A plain polygon is written as it stands, without removing points or closing it.
			APolygon newPoly = (APolygon) shape;
			mWriter.startElementNewLine("boundary");
			mWriter.startElement("path");
			mWriter.putElement("pcb");
			mWriter.putElement(toUserUnits(1000000L));
			newPoly.getPoints().stream().forEach(pnt -> {
				mWriter.putElement(toUserUnits(pnt.getX()));
				mWriter.putElement(toUserUnits(pnt.getY()));
			});
			mWriter.closeElement();
			mWriter.closeElement();

			mWriter.startElementNewLine("boundary");
			mWriter.startElement("path");
			mWriter.putElement("signal");
			mWriter.putElement(toUserUnits(1000000L));
			newPoly.getPoints().stream().forEach(pnt -> {
				mWriter.putElement(toUserUnits(pnt.getX()));
				mWriter.putElement(toUserUnits(pnt.getY()));
			});
			mWriter.closeElement();
			mWriter.closeElement();
		} else {
			// Any other bounds type falls back to the device's world bounding rectangle; a
			// rectangle of zero or negative area writes nothing.
			ARect r = mDevice.getAllWorldBounds();
			if (r.area() <= 0) return;
			mWriter.startElementNewLine("boundary");
			mWriter.startElement("rect");
			mWriter.putElement("pcb");
			mWriter.putElement(toUserUnits(r.getLL().getX()));
			mWriter.putElement(toUserUnits(r.getLL().getY()));
			mWriter.putElement(toUserUnits(r.getUR().getX()));
			mWriter.putElement(toUserUnits(r.getUR().getY()));
			mWriter.closeElement();
			mWriter.closeElement();

			mWriter.startElementNewLine("boundary");
			mWriter.startElement("rect");
			mWriter.putElement("signal");
			mWriter.putElement(toUserUnits(r.getLL().getX()));
			mWriter.putElement(toUserUnits(r.getLL().getY()));
			mWriter.putElement(toUserUnits(r.getUR().getX()));
			mWriter.putElement(toUserUnits(r.getUR().getY()));
			mWriter.closeElement();
			mWriter.closeElement();
		}
	}

	/**
	 * With no via limit list, createUseVias builds or reuses a pad template for every layer pair.
	 * Otherwise the given pad templates are used as they are. All collected names go into one via
	 * element, which is skipped when the set is empty.
	 */
	protected void writeUseVias() {
		if (mLimitViaPadStackList == null) {
			createUseVias();
		} else {
			mLimitViaPadStackList.stream().forEach(pad -> mPadTemplates.add(pad));
		}
		if (mPadTemplates.isEmpty())
			return;
		mWriter.startElementNewLine("via");
		for (PadTemplate pt : mPadTemplates) {
			mWriter.putElement(pt.getName());
		}
		mWriter.closeElement();
	}

	/**
	 * Writes one component per device template, with a place entry for each instance giving its
	 * world location, side, rotation, optional mirror and optional position lock.
	 */
	protected void writePlacement() {
		mWriter.startElementNewLine("placement");
		mWriter.startElementNewLine("place_control");
		mWriter.startElement("flip_style");
		mWriter.putElement("mirror_first");
		mWriter.closeElement();
		mWriter.closeElement();
		mComps.clear();
		collectComps();
		mComps.entrySet().stream().forEach(entry -> {
			ArrayList<HierInst<Device>> devList = entry.getValue();
			DeviceTemplate devT = entry.getKey();
			mWriter.startElementNewLine("component");
			mWriter.putElement(devT.getName());
			devList.stream().forEach(hDev -> {
				DevicePath devP = hDev.first;
				Device dev = hDev.second;
				APoint2D wP = dev.getWorldLoc(devP);
				boolean m = dev.getWorldMirror(devP);
				float rot = dev.getWorldRotation(devP);
				mWriter.startElementNewLine("place");
				mWriter.putElement(CCTFile.formatDeviceName(devP));
				mWriter.putElement(toUserUnits(wP.getX()));
				mWriter.putElement(toUserUnits(wP.getY()));
				mWriter.putElement("front"); // always put front
				// for rotation, if mirrored, just take image rot, otherwise, invert
				float outRot = m ? rot : (360.0f - rot);
				// Example: an unmirrored device at 90 degrees is written as 270, while a mirrored
				// one stays at 90. normRot then normalizes the angle.
				mWriter.putFloat(ATransformUtil.normRot(outRot));
				// Mirroring is written only as mirror y, while the side stays front.
				if (m) {
					mWriter.startElement("mirror");
					mWriter.putElement("y");
					mWriter.closeElement();
				}
				// Fixed devices are marked with lock_type position.
				if (dev.getIsFixed()) {
					mWriter.startElement("lock_type");
					mWriter.putElement("position");
					mWriter.closeElement();
				}
				mWriter.closeElement();
			});
			mWriter.closeElement();
		});
		mWriter.closeElement();
	}


	/**
	 * Gathers the distinct, non-null device templates of all descendants of the root path into
	 * mImages.
	 */
	private void collectImages() {
		mDevicePath.getDescendants().stream()
			.forEach(dp -> {
				DeviceTemplate dt = dp.getDeviceTemplate();
				if (dt != null && !mImages.contains(dt)) {
					mImages.add(dt);
				}
			});
	}

	/**
	 * Groups every descendant path under its device template, creating the list on first sight.
	 * Each template is also recorded once in mImages.
	 */
	private void collectComps() {
		mComps.clear();
		mDevicePath.getDescendants().stream()
			.forEach(devP -> {
				Device dev = devP.getLast();
				DeviceTemplate devT = dev.getTemplate();
				ArrayList<HierInst<Device>> list = mComps.get(devT);
				HierInst<Device> hI = new HierInst<Device>(devP, dev);
				if (list == null) {
					list = new ArrayList<HierInst<Device>>();
					mComps.put(devT, list);
				}
				list.add(hI);
				if (!mImages.contains(devT)) {
					mImages.add(devT);
				}
			});
	}

	/**
	 * Writes images and then padstacks inside library, or library_out when out is true. Images
	 * must come first because writePins adds each exported pin's pad templates to mPadTemplates.
	 */
	protected void writeLibrary(boolean out) {
		String str = out ? "library_out" : "library";
		mWriter.startElementNewLine(str);
		writeImages();
		writePadStacks();
		mWriter.closeElement();
	}

	/**
	 * Rebuilds mComps and writes one image per distinct device template found under the root path.
	 */
	protected void writeImages() {
		collectComps();
		mComps.entrySet().stream().forEach(entry -> {
			DeviceTemplate dT = entry.getKey();
			writeImage(dT);
		});
	}

	protected void writeSubstrateImage() throws IOException {
		writeImage(mDeviceTemplate);
	}

	/**
	 * True when at least one pin of the template passes validCCTPort.
	 */
	private boolean validCCTImage(DeviceTemplate dt) {
		for (PinTemplate p : dt.getPins()) {
			if (validCCTPort(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A pin is exportable when it has a pad template and, if it is a topology point, is in
	 * mPinPairSet. Its pad must also have a shape on a mapped layer, or else the pin it connects
	 * to must have one.
	 */
	private boolean validCCTPort(PinTemplate p) {

		PadTemplate pt = p.getPadTemplate();
		if (pt == null)
			return false;
		if (p.getType().equals(PinTemplate.Type.TOPOLOGYPOINT)) {
			if (!mPinPairSet.contains(p))
				return false;
		}
		// The pin qualifies directly when any of its pad's shapes lies on a layer in mLayerMap.
		for (LayerShape s : pt.getLayerShapes()) {
			if (mLayerMap.values().contains(s.getLayer())) {
				return true;
			}
		}

		// Otherwise the first pin instance's template is followed to its connected descendant pin.
		// A null first instance or no connected pin rejects the pin.
		PinInstance dp = p.getPinInstances().next();
		PinInstance cp = dp == null ? null
				: dp.getPinTemplate()
						.getConnectedPin()
						.map(DeviceTemplate.DescendantPin::getPinInstance)
						.orElse(null);

		if (cp == null)
			return false;

		// Only one hop is followed, and the connected pin is checked only for a pad template and a
		// mapped-layer shape.
		p = cp.getPinTemplate();
		pt = p.getPadTemplate();

		if (pt == null)
			return false;

		for (LayerShape s : pt.getLayerShapes()) {
			if (mLayerMap.values().contains(s.getLayer())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes an image element with an optional outline, the exported pins and the keepouts.
	 * outlineLayer is the first Signal layer in the map's iteration order; when none exists it
	 * stays null and writeShape uses the name signal.
	 */
	protected void writeImage(DeviceTemplate dt) {
		Layer outlineLayer = null;
		for (Layer l : mLayerMap.values()) {
			// Use the first Signal layer as the layer for geom without Obs Layer
			if (l.getType() == Layer.LayerType.Signal) {
				outlineLayer = l;
				break;
			}
		}
		mWriter.startElementNewLine("image");
		mWriter.putElement(dt.getName());
		AGeom shape = dt.getBounds();
		// Outline-type bounds are not written as image outlines; any other non-null bounds shape
		// is.
		if (shape != null && !(shape instanceof AOutlineGeom)) {
			mWriter.startElementNewLine("outline");
			writeShape(shape, outlineLayer);
			mWriter.closeElement();
		}
		// Pins come before keepouts, and writePins records the pad templates needed later as
		// padstacks.
		writePins(dt);
		writeKeepouts(dt);
		mWriter.closeElement();
	}

	/**
	 * Each obstacle shape on a layer that isCCTLayer accepts becomes one keepout element; the
	 * return inside the lambda skips only the current shape.
	 */
	private void writeKeepouts(DeviceTemplate dt) {
		dt.getObstacles().stream().forEach(obs -> {
			obs.getLayerShapes().forEach(ls -> {
				Layer l = ls.getLayer();
				if (!CCTFile.isCCTLayer(l)) {
					return;
				}
				mWriter.startElementNewLine("keepout");
				AGeom ag = ls.getGeom();

				writeShape(ag, ls.getLayer());

				mWriter.closeElement();
			});
		});
	}

	/**
	 * Copies the collected pad templates and sorts them by their natural ordering, so output order
	 * does not depend on the order they were gathered.
	 */
	private void writePadStacks() {
		LinkedList<PadTemplate> padTemplates = new LinkedList<PadTemplate>();
		padTemplates.addAll(mPadTemplates);
		Collections.sort(padTemplates);
		for (PadTemplate padTemplate : padTemplates) {
			writePadstack(padTemplate);
		}
	}

	/**
	 * Keeps only pins passing validCCTPort, removes duplicates through a HashSet and adds every
	 * port's pad template to mPadTemplates. The pins are then sorted with PinSorter so output
	 * order is stable despite the hash set.
	 */
	private void writePins(DeviceTemplate dt) {
		LinkedList<PinTemplate> pinTemplates = new LinkedList<PinTemplate>();
		HashSet<PinTemplate> unique = new HashSet<PinTemplate>();

		dt.getPins().stream()
			.filter(pt -> validCCTPort(pt))
			.forEach(pt -> {
				unique.add(pt);
				pt.getPortTemplates().forEach(port -> mPadTemplates.add(port.getPadTemplate()));
			});

		pinTemplates.addAll(unique);
		Collections.sort(pinTemplates, new PinSorter());
		for (PinTemplate pinTemplate : pinTemplates) {
			writePin(pinTemplate);
		}
	}

	/**
	 * Writes one pin element per port: padstack name, optional rotate, the id prefix:portNum from
	 * mPinTMap, and the port location, e.g. prefix P with port 2 gives P:2.
	 */
	private void writePin(PinTemplate pinTemplate) {
		for (PortTemplate portTemplate : pinTemplate.getPortTemplates()) {
			APoint2D loc = portTemplate.getLoc();
			PadTemplate padTemplate = portTemplate.getPadTemplate();
			mWriter.startElementNewLine("pin");
			mWriter.putElement(padTemplate.getName());
			// Rotate is omitted only when it is exactly 0.0.
			if (portTemplate.getRotate() != 0.0) {
				mWriter.startElement("rotate");
				// The cast truncates toward zero, so a rotation of 45.7 is written as 45.
				mWriter.putLong((long) portTemplate.getRotate());
				mWriter.closeElement();
			}
			mWriter.putElement(String.format("%s:%d", mPinTMap.get(pinTemplate), portTemplate.getPortNum()));
			mWriter.putElement(toUserUnits(loc.getX()));
			mWriter.putElement(toUserUnits(loc.getY()));
			mWriter.closeElement();
		}
	}

	/**
	 * Returns every pin of the template, unfiltered, sorted by name and then location.
	 */
	private ArrayList<PinTemplate> getSortedPorts(DeviceTemplate dt) {
		ArrayList<PinTemplate> ports = new ArrayList<PinTemplate>();
		for (PinTemplate p : dt.getPins()) {
			ports.add(p);
		}
		Collections.sort(ports, new PinSorter());
		return ports;
	}

	/**
	 * Writes a net element for each mNetPinMap entry with pins, with pin names sorted
	 * lexicographically. It then writes a bundle for each non-empty bundle constraint, with its
	 * nets and one gap element per layer group.
	 */
	protected void writeNetwork() {
		mWriter.startElementNewLine("network");
		mNetPinMap.entrySet().stream().forEach(entry -> {
			String netName = entry.getKey();
			ArrayList<String> pinNames = entry.getValue();
			if (pinNames.isEmpty())
				return;
			mWriter.startElementNewLine("net");
			mWriter.putElement(netName);
			mWriter.startElementNewLine("pins");
			pinNames.stream().sorted().forEach(pinName -> {
				mWriter.putElement(pinName);
			});
			mWriter.closeElement();
			mWriter.closeElement();
		});

		// mBundles comes from the CCTFile and is iterated with no null check, so it must be set
		// before writeNetwork runs.
		mBundles.stream().forEach(entry -> {
			if (entry.mNets.isEmpty()) {
				return;
			}
			String bundleName = entry.mBundleId;
			mWriter.startElementNewLine("bundle");
			mWriter.putElement(bundleName);
			mWriter.startElementNewLine("nets");
			for (String netName : entry.mNets) {
				mWriter.putElement(netName);
			}
			mWriter.closeElement();
			// Each layer group pairs a gap value with the layer names it applies to.
			for (APair<Integer, LinkedList<String>> e : entry.mLayerGroup) {
				mWriter.startElementNewLine("gap");
				mWriter.putElement(e.getFirst().toString());
				mWriter.startElementNewLine("layer");
				for (String layerName : e.getSecond()) {
					mWriter.putElement(layerName);
				}
				mWriter.closeElement();
				mWriter.closeElement();
			}
			mWriter.closeElement();
		});

		mWriter.closeElement();
	}


	/**
	 * Records, once per device template, the template's exportable pins in tPorts, sorted with
	 * PinSorter. It adds each pin's topmost net along devPath to topNets unless that net is
	 * already listed or unused. Devices without a substrate or template are skipped. A template
	 * already in tPorts returns early, so only the first path reaching it adds nets.
	 */
	private void collectNetsAndPorts(DevicePath devPath,
			ArrayList<Net> topNets,
			HashMap<DeviceTemplate, ArrayList<PinTemplate>> tPorts) {
		Device dev = devPath.getLast();
		if (dev == null || dev.getSubstrate() == null) return;
		DeviceTemplate devT = dev.getTemplate();
		if (devT == null) return;
		if (tPorts.get(devT) != null) {
			return;
		}
		ArrayList<PinTemplate> ports = new ArrayList<PinTemplate>();
		devT.getPins().stream()
			.filter(pinT -> validCCTPort(pinT))
			.forEach(pinT -> {
				ports.add(pinT);
				Net n = pinT.getNet();
				n = NetMap.getTopmostNet(n, devPath);
				if (!topNets.contains(n) && !isUnusedNet(n)) {
					topNets.add(n);
				}
			});
		Collections.sort(ports, new PinSorter());
		tPorts.put(devT, ports);
	}

	/**
	 * Writes a wiring element holding every wire of the root template, each with its own net;
	 * nothing is written when the template has no wires.
	 */
	protected void writeWires(boolean allPts) {
		if (!mDeviceTemplate.getWires().hasNext())
			return;

		mWriter.startElementNewLine("wiring");

		mDeviceTemplate.getWires().stream()
			.forEach(w -> {
				Net net = w.getNet();
				writeWire(mDevicePath, w, net, allPts);
			});

		mWriter.closeElement();
	}

	/**
	 * Writes one pre-routed wire as a path on its CCT layer with an optional net. The wire is
	 * skipped, with an info log, when its layer has no CCT name or when it has a net that has no
	 * name in mNetMap.
	 */
	protected void writeWire(DevicePath p, Wire w, Net topNet, boolean allPts) {
		String layerName = mLayerMap.getKey(w.getLayer());
		if (layerName == null) {
			ALog.logInfo(
					"Error getting layer name " + w.getLayer().getName() + " on writing pre-routed wire to DSN file");
			return;
		}
		String netName = mNetMap.inverse().get(topNet);
		if (netName == null && topNet != null) {
			ALog.logInfo("Error getting net name " + topNet.getName() + " on writing pre-routed wire to DSN file");
			return;
		}
		mWriter.startElementNewLine("wire");
		APath path = w.getPath();
		mWriter.startElement("path");
		mWriter.putElement(layerName);
		// The path width is the wire's own width, not the design width rule.
		mWriter.putElement(toUserUnits(path.getWidth()));
		// With allPts every point is transformed into world coordinates through the path's
		// transform; otherwise only the first and last points are written, giving a straight
		// two-point path.
		if (allPts) {
			for (APoint2D pnt : path.getPoints()) {
				AffineTransform worldXform = p.getTransform();
				APoint2D wP = pnt.transform(worldXform);
				mWriter.putElement(toUserUnits(wP.getX()));
				mWriter.putElement(toUserUnits(wP.getY()));
			}
		} else {
			APoint2D pnt = path.getFirstPoint();
			AffineTransform worldXform = p.getTransform();
			APoint2D wP = pnt.transform(worldXform);
			mWriter.putElement(toUserUnits(wP.getX()));
			mWriter.putElement(toUserUnits(wP.getY()));
			pnt = path.getLastPoint();
			worldXform = p.getTransform();
			wP = pnt.transform(worldXform);
			mWriter.putElement(toUserUnits(wP.getX()));
			mWriter.putElement(toUserUnits(wP.getY()));
		}
		mWriter.closeElement();
		// A wire without a net gets no net element.
		if (topNet != null) {
			mWriter.startElement("net");
			mWriter.putElement(netName);
			mWriter.closeElement();
		}
		mWriter.closeElement();
	}

	/**
	 * Does nothing while mSaveBFAsVias is true, which is its initial value. Otherwise it writes a
	 * bond for each non-null wire-bond pin that has a template, on a placed device.
	 */
	protected void writeBonds(DevicePath dp) throws IOException {
		if (mSaveBFAsVias)
			return;
		Device d = dp.getLast();
		if (!d.getIsPlaced()) {
			return;
		}
		List<PinInstance> dps = d.getWireBondPins();
		for (PinInstance wbPort : dps) {
			if (wbPort == null) {
				continue;
			}
			PinTemplate pt = wbPort.getPinTemplate();
			if (pt == null) {
				continue;
			}
			APoint2D wP = wbPort.getWorldLoc(dp);
			float rotate = wbPort.getWorldRotation(dp);

			writeABF(wbPort, wP, rotate);
		}
	}

	/**
	 * The bond id joins the parent device name and pin name with a hyphen. It is followed by the
	 * pin template name, world location, front side and rotation as a float string.
	 */
	protected void writeABF(PinInstance wbPort, APoint2D wP, float rotate) throws IOException {
		PinTemplate pt = wbPort.getPinTemplate();
		Device parent = wbPort.getDevice();

		mWriter.startElementNewLine("bond");
		mWriter.putElement(parent.getName() + "-" + wbPort.getName());
		mWriter.putElement(pt.getName());
		mWriter.putElement(toUserUnits(wP.getX()));
		mWriter.putElement(toUserUnits(wP.getY()));
		mWriter.putElement("front");
		mWriter.putElement(Float.toString(rotate));
		mWriter.closeElement();
	}

	/**
	 * Writes a via for each device pin that is not a wire-bond, bump or ball pad and has a pad
	 * template. The net is resolved to the topmost net along dp and is left out when unused.
	 */
	protected void writePortVias(DevicePath dp) throws IOException {
		Device device = dp.getLast();
		for (PinInstance port : device.getPins()) {
			if (!isVia(port)) {
				continue;
			}
			PinTemplate pt = port.getPinTemplate();
			if (pt == null || pt.getPadTemplate() == null) {
				continue;
			}
			Net n = port.getNet();
			n = NetMap.getTopmostNet(n, dp);
			APoint2D wP = port.getWorldLoc(dp);
			float rotate = port.getWorldRotation(dp);
			writeAVia(pt.getPadTemplate().getName(), isUnusedNet(n) ? null : n, wP, rotate, port.fixed());
		}
	}

	/**
	 * Net, rotate and fixed type are appended only when the net is non-null, the rotation is
	 * nonzero and fixed is true, respectively.
	 */
	protected void writeAVia(String viaName, Net n, APoint2D wP, float rotate,
			boolean fixed) throws IOException {
		mWriter.startElementNewLine("via");
		mWriter.putElement(viaName);
		mWriter.putElement(toUserUnits(wP.getX()));
		mWriter.putElement(toUserUnits(wP.getY()));

		if (n != null) {
			mWriter.startElement("net");
			mWriter.putElement(n.getName());
			mWriter.closeElement();
		}

		if (rotate != 0) {
			mWriter.startElement("rotate");
			mWriter.putElement(Float.toString(rotate));
			mWriter.closeElement();
		}

		if (fixed) {
			mWriter.startElement("type");
			mWriter.putElement("fixed");
			mWriter.closeElement();
		}

		mWriter.closeElement();
	}

	/**
	 * World location and rotation come from a new path built from each pin's own device, not from
	 * the path passed in.
	 */
	protected void writeNetBFs(DevicePath p, ArrayList<PinInstance> ports)
			throws IOException {
		if (ports == null || ports.isEmpty()) {
			return;
		}
		for (PinInstance port : ports) {
			Device parent = port.getDevice();
			DevicePath dp = new DevicePath(parent);
			APoint2D wLoc = port.getWorldLoc(dp);
			float rotate = port.getWorldRotation(dp);
			writeABF(port, wLoc, rotate);
		}
	}

	/**
	 * Writes net-less vias for the given pins using the caller's path for world placement, and
	 * skips pins without a pad template.
	 */
	protected void writeNetVias(DevicePath dp, ArrayList<PinInstance> ports)
			throws IOException {
		if (ports == null || ports.isEmpty()) {
			return;
		}
		for (PinInstance port : ports) {
			PinTemplate pt = port.getPinTemplate();
			if (pt == null || pt.getPadTemplate() == null) {
				continue;
			}

			APoint2D wP = port.getWorldLoc(dp);
			float rotate = port.getWorldRotation(dp);

			writeAVia(pt.getPadTemplate().getName(), null, wP, rotate, port.fixed());
		}
	}

	/**
	 * Null templates and those whose name contains WireEnd are not written; otherwise each shape
	 * on a CCT layer becomes a shape entry.
	 */
	private void writePadstack(PadTemplate pt) {
		if (pt == null)
			return;
		if (pt.getName().contains("WireEnd")) {
			return;
		}
		mWriter.startElementNewLine("padstack");
		mWriter.putElement(pt.getName());
		for (LayerShape ls : pt.getLayerShapes()) {
			writeLayerShape(ls);
		}

		mWriter.closeElement();
	}

	/**
	 * Shapes on layers that isCCTLayer rejects are skipped with no element written.
	 */
	private void writeLayerShape(LayerShape layerShape) {
		Layer l = layerShape.getLayer();
		if (!CCTFile.isCCTLayer(l)) {
			return;
		}

		AGeom geom = layerShape.getGeom();
		mWriter.startElementNewLine("shape");
		writeShape(geom, layerShape.getLayer());
		mWriter.closeElement();
	}

	/**
	 * A null layer is written under the name signal, and a layer with no key in mLayerMap writes
	 * nothing. The writer converts coordinates with toUserUnits.
	 */
	private void writeShape(AGeom geom, Layer layer) {
		String layerName = layer != null ? mLayerMap.getKey(layer) : "signal";
		if (layerName == null) {
			return;
		}
		mWriter.writeShape(geom, layerName, this::toUserUnits);
	}

	/**
	 * Built lazily by toUserUnits on first use and reused for every later conversion.
	 */
	protected DecimalFormat mOutputUnitFmt = null;

	/**
	 * Converts database units to user units with English symbols and no grouping. Maximum fraction
	 * digits are round(log10(unitPerUser)) and trailing zeros are dropped. Example: a unitPerUser
	 * of 1000 gives 3 digits, so a user value of 12.3456 prints as 12.346 under DecimalFormat's
	 * default half-even rounding, and 12.5 prints as 12.5.
	 */
	protected String toUserUnits(long d) {
		if (mOutputUnitFmt == null) {
			Unit.Distance designDistUnit = mDesign.getUnit();
			mOutputUnitFmt = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			// get highest fractional digits from designDistUnit unitPerUser, round it as int
			double maxFractionalDigits = Math.log10(designDistUnit.getUnitPerUser());
			mOutputUnitFmt.setMaximumFractionDigits((int) Math.round(maxFractionalDigits));
		}
		return mOutputUnitFmt.format(mDesign.getUser(d));
	}

	/**
	 * Any pin type other than wire-bond, bump or ball pad counts as a via; the pin must have a
	 * template.
	 */
	private boolean isVia(PinInstance port) {
		PinTemplate tp = port.getPinTemplate();
		if (tp.getType() == PinTemplate.Type.WIREBONDPAD)
			return false;
		if (tp.getType() == PinTemplate.Type.BUMPPAD)
			return false;
		if (tp.getType() == PinTemplate.Type.BALLPAD)
			return false;
		return true;
	}

	/**
	 * A net counts as unused when it is flagged unused or its name contains NetUnused; n must be
	 * non-null.
	 */
	private boolean isUnusedNet(Net n) {
		return n.isUnused() || n.getName().contains("NetUnused");
	}

	/**
	 * For every layer pair i<j in reversed layer order, reuses or creates a pad template named
	 * VIA_USER_<upper>_<lower>_r<radius>. It carries a circle of radius mWireWidth/2 on every
	 * layer from i to j inclusive. Example: layers A, B, C give A_B on A and B, A_C on A, B and C,
	 * and B_C on B and C. Fewer than two layers give none.
	 */
	private void createUseVias() {
		ArrayList<Layer> layerList = new ArrayList<>(mLayerMap.values());
		layerList.sort(Layer.OrderComparator.reversed());

		for (int i = 0; i < layerList.size() - 1; i++) {
			for (int j = i + 1; j < layerList.size(); j++) {
				String layerToLayer = mLayerMap.getKey(layerList.get(i)) + "_" + mLayerMap.getKey(layerList.get(j));
				// Integer division: a width of 5 gives radius 2 in both the name and the circle.
				String padName = "VIA_USER_" + layerToLayer + "_r" + mWireWidth / 2;

				PadTemplate pt = PadTemplate.get(mDb, layerList.get(i).getSubstrate(), padName);
				ACircle rpad = new ACircle(0, 0, mWireWidth / 2);

				if (checkExistedPadTemplate(pt, rpad, layerList, i, j)) {
					mPadTemplates.add(pt);
				} else {
					// A new pad template is created in the database on the first layer's
					// substrate, so exporting can add templates to the design.
					pt = PadTemplate.create(mDb, layerList.get(i).getSubstrate(), padName);

					for (int k = i; k <= j; k++) {
						LayerShape.create(mDb, layerList.get(k), pt, rpad);
					}
					mPadTemplates.add(pt);
				}
			}
		}
	}

	/**
	 * Accepts an existing template only when its layer set has exactly end-start+1 layers, all
	 * drawn from layerList[start..end], and every shape equals the circle. The size check plus
	 * containment makes the sets equal.
	 */
	private boolean checkExistedPadTemplate(PadTemplate pt, ACircle rpad,
			ArrayList<Layer> layerList, int start, int end) {
		if (pt == null)
			return false;

		Set<Layer> l = pt.getLayers();

		if (l.size() != end - start + 1) {
			return false;
		}

		for (int i = start; i <= end; i++) {
			if (!l.contains(layerList.get(i)))
				return false;
		}

		for (LayerShape ls : pt.getLayerShapes()) {
			if (!ls.getGeom().equals(rpad)) {
				return false;
			}
		}
		return true;
	}




	/**
	 * Orders pins by name and, for equal names, by location, so sorted pin output is
	 * deterministic.
	 */
	public static class PinSorter
			implements
				Comparator<PinTemplate> {
		@Override
		public int compare(PinTemplate pin1,
				PinTemplate pin2) {
			int relation = pin1.getName().compareTo(pin2.getName());
			if (relation != 0)
				return relation;
			APoint2D loc1 = pin1.getLoc();
			APoint2D loc2 = pin2.getLoc();
			return loc1.compareTo(loc2);
		}
	}
}

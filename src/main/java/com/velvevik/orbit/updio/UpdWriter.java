package com.velvevik.orbit.updio;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AggregateIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.NestedIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.ContactPadFactory;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;

/**
 * Writes a Db as a binary UPD stream of groups, identifiers and numbers. The string table, layer
 * list and flattened net names are filled during write() and never reset.
 */
public class UpdWriter {

	public UpdWriter(Db db, File f) {
		mFile = f;
		mDb = db;
	}

	public UpdWriter(String path) {
		this(OrbitIO.getCurDb(), new File(path));
	}

	public static boolean save(Db db, String filePath) {
		File f = new File(filePath);
		UpdWriter uw = new UpdWriter(db, f);
		return uw.write();
	}

	public static boolean exportCurDbToUpd() {
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("upd", "UPD Files");
		fc.setFileFilter(filter);
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
			return false;
		}

		// ".upd" is added only while the UPD filter is still selected and the name has no dot.
		// "board" becomes "board.upd"; "board.v2" is left alone.
		File f = fc.getSelectedFile();
		String path = f.getPath();
		// auto add extension if necessary
		if (fc.getFileFilter() == filter)
			if (!f.getName().contains("."))
				path += ".upd";

		return (boolean) Cp.exec("com.velvevik.orbit.updio.UpdWriter.save(curDb(), %s)", Cp.getFileAsArgument(path));
	}

	public void setFlattenDie(boolean b) {
		mFlatDie = b;
	}

	public void setFlattenBondFingers(boolean b) {
		mFlatBondFingers = b;
	}

	public void setFlattenNets(boolean b) {
		mFlatNets = b;
	}

	public void setIgnoreUnusedDieLayers(boolean b) {
		mIgnoreUnusedDieLayers = b;
	}

	/**
	 * Null removes the filter so every path is written. Otherwise the iterator is drained into a
	 * set.
	 */
	public void setFilterPaths(Iterator<DevicePath> pathsToWrite) {
		if (pathsToWrite == null) {
			mFilterPaths = null;
			return;
		}

		mFilterPaths = new HashSet<DevicePath>();
		AUtil.addAll(mFilterPaths, pathsToWrite);
	}

	/**
	 * Unparseable entries are logged and dropped, so a list of only bad paths leaves an empty
	 * filter that admits just the design. Null removes the filter.
	 */
	public void setFilterPaths(String[] pathsToWrite) {
		if (pathsToWrite == null) {
			mFilterPaths = null;
			return;
		}

		mFilterPaths = new HashSet<DevicePath>();
		for (String p : pathsToWrite) {
			DevicePath dp = DevicePath.fromString(mDb, p);
			if (dp == null)
				ALog.logError("'%s' is not a valid DevicePath, it is being ignored.", p);
			else
				mFilterPaths.add(dp);
		}
	}

	protected HashSet<DevicePath> mFilterPaths = null;

	protected boolean mFlatDie = false;

	protected boolean mFlatBondFingers = false;

	protected boolean mFlatNets = false;

	protected boolean mIgnoreUnusedDieLayers = false;

	/**
	 * Rules in order: the empty path, the design itself, is always written. The flat-die and
	 * flat-bond-finger exclusions override the filter. With no filter every other path is written,
	 * and an empty filter admits only the design.
	 */
	public boolean include(DevicePath p) {
		if (p.isEmpty())
			return true;

		// never include anything on a flat die if the flat die option is on
		if (mFlatDie && isOnFlatDie(p))
			return false;

		// never include a bond finger device if flat bond finger option is on
		if (mFlatBondFingers && p.getLast().getTemplate().getType() == DeviceTemplate.Type.BONDFINGER)
			return false;

		if (mFilterPaths == null)
			return true;

		return mFilterPaths.contains(p);
	}

	protected boolean isOnDie(DevicePath p, DeviceTemplate dieTemplate) {
		for (int i = p.size() - 1; i >= 0; --i) {
			Device d = p.get(i);
			if (d.getTemplate() == dieTemplate)
				return true;

			if (d.getTemplate().getType() == DeviceTemplate.Type.DIE)
				break;
		}

		return false;
	}

	/**
	 * Index of the deepest DIE device in the path, or -1 if there is none.
	 */
	protected int findDie(DevicePath p) {
		for (int i = p.size() - 1; i >= 0; --i) {
			Device d = p.get(i);
			if (d.getTemplate().getType() == DeviceTemplate.Type.DIE)
				return i;
		}

		return -1;
	}

	/**
	 * True only for a path strictly below its nearest enclosing die, and only when that die is
	 * written. The die device itself is not on it.
	 */
	protected boolean isOnFlatDie(DevicePath p) {
		if (p == null || p.isEmpty())
			return false;

		// find the nearest parent DIE type and check if it is supposed to be included
		if (p.getLast().getTemplate().getType() == DeviceTemplate.Type.DIE)
			return false;

		for (int i = p.size() - 1; i >= 0; --i) {
			Device d = p.get(i);
			if (d.getTemplate().getType() == DeviceTemplate.Type.DIE) {
				// A die counts as flattened when any of its instances is included. The recursion
				// ends because the die's own instance paths end in a DIE device and return false
				// at the check above.
				if (include(d.getTemplate()))
					return true;
				else
					break;
			}
		}

		return false;
	}

	/**
	 * A template is written when at least one of its hierarchical instances passes
	 * include(DevicePath).
	 */
	public boolean include(DeviceTemplate t) {
		for (DevicePath p : t.getHierarchicalInstances())
			if (include(p))
				return true;

		return false;
	}

	public boolean include(Substrate s) {
		if (s == null)
			return false;

		for (DevicePath p : s.getInstancePaths())
			if (include(p))
				return true;

		return false;
	}

	/**
	 * A layer needs an included substrate, so a layer with no substrate is never written through
	 * here. With mIgnoreUnusedDieLayers on and a substrate holding a DIE template, the layer is
	 * kept only in two cases. Either a Metal references it, or a pad shape on it belongs to a pad
	 * template used by a ball, bond finger, bump, contact or wire bond pin.
	 */
	public boolean include(Layer l) {
		Substrate s = l.getSubstrate();
		if (!include(s))
			return false;

		boolean isDie = false;
		for (DeviceTemplate dt : s.getDeviceTemplates()) {
			if (dt.getType() == DeviceTemplate.Type.DIE) {
				isDie = true;
				break;
			}
		}

		if (!mIgnoreUnusedDieLayers || !isDie)
			return true;

		// filter, unless the layer contains or is referenced by pads or metals

		// if metals reference this layer, always use
		if (l.getRelatedCount("Metal-layer", false) > 0) {
			return true;
		}
		// check all shapes on this layer for references to PadTemplate
		for (LayerShape ls : l.getLayerShapes()) {
			DbObject owner = ls.getOwner();
			if (!(owner instanceof PadTemplate))
				continue;
			PadTemplate pt = (PadTemplate)owner;
			// check all port templates for pad pin usage
			for (PortTemplate port : pt.getPortTemplates()) {
				PinTemplate pinTemplate = port.getPinTemplate();
				if (pinTemplate == null)
					continue;
				switch (pinTemplate.getType()) {
				case BALLPAD:
				case BONDFINGERPAD:
				case BUMPPAD:
				case CONTACT:
				case WIREBONDPAD: return true;
				default:
					break;
				}
			}
		}

		return false;
	}

	public boolean write() {
		// Both checks run before the file is opened, so on failure no output file is created or
		// truncated.
		mDesign = Design.getDesign(mDb);
		if (mDesign == null) {
			ALog.logError("There is no Design in the database.");
			return false;
		}

		mUnit = mDesign.getUnit();
		if (mUnit == null) {
			ALog.logError("Unable to determine Design units.");
			return false;
		}

		try (FileOutputStream fos = (mFragmentFile ? null : new FileOutputStream(mFile))) {

			if (!mFragmentFile) {
				mOutStream = new BufferedOutputStream(fos);
				// Full files start with this fixed integer token, ahead of the outer group.
				writeInteger(2004318071L);
			}

			openParen();
			writeFileHeader(mFragmentFile);
			if (!mFragmentFile) {
				writeDb();
			} else {
				ALog.logError("Writing fragment files is not currently supported.");
			}
			closeParen();
			if (!mFragmentFile) {
				// The EOF token follows the outermost closing group. Closing mOutStream flushes
				// the buffer and closes the file stream under it.
				writeEOF();
				mOutStream.close();
			}
		} catch (FileNotFoundException e) {
			ALog.logError(e, "Error opening output file '%s'.", mFile.getPath());
			return false;
		} catch (IOException e) {
			ALog.logError(e, "Error writing to output file '%s'.", mFile.getPath());
			return false;
		}

		return true;
	}

	protected void writeDb() throws IOException {

		openParen();
		writeIdentifier("design");

		openParen();
		writeIdentifier("resolution");
		writeIdentifier("dbu");
		writeInteger(2540000);
		writeIdentifier("quote");
		writeIdentifier("'");
		writeIdentifier("length");
		writeIdentifier("micron"); // TODO - do we need to reference mUnit somehow?
		writeInteger(2);
		closeParen();

		openParen();
		writeIdentifier("settings");
		writeIdentifier("update_substrate_from_package");
		writeInteger(0);
		writeIdentifier("check_comp_clearance");
		writeInteger(0);
		writeIdentifier("check_cc_rules");
		writeInteger(0);
		closeParen();

		// make an info note
		Date now = new Date();
		String fpath = (mDb.getFile() == null ? "[Unsaved Design]" : mDb.getFile().getPath());
		String noteName = new SimpleDateFormat("yyyyMMdd HHmmss-0").format(now);
		String noteText = String.format("OrbitIO design (%s) exported at %s from %s version %s (%s) by %s", fpath,
			new SimpleDateFormat("yyyyMMdd-HHmmssz").format(now), OrbitIO.getApp().getName(), ABuildInfo.getVersion(),
			ABuildInfo.getTimestamp(), System.getProperty("user.name"));
		String noteTitle = "OrbitIO Export Information";

		// TODO IMPORTANT - we need to handle the escape codes as the UPD convention but also other misc code cleanup,
		// i.e. the user might include a name with a ' in it
		noteText = noteText.replace("\\", "\\092");
		noteText = noteText.replace("\n", "\\010");
		openParen();
		writeIdentifiers("Def", "note");
		openParen();
		writeIdentifiers("Gfmt", "Name", "Text", "Title");
		closeParen();
		openParen();
		writeIdentifiers(noteName, noteText, noteTitle);
		openParen();
		writeIdentifiers("Ref", "partition", "Design");
		closeParen();
		closeParen();
		closeParen();

		// Order matters here. writeWires fills mPadTemplateAddWireBondLayer, which writePadstacks
		// reads. writePins fills mPinPersonalities2Pins for writePinClasses, and writeNets fills
		// mNetPersonalities2Nets for writeNetClasses. Moving a consumer ahead of its producer
		// silently drops that data.
		writeWires();
		writeMetals();
		writePartitions();
		writePins();
		writePinClasses();
		writePadstacks();
		writePackages();
		writeNets();
		writeNetClasses();

		writeLayers();
		writeComponents();

		closeParen(); // design

	}

	protected HashMap<PadTemplate, HashSet<Layer>> mPadTemplateAddWireBondLayer = new HashMap<>();

	protected void writeWires() throws IOException {
		openParen(); // wiring
		writeIdentifiers("Def", "wiring");
		openParen(); // implicit wiring def

		openParen();
		// define wire fields
		writeIdentifiers("Def", "wire");
		openParen();
		writeIdentifiers("Gfmt", "net_num", "use");
		closeParen();

		for (DevicePath path : mDesign.getDescendantDevices()) {
			if (!include(path))
				continue;

			for (Wire wire : path.getLast().getTemplate().getWires()) {
				Net net = wire.getNet();
				Layer layer = wire.getLayer();
				APath wirePath = wire.getPath();

				// Wires are stored in device coordinates and moved to world coordinates per
				// instance, so each instance writes its own copy.
				APath worldPath = wirePath.transform(path.getTransform());

				openParen();
				// Unused nets write an empty net name.
				writeIdentifier(net.isUnused() ? "" : getNetName(path, net));
				if (wire.getType() == Wire.Type.BOND)
					writeIdentifier(UpdEnums.WIRE_USE.wu_wirebond.name);
				else
					writeIdentifier(UpdEnums.WIRE_USE.wu_normal.name);

				openParen();
				writeIdentifiers("Def", "shape");

				openParen();
				writeGeom(worldPath);
				openParen();
				writeIdentifiers("Ref", "layer");
				writeIdentifier(getLayerName(layer));
				closeParen();

				closeParen();
				closeParen();
				closeParen();

				// For each bond wire written, the wire's layer is recorded against two pad
				// templates: the bond finger's and that of the pad at the wire's other end.
				// writePadstacks then adds a pad entry on that layer. The set keeps one entry per
				// layer however many wires share it.
				if (mFlatBondFingers) {
					// find the first bond finger, if present, it gets special treatment
					// TODO - support multiple bond fingers if we need to
					PinInstance bondFinger =
						wire.getConnectedPortOfType(path.getLast(), PinTemplate.Type.BONDFINGERPAD);
					if (bondFinger != null) {
						PadTemplate fpt = bondFinger.getPadTemplate();
						if (fpt != null) {
							HashSet<Layer> layers = mPadTemplateAddWireBondLayer.get(fpt);
							if (layers == null) {
								layers = new HashSet<>();
								mPadTemplateAddWireBondLayer.put(fpt, layers);
							}
							layers.add(layer);
						}

						PinInstance bondPad = wire.getOtherConnectedPort(path.getLast(), bondFinger);
						if (bondPad != null) {
							PadTemplate bpt = bondPad.getPadTemplate();
							if (bpt != null) {
								HashSet<Layer> layers = mPadTemplateAddWireBondLayer.get(bpt);
								if (layers == null) {
									layers = new HashSet<>();
									mPadTemplateAddWireBondLayer.put(bpt, layers);
								}
								layers.add(layer); // only add the layer if we actually wrote the bond wire
							}

						}
					}
				}
			}
		}

		closeParen(); // wire def

		// When flattened, bond fingers are written as via-style pins inside the wiring group
		// instead of as ordinary pins in writePins.
		if (mFlatBondFingers) {
			writeFlatBondFingers(); // Vias for bond fingers
		}

		closeParen(); // implicit wiring def
		closeParen(); // wiring
	}

	protected void writeMetals() throws IOException {

		openParen(); // metal

		writeIdentifiers("Def", "smartmetal");

		openParen(); // define Metal fields
		writeIdentifiers("Gfmt", "metalType", "type", "pourStyle");
		closeParen(); // define Metal fields

		for (DevicePath path : mDesign.getDescendantDevices()) {
			DeviceTemplate dt = path.getDeviceTemplate();
			if (dt == null)
				continue;

			for (Metal m : dt.getMetals()) {

				openParen(); // implicit define Metal def

				writeIdentifier("instance");
				writeIdentifier("solid");
				writeIdentifier("simple");

				openParen();
				writeIdentifiers("Def", "shape");
				openParen();
				writeGeom(m.getGeom());
				openParen();
				writeIdentifiers("Ref", "layer");
				writeIdentifier(getLayerName(m.getLayer()));
				closeParen(); // Ref layer
				closeParen(); // shape
				closeParen(); // Def shape
				openParen(); // implicit Ref net
				writeIdentifiers("Ref", "net");
				writeIdentifier(getNetName(path, m.getNet()));
				closeParen();

				closeParen(); // implicit define Metal def

			}

		}

		closeParen(); // metal def

	}

	protected void writePadstacks() throws IOException {

		openParen(); // implicit padstack def

		writeIdentifiers("Def", "padstack");
		openParen(); // padstack fields
		writeIdentifiers("Gfmt", "Name", "Absolute");
		closeParen(); // padstack

		for (PadTemplate pt : mDb.getObjects(PadTemplate.class)) {
			openParen();
			writeIdentifier(pt.getKeyStr());
			writeInteger(0); // We export all padstacks with absolute coordinates, in this DB a padstack can exist
			// without an owner PortTemplate or DeviceTemplate

			openParen(); // Def pattern
			writeIdentifiers("Def", "pattern");

			openParen(); // Gfmt Dorigin
			writeIdentifiers("Gfmt", "Dorigin");
			closeParen(); // Gfmt Dorigin

			for (LayerShape ls : pt.getLayerShapes()) {
				writePadLayerShape(ls.getGeom(), ls.getLayer());
			}

			// Entries are taken out once written, so the map is drained by the end of this method.
			if (mPadTemplateAddWireBondLayer.containsKey(pt)) {
				for (Layer l : mPadTemplateAddWireBondLayer.get(pt)) {
					// A radius-1 circle, in database units, at the pad origin. It only gives the
					// padstack a shape on the bond wire's layer.
					writePadLayerShape(new ACircle(0, 0, 1), l); // ensures there is an entry for the pad on this layer
				}
				mPadTemplateAddWireBondLayer.remove(pt); // remove it to avoid writing pad templates a second time
			}

			closeParen(); // Def pattern
			closeParen(); // implicit padstack def
		}

		closeParen(); // padstack def
	}

	/**
	 * The layer is named twice: once on the shape and once on the padstack instance itself.
	 */
	protected void writePadLayerShape(AGeom geom, Layer layer) throws IOException {
		openParen(); // implied padstack instance
		writeIntegers(0, 0);
		openParen(); // Def shape
		writeIdentifiers("Def", "shape");
		openParen();
		writeIdentifiers("Gfmt", "IsPad");
		closeParen(); // Gfmt IsPad
		openParen();
		writeInteger(1); // write IsPad = true for all padstacks
		writeGeom(geom);
		openParen(); // Ref layer
		writeIdentifiers("Ref", "layer", getLayerName(layer));
		closeParen(); // Ref layer
		closeParen(); // shape def
		closeParen(); // Def shape
		openParen(); // Ref layer
		writeIdentifiers("Ref", "layer", getLayerName(layer));
		closeParen(); // Ref layer
		closeParen(); // implied padstack instance
	}

	protected void writePins() throws IOException {
		openParen(); // pin
		writeIdentifiers("Def", "pin");

		openParen(); // Gfmt PinName
		writeIdentifiers("Gfmt", "Name", "IsDiePad", "IsBumpPad", "IsBallPad", "IsBondFinger");
		// TODO - try without this sub def
		closeParen(); // PinName

		for (DevicePath path : mDesign.getDescendantDevices()) {
			// With flat die on, a path excluded only because it lies on a flattened die is still
			// visited. This lets the die's pins be written under the die's name.
			if (mFlatDie ? (!include(path) && !isOnFlatDie(path)) : !include(path))
				continue;

			for (PinInstance port : path.getLast().getPins()) {
				PinTemplate.Type ptype = port.getPinTemplate().getType();

				int isDiePad = 0, isBumpPad = 0, isBallPad = 0, isBondFinger = 0;
				// Contacts are flagged as bump pads and wire ends are never written. Other types
				// go out with all four flags 0.
				switch (ptype) {
				case BALLPAD:
					isBallPad = 1;
					break;
				case BONDFINGERPAD:
					// When flattened, bond finger pads are written as vias by
					// writeFlatBondFingers, so listing them here would define them twice.
					if (mFlatBondFingers) continue;
					isBondFinger = 1;
					break;
				case BUMPPAD:
					isBumpPad = 1;
					break;
				case CONTACT:
					isBumpPad = 1;
					break;
				case WIREBONDPAD:
					isDiePad = 1;
					break;
				case WIREEND:
					continue;
				default:
					break;
				}

				openParen();

				String pinName = getPinName(path, port.getPinTemplate());
				writeIdentifier(pinName);
				writeInteger(isDiePad); // isDiePad
				writeInteger(isBumpPad); // isBumpPad
				writeInteger(isBallPad);// isBallPad
				writeInteger(isBondFinger); // isBondFinger
				closeParen();

				Personality pinPersonality = port.getPersonality(); // might be null
				if (pinPersonality != null)
					mPinPersonalities2Pins.put(pinPersonality, pinName); // add it to the person list. This lets the
				// class export know which pins to add

			}
		}
		closeParen(); // pin
	}

	protected BiMap<Net, String> mNetNames = null;

	/**
	 * Without mFlatNets the name is the instance path, "/" and the net name, so one net template
	 * yields one name per instance.
	 */
	protected String getNetName(DevicePath path, Net net) {
		if (!mFlatNets)
			// use the usual netname string method
			return path.toString() + "/" + net.getName();

		// oioio devices all have their own netname uniqueness. but in upd with a flatter model, we
		// sometimes get
		// duplicate net names. oioio does not really care but there is a memory required to keep track
		// of this.
		// here, we keep track of all the flattened upd nets and rename the last one if it has a name
		// conflict
		if (mNetNames == null) {
			// Built once per writer from the design and every included descendant, then reused. A
			// topmost net reached through many paths gets one name.
			mNetNames = HashBiMap.create();
			Iterable<DevicePath> paths =
				new AggregateIterator<DevicePath>(ASingletonItr.create(new DevicePath(mDesign)),
					mDesign.getDescendantDevices());
			for (DevicePath curPath : paths) {
				if (!include(curPath))
					continue;

				for (Net curNet : curPath.getDeviceTemplate().getNets()) {
					Net topMost = NetMap.getTopmostNet(curNet, curPath);

					// if we've already put the topMost net in the list then we have no more to do
					if (mNetNames.containsKey(topMost))
						continue;
					String name = topMost.getName();

					// it's possible for the name of the topmost net to conflict with an existing netname
					// if so, generate something that avoids the conflict
					if (mNetNames.containsValue(name)) {
						DevicePath topNetPath = curPath.pathTo(topMost.getDeviceTemplate());
						name = String.format("%s@%s", name, topNetPath.toString());

						// still conflicting ?
						int i = 0;
						while (mNetNames.containsValue(name))
							name = String.format("%s_%d", topMost.getName(), i++);
					}

					mNetNames.put(topMost, name);
				}
			}

		}

		// now we can get it
		return mNetNames.get(NetMap.getTopmostNet(net, path));
	}

	/**
	 * Names are qualified as "substrate:name" so personalities with the same name on different
	 * substrates stay apart. The personality's owner must be non-null.
	 */
	protected String getNetClassName(Personality netPers) {

		Substrate substrate = netPers.getOwner().getSubstrate();
		String substrateName = substrate == null ? "" : substrate.getName() + ":";

		return substrateName + netPers.getName();
	}

	protected String getPinName(DevicePath path, PinTemplate port) {
		// Pins below a flattened die are named after the die. The name is the die's path, "-", the
		// rest of the path without its first two characters, "/", then the pin key. Other pins are
		// named path, "-", key.
		if (mFlatDie && isOnFlatDie(path)) {
			// find the die device
			int idxDie = findDie(path);
			assert idxDie >= 0;

			DevicePath diePath = path.getSubPath(0, idxDie + 1);
			DevicePath flattened = path.getSubPath(idxDie + 1, path.size());
			return String.format("%s-%s/%s", diePath.toString(),
				flattened.toString().substring(2), // strip off initial "/0"
				port.getKeyStr());
		}
		/*
		 * Implementation notes: The ports/pins are defined on each device always. They are referenced not including
		 * the path on the top that was used to find them. For example if we start with node X and walk from X to a in
		 * this graph:
		 * 
		 * X - Y (net N1) Y - Z (net N2) Z - a (net N3) a
		 * 
		 * We are really dealing with many of these graphs. A pin connected to N3 attached to Z says the pin belongs to
		 * net Z/N3 as do pins attached to device X, but "a" fans out differently from X. Pin 4 on "a" is attached to Z,
		 * but only the pin on Z gets reported in netModel, but for X, it is reported that pin 4 on device a is attached
		 * to net Z/N3, but it is netmodel reported as connected to X/Y/Z/N3, so this is not a path dependent net, nor
		 * is to a device defined pin.
		 */
		return String.format("%s-%s", path.toString(), port.getKeyStr());
	}

	protected String getPinClassName(Personality pinPers) {
		// TODO if this fails to uniquely define a class, we
		// need a cleaning routine since this must be unique
		Substrate substrate = pinPers.getOwner().getSubstrate();
		String substrateName = substrate == null ? "" : substrate.getName() + ":";

		return substrateName + pinPers.getName();
	}

	protected void writePinClasses() throws IOException {
		openParen();
		writeIdentifiers("Def", "pinclass");
		openParen();
		writeIdentifiers("Gfmt", "Name", "Color");
		closeParen();

		for (Personality pp : mPinPersonalities2Pins.keySet()) {
			openParen(); // implied pinclass def
			String pinClassName = getPinClassName(pp);
			String pinClassColor = formatColor(pp.getColor());

			writeIdentifiers(pinClassName, pinClassColor);
			openParen(); // open ref pin
			writeIdentifiers("Ref", "pin");
			for (String pinName : mPinPersonalities2Pins.get(pp)) {
				writeIdentifier(pinName);
			}
			closeParen(); // close ref pin
			closeParen(); // implied pinclass def

		}
		closeParen();
	}

	protected HashMultimap<Personality, String> mNetPersonalities2Nets = HashMultimap
		.create();

	protected HashMultimap<Personality, String> mPinPersonalities2Pins = HashMultimap.create();

	protected void writeFlatBondFingers() throws IOException {
		openParen(); // pin
		writeIdentifiers("Def", "pin");

		// define Via-(pin) fields
		openParen(); // Via-(pin) definition fields
		writeIdentifiers("Gfmt", "IsBondFinger", "p_type", "x", "y", "ViaRot", "net_num", "padstack");
		closeParen(); // Via-(pin) definition fields

		// include() always rejects bond finger devices in this mode, so they are tested by their
		// parent's path instead.
		for (DevicePath path : mDesign.getDescendantDevices()) {
			DevicePath testPath = new DevicePath(path);
			if (path.getLast().getDeviceType() == DeviceTemplate.Type.BONDFINGER) {
				testPath = path.getParent();
			}
			
			if (mFlatDie ? (!include(testPath) && !isOnFlatDie(testPath)) : !include(testPath))
				continue;

			Device device = path.getLast();

			for (PinInstance port : device.getPins()) {
				if (port.getPinTemplate().getType() != PinTemplate.Type.BONDFINGERPAD)
					continue;

				APoint2D loc = port.getLoc();
				loc = loc.transform(path.getTransform());
				// The angle is flipped to clockwise as in writeRotation. Example: a path at 90 and
				// a pin at 30 give 360 - 120 = 240.
				float rot = 360 - AGeomUtil.normDeg(path.getRot() + port.getRotate());

				PadTemplate pt = port.getPinTemplate().getPadTemplate();

				openParen(); // implied Via-(pin) definition

				writeInteger(1); // IsBondFinger must be the constant 1 for bond fingers
				writeIdentifier("via"); // constant
				writeDbu(loc.getX());
				writeDbu(loc.getY());
				writeReal(rot); // rotation
				writeIdentifier(getNetName(path, port.getNet()));
				writeIdentifier(pt.getKeyStr()); // do we actually get PadstackName
				// references like that ?
				closeParen(); // implied Via-(pin) definition
			}
		}

		closeParen(); // pin
	}

	/**
	 * Returns whether a pin may appear in a "pin" reference. Topology points and wire ends never
	 * do. Bond finger pads do not when flattened, because they were written as vias.
	 */
	protected boolean writeNetPinRef(PinTemplate dtp) {
		// When a user asks us to flatten the database, we do not put bond fingers in the Via definition list, we
		// make the % relation a simple "pin" relation instead. This means that we need to prevent these pins from
		// being used as references to the "pin" relation. If the user asks for this by setting mFlatBondFingers,
		// then we simply never export these pins using a "pin" relation reference
		switch (dtp.getType()) {
		case TOPOLOGYPOINT:
		case WIREEND:
			// topology points are considered proprietary, not needed and add clutter, they
			// are referenced nowhere else
			return false;
		case BONDFINGERPAD:
			if (mFlatBondFingers)
				return false;
			break;
		default:
			break;
		}
		return true;
	}

	protected void writeNets() throws IOException {

		openParen(); // net
		writeIdentifiers("Def", "net");
		openParen(); // field gfmt defs
		// NetGroupName probably serves many purposes, but it is by default a netgroup
		// membership also
		writeIdentifiers("Gfmt", "Name", "defined", "net_num", "IsOrigNet", "IsSuperNet");
		closeParen(); // field gfmt defs

		BiMap<Net, String> superNets = HashBiMap.create();
		// One counter runs over the ordinary nets and then the supernets, so every net_num is
		// unique.
		int netNum = 2; // netnumbers start at 2
		for (Net net : mDb.getObjects(Net.class)) {
			if (net.isUnused())
				continue;

			DeviceTemplate dt = net.getDeviceTemplate();
			// A net without a device template belongs to the design and is written once, through
			// the design path.
			if (dt == null)
				dt = mDesign;

			Iterable<DevicePath> instanceItr;
			if (dt == mDesign)
				instanceItr = new ASingletonItr<DevicePath>(Design.getDesignPath(mDb));
			else
				instanceItr = dt.getHierarchicalInstances();

			for (DevicePath path : instanceItr) {
				if (!include(path))
					continue;

				String netName = getNetName(path, net);

				String superNetName = null;
				Net topMost = NetMap.getTopmostNet(net, path);
				// With flat nets only topmost nets are written, and the pins of their descendant
				// nets are added below. Otherwise a topmost net with no child nets is a plain net.
				// Any other net becomes an original net tied to a supernet named after its topmost
				// net.
				if (mFlatNets && topMost != net)
					continue; // skip other device net
				else if (mFlatNets || (topMost == net && !NetMap.getChildNets(net).hasNext())) { // not multicast

					topMost = null;
				} else {
					superNetName = superNets.get(topMost);

					if (superNetName == null) {
						// Supernet names must be unique for the BiMap: "[S]VDD" first, then
						// "SuperVDD[1]", "SuperVDD[2]" if taken.
						superNetName = String.format("[S]%s", topMost.getName());

						int i = 1;
						while (superNets.containsValue(superNetName))
							superNetName = String.format("Super%s[%d]", topMost.getName(), i++);

						superNets.put(topMost, superNetName);
					}
				}

				openParen(); // single net def

				// netgroup_name
				writeIdentifier(netName); // always written

				writeInteger(1); // defined always written
				writeInteger(netNum++); // net_num always written
				// IsOrigNet if the user asked for a flat DB, this is not an orig net
				writeInteger(topMost == null ? 0 : 1); // IsOrigNet
				writeInteger(0); // IsSuperNet

				Personality netPersonality = net.getPersonality(); // might be null
				if (netPersonality != null)
					mNetPersonalities2Nets.put(netPersonality, netName); // add it to the person list. This lets the
				// class export know which nets to add

				// figger original nets that need to have explicit pin references included because the
				// user
				// flattened the database and references
				// to these pins will show up after flattening
				IterableIterator<HierInst<PinTemplate>> descendantPorts;
				// In flat mode each pin of every descendant net is paired with the path of that
				// net, so the pin is named from its own instance.
				if (!mFlatNets)
					descendantPorts = AEmptyItr.create();
				else {
					descendantPorts =
						new NestedIterator<HierInst<Net>, HierInst<PinTemplate>>(NetMap.getDescendantNetsWithPaths(
							path, net)) {
							@Override
							public Iterator<HierInst<PinTemplate>> getLowerIterator(final HierInst<Net> upper) {
								return new ProcessingIterator<PinTemplate, HierInst<PinTemplate>>(
									upper.second.getPins()) {
									@Override
									protected HierInst<PinTemplate> process(PinTemplate port) {
										return new HierInst<PinTemplate>(upper.first, port);
									}
								};
							}
						};
				}

				// if there is at least one pin in this net, write a pin relation
				Iterable<PinTemplate> pins = net.getPins();
				// net.getPins() is iterated once here to test for pins and again below, so it must
				// yield a fresh iterator each time.
				if (pins.iterator().hasNext() || descendantPorts.hasNext()) {
					openParen(); // Ref / pin

					if (topMost == null) {
						writeIdentifiers("Ref", "pin");

						for (PinTemplate port : pins) {
							if (!writeNetPinRef(port))
								continue;
							writeIdentifier(getPinName(path, port));
						}

						for (HierInst<PinTemplate> hport : descendantPorts) {
							DevicePath p = hport.getPath();
							PinTemplate port = hport.getDbObject();

							if (!writeNetPinRef(port))
								continue;
							writeIdentifier(getPinName(p, port));
						}

					} else {
						writeIdentifier("Ref");
						openParen(); // Rel
						writeIdentifiers("Rel", "orignet_pin");
						closeParen(); // Rel orignet_pin

						writeIdentifier("pin"); // we choose pin
						for (PinTemplate port : pins) {
							if (!writeNetPinRef(port))
								continue;
							writeIdentifier(getPinName(path, port));
						}

						// This closes the pin reference group. The shared closeParen after this
						// branch then closes the net reference opened next, so both branches leave
						// the groups balanced.
						closeParen(); // Ref / pin
						openParen(); // implied Ref net
						writeIdentifier("Ref");

						openParen(); // Rel
						writeIdentifiers("Rel", "net_snet");
						closeParen(); // Rel

						writeIdentifiers("net", superNetName);
					}
					closeParen(); // Ref / pin
				}

				closeParen(); // single net def
			}
		}

		// write supernet netdefs for those that exist
		for (Net net : superNets.keySet()) {
			String netName = superNets.get(net);

			openParen(); // single net def

			// netgroup_name
			writeIdentifier(netName); // always written

			writeInteger(1); // defined always written
			writeInteger(netNum++); // net_num always written
			writeInteger(0); // IsOrigNet if the user asked for a flat DB, this is not an orig net
			writeInteger(1); // IsSuperNet

			// if there is at least one pin in this net, write a pin relation
			Iterable<PinInstance> ports = NetMap.getConnectedPorts(net, (DevicePath)null);
			if (ports.iterator().hasNext()) {
				openParen(); // Ref pin
				writeIdentifiers("Ref", "pin");

				for (PinInstance port : ports) {
					// ignore pin templates that are non-physical
					PinTemplate.Type type = port.getPinTemplate().getType();
					if (type == PinTemplate.Type.TOPOLOGYPOINT || type == PinTemplate.Type.WIREEND) continue;
					Iterable<DevicePath> paths = port.getDevice().getHierarchicalInstances();
					for (DevicePath path : paths) {
						if (!include(path))
							continue;
						writeIdentifier(getPinName(path, port.getPinTemplate()));
					}
				}

				closeParen(); // Ref pin
			}

			openParen(); // implied Ref net
			writeIdentifier("Ref");

			openParen(); // Rel
			writeIdentifiers("Rel", "net_snet");
			closeParen(); // Rel

			writeIdentifiers("net", netName);
			closeParen(); // implied Ref net

			closeParen(); // single net def
		}

		closeParen(); // net
	}

	protected void writeNetClasses() throws IOException {
		openParen();
		writeIdentifiers("Def", "nclass");
		openParen();
		writeIdentifiers("Gfmt", "Name", "Color");
		closeParen();

		for (Personality np : mNetPersonalities2Nets.keySet()) {
			openParen(); // implied nclass def
			String nclassName = getNetClassName(np);
			String nclassColor = formatColor(np.getColor());

			writeIdentifiers(nclassName, nclassColor);

			openParen(); // open ref net
			writeIdentifiers("Ref", "net");
			for (String netName : mNetPersonalities2Nets.get(np)) {
				writeIdentifier(netName);
			}
			closeParen(); // close ref net
			closeParen(); // implied nclass def

		}

		closeParen();
	}

	protected void writeComponents() throws IOException {
		openParen();
		writeIdentifier("Def");
		writeIdentifier("component");

		openParen();
		writeIdentifiers("Gfmt", "Name", "DOrigin", "DOriginRelTo", "Rot", "IsPlaced", "Height");
		closeParen();

		for (DevicePath path : mDesign.getDescendantDevices()) {
			if (!include(path))
				continue;

			writeComponent(path);
		}

		closeParen();
	}

	/**
	 * Device types whose components take their substrate's height.
	 */
	static final protected Set<DeviceTemplate.Type> SubstrateTypes = AUtil.hashSet(new DeviceTemplate.Type[] {
		DeviceTemplate.Type.BOARD, DeviceTemplate.Type.INTERPOSER, DeviceTemplate.Type.PACKAGE,
		DeviceTemplate.Type.PACKAGEDDIE, DeviceTemplate.Type.DIE});

	protected void writeComponent(DevicePath path) throws IOException {
		openParen(); // implied component definition
		// Implementation notes
		// orbit height is stored in the package datastructure if there is one, or in Design but 0
		// There is an implicit hierarchy one above the design in the orbit database, we might need to
		// decide how to treat this

		Device device = path.getLast();
		Substrate substrate = device.getSubstrate(); // may be null
		DeviceTemplate template = device.getTemplate();

		DeviceTemplate.Type type = template.getType();

		writeIdentifier(path.toString());

		APoint2D loc = path.getOrigin();
		writeDbus(loc.getX(), loc.getY());
		writeIdentifier("origin"); // DOriginRelTo constant identifier is always "origin" (TBD)
		writeRotation(path.getRot());
		writeInteger(device.getIsPlaced() ? 1 : 0); // IsPlaced
		// TODO - find if OIOIO package is an embedded package e.g. has a TOPLAYER that is non orig
		// if it is, then the height is booked on the parent of this package instance for some reason
		boolean hasHeight = SubstrateTypes.contains(type);
		// Only board, interposer, package, packaged die and die components take their substrate's
		// height; all others start at 0.
		long height = hasHeight ? substrate.getHeight() : 0;

		// if the type is a contact pad, take the height information from the ContactPadFactory info. The
		// from device
		// might have already been exported, so if it has we'll just use its height.
		if (type == DeviceTemplate.Type.CONTACT_DEVICE) {
			boolean exportChildren = false;
			long maxMountedHeight = Long.MIN_VALUE;
			for (Device child : template.getChildren()) {
				if (child.getSubstrate() == substrate)
					continue;

				// if this path is not being written we can still use its substrate's height
				if (mFilterPaths == null || mFilterPaths.contains(path.withChild(child))) {
					exportChildren = true;
					break;
				} else {
					maxMountedHeight = Math.max(maxMountedHeight,
						child.getSubstrate() == null ? 0 : child.getSubstrate().getHeight());
				}
			}

			if (!exportChildren) {
				Object o = template.getValue(ContactPadFactory.FldName_FromDevice);
				if ((o instanceof Device) && ((Device)o).getDb() != null) {
					Device fromDevice = (Device)o;
					height = fromDevice.getSubstrate().getHeight();
				} else if (maxMountedHeight != Long.MIN_VALUE) {
					height = maxMountedHeight;
				}
			}
		}
		writeDbu(height);

		if (path.getMirror()) {
			// packages mounted on the bottom are mirrored, which is written as MountingMethodName in UPD
			openParen();
			writeIdentifiers("MountingMethodName", "Default_MIRROR");
			closeParen();
		}

		openParen(); // implied package reference
		writeIdentifiers("Ref", "package");
		writeIdentifier(template.getName());
		closeParen(); // close implied package reference
		closeParen(); // close implied component definition

	}

	protected void writePackages() throws IOException {
		openParen();
		writeIdentifier("Def");
		writeIdentifier("package");

		openParen();
		writeIdentifiers("Gfmt", "Name", "DefaultMMName", "type");
		closeParen();

		for (DeviceTemplate t : mDb.getObjects(DeviceTemplate.class)) {
			if (t instanceof Design)
				continue;
			if (!include(t))
				continue;

			writePackage(t);
		}

		closeParen();
	}

	protected void writePackage(DeviceTemplate t) throws IOException {
		boolean isDie = false;
		openParen(); // implicit package def

		writeIdentifier(t.getName());
		writeIdentifier("Default_TOP"); // TODO - what is the significance of this?
		switch (t.getType()) {
		case DIE:
			isDie = true;
			writeIdentifier("die");
			break;
		case MACRO:
		case HARDMACRO:
		case SOFTMACRO:
		case CORE:
			writeIdentifier("embedded");
			break;
		case PACKAGE:
		case PACKAGEDDIE:
			writeIdentifier("other");
			break;
		case CONTACT_DEVICE:
			DeviceTemplate.Type fromDeviceType =
				(DeviceTemplate.Type)t.getValue(ContactPadFactory.FldName_FromDeviceType,
					DeviceTemplate.Type.class);
			if (fromDeviceType != null)
				switch (fromDeviceType) {
				case DIE:
				case COVER:
				case MACRO:
					writeIdentifier("die");
					break;
				case PACKAGE:
					writeIdentifier("other");
					break;
				default:
					break;
				}
			break;
		default:
			break;
		}

		openParen(); // implicit footprintdef
		writeIdentifiers("Def", "footprintdef");

		openParen(); // implied Gfmt
		writeIdentifiers("Gfmt", "MountingMethodName", "Surface", "AlternateBody");
		closeParen(); // closing implied Gfmt

		// for now one default footprint
		openParen(); // footprint1
		writeIdentifiers("Default_TOP", "TOP");

		// OIOIO has different sides
		// TODO - we might need to do something different if it is a LIB file or other?

		// body covering bounds
		writeShapeData(t.getBounds(true));

		// body outline, we store as polygon
		openParen();
		writeIdentifier("BodyOutlinePolygon"); // constant identifier
		writeShapeData(t.getBounds().toPoly());
		closeParen();

		// Define a pin set if the package template has any pin template or is a flattened die
		// Die devices never have their own pins in OIOIO, their package template does, in the UPD
		// however it is possible to get pins for die devices when using the flat die mode, because
		// The die package itself has no ports but it does appear on a non-flat DB export
		if (t.getPins().hasNext() || (mFlatDie && isDie)) {
			openParen(); // field def for pins
			writeIdentifiers("Def", "footprintdefpin");
			openParen();
			writeIdentifiers("Gfmt", "DefaultNetName", "IsPin1", "PadstackRot",
				"Pt", "Type", "UserName", "fcPinType");
			closeParen();
			writePackagePorts(t.getPins(), isDie, 0, null, null);

			// if it is a die, then we export bump and wirebondpad pins if our flat die mode is on
			if (mFlatDie && isDie) {
				// Within the die template, devices not under a nested die contribute their pins.
				// Those pins are moved into the die's frame by their path transform and rotation
				// and named with their path.
				for (DevicePath p : t.getDescendantDevices()) {
					if (findDie(p) == -1) {
						writePackagePorts(p.getLast().getTemplate().getPins(), true, p.getRot(), p.getTransform(), p);
					}
				}
			}
			closeParen();
		}

		closeParen(); // footprint1

		closeParen(); // close implied footprintdef
		closeParen(); // implicit package def
	}

	protected void writePackagePorts(Iterable<PinTemplate> ports, boolean forDie, float rotation,
			AffineTransform xform, DevicePath flattenPath) throws IOException {
		// Fields follow the footprintdefpin Gfmt order: DefaultNetName (blank), IsPin1,
		// PadstackRot, Pt as x then y, Type, UserName, fcPinType.
		for (PinTemplate dtp : ports) {
			if (dtp.getType() == PinTemplate.Type.TOPOLOGYPOINT || dtp.getType() == PinTemplate.Type.WIREEND)
				continue;

			// if it is a flattened die, we only do bump and wire bond pads
			if (forDie && mFlatDie) {
				PinTemplate.Type portType = dtp.getType();
				switch (portType) {
				case BUMPPAD:
				case WIREBONDPAD:
					break;
				default:
					continue;
				}
			}

			String name = dtp.getKeyStr(); // TODO - support other pin naming modes of OIOIO
			if (flattenPath != null) {
				// Flattened pins are named with the device path without its first character, "/"
				// and the key, which keeps them distinct across devices.
				name = flattenPath.toString().substring(1) + "/" + name;
			}
			openParen(); // single Pt

			writeIdentifier(""); // blank
			writeInteger(dtp.isPin1() ? 1 : 0); // isPin1?

			float r = dtp.getRotate();
			if (rotation != 0) {
				r = AGeomUtil.normDeg(r + rotation);
			}
			writeRotation(r);

			// P0 location
			APoint2D pt = dtp.getLoc();
			// A pin with no location is placed at the origin before any transform.
			if (pt == null) pt = new APoint2D();
			if (xform != null) pt = pt.transform(xform);
			writeDbu(pt.getX());
			writeDbu(pt.getY());

			// unknown actually
			writeInteger(0); // TODO - what is this? Offset from edge of substrate?

			writeIdentifier(name);

			// TODO - examine if we need to match pin type with the list of names?
			writeIdentifier("undefined"); // TODO - what type of pin is it?

			if (dtp.getPadTemplate() != null) {
				openParen(); // implied Ref padstack
				writeIdentifiers("Ref", "padstack", dtp.getPadTemplate().getKeyStr());
				closeParen(); // implied Ref padstack
			}

			closeParen(); // Pt

		}
	}

	protected void writeLayers() throws IOException {
		openParen(); // layer
		writeIdentifiers("Def", "layer");
		openParen(); // layer fields
		writeIdentifiers("Gfmt", "Name", "IsTop", "IsBottom", "type", "Thickness");
		closeParen();

		List<Layer> layers = getLayers();
		for (int i = 0; i < layers.size(); i++) {
			Layer l = layers.get(i);
			openParen(); // implied layer def
			String lName = getLayerName(l);
			writeIdentifier(lName);
			// IsTop and IsBottom stay 0 for every layer, including the added defaults.
			writeInteger(0); // IsTop
			writeInteger(0); // IsBottom

			// TODO - need to pick different layer types, e.g. dirty?
			String updLayerType = "signal";
			// Types other than jumper, dielectric and artwork are written as signal.
			switch (l.getType()) {
			case Jumper:
				updLayerType = "jumper";
				break;
			case Dielectric:
				updLayerType = "dielectric";
				break;
			case Artwork:
				updLayerType = "artwork";
				break;
			default:
				break;
			}
			writeIdentifier(updLayerType);

			writeDbu(l.getHeight());

			closeParen(); // implied layer def
		}

		closeParen(); // layer
	}

	public static Layer createDefaultLayer(String name, Layer.LayerType type, long thickness) {
		Layer l = new Layer(null, name);
		l.setType(type);
		l.setHeight(thickness);

		return l;
	}

	/**
	 * Needs mUnit, so call this only after write() has set it. The mask and paste thicknesses are
	 * -1.0 in user units.
	 */
	public Layer[] getDefaultTopLayers() {
		return new Layer[] {createDefaultLayer("TopAir", Layer.LayerType.Dielectric, 1371600),
			createDefaultLayer("TopSolderPaste", Layer.LayerType.Artwork, mUnit.fromUser(-1.0)),
			createDefaultLayer("TopSolderMask", Layer.LayerType.Artwork, mUnit.fromUser(-1.0))};
	}

	public Layer[] getDefaultBottomLayers() {
		return new Layer[] {createDefaultLayer("BottomSolderMask", Layer.LayerType.Artwork, mUnit.fromUser(-1.0)),
			createDefaultLayer("BottomSolderPaste", Layer.LayerType.Artwork, mUnit.fromUser(-1.0)),
			createDefaultLayer("BottomAir", Layer.LayerType.Dielectric, 1371600)};
	}

	protected LinkedList<Layer> mLayers = null;

	/**
	 * Built once. The included layers are sorted and reversed so the top comes first. They are
	 * then framed by default layers: TopAir, TopSolderPaste and TopSolderMask ahead,
	 * BottomSolderMask, BottomSolderPaste and BottomAir behind. The list therefore always has at
	 * least six entries.
	 */
	public List<Layer> getLayers() {
		if (mLayers == null) {
			mLayers = new LinkedList<Layer>();
			for (Layer l : mDb.getObjects(Layer.class)) {
				if (include(l))
					mLayers.add(l);
			}
			Collections.sort(mLayers);
			Collections.reverse(mLayers); // we need the layers from top down

			// oioio does not have any of these layers we need to create but the upd format does
			// we insert some dummy layers because UPD format needs those, we do it here so the entire
			// model reflects that we have inserted the layers. If we did it in writelayers() then other
			// parts of upd that reference layers would reference layers that have no definition if
			// they try to use the defaultlayers
			int i = 0;
			for (Layer l : getDefaultTopLayers()) {
				mLayers.add(i++, l);
			}
			for (Layer l : getDefaultBottomLayers()) {
				mLayers.add(l);
			}

		}

		return mLayers;
	}

	/**
	 * Spaces become underscores, e.g. layer "M 1" on substrate "Pkg A" gives "Pkg_A:M_1".
	 */
	public static String getLayerName(Layer l) {
		Substrate substrate = l.getSubstrate();
		String substrateName = substrate == null ? "" : substrate.getName() + ":";
		String name = substrateName + l.getName();

		// replace all spaces with _ as we cannot have spaces in a layer name
		name = name.replace(' ', '_');

		return name;
	}

	protected void writePartitions() throws IOException {

		openParen(); // partition
		writeIdentifiers("Def", "partition");

		openParen(); // partition fields
		writeIdentifiers("Gfmt", "Name", "TopLayerName", "TopSignalLayerName", "BotLayerName",
			"BotSignalLayerName");
		closeParen();

		writePartitionDesign();

		closeParen();
	}

	protected void writePartitionDesign() throws IOException {

		List<Layer> layers = getLayers();
		// Because getLayers always frames the stack with default layers, these are "TopAir" and
		// "BottomAir". Those names carry no substrate prefix.
		String topLayerName = getLayerName(layers.get(0));
		String botLayerName = getLayerName(layers.get(layers.size() - 1));
		openParen(); // implied partition 'Design' definition
		writeIdentifiers("Design", topLayerName, topLayerName, botLayerName, botLayerName);

		// The design bounds are written three times: as a shape, as a partition_polygon and as a
		// boundary. Nothing is written when the bounds are null.
		AGeom shape = mDesign.getBounds(true);
		if (shape != null) {
			openParen(); // Def shape
			writeIdentifiers("Def", "shape");
			openParen(); // geometry for shape
			writeGeom(shape);
			closeParen(); // geometry for shape
			closeParen(); // Def shape

			openParen(); // Def
			writeIdentifier("Def");
			openParen(); // why this is a Rel I don't know
			writeIdentifiers("Rel", "partition_polygon");
			closeParen(); // Rel partition_polygon
			writeIdentifier("shape");
			openParen(); // shape parens
			writeGeom(shape.toPoly());
			closeParen(); // shape parens
			closeParen(); // Def 'Rel partition_polygon'

			openParen(); // Def
			writeIdentifiers("Def", "boundary");
			openParen(); // Parens for Def boundary
			openParen(); // Def
			writeIdentifiers("Def", "shape");
			openParen(); // Def of shape
			writeGeom(shape);
			closeParen(); // Def of shape
			closeParen(); // Def shape
			closeParen(); // Parens for Def boundary
			closeParen(); // Def boundary

		}

		openParen(); // Ref layer
		writeIdentifiers("Ref", "layer");
		for (Layer l : layers) {
			writeIdentifier(getLayerName(l));
		}
		closeParen(); // Ref layer

		closeParen(); // partitions Design
	}

	protected void writeGeom(AGeom geom) throws IOException {
		openParen(); // Geom def
		writeIdentifier("Geom");
		writeShapeData(geom);
		closeParen(); // Geom def
	}

	protected void writePolyLine(APolygon poly) throws IOException {
		openParen(); // Geom def
		writeIdentifier("Geom");
		writeIdentifier("polyline");
		List<APoint2D> pts = poly.getPointList();
		for (int i = 0; i < pts.size() - 1; i++) {
			APoint2D pt = pts.get(i);
			writeDbu(pt.getX());
			writeDbu(pt.getY());
		}
		closeParen(); // Geom def
	}

	/**
	 * Dispatch is on the exact class, so a subclass of a supported geometry is treated as
	 * unsupported. Unsupported kinds log a warning and write no data, leaving an empty Geom group;
	 * with assertions enabled they throw AssertionError instead.
	 */
	protected void writeShapeData(AGeom geom) throws IOException {
		final Class<?> gc = geom.getClass();

		if (gc.equals(AArc.class)) {
			ALog.logWarn("Unsupported geometry '%s', it is not being saved to the UPD file.", gc.getName());
			assert false; /* UNSUPPORTED */
		} else if (gc.equals(ACircle.class)) {
			ACircle circle = (ACircle)geom;
			writeIdentifier("circle");
			writeDbus(circle.getC().getX(), circle.getC().getY(), circle.getR());
		} else if (gc.equals(ACompositeGeom.class)) {
			ALog.logWarn("Unsupported geometry '%s', it is not being saved to the UPD file.", gc.getName());
			assert false; /* UNSUPPORTED */
		} else if (gc.equals(ALine.class)) {
			// TODO do we support ALine ?
			ALog.logWarn("Unsupported geometry '%s', it is not being saved to the UPD file.", gc.getName());
			assert false; /* UNSUPPORTED */
		} else if (gc.equals(AOctagon.class) || gc.equals(APolygon.class)) {
			APolygon poly = (APolygon)geom;
			writeIdentifier("polygon_nbr"); // always poly_nbr internally, we never include the poly
			// constraints if it was an octagon
			writeInteger(poly.getPointCount());
			for (APoint2D pt : poly.getPoints()) {
				writeDbu(pt.getX());
				writeDbu(pt.getY());
			}
		} else if (gc.equals(APath.class)) {
			APath p = (APath)geom;
			writeIdentifier("path");
			writeDbu(p.getWidth());
			for (APoint2D pt : p.getPoints()) {
				writeDbu(pt.getX());
				writeDbu(pt.getY());
			}
		} else if (gc.equals(APoint2D.class)) {
			ALog.logWarn("Unsupported geometry '%s', it is not being saved to the UPD file.", gc.getName());
			assert false; /* UNSUPPORTED */
		} else if (gc.equals(ARect.class)) {
			ARect r = (ARect)geom;
			writeIdentifier("rect");
			writeDbu(r.left());
			writeDbu(r.bottom());
			writeDbu(r.right());
			writeDbu(r.top());
		} else {
			ALog.logWarn("Unsupported geometry '%s', it is not being saved to the UPD file.", gc.getName());
			assert false; /* NOT EXIST */
		}
	}

	protected void writeFileHeader(boolean fragment) throws IOException {
		if (fragment)
			writeIdentifier("VELVEVIK_UPD_fragment");
		else
			writeIdentifier("VELVEVIK_UPD_Data");
		writeIdentifier("7.2");
	}

	protected void writeIdentifiers(String... list) throws IOException {
		for (String s : list)
			writeIdentifier(s);
	}

	/**
	 * Maps each table index to its text; the inverse view finds the index of text already sent.
	 */
	protected BiMap<Integer, String> mStringTable = HashBiMap.create();

	protected void writeIdentifier(String s) throws IOException {
		writeBinaryText(s, UpdIO.OutputToken.ot_identifier);
	}

	/**
	 * Every distinct text is sent in full only once, and later uses send its table index instead.
	 * The cache is keyed by text alone, so the defType of a repeated write is ignored. A string
	 * first written as a real is later referenced exactly like an identifier.
	 */
	protected void writeBinaryText(String s, UpdIO.OutputToken defType) throws IOException {
		Integer key = mStringTable.inverse().get(s);

		// if not yet in string table
		if (key == null) {
			// Indices are handed out in first-write order starting at 0, so a reader can rebuild
			// the table by counting the inline strings it meets.
			key = mStringTable.size();
			mStringTable.put(key, s);

			writeBinaryToken(defType.ordinal());

			// write the string too
			byte[] str = s.getBytes("US-ASCII");
			if (str.length > 0) {
				// The last byte carries bit 7 as the end marker. US-ASCII encoding leaves bit 7
				// clear in every other byte. An empty string has no byte to mark, so it is sent as
				// the lone byte 0x80 instead.
				str[str.length - 1] |= 0x80; // set the high bit in the last byte
				for (byte c : str)
					mOutStream.write(c);
			} else {
				mOutStream.write(128);
			}
		} else {
			// already in string table, write a reference to it
			int code = key + UpdIO.OutputToken.ot_id_real_0.ordinal();

			if (code < 256)
				writeBinaryToken(code);
			else {
				code -= 256;
				writeBinaryInteger(code, UpdIO.OutputToken.ot_id_real_1, UpdIO.OutputToken.ot_id_real_1);
			}
		}

	}

	protected BufferedOutputStream mOutStream;

	protected Design mDesign;

	protected void writeIntegers(long... values) throws IOException {
		for (long value : values)
			writeInteger(value);
	}

	protected void writeInteger(long value) throws IOException {
		writeBinaryInteger(value, UpdIO.OutputToken.ot_pos_int_1, UpdIO.OutputToken.ot_neg_int_1);
	}

	protected void writeDbus(long... values) throws IOException {
		for (long value : values)
			writeDbu(value);
	}

	/**
	 * Turns a counterclockwise angle into a clockwise one before normalising, e.g. 90 becomes 270.
	 */
	protected void writeRotation(float r) throws IOException {
		// convert counterclockwise to clockwise system
		writeReal(ATransformUtil.normRot(360f - r));
	}

	/**
	 * Database units are converted to user units by mUnit, so this may only run after write() has
	 * set mUnit.
	 */
	protected void writeDbu(long value) throws IOException {
		double d = mUnit.toUser(value); // TODO - support other units?
		writeReal(d);
	}

	protected Unit mUnit;

	/**
	 * Whole values within long range go out as compact integers, e.g. 2540.0 becomes the integer
	 * 2540. Other values go out as their Double.toString text through the string table, e.g. 0.5
	 * as "0.5". NaN fails the remainder test and infinities fail the range test, so both take the
	 * text branch.
	 */
	protected void writeReal(double value) throws IOException {
		if (value <= Long.MAX_VALUE && value >= Long.MIN_VALUE && value % 1 == 0) {
			writeInteger((long)value);
		} else {
			// always use standard Java conversion to string, it is the only way to be sure
			// we preserve full precision
			String s = Double.toString(value);
			writeBinaryText(s, UpdIO.OutputToken.ot_real);
		}
	}

	// assume that the file is already binary mode
	void writeBinaryInteger(long value, UpdIO.OutputToken posType, UpdIO.OutputToken negType) throws IOException {
		int len;

		// calculate how many bytes are needed for the value
		int type;
		if (value >= 0) {
			len = integerLength(value);
			type = posType.ordinal() + len - 1;
		} else {
			value = -value;
			len = integerLength(value);
			type = negType.ordinal() + len - 1;
		}

		writeBinaryToken(type);
		while (--len >= 0) {
			byte b = (byte)(value & 0xff);
			value >>= 8;
			mOutStream.write(b);
		}
	}

	protected void writeBinaryToken(UpdIO.OutputToken token) throws IOException {
		writeBinaryToken(token.ordinal());
	}

	/**
	 * Token values must fit one unsigned byte, 0 to 255.
	 */
	protected void writeBinaryToken(int value) throws IOException {
		assert (value <= 255 && value >= 0);
		writeBinaryToken((byte)value);
	}

	protected void writeBinaryToken(byte value) throws IOException {
		mOutStream.write(value);
	}

	protected boolean mFragmentFile = false;

	protected File mFile;

	protected Db mDb;

	protected void openParen() throws IOException {
		writeBinaryToken(UpdIO.OutputToken.ot_left_par);
	}

	protected void closeParen() throws IOException {
		writeBinaryToken(UpdIO.OutputToken.ot_right_par);
	}

	protected void writeEOF() throws IOException {
		writeBinaryToken(UpdIO.OutputToken.ot_eof);
	}

	// get the number of bytes (1 to 4) used to encode the given value
	protected static int integerLength(long value) {
		if ((value & 0xff000000L) != 0)
			return 4;
		if ((value & 0xff0000L) != 0)
			return 3;
		if ((value & 0xff00L) != 0)
			return 2;

		return 1;
	}

	/**
	 * Two lowercase hex digits per channel, e.g. (255, 128, 0) gives "RGB(ff8000)".
	 */
	public static String formatColor(Color c) {
		return String.format("RGB(%02x%02x%02x)", c.getRed(), c.getGreen(), c.getBlue());
	}
}

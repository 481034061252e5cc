/*
 * Builds a layout database from a CCT route file in two phases. mkDesign parses the reader's
 * tokens into a tree of nested section objects, where each section class registers which keywords
 * open its child sections. createDb then walks that tree to create a substrate, layers, pad
 * templates, a package device and one device per connect section, each with its pins, nets and
 * optional wires. Parsing must finish before createDb, which reads mRouteSection. The package
 * device is built first and kept in mRootDevice, because component devices are placed under its
 * template and their nets map to its nets.
 */
package com.velvevik.orbit.CCTFile;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbLoader;
import com.velvevik.acl.db.DbObject;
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
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CCTFileDBProcessor implements DbLoader {
	public static final String DEFAULT_ROOTDEVNAME = "WireFile";
	/**
	 * Unit assumed for numbers with no recognised unit suffix, so a bare "0.5" is read as half a
	 * metre.
	 */
	public static final String DEFAULT_LENGTH_UNIT = "m";

	/**
	 * Micrometres per metre; multiplied by the design's internal units per micron to give internal
	 * units per metre.
	 */
	public static final long MICRONPERMETER = (long) 1e6;

	protected Db mDb;
	protected Design mDbDesign = null;
	/**
	 * Shift that moves the package bounding box's lower-left corner to the origin; set while
	 * building the package ports and applied to the boxes of devices built after it.
	 */
	protected APoint2D mOffsetOrigin = new APoint2D();
	protected RouteFileSection mRouteSection = null;
	protected CCTFile.Reader mReader;

	protected String mRootDeviceName;
	/**
	 * Package device made by createCircuit; must be set before any component circuit is built,
	 * since those use its template as parent and as the owner of the nets they map to.
	 */
	protected Device mRootDevice = null;

	protected boolean mReadTrace = false;
	protected boolean mReadShape = false;

	protected Substrate mSubstrate;

	protected CCTFileUnit mInternalUnit = null;

	protected CCTFileGeomParser mGeomParser = null;

	protected DeviceTemplate.Type deviceTemplateType;

	/**
	 * Counter giving each CCTFileLayer its appearance number; reset to zero by each CCTFilePackage
	 * constructor.
	 */
	protected int mLayerOrder = 0;

	/**
	 * Static, so generated pad and pad-definition names keep counting across all sections and
	 * processor instances, which keeps their map keys distinct.
	 */
	protected static int mKeyIndex = 0;

	protected String mDeviceTemplatePrefix = null;

	/**
	 * Name of the fallback pad template; createLayers appends digits to it while the name is
	 * taken.
	 */
	protected String mDefaultPadStackName = "~DefaultPadStack";

	/**
	 * Maps a prefixed template name to the unique name createDeviceTemplate chose for it.
	 */
	protected HashMap<String, String> mRenamedDeviceTemplates = new HashMap<String, String>();
	protected HashMap<String, DeviceTemplate> mCreatedDeviceTemplate = new HashMap<String, DeviceTemplate>();

	// Constructor
	public CCTFileDBProcessor(Db db, CCTFile.Reader reader, String rootDeviceName, String deviceTemplatePrefix,
			DeviceTemplate.Type deviceTemplateType, boolean readWire, boolean readShape) {
		mDb = db;
		mReader = reader;
		mRootDeviceName = rootDeviceName;
		mDeviceTemplatePrefix = deviceTemplatePrefix;
		this.deviceTemplateType = deviceTemplateType;
		this.mReadTrace = readWire;
		this.mReadShape = readShape;

		// The design must exist before CCTFileUnit is built, because its constructor reads the
		// internal units per micron from it.
		mDbDesign = Design.getDesign(mDb);
		if (mDbDesign == null) {
			mDbDesign = Design.create(mDb);
		}

		mInternalUnit = new CCTFileUnit(mDb);
		mGeomParser = new CCTFileGeomParser();
	}

	public void mkDesign() {
		// The root section has an empty start key and ends at ".end"; its parse reads the title,
		// then every top-level section until that key or the end of tokens.
		mRouteSection = new RouteFileSection(null, "design");
		mRouteSection.mSectionDef = new SectionDef("", ".end", SectionKeyCompType.EQUALS, RouteFileSection.class);
		mRouteSection.parse("design");

		// Runs only after parsing, as createDb reads the package and connect sections stored in
		// mRouteSection.
		createDb();
	}

	@Override
	public DbLoadingForeignKey getLoadingKeyVal(DbObject dbo, DbFieldDef keyField) {
		// The package device is the root and has no parent; every other object gets a key built
		// from its object id, e.g. id 42 gives "[null:42]".
		if (dbo == mRootDevice) {
			return new DbLoader.StringForeignKey("[null]"); // parent is null
		}

		return new DbLoader.StringForeignKey(String.format("[null:%d]", dbo.getDbObjId()));
	}

	/////////////////////////////////////////////////////////////////////////////////////
	protected interface Parser {
		public Object parse(String x);
	}

	public enum SectionKeyCompType {
		EQUALS, STARTSWITH, ENDSWITH;
	}

	/**
	 * One kind of child section: the token that opens it, how that token is compared, the token
	 * that closes it and the class instantiated for it. A close key equal to the reader's newline
	 * string makes a one-line section.
	 */
	protected static class SectionDef {
		protected String mStartKey;
		protected String mEndKey;
		protected Class<?> mClass;
		protected SectionKeyCompType mKeyType = SectionKeyCompType.EQUALS;

		/**
		 * Default for sections not made through newSection; its empty end key matches only an
		 * empty token.
		 */
		protected static final SectionDef NONE_SECTIONDEF = new SectionDef("", "", SectionKeyCompType.EQUALS, null);

		public SectionDef(String startKey, String endKey, SectionKeyCompType keyType, Class<?> cls) {
			mStartKey = startKey;
			mEndKey = endKey;
			mKeyType = keyType;

			mClass = cls;
		}
	}

	/**
	 * Base of the parse tree. Each subclass registers child SectionDefs in its constructor and
	 * reads its own header line in parseProperty. Finished children go into mSubSections, grouped
	 * by runtime class and keyed by mName as it stands after parsing, so a later child with the
	 * same name replaces the earlier one.
	 */
	protected abstract class CCTFileSection implements Parser {
		protected String mName;
		protected CCTFileSection mParent = null;
		protected SectionDef mSectionDef = SectionDef.NONE_SECTIONDEF;

		protected ArrayList<SectionDef> mSubSectionDefs = new ArrayList<SectionDef>();
		protected HashMap<Class<?>, HashMap<String, CCTFileSection>> mSubSections = new HashMap<Class<?>, HashMap<String, CCTFileSection>>();

		abstract protected void parseProperty(String keyword);

		public CCTFileSection(CCTFileSection parent, String key) {
			mParent = parent;
			mName = key;
		}

		public <T extends CCTFileSection> void addSectionHandler(SectionDef secDef) {
			mSubSectionDefs.add(secDef);
		}

		/**
		 * Uses the first registered definition whose start key accepts the token, in registration
		 * order, and stops there even if construction fails, returning null so the caller treats
		 * the token as unhandled.
		 */
		public CCTFileSection newSection(String key, CCTFileSection parent) {
			CCTFileSection section = null;

			for (SectionDef def : mSubSectionDefs) {
				if (!isInterestedSection(def, key)) {
					continue;
				}

				Class<?> cls = def.mClass;
				try {
					// Reflection needs the constructor of a non-static inner class, whose first
					// hidden parameter is the enclosing processor, followed by (parent, key); a
					// section class with any other constructor fails here and is logged.
					section = (CCTFileSection) cls.getDeclaredConstructor(CCTFileDBProcessor.class, CCTFileSection.class, String.class)
							.newInstance(CCTFileDBProcessor.this, parent, key);
					section.mSectionDef = def;
				} catch (Exception e) {
					ALog.logError("Failed to create the instance of %s : %s", cls.getName(), e.getMessage());
				}
				break;
			}

			return section;
		}

		/**
		 * Returning false stops the parent's parse loop; the default keeps going, and the caller
		 * then skips the rest of the line.
		 */
		public boolean onUnHandleSection(String key, CCTFileSection parent) {
			return true;
		}

		/**
		 * Returning false stops the loop before the child is parsed or stored.
		 */
		public boolean onNewSubSection(CCTFileSection section) {
			return true;
		}

		public void onEndSection() {

		}

		@SuppressWarnings("unchecked")
		public <T extends CCTFileSection> T getSubSection(Class<T> cls, String key) {
			// Exact lookup by class and final section name; returns null when no section of that
			// class or name was added.
			HashMap<String, CCTFileSection> map = mSubSections.get(cls);
			if (map == null) {
				return null;
			}

			return (T) map.get(key);
		}

		@SuppressWarnings("unchecked")
		public <T extends CCTFileSection> Iterator<T> getSubSection(Class<?> cls) {
			// Returns null, not an empty iterator, when no section of that class exists, so
			// callers test for null; values come in HashMap order, not file order.
			HashMap<String, CCTFileSection> map = mSubSections.get(cls);
			if (map != null) {
				return (Iterator<T>) map.values().iterator();
			}
			return null;
		}

		public Object parse(String key) {
			// Reads this section's header, then child sections until its end key, an empty token
			// or the end of input, returning itself after onEndSection in each case.
			parseProperty(key);

			// Discards whatever parseProperty left on the header line, so the cursor sits at the
			// line end.
			if (!mReader.currentToken().equals(mReader.newLineString())) {
				mReader.skipLine();
			}
			// Pushing the newline back makes it the first token read below. For one-line sections
			// whose end key is the newline string, isEndSection matches it at once and the section
			// ends after its header; multi-line sections just skip it.
			mReader.pushbackToken(mReader.newLineString());

			String t = mReader.nextToken();
			while (t != null && !t.isEmpty()) {
				// The end key is tested before newlines are skipped, which is what lets a newline
				// close one-line sections.
				if (isEndSection(t)) {
					onEndSection();
					return this;
				}

				if (t.equals(mReader.newLineString())) {
					t = mReader.nextToken();
					continue;
				}

				CCTFileSection section = newSection(t, this);
				if (section == null) {
					// Passes this section's own key, not the unrecognised token t.
					if (!onUnHandleSection(key, this)) {
						break;
					}
					mReader.skipLine();
				} else {
					if (!onNewSubSection(section)) {
						break;
					}
					// The child consumes its whole body before it is stored, so its final mName,
					// often set by parseProperty, becomes the map key.
					section.parse(t);
					addCreatedSection(section);
				}

				t = mReader.nextToken();
			}

			onEndSection();
			return this;
		}

		protected boolean isInterestedSection(SectionDef def, String key) {
			// An empty start key accepts any token. EQUALS ignores case, but STARTSWITH and
			// ENDSWITH are case-sensitive, so "Plane1" is not matched by start key "plane".
			if (def.mStartKey.isEmpty()) {
				return true;
			} else if (def.mKeyType == SectionKeyCompType.EQUALS && def.mStartKey.equalsIgnoreCase(key)) {
				return true;
			} else if (def.mKeyType == SectionKeyCompType.STARTSWITH && key.startsWith(def.mStartKey)) {
				return true;
			} else if (def.mKeyType == SectionKeyCompType.ENDSWITH && key.endsWith(def.mStartKey)) {
				return true;
			}

			return false;
		}

		protected boolean isEndSection(String key) {
			return mSectionDef.mEndKey.equalsIgnoreCase(key);
		}

		protected void addCreatedSection(CCTFileSection section) {
			HashMap<String, CCTFileSection> map = mSubSections.get(section.getClass());
			if (map == null) {
				map = new HashMap<String, CCTFileSection>();
				mSubSections.put(section.getClass(), map);
			}

			map.put(section.mName, section);
		}
	}

	protected class RouteFileSection extends CCTFileSection {
		protected String mTitle;

		public RouteFileSection(CCTFileSection parent, String key) {
			super(parent, key);

			// Top-level children are packages, partial circuits and connect sections.
			addSectionHandler(new SectionDef(".package", ".endpackage", SectionKeyCompType.EQUALS, CCTFilePackage.class));
			addSectionHandler(new SectionDef(".partialckt", ".endpartialckt", SectionKeyCompType.EQUALS, CCTFilePartialCkt.class));
			addSectionHandler(new SectionDef(".connect", ".endc", SectionKeyCompType.EQUALS, CCTFileConnect.class));
		}

		@Override
		protected void parseProperty(String keyword) {
			// The header token after the key is kept as the title.
			mTitle = mReader.nextToken();
		}
	}

	protected class CCTFilePackage extends CCTFileSection {
		public CCTFilePackage(CCTFileSection parent, String key) {
			super(parent, key);
			// Restarts layer numbering so layer order counts from zero within this package.
			mLayerOrder = 0;

			if (mReadShape) {
				addSectionHandler(new SectionDef(".shape", ".endshape", SectionKeyCompType.EQUALS, CCTFileShape.class));
			}
			addSectionHandler(new SectionDef("plane", mReader.newLineString(), SectionKeyCompType.STARTSWITH, CCTFileLayer.class));
			addSectionHandler(new SectionDef("signal", mReader.newLineString(), SectionKeyCompType.STARTSWITH, CCTFileLayer.class));
			addSectionHandler(new SectionDef("node", mReader.newLineString(), SectionKeyCompType.STARTSWITH, CCTFileNode.class));
			if (mReadTrace) {
				// Trace lines, like shapes above, are registered and so parsed only when
				// requested; otherwise they reach onUnHandleSection and their line is skipped.
				addSectionHandler(new SectionDef("trace", CCTFileReader.NEWLINE, SectionKeyCompType.STARTSWITH, CCTFileTrace.class));
			}
			addSectionHandler(new SectionDef(".padstackdef", ".endpadstackdef", SectionKeyCompType.EQUALS, CCTFilePadStackDef.class));
		}

		@Override
		protected void parseProperty(String keyword) {
			mName = mReader.nextToken();
		}

		@Override
		public boolean onUnHandleSection(String key, CCTFileSection parent) {
			// When key starts with "patch", reads tokens to the line end; after "shape" or "layer"
			// one token is skipped and the next is taken as the value, and the shape is then
			// stored on the layer section of that name.
			if (key.startsWith("patch")) {
				String shape = null, layer = null;
				String s = mReader.nextToken();
				while (s != null && !s.equalsIgnoreCase(mReader.newLineString())) {
					if (s.equalsIgnoreCase("shape")) {
						mReader.skipTokens(1);
						shape = mReader.nextToken();
					} else if (s.equalsIgnoreCase("layer")) {
						mReader.skipTokens(1);
						layer = mReader.nextToken();
					}
					s = mReader.nextToken();
				}

				if (shape != null && layer != null) {
					CCTFileLayer cLayer = getSubSection(CCTFileLayer.class, layer);
					cLayer.mShape = shape;
				}
			}

			return true;
		}
	}

	protected class CCTFileShape extends CCTFileSection {
		public CCTFileShape(CCTFileSection parent, String key) {
			super(parent, key);

			// Each geometry line of the shape becomes a CCTFileShapeGeom keyed by its header
			// token.
			addSectionHandler(new SectionDef("polygon", mReader.newLineString(), SectionKeyCompType.STARTSWITH, CCTFileShapeGeom.class));
			addSectionHandler(new SectionDef("circle", mReader.newLineString(), SectionKeyCompType.STARTSWITH, CCTFileShapeGeom.class));
			addSectionHandler(new SectionDef("box", mReader.newLineString(), SectionKeyCompType.STARTSWITH, CCTFileShapeGeom.class));
		}

		@Override
		protected void parseProperty(String keyword) {
			mName = mReader.nextToken();
		}
	}

	protected class CCTFileShapeGeom extends CCTFileSection {
		protected String mNetName;
		protected AGeom mGeom = null;

		public CCTFileShapeGeom(CCTFileSection parent, String key) {
			super(parent, key);
		}

		@Override
		protected void parseProperty(String keyword) {
			// With one delimiter, a non-null keyword always yields two tokens: the text before
			// "::" and the text after it, or "" if "::" is absent. For example, "polygon::VCC+"
			// gives "polygon" and "VCC+". The header must also contain "color" followed by two
			// tokens to skip before the geometry, or no geometry is read.
			StringTokens ss = new StringTokens(keyword, new String[] { "::" });
			if (ss.countTokens() != 2 || !mReader.findToken("color") || !mReader.skipTokens(2)) {
				return;
			}
			mNetName = ss.get(1);
			// Sign characters are dropped, so "VCC+" and "VCC-" both give net "VCC".
			mNetName = mNetName.replace("+", "");
			mNetName = mNetName.replace("-", "");

			String[] t = new String[] { "polygon", "box", "circle" };
			int i;
			// mName is the header token here, so its prefix picks the geometry kind, which is then
			// read with coordinates.
			for (i = 0; i < t.length; ++i) {
				if (mName.startsWith(t[i])) {
					mGeom = (AGeom) mGeomParser.parse(t[i], true);
					break;
				}
			}
			assert i < t.length;
		}
	}

	/**
	 * One plane or signal line, keyed by its header token, with sizes converted to internal units.
	 */
	protected class CCTFileLayer extends CCTFileSection implements Comparable<CCTFileLayer> {
		protected double mThickness = 0.0;
		protected double mWidth = 0.0;
		protected String mShape = null;
		protected String mType = null;
		protected int mOrder = -1;

		public CCTFileLayer(CCTFileSection parent, String key) {
			super(parent, key);
			// Takes the next appearance number, which compareTo uses to restore file order.
			mOrder = mLayerOrder++;
		}

		@Override
		protected void parseProperty(String keyword) {
			String t = mReader.nextToken();
			while (t != null && !t.equalsIgnoreCase(mReader.newLineString())) {
				if (t.equalsIgnoreCase("thickness")) {
					mReader.skipTokens(1);
					t = mReader.nextToken();

					// Values without a unit suffix are metres; see CCTFileUnit.
					mThickness = mInternalUnit.CCTFileToInternal(t, DEFAULT_LENGTH_UNIT);
				} else if (t.equalsIgnoreCase("width")) {
					mReader.skipTokens(1);
					t = mReader.nextToken();

					mWidth = mInternalUnit.CCTFileToInternal(t, DEFAULT_LENGTH_UNIT);
				} else if (t.equalsIgnoreCase("shape")) {
					mReader.skipTokens(1);
					mShape = mReader.nextToken();
				} else if (t.equalsIgnoreCase("type")) {
					mReader.skipTokens(1);
					mType = mReader.nextToken();
				}

				t = mReader.nextToken();
			}
		}

		@Override
		public int compareTo(CCTFileLayer o) {
			// Sorts layers by the order their lines appeared in the package.
			return mOrder - o.mOrder;
		}
	}

	protected class CCTFileNode extends CCTFileSection {
		protected String mPinName = null;
		protected String mNetName = null;
		protected APoint2D mPoint;
		protected String mLayerName;
		protected String mPadStackName;

		public CCTFileNode(CCTFileSection parent, String key) {
			super(parent, key);

			// A key such as "node!!U1::GND" splits into "node", pin "U1" and net "GND". A missing
			// "!!" leaves the pin name empty, so isPin is false; a missing "::" leaves the net
			// name empty.
			StringTokens ss = new StringTokens(key, new String[] { "!!", "::" });
			mPinName = ss.get(1);
			mNetName = ss.get(2);
		}

		public boolean isPin() {
			return mPinName != null && !mPinName.isEmpty();
		}

		@Override
		protected void parseProperty(String keyword) {
			String x = "", y = "";
			String s = mReader.nextToken();
			while (s != null && !s.equalsIgnoreCase(mReader.newLineString())) {
				if (s.equalsIgnoreCase("x")) {
					mReader.skipTokens(1);
					x = mReader.nextToken();
				} else if (s.equalsIgnoreCase("y")) {
					mReader.skipTokens(1);
					y = mReader.nextToken();
				} else if (s.equalsIgnoreCase("layer")) {
					mReader.skipTokens(1);
					mLayerName = mReader.nextToken();
				} else if (s.equalsIgnoreCase("padstack")) {
					mReader.skipTokens(1);
					mPadStackName = mReader.nextToken();
				}
				s = mReader.nextToken();
			}
			// A missing x or y stays "", which fails number parsing in CCTFileToInternal and
			// becomes 0.
			mPoint = new APoint2D((long) mInternalUnit.CCTFileToInternal(x, DEFAULT_LENGTH_UNIT), (long) mInternalUnit.CCTFileToInternal(y,
					DEFAULT_LENGTH_UNIT));
		}
	}

	protected class CCTFileTrace extends CCTFileSection {
		protected String mNetName;
		protected String mStartNode;
		protected String mEndNode;
		/**
		 * Width used when the trace line gives none: 100 µm in internal units.
		 */
		protected long mWidth = Design.micronToInternal(mDb, 100.0);

		public CCTFileTrace(CCTFileSection parent, String key) {
			super(parent, key);
			StringTokens ss = new StringTokens(key, new String[] { "::" });
			// The net name is the text after "::" in the key, or "" if it is absent.
			mNetName = ss.get(1);
		}

		@Override
		protected void parseProperty(String keyword) {
			String s = mReader.nextToken();
			while (s != null && !s.equalsIgnoreCase(CCTFileReader.NEWLINE)) {
				if (s.equalsIgnoreCase("startingnode")) {
					mReader.skipTokens(1);
					mStartNode = mReader.nextToken();
				} else if (s.equalsIgnoreCase("endingnode")) {
					mReader.skipTokens(1);
					mEndNode = mReader.nextToken();
				} else if (s.equalsIgnoreCase("width")) {
					mReader.skipTokens(1);
					String w = mReader.nextToken();
					mWidth = (long) mInternalUnit.CCTFileToInternal(w, DEFAULT_LENGTH_UNIT);
				}
				s = mReader.nextToken();
			}
		}
	}

	protected class CCTFilePadStackDef extends CCTFileSection {
		public CCTFilePadStackDef(CCTFileSection parent, String key) {
			super(parent, key);

			// Each pad definition in the stack becomes a CCTFilePadDef child.
			addSectionHandler(new SectionDef(".paddef", ".endpaddef", SectionKeyCompType.EQUALS, CCTFilePadDef.class));
		}

		@Override
		protected void parseProperty(String keyword) {
			mName = mReader.nextToken();
		}
	}

	protected class CCTFilePadDef extends CCTFileSection {
		protected String mLayerName;

		public CCTFilePadDef(CCTFileSection parent, String key) {
			super(parent, key);

			addSectionHandler(new SectionDef("regular", mReader.newLineString(), SectionKeyCompType.EQUALS, CCTFilePad.class));
			addSectionHandler(new SectionDef("anti", mReader.newLineString(), SectionKeyCompType.EQUALS, CCTFilePad.class));
			addSectionHandler(new SectionDef("thermal", mReader.newLineString(), SectionKeyCompType.EQUALS, CCTFilePad.class));
		}

		@Override
		protected void parseProperty(String keyword) {
			// Generated from the shared counter so several pad definitions in one stack get
			// distinct keys instead of replacing each other in mSubSections; the token after the
			// key is the layer name.
			mName = "_PADDEF_" + (mKeyIndex++);
			mLayerName = mReader.nextToken();
		}
	}

	protected class CCTFilePad extends CCTFileSection {
		protected AGeom mGeom = null;

		public CCTFilePad(CCTFileSection parent, String key) {
			super(parent, key);
		}

		@Override
		protected void parseProperty(String keyword) {
			// The next token names the geometry kind, and only its sizes follow, with no
			// coordinates, so the shape sits at the origin.
			mName = "_pad_" + keyword + (mKeyIndex++);
			String sGeom = mReader.nextToken();
			mGeom = (AGeom) mGeomParser.parse(sGeom, false);
		}
	}

	protected class CCTFilePartialCkt extends CCTFileSection {
		public CCTFilePartialCkt(CCTFileSection parent, String key) {
			super(parent, key);
		}

		@Override
		protected void parseProperty(String keyword) {
			// Only the name is read; no child handlers are registered, so every body line is
			// skipped until ".endpartialckt".
			mName = mReader.nextToken();
		}
	}

	protected class CCTFileConnect extends CCTFileSection {
		protected String mPartialName;

		public CCTFileConnect(CCTFileSection parent, String key) {
			super(parent, key);

			// An empty start key accepts any token, so each body line becomes one
			// CCTFileConnectItem ending at the line end.
			addSectionHandler(new SectionDef("", mReader.newLineString(), SectionKeyCompType.EQUALS, CCTFileConnectItem.class));
		}

		/**
		 * Linear scan for the item whose package name and package node both equal the arguments
		 * exactly.
		 */
		public CCTFileConnectItem getConnectItem(String pkgName, String nodeName) {
			Iterator<CCTFileConnectItem> itr = getSubSection(CCTFileConnectItem.class);
			while (itr != null && itr.hasNext()) {
				CCTFileConnectItem item = itr.next();
				if (item.mPkgName.equals(pkgName) && item.mPkgNode.equals(nodeName)) {
					return item;
				}
			}

			return null;
		}

		@Override
		protected void parseProperty(String keyword) {
			// The first header token names the component and is later used for its template and
			// device names; the second is kept as the partial circuit name.
			mName = mReader.nextToken();
			mPartialName = mReader.nextToken();
		}
	}

	protected class CCTFileConnectItem extends CCTFileSection {
		protected String mPtlNode;
		protected String mPkgName;
		protected String mPkgNode;

		public CCTFileConnectItem(CCTFileSection parent, String key) {
			super(parent, key);
			mPtlNode = key;
		}

		@Override
		protected void parseProperty(String keyword) {
			// The token after the item key has the form package.node, split at the first dot:
			// "PKG.A1" gives package "PKG" and node "A1". Without a dot the package name stays
			// null and the whole token is the node.
			mPkgNode = mReader.nextToken();

			int n = mPkgNode.indexOf('.');
			if (n >= 0) {
				mPkgName = mPkgNode.substring(0, n);
				mPkgNode = mPkgNode.substring(n + 1);
			}

			// Items are keyed by package node name, which getSectionOfPin looks up.
			mName = mPkgNode;
		}
	}

	/**
	 * Splits a string at the first occurrence of each delimiter. Index 0 holds the text before the
	 * earliest delimiter found, or the whole string if none is found. Index i+1 holds the text
	 * after delims[i] up to the next found delimiter position or the end, or "" if delims[i] is
	 * absent or ends the string.
	 */
	public static class StringTokens {
		protected ArrayList<String> mTokens = new ArrayList<String>();

		public StringTokens(String str, String[] delims) {
			ArrayList<Integer> pos = new ArrayList<Integer>();
			mTokens.add("");

			// A null string adds no positions, leaving one token, which is then set to null.
			for (int i = 0; str != null && i < delims.length; ++i) {
				pos.add(str.indexOf(delims[i]));
			}

			int minPos = Integer.MAX_VALUE;
			for (int i = 0; i < pos.size(); ++i) {
				int startPos = pos.get(i);
				if (startPos < 0) {
					mTokens.add("");
					continue;
				}
				if (minPos > startPos) {
					minPos = startPos;
				}

				int j, endPos = str.length();
				// The segment ends at the nearest delimiter position after this one, whatever
				// order the delimiters were given in.
				for (j = 0; j < pos.size(); ++j) {
					int k = pos.get(j);
					if (k > startPos && k < endPos) {
						endPos = k;
					}
				}

				if (startPos + delims[i].length() == str.length()) {
					mTokens.add("");
				} else {
					mTokens.add(str.substring(startPos + delims[i].length(), endPos));
				}
			}

			if (minPos == Integer.MAX_VALUE) {
				mTokens.set(0, str);
			} else {
				mTokens.set(0, str.substring(0, minPos));
			}
		}

		public int countTokens() {
			return mTokens.size();
		}

		public String get(int index) {
			// Returns null past the last token instead of throwing.
			if (index >= mTokens.size()) {
				return null;
			}

			return mTokens.get(index);
		}
	}

	/**
	 * Converts value strings with optional prefix and unit suffixes, such as "2.5mm", into
	 * internal units and back.
	 */
	public static class CCTFileUnit {
		// SI prefix multipliers
		protected HashMap<String, Double> mScaleUnits = new HashMap<String, Double>();
		// internal units per base unit
		protected HashMap<String, Long> mInternalScales = new HashMap<String, Long>();

		public CCTFileUnit(Db db) {
			mScaleUnits.put("m", Math.pow(10, -3)); // milli
			mScaleUnits.put("t", Math.pow(10, 12)); // tera
			mScaleUnits.put("g", Math.pow(10, 9)); // giga
			mScaleUnits.put("meg", Math.pow(10, 6)); // mega
			mScaleUnits.put("k", Math.pow(10, 3)); // kilo
			mScaleUnits.put("u", Math.pow(10, -6)); // micro
			mScaleUnits.put("n", Math.pow(10, -9)); // nano
			mScaleUnits.put("p", Math.pow(10, -12)); // pico
			mScaleUnits.put("f", Math.pow(10, -15)); // femto

			Design design = Design.getDesign(db);
			assert design != null;
			// Metres are the only unit with a real scale; the other single-letter units pass
			// values through with a factor of 1.
			mInternalScales.put("m", CCTFileDBProcessor.MICRONPERMETER * design.getInternalPerMicron());
			mInternalScales.put("s", 1L);
			mInternalScales.put("o", 1L);
			mInternalScales.put("f", 1L);
			mInternalScales.put("h", 1L);
			mInternalScales.put("a", 1L);
			mInternalScales.put("v", 1L);
		}

		/**
		 * Strips a unit suffix, then a prefix suffix, and multiplies the parsed number by both
		 * factors. For "2.5mm", unit "m" leaves "2.5m", and prefix "m" gives 1e-3, so the result
		 * is 2.5 × 1e-3 × 1e6 × internal-per-micron, which is 2500 × internal-per-micron.
		 */
		public double CCTFileToInternal(String s, String defaultUnit) {
			String sUnit = "";
			long nUnit = 0;
			String sScale = "";
			double nScale = 1;

			// The first key found in HashMap iteration order is the one used.
			for (String n : mInternalScales.keySet()) {
				if (s.endsWith(n)) {
					sUnit = n;
					break;
				}
			}
			if (sUnit.isEmpty()) {
				// No suffix means the default unit, so "3" with default "m" is three metres.
				sUnit = defaultUnit;
			} else {
				int e = s.length() - sUnit.length();
				// A string that is only a suffix, such as "m", returns 0.
				if (e <= 0) {
					return 0.0;
				}

				s = s.substring(0, e);
			}
			assert mInternalScales.containsKey(sUnit);
			nUnit = mInternalScales.get(sUnit);

			for (String n : mScaleUnits.keySet()) {
				if (s.endsWith(n)) {
					sScale = n;
					break;
				}
			}
			if (!sScale.isEmpty()) {
				int e = s.length() - sScale.length();
				if (e <= 0) {
					return 0.0;
				}

				s = s.substring(0, e);
				nScale = mScaleUnits.get(sScale);
			}

			try {
				// Unparseable text, including an empty string, is logged at debug level and gives
				// 0.
				return Double.parseDouble(s) * nScale * nUnit;
			} catch (NumberFormatException e) {
				ALog.logDebug(e);
			}

			return 0.0;
		}

		public double internalToCCTFile(double val, String unit, String scale) {
			// The first key argument is looked up among the prefixes and the second among the
			// units; the value is divided by their product, reversing CCTFileToInternal.
			double nScale = mScaleUnits.get(unit);
			long nUnit = mInternalScales.get(scale);

			return val / (nUnit * nScale);
		}
	}

	protected class CCTFileGeomParser {
		/**
		 * Reads one geometry of the named kind from the following tokens, in internal units. With
		 * coordinates, circles read centre x, y, then radius, and boxes read x, y, width, height;
		 * without, shapes sit at the origin and only sizes are read. Unknown kinds return null
		 * when assertions are off.
		 */
		public Object parse(String type, boolean withCoordinate) {
			AGeom geom = null;
			ArrayList<String> l = null;

			int i = 0;
			if (type.equals("polygon")) {
				geom = new APolygon();

				// Polygons take x, y pairs until readTokens returns null.
				while ((l = mReader.readTokens(2)) != null) {
					((APolygon) geom).addPoint((long) mInternalUnit.CCTFileToInternal(l.get(0), DEFAULT_LENGTH_UNIT),
							(long) mInternalUnit.CCTFileToInternal(l.get(1), DEFAULT_LENGTH_UNIT));
				}
			} else if (type.equals("circle")) {
				geom = new ACircle();
				if (withCoordinate) {
					l = mReader.readTokens(3);
					((ACircle) geom).setCenter((long) mInternalUnit.CCTFileToInternal(l.get(i++), DEFAULT_LENGTH_UNIT),
							(long) mInternalUnit.CCTFileToInternal(l.get(i++), DEFAULT_LENGTH_UNIT));
				} else {
					l = mReader.readTokens(1);
				}

				((ACircle) geom).setR((long) mInternalUnit.CCTFileToInternal(l.get(i), DEFAULT_LENGTH_UNIT));
			} else if (type.equals("box")) {
				geom = new ARect();

				long x = 0, y = 0;
				if (withCoordinate) {
					// "100u 200u 50u 30u" gives lower-left (100 µm, 200 µm) and upper-right (150
					// µm, 230 µm), in internal units.
					l = mReader.readTokens(4);

					x = (long) mInternalUnit.CCTFileToInternal(l.get(i++), DEFAULT_LENGTH_UNIT);
					y = (long) mInternalUnit.CCTFileToInternal(l.get(i++), DEFAULT_LENGTH_UNIT);
				} else {
					l = mReader.readTokens(2);
				}

				((ARect) geom).setLL(x, y);
				((ARect) geom).setUR(x + (long) mInternalUnit.CCTFileToInternal(l.get(i++), DEFAULT_LENGTH_UNIT),
						y + (long) mInternalUnit.CCTFileToInternal(l.get(i), DEFAULT_LENGTH_UNIT));

			} else if (type.equals("square")) {
				assert !withCoordinate;

				geom = new ARect();

				l = mReader.readTokens(1);

				long w = (long) mInternalUnit.CCTFileToInternal(l.get(i), DEFAULT_LENGTH_UNIT);
				((ARect) geom).setLL(0, 0);
				((ARect) geom).setUR(w, w);

			} else if (type.equals("roundedrect_x") || type.equals("roundedrect_y")) {
				assert !withCoordinate;
				geom = new ARect();

				// Only the overall width and height are kept in a plain rectangle at the origin.
				l = mReader.readTokens(2);
				((ARect) geom).setLL(0, 0);
				((ARect) geom).setUR((long) mInternalUnit.CCTFileToInternal(l.get(0), DEFAULT_LENGTH_UNIT),
						(long) mInternalUnit.CCTFileToInternal(l.get(1), DEFAULT_LENGTH_UNIT));
			} else {
				assert false;
			}
			return geom;
		}
	}

	protected String getDeviceTemplateName(String baseName) {
		// With no prefix the base name is used unchanged.
		return mDeviceTemplatePrefix == null ? baseName : String.format("%s%s", mDeviceTemplatePrefix, baseName);
	}

	protected DeviceTemplate getDeviceTemplate(String baseName) {
		String name = getDeviceTemplateName(baseName);
		// A name recorded by createDeviceTemplate under baseName replaces the prefixed name before
		// the substrate lookup.
		String rename = mRenamedDeviceTemplates.get(baseName);
		if (rename != null) {
			name = rename;
		}

		return DeviceTemplate.getDeviceTemplate(mSubstrate, name);
	}

	protected DeviceTemplate createDeviceTemplate(String baseName) {
		baseName = getDeviceTemplateName(baseName);
		String name = baseName;
		int i = 1;
		// Appends 1, 2, ... to the prefixed name until the substrate has no template of that name:
		// if "PKG" and "PKG1" exist, the new template is "PKG2".
		while (DeviceTemplate.getDeviceTemplate(mSubstrate, name) != null) {
			name = String.format("%s%d", baseName, i);
			i++;
		}

		if (!name.equalsIgnoreCase(baseName)) {
			mRenamedDeviceTemplates.put(baseName, name);
			ALog.logInfo("DeviceTemplate '%s' already exists, renamed to '%s'.", baseName, name);
		}

		// Device template
		DeviceTemplate dt = new DeviceTemplate(name, mSubstrate);
		// createCircuit later replaces this type with PACKAGE or PACKAGEDDIE.
		dt.setType(deviceTemplateType);
		return dt;
	}

	protected <T extends CCTFileSection> T getCCTFileSection(CCTFileSection parent, Class<T> cls, String key) {
		assert parent != null;
		return parent.getSubSection(cls, key);
	}

	protected void createSubstrate(CCTFilePackage pkgSection) {
		// Named after the package, e.g. "PKG_Template", and made unique in the database.
		String substrateName = Substrate.getUniqueName(mDb, pkgSection.mName + "_Template");

		mSubstrate = Substrate.create(mDb, substrateName);
	}

	protected void createLayers(CCTFilePackage pkgSection) {
		// Copy to list
		Iterator<CCTFileLayer> itrLayer = pkgSection.getSubSection(CCTFileLayer.class);
		ArrayList<CCTFileLayer> listLayer = new ArrayList<CCTFileLayer>();
		while (itrLayer != null && itrLayer.hasNext()) {
			listLayer.add(itrLayer.next());
		}

		// HashMap iteration is unordered, so layers are first sorted back into file order.
		Collections.sort(listLayer);
		for (CCTFileLayer ls : listLayer) {
			Layer l = Layer.create(mSubstrate, ls.mName);
			if (ls.mThickness > 0.0) {
				l.setHeight((long) ls.mThickness);
			}
			if (ls.mWidth > 0.0) {
				l.setWidth((long) ls.mWidth);
			}

			if (ls.mType != null) {
				l.setType(ls.mType);
			}
		}

		// Set layer order: Z
		int order = listLayer.size() - 1;
		// The first layer in the file gets the highest order: three layers get 2, 1 and 0.
		for (CCTFileLayer ls : listLayer) {
			Layer l = mSubstrate.getLayer(ls.mName);
			if (l != null) {
				l.setOrder(order--);
			}
		}

		// padstackdef
		Iterator<CCTFilePadStackDef> itrPadStackDef = pkgSection.getSubSection(CCTFilePadStackDef.class);
		while (itrPadStackDef != null && itrPadStackDef.hasNext()) {
			CCTFilePadStackDef ps = itrPadStackDef.next();

			PadTemplate pt = PadTemplate.create(mDb, mSubstrate, ps.mName);
			Iterator<CCTFilePadDef> itrPad = ps.getSubSection(CCTFilePadDef.class);
			while (itrPad != null && itrPad.hasNext()) {
				CCTFilePadDef padDef = itrPad.next();

				Iterator<CCTFilePad> itrGeom = padDef.getSubSection(CCTFilePad.class);
				// A pad definition without a pad line adds nothing; otherwise only its first pad
				// in iteration order is used, and pads on unknown layers are skipped.
				if (itrGeom == null || !itrGeom.hasNext()) {
					continue;
				}

				CCTFilePad pad = itrGeom.next();
				Layer l = mSubstrate.getLayer(padDef.mLayerName);
				if (l != null) {
					LayerShape.create(mDb, l, pt, pad.mGeom);
				}
			}
		}

		// Digits accumulate on each clash, e.g. "~DefaultPadStack0", then "~DefaultPadStack01".
		mDefaultPadStackName = "~DefaultPadStack";
		int i = 0;
		while (PadTemplate.get(mDb, mSubstrate, mDefaultPadStackName) != null) {
			mDefaultPadStackName = mDefaultPadStackName + i;
			i++;
		}

		PadTemplate ptDefault = PadTemplate.create(mDb, mSubstrate, mDefaultPadStackName);
		// The fallback is a 200 µm circle at the origin, added to every layer in the database.
		AGeom geomDefault = new ACircle(0, 0, Design.micronToInternal(mDb, 200.0));
		for (Layer l : mDb.getObjects(Layer.class)) {
			LayerShape.create(mDb, l, ptDefault, geomDefault);
		}
	}

	protected void createComponents(CCTFilePackage pkgSection) {
		// The package circuit is built first because it sets mRootDevice, which component circuits
		// need; then one component device is made per connect section.
		createCircuit(pkgSection, pkgSection);

		Iterator<CCTFileConnect> itrConns = mRouteSection.getSubSection(CCTFileConnect.class);
		while (itrConns != null && itrConns.hasNext()) {
			CCTFileConnect conn = itrConns.next();

			createCircuit(pkgSection, conn);
		}
	}

	protected void createPorts(CCTFilePackage pkgSection, CCTFileSection section, Device device) {
		// Adds pins for the nodes of the package or of a component, then sizes the device's
		// template and places the device. The bounding box covers every node, pin or not, is grown
		// on each side by the largest pad extent and is shifted by mOffsetOrigin; pin locations
		// are made relative to its lower-left corner.
		boolean pkgFlag = pkgSection == section;

		Iterator<CCTFileNode> itrNode = null;
		DeviceTemplate dt = device.getTemplate();

		if (!pkgFlag) {
			// A component's nodes are the package nodes that its connect items refer to.
			itrNode = getComponentNodes(pkgSection, (CCTFileConnect) section).iterator();
		} else {
			itrNode = pkgSection.getSubSection(CCTFileNode.class);
		}

		int nodeCnt = 0;
		long x1 = Long.MAX_VALUE, y1 = Long.MAX_VALUE, x2 = Long.MIN_VALUE, y2 = Long.MIN_VALUE;
		HashSet<PadTemplate> pts = new HashSet<PadTemplate>();
		while (itrNode != null && itrNode.hasNext()) {
			CCTFileNode node = itrNode.next();

			long x = node.mPoint.getX();
			long y = node.mPoint.getY();

			if (x < x1)
				x1 = x;
			if (x > x2)
				x2 = x;
			if (y < y1)
				y1 = y;
			if (y > y2)
				y2 = y;
			++nodeCnt;

			// Package nodes claimed by some connect section become pins of that component instead,
			// so they are skipped on the package.
			if (!node.isPin() || (pkgFlag && getSectionOfPin(node.mName, pkgSection) != null)) {
				continue;
			}

			Net net = createNet(device, node.mNetName);
			PinTemplate dtp = PinTemplate.create(net, node.mName);
			PadTemplate pt = PadTemplate.get(mDb, mSubstrate, node.mPadStackName);
			// Falls back to the default pad template when the node names none or an unknown one.
			if (pt == null) {
				pt = PadTemplate.get(mDb, mSubstrate, mDefaultPadStackName);
			}
			dtp.setPadTemplate(pt);
			dtp.setLoc(new APoint2D(node.mPoint));
			dtp.setType(PinTemplate.Type.BALLPAD);

			PinInstance dp = new PinInstance(node.mPinName, device, dtp);
			mDb.add(dp);

			if (!pkgFlag) {
				pts.add(pt);
			}
		}

		// The package grows by the largest extent of any pad template in the database, a component
		// only by those of its own pins.
		APoint2D extSpace = pkgFlag ? getPackageExtSpace() : getExtSpace(pts.iterator());
		ARect bound = null;
		if (nodeCnt > 0) {
			bound = new ARect(x1, y1, x2, y2);
			bound.expandBy(extSpace.getX(), extSpace.getY(), extSpace.getX(), extSpace.getY());

			// Only the package sets the offset, moving its box to the origin; components are moved
			// by the same offset so they share its frame. Nodes spanning (1000,2000)-(5000,4000)
			// with extent (200,200) give a box from (800,1800), the offset becomes (-800,-1800)
			// and the box starts at (0,0).
			if (pkgFlag) {
				mOffsetOrigin.setLoc(-bound.getLL().getX(), -bound.getLL().getY());
			}
			bound.moveBy(mOffsetOrigin);
		} else {
			// With no nodes the device gets an empty box at the origin and the offset is not
			// applied.
			bound = new ARect(0, 0, 0, 0);
		}

		device.setLoc(bound.getLL());
		dt.setBounds(new ARect(0, 0, bound.width(), bound.height()));
		for (PinInstance p : device.getPins()) {
			PinTemplate dtp = p.getPinTemplate();
			APoint2D loc = dtp.getLoc();
			// Moves each pin from file coordinates into the device's frame; in the example above a
			// pin at (1000,2000) ends at (200,200).
			loc.moveBy(mOffsetOrigin.getX() - bound.getLL().getX(), mOffsetOrigin.getY() - bound.getLL().getY());
			dtp.setLoc(loc);
		}
	}

	protected void createWires(CCTFilePackage pkgSection, CCTFileSection section, Device device) {
		// Makes a straight wire between the start and end nodes of each package trace that names
		// both, on the start node's layer and in the named net of the given device's template;
		// traces missing either end are skipped.
		Iterator<CCTFileTrace> itrTrace = pkgSection.getSubSection(CCTFileTrace.class);
		while (itrTrace != null && itrTrace.hasNext()) {
			CCTFileTrace trace = itrTrace.next();
			if (trace.mStartNode == null || trace.mEndNode == null) {
				continue;
			}

			CCTFileNode nodeStart = pkgSection.getSubSection(CCTFileNode.class, trace.mStartNode);
			CCTFileNode nodeEnd = pkgSection.getSubSection(CCTFileNode.class, trace.mEndNode);
			// Both ends are expected on one layer; only assertions check it.
			assert nodeStart.mLayerName.equals(nodeEnd.mLayerName);

			APath path = new APath(trace.mWidth, new APoint2D[] { nodeStart.mPoint, nodeEnd.mPoint });
			Layer l = mSubstrate.getLayer(nodeStart.mLayerName);
			Net net = createNet(device, trace.mNetName);
			Wire.create(net, l, path);
		}
	}

	protected void createDb() {
		CCTFilePackage pkgSection = getPackageSection();
		// With no package section nothing is built.
		if (pkgSection == null) {
			return;
		}

		mDb.setActiveLoader(this);

		// History and listeners are off while the objects are built and are turned back on
		// afterwards.
		mDb.setHistoryEnabled(false);
		mDb.setListenersEnabled(false);

		// Order matters: layers need the substrate, and pins in createComponents look up the pad
		// templates made by createLayers.
		createSubstrate(pkgSection);
		createLayers(pkgSection);
		createComponents(pkgSection);

		mDb.setActiveLoader(null);
		mDb.setListenersEnabled(true);

		mDb.setHistoryEnabled(true);
	}

	protected Device createCircuit(CCTFilePackage pkgSection, CCTFileSection section) {
		// Makes a template and a placed device for the package or for one connect section, then
		// its pins and, if traces were read, its wires.
		boolean pkgFlag = section == pkgSection;

		// Create device template
		DeviceTemplate dt = createDeviceTemplate(section.mName);
		dt.setSourceType(DeviceTemplate.SourceType.USER);
		dt.setSubstrate(mSubstrate);
		dt.setIsSynthesized(false);
		dt.setType(pkgFlag ? DeviceTemplate.Type.PACKAGE : DeviceTemplate.Type.PACKAGEDDIE);
		mDb.add(dt);

		// Create device
		DeviceTemplate tplParent = pkgFlag ? mDbDesign : mRootDevice.getTemplate();
		String deviceName = null;
		// The package takes the configured root name when one is given; either name is made unique
		// under the parent template.
		if (pkgFlag && mRootDeviceName != null && !mRootDeviceName.isEmpty()) {
			deviceName = Device.getUniqueName(tplParent, mRootDeviceName);
		} else {
			deviceName = Device.getUniqueName(tplParent, section.mName);
		}

		Device device = new Device(deviceName, tplParent, dt);
		device.setLoc(new APoint2D(0, 0));
		device.setIsPlaced(true);
		device.setSynthesized(false);
		mDb.add(device);

		if (pkgFlag) {
			// Set before createPorts, so createNet treats this device as the root and does not map
			// its nets upward.
			mRootDevice = device;
		}

		createPorts(pkgSection, section, device);

		if (mReadTrace) {
			createWires(pkgSection, section, device);
		}
		return device;
	}

	protected CCTFilePackage getPackageSection() {
		// Only the first package in HashMap order is used.
		Iterator<CCTFilePackage> itr = mRouteSection.getSubSection(CCTFilePackage.class);
		if (itr == null || !itr.hasNext()) {
			return null;
		}

		return itr.next();
	}

	protected ArrayList<CCTFileNode> getComponentNodes(CCTFilePackage pkgSection, CCTFileConnect connSection) {
		ArrayList<CCTFileNode> nodes = new ArrayList<CCTFileNode>();

		Iterator<CCTFileConnectItem> itr = connSection.getSubSection(CCTFileConnectItem.class);
		while (itr != null && itr.hasNext()) {
			CCTFileConnectItem item = itr.next();
			// Items naming another package are skipped, and items with no package name count as
			// this package; items whose node is missing from the package are dropped.
			if (item.mPkgName != null && !item.mPkgName.equalsIgnoreCase(pkgSection.mName)) {
				continue;
			}

			CCTFileNode node = pkgSection.getSubSection(CCTFileNode.class, item.mPkgNode);
			if (node != null) {
				nodes.add(node);
			}
		}

		return nodes;
	}

	protected CCTFileConnect getSectionOfPin(String pinName, CCTFilePackage pkg) {
		// Returns the first connect section, in HashMap order, that has an item keyed by this
		// name.
		Iterator<CCTFileSection> itr = mRouteSection.getSubSection(CCTFileConnect.class);
		while (itr != null && itr.hasNext()) {
			CCTFileConnect connect = (CCTFileConnect) itr.next();
			if (connect.getSubSection(CCTFileConnectItem.class, pinName) != null) {
				return connect;
			}
		}
		return null;
	}

	protected Net createNet(Device device, String name) {
		// Returns the named net of the device's template, creating it when absent; a null or empty
		// name uses "NetUnused". For any device other than the root, the net is also mapped once
		// to the same-named net of the root template, which is created if needed.
		Net net = null;
		DeviceTemplate template = device.getTemplate();

		if (name == null || name.isEmpty()) {
			name = "NetUnused";
		}
		net = template.getNet(name);
		if (net == null) {
			net = Net.create(template, name);
		}

		if (mRootDevice != device && net != null && NetMap.getParentNet(device, net) == null) {
			Net netRoot = Net.getOrCreate(mRootDevice.getTemplate(), name);
			NetMap.mapChildNet(device, net, netRoot);

		}
		return net;
	}

	protected APoint2D getPackageExtSpace() {
		// Extent over every pad template in the database, used to pad the package outline.
		return getExtSpace(mDb.getObjects(PadTemplate.class));
	}

	protected APoint2D getExtSpace(Iterator<PadTemplate> itrPad) {
		// Returns the largest bounding width and the largest bounding height over all layer shapes
		// of the given pads, taken separately, or (0,0) when there are none.
		APoint2D extSpace = new APoint2D(0, 0);

		while (itrPad.hasNext()) {
			PadTemplate pt = itrPad.next();
			for (LayerShape ls : pt.getLayerShapes()) {
				ARect rc = ls.getGeom().getBounds();

				if (rc.width() > extSpace.getX()) {
					extSpace.setX(rc.width());
				}
				if (rc.height() > extSpace.getY()) {
					extSpace.setY(rc.height());
				}
			}
		}

		return extSpace;
	}

}

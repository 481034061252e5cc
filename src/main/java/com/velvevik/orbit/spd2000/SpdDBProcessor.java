/*
 * Parses a section-structured text design through the shared token reader into a tree of
 * SpdSection objects, then turns that tree into database objects. mkDesign drives both phases. In
 * the first, the root SpdDesign opens child sections whose lowercased tokens match registered
 * SectionDef regexes, and each child reads its header line in parseProperty. In the second,
 * createDb walks the package section and creates the substrate, layers, via pad templates, the
 * package and partial-circuit devices with their pins, traces and shapes. Sections and creation
 * steps share processor maps (vias by node and padstack, pins by node, wires by endpoint node,
 * wires by net and layer), so createDb's step order must be kept. Finally wire ends are tied to
 * pins or to new wire-end pins, and chains of same-width wires can be merged.
 */
package com.velvevik.orbit.spd2000;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomWithCutouts;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpdDBProcessor {
	/**
	 * Used as the root device name when the caller passes null or an empty name; it also becomes
	 * the base of the created substrate's name.
	 */
	public static final String DEFAULT_ROOTDEVNAME = "SPDDesign";
	public static final String DEFAULT_LENGTH_UNIT = "m";
	/**
	 * Multiplied by the design's internal units per micron in SpdUnit to give internal units per
	 * meter.
	 */
	public static final long MICRONPERMETER = 1000000l;
	/**
	 * Mutable static switch read at the end of createDb; when false, each trace stays a separate
	 * two-point wire.
	 */
	public static boolean MergeWires = true;
	/**
	 * Base name for the fallback pad template; getDefaultPadTemplate appends 0, 1, ... until the
	 * name is free in the substrate.
	 */
	public static final String DEFAULTPADSTACKNAME = "~DefaultPadStack";
	
	/**
	 * Chosen per shape geometry in createMetal to decide whether the pending geometry is emitted,
	 * wrapped with a first cutout, or given one more cutout.
	 */
	public static enum CreateMetalStatus
	{
	    None, Metal, AGeomWithCutouts, AddCutout
	}
	
	/**
	 * Raised for malformed values or token sequences; SpdSection.parse catches it per child
	 * section, logs it with file and line, and keeps reading.
	 */
	protected static class InvalidDataException extends Exception {

		public InvalidDataException() {
			super();
		}

		public InvalidDataException(String message, Throwable cause) {
			super(message, cause);
		}

		public InvalidDataException(String message) {
			super(message);
		}

		public InvalidDataException(Throwable cause) {
			super(cause);
		}
		
	}
	
	/**
	 * Implemented by every section; parse is called after the section's opening token has already
	 * been consumed.
	 */
	protected interface parser
	{
		Object parse(String key) throws InvalidDataException;
	}
	
	/**
	 * Converts value strings with optional scale and unit suffixes into internal database units,
	 * and back.
	 */
	public static class SpdUnit
	{
		/**
		 * Scale suffix to multiplier; "default" means no scaling.
		 */
		protected HashMap<String, Double> mScaleUnits = new HashMap<>();
		/**
		 * Unit letter to internal multiplier; only length ("m" and the default) is scaled by
		 * internal units per meter, every other unit passes through with factor 1.
		 */
		protected HashMap<String, Long> mInternalScales = new HashMap<>(); 
		public SpdUnit(Db db) {
			Design d = Design.getDesign(db);
			assert d != null;
			// Internal units per meter; for example, 10 internal units per micron gives
			// 10,000,000.
			long imm = MICRONPERMETER *d.getInternalPerMicron();
			mScaleUnits.put("m", Math.pow(10.0, -3));
			mScaleUnits.put("meg", Math.pow(10.0, 6));
			mScaleUnits.put("t", Math.pow(10.0, 12));
			mScaleUnits.put("g", Math.pow(10.0, 9));
			mScaleUnits.put("k", Math.pow(10.0, 3));
			mScaleUnits.put("u", Math.pow(10.0,-6));
			mScaleUnits.put("n", Math.pow(10.0,-9));
			mScaleUnits.put("p", Math.pow(10.0,-12));
			mScaleUnits.put("f", Math.pow(10.0,-15));
			mScaleUnits.put("default", 1.0);
			
			mInternalScales.put("m", imm);
			mInternalScales.put("s", 1l);
			mInternalScales.put("o", 1l);
			mInternalScales.put("f", 1l);
			mInternalScales.put("h", 1l);
			mInternalScales.put("a", 1l);
			mInternalScales.put("v", 1l);
			mInternalScales.put("default", imm);
		}
		
		
		/**
		 * Strips a unit suffix, then a scale suffix, then parses what is left. For "10mm", the
		 * unit "m" leaves "10m", the scale "m" gives 1e-3, and the result is 10 × 1e-3 ×
		 * internal-per-meter, which is 10,000 microns in internal units. When several suffixes
		 * match, the first one in the map's iteration order is used.
		 */
		public double spdToInternal(String s, String defaultUnit)  throws InvalidDataException
		{
			s = s.toLowerCase();
			defaultUnit = defaultUnit.toLowerCase();
			String sUnit = "";
			long nUnit = 0;
			for (String n : mInternalScales.keySet()) {
				if( s.endsWith(n)) {
					sUnit = n;
					break;
				}
			}
			// Without a unit suffix the caller's default applies, so a bare "0.5" with default "m"
			// means half a meter; the default must be a key of mInternalScales.
			if (sUnit.isEmpty()) {
				sUnit = defaultUnit;
			}
			else {
				int e = s.length() - sUnit.length();
				// A string made only of a suffix, such as "m", yields 0 rather than an error.
				if( e<=0)
					return 0.0;
				s = s.substring(0, e);
			}
			assert mInternalScales.containsKey(sUnit);
			nUnit = mInternalScales.get(sUnit);
			
			String sScale = "";
			double nScale = 1.0;
			for (String n : mScaleUnits.keySet()) {
				if( s.endsWith(n)) {
					sScale = n;
					break;
				}
			}
			if( !sScale.isEmpty() ) {
				int e = s.length() - sScale.length();
				if( e<=0)
					return 0.0;
				s = s.substring(0, e);
				nScale = mScaleUnits.get(sScale);
			}	
			// Non-numeric remainders, including an empty one, surface as InvalidDataException, so
			// the section being parsed is logged and dropped.
			try {
				return Double.parseDouble(s)*nScale*nUnit;
			}catch(NumberFormatException e) {
				throw new InvalidDataException(e.getMessage());
			}
		}
		
		/**
		 * Divides by the mScaleUnits factor keyed by unit times the mInternalScales factor keyed
		 * by scale; both keys must exist in their maps.
		 */
		public double internalToSpd(double val, String unit, String scale) {
			double nScale = mScaleUnits.get(unit);
			long nUnit = mInternalScales.get(scale);
			return val/(nUnit*nScale);
		}
	}
	/**
	 * Reads the numbers that follow a geometry keyword from the shared reader, converting each one
	 * with meters as the default unit.
	 */
	protected class SpdGeomParser
	{
		/**
		 * With withCoordinate true the geometry carries its own position, as in shape blocks; with
		 * false it is built from the origin, as for pads. Unknown types throw.
		 */
		public AGeom parse(String type, boolean withCoordinate) throws InvalidDataException {
			AGeom geom = null;
			ArrayList<String> l = null;
			int i = 0;
			
			type = type.toLowerCase();

			if(type.equals("polygon"))
			{
				geom = new APolygon();
				// Points are read in pairs until the reader runs dry or a pair fails to convert;
				// the failing pair is pushed back so the enclosing section sees those tokens
				// again.
				while((l = mReader.readTokens(2))!=null)
				{
					try
					{
						((APolygon)geom).addPoint(
								(long)mInternalUnit.spdToInternal(l.get(0), "m"), 
								(long)mInternalUnit.spdToInternal(l.get(1), "m"));
					}
					catch(InvalidDataException e)
					{
						mReader.pushbackToken(l.get(0));
						mReader.pushbackToken(l.get(1));
						break;
					}
				}
			}
			else if(type.equals("circle"))
			{
				geom = new ACircle();
				// Token layout is x, y, radius with a position, or radius alone without one; i
				// indexes whichever layout was read.
				if(withCoordinate) {
					l = mReader.readTokens(3);
					((ACircle)geom).setCenter(
							(long)mInternalUnit.spdToInternal(l.get(i++), "m"), 
							(long)mInternalUnit.spdToInternal(l.get(i++), "m"));
				}else {
					l = mReader.readTokens(1);
				}
				((ACircle)geom).setR((long)mInternalUnit.spdToInternal(l.get(i), "m"));
			}
			else if (type.equals("box"))
			{
				geom = new ARect();
				
				long x = 0, y = 0;
				// Tokens are x, y, width, height, and UR is LL plus the size: "0 0 2mm 1mm" spans
				// (0,0) to (2 mm, 1 mm) in internal units. Without a position, LL is the origin.
				if(withCoordinate) {
					l = mReader.readTokens(4);
					x = (long)mInternalUnit.spdToInternal(l.get(i++), "m");
					y = (long)mInternalUnit.spdToInternal(l.get(i++), "m");
				}else {
					l = mReader.readTokens(2);
				}
				
				((ARect)geom).setLL(x, y);
				((ARect)geom).setUR(
						x+(long)mInternalUnit.spdToInternal(l.get(i++), "m"), 
						y+(long)mInternalUnit.spdToInternal(l.get(i), "m"));
			}
			else if (type.equals("square"))
			{
				assert(!withCoordinate);
				geom = new ARect();
				l = mReader.readTokens(1);
				long w = (long)mInternalUnit.spdToInternal(l.get(i), "m");
				((ARect)geom).setLL(0, 0);
				((ARect)geom).setUR(w, w);
			}
			else if (type.equals("roundedrect_x") || type.equals("roundedrect_y") )
			{
				assert(!withCoordinate);
				geom = new ARect();
				l = mReader.readTokens(2);
				long x = (long)mInternalUnit.spdToInternal(l.get(0), "m");
				long y = (long)mInternalUnit.spdToInternal(l.get(1), "m");
				((ARect)geom).setLL(0, 0);
				((ARect)geom).setUR(x, y);
			}
			else
			{
				throw new InvalidDataException("Unsupported polygon key "+type);
			}
			return geom;
		}
	}
	
	/**
	 * Pairs the regexes that open and close one kind of section with the section class to
	 * instantiate. Both are matched against the whole lowercased token.
	 */
	protected static class SectionDef{
		protected String sKey; // start Key String
		protected String eKey; // end Key String 
		protected Pattern mStartRegex = null;
		protected Pattern mEndRegex = null;
		protected Class<?> mClass = null;
		/**
		 * With null regexes, isEndSection never matches and isInterestedSection always matches.
		 */
		protected static final SectionDef NONE_SECTIONDEF = new SectionDef("", "", null); 
				
		public SectionDef(String startRegex, String endRegex, Class<?> cls) {
			mClass = cls;
			if(startRegex!=null && !startRegex.isEmpty()) {
				sKey = startRegex;
				mStartRegex = Pattern.compile(startRegex);
			}
			if(endRegex!=null && !endRegex.isEmpty()) {
				eKey = endRegex;
				mEndRegex = Pattern.compile(endRegex);
			}
		}
	}
	
	/**
	 * Node of the parse tree. It holds handlers for child section kinds and stores parsed children
	 * by concrete class and lowercased name, so a later child with the same class and name
	 * replaces the earlier one.
	 */
	protected abstract class SpdSection implements parser
	{
		protected String mName;
		
		protected SpdSection mParent = null;
		protected SectionDef mSectionDef = SectionDef.NONE_SECTIONDEF;
		protected ArrayList<SectionDef> mSubSectionDefs = new ArrayList<>();
		protected HashMap<Class<?>, HashMap<String, SpdSection>> mSubSections = new HashMap<>();
		
		public SpdSection(SpdSection parent, String key)
		{
			mParent = parent;
			// The header key is sanitized here; most subclasses overwrite mName from the header's
			// next token in parseProperty.
			mName = correctName(key);
		}
		
		//parse the line right after the first token is consumed
		protected abstract void parseProperty(String key) throws InvalidDataException;
		
		public void addSectionHandler(SectionDef secDef) {
			mSubSectionDefs.add(secDef);
		}
		
		/**
		 * The first registered handler whose start regex matches wins, so registration order
		 * matters. Reflection passes the outer processor first because every section class is an
		 * inner class with this constructor shape. Returns null when no handler matches.
		 */
		public SpdSection newSection(String key, SpdSection parent) throws InvalidDataException {
			SpdSection section = null;
			for (SectionDef def : mSubSectionDefs){
				if( !isInterestedSection(def, key)) {
					continue;
				}
				Class<?> cls = def.mClass;
				try {
					section = (SpdSection) cls.getDeclaredConstructor(SpdDBProcessor.class, SpdSection.class, String.class)
						.newInstance(SpdDBProcessor.this, parent, key);
					section.mSectionDef = def;
				}catch(Exception e) {
					String err = String.format("Failed to create the instance of %s : %s", cls.getName(), e.getMessage());
					throw new InvalidDataException(err);
				}
				break;
			}
			return section;
		}
		
		/**
		 * By default the caller skips the rest of the line; returning false stops parsing this
		 * section.
		 */
		public boolean onUnHandleSection(String key, SpdSection parent) throws InvalidDataException {
			return true;
		}
		
		//return false to stop parsing this section
		public boolean onNewSubSection(SpdSection section) throws InvalidDataException {
			return true;
		}
		
		public void onEndSection() throws InvalidDataException{		
		}
		
		/**
		 * The key is lowercased to match how addSection stores names.
		 */
		public <T extends SpdSection> T getSubSection(Class<T> cls, String key)
		{
			HashMap<String, SpdSection> map = mSubSections.get(cls);
			if( map == null)
				return null;
			@SuppressWarnings("unchecked")
			T res = (T) map.get(key.toLowerCase());
			return res;
		}
		
		/**
		 * Returns null, not an empty iterator, when no child of that exact class exists, so every
		 * caller tests for null.
		 */
		@SuppressWarnings("unchecked")
		public <T extends SpdSection> Iterator<T> getSubSection(Class<?> cls)
		{
			HashMap<String, SpdSection> map = mSubSections.get(cls);
			if( map == null)
				return null;
			Iterator<T> res = (Iterator<T>) map.values().iterator();
			return res;
		}
		
		@Override
		public Object parse(String key) throws InvalidDataException
		{
			// After the header, the rest of its line is discarded and a newline token is pushed
			// back. A one-line section whose end regex is the newline string meets that newline
			// first and closes at once. Multi-line sections skip it and read child sections line
			// by line until their end token or the end of input.
			parseProperty(key);
			if( !mReader.currentToken().equalsIgnoreCase(mReader.newLineString()) ) {
				mReader.skipLine();
			}
			mReader.pushbackToken(mReader.newLineString());
			for (String t = mReader.nextToken(); t != null && !t.isEmpty(); t = mReader.nextToken()) {
				if (isEndSection(t)) {
					onEndSection();
					return this;
				}
				else if(t.equalsIgnoreCase(mReader.newLineString()))
					continue;
				SpdSection section = newSection(t, this);
				if( section == null ) {
					// The hook receives this section's own opening key; returning true skips the
					// line.
					if(onUnHandleSection(key, this)) {
						mReader.skipLine();
						continue;
					}else {
						break;
					}
				}
				if( !onNewSubSection(section)) {
					break;
				}
				// A child that throws is logged and left out of mSubSections, but its siblings are
				// still read.
				try
				{
					section.parse(t);
					addSection(section);
				}catch(InvalidDataException e)
				{
					ALog.logError("%s (%d) : error : %s", mReader.getSourceFile(), mReader.getCurrentLineID(), e.getMessage());
				}
			}
			// Reached at end of input or when a hook stops the loop, so onEndSection runs on both
			// paths.
			onEndSection();
			return this;
		}
		
		protected boolean isEndSection(String key) {
			if( mSectionDef.mEndRegex == null )
				return false;
			key = key.toLowerCase();
			Matcher mt = mSectionDef.mEndRegex.matcher(key);
			return mt.matches();
		}
		protected boolean isInterestedSection(SectionDef def, String key) {
			if( def.mStartRegex == null)
				return true; 
			key = key.toLowerCase();
			Matcher mt = def.mStartRegex.matcher(key);
			return mt.matches();
		}
		protected void addSection(SpdSection section)
		{
			// Keyed by runtime class, so children must be queried with their exact class.
			HashMap<String, SpdSection> map = mSubSections.get(section.getClass());
			if (map == null)
			{
				map = new HashMap<>();
				mSubSections.put(section.getClass(), map);
			}
			map.put(section.mName.toLowerCase(), section);
		}
		
		protected void removeSection(SpdSection section)
		{
			HashMap<String, SpdSection> map = mSubSections.get(section.getClass());
			if (map != null)
			{
				map.remove(section.mName.toLowerCase());
			}
		}
	}
	/**
	 * Root section: package, partial-circuit and connect blocks become children; all other lines
	 * are skipped.
	 */
	protected class SpdDesign extends SpdSection
	{
		protected String mTitle = "";
		
		public SpdDesign(SpdSection parent, String key)
		{
			super(parent, key);
			addSectionHandler(new SectionDef("^\\.package$", "^\\.endpackage$", SpdPackage.class));
			addSectionHandler(new SectionDef("^\\.partialckt$", "^\\.endpartialckt$", SpdPartialCkt.class));
			addSectionHandler(new SectionDef("^\\.connect$", "^\\.endc$", SpdConnect.class));
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			for(String s = mReader.nextToken(); s != null && !s.equalsIgnoreCase(mReader.newLineString()); s=mReader.nextToken()) {
				// Title tokens are concatenated without separators.
				mTitle += s;
			}
		}
	}
	
	protected class SpdPackage extends SpdSection
	{
		public SpdPackage(SpdSection parent, String key)
		{
			super(parent, key);
			// Restarts the shared layer counter so SpdLayer.mOrder counts from zero within this
			// package.
			mLayerOrder = 0;
			// Shape and trace handlers exist only when the constructor flags ask for them. Because
			// tokens are lowercased before matching, ".shape" opens a shape block while keys
			// starting "shape" open layers.
			if (mReadShape)
				addSectionHandler(new SectionDef("^\\.shape$", "^\\.endshape$", SpdShape.class));
			addSectionHandler(new SectionDef("^plane.*", mReader.newLineString(), SpdLayer.class));
			addSectionHandler(new SectionDef("^shape.*", mReader.newLineString(), SpdLayer.class));
			addSectionHandler(new SectionDef("^signal.*", mReader.newLineString(), SpdLayer.class));
			addSectionHandler(new SectionDef("^medium.*", mReader.newLineString(), SpdLayer.class));

			addSectionHandler(new SectionDef("^node.*", mReader.newLineString(), SpdNode.class));

			addSectionHandler(new SectionDef("^via.*", mReader.newLineString(), SpdVia.class));

			if (mReadTrace)
				addSectionHandler(new SectionDef("^trace.*", mReader.newLineString(), SpdTrace.class));
			
			addSectionHandler(new SectionDef("^\\.padstackdef$", "^\\.endpadstackdef$", SpdPadStackDef.class));
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			mName = correctName(mReader.nextToken());
		}
		
		@Override
		public boolean onUnHandleSection(String key, SpdSection parent) throws InvalidDataException {
			// For a "patch" key, reads "shape =" and "layer =" pairs up to the newline and gives
			// the shape name to the layer section of that name. Always returns true, so the line
			// is then skipped and parsing goes on.
			if(key.toLowerCase().startsWith("patch")) {
				String shape = null, layer = null;
				for (String s = mReader.nextToken(); s != null && !s.equalsIgnoreCase(mReader.newLineString()); s = mReader.nextToken()) {
					if(s.equalsIgnoreCase("shape")) {
						if(mReader.nextToken().equals("="))
							shape = correctName(mReader.nextToken());
					}else if(s.equalsIgnoreCase("layer")) {
						if(mReader.nextToken().equals("="))
							layer = correctName(mReader.nextToken());
					}
				}
				if (shape != null && layer != null) {
					SpdLayer spd = getSubSection(SpdLayer.class, layer);
					spd.mShape = shape;
				}
			}
			return true;
		}
	}
	
	/**
	 * Named after its layer with any prefix stripped; its geometry lines collect themselves in
	 * mShapeGeoms in file order.
	 */
	protected class SpdShape extends SpdSection
	{
		protected ArrayList<SpdShapeGeom> mShapeGeoms = new ArrayList<>();
		
		public SpdShape(SpdSection parent, String key)
		{
			super(parent, key);
			addSectionHandler(new SectionDef("^polygon.*", mReader.newLineString(), SpdShapeGeom.class));
			addSectionHandler(new SectionDef("^circle.*", mReader.newLineString(), SpdShapeGeom.class));
			addSectionHandler(new SectionDef("^box.*", mReader.newLineString(), SpdShapeGeom.class));
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			mName = correctName(mReader.nextToken());
			mName = correctLayerName(mName);
		}
		
	}
	
	protected class SpdShapeGeom extends SpdSection
	{
		protected String mNetName;
		protected AGeom mGeom = null;
		protected boolean mFilled = true;
		
		public SpdShapeGeom(SpdSection parent, String key)
		{
			super(parent, key);
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			// A key such as "Polygon3::GND-" splits into a geometry name and a net; exactly one
			// net part is required.
			ArrayList<String> ss = parseTokens(key, new String[]{"::"});
			if(ss.size() != 2)
				throw new InvalidDataException("Unexpected tokens");
			String next = mReader.nextToken();
			// An optional "color" keyword and the two tokens after it are discarded.
			if( next.equalsIgnoreCase("color")) {
				mReader.skipTokens(2);
			}else {
				mReader.pushbackToken(next);
			}
			mNetName = ss.get(1);
			// A trailing "-" marks an unfilled geometry that createMetal uses as a cutout; a
			// trailing "+" or "-" is then removed from the net name.
			mFilled = !mNetName.matches(".*-$");
			mNetName = mNetName.replaceFirst("\\+$", "");
			mNetName = mNetName.replaceFirst("-$", "");
			mNetName = correctName(mNetName);
			String[] t = {"polygon", "box", "circle"};
			int i=0;
			// The geometry type comes from the start of the name; i reaching the array length
			// means none matched. Each parsed geometry is appended to the parent's list, so
			// entries survive even when names collide in the child map.
			for(i=0; i<t.length; i++)
			{
				if(mName.toLowerCase().startsWith(t[i]))
				{
					mGeom = mGeomParser.parse(t[i], true);
					break;
				}
			}
			if( i>=t.length)
				throw new InvalidDataException("Unexpected tokens");
			((SpdShape)mParent).mShapeGeoms.add(this);
		}
	}
	
	/**
	 * One layer line; its type comes from the name prefix and its stacking order from its position
	 * in the file.
	 */
	protected class SpdLayer extends SpdSection implements Comparable<SpdLayer>
	{
		protected Layer.LayerType mType = Layer.LayerType.Unknown;
		protected double mThickness = 0.0;
		protected double mWidth = 0.0;
		protected String mShape = null;
		protected int mOrder = -1;

		public SpdLayer(SpdSection parent, String key)
		{
			super(parent, key);
			// Plane maps to Route, Shape or Signal to Signal, Medium to Dielectric, anything else
			// to Unknown; this runs before correctLayerName can strip the prefix.
			if(mName.matches("^[Pp]lane_.*"))
			{
				mType = Layer.LayerType.Route;
			}else if(mName.matches("^[Ss]hape_.*")||mName.matches("^[Ss]ignal_.*"))
			{
				mType = Layer.LayerType.Signal;
			}else if(mName.matches("^[Mm]edium_.*"))
			{
				mType = Layer.LayerType.Dielectric;
			}
			mName = correctLayerName(mName);
			// Shared counter, reset by each SpdPackage, so mOrder is the appearance index within
			// the package.
			mOrder = mLayerOrder++;
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			// Thickness and width are stored in internal units; a keyword not followed by "=" is
			// ignored.
			for(String t = mReader.nextToken(); t != null && !t.equalsIgnoreCase(mReader.newLineString()); t = mReader.nextToken()) {
				if(t.equalsIgnoreCase("thickness")) {
					if(mReader.nextToken().equals("="))
						mThickness = mInternalUnit.spdToInternal(mReader.nextToken(), "m");
				}else if(t.equalsIgnoreCase("width")) {
					if(mReader.nextToken().equals("="))
						mWidth = mInternalUnit.spdToInternal(mReader.nextToken(), "m");
				}else if(t.equalsIgnoreCase("shape")) {
					if(mReader.nextToken().equals("="))
						mShape = correctName(mReader.nextToken());
				}
			}
		}

		@Override
		public int compareTo(SpdLayer o) {
			return mOrder - o.mOrder;
		}
	}

	/**
	 * One node line: a named point on a layer that may carry a pin name, a net and a padstack.
	 */
	protected class SpdNode extends SpdSection
	{
		protected String mPinName = null;
		protected String mNetName = null;
		protected APoint2D mPoint;
		protected String mLayerName;
		protected String mPadStackName;
		protected float mAbsoluteRotation = 0.0f; 
		public SpdNode(SpdSection parent, String key)
		{
			super(parent, key);
			// Key "node12!!A1::VCC" splits into "node12", "A1" and "VCC"; without a "!!" part the
			// pin name is empty and isPin is false.
			ArrayList<String> ss = parseTokens(key, new String[]{"!!", "::"});
			mPinName = correctName(ss.get(1));
			mNetName = correctName(ss.get(2));
		}
		
		public boolean isPin() {
			return mPinName!=null && !mPinName.isEmpty();
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			String x = "", y = "";
			for(String s = mReader.nextToken(); s != null && !s.equalsIgnoreCase(mReader.newLineString()); s = mReader.nextToken()) {
				if(s.equalsIgnoreCase("x")) {
					if(mReader.nextToken().equals("="))
						x = mReader.nextToken();
				}else if(s.equalsIgnoreCase("y")) {
					if(mReader.nextToken().equals("="))
						y = mReader.nextToken();
				}else if(s.equalsIgnoreCase("layer")) {
					if(mReader.nextToken().equals("=")) {
						mLayerName = correctName(mReader.nextToken());
						mLayerName = correctLayerName(mLayerName);
					}
				}else if(s.equalsIgnoreCase("padstack")) {
					if(mReader.nextToken().equals("="))
						mPadStackName = correctName(mReader.nextToken());
				}
				else if (s.equalsIgnoreCase("AbsoluteRotation")) {
					if (mReader.nextToken().equals("="))
						mAbsoluteRotation = -Float.parseFloat(mReader.nextToken());
				}
			}
			// A missing x or y leaves an empty string, which fails to convert, so the node is
			// logged and dropped.
			mPoint = new APoint2D((long)mInternalUnit.spdToInternal(x, "m"), (long)mInternalUnit.spdToInternal(y, "m"));
		}
	}
	
	/**
	 * One via line linking an upper node and a lower node through a padstack.
	 */
	protected class SpdVia extends SpdSection
	{
		protected String mNetName;
		protected String mUpperNode;
		protected String mLowerNode;
		protected float mAbsoluteRotation = 0.0f; 
		
		protected double mConductivity = 5.8e7;
		protected String mPadStack;
		protected String mColor;
		protected PadTemplate mPadTemplate = null;
		boolean viaCreated = false;	// Tag for checking if the via is already created or not
		/**
		 * Pin template made for this via in createPorts; other nodes of the same via are mapped to
		 * it.
		 */
		PinTemplate viaPinTemplate = null;
		
		public SpdVia(SpdSection parent, String key)
		{
			super(parent, key);
			// The net is the part of the key after "::".
			ArrayList<String> ss = parseTokens(key, new String[]{"::"});
			mNetName = correctName(ss.get(1));
		}

		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			for(String s = mReader.nextToken(); s != null && !s.equalsIgnoreCase(mReader.newLineString()); s = mReader.nextToken()) {
				if(s.equalsIgnoreCase("UpperNode")) {
					if(mReader.nextToken().equals("="))
						mUpperNode = correctName(mReader.nextToken());
				}else if(s.equalsIgnoreCase("LowerNode")) {
					if(mReader.nextToken().equals("="))
						mLowerNode = correctName(mReader.nextToken());
				}else if(s.equalsIgnoreCase("Conductivity")) {
					if(mReader.nextToken().equals("="))
						mConductivity = Double.parseDouble(mReader.nextToken());
				}else if(s.equalsIgnoreCase("Color")) {
					if(mReader.nextToken().equals("="))
						mColor = mReader.nextToken();
				}else if(s.equalsIgnoreCase("Padstack")) {
					if(mReader.nextToken().equals("="))
						mPadStack = correctName(mReader.nextToken());
				}
				else if (s.equalsIgnoreCase("[AbsoluteRotation")) {
					if (mReader.nextToken().equals("="))
						mAbsoluteRotation = -Float.parseFloat(mReader.nextToken());
				}
			}
		}
		
		@Override
		public void onEndSection() throws InvalidDataException {
			HashMap<String, SpdVia> vias = mNode2Via.computeIfAbsent(mParent, s-> new HashMap<>());
			if(mUpperNode!=null && !mUpperNode.isEmpty()) {
				vias.put(mUpperNode.toLowerCase(), this);
			}
			if(mLowerNode!=null && !mLowerNode.isEmpty()) {
				vias.put(mLowerNode.toLowerCase(), this);
			}
			viaTable.put(mPadStack, this);
		}
	}

	protected class SpdTrace extends SpdSection {
		protected String mNetName;
		protected String mStartNode;
		protected String mEndNode;
		/**
		 * Default width is 100 microns when the line gives none.
		 */
		protected long mWidth = Design.micronToInternal(mDb, 100.0);
		public SpdTrace(SpdSection parent, String key) {
			super(parent, key);
			ArrayList<String> ss = parseTokens(key, new String[]{"::"});
			mNetName = correctName(ss.get(1));
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			for(String s = mReader.nextToken(); s != null && !s.equalsIgnoreCase(mReader.newLineString()); s = mReader.nextToken()) {
				if(s.equalsIgnoreCase("startingnode")) {
					if(mReader.nextToken().equals("="))
						mStartNode = correctName(mReader.nextToken());
				}else if(s.equalsIgnoreCase("endingnode")) {
					if(mReader.nextToken().equals("="))
						mEndNode = correctName(mReader.nextToken());
				}else if(s.equalsIgnoreCase("width")) {
					if(mReader.nextToken().equals("="))
						mWidth = (long)mInternalUnit.spdToInternal(mReader.nextToken(), "m");
				}
			}
		}
	}
	
	/**
	 * Padstack block holding per-layer pad definitions; mBound caches the union of its pad bounds
	 * for getPadStackBound.
	 */
	protected class SpdPadStackDef extends SpdSection
	{
		protected ARect mBound = null;
		public SpdPadStackDef(SpdSection parent, String key)
		{
			super(parent, key);
			addSectionHandler(new SectionDef("^\\.paddef$", "^\\.endpaddef$", SpdPadDef.class));
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			mName = correctName(mReader.nextToken());
		}
	}

	protected class SpdPadDef extends SpdSection
	{
		protected String mLayerName;
		
		public SpdPadDef(SpdSection parent, String key)
		{
			super(parent, key);
			addSectionHandler(new SectionDef("^regular$", mReader.newLineString(), SpdPad.class));
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			mLayerName = correctName(mReader.nextToken());
			mLayerName = correctLayerName(mLayerName);
			// The name "_paddef_" plus the lowercased layer name is the exact key that
			// getPadTemplate builds to find the definition for a layer.
			mName = "_paddef_"+mLayerName.toLowerCase();
		}
	}

	/**
	 * Static counter shared by all processors; it keeps pad names unique so several pads under one
	 * pad definition don't replace each other in its child map.
	 */
	protected static int mKeyIndex = 0;
	protected class SpdPad extends SpdSection
	{
		protected AGeom mGeom = null;
		
		public SpdPad(SpdSection parent, String key)
		{
			super(parent, key);
			
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			mName = "_pad_"+key+(mKeyIndex++);
			String sGeom = mReader.nextToken();
			mGeom = mGeomParser.parse(sGeom, false);
			ARect bound = mGeom.getBounds();
			// Rectangles are centered on the origin: a 2 by 1 box moves to span (-1,-0.5) to
			// (1,0.5). Halving uses integer division, so an odd size loses one unit.
			if(mGeom instanceof ARect)
			{
				long w = bound.width()/2;
				long h = bound.height()/2;
				mGeom.moveBy(-w, -h);
			}
		}
	}
	
	/**
	 * Only the name is read; with no handlers registered, the block's lines are skipped until its
	 * end token.
	 */
	protected class SpdPartialCkt extends SpdSection
	{
		public SpdPartialCkt(SpdSection parent, String key)
		{
			super(parent, key);
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			mName = correctName(mReader.nextToken());
		}
	}

	protected class SpdConnect extends SpdSection
	{
		protected String mPartialName;
		
		public SpdConnect(SpdSection parent, String key)
		{
			super(parent, key);
			// An empty start regex accepts every key, so each line inside becomes a connect item;
			// the end check runs first, so ".endc" still closes the block.
			addSectionHandler(new SectionDef("", mReader.newLineString(), SpdConnectItem.class));
		}

		/**
		 * Linear, case-insensitive scan over the items.
		 */
		public SpdConnectItem getConnectItem(String pkgName, String nodeName)
		{
			Iterator<SpdConnectItem> itr = getSubSection(SpdConnectItem.class);
			while (itr!=null && itr.hasNext())
			{
				SpdConnectItem item = itr.next();
				if( item.mPkgName.equalsIgnoreCase(pkgName)
						&& item.mPkgNode.equalsIgnoreCase(nodeName))
				{
					return item;
				}
			}
			return null;
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			// The header holds the connect name, which becomes the device name, followed by the
			// partial-circuit name, which becomes the template name.
			mName = correctName(mReader.nextToken());
			mPartialName = correctName(mReader.nextToken());
		}
	}

	protected class SpdConnectItem extends SpdSection
	{
		protected String mPtlNode;
		protected String mPkgName;
		protected String mPkgNode;

		public SpdConnectItem(SpdSection parent, String key)
		{
			super(parent, key);
			// The opening key is the partial-circuit node.
			mPtlNode = correctName(key);
		}
		
		@Override
		protected void parseProperty(String key) throws InvalidDataException {
			// A "pkg.node" token is split at the first dot. mName becomes the package node, so
			// items are stored under package node names, which getSectionOfPin and
			// getComponentNodes rely on. Without a dot, mPkgName stays null.
			mPkgNode = mReader.nextToken();
			int n = mPkgNode.indexOf('.');
			if(n>=0) {
				mPkgName = correctName(mPkgNode.substring(0, n));
				mPkgNode = correctName(mPkgNode.substring(n+1));
				mName = mPkgNode;
			}else {
				mPkgNode = correctName(mPkgNode);
				mName = mPkgNode;
			}
		}
	}
	
	protected Db mDb;
	protected Design mDbDesign = null;
	/**
	 * Stays at the origin here; createPorts adds it when shifting a partial device's pins to be
	 * relative to the device corner.
	 */
	protected APoint2D mOffsetOrigin = new APoint2D();
	
	/**
	 * Root of the parse tree, set by mkDesign and read by every creation step.
	 */
	protected SpdDesign mDesignSection = null;
	protected Spd2000.SpdReader mReader;
	
	protected String mRootDeviceName;
	protected Device mRootDevice = null;
	protected boolean mReadTrace = true;
	protected boolean mReadShape = true;
	protected Substrate mSubstrate;
	protected boolean mIgnoreLayerPrefix = true;
	protected boolean mIgnoreDielectric = true;
	
	protected SpdUnit mInternalUnit = null;
	protected SpdGeomParser mGeomParser = null;
	
	protected DeviceTemplate.Type mTemplateType = DeviceTemplate.Type.PACKAGE;
	protected int mLayerOrder = 0;

	protected String mDeviceTemplatePrefix = null;
	protected PadTemplate mDefaultPadStack = null;
	
	/**
	 * Filled by createPorts and read by processWireNodes to attach wire ends to pins.
	 */
	protected HashMap<SpdNode, PinTemplate> mNode2Pin = new HashMap<>();
	
	/**
	 * Endpoint bookkeeping from createWires; the linked maps keep creation order for the two
	 * processWireNodes passes.
	 */
	protected HashMultimap<SpdNode, Wire> mNode2Wires = HashMultimap.create();
	protected LinkedHashMap<Wire, SpdNode> mWire2StartNode = new LinkedHashMap<>();
	protected LinkedHashMap<Wire, SpdNode> mWire2EndNode = new LinkedHashMap<>();
	/**
	 * Requested template name to the unique name actually used, so getDeviceTemplate finds renamed
	 * templates.
	 */
	protected HashMap<String, String> mRenamedDeviceTemplates = new HashMap<>();
	/**
	 * Original name to sanitized unique name; the inverse view detects sanitized names already
	 * taken.
	 */
	protected BiMap<String, String> mNames = HashBiMap.create();
	
	/**
	 * Single characters allowed unchanged in names; correctName replaces any other character with
	 * '_'.
	 */
	protected Pattern mPattern = Pattern.compile("[a-zA-Z0-9_\\-\\:\\[\\]]");
	
	/**
	 * Parent section to a map from lowercased node name to its via.
	 */
	protected HashMap<SpdSection, HashMap<String, SpdVia>> mNode2Via = new HashMap<>();
	
	/**
	 * Padstack name to layer to pad template, caching getPadTemplate results.
	 */
	protected HashMap<String, HashMap<Layer, PadTemplate>> mLayer2PadStack = new HashMap<>();
	
	/**
	 * Devices whose template bounds came out empty or zero-area; removeUnplacedDevices deletes
	 * them with their templates.
	 */
	protected HashSet<Device> unplacedDevices = new HashSet<>();
	protected HashMap<SpdNode, MutableInteger> mStartNodes = new HashMap<>(); // Keep count of how many wires start on every node
	protected HashMap<SpdNode, MutableInteger> mEndNodes = new HashMap<>();
	protected LinkedHashMap<String, SpdVia> viaTable = new LinkedHashMap<>(); 	// Keep track of all the vias, keyed by padstack name
	/**
	 * Wire width to layer name to the circular wire-end pad template built for it.
	 */
	protected HashMap<Long, HashMap<String, PadTemplate>> mWidthLayerName2PadStack = new HashMap<>();
	/**
	 * Net to layer to wires in insertion order; this is the grouping that mergeWires works on.
	 */
	protected LinkedHashMap<Net, LinkedHashMultimap<Layer, Wire>> mNetLayer2Wires = new LinkedHashMap<>(); 

	public SpdDBProcessor(Db db, Spd2000.SpdReader reader, String rootDeviceName, String deviceTemplatePrefix,
			DeviceTemplate.Type type, boolean readWire, boolean readShape, String substrateKeyStr) {
		// Layer prefixes are kept and dielectric layers are created in this form.
		this(db, reader, rootDeviceName, deviceTemplatePrefix, type, readWire, readShape, substrateKeyStr, false, false);
	}
	
	public SpdDBProcessor(Db db, Spd2000.SpdReader reader, String rootDeviceName, String deviceTemplatePrefix,
			DeviceTemplate.Type type, boolean readWire, boolean readShape, String substrateKeyStr,
			boolean isIgnoreLayerPrefix, boolean isIgnoreDielectric) {
		mDb = db;
		mReader = reader;
		mRootDeviceName = rootDeviceName;
		if( mRootDeviceName == null || mRootDeviceName.isEmpty())
			mRootDeviceName = DEFAULT_ROOTDEVNAME;
		mDeviceTemplatePrefix = deviceTemplatePrefix;
		mTemplateType = type;
		mReadTrace = readWire;
		mReadShape = readShape;
		// An empty key leaves the substrate null, so createDb creates a new one.
		mSubstrate = substrateKeyStr.isEmpty() ? null : Substrate.class.cast(mDb.getByKeyStr(Substrate.class, substrateKeyStr));
		mIgnoreLayerPrefix = isIgnoreLayerPrefix;
		mIgnoreDielectric = isIgnoreDielectric;
		
		mDbDesign = Design.getDesign(mDb);
		if (mDbDesign == null)
			mDbDesign = Design.create(mDb);
		
		// The unit converter reads the design's internal units per micron, so the design must
		// exist before this line.
		mInternalUnit = new SpdUnit(mDb);
		mGeomParser = new SpdGeomParser();
	}
	
	public void mkDesign()
	{
		try
		{
			// The root section ends only at ".end", so the whole input is parsed into one tree
			// before createDb runs. Errors are logged and not rethrown.
			mDesignSection = new SpdDesign(null, "design");
			mDesignSection.mSectionDef = new SectionDef("", "^\\.end$", SpdDesign.class);
			mDesignSection.parse("design");
			
			createDb();
		}catch(InvalidDataException e)
		{
			ALog.logError(e.getMessage());
		}
	}
	
	public Device getRootDevice()
	{
		return mRootDevice;
	}
	
	/**
	 * Returns the text before the first delimiter followed by one entry per delimiter, in
	 * delimiter order. Each entry runs from its delimiter to the next later delimiter, or to the
	 * end. For "node12!!A1::VCC" with {"!!","::"} the result is ["node12","A1","VCC"]; an absent
	 * delimiter or one at the very end gives "".
	 */
	protected ArrayList<String> parseTokens(String str, String delimiters[]){
		ArrayList<String> tokens = new ArrayList<>();
		ArrayList<Integer> pos = new ArrayList<>();
		tokens.add("");
		for(int i=0; str!=null && i<delimiters.length; i++) {
			pos.add(str.indexOf(delimiters[i]));
		}
		
		int minPos = Integer.MAX_VALUE;
		for(int i = 0; i<pos.size(); i++) {
			int p = pos.get(i);
			if( p<0 ) {
				tokens.add("");
			}else {
				if( minPos > p) {
					minPos = p;
				}
				int endPos = str.length();
				for(int k : pos) {
					if(k>p && k<endPos ) {
						endPos = k;
					}							
				}
				if (p + delimiters[i].length() == str.length()) {
					tokens.add("");
				} else {
					tokens.add(str.substring(p + delimiters[i].length(), endPos));
				}
			}
		}
		tokens.set(0, minPos==Integer.MAX_VALUE ? str : str.substring(0, minPos));
		return tokens;
	}
	
	protected String correctName(String name)
	{
		// The same original always returns its first result.
		String result = mNames.get(name);
		if (result != null)
		{
			return result;
		}
		result = "";
		char c;
		// Each disallowed character becomes '_': "A.B" becomes "A_B".
		for (int i = 0 ; i < name.length() ; i++ ) 
		{
			c = name.charAt(i);
			result += (mPattern.matcher(""+c).matches() ? c : '_');
		}
		
		String old = result;
		int i = 0;
		// A sanitized name already owned by another original gets a counter: after "A.B" became
		// "A_B", "A B" becomes "A_B_0". Passing back a result whose original differed also gets a
		// suffix, since it is found in the inverse but not as a key.
		while (mNames.inverse().get(result) != null)
		{
			result = old+"_"+i;
			i++;
		}
		mNames.put(name, result);
		return result;
	}
	
	protected String correctLayerName(String layerName)
	{
		// At most one known prefix is stripped from the start, and only when mIgnoreLayerPrefix is
		// set: "Signal_TOP" becomes "TOP".
		if (mIgnoreLayerPrefix)
		{
			layerName = layerName.replaceFirst("^[Pp]lane_", "");
			layerName = layerName.replaceFirst("^[Ss]hape_", "");
			layerName = layerName.replaceFirst("^[Ss]ignal_", "");
			layerName = layerName.replaceFirst("^[Mm]edium_", "");
		}
		return layerName;
	}
	
	protected String getDeviceTemplateName(String baseName) {
		return (mDeviceTemplatePrefix == null) ? baseName : String.format("%s%s", mDeviceTemplatePrefix, baseName);
	}
	
	/**
	 * Applies the prefix, then any rename recorded by createDeviceTemplate, before the substrate
	 * lookup.
	 */
	protected DeviceTemplate getDeviceTemplate(String baseName) {
		String name = getDeviceTemplateName(baseName);
		String rename = mRenamedDeviceTemplates.get(name);
		if (rename != null) name = rename;
		return DeviceTemplate.getDeviceTemplate(mSubstrate, name);
	}
	
	protected DeviceTemplate createDeviceTemplate(String baseName) {
		// If the prefixed name is taken in the substrate, a unique name is used and the mapping is
		// recorded for later lookups.
		baseName = getDeviceTemplateName(baseName);
		String name = DeviceTemplate.getDeviceTemplate(mSubstrate, baseName) != null 
				? DeviceTemplate.getUniqueName(mSubstrate, baseName) 
				: baseName;
		if (!name.equals(baseName)) mRenamedDeviceTemplates.put(baseName, name);
		final DeviceTemplate dt = new DeviceTemplate(name, mSubstrate);
		dt.setSourceType(DeviceTemplate.SourceType.SPD);
		dt.setSourceFile(mReader.getSourceFile());
		return dt;
	}

	protected <T extends SpdSection> T getSpdSection(SpdSection parent, Class<T> cls, String key)
	{
		assert (parent != null);
		return parent.getSubSection(cls, key);
	}
	
	protected SpdPadStackDef getRelatedPadStack(SpdSection parent, String nodeName)
	{
		// Finds the via attached to this node name in the parent's via map and returns its
		// padstack section, or null when there is no via or no padstack name.
		HashMap<String, SpdVia> vias = mNode2Via.get(parent);
		if(vias==null) {
			return null;
		}
		SpdVia via = vias.get(nodeName.toLowerCase());
		if(via!=null && via.mPadStack!=null && !via.mPadStack.isEmpty()) {
			return getSpdSection(parent, SpdPadStackDef.class, via.mPadStack);
		}
		return null;
	}
	
	protected void createSubstrate(SpdPackage pkgSection)
	{
		// With the default root name this yields "SPD_SPDDesign_Substrate": the "SPD_" prefix is
		// added unless already present, then the name is sanitized and made unique in the
		// database.
		String substrateName = mRootDeviceName+"_Substrate";
		if( !substrateName.startsWith("SPD_") ) {
			substrateName = "SPD_"+substrateName;
		}
		substrateName = correctName(substrateName);
		if (Substrate.getSubstrate(mDb, substrateName)!= null) {
			substrateName = Substrate.getUniqueName(mDb, substrateName);
		}
		mSubstrate = Substrate.create(mDb, substrateName);
	}

	protected void createLayers(SpdPackage pkgSection)
	{
		// Layers are sorted by file order before anything is created.
		Iterator<SpdLayer> itrLayer = pkgSection.getSubSection(SpdLayer.class);
		ArrayList<SpdLayer> listLayer = new ArrayList<>();
		while (itrLayer!=null && itrLayer.hasNext())
		{
			listLayer.add(itrLayer.next());
		}
		
		Collections.sort(listLayer);
		
		for(SpdLayer ls : listLayer)
		{
			// Skipped dielectric layers are never created, so later Layer lookups for them return
			// null.
			if( mIgnoreDielectric && ls.mType == Layer.LayerType.Dielectric)
				continue;
			
			Layer l = mSubstrate.getLayer(ls.mName);
			if( l == null )
			{
				l = Layer.create(mSubstrate, ls.mName);
			}
			l.setType(ls.mType);
			// Height and width are set only from positive values, so zero or missing keeps the
			// layer's existing values.
			if (ls.mThickness>0.0) 
			{
				l.setHeight((long)ls.mThickness);
			}
			if (ls.mWidth>0.0)
			{
				l.setWidth((long)ls.mWidth);
			}
		}
		// The first layer in the file gets the highest order. The counter starts from the full
		// list size and decrements only for layers found, so with five layers, two of them skipped
		// dielectrics in the middle, the three kept layers get 4, 3 and 2.
		int order = listLayer.size()-1;
		for(SpdLayer ls : listLayer) {
			Layer l = mSubstrate.getLayer(ls.mName);
			if( l != null ) {
				l.setOrder(order--);
			}
		}
	}
	
	private PadTemplate getDefaultPadTemplate()
	{
		// Created lazily once per processor, under the first free name among the base name, then
		// base plus 0, 1, and so on.
		if( mDefaultPadStack == null){
			String defaultPadStackName = DEFAULTPADSTACKNAME;
			int i = 0;
			while( PadTemplate.get(mDb, mSubstrate, defaultPadStackName) != null ) {
				defaultPadStackName = DEFAULTPADSTACKNAME+i;
				i++;
			}
			mDefaultPadStack = PadTemplate.create(mDb, mSubstrate, defaultPadStackName);
		}
		return mDefaultPadStack;
	}
	
	protected PadTemplate getPadTemplate(SpdPackage pkgSection, String padStackName, Layer layer)
	{
		// Cached per original padstack name and layer, so every node sharing both gets the same
		// template.
		HashMap<Layer, PadTemplate> layer2PadTemplate = mLayer2PadStack.get(padStackName);
		if( layer2PadTemplate!=null ) {
			PadTemplate padTemplate = layer2PadTemplate.get(layer);
			if( padTemplate!=null ) 
				return padTemplate;
		}

		SpdPadStackDef spsd = pkgSection.getSubSection(SpdPadStackDef.class, padStackName);
		if(spsd==null)
			return null;
		
		SpdPadDef spd = null;
		String pn = "_paddef_"+layer.getName().toLowerCase();
		spd = spsd.getSubSection(SpdPadDef.class, pn);
		
		// Without a definition for this layer, the "defaultliblayer" pad definition is used
		// instead; with neither, the result is null and createPorts falls back to the default pad
		// template.
		if( spd == null )
			pn = "_paddef_defaultliblayer";
		spd = spsd.getSubSection(SpdPadDef.class, pn);
		if( spd == null)
			return null;
		
		String newName = padStackName;
		int i = 0;
		PadTemplate padTemplate = null;
		// Finds a free template name by appending 0, 1, ... to the padstack name.
		while((padTemplate=PadTemplate.get(mDb, layer.getSubstrate(), newName))!=null) {
			newName = padStackName + i++;
		}
		
		padTemplate = PadTemplate.create(mDb, layer.getSubstrate(), newName);
		
		// The cache is keyed by the padstack name, not by the possibly suffixed template name.
		if( layer2PadTemplate == null ) {
			layer2PadTemplate = new HashMap<>();
			mLayer2PadStack.put(padStackName, layer2PadTemplate);
		}
		layer2PadTemplate.put(layer, padTemplate);

		// Getting the first pad object with its name begins with "_pad_". There may be multiple pads with different name
		Iterator<SpdPad> itrGeom = spd.getSubSection(SpdPad.class);
			
		if(itrGeom!=null && itrGeom.hasNext()) {
			SpdPad padGeom = itrGeom.next();
			LayerShape.create(mDb, layer, padTemplate, padGeom.mGeom);
		}
		return padTemplate;
	}
	
	protected void createComponents(SpdPackage pkgSection)
	{
		//First, create the package
		createCircuit(pkgSection, pkgSection);
		//Second, create the partial circuits which are represented by the connect sections
		Iterator<SpdConnect> itrConns = mDesignSection.getSubSection(SpdConnect.class);
		while(itrConns != null && itrConns.hasNext())
		{
			createCircuit(pkgSection, itrConns.next());
		}
	}
	
	//Get Bounding box of the PadStack over all of its pads
	protected ARect getPadStackBound(SpdPadStackDef padStack)
	{
		// A null padstack gives an empty rectangle; otherwise the union of all pad bounds is
		// computed once and cached in mBound.
		ARect bb = new ARect();
		if (padStack == null) 
			return bb;
		
		if(padStack.mBound != null)
			return padStack.mBound;
		
		Iterator<SpdPadDef> itrPadDef = padStack.getSubSection(SpdPadDef.class);
		while (itrPadDef!=null && itrPadDef.hasNext())
		{
			SpdPadDef padDef = itrPadDef.next();
			Iterator<SpdPad> itrPad = padDef.getSubSection(SpdPad.class);
			while (itrPad!=null && itrPad.hasNext())
			{
				SpdPad pad = itrPad.next();
				bb.expand(pad.mGeom.getBounds());
			}
		}
		padStack.mBound = bb;
		return bb;
	}
	
	protected void createPorts(SpdPackage pkgSection, SpdSection section, Device device)
	{
		// For the package every node is visited; for a connect section only the package nodes its
		// items name. Nodes with no padstack, either their own or their via's, are skipped and
		// don't count toward the bounds.
		boolean pkgFlag = (pkgSection == section);
		Iterator<SpdNode> itrNode = null;
		
		DeviceTemplate dt = device.getTemplate();
		
		if (!pkgFlag)
		{
			itrNode = getComponentNodes(pkgSection, (SpdConnect)(section)).iterator();
		}
		else 
		{
			itrNode = pkgSection.getSubSection(SpdNode.class);
		}
		int nodeCnt = 0;
		ARect bound = null;
		while (itrNode!=null && itrNode.hasNext())
		{
			SpdNode node=itrNode.next();
			String psName = node.mPadStackName;
			if( psName == null || psName.isEmpty() ) {
				SpdPadStackDef spsd = null;
				spsd = getRelatedPadStack(pkgSection, node.mName);
				psName = spsd==null ? null : spsd.mName;
				if( psName==null || psName.isEmpty() )
					continue;
			}
			SpdPadStackDef spsd = pkgSection.getSubSection(SpdPadStackDef.class, psName);
			if(spsd==null)
				continue;

			ARect rcPadStack = getPadStackBound(spsd);
			// The padstack bound is rotated by the node's rotation about the origin, then centered
			// on the node point, and it grows the device bound.
			AffineTransform t = ATransformUtil.createTransform(0, 0, node.mAbsoluteRotation, false);
			APolygon pp = new APolygon(rcPadStack).transform(t);
			pp.moveCenterTo(node.mPoint);
			if( bound==null ) {
				bound = pp.getBounds();
			}else {
				bound.expand(pp.getBounds());
			}
			nodeCnt++;
			
			
			// Package nodes listed in any connect section become pins of that partial device
			// instead; here they only widen the package bound.
			if (pkgFlag && (getSectionOfPin(node.mName, pkgSection) != null))
			{
				continue;
			}
			else
			{
				Net net = createNet(device, node.mNetName);
				PadTemplate padTemplate = null;
				if (psName != null)
				{
					// A pad template is looked up for the node's own layer; a missing layer or
					// template is logged and replaced by the default pad template.
					Layer l = Layer.get(mDb, mSubstrate, node.mLayerName);
					if (l == null) {
						ALog.logWarn("Unable to find Layer '%s'.", node.mLayerName);
					} else {
						padTemplate = getPadTemplate(pkgSection, psName, l);
					}
				}
				
				if(padTemplate == null )
				{
					ALog.logWarn("Unable to find PadTemplate '%s' for node '%s'.", psName, node.mName);
					padTemplate = getDefaultPadTemplate();
				}
				
				PinTemplate.Type pinType = PinTemplate.Type.BALLPAD;
				
				// The pin name is the node name before any "::".
				String pinName = node.mName.split("\\::")[0];
				
				SpdPadStackDef viaPS = getRelatedPadStack(pkgSection, node.mName); // Via padstack based on relved node name
				SpdVia viaRec = (viaPS != null)?(SpdVia) viaTable.get(viaPS.mName):null; // The original via record
				SpdVia via = null;
				boolean viaBallSize=false;
				// Via handling applies only when the node's via has a pad template. If the via
				// already has its pin, a non-pin node maps to that pin and gets none of its own.
				// Otherwise, a non-pin node whose padstack is the via's becomes the via pin
				// itself. A node with another padstack creates a separate via pin at the node
				// point before getting its own pin.
				if(viaRec!=null && viaRec.mPadTemplate!=null) {
					HashMap<String, SpdVia> vias = mNode2Via.get(pkgSection);
					if( vias!=null ) {
						via = vias.get(node.mName.toLowerCase());
					} else {
						via = null;
					}
					if(via != null) {
						if (via.viaCreated) {
							if( !node.isPin() ) {
								PinTemplate pt = mNode2Pin.get(node);
								if (pt==null && via.viaPinTemplate!=null)
									mNode2Pin.put(node, via.viaPinTemplate);
								continue;
							}
						} else {
							if ( viaPS.mName.equals(psName)) {
								if( !node.isPin() ) {
									via.viaCreated = true;
									padTemplate = viaRec.mPadTemplate;
									pinType = PinTemplate.Type.VIA;
									viaBallSize=true;
								}
							}
							else
							{
								via.viaCreated = true;
								pinName = via.mName;
								PinTemplate viaPin;
								viaPin = PinTemplate.create(net, pinName);
								viaPin.setPadTemplate(viaRec.mPadTemplate);
								viaPin.setType(PinTemplate.Type.VIA);
								viaPin.setLoc(new APoint2D(node.mPoint));
								PinInstance p = new PinInstance(pinName, device, viaPin);
								mDb.add(p);
								via.viaPinTemplate = viaPin;
								
							}
							// Once the via is handled, pins take the via's name before "::".
							if( via.mName!=null && !via.mName.isEmpty() )
								pinName = via.mName.split("\\::")[0];
						}
					}
				}
				
				// A node that carries a pin name keeps it; otherwise the node- or via-derived name
				// is used.
				PinTemplate pinTemplate = PinTemplate.create(net, node.isPin()?node.mPinName:pinName);
				pinTemplate.setPadTemplate(padTemplate);
				pinTemplate.setRotate(node.mAbsoluteRotation);
				PinInstance p = new PinInstance(pinTemplate.getName(), device, pinTemplate);
				mDb.add(p);
				pinTemplate.setLoc(new APoint2D(node.mPoint));
				pinTemplate.setType(pinType);
				
				// The node that became the via pin is recorded so later nodes of that via reuse
				// it.
				if( viaBallSize )
					via.viaPinTemplate= pinTemplate;
				
				mNode2Pin.put(node, pinTemplate);
			}
		}
		// With no counted nodes the bound is a zero rectangle, which createCircuit treats as
		// unplaced.
		if( nodeCnt==0 ) {
			bound = new ARect(0, 0, 0, 0);
		}
		// A partial device is placed at its bound's lower-left corner, and its pins shift to be
		// relative to it: with the corner at (100,200) and a zero offset, a pin at (150,260) moves
		// to (50,60). The package template keeps absolute bounds.
		if(!pkgFlag) {
			device.setLoc(bound.getLL());
			dt.setBounds(new ARect(0, 0, bound.width(), bound.height()));
			
			for(PinInstance p:device.getPins()) {
				PinTemplate dtp = p.getPinTemplate();
				APoint2D loc = dtp.getLoc();
				loc.moveBy(mOffsetOrigin.getX()-bound.getLL().getX(), mOffsetOrigin.getY()-bound.getLL().getY());
				dtp.setLoc(loc);
			}
		}else {
			dt.setBounds(bound);
		}
	}
	
	protected void createViaPadTemplates(SpdPackage pkgSection, HashMap<String,SpdVia> map){
		// viaTable holds one via per padstack name, so each padstack gets at most one via pad
		// template, under a unique name.
		for(String key : map.keySet()) {
			SpdVia via = map.get(key);
			if( via==null || via.mPadStack == null || via.mPadStack.isEmpty() )
				continue;

			SpdPadStackDef padStackDef = getSpdSection(pkgSection, SpdPadStackDef.class, via.mPadStack);
			if( padStackDef == null)
				continue;
			String newName = via.mPadStack;
			int i = 0;
			PadTemplate padTemplate = null;
			while((padTemplate=PadTemplate.get(mDb, mSubstrate, newName))!=null) {
				newName = via.mPadStack+ i++;
			}
			padTemplate = PadTemplate.create(mDb, mSubstrate, newName);
				
			boolean validPadTemplate = false;
				
			Iterator<SpdPadDef> itrPadDef = padStackDef.getSubSection(SpdPadDef.class);
			while (itrPadDef!=null && itrPadDef.hasNext()) {
				SpdPadDef padDef = itrPadDef.next();
				
				// The defaultliblayer pad is applied to every layer of the package
				if(padDef.mLayerName.toLowerCase().contains("defaultliblayer")) {
					Iterator<SpdLayer> itrLayer = pkgSection.getSubSection(SpdLayer.class);
					ArrayList<SpdLayer> listLayer = new ArrayList<>();
					while(itrLayer!=null && itrLayer.hasNext()) {
						listLayer.add(itrLayer.next());
					}
					Collections.sort(listLayer);
					
					for(SpdLayer ls : listLayer) {
						Layer layer = Layer.get(mDb, mSubstrate, ls.mName);
						if (layer != null) {
							Iterator<SpdPad> itrPad = padDef.getSubSection(SpdPad.class);
							while (itrPad!=null && itrPad.hasNext())
							{
								SpdPad pad = itrPad.next();
								// If there is any geometry on this layer in this padtemplate, don't bother even try creating another one on the same layer
								if(!padTemplate.getLayerShapes(layer).hasNext()) { 
									LayerShape.create(mDb, layer, padTemplate, pad.mGeom);
									validPadTemplate = true;
								}
							}
						}
					}
					// Once the defaultliblayer definition has filled the layers, no later pad
					// definitions of this padstack are read; layers already shaped by earlier
					// definitions keep their shapes.
					break;
				} else {
					Iterator<SpdPad> itrPad = padDef.getSubSection(SpdPad.class);
					Layer layer = Layer.get(mDb, mSubstrate, padDef.mLayerName);
					if (layer != null) {
						while (itrPad!=null && itrPad.hasNext()) {
							SpdPad pad = itrPad.next();
							// Shapes already on the layer are removed before each pad is added, so
							// a layer ends with a single pad shape.
							if( padTemplate.getLayerShapes(layer) != null){
								padTemplate.removeLayerShapes(layer);
							}
							LayerShape.create(mDb, layer, padTemplate, pad.mGeom);
							validPadTemplate = true;
						}
					}
				}
			}
			// A template with no shapes is deleted and via.mPadTemplate stays null, so createPorts
			// then ignores the via.
			if (validPadTemplate) {
				via.mPadTemplate = padTemplate;
			}
			else {
				padTemplate.deleteFromDb();
			}
		}
	}
	
	protected void createWires(SpdPackage pkgSection, SpdSection section, Device device)
	{
		// Traces without both end nodes are skipped. Each remaining trace becomes one two-point
		// wire on the start node's layer, in the trace's net.
		Iterator<SpdTrace> itrTrace = section.getSubSection(SpdTrace.class);
		while(itrTrace != null && itrTrace.hasNext())
		{
			SpdTrace trace = itrTrace.next();
			if((trace.mStartNode==null) || (trace.mEndNode==null))
				continue;
			SpdNode nodeStart = section.getSubSection(SpdNode.class, trace.mStartNode);
			SpdNode nodeEnd = section.getSubSection(SpdNode.class, trace.mEndNode);
			assert(nodeStart.mLayerName.equals(nodeEnd.mLayerName));
			
			//Path
			APath path = new APath(trace.mWidth,  
					new APoint2D[] 
							{nodeStart.mPoint, 
							nodeEnd.mPoint});
			//Layer
			Layer l = mSubstrate.getLayer(nodeStart.mLayerName);
			//Net
			Net net = createNet(device, trace.mNetName);
			
			//Create the wire
			Wire wire = new Wire(net, l, path);
			mDb.add(wire);
			mWire2StartNode.put(wire, nodeStart);
			mWire2EndNode.put(wire, nodeEnd);
			mNode2Wires.put(nodeStart, wire);
			mNode2Wires.put(nodeEnd, wire);
			
			// Per-node counts of wires starting and ending there decide in processWireNodes
			// whether a node is a plain chain joint.
			if( mStartNodes.containsKey(nodeStart)) {
				MutableInteger count = mStartNodes.get(nodeStart);
				count.add(1);
			}
			else {
				mStartNodes.put(nodeStart, new MutableInteger(1));
			}
			if( mEndNodes.containsKey(nodeEnd)) {
				MutableInteger count = mEndNodes.get(nodeEnd);
				count.add(1);
			}else {
				mEndNodes.put(nodeEnd, new MutableInteger(1));
			}
			
			// Group the wire by its net and layer for merging
			LinkedHashMultimap<Layer, Wire> layer2Wire = mNetLayer2Wires.computeIfAbsent(net, n -> LinkedHashMultimap.create());
			layer2Wire.put(l, wire);

		}
	}
	
	protected void createMetal(SpdPackage pkgSection, SpdSection section, Device device)
	{
		// Geometries are handled in file order with one pending geometry. A filled geometry emits
		// the pending one and becomes pending. An unfilled one after a filled one wraps it with a
		// first cutout, and a further unfilled one adds another cutout. For A+, B-, C-, D+, metal
		// is A with cutouts B and C, then D. Cutouts still create their nets but never become
		// metal themselves.
		Substrate s = device.getSubstrate();

		Iterator<SpdShape> itrShape = section.getSubSection(SpdShape.class);
		while( itrShape!=null && itrShape.hasNext()) {
			SpdShape shape = itrShape.next();
			String layerName = shape.mName;
			Layer layer = s.getLayer(layerName);
			// Shape layers missing from the substrate are created here, including ones skipped by
			// createLayers.
			if( layer==null ) {
				layer =Layer.create(s, layerName);
			}
			Iterator<SpdShapeGeom> itr = shape.mShapeGeoms.iterator();
			boolean lastFilled=false;
			Net lastNet = null;
			AGeom lastGeom=null;
			while( itr!=null && itr.hasNext()) {
				SpdShapeGeom spdGeom = itr.next();
				boolean f = spdGeom.mFilled;
				AGeom g = spdGeom.mGeom;
				Net n = createNet(device, spdGeom.mNetName);
				
				CreateMetalStatus status = CreateMetalStatus.None;
				if( lastGeom == null) {
					status = CreateMetalStatus.None;
				}else if(f) {
					status = CreateMetalStatus.Metal;
				}else {
					if(lastFilled) {
						status = CreateMetalStatus.AGeomWithCutouts;
					}else {
						// The exact-class check means only a geometry already wrapped here takes
						// extra cutouts; an unfilled plain geometry after another unfilled one
						// emits the earlier one as metal.
						if( lastGeom.getClass() == AGeomWithCutouts.class)
							status = CreateMetalStatus.AddCutout;
						else
							status = CreateMetalStatus.Metal;
					}
				}
				//Done with the last geom
				if(status == CreateMetalStatus.None) {
					
				}else if(status == CreateMetalStatus.Metal) {
					Metal.create(lastNet, layer, lastGeom);
				}else if(status == CreateMetalStatus.AGeomWithCutouts) {
					ACompositeGeom cutout = new ACompositeGeom();
					cutout.addChild(g);
					lastGeom = new AGeomWithCutouts(lastGeom, cutout);
					lastFilled = f;
					continue;
				}else if(status == CreateMetalStatus.AddCutout) {
					ACompositeGeom cutout = (ACompositeGeom)(((AGeomWithCutouts)lastGeom).getCutout());
					cutout.addChild(g);
					lastFilled = f;
					continue;
				}
				lastFilled = f;
				lastGeom = g;
				lastNet = n;
			}
			// The last pending geometry is emitted after the loop.
			if(lastGeom != null) {
				Metal.create(lastNet, layer, lastGeom);
			}
		}
	}
	
	protected void createDb() {
		// Only the first package section is converted; without one nothing is created.
		SpdPackage pkgSection = getPackageSection();
		if(pkgSection == null) {
			return;
		}
		
		// History and listeners are off during the bulk build and switched back on at the end.
		mDb.setHistoryEnabled(false);
		mDb.setListenersEnabled(false);
		// 1. Create Substrate
		if(mSubstrate == null)
			createSubstrate(pkgSection);
		
		// 2. Create Layers
		createLayers(pkgSection);
		
		// 3. Create padstack definition For Via
		createViaPadTemplates(pkgSection, viaTable);
		
		// 4. Create Devices
		createComponents(pkgSection);

		// 5. the connections
		processWireNodes(pkgSection, mWire2StartNode, true);
		processWireNodes(pkgSection, mWire2EndNode, false);
		
		if( MergeWires ) {
			mergeWires(mNetLayer2Wires);
		}
		mDb.setListenersEnabled(true);
		mDb.setHistoryEnabled(true);
	}
	
	protected void removeUnplacedDevices()
	{
		// Deletes each recorded device and then its template, if it has one.
		if( !unplacedDevices.isEmpty() )
		{
			ALog.logWarn("%d devices removed as they appear to be unplaced", unplacedDevices.size());
			for( Device d : unplacedDevices )
			{
				DeviceTemplate dt = d.getTemplate();
				d.deleteFromDb();
				if (dt != null)
				{
					dt.deleteFromDb();
				}
			}
		}
	}
	
	/**
	 * Create one of the following with it's pins, nets and wires
	 * 1) The package itself
	 * 2) A PartialCircuit
	 */
	protected Device createCircuit(SpdPackage pkgSection, SpdSection section)
	{
		String tplName = "";
		String devName = "";
		// The package device sits under the design and takes the root name made unique; a partial
		// device sits under the root device's template, is named after its connect section, and
		// uses its partial-circuit name as the template name.
		boolean pkgFlag = (section == pkgSection);

		//0. Get the parent template: the design for the package, otherwise the root device's template
		DeviceTemplate tplParent = pkgFlag ? mDbDesign : mRootDevice.getTemplate();
		if(pkgFlag) {
			devName = Device.getUniqueName(tplParent, mRootDeviceName);
			tplName = devName;
		}
		else
		{
			// The section is a connect section
			assert(section instanceof SpdConnect);
			tplName = SpdConnect.class.cast(section).mPartialName;
			devName = Device.getUniqueName(tplParent, section.mName);
		}
		DeviceTemplate dt = createDeviceTemplate(tplName);
		dt.setSubstrate(mSubstrate);
		dt.setIsSynthesized(false);
		dt.setType(pkgFlag?mTemplateType:DeviceTemplate.Type.PACKAGEDDIE);
	
		mDb.add(dt);
		
		//1. Create the device
		Device device = new Device(devName, tplParent, dt);
		device.setLoc(new APoint2D(0l, 0l));
		device.setIsPlaced(true);
		device.setSynthesized(false);
		mDb.add(device);
		if (pkgFlag) mRootDevice = device;
		//2. Create the pins
		createPorts(pkgSection, section, device);
		// A template with missing or zero-area bounds marks the device for removeUnplacedDevices.
		if (dt.getBounds()==null||dt.getBounds().getArea()==0.0)
			unplacedDevices.add(device);
		//3. Create the wires
		if (mReadTrace) createWires(pkgSection, section, device);
		//4. Create the shapes
		createMetal(pkgSection, section, device);
		return device;
	}
	
	protected SpdPackage getPackageSection()
	{
		// Returns whichever package the iterator yields first, or null when there is none.
		Iterator<SpdPackage> itr = mDesignSection.getSubSection(SpdPackage.class);
		if (itr != null && itr.hasNext())
		{
			return itr.next();
		}
		return null;
	}
	
	protected ArrayList<SpdNode> getComponentNodes(SpdPackage pkgSection, SpdConnect connSection)
	{
		ArrayList<SpdNode> nodes = new ArrayList<>();
		Iterator<SpdConnectItem> itr = connSection.getSubSection(SpdConnectItem.class);
		while (itr!=null&&itr.hasNext())
		{
			SpdConnectItem item = itr.next();
			// Items naming a different package are ignored; items without a package name match any
			// package.
			if (item.mPkgName != null && !item.mPkgName.equalsIgnoreCase(pkgSection.mName))
				continue;
			SpdNode node = pkgSection.getSubSection(SpdNode.class, item.mPkgNode);
			if (node != null) 
			{
				nodes.add(node);
			}
		}
		return nodes;
	}
	
	protected SpdConnect getSectionOfPin(String pinName, SpdPackage pkg)
	{
		// Returns the first connect section with an item stored under this package node name, or
		// null.
		Iterator<SpdSection> itr = mDesignSection.getSubSection(SpdConnect.class);
		while (itr!=null && itr.hasNext())
		{
			SpdConnect connect = SpdConnect.class.cast(itr.next());
			SpdConnectItem item = connect.getSubSection(SpdConnectItem.class, pinName);
			if (item != null)
			{
				return connect;
			}
		}
		return null;
	}

	protected Net createNet(Device device, String name)
	{
		Net net = null;
		DeviceTemplate template = device.getTemplate();
	
		// Empty or missing names go to a shared "NetUnused" net; the net is fetched or created in
		// the device's own template.
		if (name == null || name.isEmpty()) name = "NetUnused";
		net = template.getNet(name);
		if (net == null)
		{
			net = Net.create(template, name);
		}
		// For a partial device, a used net not yet mapped is mapped to the root template's net of
		// the same name, which is created if needed.
		if (mRootDevice != device && net != null)
		{
			if (!net.isUnused() && NetMap.getParentNet(device, net) == null)
			{
				Net netRoot = Net.getOrCreate(mRootDevice.getTemplate(), name);
				NetMap.mapChildNet(device, net, netRoot);
			}
		}
		
		return net;
	}
	
	/**
	 * Counter for "WireEnd" pin names, shared by both processWireNodes passes so names stay
	 * unique.
	 */
	protected long mNextWireEndId = 1;

	//startNodes:  true:  connect pin to wire start
	//             false: connect pin to wire end
	protected void processWireNodes(SpdPackage pkgSection, HashMap<Wire, SpdNode> map, boolean startNodes) {
		// Called once for wire starts and once for wire ends; each wire endpoint is tied either to
		// its node's pin or, when needed, to a new wire-end pin.
		HashMap<String, SpdVia> vias = mNode2Via.get(pkgSection);

		for (Map.Entry<Wire, SpdNode> wire_node : map.entrySet()) {
			SpdNode node = wire_node.getValue();
			Wire wire = wire_node.getKey();
			PinTemplate pin = mNode2Pin.get(node);
			if (pin != null) { // matching pin.
				// A wire reaching a via pin is moved to the pin of the via's other node, such as
				// the ball pin, when that node has one.
				if (pin.getType() == PinTemplate.Type.VIA && vias != null) {
					SpdVia via = vias.get(node.mName.toLowerCase());
					if (via != null) {
						String nodeName = null;
						if( node.mName.equals(via.mUpperNode)) {
							nodeName = via.mLowerNode;
						}else if ( node.mName.equals(via.mLowerNode)) {
							nodeName = via.mUpperNode;
						}
						if( nodeName!=null && !nodeName.isEmpty() ) {
							SpdNode spdNode = pkgSection.getSubSection(SpdNode.class, nodeName);
							if( spdNode != null ) {
								// take another node to find ball pin
								PinTemplate pt = mNode2Pin.get(spdNode);
								if( pt != null ) {
									pin = pt;
								}
							}
						}
					}
				}
				StoredPath pinSP;
				// Root-template pins use the root template's path; a partial pin uses the path of
				// the single device of its template.
				if(pin.getDeviceTemplate()==mRootDevice.getTemplate()) {
					pinSP = StoredPath.get(mRootDevice.getTemplate());
				}else {
					LinkedList<Device> pinDevs = AUtil.linkedList(pin.getDeviceTemplate().getDeviceInstances());
					assert(pinDevs.size()==1);
					pinSP = StoredPath.get(pinDevs.get(0));
				}
				if( startNodes )
					wire.setPinA(pinSP, pin);
				else
					wire.setPinB(pinSP, pin);
			} else { // make a wire end pin.
				// A wire-end pin is made unless exactly two wires meet at the node as one start
				// and one end. Such a simple joint is left open so mergeWires can chain the two
				// wires through it, while branches, dead ends and two starts or two ends get a
				// pin.
				int numWiresThruNode = mNode2Wires.get(node).size();
				int numTimesStartNode = mStartNodes.get(node)!=null?mStartNodes.get(node).getValue():0;
				int numTimesEndNode = mEndNodes.get(node)!=null?mEndNodes.get(node).getValue():0;
				
				if(numWiresThruNode!=2||(numWiresThruNode>=2&&(numTimesStartNode>=2||numTimesEndNode>=2))) {
					PadTemplate padT = null;
					long wireEndId = mNextWireEndId++;
					pin = PinTemplate.create(wire.getNet(), "WireEnd"+wireEndId);
					pin.setType(PinTemplate.Type.WIREEND);
					long wireWidth = wire.getWidth();
					// Pad templates are reused per wire width and layer name. A new one is a
					// circle of half the wire width, named by width in whole microns: 100000
					// internal units at 1000 per micron gives "WireEnd100".
					HashMap<String, PadTemplate> width2PadTemplate = mWidthLayerName2PadStack.get(wireWidth);
					if( width2PadTemplate!=null ) {
						padT = width2PadTemplate.get(wire.getLayer().getName());
					}
					if( padT==null ) {
						padT = PadTemplate.create(mDb, wire.getLayer().getSubstrate(), "WireEnd"+(wireWidth/Design.getInternalPerMicron(mDb)));
						LayerShape.create(mDb, wire.getLayer(), padT, new ACircle(new APoint2D(), wire.getWidth()/2l));
						width2PadTemplate = new HashMap<>();
						mWidthLayerName2PadStack.put(wireWidth, width2PadTemplate);
						width2PadTemplate.put(wire.getLayer().getName(), padT);
					}
					pin.setPadTemplate(padT);
					pin.setLoc(node.mPoint);
					
					// The pin's location is taken from the wire's path end, replacing the node
					// point set above.
					if( startNodes ){
						wire.setPinA(StoredPath.get(pin.getDeviceTemplate()), pin);
						pin.setLoc(wire.getPath().getFirstPoint());
					}else {
						wire.setPinB(StoredPath.get(pin.getDeviceTemplate()), pin);
						pin.setLoc(wire.getPath().getLastPoint());
					}
					pin.createPinInstances();
				}
			}
		}
	}

	public static void checkWires( Db db ) {
		// Logs each wire that still lacks a pin at either end.
		for( Wire w : AUtil.linkedList(db.getObjects(Wire.class)) ) {
			if( w.getPinA()==null || w.getPinB()==null )
				ALog.logInfo(" wire "+w.getKeyStr()+" "+w.getNet().asString()+" "+w.getPath().getAsStringArg());
		}
	}

	protected void mergeWires(HashMap<Net, LinkedHashMultimap<Layer, Wire>> map) {
		// Merging runs separately for each net and layer group.
		map.values().forEach(layer2Wires -> layer2Wires.asMap().values().forEach(this::mergeWires));
	}

	protected void mergeWires(Collection<Wire> wires) {
		// Wires with a start pin and no end pin seed the chains. Wires without a start pin and
		// with at least one point are indexed by their first point as possible continuations, and
		// wires with both pins are left alone.
		List<Wire> startWires = new LinkedList<Wire>();
		Multimap<APoint2D, Wire> startPt2ContWires = HashMultimap.create();
		for (Wire wire : wires) {
			if (( wire).getPinA() != null && wire.getPinB() == null) {
				// Find wires starting from pins
				startWires.add(wire);
			} else if (wire.getPinA() == null && wire.getPath().getPointCount() > 0) {
				// Find wires not starting from pins and who have at least one point
				startPt2ContWires.put(wire.getPath().getFirstPoint(), wire);
			}
		}
		mergeWires(startWires, startPt2ContWires);
	}

	protected void mergeWires(List<Wire> startWires, Multimap<APoint2D, Wire> startPt2ContWires) {
		// Seeds are taken in their natural order. Each seed keeps extending from its last point
		// while a continuation of equal width starts there, taking the longest one. That wire's
		// path, minus its first point, is appended, its end pin is carried over, and it is
		// deleted. A P→Q seed and a Q→R continuation ending at a pin become P→Q→R.
		Collections.sort(startWires);
		// List to store wires that didn't match
		List<Wire> newStartWires = new LinkedList<>();
		for (final Wire startWire : startWires) {
			boolean extendedWire = true;
			while (extendedWire) {
				final APoint2D startPt = startWire.getPath().getLastPoint();

				// Split wires into matching and non-matching categories
				final Stream<Wire> continuationWires = startPt2ContWires.get(startPt).stream();
				// Continuations of another width are taken out of the index and become seeds of
				// the next round.
				final Map<Boolean,List<Wire>> wiresMatchingWidth =
						continuationWires.collect(Collectors.partitioningBy(wire -> wire.getWidth() == startWire.getWidth()));

				// Now append non-matching to newStartWires and remove them from the continuation map
				wiresMatchingWidth.get(false).forEach(wire -> {
					newStartWires.add(wire);
					startPt2ContWires.remove(wire.getPath().getFirstPoint(), wire);
				});

				// Now find possibilities for extending current wire
				final Optional<Wire> next = wiresMatchingWidth.get(true).stream()
						.reduce((a, b) -> a.getLength() >= b.getLength() ? a : b);
				// With ties, the earlier wire in stream order wins; unchosen equal-width wires
				// stay indexed for other seeds.
				if (next.isPresent()) {
					Wire cont = next.get();
					startPt2ContWires.remove(cont.getPath().getFirstPoint(), cont);
					final APath nextPath = cont.getPath();
					nextPath.removeFirst(); // The first point is a duplicate
					startWire.getPath().addAll(nextPath);
					if (cont.getPinB() != null) startWire.setPinB(cont.getPinB());
					cont.deleteFromDb();

				} else {
					// No more extensions
					// Ensure we exit loop
					extendedWire = false;
				}
			}
		}
		// Now recursively handle newStartWires
		if (!newStartWires.isEmpty()) {
			// Every round removes wires from the index, so the recursion ends once no
			// differing-width continuations remain.
			mergeWires(newStartWires, startPt2ContWires);
		}
	}
}

package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.Selection;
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
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class ViaFactory {
	static final public String FLDNAME_VIAMAKER = "ViaFactory.ViaMaker";
	/**
	 * This field attached to a 'PinTemplate' records the {@link ViaInstantiatorType}
	 * that created the via.
	 */
	static final public String FLDNAME_VIAINSTANTIATOR = "ViaFactory.ViaInstantiator";
	/**
	 * This FLDNAME_VIANAME attached to an instances of the PinTemplate class stores the name of the pad used to instantiate
	 * the via.
	 */
	static final public String FLDNAME_VIANAME = "ViaFactory.ViaName";
	/**
	 * This 'Boolean' field attached to a 'PinTemplate' signifies that the 
	 * pin is a regular via and not a special via.
	 */
	static final public String FLDNAME_DEFREGULAR = "ViaFactory.DEFRegular";
	/**
	 * This 'String' field attached to 'PinTemplate' tells the via factory that the correlated pad template
	 * for this via is not necessarily the one that the via uses. It is usually the one that a 
	 * router uses to do initial placing. This mechanism allows the user to correlate
	 * the via templates. It is expected that this field is specified once for each
	 * via. This  field specifies the name of the matching via.
	 */
	static final public String FLDNAME_CORRELATED_VIA = "ViaFactory.CorrelatedVia";
	/**
	 * This 'APoint2D' field attached to 'PinTemplate' tells how much to move the 
	 * correlated via from its starting point.
	 */
	static final public String FLDNAME_CORRELATED_VIA_OFFSET = "ViaFactory.CorrelatedViaOffset";
	/**
	 * This 'Boolean' field attached to a 'PinTemplate' specifies whether the origin or
	 * the center of the via is used as a starting point for the offset specified by
	 * {@link #FLDNAME_CORRELATED_VIA_OFFSET}.
	 */
	static final public String FLDNAME_CORRELATED_VIA_OFFSETORIGIN = "ViaFactory.CorrelatedViaOffsetOrigin";
	/**
	 * This enumeration is used to differentiate the source of a PinTemplate that uses a via.
	 * This is used when we need to know whether the via was made by a user, by an Orbit
	 * DEF file import, or by the Orbit router.
	 */
	public enum ViaInstantiatorType {
		User,
		Def,
		Router,
		Unknown
	}
	/**
	 * Default half-width of a synthesized via.
	 */
	static final public long DEFAULT_VIA_SIZE = Design.micronToInternal(null, 5.0);
	private static final String UNKNOWN_VIA_NAME = "Unknown";
	/**
	 * Returns a via's viaMaker 
	 * @param pt the pad template
	 * @return via's viaMaker type.
	 */
	static PadTemplate.ViaMakerType getViaMaker(PadTemplate pt) {
		// Never returns null: an unset field reads as Unknown.
		PadTemplate.ViaMakerType t = (PadTemplate.ViaMakerType)pt.getValue(ViaFactory.FLDNAME_VIAMAKER);
		if (t == null)
			t = PadTemplate.ViaMakerType.Unknown;
		return t;
	}
	/**
	 * Sets the via type associated with a padstack template.
	 * @param pt the pad template
	 */
	static public void setViaMaker(PadTemplate pt, PadTemplate.ViaMakerType t) {
		pt.setValue(ViaFactory.FLDNAME_VIAMAKER, t);
	}
	
	/**
	 * Returns the {@link ViaInstantiatorType} recorded on a {@link com.velvevik.acl.db.std.PinTemplate},
	 * or Unknown if none is recorded.
	 */
	static ViaInstantiatorType getViaInstantiator(PinTemplate pinTemplate) {
		ViaInstantiatorType t = (ViaInstantiatorType)pinTemplate.getValue(ViaFactory.FLDNAME_VIAINSTANTIATOR);
		if (t == null)
			t = ViaInstantiatorType.Unknown;
		return t;
		
	}

	static public void setViaInstantiator(PinTemplate pinTemplate, ViaInstantiatorType t) {
		pinTemplate.setValue(ViaFactory.FLDNAME_VIAINSTANTIATOR, t);
	}
	/**
	 * Sets the name of the via associated with a PinTemplate and treats the via as a
	 * special (not "Regular") via.
	 * @param pt The PinTemplate to be modified
	 * @param name The name of the via.
	 */
	static public void setViaName(PinTemplate pt, String name) {
		setViaInfo(pt, name, true);
	}
	/**
	 * Sets the name of the via associated with a PinTemplate. A "Regular" via is a via
	 * that was generated from a DEF import based on its name.
	 * @param pt The PinTemplate to be modified
	 * @param name The name of the via.
	 * @param isSpecial False if the via's name was generated from DEF import.
	 */
	static public void setViaInfo(PinTemplate pt, String name, boolean isSpecial) {
		pt.setValue(ViaFactory.FLDNAME_VIANAME, name);
		// Passing isSpecial=true never clears the flag, so a via once marked regular stays
		// regular.
		if (isSpecial == false) {
			// Mark this as a "regular" DEF via
			pt.setValue(ViaFactory.FLDNAME_DEFREGULAR, true);
		}
	}
	
	/**
	 * Given a {@link PinTemplate} this static method returns the name of the {@link PadTemplate}
	 * stored on this {@link PinTemplate}.
	 * @param pinTemplate The {@link PinTemplate} that instantiates a {@link PadTemplate}.
	 * @return A string containing the name of the {@link PadTemplate} or Unknown if no Pad Template is found.
	 */
	static public String getViaName(PinTemplate pinTemplate) {
		String name = (String)pinTemplate.getValue(ViaFactory.FLDNAME_VIANAME);
		if (name == null) {
			name = UNKNOWN_VIA_NAME;
		}
		return name;
	}
	/**
	 * Given a {@link PinTemplate} this static method returns the name of the {@link PadTemplate} that is 
	 * instantiated by this {@link PinTemplate}. This interface might be used in circumstances
	 * in which the {@link PinTemplate} is instantiable but not created by the Via Maker.
	 * @param pinTemplate The {@link PinTemplate} that instantiates a {@link PadTemplate}
	 * @return A string containing the name of the {@link PadTemplate} or Unknown if no Pad Template is found.
	 */
	static public String getViaNameByPadTemplate(PinTemplate pinTemplate) {
		String name = null;
		PadTemplate pt = pinTemplate.getPadTemplate();
		if (pt != null) {
			name = pt.getName();
		}
		if (name == null) {
			name = UNKNOWN_VIA_NAME;
		}
		return name;
	}
	
	
	static public void setCorrelatedViaName(PinTemplate pt, String viaName) {
		pt.setValue(ViaFactory.FLDNAME_CORRELATED_VIA, viaName);
	}
	static public String getCorrelatedViaName(PinTemplate pinTemplate) {
		// Returns null when the field has never been defined on PinTemplate in the current Db,
		// without reading the pin. The check uses OrbitIO's current Db, not the pin's own Db.
		DbClass clazz = OrbitIO.getCurDb().getDbClass(PinTemplate.class);
		DbFieldDef field = clazz.getField(ViaFactory.FLDNAME_CORRELATED_VIA);
		if (field == null)
			return null; // can't be found
		return (String)pinTemplate.getValue(ViaFactory.FLDNAME_CORRELATED_VIA);
	}
	static public void setCorrelatedViaOffset(PinTemplate pt, APoint2D offset) {
		pt.setValue(ViaFactory.FLDNAME_CORRELATED_VIA_OFFSET, offset);
	}
	static public void setCorrelatedViaOffsetOrigin(PinTemplate pt, boolean state) {
		pt.setValue(ViaFactory.FLDNAME_CORRELATED_VIA_OFFSETORIGIN, state);
	}
	static public APoint2D getCorrelatedViaOffset(PinTemplate pinTemplate) {
		DbClass clazz = OrbitIO.getCurDb().getDbClass(PinTemplate.class);
		// Defaults to (0,0) only when the field is undefined. When the field exists but this pin
		// has no value, no default is substituted.
		DbFieldDef field = clazz.getField(ViaFactory.FLDNAME_CORRELATED_VIA_OFFSET);
		if (field == null)
			return new APoint2D(0, 0); // can't be found
		return (APoint2D)pinTemplate.getValue(ViaFactory.FLDNAME_CORRELATED_VIA_OFFSET);
	}
	/**
	 * Defaults to true, meaning measure from the origin, whether the field is undefined or unset
	 * on this pin.
	 */
	static public boolean getCorrelatedViaOffsetOrigin(PinTemplate pinTemplate) {
		DbClass clazz = OrbitIO.getCurDb().getDbClass(PinTemplate.class);
		DbFieldDef field = clazz.getField(ViaFactory.FLDNAME_CORRELATED_VIA_OFFSETORIGIN);
		if (field == null)
			return true; // can't be found
		Boolean flag = (Boolean)pinTemplate.getValue(ViaFactory.FLDNAME_CORRELATED_VIA_OFFSETORIGIN);
		if (flag == null)
			return true;
		return flag;
	}
	/**
	 * A name that resolves to no pad template in the pin's substrate yields null, the same as
	 * having no correlation.
	 */
	static public PadTemplate getCorrelatedVia(PinTemplate pt) {
		String viaName = getCorrelatedViaName(pt);
		if (viaName != null) {
			Db db = pt.getDb();
			return PadTemplate.get(db, pt.getSubstrate(), viaName);
		}
		return null;
	}
	/**
	 * For each selected pin this static method creates a via on the package device, moved
	 * by the fan out distance at the given angle, and connects it to the selected pin. If 
	 * you want to create vias in IC substrate use instantiateAVia.
	 * @param packagePathString The {@link DevicePath} of the package
	 * @param padTemplateName The name of the pad template used to instantiate the via.
	 * @param ds The fan out distance away from a terminal
	 * @param angle The angle from origin from which a via is placed.
	 */
	static public void makeParentVias(String packagePathString, String padTemplateName, double ds, double angle) {
		Db db = OrbitIO.getCurDb();
		DevicePath packagePath = DevicePath.fromString(db, packagePathString);
		if (packagePath == null) {
			ALog.logWarn("DevicePath '%s' does not exist.", packagePathString);
			return;
		}
		PadTemplate padT = PadTemplate.get(db, packagePath.getSubstrate(), padTemplateName);
		if (padT == null) {
			ALog.logWarn("Padstack '%s' does not exist.", padTemplateName);
			return;
		}
		Design design = Design.getDesign(db);
		Unit unit = design.getUnit();
		Selection s = design.getCurSelection();
		DeviceTemplate pkgDevT = packagePath.getDeviceTemplate();
		// need to build the list of pins before we modify the database
		HashSet<HierPin> pins = new HashSet<HierPin>();
		for (PinInstance pin: s.get(PinInstance.class)) {
			for (DevicePath dp: s.getSelectedPaths(pin)) {
				pins.add(new HierPin(dp, pin));
			}
		}
		ALog.logInfo("Number of pins selected "+pins.size());
		// The inverse transform maps each pin's world location into the package template's own
		// coordinates, where the new via is placed.
		AffineTransform transform = packagePath.getInverseTransform();
		
		// Polar offset in internal units. Each component is truncated toward zero, so for example
		// angle 90 gives dx = 0 and dy = the full distance.
		long dx = (long)(unit.fromUser(ds)* Math.cos(Math.toRadians(angle)));
		long dy = (long)(unit.fromUser(ds)* Math.sin(Math.toRadians(angle)));
		for (HierPin hp: pins) {
			APoint2D wP = hp.getWorldLoc();
			APoint2D pP = wP.transform(transform);
			pP = pP.add(dx, dy);
			Net net = NetMap.getNetAt(hp.getNet(), hp.getPath(), pkgDevT);
			// Pins whose net does not resolve inside the package template still get a via, but it
			// goes on the package's unused net.
			if (net.getDeviceTemplate() != packagePath.getLast().getTemplate()) {
				ALog.logWarn("The pin "+hp.toString()+" does not map to "+packagePath.toString()+", NetUnused will be used.");
				net = packagePath.getDeviceTemplate().getNetUnused();
			}
			PinTemplate dtp = PinTemplate.create(net, "ct");
			dtp.setPadTemplate(padT);
			dtp.setType(PinTemplate.Type.VIA);
			
			PinInstance dp = new PinInstance("CP", packagePath.getLast(), dtp);
			db.add(dp);
			
			dtp.setLoc(new APoint2D(pP));
			// Also connect it to the IO pin we duplicated.
			DevicePath relPath = ((DevicePath)hp.first).getRelativePath(pkgDevT);
			// The via is tied to the originating pin only when that pin's path is rooted at the
			// package template. Otherwise the via is left unconnected.
			if (relPath.getRoot() == pkgDevT) {
				dtp.setConnectedPin(relPath, ((PinInstance)hp.second).getPinTemplate());
			}
		}
	}
	/**
	 * Given a {@link DevicePath} representing the substrate to place the via
	 * and the {@link HierPin} representing the die pins we create the via 
	 * and connect it to the die pin. If a correlated via is used, its offset is
	 * added to either the origin or the center of the die pin's device template.
	 * If the width parameter has valid
	 * value, then for synthesized pads, we'll generate a square via with the specified width. If it's
	 * null, a default via size is used.
	 */
	static public HierPin instantiateAVia(DevicePath substratePath, 
								HierPin dpp, 
								Layer contactLayer, 
								Layer secondaryLayer,
								PadTemplate padTemplate,
								Long defaultWidth) {
		Db db = contactLayer.getDb();
		APoint2D offset = new APoint2D(0, 0);
		boolean fromOrigin = false;
		
		// The correlated via is consulted only when the caller passes no pad template. Its offset
		// and origin flag replace the (0,0) / centre defaults set above.
		if (padTemplate == null) {
			String viaName = ViaFactory.getCorrelatedViaName(dpp.getPinTemplate());
			if (viaName != null) {
				padTemplate = PadTemplate.get(db, contactLayer.getSubstrate(), viaName);
				// The offset and the fromOrigin flag are taken from the correlated via
				// properties of the pin template.
				offset = ViaFactory.getCorrelatedViaOffset(dpp.getPinTemplate());
				fromOrigin = ViaFactory.getCorrelatedViaOffsetOrigin(dpp.getPinTemplate());
			}
		}
		boolean synthesizedVia = false;
		// Reached both when no correlation exists and when the correlated name resolves to no pad
		// template in this substrate. In the second case the correlated offset is ignored, because
		// synthesized vias are placed at the die pin location.
		if (padTemplate == null) {
			//
			// generating a default padstack
			//
			ARect newR = new ARect(-DEFAULT_VIA_SIZE,
										-DEFAULT_VIA_SIZE,
										DEFAULT_VIA_SIZE,
										DEFAULT_VIA_SIZE);
			// defaultWidth is a full width, split evenly about the origin. For example, 10 gives
			// -5..5. With integer division an odd width loses one unit, so 11 also gives -5..5.
			// Without it the square spans 2*DEFAULT_VIA_SIZE.
			if (defaultWidth != null) {
				newR = new ARect(-defaultWidth.longValue()/2,
						-defaultWidth.longValue()/2,
						defaultWidth.longValue()/2,
						defaultWidth.longValue()/2);
			}
			// A new "SynVia" pad template is created on every call that reaches this point; none
			// is reused.
			padTemplate = PadTemplate.create(db, contactLayer.getSubstrate(), "SynVia");
			LayerShape.create(db, contactLayer, padTemplate, newR);
			if (secondaryLayer != null) {
				LayerShape.create(db, secondaryLayer, padTemplate, newR);
			}
			synthesizedVia = true;
		}
		PinTemplate dtp = PinTemplate.create(dpp.getSubstrateNet(), "IOVia");
		dtp.setType(PinTemplate.Type.VIA);
		 Device d = null;
		 // Chooses the device that receives the via. Absolute paths and non-empty relative paths
		 // use their last device. An empty relative path falls back to an instance of the root
		 // template.
		 if (substratePath.getIsAbsolute()) {
			d = substratePath.getLast();
		 } else {
			 if (substratePath.isEmpty()) {
				 d = substratePath.getRoot().getAnInstance();
			 } else {
				 d = substratePath.getLast();
			 }
		 }
		PinInstance dp = new PinInstance("IOVia", d, dtp);
		db.add(dp);
		// Synthesized vias sit directly on the die pin's substrate location. Other vias start at
		// the die template's origin or bounding-box centre, are moved by the offset, and are then
		// mapped into substrate coordinates.
		if (synthesizedVia) {
			dtp.setLoc(new APoint2D(dpp.getSubstrateLoc()));
		} else {
			DevicePath pathToSubstrate = dpp.getSubstratePath();
			AffineTransform t = pathToSubstrate.getTransform();
			APoint2D p;
			if (fromOrigin) {
				p = new APoint2D(0, 0);
			} else {
				p = new APoint2D(pathToSubstrate.getDeviceTemplate().getBB().center());
			}
			p.moveBy(offset);
			dtp.setLoc(p.transform(t));
		}
		PortTemplate portTemplate = dtp.getFirstPortTemplate();
		portTemplate.setPadTemplate(padTemplate);
		// Always recorded as router-made and as a special via; FLDNAME_DEFREGULAR is not set here.
		ViaFactory.setViaInstantiator(dtp, ViaInstantiatorType.Router);
		ViaFactory.setViaName(dtp, padTemplate.getName());
		// The returned pin is addressed through the lowest die path, not through substratePath
		// itself.
		DevicePath path = substratePath.pathToLowestDie();
		return new HierPin(path, dp);		
	}
	/**
	 * Given a {@link Substrate} this static method returns pad templates which are vias.
	 * @param s A {@link Substrate} instance.
	 * @return An {@link IterableIterator} to {@link PadTemplate}
	 */
	static public IterableIterator<PadTemplate> getViaTemplates(final Substrate s) { 
		// Filters the Db-wide via list by substrate identity.
		return getViaTemplates(s.getDb()).filter(pt -> (pt.getSubstrate() == s));
	}
	/**
	 * Returns pad templates which are used as vias.
	 * @return An {@link IterableIterator} to {@link PadTemplate}.
	 */
	static public IterableIterator<PadTemplate> getViaTemplates(final Db db) { 
		return new FilteringIterator<PadTemplate>(db.getObjects(PadTemplate.class)) {
			@Override
			protected boolean include(PadTemplate pt) {
				// A pad template counts as a via only if a via maker is recorded on it and it has
				// shapes on more than one layer.
				if (ViaFactory.getViaMaker(pt) == PadTemplate.ViaMakerType.Unknown) {
					// skip pad templates that no via maker produced (e.g. SMT pads)
					return false;
				}
				return pt.getLayers().size() > 1; 
			}
		};
	
	}
	
	protected String topLayer;
	String cutLayer;
	String botLayer;
	//
	// opening
	//
	long oX;
	long oY;
	//
	// extent added around the cuts
	//
	long eX;
	long eY;
	long cutDx;
	long cutDy;
	/**
	 * If this field is true, then the origin of the via becomes important when the via
	 * array is placed. If it is false, then the via origin is by default at the center
	 * of the via.
	 */
	boolean offsetFromOrigin = true;
	long xOffset = 0;
	long yOffset = 0;
	long xBotOffset = 0;
	long yBotOffset = 0;
	long xTopOffset = 0;
	long yTopOffset = 0;
	long xBotEnc = 0;
	long yBotEnc = 0;
	long xTopEnc = 0;
	long yTopEnc = 0;
	long nRow = 1;
	long nCol = 1;
	/**
	 * One column for the deprecated column builder: ds is extra x spacing before the column, and
	 * numOpenings is the number of cuts stacked downward.
	 */
	class VDesc {
		long ds;
		long numOpenings;
	}
	ArrayList<VDesc> rows = new ArrayList<VDesc>();
	public void setOffsetFromOrigin(boolean state) {
		this.offsetFromOrigin = state;
	}
	public void setLayers(String topLayer, String cutLayer, String botLayer) {
		this.topLayer = topLayer;
		this.cutLayer = cutLayer;
		this.botLayer = botLayer;
	}
	public void setCutDxDy(long dx, long dy) {
		this.cutDx = dx;
		this.cutDy = dy;
	}
	@Deprecated
	public void addCol(long dx, long numOpenings) {
		VDesc desc = new VDesc();
		desc.ds = dx;
		desc.numOpenings = numOpenings;
		rows.add(desc);
	}
	public void setOpening(long x, long y) {
		this.oX = x;
		this.oY = y;
	}
	public void setOrigin(long xOffset, long yOffset) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	public void setOffset(long xBotOffset, long yBotOffset, long xTopOffset, long yTopOffset) {
		this.xBotOffset = xBotOffset;
		this.yBotOffset = yBotOffset;
		this.xTopOffset = xTopOffset;
		this.yTopOffset = yTopOffset;
	}
	/**
	 * Null means every array position is cut.
	 */
	ViaPattern viaPattern = null;
	public void setPattern(String pattern) {
		viaPattern = ViaPattern.newViaPattern(pattern);
	}
	public void setRowCol(long row, long col) {
		this.nRow = row;
		this.nCol = col;
	}
	@Deprecated
	public void setExtents(long x, long y) {
		this.eX = x;
		this.eY = y;
	}
	public void setEnclosure(long xBotEnc, long yBotEnc, long xTopEnc, long yTopEnc) {
		this.xBotEnc = xBotEnc;
		this.yBotEnc = yBotEnc;
		this.xTopEnc = xTopEnc;
		this.yTopEnc = yTopEnc;
	}
	public PadTemplate makeViaFromFactoryByColLEFDEF(Substrate s, String viaName) {
		Layer top = s.getLayer(topLayer);
		Layer cut = s.getLayer(cutLayer);
		Layer bot = s.getLayer(botLayer);
		
		if (top !=null && cut != null && bot != null) {
			
			PadTemplate padTemplate = PadTemplate.create(OrbitIO.getCurDb(), s, viaName);
			setViaMaker(padTemplate, PadTemplate.ViaMakerType.User);
			
			// Cut array extent: n openings plus n-1 gaps. For example, nCol=3, oX=100, cutDx=50
			// gives width 3*100 + 2*50 = 400 and llx = -200, so the array is centred on the origin
			// before xOffset/yOffset shift it.
			long width = nCol * oX + (nCol - 1)*cutDx;
			long height = nRow * oY + (nRow - 1)*cutDy;
			long llx = -width/2;
			long lly = -height/2;
			
			long x = llx + xOffset;
			// Columns advance in x by oX+cutDx. The y position restarts at the bottom for every
			// column, so positions are visited column by column from the lower left.
			for (int col = 0; col < nCol; ++col) {
				long y = lly + yOffset;
				for (int row = 0; row < nRow; ++row) {
					ARect opening = new ARect(x, y, x+oX, y + oY);
					// With no pattern every position is cut. Positions the pattern rejects still
					// take up space, so the enclosures below are unchanged by the pattern.
					if (viaPattern == null || viaPattern.shouldCut(row, col)) {
						LayerShape.create(OrbitIO.getCurDb(), cut, padTemplate, opening);
					}
					y += oY + cutDy;
				}
				x += oX + cutDx;
			}
			
			long minX = -width/2 + xOffset + xTopOffset;
			long maxX = width/2 + xOffset + yTopOffset;
			long minY = -height/2 + yOffset + xBotOffset;
			long maxY = height/2 + yOffset + yBotOffset;
			
			// Top and bottom metal each extend past the cut area by their own enclosure on every
			// side, so the two shapes can differ in size.
			ARect topRect = new ARect(minX - xTopEnc, minY - yTopEnc, maxX + xTopEnc, maxY + yTopEnc);
			ARect botRect = new ARect(minX - xBotEnc, minY - yBotEnc, maxX + xBotEnc, maxY  + yBotEnc);
			
			LayerShape.create(OrbitIO.getCurDb(), top, padTemplate, topRect);
			LayerShape.create(OrbitIO.getCurDb(), bot, padTemplate, botRect);
			return padTemplate;
		} else {
			ALog.logDebug("Top layer:'%s' exist:%b. Cut layer:'%s' exist:%b. Bottom layer:'%s' exist:%b.",
					topLayer, top != null, cutLayer, cut != null, botLayer, bot != null);
		}
		
		return null;
	}
	
	@Deprecated
	public PadTemplate makeViaFromFactoryByCol(Substrate s, String viaName) {
		Layer top = s.getLayer(topLayer);
		if (top == null) {
			ALog.logError("No such layer "+topLayer);
			return null;
		}
		Layer cut = s.getLayer(cutLayer);
		if (cut == null) {
			ALog.logError("No such layer "+cutLayer);
			return null;
		}
		Layer bot = s.getLayer(botLayer);
		if (bot == null) {
			ALog.logError("No such layer"+botLayer);
			return null;
		}
		
		PadTemplate padTemplate = PadTemplate.create(OrbitIO.getCurDb(), s, viaName);
		setViaMaker(padTemplate, PadTemplate.ViaMakerType.User);
		
		long x = 0;
		long y = 0;
		LinkedList<ARect> cuts = new LinkedList<ARect>();
		// Each column moves right by its ds plus cutDx. Cuts within a column step down by cutDy
		// starting from y = 0.
		for (VDesc row: rows) {
			x += row.ds;
			x += cutDx; 
			for (int col = 0; col < row.numOpenings; ++col) {
				ARect opening = new ARect(-oX/2, -oY/2, oX/2, oY/2);
				opening.moveCenterTo(new APoint2D(x, y));
				cuts.add(opening);
				LayerShape.create(OrbitIO.getCurDb(), cut, padTemplate, opening);
				y -= cutDy;
			}
			y = 0;	
		}
		// Top and bottom metal are created only when at least one cut exists. They cover the
		// recentred cut bounds grown by eX/eY on each side.
		if (cuts.size() > 0) {
			ARect bounds = new ARect(cuts.get(0));
			for (ARect aCut: cuts) {
				bounds.expand(aCut);
			}
			APoint2D center = bounds.center();
			for (ARect aCut: cuts) {
				aCut.moveBy(-center.getX(), -center.getY());
			}
			bounds = new ARect(cuts.get(0));
			for (ARect aCut: cuts) {
				bounds.expand(aCut);
			}
			bounds = bounds.expandBy(eX, eY);
			LayerShape.create(OrbitIO.getCurDb(), top, padTemplate, bounds);
			LayerShape.create(OrbitIO.getCurDb(), bot, padTemplate, bounds);
		}
		return padTemplate;
	}
	@Deprecated
	public PadTemplate makeViaFromFactoryByCol(String dp, String viaName) {
		DevicePath devicePath = DevicePath.fromString(OrbitIO.getCurDb(), dp);
		if (devicePath == null) {
			ALog.logError("'%s' is not a valid device path", dp);
			return null;
		}
		Substrate s = devicePath.getSubstrate();
		return makeViaFromFactoryByCol(s, viaName);
	}
	
	public void correlateViaToAllPins(String devicePathString,
			String deviceTemplateName,
			String viaName, boolean replace, long dx, long dy) {
		DevicePath devicePath = DevicePath.fromString(OrbitIO.getCurDb(), devicePathString);
		Device d = devicePath == null ? null : devicePath.getLast();
		if (d == null) {
			ALog.logError("Device '%s' does not exist", devicePathString);
			return;
		}
		int count = 0;
		{
			Substrate s = devicePath.getSubstrate();
			DeviceTemplate dt = DeviceTemplate.getDeviceTemplate(s, deviceTemplateName);
			for (PinTemplate pt: dt.getPins()) {
				// Existing correlations are kept unless replace is set. Because the check resolves
				// the name, a pin whose correlated name matches no pad template counts as
				// uncorrelated and is always overwritten.
				if (ViaFactory.getCorrelatedVia(pt) != null && !replace) {
					continue;
				}
				ViaFactory.setCorrelatedViaName(pt, viaName);
				ViaFactory.setCorrelatedViaOffset(pt, new APoint2D(dx, dy));
				// The factory's current offsetFromOrigin is copied onto each pin now, so
				// setOffsetFromOrigin must be called before correlating.
				ViaFactory.setCorrelatedViaOffsetOrigin(pt, offsetFromOrigin);
				count++;
			}
		}
		ALog.logInfo("There were "+count+" pins associated with the via named "+viaName);
	}
	/**
	 * Correlates a via with the matching pins of the matching device templates, without an offset.
	 * @param deviceTemplateNamePattern device template name pattern to match.
	 * @param portName port name to match (a 'port' is what the IC design process 
	 * identifies with a 'pin')
	 * @param viaName the name of the via which we will correlate to the matching {@link PinTemplate}s.
	 */
	public void correlateVia(String devicePathString,
			String deviceTemplateNamePattern,
			String portName,
			String viaName,
			boolean replace) {
		// Same as the full overload with a zero offset.
		correlateVia(devicePathString, deviceTemplateNamePattern, portName, viaName, replace, 0, 0);
	}
	public void correlateVia(String devicePathString,
			String deviceTemplateNameExpr,
			String portNameExpr,
			String viaName,
			boolean replace, 
			long dx, long dy) {
		DevicePath devicePath = DevicePath.fromString(OrbitIO.getCurDb(), devicePathString);
		Device d = devicePath == null ? null : devicePath.getLast();
		if (d == null) {
			ALog.logWarn("Device '%s' does not exist", devicePathString);
			return;
		}
		int count = 0;
		{
			Substrate s = devicePath.getSubstrate();
			// Both expressions use matches(), so they must match the whole template or pin name,
			// not just a part of it.
			Pattern templatePattern = Pattern.compile(deviceTemplateNameExpr);
			Pattern portNamePattern = Pattern.compile(portNameExpr);
			for (DeviceTemplate dt: s.getDeviceTemplates()) {
				if (templatePattern.matcher(dt.getName()).matches()) {
					boolean portFound = false;
					for (PinTemplate pt: dt.getPins()) {
						if (portNamePattern.matcher(pt.getName()).matches()) {
							if (ViaFactory.getCorrelatedVia(pt) != null && !replace) {
								continue;
							}
							ViaFactory.setCorrelatedViaName(pt, viaName);
							ViaFactory.setCorrelatedViaOffset(pt, new APoint2D(dx, dy));
							ViaFactory.setCorrelatedViaOffsetOrigin(pt, offsetFromOrigin);
							count++;
							portFound = true;
						}
					}
					// portFound is set only for pins that were actually updated. A template whose
					// matching pins were all skipped because they were already correlated also
					// logs this warning.
					if (!portFound) {
						ALog.logWarn("There is no pin matching "+portNameExpr+" on "+dt.getName());
					}
				}
			}
		}
		ALog.logInfo("There were "+count+" pins associated with the via named "+viaName);
	}
	


}

/*
 * Imports an AIF text description into the current Db, creating die devices, an optional BGA
 * package, pad shapes and the pin-to-net connections between them. read() turns off listeners and
 * history, runs parse(), which steps from one section header to the next and hands each section to
 * its handler, then calls postProcess() and turns them back on. The handlers share the parser's
 * position and several fields: mUnits scales every coordinate, padDefs is filled by [PADS],
 * mDieName2Die and mPackage are filled by the die and [BGA] sections, and mDiePin2NetName is
 * gathered during [NETLIST] but applied only in postProcess(). Pad definitions are looked up while
 * NETLIST lines are handled, so [PADS] has to come earlier in the file than the NETLIST lines that
 * name its pads. An MCM entry in [DATABASE] switches on multi-die mode, in which [MCM_DIE] adds
 * one extra section name per die.
 */
package com.velvevik.orbit.export;

import com.google.common.collect.Maps;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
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
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.RecDecParser;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.PartFactory;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class AIFIn  extends RecDecParser {
	
	public final static String FILEEXT_AIF = "aif";
	
	/**
	 * Imports into the Db returned by OrbitIO.getCurDb() and builds both dies and package.
	 */
	public static boolean importAIF(String fileName) {
		AIFIn ain = new AIFIn();
		ain.read(OrbitIO.getCurDb(), fileName);
		return true;
	}
	
	/**
	 * aiflite is passed on as justPackage: die creation and die pads are skipped, and only the
	 * package and its balls are built.
	 */
	public static boolean importAIF(String fileName, boolean aiflite) {
		AIFIn ain = new AIFIn();
		ain.read(OrbitIO.getCurDb(), fileName, aiflite);
		return true;
	}
	
	// Definitions of the Pad Templates
	protected static class PadDef {
		/**
		 * Key looked up by getPadDef when a NETLIST line names a pad; later definitions with the
		 * same name are never reached because the search stops at the first match.
		 */
		final String name;
		final String type;
		/**
		 * Width, or diameter for circles; d2 is the height and equals d1 when only one number was
		 * given.
		 */
		double d1;
		double d2;
		/**
		 * Set only for POLYGON lines; polypts then holds numCoords x,y pairs as a flat list.
		 */
		int numCoords;
		ArrayList<Double> polypts = new ArrayList<Double>();
		PadDef(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}
	
	// Instances of an MCM
	protected static class MCMSpec {
		protected String mSection;
		protected String mPkgName;
		protected String mRefDes;
		public MCMSpec(String pkgName, String refDes) {
			mPkgName = pkgName;
			mRefDes = refDes;
			// For package "MEM" and reference designator "U2" this gives "[MCM_MEM_U2]", which is
			// the exact header text parse() later matches against.
			mSection = String.format("[MCM_%s_%s]", pkgName, refDes);
		}
		public String getSection() {
			return mSection;
		}
		public String getPkgName() {
			return mPkgName;
		}
		public String getRefDes() {
			return mRefDes;
		}
	}
	
	protected static class MCMSpecs {
		/**
		 * Keyed by section text, so the same package/refdes pair given twice replaces the earlier
		 * spec.
		 */
		protected HashMap<String, MCMSpec> mSection2Spec = Maps.newHashMap();
		public MCMSpec put(String pkgName, String refDes) {
			MCMSpec spec = new MCMSpec(pkgName, refDes);
			mSection2Spec.put(spec.getSection(), spec);
			return spec;
		}
		public MCMSpec getBySection(String section) {
			return mSection2Spec.get(section);
		}
		public Iterable<String> getAllSections() {
			return mSection2Spec.keySet();
		}
	}
	
	protected Db mDb = null;
	protected boolean mParseState = true;   // True indicates success
	/**
	 * Multiplier from file units to database units; read() replaces this default and a UNITS = UM
	 * entry can replace it again.
	 */
	protected double mUnits = 1000.0;
	protected boolean mJustPackage = false;
	/**
	 * Linked map keeps creation order, which getFirstDie() relies on to pick the single die in
	 * non-MCM files.
	 */
	protected HashMap<String, Device> mDieName2Die = Maps.newLinkedHashMap();
	/**
	 * Net name null means the pin is left unconnected; the nets themselves are created in
	 * postProcess().
	 */
	protected HashMap<PinInstance, String> mDiePin2NetName = Maps.newHashMap();
	protected Device mPackage = null;
	protected ArrayList<PadDef> padDefs =  new ArrayList<PadDef>();
	/**
	 * Mutable: doMCMList() appends one section name per MCM die so parseKeywords() recognizes
	 * those headers.
	 */
	protected LinkedList<String> mAIFSections = AUtil.linkedList("[DATABASE]", "[DIE]",
			"[BGA]", "[PADS]", "[NETLIST]", "[MCM_DIE]");
	protected MCMSpecs mMCMSpecs = null;
	public AIFIn() {
		
	}
	
	public boolean read(Db db, String fileName) {
		return read(db, fileName, false);
	}
	
	public boolean read(Db db, String fileName, boolean justPackage) {
		mDb = db;
		// Default scaling comes from the design unit; doDataBase() may override it before any
		// dimension is read.
		mUnits = Design.getUnit(db).getUnitPerUser();
		mJustPackage = justPackage;
		// Disable Listeners
		mDb.setListenersEnabled(false);
		
		// Disable history
		mDb.setHistoryEnabled(false);
        ALog.logInfo("Beginning to import AIF '%s'.", fileName);
        if (!setInFile(fileName)) {
        	ALog.logError("Can not open file '%s'.", fileName);
            return false;
        }
        // Parse errors are logged, not rethrown, and postProcess() still runs on whatever was
        // built before the failure, so partial imports still get their nets linked.
        try {
        	parse();
        }
        catch (Exception e) {
        	ALog.logError(e, "Error reading file near line %d", mCurLine);
        	mParseState = false;
        }
        if (mParseState) {
        	ALog.logInfo("Done importing AIF '%s'.", fileName);
        }
        
        postProcess();
        
    	// Re-enable history
    	mDb.setHistoryEnabled(true);

    	// Re-enable Listeners
    	mDb.setListenersEnabled(true);
    	
        closeFile();
        // Listeners were off during the import, so explorer views are refreshed explicitly once
        // the Db is live again.
        DbExplorerPanel.refreshAll();
        return true;
	}
	
	protected boolean isMCM() {
		return mMCMSpecs != null;
	}
	
    protected void parse() {
    	mParseState = true;
    	
    	// The string found will either be one of the keywords, or null
    	String foundString = parseKeywords(mAIFSections);
    	
    	// Loop until either null is found or parsing error (=> mParseState=false)
    	while (foundString != null) {
    		if (foundString.equals("[DATABASE]")) {
    			doDataBase();
    		}
    		else if (foundString.equals("[DIE]") && !isMCM()) {
    			doDie("", "");
    		}
    		else if (foundString.equals("[BGA]")) {
    			doBGA();
    		}
    		else if (foundString.equals("[NETLIST]")) {
    			doNetList();
    		}
    		else if (foundString.equals("[PADS]")) {
    			doPadList();
    		}
    		else if (foundString.equals("[MCM_DIE]")) {
    			doMCMList();
    		}
    		else if (mMCMSpecs != null && mMCMSpecs.getBySection(foundString) != null) {
    			parseMCMDie(foundString);
    		}
    		
    		// A handler that set mParseState to false ends the whole import here, including later
    		// sections.
    		if (!mParseState) return;
    		
    		// Search for next keyword
    		foundString = parseKeywords(mAIFSections);
    	}
    }
    
    protected void parseMCMDie(String section) {
    	MCMSpec mcmSpec = mMCMSpecs.getBySection(section);
    	if (mcmSpec == null) {
    		assert(mcmSpec != null);
    		return;
    	}
    	// The package name becomes the shared template name and the refdes becomes the device
    	// name, so doDie() ignores any NAME key in the section.
    	doDie(mcmSpec.getPkgName(), mcmSpec.getRefDes());
    }
    
    protected void doDataBase() {
    	// The "[" entry lets the loop notice the start of the next section header.
    	List<String> Kewords = List.of("TYPE","UNITS", "VERSION", "MCM", "[");
    	String foundString = parseKeywords(Kewords);
    	String units = "";
        while (foundString != null) {
            if (foundString.equals("UNITS")) {
            	Design design = Design.getDesign(mDb);
            	// Falls back to the default count when the Db has no Design yet.
            	long dbUnits = design == null ? Design.getDefaultUnitDistDbuCount() : 
            		design.getInternalPerMicron();
                units = equalsAString();
                // Only UM changes the scale; with 1000 internal units per micron, WIDTH = 2.5
                // later becomes 2500. Any other unit string leaves mUnits as read() set it.
                if (units.equals("UM")) {
                    mUnits = (double) 1 * dbUnits;
                }
            }
            else if (foundString.equals("TYPE")) {
            	equalsAString();
            }
            else if (foundString.equals("VERSION")) {
            	equalsAString();
            }
            else if (foundString.equals("MCM")) {
            	String isMCM =  equalsAString();
            	if (isMCM.equals("TRUE")) {
            		mMCMSpecs = new MCMSpecs();
            		ALog.logInfo("MCM detected.");
            	}
            }
            else if (foundString.equals("[")) {
            	// Rewinds to the position saved before the last keyword search so parse() reads
            	// the header itself.
            	restoreState();
            	return;
            }
            // Saved before each search so that a "[" match can be undone by the restoreState()
            // above.
            saveState();
            foundString = parseKeywords(Kewords);
        }
    }
    
    protected void doDie(String templateName, String name) {
        List<String> Kewords = List.of("WIDTH", "HEIGHT", "NAME", "CENTER", "[");
        String foundString = parseKeywords(Kewords);
        // Zero defaults mean a section missing WIDTH or HEIGHT creates no die.
        long width = 0, height = 0;
        APoint2D center = new APoint2D();
        while (foundString != null) {
            if (foundString.equals("WIDTH")) {
                width = (long)(equalsANumber()*mUnits);
            }
            else if (foundString.equals("HEIGHT")) {
                height = (long)(equalsANumber()*mUnits);
            }
            else if (foundString.equals("NAME")) {
            	// A name supplied by an MCM section takes priority over the file's NAME value.
            	if (name == null || name.isEmpty()) {
            		name = equalsAString();
            	}
            }
            else if (foundString.equals("CENTER")) {
                center = equalsAPoint();
            }
            else if (foundString.equals("[")) {
            	restoreState();
            	break;
            }
            saveState();
            foundString = parseKeywords(Kewords);
        }
        // Dies are also skipped entirely in package-only mode.
        if (width > 0 && height > 0 && name != null && !name.isEmpty() && !mJustPackage) {
        	Device d;
        	try {
	        	// Quiet mode is reset in the finally block even if makeDie throws, so later
	        	// factory calls are not silenced.
	        	PartFactory.mQuiet = true;
	        	if (templateName != null && !templateName.isEmpty()) {
	        		// MCM dies share the package's template name, so several refdes instances can
	        		// come from one template; single dies get their own "<name>template".
	        		d = PartFactory.makeDie(templateName, name, width, height, 0, 0, 0, 0, 0, 0, false);
	        	}
	        	else {
	        		d = PartFactory.makeDie(name + "template", name, width, height, 0, 0, 0, 0, 0, 0);
	        	}
	        	d.getTemplate().setSourceType(DeviceTemplate.SourceType.AIF);
	        	d.getTemplate().setSourceFile(mFile.getAbsolutePath());
	        	mDieName2Die.put(d.getName(), d);
	        	// Center is already scaled to database units by equalsAPoint().
	        	d.setLoc(center);
        	}
        	finally {
        		PartFactory.mQuiet = false;
        	}
        }
    }
    
    protected void doMCMList() {
    	boolean moreLines = true;
    	while (moreLines) {
        	saveState();
        	// Running out of input inside this section marks the whole parse as failed.
        	boolean more = popLine();
	        if (!more) {
	        	mParseState = false;
	        	return;
	        }
	        String line = getParsedTerminal();
	        // A blank line ends the section without rewinding.
	        if (line.isEmpty()) {
	        	return;
	        }
	        
	        if (line.charAt(0) == '[') {
	        	restoreState();
	        	return;
	        }
	        else {
	        	int equalsPos = line.indexOf('=');
	        	// A line without '=' is not a mapping, so it is put back and the section ends.
	        	if (equalsPos == -1) {
	        		restoreState();
	        		return;
	        	}
	        	String packageName = line.substring(0,equalsPos).trim();
	        	String refDesignators = line.substring(equalsPos+1);
	        	// For "MEM = U1,U2" the right side " U1,U2" splits on the comma into U1 and U2,
	        	// giving sections [MCM_MEM_U1] and [MCM_MEM_U2]; without a comma it splits on
	        	// single spaces.
	        	String splitOn = refDesignators.contains(",") ? "," : " ";
	        	for (String refDes : refDesignators.split(splitOn)) {
	        		MCMSpec spec = mMCMSpecs.put(packageName, refDes.trim());
	        		mAIFSections.add(spec.getSection());	// So that we know not to skip it
	        	}
	        }
    	}
    }
    
    protected void doBGA() {
    	List<String> Kewords = List.of("WIDTH", "HEIGHT", "NAME", "[PADS]");
    	// Position before any keyword is consumed, used to back out if no complete package
    	// description follows.
    	int now = saveState();
        String foundString = parseKeywords(Kewords);
        long width = 0, height = 0;
        String name = "";
        while (foundString != null) {
            if (foundString.equals("[PADS]")) {
            	restoreState(); // Need to come backup the stack
            	return;
            }
            if (foundString.equals("WIDTH")) {
                width = (long)(equalsANumber()*mUnits);
                // Each branch stops scanning as soon as width, height and name have all been seen,
                // in any order.
                if(height > 0 && name.isEmpty() == false) break;
            } 
            else if (foundString.equals("HEIGHT")) {
                height = (long)(equalsANumber()*mUnits);
                if(width > 0 && name.isEmpty() == false) break;
            } 
            else if (foundString.equals("NAME")) {
                name = equalsAString();
                if(height > 0 && width> 0) break;
            }
            foundString = parseKeywords(Kewords);
        }
        if (width > 0 && height > 0 && !name.isEmpty()) {
        	// Package outline of width by height, anchored at the north-east corner, with all
        	// other dimensions zero.
        	Device d = PartFactory.makePackage(name+"template", name, false, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 
        			AGeomUtil.CompassCorners.NE, null);
        	// "BGA1" becomes "AIF_BGA1_Substrate", while a name already starting with "AIF_" is
        	// not prefixed twice; getUniqueName then avoids clashes with existing substrates.
        	String sn = name+"_Substrate";
        	if (!sn.startsWith("AIF_")) {
        		sn = "AIF_" + sn;
        	}
        	sn = Substrate.getUniqueName(d.getDb(), sn);
        	d.getSubstrate().setName(sn);
        	d.getTemplate().setSourceType(DeviceTemplate.SourceType.AIF);
        	d.getTemplate().setSourceFile(mFile.getAbsolutePath());
        	// Later NETLIST ball pads and postProcess() both depend on this being set.
        	mPackage = d;
        }
        else { // backup and eat the keyword that confuses us
        	// Rewinds to the position from before the scan began, so the keyword that ended it is
        	// read again by parse().
        	restoreState(now);
        	return;
        }
    }
    
    protected void doPadList() {
    	boolean moreLines = true;
    	while (moreLines) {
        	saveState();
	        // A blank line, including the one returned at end of input, ends the section.
	        popLine();
	        String line = getParsedTerminal();
	        // Lines starting with ';' are comments.
	        if (line.length() > 0 && line.charAt(0) == ';') {
	        	continue;
	        }
	        if (line.length() > 0 && line.charAt(0) == '[') {
	        	restoreState();
	        	return;
	        }
	        if (line.length() > 0) {
	        	doPadLine(line);
	        	// A malformed pad line also ends parse(), because mParseState stays false when
	        	// this returns.
	        	if (!mParseState) {
	        		moreLines = false;
	        		restoreState();
	        	}
	        }
	        else {
	        	moreLines = false;
	        }
        }
    }
    
    protected void doNetList() {
    	boolean moreLines = true;
    	while (moreLines) {
    		saveState();
    		boolean more = popLine();
    	    // Reaching end of input while in the netlist ends the parse loop through mParseState.
    	    if (!more) {
    	    	mParseState = false;
    	    	return;
    	    }
    	    String line = getParsedTerminal();
    	    if (line.length() > 0 && line.charAt(0) == '[') {
    	    	restoreState();
    	    	return;
    	    }
    	    if (line.length() > 0 && line.charAt(0) == ';') {
    	    	continue;
    	    }
    	    // Blank lines fall through every branch and are skipped, unlike in [PADS], where they
    	    // end the section.
    	    if (line.length() > 0) {
    	    	doNetListLine(line);
    	    	if (!mParseState) {
    	    		moreLines = false;
    	    		restoreState();
    	    	}
    	    }
    	}
    }
    
    protected void doNetListLine(String originalLine) {
    	// Tabs become spaces so StringTokenizer splits on plain whitespace; the columns are net,
    	// die pin, die pad, die X, die Y, then ball name, ball pad, ball X, ball Y.
    	String line = originalLine.replaceAll("\t", " ");
    	StringTokenizer st = new StringTokenizer(line);
    	ArrayList<String> tokens = new ArrayList<String>();
    	int tokenCount = st.countTokens();
    	for(int i=0; i<tokenCount; i++){
    		tokens.add(i, st.nextToken());
    	}
    	String netName;
    	// Lines that cannot hold a full die group are logged at info level and skipped.
    	if (tokenCount < 5) {
    		ALog.logInfo("Invalid NETLIST line near %d:\n\t%s", mCurLine, originalLine);
    		return;
    	}
    	// we will have at least 5 tokens.

    	netName = tokens.get(0);
    	// "-" or "NetUnused" in the net column marks the pin unconnected.
    	if (netName.length() == 0 || netName.equals("-") || netName.equals("NetUnused")) {
    		netName = null;	// Unused connection
    	}
    	
    	String dPadNum =  tokens.get(1);		// Die name if MCM, otherwise, die pin
    	String dPadType =  tokens.get(2);		// Die pad name
    	String dPadX =  tokens.get(3);			// Die Pad X Loc.
    	String dPadY =  tokens.get(4);			// Die Pad Y Loc.
    	// "-" in the pad column means no die pin on this line; the pin is also skipped when no die
    	// was created, as in package-only imports.
    	if (!dPadType.equals("-") && mDieName2Die.size() > 0) {  // If there is a Die Pin
    		if (isMCM()) {
    			// MCM die pins read "die.pin", for example "U1.12" gives die U1 and pin 12; a
    			// missing dot or a leading dot rejects the line.
    			int idxDot = dPadNum.indexOf('.');
    			if (idxDot <= 0) {
    				ALog.logError("Invalid die name specified for die pad near line %d, the line is being ignored.", mCurLine);
    				return;
    			}
    			String dieName = dPadNum.substring(0, idxDot);
    			dPadNum = dPadNum.substring(idxDot+1);
    			Device die = getDieByName(dieName);
    			if (die != null) {
    				doDiePad(die, netName, dPadNum, dPadType, dPadX, dPadY);
    			}
    			else {
    				ALog.logWarn("NETLIST references unknown die '%s' near line %d, ignoring.", dieName, mCurLine);
    			}
    		}
    		else {
    			doDiePad(getFirstDie(), netName, dPadNum, dPadType, dPadX, dPadY);
    		}
    	}
    	// Exactly five columns means a die pin with no ball.
    	if (tokenCount < 6) {
    		return;
    	}
    	// In MCM files the second group can be a second die pin, a die-to-die connection; only
    	// when its die name resolves does the line end here, otherwise the same columns are read
    	// again as a ball.
    	if (isMCM()) {
    		dPadNum =  tokens.get(5);		// Die name and die pin
        	dPadType =  tokens.get(6);		// Die pad name
        	dPadX =  tokens.get(7);			// Die Pad X Loc.
        	dPadY =  tokens.get(8);			// Die Pad Y Loc.
        	if (!dPadType.equals("-") && mDieName2Die.size() > 0) {  // If there is a second Die Pin
	        	int idxDot = dPadNum.indexOf('.');
	        	if (idxDot >= 0) {
	        		String dieName = dPadNum.substring(0, idxDot);
	        		dPadNum = dPadNum.substring(idxDot+1);
	        		Device die = getDieByName(dieName);
	        		if (die != null) {
	        			doDiePad(die, netName, dPadNum, dPadType, dPadX, dPadY);
	        			return;	// nothing more in this line
	        		}
	        	}
        	}
    	}
		
		String bPadName =  tokens.get(5);		// Ball name
    	String bPadType =  tokens.get(6);		// Ball Pad name
    	String bPadX =  tokens.get(7);			// Ball Pad X Loc.
    	String bPadY =  tokens.get(8);			// Ball Pad Y Loc.
    	if (!bPadType.equals("-") && mPackage != null) {  // If there is a Package Pin
    		doPackagePad(netName,bPadName,bPadType, bPadX, bPadY);
    	}
    }
    
    protected Device getFirstDie() {
    	// Callers check that the map is non-empty first; with the linked map this is the earliest
    	// created die.
    	return mDieName2Die.values().iterator().next();
    }
    
    protected Device getDieByName(String name) {
    	return mDieName2Die.get(name);
    }
    
    /**
     * Linear search; an unknown name logs a warning and falls back to the first parsed definition,
     * so at least one pad definition must already exist.
     */
    protected PadDef getPadDef(String name) {
        for (PadDef pd : padDefs) {
	    	if (pd.name.equals(name))
	    		return pd;
    	}
    	ALog.logWarn("Pad Template "+name+" Can not be found");
    	return padDefs.get(0);
    }
    
    protected void doPackagePad(String netName, String pinName, String padName, String padX, String padY) {
    	DeviceTemplate packageT = mPackage.getTemplate();
    	// An unconnected ball goes on the package template's unused net; named nets are created on
    	// first use.
    	Net net = netName == null ? packageT.getNetUnused() : Net.getOrCreate(packageT, netName);
    	PinTemplate pinT = packageT.getPinByName(pinName);
    	// Only the first line naming a ball creates it; later lines with the same ball name change
    	// nothing, including the net.
    	if (pinT == null) {
    		pinT = PinTemplate.create(net, pinName);
       		// Pad templates are shared by name within the package substrate, so each pad shape is
       		// built once.
       		PadTemplate padT = PadTemplate.get(mDb, mPackage.getSubstrate(), padName);
        	// Create the Pad Template, and add it
        	if (padT == null) {
        		padT = PadTemplate.create(mDb, mPackage.getSubstrate(), padName);
        		PadDef pd = getPadDef(padName);
        		AGeom g = createPadShape(pd);
        		Layer ballLayer = mPackage.getSubstrate().getLayer("Ball");
        		if (ballLayer == null) {
        			ballLayer = Layer.create(mPackage.getSubstrate(), "Ball");
        		}
        		LayerShape.create(mDb, ballLayer, padT, g);
        		// The Ball layer height is set to minus the shape's bounding width, so the layer
        		// sits below zero by one ball width; each newly created pad template overwrites
        		// it.
        		ballLayer.setHeight(-g.getBounds().width());
        	}
        	pinT.setPadTemplate(padT);
        	pinT.setType(PinTemplate.Type.BALLPAD);
        	APoint2D loc = new APoint2D((long)(Double.parseDouble(padX)*mUnits),
        								(long)(Double.parseDouble(padY)*mUnits));
        	pinT.setLoc(loc);
        	PinInstance.getPinInstance(mPackage, pinT);
        }
    }
    
    protected void doDiePad(Device die, String netName, String pinName, String dPadName, String dPadX, String dPadY) {
    	if (mJustPackage) {
    		return;	// just a package
    	}
    	DeviceTemplate deviceT = die.getTemplate();
    	// File coordinates are relative to the package, so the die's offset from the package
    	// center is subtracted: pad X 1.0 at 1000 units per user unit is 1000, and a die centered
    	// 2000 right of the package center gives x = -1000.
    	long x = (long)(Double.parseDouble(dPadX)*mUnits);
    	long y = (long)(Double.parseDouble(dPadY)*mUnits);
    	APoint2D pkgCenter = mPackage != null ? mPackage.center() : new APoint2D();
    	x -= (long)(die.center().getX()-pkgCenter.getX());
    	y -= (long)(die.center().getY()-pkgCenter.getY());
    	APoint2D loc = new APoint2D(x, y);
    	
    	// Find the pin
    	PinTemplate pinT = deviceT.getPinByName(pinName);
    	if (pinT == null) {
    		// New pins start on the unused net; the real connection is made later in
    		// postProcess().
    		pinT = PinTemplate.create(deviceT.getNetUnused(), pinName);
    		pinT.setLoc(loc);
    		pinT.setType(PinTemplate.Type.WIREBONDPAD);
    		PadTemplate pt = PadTemplate.get(mDb, die.getSubstrate(),dPadName);
    		// Create the pad template, and add it
    		if (pt == null) {
    			pt = PadTemplate.create(mDb, die.getSubstrate(), dPadName);
    			PadDef pd = getPadDef(dPadName);
    			AGeom g = createPadShape(pd);
    			LayerShape.create(mDb, die.getSubstrate().getM1(), pt, g);
    		}
    		pinT.setPadTemplate(pt);
    	}
    	PinInstance pin = PinInstance.getPinInstance(die, pinT);
    	try {
    		// Numeric pin names such as "12" also set the pin number; names such as "A3" throw and
    		// are left without one.
    		int pinNum = Integer.parseInt(pinName);
    		pin.setPinNum(pinNum);
    	}
    	catch (NumberFormatException nfe) {	}
    	// The first NETLIST entry for a pin wins; later ones only produce a warning.
    	if (mDiePin2NetName.containsKey(pin)) {
    		ALog.logWarn("Duplicate NETLIST entry specified for die '%s' pin '%s' near line %d is being ignored.", 
    				die.getName(), pinName, mCurLine);
    	}
    	else {
    		mDiePin2NetName.put(pin, netName);
    	}
	}
    
    protected AGeom createPadShape(PadDef pd) {
    	// Every shape is built in database units and centered on the origin, with its location
    	// coming from the pin.
    	if (pd.type.equals("RECTANGLE") || pd.type.equals("RECT") ) {
    		long wPin = (long)(pd.d1*mUnits);
      		long hPin = (long)(pd.d2*mUnits);
      		ARect rpad = new ARect(0,0,wPin,hPin);
    		rpad.moveCenterTo(0, 0);
    		return rpad;
    	}
    	else if (pd.type.equals("CIRCLE")) {
    		long wPin = (long)(pd.d1*mUnits);
    		// Radius is half the diameter with integer division, so a 1001-unit diameter gives
    		// radius 500.
    		return new ACircle(0, 0, wPin/2);
    	}
    	else if (pd.type.equals("SQUARE")) {
    		long wPin = (long)(pd.d1*mUnits);
    		ARect rpad = new ARect(0,0,wPin,wPin);
    		rpad.moveCenterTo(0, 0);
    		return rpad;
    	}
    	else if (pd.type.equals("POLY") || pd.type.equals("POLYGON")) {
    		assert(pd.polypts.size() > 5);
    		APolygon poly = new APolygon();
    		Long x=null,y=null;
    		// Values are taken as consecutive x,y pairs; an odd trailing value never completes a
    		// point and is dropped.
    		for (double d : pd.polypts) {
    			if (x == null) {
    				x = (long)(mUnits*d);
    			}
    			else {
    				y = (long)(mUnits*d);
    				APoint2D pt = new APoint2D(x, y);
    				poly.addPoint(pt);
    				x = y = null;
    			}
    		}
    		poly.moveCenterTo(0, 0);
    		return poly;
    	}
    	else {
    		ALog.logWarn("Unrecognized Pad Type "+pd.type);
    		long wPin = (long)(10*mUnits);
    		ARect rpad = new ARect(0,0,wPin,wPin);
    		rpad.moveCenterTo(0, 0);
    		return rpad;
    	}
  	}
  	
    protected void doPadLine(String line) {
    	String name;
    	String type;
        int i = line.indexOf('=');
        // A missing '=' or an empty name fails the section and, through mParseState, the whole
        // parse.
        if (i <= 0) {
        	mParseState = false;
        	return;
        }
        name = line.substring(0, i);
        // All spaces are removed, so "PAD 1 = ..." is stored under "PAD1".
        name = name.replaceAll(" ", "");
        line = line.substring(i+1);
        StringTokenizer st = new StringTokenizer(line);
        if (!st.hasMoreTokens()) {
        	ALog.logError("Cannot parse the type of pad shape");
        	// Thrown past doPadList(); read() catches it and logs the line number.
        	throw new IllegalStateException();
        }
        type = st.nextToken();
        PadDef pd = new PadDef(name, type);
        if (type.equals("RECT") || type.equals("OBLONG") || type.equals("RECTANGLE") || type.equals("SQUARE")) {
            if (st.hasMoreTokens()) {  			// width
            	pd.d1 = Double.parseDouble(st.nextToken());
            }
            // A single dimension gives a square, since d2 copies d1.
            if (st.hasMoreTokens()) {			//Height
            	pd.d2 = Double.parseDouble(st.nextToken());
            }
            else {
            	pd.d2 = pd.d1;
            }
            padDefs.add(pd);
        }
        else if (type.equals("POLY")) {
        	while (st.hasMoreTokens()) {
        		Double x = Double.parseDouble(st.nextToken());
        		pd.polypts.add(x);
        	}
        	padDefs.add(pd);
        }
        else if (type.equals("POLYGON")) {
        	// Expected form is "POLYGON AREA = n x1 y1 ... xn yn"; the first two tokens are
        	// skipped without being checked, and any parse failure is logged while the parse
        	// continues.
        	try {
        		st.nextToken();	// AREA
        		st.nextToken(); // = 
        		int numPts = Integer.parseInt(st.nextToken());
        		pd.numCoords = numPts;
        		for (i=0; i < numPts; ++i) {
        			double x = Double.parseDouble(st.nextToken());
        			double y = Double.parseDouble(st.nextToken());
        			pd.polypts.add(x);
        			pd.polypts.add(y);
        		}
        		// Definitions with fewer than three points are logged and not stored, so later
        		// lookups fall back as getPadDef() does for unknown names.
        		if (pd.polypts.size() < 6) {
        			ALog.logError("POLY specified near line %d with less than three points.", mCurLine);
        		}
        		else {
        			padDefs.add(pd);
        		}
        	}
        	catch (Exception e) {
        		ALog.logError(e, "Error reading parsing POLY near line %d", mCurLine);
        	}
        }
        else {
        	//Should be CIRCLE
        	pd.d1 = Double.parseDouble(st.nextToken());
        	// Every other type, CIRCLE included, reads one diameter and is kept under its own type
        	// name.
        	padDefs.add(pd);
        }
	}
	
    protected String equalsAString() {
        popWhitespaces();
        // Expects "= value"; without '=' the parse is marked failed and an empty string is
        // returned, which no caller's comparison matches.
        if (popChar('=')) {
            return (popANoSpaceTerminal());
        }
        mParseState = false;
        return ("");
    }
    
    protected void postProcess() {
    	// If there is a package, we have to map the dies to the package parent
    	DeviceTemplate packageT = (mPackage == null) ? null : mPackage.getTemplate();
    	// Every die becomes a child of the package template, so die nets can be mapped to package
    	// nets below.
    	if(packageT != null) {
    		for(Device die : mDieName2Die.values()) {
    			die.setParent(packageT);
    		}
    	}
    	
    	// Only a single die with no package keeps its nets on its own template; otherwise the
    	// parent is the package, or the design when there are several dies or none.
    	DeviceTemplate parentT = (mDieName2Die.size() == 1 && packageT == null) ? null : 
    		(packageT != null ? packageT : Design.getDesign(mDb));
    	
    	for (PinInstance diePin : mDiePin2NetName.keySet()) {
    		Device die = diePin.getDevice();
    		DeviceTemplate dieT = die.getTemplate();
    		String netName = mDiePin2NetName.get(diePin);
    		if (parentT == null) {
    			// Null names go to the die's unused net; other nets are looked up and created on
    			// the die template when missing.
    			Net dieNet = netName == null ? dieT.getNetUnused() : dieT.getNet(netName);
    			if (dieNet == null) {
    				dieNet = Net.create(dieT, netName);
    			}
    			diePin.setNet(dieNet);
    		}
    		else if (netName != null) {
    			Net parentNet = parentT.getNet(netName);
    			if (parentNet == null) {
    				parentNet = Net.create(parentT, netName);
    			}
    			Net dieNet = diePin.getNet();
    			// Each connected pin gets a die-level net named after its pin, for example pin
    			// "12", which is then mapped to the parent net such as "VDD".
    			if (dieNet == null || dieNet.isUnused()) {
    				dieNet = Net.create(dieT, diePin.getPinTemplate().getName());
    				diePin.setNet(dieNet);
    			}
    			assert(NetMap.getParentNet(die, dieNet)==null);
    			NetMap.mapChildNet(die, dieNet, parentNet);
    		}
    	}
    	
    	if (mPackage != null) {
    		// After parenting and net mapping, the package is moved into clear space in the Db.
    		mPackage.moveToClearArea(); 
    	}
    }
    
    protected APoint2D equalsAPoint() {
        APoint2D p = new APoint2D();
        // The point is taken from the remainder of the current line rather than through the
        // keyword tokenizer.
        popLine();
        String line = getParsedTerminal();
        int k = line.indexOf(',');
        if (k == -1) k = line.indexOf(' ');
        // The first character is dropped, so "=1.5,2.0" gives "1.5" and "2.0", and "=1.5 2.0" is
        // split on the space instead.
        String dS1 = line.substring(1, k);
        line = line.substring(k+1);
        String dS2 = line;
        p.setX((long)(Double.parseDouble(dS1)*mUnits));
        p.setY((long)(Double.parseDouble(dS2)*mUnits));
        return p;
    }
    
    protected double equalsANumber() {
        popWhitespaces();
        // On a missing '=' this returns 0 and fails the parse; a zero width or height also stops
        // the die or package from being created.
        if (popChar('=')) {
            return forcePopDouble();
        }
        mParseState = false;
        return (0.0);
    }
}

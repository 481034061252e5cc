/*
 * Builds synthesized parts in the current database: IO pad templates and their pins, a macro with
 * pins on four sides, boards, dies with edge pins, ball-grid packages, and generic devices handed
 * off to DeviceFactory. Most builders take the Db from OrbitIO, create a substrate and layers as
 * needed, pick a free template or instance name by appending a counter, add a DeviceTemplate with
 * bounds and a type, and place a Device at the origin. A single PadTemplate with one LayerShape is
 * then shared by every pin the builder lays out. The IO pad pad-template name encodes the template
 * size and pin count, so repeated calls with the same values reuse one pad template.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.JedecAlphabet;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Holds only static builders; they work on OrbitIO.getCurDb() at call time, except the ones that
 * are given a template or a Db and take it from there.
 */
public class PartFactory {
	
	//!@brief -- Use the private constructor so no instances of 'PartFactory' are created.
	private PartFactory() {}
	public static boolean mQuiet = false;	
	
	/**
	 * Single-pin IO pad template of type PAD; see the list overload for naming and layout.
	 */
	public static DeviceTemplate makeIOPadTemplate(Device parent, long w, long h, String pinName, boolean verbose, String netName, boolean bounds, String templateName) {
		return makeIOPadTemplate(parent, w, h, pinName, verbose, netName, bounds, templateName, DeviceTemplate.Type.PAD);
	}
	
	/**
	 * Wraps the single names into lists; a null pin name gives an empty list, so no pin is made,
	 * and a null net name leaves the pin on NetUnused.
	 */
	public static DeviceTemplate makeIOPadTemplate(Device parent, long w, long h, String pinName, boolean verbose, String netName, boolean bounds, String templateName,
			DeviceTemplate.Type dType){
		List<String> pinNames = new LinkedList<String>();
		if(pinName!=null)
			pinNames.add(pinName);
		List<String> netNames = new LinkedList<String>();
		if(netName!=null) 
			netNames.add(netName);
		return makeIOPadTemplate(parent, w, h, pinNames, verbose, netNames, bounds, templateName, dType);
	}
	
	/**
	 * Returns an existing template of the same name on the parent's substrate unchanged, even if
	 * its size or pins differ; only a new template gets bounds, pad template and pins.
	 */
	public static DeviceTemplate makeIOPadTemplate(Device parent, long w, long h, List<String> pinNames, boolean verbose, List<String> netNames, boolean bounds, String templateName,
			DeviceTemplate.Type dType) {
		Db db=OrbitIO.getCurDb();
				
		// Create a template for the device
		String deviceTemplateName = templateName;
		if(deviceTemplateName==null || deviceTemplateName.isEmpty()){
			// Size and pin names are joined with no separator between them: w=100, h=50, pins
			// ["A","B"] gives "IOPad_100x50A_B".
			deviceTemplateName = "IOPad_" + w + "x" + h + pinNames.stream().collect(Collectors.joining("_"));
		}
		DeviceTemplate dt=DeviceTemplate.getDeviceTemplate(parent.getSubstrate(), deviceTemplateName);
		if(dt!=null)
			return dt;
		if(verbose) 
			ALog.logInfo("Creating Template " + deviceTemplateName);
		
		dt=new DeviceTemplate(deviceTemplateName, parent.getSubstrate());
		ARect r;
		// bounds=true puts the corner at the origin; otherwise the rect is centred, so w=100, h=50
		// gives (-50,-25)..(50,25).
		if(bounds)
			r = new ARect(0,0,w,h);
		else 
			r = new ARect(-w/2, -h/2, w/2, h/2);			
		dt.setBounds(r);
		dt.setSourceType(DeviceTemplate.SourceType.USER);
		dt.setIsSynthesized(true);		
		dt.setType(dType);
		db.add(dt);
		
		// Create a pin
		long numPins = pinNames.size();
		// Null when the substrate has no bump layer; the null is still handed to the pin step.
		PadTemplate padT = getOrCreatePadTemplate(dt, db, bounds, numPins);
		// Pins must be made after the template is added to the db so Net.getOrCreate can attach
		// nets to it.
		makeIOPadPinTemplate(db, dt, padT, pinNames, netNames, bounds);
		
		return dt;
	}
	
	/**
	 * Pad template name is "PAD_WxH", plus "_N" when there is more than one pin: a 100x50 template
	 * with 2 pins gives "PAD_100x50_2". numPins must be at least 1 when the pad template is new,
	 * since the pad width divides by it.
	 */
	private static PadTemplate getOrCreatePadTemplate(DeviceTemplate deviceTemplate, Db db, boolean bounds, long numPins) {
		Substrate s=deviceTemplate.getSubstrate();
		// Takes the rectangular extent of the template's bounds, whatever shape they are.
		ARect r=deviceTemplate.getBounds().getBounds();
		Layer l=s.getBump();
		if(l==null)
			return null;
		String padName="PAD_" + Long.toString(r.width()) + "x" + Long.toString(r.height());
		if(numPins>1)
			padName=padName + "_" + Long.toString(numPins);
		// An existing pad template of that name is reused as is, even if it was built with the
		// other bounds setting.
		PadTemplate pt=PadTemplate.get(db, s, padName);
		if(pt==null){
			pt=PadTemplate.create(db, s, padName);
			ARect rpad;
			// For 100x50 and 2 pins: bounds=true gives a 25x12 pad (width/(2N), height/4);
			// otherwise a 50x50 pad (width/N, full height). Either way the pad is then centred on
			// the origin.
			if(bounds)
				rpad = new ARect(0, 0, r.width()/(2*numPins), r.height()/4);
			else
				rpad = new ARect(-r.width()/(2*numPins), -r.height()/2, r.width()/(2*numPins), r.height()/2);
			rpad.moveCenterTo(0, 0);
			LayerShape.create(db, l, pt, rpad);
		}
		return pt;
	}
	
	/**
	 * Adds one pin to an existing template and lays all pins out again across its width; returns
	 * null for an empty name or when the substrate has no bump layer.
	 */
	public static PinTemplate makeIOPadPinTemplate(DeviceTemplate deviceTemplate, String pinName, boolean verbose, String netName, boolean bounds) {
		
		if(pinName.isEmpty())
			return null;
		
		Db db=deviceTemplate.getDb();
				
		// Create a pin
		List<PinTemplate> pins = deviceTemplate.getPins().stream().collect(Collectors.toList());
		long numPins = pins.size() + 1;
		// Pad template is chosen for the new count, so adding a third pin to a 100x50 template
		// moves every pin onto "PAD_100x50_3".
		PadTemplate pt=getOrCreatePadTemplate(deviceTemplate, db, bounds, numPins);
		if(pt!=null) {
			// Empty or null net names put the pin on a shared NetUnused net inside this template.
			if(netName==null || netName.isEmpty()) netName="NetUnused";
			Net n=Net.getOrCreate(deviceTemplate, netName);
			assert(n != null) : "Could not get net " + netName;
			PinTemplate dtp=PinTemplate.create(n, pinName);
			dtp.setType(PinTemplate.Type.IOPAD);
			
			pins.add(dtp);
			// The cast assumes the template's bounds are an ARect.
			ARect r=(ARect) deviceTemplate.getBounds();
			// Width 100 and 3 pins gives xinc=33: bounds=true places pins at x=16, 49, 82 and
			// y=height/8; otherwise at x=0, 33, 66 and y=0.
			long xinc=r.width()/numPins;
			long i=0;
			for(PinTemplate p : pins){
				// Every pin, old and new, is switched to the pad template for the new pin count.
				p.setPadTemplate(pt);
				if(bounds)
					p.setLoc(new APoint2D(i*xinc + xinc/2, r.height()/8));
				else
					p.setLoc(new APoint2D(i*xinc, 0));
				i++;
			}		
			return dtp;
		}
		return null;
	}
	
	/**
	 * Creates one pin per name and spreads them evenly, as in the public overload. netNames that
	 * are null or empty put all pins on NetUnused; otherwise it is indexed by pin position, so it
	 * needs at least as many entries as pinNames. At least one pin name is needed, since the
	 * spacing divides by the count.
	 */
	private static List<PinTemplate> makeIOPadPinTemplate(Db db, DeviceTemplate deviceTemplate, PadTemplate pt, List<String> pinNames, List<String> netNames, boolean bounds) {
				
		// Create a pin
		long numPins = pinNames.size();
		List<PinTemplate> pins = new LinkedList<PinTemplate>();
		for(int i=0; i<numPins; i++) {
			String pinName = pinNames.get(i);
			String netName = (netNames==null || netNames.isEmpty()) ? "NetUnused" : netNames.get(i);
			Net n=Net.getOrCreate(deviceTemplate, netName);
			assert(n != null) : "Could not get net " + netName;
			PinTemplate dtp=PinTemplate.create(n, pinName);
			dtp.setType(PinTemplate.Type.IOPAD);			
			pins.add(dtp);
		}
		
		ARect r=(ARect) deviceTemplate.getBounds();
		long xinc=r.width()/numPins;
		long i=0;
		for(PinTemplate p : pins) {
			p.setPadTemplate(pt);
			if(bounds)
				p.setLoc(new APoint2D(i*xinc + xinc/2, r.height()/8));
			else
				p.setLoc(new APoint2D(i*xinc, 0));
			i++;
		}
		
		return pins;
	}

	/**
	 * Builds a macro template named name+"Template" whose bounds have the corner at the origin,
	 * places a device named name at the origin, and puts evenly spaced pins on all four sides. The
	 * substrate is looked up by key string.
	 */
	public static void makeMacro(String name, String parent, long w, long h, int sPins, int nPins, int wPins, int ePins, String pinLayer, long pinSize, String substrateKey){
		Db db=OrbitIO.getCurDb();
		
		// Get the parent DeviceTemplate
		Substrate s=(Substrate) db.getByKeyStr(Substrate.class, substrateKey);
		DeviceTemplate p=DeviceTemplate.getDeviceTemplate(s, parent);
		// When the parent is missing from that substrate, all templates in the db are scanned by
		// name; the method returns only if no template of that name exists anywhere.
		if(p==null){
			ALog.logError("There is no DeviceTemplate named '%s' is in current database.", parent);
			// Check if this is not already an instance
			boolean found=false;
			for(DeviceTemplate dto : db.getObjects(DeviceTemplate.class)){
				if(dto.getName().equals(parent)){
					found=true;
					break;
				}
			}
			if(!found)
				return;
		}
		
		// Create a template for the device
		DeviceTemplate t=new DeviceTemplate(name+"Template", s);
		ARect r=new ARect(0,0,w,h);
		t.setBounds(r);
		t.setSourceType(DeviceTemplate.SourceType.USER);
		t.setIsSynthesized(true);
		db.add(t);

		// Create the device
		Device d = new Device(name, p, t);
		d.setLoc(new APoint2D(0,0));
		d.setIsPlaced(true);
		db.add(d);
		Design currentDesign = Design.getDesign(db);
		
		// Create a pad template
		// All pins use the same one.
		PadTemplate pt=PadTemplate.create(db, s, name+"PadTemplate");
		ARect rpad=new ARect(0, 0, pinSize, pinSize);
		rpad.moveCenterTo(0, 0);
		Layer l = s.getLayer(pinLayer);
		LayerShape.create(db, l, pt, rpad);
		
		// Create pins on each side: south, north, west, east
		for(int side = 0; side < 4; side++){
			// Get the pin count, step size and start location
			int numPins;
			long pinSep;
			long x=0, y=0; 
			long xIncr, yIncr;
			if(side==0){
				numPins = sPins;
				pinSep = w/(numPins+1);
				x = 0; y=0; x+=pinSep; 
				xIncr=pinSep; yIncr=0;
			} else if(side==1){
				numPins = nPins;
				pinSep = w/(numPins+1);
				x = 0; y=h; x+=pinSep; 
				xIncr=pinSep; yIncr=0;
			} else if(side==2){
				numPins = wPins;
				pinSep = h/(numPins+1);
				x = 0; y=pinSep;
				xIncr=0; yIncr=pinSep;
			} else {
				numPins = ePins;
				pinSep = h/(numPins+1);
				x = w; y=pinSep; 
				xIncr=0; yIncr=pinSep;
			}
			
			// Add all pins/nets
			for(int i=0; i < numPins; i++){
				// Create the net
				String pinName = "P." + side + "_" + i;
				// Each pin gets its own net: side 2, index 0 gives net "P.2_0", pin template
				// name+"PinTemplate2_0" and instance name name+"P.2_0".
				Net n=new Net(t, pinName);
				db.add(n);
				// Create the pin
				PinTemplate dtp=PinTemplate.create(n, name+"PinTemplate"+side+"_"+i);
				dtp.setPadTemplate(pt);
				dtp.setLoc(new APoint2D(x,y));
				PinInstance dp = PinInstance.getPinInstance(d, dtp);
				dp.setPinInstanceName(name + pinName);
				// Update for the next pin
				x+=xIncr;
				y+=yIncr;
			}
		}
		
		// Binning and the view refresh run once, after every pin on all four sides exists.
		currentDesign.binAllDevices();
		OrbitIO.getApp().refreshCurrentView(false);
	}
	

	/**
	 * Makes a new uniquely named substrate with one layer "UserLayer", a BOARD template and a
	 * placed, synthesized board device at the origin.
	 */
	public static void makeBoard(String baseTemplateName, String baseInstanceName, long w, long h) {
		Db db=OrbitIO.getCurDb();
			
		// Create Substrate
		String substrateName = Substrate.getUniqueName(db, baseTemplateName+"_Substrate");
		Substrate s  = Substrate.create(db, substrateName);
		s.setSourceType(DeviceTemplate.SourceType.USER);
		Layer.create(s,"UserLayer");
		
		// Create PCB Template
		String templateName = baseTemplateName;
		int i = 0;
		boolean changedName = false;
		// Tries baseTemplateName, then base0, base1 and so on until no template of that name is on
		// the substrate.
		while(DeviceTemplate.getDeviceTemplate(s, templateName) != null){
			templateName = baseTemplateName + i++;
			changedName = true;
		}
		DeviceTemplate t=new DeviceTemplate(templateName, s);
		// Right and top edges use w-w/2 so odd sizes keep their full extent: w=101 spans -50..51.
		ARect r=new ARect(-w/2,-h/2,w-w/2,h-h/2);
		t.setBounds(r);
		t.setSourceType(DeviceTemplate.SourceType.USER);
		t.setIsSynthesized(true);
		t.setType(DeviceTemplate.Type.BOARD);
		db.add(t);
		
		// Create Device
		String deviceName = baseInstanceName;
		i = 0;
		changedName = false;
		Design currentDesign = Design.getDesign(db);
		// Instance names must be unique among the design's child devices; a renamed board is
		// logged.
		while(Device.getChildDevice(currentDesign, deviceName)!=null) {
			deviceName = baseInstanceName + i++;
			changedName = true;
		}
		if(changedName)
			ALog.logInfo("Board name changed to " + deviceName);
		Device d = new Device(deviceName, currentDesign, t);
		db.add(d);
		d.setLoc(new APoint2D(0, 0));
		d.setIsPlaced(true);
		d.setSynthesized(true);
	}
	
	/**
	 * Always builds a fresh, uniquely named template.
	 */
	public static Device makeDie(String baseTemplateName, String baseInstanceName, long w, long h, int sPins, int nPins, int wPins, int ePins, long wPin, long hPin){
		return makeDie(baseTemplateName, baseInstanceName, w, h, sPins, nPins, wPins, ePins, wPin, hPin, true);
	}

	/**
	 * Builds a DIE template and device with pins on all four edges, all on NetUnused. Arrays are
	 * ordered north, south, west, east. Horizontal steps split the width into n+3 gaps and
	 * vertical steps split the height into n+1 gaps: w=1000 with 7 north pins gives a step of 100.
	 */
	public static Device makeDie(String baseTemplateName, String baseInstanceName, long w, long h, int sPins, int nPins, int wPins, int ePins, long wPin, long hPin, boolean createNewTemplate){
	
		int numPins[] = {nPins, sPins, wPins, ePins};
		long stepPins[] = {w/(numPins[0]+3), w/(numPins[1]+3), h/(numPins[2]+1), h/(numPins[3]+1)};
		{
			long minStepX = Math.min(stepPins[0], stepPins[1]);
			long minStepY = Math.min(stepPins[2], stepPins[3]);
			// North and south rows start two steps in from the left edge, so 7 north pins at step
			// 100 run from x=-300 to 300. West and east columns sit one horizontal step in from
			// their edge, using the smaller of the two north/south steps.
			long xs[] = {-w/2 + stepPins[0]*2, -w/2+stepPins[1]*2,  -w/2+minStepX, w-w/2-minStepX};
			// North and south rows sit one vertical step in from the top and bottom edges, and
			// west and east columns start one of their own steps below the top.
			long ys[] = {h-h/2-minStepY, -h/2+minStepY, h-h/2-stepPins[2], h-h/2-stepPins[3]};
	
			long xIncrs[] = {stepPins[0], stepPins[1], 0, 0};
			// West and east pins are laid from the top downward, hence the negative increments.
			long yIncrs[] = {0, 0, -stepPins[2], -stepPins[3]};
			assert(numPins.length == stepPins.length);
			assert(numPins.length == xs.length);
			assert(numPins.length == ys.length);
			assert(numPins.length == xIncrs.length);
			assert(numPins.length == yIncrs.length);
	
			// Get Database
			Db db=OrbitIO.getCurDb();
	
			Substrate dieSubstrate = null;
			if(dieSubstrate == null){
				// Create Substrate
				String substrateName = Substrate.getUniqueName(db, baseTemplateName+"_Substrate");
				dieSubstrate = Substrate.create(db, substrateName);
				dieSubstrate.setSourceType(DeviceTemplate.SourceType.USER);
				dieSubstrate.setHeight(Design.micronToInternal(db, 100.0));
				for(int i = 1; i <= 6; i++)
					Layer.create(dieSubstrate, "M"+i);
	
				ALog.logWarn("No existing die substrate was found, created new substrate '%s'.", dieSubstrate.getName());
			}
	
			// Create template if not for updating existing instance
			String templateName = baseTemplateName;
			// With createNewTemplate=false an existing template of this name is reused and only
			// built when missing. Otherwise it is discarded and a free name is chosen: base,
			// base0, base1, and so on.
			DeviceTemplate t = DeviceTemplate.getDeviceTemplate(dieSubstrate, templateName);
			if(createNewTemplate){
				t = null;
				int i = 0;
				while(DeviceTemplate.getDeviceTemplate(dieSubstrate, templateName)!=null){
					templateName = baseTemplateName+i;
					i++;
				}
			}
			if(t==null) {
				t = new DeviceTemplate(templateName, dieSubstrate);
				ARect rc=new ARect(-w/2,-h/2,w-w/2,h-h/2);
				t.setBounds(rc);
				t.setSourceType(DeviceTemplate.SourceType.USER);
				t.setIsSynthesized(true);
				t.setType(DeviceTemplate.Type.DIE);
				db.add(t);
			}
				
			// Create Device
			Design design=Design.getDesign(db);
			String deviceName = baseInstanceName;
			int i = 0;
			// Instance names are made unique among the design's children by appending a counter.
			while(Device.getChildDevice(design, deviceName)!=null) {
				deviceName = baseInstanceName + i++;
			}
			Device d = new Device(deviceName, design, t);
			d.setLoc(new APoint2D(0,0));
			d.setIsPlaced(true);
			d.setSynthesized(true);
			db.add(d);
	
			// Create a pad template for all pins - this puts pins on metal 1
			PadTemplate pt = PadTemplate.create(db, dieSubstrate, "DiePadTemplate" + Long.toString(wPin) + "x" + Long.toString(hPin));
			ARect rpad = new ARect(0,0,wPin,hPin);
			rpad.moveCenterTo(0, 0);
			LayerShape.create(db, dieSubstrate.getM1(), pt, rpad);
	
			// Add all pins; every pin belongs to an 'Unused' net.
			Net unusedNet = Net.getOrCreate(t, "NetUnused");			
			// Side letters follow the array order: A north, B south, C west, D east, so pins are
			// named "A0", "A1", ..., "D0", and so on.
			char sideChar = 'A';
			for(i=0; i < numPins.length; i++){
				long x = xs[i];
				long y = ys[i];
				for(int j=0; j < numPins[i]; j++){
					// Create the Pin Template
					String pinName = sideChar + Integer.toString(j);
					PinTemplate dtp = PinTemplate.create(unusedNet, pinName);
					dtp.setPadTemplate(pt);
					dtp.setLoc(new APoint2D(x,y));
					dtp.setType(PinTemplate.Type.BALLPAD);
	
					// Create the Pin Instance
					PinInstance dp = new PinInstance(pinName, d, dtp);
					db.add(dp);
	
					// Update for the next pin
					x+=xIncrs[i];
					y+=yIncrs[i];
				}
				sideChar++;
			}
			return d;
		}
	}

	/**
	 * Wire-bond style package: fc=false.
	 */
	public static Device makePackage(String baseTemplateName, String baseInstanceName, boolean byNumber, long w, long h, int numRows, int numCols, int rings, int centerRows, int centerCols, long pinSize, long pinDx, long pinDy, AGeomUtil.CompassCorners pinStart, Integer perimeter) {
		return makePackage(baseTemplateName, baseInstanceName, byNumber, w, h, numRows, numCols, rings, centerRows, centerCols, pinSize, pinDx, pinDy, pinStart, perimeter, false);
	}
	
	/**
	 * Builds a PACKAGE substrate, template and device, then lays balls on a grid. Balls are placed
	 * in the outer rings and an optional centre block, or fill the whole array when rings is -1.
	 * byNumber=true takes row and column counts and derives the pitch; false takes the pitch and
	 * derives the counts. Every exit returns the device, even when no balls were made.
	 */
	public static Device makePackage(String baseTemplateName, String baseInstanceName, boolean byNumber, long w, long h, int numRows, int numCols, int rings, int centerRows, int centerCols, long pinSize, long pinDx, long pinDy, AGeomUtil.CompassCorners pinStart, Integer perimeter, boolean fc) {
		int pinCount = 0;
		Db db=OrbitIO.getCurDb();
		Design currentDesign = Design.getDesign(db);
		Unit unit = currentDesign.getUnit();
			
		// Create Substrate
		String substrateName = Substrate.getUniqueName(db, baseTemplateName+"_Substrate");
		Substrate s  = Substrate.create(db, substrateName);
		s.setSourceType(DeviceTemplate.SourceType.USER);
		s.setHeight(Design.micronToInternal(db, 200.0));
		Layer lBall = null;
		// Flip-chip stack: five 10-micron layers with indices 4 (Bump) down to 0 (BallLayer).
		if(fc) {
			Layer.create(s,"Bump", 4, Design.micronToInternal(db, 10.0));
			Layer.create(s,"Route1", 3, Design.micronToInternal(db, 10.0));
			Layer.create(s,"Route2", 2, Design.micronToInternal(db, 10.0));
			Layer.create(s,"Route3", 1, Design.micronToInternal(db, 10.0));
			lBall = Layer.create(s,"BallLayer", 0, Design.micronToInternal(db, 10.0));
		} else {
			s.setSourceType(DeviceTemplate.SourceType.USER);
			// Without a "package" default config, three layers are made: a jumper wire-bond layer,
			// a bond-finger signal layer and a ball signal layer at index 0. With a config, one
			// 50-unit signal layer is made per Layer element, in document order from index 0.
			Element e = Substrate.getDefaultLayerConfig("package");
			if(e == null) {
				Layer.create(s,"WireBondLayer", 2, unit.fromUser(25.0)).setType(Layer.LayerType.Jumper);
				Layer.create(s,"BondFingerLayer", 1, unit.fromUser(50.0)).setType(Layer.LayerType.Signal);
				lBall = Layer.create(s,"BallLayer", 0, unit.fromUser(50.0));
				lBall.setType(Layer.LayerType.Signal);
			} else {
				int i = 0;
				for(Element el : AXDomUtil.getChildElems(e, "Layer")) {
					String lName = el.getAttribute("name");
					Layer.create(s, lName, i++, unit.fromUser(50.0), Layer.LayerType.Signal);
				}
				// Substrate height is 50 microns per configured layer, e.g. 4 layers give 200.
				s.setHeight(Design.micronToInternal(db, i*50.0));
				lBall = s.getBottomLayer();
	
			}
		}
		
		// Create Package Template
		String templateName = baseTemplateName;
		int i = 0;
		boolean changedName = false;
		while(DeviceTemplate.getDeviceTemplate(s, templateName) != null){
			templateName = baseTemplateName + i++;
			changedName = true;
		}
		DeviceTemplate t=new DeviceTemplate(templateName, s);
		ARect r=new ARect(-w/2,-h/2,w-w/2,h-h/2);
		t.setBounds(r);
		t.setSourceType(DeviceTemplate.SourceType.USER);
		t.setIsSynthesized(true);
		t.setType(DeviceTemplate.Type.PACKAGE);
		db.add(t);
			
		// Create Device
		String deviceName = baseInstanceName;
		i = 0;
		changedName = false;
		while(Device.getChildDevice(currentDesign, deviceName) != null) {
			deviceName = baseInstanceName + i++;
			changedName = true;
		}
		if(changedName) {
			ALog.logInfo("Package name changed to " + deviceName);
		}
		Device d = new Device(deviceName, currentDesign, t);
		d.setLoc(new APoint2D(0,0));
		d.setIsPlaced(true);
		d.setSynthesized(true);
		db.add(d);
			
		// Create a pad template
		PadTemplate pt = PadTemplate.create(db, t.getSubstrate(), "PackagePadTemplate" + Long.toString(pinSize));
		ACircle cpad = new ACircle(0, 0, pinSize);
		LayerShape.create(db, lBall, pt, cpad);
		// With both counts zero the package is returned without balls.
		if(numRows==0 && numCols==0) {
			return d;
		} else {
			long x, y, dx, dy;
			long edgeX, edgeY;
			if(!byNumber){
				// A zero pitch returns early, before the counts are divided by it.
				if((pinDx==0)||(pinDy==0)) {
					return d;
				}
				if(perimeter == null) {
					// Counts fill the body and the grid is centred: w=10000 with pinDx=800 gives
					// 12 columns and an edge inset of (10000-11*800)/2 = 600.
					numCols = (int) (w/pinDx);
					numRows = (int) (h/pinDy);
					dx = pinDx; dy = pinDy;
					edgeX = (w-(numCols-1)*dx)/2;
					edgeY = (h-(numRows-1)*dy)/2;
				} else {
					// With a perimeter, perimeter-pinSize/2 is kept clear on each side, and the
					// first ball sits perimeter+pinSize in from the edge.
					numCols = (int) ((w-(perimeter-pinSize/2)*2)/pinDx);
					numRows = (int) ((h-(perimeter-pinSize/2)*2)/pinDy);
					dx = pinDx; dy = pinDy;
					edgeX = perimeter+pinSize; edgeY = perimeter+pinSize;
				}
				ALog.logInfo("There are " + numRows + " rows and " + numCols + " columns");
			} else
			{
				// Pitch splits the body into count+1 gaps and is then cut to a whole number of
				// user units by the long cast.
				dx=w/(numCols+1); dy=h/(numRows+1);
				dx = unit.fromUser((long) unit.toUser(dx));
				dy = unit.fromUser((long) unit.toUser(dy));
				if(perimeter == null) {
					edgeX = dx; edgeY = dy;
				} else {
					edgeX = perimeter; edgeY = perimeter;
				}
				// Spacing is reported in microns using integer division.
				ALog.logInfo("Ball spacing: " + dx/Design.micronToInternal(db,1.0) + " by " + dy/Design.micronToInternal(db,1.0));
			}
			// When rings are used, each axis needs 2*rings plus the centre count: 2 rings and 4
			// centre columns need at least 8 columns; otherwise an error is logged and the package
			// is returned without balls.
			if((rings>=0)&&(numCols < rings*2+centerCols)){
				ALog.logError("Column count is less than %d needed to create %d rings and %d center columns.", rings*2+centerCols, rings, centerCols);
				return d;
			} else {
				if((rings>=0)&&(numRows < rings*2+centerRows)){
					ALog.logError("Row count is less than %d needed to create %d rings and %d center rows.", rings*2+centerRows, rings, centerRows);
					return d;
				}
			}
			long startX;
			// The start corner sets the first ball, inset by the edge, and flips the signs of dx
			// and dy so the rows and columns run away from that corner. Any other corner value
			// returns without balls.
			if(pinStart == AGeomUtil.CompassCorners.NW) {
				dy=-dy;
				x=startX=-w/2+edgeX;y=h-h/2-edgeY;
			} else if(pinStart == AGeomUtil.CompassCorners.NE) {
				dx=-dx;dy=-dy;
				x=startX=w-w/2-edgeX; y=h-h/2-edgeY;
			} else if(pinStart == AGeomUtil.CompassCorners.SE) {
				dx=-dx;
				x=startX=w-w/2-edgeX; y=-h/2+edgeY;
			} else if(pinStart == AGeomUtil.CompassCorners.SW) {
				x=startX=-w/2+edgeX; y=-h/2+edgeY;
			} else { 
				return d; 
			}
			// Re-centres the grid on the origin. Example: w=1000, 4 columns, SW, dx=200:
			// startX=-300, offset=-300+200*1+100=0, giving balls at -300, -100, 100 and 300. With
			// 3 columns and dx=250, offset=-250+0+250=0, giving balls at -250, 0 and 250.
			if(byNumber) {
				long offset = startX + dx*(numCols/2 - 1);
				if(numCols % 2 == 0)
					offset += dx/2;
				else
					offset += dx;
				x -= offset;
				startX -= offset;
				offset = y + dy*(numRows/2 - 1);
				if(numRows % 2 == 0)
					offset += dy/2;
				else 
					offset += dy;
				y -= offset;
			}
			Net unusedNet = Net.getOrCreate(t, "NetUnused");
			// Row letters leave out I, O, Q, S, X and Z.
			String jedecAlphabet = "ABCDEFGHJKLMNPRTUVWY";
			long alphabetLen = JedecAlphabet.getLength();
			String rowBase = "";
			String rowString = "";
			int rowChar = 0;
			// 1-based inclusive row and column ranges of the centre block: numRows=10 with
			// centerRows=4 gives rows 4..7, leaving 3 on each side. Null when rings is negative.
			int centerRang[] = rings<0 ? null : new int[] { (numRows-centerRows+1)/2+1,(numRows-centerRows+1)/2+centerRows,
						(numCols-centerCols+1)/2+1,(numCols-centerCols+1)/2+centerCols};
			// When the leftover count is odd, the centre block is shifted half a pitch on that
			// axis so it sits midway in the grid.
			long centerOffset[] = new long[] { ((numRows-centerRows)%2)==0 ? 0 : dy/2,
						((numCols-centerCols)%2)==0 ? 0 : dx/2};
			for(int row = 1; row<=numRows; row ++) {
				rowString = rowBase + jedecAlphabet.charAt(rowChar);
				boolean centerPort = false;
				for(int col = 1; col <= numCols; col++){
					// Ring number is the distance to the nearest edge, 1 being outermost: row 2,
					// column 9 of a 10x10 grid is ring 2.
					int thisOuterRow = Math.min(row, numRows-row+1);
					int thisOuterCol = Math.min(col, numCols-col+1);
					int thisOuterRing = Math.min(thisOuterRow, thisOuterCol);
					// centerPort is reset per row and only recomputed inside the centre row range.
					if((rings>=0)&&(row>=centerRang[0])&&(row <=centerRang[1]))
						if((col>=centerRang[2])&&(col<=centerRang[3])) {
							centerPort = true;
						} else 
							centerPort = false;
					if(rings==-1 || thisOuterRing <= rings || centerPort) {
						// Names are row letters plus the 1-based column, e.g. "A1" or "B12".
						String pinName = rowString + Integer.toString(col);
						PinTemplate dtp = PinTemplate.create(unusedNet, pinName);
						dtp.setPadTemplate(pt);
						if(centerPort)
							dtp.setLoc(new APoint2D(x-centerOffset[1],y-centerOffset[0]));
						else
							dtp.setLoc(new APoint2D(x,y));
						dtp.setType(PinTemplate.Type.BALLPAD);
						PinInstance dp = PinInstance.getPinInstance(d, dtp);
						dp.setPinInstanceName(pinName);
						pinCount++;
					}
					// x advances even for skipped positions, so every ball stays on the grid.
					x+=dx;
				}
				rowChar++;
				// After alphabetLen rows the letter restarts and a prefix is taken from
				// jedecAlphabet at index row/alphabetLen-1. For example, if alphabetLen is 20, row
				// 21 is "AA" and row 41 is "BA". Once that index passes the alphabet, the row
				// number itself becomes the prefix.
				if(rowChar>=alphabetLen) {
					rowChar = 0;
					int index=(int)(row/alphabetLen)-1;
					if(index>=jedecAlphabet.length())
						rowBase="" + row;
					else 
						rowBase = ""+jedecAlphabet.charAt(index);
				}
				// Each row restarts at the corner column; y moves one pitch, in the direction set
				// by the start corner.
				x=startX;
				y+=dy;
			}
			ALog.logInfo( "" + pinCount + " pins were created");
			return d;
		}
	}
	
	/**
	 * Returns the cell under the named header; an unknown header or a row too short for it gives
	 * "".
	 */
	protected static String getColumnData(String colName, ArrayList<String> headers, String[] rowData){
		int c = headers.indexOf(colName);
		if((c>=0) && c < rowData.length)
			return rowData[c];
		return "";
	}	


	/**
	 * Overloads differ only in argument order and defaults: null strings, pinSize 0 and width or
	 * height of 0 all leave the DeviceFactory settings untouched.
	 */
	public static void makeDevice(String name, String dType, String csvPath,double pinSize,  String substrate, String layer,  String padShapeStyle) {
		makeDevice(name, csvPath, pinSize, substrate, layer, padShapeStyle, dType, 0, 0);
	}
	
	public static void makeDevice(String name, String dType, String csvPath,double pinSize,  String substrate, String layer,  String padShapeStyle, long width, long height) {
		makeDevice(name, csvPath, pinSize, substrate, layer, padShapeStyle, dType, width, height);
	}
	
	public static void makeDevice(String name, String dType, long width, long height) {
		makeDevice(name, null, 0.0, null, null, null, dType, width, height);
	}
	public static void makeDevice(String name, String dType, String substrate) {
		makeDevice(name, null, 0.0, substrate, null, null, dType, 0,0);
	}	
	
	public static void makeDevice(String name, String dType, String substrate, long width, long height) {
		makeDevice(name, null, 0.0, substrate, null, null, dType, width, height);
	}
	
	/**
	 * squarePad picks the Square or Circle pad style name.
	 */
	public static void makeDevice(String name,String csvPath,double pinSize,  String substrate, String layer, boolean squarePad, String dType) {
		makeDevice(name, csvPath, pinSize, substrate, layer, squarePad ? PadTemplate.PadShapeStyle.Square.name() : PadTemplate.PadShapeStyle.Circle.name(), dType, 0, 0);
	}
	
	public static void makeDevice(String name,String csvPath,double pinSize,  String substrate, String layer, boolean squarePad, String dType, long width, long height) {
		makeDevice(name, csvPath, pinSize, substrate, layer, squarePad ? PadTemplate.PadShapeStyle.Square.name() : PadTemplate.PadShapeStyle.Circle.name(), dType, width, height);
	}
		
	public static Device makeDevice(String name, String csvPath,double pinSize,  String substrate, String layer, String padShapeStyle, String dType) {
		return makeDevice(name, csvPath, pinSize, substrate, layer, padShapeStyle, dType, 0, 0);
	}

	
	public static Device makeDevice(String name, String csvPath,double pinSize,  String substrate, String layer, String padShapeStyle, String dType, long width, long height) {
		// Type names must match a DeviceTemplate.Type constant exactly, or valueOf throws
		// IllegalArgumentException.
		DeviceTemplate.Type type = DeviceTemplate.Type.valueOf(dType);
		return makeDevice(name, csvPath, pinSize, substrate, layer,padShapeStyle, type, width, height);
	}
	public static Device makeDevice(String name,String csvPath,double pinSize,  String substrate, String layer, boolean squarePad, DeviceTemplate.Type type) {
		return makeDevice(name, csvPath, pinSize, substrate, layer, squarePad ? PadTemplate.PadShapeStyle.Square.name() : PadTemplate.PadShapeStyle.Circle.name(), type);
	}	
	/**
	 * Only the arguments that are given override the factory: a non-null substrate, layer, CSV
	 * path or style, a non-zero pin size, and a size only when both width and height are positive.
	 */
	public static Device makeDevice(String name, String csvPath, double pinSize, String substrate, String layer,
			String padShapeStyle, DeviceTemplate.Type type, long width, long height) {
		DeviceFactory f = new DeviceFactory(OrbitIO.getCurDb());
		if (substrate != null) f.setSubstrateName(substrate);
		if (layer != null) f.setLayerName(layer);
		if (csvPath != null) f.setPinFile(csvPath);
		if (pinSize != 0) f.setPinSize(pinSize);
		if (padShapeStyle != null) f.setPadShape(PadTemplate.PadShapeStyle.valueOf(padShapeStyle));
		if (width > 0 && height > 0) {f.setWidth(width);f.setHeight(height);}
		return f.createDevice(name, type);
	}
	/**
	 * Sets a second pin size and uses the factory's own substrate, layer and outline.
	 */
	public static Device makeDevice(String name, String csvPath,double pinSize, double pinSize2, String padShapeStyle, String dType) {
		DeviceFactory f = new DeviceFactory(OrbitIO.getCurDb());
		DeviceTemplate.Type type = DeviceTemplate.Type.valueOf(dType);

		if (csvPath != null) f.setPinFile(csvPath);
		if (pinSize != 0) f.setPinSize(pinSize);
		if (pinSize2 != 0) f.setPinSizeB(pinSize2);
		if (padShapeStyle != null) f.setPadShape(PadTemplate.PadShapeStyle.valueOf(padShapeStyle));

		return f.createDevice(name, type);
	}	
	
	/**
	 * Same as the sized overload, but the outline is always left to the factory.
	 */
	public static Device makeDevice(String name,String csvPath, double pinSize, String substrate, String layer, String padShapeStyle, DeviceTemplate.Type type) {
		DeviceFactory f = new DeviceFactory(OrbitIO.getCurDb());

		if (substrate != null) f.setSubstrateName(substrate);
		if (layer != null) f.setLayerName(layer);
		if (csvPath != null) f.setPinFile(csvPath);
		if (pinSize != 0) f.setPinSize(pinSize);
		if (padShapeStyle != null) f.setPadShape(PadTemplate.PadShapeStyle.valueOf(padShapeStyle));

		return f.createDevice(name, type);
	}
	
	/**
	 * Returns the colour of the first personality of the given type whose name matches ignoring
	 * case, searching templates in the db's iteration order; null when none matches.
	 */
	public static Color getPersonalityColor(Db db, String personalityName, Personality.Type type) {
		for(DeviceTemplate t:db.getObjects(DeviceTemplate.class)) { 			
			Optional<Personality> personality = Personality.getPersonalities(t, type)
				.filter(p -> p.getName().equalsIgnoreCase(personalityName))
				.findFirst();
			if(personality.isPresent()) {
				return personality.get().getColor();
			}
		}
		return null;
	}


}

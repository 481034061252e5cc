/*
 * Builds a synthesized cover cell over an interface device and fills it with bump pads laid out in
 * columns from user patterns, mapping nets so that each bump and its io port share a net name.
 * decorate() collects io ports from the input blocks that are not ignored and copies every block
 * to the output. deriveEnvironment() then snaps the pitches and creates the cover template, cover
 * cell and bump pad. After that, either doByReference() or doBySequence() places bumps through
 * addBumpAt(), which grows coverCellRect, and the finished cover cell is added to the output.
 * Setters take user units, and addPattern() captures the current dx/dy, so pitch setters must be
 * called before the patterns they should affect.
 */
package com.velvevik.decorators;

import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPinT;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.iov.IOViewDecorator;
import com.velvevik.orbit.ui.wb_route.RouterInterface;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BumpFactoryDecorator  extends IOViewDecorator{
	/**
	 * One pattern column: dx is the x step from the previous column to this one, dy is the row
	 * pitch inside it, and patterns holds the entries in placement order, starting at startDy with
	 * y increasing.
	 */
	class BumpColumnDesc{
		long dx;
		long dy;
		String[] patterns;
	}
	
	/**
	 * In decorate(), blocks whose last device has a template with this name contribute no io
	 * ports, but they are still copied to the output.
	 */
	public void addIgnoreTemplateName(String templateName) {
		ignoreTemplateNames.add(templateName);
	}
	/**
	 * Database units per micron, so the defaults below are micron values, e.g. an 85 µm pitch is
	 * 85 * unitPerMicron.
	 */
	long unitPerMicron = Design.getDefaultUnitDistDbuCount();
	long startDx = 0 ;
	long startDy = 0 ;
	/**
	 * Default column and row pitch; addPattern copies the current values into each new column, so
	 * later changes do not reach columns that were already added.
	 */
	long dx = 85 * unitPerMicron;
	long dy = 85 * unitPerMicron;
	long maxXDist = 2000 * unitPerMicron;
	long bumpDiameter = 64 * unitPerMicron;
	long bumpToIoPadDist = 10 * unitPerMicron;
	double scale = 1;
	boolean stagger = false;
	boolean oppositeStagger = false;
	int maxRows = 5;
	int extraRows = 0;
	String bumpLayerName = "AP";
	Unit unit;
	boolean createBumpDevices = false; // if set, each bump is its own device inside the cover cell; otherwise bumps are pins placed directly on the cover cell
	String bumpTemplateName; // if set, the existing device template used for bump devices
	

	
	public void setStagger(boolean stagger) {
		this.stagger = stagger;
	}
	
	public void setOppositeStagger(boolean oppositeStagger) {
		this.oppositeStagger = oppositeStagger;
	}
	
	/**
	 * When positive, stagger parity is taken from the column index modulo this size; with size 3,
	 * columns 0..5 give 0,1,2,0,1,2, so columns 1 and 4 are shifted.
	 */
	int staggerRepeatSize = 0;
	public void setStaggerRepeat(int repeatSize) {
		this.staggerRepeatSize = repeatSize;
	}

	
	public void setBumpLayerName(String bumpLayerName) {
		this.bumpLayerName = bumpLayerName;
	}
	
	/**
	 * Converts from user units to database units through unit, which the constructor sets.
	 */
	public void setDx(double dx) {
		this.dx = unit.fromUser(dx);
	}
	
	public void setDy(double dy) {
		this.dy = unit.fromUser(dy);
	}
	
	public void setStartDx(double dx){
		this.startDx = unit.fromUser(dx);
	}
	
	public void setStartDy(double dy){
		this.startDy = unit.fromUser(dy);
	}
	
	public void setBumpDiameter(double d) {
		this.bumpDiameter = unit.fromUser(d);
	}
	
	public void setMaxXDist(double d) {
		this.maxXDist = unit.fromUser(d);
	}
	
	public void setMaxRows(int rows) {
		this.maxRows = rows;
	}
	
	/**
	 * Applied once in decorate() to startDx, startDy, dx, dy and bumpDiameter; column pitches
	 * already stored by addPattern are not multiplied.
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}
	
	/**
	 * In doBySequence, after the last column the pattern restarts at the first column, with pad
	 * indices offset by the number of pads processed so far; setNoRepeat stops after one pass.
	 */
	boolean repeat = true;
	public void setNoRepeat() {
		this.repeat = false;
	}
	
	boolean align = false;
	public void setAlign(boolean align) {
		this.align = align;
	}
	
	boolean adaptive = false;
	public void setAdaptive(boolean adaptive) {
		this.adaptive = adaptive;
	}
	
	/**
	 * When false, decorate() uses doByReference, where entries are device/pin references or net
	 * names; repeating is also turned off.
	 */
	boolean bySequence = true ;
	public void setBySequence(boolean bySequence) {
		this.bySequence = bySequence;
		if(bySequence==false) {
			repeat = false;
		}
			
	}
	
	/**
	 * Unions the bounds of every port's pad template, each mapped by the port transform
	 * pre-concatenated with the path transform; returns null when no port has a pad template with
	 * bounds.
	 */
	protected ARect getIOPadRect(PinInstance ioPin, DevicePath path) { 
		AffineTransform t = path.getTransform();
		// see if it belongs to a template's port
		PinTemplate ioPinTemplate = ioPin.getPinTemplate();
		ARect bounds = null;
		for( PortTemplate portTmplt : ioPinTemplate.getPortTemplates()){
			AffineTransform xform = portTmplt.getTransform();
			// port transform is relative to the the 
			// pin transform, so we need to pre-concatenate it
			if(xform!=null) {
				xform.preConcatenate(t);
			}else {
				xform = t;
			}
			PadTemplate pt = portTmplt.getPadTemplate();
			if( pt==null) 
				continue;
			
			ARect r = pt.getBounds(null);

			
			if(r!=null) {
				r = r.transform(xform).getBounds();
			
				if(bounds==null)
					bounds=r;
				else
					bounds.expand(r);
			}
		}
		return bounds;
	}
	
	ArrayList<BumpColumnDesc> bumpColumnArray = new ArrayList<BumpColumnDesc>();
	
	
	// each pattern is a comma separated column of entries
	public void addPattern(String netPattern){
		// Spaces are removed first, so "1, 2" and "1,2" give the same column; split with limit 0
		// drops trailing empty entries, e.g. "1,2,," yields two entries.
		netPattern = netPattern.replaceAll(" ","");
		String[] p = netPattern.split(",", 0);
		BumpColumnDesc bc = new BumpColumnDesc();
		bc.patterns = p;
		bc.dx = dx;
		bc.dy = dy;
		bumpColumnArray.add(bc);
	}
	
	public void createBumpDevices(boolean mode){
		this.createBumpDevices = mode;
	}
	public void setBumpTemplate(String bumpTemplateName) {
		this.bumpTemplateName = bumpTemplateName;
	}
	
	protected void doByReference(){
		long startY = startDy;
		long curX = startDx;
		long curY = startY;
		// Opposite stagger shifts column 0 by half a pitch, matching the rule below that shifts
		// even columns.
		if(oppositeStagger){
			curY += bumpColumnArray.get(0).dy/2;
		}
		int curCol = 0;
		int ith = 0 ;
		for(BumpColumnDesc bcd : bumpColumnArray){
			for(String p : bcd.patterns){
				String bumpName = "Bump"+ ith++;
				
				if(p.startsWith(delim)){
					// For "@U1@A" the second delimiter is at index 3, giving device "U1" and port
					// "A"; an index of 1 (empty device name) or -1 (no second delimiter) is
					// rejected.
					int otherDelim = p.indexOf(delim, 1) ;
					if(otherDelim>1){
						String devName = p.substring(1, otherDelim);
						String portName = p.substring(otherDelim +1);
						Device d = interfaceDevice.getTemplate().getChild(devName);
						if(d!=null){
							PinInstance pi = d.getPinByName(portName);
							if(pi!=null){
								HierPinT ioPort = new HierPinT(d.getADevicePath(),pi);
								String bumpNetName;
								// A die net that is in use gives its name to the bump; otherwise a
								// name is built from the path, e.g. "top_io3_PAD".
								Net dieNet = ioPort.getSubstrateNet();
								if(dieNet.isUnused()) {
									bumpNetName = makeANetNameFromIOPort(ioPort);
								}else {
									bumpNetName = dieNet.getName();
								}

								// An unconnected io pin gets a new net named "device:pin" so that
								// addBumpAt can map it to the bump net.
								if(ioPort.getNet().isUnused()){
									Net ioPortNet = Net.create(ioPort.getPath().getDeviceTemplate(), ioPort.getPath().getLast().getName()+":"+ioPort.getPin().getName());
									ioPort.getPin().setNet(ioPortNet);
								}
								addBumpAt(ioPort, curX, curY, bumpName, bumpNetName);
							}else{
								ALog.logWarn("Can not find a pin called " + portName + " on device "+devName);
							}
						}else{
							ALog.logWarn("Can not find device "+ devName+ "on interface " + interfaceDevice.getName());						
						}
					}else{
						ALog.logWarn("Irregular formed device/pin reference "+ p);
					}
				}else {
					addBumpAt(null, curX, curY, bumpName, p);
				}
				curY += bumpColumnArray.get(curCol).dy;
			}
			curCol ++;
			// Breaks before stepping x, so no step is added after the last column.
			if(curCol >= bumpColumnArray.size())
				break;
			// The x step comes from the next column's own dx; with stagger, column 1 with an 85 µm
			// dy starts half a pitch (integer-divided database units) above startY.
			curX += bumpColumnArray.get(curCol).dx;
			curY = startY;
			if(staggerRepeatSize>0){
				int colInSequence = curCol % staggerRepeatSize ;
				if(stagger && colInSequence %2 ==1){
					curY += bumpColumnArray.get(curCol).dy/2;
				}else if(oppositeStagger && colInSequence %2 !=1){
					curY += bumpColumnArray.get(curCol).dy/2;
				}
			}else{
				if(stagger && curCol %2 ==1){
					curY += bumpColumnArray.get(curCol).dy/2;
				}else if(oppositeStagger && curCol %2 !=1){
					curY += bumpColumnArray.get(curCol).dy/2;
				}
			}
        }
	}
	
	ArrayList<String> ignoreTemplateNames = new ArrayList<String>();
	@Override
	public void decorate() {
		// Nothing is done without input blocks; deriveEnvironment also reads input.get(0).
		if(this.input.size()==0){
			return ;
		}
		if(scale!=1.){
			ALog.logInfo("All dimensions will be scaled by " + scale);
			startDx = (long) (startDx * scale);
			ALog.logInfo("startDx "+ startDx);
			startDy = (long) (startDy * scale);
			ALog.logInfo("startDy "+ startDy);
			dx = (long) (dx * scale);
			ALog.logInfo("dx "+ dx);
			dy = (long) (dy * scale);
			ALog.logInfo("dy "+ dy);
			bumpDiameter= (long) (bumpDiameter * scale);
			ALog.logInfo("Bump Diameter "+ bumpDiameter);
		}
		
		// collect the io ports of all blocks that are not ignored
		for (IOViewBlock iovb: input){
			Device thisPinDevice = iovb.getDevicePath().getLast(); 
			DeviceTemplate dt = thisPinDevice.getTemplate();
			if(ignoreTemplateNames.contains(dt.getName()))  {
				ALog.logInfo("Ignoring " + iovb.getDevicePath().toString());
			}else {
				List<PinTemplate> ioPorts = dt.getIOPorts();
				// Port order follows the template's getPins order, keeping only pins that appear
				// in the io port list; doBySequence re-sorts them by x.
				for (PinTemplate thisPinTemplate:dt.getPins()){
					if(ioPorts.contains(thisPinTemplate)){
						ioPortList.add(new HierPinT(iovb.getDevicePath(), thisPinTemplate));
					}
				}
			}
			copyToOutput(iovb);
		}
		
		// Must run before any placement, because it creates the cover template, cover cell and pad
		// template that addBumpAt uses.
		deriveEnvironment();
	    // The adaptive branch only sizes the cover to the interface bounding box; it places no
	    // bumps and does not add the cover cell to the output.
	    if(adaptive==true){
	    	doAdaptive();
	    }else{
	    	// With no patterns, the cover template and cell created by deriveEnvironment remain
	    	// but are not added to the output.
	    	if(this.bumpColumnArray.size()==0)
	    		return ;
	    	if(bySequence==false){
				// let's generate bumps based on pattern
				doByReference();	    	
			}
			else{
				doBySequence();
				
			}
			// coverCellRect starts as (0,0,0,0) and is expanded by each bump, so the final bounds
			// always include the origin.
			coverTemplate.setBounds(coverCellRect);

			addToOutput(coverCell, coverCell.getName(), coverCell.getTemplate().getName(), 0,0);
	    }

	}

	protected void doAdaptive(){
	
		
		
		ARect interfaceBB= interfaceDevice.getTemplate().getBB();
		
		coverCellRect = new ARect(interfaceBB);
		
	
		coverTemplate.setBounds(coverCellRect);
	}	
	protected void deriveEnvironment(){
		// The interface is the last device on the first input's parent path, and dpBase is the
		// path above it; every bump path is built as dpBase, interface, cover.
		interfaceDevice = this.input.get(0).getParent().getDevicePath().getLast();
		mSubstrate = interfaceDevice.getSubstrate();
		dpBase = this.input.get(0).getParent().getDevicePath().getParent();
		
		// grid must have even MG values
		NamedGrid ng = NamedGrid.get(mSubstrate, "Manufacturing Grid");
		AGrid grid = null;
		if( ng!=null) {
			grid = ng.getGrid();
		}
		else
			grid = new AGrid(5, 5, 0, 0);
		// Pitches are snapped to twice the manufacturing grid so that half pitches used for
		// stagger stay on the grid; with the fallback grid of 5, values snap to a grid of 10.
		long doubledGridX = grid.getDeltaX()*2 ;
		long doubledGridY = grid.getDeltaY()*2 ;
		
		long snapDx = AGridUtil.snap(dx, 0, doubledGridX);
		if(snapDx!=dx) {
			ALog.logWarn("Snapping bump dx to " + unit.toUser(snapDx));
			dx = snapDx;
		}
		long snapDxStart = AGridUtil.snap(startDx, 0, doubledGridX);
		if(snapDxStart!=startDx) {
			ALog.logWarn("Snapping bump startDx to " + unit.toUser(snapDxStart));
			startDx = snapDxStart;
		}
		long snapDy = AGridUtil.snap(dy, 0, doubledGridY);
		if(snapDy!=dy) {
			ALog.logWarn("Snapping bump dy to " + unit.toUser(snapDy));
			dy = snapDy;
		}
		long snapDyStart = AGridUtil.snap(startDy, 0, doubledGridY);
		if(snapDyStart!=startDy) {
			ALog.logWarn("Snapping bump startDy to " + unit.toUser(snapDyStart));
			startDy = snapDyStart;
		}
		// Column pitches are snapped the same way, but without a warning.
		for(BumpColumnDesc bcd: bumpColumnArray) {
			 long snapdx = AGridUtil.snap(bcd.dx, 0, doubledGridX);
			 bcd.dx = snapdx;
			 long snapdy = AGridUtil.snap(bcd.dy, 0, doubledGridY);
			 bcd.dy = snapdy;
			 
		}
		
		String deviceName = "CoverFor"+interfaceDevice.getName();
		
		// The cover template is named "CoverFor" plus the interface name, and its device sits at
		// the origin in the parent template of the first input's path.
		coverTemplate = DeviceTemplate.create(mSubstrate, deviceName, true);
		coverTemplate.setType(DeviceTemplate.Type.COVER);
		// Placeholder bounds; decorate or doAdaptive later replaces them.
		coverTemplate.setBounds(new ARect(0, 0, 1, 1));
		coverCell = Device.create(db, deviceName, coverTemplate,input.get(0).getDevicePath().getParent().getDeviceTemplate());
		coverCell.setLoc(new APoint2D(0, 0));
		coverCell.setSynthesized(true);
		coverTemplate.setIsSynthesized(true);

		bumpTemplate = null;
		// A named bump template must already exist, otherwise an IllegalArgumentException stops
		// decoration; this branch creates no pad template.
		if(bumpTemplateName!=null && !bumpTemplateName.isEmpty()) {
			bumpTemplate = DeviceTemplate.getDeviceTemplate(mSubstrate, bumpTemplateName);
			if(bumpTemplate==null) {
				throw new IllegalArgumentException(String.format("Design should have device template %s for bump!", bumpTemplateName));				
			}
		}else {
			if(createBumpDevices){
				bumpTemplate = DeviceTemplate.create(mSubstrate, "BUMP", true);
				bumpTemplate.setSubstrate(mSubstrate);
				bumpTemplate.setType(DeviceTemplate.Type.BUMP);
				bumpTemplate.setBounds(new AOctagon(bumpDiameter / 2, grid));
			}
			
			padTemplateForBump = PadTemplate.create(db, mSubstrate, "CoverBump");
			Layer bumpLayer = Layer.get(db, mSubstrate, bumpLayerName);
			// If the layer is missing, the pad template is left without a shape and the method
			// returns early.
			if(bumpLayer==null) {
				ALog.logWarn("Layer " + bumpLayerName + " does not exist on the substrate of "+dpBase);
				return;
			}
			// The pad shape is an octagon built with half the bump diameter and the snapping grid.
			AGeom padShape = new AOctagon(bumpDiameter / 2, grid);
			LayerShape.create(OrbitIO.getCurDb(), bumpLayer, padTemplateForBump, padShape);
		}

	}
	
	String delim = "@";
	public void setDelim(String delim) {
		this.delim = delim;
	}
	/**
	 * Creates a BUMPPAD pin template named bumpName. With bump devices it goes on the shared
	 * "BumpNet" of the bump template, on a new device at (x, y) with the pin at the device origin.
	 * Otherwise it goes on a cover-template net named after the bump, with the pin at (x, y). The
	 * bump net and, when given, the io port net are both mapped to bumpNetName, which joins them
	 * by name; a null bumpNetName maps nothing.
	 */
	protected void addBumpAt(HierPinT ioPort, long x, long y, String bumpName, String bumpNetName) {
		// block out a place 
		Net netOnBumpPin;
		PinTemplate pt;
		if(createBumpDevices) {
			// All bump pins on the bump template share this one net, which is reused if it already
			// exists.
			netOnBumpPin = bumpTemplate.getNet("BumpNet");
			if(netOnBumpPin==null)
				netOnBumpPin = Net.create(bumpTemplate,  "BumpNet");
			pt = PinTemplate.create(netOnBumpPin, bumpName);
		}else {
			netOnBumpPin = coverTemplate.getNet(bumpName);
			if(netOnBumpPin==null)
				netOnBumpPin = Net.create(coverTemplate,  bumpName);
			pt = PinTemplate.create(netOnBumpPin, bumpName);
		}
		
		pt.setPadTemplate(padTemplateForBump);
		pt.setType(PinTemplate.Type.BUMPPAD);
		if(createBumpDevices) {
			Device thisBumpDevice = Device.create(db, bumpName, bumpTemplate, coverTemplate);
			DevicePath bumpPath = new DevicePath(dpBase);
			bumpPath.add(interfaceDevice);
			bumpPath.add(coverCell);
			bumpPath.add(thisBumpDevice);
			thisBumpDevice.setLoc(new APoint2D(x, y));
			pt.setLoc(new APoint2D(0,0));
			PinInstance.create(db, bumpName, thisBumpDevice, pt);
			if(bumpNetName!=null)
				NetMap.mapThroughPath(bumpPath, netOnBumpPin, bumpNetName);
			// The bump device's local box is expressed in cover coordinates, the same frame as
			// coverCellRect.
			coverCellRect.expand(thisBumpDevice.getLocalBB());
		}else {
			DevicePath bumpPath = new DevicePath(dpBase);
			bumpPath.add(interfaceDevice);
			bumpPath.add(coverCell);
			pt.setLoc(new APoint2D(x, y));
			PinInstance.create(db, bumpName, coverCell, pt);
			if(bumpNetName!=null)
				NetMap.mapThroughPath(bumpPath, netOnBumpPin, bumpNetName);
			coverCellRect.expand(pt.getBounds());
		}
		if(ioPort!=null && bumpNetName!=null) {
			NetMap.mapThroughPath(ioPort.getPath(), ioPort.getNet(), bumpNetName);
		}
	}
	DevicePath dpBase;
	DeviceTemplate coverTemplate; 
	Device coverCell;
	Device interfaceDevice;
	DeviceTemplate bumpTemplate;
	PadTemplate padTemplateForBump;
	ARect coverCellRect = new ARect(0,0,0,0);

	final Db db ;
	
	ArrayList<HierPinT> ioPortList = new ArrayList<HierPinT>();
	
	/**
	 * Counts how often each index in the sorted port list is used; it is checked after placement.
	 */
	HashMap<Integer,Integer> ioPortIndexToRefernces = new HashMap<Integer,Integer>();
	
	/**
	 * Sorts ports by x and treats numeric entries as one-based indices relative to lastIOPadIndex.
	 * Example with 5 ports and columns "1,2" and "3": the first pass uses ports 0,1,2 and sets
	 * lastIOPadIndex to 3; the second pass maps 1,2 to ports 3,4, and since 5 >= 4 at the column
	 * end, the loop stops after 5 bumps.
	 */
	protected void doBySequence() {
		ALog.logInfo("There are " + ioPortList.size()+ " pins that will potentially be connected to bumps");
		Collections.sort(ioPortList, new HorizontalIOPadSorter());
		for(Integer i=0; i<ioPortList.size(); i++){
			ioPortIndexToRefernces.put(i, 0);
		}
		int ith = 0 ;
		long startY = startDy;
		long curX = startDx;
		long curY = startY;
		if(oppositeStagger){
			curY += bumpColumnArray.get(0).dy/2;
		}
		int curCol = 0;
		int patternColumnIndex = 0;
		int patternRowIndex = 0;

		boolean morePorts = true;
		int lastIOPadIndex = 0;
		// The list must hold at least one port, because get(0) is read before the loop.
		HierPinT ioPort = ioPortList.get(0);
		int thisIOPadIndex = 0;
		int processedPads = 0;
		while(morePorts){
			BumpColumnDesc currentBumpColumnDesc = bumpColumnArray.get(patternColumnIndex);
			String netAtThisIndex = currentBumpColumnDesc.patterns[patternRowIndex];
			String bumpNetName = null;
			Integer ioPadIndex = null;
			try{
				// Entries that are not numbers fall through to the net-name branch below.
				ioPadIndex = Integer.parseInt(netAtThisIndex)-1; // convert from one-based to zero-based
			}
			catch(java.lang.NumberFormatException err){
				ioPadIndex = null;
			}
			if(ioPadIndex!=null){
				thisIOPadIndex = ioPadIndex + lastIOPadIndex;
				// An index past the list still gets a bump, but bumpNetName stays null, so no net
				// is mapped.
				if(thisIOPadIndex < ioPortList.size()){ // if the extracted physical io pad index is  smaller than number of pads...
					ioPortIndexToRefernces.put(thisIOPadIndex, ioPortIndexToRefernces.get(thisIOPadIndex)+1);
					processedPads++; // note we do not track processed bump pads
					ioPort = ioPortList.get(thisIOPadIndex);
					Net dieNet = ioPort.getSubstrateNet();
					if(dieNet.isUnused()) {
						bumpNetName = makeANetNameFromIOPort(ioPort);
					}else {
						bumpNetName = dieNet.getName();
					}
					
					if(ioPort.getNet().isUnused()){
						Net ioPortNet = Net.create(ioPort.getPath().getDeviceTemplate(), ioPort.getPath().getLast().getName()+":"+ioPort.getPin().getName());
						ioPort.getPin().setNet(ioPortNet);
					}
				}
			}else{ // it it is not a number, assume it is net name
				bumpNetName = netAtThisIndex;
				ioPort = null;
			}
			String bumpName = "Bump"+ ith ;
			addBumpAt(ioPort, curX, curY, bumpName, bumpNetName);
			if(ioPadIndex!=null){
				if(bumpNetName!=null){
					ALog.logInfo("setting " + ioPort.getPath().toString()+ " to "+ bumpNetName);
					NetMap.mapThroughPath(ioPort.getPath(), ioPort.getNet(), bumpNetName);
				}
			}
			
			patternRowIndex ++;
			if(patternRowIndex >= currentBumpColumnDesc.patterns.length){
				patternColumnIndex++;

				
				// The stop test runs only at the end of a column, so the current column is always
				// completed.
				if(processedPads >= ioPortList.size()-1){
					// just found the pad out from the last one, stop now
					morePorts = false;
				}
				
				if(patternColumnIndex >= bumpColumnArray.size()){
					if(repeat==false){
						morePorts = false;
					}
					// On wrap, the next column is column 0 again, and its dx provides the step
					// from the last column.
					patternColumnIndex = 0;
					lastIOPadIndex = processedPads;
				}
				
				patternRowIndex =0;
				// curCol keeps counting across passes, so stagger parity continues without
				// resetting at a wrap.
				curCol ++;
				curX += bumpColumnArray.get(patternColumnIndex).dx;
				curY = startY;
				if(staggerRepeatSize > 0){
					// stagger within groups of staggerRepeatSize columns
					int colInSequence = curCol % staggerRepeatSize ;
					if(stagger && colInSequence %2 ==1){
						curY += bumpColumnArray.get(patternColumnIndex).dy/2;
					}else if(oppositeStagger && colInSequence %2 !=1){
						curY += bumpColumnArray.get(patternColumnIndex).dy/2;
					}
				}else{
					// this is simple staggerring only
					if(stagger && curCol %2 ==1){
						curY += bumpColumnArray.get(patternColumnIndex).dy/2;
					}else if(oppositeStagger && curCol %2 !=1){
						curY += bumpColumnArray.get(patternColumnIndex).dy/2;
					}
				}
			}else{  //still the same column
				curY += bumpColumnArray.get(patternColumnIndex).dy;
			}
			ith ++;
		}
		
		// sanity check
		for(Integer refIndex = 0; refIndex< ioPortList.size(); refIndex++) {
			int referenced = ioPortIndexToRefernces.get(refIndex);
			if(referenced==0) {
				ALog.logInfo("Pad " + ioPortList.get(refIndex).toString() + " is never referenced in decorator");
			}
			if(referenced>1) {
				ALog.logInfo("Pad " + ioPortList.get(refIndex).toString() + " is referenced " + referenced + " times");
			}
		}
    	ALog.logInfo(ith + " bumps generated");
	}
	
	private Substrate mSubstrate;

	/**
	 * The database and unit come from the current database, and the user-unit setters depend on
	 * that unit.
	 */
	public BumpFactoryDecorator() {
		db = OrbitIO.getCurDb();
		unit = Design.getUnit(db);
	}
	
	/**
	 * Builds a net name from the names of the parent device, the device and the pin of the io port.
	 */
	static String makeANetNameFromIOPort(HierPinT ioPort)  {
		// For parent device "top", device "io3" and pin "PAD", the result is "top_io3_PAD"; the
		// path must have a parent.
		String netName = ioPort.getPath().getParent().getLast().getName() + "_" + ioPort.getPath().getLast().getName() + "_" + ioPort.getPin().getName(); 

		return netName;
	}


	
	/**
	 * Orders io ports by the x of each pin, located on a path that holds only its last device, so
	 * the positions are in the parent template's coordinates and ignore higher transforms.
	 */
	public static class HorizontalIOPadSorter implements Comparator<HierPinT> {
		RouterInterface.SortType mT;
		ARect mDieRect = null; 

		@Override
		public int compare(HierPinT io0, HierPinT io1) {
			HierPinT ioCopy0 = new HierPinT(new DevicePath(io0.getPath().getLast()), io0.getPin()); // does not calculate location with parents in the path
			HierPinT ioCopy1 = new HierPinT(new DevicePath(io1.getPath().getLast()), io1.getPin()); // does not calculate location with parents in the path
			return Long.compare(ioCopy0.getWorldLoc().getX(), ioCopy1.getWorldLoc().getX());
		}
	}
	
	
}

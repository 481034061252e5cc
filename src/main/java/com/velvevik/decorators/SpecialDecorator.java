/*
 * Builds an IO view output in which input IO blocks are grouped under cover cells: each group is a
 * cover cell, a spacer, as many input blocks as fit in a set space, a power cell and another
 * spacer. setSpace1 and setType must be called before decorate, which does the grouping only for
 * type "a". inject copies the blocks that fit and returns their IO pins, and decorateA wires those
 * pins to the cover cell's numbered pins. The supply pins of both cells go to nets named after the
 * cover's parent device.
 */
package com.velvevik.decorators;

import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.iov.IOViewDecorator;

import java.util.LinkedList;
import java.util.List;

public class SpecialDecorator extends IOViewDecorator{

	protected String mType;
	protected long mSpace1;
	
	
	/**
	 * Converts a length in user units to database units through the current design's unit.
	 */
	public void setSpace1(double space)
	{
		Db db = OrbitIO.getCurDb();
        Design currentDesign = Design.getDesign(db);
        Unit unit = currentDesign.getUnit();
        mSpace1 = unit.fromUser(space);

	}
	
	public void setType(String type){
		mType = type;
	}
	
	
	@Override
	public void decorate() 
	{
		// Any other type produces no output.
		if(mType.equals("a")) {
			decorateA();
		}
	}
	
	/**
	 * Result of one inject call: how many blocks fit, their summed size and their IO pins in
	 * output order.
	 */
	static class CoveredCellsStatus
	{
		int num;                              // number of cells consumed if apply
		long width;                           // width of those several cells
		LinkedList<HierPin> ios = new LinkedList<HierPin>();          // the ios inside those cells
	}
	
	public void decorateA()
	{
		long totalWidth = 0;
		int totalIO=0;
		for(IOViewBlock iovb : input) {
			totalWidth += iovb.getTemplate().getBB().width();
			totalIO++;
		}
		
		int index = 0;
		
		// Each pass emits one group and moves index forward by the number of blocks that group
		// took.
		while(index < totalIO){
		   IOViewBlock cover = addToOutput("lvcmos18_5s_right_150_fc_inst", "lvcmos18_5s_right_150_fc");
		   Device d = cover.getDevicePath().getLast();
		   // The parent device's name prefixes the supply nets; for example, a parent named IO_L
		   // gives IO_L_VSS and IO_L_VDDO.
		   Device interfaceDevice = cover.getDevicePath().getParent().getLast();
		   // Need to establish connections for power pins on the lCell, since the IO list that we can process does
		   // not include power pins.
		   {
			  PinInstance vssPin = d.getPinByName("VSS");
			  String netName = interfaceDevice.getName()+"_VSS";
			  NetMap.mapThroughPath(cover.getDevicePath(), vssPin, netName);
			  PinInstance vddoPin = d.getPinByName("VDDO");
			  netName = interfaceDevice.getName()+"_VDDO";
			  NetMap.mapThroughPath(cover.getDevicePath(), vddoPin, netName);
		   }		   
		   addToOutput("sp00960_272_ns_inst", "sp00960_272_ns");
		   
		   CoveredCellsStatus stats = inject(mSpace1, index);
		   index += stats.num;       // skip those cells from being processed
		   
		   int pinIndex = 1;
		   // Now need to make the connections in the lCell.
		   for(HierPin hp: stats.ios){
			   String thisNetName = hp.getTopMostNet().getName();
			   PinInstance bumpPin = d.getPinByName("S" + pinIndex);
			   NetMap.mapThroughPath(cover.getDevicePath(), bumpPin, thisNetName);
			   pinIndex++;
		   }		   
		   
		   // The power cell is connected to the same two supply nets as the cover cell.
		   IOViewBlock power = addToOutput("lvcmos18_vddo_ns_inst", "lvcmos18_vddo_ns");
		   {
			  d = power.getDevicePath().getLast();
			  PinInstance vssPin = d.getPinByName("VSS");
			  String netName = interfaceDevice.getName()+"_VSS";
			  NetMap.mapThroughPath(power.getDevicePath(), vssPin, netName);
			  PinInstance vddoPin = d.getPinByName("VDDO");
			  netName = interfaceDevice.getName()+"_VDDO";
			  NetMap.mapThroughPath(power.getDevicePath(), vddoPin, netName);
		   }		   
		   addToOutput("sp00960_272_ns_inst", "sp00960_272_ns");
		}
		  
	}

	// Given remaining io's (i) and estimated space for cells to consume determine number
	// of cells to copy and then do the copying here
	protected CoveredCellsStatus inject(long needToConsume, int start) 
	{
		long iConsumed=0;
		int usedCount=0;
		
        CoveredCellsStatus rtn = new CoveredCellsStatus();		
		// Blocks are taken from start while they fit: with needToConsume 100 and sizes 40, 40 and
		// 30, the first two fit (80) and the third would reach 110, so num is 2 and width is 80.
		for(int i = start; i < input.size(); i++) {
			Device thisInstance = input.get(i).getDevicePath().getLast();
			// The smaller side of the bounding box counts as the space a block takes.
			long thisInstanceWidth = Math.min(thisInstance.getTemplate().getBB().width(), 
					                          thisInstance.getTemplate().getBB().height());
			if( (iConsumed + thisInstanceWidth) > needToConsume )    break;
			// Blocks are copied before their IO pins are recorded, so output order matches pin
			// order.
			copyToOutput(input.get(i));
			
			List<PinTemplate> ioList = thisInstance.getTemplate().getIOPorts();
			for(PinTemplate pt : ioList) {
				HierPin hp = new HierPin(input.get(i).getDevicePath(), thisInstance.getPin(pt));
				rtn.ios.add(hp);				
			}
			iConsumed += thisInstanceWidth;
			usedCount++;	
		}
		rtn.num = usedCount;
		rtn.width = iConsumed;
		return rtn;
	}
	
	public void decorateB()
	{
		
	}
}

/*
 * Builds Verilog-related device templates and turns an existing template into a pad. synDesign
 * parses a file into a CallTree through VerilogToCallTree, then syncs that tree onto the named
 * substrate of the current Db. makeASuperPad edits one template in place, taking its bounds and
 * pin user functions from its children.
 */
package com.velvevik.orbit.verilog;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;

/**
 *  DeviceTemplate Functions related to Verilog
 *
 */
public class VerilogToTemplates 
{
    public static void synDesign(String filePath,String substrateName) {
    	Db db = OrbitIO.getCurDb();
       	// History stays off for both the parse and the sync, and the finally block turns it back
       	// on even if either step throws.
       	db.setHistoryEnabled(false);
        try{
        	CallTree ct = new CallTree();
        	// build the call tree from the specified file.
            Verilog.parseFile(filePath, new VerilogToCallTree(db,ct));
            ct.synDB(Substrate.getSubstrate(OrbitIO.getCurDb(), substrateName),filePath);
        }finally{
        	db.setHistoryEnabled(true);
        }
    }
    public static void makeASuperPad(String substrateName,String templateName) {
    	DeviceTemplate dt = DeviceTemplate.get(OrbitIO.getCurDb(),substrateName, templateName );
    	if(dt == null ) {
    		ALog.logWarn(templateName+" is not a template on "+substrateName);
    		return;
    	}
    	dt.setType(DeviceTemplate.Type.PAD);
    	dt.setValue("LEFDEF.ignoreOnWrite", true);
    	for(Device child: dt.getChildren() ) {
    		if( child.getTemplate().getSourceType().equals(DeviceTemplate.SourceType.VERILOG) ) {
    			child.getTemplate().setValue("LEFDEF.ignoreOnWrite", true);
    		}
    	}
    	// Only the first child whose template is a pad sets the bounds; if no child is a pad, the
    	// bounds are left unchanged.
    	for(Device child: dt.getChildren() ) {
    		if( child.getTemplate().getType().equals(DeviceTemplate.Type.PAD) ) {
    			dt.setBounds( new ARect(child.getTemplate().getBB()) );
    			break;
    		}
    	}
    	// A child pin's non-empty user function is copied to every parent pin on the net it maps
    	// to, so a later child can overwrite an earlier child's function on a shared parent pin.
    	for(Device child: dt.getChildren() ) {
    		for(PinTemplate pt: child.getTemplate().getPins()) {
    			String userFunction = pt.getUserFunction();
    			if(userFunction != null && !userFunction.isEmpty())	{
    				Net childNet = pt.getNet();
    				Net parentNet = NetMap.getParentNet(child,childNet);
    				if(parentNet!= null ) {
    					for( PinTemplate parentPin:  dt.getPins() ) {
        					if( parentPin.getNet().equals(parentNet) ) {
        						parentPin.setUserFunction(userFunction);
        					}
        				}
    				}
    			}

    		}
    	}
    }
}

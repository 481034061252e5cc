/*
 * Pairs a substrate with the device template that uses it and collects such pairs for a database.
 * getSubstrateInstances walks the design's descendant device paths in order, keeps substrate
 * devices that match an optional template type, and optionally drops repeated substrates. It can
 * then append every other substrate in the database with a null template.
 */
package com.velvevik.orbit;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;

import java.util.HashSet;
import java.util.LinkedList;

public class SubstrateTemplate extends APair<Substrate, DeviceTemplate> {

	public static SubstrateTemplate create(Substrate s, DeviceTemplate t){
		return new SubstrateTemplate(new APair<Substrate, DeviceTemplate>(s, t));
	}
	
	public SubstrateTemplate(APair<Substrate, DeviceTemplate> src) {
		super(src);
	}
	
	public static LinkedList<SubstrateTemplate> getSubstrateInstances(Db db, boolean unique, boolean onlyReferenced, DeviceTemplate.Type type){
		Design design = Design.getDesign(db);
		LinkedList<SubstrateTemplate> list = new LinkedList<SubstrateTemplate>();
		HashSet<Substrate> visited = new HashSet<Substrate>();
		
		for (DevicePath path : design.getDescendantDevices()) {
			if (!path.getLast().getIsSubstrate())
				continue;
			Substrate s = path.getSubstrate();
			DeviceTemplate dt = path.getDeviceTemplate();
			
			//Filter on template type
			if (type != null && dt.getType() != type)
				continue;
			// Kept substrates are recorded even when unique is false, so the later pass adds only
			// substrates no kept path named.
			if (unique && visited.contains(s))
				continue;
			
			list.add(create(s, dt));
			visited.add(s);
		}
		
		if (!onlyReferenced){
			// A substrate skipped by the type filter was never recorded, so it is added here with
			// a null template.
			for (Substrate s : db.getObjects(Substrate.class)) {
				if (visited.contains(s))
					continue;
				list.add(create(s, null));
			}
		}
		
		return list;
		
	}
	
	public DeviceTemplate.Type getTemplateType(){
		// A pair with no template reports PACKAGE.
		return second != null ? second.getType() : DeviceTemplate.Type.PACKAGE;
	}
}

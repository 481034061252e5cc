/*
 * Copies a device template hierarchy from a source db into a destination db, replacing the
 * existing destination template it is aimed at. The public entry gets or creates the destination
 * substrate, rescales the source substrate to the destination's units and adds missing layers. A
 * recursive copy then copies child templates first, moves instances of the replaced template onto
 * the copy and deletes the replaced one. mDevTFromTo persists across calls on one instance, so
 * each source template is copied only once.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class ECO {
	private Db          mSrcDb;
	private Db          mDstDb;

	// Source templates mapped to their copies in the destination db; replaced destination templates map to null
	private HashMap<DeviceTemplate, DeviceTemplate> mDevTFromTo = new HashMap<>();
	
	public static ECO create(Db srcDb, Db dstDb) {
		return new ECO(srcDb, dstDb);
	}
	
	private ECO(Db srcDb, Db dstDb) {
		mSrcDb = srcDb;
		mDstDb = dstDb;
	}

	private void scaleToMatchTargetDbuPerMicron(Substrate s) {
		// The ratio is destination over source: 1000 dbu per micron in the destination and 100 in
		// the source gives 10.0. The 1.0d factor forces floating-point division.
		double scale = 1.0d * Design.getUnitDistDbuPerMicron(mDstDb) / Design.getUnitDistDbuPerMicron(mSrcDb);
		if (s.getScale() != scale) {
			s.scaleDependents(scale);
		}
	}

	public void deviceTemplateReplaceExisting(String srcDtName, String srcSubsName, String dstSubsName) {
		DeviceTemplate srcDt = DeviceTemplate.get(mSrcDb, srcSubsName, srcDtName);
		if (srcDt == null) {
			ALog.logError("Db:%s does not have template called:%s in substrate:%s", mSrcDb, srcDtName, srcSubsName);
			return;
		}
		
		deviceTemplateReplaceExisting(srcDt, srcDt.getName(), srcSubsName, dstSubsName);
	}

	public void deviceTemplateReplaceExisting(DeviceTemplate srcDt, String dstDtName, String srcSubsName, String dstSubsName) {
		Substrate targetSubs = Substrate.getSubstrate(mDstDb, dstSubsName) == null ?
				                   Substrate.create(mDstDb, dstSubsName) : Substrate.getSubstrate(mDstDb, dstSubsName);
		Substrate s = Substrate.getSubstrate(mSrcDb, srcSubsName);
		
		scaleToMatchTargetDbuPerMicron(s);

		// Layers already present by name in the destination substrate are left as they are.
		// Missing ones are created with the source order, height and type.
		s.getLayers().stream().forEachOrdered(l -> {
			Layer targetL = targetSubs.getLayer(l.getName());
			if (targetL == null) {
				targetL = Layer.create(targetSubs, l.getName(), l.getOrder(), l.getHeight(), l.getType());
			}
		});
		
		DeviceTemplate targetDt = DeviceTemplate.get(mDstDb, dstSubsName, dstDtName);
		deviceTemplateFullReplace(srcDt, targetDt, targetSubs);
	}

	private void deviceTemplateFullReplace(DeviceTemplate srcDt, DeviceTemplate originalDstDt, Substrate dstSubstrate) {
		// A non-null mapping means srcDt was already copied by this ECO, so a child template
		// shared by several parents is copied once.
		if (mDevTFromTo.get(srcDt) != null) {
			return;
		}
		if (originalDstDt != null) {
			// Renaming first frees the name, so the copy can take srcDt's name while the original
			// still exists for its instances to be moved off.
			originalDstDt.setName(originalDstDt.getName()+"_to_be_deleted");
		}		
		DeviceTemplate dstDt = DeviceTemplate.create(dstSubstrate, srcDt.getName(), true);
		mDevTFromTo.put(srcDt, dstDt);
		if (originalDstDt != null) {
			mDevTFromTo.put(originalDstDt, null);
		}
		if (srcDt.getBounds()!=null)
			dstDt.setBounds(srcDt.getBounds().copy());
		dstDt.setType(srcDt.getType());

		for (Net sn : srcDt.getNets()) {
			if (dstDt.getNet(sn.getName()) == null)
				sn.copyTo(dstDt);
		}
		
		List<Device> scs = srcDt.getChildren().stream().collect(Collectors.toList());
		for (Device sc : scs) {
			DeviceTemplate childDt = sc.getTemplate();
			DeviceTemplate childTargetDt = DeviceTemplate.get(mDstDb, dstSubstrate.getName(), childDt.getName());
			// Recursing before reincarnation ensures mDevTFromTo already holds the child's
			// destination copy.
			deviceTemplateFullReplace(childDt, childTargetDt, dstSubstrate);
			sc.reincarnateTo(mDevTFromTo.get(childDt), dstDt, false);
		}

		if (originalDstDt!=null) {
			// Instances are retargeted before the original is deleted. The snapshot avoids walking
			// a list that setTemplate may change.
			List<Device> tcs = originalDstDt.getDeviceInstances().stream().collect(Collectors.toList());
			for (Device tc : tcs) {
				changeTemplateAndReNetmap(tc, dstDt);
			}
			
			originalDstDt.deleteFromDb();
		}
			
		for (PinTemplate sp : srcDt.getPins()) {
			sp.copyTo(dstDt);
		}
		for (Wire sw : srcDt.getWires()) {
			sw.copyTo(dstDt);
		}
		for (Metal sm : srcDt.getMetals()) {
			sm.copyTo(dstDt);
		}
		for (Obstacle so : srcDt.getObstacles()) {
			so.copyTo(dstDt);
		}
	}

	private void changeTemplateAndReNetmap(Device d, DeviceTemplate template) {
		List<APair<String, Net>> changeSet = new LinkedList<>();
		// Mappings are captured as child-net name plus parent net before setTemplate, because
		// afterwards the child nets belong to the old template. Each is then remapped to the
		// same-named net of the new template.
		for (NetMap nm : NetMap.getParentMappings(d)) {
			changeSet.add(new APair<String, Net>(nm.getChildNet().getName(), nm.getParentNet()));
		}

		d.setTemplate(template);
		
		for (APair<String, Net> change : changeSet) {
			NetMap.mapChildNet(d, template.getNet(change.first), change.second);
		}
	}
}

/*
 * Records a swap of nets between a new port and an old port, each paired with the same fixed port.
 * The constructor captures each port's topmost net name, update gives each pin the other's net,
 * and restore puts the captured names back. The object must therefore be built before any swap, so
 * that it holds the pre-swap names.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

public class PortPair {
	APair<HierPin,HierPin> mNew;
	APair<HierPin,HierPin> mOld;
	String mNewPortNetName ;
	String mOldPortNetName ;

	public PortPair(HierPin newPort,HierPin fixedPort, HierPin oldPort) {
		mNew = new APair<HierPin, HierPin>(newPort,fixedPort);
		mOld = new APair<HierPin, HierPin>(oldPort,fixedPort);
		mNewPortNetName = NetMap.getTopmostNet(newPort.getNet(), newPort.getPath()).getName();
		mOldPortNetName = NetMap.getTopmostNet(oldPort.getNet(), oldPort.getPath()).getName();
	}

  public HierPin getNewPort() {
    return mNew.first;
  }
	public void update() {
		PinInstance np = mNew.first.getPin();
		PinInstance op = mOld.first.getPin();
		// When both ports are the same pin instance there is nothing to swap.
		if(np==op) return;

		// The net is rewritten only from each pin up to the template of the two paths' common
		// parent device.
		DevicePath dp = mNew.first.getPath().commonParent(mOld.first.getPath());
		DeviceTemplate stop = dp.getDeviceTemplate();

		np.setNetFromHereToTemplate(mOldPortNetName,stop);
		op.setNetFromHereToTemplate(mNewPortNetName,stop);
	}

	public void restore() {
		PinInstance np = mNew.first.getPin();
		PinInstance op = mOld.first.getPin();
		if(np==op) return;

		DevicePath dp = mNew.first.getPath().commonParent(mOld.first.getPath());
		DeviceTemplate stop = dp.getDeviceTemplate();

		np.setNetFromHereToTemplate(mNewPortNetName,stop);
		op.setNetFromHereToTemplate(mOldPortNetName,stop);
	}
}

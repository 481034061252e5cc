package com.velvevik.orbit;

import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;

/**
 * Makes the pins of a template from rows of pin data (a pin list file, a part factory). The rows are
 * queued with addPin and made by createPins: as pins of the template (PIN), or as child devices of
 * a one-pin bump template (BUMP). Each pin gets its net (created when missing), its term, its
 * padstack (an empty padstack is created for a name not found, and listed by getNeedEditPads),
 * location, rotation, use and direction, and its personality and diff pair when given.
 */
public class CreatePinFactory {

	public enum Type {
		PIN, BUMP
	}

	//! one pin to make
	public interface PinData {
		Net.Use getNetUse();

		Net.Direction getNetDir();

		Term.Use getTermUse();

		Term.Type getTermType();

		PinTemplate.Use getPinUse();

		PinTemplate.Direction getPinDir();

		//! the pin's name (its number)
		String getPinNum();

		String getTermName();

		String getNetName();

		String getPinPersonality();

		boolean getFixed();

		long getX();

		long getY();

		float getRotate();

		//! the padstack's name
		String getPadTemplate();

		//! the device the pins are made for (an instance of getDevT), may be null
		Device getDev();

		DeviceTemplate getDevT();

		Db getDb();

		Unit getUnit();

		//! the name of the diff pair of the pin's net, or null
		String getDiffPair();

		//! BUMP: the name of the bump template
		String getDevicePinTemplate();

		//! BUMP: the name of the bump template's term
		String getDevicePinTerm();
	}

	protected Type mType = Type.PIN;
	protected boolean mPortCenter = false;
	protected final List<PinData> mPins = new ArrayList<>();
	protected final List<PadTemplate> mNeedEditPads = new ArrayList<>();

	public CreatePinFactory() {
	}

	public void setType(Type type) {
		mType = type == null ? Type.PIN : type;
	}

	public Type getType() {
		return mType;
	}

	//! the locations are the centers of the pads, not the pin origins
	public void setPortCenter(boolean portCenter) {
		mPortCenter = portCenter;
	}

	public void addPin(PinData pin) {
		if (pin != null)
			mPins.add(pin);
	}

	//! the padstacks created empty because no padstack had their name
	public List<PadTemplate> getNeedEditPads() {
		return mNeedEditPads;
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}

	private PadTemplate getPad(Db db, Substrate s, String name) {
		if (blank(name) || s == null)
			return null;
		PadTemplate pad = PadTemplate.get(db, s, name);
		if (pad == null) {
			pad = PadTemplate.create(db, s, name);
			if (pad != null && !mNeedEditPads.contains(pad))
				mNeedEditPads.add(pad);
		}
		return pad;
	}

	//! the pin origin for a location given as the pad's center
	private APoint2D origin(APoint2D loc, PadTemplate pad, float rot) {
		if (!mPortCenter || pad == null)
			return loc;
		ARect bb = pad.getBB();
		if (bb == null)
			return loc;
		APoint2D off = bb.center().transform(new ATransform(0, 0, rot, false));
		return loc.sub(off);
	}

	private static Net getNet(DeviceTemplate devT, PinData d) {
		String name = blank(d.getNetName()) ? d.getPinNum() : d.getNetName();
		Net net = Net.getOrCreate(devT, name);
		if (net != null) {
			if (d.getNetUse() != null)
				net.setUse(d.getNetUse());
			if (d.getNetDir() != null)
				net.setDirection(d.getNetDir());
		}
		return net;
	}

	private static void makeTerm(DeviceTemplate devT, Net net, PinData d) {
		if (blank(d.getTermName()) || net == null)
			return;
		Term t = Term.get(devT, d.getTermName());
		if (t == null)
			t = Term.create(d.getTermName(), net);
		if (t == null)
			return;
		if (d.getTermUse() != null)
			t.setUse(d.getTermUse());
		if (d.getTermType() != null)
			t.setType(d.getTermType());
	}

	private static void assignPersonality(PinData d, PinInstance pi) {
		if (pi == null || blank(d.getPinPersonality()) || pi.getDevice() == null)
			return;
		DeviceTemplate owner = pi.getDevice().getParent();
		Personality p = Personality.getOrCreate(owner, Personality.Type.PORT, d.getPinPersonality(),
				np -> np.setColor(Personalities.getDefaultPersonalityColor(np)));
		if (p != null)
			pi.assignToPersonality(p);
	}

	private static void assignDiffPair(PinData d, DeviceTemplate devT, Net net) {
		if (blank(d.getDiffPair()) || net == null || Net.isDiffPair(net) != null)
			return;
		Personality p = Personality.createDiffPair(d.getDiffPair(), devT);
		if (p != null)
			net.assignToPersonality(p);
	}

	//! the one-pin template of a bump device (found by name, or made with the pad and term given)
	private DeviceTemplate getBumpTemplate(Substrate s, PinData d, PadTemplate pad) {
		String name = blank(d.getDevicePinTemplate()) ? "Bump" : d.getDevicePinTemplate();
		DeviceTemplate bt = DeviceTemplate.getDeviceTemplate(s, name);
		if (bt != null)
			return bt;
		bt = DeviceTemplate.create(s, name, false);
		bt.setType(DeviceTemplate.Type.BUMP);
		String termName = blank(d.getDevicePinTerm()) ? "pin" : d.getDevicePinTerm();
		Net net = Net.getOrCreate(bt, termName);
		PinTemplate pt = PinTemplate.create(net, termName);
		pt.setPadTemplate(pad);
		pt.setType(PinTemplate.Type.BUMPPAD);
		Term.create(termName, net);
		ARect bb = pad == null ? null : pad.getBB();
		if (bb != null)
			bt.setBounds(bb);
		return bt;
	}

	//! makes every queued pin (in one undo step); returns how many were made
	public int createPins() {
		int made = 0;
		if (mPins.isEmpty())
			return made;
		Db db = mPins.get(0).getDb();
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Create Pins")) {
			for (PinData d : mPins) {
				DeviceTemplate devT = d.getDevT();
				if (devT == null || blank(d.getPinNum())) {
					ALog.logWarn("Pin without a template or a name skipped.");
					continue;
				}
				Substrate s = devT.getSubstrate();
				Net net = getNet(devT, d);
				makeTerm(devT, net, d);
				PadTemplate pad = getPad(d.getDb(), s, d.getPadTemplate());
				float rot = d.getRotate();
				APoint2D loc = origin(new APoint2D(d.getX(), d.getY()), pad, rot);
				if (mType == Type.PIN) {
					PinTemplate pt = PinTemplate.create(net, d.getPinNum());
					if (pt == null)
						continue;
					pt.setPadTemplate(pad);
					pt.setLoc(loc);
					pt.setRotate(rot);
					pt.createPinInstances();
					if (d.getPinUse() != null)
						pt.setUse(d.getPinUse());
					if (d.getPinDir() != null)
						pt.setDirection(d.getPinDir());
					// the pin's label names its term, so pins sharing a net keep their own term names
					Term term = blank(d.getTermName()) ? null : Term.get(devT, d.getTermName());
					if (term != null)
						PinLabel.get(pt).setTerm(term);
					Device dev = d.getDev();
					PinInstance pi = dev == null ? null : PinInstance.getPinInstance(dev, pt);
					if (pi != null)
						pi.fixed(d.getFixed());
					assignPersonality(d, pi);
				} else {
					DeviceTemplate bt = getBumpTemplate(s, d, pad);
					Device bump = Device.create(d.getPinNum(), bt, devT);
					if (bump == null)
						continue;
					bump.setLoc(loc);
					bump.setRotate(rot);
					bump.setIsFixed(d.getFixed());
					bump.setIsPlaced(true);
					String termName = blank(d.getDevicePinTerm()) ? "pin" : d.getDevicePinTerm();
					Term bt0 = Term.get(bt, termName);
					if (bt0 != null && bt0.getNet() != null && net != null)
						NetMap.mapChildNet(bump, bt0.getNet(), net);
					for (PinInstance pi : bump.getPins())
						assignPersonality(d, pi);
				}
				assignDiffPair(d, devT, net);
				made++;
			}
		}
		mPins.clear();
		ALog.logInfo("%d %s created.", made, mType == Type.PIN ? "pins" : "bump devices");
		return made;
	}
}

package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;

/**
 * The label of a pin seen from a template: the pin at a path of devices below the owner template
 * (empty for the owner's own pins), with the term it is exported as and user attributes (soft
 * fields).
 */
public class PinLabel extends DbObject {

	public static final Comparator<PinLabel> CompareByPinPathAndPin = (a, b) -> {
		int c = a.getPinPath().compareTo(b.getPinPath());
		return c != 0 ? c : a.getPin().getName().compareTo(b.getPin().getName());
	};

	// the pin-label CSV (PinLabelCsv) has a column per field in this order and its reader wants
	// "Pin Path" and "Pin" first
	@DbFieldDef.Hard(key = true, userName = "Pin Path")
	protected StoredPath mPinPath;
	@DbFieldDef.Hard(key = true, owner = true, userName = "Pin")
	protected PinTemplate mPin;
	@DbFieldDef.Hard(userName = "Term")
	protected Term mTerm;
	@DbFieldDef.Hard(key = true, owner = true, userName = "Owner")
	protected DeviceTemplate mOwner;

	protected PinLabel() {
	}

	public PinLabel(DeviceTemplate owner, StoredPath pinPath, PinTemplate pin) {
		mOwner = owner;
		mPinPath = pinPath;
		mPin = pin;
	}

	/**
	 * The label of pin at path (the path of the pin's device, from owner or from a template above
	 * it), created when missing and create is set; null when path does not pass through owner.
	 */
	public static PinLabel get(DeviceTemplate owner, DevicePath path, PinTemplate pin, boolean create) {
		if (owner == null || pin == null)
			return null;
		DevicePath rel = (path == null) ? new DevicePath(owner)
				: (path.getRoot() == owner ? path : path.getRelativePathFromAnchor(owner));
		if (rel == null)
			return null;
		for (PinLabel pl : pin.getRelated("PinLabel-pin", PinLabel.class))
			if (pl.getOwner() == owner && PersonalityMap.samePath(rel, pl.getPinPath()))
				return pl;
		if (!create)
			return null;
		return owner.getDb().add(new PinLabel(owner, StoredPath.get(owner, rel), pin));
	}

	public static PinLabel get(DeviceTemplate owner, DevicePath path, PinTemplate pin) {
		return get(owner, path, pin, true);
	}

	//! the label of pin at path, owned by the template the path starts in
	public static PinLabel get(DevicePath path, PinTemplate pin, boolean create) {
		return get(path.getRoot(), path, pin, create);
	}

	public static PinLabel get(DevicePath path, PinTemplate pin) {
		return get(path, pin, true);
	}

	//! the label of a pin in its own template
	public static PinLabel get(PinTemplate pin) {
		return get(pin.getDeviceTemplate(), null, pin, true);
	}

	public static IterableIterator<PinLabel> get(DeviceTemplate owner) {
		return owner.getRelated("PinLabel-owner", PinLabel.class);
	}

	public static IterableIterator<PinLabel> get(Term term) {
		return term.getRelated("PinLabel-term", PinLabel.class);
	}

	//! the user attributes: soft fields of PinLabel that some label has a value for
	public static List<DbFieldDef> getAttirbutes(Db db) {
		List<DbFieldDef> l = new ArrayList<>();
		DbClass dbc = db.getDbClass(PinLabel.class);
		for (DbFieldDef f : dbc.getFields()) {
			if (!f.getIsSoft())
				continue;
			for (PinLabel pl : db.getObjects(PinLabel.class))
				if (pl.getValue(f.getName()) != null) {
					l.add(f);
					break;
				}
		}
		return l;
	}

	//! clears the attribute on every label
	public static void deleteAttribute(Db db, String name) {
		for (PinLabel pl : db.getObjects(PinLabel.class))
			if (pl.getValue(name) != null)
				pl.unsetSoftValue(name);
	}

	public DeviceTemplate getOwner() {
		return mOwner;
	}

	public PinTemplate getPin() {
		return mPin;
	}

	//! the path from the owner to the pin's device
	public DevicePath getPinPath() {
		return mPinPath == null ? new DevicePath(mOwner) : mPinPath.getDevicePath();
	}

	public Term getTerm() {
		return mTerm;
	}

	//! the term; with valid, null when the term is no longer in the design
	public Term getTerm(boolean valid) {
		return (valid && mTerm != null && mTerm.getDb() == null) ? null : mTerm;
	}

	public boolean setTerm(Term term) {
		return setValue("term", term);
	}

	@Override
	public String toString() {
		return String.format("%s/%s", getPinPath(), mPin == null ? "" : mPin.getName());
	}
}

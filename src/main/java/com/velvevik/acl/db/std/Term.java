package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.orbit.DevicePath;

/**
 * An external connection point of a device template (a port of its logical interface): a name
 * on one of the template's nets. A TermMap joins a child device's term to a net of the parent.
 */
public class Term extends DbObject {

	public enum Type {
		UNKNOWN, IN, OUT, INOUT, JUMPER;

		public String getUserName() {
			return name().charAt(0) + name().substring(1).toLowerCase();
		}

		/**
		 * The term type matching a net direction.
		 */
		public static Type get(Net.Direction d) {
			if (d == null) {
				return TYPE_DEFAULT;
			}
			switch (d) {
			case IN:
				return IN;
			case OUT:
				return OUT;
			case INOUT:
				return INOUT;
			default:
				return UNKNOWN;
			}
		}

		/**
		 * The type named s (any case, blanks ignored); the default type for an empty or unknown
		 * name.
		 */
		public static Type getByStr(String s) {
			Type t = byName(Type.class, s);
			return t == null ? TYPE_DEFAULT : t;
		}
	}

	public enum Use {
		UNKNOWN, SIGNAL, POWER, GROUND, ANALOG, CLOCK, RESET, SCAN, TIEOFF;

		public String getUserName() {
			return name().charAt(0) + name().substring(1).toLowerCase();
		}

		public static Use getByStr(String s) {
			Use u = byName(Use.class, s);
			return u == null ? USE_DEFAULT : u;
		}
	}

	public static final Type TYPE_DEFAULT = Type.INOUT;
	public static final Use USE_DEFAULT = Use.SIGNAL;

	public static final Comparator<Term> NAME_COMPARATOR = (a, b) -> AAlphaNumComp.comp(a.getName(), b.getName());

	protected static final Pattern VALID_NAME = Pattern.compile("[^\\s|]+");

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mDeviceTemplate;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard(owner = true)
	protected Net mNet;
	@DbFieldDef.Hard
	protected Type mType = TYPE_DEFAULT;
	@DbFieldDef.Hard
	protected Use mUse = USE_DEFAULT;

	protected Term() {
	}

	public Term(String name, Net net) {
		mName = name;
		mNet = net;
		mDeviceTemplate = net.getDeviceTemplate();
	}

	protected static <E extends Enum<E>> E byName(Class<E> c, String s) {
		if (s == null) {
			return null;
		}
		String n = s.replaceAll("\\s", "");
		for (E e : c.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(n)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * A name without blanks and without the key separator.
	 */
	public static boolean isValidName(String name) {
		return name != null && VALID_NAME.matcher(name).matches() && PrimaryKey.isValidField(name);
	}

	/**
	 * A new term named name on net (in the net's template); null (logged) when the name is
	 * invalid or taken.
	 */
	public static Term create(String name, Net net) {
		if (!isValidName(name)) {
			ALog.logError("Invalid term name '%s'.", name);
			return null;
		}
		if (get(net.getDeviceTemplate(), name) != null) {
			ALog.logWarn("Term '%s' already exists in '%s'.", name, net.getDeviceTemplate().getName());
			return null;
		}
		Term t = net.getDb().add(new Term(name, net));
		t.syncAttribute(net);
		return t;
	}

	/**
	 * A new term of template dt named name, on the net of that name (created when missing).
	 */
	public static Term create(String name, DeviceTemplate dt) {
		Net net = Net.getOrCreate(dt, name);
		return net == null ? null : create(name, net);
	}

	/**
	 * A new term named after the net.
	 */
	public static Term create(Net net) {
		return create(net.getName(), net);
	}

	public static Term get(DeviceTemplate dt, String name) {
		if (dt == null || dt.getDb() == null || name == null) {
			return null;
		}
		return dt.getDb().getByKeyStr(Term.class, dt.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	/**
	 * The term named name; when missing it is created on the net of that name (created too when
	 * missing).
	 */
	public static Term getOrCreateTerm(DeviceTemplate dt, String name) {
		Term t = get(dt, name);
		if (t != null) {
			return t;
		}
		Net net = Net.getOrCreate(dt, name);
		return net == null ? null : create(name, net);
	}

	/**
	 * The bit terms name[msb] … name[lsb] (in that order), each made with getOrCreateTerm.
	 */
	public static Stream<Term> getOrCreateTerms(DeviceTemplate dt, String name, int msb, int lsb) {
		List<Term> l = new ArrayList<>();
		int step = msb >= lsb ? -1 : 1;
		for (int i = msb;; i += step) {
			Term t = getOrCreateTerm(dt, String.format("%s[%d]", name, i));
			if (t != null) {
				l.add(t);
			}
			if (i == lsb) {
				break;
			}
		}
		return l.stream();
	}

	/**
	 * The terms of the template named name[index], by index from high to low.
	 */
	public static List<Term> getBitIndexedTerms(DeviceTemplate dt, String name) {
		Pattern p = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]");
		List<Term> l = new ArrayList<>();
		for (Term t : dt.getRelated("Term-deviceTemplate", Term.class)) {
			if (p.matcher(t.getName()).matches()) {
				l.add(t);
			}
		}
		l.sort((a, b) -> Integer.compare(bitIndex(b.getName()), bitIndex(a.getName())));
		return l;
	}

	protected static int bitIndex(String n) {
		int i = n.lastIndexOf('[');
		return Integer.parseInt(n.substring(i + 1, n.length() - 1));
	}

	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		if (!isValidName(name)) {
			ALog.logError("Invalid term name '%s'.", name);
			return false;
		}
		return setValue("name", name);
	}

	public DeviceTemplate getDeviceTemplate() {
		return mDeviceTemplate;
	}

	public Net getNet() {
		return mNet;
	}

	public boolean setNet(Net net) {
		if (net != null && net.getDeviceTemplate() != mDeviceTemplate) {
			ALog.logError("Net '%s' is not in the template of term '%s'.", net.getKeyStr(), getKeyStr());
			return false;
		}
		Net old = mNet;
		if (!setValue("net", net)) {
			return false;
		}
		// the net maps made for the term's maps move with it
		for (TermMap tm : AUtil.arrayList(getRelated("TermMap-childTerm", TermMap.class))) {
			if (old != mNet) {
				tm.unmapNet(old);
				tm.mapNet();
			}
		}
		return true;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type t) {
		setValue("type", t);
	}

	public Use getUse() {
		return mUse;
	}

	public void setUse(Use u) {
		setValue("use", u);
	}

	public boolean isPowerGound() {
		return mUse == Use.POWER || mUse == Use.GROUND;
	}

	/**
	 * Takes the use and direction of a net.
	 */
	public void syncAttribute(Net net) {
		if (net == null) {
			return;
		}
		switch (net.getUse()) {
		case POWER:
			setUse(Use.POWER);
			break;
		case GROUND:
			setUse(Use.GROUND);
			break;
		case SIGNAL:
			setUse(Use.SIGNAL);
			break;
		default:
			setUse(Use.UNKNOWN);
		}
		setType(Type.get(net.getDirection()));
	}

	public void syncAttribute(Term other) {
		if (other != null) {
			setUse(other.getUse());
			setType(other.getType());
		}
	}

	/**
	 * Gives the term a net of its own: when its net also holds other terms, a new net named like
	 * the term (made unique) takes it. Returns the term's net.
	 */
	public Net uniquifyNet() {
		if (mNet != null && mNet.getTermsCount() <= 1) {
			return mNet;
		}
		Net n = mDeviceTemplate.createNet(mName, true);
		if (mNet != null) {
			mNet.copyAttributeTo(n);
		}
		setNet(n);
		return n;
	}

	/**
	 * Whether pin (at relPath, a path from this term's template to the pin's device) reaches the
	 * term's net through the net maps.
	 */
	public boolean isConnect(DevicePath relPath, PinTemplate pin) {
		if (pin == null || mNet == null) {
			return false;
		}
		return NetMap.getNetAt(pin.getNet(), relPath, mDeviceTemplate) == mNet;
	}

	/**
	 * Moves the term maps of other to this term and deletes other.
	 */
	public void mergeAndDelete(Term other) {
		if (other == null || other == this) {
			return;
		}
		for (TermMap tm : AUtil.arrayList(other.getRelated("TermMap-childTerm", TermMap.class))) {
			if (TermMap.getTermMap(tm.getChildDevice(), this) == null) {
				TermMap.mapChildTerm(tm.getChildDevice(), this, tm.getParentNet());
			}
		}
		other.deleteFromDb();
	}

	@Override
	public String toString() {
		return getKeyStr();
	}
}

package com.velvevik.orbit;

import java.awt.Color;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import bsh.BshMethod;
import bsh.Interpreter;

/**
 * Default names and colours of pin personalities, and the pin personalities of a template as a CSV
 * file (columns Path, Pin, Personality: the device path below the template, the pin name, the
 * personality name).
 *
 * A personality name is made by a naming method: a method of that name defined in the script
 * interpreter (user code) when there is one, else the static method of this class of that name.
 */
public class Personalities {

	public static final String SETTING_SECTION = "Personalities";

	static final String[] HEADER = { "Path", "Pin", "Personality" };

	//! the pin types that carry pin personalities: everything but vias, wire ends and topology points
	private static final Set<PinTemplate.Type> NON_PIN_TYPES = EnumSet.of(PinTemplate.Type.VIA,
			PinTemplate.Type.WIREEND, PinTemplate.Type.TOPOLOGYPOINT);

	public static final Predicate<PinInstance> PinTypeFilter = pi -> pi != null && !NON_PIN_TYPES.contains(pi.getType());

	private static final Pattern BUS_INDEX = Pattern.compile("^(.*?)[_]?(\\[\\d+\\]|<\\d+>|\\(\\d+\\)|\\d+)$");

	private Personalities() {
	}

	//! a colour from the palette, the same for the same name
	public static Color getDefaultPersonalityColor(Personality p) {
		String name = p == null || p.getName() == null ? "" : p.getName();
		return AUtil.colorFromString(Personality.colorFromHash(name.hashCode()));
	}

	//! the port name without its bus index ("DQ[7]", "DQ<7>", "DQ_7", "DQ7" give "DQ")
	public static String getDefaultPersonalityName(String dbPortName) {
		if (dbPortName == null)
			return null;
		Matcher m = BUS_INDEX.matcher(dbPortName.trim());
		if (m.matches() && !m.group(1).isEmpty())
			return m.group(1);
		return dbPortName.trim();
	}

	//! the personality name for a pin on the parent net named netName (the net name without its bus index)
	public static String getDefaultPersonalityNameByParentNet(String netName) {
		return getDefaultPersonalityName(netName);
	}

	private static BshMethod getScriptMethod(String name) {
		try {
			Cp cp = Cp.getCp();
			Interpreter in = cp == null ? null : cp.getInterpreter();
			return in == null ? null : in.getNameSpace().getMethod(name, new Class<?>[] { String.class });
		} catch (Exception e) {
			return null;
		}
	}

	private static Method getOwnMethod(String name) {
		try {
			Method m = Personalities.class.getMethod(name, String.class);
			return Modifier.isStatic(m.getModifiers()) && m.getReturnType() == String.class ? m : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	//! a naming method of that name exists in the script interpreter
	public static boolean existMethodByName(String name) {
		return getScriptMethod(name) != null;
	}

	//! the name the naming method methodName gives for name (script method first, then this class's)
	public static String getDefaultPersonalityNameByMethod(String methodName, String name) throws Exception {
		BshMethod bm = getScriptMethod(methodName);
		if (bm != null) {
			Object r = bm.invoke(new Object[] { name }, Cp.getCp().getInterpreter());
			return r == null ? null : r.toString();
		}
		Method m = getOwnMethod(methodName);
		if (m == null)
			throw new NoSuchMethodException("No personality naming method '" + methodName + "'");
		return (String) m.invoke(null, name);
	}

	//! writes the pin personalities of template devT (pins accepted by filter) to a CSV file
	public static boolean write(DeviceTemplate devT, String filePath, Optional<Predicate<PinInstance>> filter) {
		if (devT == null) {
			ALog.logError("No device template to export pin personalities from.");
			return false;
		}
		int rows = 0;
		try (CSVWriter w = new CSVWriter(new FileWriter(filePath))) {
			w.writeNext(HEADER);
			List<Personality> ps = new ArrayList<>();
			Personality.getPersonalities(devT, Personality.Type.PORT).forEach(ps::add);
			ps.sort((a, b) -> a.getName().compareTo(b.getName()));
			for (Personality p : ps) {
				for (HierInst<PinInstance> hi : AUtil.linkedList(p.getObjects(PinInstance.class).iterator())) {
					PinInstance pi = hi.getDbObject();
					if (pi == null || (filter.isPresent() && !filter.get().test(pi)))
						continue;
					String path = hi.getPath() == null ? "" : hi.getPath().toString();
					w.writeNext(new String[] { path, pi.getName(), p.getName() });
					rows++;
				}
			}
		} catch (IOException e) {
			ALog.logError(e, "Can't write pin personalities to '%s'.", filePath);
			return false;
		}
		ALog.logInfo("%d pin personalities of '%s' written to '%s'.", rows, devT.getName(), filePath);
		return true;
	}

	/**
	 * Reads pin personalities of template devT from a CSV file written by write. With replace the
	 * template's pin personalities are removed first; otherwise the pins are added to them.
	 */
	public static boolean read(DeviceTemplate devT, String filePath, Optional<Predicate<PinInstance>> filter, boolean replace) {
		if (devT == null) {
			ALog.logError("No device template to import pin personalities into.");
			return false;
		}
		List<String[]> rows;
		try (CSVReader r = new CSVReader(new FileReader(filePath))) {
			rows = r.readAll();
		} catch (IOException e) {
			ALog.logError(e, "Can't read pin personalities from '%s'.", filePath);
			return false;
		}
		int count = 0;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(devT.getDb(), "Import Pin Personalities")) {
			if (replace)
				for (Personality p : AUtil.linkedList(Personality.getPersonalities(devT, Personality.Type.PORT).iterator()))
					p.deleteFromDb();
			for (String[] row : rows) {
				if (row.length < 3 || HEADER[0].equals(row[0]) || row[0].startsWith("#"))
					continue;
				DevicePath path = DevicePath.fromString(devT.getDb(), row[0], devT);
				Device d = path == null ? null : path.getLast();
				PinInstance pi = d == null ? null : d.getPinByName(row[1]);
				if (pi == null) {
					ALog.logWarn("Pin '%s' at '%s' not found in '%s'.", row[1], row[0], devT.getName());
					continue;
				}
				if (filter.isPresent() && !filter.get().test(pi))
					continue;
				Personality p = Personality.getOrCreate(devT, Personality.Type.PORT, row[2],
						np -> np.setColor(getDefaultPersonalityColor(np)));
				if (p == null)
					continue;
				p.apply(path, pi);
				count++;
			}
		}
		ALog.logInfo("%d pin personalities read into '%s'.", count, devT.getName());
		return true;
	}
}

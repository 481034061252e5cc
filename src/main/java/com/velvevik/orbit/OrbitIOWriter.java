/*
 * Writes a Db, or only what one DeviceTemplate or Device needs, as XML. The static write methods
 * pick the objects and the scope attributes. The constructor removes duplicates, sorts the objects
 * and fixes the set that references may point to. write(path) then sends writeXml either into a
 * ZIP entry or straight into the file. References are written as object ids, and refIds leaves out
 * any object that is not written, so a partial file only points into itself. writeXml sets mOut,
 * which attr and writeObject use, so both may only run from inside it.
 */
package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbReader;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a design file (.oio) in the form DbReader reads: a whole Db, or one DeviceTemplate or
 * Device with what it needs (a partial file with scope attributes). With optimizeWrite the XML
 * is stored compressed in a ZIP as "db.xml", otherwise as plain XML.
 */
public class OrbitIOWriter {

	/** Writes the whole design of db to path; db's file becomes path. */
	public static boolean write(Db db, String path, boolean optimizeWrite) {
		// Every instance of every class goes into the file, and the scope map is empty, so the
		// root element gets no scope attributes.
		List<DbObject> objs = new ArrayList<>();
		for (DbClass dbc : db.getDbClasses())
			for (DbObject o : dbc.getInstances())
				objs.add(o);
		if (!new OrbitIOWriter(db, objs, null, new LinkedHashMap<>()).write(path, optimizeWrite))
			return false;
		// The Db's file changes only after a successful write; when writing fails, db keeps its
		// old file.
		db.setFile(new File(path));
		return true;
	}

	/** Writes the template dt, its contents and the templates, substrates and layers they use. */
	public static boolean write(DeviceTemplate dt, String path, boolean optimizeWrite) {
		if (dt == null || dt.getDb() == null) {
			ALog.logError("No template to write to '%s'.", path);
			return false;
		}
		// Insertion order puts the Substrate attribute before the DeviceTemplate attribute on the
		// root element.
		Map<String, String> scope = new LinkedHashMap<>();
		if (dt.getSubstrate() != null)
			scope.put("Substrate", dt.getSubstrate().getName());
		scope.put("DeviceTemplate", dt.getName());
		return new OrbitIOWriter(dt.getDb(), collect(dt, null), null, scope).write(path, optimizeWrite);
	}

	/**
	 * Writes the device d as a top-level device of the design, with its contents and the
	 * templates, substrates and layers they use.
	 */
	public static boolean write(Device d, String path, boolean optimizeWrite) {
		if (d == null || d.getDb() == null) {
			ALog.logError("No device to write to '%s'.", path);
			return false;
		}
		Design design = Design.getDesign(d.getDb(), false);
		Map<String, String> scope = new LinkedHashMap<>();
		// Without a design, the key is KEY_SEP followed by the device name.
		String parentKey = (design == null) ? "" : design.getKeyStr();
		scope.put("Device", parentKey + PrimaryKey.KEY_SEP + d.getName());
		// d is passed as the scope device so that writeObject writes the design as its parent.
		return new OrbitIOWriter(d.getDb(), collect(d.getTemplate(), d), d, scope).write(path, optimizeWrite);
	}

	/**
	 * The objects of a partial file: the design, the templates used from dt down (and device, when
	 * given), their substrates with what the substrates hold besides templates, and everything
	 * that belongs to those templates (and device).
	 */
	protected static List<DbObject> collect(DeviceTemplate dt, Device device) {
		Db db = dt.getDb();
		Set<DbObject> templates = new HashSet<>();
		// pop takes from the head and add appends at the tail, so templates are visited
		// breadth-first. The templates set also marks visited templates, which ends the walk on
		// shared or cyclic use.
		Deque<DeviceTemplate> todo = new ArrayDeque<>();
		todo.add(dt);
		while (!todo.isEmpty()) {
			DeviceTemplate t = todo.pop();
			if (!templates.add(t))
				continue;
			for (Device c : t.getChildren())
				if (c.getTemplate() != null)
					todo.add(c.getTemplate());
		}
		Set<DbObject> substrates = new HashSet<>();
		for (DbObject t : templates)
			if (((DeviceTemplate) t).getSubstrate() != null)
				substrates.add(((DeviceTemplate) t).getSubstrate());

		List<DbObject> objs = new ArrayList<>();
		Design design = Design.getDesign(db, false);
		if (design != null)
			objs.add(design);
		objs.addAll(substrates);
		objs.addAll(templates);
		if (device != null)
			objs.add(device);
		// Walks each remaining object's owner chain. The object is kept when the chain reaches the
		// device or a collected template. The walk stops at the first other template. At a
		// substrate, the object is kept only if that substrate was collected and the object is not
		// itself a template, so unused templates of the substrate stay out. The cap of 100 steps
		// ends the walk on an owner cycle.
		for (DbClass dbc : db.getDbClasses()) {
			for (DbObject o : dbc.getInstances()) {
				if (o == design || templates.contains(o) || substrates.contains(o) || o == device)
					continue;
				DbObject a = getOwner(o);
				for (int depth = 0; a != null && depth < 100; depth++, a = getOwner(a)) {
					if (a == device || templates.contains(a)) {
						objs.add(o);
						break;
					}
					if (a instanceof DeviceTemplate)
						break;
					if (a instanceof Substrate) {
						if (substrates.contains(a) && !(o instanceof DeviceTemplate))
							objs.add(o);
						break;
					}
				}
			}
		}
		return objs;
	}

	/** The object o belongs to: its first owner reference, key fields first; or null. */
	protected static DbObject getOwner(DbObject o) {
		DbClass dbc = o.getDbClass();
		// The key-field pass does not require a hard field, but the second pass over all fields
		// does.
		for (DbFieldDef fd : dbc.getKeyFields())
			if (fd.getIsOwner() && fd.getRefClass() != null && !fd.getIsMulti() && fd.getValue(o) instanceof DbObject)
				return (DbObject) fd.getValue(o);
		for (DbFieldDef fd : dbc.getFields())
			if (fd.getIsHard() && fd.getIsOwner() && !fd.getIsMulti() && fd.getValue(o) instanceof DbObject)
				return (DbObject) fd.getValue(o);
		return null;
	}

	protected final Db mDb;
	protected final List<DbObject> mObjs;
	protected final Set<DbObject> mWritten;
	protected final Device mScopeDevice;
	protected final Map<String, String> mScope;
	protected Writer mOut;

	protected OrbitIOWriter(Db db, List<DbObject> objs, Device scopeDevice, Map<String, String> scope) {
		mDb = db;
		// The LinkedHashSet drops objects that were collected twice. Sorting by class name and
		// then by id gives the same element order on every write of the same Db.
		mObjs = new ArrayList<>(new LinkedHashSet<>(objs));
		mObjs.sort(Comparator.comparing((DbObject o) -> o.getDbClass().getName()).thenComparingLong(DbObject::getDbObjId));
		// refIds writes a reference only when its target is in this set.
		mWritten = new HashSet<>(mObjs);
		mScopeDevice = scopeDevice;
		mScope = scope;
	}

	protected boolean write(String path, boolean optimizeWrite) {
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(path))) {
			if (optimizeWrite) {
				ZipOutputStream zos = new ZipOutputStream(os);
				zos.putNextEntry(new ZipEntry(DbReader.ZIP_ENTRY));
				writeXml(zos);
				zos.closeEntry();
				// finish completes the ZIP without closing os, which the try block closes.
				zos.finish();
			} else {
				writeXml(os);
			}
		} catch (IOException | RuntimeException e) {
			ALog.logError(e, "Cannot write '%s'.", path);
			return false;
		}
		return true;
	}

	protected void writeXml(OutputStream os) throws IOException {
		mOut = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		mOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + DbReader.ROOT);
		// OrbitDbReader compares this version with its own DBVERSION when it reads the file back.
		attr("version", OrbitApp.DBVERSION.toString());
		for (Map.Entry<String, String> e : mScope.entrySet())
			attr(OrbitDbReader.SCOPE_PREFIX + e.getKey(), e.getValue());
		Design design = Design.getDesign(mDb, false);
		if (design != null)
			attr(OrbitDbReader.DU_PREFIX + "dbuPerMicron", Long.toString(design.getUnitDistDbuPerMicron()));
		mOut.write(">\n");
		for (DbObject o : mObjs)
			writeObject(o, design);
		mOut.write("</" + DbReader.ROOT + ">\n");
		mOut.flush();
	}

	protected void writeObject(DbObject o, Design design) throws IOException {
		DbClass dbc = o.getDbClass();
		List<DbFieldDef> children = new ArrayList<>();
		// a class outside the schema package is named in full, so that the reader finds it
		Class<?> jc = dbc.getJavaClass();
		String tag = jc.getPackageName().equals(Db.SCHEMA_PACKAGE) ? dbc.getName() : jc.getName();
		mOut.write("\t<" + tag);
		attr("id", Long.toString(o.getDbObjId()));
		for (DbFieldDef fd : dbc.getFields()) {
			if (!fd.getIsHard() || !fd.getPersist())
				continue;
			Object v = fd.getValue(o);
			// When no design exists, v becomes null and the parent attribute is left out.
			if (o == mScopeDevice && fd.getName().equals("parent"))
				v = design;
			if (v == null)
				continue;
			// A reference attribute holds space-separated ids. It is omitted when none of its
			// targets are written.
			if (fd.getRefClass() != null || v instanceof DbObject) {
				String ids = refIds(v);
				if (ids != null)
					attr(fd.getName(), ids);
			} else if (fd.getCData()) {
				children.add(fd);
			} else {
				attr(fd.getName(), fd.valueToString(v));
			}
		}
		List<String> soft = new ArrayList<>();
		for (String n : o.getSoftValueNames()) {
			DbFieldDef fd = dbc.getField(n);
			if (fd != null && fd.getPersist() && o.getValue(n) != null)
				soft.add(n);
		}
		if (children.isEmpty() && soft.isEmpty()) {
			mOut.write("/>\n");
			return;
		}
		mOut.write(">\n");
		for (DbFieldDef fd : children) {
			mOut.write("\t\t<f");
			attr("n", fd.getName());
			mOut.write(">" + escape(fd.valueToString(fd.getValue(o)), false) + "</f>\n");
		}
		for (String n : soft) {
			Object v = o.getValue(n);
			String ids = (v instanceof DbObject) ? refIds(v) : null;
			// A soft reference to an object outside the file is dropped completely rather than
			// written empty.
			if (v instanceof DbObject && ids == null)
				continue;
			mOut.write("\t\t<soft");
			attr("n", n);
			// t holds the value's Java class name.
			attr("t", v.getClass().getName());
			if (ids != null) {
				attr("ref", ids);
				mOut.write("/>\n");
			} else {
				mOut.write(">" + escape(dbc.getField(n).valueToString(v), false) + "</soft>\n");
			}
		}
		mOut.write("\t</" + tag + ">\n");
	}

	/** The file ids of the written objects among v (one object or a collection), or null. */
	protected String refIds(Object v) {
		StringBuilder sb = new StringBuilder();
		// v is never null here, since both callers skip null values. Example: a collection holding
		// written objects with ids 4 and 9 gives "4 9"; if neither is written, the result is null.
		Collection<?> c = (v instanceof Collection) ? (Collection<?>) v : List.of(v);
		for (Object o : c) {
			if (!(o instanceof DbObject) || !mWritten.contains(o))
				continue;
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(((DbObject) o).getDbObjId());
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	protected void attr(String name, String val) throws IOException {
		mOut.write(" " + name + "=\"" + escape(val, true) + "\"");
	}

	/**
	 * In attributes, quote, newline and tab become character references so that attribute-value
	 * normalization does not turn them into spaces; in text they stay as they are. A carriage
	 * return is escaped in both cases. Every other character below 0x20 is dropped, because XML
	 * 1.0 cannot hold it. Example: "a\tb" as an attribute gives "a&#9;b".
	 */
	protected static String escape(String s, boolean attr) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append(attr ? "&quot;" : "\"");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\n':
				sb.append(attr ? "&#10;" : "\n");
				break;
			case '\t':
				sb.append(attr ? "&#9;" : "\t");
				break;
			default:
				if (ch >= 0x20)
					sb.append(ch);
			}
		}
		return sb.toString();
	}
}

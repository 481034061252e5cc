package com.velvevik.orbit.automation.group_rename;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Renames a group of pins at once. The selector picks the pins, the namer gives their names;
 * each pin's template (its definition) is renamed.
 */
public class RenamePinGroup {

	private RenamePinGroup() {
	}

	/** The pins of the template of the device at the path, optionally with its descendants' pins on the same substrate. */
	public static class DeviceTemplatePins implements Group.Selector {
		protected final boolean mDescendants;
		protected final Set<PinTemplate.Type> mTypes;

		public DeviceTemplatePins(boolean descendants) {
			this(descendants, new PinTemplate.Type[0]);
		}

		/** No types: pins of all types. */
		public DeviceTemplatePins(boolean descendants, PinTemplate.Type[] types) {
			mDescendants = descendants;
			mTypes = types.length == 0 ? EnumSet.allOf(PinTemplate.Type.class) : EnumSet.copyOf(Arrays.asList(types));
		}

		@Override
		public Stream<HierInst<DbObject>> select(Db db, DevicePath path) {
			DeviceTemplate dt = path.getDeviceTemplate();
			Stream<HierInst<DbObject>> own = dt.getPins().stream().filter(p -> mTypes.contains(p.getType()))
					.map(p -> HierInst.create(path, (DbObject) p));
			if (!mDescendants) {
				return own;
			}
			Stream<HierInst<DbObject>> desc = path.getDescendants(false).stream()
					.filter(dp -> dp.getLast() != null && dp.getSubstrate() == path.getSubstrate())
					.flatMap(dp -> dp.getLast().getPins().stream().filter(pi -> mTypes.contains(pi.getType()))
							.map(pi -> HierInst.create(dp, (DbObject) pi)));
			return Stream.concat(own, desc);
		}
	}

	/** The pins selected in the design. */
	public static class UserSelectedPins implements Group.Selector {
		@Override
		public Stream<HierInst<DbObject>> select(Db db, DevicePath path) {
			Selection s = Selection.getCurrentSelectionForDb(db);
			return Stream.concat(AUtil.linkedList(s.getSelectedHierInsts(PinInstance.class)).stream(),
					AUtil.linkedList(s.getSelectedHierInsts(PinTemplate.class)).stream())
					.map(hi -> HierInst.create(hi.getPath(), (DbObject) hi.getDbObject()));
		}
	}

	/**
	 * Renames the pins the selector picks below the device at pathStr (escaped) with the names
	 * the namer gives. Empty when no pin was picked or the names could not be made.
	 */
	public static Optional<Group> rename(Db db, String pathStr, Group.Selector selector, Group.Namer namer) {
		DevicePath path = DevicePath.fromEscapedString(db, pathStr);
		if (path == null) {
			ALog.logError("Invalid device path '%s'.", pathStr);
			return Optional.empty();
		}
		List<HierInst<DbObject>> objs = selector.select(db, path).collect(Collectors.toList());
		if (objs.isEmpty()) {
			return Optional.empty();
		}
		APair<Boolean, String> res = namer.setObjs(objs::stream);
		if (!res.first) {
			ALog.logError("Pins not renamed: %s", res.second);
			return Optional.empty();
		}
		Map<DbObject, String> names = new LinkedHashMap<>();
		for (HierInst<DbObject> hi : objs) {
			DbObject o = hi.getDbObject();
			PinTemplate pt = o instanceof PinInstance ? ((PinInstance) o).getPinTemplate() : (PinTemplate) o;
			namer.getName(hi).ifPresent(n -> names.put(pt, n));
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Rename Pins")) {
			renameAll(names, (o, n) -> ((PinTemplate) o).setName(n), o -> ((PinTemplate) o).getName());
		}
		return Optional.of(new Group(path.isEmpty() ? path.getRoot() : path.getLast().getTemplate(), objs));
	}

	/**
	 * Gives each object its new name; names are first moved out of the way so that objects can
	 * swap names.
	 */
	static void renameAll(Map<DbObject, String> names, java.util.function.BiConsumer<DbObject, String> setName,
			java.util.function.Function<DbObject, String> getName) {
		for (DbObject o : names.keySet()) {
			if (!names.get(o).equals(getName.apply(o))) {
				setName.accept(o, String.format("%s__rename_%x", getName.apply(o), o.getDbObjId()));
			}
		}
		int failed = 0;
		for (Map.Entry<DbObject, String> e : names.entrySet()) {
			setName.accept(e.getKey(), e.getValue());
			if (!e.getValue().equals(getName.apply(e.getKey()))) {
				failed++;
			}
		}
		if (failed > 0) {
			ALog.logWarn("%d objects could not take their new names (already taken).", failed);
		}
	}

}

package com.velvevik.orbit.automation.group_rename;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Renames a group of devices at once. The selector picks the devices, the namer gives their
 * names.
 */
public class RenameDeviceGroup {

	private RenameDeviceGroup() {
	}

	/** The child devices of the template of the device at the path. */
	public static class DeviceTemplateDevices implements Group.Selector {
		@Override
		public Stream<HierInst<DbObject>> select(Db db, DevicePath path) {
			return path.getDeviceTemplate().getChildren().stream().map(d -> HierInst.create(path, (DbObject) d));
		}
	}

	/** The devices selected in the design. */
	public static class UserSelectedDevices implements Group.Selector {
		@Override
		public Stream<HierInst<DbObject>> select(Db db, DevicePath path) {
			return AUtil.linkedList(Selection.getCurrentSelectionForDb(db).getSelectedHierInsts(Device.class)).stream()
					.map(hi -> HierInst.create(hi.getPath(), (DbObject) hi.getDbObject()));
		}
	}

	/**
	 * Renames the devices the selector picks below the device at pathStr (escaped) with the
	 * names the namer gives. Empty when no device was picked or the names could not be made.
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
			ALog.logError("Devices not renamed: %s", res.second);
			return Optional.empty();
		}
		Map<DbObject, String> names = new LinkedHashMap<>();
		for (HierInst<DbObject> hi : objs) {
			namer.getName(hi).ifPresent(n -> names.put(hi.getDbObject(), n));
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Rename Devices")) {
			RenamePinGroup.renameAll(names, (o, n) -> ((Device) o).setName(n), o -> ((Device) o).getName());
		}
		return Optional.of(new Group(path.isEmpty() ? path.getRoot() : path.getLast().getTemplate(), objs));
	}
}

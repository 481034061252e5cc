package com.velvevik.orbit.automation.group_rename;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * A group of objects renamed together, each seen at its path, and the object they belong to
 * (the anchor, e.g. the device template whose pins they are).
 */
public class Group {

	/** Picks the objects of a group, given the path of the device the rename starts from. */
	public interface Selector {
		Stream<HierInst<DbObject>> select(Db db, DevicePath path);
	}

	/** Gives each object of a group its new name. */
	public interface Namer {
		/**
		 * Works out the names of the objects; the pair is (success, message when it failed).
		 */
		APair<Boolean, String> setObjs(Supplier<Stream<HierInst<DbObject>>> objs);

		/** The new name of an object given to setObjs, empty when it gets none. */
		Optional<String> getName(HierInst<DbObject> obj);
	}

	protected final DbObject mAnchor;
	protected final List<HierInst<DbObject>> mMembers;

	public Group(DbObject anchor, List<HierInst<DbObject>> members) {
		mAnchor = anchor;
		mMembers = new ArrayList<>(members);
	}

	public Optional<DbObject> getAnchor() {
		return Optional.ofNullable(mAnchor);
	}

	public List<HierInst<DbObject>> getMembers() {
		return Collections.unmodifiableList(mMembers);
	}
}

package com.velvevik.orbit;

import java.util.Objects;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.LayerShape;

/**
 * A layer shape seen at a device path through its owner (a shape of a pad seen through one of the
 * ports that use the pad). Equal when path, shape and owner are equal.
 */
public class HierShape<O extends DbObject> extends HierInst<LayerShape> {

	protected O mOwner;

	public HierShape(DevicePath path, O owner, LayerShape shape) {
		super(path, shape);
		mOwner = owner;
	}

	//! o as a HierShape; null when it is none
	@SuppressWarnings("rawtypes")
	public static HierShape cast(Object o) {
		return o instanceof HierShape ? (HierShape) o : null;
	}

	public O getOwner() {
		return mOwner;
	}

	public LayerShape getLayerShape() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof HierShape) || !super.equals(o))
			return false;
		return Objects.equals(mOwner, ((HierShape<?>) o).mOwner);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(mOwner);
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", super.toString(), mOwner);
	}
}

/*
 * Static helpers for building Java 3D scene graphs. xlate hangs a group with a fixed translation
 * under a parent and returns it so callers can attach children at that offset.
 */
package com.velvevik.orbit.oio3d;

import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3f;

public class A3dUtil {

	protected A3dUtil() {
	}

	public static Group xlate(Group group, float x, float y, float z) {
		Transform3D xform = new Transform3D();
		xform.setTranslation(new Vector3f(x, y, z));
		TransformGroup tg = new TransformGroup(xform);
		group.addChild(tg);
		return tg;
	}

}

package com.velvevik.acl;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import com.velvevik.acl.geom.ATransform;

/**
 * Transform helpers. Rotations are degrees clockwise; a mirror turns x into -x before the
 * rotation (see ATransform).
 */
public class ATransformUtil {

	private ATransformUtil() {
	}

	/**
	 * Mirror (if asked), then rotate rot degrees clockwise, then move by (x, y).
	 */
	public static ATransform createTransform(double x, double y, float rot, boolean mirror) {
		ATransform t = new ATransform();
		t.setMirror(mirror);
		t.setRotate(rot);
		t.preConcatenate(AffineTransform.getTranslateInstance(x, y));
		return t;
	}

	public static ATransform createTransform(long x, long y, float rot, boolean mirror) {
		return createTransform((double) x, (double) y, rot, mirror);
	}

	/**
	 * The inverse of t; the identity when t is null or cannot be inverted.
	 */
	public static AffineTransform inverse(AffineTransform t) {
		if (t == null) {
			return new AffineTransform();
		}
		try {
			return t.createInverse();
		} catch (NoninvertibleTransformException e) {
			ALog.logError(e, "Transform %s has no inverse", t);
			return new AffineTransform();
		}
	}

	/**
	 * a after b: a point is first moved by b, then by a.
	 */
	public static AffineTransform concat(AffineTransform a, AffineTransform b) {
		AffineTransform t = new AffineTransform(a);
		t.concatenate(b);
		return t;
	}

	/**
	 * Turns rot degrees clockwise about (x, y), then moves by (dx, dy).
	 */
	public static AffineTransform rotAboutAndXlate(long x, long y, float rot, long dx, long dy) {
		AffineTransform t = AffineTransform.getTranslateInstance(dx, dy);
		t.concatenate(AffineTransform.getTranslateInstance(x, y));
		t.concatenate(createTransform(0, 0, rot, false));
		t.concatenate(AffineTransform.getTranslateInstance(-x, -y));
		return t;
	}

	/**
	 * The angle in [0, 360).
	 */
	public static float normRot(float rot) {
		float r = rot % 360f;
		return r < 0 ? r + 360f : r;
	}

	public static float normRot(double rot) {
		return normRot((float) rot);
	}
}

package com.velvevik.acl.geom;

import java.awt.geom.AffineTransform;

/**
 * The placement of an item: mirror first (x becomes -x), then rotation by getRotate() degrees
 * clockwise, then the offset to getLoc(). Rotation, mirror and offset are read from the matrix,
 * so they stay right after concatenate, invert and the other AffineTransform operations.
 */
public class ATransform extends AffineTransform {
	private static final long serialVersionUID = 1L;

	public ATransform() {
	}

	public ATransform(long x, long y, float rotate, boolean mirror) {
		set(x, y, rotate, mirror);
	}

	public ATransform(APoint2D loc, float rotate, boolean mirror) {
		this(loc.getX(), loc.getY(), rotate, mirror);
	}

	public ATransform(AffineTransform t) {
		super(t);
	}

	void set(double x, double y, double rotate, boolean mirror) {
		double r = Math.toRadians(rotate);
		double c = Math.cos(r);
		double s = Math.sin(r);
		// exact values for quarter turns
		if (rotate % 90 == 0) {
			c = Math.round(c);
			s = Math.round(s);
		}
		double mx = mirror ? -1 : 1;
		setTransform(c * mx, -s * mx, s, c, x, y);
	}

	/**
	 * Degrees clockwise, in [0, 360).
	 */
	public float getRotate() {
		double a = Math.toDegrees(Math.atan2(getShearX(), getScaleY()));
		float f = (float) a;
		f = f % 360f;
		if (f < 0) {
			f += 360f;
		}
		float rounded = Math.round(f * 1000f) / 1000f;
		return rounded == 360f ? 0f : rounded;
	}

	public boolean getMirror() {
		return getDeterminant() < 0;
	}

	public APoint2D getLoc() {
		return new APoint2D(getTranslateX(), getTranslateY());
	}

	public void setRotate(float rotate) {
		set(getTranslateX(), getTranslateY(), rotate, getMirror());
	}

	public void setRotate(int rotate) {
		setRotate((float) rotate);
	}

	public void setMirror(boolean mirror) {
		set(getTranslateX(), getTranslateY(), getRotate(), mirror);
	}

	public void setLoc(long x, long y) {
		set(x, y, getRotate(), getMirror());
	}

	public void setLoc(APoint2D p) {
		setLoc(p.getX(), p.getY());
	}

	/**
	 * The transform that undoes this one (identity when there is none).
	 */
	public ATransform inverse() {
		try {
			return new ATransform(createInverse());
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			return new ATransform();
		}
	}

	/**
	 * This placement applied inside the parent placement: a point is first placed by this, then
	 * by parent.
	 */
	public ATransform within(AffineTransform parent) {
		ATransform t = new ATransform(parent);
		t.concatenate(this);
		return t;
	}

	/**
	 * This placement as a plain AffineTransform (a copy).
	 */
	public AffineTransform getTransform() {
		return new AffineTransform(this);
	}

	@Override
	public ATransform clone() {
		return new ATransform(this);
	}

	@Override
	public String toString() {
		return "ATransform[loc=" + getLoc() + " rot=" + getRotate() + " mirror=" + getMirror() + "]";
	}
}

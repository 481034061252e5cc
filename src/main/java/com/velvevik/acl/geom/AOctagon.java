package com.velvevik.acl.geom;

/**
 * A regular octagon around a center whose flat sides lie radius away from it (so it is
 * 2 * radius across flats), vertices counterclockwise from the lower right of the east side.
 */
public class AOctagon extends APolygon {
	private static final long serialVersionUID = 1L;

	protected APoint2D mCenter;
	protected long mRadius;

	public AOctagon(long radius) {
		this(radius, new APoint2D());
	}

	public AOctagon(long radius, APoint2D center) {
		mRadius = radius;
		mCenter = new APoint2D(center);
		build(null);
	}

	/**
	 * With every vertex snapped to the grid.
	 */
	public AOctagon(long radius, AGrid grid) {
		mRadius = radius;
		mCenter = new APoint2D();
		build(grid);
	}

	AOctagon(AOctagon o) {
		super(o);
		mRadius = o.mRadius;
		mCenter = new APoint2D(o.mCenter);
	}

	void build(AGrid grid) {
		mPoints.clear();
		long r = mRadius;
		long s = Math.round(r * (Math.sqrt(2) - 1));
		long[][] v = { { r, -s }, { r, s }, { s, r }, { -s, r }, { -r, s }, { -r, -s }, { -s, -r }, { s, -r } };
		for (long[] xy : v) {
			APoint2D p = new APoint2D(mCenter.getX() + xy[0], mCenter.getY() + xy[1]);
			if (grid != null) {
				p = grid.snapToGrid(p);
			}
			mPoints.add(p);
		}
	}

	public long radius() {
		return mRadius;
	}

	public APoint2D getCenter() {
		return mCenter;
	}

	@Override
	public void moveBy(long dx, long dy) {
		super.moveBy(dx, dy);
		mCenter = mCenter.add(dx, dy);
	}

	/**
	 * An octagon again for translations, quarter turns and mirrors; a polygon otherwise.
	 */
	@Override
	public APolygon transform(java.awt.geom.AffineTransform t) {
		APolygon p = super.transform(t);
		if (t == null || (t.getType() & (java.awt.geom.AffineTransform.TYPE_GENERAL_ROTATION
				| java.awt.geom.AffineTransform.TYPE_GENERAL_TRANSFORM | java.awt.geom.AffineTransform.TYPE_GENERAL_SCALE
				| java.awt.geom.AffineTransform.TYPE_UNIFORM_SCALE)) != 0) {
			return p;
		}
		AOctagon o = new AOctagon(this);
		o.mPoints = p.mPoints;
		o.mCenter = mCenter.transform(t);
		return o;
	}

	@Override
	public AOctagon copy() {
		return new AOctagon(this);
	}

	@Override
	public APolygon toPoly() {
		return new APolygon(mPoints);
	}

	@Override
	public String getAsStringArg() {
		return String.format("new %s(%dL, %s)", AOctagon.class.getName(), mRadius, mCenter.getAsStringArg());
	}
}

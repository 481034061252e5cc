package com.velvevik.acl;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * Maps a world rectangle (database units, y up) onto a screen rectangle (pixels, y down) with one
 * scale for both axes, so the whole world fits and is centred.
 */
public class AScreenTransform {

	protected ARect mWorld = new ARect(0, 0, 1, 1);
	protected Rectangle mScreen = new Rectangle(0, 0, 1, 1);

	public AScreenTransform() {
	}

	public AScreenTransform(AScreenTransform t) {
		mWorld = new ARect(t.mWorld);
		mScreen = new Rectangle(t.mScreen);
	}

	public ARect getWorld() {
		return mWorld;
	}

	public void setWorld(ARect world) {
		if (world != null) {
			mWorld = new ARect(world);
		}
	}

	public Rectangle getScreen() {
		return mScreen;
	}

	public void setScreen(Rectangle screen) {
		if (screen != null) {
			mScreen = new Rectangle(screen);
		}
	}

	/**
	 * Pixels per world unit.
	 */
	public double getScale() {
		double sx = mScreen.width / (double) Math.max(1, mWorld.width());
		double sy = mScreen.height / (double) Math.max(1, mWorld.height());
		return Math.min(sx, sy);
	}

	/**
	 * World to screen as an AffineTransform.
	 */
	public AffineTransform getWorldToScreen() {
		double m = getScale();
		double ox = mScreen.x + (mScreen.width - mWorld.width() * m) / 2.0;
		double oy = mScreen.y + mScreen.height - (mScreen.height - mWorld.height() * m) / 2.0;
		AffineTransform t = AffineTransform.getTranslateInstance(ox, oy);
		t.scale(m, -m);
		t.translate(-mWorld.left(), -mWorld.bottom());
		return t;
	}

	public Point getScreenPt(APoint2D p) {
		java.awt.geom.Point2D s = getWorldToScreen().transform(new java.awt.geom.Point2D.Double(p.getX(), p.getY()), null);
		return new Point((int) Math.round(s.getX()), (int) Math.round(s.getY()));
	}

	public APoint2D getWorldPt(Point p) {
		try {
			java.awt.geom.Point2D w = getWorldToScreen().inverseTransform(new java.awt.geom.Point2D.Double(p.x, p.y), null);
			return new APoint2D(w.getX(), w.getY());
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			return new APoint2D(mWorld.center());
		}
	}

	public int getScreenLength(long worldLength) {
		return (int) Math.round(worldLength * getScale());
	}

	public Rectangle getScreenRect(ARect r) {
		Point ll = getScreenPt(r.getLL());
		Point ur = getScreenPt(r.getUR());
		return new Rectangle(Math.min(ll.x, ur.x), Math.min(ll.y, ur.y), Math.abs(ur.x - ll.x), Math.abs(ll.y - ur.y));
	}

	/**
	 * Scales the world by factor about the world point about, which keeps its place on the
	 * screen: a factor below 1 zooms in.
	 */
	public void scale(double factor, APoint2D about) {
		long l = about.getX() + Math.round((mWorld.left() - about.getX()) * factor);
		long r = about.getX() + Math.round((mWorld.right() - about.getX()) * factor);
		long b = about.getY() + Math.round((mWorld.bottom() - about.getY()) * factor);
		long t = about.getY() + Math.round((mWorld.top() - about.getY()) * factor);
		mWorld = new ARect(l, b, r, t);
	}
}

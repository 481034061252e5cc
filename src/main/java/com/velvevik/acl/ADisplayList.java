package com.velvevik.acl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * Shapes and texts in world units, kept to be drawn again through an AScreenTransform. Items are
 * drawn layer by layer, layers in the order they were first used, items in the order added.
 */
public class ADisplayList {

	/** Radius of the magnified view of drawPeepHole, in pixels. */
	public static final int PEEP_RADIUS = 120;
	/** Magnification of drawPeepHole. */
	public static final double PEEP_ZOOM = 4.0;

	public static class Item {
		public final Object mOwner;
		public final AGeom mGeom;
		public final String mText;
		public final Color mColor;
		public final String mLayer;
		public final boolean mFill;

		Item(Object owner, AGeom geom, String text, Color color, String layer, boolean fill) {
			mOwner = owner;
			mGeom = geom;
			mText = text;
			mColor = color;
			mLayer = layer;
			mFill = fill;
		}
	}

	protected final Map<String, List<Item>> mLayers = new LinkedHashMap<>();
	protected ARect mBounds = null;
	protected boolean mDone = false;

	void add(Item i) {
		mLayers.computeIfAbsent(i.mLayer == null ? "" : i.mLayer, k -> new ArrayList<>()).add(i);
		ARect b = i.mGeom.getBounds();
		mBounds = mBounds == null ? b : mBounds.expand(b);
		mDone = false;
	}

	/**
	 * A shape, filled or outlined in color.
	 */
	public void add(Object owner, AGeom geom, Color color, String layer, boolean fill) {
		add(new Item(owner, geom.copy(), null, color, layer, fill));
	}

	/**
	 * A text fitted into the world rectangle r.
	 */
	public void add(Object owner, String text, ARect r, String layer, Color color) {
		add(new Item(owner, new ARect(r), text, color, layer, false));
	}

	/**
	 * Marks the end of adding; returns the bounds of everything added (null when empty).
	 */
	public ARect doneAdding() {
		mDone = true;
		return mBounds;
	}

	public ARect getBounds() {
		return mBounds;
	}

	public void clear() {
		mLayers.clear();
		mBounds = null;
	}

	public List<Item> getItems() {
		List<Item> ans = new ArrayList<>();
		for (List<Item> l : mLayers.values()) {
			ans.addAll(l);
		}
		return Collections.unmodifiableList(ans);
	}

	public void draw(Graphics2D g, AScreenTransform xf) {
		Rectangle clip = g.getClipBounds();
		for (List<Item> layer : mLayers.values()) {
			for (Item i : layer) {
				Rectangle r = xf.getScreenRect(i.mGeom.getBounds());
				r.grow(1, 1);
				if (clip != null && !clip.intersects(r)) {
					continue;
				}
				drawItem(g, xf, i);
			}
		}
	}

	void drawItem(Graphics2D g, AScreenTransform xf, Item i) {
		g.setColor(i.mColor == null ? Color.black : i.mColor);
		if (i.mText != null) {
			Rectangle r = xf.getScreenRect(i.mGeom.getBounds());
			if (r.height < 4) {
				return;
			}
			Font f = g.getFont().deriveFont((float) Math.max(4, r.height));
			FontMetrics fm = g.getFontMetrics(f);
			int w = fm.stringWidth(i.mText);
			if (w > r.width && r.width > 0) {
				f = f.deriveFont(f.getSize2D() * r.width / w);
				fm = g.getFontMetrics(f);
			}
			Font old = g.getFont();
			g.setFont(f);
			g.drawString(i.mText, r.x, r.y + r.height - fm.getDescent());
			g.setFont(old);
			return;
		}
		Shape s = xf.getWorldToScreen().createTransformedShape(i.mGeom.getAwtShape());
		if (i.mFill) {
			g.fill(s);
		} else {
			g.setStroke(new BasicStroke(1f));
			g.draw(s);
		}
	}

	/**
	 * Draws, over the canvas, a round magnified view of the items around the world point center.
	 */
	public void drawPeepHole(JComponent canvas, Graphics2D g, AScreenTransform xf, APoint2D center) {
		Graphics2D g2 = g;
		if (g2 == null && canvas != null) {
			g2 = (Graphics2D) canvas.getGraphics();
		}
		if (g2 == null) {
			return;
		}
		g2 = (Graphics2D) g2.create();
		Point sc = xf.getScreenPt(center);
		AScreenTransform peep = new AScreenTransform(xf);
		peep.scale(1.0 / PEEP_ZOOM, center);
		Ellipse2D hole = new Ellipse2D.Double(sc.x - PEEP_RADIUS, sc.y - PEEP_RADIUS, 2 * PEEP_RADIUS, 2 * PEEP_RADIUS);
		g2.setClip(hole);
		g2.setColor(Color.white);
		g2.fill(hole);
		for (List<Item> layer : mLayers.values()) {
			for (Item i : layer) {
				drawItem(g2, peep, i);
			}
		}
		g2.setClip(null);
		g2.setColor(Color.darkGray);
		g2.draw(hole);
		g2.dispose();
	}
}

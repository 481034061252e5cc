/*
 * Draws the whiskers of a WhiskerMgmt over a design view, but only in debug mode. The constructor
 * adds a single transparent Overlay to the view. On each paint the Overlay reads the view's
 * world-to-screen transform and draws every whisker from its start to its line's end point. A
 * whisker is red when it crossed no path and green otherwise. mDrawing skips a paint that starts
 * while another is still running.
 */
package com.velvevik.orbit.automation.router.whiskerRouter;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;

public class WhiskerOverlay {

	public class Overlay extends JComponent {
		/**
		 * Refreshed on every paint, so zoom and pan changes are picked up.
		 */
		protected DesignCanvas2D.XForm w2s;
		Graphics2D g;
		public Overlay() {
			super();
			this.setOpaque(false);
			this.setDoubleBuffered(true);
			this.setBackground(new Color(0, 0, 0, 0));
		}

		protected WhiskerMgmt.Whisker drawWhisker(Graphics2D g, WhiskerMgmt.Whisker w) {

			if (w.whiskerIntersections.size() == 0) {
				g.setColor(Color.red);
			}
			else {
				g.setColor(Color.green);
			}

			// Drawing starts at the whisker's start point, not at its line's first point.
			APoint2D p1 = w.start;
			APoint2D p2 = w.l.getP1();

			Point screenPt = w2s.getScreenPt(p1);
			GeneralPath screenPath = new GeneralPath();

			screenPath.moveTo(screenPt.x, screenPt.y);

			screenPt = w2s.getScreenPt(p2);

			screenPath.lineTo(screenPt.x, screenPt.y);

			g.draw(screenPath);

			return w;
		}

		protected void drawWhiskers(Graphics2D g) {

			mWM.whiskers.stream().forEach(w -> drawWhisker(g, w));

		}

		@Override
		protected void paintComponent(Graphics graphics) {
			if (!AUtil.getAclDebugMode()) {
				return;
			}

			/* Don't attempt to draw if we are already drawing. */
			if (mDrawing) {
				return;
			} else {
				mDrawing = true;
			}

			g = (Graphics2D) graphics;

			DesignView2D v2 = mView;
			w2s = v2.getCanvas().getXForm();

			drawWhiskers(g);

			// The flag is reset only when drawing returns normally.
			mDrawing = false;
		}
	}

	protected Overlay mOverlay;
	protected boolean mDrawing = false;

	protected DesignView2D mView;

	protected WhiskerMgmt mWM;

	public WhiskerOverlay(DesignView2D view, WhiskerMgmt wm) {
		this.mView = view;
		this.mWM = wm;
		if (!(mView instanceof DesignView2D)) {
			return;
		}
		DesignView2D v2 = (DesignView2D) mView;
		mOverlay = new Overlay();
		v2.addOverlay(mOverlay);
	}


}

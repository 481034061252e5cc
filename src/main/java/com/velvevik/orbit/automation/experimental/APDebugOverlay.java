package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.AUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class APDebugOverlay {
	protected APDebugOverlay theDebugOverlay = null;

	// the overlay component that is attached to the view
	protected Overlay mOverlay;

	public DesignView2D mView;
	public int mIndex;

	// start drawing the given chromosome on the current view
	void start(GreedyCluster.GreedyComponentListChromosome starter) {
		mView = (DesignView2D) OrbitIO.getCurView();
		// A second start on the same object takes the overlay it attached earlier off the view
		// before attaching a new one.
		if (theDebugOverlay != null)
			mView.remove(theDebugOverlay.mOverlay);

		mOverlay = new Overlay(starter);

		// add the overlay to the screen -- it will be drawn using the
		// resources of the screen itself
		mView.addOverlay(mOverlay);

		theDebugOverlay = this;
	}

	void update(GreedyCluster.GreedyComponentListChromosome chromosome) {
		if (mOverlay != null)
			mOverlay.updateChromosome(chromosome);
		((DesignView2D) OrbitIO.getCurView()).getCanvas().repaint();
	}

	void remove() {
		mView = (DesignView2D) OrbitIO.getCurView();
		mView.removeOverlay(mOverlay);
		mView.getCanvas().paintImmediately(mView.getCanvas().getBounds());
	}


	// this lays over the graphical view and draws a rectangle around
	// each component of the chromosome (only in debug mode)
	public class Overlay extends JComponent {

		// world to screen transform
		protected DesignCanvas2D.XForm w2s;

		protected GreedyCluster.GreedyComponentListChromosome mStarter;
		Graphics2D g;

		protected boolean mDrawing = false;

		public Overlay(GreedyCluster.GreedyComponentListChromosome starter) {
			mStarter = starter;

			// The overlay is transparent so the design underneath shows through and only the
			// orange outlines are added.
			setOpaque(false);
			setDoubleBuffered(true);
			setBackground(new Color(0, 0, 0, 0));
		}

		public void updateChromosome(GreedyCluster.GreedyComponentListChromosome chromosome) {
			mStarter = chromosome;
		}

		protected void drawScene(Graphics graphics) {
			for (Component c : mStarter) {
				g = (Graphics2D) graphics;

				DesignView2D v = APDebugOverlay.this.mView;
				w2s = v.getCanvas().getXForm();
				Rectangle r = new Rectangle();

				long w = c.width;
				long h = c.height;
				long x = c.getLeft();
				long y = c.bottom;

				int sx = w2s.getScreenX(x);
				// The screen rectangle is anchored at its upper-left corner, so y is taken from
				// the component's top edge, bottom plus height, not from its bottom.
				int sy = w2s.getScreenY(y + h);
				int sw = w2s.getScreenLength(w);
				int sh = w2s.getScreenLength(h);
				r.setBounds(sx, sy, sw, sh);

				g.setColor(Color.ORANGE);
				g.drawRect(sx, sy, sw, sh);
			}
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			// Outside ACL debug mode nothing is painted, so the attached overlay stays invisible.
			if (!AUtil.getAclDebugMode())
				return;
			// This guards against drawing again while drawScene is still running, if painting is
			// triggered from inside a paint.
			if (mDrawing)
				return;
			mDrawing = true;
			drawScene(graphics);
			mDrawing = false;
		}
	}

}

/*
 * Reuses the tooltip display and also highlights the item under the pointer in the view.
 * getTextForItem does both jobs: when the item differs from the last highlighted one, it clears
 * the view's highlights and highlights the new item, then it returns the CanvasInfoUtil text.
 * displayItemInfo shows that text as an HTML tooltip in the same way as the parent's
 * implementation. The last item is stored on the factory, so every view installed from one factory
 * shares it.
 */
package com.velvevik.orbit.public_source.canvas_info;

import bsh.Interpreter;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.DesignCanvasInfoDisplay;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.ToolTipManager;

public class PreSelectInfoDisplay extends ToolTipCanvasInfoDisplay {

	// Last highlighted item; the highlight is only refreshed when the item under the mouse changes.
	protected WeakReference<HierInst<DbObject>> mLastDbo;

	@Override
	public DesignCanvasInfoDisplay.Implementation install(DesignView2D view) {
		// Builds this class's own TTImplementation, which hides the parent's inner class of the
		// same name.
		return new PreSelectInfoDisplay.TTImplementation(view);
	}

	@Override
	public String getName() {
		return "Pre Select View";
	}

	public class TTImplementation extends DesignCanvasInfoDisplay.AbstractImplementation {

		protected String mGetTextScript = null;
		protected String mDisplayedText = null;
		protected Interpreter mInterpreter = null;

		public TTImplementation(DesignView2D view) {
			super(view);
		}

		@Override
		public DesignCanvasInfoDisplay.Factory getFactory() {
			return PreSelectInfoDisplay.this;
		}

		@Override
		public void uninstall() {
			if (mView != null && mView.getCanvas() != null) {
				mView.getCanvas().setToolTipText(null);
			}
			super.uninstall();
		}

		@Override
		public HierInst<DbObject> getItemAt(Design design, APoint2D pt) {
			return CanvasInfoUtil.getItemAt(design, pt, mView.getColorizer());
		}

		@Override
		public String getTextForItem(HierInst<DbObject> hdbo) {
			// When nothing is under the pointer, the method returns before the highlight code, so
			// the last highlight stays in place.
			if (hdbo == null) { return null; }
			DbObject dbo = hdbo.getDbObject();
			if (dbo == null) { return null; }
			DevicePath path = hdbo.getPath();
			// A cleared weak reference yields null, which never equals hdbo, so an item that was
			// collected gets highlighted again instead of being skipped.
			if (mLastDbo == null || !hdbo.equals(mLastDbo.get())) {
				// Clearing comes first so the previous item's highlight is removed before the new
				// one is added.
				DbObjectHighlighter.clear(mView);
				DbObjectHighlighter.highlight(mView, hdbo);
				mLastDbo = new WeakReference<>(hdbo);
			}
			return CanvasInfoUtil.getText(mView, path, dbo);
		}

		@Override
		protected void displayItemInfo(String s) {
			if (AUtil.equals(s, mDisplayedText)) {
				return;
			}
			mDisplayedText = s;

			// Same update as in ToolTipCanvasInfoDisplay: the text is wrapped in html and body so
			// that Swing renders it as HTML, and then a synthetic move at the last mouse location
			// makes ToolTipManager show or refresh the tooltip.
			Runnable r = () -> {
				DesignCanvas2D canvas = mView == null ? null : mView.getCanvas();
				if (canvas == null) { return; }
				// This is a hack to get the tooltip to show without an event from the mouse moving.
				String text = mDisplayedText == null || mDisplayedText.length() == 0 ? null
						: String.format("<html><body>%s</body></html>", mDisplayedText);
				canvas.setToolTipText(text);
				Point loc = canvas.getMouseLoc();
				if (loc == null) { return; }

				MouseEvent me = new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, loc.x, loc.y, 0, false);
				ToolTipManager.sharedInstance().mouseMoved(me);
			};
			if (EventQueue.isDispatchThread()) {
				r.run();
			} else {
				EventQueue.invokeLater(r);
			}
		}
	}
}

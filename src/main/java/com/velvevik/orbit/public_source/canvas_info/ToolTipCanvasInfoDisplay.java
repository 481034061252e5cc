/*
 * Shows information about the design item under the pointer as the canvas's Swing tooltip. The
 * factory builds one TTImplementation per view. getItemAt and getTextForItem find the item and its
 * text through CanvasInfoUtil, and displayItemInfo puts that text on the canvas as HTML and
 * prompts ToolTipManager so the tooltip appears without the mouse moving.
 */
package com.velvevik.orbit.public_source.canvas_info;

import bsh.Interpreter;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.DesignCanvasInfoDisplay;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

public class ToolTipCanvasInfoDisplay implements DesignCanvasInfoDisplay.Factory {

	@Override
	public DesignCanvasInfoDisplay.Implementation install(DesignView2D view) {
		return new TTImplementation(view);
	}

	@Override
	public String getName() {
		return "Tooltip View";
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
			return ToolTipCanvasInfoDisplay.this;
		}

		@Override
		public void uninstall() {
			// Clearing the tooltip text stops the canvas from showing stale info after this
			// display is removed.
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
			// No item, or an item without a database object, yields null text, and displayItemInfo
			// turns that into no tooltip.
			if (hdbo == null) { return null; }
			DbObject dbo = hdbo.getDbObject();
			if (dbo == null) { return null; }
			DevicePath path = hdbo.getPath();
			return CanvasInfoUtil.getText(mView, path, dbo);
		}

		@Override
		protected void displayItemInfo(String s) {
			// Identical text is ignored, so an unchanged tooltip is not reset on every mouse move.
			if (AUtil.equals(s, mDisplayedText)) {
				return;
			}
			mDisplayedText = s;

			// The runnable reads mDisplayedText when it runs, so a queued update shows the newest
			// text. Null or empty text clears the tooltip; otherwise, for example, Net A becomes
			// <html><body>Net A</body></html>.
			Runnable r = () -> {
				DesignCanvas2D canvas = mView == null ? null : mView.getCanvas();
				if (canvas == null) { return; }
				// This is a hack to get the tooltip to show without an event from the mouse moving.
				String text = mDisplayedText == null || mDisplayedText.length() == 0 ? null
						: String.format("<html><body>%s</body></html>", mDisplayedText);
				canvas.setToolTipText(text);
				Point loc = canvas.getMouseLoc();
				// Without a known mouse location, no synthetic event is sent, but the tooltip text
				// is still set.
				if (loc == null) { return; }

				// The event has no modifiers and no clicks, and it goes straight to the shared
				// ToolTipManager instead of being posted, so other canvas listeners never see it.
				MouseEvent me = new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, loc.x, loc.y, 0, false);
				ToolTipManager.sharedInstance().mouseMoved(me);
			};
			// On the event thread the update runs at once; from any other thread it is queued,
			// because Swing components must be changed on the event thread.
			if (EventQueue.isDispatchThread()) {
				r.run();
			} else {
				EventQueue.invokeLater(r);
			}
		}
	}
}

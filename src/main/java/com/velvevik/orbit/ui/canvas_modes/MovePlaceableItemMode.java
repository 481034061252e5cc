/*
 * Carries a placeable item on the cursor and places it with the left mouse button. install makes a
 * new mode the view's current mode and sets the item type in a static field that every instance
 * shares. The first left click starts a dynamic move, and the next click checks the moving set's
 * location, adjusting it once if needed, before ending the move. While the item is on the cursor,
 * paintOverlay draws a translucent cached image at the snapped cursor point, auxiliary lines and
 * dynamic connections. Rotation and mirroring are kept as pending state, applied to the moving set
 * and used again on placement, and an undo or redo abandons the move.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.dbui.MoveAuxiliaryAdapter;
import com.velvevik.acl.dbui.MovingSet;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.eda.NetCutManager;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.BoundsAndOrigin;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.PlaceableItemUI;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitHotkey;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** Canvas mode that carries a placeable item on the cursor and drops it into the design. */
public class MovePlaceableItemMode extends AbstractViewMode {
	public static final String MODE_KEY = "MovePlaceableItemMode";
	/**
	 * Returns null when view is null. Otherwise it creates the mode, makes it the view's mode,
	 * sets the type with the pending orientation reset, and stores the type in the shared field
	 * once more.
	 */
	public static MovePlaceableItemMode install (DesignView2D view, PlaceableItemUI.TypeInfo flag) {
		if (view == null) return null;
		MovePlaceableItemMode ans = new MovePlaceableItemMode (view);
		view.setMode (ans);
		ans.setPlaceableItemMode (flag, true);
		mPlaceableItemUI = flag;
		return ans;
	}

	/**
	 * Static, so all instances read and write the same type. installedMode and removingMode both
	 * set it to null.
	 */
	protected static PlaceableItemUI.TypeInfo mPlaceableItemUI = null;

	/**
	 * True between the click that starts a dynamic move and placement. It decides whether the next
	 * left click starts or ends a move, and whether the context menu gets item entries.
	 */
	protected boolean itemOnCursor = false;
	/**
	 * When set, a successful placement installs a new mode for the same type, so another item can
	 * be placed at once.
	 */
	protected boolean startAgainAfterPlacing = false;
	public void setItemOnCursor (boolean flag) { itemOnCursor = flag; }
	public void setStartAgainAfterPlacing (boolean flag) { startAgainAfterPlacing = flag; }

	public MovePlaceableItemMode (DesignView2D view) {
		mView = view;
		PlaceableItemUI.init ();
		PlaceableItemUI.initKeepInsideParent ();
	}
	//
	// When this mode is installed, the current placeable item is displayed at the position of the cursor.
	// Move the cursor in response to:
	// 	* Mouse moved with mouse in the View
	// 	* Done moving item (hide cursor and install previous mode)
	// 	* Cancel moving item: (hide cursor and install previous mode)
	//
	protected HistoryListener mHL = null;
	/**
	 * The drawer is made once per instance and reused for the cursor image and for connection
	 * drawing.
	 */
	@Override protected void installedMode () {
		if (mViewDrawer==null) mViewDrawer = new DefaultViewDrawer (mView.getCanvas());
		//
		removePlaceableItemFromCursor();
		// Until a type is set again, left clicks do nothing and paintOverlay draws no item.
		mPlaceableItemUI = null;
		//
		DbHistory h = OrbitIO.getCurDb().getHistory ();
		// The listener lets an undo or redo drop the move in progress, and removingMode detaches
		// it again.
		mHL = new HistoryListener ();
		h.addListener (mHL);
		if (mView != null) {
			// Registers the cancel action under its key so the key bound on the canvas runs
			// PlaceableItemUI.doneAction.
			mView.getCanvas().getActionMap().put (CancelMoveAction.KEY, new CancelMoveAction ());
			mView.getCanvas().bindKey(CancelMoveAction.KEY);
		}

	}
	/**
	 * Reverses installedMode. It unbinds the cancel key, reports the move finished if a type is
	 * still set, drops the cursor item and detaches the history listener.
	 */
	@Override protected void removingMode () {
		if (mView != null) {
			mView.getCanvas().unbindKey(OrbitHotkey.getKeyStrokeStr(CancelMoveAction.KEY));
			mView.getCanvas().getActionMap().remove(CancelMoveAction.KEY);
		}
		if (mPlaceableItemUI != null) {
			Cp.exec ("com.velvevik.orbit.ui.PlaceableItemUI.moveFinished(true)");
		}
		removePlaceableItemFromCursor ();
		mPlaceableItemUI = null;
		//
		if (mHL != null) {
			Db db = OrbitIO.getCurDb ();
			// The current database or its history may be absent when the mode is removed, so both
			// are checked before detaching.
			DbHistory h = (db==null) ? null : db.getHistory ();
			if (h != null) h.removeListener (mHL);
		}
	}

	/**
	 * KEY is the action-map key, and bindKey and getKeyStrokeStr also take it to find the
	 * keystroke.
	 */
	protected static class CancelMoveAction extends AbstractAction {
		public static final String KEY = "Move Placeable Mode Action Cancel";
		public CancelMoveAction () {super("Cancel");}
		@Override public void actionPerformed(ActionEvent e) {
			PlaceableItemUI.doneAction ();
		}
	}

	/**
	 * Pass initPending true to start with no rotation and no mirroring, or false to keep the
	 * pending orientation. A null flag leaves the option panel's buttons as they were.
	 */
	public void setPlaceableItemMode (PlaceableItemUI.TypeInfo flag, boolean initPending) {
		mPlaceableItemUI = flag;
		if (initPending) {
			mPendingRotation = 0f;
			mPendingMirrorX = false;
			mPendingMirrorY = false;
		}
		if (mPlaceableItemUI!=null) {
			mOptionPanel.updateActions (mPlaceableItemUI);
		}
	}

	/**
	 * With no type set, no connection counts as dynamic.
	 */
	public boolean isDynamicConnection (Connection c) {
		if (mPlaceableItemUI!=null) return mPlaceableItemUI.isDynamicConnection(c);
		return false;
	}

	public void repaint () {
		repaintView();
	}
	//
	@Override public void mouseClicked(DesignView2D.MouseAction e) {
		super.mouseClicked(e);
		if (mView==null) return;
		// Only left clicks act, and only while a type is set. The first click resets the
		// orientation and starts the move at the clicked point.
		if (e.getButton() == MouseEvent.BUTTON1 && mPlaceableItemUI!=null) {
			if (!itemOnCursor) {
				mPendingRotation = 0f;
				mPendingMirrorX = false;
				mPendingMirrorY = false;
				mPlaceableItemUI.startDynamicMoveAt(mView, e);
				itemOnCursor = true;
			}
			else {
				// A valid location places the item at once, passing the pending rotation and
				// mirror flags.
				if (MovingSet.fireIsValidLoc(PlaceableItemUI.getMovingSet()) ) {
					// The type is read before the move ends, so a reinstall uses the type that was
					// being placed.
					PlaceableItemUI.TypeInfo typeInfo = mPlaceableItemUI;
					PlaceableItemUI.endDynamicMoveAt (mView, e, mPendingRotation, mPendingMirrorX, mPendingMirrorY);
					if (startAgainAfterPlacing) {
						MovePlaceableItemMode mode = MovePlaceableItemMode.install (mView, typeInfo);
						// A new instance starts with the flag false, so it is set again to keep
						// repeat placement going.
						mode.startAgainAfterPlacing = true;
					}
				} else {
					// Try to snap the item to a valid location before placing it
					MovingSet.fireAdjustLoc(PlaceableItemUI.getMovingSet(), null);
					// If adjusting still leaves the location invalid, nothing is placed and
					// itemOnCursor stays true for another click.
					if (!MovingSet.fireIsValidLoc(PlaceableItemUI.getMovingSet()) ) {
						ALog.logWarn("Invalid location. Try again and wait until the cursor indicates the location is valid.");
					} else {
						PlaceableItemUI.TypeInfo typeInfo = mPlaceableItemUI;
						PlaceableItemUI.endDynamicMoveAt (mView, e, mPendingRotation, mPendingMirrorX, mPendingMirrorY);
						if (startAgainAfterPlacing) {
							MovePlaceableItemMode mode = MovePlaceableItemMode.install (mView, typeInfo);
							mode.startAgainAfterPlacing = true;
						}
					}
				}
			}
		}
	}

	@Override public void mouseMoved(DesignView2D.MouseAction e) {
		super.mouseMoved(e);
		// Only the overlay is repainted, and paintOverlay draws the item at the new cursor point.
		repaintOverlay();
	}

	@Override protected boolean showContextMenu (JPopupMenu menu, Point loc) {
		// Item entries go into mContextMenu, and only while an item is on the cursor.
		if (mContextMenu!=null && itemOnCursor) {
			if(mPlaceableItemUI!=null) mPlaceableItemUI.insertItemsInContextMenu(mContextMenu);
		}
		return super.showContextMenu (menu, loc);
	}

    /**
     * Shows a menu checkbox item as a panel checkbox. It shares the item's action and takes its
     * selected state from the item, syncing again each time the item fires.
     */
    static class MaskCheckBox extends JCheckBox {
        final JCheckBoxMenuItem mMenuItem;
        public MaskCheckBox(JCheckBoxMenuItem btnItem) {
            super(btnItem.getAction());
            mMenuItem=btnItem;
            setText(btnItem.getText());
            setSelected(mMenuItem.isSelected());

            mMenuItem.addActionListener(e -> setSelected(mMenuItem.isSelected()));
        }

        @Override
        public boolean isSelected() {
            // The menu item, not this box's own model, decides the state. With no item held, it
            // reports false.
            if(mMenuItem==null) return false;
            return mMenuItem.isSelected();
        }

    }

	//
	//	An empty panel that gets filled in with buttons whenever the Place Item mode changes.
	//
	private class OptionWorkspace extends JPanel {
		/**
		 * Rebuilds the panel for the type. Null buttons and buttons without an action are skipped.
		 * Menu checkboxes become MaskCheckBoxes, and other buttons become toolbar buttons sharing
		 * the action, added only if they have an icon. A final filler takes the spare width.
		 */
		public void updateActions (PlaceableItemUI.TypeInfo placeType) {
			removeAll ();
			GridBagManager l = new GridBagManager (this);
			for (AbstractButton contextBtn : placeType.getToolBarActions()) {
				if ((contextBtn == null) || (contextBtn.getAction()==null)) {
					continue;
				}
				if(contextBtn instanceof JCheckBoxMenuItem) {
                    MaskCheckBox btn=new MaskCheckBox((JCheckBoxMenuItem) contextBtn);
                    l.add(btn, GridBagManager.LEFT.insets(0));
				} else {
					JButton btn = new JButton (contextBtn.getAction());
					btn.setToolTipText(contextBtn.getText());
					UIUtil.makeToolBarButton(btn);
					if (btn.getIcon() != null) l.add (btn, GridBagManager.LEFT.insets(0));
				}
				l.newline();
			}
			l.addFillX ();
		}
	}
	protected OptionWorkspace mOptionPanel = new OptionWorkspace ();
	@Override public JPanel getOptionPanel () {
		return mOptionPanel;
	}


	/**
	 * Draws nothing more until an image, a type, a mouse location and a recorded transform all
	 * exist.
	 */
	@Override protected void paintOverlay (Graphics2D g, Rectangle bounds) {
		super.paintOverlay (g, bounds);
		if (mPlaceableItemImage==null || mPlaceableItemUI==null) return;
		Point loc = mView.getCanvas().getLastKnownMouseLoc();
		if (loc==null || mLastDrawnXForm==null) return;
		//
		DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
		// A zoom or pan since the image was made changes the transform, so the image is rebuilt at
		// the new scale.
		if (!mLastDrawnXForm.equals(xform)) {
			createCursorContentsImage();
		}
		//
		loc = new Point (loc);
		//
		// Snap the cursor location through the moving set and convert it to the image's top-left corner.
		//
		APoint2D worldPoint = xform.getWorldPt(loc);
		PlaceableItemUI.getMovingSet().setView(mView);
		// setCurLoc returns the snapped world point, which places the image and drives the
		// connection search in place of the raw cursor point.
		worldPoint = PlaceableItemUI.getMovingSet().setCurLoc(worldPoint);
		loc = xform.getScreenPt(worldPoint);
		// Moves from the item's origin to the image's top-left corner, and drawImage also
		// subtracts IMAGE_MARGIN.
		loc.translate(-mPlaceableItemImageOrigin.x, -mPlaceableItemImageOrigin.y);
		//
		// Draw the BG for the moving selSet
		//
		MovingSet.fireDrawBackground(PlaceableItemUI.getMovingSet(), g, bounds, mView);
		//
		// Draw Auxiliary Lines
		//
		Stroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{5f, 5f, 5f}, 0.0f);
		g.setStroke(dashed);
		g.setPaint(Color.RED);
		for (MoveAuxiliaryAdapter.AuxiliaryLine axl : MoveAuxiliaryAdapter.getAuxiliary()) {
			Shape shp = axl.getLine().shrink(101.0).transform(xform.getWorldToScreenTransform()).getAwtShape();
			// Preferred auxiliary lines are drawn red and the others orange.
			g.setPaint (axl.isPreferred() ? Color.RED : Color.ORANGE);
			g.draw(shp);
		}
		//
		// Draw the image of the moving thing
		//
		AlphaComposite ac = AlphaComposite.getInstance (AlphaComposite.SRC_OVER, 0.7f);
		Composite oldComposite = g.getComposite(); // should store whatever was on the view pain Graphics2D, and restore after drawn.
		g.setComposite (ac);
		try {
			g.drawImage(mPlaceableItemImage, loc.x - IMAGE_MARGIN, loc.y - IMAGE_MARGIN, null);
			//Check if user wants to turn off displaying the dynamic connections
			boolean drawDynConnsEnabled = (Boolean)Settings.get("UserPreferences", "EnableDrawingDynamicConnections", true);
			// Returning here still runs the finally block, so the old composite is restored.
			if (!drawDynConnsEnabled || !MovingSet.fireDrawDynamicConnections()) {
				return;
			}
			boolean needResched = true;
			int dx, dy;
			// Manhattan distance in pixels from where the last search ran. With a threshold of 40,
			// a move from (100,100) to (120,110) gives 30, so the previous connections are kept.
			dx = Math.abs(((int)loc.getX()) - ((int)mPrevLoc.getX()) );
			dy = Math.abs(((int)loc.getY()) - ((int)mPrevLoc.getY()) );
			if (dx + dy < mMoveThreshold) {needResched = false;};
			// The first paint after clearing builds the net-cut manager from the moving selection
			// and forces a search.
			if (mDynConnections==null) {
				mNCM = new NetCutManager();
				mNCM.addDynamicForSelSet(PlaceableItemUI.getMovingSelectSet());
				mNCM.deriveNetCutSet();
				needResched = true;
			}
			// The dynamic transform is set on every paint, even when the connection set is reused.
			Connection.setDynamictransform(PlaceableItemUI.getMovingSet().getTransformForCurrentLoc(0.0f));
			if (needResched) {
				mDynConnections = mNCM.getClosestConnectionSet(worldPoint);
				// mPrevLoc moves only when a search runs, so small moves add up until they pass
				// the threshold.
				mPrevLoc = loc;
			}
			if(mDynConnections != null){
				DefaultViewDrawer.DrawContext dc = new DefaultViewDrawer.DrawContext (mView.getCanvas());
				for (Connection c : mDynConnections) {
					mViewDrawer.drawConnection(dc, g, c);
				}
			}
		}
		finally {
			g.setComposite (oldComposite);
			g.dispose(); // Release JVM resources
		}
	}
	/**
	 * Adds to the pending angle and wraps it into 0 to 360. For example, 270 plus 180 gives 810 %
	 * 360 = 90, and 0 plus -90 gives 270. The whole orientation is then applied to the moving set
	 * again and the image is rebuilt.
	 */
	public void dynRotate (float rotation) {
		mPendingRotation = (360 + mPendingRotation + rotation) % 360;
        PlaceableItemUI.getMovingSet().rotateAndMirror(mPendingRotation, mPendingMirrorX, mPendingMirrorY);
		createCursorContentsImage();
		repaintOverlay();
	}
	public void refreshImage () {
		// The box is recomputed first so the bounds and image built from it match the moving set.
		PlaceableItemUI.getMovingSet().updateBBoxRelativeToZero();
		createCursorContentsImage();
		repaintOverlay();
	}
	public void dynRotateBest() {
		if (mPlaceableItemUI == null) {
			return;
		}
		// The best rotation is added to the pending angle, and a result of zero changes nothing.
		float desiredRot = PlaceableItemUI.getBestRotation();
		if (desiredRot != 0) {
			dynRotate(desiredRot);
		}
	}

	/**
	 * aboutX true toggles the X flag and false the Y flag, as dynMirrorX and dynMirrorY do.
	 */
	public void dynMirror (boolean aboutX) {
		if (aboutX) {
			mPendingMirrorX = !mPendingMirrorX;
		} else {
			mPendingMirrorY = !mPendingMirrorY;
		}
        PlaceableItemUI.getMovingSet().rotateAndMirror(mPendingRotation, mPendingMirrorX, mPendingMirrorY);
		createCursorContentsImage();
		repaintOverlay();
	}
	public void dynMirrorX () {
		mPendingMirrorX = !mPendingMirrorX;
        PlaceableItemUI.getMovingSet().rotateAndMirror(mPendingRotation, mPendingMirrorX, mPendingMirrorY);
		createCursorContentsImage();
		repaintOverlay();
	}
	public void dynMirrorY () {
		mPendingMirrorY = !mPendingMirrorY;
        PlaceableItemUI.getMovingSet().rotateAndMirror(mPendingRotation, mPendingMirrorX, mPendingMirrorY);
		createCursorContentsImage();
		repaintOverlay();
	}
	/** Image of the item drawn at the cursor. */
	protected BufferedImage mPlaceableItemImage;
    /**
     * Orientation chosen while the item is on the cursor, with the angle in degrees from 0 to 360.
     * It is shown through the moving set and passed on when the item is placed.
     */
    protected float mPendingRotation;
    protected boolean mPendingMirrorX;
    protected boolean mPendingMirrorY;
	/** Distance between image left/right/top/bottom and cursor. */
	public static final int IMAGE_MARGIN=5;
	/**
	 * Screen offset of the item's origin inside its image, subtracted from the snapped cursor
	 * point when drawing.
	 */
	protected Point mPlaceableItemImageOrigin = new Point ();
	/**
	 * Copy of the transform the image was built with, which paintOverlay compares to spot a zoom
	 * or pan.
	 */
	protected DesignCanvas2D.XForm mLastDrawnXForm = null;

	/**
	 * Gets the item's screen bounds and origin from PlaceableItemUI and renders the image with
	 * this mode's drawer. If no image comes back, the threshold and recorded transform keep their
	 * old values.
	 */
	public void createCursorContentsImage () {
		if (mPlaceableItemUI==null) {
			ALog.logDebug("No placeable item UI, cannot create cursor");
			return;
		}
		DesignCanvas2D canvas = mView.getCanvas();

		// Get bounds of image
		BoundsAndOrigin boundsAndOrigin = PlaceableItemUI.getPlaceableItemScreenBoundsAndOrigin(mView);
		mPlaceableItemImageOrigin = boundsAndOrigin.getOrigin();
		// Create image
		mPlaceableItemImage = PlaceableItemUI.getImage(mView, mViewDrawer, boundsAndOrigin);

		if (mPlaceableItemImage==null) {
			return;
		}
		if(mMoveThreshold < 0){
			// Set only while the threshold is still -1, to twice the smaller side of the bounds.
			// For example, a 20 by 30 box gives 40 pixels.
			mMoveThreshold = 2 * Math.min(boundsAndOrigin.getScreenBounds().width, boundsAndOrigin.getScreenBounds().height);
		}
		mLastDrawnXForm = canvas.copyXForm (canvas.getXForm());
	}

	//==========================================================================
	/**List of connections associated with the item that has moved. */
	protected ArrayList<Connection> mDynConnections = null;
	/**
	 * Built lazily in paintOverlay from the moving selection and reused for later searches.
	 */
	protected NetCutManager mNCM = null;
	protected Point mPrevLoc = new Point ();
	/**
	 * -1 means not yet computed, and removePlaceableItemFromCursor sets it back to -1.
	 */
	protected int mMoveThreshold = -1;
	protected boolean mDrawingCursor = false;
	/**
	 * The next paint then rebuilds the net-cut manager and searches again.
	 */
	public void clearDynConnections(){mDynConnections = null;}
	//==========================================================================
    public void removePlaceableItemFromCursor () {
		// Resets connection tracking so the next item starts with a fresh search and threshold.
		mPrevLoc.setLocation(0, 0);
		clearDynConnections();
		mMoveThreshold = -1;
		if (mView!=null && mView.getBeingMoved()!=null) {
			// Copied objects have their selection set cleared through a command string.
			if (mView.getBeingMoved().getObjectsAreCopy()) {
				Cp.exec ("com.velvevik.orbit.ui.PlaceableItemUI.clearSelSet(false);");
			}
		}
		// The canvas is refreshed only if an item was on the cursor.
		if (itemOnCursor && mView!=null) mView.getCanvas().refresh ();
		itemOnCursor = false;
		mPlaceableItemImage = null;
    }

	protected DefaultViewDrawer mViewDrawer = null;

	/**
	 * On undo or redo, drops the cursor item, reports the move finished if a type is still set,
	 * and returns the view to the previous mode.
	 */
	protected class HistoryListener extends DbHistory.ListenerAdapter {
		@Override public void startUndoRedo (boolean isRedo) {
			// Just let go of cursor and slink away.
			MovePlaceableItemMode.this.removePlaceableItemFromCursor();
			if (mPlaceableItemUI != null ) { //they have undo'd an action without moving
				Cp.exec ("com.velvevik.orbit.ui.PlaceableItemUI.moveFinished(true)");
			}
			MovePlaceableItemMode.this.mView.setMode(PlaceableItemUI.getPrevMode());
		}
	}

	/**
	 * For example, "Copy " or "Move " followed by the moving type's name, or the generic label
	 * when no type is moving.
	 */
	@Override public String getName() {
		if (PlaceableItemUI.getThePOType() == null) {
			return "Move Device";
		} else {
			if (PlaceableItemUI.getCopyMode()) {
				return "Copy " + PlaceableItemUI.getThePOType().getType();
			} else {
				return "Move " + PlaceableItemUI.getThePOType().getType();
			}
		}
	}

	@Override public Cursor getCursor () {
		if (PlaceableItemUI.getThePOType() == null) {
			return UIUtil.createCursor(OrbitIcons.MOVE_DEVICE);
		} else {
			// The moving type supplies the cursor, and the move-device icon is used when there is
			// none.
			return PlaceableItemUI.getThePOType().getCursor();
		}
	}
}

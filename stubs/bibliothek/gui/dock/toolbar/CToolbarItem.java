/*
 * Stand-in for the DockingFrames toolbar extension (not served in a version that loads with
 * docking-frames-common 1.1.1), written from its callers in OrbitGuiWS, OrbitToolBarWS and
 * OrbitViewToolBar. A dockable holding one toolbar component. It is registered with a CControl
 * like any SingleCDockable; when its location is a place on a toolbar strip
 * (CToolbarAreaLocation...item(i)), showing and hiding it puts its component on that strip or
 * takes it off, instead of handing it to the control's dock stations.
 */
package bibliothek.gui.dock.toolbar;

import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.toolbar.location.CToolbarAreaLocation;

import java.awt.Component;

public class CToolbarItem extends DefaultSingleCDockable {

	private Component mItem;
	private CToolbarAreaLocation.Item mToolbarLocation;
	private boolean mShown;

	public CToolbarItem(String id) {
		super(id);
		setTitleText(id);
	}

	/** The component shown for this item, usually a JToolBar. */
	public void setItem(Component item) {
		mItem = item;
		if (mShown)
			mToolbarLocation.getArea().rebuild();
	}

	public Component getItem() {
		return mItem;
	}

	@Override
	public void setLocation(CLocation location) {
		if (location instanceof CToolbarAreaLocation.Item) {
			boolean shown = mShown;
			if (shown)
				setVisible(false);
			mToolbarLocation = (CToolbarAreaLocation.Item) location;
			if (shown)
				setVisible(true);
		} else {
			super.setLocation(location);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (mToolbarLocation == null) {
			super.setVisible(visible);
			return;
		}
		mShown = visible;
		if (visible)
			mToolbarLocation.getArea().show(mToolbarLocation, this);
		else
			mToolbarLocation.getArea().hide(this);
	}

	@Override
	public boolean isVisible() {
		return mToolbarLocation == null ? super.isVisible() : mShown;
	}
}

/*
 * Stand-in for the DockingFrames toolbar extension (not served in a version that loads with
 * docking-frames-common 1.1.1), written from its callers in OrbitGuiWS, OrbitToolBarWS and
 * OrbitViewToolBar. The real area surrounds a content area with dockable toolbar stations; this
 * one is the component OrbitGuiWS puts at the top of the main window: a single toolbar strip
 * (getNorthToolbar) that shows the component of each visible CToolbarItem placed on it, in the
 * order of the items' locations. Toolbars cannot be dragged; the area has no dock stations of
 * its own, so its CControl never places dockables on it.
 */
package bibliothek.gui.dock.toolbar;

import bibliothek.gui.dock.ToolbarDockStation;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CStation;
import bibliothek.gui.dock.common.CStationContainer;
import bibliothek.gui.dock.common.CStationContainerListener;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import bibliothek.gui.dock.toolbar.location.CToolbarAreaLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class CToolbarContentArea extends JPanel implements CStationContainer {

	/** Space between two toolbars of a strip. */
	private static final int TOOLBAR_GAP = 6;

	private final CControl mControl;
	private final String mUniqueId;
	private final ToolbarArea mNorth;

	public CToolbarContentArea(CControl control, String uniqueId) {
		super(new BorderLayout());
		mControl = control;
		mUniqueId = uniqueId;
		mNorth = new ToolbarArea(uniqueId + " north");
		add(mNorth, BorderLayout.CENTER);
	}

	/** The strip along the top. */
	public ToolbarArea getNorthToolbar() {
		return mNorth;
	}

	@Override
	public String getUniqueId() {
		return mUniqueId;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public int getStationCount() {
		return 0;
	}

	@Override
	public CStation<?> getStation(int index) {
		throw new IndexOutOfBoundsException("a toolbar content area has no dock stations: " + index);
	}

	@Override
	public CStation<?> getDefaultStation() {
		return null;
	}

	@Override
	public CStation<?> getDefaultStation(ExtendedMode mode) {
		return null;
	}

	@Override
	public CStation<?> getMatchingStation(CStationContainer container, CStation<?> station) {
		return null;
	}

	/** The set of stations never changes, so there is nothing to report to listeners. */
	@Override
	public void addStationContainerListener(CStationContainerListener listener) {
	}

	@Override
	public void removeStationContainerListener(CStationContainerListener listener) {
	}

	/**
	 * One toolbar strip: the components of the items placed on it, left to right by location,
	 * with a gap between toolbars and ToolbarDockStation.SIDE_GAP around them.
	 */
	public class ToolbarArea extends JPanel {

		private final String mId;
		private final Map<CToolbarAreaLocation.Item, CToolbarItem> mItems = new TreeMap<>();

		ToolbarArea(String id) {
			mId = id;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		}

		public String getUniqueId() {
			return mId;
		}

		/** The location of this strip, to narrow down with group(..).toolbar(..).item(..). */
		public CToolbarAreaLocation getStationLocation() {
			return new CToolbarAreaLocation(this);
		}

		void show(CToolbarAreaLocation.Item location, CToolbarItem item) {
			mItems.values().remove(item);
			mItems.put(location, item);
			rebuild();
		}

		void hide(CToolbarItem item) {
			if (mItems.values().remove(item))
				rebuild();
		}

		void rebuild() {
			removeAll();
			Integer gap = mControl.getProperty(ToolbarDockStation.SIDE_GAP);
			int side = gap == null ? 0 : gap;
			setBorder(BorderFactory.createEmptyBorder(side, side, side, side));
			CToolbarAreaLocation.Item previous = null;
			for (Map.Entry<CToolbarAreaLocation.Item, CToolbarItem> e : mItems.entrySet()) {
				Component c = e.getValue().getItem();
				if (c == null)
					continue;
				if (previous != null && !previous.isSameToolbar(e.getKey()))
					add(Box.createHorizontalStrut(TOOLBAR_GAP));
				add(c);
				previous = e.getKey();
			}
			add(Box.createHorizontalGlue());
			revalidate();
			repaint();
		}
	}
}

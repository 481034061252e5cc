/*
 * Stand-in for the DockingFrames toolbar extension (not served in a version that loads with
 * docking-frames-common 1.1.1), written from its callers in OrbitGuiWS, OrbitToolBarWS and
 * OrbitViewToolBar. Only the SIDE_GAP property is used: the toolbar strip of
 * bibliothek.gui.dock.toolbar.CToolbarContentArea reads it from its CControl.
 */
package bibliothek.gui.dock;

import bibliothek.gui.dock.util.PropertyKey;
import bibliothek.gui.dock.util.property.ConstantPropertyFactory;

public final class ToolbarDockStation {

	/** Empty space, in pixels, around the toolbars of a toolbar strip. */
	public static final PropertyKey<Integer> SIDE_GAP = new PropertyKey<>("dock.toolbar.sideGap", new ConstantPropertyFactory<>(2), true);

	private ToolbarDockStation() {
	}
}

/*
 * Stand-in for the DockingFrames toolbar extension (not served in a version that loads with
 * docking-frames-common 1.1.1), written from its callers in OrbitGuiWS, OrbitToolBarWS and
 * OrbitViewToolBar. In the real extension this strategy lets toolbar items grow and shrink; the
 * stand-in's toolbar strip shows every item at its own size, so the strategy carries no
 * behaviour: it is the key and the value that OrbitGuiWS puts into its CControl.
 */
package bibliothek.gui.dock;

import bibliothek.gui.dock.util.PropertyKey;

public interface ExpandableToolbarItemStrategy {

	/** The strategy a CControl uses for its toolbar items. */
	PropertyKey<ExpandableToolbarItemStrategy> STRATEGY = new PropertyKey<>("dock.expandableToolbarItemStrategy");
}

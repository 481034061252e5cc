/*
 * Stand-in for the DockingFrames toolbar extension (not served in a version that loads with
 * docking-frames-common 1.1.1), written from its callers in OrbitGuiWS. The stand-in's toolbar
 * items never expand (see bibliothek.gui.dock.ExpandableToolbarItemStrategy), so this default
 * strategy only names that choice.
 */
package bibliothek.gui.dock.toolbar.expand;

import bibliothek.gui.dock.ExpandableToolbarItemStrategy;

public class DefaultExpandableToolbarItemStrategy implements ExpandableToolbarItemStrategy {
}

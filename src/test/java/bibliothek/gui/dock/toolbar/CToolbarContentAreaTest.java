/*
 * Builds a CControl with a CToolbarContentArea registered as a station container, places toolbar
 * items at locations on the area's north strip, and checks which JToolBars end up on that strip
 * and in what order. The helper item registers each item with the control and gives it its
 * location, and toolbarsOn reads the strip back. Each test builds its own control and area, so the
 * tests share no state.
 */
package bibliothek.gui.dock.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bibliothek.gui.dock.ToolbarDockStation;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.toolbar.location.CToolbarAreaLocation;

import com.velvevik.orbit.ui.core.OrbitViewModeToolBar;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

//!
//! The stand-in toolbar strip, seen through OrbitViewModeToolBar.placeOnDockable: an item's
//! toolbar shows on the north strip in the order of its location (group, column, line, item),
//! and an item shown hidden stays off the strip.
//!
public class CToolbarContentAreaTest {

	/**
	 * Keeps only the JToolBar children of the north strip, so the assertions compare bars and
	 * ignore any other components the strip holds.
	 */
	private static List<Component> toolbarsOn(CToolbarContentArea area) {
		List<Component> bars = new ArrayList<>();
		for (Component c : area.getNorthToolbar().getComponents())
			if (c instanceof JToolBar)
				bars.add(c);
		return bars;
	}

	/**
	 * The item is added to the control first and only then given its location, the same order
	 * every caller gets.
	 */
	private static CToolbarItem item(CControl control, String id, CToolbarAreaLocation.Item location) {
		CToolbarItem item = new CToolbarItem(id);
		control.addDockable(item);
		item.setLocation(location);
		return item;
	}

	@Test
	public void barsShowInTheOrderOfTheirLocations() {
		CControl control = new CControl();
		CToolbarContentArea area = new CToolbarContentArea(control, "center");
		control.addStationContainer(area);
		control.putProperty(ToolbarDockStation.SIDE_GAP, 0);
		// Every location below is derived from this north-strip location, so all three items
		// target the same strip.
		CToolbarAreaLocation location = area.getNorthToolbar().getStationLocation();

		// Shown in reverse order of their places.
		JToolBar view = new JToolBar("View");
		// View sits in group 0, toolbar (0, 1), item 2; it is added first but should end up last.
		CToolbarItem viewItem = item(control, "View", location.group(0).toolbar(0, 1).item(2));
		viewItem.setItem(view);
		viewItem.setVisible(true);

		OrbitViewModeToolBar mode = new OrbitViewModeToolBar("Mode", JToolBar.HORIZONTAL);
		// Mode is shown through placeOnDockable instead of setItem and setVisible, and is expected
		// to land between File and View like a bar shown by hand.
		mode.placeOnDockable(item(control, "Mode", location.group(0).toolbar(0, 1).item(1)));

		JToolBar file = new JToolBar("File");
		CToolbarItem fileItem = item(control, "File", location.group(0).toolbar(0, 0).item(0));
		fileItem.setItem(file);
		fileItem.setVisible(true);

		// Added as View, Mode, File but expected as File (toolbar 0,0 item 0), Mode (toolbar 0,1
		// item 1), View (toolbar 0,1 item 2), so the strip follows the locations, not the order of
		// adding.
		assertEquals(List.of(file, mode, view), toolbarsOn(area));
	}

	@Test
	public void aHiddenBarStaysOffTheStrip() {
		CControl control = new CControl();
		CToolbarContentArea area = new CToolbarContentArea(control, "center");
		control.addStationContainer(area);
		CToolbarAreaLocation location = area.getNorthToolbar().getStationLocation();

		OrbitViewModeToolBar mode = new OrbitViewModeToolBar("Mode", JToolBar.HORIZONTAL);
		// The bar is hidden before it is placed, so the item must come out invisible and add
		// nothing to the strip.
		mode.setVisible(false);
		CToolbarItem modeItem = item(control, "Mode", location.group(0).toolbar(0, 0).item(0));
		mode.placeOnDockable(modeItem);

		assertFalse(modeItem.isVisible());
		assertTrue(toolbarsOn(area).isEmpty());

		// Placing the same item again after the bar is made visible shows it, so the bar's
		// visibility is read each time it is placed.
		mode.setVisible(true);
		mode.placeOnDockable(modeItem);
		assertEquals(List.of(mode), toolbarsOn(area));
	}
}

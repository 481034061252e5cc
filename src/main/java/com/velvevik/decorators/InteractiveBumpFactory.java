/*
 * Places bump pads over the selected macro blocks and passes the result on to the IO view's
 * output. decorate records each input block's device path, then opens a bump dialog with a
 * DoThisDecorate callback. When decorateCallBack runs, it builds one COVER device per macro under
 * the shared interface device and fills it with a grid of BUMP devices. Some of those bumps are
 * then assigned to named port personalities, using the ratios. The macros are copied to the output
 * first, followed by every cover cell collected in addedDevices.
 */
package com.velvevik.decorators;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.iov.IOViewDecorator;
import com.velvevik.orbit.ui.wb_route.RouterInterface;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class InteractiveBumpFactory extends IOViewDecorator
{
	/**
	 * Filled by decorate from the input blocks and read by doAdaptive; its first entry fixes the
	 * interface and die devices for every macro.
	 */
	LinkedList<DevicePath> originalDevices = new LinkedList<>();
	/**
	 * Cover cells built by doAdaptive; decorate adds each to the output at offset 0,0.
	 */
	LinkedList<Device> addedDevices = new LinkedList<>();

	/**
	 * Holds the bump settings and does the placement. Lengths are kept in internal database units,
	 * and each setter converts from user units with the design's Unit.
	 */
	class DoThisDecorate implements BumpDecoratorDlg.DoDecorate
	{
		Db db = OrbitIO.getCurDb();

		long ds = Design.micronToInternal(db, 85);
		long startDx = 0;
		long startDy = 0;
		long maxXDist = Design.micronToInternal(db, 2000);
		long bumpDiameter = Design.micronToInternal(db, 64);
		long bumpToIoPadDist = Design.micronToInternal(db, 10);
		double scale = 1;
		boolean stagger = false;
		boolean oppositeStagger = false;
		int maxRows = 5;
		int extraRows = 0;
		Layer bumpLayer = null;
		Unit unit;

		boolean createBumpDevices = false;

		int staggerRepeatSize = 0;
		boolean repeat = true;

		boolean bySequence = true;

		// Delimiter.
		String delim = "@";

		boolean align = false;

		boolean adaptive = false;

		/**
		 * A named bump share: about one extra bump per ratio signal pads; result holds the count
		 * worked out by doAdaptive.
		 */
		public class ToSignalRatio implements Comparable<ToSignalRatio>
		{
			String name;
			int ratio;

			int result;

			/**
			 * Sorts ascending by ratio, so the smallest ratio, which gets the most bumps, is
			 * served first in populateWithBumps.
			 */
			@Override
			public int compareTo(ToSignalRatio tSR)
			{
				return (this.ratio - tSR.ratio);
			}
		}
		LinkedList<ToSignalRatio> ratioMap = new LinkedList<>();

		Device interfaceDevice;
		Device dieDevice;

		DeviceTemplate coverTemplate;
		Device coverCell;
		DeviceTemplate bumpTemplate;
		PadTemplate padTemplateForBump;

		ARect coverCellRect = new ARect(0, 0, 0, 0);

		public DoThisDecorate()
		{
			unit = OrbitIO.getCurDesign().getUnit();
		}

		public void setOppositeStagger(boolean b)
		{
			oppositeStagger = b;
		}

		public void setStaggerRepeat(int repeatSize)
		{
			staggerRepeatSize = repeatSize;
		}

		public void setMaxXDist(double d)
		{
			maxXDist = unit.fromUser(d);
		}

		public void setMaxRows(int maxRows)
		{
			this.maxRows = maxRows;
		}

		public void setScale(double scale)
		{
			this.scale = scale;
		}

		public void setNoRepeat()
		{
			repeat = false;
		}

		public void setAlign(boolean b)
		{
			align = b;
		}

		public void setAdaptive(boolean adaptive)
		{
			this.adaptive = adaptive;
		}

		public void createBumpDevices(boolean b)
		{
			createBumpDevices = b;
		}

		/**
		 * Unions the bounds of every pad on the pin's ports in the path's coordinates; returns
		 * null when no port has a pad with bounds.
		 */
		protected ARect getIOPadRect(PinInstance pinInst, DevicePath devicePath)
		{
			AffineTransform t = devicePath.getTransform();
			PinTemplate pinTmplt = pinInst.getPinTemplate();
			ARect bounds = null;

			for (PortTemplate portTmplt : pinTmplt.getPortTemplates())
			{
				AffineTransform xform = portTmplt.getTransform();
				// preConcatenate applies the port's own transform first and then the device path
				// transform.
				if (xform != null)
					xform.preConcatenate(t);
				else
					xform = t;
				PadTemplate pt = portTmplt.getPadTemplate();
				if (pt == null)
					continue;

				ARect r = pt.getBounds(null);
				if (r != null)
				{
					r = r.transform(xform).getBounds();

					if (bounds == null)
						bounds = r;
					else
						bounds.expand(r);
				}

			}

			return bounds;
		}

		public void setBumpLayer(Layer layer)
		{
			bumpLayer = layer;
		}

		public void setBumpDiameter(double d)
		{
			bumpDiameter = unit.fromUser(d);
		}

		public void setMinPitch(double ds)
		{
			this.ds = unit.fromUser(ds);
		}

		public void setStartDx(double dx)
		{
			startDx = unit.fromUser(dx);
		}

		public void setStartDy(double dy)
		{
			startDy = unit.fromUser(dy);
		}

		public void setStagger(boolean b)
		{
			stagger = b;
		}

		public void addRatio(String name, int r)
		{
			ToSignalRatio tsr = new ToSignalRatio();
			tsr.name = name;
			tsr.ratio = r;
			ratioMap.add(tsr);
		}

		public void start()
		{
			ratioMap.clear();
		}

		/**
		 * Scales the start offsets, pitch and diameter only when scale is not 1; the compound
		 * assignment truncates each scaled long.
		 */
		public void decorateCallBack()
		{
			if (scale != 1)
			{
				ALog.logInfo("All dimensions will be scaled by " + scale);
				startDx *= scale;
				ALog.logInfo("startDx " + startDx);

				startDy *= scale;
				ALog.logInfo("startDy " + startDy);

				ds *= scale;
				ALog.logInfo("pitch " + ds);

				bumpDiameter *= scale;
				ALog.logInfo("Bump Diameter " + bumpDiameter);
			}

			doAdaptive();
			OrbitIO.getApp().refreshCurrentView(true);
		}

		/**
		 * For each non-cover macro, counts its IO-port pins, rebuilds its cover cell and fills it
		 * with bumps. The count is the signal pads plus each ratio's share.
		 */
		protected void doAdaptive()
		{
			addedDevices.clear();

			// Every macro is taken to sit under the same interface device as the first one.
			interfaceDevice = originalDevices.get(0).getParent().getLast();
			dieDevice = originalDevices.get(0).pathToLowestDie().getLast();

			coverCellRect = new ARect(interfaceDevice.getTemplate().getBB());

			for (DevicePath macroPath : originalDevices)
			{
				Device theMacroDevice = macroPath.getLast();
				ArrayList<HierPin> ioPortList = new ArrayList<>();

				// Skips cover cells, which can appear in the input on a rerun.
				if (theMacroDevice.getType() == DeviceTemplate.Type.COVER)
					continue;

				DeviceTemplate dt = theMacroDevice.getTemplate();
				Set<PinTemplate> ioPorts = new HashSet<>();
				// A set makes the per-pin membership test cheap.
				ioPorts.addAll(dt.getIOPorts());

				for (PinInstance pi : theMacroDevice.getPins())
				{
					PinTemplate thisPinTemplate = pi.getPinTemplate();

					if (ioPorts.contains(thisPinTemplate))
					{
						ioPortList.add(new HierPin(macroPath, pi));
					}
				}

				// Create the cover cell.
				DevicePath coverCellPath = getOrMakeCoverCell(interfaceDevice, theMacroDevice);

				int totalSignalPads = ioPortList.size();

				// Bumps will match pads
				int totalBumps = totalSignalPads;
				ALog.logInfo("There are a total of " + totalSignalPads + " signal bumps");

				for (ToSignalRatio tsr : ratioMap)
				{
					// Integer division: 100 signal pads with ratio 8 gives 12 extra bumps. result
					// is overwritten for each macro before populateWithBumps reads it.
					int thisAdd = totalSignalPads / tsr.ratio;
					tsr.result = thisAdd;
					ALog.logInfo(tsr.name + " adding " + thisAdd + " bumps to " + theMacroDevice.getName());
					totalBumps += thisAdd;
				}

				ALog.logInfo("There are a total of " + totalBumps + " bumps");

				// Populate cover with bump pads.
				Device coverCell = coverCellPath.getLast();
				populateWithBumps(coverCell, ioPortList, totalBumps);
				addedDevices.add(coverCell);
			}
		}

		/**
		 * Picks a column and row count that fill the cover's bounding box, stretches the pitch to
		 * fit, then places bumps row by row from startDx, startDy. The full grid is placed, which
		 * can be more than number. Ratio bumps are then claimed from the top down.
		 */
		protected void populateWithBumps(Device coverCell, ArrayList<HierPin> ioPortList, int number)
		{
			long dx = ds;
			long dy = ds;
			makeTheBumpTemplate(coverCell);
			long step = Design.micronToInternal(db, 1);
			ARect r = coverCell.getTemplate().getBB();
			// Columns are rounded up so the grid covers the full width at the minimum pitch.
			long numCol = (r.width() / dx);

			// Round up
			if (numCol * dx < r.width())
				numCol++;

			// Now check for stagger.
			long maxLen = startDx + (numCol - 1) * dx;

			if (stagger)
				maxLen += dx / 2;

			maxLen += bumpDiameter / 2;

			// A column is dropped when the last bump, plus any half-pitch stagger and the bump
			// radius, would pass the right edge.
			if (maxLen > r.width())
				numCol = numCol - 1;

			maxLen = startDx + (numCol - 1) * dx;

			if (stagger)
				maxLen += dx / 2;
			maxLen += bumpDiameter / 2;

			// Widens the pitch one step at a time until the extent reaches the width. In microns:
			// width 1000, pitch 85, bump 64, no stagger gives 12 columns; 86 gives 978, 87 gives
			// 989 and 88 gives 1000, so the loop stops at 88.
			while (maxLen < r.width())
			{
				dx += step;
				maxLen = startDx + (numCol - 1) * dx;

				if (stagger)
					maxLen += dx / 2;
				maxLen += bumpDiameter / 2;
			}

			// Backs off to the last pitch that stayed inside, 87 in that example.
			dx -= step;

			// Rows are rounded up: 30 bumps over 12 columns gives 3 rows. The same fitting then
			// runs on height, with no stagger term.
			long numRow = number / numCol;

			// Round up.
			if (numCol * numRow < number)
				numRow++;

			maxLen = startDy + (numRow - 1) * dy;
			maxLen += bumpDiameter / 2;

			if (maxLen > r.height())
				numRow = numRow - 1;

			maxLen = startDy + (numRow - 1) * dy;
			maxLen += bumpDiameter / 2;

			while (maxLen < r.height())
			{
				dy += step;
				maxLen = startDy + (numRow - 1) * dy;
				maxLen += bumpDiameter / 2;
			}

			dy -= step;

			ALog.logInfo("Derived Parameters for " + coverCell.getName());
			ALog.logInfo("Derived x pitch of " + unit.toUserStr(dx));
			ALog.logInfo("Derived y pitch of " + unit.toUserStr(dy));
			ALog.logInfo("Rows: " + numRow + " Cols: " + numCol);

			long x = startDx;
			long y = startDy;
			LinkedList<DevicePath> addedBumps = new LinkedList<>();

			int bumpNum = 0;

			for (int row = 0; row < numRow; ++row)
			{
				// Odd rows shift right by half the x pitch; x is reset to startDx after every row.
				if ((row % 2 != 0) && stagger)
				{
					x += dx / 2;
				}

				for (int col = 0; col < numCol; ++col)
				{
					// Bumps are numbered bump0, bump1, … in row-major order across all rows.
					DevicePath p = addBumpAt(x, y, "bump" + bumpNum++, "NetUnused");
					addedBumps.add(p);
					x += dx;
				}

				x = startDx;
				y += dy;
			}

			// resetColor before the loop keeps the colors in the same order on each run.
			Collections.sort(ratioMap);
			Personality.resetColor();

			LinkedList<DevicePath> free = new LinkedList<>();
			free.addAll(addedBumps);

			for (ToSignalRatio tsr : ratioMap)
			{
				Personality p = Personality.getOrCreate(coverCell.getTemplate(), Personality.Type.PORT, tsr.name);
				Color c = AUtil.colorFromString(Personality.nextColor());
				p.setColor(c);
				// Find unpinned bump device at highest y.
				for (int i = 0; i < tsr.result; i++)
				{
					DevicePath freePath = null;
					while (freePath == null)
					{
						DevicePath best = null;
						long bestDist = 0;

						// Takes the free bump with the largest y; on a tie, the earliest one in
						// the list wins, because the test is strictly greater.
						for (DevicePath candidate : free)
						{
							long dist = candidate.getLast().getLoc().getY();
							if ((best == null) || (dist > bestDist))
							{
								bestDist = dist;
								best = candidate;
							}
						}

						freePath = best;
						PinInstance pi = freePath.getLast().getPinByName("BUMP");
						if (pi.getPersonality() == null)
						{
							pi.assignToPersonality(p);
							free.remove(best);
						} else
						{
							freePath = null;
						}
					}
				}
			}
		}

		/**
		 * Reuses a bump template named after the diameter on the cover's substrate. Otherwise it
		 * creates one with an octagon outline, a single BUMP pin on the unused net, and a
		 * CoverBump pad with the same octagon on bumpLayer.
		 */
		protected void makeTheBumpTemplate(Device coverCell)
		{
			Substrate s = coverCell.getSubstrate();
			AGrid grid = null;
			// The octagon is snapped to the substrate's manufacturing grid when one is defined.
			NamedGrid ng = NamedGrid.get(s, "Manufacturing Grid");

			if (ng != null)
			{
				grid = ng.getGrid();
			} else
			{
				grid = new AGrid(5, 5, 0, 0);
			}

			// The diameter in internal units is part of the name, so each diameter gets its own
			// template.
			String bumpName = "BUMP" + bumpDiameter;

			bumpTemplate = DeviceTemplate.getDeviceTemplate(s, bumpName);

			if (bumpTemplate == null)
			{
				bumpTemplate = DeviceTemplate.create(s, bumpName, true);
				bumpTemplate.setType(com.velvevik.acl.db.std.DeviceTemplate.Type.BUMP);
				bumpTemplate.setBounds(new AOctagon(bumpDiameter / 2, grid));
				bumpTemplate.setIsSynthesized(true);
				PinTemplate pt = PinTemplate.create(bumpTemplate.getNetUnused(), "BUMP");

				padTemplateForBump = PadTemplate.create(db,
						pt.getSubstrate(),
						"CoverBump");
				// Shape on bump layer.
				AGeom padShape = new AOctagon(bumpDiameter / 2, grid);
				LayerShape.create(OrbitIO.getCurDb(),
						bumpLayer,
						padTemplateForBump,
						padShape);

				pt.setPadTemplate(padTemplateForBump);
				pt.setType(PinTemplate.Type.BUMPPAD);
			}
		}

		/**
		 * Always makes a fresh cover named CoverFor plus the macro name under the interface
		 * template. It is placed at the macro's location with the macro template's bounds.
		 */
		protected DevicePath getOrMakeCoverCell(Device interfaceDevice, Device macroDevice)
		{
			String macroName = macroDevice.getName();
			String deviceName = "CoverFor" + macroName;
			Substrate s = interfaceDevice.getSubstrate();
			Device coverDevice = interfaceDevice.getTemplate().getChild(deviceName);

			// An existing cover and its template are deleted first, so rerunning the decorator
			// never stacks old bumps.
			if (coverDevice != null)
			{
				DeviceTemplate dt = coverDevice.getTemplate();
				coverDevice.deleteFromDb();
				dt.deleteFromDb();
			}

			// Stored in a field because addBumpAt creates each bump inside coverTemplate; this
			// must run before populateWithBumps.
			coverTemplate = DeviceTemplate.create(s, deviceName, true);
			coverTemplate.setType(com.velvevik.acl.db.std.DeviceTemplate.Type.COVER);
			coverTemplate.setBounds(macroDevice.getTemplate().getBounds());
			coverDevice = com.velvevik.acl.db.std.Device.create(db, deviceName, coverTemplate, interfaceDevice.getTemplate());
			coverDevice.setLoc(new APoint2D(macroDevice.getLoc()));
			coverDevice.setSynthesized(true);
			coverTemplate.setIsSynthesized(true);

			return coverDevice.getADevicePath();
		}

		/**
		 * Creates a bump instance in the current cover template at x, y. The returned path runs
		 * die, interface, the coverCell field, then the bump.
		 */
		protected DevicePath addBumpAt(long x, long y, String bumpName, String bumpNetName)
		{
			Device thisBumpDevice = com.velvevik.acl.db.std.Device.create(db, bumpName, bumpTemplate, coverTemplate);
			DevicePath bumpPath = new DevicePath(dieDevice);
			bumpPath.add(interfaceDevice);
			bumpPath.add(coverCell);
			bumpPath.add(thisBumpDevice);
			thisBumpDevice.setLoc(new APoint2D(x, y));

			return bumpPath;
		}
	}

	// Builds a net name from the parent device name, the macro device name and the pin name.
	static String makeANetNameFromIOPort(HierPin ioPort)
	{
		// For parent top, macro u1 and pin A this gives top_u1_A.
		String netName = ioPort.getPath().getParent().getLast().getName() + "_"
				+ ioPort.getPath().getLast().getName() + "_" + ioPort.getPin().getName();

		return netName;
	}

	// Orders pins by their world x location.
	public static class HorizontalIOPadSorter implements Comparator<HierPin>
	{
		RouterInterface.SortType mT;
		ARect mDieRect = null;

		@Override
		public int compare(HierPin io0, HierPin io1)
		{
			// Each pin is rebuilt on a path holding only its last device, so parent transforms
			// play no part in the x that is compared.
			HierPin hier0 = new HierPin(new DevicePath(io0.getPath().getLast()), io0.getPin());
			HierPin hier1 = new HierPin(new DevicePath(io1.getPath().getLast()), io1.getPin());

			return Long.compare(hier0.getWorldLoc().getX(), hier1.getWorldLoc().getX());
		}
	}

	/**
	 * Returns at once on empty input. Otherwise it opens the dialog, then copies the macros and
	 * the added cover cells to the output.
	 */
	@Override
	public void decorate()
	{
		if (input.size() == 0)
			return;

		for (IOViewBlock block : input)
		{
			originalDevices.add(block.getDevicePath());
		}

		// Assumed that the blocks are children of an interface, and all the same interface, so just use the 0 one.
		DevicePath interfacePath = input.get(0).getParent().getDevicePath().getParent();
		DoThisDecorate callback = new DoThisDecorate();
		// The callback gets the interface path only through the dialog; placement happens when the
		// dialog calls decorateCallBack.
		BumpDecoratorDlg dlg = BumpDecoratorDlg.createDialog(OrbitIO.getMainWindow(), interfacePath, callback);
		dlg.setVisible(true);

		// Each macro is looked up by its path string so the original block is passed through
		// unchanged.
		for (DevicePath macroPath : originalDevices)
		{
			IOViewBlock macro = IOViewBlock.findBlockOfName(macroPath.toString());
			copyToOutput(macro);
		}

		for (Device added : addedDevices)
		{
			addToOutput(added, added.getName(), added.getTemplate().getName(), 0, 0);
		}

		ALog.logInfo("done");
	}
}

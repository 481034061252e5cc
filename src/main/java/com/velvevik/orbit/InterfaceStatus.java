package com.velvevik.orbit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;

/**
 * The pin table of an interface: one column per floorplan of the interface (in the order of
 * Interface.getFloorplan(i), by name), preceded by a column of key nets when the interface (or a
 * descendant) has key nets. Each row (StatusEntry) is a key net with the floorplan pins planned
 * for it; after those, pins without a key net are grouped by the name of their substrate net. A
 * cell holds the pins of the column's floorplan and of its descendant floorplans.
 */
public class InterfaceStatus {

	//! one row: its key net (null for a row grouped by substrate net name) and the pins per floorplan
	public static class StatusEntry {
		protected final Net mNet;
		protected final String mName;
		protected final List<List<FloorplanPin>> mCells = new ArrayList<>();

		protected StatusEntry(Net net, String name, int floorplans) {
			mNet = net;
			mName = name;
			for (int i = 0; i < floorplans; i++)
				mCells.add(new ArrayList<>());
		}

		public Net getNet() {
			return mNet;
		}

		public String getName() {
			return mName;
		}

		public List<FloorplanPin> getPins(int floorplanIndex) {
			return floorplanIndex >= 0 && floorplanIndex < mCells.size() ? mCells.get(floorplanIndex) : new ArrayList<>();
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	protected final Interface mInterface;
	protected final List<Floorplan> mFloorplans = new ArrayList<>();
	protected final List<Net> mKeyNets;
	protected final List<StatusEntry> mEntries = new ArrayList<>();

	public InterfaceStatus(Interface intf) {
		mInterface = intf;
		mFloorplans.addAll(intf.getSortedFloorplanList());
		mKeyNets = new ArrayList<>(intf.getNets(true));
		mKeyNets.sort(Comparator.comparing(Net::getName));
		build();
	}

	private void build() {
		int n = mFloorplans.size();
		Map<Net, StatusEntry> byNet = new LinkedHashMap<>();
		for (Net net : mKeyNets)
			byNet.put(net, new StatusEntry(net, net.getName(), n));
		Map<String, StatusEntry> byName = new LinkedHashMap<>();
		List<StatusEntry> loose = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			for (FloorplanPin pin : mFloorplans.get(i).getAllDescendantPins(true)) {
				StatusEntry e = pin.getNet() == null ? null : byNet.get(pin.getNet());
				if (e == null) {
					Net sub = pin.getSubstrateNet();
					if (sub == null || sub.isUnused()) {
						e = new StatusEntry(null, pin.getPinTemplate() == null ? "" : pin.getPinTemplate().getName(), n);
						loose.add(e);
					} else {
						e = byName.computeIfAbsent(sub.getName(), s -> new StatusEntry(null, s, n));
					}
				}
				e.mCells.get(i).add(pin);
			}
		}
		mEntries.addAll(byNet.values());
		List<StatusEntry> named = new ArrayList<>(byName.values());
		named.sort(Comparator.comparing(StatusEntry::getName));
		mEntries.addAll(named);
		mEntries.addAll(loose);
	}

	public Interface getInterface() {
		return mInterface;
	}

	//! the interface (or a descendant) has key nets, shown in column 0
	public boolean getHasExplicitNets() {
		return !mKeyNets.isEmpty();
	}

	public int getExplicitNetsCount() {
		return mKeyNets.size();
	}

	public int getRowCount() {
		return mEntries.size();
	}

	//! the floorplan columns, plus the key net column when asked and there is one
	public int getColCount(boolean withNetColumn) {
		return mFloorplans.size() + (withNetColumn && getHasExplicitNets() ? 1 : 0);
	}

	//! the floorplan index of a table column
	public int getAdjustedColumn(int column) {
		return column - (getHasExplicitNets() ? 1 : 0);
	}

	public StatusEntry getEntry(int row) {
		return row >= 0 && row < mEntries.size() ? mEntries.get(row) : null;
	}

	//! the key net of the row, or null
	public Net getIntefaceNet(int row) {
		StatusEntry e = getEntry(row);
		return e == null ? null : e.mNet;
	}

	//! the floorplan of a table column, or null
	public Floorplan getFloorplan(int column) {
		int i = getAdjustedColumn(column);
		return i >= 0 && i < mFloorplans.size() ? mFloorplans.get(i) : null;
	}

	private List<FloorplanPin> cell(int row, int floorplanIndex) {
		StatusEntry e = getEntry(row);
		return e == null ? new ArrayList<>() : e.getPins(floorplanIndex);
	}

	//! a pin of the cell at a table column, or null
	public FloorplanPin getAPin(int row, int column) {
		List<FloorplanPin> c = cell(row, getAdjustedColumn(column));
		return c.isEmpty() ? null : c.get(0);
	}

	//! the number of pins in the cell at a table column
	public int getPinCount(int row, int column) {
		return cell(row, getAdjustedColumn(column)).size();
	}

	//! a pin of the row in the floorplan with index floorplanIndex, or null
	public FloorplanPin getReferencePin(int row, int floorplanIndex) {
		List<FloorplanPin> c = cell(row, floorplanIndex);
		return c.isEmpty() ? null : c.get(0);
	}

	//! the largest number of pins that one floorplan has in the row
	public int getRefPinCountForRow(int row) {
		int max = 0;
		for (int i = 0; i < mFloorplans.size(); i++)
			max = Math.max(max, cell(row, i).size());
		return max;
	}

	//! the pins of the entry in floorplan (or in every floorplan when it is null)
	public List<FloorplanPin> listOfFPPins(StatusEntry entry, Floorplan floorplan) {
		List<FloorplanPin> res = new ArrayList<>();
		if (entry == null)
			return res;
		for (int i = 0; i < mFloorplans.size(); i++)
			if (floorplan == null || mFloorplans.get(i) == floorplan)
				res.addAll(entry.getPins(i));
		return res;
	}

	/**
	 * The text of a cell at a table column and its tooltip: the substrate nets of its pins (with the
	 * pin count when more than one and withCount is set), and the pins, each list joined by sep.
	 */
	public APair<String, String> getTextDescription(int row, int column, boolean withCount, String sep) {
		List<FloorplanPin> c = cell(row, getAdjustedColumn(column));
		Set<String> nets = new LinkedHashSet<>();
		List<String> pins = new ArrayList<>();
		for (FloorplanPin p : c) {
			Net sub = p.getSubstrateNet();
			nets.add(sub == null ? "" : sub.getName());
			String pinName = p.getPinTemplate() == null ? "?" : p.getPinTemplate().getName();
			DevicePath rel = p.getRelPath();
			pins.add(rel == null || rel.isEmpty() ? pinName : rel + "/" + pinName);
		}
		String text = String.join(sep, nets);
		if (withCount && c.size() > 1)
			text += " + (" + c.size() + ")";
		return new APair<>(text, String.join(sep, pins));
	}
}

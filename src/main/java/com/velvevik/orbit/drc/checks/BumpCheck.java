/*
 * Flags pairs of bump pins on a substrate whose world locations are closer than that substrate's
 * bump-to-bump clearance constraint. execute visits each substrate instance, gathers the bump pins
 * under it, reads the constraint once per substrate and compares qualifying pairs by distance,
 * storing one BCVClearance per close pair in mViolations. execute clears the results first, and
 * callers then read them through getViolations. The Scope option narrows the run to selected
 * substrates or selected bumps.
 */
package com.velvevik.orbit.drc.checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.NestedIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.drc.DRC;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

@Deprecated
public class BumpCheck implements DRC.Check {
	/**
	 * ALL checks every substrate, SELECTED_SUBSTRATE_DEVICES skips substrates whose device is not
	 * in the engine's selection, and SELECTED_BUMPS only compares pairs that include at least one
	 * selected bump.
	 */
	public enum Scope {
		ALL,
		SELECTED_SUBSTRATE_DEVICES,
		SELECTED_BUMPS
	}
	public DRC.Option<Scope> OptScope = new DRC.OptionEnum<>(
			"Scope of items to check",
			Scope.class,
			Scope.ALL
			);

	/**
	 * Instance initializers run in textual order, so OptScope must be declared above this array or
	 * the array would hold null; mOptions in turn wraps this array.
	 */
	protected DRC.Option<?>[] OPTIONS = 
	{
			OptScope
	};
	protected DRC.Options mOptions = new DRC.Options(OPTIONS);

	@Override
	public String getName() {
		return "Bump";
	}

	@Override
	public DRC.Options getOptions() {
		return mOptions;
	}

	@Override
	public long execute(DRC.Engine context) {
		Db db = context.getDb();
		Selection selection = context.getSelection();
		mViolations.clear();
		for (DevicePath substratePath : Substrate.getSubstrateInstances(db)) {
			Device substrateDevice = substratePath.getLast();
			if (OptScope.get() == Scope.SELECTED_SUBSTRATE_DEVICES) {
				if (!selection.contains(substrateDevice))
					continue;
			}
			
			// Flattens the substrate's descendant paths into their pins; a pin becomes a HierPin
			// when it is a bump pad or its device template is of bump type, and other pins map to
			// null.
			IterableIterator<HierPin> bumps = new NestedIterator<DevicePath, HierPin>(substratePath.getDescendants()) {
				@Override
				public Iterator<HierPin> getLowerIterator(final DevicePath path) {
					Iterator<PinInstance> ports = path.getLast().getPins();
					return new ProcessingIterator<PinInstance, HierPin>(ports) {
						@Override
						protected HierPin process(PinInstance port) {
							if (port.getType() == PinTemplate.Type.BUMPPAD ||
								path.getDeviceTemplate().getType() == DeviceTemplate.Type.BUMP) {
								return new HierPin(path, port);
							}
							return null;
						}
					};
				}
			};

			
			// Substrates without bump pins are skipped before the constraint lookup, so no warning
			// is logged for them.
			if (!bumps.hasNext())
				continue;

			ArrayList<HierPin> bumpList = AUtil.arrayList(bumps);
			Substrate substrate = substrateDevice.getSubstrate();
			Long min = Constraint.getValue(db, substrate, Constraint.BUMP_TO_BUMP_CLEAR);
			// Without a clearance value this substrate's bumps go unchecked and only a warning is
			// logged; other substrates still run.
			if (min == null) {
				ALog.logWarn("Unable to determine '%s' constraint value for substrate '%s', the constraint is not being checked for %d bumps on device '%s'.",
						Constraint.BUMP_TO_BUMP_CLEAR.getName(), substrate.getName(), bumpList.size(), substrateDevice.getName());
				continue;
			}
			// Both indices span the whole list so that, in SELECTED_BUMPS mode, a selected bump at
			// index 3 is still compared with an unselected bump at index 1; two selected bumps are
			// compared only on the j > i visit, so each pair is reported once.
			for (int i=0; i<bumpList.size(); i++) {
				for (int j=0; j<bumpList.size(); j++) {
					HierPin port1 = bumpList.get(i);
					if ((OptScope.get() == Scope.SELECTED_BUMPS) &&
						!selection.contains(port1.getDbObject()))
						continue;
					HierPin port2 = bumpList.get(j);
					// each pair once, except when the partner is an unselected bump
					if (!((j > i) || 
						((OptScope.get() == Scope.SELECTED_BUMPS) &&
						!selection.contains(port2.getDbObject()))))
						continue;
					if(port1 == port2)
						continue;
					
					APoint2D pt1 = port1.getWorldLoc();
					APoint2D pt2 = port2.getWorldLoc();
					long actual = pt1.distance(pt2);
					// The comparison is strict: with min 150, bumps exactly 150 apart add nothing.
					if (actual < min) {
						mViolations.add(new BCVClearance(port1, port2, min, actual));
					}
				}
			}
		}
		return mViolations.size();
	}
	
	DRC.Violations mViolations = new DRC.Violations();
	@Override
	public DRC.Violations getViolations() {
		return mViolations;
	}
	
	/**
	 * A non-static inner class, so each violation keeps a reference to the BumpCheck that made it,
	 * which getCheck returns.
	 */
	public class BCVClearance implements DRC.Violation {
		public BCVClearance(HierPin port1, HierPin port2, long min, long actual) {
			mPort1 = port1;
			mPort2 = port2;
			mMin = min;
			mActual = actual;
			// The marker location is the midpoint between the two bumps, computed once at
			// construction.
			mLocation = new ALine(mPort1.getWorldLoc(), mPort2.getWorldLoc()).center();
		}
		protected HierPin mPort1; 
		protected HierPin mPort2; 
		protected long mMin; 
		protected long mActual;
		protected APoint2D mLocation;
		@Override
		public String getDescription() {
			// Distances stay in database units and are converted to the design's user unit only
			// when the text is built.
			Unit unit = Design.getUnit(mPort1.getDbObject().getDb());
			return String.format(
					"<h1>Bump seperation violation</h1>" +
					"<div><span class='label'>Bump A:</span><span class='value'> %s</span></div>" +
					"<div><span class='label'>Bump B:</span><span class='value'> %s</span></div>" +
					"<div><span class='label'>Required seperation:</span><span class='value'> %ss</span></div>" + 
					"<div><span class='label'>Actual seperation:</span><span class='value'> %ss</span></div>",
					mPort1.toString(),
					mPort2.toString(),
					unit.toUserStr(mMin, true),
					unit.toUserStr(mActual, true)
					);
		}

		@Override
		public APoint2D getLocation() {
			return mLocation;
		}

		@Override
		public String getName() {
			return String.format("%s to %s",  mPort1.getDbObject().getName(),  mPort2.getDbObject().getName());
		}

		@Override
		public List<Action> getActions() {
			return List.of(
					mSelect,
					mShow
					);
		}
		
		/**
		 * Adds both bumps, with their hierarchy paths, to their database's current selection, then
		 * refreshes the view so the selection shows.
		 */
		public Action mSelect = new AbstractAction("Select") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Selection s = Selection.getCurrentSelectionForDb(mPort1.getDbObject().getDb());
				s.add(mPort1.getPath(), mPort1.getDbObject());
				s.add(mPort2.getPath(), mPort2.getDbObject());
				OrbitIO.getOrbitIO().refreshCurrentView();
			}};
		public Action mShow = new AbstractAction("Show") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ShowMeTheWay.addHierPin(mPort1);
				ShowMeTheWay.addHierPin(mPort2);
			}};

		@Override
		public ARect getBounds() {
			return ARect.create(mPort1.getWorldLoc(), mPort2.getWorldLoc());
		}
		@Override
		public DRC.Check getCheck() {
			return BumpCheck.this;
		}
	}
}

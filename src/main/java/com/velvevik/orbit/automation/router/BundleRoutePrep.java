package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.wb_route.RouteQueueDlg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/* Bundle routing prepare methods. */
public class BundleRoutePrep {
	
	// class should not be instantiated
	private BundleRoutePrep() {
	}
	
	/**
	 * Get all selected bundles and prepare for routing
	 * 
	 * @param db
	 * @param isFixed
	 */
	public static void prepareForRouting(Db db, boolean isFixed){
		// Routes every bundle in the current selection and always asks for the dialog. An empty
		// selection returns early in the list overload, so no dialog appears.
		Selection s=Design.getSelection(db);
		LinkedList<String> l=new LinkedList<String>();
		for(Bundle b:s.get(Bundle.class)){
			l.add(b.getKeyStr());
		}
		prepareForRouting(db,l,isFixed,true);
	}

	/**
	 * Prepare a single bundle for routing
	 * 
	 * @param db
	 * @param bundleKeyStr
	 */
	public static void prepareForRouting(Db db, String bundleKeyStr, boolean isFixed) {
		prepareForRouting(db,bundleKeyStr,isFixed,false);
	}

	/**
	 * Prepare a single bundle for routing and show the Route Queue window
	 * @param db
	 * @param bundleKeyStr
	 * @param isFixed
	 */
	public static void showRouteQ(Db db, String bundleKeyStr, boolean isFixed) {
		prepareForRouting(db, bundleKeyStr, isFixed, true);
	}
	/**
	 * Prepare for one bundle, do not consider nets in other bundle
	 * @param db
	 * @param bundleKeyStr
	 * @param isFixed
	 * @param showDialog
	 */
	public static void prepareForRouting(Db db, String bundleKeyStr, boolean isFixed, boolean showDialog){
		LinkedList<String> l=new LinkedList<String>();
		l.add(bundleKeyStr);
		prepareForRouting(db,l,isFixed,showDialog);
	}
	
	/**
	 * Prepare list of bundles for routing
	 * @param db database
	 * @param bundleKeyStrList the list of all bundles
	 * @param isFixed fixed side or free side
	 * @param showDialog show dialog or not
	 */
	public static void prepareForRouting(Db db, List<String> bundleKeyStrList, boolean isFixed, boolean showDialog) {
		// An empty list returns before anything is created, so no dialog appears.
		if(bundleKeyStrList.isEmpty()) return;
		LinkedList<String> personalityStrList=new LinkedList<String>();
		
		// A bundle key that is missing, or a bundle with no personality, is logged and skipped.
		// The remaining bundles are still prepared.
		for(String s:bundleKeyStrList){
			Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, s);
			if (bundle == null) {
				ALog.logError("Bundle does not exist");
				continue;
			}
			Personality personality = prepareForRoutingOneBundle(db, bundle, isFixed);
			if (personality == null) {
				ALog.logWarn("Problem getting personality for bundle " + bundle.getName());
				continue;
			}
			personalityStrList.add(personality.getKeyStr()); 
		}
		
		// The dialog opens only if at least one personality was prepared.
		if(showDialog && !personalityStrList.isEmpty()){
			String side=isFixed?" Fixed Side":" Free Side";
			// Key strings are joined with no separator, so two keys "A" and "B" give the title
			// "Route Queue for AB Fixed Side".
			String ps="";
			for(String s:personalityStrList){
				ps+=s;
			}
			RouteQueueDlg dlg = RouteQueueDlg.createDialog(OrbitIO.getMainWindow(), db, personalityStrList,
					"Route Queue for " + ps+side,isFixed);
			if(dlg!=null) dlg.setVisible(true);
		}
	}
	
	/**
	 * Get the chip personality type according to the bundle's chip side
	 * On package die device, try getting the correct personality from its
	 * connected pins. If no die pins are found, it uses the DIEEscape as default.
	 * @param bundle
	 * @return
	 */
	public static Personality.Type getFixedEndPersonalityType(Bundle bundle) {
		Personality.Type type = null;
		DeviceTemplate.Type t = bundle.getTemplate().getType();
		if (t.equals(DeviceTemplate.Type.PACKAGE)) {
			type = Personality.Type.DIEESCAPE;
		} else if (t.equals(DeviceTemplate.Type.INTERPOSER)) {
			type = Personality.Type.DIEESCAPE;
		} else if (t.equals(DeviceTemplate.Type.BOARD)) {
			type = Personality.Type.PCBFixed;
		} else if (t.equals(DeviceTemplate.Type.PACKAGEDDIE)) {
			// A connection with no A path or A port is ignored. Any exception from resolving a pin
			// is logged and the scan moves on to the next connection.
			for (SchedConn sc : bundle.getSchedConn()) {
				if (sc.getPathA() != null && sc.getPortA() != null) {
					// block the illegal keyStr input pin from the project.
					try {
						// try to get the die personality
						t = sc.getAbsDPPA().getPin().getDeviceTemplate().getType();
						if (t.equals(DeviceTemplate.Type.DIE)) {
							type = Personality.Type.DIEESCAPE;
						}
					} catch (Exception e) {
						ALog.logWarn("Found invalid fixed end pins during perparing routing.");
					}
				}
			}
			if (type == null) {
				ALog.logWarn("Can not recognize the fixed end personality on PACKAGE DIE device. Use default value.");
				type = Personality.Type.DIEESCAPE;
			}
		} else {
			ALog.logWarn("Can not recognize the fixed end personality on %s device. Use default value.", t);
			type = Personality.Type.DIEESCAPE;
		}
		return type;
	}
	/**
	 * Prepare for routing one bundles. This only prepares, return the personality but do not run routing.
	 * 
	 * @param db
	 *            Db
	 * @param bundle
	 *            the bundle to prepare
	 * @param isFixed
	 *            the side to prepare
	 * @return the personality for the side
	 */
	public static Personality prepareForRoutingOneBundle(Db db, Bundle bundle, boolean isFixed) {
		// get a valid device path for placing route edit items.
		DeviceTemplate dt = bundle.getTemplate();
		// The route items are placed through this path, made relative to the bundle's own
		// template.
		DevicePath aPath = dt.getAnInstance().getADevicePath();
		aPath = aPath.getRelativePathFromAnchor(dt);

		Personality.Type type = null;
		if (isFixed) {
			type = getFixedEndPersonalityType(bundle);
		} else if(dt.getType().equals(DeviceTemplate.Type.BOARD)){		
			type = Personality.Type.PCBFree;
		} else{
			type = Personality.Type.PckFree;
		}
		assert type != null;

		// On the free side, every connection needs both a B path and a B port. Otherwise null is
		// returned before any personality is created or changed.
		if (!isFixed) {
			for (SchedConn sc : bundle.getSchedConn()) {
				if (sc.getPathB() == null || sc.getPortB() == null) {
					ALog.logWarn("There does not appear to be a valid free side");
					return null;
				}
			}
		}

		// try to get the personality from the bundle
		Optional<Personality> personality = Optional.ofNullable(isFixed ? bundle.getRouteGroup() : bundle
				.getRouteGroupFree());

		// The stored personality is reused unless it is missing or has no type. If creation
		// returns empty, the existing personality with the same name and type is looked up
		// instead.
		if (!personality.isPresent() || personality.get().getType() == null) {
			// personality is not valid, just recreate one
			personality = Personality.create(dt, type, bundle.getName());
			if (!personality.isPresent()) {
				personality = Personality.getPersonality(dt, type, bundle.getName());
			}
			assert personality.isPresent();

			// Color and the bundle link are set only when a new personality is made here.
			personality.get().setColor(bundle.getColor());
			if (isFixed) {
				bundle.setRouteGroup(personality.get());
			} else {
				bundle.setRouteGroupFree(personality.get());
			}
		}

		assert personality.get().getType() != null;
		
		// Contacts are rebuilt on every call, even when the personality was reused.
		makeBundleContactPadsForRouter(bundle, isFixed, personality.get(), aPath);
		return personality.orElse(null);
	}

	/**
	 * Create the contacts for the given side of the bundle for the router
	 * 
	 * @param bundle
	 *            the bundle to prepare
	 * @param isFixed
	 *            the side to prepare
	 * @param personality
	 *            the personality to work with
	 * @param aPath
	 *            some device path for the bundle
	 */
	public static void makeBundleContactPadsForRouter(Bundle bundle, boolean isFixed, Personality personality,
			DevicePath aPath) {
		// One rake point is read per connection, indexed in the same order as getSchedConn().
		ArrayList<APoint2D> points = bundle.getRakePattern(isFixed);
		Db db = bundle.getDb();
		DeviceTemplate dt = bundle.getTemplate();
		Substrate s = dt.getSubstrate();
		LinkedList<SchedConn> mySchedConn = bundle.getSchedConn();

		int i = 0;

		NameGenerator ng = new NameGenerator(bundle.getName() + "_");

		SchedConn[] oldSchedConn = personality.getSchedConns().stream().toArray(SchedConn[]::new);
		// the old schedconns are reused only if their count matches the bundle's schedconns
		boolean reuseSchedConn = (oldSchedConn.length == mySchedConn.size());
		if (!reuseSchedConn) {
			for (SchedConn sc : oldSchedConn) {
				sc.deleteFromDb();
			}
		}
		String ptPrefix = bundle.getName() + "_";
		// The prefix is the bundle name plus "_", so topology pins from both the fixed and the
		// free side on these nets are removed.
		List<PinTemplate> topoPinTList = mySchedConn.stream().map(SchedConn::getNet).filter(Objects::nonNull)
				.flatMap(net -> net.getPinTemplates().stream())
				.filter(pt -> pt.getType() == PinTemplate.Type.TOPOLOGYPOINT)
				.filter(pt -> pt.getName().startsWith(ptPrefix)).collect(Collectors.toList());

		for (PinTemplate pt : topoPinTList) {
			pt.deleteFromDb();
		}
		bundle.removeAllContacts(isFixed);

		PadTemplate pad = PadTemplate.create(db, s, "bundlePad");
		long w = bundle.getWireWidth();
		// This is a square pad centered on the port. w=10 gives -5..5. An odd w=7 gives -3..3,
		// because integer division truncates.
		ARect r = new ARect(-w / 2, -w / 2, w / 2, w / 2);
		for (Layer l : s.getLayers()) {
			LayerShape.create(db, l, pad, r);
		}

		for (SchedConn sc : mySchedConn) {
			Net n = null;
			// If the mapped net belongs to another template, a new uniquely named net is made in
			// this template.
			n = NetMap.getNetAt(sc.getDPPA().getNet(), sc.getDPPA().getPath(), dt);
			if (n.getDeviceTemplate() != dt) {
				String uniqueNetName = Net.findAUniqueNetName(dt, ng);
				n = Net.create(dt, uniqueNetName);
			}

			SchedConn newSc = new SchedConn(sc);

			String qualifier = isFixed ? "fixed" : "free";
			// The name looks like "<bundle>_fixed_0". The index matches the rake point and the old
			// connection slot.
			PinTemplate pt = PinTemplate.create(n, bundle.getName() + "_" + qualifier + "_" + i);
			pt.setType(PinTemplate.Type.TOPOLOGYPOINT);
			pt.setIsVirtual(true);
			PortTemplate portTemplate = PortTemplate.create(pt);
			portTemplate.setLoc(points.get(i));
			portTemplate.setPadTemplate(pad);

			pt.createPinInstances();
			if (isFixed) {
				bundle.addFixedContact(pt);
				newSc.setOwner(personality);
				newSc.setPortB(aPath, portTemplate);
				if (!reuseSchedConn) {
					db.add(newSc);
				} else {
					// This overwrites old connection i in place instead of adding a new one.
					oldSchedConn[i].copy(newSc);
				}
			} else {
				bundle.addFreeContact(pt);
				newSc.setOwner(personality);// Must be before the setPortA
				// On the free side the route starts at the bundle's B end and finishes at the new
				// contact.
				newSc.setPortA(sc.getDevicePathB(), sc.getPortB());
				newSc.setPortB(aPath, portTemplate);
				if (!reuseSchedConn) {
					db.add(newSc);
				} else {
					oldSchedConn[i].copy(newSc);
				}
			}
			i++;
		}
	}
	
	/**
	 * Update the bundle route contacts, which will move all the contacts.
	 * @param bundleStr bundle keyStr
	 * @param isFixed fixed side or free side
	 * @param perStr the personality key string
	 */
	public static void updateBundleRouteContacts(String bundleStr, boolean isFixed, String perStr) {
		if (bundleStr == null || perStr == null)
			return;
		Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, perStr);
		Bundle bundle = (Bundle) OrbitIO.getCurDb().getByKeyStr(Bundle.class, bundleStr);
		if (per == null || bundle == null) return;

		updateBundleRouteContacts(bundle, isFixed, per);
	}
	
	/**
	 * Update the bundle's route contacts, which will move all the contacts.
	 * @param bundle bundle
	 * @param isFixed fixed side or free side
	 * @param personality personality
	 */
	public static void updateBundleRouteContacts(Bundle bundle, boolean isFixed, Personality personality) {
		// This maps each bundle connection to its route connection. The fixed side matches on the
		// A endpoint; the free side matches the bundle's B endpoint against the route's A
		// endpoint.
		HashMap<SchedConn, SchedConn> bToR = new HashMap<SchedConn, SchedConn>();
		for (SchedConn routeSC : personality.getSchedConns()) {
			// Incomplete route connections are never matched.
			if (routeSC.getPortB() == null || routeSC.getPortA() == null) continue;
			for (SchedConn sc : bundle.getSchedConn()) {
				if (isFixed) {
					if (sc.getDPPA().equals(routeSC.getDPPA())) {
						bToR.put(sc, routeSC);
						break;
					}
				} else {
					if (sc.getDPPB().equals(routeSC.getDPPA())) {
						bToR.put(sc, routeSC);
						break;
					}
				}

			}

		}

		// The cached rake points are cleared so the pattern is computed again.
		bundle.setRakePtsList(isFixed, null);
		ArrayList<APoint2D> points = bundle.getRakePattern(isFixed);
		int i = 0;
		// i advances only for matched connections, so rake points go in order to the matched ones.
		for (SchedConn sc : bundle.getSchedConn()) {
			SchedConn bSC = bToR.get(sc);
			if (bSC != null) {
				// The route's B end is the contact pin instance made during preparation.
				PortTemplate pt = ((PinInstance) bSC.getDPPB().second).getPinTemplate().getFirstPortTemplate();
				pt.setLoc(points.get(i));
				i++;
			}
		}
	}
	
}

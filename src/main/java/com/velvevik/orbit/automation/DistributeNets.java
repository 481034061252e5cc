/*
 * Assigns a comma-separated list of net names to the pins under a device path by walking them as a
 * grid. go resolves the path, style and source keys, then collects ports of pins on descendants
 * that share the start device's substrate. It sorts them, arranges them into a matrix, and makes
 * sure each net has PORT and NET personalities sharing one color and a power constraint. It then
 * cycles the nets over the matrix cells by style, and setNet maps each port's pin to the
 * personalities and connects its net up to the root.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.Personalities;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;

public class DistributeNets {
	private DistributeNets() {
		
	}
	
	public enum DISTRIBUTE_STYLE {
		HORIZONTAL("horizontal"),
		VERTICAL("vertical"),
		CHECKERBOARD("checkerboard");
		
		private final String key;
		
		private DISTRIBUTE_STYLE(String key) {
			this.key = key;
		}

		public String getKeyStr() {
			return key;
		}
		
		/**
		 * Returns null for an unknown key, which go reports as an error before changing anything.
		 */
		static DISTRIBUTE_STYLE fromKeyStr(String keyStr) {
			for (DISTRIBUTE_STYLE style: DISTRIBUTE_STYLE.values()) {
				if (style.getKeyStr().equals(keyStr)) {
					return style;
				}
			}
			
			return null;
		}
	}
	
	public enum DISTRIBUTE_SOURCE {
		SELECTED("selected"),
		UNCONNECTED("nonet");
		
		private final String key;
		
		private DISTRIBUTE_SOURCE(String key) {
			this.key = key;
		}
		
		public String getKeyStr() {
			return key;
		}
		
		static DISTRIBUTE_SOURCE fromKeyStr(String keyStr) {
			for (DISTRIBUTE_SOURCE style: DISTRIBUTE_SOURCE.values()) {
				if (style.getKeyStr().equals(keyStr)) {
					return style;
				}
			}
			
			return null;
		}
	}
	
	public static void go(String devicePathString, String nets, String styleStr, String whichPins) {
		final Db db = OrbitIO.getCurDb();
		final Design design = Design.getDesign(db);
		final DevicePath startPath = DevicePath.fromString(db, devicePathString);
		if (startPath == null) {
			ALog.logError("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		
		final DISTRIBUTE_STYLE style = DISTRIBUTE_STYLE.fromKeyStr(styleStr);
		if (style == null) {
			ALog.logError("Invalid style '%s' for distributing nets.", styleStr);
			return;
		}
		
		final DISTRIBUTE_SOURCE source = DISTRIBUTE_SOURCE.fromKeyStr(whichPins);
		if (source == null) {
			ALog.logError("Invalid source '%s' for distributing nets.", whichPins);
			return;
		}
		
		final Substrate subst = startPath.getDevice().getSubstrate();
		final DeviceTemplate dt = startPath.getDeviceTemplate();
		final Selection s = design.getCurSelection();
		// Pins are stored once per selected path, so the same pin instance in several placements
		// counts separately.
		final HashSet<HierPin> selectedPins = new HashSet<HierPin>();
		for (final PinInstance pi: s.get(PinInstance.class)) {
			for (final DevicePath dpath: s.getSelectedPaths(pi)) {
				selectedPins.add(new HierPin(dpath, pi));
			}
		}
		
		final LinkedList<HierPort> hPorts = new LinkedList<HierPort>();
		for (final DevicePath path: startPath.getDescendants(true)) {
			// Descendants on a different substrate from the start device are skipped.
			if (path.getDevice().getSubstrate() != subst) {
				continue;
			}
			
			for (final PinInstance pin: path.getLast().getPins()) {
				final HierPin hp = new HierPin(path,  pin);
				if (source == DISTRIBUTE_SOURCE.UNCONNECTED) {
					final Net n = NetMap.getTopmostNet(pin.getNet(), path);
					// In "nonet" mode a pin is kept only when its topmost net belongs to the start
					// path's own template.
					if (n.getDeviceTemplate() != dt) {
						continue;
					}
				} else if ((source == DISTRIBUTE_SOURCE.SELECTED) && (selectedPins.contains(hp) == false)) {
					continue;
				}
				
				for (final PortTemplate pt: pin.getPinTemplate().getPortTemplates()) {
					hPorts.add(new HierPort(path, pt));
				}
			}
		}

		// The ports are sorted before matrixPorts builds the grid; cells with no port stay null
		// and are skipped below.
		Collections.sort(hPorts);
		final HierPort[][] matrix = HierPort.matrixPorts(hPorts, null);
		
		final String[] netArray = nets.split(",");
		final int numNets = netArray.length;
		// String.split drops trailing empty strings, so this is zero only when nets consists of
		// commas alone, for example ",,".
		if (numNets == 0) {
			return;
		}

		int netIdx = 0;
		for (String net: netArray) {
			net = net.trim();
			// When both personalities already exist, the NET personality's color wins. Otherwise
			// the default color comes from the PORT personality, and both are then set to the same
			// color.
			Color c = null;
			Optional<Personality> pPortOption = Personality.getPersonality(
					dt, Personality.Type.PORT, net);
			if (pPortOption.isPresent() == false) {
				pPortOption = Personality.create(dt, Personality.Type.PORT, net);
			} else {
				c = pPortOption.get().getColor();
			}

			Optional<Personality> pNetOption = Personality.getPersonality(
					dt, Personality.Type.NET, net);
			if (pNetOption.isPresent() == false) {
				pNetOption = Personality.create(dt, Personality.Type.NET, net);
			} else {
				c = pNetOption.get().getColor();
			}

			assert pPortOption.isPresent();
			assert pNetOption.isPresent();
			if (c == null) {
				c = Personalities.getDefaultPersonalityColor(pPortOption.get());
			}
			pPortOption.get().setColor(c);
			pNetOption.get().setColor(c);
			// Every listed net gets the IS_POWER constraint set to true.
			Constraint.getOrCreate(pNetOption.get(), Constraint.IS_POWER, true);
		}

		// Within a row the index advances on every cell, including nulls, and restarts at each
		// row. With nets A,B every row reads A B A B, so whole columns share a net.
		if (style == DISTRIBUTE_STYLE.VERTICAL) {
			for (int rowIdx = 0; rowIdx < matrix.length; rowIdx++) {
				final HierPort[] col = matrix[rowIdx];
				netIdx = 0;
				for (int colIdx = 0; colIdx < col.length; colIdx++) {
					final HierPort hp = col[colIdx];
					if (hp != null) {
						String netName = netArray[netIdx];
						netName = netName.trim();
						setNet(hp, netName, dt);
					}
					
					netIdx++;
					if (netIdx >= numNets) {
						netIdx = 0;
					}
				}
			}
		} else if (style == DISTRIBUTE_STYLE.HORIZONTAL) {
			// The whole row gets one net, cycling by row: with nets A,B the rows get A, B, A, and
			// so on.
			for (int rowIdx = 0; rowIdx < matrix.length; rowIdx++) {
				final HierPort[] col = matrix[rowIdx];
				String netName = netArray[netIdx];
				netName = netName.trim();
				for (int colIdx = 0; colIdx < col.length; colIdx++) {
					final HierPort hp = col[colIdx];
					if (hp != null) {
						setNet(hp, netName, dt);
					}
				}

				netIdx++;
				if (netIdx >= numNets) {
					netIdx = 0;
				}
			}
		} else { // CHECKERBOARD
			// The index advances only on non-null cells, and each row starts one net later. With
			// nets A,B row 0 reads A B A and row 1 reads B A B.
			int startIdx = 0;
			for (int rowIdx = 0; rowIdx < matrix.length; rowIdx++) {
				final HierPort[] col = matrix[rowIdx];
				netIdx = startIdx;
				for (int colIdx = 0; colIdx < col.length; colIdx++) {
					final HierPort hp = col[colIdx];
					if (hp != null) {
						String netName = netArray[netIdx];
						netName = netName.trim();
						setNet(hp, netName, dt);

						netIdx++;
						if (netIdx >= numNets) {
							netIdx = 0;
						}
					}
				}

				startIdx++;
				if (startIdx >= numNets) {
					startIdx = 0;
				}
			}
		}		

		// Reports the number of collected ports.
		ALog.logInfo("There are %d pins being changed", hPorts.size());
	}

	/**
	 * Connects one port's pin to netName relative to the anchor template dt. The pin is first
	 * removed from any earlier personality and mapped to the PORT personality. The net for the NET
	 * personality is created on dt if it does not exist yet. Finally the pin's net is mapped up to
	 * the root under netName.
	 */
	protected static void setNet(final HierPort hp, final String netName, final DeviceTemplate dt) {
		Optional<Personality> p = Personality.getPersonality(
				dt, Personality.Type.PORT, netName);
		if (p.isPresent()) {
			final Device device = hp.first.getLast();
			final DevicePath relPath = hp.first.getRelativePathFromAnchor(dt);
			final PinInstance pi = device.getPin(hp.second.getPinTemplate());
			pi.unAssignFromPersonality();
			PersonalityMap.create(p.get(), relPath, pi);
		}

		p = Personality.getPersonality(dt, Personality.Type.NET, netName);
		if (p.isPresent()) {
			Net n = dt.getNet(netName);
			if (n == null) {
				n = dt.createNet(netName);
			}
			n.assignToPersonality(p.get());
		}

		final DeviceTemplate thisTemplate = hp.first.getDeviceTemplate();
		Net n = hp.second.getPinTemplate().getNet();
		final DevicePath relPath = hp.first.getRelativePathFromAnchor(dt);
		// A template used by one instance gets a net named netName directly. For shared templates,
		// an unused net is replaced by the template's net named "net", or by a new one when that
		// net already has more than one descendant. An already used net is only mapped to the
		// root.
		if (thisTemplate.hasExactlyOneDeviceInstance()) {
			n = thisTemplate.getNet(netName);
			if (n == null) {
				n = thisTemplate.createNet(netName);
			}
			hp.second.getPinTemplate().setNet(n);
			NetMap.mapToRoot(relPath, n, netName);
		} else if (n.isUnused()) {
			String newNetName = "net";

			n = thisTemplate.getNet(newNetName);

			if (n == null) {
				n = thisTemplate.createNet(newNetName);
			} else {
				if (AUtil.moreThanOne(n.getDescendantContents())) {
					n = thisTemplate.createNet(newNetName, true);
				}
			}

			hp.second.getPinTemplate().setNet(n);
			NetMap.mapToRoot(relPath, n, netName);
		} else {
			NetMap.mapToRoot(relPath, n, netName);
		}
	}
}

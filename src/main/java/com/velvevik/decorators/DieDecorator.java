/*
 * Builds and renames nets for the bump pins of every non-fixed cover device, as four commands for
 * the column view and the IO view. Each command walks the cover devices and collects the bump pins
 * of their children. It then maps each pin's net upward from bump to cover and often on to the
 * die, naming it from the pin's personality. Pins whose personality is "signal" get paired
 * io_<n><n|p> names or keep their cover net's name. Other personalities name power nets, which are
 * shared across the die only when RatioDrivenShorted is TRUE. IOViewMakeDieNets first renames
 * covers by octant, because its die net names are built from cover names.
 */
package com.velvevik.decorators;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.JedecAlphabet;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.colView.ColData;
import com.velvevik.orbit.colView.ColView;
import com.velvevik.orbit.colView.ColViewDecorator;
import com.velvevik.orbit.colView.ColViewDecoratorRegistry;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.iov.IOViewDieDecorator;
import com.velvevik.orbit.iov.IOViewDieDecoratorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class DieDecorator {
	
	/**
	 * Only devices that pass this test (not fixed, and of COVER type) are touched by any command
	 * here, so fixed covers keep their names and nets.
	 */
	private static boolean isNonFixedCoverDevice(Device coverDevice) {
		return (!coverDevice.getIsFixed()) && coverDevice.isTypeOf(DeviceTemplate.Type.COVER);
	}
	
	/**
	 * Adds one entry for each BUMPPAD pin of a child, or for every pin of a BUMP child. A BUMP
	 * child with three pins adds three entries, each with path cover→child.
	 */
	private static List<HierPort> getSortedChildBumpPins(Device coverDevice) {
		List<HierPort> sortedPins = new LinkedList<>();

		for (Device child : coverDevice.getChildren()) {
			for (PinTemplate pt : child.getTemplate().getPins()) {
				if (pt.isTypeOf(PinTemplate.Type.BUMPPAD) || child.isTypeOf(DeviceTemplate.Type.BUMP)) {
					DevicePath dp = new DevicePath(coverDevice);
					dp.add(child);
					sortedPins.add(new HierPort(dp, pt.getFirstPortTemplate()));
				}
			}
		}
		// This DPSorter order is the order in which signal pins are numbered io_0n, io_0p, io_1n
		// and so on.
		Collections.sort(sortedPins, new UserCommands.DPSorter());
		return sortedPins;
	}

	/**
	 * Returns the parent net so callers can chain the mapping one level further up,
	 * bump→cover→die.
	 */
	private static Net netmapChildToParent(DeviceTemplate parentTemplate, String parentNetName, Device childDevice, Net childNet) {
		Net parentNet = Net.getOrCreate(parentTemplate, parentNetName);
		NetMap.mapChildNet(childDevice, childNet, parentNet);
		return parentNet;
	}
	
	/**
	 * Puts the four commands into their registries; no other code in this class registers them.
	 */
	public static void registerSpecialNetlistCommand() {
		ColViewDecoratorRegistry.add(new RemakeAllNets());
		ColViewDecoratorRegistry.add(new MakeDieNets());
		IOViewDieDecoratorRegistry.add(new IOViewMakeDieNets());
		IOViewDieDecoratorRegistry.add(new MakeNetsOnCoverCells());
	}

	public static class RemakeAllNets implements ColViewDecorator {
		public RemakeAllNets() {
		}

		@Override
		public boolean decorate() {
			// Both inputs come from the shared ColView.TheColView instance.
			DeviceTemplate dieTemplate = ColView.TheColView.getDieTemplate();
			ArrayList<ColData> columns = ColView.TheColView.getColumns();
			createNetsOnBumps(dieTemplate, columns);

			return true;
		}

		@Override
		public String toolTip() {
			return "<html>Make Net Names based on location<br> for all bumps</html>";
		}

		@Override
		public String name() {
			return "Regenerate All Nets";
		}
		
		/**
		 * Both branches build the same cover net named after the personality. They differ only at
		 * the die. When RatioDrivenShorted is Boolean TRUE, all covers map into one die net named
		 * e.g. "VDD". Otherwise cover "C3" maps into "C3_VDD". A null value takes the else branch.
		 */
		private static void mapUpPGBumpNet(DeviceTemplate coverTemplate, Device coverDevice, Personality personality, HierPort hp, Net bumpNet, DeviceTemplate dieTemplate) {
			String pgNetName = personality.getName();
			Boolean isShorted = (Boolean) personality.getValue("RatioDrivenShorted");
			if (Boolean.TRUE.equals(isShorted)) {
				Net coverNet = netmapChildToParent(coverTemplate, pgNetName, ((DevicePath) hp.first).getLast(), bumpNet);
				netmapChildToParent(dieTemplate, pgNetName, coverDevice, coverNet);
			} else {
				Net coverNet = netmapChildToParent(coverTemplate, pgNetName, ((DevicePath) hp.first).getLast(), bumpNet);
				String dieNetName = coverDevice.getName() + "_" + pgNetName;
				netmapChildToParent(dieTemplate, dieNetName, coverDevice, coverNet);
			}
		}
		
		/**
		 * Rebuilds everything from the bumps up: attaches BumpNet to each bump pin, names the
		 * cover net and maps it to the die.
		 */
		public void createNetsOnBumps(DeviceTemplate dieTemplate, ArrayList<ColData> columns) {
			String bumpNetName = "BumpNet";

			// Nets are pruned both before the rebuild and after all mapping, so the final pass
			// sees the complete new net set.
			Net.deleteImmaterialNets(dieTemplate.getDb(), false);

			for (ColData cd : columns) {
				for (Device coverDevice : cd) {
					if (!isNonFixedCoverDevice(coverDevice))
						continue;

					DeviceTemplate coverTemplate = coverDevice.getTemplate();
					List<HierPort> sortedBumpPins = getSortedChildBumpPins(coverDevice);

					// The counters restart for each cover. Successive signal pins give io_0n,
					// io_0p, io_1n, io_1p. Power pins and pins without a personality do not
					// advance them.
					int ith = 0;
					boolean p = false;

					for (HierPort hp : sortedBumpPins) {
						Device bumpDevice = ((DevicePath) hp.first).getLast();
						PinTemplate pt = ((PortTemplate) hp.second).getPinTemplate();
						DeviceTemplate bumpTemplate = ((DevicePath) hp.first).getDeviceTemplate();
						// Runs before the personality check, so even pins that are skipped below
						// are attached to BumpNet.
						Net bumpNet = Net.getOrCreate(bumpTemplate, bumpNetName);
						pt.setNet(bumpNet);
						PinInstance pi = PinInstance.getPinInstance(bumpDevice, pt);

						Personality personality = pi.getPersonality();

						if (personality == null)
							continue;

						// Only "signal" (any case) is special; any other personality name is used
						// directly as a power net name.
						String netName = personality.getName();

						// handle special nets...
						if ("signal".equalsIgnoreCase(netName)) {
							String nOrP = p ? "p" : "n";

							netName = "io_" + ith + nOrP;
							if (p) { 
								ith++;
								p = false;
							}
							else
								p = true;

							// The pin instance carries the generated name as well as the cover
							// net.
							pi.setPinInstanceName(netName);
							String deviceName = coverDevice.getName();

							Net coverNet = netmapChildToParent(coverTemplate, netName, ((DevicePath) hp.first).getLast(), bumpNet);
							// The cover prefix keeps die nets distinct, e.g. "C3_io_0n" and
							// "C4_io_0n".
							String fullName = deviceName + "_" + netName;
							netmapChildToParent(dieTemplate, fullName, coverDevice, coverNet);
						} else {
							mapUpPGBumpNet(coverTemplate, coverDevice, personality, hp, bumpNet, dieTemplate);
						}
					}
				}
			}
			Net.deleteImmaterialNets(dieTemplate.getDb(), false);
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Unlike RemakeAllNets, this command creates no bump or cover nets; it only promotes cover
	 * nets that already exist to the die.
	 */
	public static class MakeDieNets implements ColViewDecorator {
		public MakeDieNets() {
		}

		@Override
		public boolean decorate() {
			DeviceTemplate dieTemplate = ColView.TheColView.getDieTemplate();
			ArrayList<ColData> columns = ColView.TheColView.getColumns();
			createNetsOnBumps(dieTemplate, columns);

			return true;
		}

		@Override
		public String toolTip() {
			return "<html>Promote cell nets to the die, makeing them unique. <br>No nets on the cell will be changed</html>";
		}

		@Override
		public String name() {
			return "Make Die Nets";
		}

		

		public void createNetsOnBumps(DeviceTemplate dieTemplate, ArrayList<ColData> columns) {
			String bumpNetName = "BumpNet";

			Net.deleteImmaterialNets(dieTemplate.getDb(), false);

			for (ColData cd : columns) {
				for (Device coverDevice : cd) {
					if (!isNonFixedCoverDevice(coverDevice))
						continue;

					List<HierPort> sortedBumpPins = getSortedChildBumpPins(coverDevice);

					for (HierPort hp : sortedBumpPins) {
						Device bumpDevice = ((DevicePath) hp.first).getLast();
						PinTemplate pt = ((PortTemplate) hp.second).getPinTemplate();
						// Net.get rather than getOrCreate, so bumps never given a BumpNet are
						// skipped.
						Net bumpNet = Net.get(((DevicePath) hp.first).getDeviceTemplate(), bumpNetName);

						if (Net.isNullOrUnusedNet(bumpNet))
							continue;

						PinInstance pi = PinInstance.getPinInstance(bumpDevice, pt);

						Personality personality = pi.getPersonality();

						if (personality == null)
							continue;

						String netName = personality.getName();

						// The cover net is found through the existing net map; bumps that are not
						// mapped upward are skipped.
						Net coverNet = NetMap.getParentNet(bumpDevice, bumpNet);

						if (Net.isNullOrUnusedNet(coverNet))
							continue;
						if (coverNet.getName().equals("clk"))
							ALog.logInfo("");
						String coverDeviceName = coverDevice.getName();

						// handle special nets...
						if ("signal".equalsIgnoreCase(netName)) { // only touch special signals.
							// The die name reuses the cover net's existing name, e.g. cover "C3"
							// with cover net "io_1p" gives "C3_io_1p".
							netName = coverNet.getName();
							String fullName = coverDeviceName + "_" + netName;
							netmapChildToParent(dieTemplate, fullName, coverDevice, coverNet);
						} else {
							// Same die naming rule as mapUpPGBumpNet, but starting from the cover
							// net already in place.
							String powerName = personality.getName();
							Boolean isShorted = (Boolean) personality.getValue("RatioDrivenShorted");
							if (Boolean.TRUE.equals(isShorted)) {
								netmapChildToParent(dieTemplate, powerName, coverDevice, coverNet);
							} else {
								String dieNetName = coverDevice.getName() + "_" + powerName;
								netmapChildToParent(dieTemplate, dieNetName, coverDevice, coverNet);
							}
						}
					}
				}
			}
			Net.deleteImmaterialNets(dieTemplate.getDb(), false);
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	// for IOView
	public static class MakeNetsOnCoverCells implements IOViewDieDecorator {

		public MakeNetsOnCoverCells() {
		}

		@Override
		public boolean decorate() {
			// Need to grab the Die template.
			DeviceTemplate dieTemplate = IOView.theIOView.getRootDevicePath().getDeviceTemplate();

			// The template at the end of the IO view's root path is treated as the die.
			createNetsOnBumps(dieTemplate);

			return true;
		}

		@Override
		public String toolTip() {
			return "<html>Make Net Names based on location<br> for all bumps</html>";
		}

		@Override
		public String name() {
			return "Create Default Net Name on Bumps";
		}

		/**
		 * Does the bump and cover part of RemakeAllNets in IO view order and maps nothing to the
		 * die. Power pins get a cover net named by the personality, whatever RatioDrivenShorted
		 * holds.
		 */
		public void createNetsOnBumps(DeviceTemplate dieTemplate) {
			String bumpNetName = "BumpNet";

			Net.deleteImmaterialNets(dieTemplate.getDb(), false);
			
			for (DevicePath coverDevicePath : IOView.getDevicesInSequence()) {
				Device coverDevice = coverDevicePath.getLast();
				if (!isNonFixedCoverDevice(coverDevice))
					continue;

				DeviceTemplate coverTemplate = coverDevice.getTemplate();
				List<HierPort> sortedPins = getSortedChildBumpPins(coverDevice);

				// Same per-cover io numbering as in RemakeAllNets: n before p, index raised after
				// each p.
				int ith = 0;
				boolean p = false;
				for (HierPort hp : sortedPins) {
					Device bumpDevice = ((DevicePath) hp.first).getLast();
					PinTemplate pt = ((PortTemplate) hp.second).getPinTemplate();
					Net bumpNet = Net.getOrCreate(((DevicePath) hp.first).getDeviceTemplate(), bumpNetName);
					pt.setNet(bumpNet);
					PinInstance pi = PinInstance.getPinInstance(bumpDevice, pt);
	
					Personality personality = pi.getPersonality();
	
					if (personality == null)
						continue;
					String netName = personality.getName();
	
					// handle special nets...
					if ("signal".equalsIgnoreCase(netName)) {
						String nOrP = p ? "p" : "n";
	
						netName = "io_" + ith + nOrP;
						if (p) {
							ith++;
							p = false;
						} else
							p = true;
						
						pi.setPinInstanceName(netName);
						netmapChildToParent(coverTemplate, netName, ((DevicePath) hp.first).getLast(), bumpNet);
					} else {
						String powerName = personality.getName();
						netmapChildToParent(coverTemplate, powerName, ((DevicePath) hp.first).getLast(), bumpNet);
					}
				}
			}
			Net.deleteImmaterialNets(dieTemplate.getDb(), false);
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Renames non-fixed covers by octant, then maps their cover nets through intermediate levels
	 * to die nets named after the new cover names.
	 */
	public static class IOViewMakeDieNets implements IOViewDieDecorator {
		LinkedList<Device> listOfCoverCells = new LinkedList<Device>();
		/**
		 * Set in decorate and read by getDeviceLocationOnEdge and getOctant, so those need
		 * decorate to have run first.
		 */
		Device dieDevice;
		public IOViewMakeDieNets() {
		}

		/**
		 * Renaming must come first, because createNetsOnBumps builds die net names from cover
		 * device names that calcSpecialNames rewrites.
		 */
		@Override
		public boolean decorate() {
			// Need to grab the Die template.
			dieDevice = IOView.theIOView.getRootDevicePath().getLast();
	
			// Fix the cover devices names.
			createDeviceNames(dieDevice);
			// Make the Nets needed to support the calculated names on the devices
			createNetsOnBumps(dieDevice);
	
			return true;
		}

		@Override
		public String toolTip() {
			return "<html>Promote cell nets to the die, makeing them unique. <br>No nets on the cell will be changed</html>";
		}

		@Override
		public String name() {
			return "Make Die Nets";
		}

		protected void calcSpecialNames(LinkedList<DevicePath> pathList) {
			// Name them all with @'i' first, then rename per octant.
			int i = 0;
			for (DevicePath dp : pathList) {
				String name = "@" + i;
				Device d = dp.getLast();
				Personality p = d.getPersonality();
				// When the device has a personality, that personality and the device one level up
				// the path get the same name as well.
				if (p!=null){ 
					p.setName(name);
					//test for cell... if personality on cell... to get double name in netlist.
					dp.getParent().getLast().setName(name); 
				}
				d.setName(name);
				i++;
			}
			for (int o = 0; o < 8; o++) {
				int currentOctant = o;
				List<DevicePath> thisOct = pathList.stream()
						.filter(path -> (getOctant(path) == currentOctant))
						.sorted(new OSorter(currentOctant)).collect(Collectors.toList());
				i = 0;
				for (DevicePath dp : thisOct) {
					Device d = dp.getLast();
					int alternateO = toAlternateOctant(o);
					String name = Integer.toString(alternateO) + JedecAlphabet.getNth(i);
					Personality p = d.getPersonality();
					if (p!=null){ 
						p.setName(name);
						//test for cell... if personality on cell... to get double name in netlist.
						dp.getParent().getLast().setName(name); 
					}
					d.setName(name);
					i++;
				}
			}
		}

		/**
		 * Shifts 0..7 to 1..8: 0→6, 1→7, 2→8 (0 is replaced by 8), 3→1, 7→5.
		 */
		protected static int toAlternateOctant(int o) {
			int alternateO = o - 2;
			if (alternateO < 0)
				alternateO = alternateO + 8;
			if (alternateO == 0)
				alternateO = 8;
			return alternateO;
		}

		/**
		 * Keeps only non-fixed covers, in IO view sequence order.
		 */
		protected void createDeviceNames(Device die) {
			LinkedList<DevicePath> results = new LinkedList<DevicePath>();
			for (DevicePath coverDevicePath : IOView.getDevicesInSequence()) {
				Device coverDevice = coverDevicePath.getLast();
	
				if (!isNonFixedCoverDevice(coverDevice))
					continue;
				results.add(coverDevicePath);
			}
			calcSpecialNames(results);
		}
		
		/**
		 * Orders the paths of one octant along the die edge. The constructor converts to alternate
		 * numbering, so the cases test 1–8. Any other value compares equal, and the stable stream
		 * sort then keeps input order.
		 */
		public class OSorter implements Comparator<DevicePath> {
			int o;
	
			public OSorter(int o) {
				this.o = toAlternateOctant(o);
			}
	
			// [x0,y0] and [x1,y1] are the locations on the nearest edge
			@Override
			public int compare(DevicePath d0, DevicePath d1) {
				long x0 = getDeviceLocationOnEdge(d0).getX();
				long y0 = getDeviceLocationOnEdge(d0).getY();
				long x1 = getDeviceLocationOnEdge(d1).getX();
				long y1 = getDeviceLocationOnEdge(d1).getY();
	
				if (o == 1 || o == 6)
					// sort by decreasing Y value
					return Long.compare(y1, y0);
				else if (o == 2 || o == 5) {
					// sort by increasing Y value
					return Long.compare(y0, y1);
				} else if (o == 3 || o == 8) {
					// sort by increasing x value
					return Long.compare(x0, x1);
				} else if (o == 4 || o == 7) {
					// sort by decreasing x value
					return Long.compare(x1, x0);
				} else
					return 0;
			}
		}


		// Input should contain cover cells only, not PADs/Bumps fetch the position of
		// the nearest edge for the cover cell
		protected APoint2D getDeviceLocationOnEdge(DevicePath path) {
			// The bounding box is taken from a copy of the path with its first element removed;
			// the caller's path is not changed.
			DevicePath pathBelowSubstrate = new DevicePath(path);
			pathBelowSubstrate.removeFirst();
			ARect die = dieDevice.getTemplate().getBB();
			ARect device1 = pathBelowSubstrate.getBB();

			// The nearest edge wins only by strict less-than, so ties fall through to the right
			// edge. For example, topD = leftD = 5 with the other two larger returns the right
			// edge's center.
			long topD = device1.topEdge().distance(die.topEdge());
			long botD = device1.bottomEdge().distance(die.bottomEdge());
			long leftD = device1.leftEdge().distance(die.leftEdge());
			long rightD = device1.rightEdge().distance(die.rightEdge());

			if (topD < botD && topD < leftD && topD < rightD)
				return device1.topEdge().center();
			else if (botD < topD && botD < leftD && botD < rightD)
				return device1.bottomEdge().center();
			else if (leftD < topD && leftD < botD && leftD < rightD)
				return device1.leftEdge().center();
			else
				return device1.rightEdge().center();
		}

		/**
		 * The octant is that of the line from the die bounding box center to the device's
		 * nearest-edge point.
		 */
		int getOctant(DevicePath d) {

			ALine v = new ALine(dieDevice.getTemplate().getBB().center(), getDeviceLocationOnEdge(d));
			int octant = AGeomUtil.getOctant(v);

			return octant;

		}

		/**
		 * seq is the index of the pin's cover among the non-fixed covers, counting from 0.
		 */
		static class SeqPin {
			HierPort hp;
			int seq;

			public SeqPin(HierPort hp, int seq) {
				this.hp = hp;
				this.seq = seq;
			}
		}

		/**
		 * Unlike the other commands, pins are not sorted and no BumpNet is created. Each pin's
		 * existing template net is used, and pins without a net are skipped.
		 */
		public void createNetsOnBumps(Device dieDevice) {
			DeviceTemplate dieTemplate = dieDevice.getTemplate();

			Net.deleteImmaterialNets(dieTemplate.getDb(), false);

			int seqNum = 0;

			for (DevicePath coverDevicePath : IOView.getDevicesInSequence()) {
				Device coverDevice = coverDevicePath.getLast();
				

				if (!isNonFixedCoverDevice(coverDevice))
					continue;

				listOfCoverCells.add(coverDevice);

				List<SeqPin> sortedPins = new LinkedList<>();

				for (Device child : coverDevice.getChildren()) {
					for (PinTemplate pt : child.getTemplate().getPins()) {
						if (pt.isTypeOf(PinTemplate.Type.BUMPPAD) || child.isTypeOf(DeviceTemplate.Type.BUMP)) {
							// withChild extends the full IO view path, so the parent chain reaches
							// above the cover for the interface and die lookups below.
							DevicePath dp = coverDevicePath.withChild(child);
							sortedPins.add(new SeqPin(new HierPort(dp, pt.getFirstPortTemplate()), seqNum));
						}
					}
				}

				for (SeqPin sp : sortedPins) {
					HierPort hp = sp.hp;

					Device bumpDevice = ((DevicePath) hp.first).getLast();
					PinTemplate pt = ((PortTemplate) hp.second).getPinTemplate();

					Net bumpNet = ((PortTemplate) hp.second).getPinTemplate().getNet();

					if (Net.isNullOrUnusedNet(bumpNet))
						continue;

					PinInstance pi = PinInstance.getPinInstance(bumpDevice, pt);
					Personality personality = pi.getPersonality();

					if (personality == null)
						continue;

					String netName = personality.getName();

					Net coverNet = NetMap.getParentNet(bumpDevice, bumpNet);

					if (Net.isNullOrUnusedNet(coverNet))
						continue;

					// handle special nets...
					if (personality.getName().equalsIgnoreCase("signal")) { // only touch special signals.

						// The path is bump; its parent is the cover, the next parent is the
						// interface level, and that level's parent is the die. The cover therefore
						// has to sit at least two levels below the start of the path.
						DevicePath interfaceDevicePath = ((HierPort) hp).getPath().getParent().getParent();

						DevicePath dieDevicePath = interfaceDevicePath.getParent();

						netName = coverNet.getName();

						// The same cover-prefixed name, e.g. "C3_clk", is used for both the
						// interface net and the die net.
						String fullName = ((HierPort) hp).getPath().getParent().getLast().getName() + "_" + netName;

						DeviceTemplate parentTemplate = interfaceDevicePath.getDeviceTemplate();

						Net interfaceNet = netmapChildToParent(parentTemplate, fullName, coverDevice, coverNet);

						DeviceTemplate dieDeviceTemplate = dieDevicePath.getDeviceTemplate();

						netmapChildToParent(dieDeviceTemplate, fullName, interfaceDevicePath.getLast(),
								interfaceNet);

					} else {
						String powerName = personality.getName();
						Boolean isShorted = (Boolean) personality.getValue("RatioDrivenShorted");
						// mapThroughPath carries the pin's net along the bump path to a net named
						// after the personality when shorted, or "<cover>_<personality>"
						// otherwise.
						if (Boolean.TRUE.equals(isShorted)) {
							Net parentNet = Net.getOrCreate(dieTemplate, powerName);
							NetMap.mapThroughPath((DevicePath) hp.first, pt.getNet(), powerName);
						} else {
							String dieNetName = coverDevice.getName() + "_" + netName;
							Net parentNet = Net.getOrCreate(dieTemplate, dieNetName);

							NetMap.mapThroughPath((DevicePath) hp.first, pt.getNet(), dieNetName);
						}
					}
				}
				// Counts only covers that passed the non-fixed cover test.
				seqNum++;
			}
			Net.deleteImmaterialNets(dieTemplate.getDb(), false);
			OrbitIO.getApp().refreshCurrentView(false);

		}
	}

}

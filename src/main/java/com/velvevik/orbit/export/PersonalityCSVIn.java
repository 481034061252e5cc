/*
 * Imports personality assignments from a CSV file into a design database, for nets, devices or
 * pins found under a given device path. The outer object holds option flags, and its importCSV
 * runs each enabled importer over the same file in turn. Every importer shares the CSVImporter
 * loop: resolve the path, parse the file, call preProcess with the last device's template, then
 * call processRow for each row. A row is read into per-row fields and validated. Its target object
 * is then looked up, and the personalities named in the group column are fetched or created.
 * Constraints and a color are attached to them, and the object is assigned to them.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.input.BOMInputStream;

public class PersonalityCSVIn {
	public static final String COLOR = "color";

	/**
	 * Contract for one kind of import. Implementations keep the current row in instance fields, so
	 * one instance must handle its rows one at a time, in the order importCSV drives them.
	 */
	interface CSVImporter {
		/**
		 * Delegates to Personality.getOrCreate, so a name that already exists with this type on
		 * the template is reused rather than duplicated.
		 */
		default Personality getOrMakePersonality(Personality.Type t, DeviceTemplate dt, String name) {
			return Personality.getOrCreate(dt, t, name);
		}

		/**
		 * processColumnColor treats a null result here as "no usable color" and falls back to a
		 * generated color.
		 */
		default Color getColor(String col) {
			return AColor.getColor(col);
		}

		/**
		 * BOMInputStream drops a leading byte order mark so the first header name still matches. A
		 * missing or unreadable file is logged and yields null, which importCSV treats as failure;
		 * the stream is closed by try-with-resources either way.
		 */
		static CSVDocument openCSVFile(String filePath) {
			CSVDocument document = null;
			try (BOMInputStream fis = new BOMInputStream(new FileInputStream(filePath))) {
				CSVDOMParser parser = new CSVDOMParser(true, null);
				document = parser.parse(fis);
			} catch (FileNotFoundException e) {
				ALog.logError(e, "File '%s' does not exist.", filePath);
			} catch (Exception e) {
				ALog.logError(e, "Error reading input file '%s'.", filePath);
			}

			return document;
		}

		/**
		 * Only an invalid path, an unreadable file or an exception thrown while processing fails
		 * the import; a row that processRow rejects just lowers the count. Example: 10 rows with 3
		 * rejected logs "7 rows processed, out of 10 rows" and returns true.
		 */
		default boolean importCSV(Db db, String filePath, String devicePath) {
			DevicePath startDevPath = DevicePath.fromString(db, devicePath);
			if (startDevPath == null) {
				ALog.logError("Invalid device path '%s'.", devicePath);
				return false;
			}

			CSVDocument document = openCSVFile(filePath);
			if (document == null) {
				return false;
			}

			int numUpdates = 0;
			final int totalRows = document.getItemCount();
			try {
				// The device at the end of the path supplies the template in which rows look up
				// nets, child devices and pins.
				Device dev = startDevPath.getLast();
				DeviceTemplate dt = dev.getTemplate();

				// Must run before the loop, because every processRow reads the startTemplate and
				// startDevicePath fields set here.
				preProcess(dt, startDevPath);

				for (int row = 0; row < totalRows; ++row) {
					if (processRow(document, row)) {
						numUpdates++;
					}
				}
			} catch (Exception e) {
				ALog.logError(e, "Error reading input file '%s'.", filePath);
				return false;
			} finally {
				// In finally, so the count is logged even when an exception aborts the loop part
				// way.
				ALog.logInfo("%d rows processed, out of %d rows", numUpdates, totalRows);
			}
			return true;
		}

		/**
		 * Colors a personality only the first time this importer sees it, so a later row naming
		 * the same personality with another color is ignored. Example: rows "A,red" then "A,blue"
		 * leave A red. An empty or unrecognised color takes Personality.nextColor() instead.
		 */
		default void processColumnColor(Personality p, String color, Set<Personality> coloredPsns) {
			if (shouldSetColor(p, coloredPsns)) {
				Color c = null;
				// Skips parsing an empty cell and goes straight to the generated color.
				if (!color.isEmpty()) {
					c = getColor(color);
				}
				if (c == null) {
					c = AUtil.colorFromString(Personality.nextColor());
				}
				p.setColor(c);

				markColored(p, coloredPsns);
			}
		}

		/**
		 * A null personality is never colored, and one already in coloredPsns is not colored
		 * again.
		 */
		default boolean shouldSetColor(Personality p, Set<Personality> coloredPsns) {
			if (p == null) {
				return false;
			}

			return !coloredPsns.contains(p);
		}

		default void markColored(Personality psn, Set<Personality> coloredPsns) {
			coloredPsns.add(psn);
		}

		/**
		 * Splits the cell on commas and trims each name, so "A, B" yields personalities A and B,
		 * and a repeated name collapses into one set entry. A name that cannot be created is
		 * logged and skipped. An empty cell returns an immutable empty set, so no constraints or
		 * assignments follow.
		 */
		default Set<Personality> processColumnGroup(DeviceTemplate dt, Personality.Type type, String group) {
			if (!group.isEmpty()) {
				Set<Personality> psns = new HashSet<Personality>();
				String[] gs = group.split(",");
				for (String g : gs) {
					g = g.trim();
					Personality psn = getOrMakePersonality(type, dt, g);
					if (psn == null) {
						ALog.logWarn("Failed to create %s personality named:'%s'", type, g);
					} else {
						psns.add(psn);
					}
				}
				return psns;
			}

			return Collections.emptySet();
		}

		/**
		 * Returns true only when the row was applied; importCSV counts those rows.
		 */
		boolean processRow(CSVDocument document, int row);

		/**
		 * Loads one row into the implementation's fields, then returns the result of validateRow.
		 */
		boolean readRow(CSVDocument document, int rowNumber);

		boolean validateRow(int rowNumber);

		void preProcess(DeviceTemplate devT, DevicePath dp);

		/**
		 * Whole-import consistency check; returns false when the imported data breaks a rule.
		 */
		boolean postProcess();
	}

	/**
	 * Handles rows keyed by net name that create NET personalities from the group, diff pair and
	 * power net columns. It reads the lookup options from the outer object passed in.
	 */
	static class NetPersonalityImporter implements CSVImporter {
		/**
		 * Belongs to this importer instance, so colors chosen during a net import do not affect
		 * the device or pin importers.
		 */
		private Set<Personality> coloredPsns = new HashSet<Personality>();
		PersonalityCSVIn pcsvin;

		NetPersonalityImporter(PersonalityCSVIn pcsvin) {
			this.pcsvin = pcsvin;
		}

		/**
		 * Current-row values, overwritten by every readRow call.
		 */
		private String netName = "";
		private String group = "";
		private String powerNet = "";
		private String diffPair = "";
		private String voltage = "";
		private String color = "";
		private String powerNetColor = "";
		private String diffPairColor = "";

		/**
		 * A row needs a net name and at least one of group, diff pair or power net; voltage or
		 * color alone is rejected. Example: net "CLK" with only voltage "1.8" logs "nothing is
		 * specified". A diff pair or power net color also needs its name column.
		 */
		@Override
		public boolean validateRow(int rowNumber) {
			if (netName.isEmpty()) {
				ALog.logWarn("row: %d, net name isn't specified.", rowNumber);
				return false;
			}

			if (group.isEmpty() && diffPair.isEmpty() && powerNet.isEmpty()) {
				ALog.logWarn("row: %d, nothing is specified.", rowNumber);
				return false;
			}

			if (diffPair.isEmpty() && !diffPairColor.isEmpty()) {
				ALog.logWarn("row: %d, %s specified, %s can not be empty.",
						rowNumber, PersonalityCSVColumnHeader.DIFF_PAIR_COLOR.asColumnHeader(),
						PersonalityCSVColumnHeader.DIFF_PAIR.asColumnHeader());
				return false;
			}

			if (powerNet.isEmpty() && !powerNetColor.isEmpty()) {
				ALog.logWarn("row: %d, %s specified, %s can not be empty.",
						rowNumber, PersonalityCSVColumnHeader.POWER_NET_COLOR.asColumnHeader(),
						PersonalityCSVColumnHeader.POWER_NET.asColumnHeader());
				return false;
			}

			return true;
		}

		/**
		 * Any exception while fetching a column is logged and rejects the row, which can leave
		 * some fields holding this row's values and the rest the previous row's.
		 */
		@Override
		public boolean readRow(CSVDocument document, int rowNumber) {
			try {
				netName = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.NET.asColumnHeader());
				group = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.GROUP.asColumnHeader());
				diffPair = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.DIFF_PAIR.asColumnHeader());
				powerNet = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.POWER_NET.asColumnHeader());
				voltage = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.VOLTAGE.asColumnHeader());
				color = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.COLOR.asColumnHeader());
				powerNetColor = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.POWER_NET_COLOR.asColumnHeader());
				diffPairColor = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.DIFF_PAIR_COLOR.asColumnHeader());
			} catch (Exception e) {
				ALog.logError("Error reading row %d. Exception:%s", rowNumber, e.toString());
				return false;
			}

			return validateRow(rowNumber);
		}

		/**
		 * Gets or creates the NET personality named in the power net column and makes sure it
		 * carries IS_POWER set to true; returns null when the cell is empty.
		 */
		private Personality processColumnPowerNet(DeviceTemplate dt) {
			if (!powerNet.isEmpty()) {
				Personality p =
						getOrMakePersonality(Personality.Type.NET, dt, powerNet);
				Constraint.getOrCreate(p, Constraint.IS_POWER, true);
				return p;
			}

			return null;
		}

		/**
		 * Every diff pair personality seen during the import, kept for checkDiffPair.
		 */
		Set<Personality> mDiffPairPsns = new HashSet<>();
		/**
		 * Set by preProcess and read by every processColumn step.
		 */
		DeviceTemplate startTemplate;
		DevicePath startDevicePath;
		/**
		 * Same as the power net step, but with the NET_MATCHLENGTH constraint.
		 */
		private Personality processColumnDiffPair(DeviceTemplate dt) {
			if (!diffPair.isEmpty()) {
				Personality p = getOrMakePersonality(Personality.Type.NET, dt, diffPair);
				Constraint.getOrCreate(p, Constraint.NET_MATCHLENGTH, true);
				return p;
			}

			return null;
		}

		/**
		 * Two lookup modes. With mByParentNetName, the name is searched in templates above the
		 * start device and mapped down to nets at the start device. Otherwise the name is looked
		 * up directly on dt. The result is empty when nothing is found, and processRow then
		 * rejects the row.
		 */
		private Set<Net> processColumnNet(DeviceTemplate dt, int rowNumber) {
			Set<Net> nets = new HashSet<>();
			// when the starting device Pins are in parent template...
			// parent net name specified
			if (pcsvin.mByParentNetName) {
				Net net = findNetInUpstream(pcsvin.mStopAtSubstrateInstance);
				if (net == null) {
					ALog.logWarn("row: %d, cannot find net '%s' in any parents of '%s'.",
							rowNumber, netName, dt.getKeyStr());
				} else {
					nets
							= getTargetDeviceNets(Set.of(net));
				}
			} else {
				// find net name under dt device context
				Net net = dt.getNet(netName);
				if (net == null) {
					ALog.logWarn("row: %d, cannot find net '%s' under '%s'.",
							rowNumber, netName, dt.getKeyStr());
				} else {
					nets.add(net);
				}
			}

			return nets;
		}

		/**
		 * Stores the voltage text as a value keyed by the VOLTAGE header name on each net that
		 * processColumnNet found; nets added later by descendant expansion do not get it.
		 */
		private void processColumnVoltage(Set<Net> nets) {
			if (!voltage.isEmpty()) {
				for (Net net : nets) {
					net.setValue(PersonalityCSVColumnHeader.VOLTAGE.asColumnHeader(),
							voltage);
				}
			}
		}

		/**
		 * Maps each hierarchical instance of t to the template that contains it, so a template
		 * placed in several parents yields several entries.
		 */
		private Stream<DeviceTemplate> getParents(DeviceTemplate t) {
			return t.getHierarchicalInstances().stream()
					.map(dp -> dp.getDevice().getParent());
		}

		/**
		 * Climbs level by level from the template that holds the start device. Each round checks
		 * the whole current level for netName and returns the first match found. Otherwise it
		 * replaces the level with its members' parents, and with stopAtSubstrateInstance set it
		 * does not climb above substrate templates. Example: the device is in module M, which is
		 * placed in board B, and only B has the net; the net is found in the second round. It
		 * returns null once no parents remain.
		 */
		private Net findNetInUpstream(boolean stopAtSubstrateInstance) {
			Device device = startDevicePath.getDevice();
			Set<DeviceTemplate> ancestors = new HashSet<>();
			ancestors.add(device.getParent());

			do {
				Optional<DeviceTemplate> found =
						ancestors.stream()
								.filter(template -> template.getNet(netName) != null).findFirst();
				if (found.isPresent()) {
					return found.get().getNet(netName);
				} else {
					ancestors =
							ancestors.stream().filter(t -> !stopAtSubstrateInstance
							|| !t.amIASubstrate()).flatMap(this::getParents).collect(Collectors.toSet());
				}
			} while (!ancestors.isEmpty());

			return null;
		}

		/**
		 * With the substrate option, uses NetMap's substrate-stopping walk; otherwise it maps each
		 * descendant net map entry to its child net.
		 */
		private Set<Net> getDescendantNets(Net net) {
			if (pcsvin.mStopAtSubstrateInstance) {
				return NetMap.getAllDescendantNetsStopAtSubstrateInstance(net);
			}

			return NetMap.getDescendantNets(net)
					.stream().map(NetMap::getChildNet)
					.collect(Collectors.toSet());
		}

		/**
		 * Always keeps the input nets and adds their descendants only when mApplytoDescendents is
		 * set.
		 */
		private Set<Net> getTargetDescendantNets(Set<Net> nets) {
			Set<Net> targetNets = new HashSet<>();
			targetNets.addAll(nets);
			if (pcsvin.mApplytoDescendents) {
				// apply the next level bondwires and their connected nets
				// on the PCB as well ..
				for (Net net : nets) {
					targetNets.addAll(getDescendantNets(net));
				}
			}
			return targetNets;
		}

		/**
		 * A net on a template other than the start template, such as one found upstream, is
		 * replaced by its descendant nets at the start device. When a net already lies on the
		 * start template, the whole input set is added as it is.
		 */
		private Set<Net> getTargetDeviceNets(Set<Net> nets) {
			Set<Net> targetNets = new HashSet<>();

			for (Net net : nets) {
				if (!net.getDeviceTemplate().equals(startTemplate)) {
					// process the net as an instance ..
					// a net on a template may be at different device location ..
					// for pcb ..
					targetNets.addAll(NetMap.getAllDescendantNetsAt(net, startDevicePath.getDevice()));
				} else {
					targetNets.addAll(nets);
				}
			}

			return targetNets;
		}

		/**
		 * Applies the row's single color column to each group personality, subject to the
		 * first-color-wins rule.
		 */
		private void processColumnColor(Set<Personality> psns, final String color) {
			if (!psns.isEmpty()) {
				for (Personality p : psns) {
					processColumnColor(p, color, coloredPsns);
				}
			}
		}

		/**
		 * Order matters: a row with no matching net is rejected before any personality is created.
		 * Group personalities take the color column, while the diff pair and power net
		 * personalities are colored only from their own color columns.
		 */
		@Override
		public boolean processRow(CSVDocument document, int row) {
			if (!readRow(document, row)) {
				return false;
			}
			Set<Net> nets = processColumnNet(startTemplate, row);
			if (nets.isEmpty()) {
				return false;
			}

			Set<Personality> psnsGroup =
					processColumnGroup(startTemplate, Personality.Type.NET, group);
			processColumnColor(psnsGroup, color);

			Personality psnDiffPair =
					processColumnDiffPair(startTemplate);
			if (psnDiffPair != null) {
				mDiffPairPsns.add(psnDiffPair);
				if (!diffPairColor.isEmpty()) {
					processColumnColor(psnDiffPair, diffPairColor, coloredPsns);
				}
			}

			Personality psnPowerNet =
					processColumnPowerNet(startTemplate);
			if (psnPowerNet != null && !powerNetColor.isEmpty()) {
				processColumnColor(psnPowerNet, powerNetColor, coloredPsns);
			}

			// Voltage goes on the directly found nets before the target set is widened.
			processColumnVoltage(nets);

			Set<Personality> psns = new HashSet<Personality>();
			psns.addAll(psnsGroup);
			if (psnDiffPair != null) {
				psns.add(psnDiffPair);
			}
			if (psnPowerNet != null) {
				psns.add(psnPowerNet);
			}

			Set<Net> targetNets;
			if (pcsvin.mApplytoDescendents) {
				targetNets
						= getTargetDescendantNets(nets);
			} else {
				targetNets
						= getTargetDeviceNets(nets);
			}

			targetNets.stream().forEach(n -> {
				for (Personality psn : psns) {
					if (psn != null) {
						// Passing false adds the personality to the net's assignments rather than
						// replacing them, so several rows can give one net several personalities.
						n.assignToPersonality(psn, null /* all instances */, false /* means add */);
					}
				}
			});
			return true;
		}

		@Override
		public void preProcess(DeviceTemplate devT, DevicePath dp) {
			startTemplate = devT;
			startDevicePath = dp;
		}

		@Override
		public boolean postProcess() {
			return checkDiffPair();
		}

		/**
		 * For each diff pair personality, groups its members by device path. Any path with other
		 * than exactly two members is logged with its net names and makes the result false. Every
		 * pair is checked rather than stopping at the first failure. MutableBoolean is used
		 * because the lambda cannot assign a local variable.
		 */
		private boolean checkDiffPair() {
			MutableBoolean result = new MutableBoolean(true);
			// check all psndiffpair hier insts.
			mDiffPairPsns.stream().forEach(p -> {
				// all net instances (hierinsts) in this psn
				Map<DevicePath, List<HierInst<DbObject>>> byDevicePath =
						p.getObjects().collect(Collectors.groupingBy(HierInst::getPath));
				// should have two nets
				byDevicePath.entrySet().stream().forEach(e -> {
					List<HierInst<DbObject>> nets = e.getValue();
					if (nets.size() != 2) {
						result.setValue(false);
						ALog.logWarn("Diff Pair:'%s' in path:'%s' has %d nets.",
								p.getName(), nets.get(0).getPath(), nets.size());
						for (HierInst<DbObject> net : nets) {
							// Assumes every member of a diff pair personality is a Net, since only
							// nets are assigned to them in processRow.
							Net n = (Net) net.getSecond();
							ALog.logWarn("Net:'%s'", n.getName());
						}
					}
				});
			});
			return result.getValue();
		}

	}

	/**
	 * Handles rows that name a child device of the start template. It creates DEVICE personalities
	 * carrying placement and routing constraints given in microns.
	 */
	static class DevicePersonalityImporter implements CSVImporter {
		private Set<Personality> coloredPsns = new HashSet<Personality>();

		private String deviceName = "";
		private String personality = "";
		private String color = "";
		private String placeGrid = "";
		private String placeArea = "";
		private String routeArea = "";
		private String hard = "";
		private String ignoreGrid = "";
		private String placeAreaExclusive = "";
		private String deviceManaged = "";
		private String position = "";

		/**
		 * Set in importCSV before any row is read. Micron values are multiplied by it and
		 * truncated toward zero by the long cast. Example: at 1000, 1.25 becomes 1250 and 0.0005
		 * becomes 0.
		 */
		private long mDbuPerMicron;

		/**
		 * Matches an optional sign followed by digits with an optional fraction, or by a fraction
		 * alone. There is no exponent, so "1e3" reads as 1 and 3, and brackets and commas are
		 * skipped.
		 */
		private static Pattern mPatternAFloating
				= Pattern.compile("[+-]?([0-9]+([.][0-9]*)?|[.][0-9]+)");

		/**
		 * Returns every number in text order, or an empty list when none match.
		 */
		private ArrayList<Double> text2FloatingNums(String text) {
			ArrayList<Double> nums = new ArrayList<>();
			Matcher m = mPatternAFloating.matcher(text);
			while (m.find()) {
				nums.add(Double.valueOf(m.group()));
			}
			return nums;
		}

		/**
		 * Needs exactly four numbers: origin x, origin y, step x, step y. Note that AGrid takes
		 * the steps first. Example: "(0, 0), (0.5, 0.5)" at 1000 dbu per micron gives AGrid(500,
		 * 500, 0, 0). Any other count is logged and yields null.
		 */
		private AGrid text2Grid(String text) {
			ArrayList<Double> nums = text2FloatingNums(text);
			if (nums.size() == 4) {
				long ox = (long) (nums.get(0) * mDbuPerMicron);
				long oy = (long) (nums.get(1) * mDbuPerMicron);
				long dx = (long) (nums.get(2) * mDbuPerMicron);
				long dy = (long) (nums.get(3) * mDbuPerMicron);
				return new AGrid(dx, dy, ox, oy);
			}
			ALog.logWarn("'%s' can not be recognized as grid. Try (1.0, 2.0), (3.0, -4.0)", text);
			return null;
		}

		/**
		 * Reads four numbers as lower-left x, y then upper-right x, y, each scaled to database
		 * units. Any other count is logged and yields null.
		 */
		private ARect text2Area(String text) {
			ArrayList<Double> nums = text2FloatingNums(text);
			if (nums.size() == 4) {
				long llx = (long) (nums.get(0) * mDbuPerMicron);
				long lly = (long) (nums.get(1) * mDbuPerMicron);
				long urx = (long) (nums.get(2) * mDbuPerMicron);
				long ury = (long) (nums.get(3) * mDbuPerMicron);
				return ARect.create(llx, lly, urx, ury);
			}
			ALog.logWarn("'%s' can not be recognized as area. Try (1.0, 2.0), (3.0, 4.0)", text);
			return null;
		}

		/**
		 * A row needs a device name and at least one group name.
		 */
		@Override
		public boolean validateRow(int rowNumber) {
			if (deviceName.isEmpty()) {
				ALog.logWarn("row: %d, device name not specified.", rowNumber);
				return false;
			}

			if (personality.isEmpty()) {
				ALog.logWarn("row: %d, interface not specified.", rowNumber);
				return false;
			}

			return true;
		}

		@Override
		public boolean readRow(CSVDocument document, int rowNumber) {
			try {
				deviceName = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.DEVICE.asColumnHeader());
				// The GROUP column holds the comma-separated personality names for device rows.
				personality = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.GROUP.asColumnHeader());
				color = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.COLOR.asColumnHeader());
				placeGrid = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.PLACE_GRID.asColumnHeader());
				placeArea = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.PLACE_AREA.asColumnHeader());
				routeArea = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.ROUTE_AREA.asColumnHeader());
				hard = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.HARD_PERSONALITY.asColumnHeader());
				ignoreGrid = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.IGNORE_GRID.asColumnHeader());
				placeAreaExclusive = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.PLACE_AREA_EXCLUSIVE.asColumnHeader());
				deviceManaged = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.DEVICE_MANAGED.asColumnHeader());
				position = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.POSITION.asColumnHeader());
			} catch (Exception e) {
				ALog.logError(e, "Error reading line %d.", rowNumber);
				return false;
			}

			return validateRow(rowNumber);
		}

		/**
		 * An unparsable grid only skips this constraint; the rest of the row is still applied and
		 * counted.
		 */
		private void processColumnPlaceGrid(Set<Personality> psns) {
			if (!placeGrid.isEmpty()) {
				AGrid grid = text2Grid(placeGrid);
				if (grid != null) {
					for (Personality p : psns) {
						Constraint.getOrCreate(p, Constraint.PLACE_GRID, grid);
					}
				}
			}
		}

		private void processColumnPlaceArea(Set<Personality> psns) {
			if (!placeArea.isEmpty()) {
				ARect area = text2Area(placeArea);
				if (area != null) {
					for (Personality p : psns) {
						Constraint.getOrCreate(p, Constraint.PLACE_AREA, area);
					}
				}
			}
		}

		private void processColumnRouteArea(Set<Personality> psns) {
			if (!routeArea.isEmpty()) {
				ARect area = text2Area(routeArea);
				if (area != null) {
					for (Personality p : psns) {
						Constraint.getOrCreate(p, Constraint.ROUTE_AREA, area);
					}
				}
			}
		}

		/**
		 * The column works as a flag: any non-empty text, whatever it says, sets HARD_PERSONALITY
		 * to true.
		 */
		private void processColumnHard(Set<Personality> psns) {
			if (!hard.isEmpty()) {
				for (Personality p : psns) {
					Constraint.getOrCreate(p, Constraint.HARD_PERSONALITY, true);
				}
			}
		}

		/**
		 * Same flag rule: any non-empty text sets IGNORE_GRID to true.
		 */
		private void processColumnIgnoreGrid(Set<Personality> psns) {
			if (!ignoreGrid.isEmpty()) {
				for (Personality p : psns) {
					Constraint.getOrCreate(p, Constraint.IGNORE_GRID, true);
				}
			}
		}

		/**
		 * Same flag rule for PLACE_AREA_EXCLUSIVE.
		 */
		private void processColumnAreaExclusive(Set<Personality> psns) {
			if (!placeAreaExclusive.isEmpty()) {
				for (Personality p : psns) {
					Constraint.getOrCreate(p, Constraint.PLACE_AREA_EXCLUSIVE, true);
				}
			}
		}

		/**
		 * Same flag rule for DEVICE_MANAGED.
		 */
		private void processColumnDeviceManaged(Set<Personality> psns) {
			if (!deviceManaged.isEmpty()) {
				for (Personality p : psns) {
					Constraint.getOrCreate(p, Constraint.DEVICE_MANAGED, true);
				}
			}
		}

		/**
		 * The position text is stored as it is, without parsing.
		 */
		private void processColumnPosition(Set<Personality> psns) {
			if (!position.isEmpty()) {
				for (Personality p : psns) {
					Constraint.getOrCreate(p, Constraint.POSITION, position);
				}
			}
		}

		/**
		 * Looks only at direct children of dt by name; a missing device is logged and returns
		 * null, which rejects the row.
		 */
		private Device processColumnDevice(DeviceTemplate dt, int rowNumber) {
			Device device = dt.getChild(deviceName);
			if (device == null) {
				ALog.logWarn("line: %d, cannot find device '%s' under '%s'.",
						rowNumber, deviceName, dt.getKeyStr());
			}
			return device;
		}

		@Override
		public boolean processRow(CSVDocument document, int row) {
			if (!readRow(document, row)) {
				return false;
			}
			Device device = processColumnDevice(startTemplate, row);
			if (device == null) {
				return false;
			}
			Set<Personality> psns =
					processColumnGroup(startTemplate, Personality.Type.DEVICE, this.personality);

			// units stuff
			processColumnPlaceGrid(psns);
			processColumnPlaceArea(psns);
			processColumnRouteArea(psns);

			// attributes stuff
			processColumnHard(psns);
			processColumnIgnoreGrid(psns);
			processColumnAreaExclusive(psns);
			processColumnDeviceManaged(psns);
			processColumnPosition(psns);

			// Constraints are attached first; then each personality is colored and the device is
			// assigned to it.
			for (Personality p : psns) {
				processColumnColor(p, color, coloredPsns);
				device.assignToPersonality(p);
			}

			return true;
		}

		/**
		 * The unit scale must be read before the shared loop, because text2Grid and text2Area use
		 * it for every row.
		 */
		@Override
		public boolean importCSV(Db db, String filePath, String devicePath) {
			mDbuPerMicron = Design.getUnitDistDbuPerMicron(db);
			return CSVImporter.super.importCSV(db, filePath, devicePath);
		}

		@Override
		public void preProcess(DeviceTemplate devT, DevicePath dp) {
			startTemplate = devT;
			startDevicePath = dp;
		}

		@Override
		public boolean postProcess() {
			return true;
		}

		DeviceTemplate startTemplate;
		DevicePath startDevicePath;
	}

	/**
	 * Handles rows that name a pin of the start template. It creates PORT personalities with
	 * assign ratio and swapping constraints.
	 */
	static class PinPersonalityImporter implements CSVImporter {
		private Set<Personality> coloredPsns = new HashSet<Personality>();

		private String pinName = "";
		private String personality = "";
		private String portAssignRatio = "";
		private String allowSwapping = "";
		private String color = "";

		@Override
		public boolean validateRow(int rowNumber) {
			if (pinName.isEmpty()) {
				ALog.logWarn("row: %d, pin name isn't specified.", rowNumber);
				return false;
			}

			if (personality.isEmpty()) {
				ALog.logWarn("row: %d, interface not specified.", rowNumber);
				return false;
			}

			return true;
		}

		@Override
		public boolean readRow(CSVDocument document, int rowNumber) {
			try {
				pinName = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.PIN.asColumnHeader());
				personality = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.GROUP.asColumnHeader());
				portAssignRatio = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.PIN_ASSIGN_RATIO.asColumnHeader());
				allowSwapping = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.ALLOW_SWAPPING.asColumnHeader());
				color = document.getItemValue(rowNumber, PersonalityCSVColumnHeader.COLOR.asColumnHeader());
			} catch (Exception e) {
				ALog.logError(e, "Error reading row %d.", rowNumber);
				return false;
			}

			return validateRow(rowNumber);
		}

		/**
		 * Long.valueOf throws for text such as "1.5". Nothing catches that here, so it reaches
		 * importCSV, which logs it, stops reading rows and returns false.
		 */
		private void processColumnPortAssignRatio(Set<Personality> psns) {
			if (!portAssignRatio.isEmpty()) {
				Long par = Long.valueOf(portAssignRatio);
				for (Personality p : psns) {
					Constraint.getOrCreate(p, Constraint.PORT_ASSIGN_RATIO, par);
				}
			}
		}

		/**
		 * Flag rule: any non-empty text sets ALLOW_SWAPPING to true.
		 */
		private void processColumnAllowSwapping(Set<Personality> psns) {
			if (!allowSwapping.isEmpty()) {
				for (Personality p : psns) {
					Constraint.getOrCreate(p, Constraint.ALLOW_SWAPPING, true);
				}
			}
		}

		/**
		 * Finds the pin template by name on dt, then its instance at the start device path; a
		 * missing instance is logged and returns null.
		 */
		private PinInstance processColumnPin(DeviceTemplate dt, DevicePath dp, int rowNumber) {
			PinTemplate pinT = dt.getPinByName(pinName);
			PinInstance pin = pinT.getPinInstance(dp);
			if (pin == null) {
				ALog.logWarn("row: %d, cannot find pin '%s' under '%s'.",
						rowNumber, pinName, dt.getKeyStr());
			}
			return pin;
		}

		@Override
		public boolean processRow(CSVDocument document, int row) {
			if (!readRow(document, row)) {
				return false;
			}
			PinInstance pin =
					processColumnPin(startTemplate, startDevicePath, row);
			if (pin == null) {
				return false;
			}
			Set<Personality> psns =
					processColumnGroup(startTemplate, Personality.Type.PORT, this.personality);
			processColumnPortAssignRatio(psns);
			processColumnAllowSwapping(psns);

			for (Personality p : psns) {
				processColumnColor(p, color, coloredPsns);
				pin.assignToPersonality(p);
			}

			return true;
		}

		@Override
		public void preProcess(DeviceTemplate devT, DevicePath dp) {
			startTemplate = devT;
			startDevicePath = dp;
		}

		@Override
		public boolean postProcess() {
			return true;
		}

		DeviceTemplate startTemplate;
		DevicePath startDevicePath;
	}

	/**
	 * Select which importers importCSV runs; each importer re-reads the whole file.
	 */
	protected boolean mImportNetPersonalities = false;
	protected boolean mImportPinPersonalities = false;
	protected boolean mImportDevicePersonalities = false;

	/**
	 * Options read by NetPersonalityImporter when finding and widening the target nets of a row.
	 */
	protected boolean mByParentNetName = false;
	protected boolean mApplytoDescendents = false;
	boolean mStopAtSubstrateInstance = false;
	boolean mRemoveExistingPersonalities = false;

	public void setImportNetPersonalities(boolean b) {
		mImportNetPersonalities = b;
	}

	public void setImportPinPersonalities(boolean b) {
		mImportPinPersonalities = b;
	}

	public void setImportDevicePersonalities(boolean b) {
		mImportDevicePersonalities = b;
	}

	public void setByParentNetName(boolean b) {
		mByParentNetName = b;
	}

	public void setApplytoDescendents(boolean b) {
		mApplytoDescendents = b;
	}

	public void setStopAtSubstrateInstance(boolean b) {
		mStopAtSubstrateInstance = b;
	}

	public void setRemoveExistingPersonalities(boolean b) {
		this.mRemoveExistingPersonalities = b;
	}

	/**
	 * Removal runs first and clears every personality in db before any import. The net, device and
	 * pin importers then run in that order, each with fresh state. Because &= does not
	 * short-circuit, a failed importer does not stop later ones. Example: net import fails and
	 * device import succeeds, giving false. With no import flag set, the result is true.
	 */
	public boolean importCSV(Db db, String filePath, String devicePath) {
		boolean result = true;
		if (mRemoveExistingPersonalities) {
			Personality.removeAll(db);
		}
		if (mImportNetPersonalities) {
			NetPersonalityImporter psnImporter = new NetPersonalityImporter(this);
			result &= psnImporter.importCSV(db, filePath, devicePath);
		}
		if (mImportDevicePersonalities) {
			DevicePersonalityImporter psnImporter = new DevicePersonalityImporter();
			result &= psnImporter.importCSV(db, filePath, devicePath);
		}

		if (mImportPinPersonalities) {
			PinPersonalityImporter psnImporter = new PinPersonalityImporter();
			result &= psnImporter.importCSV(db, filePath, devicePath);
		}

		return result;
	}
}

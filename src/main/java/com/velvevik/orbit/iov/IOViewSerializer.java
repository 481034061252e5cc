package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitRunTimeRules;
import com.velvevik.orbit.factory.CoreFactory;
import com.velvevik.orbit.factory.PartFactory;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.FocusManager;
import javax.swing.JOptionPane;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Imports IO view data from a CSV file and exports the IO view into a CSV file.
 */
public class IOViewSerializer {
	class Position {
		String x;
		String y;
		String xform;

		public Position(String x, String y, String xform) {
			this.x = x;
			this.y = y;
			this.xform = xform;
		}
	}

	Device createDevice(String name){
		return null;
	}
	DevicePath getOrCreateDevicePath(Db db, String fullDevicePathString){
		// check if group exists first
		int lastSlashIndex = fullDevicePathString.indexOf('/');
		String devicePathString = fullDevicePathString ;
		DevicePath dp = DevicePath.fromString(db, devicePathString);
		while (dp == null || !(devicePathString.equals(fullDevicePathString))) {
			devicePathString = fullDevicePathString.substring(0, lastSlashIndex);
			dp = DevicePath.fromString(db, devicePathString);
			if (dp == null) {
				int slashIndex = devicePathString.lastIndexOf('/');
				// in case slash index is -1, make it zero
				slashIndex = (slashIndex == -1) ? 0 : slashIndex;
				String deviceName = devicePathString.substring(slashIndex, lastSlashIndex);
				Device device = createDevice(deviceName);
				if(device == null){
					ALog.logError("Failed to create device");
					throw new IllegalArgumentException("Failed to create device");
				}
				lastSlashIndex = fullDevicePathString.indexOf('/', lastSlashIndex);
			}
		}
		return dp;
	}

	//These constants can be found in the CSV file.
	static final String CELLINSTANCENAME = "CellInstanceName";
	static final String NETNAME = "NetName";
	static final String SIDE = "Side";
	static final String WIDTH = "Width";
	static final String HEIGHT = "Height";
	static final String TEMPLATENAME = "TemplateName";
	static final String PINNAME = "PinName";
	static final String COREDOMAIN = "CoreDomain";
	static final String IODOMAIN = "IODomain";
	static final String FIXEDORDER = "FixedOrder";
	static final String PGCELLCOUNT = "PGCellCount";
	static final String DEVICETYPE = "DeviceType";
	static final String PARENTNET = "ParentNet";
	public static final String FLDNAME_IMPORTID = "IOView.ImportID";
	DevicePath rootDevicePath;
	Db db;
	int goodRows = 0;
	int badRows = 0;
	IOView ioView;
	String lastPinName = "";
	Design design;
	Unit unit;
	/**
	 * Keyed by the CellInstanceName of CORE rows; a later row with the same name replaces the
	 * earlier one.
	 */
	private Map<String, Position> name2Position = new HashMap();

	/**
	 * Static, so the setting applies to every later export until it is changed.
	 */
	private static boolean mSaveSynthesizedTemplate;
	/**
	 * Imports IOView data from the given file
	 * 
	 * @param diePathString path of the die device
	 * @param filePath      path of the CSV file
	 */
	public void importCSV(String diePathString, String filePath) {
		db = OrbitApp.getCurDb();
		design = Design.getDesign(db);
		unit = design.getUnit();
		rootDevicePath = DevicePath.fromString(db, diePathString);
		if (rootDevicePath == null) {
			ALog.logInfo(diePathString + " does not exist");
		}

		// With no IO view nothing is read, though the fields set above have already changed.
		if (IOView.theIOView == null) {
			return;
		}
		ioView = IOView.theIOView;
		// Clear any side stuff present (all of it), then add our new stuff
		ioView.clear();
		// Do not build anything yet
		ioView.setDelayBuilding(true);

		File file = new File(filePath);
		BOMInputStream fis = null;
		try {
			// BOMInputStream drops a leading UTF-8 byte order mark, so the first header reads as
			// "CellInstanceName".
			fis = new BOMInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			ALog.logError(e1, "Unable to read '%s'.", filePath);
			return;
		}

		// Both passes walk every row; parseHierarchy fills the name sets before process creates
		// anything.
		CSVtoIOView builder = new CSVtoIOView(fis);

		// Parse hierarchy in the first pass.
		builder.parseHierarchy();

		// Process the remaining elements.
		builder.process();
		String errMsg = builder.getErrorMsg();

		// A missing root device path ends the import with IllegalArgumentException, before the
		// source file and core positions are set.
		if (rootDevicePath == null || rootDevicePath.getLast() == null){
			String msg = String.format("Errorneous rootDevicePath:'%s'", rootDevicePath);
			ALog.logError(msg);
			throw new IllegalArgumentException(msg);
		}
		//Indicate the source template
		rootDevicePath.getLast().getTemplate().setSourceFile(filePath);
		//keep the modification time of the file to make sure it has not been altered before saving the template
		rootDevicePath.getLast().getTemplate().setSourceFileModifiedTime(file.lastModified());
		// set location and orientation of core devices
		for (Map.Entry<String, Position> entry : name2Position.entrySet()) {
			// The key is looked up as a DEVICE personality of the root template; entries with no
			// such personality are skipped silently.
			String corePersonalityName = entry.getKey();
			Position position = entry.getValue();
			if (position != null) {
				Optional<Personality> p = Personality.getPersonality(rootDevicePath.getLast().getTemplate(),
						Personality.Type.DEVICE, corePersonalityName);
				if (p.isPresent()) {
					Device core = p.get().getParentDevicePath().getLast();
					long x = unit.fromUserString(position.x);
					long y = unit.fromUserString(position.y);
					APair<Float, Boolean> xform = AGeomUtil.getActualOrient(position.xform);
					core.setLoc(new APoint2D(x, y));
					// When getActualOrient does not recognise the XForm string, only the location
					// is set.
					if(xform != null) {
						core.setRotate(xform.first);
						core.setMirror(xform.second);
					}
				}
			}
			
		}
		// Interconnect devices are generated while UI building is still delayed; building resumes
		// only afterwards.
		OrbitRunTimeRules ortr= new OrbitRunTimeRules();
		//Generate interconnect devices
		ortr.updateAllDevices(db);

		//Restart UI building
		ioView.setDelayBuilding(false);
		IOView.buildCanvasFromIOView(-1);
		// Fit and save diagram
		OrbitIO.getApp().refreshCurrentView(false);
		// The dialog only reports warnings, and any exception while showing it is ignored, so the
		// import still finishes.
		if (!errMsg.isEmpty()) {
			try {
				Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
				JOptionPane.showMessageDialog(activeWindow,
						errMsg, "Warning", JOptionPane.WARNING_MESSAGE);

			} catch (Exception e) {
				//No need to process anything
			}
		}
	}

	class CSVtoIOView {
		/**
		 * New for each import and stored on every personality this import creates, so
		 * isCreatedByThisImport can tell them apart from personalities left by earlier imports.
		 */
		UUID importID;
		private CSVDocument document;

		CSVtoIOView(BOMInputStream fis) {
			importID = UUID.randomUUID();
			try {
				CSVDOMParser parser = new CSVDOMParser(true, null);
				document = parser.parse(fis);
			} catch (CSVDOMParser.CSVDOMException e) {
				ALog.logError(e, "Error reading input file.");
			}
		}

		private Set<String> mInstanceNames = new HashSet();
		private Set<String> mPersonalityNames = new HashSet();
		private Set<String> mCoverDeviceNames = new HashSet();
		String instanceName, netName, sideName, widthName, heightName, gapName, insetName, hierarchy, templateName, personalityGapName,
				personalityInsetName, decorationName, modeName, attributeName, pinName, pinTypeName, pinPersonalityName, diffPairName, netLockedName, xLoc, yLoc, xForm,
				gridName,ignoreName, isBump, decoratorName, desiredPath, placementGroup;

		private String findLastInterface(String devicePath) {
			String[] deviceNames = devicePath.split("/");
			ArrayUtils.reverse(deviceNames);
			for (String dName : deviceNames) {
				if (!mInstanceNames.contains(dName))
					return dName;
			}
			return null;
		}

		private String findLastCoverDevice(String devicePath) {
			String[] deviceNames = devicePath.split("/");
			ArrayUtils.reverse(deviceNames);
			for (String dName : deviceNames) {
				if (!mInstanceNames.contains(dName) && !mPersonalityNames.contains(dName))
					return dName;
			}
			return null;
		}

		// Store all the information in the CSV file, create Personality names, and
		// extract Cover devices.
		private void parseHierarchy() {
			// getRow overwrites the shared row fields, so each row must be loaded before
			// getPersonalityNamesAndCoverDeviceName, which reads isBump.
			for (int i = 0; i < document.getItemCount(); i++) {
				getRow(i);
				mInstanceNames.add(instanceName);
				APair<List<String>, String> personalityAndCover = getPersonalityNamesAndCoverDeviceName(hierarchy);
				mPersonalityNames.addAll(personalityAndCover.first);
				if (!personalityAndCover.second.isEmpty())
					mCoverDeviceNames.add(personalityAndCover.second);
			}
		}

		/**
		 * Reads isBump from the row last loaded by getRow. Example "G/I/C": with Bump empty,
		 * personalities are [G, I, C] and there is no cover; with Bump set, they are [G, I] and
		 * the cover is "C". The first list is fixed-size (Arrays.asList), the second a mutable
		 * LinkedList.
		 */
		private APair<List<String>, String> getPersonalityNamesAndCoverDeviceName(String hierarchyPath) {
			String[] strings = hierarchyPath.split("/");
			String coverDeviceName = "";
			List<String> personalityNames;
			if (isBump.isEmpty()) {
				personalityNames = Arrays.asList(strings);
			} else {
				coverDeviceName = strings[strings.length - 1];
				personalityNames = new LinkedList<>(Arrays.asList(Arrays.copyOf(strings, strings.length - 1)));
			}
			return new APair(personalityNames, coverDeviceName);
		}

		/**
		 * Rows with any Bump value are skipped; export writes those for cover bumps. Ignored rows
		 * and continuation rows count as bad.
		 */
		void process() {
			for (int i = 0; i < document.getItemCount(); i++) {
				getRow(i);
				if (isBump.isEmpty()) {
					boolean status = addIOPad(i);
					if (!status) {
						badRows++;
					} else
						goodRows++;
				}
			}
			ALog.logInfo("There were " + goodRows + " device(s) read");
		}

		/**
		 * Obtain the data from one column. Catch the exception if encountered.
		 * 
		 * @param row
		 * @param colName
		 * @return the cell value, or an empty string on error
		 */
		private String getColumnData(int row, String colName) {
			// A missing column is logged and yields "", so an absent column behaves like an empty
			// cell.
			try {
				return document.getItemValue(row, colName);
			} catch (Exception e) {
				ALog.logError(e.getMessage());
				return "";
			}
		}

		/**
		 * Obtain the data from one row. This function shall fill all information
		 * received from one line to the relevant variables.
		 * 
		 * @param i
		 */
		private void getRow(int i) {
			this.instanceName = getColumnData(i, CELLINSTANCENAME);
			this.netName = getColumnData(i, NETNAME);
			this.sideName = getColumnData(i, SIDE);
			this.widthName = getColumnData(i, WIDTH);
			this.heightName = getColumnData(i, HEIGHT);
			this.gapName = getColumnData(i, "Gap");
			this.insetName = getColumnData(i, "Inset");
			this.hierarchy = getColumnData(i, "Personality");
			this.templateName = getColumnData(i, TEMPLATENAME);
			this.personalityGapName = getColumnData(i, "PersonalityGap");
			this.personalityInsetName = getColumnData(i, "PersonalityInset");
			this.decorationName = getColumnData(i, "Decoration");
			this.modeName = getColumnData(i, "Mode");
			this.attributeName = getColumnData(i, "Attribute");
			this.pinName = getColumnData(i, PINNAME);
			this.pinTypeName = getColumnData(i, "PinType");
			this.pinPersonalityName = getColumnData(i, "PinPersonality");
			this.diffPairName = getColumnData(i, "DiffPair");
			this.netLockedName = getColumnData(i, "NetLocked");
			this.xLoc = getColumnData(i, "XLoc");
			this.yLoc = getColumnData(i, "YLoc");
			this.xForm = getColumnData(i, "XForm");
			this.gridName = getColumnData(i, "Grid");
			this.ignoreName = getColumnData(i, "Ignore");
			this.decoratorName = getColumnData(i, "DecorationName");
			this.desiredPath = getColumnData(i, "DesiredPath");
			this.isBump = getColumnData(i, "Bump");
			this.placementGroup = getColumnData(i, "PlacementGroup");
			// Remove all spaces from these names.
			this.instanceName = this.instanceName.replace(" ", "");
			this.pinName = this.pinName.replace(" ", "");
			this.netName = this.netName.replace(" ", "");
		}

		/**
		 * Kept from row to row: lastBlock is the device that continuation rows attach to, and
		 * lastPBlock is the personality block new devices go under.
		 */
		IOViewBlock lastBlock = null, lastPBlock = null;

		/**
		 * Add a pad device into the canvas.
		 * 
		 * @param i
		 */
		boolean addIOPad(int i) {
			/**
			 * Should ignore this row.
			 */
			if(!ignoreName.isEmpty()) {
				return false;
			}
			// CORE rows build nothing here. Their XLoc, YLoc and XForm strings are kept under the
			// instance name and applied in importCSV after all rows are processed.
			if(this.hierarchy.equals("CORE")) {
				Position position = new Position(xLoc,yLoc, xForm);
				IOViewSerializer.this.name2Position.put(this.instanceName, position);
				return true;
			}
			else {
				// Runs for every row, continuation rows included. The first row naming a hierarchy
				// creates the personality and stamps it with importID, and later rows with the
				// same hierarchy reuse it.
				Optional<Personality> p = getOrCreatePersonality();
				/**
				 * Make or obtain the personality that should be parent to this device.
				 */
				boolean blockAlreadyMade = false;
				/**
				 * Add a block to leverage devices that represent the same device.
				 */
				IOViewBlock block = addIOViewBlock();
				if (block == null) {
					blockAlreadyMade = true;
					block = lastBlock;
				}
	
				if (!pinName.isEmpty()) {
					IOViewSerializer.this.lastPinName = pinName;
					/**
					 * Add IOViewPinAttribute class-object or IOViewSerializer.PinNetLockedInfo to store net and lock info of a pin. 
					 * This is here because net exists even if no device is instantiated.
					 */
					if (!this.netName.isEmpty()) {
						// A pin attribute is recorded only when both PinName and NetName are
						// given.
						IOViewBlock.PinAttribute pattr = addPinAttribute(block);
						/**
						 * Set the pin on the new device instance up.
						 * This will add net or lock information to the pin.
						 */
						try {
							setPinAndNetUp(block, pattr, blockAlreadyMade, i);
						}catch(Exception e) {
							return false;
						}
					}
					if (!this.diffPairName.isEmpty()) {
						// A diff pair is applied only on rows that have a pin name.
						makeDiffPair(this.netName, this.diffPairName); // Should happen here.
					}
				}
				// A continuation row only updates pin type and pin personality on the existing
				// device and returns false, so process counts it in badRows.
				if (blockAlreadyMade) {
					if (!pinName.isEmpty()) {
						this.setPinTypeAndPersonality(block);
					}
					return false; // No need to continue building here.
				}
				
				block.parent = null;
				block.inset = IOViewSerializer.this.unit.fromUserString(this.insetName);
				block.gap = IOViewSerializer.this.unit.fromUserString(this.gapName);
				block.side = IOViewDlg.Side.determineSide(this.sideName);
				if(this.xForm == null || this.xForm.isEmpty()) {
					block.defaultXform = DeviceTemplate.DefTransform.N;
				}
				else {
					// An XForm that is not a DefTransform constant name makes valueOf throw, and
					// addIOPad does not catch it.
					block.defaultXform = DeviceTemplate.DefTransform.valueOf(this.xForm); // keep CSV transform for now if any
				}
	
				// Any failure while finding or synthesizing the template drops the row before a db
				// device is made.
				try {
					this.addDeviceTemplate(block, i);
				} catch (Exception e) {
					//Discard this device.
					return false;
				}

				// The block goes under lastPBlock, the personality block most recently created by
				// this import, before its db device is made.
				IOView.addBlockToParent(block, lastPBlock, -1);
				block.parent = lastPBlock;
				block.makeDbDevice();

				final Device device = block.devicePath.getLast();
				if (p.isPresent()) {
					device.assignToPersonality(p.get());
				}
				// Any Decoration value other than "true" (in any case) marks the device as coming
				// from the die spreadsheet.
				device.setSourceType(decorationName.equalsIgnoreCase("true") ? Device.SourceType.DECORATOR : Device.SourceType.DIESPREADSHEET);
				//Set the placement group number, but not allow null.
				Long group = AUtil.parseLong(placementGroup);
				if(group == null)
					group = 0L;
				device.setPlacementGroup(group);
				//The decoration can have a name of its own that it inherits from its side.
				if(!decoratorName.isEmpty()) {
					IOView.setDecorationName(block.getParent(), decoratorName);
				}
				//Whichever the mode.
				if (!modeName.isEmpty()) {
					device.setValue("IOView.Mode", modeName);
				}
	
				//If the interface has been set to be hard.
				block.hard = this.attributeName.equalsIgnoreCase("hard");
				// Grid "None" (any case) sets ignoreGrid on the parent personality block; export
				// writes "None" or "STD" from this flag.
				block.parent.ignoreGrid = this.gridName.equalsIgnoreCase("None");
				if (!pinName.isEmpty()) {
					addDevicePin(block);
				}
				if(block.side == IOViewDlg.Side.Core.getOrdinal()) {
					// set location and orientation of a device on the core side
					setCoreTransform(block);
				}
				if(!desiredPath.isEmpty()) {
					setInterface();
				}
			}
			return true;
		}
		private boolean isCreatedByThisImport(Personality p) {
			Object v = p.getValue(IOViewSerializer.FLDNAME_IMPORTID);
			if (v != null) {
				UUID id = (UUID) v;
				return id.equals(this.importID);
			}
			return false;

		}

		/**
		 * Decides whether this row starts a new device or continues the previous one; null means
		 * "continue lastBlock". A leading "$" continues the previous device when the stripped name
		 * matches it, and otherwise starts a new block under the stripped name. A repeated plain
		 * name continues the previous device only when its pin differs from the previous row's
		 * pin; the same name with the same pin starts another block. lastPinName is updated in
		 * addIOPad only after this call, so the comparison is always with the preceding row.
		 * Example: rows (pad1, pin A), ($pad1, pin B), (pad1, pin C) all fill one device.
		 */
		private IOViewBlock addIOViewBlock() {
			IOViewBlock block;
			/*
			 * Make the name, if any, based on the instance name.
			 */
			if (this.instanceName.startsWith("$") || (lastBlock != null 
					&& lastBlock.getName().equals(this.instanceName)
					&& !IOViewSerializer.this.lastPinName.equals(pinName))) {

				// A leading $ marks a further row of the previous device
				String name = this.instanceName.startsWith("$") ? instanceName.substring(1) : this.instanceName;
				if (lastBlock != null && lastBlock.getName().equals(name)) { // same device as the previous row
					block = null;
				} else {
					block = new IOViewBlock(name);
					lastBlock = block;
				}
			} else {
				block = new IOViewBlock(this.instanceName);
				lastBlock = block;
			}
			return block;
		}

		private Device createCoverDevice(String name, String hierarchy) {
			// rsplit to eliminate the bracketed element (device name)
			String parentDPStr = hierarchy.substring(0, hierarchy.lastIndexOf('/'));
			DevicePath parentDP = DevicePath.fromString(db, parentDPStr);
			Device parent = parentDP.getDevice();
			// replace all slash(/) characters with underscore(_) for the case of
			// newly-created template names
			String templateName = hierarchy.replace("/", "_");
			// replace all dot(.) characters with 't' for the case of newly-created
			// template names
			templateName = templateName.replace(".", "t");
			DeviceTemplate t = DeviceTemplate.getDeviceTemplate(parent.getSubstrate(), templateName);
			if (t == null) {
				t = DeviceTemplate.create(parent.getSubstrate(), templateName, false);
				t.setType(DeviceTemplate.Type.COVER);
			}
			return new Device(name, parentDP.getDeviceTemplate(), t);
		}

		/**
		 * A leading "." is dropped, then the path is joined to the root with exactly one slash.
		 * Example with root string R: "./G/I" and "G/I" both give "R/G/I".
		 */
		private String getPersonalityNameFromHierarchy(DevicePath rootDevicePath, String devicePath) {
			if (devicePath.startsWith(".")) {
				devicePath = devicePath.substring(1);
			}
			if (devicePath.startsWith("/")) {
				return rootDevicePath.getString() + devicePath;
			} else {
				return rootDevicePath.getString() + "/" + devicePath;
			}
		}

		/**
		 * A personality with this name that was not created by the current import (no stamp, or an
		 * earlier import's UUID) is deleted and rebuilt. Re-importing a file therefore replaces
		 * personalities instead of merging into them. The short name is the last "/" segment of
		 * the Personality column.
		 */
		private Optional<Personality> getOrCreatePersonality() {
			
			String psn = getPersonalityNameFromHierarchy(rootDevicePath, hierarchy);
			Optional<Personality> p = Personality.getPersonality(rootDevicePath.getLast().getTemplate(),
					Personality.Type.DEVICE, psn);

			if (p.isPresent()) {
				if (isCreatedByThisImport(p.get()))
					return p;
				p.get().deleteFromDb(); // not import by this action
			}
			String[] names = hierarchy.split("/");
			p = createDevicePersonality(psn, names[names.length - 1]);
			return p;
		}
		
		private Optional<Personality> createDevicePersonality(String personalityName, String shortName) {
			IOViewBlock pBlock = new IOViewBlock(personalityName);
			pBlock.parent = null;
			pBlock.setDesiredName(shortName);
			pBlock.gap = IOViewSerializer.this.unit.fromUserString(this.personalityGapName);
			pBlock.inset = IOViewSerializer.this.unit.fromUserString(this.personalityInsetName);
			pBlock.side = IOViewDlg.Side.determineSide(this.sideName);
			pBlock.devicePath = rootDevicePath;
			pBlock.createDevicePersonality(shortName);

			IOView.addBlockToSide(pBlock, pBlock.side, -1);
			lastPBlock = pBlock;
			Optional<Personality> p = Personality.getPersonality(rootDevicePath.getLast().getTemplate(),
					Personality.Type.DEVICE, personalityName);
			if (p.isPresent()) {
				// Support the IgnoreGrid attribute through a personality constraint
				Constraint.setConstraintValue(p.get(), Constraint.IGNORE_GRID, gridName.equalsIgnoreCase("None"));
				p.get().setValue(IOViewSerializer.FLDNAME_IMPORTID, this.importID);
			}

			return p;
		}

		/**
		 * The synthesized-template retry count is the only source of a message. An empty result
		 * means importCSV shows no dialog.
		 */
		private String getErrorMsg() {
			String msg = "";
			if(nWarningMultiplePinsInSynthesizedTemplate != 0L) {
				msg = msg + "More than one pin in synthesized template detected!";
			}
			if (!msg.isEmpty()) {
				ALog.flogWarn(msg);
			}
			return msg;
		}

		private long nWarningMultiplePinsInSynthesizedTemplate = 0;

		/**
		 * Synthesize an IO pad template that contains the pin.
		 * If the result lacks the pin, retry with a number appended to the original template name.
		 */
		private DeviceTemplate getOrCreateSingleIOPadTemplate(int i, IOViewBlock block, String originalTemplateName) {
			if (widthName == null || heightName == null) {
				ALog.flogWarn("On Device %d : Template %s can not be found in the design", i, templateName);
				throw new IllegalArgumentException();
			}
			block.width = IOViewSerializer.this.unit.fromUserString(widthName);
			block.height = IOViewSerializer.this.unit.fromUserString(heightName);
			int j = 0;
			String tName = originalTemplateName;
			do {
				DeviceTemplate t = PartFactory.makeIOPadTemplate(rootDevicePath.getLast(), block.width, block.height, pinName, false, null, true, tName);
				if (isAValidTemplateWithPin(t, pinName)){
					return t;
				}
				j ++;
				tName = originalTemplateName+j;
				nWarningMultiplePinsInSynthesizedTemplate++;
			} while (nWarningMultiplePinsInSynthesizedTemplate < 99999);

			ALog.flogWarn("On Device %d : Template %s can not be found in the design", i, tName);
			ALog.flogWarn("Synthesized template should have only one signle PAD.");
			ALog.flogWarn("Have created too many syntheszied template:%d.", nWarningMultiplePinsInSynthesizedTemplate);
			throw new IllegalArgumentException();
		}

		/**
		 * Check if the specified template is valid.
		 */
		private boolean isAValidTemplateWithPin(DeviceTemplate t, String pinN) {
			if (t == null)
				return false;
			// With no pin name, any non-null template is accepted.
			if(pinN.isEmpty()) {
				return true;
			}else {
				return t.getPins().stream().anyMatch(p -> p.getName().equals(pinN));
			}
		}

		private void addDeviceTemplate(IOViewBlock block, int i) {
			// An empty TemplateName sizes the block from Width and Height and sets byTemplate to
			// false. Export then leaves TemplateName empty unless saving synthesized templates is
			// on.
			if (this.templateName.isEmpty()) {
				/**
				 * Use the metric in the spread-sheet.
				 */
				block.width = IOViewSerializer.this.unit.fromUserString(this.widthName);
				block.height = IOViewSerializer.this.unit.fromUserString(this.heightName);
				block.byTemplate = false;
			} else {
				// The name without spaces is used both for lookup and as the base for synthesized
				// names.
				templateName = templateName.replace(" ", "");
				DeviceTemplate t = DeviceTemplate.getDeviceTemplate(rootDevicePath.getSubstrate(), templateName);
				// A missing template is only warned about here; it is synthesized below because
				// null fails the pin check.
				if(t == null) {
					ALog.flogWarn("Template:'%s' not in design. Would create a default template for instance:'%s'.", templateName, this.instanceName);
				}
				if (!isAValidTemplateWithPin(t, pinName)) {
					t = getOrCreateSingleIOPadTemplate(i, block, templateName);
				}

				// use this template for the device
				block.template = t;
				block.byTemplate = true;
			}
		
		
		}

		private void addDevicePin(IOViewBlock block) {
			PinTemplate dtp = block.template.getPinByName(this.pinName);
			if (dtp == null) {
				dtp = PartFactory.makeIOPadPinTemplate(block.template, this.pinName, true, null, true);
			}
			if (!this.pinTypeName.isEmpty()) {
				// PinType must name a PinTemplate.Type constant, or valueOf throws; an empty value
				// means IOPAD.
				dtp.setType(PinTemplate.Type.valueOf(this.pinTypeName));
			} else {
				dtp.setType(PinTemplate.Type.IOPAD);
			}
			if (!this.pinPersonalityName.isEmpty()) {
				Device d = block.devicePath.getLast();
				// The pin personality is assigned only if the device instance already has the pin.
				PinInstance dp = d.getPinByName(this.pinName);
				if (dp != null) {
					Personality pinP = Personality.getOrCreate(rootDevicePath.getLast().getTemplate(), Personality.Type.PORT, this.pinPersonalityName, per -> {
							Color c = AUtil.colorFromString(Personality.nextColor());
							if (c != null) {
								per.setColor(c);
							}
					});

					dp.assignToPersonality(pinP);
				}
			}
		}

		/**
		 * add IOViewPinAttribute class-object or IOViewSerializer.PinNetLockedInfo to
		 * store net and lock info of a pin. This is here because net exists even if no
		 * device is instantiated.
		 * 
		 * @param block
		 * @return the new pin attribute
		 */
		private IOViewBlock.PinAttribute addPinAttribute(IOViewBlock block) {
			IOViewBlock.PinAttribute pattr = new IOViewBlock.PinAttribute();
			block.pinAttributes.add(pattr);
			pattr.pinName = pinName;
			pattr.netName = netName;
			// Only the exact lowercase "true" locks the net. Decoration, by contrast, is compared
			// ignoring case.
			pattr.locked = this.netLockedName.equals("true");
			return pattr;
		}

		/**
		 * Set the pin on an already made device instance up.
		 * This will set net and lock information to the pin.
		 * @param block
		 * @param pattr
		 * @param blockAlreadyMade
		 */
		private void setPinAndNetUp(IOViewBlock block, IOViewBlock.PinAttribute pattr, boolean blockAlreadyMade, int i) {
			// Returns at once for a new block, so only rows that continue an existing device are
			// wired to nets here.
			if (!blockAlreadyMade)
				return;
			// A continuation row whose block has no device path throws; addIOPad catches this and
			// reports the row as bad.
			if (block == null || block.devicePath == null) {
				String name;
				if (this.instanceName.startsWith("$")) {
					name = this.instanceName.substring(1);
				} else {
					name = this.instanceName;
				}
				ALog.flogWarn("On Device %d : Can not find the device being referenced %s", i, name);
				throw new IllegalArgumentException();
			}
			//Find or create the referenced pin.
			Device instance = block.devicePath.getLast();
			PinInstance port = instance.getPinByName(this.pinName);
			if (port == null) {
				//log warning and continue
				ALog.flogWarn("Can not find a pin called %s on device %s one is being created", this.pinName, block.devicePath.toString());
				PinTemplate pinTemplate = PartFactory.makeIOPadPinTemplate(
						block.devicePath.getLast().getTemplate(), this.pinName, 
						true, 
						this.netName,
						true);
				port = instance.getPin(pinTemplate);
			} 
			if (port != null) {
				Device device = block.devicePath.getLast();
				//If this device's template has only one device instance.
				DeviceTemplate template = device.getTemplate();
				// When the template has a single instance, the pin is first put on the template's
				// unused net and only then mapped through the path.
				if(template.hasExactlyOneDeviceInstance()) {
					// put the pin on the template's unused net first
					port.setNet(template.getNetUnused());
				}

				// Do not map the unused net.
				if(!this.netName.equals("NetUnused")) { 
					// The literal net name "NetUnused" is not mapped, so the pin keeps the net it
					// already has.
					NetMap.mapThroughPath(block.devicePath, port, this.netName);
				}
				// Locked pins get setter type INTERACTIVE_USER; getSortedPinList reads exactly
				// that type back as NetLocked on export.
				if (pattr.locked) {
					port.setNetSetterType(PinInstance.NetSetterType.INTERACTIVE_USER);
				}
			} else {
				ALog.flogWarn("On Device %d : There is no pin %s", i, pinName);
			}
		}

		/**
		 * Set the pin-type and pin-personality.
		 * If one device block has been made already.
		 * 
		 * @param block
		 */
		private void setPinTypeAndPersonality(IOViewBlock block) {
			PinTemplate dtp = block.template.getPinByName(this.pinName);
			if (dtp == null) {
				dtp = PartFactory.makeIOPadPinTemplate(block.template, this.pinName, true, null, true);
			}
			dtp.setType(pinTypeName.isEmpty() ? PinTemplate.Type.IOPAD : PinTemplate.Type.valueOf(pinTypeName));

			if (!pinPersonalityName.isEmpty()) {
				Device d = block.devicePath.getLast();
				PinInstance dp = d.getPinByName(pinName);
				if (dp != null) {
					Personality pinP = Personality.getOrCreate(rootDevicePath.getLast().getTemplate(),
							Personality.Type.PORT, pinPersonalityName, per -> {
								Color c = AUtil.colorFromString(Personality.nextColor());
								if (c != null) {
									per.setColor(c);
								}
							});
					dp.assignToPersonality(pinP);
				}
			}
		}

		/**
		 * set the correct position and transform for a device in the core side.
		 * 
		 * @param block
		 */
		private void setCoreTransform(IOViewBlock block) {
			long x = IOViewSerializer.this.unit.fromUserString(xLoc);
			long y = IOViewSerializer.this.unit.fromUserString(yLoc);
			APair<Float, Boolean> xform = AGeomUtil.getActualOrient(xForm);
			Device core = block.devicePath.getLast();
			core.setLoc(new APoint2D(x, y));
			if (xform != null) {
				core.setRotate(xform.first);
				core.setMirror(xform.second);
			}
		}

		private void setInterface() {
			DevicePath interfacePath = new DevicePath(rootDevicePath);
			// size() - 2 picks the path element just above the device; appended to the root, it
			// names the interface to move.
			int interfaceIdx = lastBlock.devicePath.size() - 2;
			interfacePath.add(lastBlock.devicePath.get(interfaceIdx));
			// Only "./"-relative paths take effect. replace substitutes every "./" in the string,
			// not only the leading one. Example with root R: "./G2" gives "R/G2".
			if (desiredPath.startsWith("./")) {
				String fullPath = desiredPath.replace("./", rootDevicePath.toString() + "/");
				CoreFactory.moveInterface(db, interfacePath.toString(), fullPath);
			}
		}
	}
	//Add the net to a net personality of the given diff pair name, creating both if necessary.
	protected void makeDiffPair(String netName, // net name
			String diffPairName // Group name
	) {
		// The net is created on the die template if it is missing. The callback gives a NET
		// personality a colour and a match-length constraint.
		DeviceTemplate dieTemplate = rootDevicePath.getLast().getTemplate();
		Net netOnPin = dieTemplate.getNet(netName);
		if (netOnPin == null) {
			netOnPin = Net.create(dieTemplate, netName);
		}
		// Create a net type of Personality if necessary
		final Personality netPersonality = Personality.getOrCreate(dieTemplate, Personality.Type.NET, diffPairName,
				per -> {
					Color c = AUtil.colorFromString(Personality.nextColor());
					if (c != null) {
						per.setColor(c);
					}
					Constraint.getOrCreate(per, Constraint.NET_MATCHLENGTH, true);
				});

		// Associate the net to this personality
		netOnPin.assignToPersonality(netPersonality, null);

	}
	public static void exportCSV(String pathName) {
		exportCSV(pathName, false);
	}

	/**
	 * Values are not quoted or escaped. Commas inside a value are removed and write errors are
	 * ignored, so such a value comes back changed on import.
	 */
	private static class MiniCSVWriter {
		List<String> columns = new ArrayList();
		File mFile;
		FileWriter mFileWriter;

		/**
		 * Returns false for a null path or when the file cannot be opened; exportCSV then writes
		 * nothing.
		 */
		public boolean open(String pathName) {
			if (pathName == null)
				return false;

			try {
				mFile = new File(pathName);
				mFileWriter = new FileWriter(mFile);
				return true;
			} catch (IOException e) {
				ALog.logError("Can not open %s for writing", pathName);
			}

			return false;
		}

		public void write() {
			try {
				boolean first = true;
				for (String c : columns) {
					if (!first)
						mFileWriter.write(",");
					first = false;

					//Commas inside a value are dropped
					mFileWriter.write(c.replace(",", ""));
				}
				mFileWriter.write("\n");
			} catch (IOException e) {

			}
		}

		public void newLine() {
			columns = new ArrayList();
		}

		public void addColumn(String column) {
			columns.add(column);
		}

		public void close() {
			try {
				mFileWriter.close();
			} catch (IOException e) {
				ALog.logError(e);
			}
		}
	}

	/**
	 * Header names and their order must stay in step with the positional addColumn sequence in
	 * writeCommonColumnsForBothBumpsAndPads (27 columns) and with the names getRow looks up on
	 * import.
	 */
	private static void writeHeaders(MiniCSVWriter writer) {
		writer.newLine();
		writer.addColumn("CellInstanceName");
		writer.addColumn("NetName");
		writer.addColumn("Side");
		writer.addColumn("Personality");
		writer.addColumn("TemplateName");
		writer.addColumn("Width");
		writer.addColumn("Height");
		writer.addColumn("PinName");
		writer.addColumn("PinType");
		writer.addColumn("PinPersonality");
		writer.addColumn("Attribute");

		writer.addColumn("Gap");// gap
		writer.addColumn("Inset");// inset

		writer.addColumn("PersonalityGap");// pgap
		writer.addColumn("PersonalityInset");// pinset

		writer.addColumn("Decoration");
		writer.addColumn("DecorationName");
		writer.addColumn("Mode");

		writer.addColumn("DiffPair");

		writer.addColumn("NetLocked");

		writer.addColumn("XLoc");
		writer.addColumn("YLoc");
		writer.addColumn("XForm");

		writer.addColumn("Grid");
		writer.addColumn("Ignore");
		
		writer.addColumn("Bump"); // "true": a bump-to-DevicePath mapping, skipped on import
		writer.addColumn("PlacementGroup");
		
		writer.write();
	}

	/**
	 * Writes the CORE row that addIOPad turns into a core position entry on import.
	 */
	private static void writeCorePersonality(MiniCSVWriter writer, IOViewBlock block, Device d, Unit unit) {
		writer.newLine();
		writer.addColumn(d.getName());
		writer.addColumn("");
		writer.addColumn(block.getSideName());
		writer.addColumn("CORE");
		for (int i = 0; i < 15; i++) {
			writer.addColumn("");
		}
		APoint2D loc = d.getLoc();
		writer.addColumn(unit.toUserStr(loc.getX()));
		writer.addColumn(unit.toUserStr(loc.getY()));
		String xform = AGeomUtil.getStringOrient(d.getRotate(), d.getMirror());
		writer.addColumn(xform);
		writer.write();
	}

	private static void writeInstName(MiniCSVWriter writer, String name) {
		writer.newLine();
		writer.addColumn(name);
	}

	private static void writePersonality(MiniCSVWriter writer, IOViewBlock block) {
		Personality p = block.devicePath.getLast().getPersonality();
		if (p == null) {
			writer.addColumn(block.devicePath.getParent().getLast().getName());
		} else {
			DevicePath intrface = block.devicePath.getParent();
			DevicePath group = intrface.getParent();
			if (group != null && !group.isEmpty()
					&& !group.getLast().getTemplate().getType().equals(DeviceTemplate.Type.DIE)) 
				writer.addColumn(group.getLast().getName() + "/" + p.getName());
			else 
				writer.addColumn(p.getName());
		}
	}

	private static void writeHierarchy(MiniCSVWriter writer, DevicePath dp) {
		DevicePath subdp = dp.pathToParent(exportRootDevicePath);
		// Do not include the die.
		subdp = subdp.getSubPath(1, subdp.size() - 1); 
		writer.addColumn(subdp.toString());
	}


	private static void writeTemplateName(MiniCSVWriter writer, IOViewBlock block, DeviceTemplate t, boolean isBump) {
		// A pad without a named template gets an empty name unless synthesized templates are saved.
		if (!block.byTemplate && !isBump && !mSaveSynthesizedTemplate) {
			writer.addColumn("");
		} else {
			writer.addColumn(t.getName());
		}

	}

	private static void writePinType(MiniCSVWriter writer, DeviceTemplate t, String pinName) {
		PinTemplate dtp = t.getPinByName(pinName);

		writer.addColumn(dtp != null ? dtp.getType().name() : "");
	}

	private static void writePinPersonality(MiniCSVWriter writer, DevicePath devicePath, String pinName) {
		PinInstance dport = devicePath.getLast().getPinByName(pinName);
		if (dport != null) {
			final Optional<Personality> pp = PersonalityMap.getPersonalities(Personality.Type.PORT, dport, devicePath).map(PersonalityMap::getPersonality).findFirst();
			writer.addColumn(pp.isPresent() ? pp.get().getName() : "");
		} else {
			writer.addColumn("");
		}
	}

	private static void writeDecoration(MiniCSVWriter writer, IOViewBlock block) {
		if (block.devicePath.getLast().getSourceType() == Device.SourceType.DECORATOR) {
			writer.addColumn("true");
		} else {
			writer.addColumn("");
		}
	}

	private static void writeDecorationName(MiniCSVWriter writer, IOViewBlock block) {
		if (block.devicePath != null) {
			String decorationName = IOView.getDecorationName(block.getParent());
			if (decorationName == null) {
				decorationName = "";
			}
			writer.addColumn(decorationName);
		}
	}

	private static void writeDeviceMode(MiniCSVWriter writer, DevicePath devicePath) {
		String mode = (String) devicePath.getLast().getValue("IOView.Mode");
		if (mode == null) {
			writer.addColumn("");
		} else {
			writer.addColumn(mode);
		}
	}

	private static void writeSomeEmptyStrings(MiniCSVWriter writer, int  num) {
		for(int i = 0; i < num; i++)
			writer.addColumn("");
	}

	private static class PinNetLockedInfo {
		private String pinName, netName;
		private Boolean netLocked;
		public PinNetLockedInfo(String pinName, String netName, Boolean netLocked) {
			this.pinName = pinName;
			this.netName = netName;
			this.netLocked = netLocked;
		}
		public String getPinName() {
			return pinName;
		}
		public String getNetName() {
			return netName;
		}
		public boolean getNetLocked() {
			return netLocked;
		}
	}

	/**
	 * justMain limits rows to IO ports. NetName is the topmost net along devicePath, and a pin
	 * counts as locked only with setter type INTERACTIVE_USER. Rows follow IOViewPinAttrSorter's
	 * order for this template.
	 */
	private static List<IOViewBlock.PinAttribute> getSortedPinList(DeviceTemplate t, DevicePath devicePath, boolean justMain) {
		Device d = devicePath.getDevice();
		List<IOViewBlock.PinAttribute> sortedList = new ArrayList();
		for (PinTemplate pt : justMain ? t.getIOPorts() : t.getPins()) {
			IOViewBlock.PinAttribute pa = new IOViewBlock.PinAttribute();
			pa.pinName = pt.getName();
			
			//override NetName with the topmost net
			Net parentNet = NetMap.getParentNet(d, pt.getNet());
			pa.parentNetName = parentNet == null ? "" : parentNet.getName();
			Net top = NetMap.getTopmostNet(pt.getNet(), devicePath);
			pa.netName = top.getName();
			
			PinInstance dp = d.getPin(pt);
			PinInstance.NetSetterType nst = dp.getNetSetterType();
			pa.locked = nst != null && nst == PinInstance.NetSetterType.INTERACTIVE_USER;

			sortedList.add(pa);
		}

		Collections.sort(sortedList, new IOViewEditBlockDlg.IOViewPinAttrSorter(t));
		
		return sortedList;
		
	}

	/**
	 * If true, the names of synthesized templates are written into the CSV. 
	 * If false, they are not.
	 * @param saveSynthesizedTemplate
	 */
	public static void setSaveSynthesizedTemplateForExportCSV(boolean saveSynthesizedTemplate) {
		mSaveSynthesizedTemplate = saveSynthesizedTemplate;
		
	}
	public static void exportCSV(String pathName, boolean justMain) {
		MiniCSVWriter writer = new MiniCSVWriter();
		if (!writer.open(pathName))
			return;

		List<IOViewBlock> flatten = IOView.theIOView.flattenAll();
		// writeHierarchy reads this static field, so it must be set before any block is written;
		// it stays set after the export.
		exportRootDevicePath = IOView.theIOView.getRootDevicePath();
		Unit unit = Design.getUnit(OrbitApp.getCurDb());

		writeHeaders(writer);

		for (IOViewBlock block : flatten) {
			writeBlock(writer, unit, block, justMain);
		}
		writer.close();

	}

	private static DevicePath exportRootDevicePath;

	/**
	 * A core personality gives one CORE row, and other personalities and synthesized macros give
	 * none. A cover gives one row per BUMP descendant, sorted by name, each with Bump "true",
	 * which process skips on import. Everything else is written as a pad.
	 */
	private static void writeBlock(MiniCSVWriter writer, Unit unit, IOViewBlock block, boolean justMain) {

		DeviceTemplate t = block.devicePath.getLast().getTemplate();
		Device d = block.devicePath.getLast();
		if (t.getType() == DeviceTemplate.Type.PERSONALITY 
				&& block.side == IOViewDlg.Side.Core.getOrdinal()) {
			writeCorePersonality(writer, block, d, unit);
			return; // no need to process other things
		} else if (t.getType() == DeviceTemplate.Type.PERSONALITY 
				|| t.getType() == DeviceTemplate.Type.MACRO && t.getIsSynthesized()) {
			// Because && binds tighter than ||, this branch covers every PERSONALITY and only
			// those MACROs that are synthesized.
			return; // no need to process other things
		} else if (t.getType() == DeviceTemplate.Type.COVER) {
			/*
			 * If a COVER block is found, converting its bumps, instead of itself, into the
			 * CSV to let the CSV contain all those nets.
			 */
			DevicePath cover = block.getDevicePath();
			List<DevicePath> bumps = cover.getDescendants().stream()
					.filter(dp -> dp.getDevice().getType() == DeviceTemplate.Type.BUMP)
					.sorted((dp1, dp2) -> dp1.getDevice().getName().compareTo(dp2.getDevice().getName()))
					.collect(Collectors.toList());
			bumps.stream()
				.forEach(bump -> writeCommonColumnsForBothBumpsAndPads(writer, unit, block, bump, justMain, true));
		} 
		else {
			writeCommonColumnsForBothBumpsAndPads(writer, unit, block, block.getDevicePath(), justMain, false);
		}
	}

	private static void writeCommonColumnsForBothBumpsAndPads(MiniCSVWriter writer, Unit unit, IOViewBlock block, DevicePath bumpOrPad, boolean justMain, boolean isBump) {
		Device d = bumpOrPad.getLast();
		DeviceTemplate t = d.getTemplate();

		List<IOViewBlock.PinAttribute> sortedList = getSortedPinList(t, bumpOrPad, justMain);
		
		List<PinNetLockedInfo> pnls = sortedList.stream()
			.map(pattr -> new PinNetLockedInfo(pattr.pinName, pattr.netName, pattr.locked))
			.collect(Collectors.toList());

		// A device with no pins still produces one row, with empty pin and net.
		if(pnls.isEmpty())
			pnls.add(new PinNetLockedInfo("", "", false));

		boolean first = true;
		for(PinNetLockedInfo pnl : pnls) {

			// Every row after the first of a multi-pin device gets a "$" prefix, which
			// addIOViewBlock reads back as a continuation of the same device. Example: pins A and
			// B on pad1 give "pad1" then "$pad1"; a single-pin device gets no prefix.
			writeInstName(writer, pnls.size() > 1 && !first ? ("$"+d.getName()) : d.getName());
			
			String pinName = pnl.getPinName();
			writer.addColumn(pnl.getNetName());

			writer.addColumn(block.getSideName());
			writeHierarchy(writer, bumpOrPad);
			writeTemplateName(writer, block, t, isBump);
			// Width and Height come from the template's bounding box.
			writer.addColumn(unit.toUserStr((t.getBB().width())));
			writer.addColumn(unit.toUserStr((t.getBB().height())));

			writer.addColumn(pinName);
			writePinType(writer, t, pinName);
			writePinPersonality(writer, bumpOrPad, pinName);
			if(first) {
				first = false;
				// Import reads "hard" back into block.hard ignoring case.
				writer.addColumn(block.hard ? "hard" : "");

				writer.addColumn(unit.toUserStr(block.gap));
				writer.addColumn(unit.toUserStr(block.inset));

				// Personality gap and inset are written only when the parent block is an
				// interface.
				IOViewBlock parent = block.parent;
				if (parent != null && parent.isInterface()) {
					writer.addColumn(unit.toUserStr(parent.gap));
					writer.addColumn(unit.toUserStr(parent.inset));
				} else {
					writeSomeEmptyStrings(writer, 2);
				}

				writeDecoration(writer, block);
				writeDecorationName(writer, block);
				// Have or not have a mode
				writeDeviceMode(writer, bumpOrPad);
			} else {
				// The eight per-device columns, Attribute through Mode, are filled only on a
				// device's first row. On import a continuation row returns before reading them.
				writeSomeEmptyStrings(writer, 8);
			}
			
			// diff net
			writer.addColumn("");
			// Written as lowercase "true", which is the only value import accepts as locked.
			writer.addColumn(pnl.getNetLocked() ? "true" : "");
			

			APoint2D loc = d.getLoc();
			writer.addColumn(unit.toUserStr(loc.getX()));
			writer.addColumn(unit.toUserStr(loc.getY()));
			// Written as the block's default transform name, which import reads back with
			// DefTransform.valueOf.
			String xform = block.defaultXform.name();
			writer.addColumn(xform);

			// Import checks only for "None", so "STD" reads back as not ignoring the grid.
			writer.addColumn(block.parent.ignoreGrid ? "None" : "STD");
			writer.addColumn("");
			writer.addColumn(isBump ? "true" : "");
			long group = getPlacementGroup(d);
			// Group 0 is written as an empty cell; import turns an empty cell back into 0.
			writer.addColumn(group == 0 ? "" : String.format("%d", group));

			//A CSV record finished.
			writer.write();
		}
	}
	/**
	 * Any exception from getPlacementGroup is treated as group 0.
	 */
	private static long getPlacementGroup(Device d) {
		try {
			return d.getPlacementGroup();
		}catch(Exception e) {
			return 0; //Fallback value
		}
	}

}

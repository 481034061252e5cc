package com.velvevik.orbit.automation.iocellplacement;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitRunTimeRules;
import com.velvevik.orbit.factory.PartFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.io.input.BOMInputStream;

public class IOCellSerializer {

	/**
	 * Controls what happens to a same-named instance this import did not create. NONE keeps it and
	 * adds the new one under a unique name. Both other values delete it, and REUSE_TRANSFORM also
	 * gives the new instance the saved transform of the old one with that name.
	 */
	public static enum OVERWRITE {
		NONE,
		EXISTING_INSTANCES,
		EXISTING_INSTANCES_REUSE_TRANSFORM,
	};

    /**
     * Values placed in the ignore list passed to importCSV.
     */
    public final static long CATEGORY_PAD = 0;
    public final static long CATEGORY_CORNER_CELL = 1;
    public final static long CATEGORY_PG_CELL = 2;
    
    //Apply the unit of the user interface to the one going to write to database
    Unit.Distance unit = OrbitIO.getCurDesign().getUnit();
    
    //column names of csv file
    final static String CELLINSTANCENAME = "CellInstanceName";
    final static String NETNAME = "NetName";
    final static String SIDE = "Side";
    final static String WIDTH = "Width";
    final static String HEIGHT = "Height";
    final static String TEMPLATENAME = "TemplateName";
    final static String PINNAME = "PinName";
    final static String COREDOMAIN = "CoreDomain";
    final static String IODOMAIN = "IODomain";
    final static String FIXEDORDER = "FixedOrder";
    final static String PGCELLCOUNT = "PGCellCount";
    final static String DEVICETYPE = "DeviceType";
    final static String PARENTNET = "ParentNet";

    /**The root device under which the IO cell templates and instances are imported*/
    DevicePath rootDevicePath;
    

    /**
     * @param diePathString	: the hierarchical path for IO Pad Root
     * @param filePath		: the file for to import
     * @param ignore		: the categories of ignored cells
     * @param overwrite 	: how to handle existing instances of the same name
     * @param toOverwriteExistingTemplates
     * @param coreDomains	: receives the core domains created by the import, if not null
     * @param ioDomains		: receives the IO domains created by the import, if not null
     * @return				: the map <String, List<Device>> is the IO pads
     * 							The key should be SIDE, and value is list of Device created
     * 						 the map from Device to String is the fixed order for the device
     */
	public Optional<APair<Map<String, List<Device>>, Map<Device, String>>> importCSV(
			String diePathString, 
			String filePath, 
			List<Long> ignore,
			OVERWRITE overwrite,
			boolean toOverwriteExistingTemplates,
			Set<Personality> coreDomains,
			Set<Personality> ioDomains) {
		
		Db db = OrbitIO.getCurDb();
		// Kept in a field because the local classes below read it.
		rootDevicePath = DevicePath.fromString(db, diePathString);
		if (rootDevicePath == null) {
			ALog.logError(diePathString + " does not exist");
			return Optional.empty();
		}

		File file = new File(filePath);
		// BOMInputStream drops a leading byte order mark, so the first header matches its column
		// name.
		BOMInputStream fis = null;
		try {
			fis = new BOMInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			ALog.logError(e, "Unable to read '%s'.", filePath);
			return Optional.empty();
		}
		
		class CSVtoDevices {
			/**
			 * Soft field that holds the import ID. isCreatedByThisImport casts its value to UUID,
			 * so only a UUID may be stored under it.
			 */
			static final String FLDNAME_IMPORTID = "CSVtoDevices.ImportID";

			private Map<String, List<Device>> mDevicesBySide = new HashMap<>();
			private Map<Device, String> mFixedOrderDevices = new HashMap<>();
			private Set<Personality> mCoreDomains= new HashSet<>();
			private Set<Personality> mIODomains= new HashSet<>();

			//A unique identifier for each import job
			UUID mImportID;
			
			Map<String, List<Device>> getDevicesBySide() {
				return mDevicesBySide;
			}
			
			Map<Device, String> getFixedOrderDevices() {
				return mFixedOrderDevices;
			}

			Set<Personality> getCoreDomains() {
				return mCoreDomains;
			}
			
			Set<Personality> getIODomains() {
				return mIODomains;
			}
			
			CSVtoDevices(BOMInputStream fis) {
				// Each import job gets a fresh ID. Objects stamped with it are this job's own and
				// are reused; anything with an older ID or none counts as pre-existing and may be
				// deleted or renamed.
				mImportID = UUID.randomUUID();
				try {
					CSVDOMParser parser = new CSVDOMParser(true, null);
					mDocument = parser.parse(fis);
				} catch (CSVDOMParser.CSVDOMException e) {
					ALog.logError(e, "Error reading input file.");
				}
			}
			
			/**
			 * A row counts as a PG cell whenever PGCellCount is filled, whatever its DeviceType.
			 * Type names compare case-insensitively.
			 */
			private boolean isIgnored() {
				return 
					(mDeviceTypeName.equalsIgnoreCase("PAD") && ignore.contains(CATEGORY_PAD)) ||
					(mDeviceTypeName.equalsIgnoreCase("ENDCAP") && ignore.contains(CATEGORY_CORNER_CELL)) ||
					(!mPGCellCountName.isEmpty() && ignore.contains(CATEGORY_PG_CELL));
			}
			
			class CSVFileRuleChecker {
				String mCurrentDeviceName = "";
				Set<String> mCurrentDevicePins = new HashSet<String>();
				Set<String> mProcessedDeviceNames = new HashSet<String>();

				//Make sure the pins of the same device appear continuously, and every pin is distinct
				public void updateDevice(String deviceName) {
					// The set of seen pins is reset whenever the instance name changes, so pin
					// names only need to be distinct within one device's block of rows.
					if (!isCurrentDevice(deviceName)) {
						changeCurrentDevice(deviceName);
					}
				}

				public void updatePin(String pinName) {
					// Rows without a pin name are not checked, so an instance may span several
					// such rows.
					if (pinName.isEmpty()==false) {
						recordNewPin(pinName);
					}
				}

				private boolean hadProcessed(String deviceName) {
					return mProcessedDeviceNames.contains(deviceName);
				}

				private boolean isCurrentDevice(String deviceName) {
					return mCurrentDeviceName.equals(deviceName);
				}

				private void changeCurrentDevice(String deviceName) {
					mCurrentDeviceName = deviceName;
					mCurrentDevicePins.clear();
					if (hadProcessed(deviceName)) {
						log(ALog.LVL_ERR, "Device '%s' appeared before, discontinously.", deviceName);
						throw new IllegalArgumentException();
					}
				}

				private boolean isNewPin(String pName) {
					return !mCurrentDevicePins.contains(pName);
				}

				private void recordNewPin(String pName) {
					if (isNewPin(pName)) {
						mCurrentDevicePins.add(pName);
					} else {
						//the pin had occurred before for this device
						log(ALog.LVL_ERR, "Pin '%s' appeared more than once.", pName);
						// The exception aborts only this row, because process() catches it.
						throw new IllegalArgumentException();
					}
				}
			}
			
			CSVFileRuleChecker mChecker = new CSVFileRuleChecker(); 
			
			private CSVDocument mDocument;
			int mRow;
			private int goodRows;

			//column data of the current row
			String mInstanceName, mNetName, mSideName, mWidthName, mHeightName, 
					templateName, mPinName, mCoreDomainName, mIODomainName,
					mFixedOrderName, mPGCellCountName, mDeviceTypeName, mParentNetName;

			//main caller
			List<Device> process() {
				// Two passes. This first pass scans every row to build one definition per template
				// name and size, then creates all templates. The second pass only creates
				// instances against finished templates.
				createAllTemplates();

				List<Device> devices = new LinkedList<>();
				for (int i = 0; i < mDocument.getItemCount(); i++) {
					mRow = i;
					getRow(i);
					if (!isIgnored()) {
						try {
							// The device check runs before any database change, but the pin check
							// runs after addIOPad. So a row with a repeated pin still has its
							// devices created and put in the side map, yet is neither counted nor
							// returned.
							mChecker.updateDevice(mInstanceName); // throws exception
							List<Device> ds = addIOPad();
							mChecker.updatePin(this.mPinName); // throws exception
							if (ds.isEmpty() == false) {
								goodRows++;
								devices.addAll(ds);
							}
						} catch (Exception e) {
							//Exception at row: continue to read the next row
						}
					} 
				}
				ALog.logInfo("There were " + this.goodRows + " device(s) read");
				return devices;
			}
			
			/**
			 * A missing column reads as empty and logs an error, so optional columns can be left
			 * out of the file.
			 */
			private String getColumnData(int row, String colName) {
				try {
					return mDocument.getItemValue(row, colName);
				} catch (Exception e) {
					ALog.logError(e.getMessage());
					return "";
				}
				
			}
			
			private void getRow(int i) {
				// get row data from file
				mInstanceName = getColumnData(i, CELLINSTANCENAME); // CellInstanceName
				mNetName = getColumnData(i, NETNAME);				// NetName
				mSideName = getColumnData(i, SIDE);					// Side
				mWidthName= getColumnData(i, WIDTH);				// Width
				mHeightName=getColumnData(i, HEIGHT);				// Height
				templateName = getColumnData(i, TEMPLATENAME);		// TemplateName
				mPinName = getColumnData(i, PINNAME);				// PinName
				mCoreDomainName = getColumnData(i, COREDOMAIN);		// CoreDomain
				mIODomainName = getColumnData(i, IODOMAIN);			// IODomain 
				mFixedOrderName = getColumnData(i, FIXEDORDER);		// FixedOrder 
				mPGCellCountName = getColumnData(i, PGCELLCOUNT);	// PGCellCount
				mDeviceTypeName = getColumnData(i, DEVICETYPE);		// DeviceType
				mParentNetName = getColumnData(i, PARENTNET);		// ParentNet

				// strip white space
				this.templateName = this.templateName.replace(" ", "");
				this.mInstanceName = this.mInstanceName.replace(" ", "");
				this.mPinName = this.mPinName.replace(" ", "");
				this.mNetName = this.mNetName.replace(" ", "");
				this.mParentNetName = this.mParentNetName.replace(" ", "");
				
				// An empty Side becomes "Any", the same value as DEFAULT_SIDE_NAME.
				if (this.mSideName.isEmpty()) {
					this.mSideName = "Any";
				}
			}
						
			private void addNet(Device instance, PinTemplate pin) {
				PinInstance port = instance.getPin(pin);
				if (port==null) {
					log(ALog.LVL_ERR, "Could not find pin instance of %s", pin);
					throw new IllegalArgumentException();
				}
				Net pinNet = port.getNet();
				// A missing or unused pin net is replaced by a template net named after the pin.
				// If create returns null, the existing net of that name is used.
				if (pinNet==null || pinNet.isUnused()) {
					pinNet = Net.create(instance.getTemplate(), pin.getName());
					if (pinNet==null) {
						pinNet = instance.getTemplate().getNet(pin.getName());
					}
					port.setNet(pinNet);
				}

				DeviceTemplate devT = rootDevicePath.getDevice().getTemplate();
				Net devNet = devT.getNet(mNetName);
				// The die-level net named NetName is created on demand, and the pin net is mapped
				// onto it.
				if (devNet==null || devNet.isUnused()) {
					devNet = Net.create(devT, mNetName);
				}
				NetMap.mapChildNet(instance, pinNet, devNet);
				
				DevicePath parentDevicePath = rootDevicePath.getParent();
				DeviceTemplate parentT = (parentDevicePath!=null) ? parentDevicePath.getDevice().getTemplate() : null;
				// The die net is mapped one level up only when the root has a parent, ParentNet is
				// set, and the parent template already has that net. Otherwise nothing is mapped
				// and nothing is logged.
				if (parentT != null 
						&& !mParentNetName.isEmpty()) {
					
					Net parentNet = parentT.getNet(mParentNetName);
					if (parentNet != null)
						NetMap.mapChildNet(rootDevicePath.getDevice(), devNet, parentNet);
				}
			}
						
			private List<Device> getListBySide(String side) {
				return mDevicesBySide.computeIfAbsent(side, k->new LinkedList<>());
			}
			
			private final String DEFAULT_PIN_NAME = "PAD";
			private final String CORNER_CELL_TYPE_NAME = "ENDCAP";
			private final String DEFAULT_SIDE_NAME = "Any";
			
			private List<Device> addIOPad() {
				DeviceTemplate dt = getDeviceTemplate();
				if (dt==null) {
					// A row whose template cannot be found yields no devices and is not counted.
					log(ALog.LVL_ERR, "Failed to add device template:'%s' width:%s height:%s", this.templateName, 
							mWidthName, mHeightName);
					return Collections.emptyList();
				}
				List<Device> list = addDevices(dt, overwrite);
				list.stream().forEach(
					device -> {
						PinTemplate pin = null;
						if (mPinName.isEmpty()==false) {
							pin = addDevicePin(device);
						}
						if (mNetName.isEmpty()==false) {
							//Use default pin 
							if (pin==null) {
								pin = dt.getPinByName(DEFAULT_PIN_NAME);
								if (pin==null) {
									pin = dt.getPin1();
								}
								if (pin==null) {
									log(ALog.LVL_ERR, "No pin in template %s to connect to net %s",
											dt.getName(), mNetName);
									throw new IllegalArgumentException();
								}
							}
							addNet(device, pin);
						}

						Optional<Personality> coreDomainPsn = Optional.empty();
						if (!mCoreDomainName.isEmpty()) {
							coreDomainPsn = getOrCreatePsn(mCoreDomainName, Personality.Type.DEVICE, "PowerDomain", "core");
						}
						if (coreDomainPsn.isPresent()) {
							device.assignToPersonality(coreDomainPsn.get(),false);
							this.mCoreDomains.add(coreDomainPsn.get());
						}
						
						Optional<Personality> ioDomainPsn = Optional.empty();
						if (!mIODomainName.isEmpty()) { 
							ioDomainPsn = getOrCreatePsn(mIODomainName, Personality.Type.DEVICE, "PowerDomain", "io");
						}
						if (ioDomainPsn.isPresent()) {
							device.assignToPersonality(ioDomainPsn.get(),false);
							this.mIODomains.add(ioDomainPsn.get());
						}
						// Side is used exactly as typed, so "Left" and "left" become different
						// keys.
						getListBySide(mSideName).add(device);
			
						// FixedOrder is kept as raw text, and a later row for the same device
						// replaces it.
						if (!mFixedOrderName.isEmpty()) {
							mFixedOrderDevices.put(device, mFixedOrderName);
						}
					}
				);
				return list;
			}
			
			private boolean isCreatedByThisImport(DbObject p) {
				Object v = p.getValue(FLDNAME_IMPORTID);
				if (v!=null) {
					UUID id = (UUID) v ;
					return id.equals(mImportID);
				}
				return false;
			}
			
			private Optional<Personality> getOrCreatePsn(String psn,
														Personality.Type pType,
														String softField,
														String value) {
				Optional<Personality> p = 
						Personality.getPersonality(rootDevicePath.getDeviceTemplate(), pType, psn);
				// A personality left by an earlier import or made by hand is deleted and
				// recreated, so each import starts with fresh domains. Later rows of this import
				// reuse the one created here.
				if (p.isPresent()) {
					//already created, reuse it 
					if (isCreatedByThisImport(p.get())) {
						return p;
					} 
					//may create duplicate one below, delete the existing one
					p.get().deleteFromDb();
				}
				//there may be duplicate keys exception, but it is the executor of the CSV File
				//to make sure the input file is good
				p = Personality.create(rootDevicePath.getDeviceTemplate(), pType, psn);
				if (p.isPresent()) {					
					p.get().setValue(FLDNAME_IMPORTID, mImportID);
					// Marks the domain kind, "core" or "io", under softField.
					p.get().setValue(softField, value);
					Color c = AUtil.colorFromString(Personality.nextColor());
					p.get().setColor(c);
				}
				return p;
			}
			
			private List<String> mErrorMsg = new LinkedList<>();
			private String getErrorMsg() {
				if (!mErrorMsg.isEmpty()) {
					return mErrorMsg.stream().collect(Collectors.joining("\n"));
				}
				return "";
			}

			/**
			 * One definition per template name and size. Its pins come from the rows of the first
			 * instance that uses it, and completeAtRow stays -1 until that instance ends.
			 */
			class TemplateDefinition {
				String template;
				DeviceTemplate.Type dType;
				long width;
				long height;

				// The first record is to define the device template
				// the first record instance is to define the device instance
				private long completeAtRow;
				String completeInstance;
				
				Set<String> pins;
				Map<String, ATransform> instanceLastTransform;
					
				//after creation
				DeviceTemplate devT;
				
				TemplateDefinition(String name, String type, long width, long height) {
					this.template = name;
					this.dType = type.equalsIgnoreCase(CORNER_CELL_TYPE_NAME) ? DeviceTemplate.Type.ENDCAP : DeviceTemplate.Type.PAD;
					this.pins = new HashSet<String>();
					this.width = width;
					this.height = height;
					
					this.completeAtRow = -1;
				}

				ATransform getInstanceLastTransform(String instanceName) {
					return this.instanceLastTransform.get(instanceName);
				}
				
				private void  removeExistingTemplate(DeviceTemplate t) {
					//also remove all the instances that derive from the existing template
					t.deleteAllTemplateInsts();
					t.deleteFromDb();
				}
				
				/**
				 * Collectors.toMap throws IllegalStateException if two instances of the template
				 * share a name.
				 */
				private void saveInstanceTransform(DeviceTemplate t) {
					this.instanceLastTransform = t.getDeviceInstances().stream()
							.collect(Collectors.toMap(Device::getName, Device::getTransform)) ;
				}
				
				DeviceTemplate createDeviceTemplate(Substrate sub) {
					// if the template to be created is already existing in the substrate
					DeviceTemplate t = DeviceTemplate.getDeviceTemplate(sub, template);
					String dbName;
					if (t != null) {
						// A template already stamped with this job's ID means the name was defined
						// twice in one file, so this definition is aborted.
						if (isCreatedByThisImport(t)) {
							ALog.logError("Template '%s' has more than one defintion!", this.template);
							throw new IllegalArgumentException();
						}
						//remove existing template + all its instances, or 
						//reuse it by getting its transform
						saveInstanceTransform(t);
						// Overwriting deletes the old template with all its instances and reuses
						// the name. Otherwise the old template is kept and the new one gets a
						// unique name.
						if (toOverwriteExistingTemplates) {
							//overwrite, use the original name
							removeExistingTemplate(t);
							dbName = template;
						} else {
							//keep the existing template
							//new created one should have a unique name
							dbName = DeviceTemplate.getUniqueName(sub, template);
						}
					} else {
						dbName = template;
					}
					
					List<String> pinNames = new LinkedList<>();
					pinNames.addAll(pins);
					devT = PartFactory.makeIOPadTemplate(rootDevicePath.getDevice(),
									width, height, pinNames, false, pinNames, 
									true, dbName, dType);
					return devT;
				}
				
				boolean sameNameAndDim(String name, long w, long h) {
					return this.template.equals(name) && 
							this.width == w && this.height == h;						
				}

				void setComplete(long row, String instance) {
					this.completeAtRow = row;
					this.completeInstance = instance;
				}

				private boolean isComplete() {
					return (this.completeAtRow >=0 ) ? true : false;
				}
				
				long getCompleteAtRow() {
					return this.completeAtRow;
				}
				
				String getCompleteInstance() {
					return this.completeInstance;
				}

				/**
				 * @param pin
				 * @return true if
				 * - pin is already added to this def, or
				 * - pin is not added to a completed def and is added 
				 *   to the incompleted def
				 * false if
				 * - pin is not added to a completed def + new pin is not 
				 *   allowed
				 */ 
				boolean addPin(String pin) {
					if (!pins.contains(pin)) {
						if (!isComplete()) {
							//could be added to the uncompleted one
							this.pins.add(pin);
						} else {
							return false;
						}
					}
					//already added or added just now
					return true;
				}
			}
			
			class TemplateDefinitionManager {
				Set<TemplateDefinition> templateDefs = new HashSet<>();
				private TemplateDefinition td = null;
				
				TemplateDefinition getTemplateDef() {
					return this.td;
				}
				
				ATransform getInstanceLastTransform(String instanceName) {
					return templateDefs.stream().map(e->e.getInstanceLastTransform(instanceName))
							.filter(Objects::nonNull).findFirst().orElse(null);
				}
				
				//Create all the templates first and 
				//keep them as DeviceTemplate object for later use
				void createTemplates() {
					Substrate sub = rootDevicePath.getSubstrate();
					templateDefs.stream().forEach( e->{
						e.createDeviceTemplate(sub);
					});
				}
				
				/**
				 * Lookup uses the definition's own name. That stays the file's name even when
				 * createDeviceTemplate gave the database template a unique name.
				 */
				DeviceTemplate getTemplate(String tName, long w, long h) {
					Optional<DeviceTemplate> t = templateDefs.stream().
							filter(e->e.sameNameAndDim(tName, w, h)).map(e->e.devT).findAny();
					if (t.isPresent() == false) {
						//the created template may have been renamed because the existing one 
						//does not have the same dimension
						String actualTemplateName = getActualName(tName, w, h);
						t = templateDefs.stream().filter(e->e.sameNameAndDim(actualTemplateName, w, h)).map(e->e.devT).findAny();
					}
					return t.isPresent() ? t.get() : null;
				}
				
				/**
				 * Closes the previous definition at the current row, which is the first row of the
				 * next instance. So only the first instance of a template can add pins to it.
				 */
				String handleInstanceNameChange(String lastInstance, String tName, 
						String wName, String hName) {
					if (td != null) {
						//to set the complete location to the current location(row)
						//and the instance of the current location(row)
						td.setComplete(mRow, lastInstance);
					}
					
					long w = unit.fromUserString(wName);
					long h = unit.fromUserString(hName);
					String actualTemplateName = getActualName(tName, w, h);
					
					Optional<TemplateDefinition>  def = getDefined(actualTemplateName, w, h);
					//get an existing one or a newly created one
					if (def.isPresent()) {
						td = def.get();
					} else {
						td = new TemplateDefinition(actualTemplateName, mDeviceTypeName, w, h);						
						templateDefs.add(td);
					}
					//if new template name is created although with the same template name from the CSV file
					return actualTemplateName;
				}
				
				boolean addPin(String pName) {
					if (pName.isEmpty()) {
						// A row without a pin name contributes the default pin "PAD".
						pName = DEFAULT_PIN_NAME;
					}
					return td.addPin(pName);
				}
					
				long getDefCompleteAt() {
					return td.getCompleteAtRow();
				}
				
				String getDefCompleteInstance() {
					return td.getCompleteInstance();
				}
				
				private Optional<TemplateDefinition> getDefined(String t, long w, long h) {
					return templateDefs.stream().filter(e->e.sameNameAndDim(t, w, h)).findAny();
				}
				
				/**
				 * Only a name already defined with a different size is renamed; the first size
				 * seen keeps the plain name. The suffix holds the converted database values, not
				 * the text from the file.
				 */
				private String getActualName(String tName, long w, long h) {
					Optional<TemplateDefinition> def = templateDefs.stream().filter(e->e.template.equals(tName))
							.findAny();
					if (def.isPresent() && !def.get().sameNameAndDim(tName, w, h)) {
						return String.format("%s_%dx%d", tName, w, h);
					}
					return tName;
				}
			}
			
			TemplateDefinitionManager defManager = new TemplateDefinitionManager();
			
			private void createAllTemplates() {
				//does the 1st pass thru the CSV file to collect all templates
				String instance = "";
				for (int i = 0; i < mDocument.getItemCount(); i++) {
					mRow = i;
					getRow(i); //for updating: mInstanceName, Template#, mPinName
					
					String actualTemplateName;
					// Only the first row of each instance chooses the template. Template name and
					// size on later rows of that instance are not read in this pass.
					if (!instance.equals(mInstanceName) || defManager.getTemplateDef() == null) {
						//A new instance to define a new template or
						//the first record is still to create the template
						actualTemplateName = defManager
								.handleInstanceNameChange(instance, templateName, mWidthName, mHeightName);
						instance = mInstanceName;
						if (!actualTemplateName.equals(templateName)) {
							log(ALog.LVL_WARN, 
								"Template '%s' is specified with different dimension. A new one '%s' would be created!",
								templateName, actualTemplateName);
						}
					}
					// A rejected pin is only warned about here. In the second pass, addDevicePin
					// still creates it on the template.
					if (!defManager.addPin(mPinName)) {
						log(ALog.LVL_WARN,  
							"New pin '%s' defined for template '%s' which has completed "
							+ "at row: %d, of instance '%s'", 
							mPinName, templateName, defManager.getDefCompleteAt(), 
							defManager.getDefCompleteInstance());
					}
				}
				defManager.createTemplates();
			}
					
			/**
			 * add a series of device instances under the root device
			 * @param template
			 * @param overwrite
			 * @return the devices added for the current row
			 */
			private List<Device> addDevices(DeviceTemplate template, OVERWRITE overwrite) {
				List<Device> list = new LinkedList<>();
				Db db = rootDevicePath.getDb();
				Device die = rootDevicePath.getDevice();
				DeviceTemplate parentTemplate = die.getTemplate();
				if (mPGCellCountName.isEmpty()) {
					Device instance = addDevice(db, template, parentTemplate, mInstanceName, overwrite);
					// addDevice returns the same Device when this job already created that name,
					// so this check keeps duplicates out of the per-row list.
					if (list.contains(instance) == false)
						list.add(instance);
				} else {
					// Without an instance name, the base is built from the domain and the net,
					// with the core domain preferred. For example, core "C1" and net "VDD" give
					// "C1/VDD/", then "C1/VDD/_0".
					String instanceNameBase = mInstanceName.isEmpty()
							? String.format("%s/%s/", 
									mCoreDomainName.isEmpty() ? mIODomainName : mCoreDomainName, 
									this.mNetName)
							: this.mInstanceName;						
					// PGCellCount N creates N instances counting down. For example, N=3 with base
					// "VDDC" gives VDDC_2, VDDC_1 and VDDC_0.
					long suffix = Long.valueOf(mPGCellCountName)-1;
					do {
						String pgInstanceName = String.format("%s_%d", instanceNameBase, suffix--);
						Device instance = addDevice(db, template, parentTemplate, pgInstanceName, overwrite);
						if (list.contains(instance) == false)
							list.add(instance);
					} while (suffix >= 0);
				}
				return list;
			}
			
			/**
			 * add a device instance under the parent template
			 * @param db
			 * @param template
			 * @param parentTemplate
			 * @param instanceName
			 * @param overwrite
			 * @return the device created by this import, either existing or newly added
			 */
			private Device addDevice(Db db, 
									 DeviceTemplate template, 
									 DeviceTemplate parentTemplate, 
									 String instanceName,
									 OVERWRITE overwrite) {	
				// An instance stamped by this import comes from an earlier row of the same cell,
				// such as its next pin, and is reused as it is.
				Device existing = Device.getChildDevice(parentTemplate, instanceName);
				if (existing != null) {
					if (isCreatedByThisImport(existing)) 
						return existing;
					
					// With NONE the old instance stays, and the new one gets a unique name below
					// with a warning.
					if (overwrite == OVERWRITE.EXISTING_INSTANCES || 
						overwrite == OVERWRITE.EXISTING_INSTANCES_REUSE_TRANSFORM) {
						//deletes the old instances
						existing.deleteFromDb();
					}
				}
				//Add a series of device instances that are under the Orbit Path
				String desiredName = Device.getUniqueName(parentTemplate, instanceName);
				if (!desiredName.equals(instanceName)) {
					log(ALog.LVL_WARN, "DUPLICATE DEVICE NAME '%s'. Create new instance under: '%s'", 
							instanceName, desiredName);
				}
				Device instance = new Device(desiredName, parentTemplate, template);
				// The transform was saved by instance name before the old template was replaced.
				// It exists only when a template of the same name was already in the substrate.
				if (overwrite == OVERWRITE.EXISTING_INSTANCES_REUSE_TRANSFORM) {
					ATransform lastTransform = defManager.getInstanceLastTransform(desiredName);
					if (lastTransform != null) {
						instance.setTransform(lastTransform);
					} else { 
						log(ALog.LVL_WARN,
							"Failed to get last transform! template:%s, instance:%s",
							template.getName(), desiredName);						
					}
				}
				db.add(instance);
				// Stamped after being added, so later rows naming this instance reuse it.
				instance.setValue(FLDNAME_IMPORTID, mImportID);
				return instance;
			}
			
			private DeviceTemplate getDeviceTemplate() {
				//check if the template exists by its name
				//check if the template exists by its dimension
				long width = unit.fromUserString(mWidthName); 
				long height = unit.fromUserString(mHeightName);
				return defManager.getTemplate(templateName, width, height);
			}
			
			private DeviceTemplate addDeviceTemplate(int i) {
				long width = unit.fromUserString(mWidthName); 
				long height = unit.fromUserString(mHeightName);
				DeviceTemplate.Type dType = mDeviceTypeName.equalsIgnoreCase(CORNER_CELL_TYPE_NAME) ? DeviceTemplate.Type.ENDCAP : DeviceTemplate.Type.PAD;
				DeviceTemplate t;
				if (this.templateName.isEmpty()) {
					t = PartFactory.makeIOPadTemplate(rootDevicePath.getDevice(), 
							width, height, DEFAULT_PIN_NAME, false, null, 
							true, null, dType);
				} else {
					t = getOrCreateTemplateWithDimension(dType, width, height);
				}
				//mark the template as created by this import
				t.setValue(FLDNAME_IMPORTID, mImportID);
				return t;
			}

			private void log(ALog.ALogLevel lvl, String format, Object ... args) {
				// mRow is the zero-based item index used by the loops, not a line number of the
				// file.
				String row = String.format("Row %d", mRow);
				ALog.log(lvl, row);
				ALog.log(lvl, format, args);
				String msg = ALog.formatString(format, args);
				msg = msg.replaceAll("%", "%%");
				this.mErrorMsg.add(row);
				this.mErrorMsg.add(msg);
			}
			
			/**
			 * @param dType
			 * @param width
			 * @param height
			 * @return If the template exist but has different width or height from the exports in the file
			 * 				- the template name from the file with appended the dimension: templateName_WxH
			 * 				- the new-created template
			 * 				 
			 */
			private DeviceTemplate getOrCreateTemplateWithDimension(DeviceTemplate.Type dType, long width, long height) {
				String desiredTemplateName = this.templateName;
				DeviceTemplate t = 
					DeviceTemplate.getDeviceTemplate(rootDevicePath.getSubstrate(), templateName);
				if (t != null) {				
					if (toOverwriteExistingTemplates && !isCreatedByThisImport(t)) {
						//remove its instances and then remove it
						t.deleteAllTemplateInsts();
						t.deleteFromDb();
					} else {
						ARect bb = t.getBB();
						if ((bb.width() == width && bb.height() == height)) {
							return t;
						} else {
							//rename
							desiredTemplateName = String.format("%s_%dx%d", this.templateName, width, height);
						}
					}
				}
				//when the template does not exist, create it
				return PartFactory.makeIOPadTemplate(rootDevicePath.getDevice(), 
						width, height, 
						DEFAULT_PIN_NAME, 
						false, null,
						true,
						desiredTemplateName, 
						dType);
			}

			/**
			 * We don't care whether the pin exists; we only care that the pin exists after this
			 * function finishes.
			 */
			private PinTemplate addDevicePin(Device d) {
				// The pin is added to the template, so every instance of that template gets it. An
				// existing pin is also forced to type IOPAD.
				PinTemplate dtp = d.getTemplate().getPinByName(mPinName);
				if (dtp==null) {
					dtp = PartFactory.makeIOPadPinTemplate(d.getTemplate(), mPinName, 
							true, null, true);
				}
				dtp.setType(PinTemplate.Type.IOPAD);
				return dtp;
			}
		}
		
		CSVtoDevices builder = new CSVtoDevices(fis);
		builder.process();
		Map<String, List<Device>> devicesBySide = builder.getDevicesBySide();
		Map<Device, String> fixedOrderDevices = builder.getFixedOrderDevices();
		String errMsg = builder.getErrorMsg();
		
		// Recorded even when rows failed; it only requires that the file was opened.
		rootDevicePath.getDeviceTemplate().setSourceFile(filePath);
		rootDevicePath.getDeviceTemplate().setSourceFileModifiedTime(file.lastModified());
    	
    	//Update all devices
    	OrbitRunTimeRules ortr = new OrbitRunTimeRules();
        // Updates every device in the database, not only the imported ones.
        ortr.updateAllDevices(db);

    	OrbitIO.getApp().refreshCurrentView(false);
    	
    	//To output Error Messages
		if (!errMsg.isEmpty()) {
			try {
				Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
				JTextArea textArea = new JTextArea(errMsg);
				JScrollPane scrollPane = new JScrollPane(textArea);
				textArea.setLineWrap(true);
				textArea.setWrapStyleWord(true);
				scrollPane.setPreferredSize(new Dimension(500, 500));
				JOptionPane pane = new JOptionPane(scrollPane, JOptionPane.WARNING_MESSAGE);
				JDialog dialog = pane.createDialog(activeWindow, "Warning");
				// Non-modal, so the import returns while the warning is shown. The messages are
				// already in the log, so a failure to show the dialog is ignored.
				dialog.setModal(false);
				dialog.setVisible(true);
			} catch (Exception ex) {
			}
		}

		if (coreDomains != null) {
			coreDomains.addAll(builder.getCoreDomains());
		}
		if (ioDomains != null) {
			ioDomains.addAll(builder.getIODomains());
		}
		// Present whenever the root path and the file were found, even if no row produced a
		// device.
		return Optional.of(new APair<>(devicesBySide, fixedOrderDevices));
	}

	
	/**
	 * Exports the placed IO cell Pads to a CSV file
	 * @param cellEntry
	 * @param filePath
	 */
	public void exportCsv(IOCellEntry cellEntry, String filePath) {
		class DevicesToCSV implements AutoCloseable {
			//in
			IOCellEntry mCellEntry;
			
			//out
			ACsvWriter mWriter;
			public DevicesToCSV(IOCellEntry cellEntry, String filePath) {
				this.mCellEntry = cellEntry;
				mWriter = ACsvWriter.open(filePath);
			}
			
			public void process() {
				if (mWriter == null)
					throw new IllegalArgumentException("Write is null.");
				writeHeader();
				writeRows();
			}

			private void writeHeader() {
				mWriter.header(
					new String[] {
							"Width",
							"Height",
							"NetName",
							"PinName",
							"TemplateName",
							"DeviceType",
							"CellInstanceName",
							"CoreDomain",
							"IODomain",
							"ParentNet",
							"Side",
							"FixedOrder",
							"PGCellCount"
					}
				);
			}
			
			private void writeRows() {
				for (IOCellEntry.CellType type : this.mCellEntry.mDevices.keySet()) {
					for (HierInst<Device> hInst: this.mCellEntry.mDevices.get(type)) {
						Device device = hInst.getDbObject();
						DeviceTemplate devT = device.getTemplate();
						IterableIterator<PinTemplate> pins = devT.getPins();
						// A device without pins still gets one row with empty net and pin.
						// Otherwise there is one row per pin, written consecutively, which keeps
						// the import rule that a device's rows are contiguous.
						if (!pins.hasNext())
							writeRow(type, hInst, null);
						else for (PinTemplate pinT : pins) {
							writeRow(type, hInst, pinT);
						}
					}
				}
			}
			
			private void writeRow(IOCellEntry.CellType type, HierInst<Device> hInst, PinTemplate pinT) {
				writeBound(hInst.getDbObject().getTemplate());
				writePin(pinT);
				writeDevice(hInst);
				// The cell type fills the Side column.
				mWriter.colObj(type);
				mWriter.endRow();
			}
			
			private void writeBound(DeviceTemplate devT) {
				ARect bound = devT.getBounds().getBounds();
				String widthStr = unit.toUserStr(bound.width());
				String heightStr = unit.toUserStr(bound.height());
				mWriter.colsData(new String[] {widthStr, heightStr});
			}
			
			private void writePin(PinTemplate pinT) {
				String netName = "", pinName = "";
				if (pinT != null) {
					// The net name comes from the pin template's net and is left empty when that
					// net is unused.
					Net net = pinT.getNet();
					if (net != null && !net.isUnused()) {
						netName = net.getName();
					}
					pinName = pinT.getName();
				}
				mWriter.colsData(new String[] {netName, pinName});
			}
			
			private void writeDevice(HierInst<Device> hInst) {
				Device device = hInst.getDbObject();
				DeviceTemplate devT = device.getTemplate();
				String templateName = devT.getName();
				String deviceType = device.getType().toString().toUpperCase();
				String instanceName = device.getName();
				Personality ioDomain = mCellEntry.getIODomain(hInst);
				Personality coreDomain = mCellEntry.getCoreDomain(hInst);
				String ioDomainName = ioDomain == null ? "" : ioDomain.getName();
				String coreDomainName = coreDomain == null ? "" : coreDomain.getName();
				Net parentNet = device.getNet();
				String parentNetName = (parentNet!=null && !parentNet.isUnused()) ? parentNet.getName() : "";
				mWriter.colsData(new String[] {templateName, deviceType, instanceName, ioDomainName, coreDomainName, parentNetName});
			}

			@Override
			public void close() throws Exception {
				mWriter.close();
			}
		}

		try (DevicesToCSV builder = new DevicesToCSV(cellEntry, filePath)) {
	        builder.process();
		} catch (Exception e) {
			// On failure only an info message is logged, and the finish message is skipped.
			ALog.logInfo("Error in exporting to %s", filePath);
			return;
		}
		ALog.logInfo("Finish exporting to %s", filePath);
	}

	/**
	 * Imports with no ignored categories, overwriting templates and reusing transforms. It then
	 * logs the devices per side with their fixed order, and the domains.
	 */
	static public void testImportCSVGeneral(String diePathString, String filePath) {
	    IOCellSerializer iovs = new IOCellSerializer();
	    Set<Personality> coreDomains = new HashSet<>();
	    Set<Personality> ioDomains = new HashSet<>();
    	Optional<APair<Map<String, List<Device>>, Map<Device, String>>> r = iovs.
		    		importCSV(diePathString, 
		    					filePath, 
		    					Collections.emptyList(), 
		    					OVERWRITE.EXISTING_INSTANCES_REUSE_TRANSFORM, 
		    					true,
		    					coreDomains,
		    					ioDomains);
    	if (r.isPresent()) {
    		Map<String, List<Device>> devicesBySide = r.get().first;
    		Map<Device, String> fixedOrderDevices = r.get().second;
        	devicesBySide.entrySet().stream().forEach(e->{
        			ALog.logInfo("Side %s - %d", e.getKey(), e.getValue().size());
        			e.getValue().stream().forEach(d->{
        				String fixedOrder = fixedOrderDevices.get(d);
        				if (fixedOrder == null)
        					fixedOrder = "";
        				ALog.logInfo(" %s %s", d.getName(), fixedOrder);
        			});
        	});
        	ALog.logInfo("Core Domains:");
        	coreDomains.stream().forEach(p->{ ALog.logInfo(" %s", p); });
        	ALog.logInfo("IO Domains:");
        	ioDomains.stream().forEach(p->{ ALog.logInfo(" %s", p); });
    	} else {
    		ALog.logError("FAILED TO importCSV_General");
    	}			
    }

}

/*
 * Imports a UPD text file into the current Orbit database by serving as the processor for an
 * UpdReader: importUpd configures an instance, hands it to the reader and bins all devices
 * afterwards. initialize builds a placeholder root device with its own substrate and template, and
 * turns database history and listeners off. processObject turns each parsed object into a database
 * object through processEvent and wraps it in an ObjectTracker chain that mirrors the file's
 * nesting. Relations whose targets may not exist yet, vias, wires and metals are queued in fields,
 * and complete resolves them in a fixed order before turning history and listeners back on. The
 * field parsers convert coordinates and geometry to database units with factors taken from the
 * design object.
 */
package com.velvevik.orbit.updio;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbLoader;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.Type;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOutlineGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.updio.UpdPropertyParser.ObjectValueIterator;
import com.velvevik.orbit.updio.UpdReader.RelationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class UpdToDbProcessor extends UpdReader.Processor implements DbLoader {
	
	/**
	 * Root device name used by initialize when no name, or only a blank one, was given.
	 */
	public static final String	DEFAULT_ROOTDEVNAME	= "UPDDesign";

	
	/**
	 * Returns false without touching the database when the file is unreadable or there is no
	 * current database, and returns false as well when the reader fails. A null templateType keeps
	 * the default of Type.PACKAGE. The processor is registered with the reader before read so that
	 * createDeviceTemplate can record the source file path.
	 */
	public static boolean importUpd (String filePath, String rootDeviceName, 
									String deviceTemplatePrefix, Type templateType, boolean readWires)
	{
		File		f;
		
		f = new File (filePath);
		if (!f.canRead()) {
			ALog.logError ("Cannot read '%s'.", filePath);
			return (false);
		}
		
		Db			db;
		
		db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError ("Cannot import '%s', there is no current database.", filePath);
			return (false);
		}
		
		UpdToDbProcessor		dbProcessor;
		
		dbProcessor = new UpdToDbProcessor (db);
		dbProcessor.setRootDeviceName (rootDeviceName);
		dbProcessor.setDeviceTemplatePrefix (deviceTemplatePrefix);
		if (templateType != null)
			dbProcessor.setSubstrateType (templateType);
		dbProcessor.setReadWires (readWires);
		
		UpdReader		updReader;
		
		updReader = new UpdReader (f, dbProcessor);
		dbProcessor.registerReader (updReader);
		
		ALog.logInfo ("Reading '%s'.", f.getPath());
		if (!updReader.read())
			return (false);
		
		Design			d;
		
		d = Design.getDesign (db);
		// Fix up all device extents
		d.binAllDevices();
		return (true);
	}
	
	
	/**
	 * Registers a parser for each field whose text holds coordinates, geometry, rectangles,
	 * integer arrays or the resolution list; a null object type makes the parser apply to that
	 * field on any object, while a named type limits it to that object. Fields without a parser
	 * reach processEvent as plain strings.
	 */
	public UpdToDbProcessor (Db db) {
		mDb = db;
		addParser (null, "Center", parseCoordinate);
		addParser (null, "CenterOrgAdj", parseCoordinate);
		addParser (null, "Dorigin", parseCoordinate);
		addParser (null, "DOrigin", parseCoordinate);
		addParser (null, "GluePt", parseCoordinate);
		addParser (null, "NudgeOrigin", parseCoordinate);
		addParser (null, "Pin1OrgAdj", parseCoordinate);
		addParser (null, "Pt", parseCoordinate);
		addParser (null, "AlternateBody", parseGeometry);		
		addParser (null, "Geom", parseGeometry);
		addParser (null, "Geometry", parseGeometry);
		addParser (null, "BodyOutlinePolygon", parseGeometry);
		addParser (null, "BoundRect", parseRect);
		addParser ("component", "GroupDs", parseCoordinate);
		addParser ("component", "PinBoundRect", parseGeometry);
		addParser ("esegment", "X1Y1", parseCoordinate);
		addParser ("esegment", "X2Y2", parseCoordinate);
		addParser ("model", "Interconnects", parseLinkedVertexList);
		addParser ("modelelem", "RelLoc", parseCoordinate);
		addParser ("modelelem", "NetNums", parseArrayInt);
		addParser ("smartmetal", "HatchGeom", parseGeometry);
		addParser ("design", "resolution", parseDesignResolution);
	}
	
	
	/**
	 * Blank names are stored as null so that initialize falls back to DEFAULT_ROOTDEVNAME. The
	 * changed flag is set on every call, even a blank one, and finishDeviceCreation uses it to
	 * rename a promoted component.
	 */
	public void setRootDeviceName (String name) {
		name = name.trim();
		if (name.length() == 0)
			name = null;		
		mRootDeviceName = name;
		mDevicenameChanged = true;
	}
	
	
	/**
	 * A blank prefix becomes null, which makes getDeviceTemplateName return template names
	 * unchanged.
	 */
	public void setDeviceTemplatePrefix (String prefix) {
		prefix = prefix.trim();
		if (prefix.length() == 0)
			prefix = null;
		mDeviceTemplatePrefix = prefix;
	}
	
	
	public void setSubstrateType (Type t) {
		mTemplateType = t;
	}
	
	
	public void setReadWires (boolean readWires) {
		mReadWires = readWires;
	}

	
	/**
	 * Must run before any processEvent call, because the component, layer, padstack and diffpair
	 * branches use the root device, substrate and template created here. History and listeners
	 * stay off until complete turns them back on.
	 */
	public void initialize() {
		mDb.setActiveLoader (this);
		mDb.setHistoryEnabled (false);
		mDb.setListenersEnabled (false);
		
		if (mRootDeviceName == null)
			mRootDeviceName = DEFAULT_ROOTDEVNAME;
		
		Design			design;
		
		design = Design.getDesign (mDb);
		
		String		origName = mRootDeviceName;
		// The root name is made unique within the design, and a log message records any change, so
		// that several imports can coexist.
		mRootDeviceName = Device.getUniqueName (design, mRootDeviceName);
		if (origName != null && !origName.equals (mRootDeviceName))
			ALog.logInfo ("A root device named '%s' already exists, the new root device name was changed to '%s'.", 
				origName, mRootDeviceName);
		
		// create a unique substrate name for the root device
		// (only if current substrate name is used)
		String		substrateName;
		// Example: a root named "Board" gets the substrate "UPD_Board_Substrate", while "UPD_X"
		// becomes "UPD_X_Substrate" with no second prefix; getUniqueName then resolves any clash.
		substrateName = mRootDeviceName;
		if (!substrateName.startsWith ("UPD_"))
			substrateName = "UPD_" + substrateName;
		substrateName = substrateName + "_Substrate";
		substrateName = Substrate.getUniqueName (mDb, substrateName);
		
		// create the root device
		mSubstrate = createSubstrate (substrateName);
		mDeviceTemplate = DeviceTemplate.create (mSubstrate, mRootDeviceName, false);
		mDeviceTemplate.setType (mTemplateType);
		mRootDevice = Device.create (mDb, mRootDeviceName, mDeviceTemplate, design);		
	}

	
	/**
	 * Field values are parsed first so that processEvent receives typed coordinates and geometry.
	 * The tracker returned here becomes the parent of nested objects and relations, and it is
	 * built even when processEvent returns null, which keeps the nesting chain unbroken.
	 */
	public Object processObject (UpdReader.ObjectInfo oi) throws UpdReader.InvalidDataException {
		HashMap<String, Object> values = mPropParser.parseFieldProps (oi);
		
		DbObject dbo = processEvent ((ObjectTracker)oi.mParent, oi.mObjectType, values);
				
		ObjectTracker ot = new ObjectTracker (oi.mObjectType, dbo, (ObjectTracker)oi.mParent);
		return ot;
	}

	
	/**
	 * A few relations are resolved at once: a device's package and a device template's layer
	 * return early and are never queued. A diffpair's net and a footprint pin's padstack are
	 * recorded here and then still fall through to the deferred queue, as is every relation that
	 * matched no case.
	 */
	public void processRelation (UpdReader.RelationInfo relInfo) {
		ObjectTracker parent;
		
		parent = (ObjectTracker)relInfo.mParent;
		
		mainCheck: {
			// Because these branches are tested in order, a Device or DeviceTemplate parent never
			// reaches the diffpair or footprintdefpin tests, even when its relation type matched
			// nothing.
			if (parent.mDbo instanceof Device) {
				if (relInfo.mRelObjType.equals ("package")) {
					DeviceTemplate dt = getDeviceTemplate (relInfo.mRelObjName);
					if (dt != null)
						((Device)parent.mDbo).setTemplate (dt);
					// Don't defer this relation
					return;
				}
			} else if (parent.mDbo instanceof DeviceTemplate) {
				DeviceTemplate dt = (DeviceTemplate)parent.mDbo;
				Substrate s = dt.getSubstrate();
				if (s != null && relInfo.mRelObjType.equals ("layer")) {
					String layerName = relInfo.mRelObjName;
					if (s.getLayer (layerName) == null)
						createLayer (s, layerName);
					// Don't process any more for this relation
					return;
				}
			} else if (parent.mObjType.equalsIgnoreCase ("diffpair")) {
				if (relInfo.mRelObjType.equalsIgnoreCase ("net")) {
					String netName = relInfo.mRelObjName;

					// Only nets created from design-level net objects are searched, and the first
					// one with the same name wins.
					for (Net net : mCreatedDesignNets) {
						if (net.getName().equals (netName)) {
							if (parent.mDbo instanceof Personality)
								net.assignToPersonality ((Personality)parent.mDbo, null);
							break mainCheck;
						}
					}
				}
			} else if (parent.mObjType.equalsIgnoreCase ("footprintdefpin")) {
				if (relInfo.mRelObjType.equalsIgnoreCase ("padstack")) {
					String padstackName = relInfo.mRelObjName;
					
					// look for padstacks that have been renamed during open on a previous relation
					String newPadstackName = mOrigPadstackName2PadTemplateName.get (padstackName);
					if (newPadstackName != null)
						padstackName = newPadstackName;
					// Record the substrate of the enclosing device template for the matching padstack
					PadTemplate pt;
											
					for (Iterator it = mCreatedPadTemplates.keySet().iterator(); it.hasNext(); ) {
						pt = (PadTemplate)it.next();
						if (pt.getName().equals (padstackName)) {
							// Now we found a padstack, let's see if we can trace it to a substrate
							DeviceTemplate dt = null;
							for (ObjectTracker ancester = parent; dt == null || ancester.mParent == null; ancester = ancester.mParent) {
								if (ancester.mDbo instanceof DeviceTemplate)
									dt = (DeviceTemplate)ancester.mDbo;
							}
							// The substrate recorded here lets processDeferredRelations give a
							// padstack's layer shapes the substrate of the partition that uses it.
							Substrate s = dt.getSubstrate();
							if (s != null) {
								ArrayList<Substrate> subs = mCreatedPadTemplates.get (pt);
								if (!subs.contains (s))
									subs.add (s);
							}
							break mainCheck;
						}
					}
				}
			}
		}
		
		// Hold independent relation objects for later
		// since the referenced objects may not yet exist
		UpdReader.RelationInfo				deferRelInfo = new UpdReader.RelationInfo (relInfo);
		mDeferredRelations.add (deferRelInfo);
	}
	
	
	/**
	 * The order matters: the root device and its nets must be final before pin instances are
	 * resolved against the root template's children, and vias need the root nets. Deferred
	 * relations need the pin instances and vias, and layer order and origin shifts come after the
	 * relations create layers and pin templates.
	 */
	public void complete() {

		finishDeviceCreation();		
		finishPinCreation();
		finishViaCreation();
		processDeferredRelations();
		fixLayerOrder();
		fixUpUPDOriginMess();
		// the wire creation needs the net relation
		finishWireCreation();
		// the metal creation needs the layer relation
		finishMetalCreation();
		
		mDb.setActiveLoader (null);	
		
		mDb.setListenersEnabled (true);
		mDb.setHistoryEnabled (true);				
	}
	
	
	public DbObject processEvent (ObjectTracker parent, String objType, HashMap<String, Object> values) {
		// The design object sets the unit factors that all later coordinate parsing depends on.
		// InternalPerInch takes priority over the resolution list. Example: the tokens "dbu 100000
		// length mil" give 100000 units per inch, so mUPDPerMicron becomes about 3.937 and
		// mUpdMicronPerUser becomes 25.4.
		if (objType.equals ("design")) {			
			// default resolution
			double dbuPerInch = 2540000;

			if (values.get ("InternalPerInch") != null) {
				String s = (String)values.get ("InternalPerInch");
				dbuPerInch = Double.parseDouble (s);
			} else if (values.get ("resolution") != null) {
				LinkedList<String> vals = (LinkedList<String>)values.get ("resolution");
				int idxDbu = vals.indexOf ("dbu");
				if (idxDbu >= 0 && vals.size() > idxDbu + 1)
					dbuPerInch = Double.parseDouble (vals.get (idxDbu + 1));
				int idxLength = vals.indexOf ("length");
				if (idxLength >= 0 && vals.size() > idxLength + 1) {
					String updLength = vals.get (idxLength + 1);
					if (updLength.equals ("1/10-mil"))
						mUpdMicronPerUser = 2.54;
					else if (updLength.equals ("micro-inch"))
						mUpdMicronPerUser = 0.0254;
					else if (updLength.equals ("mil"))
						mUpdMicronPerUser = 25.4;
					else if (updLength.equals ("inch"))
						mUpdMicronPerUser = 25400.0;
					else if (updLength.equals ("micron"))
						mUpdMicronPerUser = 1.0;
					else if (updLength.equals ("mm"))
						mUpdMicronPerUser = 1000.0;
					else if (updLength.equals ("cm"))
						mUpdMicronPerUser = 10000.0;
				}
			}			
			// With the default of 2540000 units per inch this gives 100 units per micron.
			mUPDPerMicron = dbuPerInch / 25400.0;
			Design				design;
			design = Design.getDesign (mDb);
			if (design == null)
				design = Design.create (mDb);
			// The database's internal scale is read back so that the later updUser2Db and updDb2Db
			// conversions end in this database's units.
			mInternalPerMicron = design.getInternalPerMicron();
			return (design);
		} else if (objType.equals ("component")) {
			Device				d;
			
			// Each component starts as a child of the placeholder root. finishDeviceCreation later
			// either reparents it or promotes it to be the root itself.
			d = new Device ((String)values.get ("Name"), mRootDevice, null);
			d.setLoc ((APoint2D)values.get ("DOrigin"));

			String					placed = (String)values.get ("IsPlaced");
			if (placed != null) {
				if (placed.equals ("1"))
					d.setIsPlaced (true);
			}
			
			String					rot = (String)values.get ("Rot");
			if (rot != null) {
				float r = Float.parseFloat (rot);
				// the rotation angle is negated in UPD
				r = (360.0f - r) % 360.0f;
				d.setRotate (r);
			}
			
			String				mm = (String)values.get ("MountingMethodName");
			if (mm != null) {
				if (mm.equals ("Default_MIRROR") || mm.equals ("Default_BOTTOM"))
					d.setMirror (true);				
			}
			
			String				isFixed;	

			isFixed = (String)values.get ("IsFixed");
			if (isFixed != null) {
				if (isFixed.equals ("1"))
					d.setIsFixed (true);
			}
						
			mDb.add (d);
			
			String					relToOrigin;

			relToOrigin = (String)values.get ("DOriginRelTo");
			// Devices whose origin is given relative to the reference pin have their template
			// bounds shifted later by fixUpUPDOriginMess.
			if ("reference_pin".equals (relToOrigin))
				mFixUpDevicesOrigins.add (d);

			mCreatedDevices.add (d);
						
			return (d);
		} else if (objType.equals ("pin")) {
			String				pinType;
			
			pinType = (String)values.get ("p_type");
			
			// Vias are created once all nets exist
			if (pinType != null && pinType.equals ("via"))
				mDeferredVias.add (values);
			else {
				String			pinName;
				
				pinName = (String)values.get ("Name");
				if (pinName != null) {
					PinInstance					dp;
					
					dp = new PinInstance (pinName, null, null);
					// A later pin with the same name replaces the earlier entry in the map, so
					// only the last one gets added by finishPinCreation.
					mCreatedPinInstances.put (pinName, dp);
					return (dp);
				}
			}
		} else if (objType.equals ("footprintdef")) {
			assert (parent.mObjType.equals ("package"));
			String				thisMMName;

			thisMMName = (String)values.get ("MountingMethodName");
			
			// Ignore anything other than top
			if (thisMMName != null && thisMMName.compareTo ("Default_TOP") == 0) {
				AGeom				g;
				
				g = (AGeom)values.get ("BodyOutlinePolygon");
				if (g == null)
					g = (AGeom)values.get ("AlternateBody");

				assert (g != null);
				if (g != null) {
					((DeviceTemplate)parent.mDbo).setBounds (g);
				}
				
				return (parent.mDbo);
			}
		} else if (objType.equals ("footprintdefpin")) {
			DeviceTemplate				dt;
			
			dt = (DeviceTemplate)parent.getDbo();
			if (dt == null)
				return (null);
			
			PinTemplate					dtp;
			int							pinNum;
			
			// The counter advances for every footprint pin, named or not, so a blank name falls
			// back to the pin's 1-based position in its template, e.g. Pin3 for the third.
			pinNum = getNextPinNum (dt);
			
			String						name;
			
			name = "" + values.get ("UserName");
			name = name.trim();
			if (name.length() == 0)
				name = "Pin" + pinNum;
			
			Net			net;

			// A pin with no default net name is placed on the template's unused net. A named net
			// is reused when the template already has it, otherwise it is created.
			net = dt.getNetUnused();
			String					netName;
			netName = "" + values.get ("DefaultNetName");
			netName = netName.trim();
			
			if (netName.length() != 0) {
				net = dt.getNet (netName);
				if (net == null) {
					net = new Net (dt, netName);
					mDb.add (net);
				}
			}
			
			assert (net != null);
			
			dtp = createPinTemplate (name, net);

			APoint2D loc = (APoint2D)values.get ("Pt");
			
			dtp.setLoc (loc);
			
			String						strRot;
			
			strRot = (String)values.get ("PadstackRot");			
			if (strRot != null) {
				float r = Float.parseFloat (strRot);
				// the rotation angle is negated in UPD
				r = (360.0f - r) % 360.0f;
				dtp.setRotate (r);
			}
			
			String					isPin1;

			// Set pin1 from the IsPin1 flag
			isPin1 = (String)values.get ("IsPin1");
			if (isPin1 != null && isPin1.equals ("1"))
				dtp.setIsPin1 (true);
						
			return (dtp);
		} else if (objType.equals ("layer")) {
			String						name;
			
			name = (String)values.get ("Name");
			Layer								l;
			
			// Layers are looked up by name first, since a device template's layer relation may
			// already have created the same layer through processRelation.
			l = mSubstrate.getLayer (name);
			if (l == null)
				l = createLayer (mSubstrate, name);
			
			// Thickness is a length in user units, so it is converted to database units when it
			// arrives as text.
			setNotNull (l, "thickness", values.get ("Thickness"), true);
			
			String					layerType;

			layerType = (String)values.get ("Type");
			if (layerType != null)
				l.setType (layerType);
			
			return (l);
			
		} else if (objType.equals ("partition_layer")) {
			// The same layer name is added to the substrate of each partition read so far;
			// partitions read after this object do not get it.
			for (DeviceTemplate dt : mPartitions) {
				Substrate s = dt.getSubstrate();
				createLayer (s, (String)values.get ("layer"));
			}
			// I don't expect this object to relate to anything in Orbit
			return (null);
		} else if (objType.equals ("net")) {
			Net								net;
			
			// Design nets are created without a device template; finishDeviceCreation attaches
			// each one to the root template or deletes it.
			net = new Net (null, (String)values.get ("Name"));
			mDb.add (net);
			mCreatedDesignNets.add (net);
			return (net);
		} else if (objType.equals ("diffpair")) {
			// Only a diffpair nested inside another diffpair becomes a personality on the root
			// template; otherwise the branch falls through and returns null.
			if (parent.mObjType.equals ("diffpair"))
			{
				Personality netPersonality = Personality.createDiffPair ((String)values.get ("Name"),
						mDeviceTemplate);
				return (netPersonality);
			}	
		} else if (objType.equals ("package")) {
			DeviceTemplate							dt;

			dt = createDeviceTemplate ("" + values.get ("Name"));
			
			// until we know different
			dt.setType (Type.PACKAGEDDIE);
			
			mDb.add (dt);						
			
			// save upd type
			Object					type;
			type = values.get ("type");
			if (type != null) {
				dt.setValue ("UPDPackageType", "" + type);
				if (type.equals ("die"))
					dt.setType (Type.DIE);
				else if (type.equals ("package"))
					dt.setType (Type.PACKAGE);
			}
	
			return (dt);
		} else if (objType.equals ("padstack")) {
			PadTemplate								pt;
			String									name;
			
			name = (String)values.get ("Name");
			// PadTemplate.create may return a template with a different name when the name is
			// taken; the rename is recorded so later padstack references by the original name
			// still resolve.
			pt = PadTemplate.create (mDb, mSubstrate, name);
			if (!pt.getName().equals (name))
				// record any renaming					
				mOrigPadstackName2PadTemplateName.put (name, pt.getName());
			// Hold on to this, we can trace it back to the partition in the case of "footprintdefpin" being processed
			mCreatedPadTemplates.put (pt, new ArrayList<Substrate>());
			return (pt);
		} else if (objType.equals ("partition")) {
			DeviceTemplate			dt;
			String					name;
			
			// The partition called "Design" re-uses the existing root device template.
			name = "" + values.get ("Name");
			// Objects nested under the "Design" partition attach to the root template instead of a
			// new one.
			if (name.equals ("Design"))
				return (mRootDevice.getTemplate());
			else {
				// Example: a partition named "Core" becomes the template "UPDPartition-Core", with
				// the template prefix added in front when one is set.
				String dtName = formatUpdPartitionName ("" + values.get ("Name"));
				dt = createDeviceTemplate (dtName);
				mPartitions.add (dt);
				mDb.add (dt);				
				return (dt);
			}
		} else if (objType.equals ("shape")) {
			if (parent.mObjType.equals ("pattern")) {
				if (parent.mParent.mObjType.equals ("padstack")) {
					AGeom				geom;

					geom = (AGeom)values.get ("Geom");
					// We don't know the layer yet.
					LayerShape ls =  LayerShape.create (mDb, null, parent.mParent.getDbo(), geom);
					return (ls);
					
				}
			} else if (parent.mObjType.equals ("partition")) {
				AGeom geom = (AGeom)values.get ("Geom");
				if (geom != null) {
					((DeviceTemplate)parent.getDbo()).setBounds (geom);
				}
			} else if (parent.mObjType.equals ("wire")) {
				// The wire tracker exists only when the wire branch below created a Wire;
				// otherwise mDbo is null and no path is set.
				if (parent.mParent.mObjType.equals("wiring") && parent.mParent.mParent.mObjType.equals("design")) {
					Wire wire = (Wire) parent.mDbo;
					if (wire != null) {
						AGeom geom = (AGeom)values.get ("Geom");
						assert (geom instanceof APath);
						if (geom instanceof APath) {
							APath path = (APath) geom;
							wire.setPath (path);
						}
						return wire;						
					}
				}
			} else if (parent.mObjType.equals ("smartmetal")) {
				Metal metal = (Metal) parent.mDbo;
				if (metal != null) {
					AGeom geom = (AGeom)values.get ("Geom");
					metal.setGeom (geom);
					return metal;					
				}
			}
		} else if (objType.equals ("wire")) {
			// When wire reading is off, wire objects and their shapes produce no database objects.
			if (mReadWires) {
				if (parent.mObjType.equals ("wiring") && parent.mParent.mObjType.equals ("design")) {
					Wire wire = new Wire (null, null, null); // layer, net, path
					
					Object net_num = values.get ("net_num"); 
					String netName = (net_num == null) ? null : net_num.toString();
					if (netName != null && netName.length() > 0) {
						// Add the net_num property for relation processing
						RelationInfo ri = new RelationInfo ();
						ri.mParent = new ObjectTracker ("wire", wire, parent);
						ri.mRelObjType = "net_num";
						ri.mRelObjName = netName;
						mDeferredRelations.add (ri);
					}
					mDb.add (wire);
					mCreatedWires.add (wire);
					return wire;
				}
			}
		} else if (objType.equals ("smartmetal")) {
			// Only a smartmetal nested directly inside a smartmetal under the design becomes a
			// Metal; its layer and net come from deferred relations.
			if (parent != null && parent.mObjType.equals ("smartmetal") && parent.mParent != null && parent.mParent.mObjType.equals ("design")) {
				Metal metal = new Metal (null, null); // layer, net
				
				mDb.add (metal);
				mCreatedMetals.add (metal);
				return metal;
			}
		}		
		return (null);
	}
	
	
	/**
	 * Null values are ignored, so a missing field never overwrites a default. A value that is not
	 * a String is stored unchanged; a String is turned into database units when toDbu is set and
	 * is otherwise parsed by the field definition.
	 */
	protected void setNotNull (DbObject dbo, String field, Object val, boolean toDbu) {
		if (val == null)
			return;
		DbClass	dbc;

		dbc = mDb.getDbClass (dbo.getClass());
		DbFieldDef			fd;
		
		fd = dbc.getField (field);
		if (fd == null) {
			assert (false): "Invalid field specified";
			return;
		}
		
		if (fd.getClass().equals (String.class) || !val.getClass().equals (String.class))
			dbo.setValue (field, val);
		else {
			if (toDbu) {
				long l = updUser2Db ((String)val);
				dbo.setValue (field, l);
			} else
				fd.setValueFromString (dbo, (String)val);
		}
	}
	
	
	protected void addParser (String objType, String field, UpdPropertyParser.Parser parser) {
		mPropParser.addParser (objType, field, parser);
	}
	
	
	/**
	 * Converts a value in the file's database units. Example: with 100 units per micron and 1000
	 * internal units per micron, "500" becomes 5 microns and so 5000. The result is truncated
	 * toward zero.
	 */
	public long updDb2Db (String val) {
		long				v;
		
		v = (long)(Double.parseDouble (val) / mUPDPerMicron * mInternalPerMicron);
		return (v);
	}
	
	
	/**
	 * Converts a value in user units. Example: with mil units (25.4 microns each) and 1000
	 * internal units per micron, "2" gives 2 × 25.4 × 1000 = 50800. The result is truncated toward
	 * zero.
	 */
	public long updUser2Db (String val) {
		long				v;
		
		v = (long)(Double.parseDouble (val) * mUpdMicronPerUser * mInternalPerMicron);
		return (v);
	}

	
	/**
	 * Peeks without consuming, so variable-length point lists stop at the first token that is not
	 * a number, or at the end of the values.
	 */
	protected boolean hasNextNumber (ObjectValueIterator ovi) {
		if (!ovi.hasNext())
			return (false);
		
		String						s;
		
		s = ovi.peek();
		try {
			Double.parseDouble (s);
			return (true);
		} catch (NumberFormatException nfe) {
			return (false);
		}
	}
	
	
	/**
	 * Same peek test as hasNextNumber, but accepts only integer text.
	 */
	protected boolean hasNextLong (ObjectValueIterator ovi) {
		if (!ovi.hasNext())
			return (false);
		
		String						s;
		
		s = ovi.peek();
		try {
			Long.parseLong (s);
			return (true);
		} catch (NumberFormatException nfe) {
			return (false);
		}
	}
	
	
	/**
	 * Counts footprint pins per device template starting at 1, e.g. the first call for a template
	 * returns 1 and the second returns 2.
	 */
	protected int getNextPinNum (DeviceTemplate dt) {
		Integer countForDevTemplate = mDeviceTemplate2PinCount.get (dt);
		
		if (countForDevTemplate == null)
			countForDevTemplate = 0;
		
		countForDevTemplate++;
		mDeviceTemplate2PinCount.put (dt, countForDevTemplate);
		
		return (countForDevTemplate);
	}
	
	
	/**
	 * Records each parsed object's type and database object together with its enclosing object, so
	 * that processEvent and the relation code can test the nesting, e.g. shape, pattern, padstack.
	 * A null parent is replaced by NoParent, so one step up from any real tracker never yields
	 * null.
	 */
	protected static class ObjectTracker {
		public ObjectTracker (String objType, DbObject dbo, ObjectTracker parent) {
			mObjType = (objType != null) ? objType : "";
			mDbo = dbo;
			mParent = (parent != null) ? parent : NoParent;
		}
		
		
		public String getObjType() {
			return (mObjType);
		}
		
		
		public DbObject getDbo() {
			return (mDbo);
		}
		
		
		public Object getParent() {
			return (mParent);
		}
		
		
		/**
		 * Returns null at the top of the chain, where the parent is the NoParent sentinel.
		 */
		public DbObject getParentDbo() {
			return (mParent == NoParent ? null : mParent.getDbo());
		}
		
		
		public String toString() {
			String			parentDesc;
			parentDesc = (mParent == NoParent ? "" : ", " + mParent.toString());
			return (String.format ("'%s'%s", mObjType, parentDesc));
		}
		
		protected String		mObjType;
		protected DbObject		mDbo;
		protected ObjectTracker mParent;
		
		/**
		 * Sentinel with an empty type, so type comparisons on it simply fail. Its own mParent is
		 * null, because the static field is still unassigned while its constructor runs; this null
		 * is what ends the upward walk in processDeferredRelations.
		 */
		protected static ObjectTracker NoParent = new ObjectTracker (null, null, null) {
			public Object getParent() {
				return (this);
			}
			
			public String toString() {
				return ("None");
			}
		};
	} // class ObjectTracker

	
	// Specialized parsers
	protected UpdPropertyParser.Parser parseCoordinate = new CoordinateParser();
	/**
	 * Consumes exactly two tokens, x then y, in user units.
	 */
	public class CoordinateParser implements UpdPropertyParser.Parser {
		public Object parse (ObjectValueIterator vals) {
			long						x, y;
			
			x = updUser2Db (vals.next());
			y = updUser2Db (vals.next());
			return (new APoint2D (x, y));
		}
	} // CoordinateParser
	
	
	protected UpdPropertyParser.Parser parseRect = new RectagleParser();
	/**
	 * Consumes four tokens in user units, passed to ARect in file order.
	 */
	public class RectagleParser implements UpdPropertyParser.Parser {
		public Object parse (ObjectValueIterator vals) {
			long						x1, y1, x2, y2;
			
			x1 = updUser2Db (vals.next());
			y1 = updUser2Db (vals.next());
			x2 = updUser2Db (vals.next());
			y2 = updUser2Db (vals.next());
			return (new ARect (x1, y1, x2, y2));
		}
	} // RectangleParser
		
	
	protected UpdPropertyParser.Parser parseGeometry = new GeometryParser();
	public class GeometryParser implements UpdPropertyParser.Parser {
		public GeometryParser () {
		}
		
		
		/**
		 * Reads a type token followed by the values for that type, consuming exactly the tokens it
		 * uses, so that complex geometries can recurse into the same iterator. An unknown or
		 * missing type throws InvalidDataException, which aborts processing of the object.
		 */
		public Object parse (ObjectValueIterator vals) throws UpdReader.InvalidDataException {
			if (!vals.hasNext()) {
				assert (false): "No type specified during geometry read.";
				ALog.logError ("No type specified during geometry read.");
				throw new UpdReader.InvalidDataException();
			}
			
			String						gType;

			gType = vals.next();
			if (gType.equals ("rect")) {
				return (new ARect (updUser2Db (vals.next()), updUser2Db (vals.next()), 
					updUser2Db (vals.next()), updUser2Db (vals.next())));
			} else if (gType.equals ("circle")) {
				return (new ACircle (updUser2Db (vals.next()), updUser2Db (vals.next()), 
					updUser2Db (vals.next())));
			} else if (gType.equals ("line")) {
				return (new ALine (updUser2Db (vals.next()), updUser2Db (vals.next()), 
					updUser2Db (vals.next()), updUser2Db (vals.next())));
			} else if (gType.equals ("arc")) {
				if (!mArcWarningIssued) {
					ALog.logWarn ("The UPD design contains arc shapes that are not currently supported, they are being converted to standard paths.");
					mArcWarningIssued = true;
				}
				// TODO: Need to implement arcs when orbit supports them
				
				// Map arcs to standard path until then, just in the presence of an arc within the importer
				APath						p;

				p = new APath();
				// Three vertices are read, six tokens in all, followed by two width tokens.
				for (int i = 0; i < 3; i++)
					p.addPoint (updUser2Db (vals.next()), updUser2Db (vals.next()));
				
				long					w1, w2, w;
				w1 = updUser2Db (vals.next());
				w2 = updUser2Db (vals.next());
				// Example: widths 100 and -300 give (100 + 300) / 2 = 200.
				w = Math.round ((Math.abs ((double) w1) + Math.abs ((double) w2)) / 2.0);
				p.setWidth (w);
				return (p);
			} else if (gType.equals ("arcpath")) {
				if (!mArcPathWarningIssued) {
					ALog.logWarn ("The UPD design contains arcpath shapes that are not currently supported, they are being converted to standard paths.");
					mArcPathWarningIssued = true;
				}
				
				APath						p;

				p = new APath();
				
				// Each vertex takes four tokens, x, y, width and flags, plus one more when bit 2
				// of the flags is set.
				while (hasNextNumber (vals)) {
					p.addPoint (updUser2Db (vals.next()), updUser2Db (vals.next()));
					
					// Width is taken from the first point only
					long						w;
					
					w = updUser2Db (vals.next());
					if (p.getPointCount() == 1)
						p.setWidth (w);
										
					int						f;
					
					// The optional token is consumed only to keep the iterator aligned; its value
					// is discarded.
					f = Integer.parseInt (vals.next());
					if ((f & 2) != 0) {
						// pathArc2
						vals.next();
					}
				}
				return (p);
			} else if (gType.equals ("path")) {
				APath						p;
				
				p = new APath();
				// The width comes before the points, unlike arcpath where it is given per vertex.
				p.setWidth (updUser2Db (vals.next()));
				while (hasNextNumber (vals))
					p.addPoint (updUser2Db (vals.next()), updUser2Db (vals.next()));
				
				return (p);
			} else if (gType.equals ("path2")) {
				APath						p;
				
				p = new APath();
				vals.next(); // fileStartStandoff
				vals.next(); // fileEndStandoff
				vals.next(); // cornerRadius
				p.setWidth (updUser2Db (vals.next()));
				while (hasNextNumber (vals))
					p.addPoint (updUser2Db (vals.next()), updUser2Db (vals.next()));
				
				return (p);
			} else if (gType.equals ("strokedtext")) {
				// Ten tokens are consumed so that any geometry following the text stays aligned;
				// the caller receives null.
				for (int i = 0; i < 10; i++)
					vals.next();
				// Text is skipped
				return (null);
			} else if (gType.equals ("polygon")) {
				APolygon					p;
				
				p = new APolygon();
				while (hasNextNumber (vals))
					p.addPoint (updUser2Db (vals.next()), updUser2Db (vals.next()));
				
				return (p);
				
			} else if (gType.equals ("polygon_nbr")) {
				APolygon						p;
				p = new APolygon();

				long						v;
				
				// Unlike polygon, the point count is given up front, so exactly that many pairs
				// are read whether or not they look numeric.
				v = Long.parseLong (vals.next());
				
				for (int i = 0; i < v; i++)
					p.addPoint (updUser2Db (vals.next()), updUser2Db (vals.next()));
				return (p);
			} else if (gType.equals ("polyline")) {
				APath						p;
				
				p = new APath();
				while (hasNextNumber (vals))
					p.addPoint (updUser2Db (vals.next()), updUser2Db (vals.next()));
				
				return (p);
			} else if (gType.equals ("complex")) {
				// read child geometries
				long								children;

				// A closed complex becomes an outline of its child segments and an open one a
				// plain composite; each child is parsed recursively, e.g. "complex 2 true line ...
				// line ..." builds a two-segment outline.
				children = Long.parseLong (vals.next());
				
				boolean								closed;
				closed = Boolean.parseBoolean (vals.next());
				if (closed) {
					AOutlineGeom			outline;

					outline = new AOutlineGeom();
					for (int i = 0; i < children; i++) {
						AGeom c = (AGeom)parse (vals);
						outline.addSegment (c);
					}
					return (outline);
				} else {
					ACompositeGeom				c;

					c = new ACompositeGeom();
					for (int i = 0; i < children; i++) {
						AGeom g = (AGeom)parse (vals);
						c.addChild (g);
					}
					return (c);					
				}				
			} else {
				String				msg;
				
				msg = String.format ("Invalid geometry type '%s' during geometry read.", gType);
				ALog.logError (msg);
				assert (false): msg;
				throw new UpdReader.InvalidDataException();
			}
		}
	}
	
	
	protected UpdPropertyParser.Parser parseArrayInt = new ArrayIntegerParser ();
	/**
	 * Reads a count and then that many integers; a count of 0 gives an empty array.
	 */
	public class ArrayIntegerParser implements UpdPropertyParser.Parser {
		public Object parse (ObjectValueIterator vals) {
			int						count;
			int						a[];
			
			count = Integer.parseInt (vals.next());
			ArrayList<Integer>		read = new ArrayList<Integer>();
			for (int i = 0; i < count; i++)
				read.add (Integer.parseInt (vals.next()));
			a = new int[read.size()];
			for (int i = 0; i < a.length; i++)
				a[i] = read.get (i);
			return (a);
		}
	} // ArrayIntegerParser
	
	
	protected UpdPropertyParser.Parser parseDesignResolution = new DesignResolutionParser();
	public class DesignResolutionParser implements UpdPropertyParser.Parser {
		/**
		 * Gathers every remaining token in order, leaving the interpretation of the dbu and length
		 * pairs to the design branch of processEvent.
		 */
		public Object parse (ObjectValueIterator vals) {
			LinkedList<String> res;
			String				s;
			
			res = new LinkedList<String>();
			while (vals.hasNext()) {
				s = vals.next();
				res.add (s);
			}
			
			return (res);
		}
	} // DesignResolutionParser
	
	/**
	 * Integer.MIN_VALUE has only the sign bit set, which is the bit tested on a vertex type to
	 * flag extra data.
	 */
	static int 			_LV_EXTRADATAFLAG = Integer.MIN_VALUE;
	
	/**
	 * Value types for a vertex's extra data, each holding the integer written in the file.
	 */
	public enum LV_EXTRADATA_TYPE {
		EDT_UNDEF	(-1),
		EDT_INT		(0),
		EDT_DBL		(1),
		EDT_STR		(2),
		;
		protected int			mFileVal;
		
		LV_EXTRADATA_TYPE (int fileVal) {
			mFileVal = fileVal;
		}
		
		
		public int getFileVal() {
			return (mFileVal);
		}
		

		// simulate enum indexing, but convert to non-negative values
		public static LV_EXTRADATA_TYPE getByFileVal (int fileVal) {
			// Maps the file values -1 to 2 onto the declaration order, e.g. -1 gives EDT_UNDEF at
			// index 0 and 2 gives EDT_STR at index 3; any other value throws
			// ArrayIndexOutOfBoundsException.
			return (values()[fileVal + 1]);
		}
	};
	
	
	protected UpdPropertyParser.Parser parseLinkedVertexList = new LinkedVertexListParser();
	public class LinkedVertexListParser implements UpdPropertyParser.Parser {
		/**
		 * Reads a vertex count and then that many vertices, each parsed into a map of named
		 * fields.
		 */
		public Object parse (ObjectValueIterator vals) throws UpdReader.InvalidDataException {
			int						count;
			ArrayList<HashMap<String, Object>> a;
			
			count = Integer.parseInt (vals.next());
			a = new ArrayList<HashMap<String,Object>>();
			for (int i = 0; i < count; i++) {
				HashMap<String, Object>			v;
				
				v = parseVertex (vals);
				a.add (v);
			}
			return (a);
		}
		
		
		/**
		 * The token order here must match the file exactly, because each field consumes a fixed
		 * number of tokens. The first token names the key under which the second is stored; the
		 * location uses the coordinate parser, and radius and width are converted from user units.
		 */
		protected HashMap<String, Object> parseVertex (ObjectValueIterator ovi) throws UpdReader.InvalidDataException {
			HashMap<String, Object>		v;
			v = new HashMap<String, Object>();
			
			String						netSpec;
			
			netSpec = ovi.next();
			v.put (netSpec, ovi.next());
			v.put ("padStackOrLayer", ovi.next());
			v.put ("loc", parseCoordinate.parse (ovi));
			v.put ("layer1Name", ovi.next());
			v.put ("layer2Name", ovi.next());
			
			int							type;
			type = Integer.parseInt (ovi.next());
			v.put ("start", 0 != Integer.parseInt (ovi.next()));
			v.put ("end", 0 != Integer.parseInt (ovi.next()));
			v.put ("endGeom", 0 != Integer.parseInt (ovi.next()));
			v.put ("round", 0 != Integer.parseInt (ovi.next()));
			v.put ("hasRot", 0 != Integer.parseInt (ovi.next()));
			v.put ("isBF", 0 != Integer.parseInt (ovi.next()));
			v.put ("wireUse", Integer.parseInt (ovi.next()));
			v.put ("isTaper", 0 != Integer.parseInt (ovi.next()));
			v.put ("isArc", 0 != Integer.parseInt (ovi.next()));
			v.put ("isDisk", 0 != Integer.parseInt (ovi.next()));
			v.put ("startsSnowman", 0 != Integer.parseInt (ovi.next()));
			v.put ("isHD", 0 != Integer.parseInt (ovi.next()));
			v.put ("isTransPt", 0 != Integer.parseInt (ovi.next()));
			
			v.put ("radius", updUser2Db (ovi.next()));
			v.put ("width", updUser2Db (ovi.next()));
			
			v.put ("angle", Double.parseDouble (ovi.next()));
			v.put ("subnet", Integer.parseInt (ovi.next()));
			
			boolean						extraData;

			// The high bit of the type flags extra data
			extraData = false;
			if (0 != (type & _LV_EXTRADATAFLAG)) {
				// XOR clears the flag bit, e.g. MIN_VALUE | 3 becomes 3 with extra data marked.
				type ^= _LV_EXTRADATAFLAG;
				extraData = true;
			}
			
			v.put ("type", type);
						
			if (extraData) {
				// Here is extra data
				int						extraDataCount;

				// Each extra entry takes three tokens: key, type value and value text.
				extraDataCount = Integer.parseInt (ovi.next());
				
				HashMap<String, Object>					extraDataSet;

				extraDataSet = new HashMap<String, Object>();
				
				for (int i = 0; i < extraDataCount; i++) {
					String				edKey;
					
					edKey = ovi.next();

					LV_EXTRADATA_TYPE	edType;
					int edTypeInt = Integer.parseInt (ovi.next());
					edType = LV_EXTRADATA_TYPE.getByFileVal (edTypeInt);
					String				edVal;
					
					edVal = ovi.next();
					
					switch (edType) {
					case EDT_INT:
						long l = Long.parseLong (edVal);
						extraDataSet.put (edKey, l);
						break;
					case EDT_DBL:
						double d = Double.parseDouble (edVal);
						extraDataSet.put (edKey, d);
						break;
					case EDT_STR:
						String s = edVal;
						extraDataSet.put (edKey, s);
						break;
					default:
						assert (false);
					}
				}
				v.put ("extra", extraDataSet);
			}
			return (v);
		}
	}	
	
	
	/**
	 * When exactly one component was read, it replaces the placeholder root, takes the user's name
	 * if one was set, and its template takes the requested type. Design nets then move onto the
	 * root template unless a net of that name already exists there, in which case they are
	 * deleted.
	 */
	protected void finishDeviceCreation() {
		// A single created component becomes the root device
		DeviceTemplate			rootDeviceTemplate;
		
		if (mCreatedDevices.size() == 1) {
			mRootDevice.deleteFromDb();
			mRootDevice = mCreatedDevices.get (0);
			rootDeviceTemplate = mRootDevice.getTemplate();
			mCreatedDevices.remove (0);
			if (mDevicenameChanged)
				mRootDevice.setName (mRootDeviceName);
			
			rootDeviceTemplate.setType (mTemplateType);
		} else
			rootDeviceTemplate = mRootDevice.getTemplate();
		
		if (rootDeviceTemplate == null) {
			assert (false);
			return;
		}

		for (Net n : mCreatedDesignNets) {
			Net						aNet;
			
			aNet = Net.get (rootDeviceTemplate, n.getName());
			if (aNet == null)
				n.setDeviceTemplate (rootDeviceTemplate);
			else
				n.deleteFromDb();
		}
		
		// With several components the root device is given its template again, which is done only
		// when child devices remain to be placed under it.
		if (!mCreatedDevices.isEmpty())
			mRootDevice.setTemplate (rootDeviceTemplate);
		
		// match the Substrate of the root device with its template
		mSubstrate = mRootDevice.getSubstrate();

		mRootDevice.setParent (Design.getDesign (mDb));
		// always 0,0
		mRootDevice.setLoc (new APoint2D (0,0));
		
		Device 					d;
		
		for (Iterator it = mCreatedDevices.iterator(); it.hasNext(); ) {
			d = (Device)it.next();
			
			// Set the device parent, with the move flag set
			d.setParent (mRootDevice, true);
		}

		// Check all the relations for setting the package
		// don't delete them from the top list, since that could throw off iteration.
		ArrayList<RelationInfo> processed;
		
		// Matches are collected first and removed afterwards, because removing from the set while
		// iterating it would throw ConcurrentModificationException.
		processed = new ArrayList<RelationInfo>();
		RelationInfo 				relInfo;
		
		for (Iterator it = mDeferredRelations.iterator(); it.hasNext(); ) {
			relInfo = (RelationInfo)it.next();
			
			ObjectTracker			parent;

			parent = (ObjectTracker)relInfo.mParent;

			if (parent.mDbo instanceof Device && relInfo.mRelObjType.equals ("package")) {
				DeviceTemplate dt = getDeviceTemplate (relInfo.mRelObjName);
				if (dt != null)
					((Device)parent.mDbo).setTemplate (dt);
				processed.add (relInfo);
			}
		}
		
		
		// Now remove all the processed relations we matched.
		for (Iterator it = processed.iterator(); it.hasNext(); ) {
			relInfo = (RelationInfo)it.next();
			mDeferredRelations.remove (relInfo);
		}
	}

	
	/**
	 * Resolves the queued relations in file order. Each case checks the parent's database object
	 * type and the relation type, and anything that matches no case is dropped without effect.
	 */
	protected void processDeferredRelations() {
		RelationInfo 				relInfo;
				
		for (Iterator it = mDeferredRelations.iterator(); it.hasNext(); ) {
			relInfo = (RelationInfo)it.next();
			
			ObjectTracker parent;
			
			parent = (ObjectTracker)relInfo.mParent;
			
			procCase: {
				if (parent.mDbo instanceof LayerShape) {
					if (!relInfo.mRelObjType.equals ("layer"))
						break procCase;

					// Crawl back up this object's parent tree to find an assigned PadTemplate
					PadTemplate							dt = null;
					ObjectTracker						ot = parent;
					Substrate							s;
					
					// Walks up the trackers to the enclosing padstack; the loop ends at the
					// NoParent sentinel, whose mParent is null.
					while (dt == null && ot != null) {
						if (ot.mDbo != null && ot.mDbo instanceof PadTemplate)
							dt = (PadTemplate)ot.mDbo;
						ot = ot.mParent;
					}

					// If we can't find one, just use the one we currently have
					s = mSubstrate;
					// A padstack used by footprint pins in exactly one substrate moves to that
					// substrate; with none or several, it moves to the root substrate.
					if (dt != null) {
						ArrayList<Substrate> subs = mCreatedPadTemplates.get (dt); 
						// if the pad template used in exactly 1 substrate we know what to do
						if (subs != null && subs.size() == 1)
							s = subs.get (0);
						
						dt.setSubstrate (s);						
					}
						
					Layer						l;						
						
					l = s.getLayer (relInfo.mRelObjName);
					if (l == null)
						l = createLayer (s, relInfo.mRelObjName);
					((LayerShape)parent.mDbo).setLayer (l);
				} else if (parent.mDbo instanceof PinTemplate) {
					if (relInfo.mRelObjType.equals ("padstack")) {
						PinTemplate						pinT;
						Substrate						s;
						
						pinT = (PinTemplate)parent.mDbo;
						s = pinT.getSubstrate();
						
						PadTemplate					pt;
						String						padstackName;
						
						padstackName = relInfo.mRelObjName;
						// The pin template's own substrate is searched, so the padstack must exist
						// there under the name given in the relation.
						pt = PadTemplate.get (mDb, s, padstackName);
						if (pt != null)
							pinT.setPadTemplate (pt);
					}
				} else if (parent.mDbo instanceof Net) {
					if (relInfo.mRelObjType.equals ("pin")) {
						Net netParent = (Net)parent.mDbo;
						String				pinName;
						
						pinName = relInfo.mRelObjName;
						
						// First check if we have any references to the pin
						PinInstance dp;
						
						// Pins named in the file were collected by processEvent; any other name is
						// turned into a new pin instance here when it parses into a device and
						// port.
						dp = (PinInstance)mCreatedPinInstances.get (pinName);
						if (dp == null) {
							dp = new PinInstance (pinName, null, null);
							
							boolean added;
							added = addPinInstanceToDb (dp);
							if (!added) {
								ALog.logWarn ("Ignoring relation for net '%s' to pin '%s', the pin specified is invalid.",
									netParent.getName(), pinName);
								break procCase;
							} else
								mCreatedPinInstances.put (pinName, dp);
						}
						
						if (netParent == null || netParent.getDb() == null) {
							// can't attach to a deleted/non-existent net on the parent
							break procCase;
						}
						
						assert (netParent.getDeviceTemplate() == mRootDevice.getTemplate());
						
						DeviceTemplate		dtPort;

						dtPort = dp.getDeviceTemplate();
						
						PinTemplate			dtpPort;

						dtpPort = dp.getPinTemplate();
						
						Net					netPort;

						netPort = dp.getNet();
						
						// An unused parent net unmaps the port from its current parent net, or
						// gives a netless pin template the unused net. Otherwise the port gets a
						// net named after the parent net when it has none, and is mapped as that
						// parent net's child.
						if (netParent.isUnused()) {
							if (netPort == null)
								dtpPort.setNet (dtPort.getNetUnused());
							else if (!netPort.isUnused()) {
								Net				curParentNet;
								
								curParentNet = NetMap.getParentNet (dp.getDevice(), netPort);
								if (curParentNet != null)
									NetMap.unmap (dp.getDevice(), netPort, curParentNet);
							}
						} else {
							String			parentNetName;
							
							parentNetName = netParent.getName();

							if (netPort == null || netPort.isUnused()) {
								netPort = dtPort.createNet (parentNetName, true);
								dtpPort.setNet (netPort);
							}
							
							NetMap.mapChildNet (dp.getDevice(), netPort, netParent);
						}
					}
				}	else if (parent.mDbo instanceof Wire) {
					Wire wire = (Wire)parent.mDbo;
					if (relInfo.mRelObjType.equals ("net_num")) {
						Net							net;
						
						// Net numbers are looked up by name on the root template, which holds the
						// design nets after finishDeviceCreation.
						net = mRootDevice.getTemplate().getNet (relInfo.mRelObjName);
						assert (net != null);
						if (net != null)
							wire.setNet (net);
					} else if (relInfo.mRelObjType.equals ("layer")) {
						Layer						l;
						
						l = mSubstrate.getLayer (relInfo.mRelObjName);
						if (l != null)
							wire.setLayer (l);
					}
				} else if (parent.mDbo instanceof Metal) {
					Metal metal = (Metal)parent.mDbo;
					if (relInfo.mRelObjType.equals ("layer")) {
						Layer						l;
						
						l = mSubstrate.getLayer (relInfo.mRelObjName);
						if (l != null)
							metal.setLayer (l);							
					} else if (relInfo.mRelObjType.equals ("net")) {
						Net net = mRootDevice.getTemplate().getNet (relInfo.mRelObjName);
						if (net != null)
							metal.setNet (net);
					}
				}
			}
		}
	}
		
	
	/**
	 * Runs after finishDeviceCreation, so device names in pin names resolve against the final root
	 * template's children.
	 */
	protected void finishPinCreation() {
		PinInstance dp;
		
		for (Iterator it = mCreatedPinInstances.values().iterator(); it.hasNext(); ) {
			dp = (PinInstance)it.next();
			boolean added;
			added = addPinInstanceToDb (dp);
			assert (added);
		}

	}
	
	
	/**
	 * Each via becomes a pin template on its net in the root template plus a pin instance on the
	 * root device. Vias whose net or padstack cannot be found are skipped with a warning.
	 */
	protected void finishViaCreation() {
				
		DeviceTemplate dt = mRootDevice.getTemplate();

		PinTemplate dtp;

		for (HashMap<String, Object> values : mDeferredVias) {
			String			strPinType;
			
			strPinType = (String)values.get ("p_type");
			
			Net				net;

			// Vias without a net use the unused net
			net = null;
			String netName;
			
			netName = (String)values.get ("net_num");
			if (netName != null && !netName.isEmpty()) {
				net = dt.getNet (netName);
				if (net == null) {
					ALog.logWarn ("Net '%s' does not exist, a %s using it cannot be created.", netName, strPinType);
					continue;
				}
			} else
				net = dt.getNetUnused();
			
			String y, x, strViaRot, strIsBF;
			
			strIsBF = (String)values.get ("IsBondFinger");
			boolean isBF = (strIsBF == null) ? false : strIsBF.equals ("1");
			
			x = (String)values.get ("x");
			y = (String)values.get ("y");
			
			strViaRot  = (String)values.get ("ViaRot");
			
			String padstack;
			
			padstack = (String)values.get ("padstack");
						
			// look for padstacks that have been renamed during open on a previous relation
			String newName = mOrigPadstackName2PadTemplateName.get (padstack);
			if (newName != null)
				padstack = newName;
			
			PadTemplate pt;
			
			// The padstack is looked up in the net's substrate, so it must have been created or
			// moved there.
			pt = PadTemplate.get (mDb, net.getSubstrate(), padstack);
			
			if (pt == null) {
				ALog.logWarn ("Padstack '%s' does not exist, a %s using it cannot be created.", padstack, strPinType);
				continue;
			}

			String				name = strPinType;
			
			// Use bond finger name if this is a bond finger
			if (isBF) {
				String bfName;
				
				bfName = (String)values.get ("BondFingerName");
				if (bfName != null)
					name = bfName;				
			}

			String base;
			
			base = name;
			
			// Names must be unique per net. Example: when "via" exists the loop tries "via2", then
			// "via3", until one is free.
			for (int i = 2; net.getPinTemplate (name) != null; i++)
				name = String.format ("%s%d", base, i);

			// Careful, names must be unique for a net
			dtp = PinTemplate.create (net, name);			
			
			dtp.setPadTemplate (pt);
						
			APoint2D						loc = new APoint2D (updUser2Db(x), updUser2Db(y));
			
			dtp.setLoc (loc);

			if (strViaRot != null) {
				// Unlike component rotations, there is no modulo here, so a rotation of 0 becomes
				// 360.
				dtp.setRotate (360.0f - Float.parseFloat (strViaRot));
			}

			if (isBF)
				dtp.setType (PinTemplate.Type.BONDFINGERPAD);
			
			PinInstance.create (mDb, name, mRootDevice, dtp);
		}
	}
	
	
	/**
	 * Gives each wire a net, using the root template's unused net when its net relation set none,
	 * and adds a port at each end of its path: one port for a single-point path and two for a
	 * longer one.
	 */
	protected void finishWireCreation () {
		for (Iterator it = mCreatedWires.iterator(); it.hasNext(); ) {
			Wire wire = (Wire) it.next();
			
			APath path = wire.getPath();
            if (path == null) {
                assert (false);    // suspicious
                continue;
            }

            Net net = wire.getNet();
            if (net == null) {
            	net = mRootDevice.getTemplate().getNetUnused();
                wire.setNet(net);
            }

			// the first point
			if (path.getPointCount() > 0) {
				APoint2D p = path.getFirstPoint();
				addPort (net, p, wire.getLayer());
			}
			
			// the last point
			if (path.getPointCount() > 1) {
				APoint2D p = path.getLastPoint();
				addPort (net, p, wire.getLayer());
			}			
		}
	}

	
	/**
	 * Metals whose net relation set nothing fall back to the root template's unused net.
	 */
	protected void finishMetalCreation () {
		for (Iterator it = mCreatedMetals.iterator(); it.hasNext(); ) {
			Metal metal = (Metal)it.next();
			
            Net net = metal.getNet();
            if (net == null) {
            	net = mRootDevice.getTemplate().getNetUnused();
            	metal.setNet (net);
            }
		}
	}
	
	
	/**
	 * One wire-end pad template per layer is created on first use, with a zero-size rectangle
	 * shape on that layer, and is cached so later ports on the same layer share it. The pin
	 * instance ties the port to the root device.
	 */
	private void addPort(Net net, APoint2D point, Layer layer) {
		PinTemplate dtp = createUniquePinTemplate (net);
		mDb.add (dtp);
		dtp.setLoc (point);
		
		if (layer != null) {
			PadTemplate pt = mWireEndPadTemplates.get (layer);
            if (pt == null) {
            	pt = PadTemplate.create (mDb, dtp.getSubstrate(), String.format ("WireEnd-%s", layer.getName()));
            	dtp.setPadTemplate (pt);
            	LayerShape.create (mDb, layer, pt, new ARect (0, 0, 0, 0));
            	mWireEndPadTemplates.put (layer, pt);
            }

            dtp.setPadTemplate (pt);
		}
		
		PinInstance dp = new PinInstance (dtp.getName(), mRootDevice, dtp);
		mDb.add (dp);
	}
	
	
	/**
	 * Numbering resumes from the last number used for the net and skips names already taken.
	 * Example: with no count yet and Port1 existing, the result is Port2 and 2 is stored.
	 */
	protected PinTemplate createUniquePinTemplate (Net net) {
		assert (net != null);
		
		Integer curCount;
		
		curCount = mCurPinTemplateCount.get (net);
		int i = (curCount == null) ? 0 : curCount.intValue();
		
		String name;
		
		do {
			i++;
			name = String.format ("Port%d", i);
		} while (net.getPinTemplate (name) != null);
		
		mCurPinTemplateCount.put (net, i);
		
		return new PinTemplate (name, net);
	}

	
	/**
	 * Pin names have the form device-port, split at the first dash. Example: "U1-3" resolves
	 * device U1 and port 3 of its template, while "-3" or "U13" is rejected. Without child
	 * devices, the root device is used and the text before the dash is ignored.
	 */
	protected boolean addPinInstanceToDb (PinInstance dp) {
		String				pinName;
		
		pinName = dp.getName();
		if (pinName == null)
			return (false);
		int index;
		
		index = pinName.indexOf ("-");
		
		// No dash, no valid pin instance here.
		if (index <= 0)
			return (false);
				
		String				devName;
		
		devName = pinName.substring (0, index);
		
		Device d;
		
		// If there is no substructure, this goes under the root device
		if (mCreatedDevices.size() == 0)
			d = mRootDevice;
		else {
			DeviceTemplate			rootDt;
			
			rootDt = mRootDevice.getTemplate();
	
			d = rootDt.getChild (devName);
		}
		if (d == null) {
			assert (false);
			return (false);
		}
		dp.setValue ("device", d);
		
		DeviceTemplate dt;
		
		dt = d.getTemplate();
		
		PinTemplate			dtp;
		String				portName;
		
		portName = pinName.substring (index + 1);
		// Only pin templates made by createPinTemplate are found, since the lookup uses its
		// template:pin keys.
		dtp = getPinTemplate (dt, portName);
		if (dtp == null) {
			assert (false);
			return (false);
		}

		dp.setValue ("pinTemplate", dtp);
					
		// Success means the database accepted the object, i.e. add returned non-null.
		return (mDb.add (dp) != null);
	}
	
	
	/**
	 * Applies one read order to every substrate created in this import. Example: with four layers
	 * in a substrate read as A, B, C, D, they get orders 4, 3, 2, 1; names missing from a
	 * substrate are skipped without using up a number.
	 */
	protected void fixLayerOrder() {
		// fixup layer order, UPD lists the layers in reverse order
		Substrate s;
				
		for (Iterator it = mCreatedSubstrates.iterator(); it.hasNext(); ) {
			s = (Substrate)it.next();
			Layer						l;
			int lCount;
			
			lCount = AUtil.linkedList (s.getLayers()).size();
			
			// Assign the order in descending values following the read order
			int	nextLayerOrder = 0;
			for (String layerName : mLayerReadOrder) {				
				l = s.getLayer (layerName);
				if (l != null)
					l.setOrder (lCount - (nextLayerOrder++));
			}
		}
	}
	
	
	/**
	 * For devices placed relative to the reference pin, each template is shifted once so that its
	 * pin 1 sits at the origin. Example: pin 1 at (500, -200) shifts the bounds by (-500, 200).
	 * Templates without pin 1 stay as they are.
	 */
	protected void fixUpUPDOriginMess() {
		ArrayList<DeviceTemplate>		mProcessed;
		
		mProcessed = new ArrayList<DeviceTemplate>();
		for (Device d : mFixUpDevicesOrigins) {
			DeviceTemplate				t;

			t = d.getTemplate();
			if (mProcessed.contains (t))
				continue;
			mProcessed.add (t);
			PinTemplate				p;
			
			p = t.getPin1();
			if (p != null) {
				APoint2D				ds;
				
				ds = p.getLoc();
				t.shiftMyBounds (-ds.getX(), -ds.getY());				
			}
		}
	}
	
	
	/**
	 * Moves each child device by the offset of its lower-left corner, seen through the root path,
	 * from the lower-left corner of the root template's bounding box.
	 */
	protected void fixUpOffsets() {
		// Fixup any origin offsets created by UPD's allowance for moving parts.
		if (mRootDevice == null)
			return;
		
		APoint2D				ll;
		ll = mRootDevice.getTemplate().getBB().getLL();
		
		DevicePath						rootPath;
		
		rootPath = new DevicePath (mRootDevice);

		for (Device d : mCreatedDevices) {
			if (d == mRootDevice)
				continue;
			
			DevicePath						path;

			path = new DevicePath (rootPath, d);
			
			APoint2D					myll;
			
			myll = path.getBB().getLL();	
			d.moveTo (myll.getX() - ll.getX(), myll.getY() - ll.getY());	
		}
	}
	

	/**
	 * Layer names are recorded only on first sight, in the order read across all substrates, which
	 * fixLayerOrder relies on.
	 */
	protected Layer createLayer (Substrate s, String name) {
		/* We need to keep the layer names read in the original order */
		if (!mLayerReadOrder.contains (name))
			mLayerReadOrder.add (name);
		return Layer.create (s, name);
	}
	
	
	/**
	 * Records the pin under its template and pin name, e.g. "PKG:A1", so addPinInstanceToDb can
	 * find it by device template and port name.
	 */
	protected PinTemplate createPinTemplate (String name, Net net) {
		assert (net != null);
		PinTemplate dtp = PinTemplate.create (net, name);
		String				key;		
		key = String.format ("%s:%s", net.getDeviceTemplate().getName(), name);
		PinTemplate			prev;
		prev = mCreatedDevTemplatePorts.put (key, dtp);
		assert (prev == null);
		return (dtp);
	}
	
	
	protected PinTemplate getPinTemplate (DeviceTemplate dt, String name) {
		String				key;
	
		key = String.format ("%s:%s", dt.getName(), name);
		return ((PinTemplate)mCreatedDevTemplatePorts.get (key));
	}


	/**
	 * The root device, and the design's substrate field, get the plain "[null]" key; every other
	 * object gets a key that includes its object id, e.g. "[null:42]".
	 */
	public DbLoader.DbLoadingForeignKey getLoadingKeyVal (DbObject dbo, DbFieldDef keyField) {
		if (dbo == mRootDevice || (dbo instanceof Design && keyField.getField().getType() == Substrate.class))
			return (new DbLoader.StringForeignKey ("[null]"));
		else
			return (new DbLoader.StringForeignKey (String.format ("[null:%d]", dbo.getDbObjId())));
	}

	
	protected String getDeviceTemplateName (String baseName) {
		return ((mDeviceTemplatePrefix == null) ? baseName : String.format ("%s%s", mDeviceTemplatePrefix, baseName));
	}
	
	
	/**
	 * Applies the prefix and any rename from createDeviceTemplate, then finds the template in the
	 * substrate recorded for that name.
	 */
	protected DeviceTemplate getDeviceTemplate (String baseName) {
		String			name;
		
		name = getDeviceTemplateName (baseName);
		
		Substrate s;
		String rename;
		
		rename = mRenamedDeviceTemplates.get (name);
		if (rename != null)
			name = rename;
		s = Substrate.getSubstrate (mDb, templateToSubstrate.get (name));
		return (DeviceTemplate.getDeviceTemplate (s, name));					
	}
	
	
	/**
	 * Every template gets its own new substrate, named after the prefixed name. If the name is
	 * taken, the loop tries base1, base2 and so on, and the rename is recorded so that
	 * getDeviceTemplate can still find it by its original name.
	 */
	protected DeviceTemplate createDeviceTemplate (String baseName) {
		Substrate s;
		
		baseName = getDeviceTemplateName (baseName);
		String name;
		
		name = baseName;
		// Make a unique substrate name
		s = createSubstrate (name + "_Substrate");
		for (int i = 1; DeviceTemplate.getDeviceTemplate (s, name) != null; i++)
			name = String.format ("%s%d", baseName, i);
		
		if (!name.equals (baseName)) {
			// Keep track of this created device template name to make later lookups easier.
			mRenamedDeviceTemplates.put (baseName, name);
			ALog.logInfo ("DeviceTemplate '%s' already exists, renamed to '%s'.", baseName, name);
		}
		
		DeviceTemplate					dt;

		dt = new DeviceTemplate (name, s);
		templateToSubstrate.put (name, s.getName());
		dt.setSourceType (DeviceTemplate.SourceType.UPD);
		UpdReader reader = getRegisteredReader();
		if (reader != null && reader.mFile != null) {
			dt.setSourceFile (reader.mFile.getAbsolutePath());
		}
		return (dt);
	}
	
	
	protected String formatUpdPartitionName(String updPartitionName) {
		return String.format("UPDPartition-%s", updPartitionName);	
	}
	
	
	protected Substrate createSubstrate (String name) {		
		Substrate s;
		
		// The second argument tells Substrate.create whether the name is already in use. Every
		// substrate made here is recorded for fixLayerOrder.
		s = Substrate.create (mDb, name, Substrate.getSubstrate (mDb, name) != null);	// checks uniqueness
		mCreatedSubstrates.add (s);
		return (s);
	}

	
	protected String											mRootDeviceName = null;
	protected boolean											mDevicenameChanged = false;
	protected String											mDeviceTemplatePrefix = null;
	protected DeviceTemplate.Type								mTemplateType = Type.PACKAGE;
	protected boolean											mReadWires = true;
	protected Db 												mDb;
	protected UpdPropertyParser 								mPropParser = new UpdPropertyParser();
	/**
	 * These unit factors are static, so they are shared by all instances; the user-unit factor
	 * keeps its last value unless a design object's resolution names a length unit.
	 */
	protected static double 									mUPDPerMicron = 100;
	// Dimension of a single user unit, this is expanded by the Micron Per User value.
	// by default: 1 user unit == 1 Micron(10-6 Meter).
	protected static double										mUpdMicronPerUser = 1;
	/**
	 * Replaced by the design's internal scale when the design object is processed.
	 */
	protected static long 										mInternalPerMicron = 1000;	// inits with default
	/**
	 * Insertion-ordered so that deferred relations are resolved in the order they were read.
	 */
	protected LinkedHashSet<RelationInfo>						mDeferredRelations = new LinkedHashSet<RelationInfo>();	
	/**
	 * Last port number used per net, so createUniquePinTemplate does not rescan from Port1.
	 */
	protected HashMap<Net, Integer>								mCurPinTemplateCount = new HashMap<Net, Integer>();
	/**
	 * Shared wire-end pad template per layer, filled by addPort.
	 */
	protected HashMap<Layer, PadTemplate>						mWireEndPadTemplates = new HashMap<Layer, PadTemplate>();
	protected Device 											mRootDevice 		= null;
	protected Device 											mCurDevice;
	protected int												mCurDevicePinCount 	= 0;

	// Substrate of the root device
	protected Substrate 										mSubstrate 			= null;
	protected ArrayList<DeviceTemplate> 						mPartitions 		= new ArrayList<DeviceTemplate>();
	// The order of layer read
	protected LinkedHashSet<String>								mLayerReadOrder = new LinkedHashSet<String>();
	protected LinkedList<Substrate>								mCreatedSubstrates = new LinkedList<Substrate>();
	protected LinkedList<Net>									mCreatedDesignNets = new LinkedList<Net>();
	protected LinkedList<Device>								mCreatedDevices = new LinkedList<Device>();
	/**
	 * Each created padstack mapped to the substrates of the footprint pins that reference it.
	 */
	protected HashMap<PadTemplate, ArrayList<Substrate>>		mCreatedPadTemplates = new HashMap<PadTemplate, ArrayList<Substrate>>();
	// Substrate name of each device template we create
	protected HashMap<String,String>							templateToSubstrate = new HashMap<String, String>();
	
	// PinInstance's for this device
	protected HashMap<String, PinInstance>					mCreatedPinInstances = new HashMap<String, PinInstance>();
	// Pin templates created for device templates, keyed by "template:pin"
	protected HashMap<String, PinTemplate>					mCreatedDevTemplatePorts = new HashMap<String, PinTemplate>();
	// Via values are deferred until the nets exist
	protected LinkedList<HashMap<String, Object>>			mDeferredVias = new LinkedList<HashMap<String,Object>>();
	
	// Padstacks renamed on creation, by original name
	protected HashMap<String, String>						mOrigPadstackName2PadTemplateName = new HashMap<String, String>();
	// Device templates renamed on creation, by original name
	protected HashMap<String, String>						mRenamedDeviceTemplates = new HashMap<String,String>();
	// Devices with templates that need a pin1 done correctly
	protected ArrayList<Device>								mFixUpDevicesOrigins = new ArrayList<Device>();
	/**
	 * Per-template footprint pin counter used by getNextPinNum.
	 */
	protected HashMap<DeviceTemplate,Integer>				mDeviceTemplate2PinCount = new HashMap<DeviceTemplate,Integer>();
	
	/**
	 * Wires and metals collected during reading, given nets and ports in complete.
	 */
	protected LinkedList<Wire> mCreatedWires = new LinkedList<Wire>();
	protected LinkedList<Metal> mCreatedMetals = new LinkedList<Metal>();

	/**
	 * Each warning flag makes its arc conversion warning appear once per import.
	 */
	protected boolean							mArcPathWarningIssued = false;
	protected boolean							mArcWarningIssued = false;
	/**
	 * Root device template created by initialize, where diffpair personalities are placed.
	 */
	protected DeviceTemplate 					mDeviceTemplate = null;				
}

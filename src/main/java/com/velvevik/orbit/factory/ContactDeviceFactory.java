/*
 * Creates contact pins on one side of a ContactLayer by copying the pins found on the other
 * (reference) side, so that the two stacked devices line up pin for pin. The constructor decides
 * which side is the reference and which is the contact side, and the setters choose the options.
 * execute() then runs a fixed sequence. It loads an optional CSV pin map, and either creates an
 * abstract contact device template and instance or reuses the device at the contact path. For each
 * reference pin overlapping the contact device it builds a pin template with ports, or a pin
 * device per port, together with the matching terms, nets and labels. It can then move the
 * reference device under the contact device, recreates the ContactLayer when paths changed, builds
 * the pin map and can infer a net map. Caches such as the reference-to-contact transform,
 * generated pad and pin templates and the selection sets live in fields and are filled lazily on
 * first use.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PinTemplate.Type;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Scribe;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.automation.pinMap.NetMapGenerator;
import com.velvevik.orbit.automation.pinMap.PinMapCsvReader;
import com.velvevik.orbit.automation.pinMap.PinMapCsvReader.CsvPinMap;
import com.velvevik.orbit.automation.pinMap.PinMapGenerator;

import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * execute() reassigns mContactDevPath, and can also reassign mReferenceDevPath and mContactLayer.
 * The lazy caches are never cleared, so the field state after a run differs from the state before
 * it.
 */
public class ContactDeviceFactory {
	private Db mDb;
	private ContactLayer mContactLayer;
	private DeviceTemplate mContactDevT;
	private String mContactPinPrefix = "";
	private Device mContactDev;
	private String mPinNetCsvFilePath;
	private PinMapCsvReader mImportCsvPinMap;
	/**
	 * Lazily built transform from the reference device frame to the contact device frame; see
	 * getTransformRefDev2ContactDev.
	 */
	private AffineTransform mTransfromRef2ContactDev;
	/**
	 * Maps a reference pad template to its generated contact pad template, so ports that share a
	 * pad template also share one copy. Used only when mContactPadT is null.
	 */
	private Map<PadTemplate, PadTemplate> padT2ContactPadT = new HashMap<PadTemplate, PadTemplate>();
	private PadTemplate mContactPadT;
	/**
	 * Maps a reference pad template to its generated pin device template. Used only in pin-device
	 * mode when no mContactPinDevT is set.
	 */
	private Map<PadTemplate, DeviceTemplate> padT2ContactPinDevT = new HashMap<PadTemplate, DeviceTemplate>();
	private DeviceTemplate mContactPinDevT;
	private DevicePath mReferenceDevPath;
	private DevicePath mContactDevPath;
	/**
	 * Lazily filled by getContactDevPathFromSubstrateInst().
	 */
	private DevicePath mContactDevPathFromSubstrateInst; // always have the
															// same root with
															// mReferenceDevPath
	private Layer mReferenceLayer;
	private Layer mContactPinLayer;
	private ScribeInfo mScribeInfo;

	/**
	 * When true, side A is the contact side and B is the reference side. This also decides which
	 * CSV columns are read as reference and which as contact.
	 */
	private boolean mIsCreateOnDevPathA = false;
	private boolean mCreateConatctDev = false;
	private boolean mCreateContactPinDev = false;
	private boolean mInferDeviceHierarchy = false;
	private boolean mInfereNetMap = false;
	/**
	 * When true, only reference pins or pin devices in the current design selection are copied.
	 */
	private boolean mOnlySelectedPins = false;
	/**
	 * Built lazily on the first isSelectedPin call.
	 */
	private Set<HierInst<PinTemplate>> mSelectedPins;
	private Set<DevicePath> mSelectedPinDevs;

	/**
	 * Resolves the ContactLayer by key string and creates contact pins on side B.
	 */
	public ContactDeviceFactory(Db db, String contactLayerKeyStr) {
		this(db, db.getByKeyStr(ContactLayer.class, contactLayerKeyStr));
	}

	public ContactDeviceFactory(Db db, String contactLayerKeyStr,
			boolean isCreateOnDevPathA) {
		this(db, db.getByKeyStr(ContactLayer.class, contactLayerKeyStr),
				isCreateOnDevPathA);
	}

	public ContactDeviceFactory(Db db, ContactLayer contactLayer) {
		this(db, contactLayer, false);
	}

	/**
	 * Fixes the reference/contact roles once. Every later path, layer and CSV lookup reads these
	 * four fields.
	 */
	public ContactDeviceFactory(Db db, ContactLayer contactLayer,
			boolean isCreateOnDevPathA) {
		mDb = db;
		mContactLayer = contactLayer;
		mIsCreateOnDevPathA = isCreateOnDevPathA;

		// Creating on A means pins are copied from B (reference) to A (contact), and the reverse
		// otherwise.
		if (isCreateOnDevPathA) {
			mReferenceDevPath = contactLayer.getDevicePathB();
			mReferenceLayer = contactLayer.getContactLayerB();
			mContactDevPath = contactLayer.getDevicePathA();
			mContactPinLayer = contactLayer.getContactLayerA();
		} else {
			mReferenceDevPath = contactLayer.getDevicePathA();
			mReferenceLayer = contactLayer.getContactLayerA();
			mContactDevPath = contactLayer.getDevicePathB();
			mContactPinLayer = contactLayer.getContactLayerB();
		}
	}

	public void setOnlySelectedPins(boolean b) {
		mOnlySelectedPins = b;
	}

	/**
	 * Looks the pad up by name in the contact pin layer's substrate. Once set, every contact port
	 * uses it instead of a copy of the reference pad geometry.
	 */
	public void setContactPadTemplate(String padTName) {
		mContactPadT = PadTemplate.get(mDb, mContactPinLayer.getSubstrate(),
				padTName);
	}

	/**
	 * Once set, every pin device uses this template instead of a generated one. It only matters
	 * when pin devices are created.
	 */
	public void setContactPinDevT(String pinDevTKeyStr) {
		DeviceTemplate pinDevT = mDb.getByKeyStr(DeviceTemplate.class,
				pinDevTKeyStr);
		setContactPinDevT(pinDevT);
	}

	/**
	 * Sets pin name prefix
	 * 
	 * @param pinPrefix
	 */
	public void setContactPinPrefix(String pinPrefix) {
		// The prefix is put in front of contact pin names, contact device names, and term and net
		// names derived from reference names.
		mContactPinPrefix = pinPrefix;
	}

	public void setContactPinDevT(DeviceTemplate pinDevT) {
		mContactPinDevT = pinDevT;
	}

	/**
	 * A null or empty path means no CSV is imported.
	 */
	public void setCsvPinMap(String filePath) {
		this.mPinNetCsvFilePath = filePath;
	}

	public void setCreatePinDev(boolean b) {
		this.mCreateContactPinDev = b;
	}

	public void setCreateContactDev(boolean b) {
		this.mCreateConatctDev = b;
	}

	public void setInferDeviceHierarchy(boolean b) {
		this.mInferDeviceHierarchy = b;
	}

	public void setInferNetMap(boolean b) {
		this.mInfereNetMap = b;
	}

	/**
	 * Creates scribe object when the contact device path is a device
	 * template instance.
	 * 
	 * @param northVal
	 * @param southVal
	 * @param eastVal
	 * @param westVal
	 */
	public void setContactDeviceScribe(long northVal, long southVal,
			long eastVal, long westVal) {
		// The scribe is only applied when a new contact device template is created in execute().
		mScribeInfo = new ScribeInfo(northVal, southVal, eastVal, westVal);
	}

	/**
	 * Executes contact device factory.
	 */
	public void execute() {
		// The CSV must be loaded first so that the per-pin lookups in generateContactPins can see
		// it.
		importPinNetCsv();

		// The template must exist before the device, and the scribe needs the template. The device
		// is placed using the old contact path, before that path is extended below.
		if (mCreateConatctDev) {
			generateContactDeviceTemplate();
			generateContactDevice();
			generateContactDeviceScribe();
			// From here on mContactDevPath ends at the new device, so transforms and term lookups
			// are relative to it.
			mContactDevPath = new DevicePath(mContactDevPath, mContactDev);
		} else {
			// Reuses the template and device at the end of the configured contact path.
			mContactDevT = mContactDevPath.getDeviceTemplate();
			mContactDev = mContactDevPath.getDevice();
		}

		// 1. Create contact pins
		generateContactPins();

		// 2. Assign parent/child relationship
		inferDeviceHierarchy();

		// 3. Update ContactLayer object
		updateContactLayer();

		// 4. Create pinTerm/pinNet map
		generatePinMap();

		// 5. Create netMap
		inferNetMap();
	}

	/**
	 * Creates contact device template, it is an abstract device template.
	 */
	private void generateContactDeviceTemplate() {
		// The new template lives on the contact pin layer's substrate and takes its name, type and
		// bounds from the reference template.
		Substrate contactDevSubstrate = mContactPinLayer.getSubstrate();
		String contactDevTName = getRefDevT().getName();
		mContactDevT = DeviceTemplate.create(contactDevSubstrate, contactDevTName, true);
		mContactDevT.setType(getRefDevT().getType());
		mContactDevT.setSourceType(DeviceTemplate.SourceType.ORBITIO_CONTACT);
		mContactDevT.setBounds(getContactDevTBounds());
		mContactDevT.setIsAbstractContactDevice(true);
	}

	/**
	 * Gets bounding box of contact device template, i.e., abstract device template.
	 * @return
	 */
	private AGeom getContactDevTBounds() {
		return getRefDevT().getBounds();
	}

	private void generateContactDevice() {
		assert mContactDevT != null;

		// The template at the end of the still unextended contact path becomes the owner of the
		// new device.
		DeviceTemplate toDevT = mContactDevPath.getDeviceTemplate();
		// Prefix plus reference device name (or template name), made unique within the owner.
		String contactDevName = Device.getUniqueName(toDevT, mContactPinPrefix
				+ getContactDeviceName());
		mContactDev = Device.create(contactDevName, mContactDevT, toDevT);
		mContactDev.setLoc(getContactDeviceLocation());
		mContactDev.setRotate(getContactDeviceRotation());
		mContactDev.setFlipped(getContactDeviceFlipped());
		mContactDev.setMirror(getContactDeviceMirror());
	}

	private String getContactDeviceName() {
		// getRefDev() is null when the reference path ends at a template, in which case the
		// template name is used.
		return getRefDev() == null ? getRefDevT().getName() : getRefDev()
				.getName();
	}

	private APoint2D getContactDeviceLocation() {
		// The reference device's location is in its parent's frame. It goes up to the root through
		// the parent transform, then down into the contact path's frame through the inverse
		// transform. Example: parent offset (100,0), ref loc (10,5), contact path offset (40,0)
		// gives (110,5) and then (70,5). This dereferences getRefDev(), so the reference path must
		// end at a device.
		AffineTransform toOwner = mReferenceDevPath.getParent().getTransform();
		AffineTransform toContactDevTParent = mContactDevPath
				.getInverseTransform();
		return getRefDev().getLoc().transform(toOwner)
				.transform(toContactDevTParent);
	}

	private float getContactDeviceRotation() {
		// Relative rotation, e.g. reference 90 and contact 0 gives 90, normalised by
		// ATransformUtil.normRot.
		float rot = mReferenceDevPath.getRot() - mContactDevPath.getRot();
		return ATransformUtil.normRot(rot);
	}

	private boolean getContactDeviceFlipped() {
		// XOR gives a flip only when exactly one side is flipped, so two flipped frames cancel
		// out.
		return mReferenceDevPath.getFlipped() ^ mContactDevPath.getFlipped();
	}

	private boolean getContactDeviceMirror() {
		return mReferenceDevPath.getMirror() ^ mContactDevPath.getMirror();
	}

	private void generateContactPins() {
		// Per reference pin the steps are: CSV row, contact name, reference term, reference net
		// (only needed when no term is found), then contact term.
		for (HierInst<PinTemplate> hierRefPin : getReferencePins()) {
			CsvPinMap csvPinMap = getCsvPinMap(hierRefPin);
			String contactPinName = mContactPinPrefix
					+ getContactPinName(csvPinMap, hierRefPin);
			Term referenceTerm = getReferenceTerm(csvPinMap, hierRefPin);
			Net referenceNet = referenceTerm == null ? getReferenceNet(
					csvPinMap, hierRefPin) : referenceTerm.getNet();
			Term contactTerm = getContactTerm(csvPinMap, referenceTerm,
					referenceNet);

			// The two modes are a pin device per port under the contact template, or one pin
			// template with ports on the contact template.
			if (mCreateContactPinDev) {
				generateContactPinDevs(hierRefPin, contactPinName, contactTerm);
			} else {
				generateContactPinTs(hierRefPin, contactPinName, contactTerm);
			}
		}
	}

	/**
	 * Rows are looked up by the reference pin, on the reference side's columns.
	 */
	private CsvPinMap getCsvPinMap(HierInst<PinTemplate> hierRefPin) {
		if (mImportCsvPinMap == null) {
			return null;
		}

		if (mIsCreateOnDevPathA) {
			return mImportCsvPinMap.getCsvPinMapFromB(hierRefPin);
		} else {
			return mImportCsvPinMap.getCsvPinMapFromA(hierRefPin);
		}
	}

	private void generateContactPinTs(HierInst<PinTemplate> hierRefPin,
			String contactPinName, Term contactTerm) {
		// Without a contact term the pin is put on the contact template's unused net.
		Net contactNet = contactTerm == null ? mContactDevT.getNetUnused()
				: contactTerm.getNet();

		PinTemplate contactPin = PinTemplate.create(contactNet, contactPinName);
		contactPin.setUse(hierRefPin.getSecond().getUse());
		PinTemplate.Type pinType = getContactPinType(hierRefPin);
		contactPin.setType(pinType);

		// Total rotation from a reference port's frame to the contact frame. Example: reference
		// device 90, pin path 0, contact 0 gives 90, so a port at 0 ends up at 90.
		float rotationOffset = mReferenceDevPath.getRot()
				+ hierRefPin.getPath().getRot() - mContactDevPath.getRot();
		// Mirror parity of the three frames. An even number of mirrors cancels.
		boolean mirrorOffset = mReferenceDevPath.getMirror()
				^ hierRefPin.getPath().getMirror() ^ mContactDevPath.getMirror();

		// Part of a pin Template can be on reference layer and the rest on
		// contact layer
		hierRefPin.getSecond().getPortTemplates()
				.filter(port -> port.getLayerShapesOnLayer(mReferenceLayer).hasNext())
				.forEach(referencePort -> {
			// One contact port is made per reference port that has shapes on the reference layer.
			// Ports whose shapes are all on other layers are skipped.
			PortTemplate contactPort = PortTemplate.create(contactPin);
			// The pin path maps the port location into the reference device frame, and the cached
			// transform maps it into the contact device frame.
			contactPort.setLoc(getLocInContactDev(hierRefPin.getPath()
					.transformPt(referencePort.getLoc())));
			contactPort.setPadTemplate(getContactPadTemplate(referencePort));
			contactPort.setPortNum(referencePort.getPortNum());

			float normRot = ATransformUtil
					.normRot(referencePort.getRotate() + rotationOffset);
			contactPort.setRotate(normRot);

			// getCenterOffset only distinguishes multiples of 90, so any other angle may leave
			// pads misaligned, which is why it is logged.
			if (normRot % 90 != 0) {
				ALog.flogWarn(
						"Special rotation for pin '%s' at '%s'. Check alignment between the contact pins.",
						contactPort.getPinTemplate().getName(), mContactDevPath);
			}

			// The port sits at the reference port's location. This moves it so the contact pad's
			// centre lands where the reference pad's centre was.
			shiftByCenteroffset(referencePort, contactPort, normRot,
					mirrorOffset);
		});

		// Every existing instance of the template that owns the net gets a PinInstance for the new
		// pin.
		contactNet.getDeviceTemplate().getDeviceInstances().forEach(
				dev -> PinInstance.create(mDb, null, dev, contactPin));

		// NC nets get no label.
		if (!contactNet.isNC()) {
			setContactPinTLabel(contactTerm, contactPin);
		}
	}

	/**
	 * Pins are copied with their reference type, except that BUMPPAD becomes BALLPAD when the
	 * contact template is a package.
	 */
	private PinTemplate.Type getContactPinType(HierInst<PinTemplate> hierRefPin) {
		PinTemplate.Type pinType = hierRefPin.getSecond().getType();
		if (pinType == Type.BUMPPAD && mContactDevT.isPackage()) {
			pinType = Type.BALLPAD;
		}

		return pinType;
	}

	/**
	 * Sets pinLabel for contact pinTemplate.
	 * 
	 * @param contactTerm
	 * @param contactPin
	 */
	private void setContactPinTLabel(Term contactTerm, PinTemplate contactPin) {
		// The term is labelled on the contact template's own pin, then propagated to the
		// substrate-level label.
		PinLabel pinLabel = PinLabel.get(contactPin);
		pinLabel.setTerm(contactTerm);
		setPinLabelOnSubstrate(contactTerm, contactPin);
	}

	/**
	 * Gets device path from substrate, resulting device path always shares
	 * same root with mReferenceDevPath.
	 * 
	 * @return
	 */
	private DevicePath getContactDevPathFromSubstrateInst() {
		// Computed once and cached, since mContactDevPath does not change after pin generation
		// starts.
		if (mContactDevPathFromSubstrateInst == null) {
			DeviceTemplate substrateDevT = mContactDevPath
					.getSubstrateDeviceTemplate();
			if (substrateDevT == null) { // board only
				mContactDevPathFromSubstrateInst = mContactDevPath;
			} else {
				mContactDevPathFromSubstrateInst = mContactDevPath
						.getRelativePathFromAnchor(substrateDevT);
			}
		}
		return mContactDevPathFromSubstrateInst;
	}

	private void generateContactPinDevs(HierInst<PinTemplate> hierRefPin,
			String contactPinName, Term contactTerm) {
		// Same unused-net fallback as generateContactPinTs.
		Net contactNet = contactTerm == null ? mContactDevT.getNetUnused()
				: contactTerm.getNet();

		float rotationOffset = mReferenceDevPath.getRot()
				+ hierRefPin.getPath().getRot() - mContactDevPath.getRot();
		boolean mirrorOffset = mReferenceDevPath.getMirror()
				^ hierRefPin.getPath().getMirror() ^ mContactDevPath.getMirror();

		for (PortTemplate referencePort : hierRefPin.getSecond()
				.getPortTemplates()) {
			// Same filter as in pin-template mode: only ports with shapes on the reference layer
			// produce contact pins.
			if (!referencePort.getLayerShapesOnLayer(mReferenceLayer)
					.hasNext()) {
				continue; // to next port
			}

			// Each qualifying port gets its own device. Several ports of one pin therefore produce
			// several devices whose names are made unique from the same contact pin name.
			DeviceTemplate contactPinDevT = getContactPinDevT(referencePort);
			String contactPinDevName = Device.getUniqueName(mContactDevT,
					contactPinName);
			Device contactPinDevice = Device.create(contactPinDevName,
					contactPinDevT, mContactDevT);

			contactPinDevice.setLoc(getLocInContactDev(hierRefPin.getPath()
					.transformPt(referencePort.getLoc())));
			float normRot = ATransformUtil
					.normRot(referencePort.getRotate() + rotationOffset);
			contactPinDevice.setRotate(normRot);
			if (normRot % 90 != 0) {
				ALog.flogWarn(
						"Special rotation for pin '%s' at '%s'. Check alignment between the contact pins.",
						contactPinDevice.getName(), mContactDevPath);
			}
			shiftByCenteroffset(referencePort, contactPinDevice, normRot,
					mirrorOffset);

			// If the pin device has no term, one is taken or created on its template, named after
			// pin1's net. When pin1 or its net is missing there is no term, and the device stays
			// unconnected.
			Term pinTerm = contactPinDevice.getTerm();
			PinTemplate pin1 = contactPinDevice.getTemplate().getPin1();
			if (pinTerm == null) {
				Net pinNet = pin1 == null ? null : pin1.getNet();
				if (pinNet != null) {
					pinTerm = Term.getOrCreateTerm(contactPinDevT,
							pinNet.getName());
				}
			}

			// Mapping and label are skipped for NC contact nets.
			if (pinTerm != null) {
				if (!contactNet.isNC()) {
					TermMap.mapChildTerm(contactPinDevice, pinTerm, contactNet);
					setContactPinDevLabel(contactTerm, contactPinDevice, pin1);
				}
			}
		}
	}

	/**
	 * Sets pinLabel for contact pins, which are unreusable device instances.
	 * 
	 * @param contactTerm
	 * @param contactPinDevice
	 * @param pin1
	 */
	private void setContactPinDevLabel(Term contactTerm, Device contactPinDevice, PinTemplate pin1) {
		// The label is addressed by the path from the contact template through the pin device to
		// pin1.
		PinLabel pinLabel = PinLabel.get(new DevicePath(mContactDevT, contactPinDevice), pin1);
		pinLabel.setTerm(contactTerm);
		setPinLabelOnSubstrate(contactTerm, contactPinDevice, pin1);
	}

	private void setPinLabelOnSubstrate(Term term, PinTemplate pin) {
		setPinLabelOnSubstrate(term, null, pin);
	}

	private void setPinLabelOnSubstrate(Term term, Device pinDevice,
			PinTemplate pin) {
		// An empty path means the contact side is the board itself, so there is no substrate level
		// to label.
		if (mContactDevPath.isEmpty()) {
			return; // mContactDevPath is board
		}

		DevicePath contactDevPathFromSubstrateInst = getContactDevPathFromSubstrateInst();
		// Only a top net lying on the root template of the substrate-anchored path is used.
		// Otherwise no root label is written.
		Net rootNet = AUtil.getIffOne(TermMap.getTopMostNet(term,
				contactDevPathFromSubstrateInst));
		if (rootNet == null
				|| rootNet.getDeviceTemplate() != contactDevPathFromSubstrateInst
						.getRoot()) {
			return;
		}

		// The label needs a term on that root net. Without one the method stops.
		Term rootTerm = AUtil.getIffOne(rootNet.getTerms());
		if (rootTerm == null) {
			return;
		}

		// In device mode the path is extended by the pin device so the label targets the pin
		// inside that device.
		DevicePath pinPath = contactDevPathFromSubstrateInst;
		if (pinDevice != null) {
			pinPath = new DevicePath(contactDevPathFromSubstrateInst, pinDevice);
		}
		PinLabel rootPinLabel = PinLabel.get(pinPath, pin);
		rootPinLabel.setTerm(rootTerm);
	}

	/**
	 * Both pad centres are expressed as offsets at the final rotation, and the port is moved by
	 * their difference. Example at rot 0 with no mirror: reference centre (0,0) gives offset
	 * (0,0), contact centre (5,0) gives (-5,0), so the port moves by (-5,0). The contact pad
	 * centre, at port+(5,0), then sits at the old port location.
	 */
	private void shiftByCenteroffset(PortTemplate refPort,
			PortTemplate contactPort, float rot, boolean mirrorOffset) {
		// The mirror is only applied to the reference pad, whose shape comes from the mirrored
		// reference frame.
		APoint2D refCenterOffset = getCenterOffset(refPort, mReferenceLayer,
				rot, mirrorOffset);
		APoint2D centerOffset = getCenterOffset(contactPort,
				mContactPinLayer, rot, false);
		contactPort.moveBy(centerOffset.sub(refCenterOffset));
	}

	private APoint2D getCenterOffset(PortTemplate contactPort,
			Layer shapeLayer, float rot, boolean mirrorOffset) {
		// Also called with reference ports. It uses the pad template's bounds on the given layer.
		ARect r = contactPort.getPadTemplate().getBounds(shapeLayer);
		return getCenterOffset(r, rot, mirrorOffset);
	}

	private void shiftByCenteroffset(PortTemplate refPort,
			Device contactPinDevice, float rot, boolean mirrorOffset) {
		APoint2D refCenterOffset = getCenterOffset(refPort, mReferenceLayer,
				rot, mirrorOffset);

		// In device mode the pin device template's bounding box stands in for the pad bounds.
		APoint2D centerOffset = getCenterOffset(contactPinDevice, rot, false);
		contactPinDevice.moveBy(centerOffset.sub(refCenterOffset));
	}

	private APoint2D getCenterOffset(Device contactPinDevice, float rot,
			boolean mirrorOffset) {
		ARect r = contactPinDevice.getTemplate().getBB();
		return getCenterOffset(r, rot, mirrorOffset);
	}

	/**
	 * Turns a rectangle centre (cx,cy) into a rotated, sign-adjusted offset. Traced values: 0
	 * gives (-cx,-cy), 90 gives (-cy,cx), 180 gives (cx,cy), 270 gives (cy,-cx). Mirroring then
	 * negates Y for these four angles. Any other angle that is not a multiple of 180 is swapped
	 * with no sign change, and mirroring negates X.
	 */
	private APoint2D getCenterOffset(ARect rect, float rot,
			boolean mirrorOffset) {
		long rectCenterX = rect.centerX();
		long rectCenterY = rect.centerY();
		rot = ATransformUtil.normRot(rot);
		long dx = rectCenterX, dy = rectCenterY;
		// Odd multiples of 90 swap the axes.
		if (rot % 180 != 0) {
			dx = rectCenterY;
			dy = rectCenterX;
		}

		APoint2D centerOffset = new APoint2D(dx, dy);
		if (rot == 0 || rot == 90) {
			centerOffset.setX(-centerOffset.getX());
		}
		if (rot == 0 || rot == 270) {
			centerOffset.setY(-centerOffset.getY());
		}

		if (mirrorOffset) {
			if (rot % 90 == 0) {
				centerOffset.setY(-centerOffset.getY());
			} else {
				centerOffset.setX(-centerOffset.getX());
			}
		}

		return centerOffset;
	}

	/**
	 * Without a path mImportCsvPinMap stays null, and getCsvPinMap returns null for every pin.
	 */
	private void importPinNetCsv() {
		if (mPinNetCsvFilePath == null || mPinNetCsvFilePath.isEmpty()) {
			return;
		}

		mImportCsvPinMap = new PinMapCsvReader(this.mContactLayer);
		this.mImportCsvPinMap.importCsvPinMap(mPinNetCsvFilePath);
	}

	/**
	 * Gets reference pins from reference layer.
	 * 
	 * @return
	 */
	private IterableIterator<HierInst<PinTemplate>> getReferencePins() {
		// Spatial index over the contact layer owner's bounding box. Each candidate pin is
		// inserted with its bounds transformed to world space through its path.
		Binner<HierInst<PinTemplate>> pinWorldGeomIndex = new Binner<>();
		pinWorldGeomIndex.setWorld(mContactLayer.getOwner().getBB());
		// Gets pins on refDev
		getPinOnRefLayer().filter(
				hierPin -> !mOnlySelectedPins || isSelectedPin(hierPin))
				.forEach(hierPin -> {
					ARect pinGeom = hierPin.getDbObject().getBounds()
							.transform(hierPin.getPathTransform()).getBounds();
					pinWorldGeomIndex.insert(hierPin, pinGeom);
				});

		// Only pins overlapping the contact device's bounds are kept. Their paths are re-anchored
		// at the reference template, and the result is sorted for a fixed processing order.
		return pinWorldGeomIndex
				.intersects(mContactDevPath.getBB())
				.mapAndNonNull(
						hierPin -> {
							return HierInst.create(hierPin.getPath()
									.getRelativePathFromAnchor(getRefDevT()),
									hierPin.getDbObject());
						}).sorted();
	}

	/**
	 * Pins on the reference side's contact layer.
	 */
	private IterableIterator<HierInst<PinTemplate>> getPinOnRefLayer() {
		if (mIsCreateOnDevPathA) {
			return mContactLayer.getPinOnContactLayerB();
		} else {
			return mContactLayer.getPinOnContactLayerA();
		}
	}

	/**
	 * Both sets are filled on first use and reused for the rest of the run.
	 */
	private boolean isSelectedPin(HierInst<PinTemplate> hierPin) {
		if (mSelectedPins == null) {
			initSelectedPins();
		}
		if (mSelectedPinDevs == null) {
			initSelectedPinDevs();
		}

		// && binds tighter than ||. A pin matches if it is selected itself, or if its path ends at
		// a pin device that is selected.
		return mSelectedPins.contains(hierPin)
				|| hierPin.getPath().isPin()
				&& mSelectedPinDevs.contains(hierPin.getPath());
	}

	/**
	 * Collects selected pin instances and pin templates whose substrate path contains the
	 * reference device path. Each is stored as a HierInst re-anchored at the contact layer's
	 * owner, and set membership depends on HierInst equality.
	 */
	private void initSelectedPins() {
		Selection s = Design.getSelection(mDb);
		mSelectedPins = new HashSet<>();
		for (HierInst<PinInstance> e : s
				.getSelectedHierInsts(PinInstance.class)) {
			if (e.getFirst().pathToSubstrate().containsRelative(mReferenceDevPath)) {
				DevicePath devPath = e.getFirst().getRelativePathFromAnchor(
						mContactLayer.getOwner());
				HierInst<PinTemplate> hierInst = HierInst.create(devPath, e
						.getDbObject().getPinTemplate());
				mSelectedPins.add(hierInst);
			}
		}
		for (HierInst<PinTemplate> e : s
				.getSelectedHierInsts(PinTemplate.class)) {
			if (e.getFirst().pathToSubstrate().containsRelative(mReferenceDevPath)) {
				DevicePath devPath = e.getPath().getRelativePathFromAnchor(
						mContactLayer.getOwner());
				HierInst<PinTemplate> hierInst = HierInst.create(devPath,
						e.getDbObject());
				mSelectedPins.add(hierInst);
			}
		}
		ALog.logInfo("Generate contact pins for %d selected pins on %s",
				mSelectedPins.size(), mReferenceDevPath);
	}

	/**
	 * Selected devices count only if they are pins under the reference device path.
	 */
	private void initSelectedPinDevs() {
		Selection s = Design.getSelection(mDb);
		mSelectedPinDevs = new HashSet<>();
		for (HierInst<Device> e : s.getSelectedHierInsts(Device.class)) {
			if (e.getPath().pathToSubstrate().containsRelative(mReferenceDevPath) && e.getDbObject().isPin()) {
				DevicePath devPath = e.getPath().getRelativePathFromAnchor(
						mContactLayer.getOwner());
				// add() extends devPath itself, so the stored path ends at the pin device, like a
				// pin's path when it is a pin device.
				devPath.add(e.getDbObject());
				mSelectedPinDevs.add(devPath);
			}
		}
		ALog.logInfo("Generate contact pins for %d selected pin devices on %s",
				mSelectedPinDevs.size(), mReferenceDevPath);
	}

	/**
	 * The term comes from the pin's label. Failing that, it comes from a single top net on the
	 * path's root template that has exactly one term. The CSV term name is only compared and
	 * logged, never used instead.
	 */
	private Term getReferenceTerm(CsvPinMap csvPinMap,
			HierInst<PinTemplate> hierRefPin) {
		PinTemplate referencePin = hierRefPin.getSecond();
		DevicePath referencePinPath = hierRefPin.getPath();
		PinLabel pinLabel = PinLabel.get(referencePinPath, referencePin, false);
		Term referenceTerm = null;
		if (pinLabel != null) {
			referenceTerm = pinLabel.getTerm();
		}
		if (referenceTerm == null) {
			Set<Net> topNets = TermMap.getTopMostNet(referencePin.getNet(), referencePinPath);
			if (topNets.size() == 1) {
				Net topNet = topNets.iterator().next();
				if (topNet.getDeviceTemplate() == referencePinPath.getRoot()
						&& topNet.getTermsCount() == 1) {
					referenceTerm = topNet.getTerms().next();
				}
			}
		}

		String csvRefTermName = this.getCsvReferenceTermName(csvPinMap);
		if (csvRefTermName != null && !csvRefTermName.isEmpty()
				&& referenceTerm != null
				&& !referenceTerm.getName().equals(csvRefTermName)) {
			ALog.flogError(
					"Reference pin '%s:%s' is on term '%s', but defined on term '%s' in the config file.",
					referencePinPath.toString(), referencePin.getName(),
					referenceTerm.getName(), csvRefTermName);
		}

		return referenceTerm;
	}

	/**
	 * Gets net which connect to the given pin, returns unused net if it is
	 * floating.
	 * 
	 * @param csvPinMap
	 * @param hierRefPin
	 * @return
	 */
	private Net getReferenceNet(CsvPinMap csvPinMap,
			HierInst<PinTemplate> hierRefPin) {
		PinTemplate referencePin = hierRefPin.getSecond();
		DevicePath referencePinPath = hierRefPin.getPath();
		// Failing a top net on the root template, the pin counts as floating and uses the
		// reference template's unused net.
		Net currentNet = NetMap.getTopmostNet(referencePin.getNet(), referencePinPath);
		if (currentNet == null || currentNet.getDeviceTemplate() != referencePinPath.getRoot()) {
			// floating pin
			currentNet = getRefDevT().getNetUnused();
		}

		String csvReferenceNetName = this.getCsvReferenceNetName(csvPinMap);
		// A CSV net name that differs is only reported. The net found in the design is still
		// returned.
		if (csvReferenceNetName != null
				&& !csvReferenceNetName.isEmpty()
				&& !currentNet.getName().equals(csvReferenceNetName)) {
			ALog.flogError(
					"Reference pin '%s:%s' is on net '%s', but defined on net '%s' in the config file.",
					referencePinPath.toString(), referencePin.getName(),
					currentNet.getName(), csvReferenceNetName);
		}

		return currentNet;
	}

	/**
	 * Reference-side column: B when creating on A, A otherwise.
	 */
	private String getCsvReferenceTermName(CsvPinMap csvPinMap) {
		if (csvPinMap == null) {
			return null;
		}

		if (mIsCreateOnDevPathA) {
			return csvPinMap.getTermB();
		} else {
			return csvPinMap.getTermA();
		}
	}

	private String getCsvReferenceNetName(CsvPinMap csvPinMap) {
		if (csvPinMap == null) {
			return null;
		}

		if (mIsCreateOnDevPathA) {
			return csvPinMap.getNetB();
		} else {
			return csvPinMap.getNetA();
		}
	}

	/**
	 * Gets name for contact pin, it should be unique if it is for
	 * device/package.
	 * 
	 * @param hierPin
	 * @return
	 */
	private String getContactPinName(CsvPinMap csvPinMap,
			HierInst<PinTemplate> hierPin) {
		// The CSV name wins. Otherwise a pin device takes its device's name and a plain pin takes
		// its template's name. The caller adds the prefix.
		String csvContactPinName = this.getCsvContactPinName(csvPinMap);
		if (csvContactPinName != null && !csvContactPinName.isEmpty()) {
			return csvContactPinName;
		}

		DevicePath pinPath = hierPin.getPath();
		PinTemplate pinT = hierPin.getSecond();
		return pinPath.getDeviceTemplate().amIAPin() ? pinPath.getDevice()
				.getName() : pinT.getName();
	}

	/**
	 * Contact-side column: A when creating on A, B otherwise.
	 */
	private String getCsvContactPinName(CsvPinMap csvPinMap) {
		if (csvPinMap == null) {
			return null;
		}

		if (mIsCreateOnDevPathA) {
			return csvPinMap.getPinA();
		} else {
			return csvPinMap.getPinB();
		}
	}

	/**
	 * Gets contact term by either csv pin map, referenceTerm or referenceNet,
	 * in this order.
	 * 
	 * @param csvPinMap
	 * @param referenceTerm
	 * @return
	 */
	private Term getContactTerm(CsvPinMap csvPinMap, Term referenceTerm,
			Net referenceNet) {
		// Sources are tried in order: CSV row, reference term, then a reference net that is not
		// NC. Only an NC net with no CSV row and no term gives null.
		assert referenceNet != null;
		APair<Boolean, Term> termInfo = getOrCreateContactTerm(csvPinMap);
		if ((termInfo == null) && (referenceTerm != null)) {
			termInfo = getOrCreateContactTerm(referenceTerm);
		} else if (termInfo == null && !referenceNet.isNC()) {
			termInfo = getOrCreateContactTerm(referenceNet);
		}

		if (termInfo == null) {
			return null;
		}

		boolean isCreate = termInfo.getFirst();
		Term term = termInfo.getSecond();
		// Use attributes are copied only onto newly created terms. Existing terms keep theirs.
		if (isCreate) {
			if (referenceTerm != null) {
				term.setUse(referenceTerm.getUse());
			}
			term.getNet().setUse(referenceNet.getUse());
		}

		return term;
	}

	/**
	 * Gets or creates contact term by csv pin map. If only one of the csv term
	 * name and net name is given, it is used for both. If both of them are
	 * empty, null will be returned.
	 * 
	 * @param csvPinMap
	 * @return
	 */
	private APair<Boolean, Term> getOrCreateContactTerm(CsvPinMap csvPinMap) {
		if (csvPinMap == null) {
			return null;
		}

		String csvContactTermName = this.getCsvContactTermName(csvPinMap);
		String csvContactNetName = this.getCsvContactNetName(csvPinMap);
		// If only one name is given it is used for both, e.g. term "VDD" with no net gives term
		// and net "VDD".
		if (!isNullOrEmptyString(csvContactTermName)
				&& isNullOrEmptyString(csvContactNetName)) {
			csvContactNetName = csvContactTermName;
		} else if (isNullOrEmptyString(csvContactTermName)
				&& !isNullOrEmptyString(csvContactNetName)) {
			csvContactTermName = csvContactNetName;
		} else if (isNullOrEmptyString(csvContactTermName)
				&& isNullOrEmptyString(csvContactNetName)) {
			return null;
		}

		return getOrCreateContactTerm(csvContactTermName, csvContactNetName);
	}

	/**
	 * A term already wired to the reference term through the hierarchy is reused. Otherwise one is
	 * found or created under the prefixed reference term name.
	 */
	private APair<Boolean, Term> getOrCreateContactTerm(Term referenceTerm) {
		Term connectedContactTerm = getConnectedContactTerm(referenceTerm);
		if (connectedContactTerm != null) {
			return APair.create(false, connectedContactTerm);
		}

		String contactTermName = mContactPinPrefix + referenceTerm.getName();
		return getOrCreateContactTerm(contactTermName);
	}

	/**
	 * The term takes the contact net's name and is created only if no term of that name exists.
	 */
	private APair<Boolean, Term> getOrCreateContactTerm(Net referenceNet) {
		Net contactNet = getOrCreateContactNet(referenceNet);
		boolean isCreate = false;
		Term term = Term.get(mContactDevT, contactNet.getName());
		if (term == null) {
			term = Term.create(contactNet);
			isCreate = true;
		}
		return APair.create(isCreate, term);
	}

	private String getCsvContactTermName(CsvPinMap csvPinMap) {
		if (csvPinMap == null) {
			return null;
		}

		if (mIsCreateOnDevPathA) {
			return csvPinMap.getTermA();
		} else {
			return csvPinMap.getTermB();
		}
	}

	private String getCsvContactNetName(CsvPinMap csvPinMap) {
		if (csvPinMap == null) {
			return null;
		}

		if (mIsCreateOnDevPathA) {
			return csvPinMap.getNetA();
		} else {
			return csvPinMap.getNetB();
		}
	}

	private APair<Boolean, Term> getOrCreateContactTerm(String contactTermName) {
		return getOrCreateContactTerm(contactTermName, contactTermName);
	}

	/**
	 * Gets or creates term by given name, the return value pair the first is a
	 * flag, which represents for a new term or an exist term.
	 * 
	 * @param contactTermName
	 *            term name
	 * @param contactNetName
	 *            net name, it will be ignored if the term already exists
	 * @return
	 */
	private APair<Boolean, Term> getOrCreateContactTerm(
			String contactTermName,
			String contactNetName) {
		// An existing term is returned as is, and the net name is then ignored.
		Term contactTerm = mContactDevT.getTerm(contactTermName);
		if (contactTerm != null) {
			return APair.create(false, contactTerm);
		}

		Net contactNet = Net.getOrCreate(mContactDevT, contactNetName);
		contactTerm = Term.create(contactTermName, contactNet);

		// With a new contact device, the net also gets a same-named net in the device's parent,
		// which is created if missing. That net's attributes are copied down, and the term is
		// mapped onto it through mContactDev.
		if (mCreateConatctDev) {
			Net parentNet = getOrCreateNet(mContactDev.getParent(), contactNetName);
			parentNet.copyAttributeTo(contactNet);
			contactTerm.syncAttribute(contactNet);
			TermMap.mapChildTerm(mContactDev, contactTerm, parentNet);
		}

		return APair.create(true, contactTerm);
	}

	private Net getOrCreateContactNet(String contactNetName) {
		Net contactNet = mContactDevT.getNet(contactNetName);
		if (contactNet != null) {
			return contactNet;
		}

		// A new net is connected up through mContactDev to a same-named parent net, as for terms.
		contactNet = mContactDevT.createNet(contactNetName);
		if (mCreateConatctDev) {
			Net parentNet = getOrCreateNet(mContactDev.getParent(), contactNetName);
			parentNet.copyAttributeTo(contactNet);
			NetMap.mapChildNet(mContactDev, contactNet, parentNet);
			return contactNet;
		}

		return contactNet;
	}

	/**
	 * Callers guarantee a non-NC net, which getContactTerm checks first.
	 */
	private Net getOrCreateContactNet(Net referenceNet) {
		assert referenceNet != null && !referenceNet.isNC();
		Net connectedContactNet = getConnectedContactNet(referenceNet);
		if (connectedContactNet == null) {
			String contactNetName = mContactPinPrefix + referenceNet.getName();
			return getOrCreateContactNet(contactNetName);
		}

		// The fallback in getConnectedContactNet can return a net one level up, on the contact
		// device's parent. A same-named net is then made on the new contact template.
		if (mCreateConatctDev
				&& connectedContactNet.getDeviceTemplate() != mContactDevT) {
			return getOrCreateContactNet(connectedContactNet.getName());
		}

		return connectedContactNet;
	}

	/**
	 * Gets contact term which connected to reference term. Note: there may be
	 * more than one contact terms connected with referenceTerm if term map is
	 * corrupted, which is rarely happened, the first item is returned in this
	 * case.
	 * 
	 * @param referenceTerm
	 * @return
	 */
	private Term getConnectedContactTerm(Term referenceTerm) {
		// Finds the reference term's single top net on the reference root, then looks for terms
		// below it at the contact device.
		Set<Net> rootNets = TermMap.getTopMostNet(referenceTerm, mReferenceDevPath);
		Net rootNet = AUtil.getIffOne(rootNets);
		if (rootNet == null || rootNet.getDeviceTemplate() != mReferenceDevPath.getRoot()) {
			return null;
		}

		IterableIterator<Term> rootTermItr = rootNet.getTerms();
		if (mContactDevPath.isEmpty()) {
			if (rootTermItr.hasNext()) {
				return AUtil.getIffOne(rootTermItr);
			}
			// On the board, a root net without terms gets a new term.
			return Term.create(rootNet);
		}

		IterableIterator<Term> termsOnContactDev = TermMap
				.getDescendantTermsAtDevice(rootNet, mContactDevPath);
		// A freshly created contact device has no mapped terms yet, so its term is derived from
		// the level above and mapped through mContactDev.
		if (mCreateConatctDev && !termsOnContactDev.hasNext()) {
			Net netOnContactParent = null;
			String newTermName = null;
			// With a one-element path the parent is the root, so the root net's term, or the root
			// net itself, supplies the name.
			if (mContactDevPath.size() == 1) {
				// term may have empty name, consider copy net attribute to
				// contact net.
				if (rootTermItr.hasNext()) {
					Term t = AUtil.getIffOne(rootTermItr);
					if (t != null) {
						newTermName = t.getName();
						netOnContactParent = t.getNet();
					}
				} else {
					netOnContactParent = rootNet;
					newTermName = netOnContactParent.getName();
				}

			} else {
				// Deeper paths take the single term found one level above the contact device.
				IterableIterator<Term> termOnContactParentItr = TermMap
						.getDescendantTermsAtDevice(
								rootNet,
								mContactDevPath.getParent());
				Term t = AUtil.getIffOne(termOnContactParentItr);
				if (t != null) {
					newTermName = t.getName();
					netOnContactParent = t.getNet();
				}
			}

			// Reuses or creates a term of that name on the contact template. A new net copies the
			// parent net's attributes.
			if (newTermName != null) {
				Term term = Term.get(mContactDevT, newTermName);
				if (term == null) {
					Net termNet = Net.get(mContactDevT, newTermName);
					if (termNet == null) {
						termNet = Net.create(mContactDevT, newTermName);
						netOnContactParent.copyAttributeTo(termNet);
					}
					term = Term.create(termNet);
				}
				TermMap.mapChildTerm(mContactDev, term, netOnContactParent);

				return term;
			}
		}

		return termsOnContactDev.hasNext() ? termsOnContactDev.next() : null;
	}

	/**
	 * Gets contact net which connected to reference net.
	 * 
	 * @param referenceNet
	 *            the net which connects to a reference pin
	 * @return net or null if it is not found
	 */
	private Net getConnectedContactNet(Net referenceNet) {
		// A null, NC or foreign-root top net means there is no connected contact net.
		Net rootNet = NetMap.getTopmostNet(referenceNet, mReferenceDevPath);
		if (rootNet == null || rootNet.isNC()
				|| rootNet.getDeviceTemplate() != mReferenceDevPath.getRoot()) {
			return null;
		}

		if (mContactDevPath.isEmpty()) {
			return rootNet;
		}

		// Walks down from the root net at the root path to the net on the contact device.
		HierInst<Net> startNet = HierInst.create(new DevicePath(
				mReferenceDevPath.getRoot()), rootNet);
		HierInst<Net> netOnContactDev = NetMap.getNetOnDevice(startNet,
				mContactDevPath);
		// A new contact device has no net map yet, so the lookup falls back to its parent.
		if (mCreateConatctDev && netOnContactDev == null) { // in case root net
															// does not have
															// net attribute
			netOnContactDev = NetMap.getNetOnDevice(startNet,
					mContactDevPath.getParent());
		}

		return netOnContactDev == null ? null : netOnContactDev.getDbObject();
	}

	private APoint2D getLocInContactDev(APoint2D locInReferenceDev) {
		return locInReferenceDev.transform(getTransformRefDev2ContactDev());
	}

	/**
	 * Combined transform inverse(contact) after ref, i.e. p goes to contactInverse(ref(p)).
	 * Example: ref offset (100,0), contact offset (40,0), point (10,5) gives (110,5) and then
	 * (70,5). It is computed once, after mContactDevPath has been extended in execute().
	 */
	private AffineTransform getTransformRefDev2ContactDev() {
		if (mTransfromRef2ContactDev == null) {
			mTransfromRef2ContactDev = mContactDevPath.getInverseTransform();
			AffineTransform toRefDev = mReferenceDevPath.getTransform();
			mTransfromRef2ContactDev.concatenate(toRefDev);
		}

		return mTransfromRef2ContactDev;
	}

	/**
	 * A configured pad template takes priority. Otherwise one copy is made per distinct reference
	 * pad template.
	 */
	private PadTemplate getContactPadTemplate(PortTemplate referencePort) {
		if (mContactPadT == null) {
			PadTemplate contactPadT = padT2ContactPadT.get(referencePort
					.getPadTemplate());
			if (contactPadT == null) {
				contactPadT = createContactPadT(referencePort);
				padT2ContactPadT.put(referencePort.getPadTemplate(),
						contactPadT);
			}
			return contactPadT;
		}
		return mContactPadT;
	}

	/**
	 * The generated template holds one net "pin" and one BUMPPAD pin "pin" at the origin on a
	 * copied pad, with bounds taken from that pad. It is cached per reference pad template.
	 */
	private DeviceTemplate getContactPinDevT(PortTemplate referencePort) {
		if (mContactPinDevT == null) {
			DeviceTemplate contactPinDevT = padT2ContactPinDevT
					.get(referencePort.getPadTemplate());
			if (contactPinDevT == null) {
				PadTemplate contactPadT = createContactPadT(referencePort);
				contactPinDevT = DeviceTemplate.create(
						contactPadT.getSubstrate(), "ContactPinDev", true);
				contactPinDevT.setType(DeviceTemplate.Type.BUMP);
				contactPinDevT.setBounds(contactPadT.getBB(null));
				Net net = Net.create(contactPinDevT, "pin");
				PinTemplate pinT = PinTemplate.create(net, "pin", contactPadT,
						0L, 0L);
				pinT.setType(Type.BUMPPAD);
				padT2ContactPinDevT
						.put(referencePort.getPadTemplate(), contactPinDevT);
			}
			return contactPinDevT;
		}
		return mContactPinDevT;
	}

	/**
	 * Each call makes a new pad template and copies every geometry the reference port has on the
	 * reference layer onto the contact pin layer.
	 */
	private PadTemplate createContactPadT(PortTemplate referencePort) {
		PadTemplate contactPadT = PadTemplate.create(mDb,
				mContactPinLayer.getSubstrate(),
				"ContactPad");
		IterableIterator<AGeom> geoms = referencePort
				.getLayerShapesOnLayer(mReferenceLayer).mapAndNonNull(
						LayerShape::getGeom);
		for (AGeom geom : geoms) {
			LayerShape.create(mContactPinLayer, contactPadT, geom);
		}
		return contactPadT;
	}

	private void updateContactLayer() {
		if (mContactLayer != null && mContactLayer.getDb() != null) {
			// Hierarchy changes and new contact devices change the paths, so the old layer is
			// deleted and recreated.
			if (mInferDeviceHierarchy || mCreateConatctDev) {
				mContactLayer.deleteFromDb();
			}
		}

		// The A/B order of the original layer is kept when it is recreated.
		if (mContactLayer == null || mContactLayer.getDb() == null) {
			if (mIsCreateOnDevPathA) {
				mContactLayer = ContactLayer.create(mContactDevPath,
						mContactPinLayer, mReferenceDevPath, mReferenceLayer);
			} else {
				mContactLayer = ContactLayer.create(mReferenceDevPath,
						mReferenceLayer, mContactDevPath, mContactPinLayer);
			}
		}
	}

	/**
	 * Runs after updateContactLayer so that it sees the recreated layer.
	 */
	private void generatePinMap() {
		PinMapGenerator pinMapGenerator = new PinMapGenerator(mDb);
		pinMapGenerator.createFromPinPhysicalContact(this.mContactLayer);
	}

	/********************************
	 * functions to create scribe
	 *********************************/
	// scribe information
	private class ScribeInfo {
		protected long mNorth;
		protected long mSouth;
		protected long mEast;
		protected long mWest;

		public ScribeInfo(long northVal, long southVal, long eastVal,
				long westVal) {
			mNorth = northVal;
			mSouth = southVal;
			mEast = eastVal;
			mWest = westVal;
		}

		public void createScribe(DeviceTemplate dt) {
			Scribe.create(dt, mNorth, mSouth, mEast, mWest);
		}
	}

	private void generateContactDeviceScribe() {
		// no scribe values specified
		if (mScribeInfo == null) {
			return;
		}

		mScribeInfo.createScribe(mContactDevT);
	}

	/**
	 * Infers contact device hierarchy, the scribe of device template has been
	 * saved when create the abstract contact device template, it does not
	 * change, even though the device hierarchy has been reassigned.
	 */
	private void inferDeviceHierarchy() {
		// Moves the reference device under the contact device, keeping its world placement, then
		// connects its nets to the contact template.
		if (!mInferDeviceHierarchy) {
			return;
		}

		// Nothing to do when the reference device is already a direct child of the contact device.
		if (mReferenceDevPath.getParent().equals(mContactDevPath)) {
			return;
		}

		// The world pose is captured before reparenting so it can be restored afterwards.
		APoint2D worldLoc = getRefDev().getWorldLoc(mReferenceDevPath);
		float worldRot = getRefDev().getWorldRotation(mReferenceDevPath);
		boolean worldMirror = getRefDev().getWorldMirror(mReferenceDevPath);

		Map<Net, Net> refNet2ContactNet = new HashMap<Net, Net>();
		// The net pairs must be collected before reparenting, because getConnectedContactNet walks
		// down from the current reference root.
		for (Net net : getRefDevT().getNets()) {
			Net connectedContactNet = getConnectedContactNet(net);
			if (connectedContactNet == null) {
				continue;
			}

			if (connectedContactNet.getDeviceTemplate() == mContactDevT) {
				refNet2ContactNet.put(net, connectedContactNet);
			}
		}

		getRefDev().setParent(mContactDev, false);
		mReferenceDevPath = new DevicePath(mContactDevPath, getRefDev());
		// Restores the captured world pose in the new parent's frame.
		Device.setPos(mReferenceDevPath, worldLoc, worldRot, worldMirror);

		// The contact device takes the reference device's name, made unique within its parent.
		if (!mContactDev.getName().equals(getRefDev().getName())) {
			String contactDevName = Device.getUniqueName(
					mContactDev.getParent(), getRefDev().getName());
			mContactDev.setName(contactDevName);
		}

		// Updates net map between the reference Dev to the contact Dev
		for (Entry<Net, Net> entry : refNet2ContactNet.entrySet()) {
			Net refNet = entry.getKey();
			Net contactNet = entry.getValue();
			if (refNet == null || contactNet == null) {
				continue;
			}
			NetMap.mapChildNet(getRefDev(), // ref
					refNet, // child
					contactNet); // parent
		}
	}

	/**
	 * Infers net map, when the contact devices are in the hierarchy between the
	 * reference devices.
	 */
	private void inferNetMap() {
		// Optional step. It uses the pin map built from the updated ContactLayer.
		if (!mInfereNetMap) {
			return;
		}

		NetMapGenerator netMapGenerator = new NetMapGenerator(this.mDb);
		netMapGenerator.addContactLayer(mContactLayer);
		netMapGenerator.createNetMapFromPinMap();
	}

	/**
	 * Gets reference device template.
	 * @return
	 */
	private DeviceTemplate getRefDevT() {
		return mReferenceDevPath.getDeviceTemplate();
	}

	/**
	 * Gets reference device, returns null if it is a device template.
	 * @return
	 */
	private Device getRefDev() {
		return mReferenceDevPath.getDevice();
	}

	/**
	 * Shared test for CSV and net names, where null and empty both mean absent.
	 */
	private static boolean isNullOrEmptyString(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * Gets or creates a net if and only if it does not exist
	 * @param devT
	 * @param netName
	 * @return
	 */
	private static Net getOrCreateNet(DeviceTemplate devT, String netName) {
		// An empty name trips the assertion when assertions are enabled, and returns null
		// otherwise.
		if (isNullOrEmptyString(netName)) {
			assert (false);
			return null;
		}

		Net net = devT.getNet(netName);
		if (net == null) {
			net = devT.createNet(netName);
		}

		return net;
	}
}

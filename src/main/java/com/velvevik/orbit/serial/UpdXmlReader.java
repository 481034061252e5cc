/*
 * Imports a UPD XML design into the current database by SAX parsing, with each element routed to a
 * handler that creates or updates database objects. loadUpdXml builds the handler tree, with
 * UPDDesign holding DeviceTemplates, Layers, Devices, Nets and PadTemplates, then parses the file
 * and rearranges the devices it added. The handlers share state through the reader's fields: the
 * object currently being built, a per-device pin counter, and a unit scale read at the UPDDesign
 * start that every coordinate conversion uses. Objects are looked up by name as they are read, so
 * a referenced section must appear earlier in the file, for example pad templates before the pin
 * templates that name them.
 */
package com.velvevik.orbit.serial;

import com.velvevik.acl.ABoolean;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomSaxUtil.GeomHandler;
import com.velvevik.acl.geom.AGeomSaxUtil.GeomHandler.GeomConsumer;
import com.velvevik.acl.geom.AGeomSaxUtil.PointHandler;
import com.velvevik.acl.geom.AGeomSaxUtil.PointHandler.PointConsumer;
import com.velvevik.acl.geom.AGeomSaxUtil.UnitConversion;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.xml.AXSaxUtil;
import com.velvevik.acl.xml.AXSaxUtil.ElementHandler;
import com.velvevik.acl.xml.AXSaxUtil.SaxParser;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.CharArrayWriter;
import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class UpdXmlReader {
	/**
	 * Set by loadUpdXml before parsing; every handler reads and writes objects through it.
	 */
	protected Db mDb;
	/**
	 * Loads into OrbitIO's current database. Returns false when there is none or when loading
	 * fails, and bins the design's devices only after a successful load.
	 */
	public static boolean importUpdXml(String filePath) {
		Db db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError("Cannot import '%s', there is no current database.", new Object[]{filePath});
			return false;
		}
		UpdXmlReader reader = new UpdXmlReader();
		File f = new File(filePath);
		if (!reader.loadUpdXml(db, f)) {
			return false;
		}
		Design d = Design.getDesign(db);
		d.binAllDevices();
		return true;
	}

  // The current object being loaded
  protected DeviceTemplate mDeviceTemplate = null;
  /**
   * Set when a PinTemplate element starts; its nested point element stores the location through
   * it.
   */
  protected PinTemplate mPinTemplate = null;
  protected Layer mLayer = null;
  /**
   * The device whose element is open. PinInstance handling reads it, so PinInstance elements must
   * sit inside a Device.
   */
  protected Device mDevice;
  /**
   * The pad template that LayerRef geometry is attached to.
   */
  protected PadTemplate mPadTemplate ;
  /**
   * Layer name saved at the start of a LayerRef element and used when its geometry arrives.
   */
  protected String mLayerRefName;
  /**
   * One-based index of the next PinInstance within the current Device; each Device start resets it
   * to 1.
   */
  protected int mPinNum = 1;
  /**
   * Static, so all reader instances share both scale values, and the most recent UPDDesign start
   * sets them.
   */
  protected static double mUPDPerMicron;
  protected static long mInternalToMicron;

  // We need to fix up the hierarchy
  // by examining device placement
  // and device templates
  protected Device mRootDevice = null;
  /**
   * Devices in document order; the first is the root, and both fix-up passes walk this list.
   */
  protected ArrayList<Device> mAddedDevices = new ArrayList<Device>();

  /**
   * Registers the element handlers on each call, then parses. Returns false if parsing fails, and
   * in that case neither fix-up pass runs.
   */
  public boolean loadUpdXml(Db db, File f) {
		mDb = db;
    mRootHandler.setHandler("UPDDesign", mDesignHandler);
    mDesignHandler.setHandler("DeviceTemplates", mDeviceTemplatesHandler);
    mDeviceTemplatesHandler.setHandler("DeviceTemplate", mDeviceTemplateHandler);
    mDeviceTemplateHandler.setHandler(
      "Geom",
      new GeomHandler(mDeviceTemplateHandler, mUnitConversion, "bounds")
    );
    mDeviceTemplateHandler.setHandler("DeviceTemplatePorts", mDeviceTemplatePortsHandler);
    mDeviceTemplatePortsHandler.setHandler("PinTemplate", mDeviceTemplatePortHandler);
    mDeviceTemplatePortHandler.setHandler(
      "point",
      new PointHandler(mDeviceTemplatePortHandler, mUnitConversion, "loc")
    );

    mDesignHandler.setHandler("Layers", mLayersHandler);
    mLayersHandler.setHandler("Layer", mLayerHandler);

    mDesignHandler.setHandler("Devices", mDevicesHandler);
    mDevicesHandler.setHandler("Device", mDeviceHandler);

    mDesignHandler.setHandler("Nets", mNetsHandler);
    mNetsHandler.setHandler("Net", mNetHandler);

    mDeviceHandler.setHandler(
      "point",
      new PointHandler(mDeviceHandler, mUnitConversion, "loc")
    );
    mDeviceHandler.setHandler("DevicePorts", mDevicePortsHandler);
    mDevicePortsHandler.setHandler(
      "PinInstance",
      mDevicePortHandler
    );

      
    mDesignHandler.setHandler("PadTemplates", mPadTemplatesHandler);
    mPadTemplatesHandler.setHandler("PadTemplate", mPadTemplateHandler);
    mPadTemplateHandler.setHandler("LayerRef", mLayerRefHandler);
    mLayerRefHandler.setHandler(
      "Geom",
      new GeomHandler(mLayerRefHandler, mUnitConversion, "geom")
    );

    SaxParser sp = new SaxParser(mRootHandler);
    if (!sp.parse(f)) {
        return false;
    }
    // The hierarchy is fixed first, so when offsets are computed, each non-root device is already
    // parented under the root's template.
    fixUpHierarchy();
    fixUpOffsets();
    return true;
  }

  // Generic Rules
  protected ElementHandler mRootHandler =
    new ElementHandler();

  protected ElementHandler mDesignHandler =
    new ElementHandler() { 
      public void onStart(
        String namespaceURI,
        String localName,
        String qName,
        Attributes attr
      ) {
        super.onStart(namespaceURI, localName, qName, attr);
        double d;
        // With no InternalPerInch attribute the scale defaults to 25400000 / 25400 = 1000 units
        // per micron; "2540000" gives 100. The divisor is the number of microns in an inch.
        String s = attr.getValue("InternalPerInch");
        if (s != null) {
          d = Double.parseDouble(s);
        } else {
          d = 25400000;
        }
        mUPDPerMicron = d / 25400.0;

        Design design = Design.getDesign(mDb);
        // Read at every UPDDesign start, this design scale is combined with the file scale in
        // mUnitConversion.
        mInternalToMicron = design.getInternalPerMicron();
        
      }
    };

  protected ElementHandler mDeviceTemplatesHandler = 
    new ElementHandler();

  /**
   * Creates one DeviceTemplate per element and stores geometry from its nested Geom element under
   * the value key "bounds".
   */
  protected GeomConsumer mDeviceTemplateHandler =
    new GeomConsumer() {
      public void onStart(
        String namespaceURI,
        String localName,
        String qName,
        Attributes attr
      ) {
        super.onStart(namespaceURI, localName, qName, attr);
        DbClass dbClass = mDb.getDbClass("DeviceTemplate");
        mDeviceTemplate = (DeviceTemplate) dbClass.createInstance();
        mDeviceTemplate.setName(attr.getValue("Name"));
        mDb.add(mDeviceTemplate);
      }
      public void setGeom(AGeom g, String hint) {
        mDeviceTemplate.setValue(hint, g);
      }
    };

  protected ElementHandler mDeviceTemplatePortsHandler =
    new ElementHandler();

  protected PointConsumer mDeviceTemplatePortHandler =
    new PointConsumer() {
      public void onStart(
        String namespaceURI,
        String localName,
        String qName,
        Attributes attr
      ) {
        super.onStart(namespaceURI, localName, qName, attr);
        DbClass dbClass = mDb.getDbClass("PinTemplate");
        mPinTemplate = (PinTemplate) dbClass.createInstance();
        // The pin name is prefixed with the template name: template "QFN" and pin "3" give "QFN3".
        // Device pin lookups depend on this naming.
        mPinTemplate.setName(mDeviceTemplate.getName() + attr.getValue("Name"));
        // The pad template is linked only when one named by Padstack already exists, so
        // PadTemplates must be read earlier for the link to be made.
        PadTemplate pt = (PadTemplate) mDb.getByKeyStr(PadTemplate.class, attr.getValue("Padstack"));
        if (pt != null) {
          mPinTemplate.setPadTemplate(pt);
        }
        mPinTemplate.setValue("template", mDeviceTemplate);
        mDb.add(mPinTemplate);
      }
      public void setPoint(APoint2D p, String hint) {
        mPinTemplate.setValue(hint, p);
      }
    };

  protected ElementHandler mNetsHandler = 
    new ElementHandler();

  protected ElementHandler mNetHandler =
    new PointConsumer() {
      public void onStart(
        String namespaceURI,
        String localName,
        String qName,
        Attributes attr
      ) {
        super.onStart(namespaceURI, localName, qName, attr);
        // IsPower is applied only to a net of that name that is already in the database, such as
        // one created by an earlier PinInstance; otherwise the element changes nothing.
        Net net = (Net) mDb.getByKeyStr(Net.class, attr.getValue("Name"));
        if (net != null) {
          net.setValue("isPower", ABoolean.fromString(attr.getValue("IsPower")));
        }
      }
      public void setPoint(APoint2D p, String hint) {
        mPinTemplate.setValue(hint, p);
      }
    };

  protected ElementHandler mLayersHandler = 
    new ElementHandler();

  protected ElementHandler mLayerHandler =
    new PointConsumer() {
      public void onStart(
        String namespaceURI,
        String localName,
        String qName,
        Attributes attr
      ) {
        super.onStart(namespaceURI, localName, qName, attr);
        DbClass dbClass = mDb.getDbClass("Layer");
        mLayer = (Layer) dbClass.createInstance();
        mLayer.setName(attr.getValue("Name"));
        // The layer height is read from the Thickness attribute as a long, without unit
        // conversion.
        mLayer.setHeight(AXSaxUtil.getLong("Thickness", attr));
        mDb.add(mLayer);
      }
      public void setPoint(APoint2D p, String hint) {
        mPinTemplate.setValue(hint, p);
      }
    };

  protected ElementHandler mDevicePortsHandler = 
    new ElementHandler();

  protected PointConsumer mDevicePortHandler =
    new PointConsumer() {
      public void onStart(
        String namespaceURI,
        String localName,
        String qName,
        Attributes attr
      ) {
          super.onStart(namespaceURI, localName, qName, attr);
          DbClass dbClass = mDb.getDbClass("PinInstance");
          PinInstance dp = (PinInstance) dbClass.createInstance();
          String netKey = attr.getValue("Net");
          // A net named in a PinInstance that is not yet in the database is created and added, so
          // nets come into being as pins refer to them.
          Net net = (Net) mDb.getByKeyStr(Net.class, netKey);
          if (net == null) {
            net = new Net(null, netKey);
            mDb.add(net);
          }
          dp.setNet(net);
          DeviceTemplate dt = mDevice.getTemplate();
          // The pin template is looked up through the net, by template name plus the pin counter:
          // template "QFN" at its third PinInstance gives "QFN3".
          String dtpn = dt.getName() + Integer.valueOf(mPinNum).toString();
          PinTemplate dtp = net.getPinTemplate(dtpn);
          dp.setValue("pinTemplate", dtp);
          dp.setValue("device", mDevice);
          // Instance names follow the same scheme: device "D" at counter 2 gives "D2".
          String dpn = mDevice.getName() + Integer.valueOf(mPinNum).toString();
          dp.setPinInstanceName(dpn);
          mDb.add(dp);
        // Incremented after each PinInstance, so the order of the pins within a device determines
        // which template pin each one matches.
        mPinNum++;
      }
      public void setPoint(APoint2D p, String hint) {
        //empty, no op
      }
    };

  protected ElementHandler mDevicesHandler = 
    new ElementHandler();

  protected PointConsumer mDeviceHandler = 
    new PointConsumer() {
      public void onStart(
        String namespaceURI,
        String localName,
        String qName,
        Attributes attr
      ) {
        super.onStart(namespaceURI, localName, qName, attr);
        DbClass dbClass = mDb.getDbClass("Device");
        mDevice = (Device) dbClass.createInstance();
        String name = attr.getValue("Name");
        mDevice.setName(name);
        mDevice.setIsPlaced(ABoolean.fromString(attr.getValue("Placed")));
        
        String rString = attr.getValue("Rotation");
        if (rString != null) {
          // The angle is truncated to an int and reversed: 90 becomes 270, 0 stays 0, and 45.7
          // becomes 315.
          int r = (int) Double.parseDouble(rString);
          r = (360-r) % 360;
          mDevice.setRotate(r);
        }

        rString = attr.getValue("Mirror");
        // Any Mirror attribute sets mirroring, whatever its value.
        if (rString != null) {
          mDevice.setMirror(true);
        }


        mDb.add(mDevice);
        //Mark the first found device as root device
        if (mRootDevice == null) {
            mRootDevice = mDevice;
        }
        mAddedDevices.add(mDevice);
        // The template must already exist by name. Otherwise the device is kept without a template
        // and a warning is logged.
        DbObject template = mDb.getByKeyStr(DeviceTemplate.class, attr.getValue("DeviceTemplate"));
        if (template != null) {
            mDb.getRelation("Device-template").relate(mDevice, template);
        } else {
            ALog.logWarn("Device " + name + " looking for nonnexistant template" + attr.getValue("DeviceTemplate"));
        }
        
        // The counter is reset here so that this device's PinInstance children start at pin 1.
        mPinNum = 1;
      }
      public void onEnd(
          String namespaceURI,
          String localName,
          String qName,
          CharArrayWriter data
      ) {
        super.onEnd(namespaceURI, localName, qName, data);
        // onEnd runs after the child elements, so a nested point element will already have set
        // loc.
        if (mDevice.getValue("loc") == null) {
          // devices without a location element default to the origin
          mDevice.setLoc(new APoint2D());
        }
      }
      public void setPoint(APoint2D p, String hint) {
        mDevice.setValue(hint, p);
      }
    };

  
  protected ElementHandler mPadTemplatesHandler = 
    new ElementHandler();

  protected ElementHandler mPadTemplateHandler =
      new PointConsumer() {
        public void onStart(
          String namespaceURI,
          String localName,
          String qName,
          Attributes attr
        ) {
          String name = attr.getValue("Name");
          Object pt = mDb.getDbClass("PadTemplate").getInstanceByKey(new Object[]{name});  
          // in some projects there are multiple padstacks with the same names,
          // so only create a pad template if none exists yet
          if (pt == null) {
            super.onStart(namespaceURI, localName, qName, attr);
            DbClass dbClass = mDb.getDbClass("PadTemplate");
            mPadTemplate = (PadTemplate) dbClass.createInstance();
            mPadTemplate.setName(name);
            mDb.add(mPadTemplate);
          }
        }
        public void setPoint(APoint2D p, String hint) {
        }
      };

   /**
    * Saves the layer name when the element starts, and creates a shape on that layer for the
    * current pad template when the nested Geom element delivers its geometry.
    */
   protected GeomConsumer mLayerRefHandler = 
      new GeomConsumer() {
        public void onStart(
          String namespaceURI,
          String localName,
          String qName,
          Attributes attr
        ) {
          mLayerRefName = attr.getValue("Name");
        }

        public void setGeom(AGeom g, String hint) {
          Layer l = (Layer) mDb.getByKeyStr(Layer.class, mLayerRefName);
          // Geometry that names an unknown layer is dropped.
          if (l != null) {
            LayerShape.create(l, mPadTemplate, g);
          }
        }
      };
  
  

  protected UnitConversion mUnitConversion =
    new UnitConversion() {
      // The value is divided by the file's units per micron, multiplied by the design's scale, and
      // the result is truncated: with 1000 and 10, an input of 2555 gives 25.55, which becomes 25.
      public long convertUnit(long updV) {
          return (long) (updV / mUPDPerMicron * mInternalToMicron);
      }
    };

    /**
     * Moves each non-root device to the offset of its path's bounding-box lower-left corner from
     * the lower-left corner of the root template. With a root corner at (100, 50) and a device
     * corner at (300, 80), moveTo receives (200, 30). Does nothing when no device was read.
     */
    protected void fixUpOffsets() {
        if (mRootDevice == null) return;

        DevicePath pathRootDevice = new DevicePath(Design.getDesign(mDb), mRootDevice);
        APoint2D ll = mRootDevice.getTemplate().getBB().getLL();

        for (Device d : mAddedDevices) {
            if (d == mRootDevice) continue;
            // The path is built from the root device's path, so its bounding box lies in the
            // root's coordinate space.
            DevicePath path = new DevicePath(pathRootDevice, d);
            APoint2D myll = path.getBB().getLL();

            d.moveTo(
                myll.getX() - ll.getX(),
                myll.getY() - ll.getY()
            );
        }
        
    }


  /**
   * Makes the first device read the root, places it under the design, places every other added
   * device under the root's template, and sets template types. Does nothing when no device was
   * read.
   */
  protected void fixUpHierarchy() {
    Design currentDesign = Design.getDesign(mDb);

    if (mRootDevice == null) return;

    mRootDevice.setParent(currentDesign);     // add root device as child of design, by default

    // Now, compute the sub-parts

    for (Device d : mAddedDevices) {
        DeviceTemplate t = d.getTemplate();
      
        if (d != mRootDevice) {
            d.setParent(mRootDevice.getTemplate());
            // Types are set device by device, so a template used by both the root and another
            // device ends up with the type set by the last device that uses it in list order.
            t.setType(DeviceTemplate.Type.PACKAGEDDIE);
        } else {
            t.setType(DeviceTemplate.Type.PACKAGE);
        }
    }
  }
}

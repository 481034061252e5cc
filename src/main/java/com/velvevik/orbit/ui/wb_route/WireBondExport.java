/*
 * Writes an XML wire-bond file for one die placed in a package: the die's name and size, the bond
 * finger pad shapes, each finger's placement and each bond wire. exportWireBond opens the file,
 * then calls loadDieBondFinger, loadFingerAlignment and writeWireBondXml in that order, because
 * writing reads the finger list and the die-pad-to-alignment map that the two loaders fill.
 * Lengths go through getUserUnitStr, so they are written in the current view's user units with a
 * fixed unit label. Any exception during the export is caught and logged in exportWireBond rather
 * than passed to the caller.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.xml.AXmlUtil;
import com.velvevik.orbit.OrbitIO;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class WireBondExport {
    /**
     * Passed to writeDTD as is, so it must be a complete DOCTYPE declaration.
     */
    protected static final String DOCTYPE = "<!DOCTYPE die SYSTEM \"cdnwb.dtd\">\n";
    protected static final String EXPORT_UNIT = "UM";
    protected static final String FINGER_SHAPE = "OBLONG_X"; // TODO: export different bond finger shape
    protected static final String FINGER_PATTERN = "Free Placement";
    protected static final String FINGER_SNAP = "Finger Origin";
    /**
     * Stored as an internal length and converted to user units for every finger, like the other
     * lengths.
     */
    protected static final long FINGER_EQUAL_WIRE_LENGTH = 2750000L;
    protected static final String WIRE_STACK_LEVEL = "1";


    public static enum SipFingerAlignment {
                FOLLOWWIRE("Aligned with Wire"),
                ORTHOGONAL("Orthogonal to Die Side");

        private String alignment;

        SipFingerAlignment(String alignment) {
            this.alignment = alignment;
        }

        public String getName() {
            return alignment;
        }

        /**
         * Only FOLLOWWIRE maps to FOLLOWWIRE; any other value, including null, maps to ORTHOGONAL.
         */
        public static SipFingerAlignment tranlateFromOrbit(Constraint.BondFingerAngle orbitBondFingerAngle) {
            if (orbitBondFingerAngle == Constraint.BondFingerAngle.FOLLOWWIRE) {
                return FOLLOWWIRE;
            }
            return ORTHOGONAL;
        }
    }

    protected XMLStreamWriter mXmlWriter;
    protected DeviceTemplate mPackageDevT;
    protected Device mDieDev;
    /**
     * Filled in pin order; both the finger and the wire elements follow this order.
     */
    protected LinkedList<PinTemplate> mDieBondFinger;
    /**
     * Keyed by the key string of each bond-ring pin instance, which getFingerAlignment matches
     * against a finger's connected die pad.
     */
    protected HashMap<String, SipFingerAlignment> mDiePad2SipFingerAlignment;

    public WireBondExport(DeviceTemplate packageDevT, Device dieDev) {
        mDieBondFinger = new LinkedList<>();
        mDiePad2SipFingerAlignment = new HashMap<>();
        mDieDev = dieDev;
        mPackageDevT = packageDevT;
    }


    public void exportWireBond(String fileName) {
        // The stream is closed by try-with-resources after writeWireBondXml has closed the XML
        // writer.
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
            mXmlWriter = AXmlUtil.createXmlStreamWriter(fileOutputStream);
            ALog.logInfo("Wirte wire bond configuration file to %s", fileName);
            loadDieBondFinger();
            loadFingerAlignment();
            writeWireBondXml();
            ALog.logInfo("Export wire bond configuration file complete.");
        } catch (Exception e) {
            ALog.logError(e, "There was an unexpected exception while writing %s.", fileName);
        }
    }

    protected void loadDieBondFinger() {

        // Keeps only bond finger pad pins whose net is mapped to the die device.
        mPackageDevT.getPins().stream()
                .filter(pin -> pin.getType() == PinTemplate.Type.BONDFINGERPAD && NetMap.isMapped(pin.getNet(), mDieDev))
                .forEach(pin -> mDieBondFinger.add(pin));
    }

    protected void loadFingerAlignment() {
        // Every pin of a ring gets that ring's alignment; a pin found on several rings keeps the
        // one put last.
        Personality.getPersonalities(mPackageDevT, Personality.Type.BONDRING).forEach(bondRingPersonality -> {
            Constraint.BondFingerAngle orbitFingerAngle = (Constraint.BondFingerAngle) Constraint.getValue(OrbitIO.getCurDb(), bondRingPersonality, Constraint.BONDFINGER_ANGLE);
            SipFingerAlignment sipFingerAlignment = SipFingerAlignment.tranlateFromOrbit(orbitFingerAngle);
            PinInstance.getBondRingPins(bondRingPersonality).forEach(pin -> mDiePad2SipFingerAlignment.put(pin.getKeyStr(), sipFingerAlignment));
        });

    }

    protected void writeWireBondXml() throws XMLStreamException {
        mXmlWriter.writeStartDocument();
        mXmlWriter.writeDTD(DOCTYPE);
        writeDie();
        mXmlWriter.writeEndDocument();
        mXmlWriter.flush();
        mXmlWriter.close();
    }

    /**
     * Element order inside die: name, height, width, all finger_def, all finger, then all wire
     * elements.
     */
    protected void writeDie() throws XMLStreamException {
        mXmlWriter.writeStartElement("die");
        writeXmlElement("die_name", mDieDev.getName());
        writeXmlElement("die_height", getUserUnitStr(mDieDev.getBB().height()));
        writeXmlElement("die_width", getUserUnitStr(mDieDev.getBB().width()));
        writeFingerDefs();
        writeFingers();
        writeWires();
        mXmlWriter.writeEndElement();
    }

    protected void writeWires() throws XMLStreamException {
        for (var pin : mDieBondFinger) { 
            // One wire per finger, looked up from the finger pin, in the same order as the finger
            // elements.
            writeWire(BondFingerUtil.getWireBond(pin));
        }
    }

    protected void writeWire(Wire bondWire) throws XMLStreamException {
        mXmlWriter.writeStartElement("wire");
        writeXmlElement("profile", bondWire.getLayer().getName());
        writeXmlElement("diameter", getUserUnitStr(bondWire.getWidth()));
        // Only the first two path points are written, as the wire's start and end.
        writeWireStart(bondWire.getPath().getPoint(0));
        writeWireEnd(bondWire.getPath().getPoint(1));
        mXmlWriter.writeEndElement();
    }

    protected void writeWireEnd(APoint2D endPoint) throws XMLStreamException {
        mXmlWriter.writeStartElement("wire_end");
        writeXmlElement("loc_x", getUserUnitStr(endPoint.getX()));
        writeXmlElement("loc_y", getUserUnitStr(endPoint.getY()));
        mXmlWriter.writeEndElement();
    }

    protected void writeWireStart(APoint2D startPoint) throws XMLStreamException {
        mXmlWriter.writeStartElement("wire_start");
        writeXmlElement("loc_x", getUserUnitStr(startPoint.getX()));
        writeXmlElement("loc_y", getUserUnitStr(startPoint.getY()));
        mXmlWriter.writeEndElement();
    }

    protected void writeFingers() throws XMLStreamException {
        for (PinTemplate pin : mDieBondFinger) {
            writeFinger(pin);
        }
    }

    protected void writeFinger(PinTemplate finger) throws XMLStreamException {
        mXmlWriter.writeStartElement("finger");
        writeXmlElement("label", finger.getName());
        writeXmlElement("loc_x", getUserUnitStr(finger.getLoc().getX()));
        writeXmlElement("loc_y", getUserUnitStr(finger.getLoc().getY()));
        // getSipAngle turns rotation r into 90 - r, so a rotation of 30 is written as "60.0" and
        // 180 as "-90.0".
        writeXmlElement("angle", getSipAngle(finger.getRotate()));
        writeXmlElement("pattern", FINGER_PATTERN);
        writeXmlElement("alignment", getFingerAlignment(finger));
        writeXmlElement("snap", FINGER_SNAP);
        writeXmlElement("equal_wire_length", getUserUnitStr(FINGER_EQUAL_WIRE_LENGTH));
        writeXmlElement("pad_name", finger.getPadTemplate().getName());
        mXmlWriter.writeEndElement();
    }

    protected String getFingerAlignment(PinTemplate finger) {
        PinInstance diePad = BondFingerUtil.getConnectedDiePad(mPackageDevT.getPathToPresentUser(), finger);
        // The connected die pad must have been recorded by loadFingerAlignment; otherwise get
        // returns null and the resulting exception ends the export in exportWireBond.
        return mDiePad2SipFingerAlignment.get(diePad.getKeyStr()).getName();
    }

    protected void writeFingerDefs() throws XMLStreamException {
        // Pad names already written are skipped, so each shared pad template yields one
        // finger_def, taken from its first finger.
        HashSet<String> padTemplate = new HashSet<>();
        for (PinTemplate pin : mDieBondFinger) {
            PadTemplate bondFingerPad = pin.getPadTemplate();
            if (padTemplate.contains(bondFingerPad.getName()))
                continue;
            padTemplate.add(bondFingerPad.getName());
            writeFingerDef(bondFingerPad);
        }
    }

    protected void writeFingerDef(PadTemplate bondFingerPad) throws XMLStreamException {
        mXmlWriter.writeStartElement("finger_def");
        writeXmlElement("pad_name", bondFingerPad.getName());
        writeXmlElement("shape", FINGER_SHAPE);
        writeXmlElement("height", getUserUnitStr(bondFingerPad.getBB(null).width()));
        writeXmlElement("width", getUserUnitStr(bondFingerPad.getBB(null).height()));
        mXmlWriter.writeEndElement();
    }

    protected void writeXmlElement(String element, String data) throws XMLStreamException {
        mXmlWriter.writeStartElement(element);
        // writeCharacters escapes markup characters in the text, so names need no escaping here.
        mXmlWriter.writeCharacters(data);
        mXmlWriter.writeEndElement();
    }

    protected String getUserUnitStr(long orbitValue) {
        // Commas are removed and the unit label is appended, so a user string "1,200" becomes
        // "1200 UM".
        return String.format("%s %s", OrbitIO.getCurView().getUnit().toUserStr(orbitValue).replace(",", ""),
                EXPORT_UNIT);
    }

    /**
     * Float arithmetic, so String.valueOf gives a decimal form such as "60.0".
     */
    protected String getSipAngle(float angle) {
        return String.valueOf(angle * -1 + 90);
    }
}

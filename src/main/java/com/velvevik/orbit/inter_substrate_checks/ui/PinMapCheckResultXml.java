/*
 * Writes the results of a list of pin-map checks to an XML file through a StAX XMLStreamWriter.
 * exportXml opens the file, stores the writer in a field that every helper writes to, and runs
 * writeXml. writeXml emits a header of comments, then one CheckingResult element holding a child
 * element per check. writeCheckResult picks a writer by the check's runtime type. Each of those
 * writers casts every violation to the matching violation type and nests Pin, Port, ContactLayer,
 * PinMap or CsvPinMap elements below it. The writer field is only set up inside exportXml, so the
 * protected helpers rely on being called during that run.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.xml.AXmlUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.pinMap.PinMapCsvReader.CsvPinMap;
import com.velvevik.orbit.inter_substrate_checks.NetMappingCheck;
import com.velvevik.orbit.inter_substrate_checks.NetMappingCheck.NetMappingViolation;
import com.velvevik.orbit.inter_substrate_checks.NetPersonalityCheck;
import com.velvevik.orbit.inter_substrate_checks.NetPersonalityCheck.NetPersonalityViolation;
import com.velvevik.orbit.inter_substrate_checks.PinCountMismatchCheck;
import com.velvevik.orbit.inter_substrate_checks.PinCountMismatchCheck.PinCountMismatchViolation;
import com.velvevik.orbit.inter_substrate_checks.PinDirectionCheck;
import com.velvevik.orbit.inter_substrate_checks.PinDirectionCheck.PinDirectionViolation;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck.Check;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck.Violation;
import com.velvevik.orbit.inter_substrate_checks.PinOffsetCheck;
import com.velvevik.orbit.inter_substrate_checks.PinOffsetCheck.PinOffsetViolation;
import com.velvevik.orbit.inter_substrate_checks.PinUnmappedCheck;
import com.velvevik.orbit.inter_substrate_checks.PinUnmappedCheck.PinUnmappedViolation;
import com.velvevik.orbit.inter_substrate_checks.PortContactCheck;
import com.velvevik.orbit.inter_substrate_checks.PortContactCheck.PortContactViolation;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class PinMapCheckResultXml {

	/**
	 * Written as character data between elements so that each header comment or check element
	 * starts on its own line; it follows the platform, so a file written on Windows uses CRLF.
	 */
	static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Path of the latest export; set by exportXml before the file is opened.
	 */
	protected String mFilePath;
	/**
	 * Shared by every write helper; replaced on each exportXml call and closed at the end of
	 * writeXml.
	 */
	protected XMLStreamWriter mXmlWriter;
	/**
	 * Kept by reference, so the caller's list is read at export time rather than at construction.
	 */
	protected List<Check> mChecks;

	public PinMapCheckResultXml(List<Check> checks) {
		mChecks = checks;
	}

	/**
	 * Any exception, such as a missing directory or an XML error, is logged rather than thrown, so
	 * callers get no failure signal and a partly written file may remain on disk. The
	 * try-with-resources closes the file stream even when writing fails.
	 */
	public void exportXml(String filePath) {
		mFilePath = filePath;
		try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
			mXmlWriter = AXmlUtil.createXmlStreamWriter(fileOutputStream);
			writeXml();
			ALog.logInfo("Export xml complete.");
		} catch (Exception e) {
			ALog.logError(e, "There was an unexpected exception while writing %s.", filePath);
		}
	}

	/**
	 * The document start must come before any comment, and flush precedes close so buffered output
	 * reaches the stream; closing a StAX writer does not close the underlying file stream, which
	 * is left to exportXml.
	 */
	private void writeXml() throws XMLStreamException {
		mXmlWriter.writeStartDocument();
		writeComment();
		writeCheckResult();
		mXmlWriter.writeEndDocument();
		mXmlWriter.flush();
		mXmlWriter.close();
	}

	/**
	 * Each header comment is padded with spaces so it renders as <!-- text -->, and writeComment
	 * adds a newline after it.
	 */
	private void writeComment() throws XMLStreamException {
		writeComment(String.format(" %s version %s ", OrbitIO.getApp().getName(true), OrbitIO.getApp().getVersion()));
		writeComment(String.format(" Build: %s (%s) ", ABuildInfo.getVersion(), ABuildInfo.getTimestamp()));
		writeComment(String.format(" User: %s ", System.getProperty("user.name")));
		writeComment(String.format(" Time: %s ", new Date()));
		// A null canonical path is shown as a placeholder instead of the text null.
		String file = OrbitIO.getCurDb().getCanonicalPath();
		writeComment(String.format(" Source design: %s ", file != null ? file : "<Unsaved Design>"));
		writeNewline();
	}

	/**
	 * Check elements appear in list order, and only the first matching instanceof branch runs. A
	 * check of any other type writes nothing but still gets a newline, and an empty list yields an
	 * empty CheckingResult element.
	 */
	private void writeCheckResult() throws XMLStreamException {
		mXmlWriter.writeStartElement("CheckingResult");
		for (Check check : mChecks) {
			if (check instanceof PinOffsetCheck) {
				writePinOffsetCheckResult(check);
			} else if (check instanceof PortContactCheck) {
				writePortContactCheckResult(check);
			} else if (check instanceof PinUnmappedCheck) {
				writePinUnmappedCheckResult(check);
			} else if (check instanceof PinCountMismatchCheck) {
				writePinCountMismatchCheckResult(check);
			} else if (check instanceof NetMappingCheck) {
				writeNetMappingCheckResult(check);
			} else if (check instanceof NetPersonalityCheck) {
				writeNetPersonalityCheckResult(check);
			} else if (check instanceof PinDirectionCheck) {
				writePinDirectionCheckResult(check);
			} else if (check instanceof ReferenceCsvCheck) {
				writeReferenceCsvCheckResult(check);
			}
			writeNewline();
		}
		mXmlWriter.writeEndElement();
	}

	private void writePinOffsetCheckResult(Check check) throws XMLStreamException {
		// Count must be written right after the start tag and before any child, because StAX
		// attributes can only follow a start tag; every other per-check writer keeps the same
		// order.
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writePinOffsetViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writePinOffsetViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			// The cast expects each violation of this check to be a PinOffsetViolation; any other
			// type throws ClassCastException, which exportXml logs, leaving the file unfinished.
			PinOffsetViolation violation = (PinOffsetViolation) v;
			mXmlWriter.writeStartElement("Violation");
			// Double.toString keeps full precision and switches to exponent form for small values,
			// e.g. 0.0001 prints as 1.0E-4.
			mXmlWriter.writeAttribute("MaxOffset", Double.toString(violation.getMaxOffset()));
			mXmlWriter.writeAttribute("CurOffset", Double.toString(violation.getCurOffset()));
			// Both ports are written as empty Port elements, A before B.
			writeHierPort(violation.getHierPortA());
			writeHierPort(violation.getHierPortB());
			mXmlWriter.writeEndElement();
		}
	}

	private void writePortContactCheckResult(Check check) throws XMLStreamException {
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writePortContactViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writePortContactViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			PortContactViolation violation = (PortContactViolation) v;
			mXmlWriter.writeStartElement("Violation");
			writeHierPort(violation.getHierPort());
			writeContactLayer(violation.getContactLayer());
			mXmlWriter.writeEndElement();
		}
	}

	private void writePinUnmappedCheckResult(Check check) throws XMLStreamException {
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writePinUnmappedViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writePinUnmappedViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			PinUnmappedViolation violation = (PinUnmappedViolation) v;
			mXmlWriter.writeStartElement("Violation");
			// isPinA chooses the side: true uses the A path and getPin, false the B path and
			// getPinTB. Either pair is wrapped in a HierInst so writeHierPin can read its name and
			// direction.
			writeHierPin(violation.isPinA() ? HierInst.create(violation.getPinPath(), violation.getPin()) : HierInst.create(violation.getPinPathB(), violation.getPinTB()));
			writeContactLayer(violation.getContactLayer());
			mXmlWriter.writeEndElement();
		}
	}

	private void writePinCountMismatchCheckResult(Check check) throws XMLStreamException {
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writePinCountMismatchViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writePinCountMismatchViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			PinCountMismatchViolation violation = (PinCountMismatchViolation) v;
			mXmlWriter.writeStartElement("Violation");
			writeHierPin(HierInst.create(violation.getPinPath(), violation.getPin()));
			// Each pin map reported with the violation becomes its own PinMap child after the Pin.
			for (PinMap pinMap : violation.getPinMaps()) {
				writePinMapInfo(pinMap);
			}
			mXmlWriter.writeEndElement();
		}
	}

	private void writeNetMappingCheckResult(Check check) throws XMLStreamException {
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writeNetMappingViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writeNetMappingViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			NetMappingViolation violation = (NetMappingViolation) v;
			mXmlWriter.writeStartElement("Violation");
			writePinMapInfo(violation.getPinMap());
			mXmlWriter.writeEndElement();
		}
	}

	private void writeNetPersonalityCheckResult(Check check) throws XMLStreamException {
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writeNetPersonalityViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writeNetPersonalityViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			NetPersonalityViolation violation = (NetPersonalityViolation) v;
			mXmlWriter.writeStartElement("Violation");
			// The violation text becomes a type attribute, written before the PinMap child because
			// attributes cannot follow child content.
			mXmlWriter.writeAttribute("type", v.getText());
			writePinMapInfo(violation.getPinMap());
			mXmlWriter.writeEndElement();
		}
	}

	private void writePinDirectionCheckResult(Check check) throws XMLStreamException {
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writePinDirectionViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writePinDirectionViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			PinDirectionViolation violation = (PinDirectionViolation) v;
			mXmlWriter.writeStartElement("Violation");
			writePinMapInfo(violation.getPinMap());
			mXmlWriter.writeEndElement();
		}
	}

	private void writeReferenceCsvCheckResult(Check check) throws XMLStreamException {
		mXmlWriter.writeStartElement(getCheckElementName(check));
		writeViolationCountAtrribute(check.getViolationCount());
		writeReferenceCsvViolations(check);
		mXmlWriter.writeEndElement();
	}

	private void writeReferenceCsvViolations(Check check) throws XMLStreamException {
		for (Violation v : check.getViolations()) {
			mXmlWriter.writeStartElement("Violation");
			// Every reference CSV violation carries its text as Name; writeReferenceCsvViolation
			// then adds the type-specific children.
			mXmlWriter.writeAttribute("Name", v.getText());
			writeReferenceCsvViolation(v);
			mXmlWriter.writeEndElement();
		}
	}

	/**
	 * Dispatches on the concrete violation type; an unmatched type leaves the Violation element
	 * with only its Name attribute. Being protected, it can be overridden in a subclass.
	 */
	protected void writeReferenceCsvViolation(Violation v) throws XMLStreamException {
		if (v instanceof ReferenceCsvCheck.CsvInputViolation) {
			writeCsvInputViolation((ReferenceCsvCheck.CsvInputViolation) v);
		} else if (v instanceof ReferenceCsvCheck.CsvFloatingPinViolation) {
			writeCsvFloatingPinViolation((ReferenceCsvCheck.CsvFloatingPinViolation) v);
		} else if (v instanceof ReferenceCsvCheck.CsvPinCountMismatchViolation) {
			writeCsvPinCountMismatchViolation((ReferenceCsvCheck.CsvPinCountMismatchViolation) v);
		} else if (v instanceof ReferenceCsvCheck.CsvPinLayerViolation) {
			writeCsvPinLayerViolation((ReferenceCsvCheck.CsvPinLayerViolation) v);
		} else if (v instanceof ReferenceCsvCheck.CsvRemovedViolation) {
			writeCsvRemovedViolation((ReferenceCsvCheck.CsvRemovedViolation) v);
		} else if (v instanceof ReferenceCsvCheck.CsvAddedViolation) {
			writeCsvAddedViolation((ReferenceCsvCheck.CsvAddedViolation) v);
		}
	}

	private void writeCsvInputViolation(ReferenceCsvCheck.CsvInputViolation v) throws XMLStreamException {
		writeCsvPinMapInfo(v.getPinMap());
	}

	private void writeCsvFloatingPinViolation(ReferenceCsvCheck.CsvFloatingPinViolation v)
			throws XMLStreamException {
		writeHierPin(v.getHierPin());
		writeContactLayer(v.getContactLayer());
	}

	private void writeCsvPinCountMismatchViolation(ReferenceCsvCheck.CsvPinCountMismatchViolation v)
			throws XMLStreamException {
		writeHierPin(v.getHierPin());
	}

	private void writeCsvPinLayerViolation(ReferenceCsvCheck.CsvPinLayerViolation v) throws XMLStreamException {
		writeRefPinMapInfo(v.getPinMap());
	}

	/**
	 * Unlike the added and layer cases, which carry a ReferencePinMap, this violation holds a
	 * PinMap, so it is written as a PinMap element with an Owner attribute.
	 */
	private void writeCsvRemovedViolation(ReferenceCsvCheck.CsvRemovedViolation v) throws XMLStreamException {
		writePinMapInfo(v.getPinMap());
	}

	private void writeCsvAddedViolation(ReferenceCsvCheck.CsvAddedViolation v) throws XMLStreamException {
		writeRefPinMapInfo(v.getPinMap());
	}

	/**
	 * Uses the same CsvPinMap element name as writeCsvPinMapInfo, but these pins are HierInst
	 * objects, so each Pin also gets Name and Direction.
	 */
	private void writeRefPinMapInfo(ReferenceCsvCheck.ReferencePinMap pm) throws XMLStreamException {
		mXmlWriter.writeStartElement("CsvPinMap");
		writeHierPin(pm.getHierPinA());
		writeHierPin(pm.getHierPinB());
		mXmlWriter.writeEndElement();
	}

	/**
	 * The CSV pin map holds plain strings, so its pins go through the string overload, which
	 * writes DevicePath and Port but no direction.
	 */
	private void writeCsvPinMapInfo(CsvPinMap csvPinMap) throws XMLStreamException {
		mXmlWriter.writeStartElement("CsvPinMap");
		writeHierPin(csvPinMap.getPinPathA(), csvPinMap.getPinA());
		writeHierPin(csvPinMap.getPinPathA(), csvPinMap.getPinB());
		mXmlWriter.writeEndElement();
	}

	private void writePinMapInfo(PinMap pinMap) throws XMLStreamException {
		mXmlWriter.writeStartElement("PinMap");
		mXmlWriter.writeAttribute("Owner", pinMap.getOwner().getName());
		writeHierPin(pinMap.getHierPinA());
		writeHierPin(pinMap.getHierPinB());
		mXmlWriter.writeEndElement();
	}

	/**
	 * writeEmptyElement opens a self-closing Pin, and the attributes written next attach to it
	 * until the next element call closes it. getSecond supplies the pin template and getPath the
	 * device path.
	 */
	private void writeHierPin(HierInst<PinTemplate> hierPin) throws XMLStreamException {
		mXmlWriter.writeEmptyElement("Pin");
		mXmlWriter.writeAttribute("Name", hierPin.getSecond().getName());
		mXmlWriter.writeAttribute("DevicePath", hierPin.getPath().getString());
		mXmlWriter.writeAttribute("Direction", hierPin.getSecond().getDirection().toString());
	}

	private void writeHierPin(String devPathStr, String pinName) throws XMLStreamException {
		mXmlWriter.writeEmptyElement("Pin");
		mXmlWriter.writeAttribute("DevicePath", devPathStr);
		mXmlWriter.writeAttribute("Port", pinName);
	}

	/**
	 * PinName comes from the port's pin template, so two ports of one pin differ only in PortNum
	 * and possibly DevicePath.
	 */
	private void writeHierPort(HierInst<PortTemplate> hierPort) throws XMLStreamException {
		mXmlWriter.writeEmptyElement("Port");
		mXmlWriter.writeAttribute("PinName", hierPort.getSecond().getPinTemplate().getName());
		mXmlWriter.writeAttribute("PortNum", Integer.toString(hierPort.getSecond().getPortNum()));
		mXmlWriter.writeAttribute("DevicePath", hierPort.getPath().getString());
	}

	/**
	 * Writes the owner name plus the device path and layer name for side A and for side B.
	 */
	private void writeContactLayer(ContactLayer contactLayer) throws XMLStreamException {
		mXmlWriter.writeEmptyElement("ContactLayer");
		mXmlWriter.writeAttribute("Owner", contactLayer.getOwner().getName());
		mXmlWriter.writeAttribute("DevicePathA", contactLayer.getDevicePathA().getString());
		mXmlWriter.writeAttribute("LayerA", contactLayer.getContactLayerA().getName());
		mXmlWriter.writeAttribute("DevicePathB", contactLayer.getDevicePathB().getString());
		mXmlWriter.writeAttribute("LayerB", contactLayer.getContactLayerB().getName());
	}

	/**
	 * The trailing newline keeps each comment on its own line; being protected, it can be used by
	 * a subclass for extra header lines.
	 */
	protected void writeComment(String comment) throws XMLStreamException {
		mXmlWriter.writeComment(comment);
		writeNewline();
	}

	/**
	 * Whitespace text between elements; parsers that keep whitespace will see it as character
	 * content.
	 */
	protected void writeNewline() throws XMLStreamException {
		mXmlWriter.writeCharacters(LINE_SEPARATOR);
	}

	private void writeViolationCountAtrribute(int count) throws XMLStreamException {
		mXmlWriter.writeAttribute("Count", Integer.toString(count));
	}

	/**
	 * Element names are made by stripping every whitespace character, so "Pin Offset Check"
	 * becomes PinOffsetCheck; \s matches spaces, tabs and line breaks.
	 */
	private String getCheckElementName(Check check) {
		return check.getName().replaceAll("\\s", "");
	}
}

/*
 * Loads pin-map rows from CSV files for one contact layer and looks them up by pin. Importing
 * parses a file and turns each item into a CsvPinMap, reading the attributes named by
 * PinMapConfigHeader. Lookups search those rows from side A or side B, first by pin path and pin
 * name, and for pin paths also by parent path and device name. Rows accumulate across imports, so
 * reading two files merges them.
 */
package com.velvevik.orbit.automation.pinMap;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.automation.pinMap.PinMapConfiguration.PinMapConfigHeader;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class PinMapCsvReader {

	private final ContactLayer mContactLayer;
	/**
	 * Appended to by every import and never cleared; getCsvPinMaps returns this list itself.
	 */
	private List<CsvPinMap> mCsvPinMaps = new LinkedList<>();

	/* ********** *
	 * Public API *
	 * ********** */

	public PinMapCsvReader(ContactLayer contactLayer) {
		mContactLayer = contactLayer;
	}

	public void importCsvPinMap(String fileName) {
		// A CSVDOMException is logged as a warning and not rethrown, so callers keep only the rows
		// added before it.
		try {
			//Open file
			CSVDOMParser parser = new CSVDOMParser(true, null);
			CSVDocument csvDoc = parser.parse(fileName);

			// Import line by line
			for (int i = 0; i != csvDoc.getItemCount(); ++i) {
				importCsvPinMap(csvDoc, i);
			}
		} catch (CSVDOMParser.CSVDOMException e) {
			ALog.logWarn("Problems reading %s", fileName);
		}

	}

	public List<CsvPinMap> getCsvPinMaps() {
		return mCsvPinMaps;
	}

	public CsvPinMap getCsvPinMapFromA(HierInst<PinTemplate> hierPinT) {
		// The HierInst path serves as the pin path and getSecond as the pin template.
		return getCsvPinMapFromA(hierPinT.getPath(), hierPinT.getSecond());
	}

	public CsvPinMap getCsvPinMapFromB(HierInst<PinTemplate> hierPinT) {
		return getCsvPinMapFromB(hierPinT.getPath(), hierPinT.getSecond());
	}

	/* Note that below methods first try to find the csvPinMap with contactLayer and "pinPath / pin" match.
	 * If cannot found, try to find again with "devicePath / deviceName" match.
	 */
	public CsvPinMap getCsvPinMapFromA(DevicePath pinPath, PinTemplate pin) {
		return getCsvPinMapFrom(pinPath, pin, true);
	}

	public CsvPinMap getCsvPinMapFromB(DevicePath pinPath, PinTemplate pin) {
		return getCsvPinMapFrom(pinPath, pin, false);
	}

	/* ***************** *
	 * Private Functions *
	 * ***************** */

	private CsvPinMap getCsvPinMapFrom(DevicePath pinPath, PinTemplate pin, boolean isFromA) {
		CsvPinMap csvPinMap = getCsvPinMapFromPin(pinPath, pin, isFromA);
		// The device-name fallback runs only when the pin-level search finds nothing and the path
		// is a pin. It matches the parent-path and device-name form ExportPinMap writes for pin
		// devices.
		if (csvPinMap == null && pinPath.isPin()) {
			csvPinMap = getCsvPinMapFromDevice(pinPath, isFromA);
		}
		return csvPinMap;
	}

	private CsvPinMap getCsvPinMapFromPin(DevicePath pinPath, PinTemplate pin, boolean isFromA) {
		String pinPathStr = pinPath.toString();
		String pinStr = pin.getName();
		return getCsvPinMap(pinPathStr, pinStr, isFromA);
	}

	private CsvPinMap getCsvPinMapFromDevice(DevicePath pinPath, boolean isFromA) {
		String pinPathStr = pinPath.getParent().toString();
		String pinStr = pinPath.getDevice().getName();
		return getCsvPinMap(pinPathStr, pinStr, isFromA);
	}

	private CsvPinMap getCsvPinMap(String pinPathStr, String pinStr, boolean isFromA) {
		// findAny gives some matching row, with no guarantee which one when several match, and
		// null when none match.
		return mCsvPinMaps.stream()
				.filter(csvPinMap -> isFromA
						? matchCsvPinMapA(pinPathStr, pinStr, csvPinMap)
						: matchCsvPinMapB(pinPathStr, pinStr, csvPinMap))
				.findAny()
				.orElse(null);
	}

	private boolean matchCsvPinMapA(String pinPathStr, String pinStr, CsvPinMap csvPinMap) {
		return matchCsvPinMap(pinPathStr, pinStr, csvPinMap.getPinPathA(), csvPinMap.getPinA());
	}

	private boolean matchCsvPinMapB(String pinPathStr, String pinStr, CsvPinMap csvPinMap) {
		return matchCsvPinMap(pinPathStr, pinStr, csvPinMap.getPinPathB(), csvPinMap.getPinB());
	}

	private boolean matchCsvPinMap(String pinPathStr, String pinStr, String csvPinPathStr, String csvPinStr) {
		// Pin names must match exactly, but a blank path in the CSV matches any path. For example,
		// a row with an empty PinPath A and Pin A "p1" matches pin p1 under every path.
		return csvPinStr.equals(pinStr) && matchPinPath(pinPathStr, csvPinPathStr);
	}

	private boolean matchPinPath(String pinPathStr, String csvPinPathStr) {
		return csvPinPathStr == null || csvPinPathStr.isEmpty() || csvPinPathStr.equals(pinPathStr);
	}

	private void importCsvPinMap(CSVDocument csvDoc, int i) {
		Element item = csvDoc.getItem(i);
		// Attributes are looked up by the derived names such as "pinpatha". Under DOM's
		// getAttribute, a missing attribute yields an empty string.
		String pinPathA = item.getAttribute(PinMapConfigHeader.PINPATHA.getCsvAttributeName());
		String pinPathB = item.getAttribute(PinMapConfigHeader.PINPATHB.getCsvAttributeName());
		String pinA = item.getAttribute(PinMapConfigHeader.PINA.getCsvAttributeName());
		String pinB = item.getAttribute(PinMapConfigHeader.PINB.getCsvAttributeName());
		String termA = item.getAttribute(PinMapConfigHeader.TERMA.getCsvAttributeName());
		String termB = item.getAttribute(PinMapConfigHeader.TERMB.getCsvAttributeName());
		String netA = item.getAttribute(PinMapConfigHeader.NETA.getCsvAttributeName());
		String netB = item.getAttribute(PinMapConfigHeader.NETB.getCsvAttributeName());

		mCsvPinMaps.add(new CsvPinMap(mContactLayer, pinPathA, pinA, termA, netA, pinPathB, pinB, termB, netB));
	}

	/* ************* *
	 * Inner Classes *
	 * ************* */

	public static class CsvPinMap {

		/**
		 * The contact layer this reader was built for; the contact-path and layer getters read
		 * through to it.
		 */
		private final ContactLayer contactLayer;

		private final String pinPathA;
		private final String pinA;
		private final String termA;
		private final String netA;
		private final String pinPathB;
		private final String pinB;
		private final String termB;
		private final String netB;

		public CsvPinMap(ContactLayer contactLayer, String pinPathA,
		                 String pinA, String termA, String netA,
		                 String pinPathB, String pinB, String termB, String netB) {

			this.contactLayer = contactLayer;

			this.pinPathA = pinPathA;
			this.pinA = pinA;
			this.termA = termA;
			this.netA = netA;

			this.pinPathB = pinPathB;
			this.pinB = pinB;
			this.termB = termB;
			this.netB = netB;
		}

		public DevicePath getContactDevPathA() {
			return contactLayer.getDevicePathA();
		}

		public Layer getLayerA() {
			return contactLayer.getContactLayerA();
		}

		public DevicePath getContactDevPathB() {
			return contactLayer.getDevicePathB();
		}

		public Layer getLayerB() {
			return contactLayer.getContactLayerB();
		}

		public String getPinPathA() {
			return pinPathA;
		}

		public String getPinA() {
			return pinA;
		}

		public String getTermA() {
			return termA;
		}

		public String getNetA() {
			return netA;
		}

		public String getPinPathB() {
			return pinPathB;
		}

		public String getPinB() {
			return pinB;
		}

		public String getTermB() {
			return termB;
		}

		public String getNetB() {
			return netB;
		}
	}

}

package com.velvevik.acl.xml;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.velvevik.acl.ALog;

public class AXmlUtil {

	/**
	 * A problem reading XML content; the cause tells what, e.g. a {@link NoSuchAttrException}.
	 */
	public static class AXmlException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public AXmlException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * A required attribute is missing.
	 */
	public static class NoSuchAttrException extends Exception {
		private static final long serialVersionUID = 1L;

		public NoSuchAttrException(String msg) {
			super(msg);
		}
	}

	/**
	 * A UTF-8 StAX writer on the stream, or null (logged) when none can be made.
	 */
	public static XMLStreamWriter createXmlStreamWriter(OutputStream os) {
		try {
			return XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
		} catch (XMLStreamException e) {
			ALog.logError(e, "Cannot create an XML writer.");
			return null;
		}
	}
}

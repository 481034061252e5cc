package com.velvevik.acl.xml;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

import com.velvevik.acl.ALog;

public class AXslUtil {

	/**
	 * Transforms the element (as a document) with the XSL style sheet read from xsl into os.
	 *
	 * @return false (logged) when the style sheet or the transformation fails
	 */
	public static boolean xslTransform(Element xe, InputStream xsl, OutputStream os) {
		if (xsl == null) {
			ALog.logError("No XSL style sheet to transform with.");
			return false;
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
			t.transform(new DOMSource(xe), new StreamResult(os));
			return true;
		} catch (TransformerException e) {
			ALog.logError(e, "XSL transformation failed.");
			return false;
		}
	}
}

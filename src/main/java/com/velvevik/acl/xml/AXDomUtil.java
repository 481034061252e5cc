package com.velvevik.acl.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.velvevik.acl.ALog;

/**
 * Reading, building and writing DOM trees. Readers log a failure and return null.
 */
public class AXDomUtil {

	protected static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		f.setIgnoringComments(true);
		return f.newDocumentBuilder();
	}

	public static Element getDocumentElement(File f) {
		try {
			return newBuilder().parse(f).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			ALog.logError(e, "Cannot read XML file '%s'.", f);
			return null;
		}
	}

	public static Element getDocumentElement(URL url) {
		if (url == null) {
			ALog.logError("No XML location given.");
			return null;
		}
		try (InputStream is = url.openStream()) {
			Document doc = newBuilder().parse(is, url.toExternalForm());
			return doc.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			ALog.logError(e, "Cannot read XML from '%s'.", url);
			return null;
		}
	}

	public static Element getDocumentElement(InputStream is) {
		try {
			return newBuilder().parse(is).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			ALog.logError(e, "Cannot read XML stream.");
			return null;
		}
	}

	/**
	 * The element of an XML text such as "&lt;desc&gt;a &lt;b&gt;b&lt;/b&gt;&lt;/desc&gt;".
	 */
	public static Element elementFromString(String xml) {
		try {
			return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			ALog.logError(e, "Invalid XML text '%s'.", xml);
			return null;
		}
	}

	/**
	 * The root element of a new document.
	 */
	public static Element createXmlDoc(String rootTag) {
		try {
			Document doc = newBuilder().newDocument();
			Element root = doc.createElement(rootTag);
			doc.appendChild(root);
			return root;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("No XML document builder available.", e);
		}
	}

	public static Element addElement(Element parent, String tag) {
		Element e = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(e);
		return e;
	}

	public static Element addElementWithText(Element parent, String tag, String text) {
		Element e = addElement(parent, tag);
		if (text != null) {
			e.setTextContent(text);
		}
		return e;
	}

	/** The child elements of el, in document order. */
	public static IterableIterator<Element> getChildElems(Element el) {
		return getChildElems(el, null);
	}

	/** The child elements of el with the tag (every child element for null or "*"). */
	public static IterableIterator<Element> getChildElems(Element el, String tag) {
		return new AIterableItr<>(listChildElems(el, tag).iterator());
	}

	private static List<Element> listChildElems(Element el, String tag) {
		List<Element> res = new ArrayList<>();
		if (el == null) {
			return res;
		}
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& (tag == null || tag.equals("*") || tag.equals(((Element) n).getTagName()))) {
				res.add((Element) n);
			}
		}
		return res;
	}

	/**
	 * The elements at a path of child tags below el, e.g. "MainMenuBar/Menu" or "Actions/*".
	 */
	public static List<Element> getElements(Element el, String path) {
		List<Element> cur = new ArrayList<>();
		if (el == null) {
			return cur;
		}
		cur.add(el);
		for (String step : path.split("/")) {
			if (step.isEmpty()) {
				continue;
			}
			List<Element> next = new ArrayList<>();
			for (Element e : cur) {
				next.addAll(listChildElems(e, step));
			}
			cur = next;
		}
		return cur;
	}

	public static Element getFirstChildElement(Element el, String tag) {
		List<Element> l = listChildElems(el, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The first child element with the tag, else the first such element anywhere below el.
	 */
	public static Element getNamedElement(Element el, String tag) {
		Element e = getFirstChildElement(el, tag);
		if (e != null || el == null) {
			return e;
		}
		NodeList nl = el.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	/**
	 * The trimmed text of the first child element with the tag, or null when there is none.
	 */
	public static String getTextContent(Element el, String tag) {
		Element e = getFirstChildElement(el, tag);
		return e == null ? null : e.getTextContent().trim();
	}

	/**
	 * Whether an element with the tag exists below el; with a non-empty text, only one whose
	 * trimmed text equals it counts.
	 */
	public static boolean checkIfElementExists(Element el, String tag, String text) {
		NodeList nl = el.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			if (text == null || text.isEmpty() || text.equals(nl.item(i).getTextContent().trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The integer attribute; a missing one gives dflt, or when required an {@link AXmlUtil.AXmlException}
	 * caused by a {@link AXmlUtil.NoSuchAttrException}. A value that is no integer always throws.
	 */
	public static int getIntAttribute(Element el, String name, int dflt, boolean required) {
		if (!el.hasAttribute(name)) {
			if (required) {
				throw new AXmlUtil.AXmlException(String.format("Element '%s' has no attribute '%s'.", el.getTagName(), name),
						new AXmlUtil.NoSuchAttrException(name));
			}
			return dflt;
		}
		String v = el.getAttribute(name).trim();
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new AXmlUtil.AXmlException(String.format("Attribute '%s' of element '%s' is no integer: '%s'.", name,
					el.getTagName(), v), e);
		}
	}

	/**
	 * True when the attribute is "true" (any case); false when it is missing or anything else.
	 */
	public static boolean getBooleanAttribute(Element el, String name) {
		return Boolean.parseBoolean(el.getAttribute(name).trim());
	}

	protected static Transformer newTransformer() throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		return t;
	}

	/**
	 * Writes the element as an XML document.
	 *
	 * @return false (logged) on failure
	 */
	public static boolean serialize(Node node, OutputStream os) {
		try {
			newTransformer().transform(new DOMSource(node), new StreamResult(os));
			os.flush();
			return true;
		} catch (TransformerException | IOException e) {
			ALog.logError(e, "Error writing XML.");
			return false;
		}
	}

	/**
	 * The element as XML text, without the XML declaration.
	 */
	public static String serialize(Element el) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			Transformer t = newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(el), new StreamResult(os));
		} catch (TransformerException e) {
			ALog.logError(e, "Error writing XML.");
		}
		return new String(os.toByteArray(), StandardCharsets.UTF_8);
	}
}

package com.velvevik.acl.xml;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import com.velvevik.acl.ALog;

/**
 * Event driven XML reading through a tree of {@link ElementHandler}s: each handler names the
 * handlers of the elements below its own element by a relative path ("Row" or "Styles/Style").
 * Elements no handler claims are skipped with everything below them.
 */
public class AXSaxUtil {

	/**
	 * The long value of the attribute; 0 when it is missing or no number.
	 */
	public static long getLong(String name, Attributes attr) {
		String v = attr.getValue(name);
		if (v == null) {
			return 0L;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			try {
				return Math.round(Double.parseDouble(v.trim()));
			} catch (NumberFormatException e2) {
				ALog.logWarn("Attribute '%s' value '%s' is not a number.", name, v);
				return 0L;
			}
		}
	}

	/**
	 * Handles one kind of element. onStart runs at its start tag, onEnd at its end tag with the
	 * text collected directly inside it. The root handler of a parser stands for the document
	 * itself: it gets onStart and onEnd with empty names.
	 */
	public static class ElementHandler {
		protected final Map<String, ElementHandler> mHandlers = new HashMap<>();

		/**
		 * Sets the handler of the elements at the path below this handler's element.
		 *
		 * @return the handler
		 */
		public ElementHandler handle(String path, ElementHandler h) {
			mHandlers.put(path, h);
			return h;
		}

		public ElementHandler setHandler(String path, ElementHandler h) {
			return handle(path, h);
		}

		public ElementHandler getHandler(String path) {
			return mHandlers.get(path);
		}

		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
		}

		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
		}
	}

	/**
	 * Parses a file or stream with a tree of handlers. Errors thrown by handlers pass through;
	 * parse and I/O failures are logged and make parse return false.
	 */
	public static class SaxParser {
		protected ElementHandler mRoot;

		public SaxParser() {
			this(new ElementHandler());
		}

		public SaxParser(ElementHandler root) {
			mRoot = root;
		}

		public ElementHandler setRootHandler(ElementHandler root) {
			mRoot = root;
			return root;
		}

		public ElementHandler getRootHandler() {
			return mRoot;
		}

		public boolean parse(File f) {
			try {
				newParser().parse(f, new Dispatcher());
				return true;
			} catch (ParserConfigurationException | SAXException | IOException e) {
				ALog.logError(e, "Error reading XML file '%s'.", f);
				return false;
			}
		}

		public boolean parse(InputStream is) {
			try {
				newParser().parse(is, new Dispatcher());
				return true;
			} catch (ParserConfigurationException | SAXException | IOException e) {
				ALog.logError(e, "Error reading XML stream.");
				return false;
			}
		}

		protected javax.xml.parsers.SAXParser newParser() throws ParserConfigurationException, SAXException {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(false);
			return f.newSAXParser();
		}

		/** One open element: the handler in charge and the path from that handler's element. */
		protected static class Frame {
			final ElementHandler mOwner;
			final String mPath;
			final CharArrayWriter mData;

			Frame(ElementHandler owner, String path) {
				mOwner = owner;
				mPath = path;
				mData = path.isEmpty() ? new CharArrayWriter() : null;
			}
		}

		protected class Dispatcher extends DefaultHandler {
			protected final Deque<Frame> mStack = new ArrayDeque<>();

			@Override
			public void startDocument() {
				mStack.push(new Frame(mRoot, ""));
				mRoot.onStart("", "", "", new AttributesImpl());
			}

			@Override
			public void endDocument() {
				Frame f = mStack.pop();
				mRoot.onEnd("", "", "", f.mData);
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attr) {
				Frame top = mStack.peek();
				String name = qName.isEmpty() ? localName : qName;
				if (top.mOwner == null) {
					mStack.push(top);
					return;
				}
				String path = top.mPath.isEmpty() ? name : top.mPath + "/" + name;
				ElementHandler h = top.mOwner.getHandler(path);
				if (h != null) {
					mStack.push(new Frame(h, ""));
					h.onStart(uri, localName, qName, attr);
				} else if (top.mOwner.mHandlers.keySet().stream().anyMatch(k -> k.startsWith(path + "/"))) {
					mStack.push(new Frame(top.mOwner, path));
				} else {
					mStack.push(new Frame(null, path));
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				Frame f = mStack.pop();
				if (f.mOwner != null && f.mPath.isEmpty()) {
					f.mOwner.onEnd(uri, localName, qName, f.mData);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				Frame top = mStack.peek();
				if (top != null && top.mData != null && top.mOwner != null) {
					top.mData.write(ch, start, length);
				}
			}
		}
	}
}

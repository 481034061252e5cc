package com.velvevik.acl.parsers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A CSV table held as a DOM: one "item" element per row, one attribute per column. Column
 * (attribute) names are kept lower-cased and without spaces, so "Pin Name" and "pinname" are the
 * same column; every name given to this class is unified the same way.
 */
public class CSVDocument {
	public static final String TAG_ROOT = "csv";
	public static final String TAG_ITEM = "item";

	protected final Document mDoc;
	protected final Element mRoot;
	protected final List<String> mAttributeNames = new ArrayList<>();
	protected final List<Element> mItems = new ArrayList<>();
	protected String mPath;

	protected CSVDocument(Document doc) {
		mDoc = doc;
		// Column names come from files and need not be XML names, e.g. "x(um)".
		mDoc.setStrictErrorChecking(false);
		mRoot = mDoc.createElement(TAG_ROOT);
		mDoc.appendChild(mRoot);
	}

	/**
	 * An empty document with the given columns (none when headers is null).
	 */
	public static CSVDocument newInstance(String[] headers) throws CSVDOMParser.CSVDOMException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new CSVDOMParser.CSVDOMException("Cannot create a CSV document.", e);
		}
		CSVDocument csv = new CSVDocument(doc);
		if (headers != null) {
			for (String h : headers) {
				csv.addAttributeName(h);
			}
		}
		return csv;
	}

	/**
	 * The form a column name is stored in: trimmed, lower case, spaces removed.
	 */
	public static String unifyName(String name) {
		return name == null ? null : name.trim().toLowerCase().replace(" ", "");
	}

	protected String addAttributeName(String name) {
		String n = unifyName(name);
		if (n != null && !mAttributeNames.contains(n)) {
			mAttributeNames.add(n);
		}
		return n;
	}

	public String[] getAttributeNames() {
		return mAttributeNames.toArray(new String[0]);
	}

	public int getItemCount() {
		return mItems.size();
	}

	public Element getItem(int i) {
		return mItems.get(i);
	}

	public Element appendItem() {
		Element e = mDoc.createElement(TAG_ITEM);
		mRoot.appendChild(e);
		mItems.add(e);
		return e;
	}

	/**
	 * The cell of row i in the named column: "" when the row is too short to have it or the
	 * document has no such column (callers read optional columns without a null check), null
	 * when there is no such row.
	 */
	public String getItemValue(int i, String name) {
		if (i < 0 || i >= mItems.size() || name == null) {
			return null;
		}
		Element e = mItems.get(i);
		String n = unifyName(name);
		if (e.hasAttribute(n)) {
			return e.getAttribute(n);
		}
		return "";
	}

	public void setItemValue(int i, String name, String value) {
		String n = addAttributeName(name);
		Element e = mItems.get(i);
		if (value == null) {
			e.removeAttribute(n);
		} else {
			e.setAttribute(n, value);
		}
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * Writes the table as comma separated text, with a header line of the column names when
	 * withHeader is set. Cells holding a comma, quote or line break are quoted.
	 */
	public void save(String path, boolean withHeader) throws CSVDOMParser.CSVDOMException {
		try (BufferedWriter w = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
			if (withHeader) {
				writeLine(w, mAttributeNames);
			}
			List<String> cells = new ArrayList<>();
			for (Element e : mItems) {
				cells.clear();
				for (String n : mAttributeNames) {
					cells.add(e.getAttribute(n));
				}
				writeLine(w, cells);
			}
		} catch (IOException e) {
			throw new CSVDOMParser.CSVDOMException(String.format("Cannot write '%s'.", path), e);
		}
	}

	protected static void writeLine(BufferedWriter w, List<String> cells) throws IOException {
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				w.write(',');
			}
			w.write(quote(cells.get(i)));
		}
		w.newLine();
	}

	protected static String quote(String s) {
		if (s == null) {
			return "";
		}
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
			return s;
		}
		return '"' + s.replace("\"", "\"\"") + '"';
	}
}

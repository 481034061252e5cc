package com.velvevik.acl.parsers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;

import com.velvevik.acl.ALog;

import au.com.bytecode.opencsv.CSVParser;

/**
 * Reads a CSV text into a {@link CSVDocument}. Blank lines and lines starting with '#' are
 * skipped. With the default separator "," cells follow the CSV quoting rules; with any other
 * separator expression (a regular expression such as ",|\\s+") lines are split on it. Cells are
 * trimmed.
 */
public class CSVDOMParser {

	public static class CSVDOMException extends Exception {
		private static final long serialVersionUID = 1L;

		public CSVDOMException(String msg) {
			super(msg);
		}

		public CSVDOMException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	public static final String DEFAULT_DATA_SEP = ",";

	protected final boolean mHasHeader;
	protected final String[] mHeader;
	protected String mDataSep = DEFAULT_DATA_SEP;
	protected String[] mParsedHeader;

	/**
	 * @param hasHeader the first data line names the columns
	 * @param header the column names when the text has no header line; with a header line, the
	 *            columns the text is expected to have (a missing one is warned about)
	 */
	public CSVDOMParser(boolean hasHeader, String[] header) {
		mHasHeader = hasHeader;
		mHeader = header;
	}

	public void setDataSepExpression(String regex) {
		mDataSep = (regex == null || regex.isEmpty()) ? DEFAULT_DATA_SEP : regex;
	}

	public CSVDocument parse(String path) throws CSVDOMException {
		try (InputStream is = BOMInputStream.builder().setInputStream(new FileInputStream(path)).get()) {
			CSVDocument doc = parse(is);
			doc.setPath(path);
			return doc;
		} catch (IOException e) {
			throw new CSVDOMException(String.format("Cannot read '%s'.", path), e);
		}
	}

	public CSVDocument parse(InputStream is) throws CSVDOMException {
		BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		CSVDocument doc = null;
		int lineNo = 0;
		try {
			CSVParser csv = DEFAULT_DATA_SEP.equals(mDataSep) ? new CSVParser(',', '"', CSVParser.NULL_CHARACTER) : null;
			Pattern sep = csv == null ? Pattern.compile("\\s*(?:" + mDataSep + ")\\s*") : null;
			String line;
			while ((line = r.readLine()) != null) {
				lineNo++;
				String[] cells;
				if (csv != null) {
					if (line.trim().isEmpty() || line.trim().startsWith("#")) {
						continue;
					}
					cells = csv.parseLineMulti(line);
					while (csv.isPending()) {
						String more = r.readLine();
						if (more == null) {
							throw new CSVDOMException(String.format("Unterminated quoted cell at line %d.", lineNo));
						}
						lineNo++;
						cells = concat(cells, csv.parseLineMulti(more));
					}
				} else {
					String t = line.trim();
					if (t.isEmpty() || t.startsWith("#")) {
						continue;
					}
					cells = sep.split(t, -1);
				}
				for (int i = 0; i < cells.length; i++) {
					cells[i] = cells[i].trim();
				}
				if (cells.length > 0 && cells[0].startsWith("#")) {
					continue;
				}
				if (doc == null) {
					doc = startDocument(mHasHeader ? cells : null);
					if (mHasHeader) {
						continue;
					}
				}
				int idx = doc.getItemCount();
				doc.appendItem();
				String[] names = doc.getAttributeNames();
				for (int i = 0; i < cells.length && i < names.length; i++) {
					doc.setItemValue(idx, names[i], cells[i]);
				}
			}
		} catch (IOException e) {
			throw new CSVDOMException(String.format("Error reading CSV text at line %d.", lineNo), e);
		}
		if (doc == null) {
			doc = startDocument(mHasHeader ? new String[0] : null);
		}
		return doc;
	}

	protected CSVDocument startDocument(String[] fileHeader) throws CSVDOMException {
		// a header line ending in a separator (as ring definitions are written) has no last column
		int n = fileHeader == null ? 0 : fileHeader.length;
		while (n > 0 && fileHeader[n - 1].isEmpty()) {
			n--;
		}
		if (fileHeader != null && n < fileHeader.length) {
			fileHeader = Arrays.copyOf(fileHeader, n);
		}
		String[] names = fileHeader != null ? fileHeader : mHeader;
		if (names == null) {
			throw new CSVDOMException("The CSV text has no header and no column names were given.");
		}
		mParsedHeader = names.clone();
		CSVDocument doc = CSVDocument.newInstance(names);
		if (fileHeader != null && mHeader != null) {
			List<String> have = Arrays.asList(doc.getAttributeNames());
			for (String h : mHeader) {
				if (!have.contains(CSVDocument.unifyName(h))) {
					ALog.logWarn("The CSV header has no column '%s'.", h);
				}
			}
		}
		return doc;
	}

	protected static String[] concat(String[] a, String[] b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * True when the last parsed text has every one of the given columns (names compared in
	 * unified form, in any order).
	 */
	public boolean validateHeader(String[] expected) {
		if (mParsedHeader == null) {
			return false;
		}
		List<String> have = new ArrayList<>();
		for (String h : mParsedHeader) {
			have.add(CSVDocument.unifyName(h));
		}
		for (String e : expected) {
			if (!have.contains(CSVDocument.unifyName(e))) {
				return false;
			}
		}
		return true;
	}
}

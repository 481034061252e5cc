package com.velvevik.acl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a comma separated file. A row is either written at once (row, header) or built cell by
 * cell (colData, colsData, colObj) and ended with endRow. Cells holding a comma, quote or line
 * break are quoted; a row of one cell starting with '#' is a comment line and is written as is.
 */
public class ACsvWriter implements AutoCloseable {
	protected Writer mWriter;
	protected final String mPath;
	protected final List<String> mPending = new ArrayList<>();
	protected int mCurLine = 0;

	protected ACsvWriter(Writer w, String path) {
		mWriter = w;
		mPath = path;
	}

	/**
	 * A writer on the file, or null (logged) when it cannot be created.
	 */
	public static ACsvWriter open(String path) {
		return open(new File(path));
	}

	public static ACsvWriter open(File file) {
		try {
			BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
			return new ACsvWriter(w, file.getPath());
		} catch (IOException | RuntimeException e) {
			ALog.logError(e, "Cannot create CSV file '%s'.", file);
			return null;
		}
	}

	/** The number of lines written so far. */
	public int getCurLine() {
		return mCurLine;
	}

	public void header(String... cols) {
		row(cols);
	}

	public void row(String... cells) {
		if (!mPending.isEmpty()) {
			endRow();
		}
		writeLine(cells);
	}

	public void colData(String s) {
		mPending.add(s == null ? "" : s);
	}

	public void colsData(String[] cells) {
		for (String s : cells) {
			colData(s);
		}
	}

	public void colObj(Object o) {
		colData(o == null ? "" : o.toString());
	}

	/**
	 * Writes the cells added since the last row; with none, a blank line.
	 */
	public void endRow() {
		String[] cells = mPending.toArray(new String[0]);
		mPending.clear();
		writeLine(cells);
	}

	protected void writeLine(String[] cells) {
		if (mWriter == null) {
			ALog.logError("CSV file '%s' is already closed.", mPath);
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (cells.length == 1 && cells[0] != null && cells[0].startsWith("#") && cells[0].indexOf('\n') < 0) {
			sb.append(cells[0]);
		} else {
			for (int i = 0; i < cells.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(quote(cells[i]));
			}
		}
		sb.append(System.lineSeparator());
		try {
			mWriter.write(sb.toString());
			mCurLine++;
		} catch (IOException e) {
			ALog.logError(e, "Error writing CSV file '%s'.", mPath);
		}
	}

	public static String quote(String s) {
		if (s == null) {
			return "";
		}
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
			return s;
		}
		return '"' + s.replace("\"", "\"\"") + '"';
	}

	@Override
	public void close() {
		if (mWriter == null) {
			return;
		}
		if (!mPending.isEmpty()) {
			endRow();
		}
		try {
			mWriter.close();
		} catch (IOException e) {
			ALog.logError(e, "Error closing CSV file '%s'.", mPath);
		}
		mWriter = null;
	}
}

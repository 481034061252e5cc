package com.velvevik.acl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import au.com.bytecode.opencsv.CSVParser;

/**
 * Reads a comma separated file row by row (quoted cells may span lines). getCurLine() is the
 * line number of the last line read, for messages.
 */
public class ACsvReader implements AutoCloseable {
	protected BufferedReader mReader;
	protected final CSVParser mParser = new CSVParser(',', '"', CSVParser.NULL_CHARACTER);
	protected int mCurLine = 0;
	protected boolean mSkipToHeader = false;
	protected String mPath;

	public ACsvReader() {
	}

	/**
	 * A reader on the file; when the file cannot be opened the error is logged and the reader
	 * has no rows.
	 */
	public static ACsvReader open(String path) {
		ACsvReader r = new ACsvReader();
		if (!r.openFile(path)) {
			r.mReader = new BufferedReader(new StringReader(""));
		}
		return r;
	}

	public boolean openFile(String path) {
		close();
		mPath = path;
		mCurLine = 0;
		try {
			mReader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
			return true;
		} catch (IOException | RuntimeException e) {
			ALog.logError(e, "Cannot open CSV file '%s'.", path);
			mReader = null;
			return false;
		}
	}

	/**
	 * With skip-to-header set, validateHeader passes over blank and comment ('#') lines before
	 * it reads the header row.
	 */
	public void setSkipToHeader(boolean skip) {
		mSkipToHeader = skip;
	}

	public int getCurLine() {
		return mCurLine;
	}

	/**
	 * The next row, an empty array for a blank line, or null at the end.
	 */
	public String[] nextRow() {
		if (mReader == null) {
			return null;
		}
		try {
			String line = mReader.readLine();
			if (line == null) {
				return null;
			}
			mCurLine++;
			String[] cells = mParser.parseLineMulti(line);
			while (mParser.isPending()) {
				String more = mReader.readLine();
				if (more == null) {
					ALog.logWarn("Unterminated quoted cell at the end of '%s'.", mPath);
					break;
				}
				mCurLine++;
				String[] next = mParser.parseLineMulti(more);
				String[] all = new String[cells.length + next.length];
				System.arraycopy(cells, 0, all, 0, cells.length);
				System.arraycopy(next, 0, all, cells.length, next.length);
				cells = all;
			}
			if (cells.length == 1 && cells[0].trim().isEmpty()) {
				return new String[0];
			}
			return cells;
		} catch (IOException e) {
			ALog.logError(e, "Error reading CSV file '%s' at line %d.", mPath, mCurLine);
			return null;
		}
	}

	/**
	 * Reads the header row and tells whether it starts with the expected columns (compared
	 * trimmed, ignoring case).
	 */
	public boolean validateHeader(String[] expected) {
		String[] header = nextRow();
		while (mSkipToHeader && header != null
				&& (header.length == 0 || header[0].trim().startsWith("#"))) {
			header = nextRow();
		}
		if (header == null || header.length < expected.length) {
			return false;
		}
		for (int i = 0; i < expected.length; i++) {
			if (!header[i].trim().equalsIgnoreCase(expected[i].trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The remaining non-blank rows, read as they are iterated.
	 */
	public Rows getRows() {
		return new Rows();
	}

	public class Rows implements Iterable<String[]> {
		@Override
		public Iterator<String[]> iterator() {
			return new Iterator<String[]>() {
				String[] mNext = null;

				@Override
				public boolean hasNext() {
					while (mNext == null) {
						String[] row = nextRow();
						if (row == null) {
							return false;
						}
						if (row.length > 0) {
							mNext = row;
						}
					}
					return true;
				}

				@Override
				public String[] next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					String[] r = mNext;
					mNext = null;
					return r;
				}
			};
		}

		public Stream<String[]> stream() {
			return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED), false);
		}
	}

	@Override
	public void close() {
		if (mReader != null) {
			try {
				mReader.close();
			} catch (IOException e) {
				ALog.logWarn(e, "Error closing CSV file '%s'.", mPath);
			}
			mReader = null;
		}
	}
}

/*
 * Exports database contents to a CSV file and imports them back, driven by an XML configuration
 * whose nested Path and Relation elements become a stack of contexts. Column values are BeanShell
 * expressions, evaluated in one interpreter where the active context is bound as "Context". The
 * static entry points build an instance, copy key/value pairs into its properties, and run the
 * work on a worker thread while a modal status dialog blocks the caller until the worker closes
 * it. On export, the contexts are walked depth first and each leaf emits one row built from the
 * columns of every context on the stack. On import, the same walk checks the header and writes
 * each line's fields back into the objects.
 */
package com.velvevik.orbit.export;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.Container;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * One instance holds the parsed configuration, the interpreter, the context stack and the open
 * reader or writer for a run; the inner context classes read these fields directly, so one
 * instance serves one run at a time.
 */
public class CsvIo {
	/**
	 * When true, processCsvInputData logs every object, field and value it sets, which evaluates
	 * the object expression one extra time.
	 */
	protected static boolean verbose = false;

	public static void exportCsv(final Db db, final String configFile,
			final String dataFile, final String... properties)
			throws MalformedURLException {
		csvIo(true, db, configFile, dataFile, properties);
	}

	public static void importCsv(final Db db, final String configFile,
			final String dataFile, final String... properties)
			throws MalformedURLException {
		csvIo(false, db, configFile, dataFile, properties);
	}

	/**
	 * Shared body of exportCsv and importCsv; export selects the direction, and init is reached
	 * later through the instance methods on the worker thread.
	 */
	protected static void csvIo(final boolean export, final Db db,
			final String configFile, final String dataFile,
			final String... properties) throws MalformedURLException {
		final CsvIo cio = new CsvIo(db, new URL(configFile));
		if (properties != null) {
			final Properties p = new Properties();

			// Properties are given as key/value pairs.
			for (int i = 0; i < properties.length; i++) {
				final String key = properties[i];
				String val;

				if (i + 1 < properties.length) {
					val = properties[++i];
				} else {
					val = "";
				}

				p.setProperty(key, val);
			}

			cio.putProperties(p);
		}

		final URL urlDataFile = new URL(dataFile);

		// The finally block disposes the status dialog even when the import or export throws,
		// which is what releases the blocked caller.
		Thread worker = new Thread(() -> {
			try {
				if (export) {
					cio.exportCsv(urlDataFile);
				} else {
					cio.importCsv(urlDataFile);
				}
			} finally {
				cio.closeStatusDlg();
			}
		});

		worker.start();
		// The dialog is modal, so this call does not return until closeStatusDlg disposes it.
		cio.showStatusDlg();
	}

	protected Db mDb;
	protected URL mConfigFile;
	protected Properties mProperties = new Properties();
	protected Element mXeConfigDoc;
	protected Interpreter mInterpreter;
	/**
	 * Java's Stack iterates from bottom to top, so loops over it visit the outermost context first
	 * and emit columns in that order.
	 */
	protected Stack<Context> mContext = new Stack<CsvIo.Context>();
	/**
	 * Set only during exportCsv; Context.write uses its line count to decide whether the header
	 * row is still due.
	 */
	protected CsvOut mWriter;
	protected CsvIn mReader;
	/**
	 * Messages of evaluation errors already warned about, so each distinct error is logged only
	 * once per run.
	 */
	protected HashSet<String> mEvalErrsOutput = new HashSet<String>();

	public CsvIo(Db db, URL configFile) {
		mDb = db;
		mConfigFile = configFile;
	}

	/**
	 * Idempotent: a loaded configuration element marks the instance as ready. Returns false, after
	 * logging, if the configuration cannot be parsed. It then creates the interpreter, imports
	 * packages and defines the helpers. It binds this instance as "CsvIo" so scripts can call get
	 * and getDb, and runs the Init script.
	 */
	protected boolean init() {
		if (mXeConfigDoc != null) {
			// Already initialized.
			return true;
		}

		mXeConfigDoc = AXDomUtil.getDocumentElement(mConfigFile);

		if (mXeConfigDoc == null) {
			String msg = String.format("Invalid CsvIo configuration '%s'.",
					mConfigFile.toExternalForm());

			ALog.logError(msg);
			return false;
		}

		// Initialize the BeanShell interpreter.
		mInterpreter = new Interpreter();
		eval("import com.velvevik.orbit.*;");
		eval("import com.velvevik.orbit.cmd.*");
		eval("import com.velvevik.acl.*");
		eval("import com.velvevik.acl.db.*;");
		eval("import com.velvevik.acl.db.std.*;");

		// These helpers look up the interpreter's "Context" variable when they are called, so they
		// follow whatever setContext last bound.
		eval("curObj() { return Context.getDbObj(); }");
		eval("parentObj() { return Context.getOwnerDbObj(); }");

		try {
			mInterpreter.set("CsvIo", this);
		} catch (EvalError ee) {
			ALog.logError(ee, "Error initializing CsvIo.");
			throw new RuntimeException(ee);
		}

		// The text of all Init elements is concatenated in document order and evaluated as one
		// script, so a later block can use definitions from an earlier one.
		String init = "";

		for (Element xe : AXDomUtil.getChildElems(mXeConfigDoc, "Init")) {
			init += xe.getTextContent();
		}

		if (init.length() > 0) {
			eval(init);
		}

		return true;
	}

	public void putProperties(final Properties properties) {
		mProperties.putAll(properties);
	}

	public String get(String propKey) {
		return mProperties.getProperty(propKey);
	}

	public Db getDb() {
		return mDb;
	}

	/**
	 * A file URL is written through its path; any other protocol uses an output-enabled
	 * URLConnection. The root DbContext is written directly without being pushed, so only the
	 * columns of nested contexts appear in the rows. Returns false if the output cannot be opened
	 * or closed.
	 */
	public boolean exportCsv(URL dataFile) {
		init();

		try {
			if (dataFile.getProtocol().equalsIgnoreCase("file")) {
				String path = dataFile.getPath();

				FileWriter fw = new FileWriter(path);
				mWriter = new CsvOut(fw);
			} else {
				URLConnection connection = dataFile.openConnection();
				connection.setDoOutput(true);

				OutputStreamWriter out = new OutputStreamWriter(
						connection.getOutputStream());

				mWriter = new CsvOut(out);
			}
		} catch (IOException ioe) {
			ALog.logError(ioe, "Error opening output file '%s'.",
					dataFile.toExternalForm());
			return false;
		}

		DbContext dbContext = new DbContext(mXeConfigDoc);
		dbContext.write();

		try {
			mWriter.close();
		} catch (IOException ioe) {
			ALog.logError(ioe,
					"Error closing output file '%s', data may be incomplete.",
					dataFile.toExternalForm());
			return false;
		}

		mWriter = null;
		return true;
	}

	/**
	 * Mirrors exportCsv: input is always opened through a URLConnection, and the root DbContext
	 * drives the reading walk.
	 */
	public boolean importCsv(URL dataFile) {
		init();

		try {
			URLConnection connection = dataFile.openConnection();
			InputStreamReader r = new InputStreamReader(
					connection.getInputStream());

			mReader = new CsvIn(r);
		} catch (IOException ioe) {
			ALog.logError(ioe, "Error opening output file '%s'.",
					dataFile.toExternalForm());
			return false;
		}

		DbContext dbContext = new DbContext(mXeConfigDoc);
		dbContext.read();

		try {
			mReader.close();
		} catch (IOException ioe) {
			ALog.logError(ioe,
					"Error closing input file '%s', data may be incomplete.",
					dataFile.toExternalForm());
			return false;
		}

		return true;
	}

	/**
	 * Returns the previous binding only when it was a Context, so a caller can restore it
	 * afterwards; Context.read uses this to make each stacked context current while its columns
	 * are processed.
	 */
	protected Context setContext(Context c) {
		Context res = null;

		try {
			Object o = mInterpreter.get("Context");

			if (o instanceof Context) {
				res = (Context) o;
			}

			mInterpreter.set("Context", c);
		} catch (EvalError e) {
			ALog.logError(e, "Error setting CsvIo context.");
		}

		return res;
	}

	/**
	 * The stack and the interpreter variable must change together; pushContext and popContext keep
	 * the binding equal to the stack top.
	 */
	protected Context pushContext(Context c) {
		mContext.push(c);
		setContext(c);
		return c;
	}

	/**
	 * After the last pop the interpreter's Context is bound to null.
	 */
	protected Context popContext() {
		Context res = mContext.pop();
		setContext(mContext.isEmpty() ? null : mContext.peek());
		return res;
	}

	protected Context getContext() {
		return mContext.isEmpty() ? null : mContext.peek();
	}

	/**
	 * Any BeanShell error becomes a warning and a null result. For example, the PathContext
	 * constructor then turns a failed path expression into the text "null".
	 */
	protected Object eval(String s) {
		try {
			return mInterpreter.eval(s);
		} catch (EvalError e) {
			ALog.logWarn(e, "Evaluation error while processing CsvIo.");
			return null;
		}
	}

	/**
	 * Tag names match case-insensitively; every other tag, such as Col or OutputFilter, yields
	 * null and is not treated as a context.
	 */
	protected Context getContextForElement(Context owner, Element xe) {
		String tagName = xe.getTagName();

		if (tagName.equalsIgnoreCase("Path")) {
			return new PathContext(owner, xe);
		} else if (tagName.equalsIgnoreCase("Relation")) {
			return new RelationContext(owner, xe);
		} else {
			return null;
		}
	}

	/**
	 * Returns true when at least one child element produced a context; each context is pushed only
	 * for the duration of its own read.
	 */
	protected boolean readChildElements(Context owner, Element xe) {
		boolean result = false;

		for (Element child : AXDomUtil.getChildElems(xe)) {
			Context context = getContextForElement(owner, child);

			if (context != null) {
				result = true;
				pushContext(context);
				context.read();
				popContext();
			}
		}

		return result;
	}

	public enum PathOutputInclude {
		ONE, CHILDREN, DESCENDANTS;

		/**
		 * The match is case-insensitive, so "children" gives CHILDREN; null, empty or unknown text
		 * gives null because the exception is caught.
		 */
		public static PathOutputInclude fromString(String s) {
			try {
				return Enum.valueOf(PathOutputInclude.class, s.toUpperCase());
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * On export, mGetStmt holds the already evaluated output text, because Context.write stores
	 * the result there. On import, it holds the val expression, and mValue holds the current
	 * line's field.
	 */
	public class ColumnDef {
		String mName;
		String mGetStmt;

		String mValue; // Used for input.

		public ColumnDef(String name, String getStmt, String value) {
			mName = name;
			mGetStmt = getStmt;
			mValue = value;
		}

		public ColumnDef(String name, String getStmt) {
			this(name, getStmt, null);
		}

		@Override
		public String toString() {
			return String.format("[%s, '%s', %s]", mName, mGetStmt, mValue);
		}
	}

	public class Values extends LinkedList<ColumnDef> {
		public void add(String name, String getStmt) {
			add(new ColumnDef(name, getStmt));
		}

		/**
		 * Pads with empty definitions or trims from the tail. Example: with startSize 2 and three
		 * columns added during a pass, setSize(2) removes those three.
		 */
		public void setSize(int size) {
			while (size() < size) {
				add(null, null);
			}

			while (size() > size) {
				remove(size() - 1);
			}
		}
	}

	// ReflectError: "No such field:"
	public static boolean isMissingFieldEvalError(EvalError e) {
		// Matches on the cause's simple class name and message prefix, so the reflect error class
		// never has to be referenced directly.
		return e.getCause() != null
				&& e.getCause().getClass().getSimpleName()
						.equals("ReflectError")
				&& e.getCause().getMessage().startsWith("No such field:");
	}

	/**
	 * One node of the configuration tree during a walk; mOwner is the enclosing context, and
	 * mColumns holds this node's columns for the current pass only.
	 */
	public abstract class Context {
		protected Context mOwner = null;
		protected Element mElement = null;
		protected Values mColumns = new Values();

		public Context(Context owner, Element e) {
			mOwner = owner;
			mElement = e;
		}

		/**
		 * Subclasses call this once per object, so the columns are re-evaluated for the current
		 * object on each call. A context with no child contexts is a leaf and emits a row from
		 * every stacked context's columns. For example, a Path with columns path and name, holding
		 * a Relation with column x, gives rows [path, name, x], one per related object.
		 */
		public boolean write() {
			int startSize = mColumns.size();

			for (Element xeCol : AXDomUtil.getChildElems(mElement, "Col")) {
				String name = xeCol.getAttribute("name");

				// getAttribute returns "" for a missing attribute, so a Col without a name is
				// skipped instead of producing an unnamed column.
				if (name.length() == 0) {
					ALog.logWarn("Invalid column definition, no 'name' attribute specified.");
					continue;
				}

				String val = getOutputData(name, xeCol.getAttribute("val"));
				mColumns.add(name, val);
			}

			int childContextCount = 0;

			for (Element child : AXDomUtil.getChildElems(mElement)) {
				Context context = getContextForElement(this, child);

				if (context != null) {
					childContextCount++;
					pushContext(context);
					context.write();
					popContext();
				}
			}

			// OutputFilter elements are consulted only at leaves, and a filtered-out leaf still
			// contributes nothing to the header.
			if (childContextCount == 0 && filterOutputIncludes()) {
				if (mWriter.getCurLineNum() == 0) {
					// First line.
					LinkedList<String> cols = new LinkedList<>();

					for (CsvIo.Context c : mContext) {
						for (CsvIo.ColumnDef v : c.mColumns) {
							cols.add(v.mName);
						}
					}

					mWriter.write(cols);
				}

				LinkedList<String> vals = new LinkedList<>();

				for (CsvIo.Context c : mContext) {
					for (CsvIo.ColumnDef v : c.mColumns) {
						vals.add(v.mGetStmt);
					}
				}

				mWriter.write(vals);
			}

			// Dropping this pass's columns keeps repeated calls for successive objects from
			// accumulating columns.
			mColumns.setSize(startSize);
			return true;
		}

		/**
		 * Columns keep their val expressions rather than evaluated values. The header check only
		 * runs while no line has been read yet. It compares names in order and case-insensitively;
		 * a header shorter than the defined columns passes. The loop then reads until the reader
		 * returns null, so the first leaf consumes the rest of the input.
		 */
		public boolean read() {
			int startSize = mColumns.size();

			for (Element xeCol : AXDomUtil.getChildElems(mElement, "Col")) {
				String name = xeCol.getAttribute("name");

				if (name.length() == 0) {
					ALog.logWarn("Invalid column definition, no 'name' attribute specified.");
					continue;
				}

				String val = "" + xeCol.getAttribute("val");
				mColumns.add(name, val);
			}

			int childContextCount = 0;

			for (Element child : AXDomUtil.getChildElems(mElement)) {
				Context context = getContextForElement(this, child);

				if (context != null) {
					childContextCount++;
					pushContext(context);
					context.read();
					popContext();
				}
			}

			if (childContextCount == 0) {
				if (mReader.getCurLineNum() == 0) {
					// Validate the first line against the defined columns.
					String[] colHeader = mReader.readLine();

					LinkedList<String> defCols = new LinkedList<String>();

					for (Context c : mContext) {
						for (ColumnDef v : c.mColumns) {
							defCols.add(v.mName);
						}
					}

					Iterator<String> defColItr = defCols.iterator();

					for (String colName : colHeader) {
						if (!defColItr.hasNext()) {
							ALog.logError(
									"Fewer defined columns than columns in CSV input file at input file column '%s'.",
									colName);
							logColumns(defCols.toArray(new String[] {}),
									colHeader);
							return false;
						}

						String defCol = defColItr.next();

						if (!colName.equalsIgnoreCase(defCol)) {
							ALog.logError(
									"Defined column '%s' does not match CSV input file column '%s'.",
									defCol, colName);
							logColumns(defCols.toArray(new String[] {}),
									colHeader);
							return false;
						}
					}
				}

				for (String[] line = mReader.readLine(); line != null; line = mReader
						.readLine()) {
					int curCol = 0;
					boolean processDataOk = true;

					// Assign column values.
					for (Context c : mContext) {
						for (ColumnDef colDef : c.mColumns) {
							if (curCol >= line.length) {
								colDef.mValue = null;
							} else {
								colDef.mValue = line[curCol++];
							}
						}
					}

					// Each context is made current while its own columns are processed, so
					// curObj() and getColVal refer to it. The first failing column stops
					// processing for the whole line.
					for (Context c : mContext) {
						Context oldContext = setContext(c);

						for (ColumnDef colDef : c.mColumns) {
							if (colDef.mValue == null) {
								continue;
							}

							boolean ok = c.processCsvInputData(colDef);

							if (!ok) {
								processDataOk = false;
								break;
							}
						}

						setContext(oldContext);

						if (!processDataOk) {
							break;
						}
					}

					// This runs even after a failure, so per-line state such as the resolved path
					// or the related object is always reset before the next line.
					for (Context c : mContext) {
						c.inputLineComplete();
					}

					// Excess fields are reported only when the line processed without error, and
					// only after every column has taken its value.
					if (processDataOk && line.length > curCol) {
						ALog.logWarn(
								"Line %d of the input CSV file contains more than the defined number of columns, extra values are being ignored.",
								mReader.getCurLineNum());
					}
				}
			}

			mColumns.setSize(startSize);
			return true;
		}

		/**
		 * Compares the field with the val expression's current output and skips writing when they
		 * are equal. Otherwise "curObj().name" splits at the last dot into "curObj()" and "name"
		 * and tries curObj().setValue("name", value). If that throws, it falls back to assigning
		 * "curObj().name = value". The field travels in the variable csvInputValue, so its text is
		 * never spliced into script source.
		 */
		protected boolean processCsvInputData(ColumnDef col) {
			String curVal = getOutputData(col.mName, col.mGetStmt);

			// Because getOutputData returns "" on an evaluation error, an empty field for an
			// expression that fails is treated as matching and nothing is set.
			if (col.mValue.equals(curVal)) {
				// Matches, don't set.
				return true;
			}

			int lastDot = col.mGetStmt.lastIndexOf('.');

			if (lastDot >= 0) {
				String fieldName = col.mGetStmt.substring(lastDot + 1);
				String dbo = col.mGetStmt.substring(0, lastDot);

				if (verbose) {
					String obj = "" + eval(dbo);
					ALog.logInfo("Setting object '%s' field '%s' to value '%s'.",
							obj, fieldName, col.mValue);
				}

				try {
					mInterpreter.set("csvInputValue", col.mValue);

					String setStmt = String.format(
							"%s.setValue(\"%s\", csvInputValue)", dbo,
							fieldName);

					mInterpreter.eval(setStmt);
					// Success, return.
					return true;
				} catch (EvalError e) {
					// Nope, try the other way.
				}
			}

			String stmt = String.format("%s = csvInputValue", col.mGetStmt);

			try {
				mInterpreter.set("csvInputValue", col.mValue);
				mInterpreter.eval(stmt);
			} catch (EvalError ee) {
				ALog.logError(
						ee,
						"Unable to set value for column '%s' to '%s' by manipulating 'val' statement '%s'.",
						col.mName, col.mValue, col.mGetStmt);

				return false;
			}

			return true;
		}

		/**
		 * Hook called after every input line; the base context keeps no per-line state.
		 */
		protected void inputLineComplete() {
		}

		/**
		 * The result is concatenated to "", so a null result becomes the text "null". Errors yield
		 * "", and missing-field errors are never logged.
		 */
		protected String getOutputData(String name, String stmt) {
			try {
				return "" + mInterpreter.eval(stmt);
			} catch (EvalError e) {
				// Generate an output warning only once for an error. Ignore
				// "missing field" errors.
				if (!isMissingFieldEvalError(e)
						&& !mEvalErrsOutput.contains(e.getMessage())) {
					mEvalErrsOutput.add(e.getMessage());

					ALog.logWarn(
							e,
							"Evaluation error while processing CsvIo. Statement: '%s'",
							stmt);
				}

				return "";
			}
		}

		protected void logColumns(String[] xml, String[] csv) {
			ALog.logInfo("Defined columns: %s", Arrays.toString(xml));
			ALog.logInfo("CSV input columns: %s", Arrays.toString(csv));
		}

		/**
		 * Only owners that are DbObjectContexts supply an object; for any other owner, or none,
		 * this is null.
		 */
		public DbObject getOwnerDbObj() {
			if (mOwner instanceof DbObjectContext) {
				return ((DbObjectContext) mOwner).getDbObj();
			}

			return null;
		}

		/**
		 * Each flag lets its kind of OutputFilter warning be logged once per context instance;
		 * children get new instances each time their parent writes.
		 */
		protected boolean filterMsg1 = true;
		protected boolean filterMsg2 = true;
		protected boolean filterMsg3 = true;

		/**
		 * All filters must pass. A filter with no test, a non-boolean result or an evaluation
		 * error is ignored and counts as passing, and the first false result suppresses the row.
		 */
		public boolean filterOutputIncludes() {
			for (Element xeCol : AXDomUtil.getChildElems(mElement,
					"OutputFilter")) {
				String test = xeCol.getAttribute("test");

				if (test.length() == 0) {
					if (filterMsg1) {
						ALog.logWarn("Invalid OutputFilter definition, no 'test' attribute specified. The filter is being ignored.");
						filterMsg1 = false;
					}

					continue;
				}

				try {
					Object result = mInterpreter.eval(test);

					if (!(result instanceof Boolean)) {
						if (filterMsg2) {
							ALog.logWarn(
									"Invalid OutputFilter definition, test '%s' did not return a boolean result. The filter is being ignored.",
									test);
							filterMsg2 = false;
						}

						continue;
					}

					if ((Boolean) result == true) {
						continue;
					}

					return false;
				} catch (EvalError ee) {
					if (filterMsg3) {
						ALog.logWarn(
								ee,
								"Evaluation error in OutputFilter test '%s'. The filter is being ignored.",
								test);
						filterMsg3 = false;
					}
				}
			}

			return true;
		}

		/**
		 * col is 1-based and counts only this context's columns, not the whole row; getColVal(1)
		 * returns this context's first column value.
		 */
		public String getColVal(int col) {
			return mColumns.get(col - 1).mValue;
		}

		public Context getOwner() {
			return mOwner;
		}

		public Element getElement() {
			return mElement;
		}
	}

	public abstract class DbObjectContext extends Context {
		public DbObjectContext(Context owner, Element e) {
			super(owner, e);
		}

		public abstract DbObject getDbObj();
	}

	/**
	 * Root of every walk; its object is the design obtained from the database, which makes it the
	 * owner object for top-level Relation elements.
	 */
	public class DbContext extends DbObjectContext {
		public DbContext(Element xe) {
			super(null, xe);
		}

		@Override
		public DbObject getDbObj() {
			return Design.getDesign(mDb);
		}
	}

	/**
	 * Both the path expression and outputInclude are read once, at construction. A path that does
	 * not parse leaves mPath null, and write then emits nothing.
	 */
	public class PathContext extends DbObjectContext {
		protected DevicePath mPath; // The path on the Design to a device used to
									// output related information.
		protected PathOutputInclude mInclude; // Does the path include a single
												// node,
												// all children, or all
												// descendants?

		protected DevicePath mCurPath; // IO only. The current path being
		// output.

		public PathContext(Context owner, Element xe) {
			super(owner, xe);

			String path = "" + eval(xe.getAttribute("path"));
			mPath = DevicePath.fromString(mDb, path);

			String include = xe.getAttribute("outputInclude");
			PathOutputInclude poi = PathOutputInclude.fromString(include);
			mInclude = poi;
		}

		@Override
		protected boolean processCsvInputData(ColumnDef col) {
			int pathCol = 1; // Default to column 1.

			String strPathCol = mElement.getAttribute("pathCol");

			if (strPathCol.length() > 0) {
				pathCol = Integer.parseInt(strPathCol);
			}

			ColumnDef colPath = mColumns.get(pathCol - 1);

			if (mCurPath == null) {
				// Get the current path.
				mCurPath = DevicePath.fromString(mDb, colPath.mValue);

				if (mCurPath == null) {
					ALog.logWarn(
							"Unable to retrieve Device specified by path '%s'.",
							colPath.mValue);
					return false;
				}
			}

			if (col == colPath) {
				// Skip, embedded in the device retrieved by the path value of
				// the column.
				return true;
			}

			// Normal processing.
			return super.processCsvInputData(col);
		}

		@Override
		protected void inputLineComplete() {
			// Reset the current path after each line.
			mCurPath = null;
		}

		@Override
		public boolean write() {
			if (mPath == null) {
				return false;
			}

			write(mPath, mInclude);

			return true;
		}

		/**
		 * Saves and restores mCurPath so nested calls can move it and getDbObj follows the path
		 * being written. ONE writes this path, and CHILDREN writes each direct child once.
		 * DESCENDANTS recurses while children exist and writes only childless paths, never the
		 * configured path on its own.
		 */
		protected void write(DevicePath path, PathOutputInclude poi) {
			DevicePath oldCurPath = mCurPath;
			mCurPath = path;

			switch (poi) {
			case ONE:
				super.write();
				break;
			case CHILDREN:
				for (DevicePath child : path.getChildren()) {
					write(child, PathOutputInclude.ONE);
				}

				break;
			case DESCENDANTS:
				if (path.getChildren().hasNext()) {
					for (DevicePath subPath : path.getDescendants(false)) {
						write(subPath, PathOutputInclude.DESCENDANTS);
					}
				} else if (!path.equals(mPath)) {
					super.write();
				}

				break;
			}

			mCurPath = oldCurPath;
		}

		/**
		 * Available to column scripts through the bound Context. It prefers the path currently
		 * being written, falls back to the configured one, and returns "" when neither is set.
		 */
		public String getPath() {
			if (mCurPath != null) {
				return mCurPath.getString();
			}

			if (mPath != null) {
				return mPath.getString();
			}

			return "";
		}

		/**
		 * The current object is the last element of whichever path getPath would report.
		 */
		@Override
		public DbObject getDbObj() {
			if (mCurPath != null) {
				return mCurPath.getLast();
			}

			if (mPath != null) {
				return mPath.getLast();
			}

			return null;
		}
	}

	/**
	 * The owner object is taken when the context is created, which happens inside the owner's
	 * write for its current object. A missing name, an unknown relation or an owner class on
	 * neither side leaves mDboOwner null, so write outputs nothing. The class check compares
	 * DbClass references.
	 */
	public class RelationContext extends DbObjectContext {
		protected DbObject mDboOwner;
		protected DbRelationDef mRelation;
		protected DbObject mCurDbObject = null; // The current DbObj for the
												// context.

		public RelationContext(Context owner, Element xe) {
			super(owner, xe);
			mElement = xe;

			String name = xe.getAttribute("name");

			if (name.length() == 0) {
				ALog.logError("Relation selector specified with no name, it is being ignored.");
				return;
			}

			DbRelationDef rel = mDb.getRelation(name);

			if (rel == null) {
				ALog.logError("Relation selector specifies a nonexistant relation '%s', it is being ignored.",
						name);
				return;
			}

			DbObject dboOwner = getOwnerDbObj();

			if (dboOwner == null) {
				assert false;
				ALog.logError("Relation context created without a DbObject owner context.");
				return;
			}

			DbClass dbcOwner = dboOwner.getDbClass();

			if (!(rel.getDbClassL() == dbcOwner || rel.getDbClassR() == dbcOwner)) {
				ALog.logError(
						"Relation context created for relation '%s', but the class '%s' of the DbObject owner '%s' context is not involved in the relation.",
						rel.getName(), dbcOwner, dboOwner.getKeyStr());
				dboOwner = null;
				return;
			}

			mDboOwner = dboOwner;
			mRelation = rel;
		}

		@Override
		protected boolean processCsvInputData(ColumnDef col) {
			if (mCurDbObject == null) {
				// Lookup the object related to the current context object.
				String stmtLookup = mElement.getAttribute("importLookup");

				if (stmtLookup.length() == 0) {
					ALog.logError(
							"Relation element '%s' does not contain an 'importLookup' attribute, unable to lookup related object.",
							col.mName);

					return false;
				}

				Object o = eval(stmtLookup);

				if (o instanceof DbObject) {
					mCurDbObject = (DbObject) o;
				} else {
					ALog.logError(
							"Relation element InputLookup statment '%s' did not return a DbObject, unable to process relation.",
							stmtLookup);

					return false;
				}

				return true;
			} else {
				return super.processCsvInputData(col);
			}
		}

		@Override
		protected void inputLineComplete() {
			mCurDbObject = null;
		}

		/**
		 * Runs one write pass per object related to the owner, then clears the current object so
		 * getDbObj returns null outside the walk.
		 */
		@Override
		public boolean write() {
			if (mDboOwner == null) {
				return false;
			}

			for (DbObject dbo : mRelation.getRelated(mDboOwner)) {
				mCurDbObject = dbo;
				super.write();
			}

			mCurDbObject = null;
			return true;
		}

		@Override
		public DbObject getDbObj() {
			return mCurDbObject;
		}
	}

	/**
	 * Guards mStatusDlg, which the dialog's constructor sets on the calling thread and
	 * closeStatusDlg clears on the worker thread.
	 */
	protected Object mStatusDlgLock = new Object();
	protected StatusDlg mStatusDlg = null;

	/**
	 * The dialog's constructor registers itself in mStatusDlg before it is shown, so
	 * closeStatusDlg can find it.
	 */
	protected void showStatusDlg() {
		StatusDlg d = new StatusDlg(OrbitIO.getMainWindow());

		d.setVisible(true);
	}

	/**
	 * The text is formatted only when arguments are given, so a message containing % with no
	 * arguments is shown unchanged.
	 */
	protected void setStatus(String text, Object... args) {
		synchronized (mStatusDlgLock) {
			if (mStatusDlg == null) {
				return;
			}
		}

		if (args.length > 0) {
			text = String.format(text, args);
		}

		mStatusDlg.setStatus(text);
	}

	/**
	 * Dispose and clear happen under the lock, so a second call does nothing.
	 */
	protected void closeStatusDlg() {
		synchronized (mStatusDlgLock) {
			if (mStatusDlg != null) {
				mStatusDlg.dispose();
				mStatusDlg = null;
			}
		}
	}

	/**
	 * Closing from the window frame is disabled, so only closeStatusDlg ends the modal wait.
	 */
	protected class StatusDlg extends ADialog {
		protected JLabel mProgress;

		public StatusDlg(Component owner) {
			super(owner);
			setModal(true);
			setTitle("Csv I/O Status");
			setResizable(false);
			setDefaultCloseOperation(ADialog.DO_NOTHING_ON_CLOSE);
			setContentPane(new JPanel());

			GridBagManager l = GridBagManager.layout(getContentPane());
			mProgress = new JLabel();
			mProgress.setText("Initializing CSV I/O...");
			mProgress.setHorizontalTextPosition(JLabel.CENTER);

			l.add(mProgress, GridBagManager.FILLX_REMAINX);

			pack();

			UIUtil.center(this);

			synchronized (mStatusDlgLock) {
				mStatusDlg = this;
			}
		}

		public void setStatus(String text) {
			mProgress.setText(text);
		}
	}

	/**
	 * Formats each message once, sends it to listeners in the order they were added, and remembers
	 * it as the current status; adding the same listener twice returns false.
	 */
	protected static class CsvStatus {
		protected LinkedHashSet<Listener> mListeners = new LinkedHashSet<Listener>();
		protected String mCurStatus = null;

		public interface Listener {
			void csvStatusUpdate(String text);
		}

		public boolean addListener(Listener l) {
			return mListeners.add(l);
		}

		public boolean removeListener(Listener l) {
			return mListeners.remove(l);
		}

		public void setStatus(String fmt, Object... args) {
			String msg = String.format(fmt, args);

			for (Listener l : mListeners) {
				l.csvStatusUpdate(msg);
			}

			mCurStatus = msg;
		}

		public String getStatus() {
			return mCurStatus;
		}
	}

	/**
	 * mCurLineNum counts lines already written; zero tells Context.write that the header is still
	 * due. Status messages number the line about to be written from 1.
	 */
	public static class CsvOut {
		protected CsvStatus mStatus = new CsvStatus();
		protected CSVWriter mCsvWriter;
		protected long mCurLineNum = 0;

		public CsvOut(Writer w) {
			mCsvWriter = new CSVWriter(w);
		}

		public void write(String[] line) {
			mStatus.setStatus("Writing line %d", mCurLineNum + 1);
			mCsvWriter.writeNext(line);
			mCurLineNum++;
		}

		public void write(List<String> line) {
			write(line.toArray(new String[] {}));
		}

		public void writeLine(String... args) {
			write(args);
		}

		public void close() throws IOException {
			mCsvWriter.close();
		}

		public long getCurLineNum() {
			return mCurLineNum;
		}

		public CsvStatus status() {
			return mStatus;
		}
	}

	/**
	 * Only lines actually read advance mCurLineNum. An I/O error is logged and returns null, which
	 * ends Context.read's loop just as end of input does.
	 */
	public static class CsvIn {
		protected CsvStatus mStatus = new CsvStatus();
		protected CSVReader mCsvReader;
		protected String[] mCurLine = null;
		protected long mCurLineNum = 0;

		public CsvIn(Reader r) {
			mCsvReader = new CSVReader(r);
		}

		public String[] readLine() {
			try {
				mStatus.setStatus("Reading line %d", mCurLineNum + 1);
				mCurLine = mCsvReader.readNext();

				if (mCurLine != null) {
					mCurLineNum++;
				}

				return mCurLine;
			} catch (IOException ioe) {
				ALog.logError(ioe, "Error reading CSV input file.");
				return null;
			}
		}

		public void close() throws IOException {
			mCsvReader.close();
		}

		public long getCurLineNum() {
			return mCurLineNum;
		}

		public CsvStatus status() {
			return mStatus;
		}
	}
}

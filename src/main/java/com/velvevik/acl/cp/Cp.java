package com.velvevik.acl.cp;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import com.velvevik.acl.ALog;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.TargetError;

/**
 * The command processor: runs BeanShell statements. User actions issue their edits as statement
 * strings through {@link #exec(String, Object...)}, so every edit can be replayed from a script.
 * Each recorded top-level command is written to the command log (see
 * {@link #setRecordOutput(OutputStream)}); commands issued while another command runs are part of
 * it and are not recorded again.
 */
public class Cp {

	/**
	 * Told when a top-level command starts and ends.
	 */
	public interface Listener {
		void cmdStart(String cmd, boolean record);

		void cmdEnd(String cmd, boolean record);
	}

	/**
	 * How {@link #getFileAsArgument(File)} writes a file into a command: as its absolute path, or
	 * relative to the folder of the script being recorded ({@link #setReferFilePath(File)}), through
	 * the script variable "scriptDir".
	 */
	public enum FileExpr {
		ABSOLUTE, RELATIVE_SCRIPT
	}

	public static final String VAR_SCRIPT_DIR = "scriptDir";

	protected static Cp sCp = null;
	protected static FileExpr sFileExpr = FileExpr.ABSOLUTE;
	protected static File sReferFile = null;

	protected final Interpreter mInterpreter;
	protected PrintStream mRecordOut = null;
	protected final List<Listener> mListeners = new ArrayList<>();
	protected final LinkedList<Runnable> mIdleTasks = new LinkedList<>();

	/** Nesting depth of running commands; 0 when idle. */
	protected int mDepth = 0;
	/** The top-level command running, or null. */
	protected String mCmd = null;
	protected boolean mCmdRecord = false;

	/**
	 * Creates a command processor; the first one created becomes the one {@link #getCp()}
	 * returns.
	 */
	public Cp() {
		mInterpreter = new Interpreter(new StringReader(""), System.out, System.err, false);
		try {
			mInterpreter.set("bsh.cwd", System.getProperty("user.dir"));
		} catch (EvalError e) {
			ALog.logWarn(e, "Unable to set the command processor's working directory.");
		}
		synchronized (Cp.class) {
			if (sCp == null) {
				sCp = this;
			}
		}
	}

	/**
	 * @return The application's command processor; one is created on first use when the
	 *         application has not made its own.
	 */
	public static synchronized Cp getCp() {
		if (sCp == null) {
			new Cp();
		}
		return sCp;
	}

	/**
	 * Makes this the command processor that {@link #getCp()} returns.
	 */
	public static synchronized void setCp(Cp cp) {
		sCp = cp;
	}

	public Interpreter getInterpreter() {
		return mInterpreter;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Commands

	/**
	 * Formats (printf style, when args are given) and runs a statement as a recorded command.
	 *
	 * @return The statement's value, null for none or on error (which is logged).
	 */
	public static Object exec(String fmt, Object... args) {
		return exec(true, fmt, args);
	}

	public static Object exec(boolean record, String fmt, Object... args) {
		return exec(record, record, fmt, args);
	}

	/**
	 * @param record
	 *            Whether the command goes to the command log.
	 * @param echo
	 *            Whether the command text is shown in the message log.
	 */
	public static Object exec(boolean record, boolean echo, String fmt, Object[] args) {
		return getCp().run(format(fmt, args), record, echo);
	}

	/**
	 * Runs the statement as a recorded command. The action is the same call written in Java, so
	 * that the compiler checks what the statement calls; the statement is what runs, because only
	 * it can be recorded and replayed (the action may use names that exist only in the
	 * interpreter).
	 */
	public static Object exec(Runnable action, String fmt, Object... args) {
		return exec(fmt, args);
	}

	/**
	 * As exec(Runnable, ...), for a call that gives a value: the statement's value, typed as the
	 * action's (null for none or on error).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T exec(Supplier<T> action, String fmt, Object... args) {
		return (T) exec(fmt, args);
	}

	/**
	 * Runs a typed statement as a recorded command.
	 */
	public Object doCmd(String cmd) {
		return run(cmd, true, false);
	}

	public Object doCmd(boolean record, String fmt, Object... args) {
		return run(format(fmt, args), record, false);
	}

	protected static String format(String fmt, Object[] args) {
		if (args == null || args.length == 0) {
			return fmt;
		}
		return String.format(Locale.US, fmt, args);
	}

	protected Object run(String cmd, boolean record, boolean echo) {
		Object result = null;
		boolean top;
		synchronized (this) {
			top = mDepth == 0;
			++mDepth;
			if (top) {
				mCmd = cmd;
				mCmdRecord = record;
			}
		}
		try {
			if (top) {
				if (echo) {
					ALog.logInfo("> %s", cmd);
				}
				if (record) {
					record(cmd);
				}
				fireCmdStart(cmd, record);
			}
			try {
				result = unwrap(mInterpreter.eval(cmd));
			} catch (EvalError e) {
				logCmdError(e, cmd);
				if (top && record) {
					recordComment("The command above failed: " + errorMessage(e));
				}
			} catch (RuntimeException | Error e) {
				// A lexical error is an Error of the parser; a command never ends the caller.
				ALog.logError(e, "Error executing command '%s'.", cmd);
				if (top && record) {
					recordComment("The command above failed: " + e);
				}
			}
		} finally {
			List<Runnable> idle = null;
			synchronized (this) {
				--mDepth;
				if (top) {
					mCmd = null;
					mCmdRecord = false;
					idle = new ArrayList<>(mIdleTasks);
					mIdleTasks.clear();
				}
			}
			if (top) {
				fireCmdEnd(cmd, record);
				for (Runnable r : idle) {
					try {
						r.run();
					} catch (RuntimeException e) {
						ALog.logError(e, "Error in a task run after command '%s'.", cmd);
					}
				}
			}
		}
		return result;
	}

	protected static Object unwrap(Object o) {
		if (o == Primitive.VOID || o == Primitive.NULL) {
			return null;
		}
		return Primitive.unwrap(o);
	}

	protected static String errorMessage(EvalError e) {
		if (e instanceof TargetError && ((TargetError) e).getTarget() != null) {
			Throwable t = ((TargetError) e).getTarget();
			return t.getMessage() != null ? t.getMessage() : t.toString();
		}
		return e.getMessage();
	}

	/**
	 * A Java exception thrown by the command is logged with its stack; a script error (syntax,
	 * unknown name) only with its message.
	 */
	protected static void logCmdError(EvalError e, String cmd) {
		if (e instanceof TargetError && ((TargetError) e).getTarget() != null) {
			ALog.logError(((TargetError) e).getTarget(), "Error executing command '%s': %s", cmd, errorMessage(e));
		} else {
			ALog.logError("Error executing command '%s': %s", cmd, errorMessage(e));
		}
	}

	/**
	 * @return The top-level command running, or null when none is.
	 */
	public synchronized String getCmd() {
		return mCmd;
	}

	/**
	 * @return True while a recorded command runs.
	 */
	public synchronized boolean isCmdRecording() {
		return mDepth > 0 && mCmdRecord;
	}

	/**
	 * Runs the task once the running command has ended, or at once when none runs.
	 */
	public void onIdle(Runnable r) {
		synchronized (this) {
			if (mDepth > 0) {
				mIdleTasks.add(r);
				return;
			}
		}
		r.run();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Evaluation without recording

	/**
	 * Evaluates a script in the command interpreter, without recording it.
	 *
	 * @return Its value, or null on error (which is logged).
	 */
	public Object eval(String script) {
		try {
			return evalThrowError(script);
		} catch (EvalError e) {
			logCmdError(e, script);
			return null;
		}
	}

	public Object evalThrowError(String script) throws EvalError {
		return unwrap(mInterpreter.eval(script));
	}

	/**
	 * Evaluates a script in the given (child) interpreter.
	 *
	 * @param voidAsNull
	 *            Whether a statement without value gives null instead of BeanShell's void.
	 */
	public static Object eval(Interpreter interpreter, String script, boolean voidAsNull) throws EvalError {
		Object o = interpreter.eval(script);
		return voidAsNull ? unwrap(o) : Primitive.unwrap(o);
	}

	/**
	 * @return A new interpreter whose names fall back to the command interpreter's; what it
	 *         defines stays in it.
	 */
	public Interpreter createChildInterpreter() {
		NameSpace ns = new NameSpace(mInterpreter.getNameSpace(), "CpChild");
		return new Interpreter(new StringReader(""), System.out, System.err, false, ns, mInterpreter, null);
	}

	/**
	 * Runs a script file in the command interpreter; errors reach the command that sourced it.
	 */
	public static Object source(String path) throws EvalError {
		return source(path, true);
	}

	/**
	 * @param throwError
	 *            When false, an error of the script is logged and null returned.
	 */
	public static Object source(String path, boolean throwError) throws EvalError {
		Cp cp = getCp();
		try {
			File f = new File(path);
			if (!f.isAbsolute()) {
				Object cwd = cp.getInterpreterValue("bsh.cwd");
				if (cwd != null) {
					f = new File(cwd.toString(), path);
				}
			}
			return unwrap(cp.mInterpreter.source(f.getPath()));
		} catch (EvalError e) {
			if (throwError) {
				throw e;
			}
			logCmdError(e, String.format("source(\"%s\")", path));
			return null;
		} catch (java.io.IOException e) {
			if (throwError) {
				throw new EvalError(String.format("Unable to read script '%s': %s", path, e.getMessage()), null,
						null);
			}
			ALog.logError(e, "Unable to read script '%s'.", path);
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Interpreter variables

	public Object getInterpreterValue(String name) {
		try {
			return unwrap(mInterpreter.get(name));
		} catch (EvalError e) {
			ALog.logError(e, "Unable to get script variable '%s'.", name);
			return null;
		}
	}

	public void setInterpreterValue(String name, Object value) {
		try {
			mInterpreter.set(name, value);
		} catch (EvalError e) {
			ALog.logError(e, "Unable to set script variable '%s'.", name);
		}
	}

	public void unsetInterpreterValue(String name) {
		try {
			mInterpreter.unset(name);
		} catch (EvalError e) {
			ALog.logError(e, "Unable to unset script variable '%s'.", name);
		}
	}

	/**
	 * @return The value of a variable of the command interpreter, or null.
	 */
	public static Object getValue(String name) {
		return getCp().getInterpreterValue(name);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Command log

	/**
	 * Sends recorded commands to the stream, one a line (null stops recording).
	 */
	public synchronized void setRecordOutput(OutputStream out) {
		if (mRecordOut != null) {
			mRecordOut.flush();
		}
		mRecordOut = out == null ? null
				: out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true, StandardCharsets.UTF_8);
	}

	protected synchronized void record(String cmd) {
		if (mRecordOut == null) {
			return;
		}
		String c = cmd.trim();
		if (!c.endsWith(";") && !c.endsWith("}")) {
			c = c + ";";
		}
		mRecordOut.println(c);
		mRecordOut.flush();
	}

	protected synchronized void recordComment(String text) {
		if (mRecordOut == null) {
			return;
		}
		for (String line : text.split("\\R")) {
			mRecordOut.println("// " + line);
		}
		mRecordOut.flush();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Listeners

	public synchronized void addListener(Listener l) {
		if (l != null && !mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	public synchronized void removeListener(Listener l) {
		mListeners.remove(l);
	}

	protected void fireCmdStart(String cmd, boolean record) {
		List<Listener> ls;
		synchronized (this) {
			ls = new ArrayList<>(mListeners);
		}
		for (Listener l : ls) {
			l.cmdStart(cmd, record);
		}
	}

	protected void fireCmdEnd(String cmd, boolean record) {
		List<Listener> ls;
		synchronized (this) {
			ls = new ArrayList<>(mListeners);
		}
		for (Listener l : ls) {
			l.cmdEnd(cmd, record);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Files as command arguments

	public static synchronized FileExpr getFileExpression() {
		return sFileExpr;
	}

	public static synchronized void setFileExpression(FileExpr fe) {
		sFileExpr = fe == null ? FileExpr.ABSOLUTE : fe;
	}

	/**
	 * @return The script being recorded, that relative file arguments refer to, or null.
	 */
	public static synchronized File getReferFilePath() {
		return sReferFile;
	}

	public static synchronized void setReferFilePath(File f) {
		sReferFile = f;
	}

	public static String getFileAsArgument(String path) {
		return getFileAsArgument(new File(path));
	}

	/**
	 * @return The file written as a script expression: a string literal of its absolute path, or,
	 *         while recording relative to a script, {@code scriptDir + "relative/path"}.
	 */
	public static String getFileAsArgument(File f) {
		File abs = f.getAbsoluteFile();
		FileExpr fe;
		File refer;
		synchronized (Cp.class) {
			fe = sFileExpr;
			refer = sReferFile;
		}
		if (fe == FileExpr.RELATIVE_SCRIPT && refer != null && refer.getAbsoluteFile().getParentFile() != null) {
			Path base = refer.getAbsoluteFile().getParentFile().toPath();
			try {
				String rel = base.relativize(abs.toPath()).toString().replace(File.separatorChar, '/');
				return String.format("%s + %s", VAR_SCRIPT_DIR, quote(rel));
			} catch (IllegalArgumentException e) {
				// a file on another root cannot be relative: it stays absolute
			}
		}
		return quote(abs.getPath());
	}

	protected static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '"') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}
}

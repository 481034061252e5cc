package com.velvevik.acl.cp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Arrays;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;

/**
 * Reads commands typed on the terminal and runs them as recorded commands, printing each result.
 * A statement may span lines: input is gathered until its brackets close. End of input ends the
 * console, and the application too when it has no main window.
 */
public class CpConsole implements Runnable {

	public static final String PROMPT = "> ";
	public static final String PROMPT_MORE = "... ";

	protected final Cp mCp;
	protected final InputStream mIn;
	protected final PrintStream mOut;
	protected Thread mThread = null;

	public CpConsole(Cp cp) {
		this(cp, System.in, System.out);
	}

	public CpConsole(Cp cp, InputStream in, PrintStream out) {
		mCp = cp;
		mIn = in;
		mOut = out;
	}

	/**
	 * Starts reading commands on a thread of its own.
	 */
	public synchronized void start() {
		if (mThread != null) {
			return;
		}
		mThread = new Thread(this, "CpConsole");
		mThread.start();
	}

	@Override
	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(mIn, Charset.defaultCharset()));
		StringBuilder stmt = new StringBuilder();
		try {
			prompt(PROMPT);
			String line;
			while ((line = reader.readLine()) != null) {
				if (stmt.length() > 0) {
					stmt.append('\n');
				}
				stmt.append(line);
				if (!isComplete(stmt)) {
					prompt(PROMPT_MORE);
					continue;
				}
				String cmd = stmt.toString().trim();
				stmt.setLength(0);
				if (!cmd.isEmpty()) {
					Object result = mCp.doCmd(cmd);
					logResult(ALog.LVL_INFO, "Command result", result);
				}
				prompt(PROMPT);
			}
		} catch (IOException e) {
			ALog.logError(e, "Error reading console input.");
		}
		mOut.println();
		AApp app = AApp.getApp();
		if (app == null || app.getMainWin() == null || !app.getMainWin().isDisplayable()) {
			mCp.doCmd("exit()");
		}
	}

	protected void prompt(String p) {
		mOut.print(p);
		mOut.flush();
	}

	/**
	 * @return True when every bracket of the text outside strings, characters and comments is
	 *         closed.
	 */
	protected static boolean isComplete(CharSequence s) {
		int depth = 0;
		boolean inStr = false;
		boolean inChar = false;
		boolean inBlockComment = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
			if (inBlockComment) {
				if (c == '*' && next == '/') {
					inBlockComment = false;
					i++;
				}
			} else if (inStr || inChar) {
				if (c == '\\') {
					i++;
				} else if ((inStr && c == '"') || (inChar && c == '\'')) {
					inStr = false;
					inChar = false;
				}
			} else if (c == '/' && next == '/') {
				while (i < s.length() && s.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && next == '*') {
				inBlockComment = true;
				i++;
			} else if (c == '"') {
				inStr = true;
			} else if (c == '\'') {
				inChar = true;
			} else if (c == '(' || c == '{' || c == '[') {
				depth++;
			} else if (c == ')' || c == '}' || c == ']') {
				depth--;
			}
		}
		return depth <= 0 && !inBlockComment;
	}

	/**
	 * Logs a command's result as "label: value"; a command without value logs nothing.
	 */
	public static void logResult(ALog.ALogLevel level, String label, Object result) {
		if (result == null) {
			return;
		}
		String text;
		if (result.getClass().isArray()) {
			Object[] boxed = new Object[Array.getLength(result)];
			for (int i = 0; i < boxed.length; i++) {
				boxed[i] = Array.get(result, i);
			}
			text = Arrays.deepToString(boxed);
		} else {
			text = String.valueOf(result);
		}
		ALog.log(level, "%s: %s", label, text);
	}
}

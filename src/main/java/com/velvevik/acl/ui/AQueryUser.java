package com.velvevik.acl.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JOptionPane;

import com.velvevik.acl.ALog;

/**
 * Asks the user to pick one of several answers: in a dialog, or at the console when there is
 * no window to show it in.
 */
public class AQueryUser {

	private AQueryUser() {
	}

	public static Integer ask(Boolean useGui, String title, String msg, int messageType, String[] options,
			int defaultOption) {
		return ask(useGui != null && useGui.booleanValue(), title, msg, messageType, options, defaultOption, null);
	}

	/**
	 * @param useGui      ask in a dialog (when the display allows it), else at the console
	 * @param messageType a JOptionPane message type, e.g. JOptionPane.QUESTION_MESSAGE
	 * @param defaultOption index of the answer preselected (dialog) or taken for an empty line
	 *                    (console); -1 for none
	 * @return the index of the answer; -1 when the dialog was closed without one; null when no
	 *         answer can be had (the console input has ended)
	 */
	public static Integer ask(boolean useGui, String title, String msg, int messageType, String[] options,
			int defaultOption, Window owner) {
		if (useGui && !GraphicsEnvironment.isHeadless()) {
			Object dflt = defaultOption >= 0 && defaultOption < options.length ? options[defaultOption] : null;
			return JOptionPane.showOptionDialog(owner, msg, title, JOptionPane.DEFAULT_OPTION, messageType, null,
					options, dflt);
		}
		return askConsole(title, msg, options, defaultOption, new BufferedReader(new InputStreamReader(System.in)),
				System.out);
	}

	/**
	 * Prints the question and the numbered answers and reads lines until one names an answer by
	 * its number or (a prefix of) its text; an empty line takes the default.
	 */
	static Integer askConsole(String title, String msg, String[] options, int defaultOption, BufferedReader in,
			PrintStream out) {
		out.println();
		if (title != null && !title.isEmpty())
			out.println("== " + title + " ==");
		out.println(msg);
		for (;;) {
			StringBuilder prompt = new StringBuilder();
			for (int i = 0; i < options.length; i++) {
				prompt.append(String.format("  %d) %s%s%n", i + 1, options[i], i == defaultOption ? " [default]" : ""));
			}
			out.print(prompt);
			out.print("Answer: ");
			out.flush();
			String line;
			try {
				line = in.readLine();
			} catch (IOException e) {
				ALog.logWarn(e, "Unable to read the answer to '%s'.", title);
				return null;
			}
			if (line == null)
				return null;
			line = line.trim();
			if (line.isEmpty()) {
				if (defaultOption >= 0 && defaultOption < options.length)
					return defaultOption;
				continue;
			}
			try {
				int n = Integer.parseInt(line);
				if (n >= 1 && n <= options.length)
					return n - 1;
			} catch (NumberFormatException e) {
				int match = -1;
				for (int i = 0; i < options.length; i++) {
					if (options[i].equalsIgnoreCase(line))
						return i;
					if (options[i].toLowerCase().startsWith(line.toLowerCase()))
						match = match == -1 ? i : -2;
				}
				if (match >= 0)
					return match;
			}
			out.println("Please answer with one of the numbers.");
		}
	}
}

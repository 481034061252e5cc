/*
 * Reads conf/OrbitGuiWS.xml in two passes: the first gathers every CmdAction name as
 * "config.<name>", the second runs check on each CmdAction cmd and on the action and dynCmd
 * attributes of menu elements. check finds OrbitWS calls with WS_CALL and matches them against the
 * workspace class by reflection, then finds class-qualified names with QUALIFIED and hands them to
 * resolve. hasMethod does the arity match for both kinds, and args splits a call's argument text
 * so that the argument count is known. Every unresolved reference is added to mProblems, so one
 * failing run lists them all.
 */
package com.velvevik.orbit.ui.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The menu file conf/OrbitGuiWS.xml reaches its jobs only through the BeanShell expressions it
 * holds, so every class and member they name must exist: a CmdAction cmd, a menu or toolbar
 * action and a dynamic menu command. "OrbitWS" is the workspace (OrbitGuiWS) and
 * OrbitWS.getAction("x") must name a CmdAction ("config.x") or an action the workspace registers
 * itself (OrbitGuiWS.initStandardActions).
 */
class OrbitGuiWSConfigTest {
	/**
	 * A getAction argument passes if it is in this set or in mConfigActions, so an action the
	 * workspace registers itself must also be named here or it is reported.
	 */
	private static final Set<String> WORKSPACE_ACTIONS = Set.of("Undo", "Redo", "StartInteractiveSelectMode",
			"PlayScript", "RecordScript", "OpenFlow", "ShowAbout", "ResetGuiSetting", "LoadGuiSetting",
			"SaveGuiSetting", "ToggleDesignExplorerDisplay", "ToggleDeviceHierarchyDisplay",
			"ToggleNetExplorerDisplay", "ToggleUndoHistoryDisplay", "ToggleSelectionStatusDisplay",
			"ToggleSelectionStatusWidget", "ToggleMemStatDisplay", "ToggleFlowManDisplay",
			"ToggleResourceManagerDisplay", "ToggleModeOptionDisplay", "ToggleAttrEditorDisplay");

	/**
	 * Matches a double-quoted literal, with group 1 as its content; "\"Undo\"" gives Undo.
	 */
	private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");
	/**
	 * The match ends on the "(", so m.end() - 1 is the index of the opening parenthesis that args
	 * starts from; in OrbitWS.getAction("Undo") group 1 is getAction.
	 */
	private static final Pattern WS_CALL = Pattern.compile("\\bOrbitWS\\.(\\w+)\\s*\\(");
	/**
	 * Lower-case package segments, one or more capitalized class segments, then a member:
	 * com.velvevik.orbit.cmd.NetCmd.connect matches, and so does a.B.C.f with C as a nested class;
	 * OrbitWS.getAction never matches because the first segment must start lower-case.
	 */
	private static final Pattern QUALIFIED = Pattern.compile("\\b[a-z]\\w*(?:\\.[a-z]\\w*)*(?:\\.[A-Z]\\w*)+\\.\\w+");

	/**
	 * Filled completely before any check runs, because a getAction may name a CmdAction declared
	 * later in the file.
	 */
	private final Set<String> mConfigActions = new HashSet<>();
	private final List<String> mProblems = new ArrayList<>();

	@Test
	void everyActionTheMenuFileNamesExists() throws Exception {
		// The path is relative, so the run needs the project root as its working directory.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("conf/OrbitGuiWS.xml"));
		Element root = doc.getDocumentElement();
		NodeList cmdActions = root.getElementsByTagName("CmdAction");
		for (int i = 0; i < cmdActions.getLength(); i++)
			mConfigActions.add("config." + ((Element) cmdActions.item(i)).getAttribute("name"));

		// An empty cmd is reported by check as "empty".
		for (int i = 0; i < cmdActions.getLength(); i++)
			check((Element) cmdActions.item(i), "cmd");
		// "*" yields every descendant element at any depth, in document order.
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element el = (Element) all.item(i);
			// A MenuItem is always checked, so one without an action attribute is reported as
			// empty; an Action is checked only when it has one.
			if (el.getTagName().equals("MenuItem") || (el.getTagName().equals("Action") && !el.getAttribute("action").isEmpty()))
				check(el, "action");
			else if (el.getTagName().equals("Menu")) {
				// A Menu with neither attribute, a plain submenu, is skipped.
				if (!el.getAttribute("action").isEmpty())
					check(el, "action");
				if (!el.getAttribute("dynCmd").isEmpty())
					check(el, "dynCmd");
			}
		}
		// Also fails when no CmdAction is found, so a wrong or empty file cannot pass with an
		// empty problem list.
		assertTrue(cmdActions.getLength() > 0 && mProblems.isEmpty(), String.join("\n", mProblems));
	}

	/**
	 * Counts each reference found; an expression that names none is reported as well.
	 */
	private void check(Element el, String attr) {
		// DOM returns "" for an absent attribute, which is why emptiness is the only test here.
		String expr = el.getAttribute(attr);
		String where = String.format("<%s name='%s'> %s=\"%s\"", el.getTagName(), el.getAttribute("name"), attr, expr);
		if (expr.isEmpty()) {
			mProblems.add(where + ": empty");
			return;
		}
		int found = 0;
		Matcher m = WS_CALL.matcher(expr);
		while (m.find()) {
			found++;
			List<String> args = args(expr, m.end() - 1);
			Class<?> ws = workspaceClass();
			if (ws == null)
				mProblems.add(where + ": class com.velvevik.orbit.ui.core.OrbitGuiWS not found");
			else if (!hasMethod(ws, m.group(1), args.size(), false))
				mProblems.add(where + ": OrbitGuiWS has no public " + m.group(1) + " with " + args.size() + " arguments");
			if (m.group(1).equals("getAction") && args.size() == 1) {
				Matcher s = STRING.matcher(args.get(0));
				// An argument that is not a literal, such as a variable, is used as written and
				// must then itself be a known action name.
				String name = s.matches() ? s.group(1) : args.get(0);
				if (!mConfigActions.contains(name) && !WORKSPACE_ACTIONS.contains(name))
					mProblems.add(where + ": no action named " + name);
			}
		}
		// String contents are blanked so that "config.Name" is not read as a class member.
		String code = STRING.matcher(expr).replaceAll("\"\"");
		// Running on the blanked code also means args later sees each literal as an empty pair of
		// quotes.
		m = QUALIFIED.matcher(code);
		while (m.find()) {
			found++;
			int end = m.end();
			// Only blanks are skipped, so "X.f (a)" still counts as a call while a tab before "("
			// would make it a field access.
			while (end < code.length() && code.charAt(end) == ' ')
				end++;
			// null means a field access; a list means a static call with that many arguments, so
			// "a.B.f ()" gives an empty list and a zero-argument lookup.
			List<String> args = end < code.length() && code.charAt(end) == '(' ? args(code, end) : null;
			String problem = resolve(m.group(), args);
			if (problem != null)
				mProblems.add(where + ": " + problem);
		}
		if (found == 0)
			mProblems.add(where + ": names no class member");
	}

	/** OrbitGuiWS, looked up by name so that this test compiles while the workspace does not. */
	private static Class<?> workspaceClass() {
		try {
			// false keeps static initializers from running; a LinkageError from a failing
			// dependency is treated like a missing class.
			return Class.forName("com.velvevik.orbit.ui.core.OrbitGuiWS", false, OrbitGuiWSConfigTest.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** The class of the dotted name's leading part (nested classes included) and its last member. */
	private static String resolve(String dotted, List<String> args) {
		String[] seg = dotted.split("\\.");
		int i = 0;
		// QUALIFIED guarantees a capitalized segment, so this loop stops before the last segment.
		while (!Character.isUpperCase(seg[i].charAt(0)))
			i++;
		// Package plus the first class, for example com.velvevik.orbit.cmd.NetCmd.
		StringBuilder name = new StringBuilder(String.join(".", java.util.Arrays.copyOf(seg, i + 1)));
		Class<?> c;
		try {
			c = Class.forName(name.toString(), false, OrbitGuiWSConfigTest.class.getClassLoader());
			// Each further segment before the member is a nested class, loaded under its binary
			// name: a.B.C.f loads a.B and then a.B$C.
			for (i++; i < seg.length - 1; i++) {
				name.append('$').append(seg[i]);
				c = Class.forName(name.toString(), false, OrbitGuiWSConfigTest.class.getClassLoader());
			}
		} catch (ClassNotFoundException | LinkageError e) {
			// name holds the last name tried, which is the one that failed.
			return "class " + name + " not found";
		}
		String member = seg[seg.length - 1];
		// Matching is by name and argument count only, so any overload of that arity counts.
		if (args != null)
			return hasMethod(c, member, args.size(), true) ? null
					: String.format("%s has no public static %s with %d arguments", c.getName(), member, args.size());
		try {
			// getField also finds public fields a class inherits.
			c.getField(member);
			return null;
		} catch (NoSuchFieldException e) {
			return String.format("%s has no public field %s", c.getName(), member);
		}
	}

	private static boolean hasMethod(Class<?> c, String name, int argCount, boolean isStatic) {
		// getMethods lists public methods only, inherited ones included, so a non-public method
		// never satisfies a reference.
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == argCount && (!isStatic || Modifier.isStatic(m.getModifiers())))
				return true;
		}
		return false;
	}

	/** The top-level arguments of the call whose "(" is at open. */
	private static List<String> args(String s, int open) {
		List<String> args = new ArrayList<>();
		int depth = 0;
		int start = open + 1;
		boolean quoted = false;
		// The loop starts on the "(" itself, so depth becomes 1 before the first argument
		// character.
		for (int i = open; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Inside quotes parentheses and commas are ignored; the quote character itself changes
			// no count.
			if (ch == '"')
				quoted = !quoted;
			if (quoted)
				continue;
			if (ch == '(')
				depth++;
			else if (ch == ')' && --depth == 0) {
				String last = s.substring(start, i).trim();
				// "()" gives an empty list, while "(a, )" gives "a" and an empty string, two
				// arguments.
				if (!last.isEmpty() || !args.isEmpty())
					args.add(last);
				break;
			} else if (ch == ',' && depth == 1) {
				args.add(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		// With no closing parenthesis only the arguments ended by a top-level comma are returned.
		return args;
	}
}

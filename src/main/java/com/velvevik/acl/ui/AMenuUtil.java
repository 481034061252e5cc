package com.velvevik.acl.ui;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class AMenuUtil {

	private AMenuUtil() {
	}

	private static String firstWord(JMenuItem mi) {
		String t = mi.getText();
		if (t == null)
			return "";
		t = t.trim();
		int sp = t.indexOf(' ');
		return sp < 0 ? "" : t.substring(0, sp);
	}

	/**
	 * Items whose text starts with the same word (followed by more text), when there are two or
	 * more of them, are moved into a sub menu named by that word, at the place of the first of
	 * them; in the sub menu they show the rest of their text. E.g. "Select Pins", "Open",
	 * "Select Nets" become "Select &gt; {Pins, Nets}", "Open".
	 */
	public static <T extends JMenuItem> LinkedList<JMenuItem> groupByFirstWord(Iterator<T> items) {
		List<JMenuItem> all = new ArrayList<>();
		Map<String, Integer> counts = new LinkedHashMap<>();
		while (items.hasNext()) {
			JMenuItem mi = items.next();
			if (mi == null)
				continue;
			all.add(mi);
			String w = mi instanceof JMenu ? "" : firstWord(mi);
			if (!w.isEmpty())
				counts.merge(w, 1, Integer::sum);
		}
		LinkedList<JMenuItem> result = new LinkedList<>();
		Map<String, JMenu> groups = new LinkedHashMap<>();
		for (JMenuItem mi : all) {
			String w = mi instanceof JMenu ? "" : firstWord(mi);
			if (w.isEmpty() || counts.get(w) < 2) {
				result.add(mi);
				continue;
			}
			JMenu group = groups.get(w);
			if (group == null) {
				group = new JMenu(w);
				groups.put(w, group);
				result.add(group);
			}
			mi.setText(mi.getText().trim().substring(w.length()).trim());
			group.add(mi);
		}
		return result;
	}

	private static final Comparator<Component> BY_TEXT = new Comparator<Component>() {
		private final Collator mCollator = Collator.getInstance();

		@Override
		public int compare(Component a, Component b) {
			String ta = a instanceof AbstractButton ? ((AbstractButton) a).getText() : "";
			String tb = b instanceof AbstractButton ? ((AbstractButton) b).getText() : "";
			return mCollator.compare(ta == null ? "" : ta, tb == null ? "" : tb);
		}
	};

	/** Sorts items by their text; with recursive, the items of sub menus too. */
	public static void sort(List<JMenuItem> items, boolean recursive) {
		items.sort(BY_TEXT);
		if (recursive) {
			for (JMenuItem mi : items)
				if (mi instanceof JMenu)
					sort((JMenu) mi, true);
		}
	}

	/**
	 * Sorts the items of menu by their text, each run between separators on its own; with
	 * recursive, sub menus too.
	 */
	public static void sort(JMenu menu, boolean recursive) {
		Component[] comps = menu.getMenuComponents();
		List<Component> sorted = new ArrayList<>();
		List<Component> run = new ArrayList<>();
		for (Component c : comps) {
			if (c instanceof JSeparator) {
				run.sort(BY_TEXT);
				sorted.addAll(run);
				run.clear();
				sorted.add(c);
			} else {
				run.add(c);
			}
		}
		run.sort(BY_TEXT);
		sorted.addAll(run);
		menu.removeAll();
		for (Component c : sorted) {
			if (c instanceof JSeparator)
				menu.addSeparator();
			else
				menu.add(c);
			if (recursive && c instanceof JMenu)
				sort((JMenu) c, true);
		}
	}

	/** The components (items, sub menus, separators) of menu. */
	public static Component[] getMenuItems(JMenu menu) {
		return menu.getMenuComponents();
	}

	/**
	 * Gives the items of menu mnemonics that are unique within it; recursive goes into sub
	 * menus, replace also changes items that already have one.
	 */
	public static void setMnemonics(JPopupMenu menu, boolean recursive, boolean replace) {
		if (replace) {
			for (Component c : menu.getComponents())
				if (c instanceof AbstractButton)
					((AbstractButton) c).setMnemonic(0);
		}
		for (Component c : menu.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getMnemonic() == 0)
				UIUtil.setUniqueMnemonic(menu, (AbstractButton) c);
			if (recursive && c instanceof JMenu)
				setMnemonics(((JMenu) c).getPopupMenu(), true, replace);
		}
	}
}

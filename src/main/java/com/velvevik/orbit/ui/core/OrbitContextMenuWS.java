/*
 * Rearranges Swing popup menus and submenus according to an XML configuration, and supplies the
 * icons, separators and theme switches used around them. loadConfig reads first-word heuristics,
 * first-word icons, a global ContextMenu tree and per-group Shortcut trees into MenuNode trees,
 * which are looked up by action class name and by id. beautify then runs reform, which sorts items
 * by their configured order and folds them through a stack into nested JMenus and
 * separator-bounded groups. It follows with reduce, decorate and i18n. light, which
 * DynamicBeautifyAdapter triggers, swaps check and radio items for MaskMenuItem wrappers and sizes
 * icons to 16x16.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.ACheckBoxIcon;
import com.velvevik.acl.ui.ASeparator;
import com.velvevik.acl.ui.AclUIManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.FontUIResource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrbitContextMenuWS {

	public static final boolean enable = true;


	/**
	 * Id of the configured node that takes every item that neither an action class nor a
	 * first-word heuristic places; if no node has this id, such items end up in reform's
	 * alphabetical tail.
	 */
	public static final String UNCLASSIFIED_ID = "UnClassified";

	protected OrbitIO mApp;

	/**
	 * Applies light to each JMenu added to the watched container, and again every time that menu
	 * is selected, so items added to the menu after it was first shown are also wrapped and given
	 * icons.
	 */
	public static class DynamicBeautifyAdapter extends ContainerAdapter {

		JComponent mComponent;

		public DynamicBeautifyAdapter(JComponent c) {
			mComponent = c;
		}

		public void componentAdded(ContainerEvent e) {
			Component c = e.getChild();
			if (c instanceof JMenu) {
				JMenu t =  (JMenu) c;
				OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(t);
				t.addMenuListener(new MenuListener() {
				
					@Override
					public void menuSelected(MenuEvent e) {
						OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(t);
					}
				
					@Override
					public void menuDeselected(MenuEvent e) {
					}
				
					@Override
					public void menuCanceled(MenuEvent e) {
					}
				});
			}
		}
	}

	/**
	 * Plain menu item that mirrors a check box or radio menu item: clicking it calls doClick on
	 * the wrapped button, and its icon shows the ACheckBoxIcon or ARadioIcon state instead of a
	 * native indicator.
	 */
	public static class MaskMenuItem extends JMenuItem {

		AbstractButton mBtn;

		public MaskMenuItem(AbstractButton btn) {
			mBtn = btn;
			Action a = btn.getAction();
			// The new action takes the button's text at construction time and copies only the
			// accelerator from the original action; the wrapped button still carries out the real
			// work through doClick.
			setAction(new AbstractAction(mBtn.getText()) {
				{
					if (a != null) {
						putValue(Action.ACCELERATOR_KEY, a.getValue(Action.ACCELERATOR_KEY));
					}
				}
				@Override
				public void actionPerformed(ActionEvent e) {
					mBtn.doClick();
				}
			});
			setSelected(btn.isSelected());
			setEnabled(btn.isEnabled());
			// An action small icon overwrites the indicator that setSelected set just above, until
			// the next setSelected call (from isEnabled or addNotify) restores the indicator.
			if (a != null) {
				Icon icon = (Icon) a.getValue(Action.SMALL_ICON);
				if (icon != null)
					setIcon(UIUtil.getScaledIcon(icon, 16, 16));
			}
		}

		/**
		 * Swing queries this repeatedly, so enablement is read live from the wrapped button's
		 * action and the selection indicator is resynced on each call. mBtn is null while the
		 * superclass constructor runs, and any exception, including a null action, yields false.
		 */
		public boolean isEnabled() {
			if (mBtn == null)
				return false;
			boolean enable = false;
			try  {
				enable = mBtn.getAction().isEnabled();
				setSelected(mBtn.isSelected());
			} catch (Exception e) {
			}
			return enable;
		}

		@Override
		public void addNotify() {
			super.addNotify();
			// Adding the button to a new JPanel takes it out of any previous parent, by Swing's
			// add rules, before addNotify makes it displayable.
			JPanel p = new JPanel();
			p.add(mBtn);
			mBtn.addNotify();
			setSelected(mBtn.isSelected());
		}

		/**
		 * Keeps the indicator icon in step with every selection change, whichever caller makes it.
		 */
		@Override
		public void setSelected(boolean selected) {
			super.setSelected(selected);
			if (mBtn instanceof JCheckBoxMenuItem) {
				setIcon(selected ? ACheckBoxIcon.Y : ACheckBoxIcon.N);
			} else if (mBtn instanceof JRadioButtonMenuItem)
				setIcon(selected ? ARadioIcon.Y : ARadioIcon.N);
		}
	};

	/**
	 * The text values match the XML tag names that the String constructor of MenuNode resolves.
	 */
	enum MenuType {
		ContextMenu("ContextMenu"),
		MenuGroup("MenuGroup"),
		Menu("Menu"),
		MenuItem("MenuItem");
		String text;
		MenuType(String t) {
			text = t;
		}
	}

	/**
	 * Node of a configured menu tree. index is the document-order position that group sorts by,
	 * dep is the nesting level below the ContextMenu root (top MenuGroups get 1), and rename marks
	 * text as a replacement label.
	 */
	class MenuNode {
		MenuType type;
		MenuNode parent;
		ArrayList<MenuNode> children;
		String text;
		String actionClass;
		String id;
		Icon icon;
		int index;
		int dep;
		boolean rename = false;
		MenuNode(MenuType t, MenuNode p) {
			type = t;
			parent = p;
			children = new ArrayList<>();
		}
		/**
		 * A tag that matches no MenuType leaves type null.
		 */
		MenuNode(String t, MenuNode p) {
			for (MenuType mt: MenuType.values()) {
				if (mt.text.equals(t))
					type = mt;
			}
			parent = p;
			children = new ArrayList<>();
		}
		void add(MenuNode c) {
			children.add(c);
		}
	};



	/**
	 * Builds a synthetic leaf under a configured group for a heuristically matched item. Fields
	 * start at 0, so dep always becomes 1. Example: group index 10 with priority 2 gives index 12,
	 * inside the slots that addInnerNode reserved.
	 */
	private MenuNode createHeuristicMenuNode(MenuNode parent, Integer priority) {
		MenuNode m = new MenuNode(MenuType.MenuItem, parent);
		m.dep++;
		m.index = parent.index + priority;
		return m;
	}

	/**
	 * Pairs a configured node with the Swing components built for it so far. publish reshapes
	 * items for the node type: Menu wraps them in one JMenu, MenuGroup merges same-named submenus
	 * and appends a separator, ContextMenu strips trailing separators, and MenuItem applies rename
	 * and icon.
	 */
	class MenuUINode {
		MenuNode node;
		ArrayList<Component> items;
		public MenuUINode(MenuNode u) {
			node = u;
			items = new ArrayList<>();
		}
		public MenuUINode(MenuNode u, JMenuItem mi) {
			assert (u != null);
			node = u;
			items = new ArrayList<>();
			items.add(mi);
			publish();
		}
		public void publish() {
			if (node == null)
				return;
			if (node.type.equals(MenuType.Menu)) {
				JMenu m = new JMenu(node.text);
				boolean lastSep = false;
				// A run of separators becomes a single addSeparator placed before the next real
				// component, so trailing separators are dropped and only one separator lands
				// between neighbors.
				for (Component c: items) {
					if (c instanceof JSeparator) {
						lastSep = true;
						continue;
					}
					if (lastSep) {
						lastSep = false;
						m.addSeparator();
					}
					m.add(c);
				}
				items.clear();
				items.add(m);
			} else if (node.type.equals(MenuType.MenuGroup)) {
				mergeSubMenu();
				items.add(new JSeparator());
			} else if (node.type.equals(MenuType.ContextMenu)) {
				removeLastSeparator();
			} else if (node.type.equals(MenuType.MenuItem)) {
				// For a MenuItem node, items holds exactly the one item given to the two-argument
				// constructor.
				JMenuItem mi = (JMenuItem) items.get(0);
				if (node.rename) {
					mi.setText(node.text);
				}
				if (node.icon != null && mi.getIcon() == null) {
					mi.setIcon(node.icon);
				}
			}
		}
		/**
		 * Expects items to hold at least one non-separator component; the loop reads the last
		 * element without checking for an empty list.
		 */
		protected void removeLastSeparator() {
			while (items.get(items.size() - 1) instanceof JSeparator) {
				items.remove(items.size() - 1);
			}
		}
		public int depth() {
			return node == null ? -1 : node.dep ;
		}
		public String text() {
			return node == null ? "none" : node.text;
		}
		public MenuNode parent() {
			return node == null ? null : node.parent;
		}
		/**
		 * Concatenates the children's components in list order, then republishes them under this
		 * node's own type.
		 */
		public void process(List<MenuUINode> children) {
			for (MenuUINode child: children) {
				for (Component c: child.items) {
					items.add(c);
				}
			}
			publish();
		}
		/**
		 * Lifts the node one level and republishes, so the items get wrapped for the parent's
		 * type; group repeats this until it reaches the ContextMenu root.
		 */
		public void upgrade() {
			node = node.parent;
			publish();
		}
		/**
		 * Merges a second UI node built for the same configured node. For a group, the trailing
		 * separator is removed first so the merged group ends with only the separator carried over
		 * from m.
		 */
		public void merge(MenuUINode m) {
			assert (node == m.node);
			if (node.type.equals(MenuType.MenuGroup)) {
				removeLastSeparator();
			}
			items.addAll(m.items);
			mergeSubMenu();
		}

		/**
		 * JMenus that share a label are merged into the first one by moving the later menu's
		 * components into it and removing the later menu. Example: [A(x), B, A(y)] becomes [A(x,
		 * y), B].
		 */
		public void mergeSubMenu() {
			HashMap<String, JMenu> hash = new HashMap<>();
			Iterator<Component> it = items.iterator();
			while (it.hasNext()) {
				Component c = it.next();
				if (!(c instanceof JMenu))
					continue;
				JMenu m = (JMenu) c;
				String key = m.getText();
				JMenu p = hash.get(key);
				if (p != null) {
					for (Component mc: m.getMenuComponents()) {
						p.add(mc);
					}
					it.remove();
					continue;
				}
				hash.put(key, m);
			}
		}
	};


	/**
	 * Parsed form of one ContextMenu or Shortcut element: index numbers the nodes in document
	 * order, leaves are indexed by action class name, and any node carrying an id is indexed by
	 * that id.
	 */
	class ContextMenuXML {
		int index;
		HashMap<String, MenuNode> mAction2Node = new HashMap<>();
		HashMap<String, MenuNode> mId2Node = new HashMap<>();

		
		public ContextMenuXML() {
			index = 0;
		}

		/**
		 * A repeated action class or id overwrites the earlier entry, so the last occurrence in
		 * the document wins.
		 */
		public void addLeafNode(MenuNode p) {
			p.index = index;
			mAction2Node.put(p.actionClass, p);
			if (p.id != null)
				mId2Node.put(p.id, p);
			index++;
		}

		/**
		 * After an inner node it reserves as many index slots as the group has heuristic words.
		 * Example: group "g" at index 5 with 3 words pushes the next index to 9, so priorities 1
		 * to 3 map to 6, 7 and 8.
		 */
		public void addInnerNode(MenuNode p, Map<String, Integer> heuristicCount) {
			p.index = index;
			index++;
			if (p.id != null) {
				mId2Node.put(p.id, p);
				Integer inc = heuristicCount.get(p.id);
				if (inc != null)
					index += inc;
			}
		}

		public MenuNode getNodeById(String id) {
			if (id == null)
				return null;
			return mId2Node.get(id);
		}

		/**
		 * Only MenuGroup children are parsed. The root itself is never stored; nodes reach it only
		 * through their parent links.
		 */
		public void parseContextMenu(Element rt) {

			NodeList list = rt.getChildNodes();

			int count = list.getLength();

			MenuNode root = new MenuNode(MenuType.ContextMenu, null);
			root.text = "ContextMenu";
			for (int i = 0; i < count; ++i) {
				Node chNode = list.item(i);
				if (chNode.getNodeType() != Element.ELEMENT_NODE)
					continue;
				Element chEl = (Element) chNode;
				if (!chEl.getTagName().equals("MenuGroup"))
					continue;
				root.add(parse(chEl, root, 1));
			}
		}

		/**
		 * Recurses depth-first, so indices follow document order. A MenuItem becomes a leaf keyed
		 * by its actionClass, and any other tag gets its element children parsed one level deeper.
		 */
		private MenuNode parse(Element el, MenuNode parent, int dep) {
			String tagName = el.getTagName();
			MenuNode p = new MenuNode(tagName, parent);

			p.text = el.getAttribute("text");
			p.dep = dep;
			if (el.hasAttribute("id")) {
				p.id = el.getAttribute("id");
			}
			if (el.hasAttribute("icon")) {
				p.icon = UIUtil.getIcon(OrbitIO.class, el.getAttribute("icon"));
			}
			if (el.hasAttribute("rename")) {
				p.rename = true;
				p.text = el.getAttribute("rename");
			}
			if (p.type == MenuType.MenuItem) {
				p.actionClass = el.getAttribute("actionClass");
				addLeafNode(p);
				return p;
			}
			// Reads mHeuristicCount, so the HeuristicMapper section has to be loaded before any
			// ContextMenu is parsed; loadConfig keeps this order.
			addInnerNode(p, mHeuristicCount);

			NodeList list = el.getChildNodes();
			int count = list.getLength();
			for (int i = 0; i < count; ++i) {
				Node chNode = list.item(i);
				if (chNode.getNodeType() != Element.ELEMENT_NODE)
					continue;
				Element chEl = (Element) chNode;
				p.add(parse(chEl, p, dep + 1));
			}
			return p;
		}

	}

	protected ContextMenuXML mGlobalXML = new ContextMenuXML();
	/**
	 * First word of a label → (group id, 1-based position of that word among the group's
	 * WordMaps).
	 */
	protected HashMap<String, APair<String, Integer> > mHeuristicMap = new HashMap<>();
	/**
	 * Group id → how many WordMaps name it, used to reserve index slots after the group.
	 */
	protected HashMap<String, Integer> mHeuristicCount = new HashMap<>();

	/**
	 * First word of a label → icon scaled to 16x16.
	 */
	protected HashMap<String, Icon > mHIcon = new HashMap<>();
	/**
	 * Value of forGroupName → its own parsed tree, which reform uses for the items under a titled
	 * group header.
	 */
	protected HashMap<String, ContextMenuXML> mShortcutXML = new HashMap<>();

	public OrbitContextMenuWS(OrbitIO app) {
		mApp = app;
		loadConfig();
	}

	/**
	 * Loads the sections in a fixed order because parsing reads the heuristic counts; a missing
	 * file or unreadable document leaves every map empty.
	 */
	public void loadConfig() {
		final String mFileName = "OrbitContextMenuWS.xml";
		File file = Settings.findConfigFile(mFileName);
		if (file == null) {
			ALog.logInfo("There is no %s file.", mFileName);
			return ;
		}

		Element elDoc = AXDomUtil.getDocumentElement(file);
		if (elDoc == null)
			return ;

		for (Element el: AXDomUtil.getElements(elDoc, "HeuristicMapper/*")) {
			if (!el.getTagName().equals("WordMap"))
				continue;
			String key = el.getAttribute("key");
			String id = el.getAttribute("groupId");
			Integer c = mHeuristicCount.get(id);
			// Counts per group. Example: the third WordMap naming group "g" gets priority 3 and
			// sets the count for "g" to 3. A repeated key keeps the later pair, but the count
			// still goes up.
			int count = (c == null ? 0 : c) + 1;
			mHeuristicMap.put(key, new APair<>(id, count));
			mHeuristicCount.put(id, count);
		}

		for (Element el: AXDomUtil.getElements(elDoc, "Icon/*")) {
			if (!el.getTagName().equals("WordMap"))
				continue;
			String key = el.getAttribute("key");
			String iconPath = el.getAttribute("icon");
			String iconKey = el.getAttribute("iconKey");
			Icon i = null;
			// A UIManager icon key takes precedence, and the icon path is only used when that
			// lookup yields nothing.
			if (iconKey != null) {
				i = (Icon) UIManager.get(iconKey);
			}
			if (i == null && iconPath != null && !iconPath.isBlank()) {
				i = UIUtil.getIcon(OrbitIO.class, iconPath);
			}
			Icon i16x16 = UIUtil.getScaledIcon(i, 16, 16);
			if (i != null)
				mHIcon.put(key, i16x16);
		}
	
		// Every top-level ContextMenu element feeds the same mGlobalXML, so its index counter runs
		// on across all of them.
		for (Element el: AXDomUtil.getElements(elDoc, "*")) {
			if (el.getTagName().equals("ContextMenu")) {
				mGlobalXML.parseContextMenu(el);
			}
		}

		for (Element el: AXDomUtil.getElements(elDoc, "ShortcutContextMenu/*")) {
			if (!el.getTagName().equals("Shortcut"))
				continue;
			String groupName = el.getAttribute("forGroupName");
			ContextMenuXML xml = new ContextMenuXML();
			xml.parseContextMenu(el);
			mShortcutXML.put(groupName, xml);
		}
	}

	/**
	 * Folds stacked UI nodes deeper than limitDep into their parents. Each pass pops the top,
	 * gathers the siblings under the same parent (folding deeper entries first and merging
	 * adjacent entries for the same node), then wraps them in one node for the parent and pushes
	 * it.
	 */
	private void foldStack(Stack<MenuUINode> stack, int limitDep) {
		while (!stack.empty()) {
			if (stack.peek().depth() <= limitDep)
				return;
			ArrayList<MenuUINode> children = new ArrayList<> ();
			MenuUINode e = stack.pop();
			MenuUINode p = new MenuUINode(e.parent());
			MenuUINode lastAdd = e;
			children.add(e);
			assert p.depth() < e.depth();
			do {
				if (!stack.empty() && stack.peek().depth() > e.depth())
					foldStack(stack, e.depth());
				while (!stack.empty() && stack.peek().parent() == e.parent()) {
					// Consecutive stack entries for the same configured node are merged rather
					// than listed twice.
					if (lastAdd != null && stack.peek().node == lastAdd.node) {
						lastAdd.merge(stack.pop());
					} else {
						lastAdd = stack.pop();
						children.add(lastAdd);
					}
				}
				if (stack.empty())
					break;
			} while (stack.peek().depth() > e.depth());
			// Siblings come off the stack latest first, so reversing them restores ascending index
			// order before process.
			Collections.reverse(children);
			p.process(children);
			stack.add(p);
		}

	}

	/**
	 * Builds the menu tree from (node, item) pairs. Sorted by configured index, each run of items
	 * sharing a parent becomes one parent UI node, which absorbs earlier stacked siblings and
	 * folds deeper entries first. An empty input returns a node with no items.
	 */
	private MenuUINode group(ArrayList<APair<MenuNode, JMenuItem> > acs) {
		Collections.sort(acs, (x, y) -> Integer.compare(x.first.index, y.first.index));
		Stack<MenuUINode> stack = new Stack<> ();

		for (int i = 0; i < acs.size(); ++i) {
			APair<MenuNode, JMenuItem> a = acs.get(i);
			ArrayList<MenuUINode> children = new ArrayList<> ();
			// The two-argument constructor publishes at once, which applies the node's rename and
			// icon to the item.
			MenuUINode e = new MenuUINode(a.first, a.second);
			MenuUINode p = new MenuUINode(e.parent());
			children.add(e);

			while (i + 1 < acs.size() && acs.get(i + 1).first.parent == e.parent()) {
				APair<MenuNode, JMenuItem> ai = acs.get(i + 1);
				children.add(new MenuUINode(ai.first, ai.second));
				++i;
			}
			// Example: the run [e, e2, e3] is reversed, the stacked siblings s1 and then s0 are
			// appended as they are popped, and the second reverse yields [s0, s1, e, e2, e3].
			Collections.reverse(children);
			do {
				if (!stack.empty() && stack.peek().depth() > e.depth())
					foldStack(stack, e.depth());
				while (!stack.empty() && stack.peek().parent() == e.parent())
					children.add(stack.pop());
			} while (!stack.empty() && stack.peek().depth() > e.depth());
			Collections.reverse(children);
			p.process(children);
			stack.push(p);
		}

		foldStack(stack, -1);
		assert stack.size() <= 1;
		if (stack.size() == 1) {
			MenuUINode e = stack.pop();
			// Climbs through upgrade until the root, so the result holds the components as they
			// should be added to the top-level menu.
			while (e.node != null && e.node.type != MenuType.ContextMenu) {
				e.upgrade();
			}
			return e ;
		} else {
			return new MenuUINode(null);
		}
	}

	/**
	 * Returns null for anything other than a popup or a submenu; reduce relies on its argument
	 * being one of those two.
	 */
	private static Component[] fetchMenuItems(JComponent m) {
		if (m instanceof JPopupMenu)
			return ((JPopupMenu) m).getComponents();
		else if (m instanceof JMenu)
			return ((JMenu) m).getMenuComponents();
		else
			return null;
	}

	/**
	 * The order matters: reform builds the structure, reduce then removes surplus separators and
	 * single-child duplicates, decorate assigns icons to what is left, and i18n translates the
	 * top-level labels.
	 */
	public void beautify(JComponent m) {
		reform(m);
		reduce(m);
		decorate(m);
		i18n(m);
	}

	private void i18n(JComponent m) {
		Component[] cs = fetchMenuItems(m);
		if (cs == null)
			return;
		for (int i = 0; i < cs.length; ++i) {
			Component c = cs[i] ;
			if (c instanceof JMenuItem) {
				OrbitGuiI18n.translate("context_menu", "", (JMenuItem) c);
			} else if (c instanceof JMenu) {
				OrbitGuiI18n.translate("context_menu", "", (JMenu) c);
			}
		}
	}

	/**
	 * Removes everything and re-adds it so that replacement items, such as MaskMenuItem wrappers,
	 * take the slots of the originals. Icon-less items get the empty icon so labels line up, and
	 * submenus are processed recursively.
	 */
	public void light(JComponent m) {
		Component[] cs = fetchMenuItems(m);
		if (cs == null)
			return;
		m.removeAll();
		for (int i = 0; i < cs.length ; ++i) {
			Component c = cs[i];
			if (c instanceof JMenuItem) {
				JMenuItem mi = (JMenuItem)c ;
				mi = beautifyMenuItem(mi);			
				if (mi.getIcon() == null) {
					mi.setIcon(AEmptyIcon.N);
				} else {
					mi.setIcon(UIUtil.getScaledIcon(mi.getIcon(), 16, 16));
				}
				cs[i] = mi;
			}
		}
		for (Component c: cs) {
			m.add(c);
			if (c instanceof JMenu)
				light((JMenu)c) ;
		}
	}

	/**
	 * Items with neither an action nor listeners are returned unchanged. Check and radio items
	 * become MaskMenuItem wrappers, actions with SELECTED_KEY become plain items with a check
	 * icon, and any other item may take its icon from the global configuration.
	 */
	private JMenuItem beautifyMenuItem(JMenuItem e) {
		Action a = e.getAction();
		if (a == null && e.getActionListeners().length == 0)
			return e;
		if (e instanceof JCheckBoxMenuItem || e instanceof JRadioButtonMenuItem) {
			JMenuItem item = new MaskMenuItem((AbstractButton) e);
			e = item;
		} else if (a != null && a.getValue(Action.SELECTED_KEY) != null) {
			boolean selected = (boolean) a.getValue(Action.SELECTED_KEY);
			// Clearing the key means a later pass over the same action no longer takes this
			// branch.
			a.putValue(Action.SELECTED_KEY, null);
			JMenuItem item = new JMenuItem(a);
			item.setIcon(selected ? ACheckBoxIcon.Y : ACheckBoxIcon.N);
			// InitUnChecked forces the unchecked icon once and is then cleared from the action.
			if (a.getValue("InitUnChecked") != null) {
				item.setIcon(ACheckBoxIcon.N);
				a.putValue("InitUnChecked", null);
			}
			e = item;
		} else if (e instanceof JMenuItem) {
			JMenuItem mi = (JMenuItem) e;
			if (mi.getIcon() == null && mi.getAction() != null) {
				MenuNode node = mGlobalXML.mAction2Node.get(mi.getAction().getClass().getName());
				if (node != null && node.icon != null) {
					mi.setIcon(node.icon);
				}
			}
		}
		return e;
	}

	/**
	 * Arranges the items under one titled group header. Without a Shortcut tree for that title,
	 * items are sorted by label. Otherwise the unmatched items come first in their original order,
	 * followed by one level-1 AHierSeparator and then the configured grouping.
	 */
	private LinkedList<Component> reform(String groupName, LinkedList<JMenuItem> miList) {

		LinkedList<Component> ret = new LinkedList<>();
		ArrayList<APair<MenuNode, JMenuItem> > acs = new ArrayList<>();
		ContextMenuXML xml = mShortcutXML.get(groupName);
		if (xml == null) {
			for (JMenuItem mi: miList) {
				mi = beautifyMenuItem(mi);
				ret.add(mi);
				if (mi instanceof JMenu)
					light(mi);
			}
			Collections.sort(ret, (x, y) -> ((JMenuItem)x).getText().compareTo(((JMenuItem)y).getText()));
			return ret;
		}
		ArrayList<JMenuItem> unknown = new ArrayList<>();
		for (JMenuItem e : miList) {
			MenuNode node = null;
			// The action is read before beautifyMenuItem because a MaskMenuItem installs its own
			// action, and the lookup needs the original action's class name.
			Action a = e.getAction();

			e = beautifyMenuItem(e);
			if (a != null) {
				node = xml.mAction2Node.get(a.getClass().getName());
				if (node != null) {
					acs.add(new APair<>(node, e));
				}
			}
			if (node == null) {
				unknown.add(e);
			}
		}

		MenuUINode bottom = group(acs);
		for (JMenuItem mi : unknown) {
			ret.add(mi);
			if (mi instanceof JMenu)
				light(mi);
		}
		if (ret.size() > 0 && bottom.items.size() > 0)
			ret.add(new AHierSeparator(null, 1));
		for (Component c: bottom.items) {
			// Group separators are drawn as indented AHierSeparator instances inside the titled
			// section.
			if (c instanceof JSeparator)
				ret.add(new AHierSeparator(null, 1)) ;
			else
				ret.add(c);
			if (c instanceof JMenu)
				light((JMenu)c);
		}
		addIcon(bottom.items);
		return ret;
	}

	/**
	 * Rebuilds m in place. Runs of items between separators are re-added directly, or through the
	 * titled reform when the run follows an ASeparator header. The final run goes through global
	 * classification, and unmatched items end up alphabetically at the bottom.
	 */
	private void reform(JComponent m) {

		ArrayList<Component> cs = new ArrayList<>();
		ArrayList<JMenuItem> items = new ArrayList<>();
		ArrayList<APair<MenuNode, JMenuItem> > acs = new ArrayList<>();

		collectAndClear(m, cs);
		// Classify Groups and let children recursively.
		{
			LinkedList<JMenuItem> deferred = new LinkedList<>();
			JSeparator groupHeader = null;
			boolean isPushed = false;
			for (Component c : cs) {
				if (c instanceof JMenuItem) {
					deferred.add((JMenuItem)c);
					continue;
				}
				if (!(c instanceof JSeparator))
					continue;
				if ((Object) groupHeader instanceof ASeparator) {
					m.add(groupHeader);
					for (Component mi : reform(((ASeparator) (Object) groupHeader).getText(), deferred))
						m.add(mi);
					deferred.clear();
					isPushed = true;
				} else {
					if (groupHeader == null || groupHeader instanceof JSeparator) {
						// A plain separator is re-added only when a run was already pushed and the
						// current run is not empty, so no separator leads the menu or sits between
						// empty runs.
						if (groupHeader != null && !deferred.isEmpty() && isPushed)
							m.add(groupHeader);
						if (!deferred.isEmpty()) {
							isPushed = true;
						}
						for (JMenuItem mi : deferred)
							m.add(beautifyMenuItem(mi));
						deferred.clear();
					}
				}
				groupHeader = (JSeparator) c;
			}
			// Items after the last separator are never re-added directly; they are the ones
			// classified against the global tree below.
			items.addAll(deferred);
			if (!deferred.isEmpty() && isPushed)
				m.add(new JSeparator());
		}


		ArrayList<JMenuItem> unknown = new ArrayList<>();
		ArrayList<JMenuItem> unclassified = new ArrayList<>();

		// Classification goes action class first, then the first word of the label through
		// mHeuristicMap, then the UnClassified group, and only then the unknown list. Example: a
		// label "Export as PNG" is matched on "Export".
		for (JMenuItem e : items) {
			MenuNode node = null;
			if (e.getAction() != null) {
				Action a = e.getAction();
				e = beautifyMenuItem(e);
				node = mGlobalXML.mAction2Node.get(a.getClass().getName());
				if (node != null) {
					acs.add(new APair<>(node, e));
				}
			}
			if (node == null) {
				// The list also holds items that were placed heuristically; only submenus in this
				// list get their own contents reformed below.
				unclassified.add(e);
				String words[] = e.getText().split(" ");
				if (mHeuristicMap.containsKey(words[0])) {
					APair<String, Integer> idInfo = mHeuristicMap.get(words[0]);
					String groupId = idInfo.first;
					int priority = idInfo.second;
					node = mGlobalXML.getNodeById(groupId);
					if (node != null) {
						acs.add(new APair<>(createHeuristicMenuNode(node, priority), e));
					}
				}
			}

			if (node == null) {
				node = mGlobalXML.getNodeById(UNCLASSIFIED_ID);
				if (node != null) {
					acs.add(new APair<>(createHeuristicMenuNode(node, 0), e));
				}
			}
			if (node == null) {
				unknown.add(e);
			}
		}

		for (JMenuItem mi: unclassified) {
			if (mi instanceof JMenu)
				reform(mi);
		}

		Collections.sort(unknown, (x, y) -> x.getText().compareTo(y.getText()));
		MenuUINode top = group(acs);
		for (Component c : top.items) {
			m.add(c);
		}

		// A separator goes before the alphabetical tail only when something was already added and
		// the tail is not empty.
		if (((m instanceof JPopupMenu) && m.getComponentCount() > 0 || 
				(m instanceof JMenu) && ((JMenu)m).getMenuComponentCount() > 0)
				&& unknown.size() > 0) {
			m.add(new JSeparator());
		}
		for (JMenuItem mi: unknown) {
			m.add(mi);
		}
	}

	/**
	 * Gives each item an icon chosen by the first word of its label and scales existing icons to
	 * 16x16. Within a run of consecutive items sharing a first word, such as "Copy" and "Copy
	 * Path", only the first is processed. Items with no icon get the empty icon.
	 */
	private void addIcon(Iterable<Component> cs) {
		String lastWord = null;
		for (Component c: cs ) {
			String firstWord = null;
			if (!(c instanceof JMenuItem))
				continue;
			JMenuItem mi = (JMenuItem)c ;
			if (mi.getIcon() != null) {
				mi.setIcon(UIUtil.getScaledIcon(mi.getIcon(), 16, 16));
			}
			firstWord = mi.getText().split(" ")[0];
			if (firstWord.equals(lastWord))
				continue;
			Icon i = mHIcon.get(firstWord);
			if (i != null && !hasIcon(mi)) {
				mi.setIcon(UIUtil.getScaledIcon(i, 16, 16));
			} else if (!hasIcon(mi)) {
				mi.setIcon(AEmptyIcon.N); 
			} else if (mi.getIcon() != null) {
				mi.setIcon(UIUtil.getScaledIcon(mi.getIcon(), 16, 16));
			}
			lastWord = firstWord ;
		}
	}

	/**
	 * An icon on the action counts even when the item itself shows none, so addIcon does not pad
	 * over it.
	 */
	private boolean hasIcon(JMenuItem mi) {
		Action action = mi.getAction();
		return mi.getIcon() != null || (action != null && action.getValue(Action.SMALL_ICON) != null);
	}

	/**
	 * Rebuilds m keeping at most one separator before each following component. Trailing
	 * separators are dropped, and so is a plain JSeparator at the start, while separator
	 * subclasses there are kept. Submenus are reduced recursively, and a submenu whose only child
	 * shares its name takes that child's contents.
	 */
	public static void reduce(JComponent m) {
		Component[] cs = fetchMenuItems(m);
		ArrayList<Component> next = new ArrayList<>();
		Component sep = null;
		m.removeAll();

		for (Component c: cs) {
			if (c instanceof JSeparator) {
				sep = c ;
				continue;
			}
			if (sep != null) {
				// Exact class comparison, so the leading-position rule drops only plain separators
				// and lets subclasses such as AHierSeparator through.
				if (next.size() > 0 || !sep.getClass().equals(JSeparator.class)) {
					next.add(sep);
				}
				sep = null;
			}
			next.add(c);
		}

		for (Component c: next) {
			if (!(c instanceof JMenu))
				continue;
			JMenu mm = (JMenu)c ;
			reduce(mm);
			
			Component[] mcs = fetchMenuItems(mm);
			// A submenu whose only child is a submenu of the same name is flattened
			if (mcs != null && mcs.length == 1 && (mcs[0] instanceof JMenu)) {
				JMenu orphan = (JMenu)mcs[0] ;
				String parentName = mm.getText();
				String orphanName = orphan.getText();
				if (parentName.equals(orphanName)) {
					mcs = fetchMenuItems(orphan);
					mm.removeAll();
					for (Component cc: mcs)
						mm.add(cc);
				}
			}
		}

		for (Component c: next)
			m.add(c);
	}

	private void decorate(JComponent m) {
		Component[] cs = fetchMenuItems(m);
		if (cs == null) return ;
		addIcon(Arrays.asList(cs));

		for (Component c: cs) {
			if (c instanceof JMenu)
				decorate((JMenu)c);
		}
	}

	/**
	 * Moves menu items and separators, in their current order, into actions; any other component
	 * stays in the menu.
	 */
	private void collectAndClear(Component cc, ArrayList<Component> actions) {
		if (cc instanceof JPopupMenu) {
			JPopupMenu m = (JPopupMenu) cc;
			for (Component c: m.getComponents()) {
				if (c instanceof JMenuItem || c instanceof JSeparator) {
					actions.add(c);
					m.remove(c) ;
				}
			}
		} else if (cc instanceof JMenu) {
			JMenu m = (JMenu) cc;
			for (Component c: m.getMenuComponents()) {
				if (c instanceof JMenuItem || c instanceof JSeparator) {
					actions.add(c);
					m.remove(c) ;
				}
			}
		}
	}

	/**
	 * Prints each action-backed item as a path of labels followed by its action class name; items
	 * without an action produce no line. Example: a Copy item inside an Edit submenu prints " >
	 * Edit > Copy" followed by the action's class.
	 */
	public static void dump(JPopupMenu m) {
		for (Component c : m.getComponents()) {
			if (c instanceof JMenu) {
				dump((JMenu) c, "");
				continue;
			} else if (c instanceof JMenuItem) {
				Action a = ((JMenuItem)c).getAction();
				if (a == null) {
					continue;
				} else {
					String path = "> " + ((JMenuItem)c).getText();
					System.out.printf("%s %s\n", path, a.getClass().getName());
				}
			}
		}
	}

	public static void dump(JMenuItem m, String path) {
		path = path + " > " + m.getText();
		if (m instanceof JMenu) {
			JMenu mu = (JMenu) m;
			for (int i = 0; i < mu.getItemCount(); ++i) {
				JMenuItem c = mu.getItem(i) ;
				if (c instanceof JMenu) {
					dump(c, path);
				} else if (c instanceof JMenuItem) {
					dump(c, path);
				}
			}
		} else {
			Action a = m.getAction();
			if (a == null) {
				return;
			}
			System.out.printf("%s %s\n", path, a.getClass().getName());
		}
	}

	/**
	 * Snapshot of all UIManager defaults taken on the first blackOcean call and read back by
	 * blueOcean.
	 */
	private static Map<Object, Object> defaultUIManager = null;


	/**
	 * Replaces every Color default with its complementary color brightened twice, working from a
	 * copied map so the puts do not disturb the key enumeration. A second call starts from the
	 * already changed colors.
	 */
	public static void blackOcean() {
		boolean setupDefault = defaultUIManager == null;
		if (setupDefault)
			defaultUIManager = new HashMap<Object, Object>();
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		Map<Object, Object> defaultMap = new HashMap<Object, Object>();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (setupDefault)
				defaultUIManager.put(key, value);
			defaultMap.put(key, value);
		}
		for (Map.Entry<Object, Object> e: defaultMap.entrySet()) {
			if (e.getValue() instanceof Color) {
				Color c = AColor.getComplementary((Color)e.getValue()).brighter().brighter();
				UIManager.put(e.getKey(), c);
			}
		}
		AclUIManager.put("JFX.Theme", "dark");
		if (OrbitIO.getMainWindow() != null)
			SwingUtilities.updateComponentTreeUI(OrbitIO.getMainWindow());
	}

	/**
	 * Writes back the font defaults recorded in the snapshot's keys, switches to the
	 * cross-platform look and feel, and refreshes every window.
	 */
	public static void blueOcean() {
		try {
			if (defaultUIManager != null)
				for (Map.Entry<Object, Object> e: defaultUIManager.entrySet()) {
					Object key = e.getKey();
					Object value = e.getValue();
					if (value instanceof FontUIResource)
						UIManager.put(key, UIManager.getDefaults().get(key));
				}

			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			for (Window w: Window.getWindows()) {
				SwingUtilities.updateComponentTreeUI(w);
				// Only displayable windows that are not resizable frames or dialogs get packed to
				// their new preferred size.
				if (!w.isDisplayable() || ((w instanceof Frame) ? ((Frame) w).isResizable() : (w instanceof Dialog && ((Dialog) w).isResizable())))
					continue;
				w.pack();
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			ALog.logError(e);
		}
	
	}

	/**
	 * Paints nothing but takes the check box icon's size, so items without an icon keep their
	 * labels aligned with checked items.
	 */
	public static class AEmptyIcon implements Icon {
		public static final AEmptyIcon N = new AEmptyIcon();
		private AEmptyIcon() {}

	    @Override
	    public void paintIcon(Component c, Graphics g, int x, int y) {
	    	return ;
	    }

		@Override
		public int getIconWidth() {
			return ACheckBoxIcon.Y.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return ACheckBoxIcon.Y.getIconHeight() ;
		}
	}


	/**
	 * Radio indicator pre-rendered from the look and feel's RadioButton.icon when the class loads.
	 * The static fields have to stay in this order because createImage reads RADIO_ICON.
	 */
	public static  class ARadioIcon implements Icon {

		private static final Icon RADIO_ICON = UIManager.getIcon("RadioButton.icon");

		private static final Image RADIO_Y = createImage(true);
		private static final Image CHECKBOX_N = createImage(false);

		public static final Icon Y = new ARadioIcon(true);
		public static final Icon N = new ARadioIcon(false);

		private boolean mSelected;

		private ARadioIcon(boolean selected) {
			this.mSelected = selected;
		}

		private static Image createImage(boolean selected) {

			Icon icon = RADIO_ICON;
			
			JRadioButton btn = new JRadioButton("", selected);
			// A selected icon set on the button is used directly; otherwise the shared icon is
			// painted with a button of the requested state, which the icon consults while drawing.
			if (selected && btn.getSelectedIcon() != null) {
				return UIUtil.getAwtImage(btn.getSelectedIcon());
			}

			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			icon.paintIcon(btn, image.getGraphics(), 0, 0);

			return image;

		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Both states are drawn scaled to the size of the selected image, whatever the size of
			// the unselected one.
			g.drawImage(mSelected ? RADIO_Y : CHECKBOX_N, x, y, x + getIconWidth(), y + getIconHeight(), 0, 0,
					RADIO_Y.getWidth(null), RADIO_Y.getHeight(null), null);
		}

		@Override
		public int getIconWidth() {
			return RADIO_Y.getWidth(null);
		}

		@Override
		public int getIconHeight() {
			return RADIO_Y.getHeight(null);
		}
	}

	/* ******************************************
	 *Add hierarchical logic for menu 
	 *
	 ****************************************** */
	static class AHierSeparator extends JSeparator 
	{
		/**
		 * A separator that can show a label over the start of its line; without a label, level
		 * blanks a band 21 pixels wide per level, which makes the line look indented (reform uses
		 * level 1).
		 */
		public static final String SEPARATOR_KEY = "AclUiSeparatorKey";

		protected String mText = null;
		protected Rectangle2D mTextBounds = null ;
		protected int level = 0 ;
	
		public AHierSeparator()
		{
			super() ;
		}

		public AHierSeparator(int orientation)
		{
			super(orientation) ;
		}

		public AHierSeparator(String text)
		{
			setText(text) ;
		}
		public AHierSeparator(String text, int level)
		{
			setText(text) ;
			this.level  = level ;
		}
	
		public String getText()
		{
			return mText ;
		}
	
		public void setText(String text)
		{
			mText = text ;
		}
	
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize() ;
			// getTextBounds uses the component's own font metrics, so it works even when
			// getGraphics returns null before the separator is shown; the text adds 4 px of width
			// and 3 px of height.
			Rectangle2D b = getTextBounds(getGraphics()) ;
			if(b != null) {
				d.width = (int)(d.width + (4 + b.getWidth())) ;
				d.height = (int)(d.height + (b.getHeight() + 3)) ;
			}
			return d ;
		}
	
		protected void paintComponent(Graphics g) {

			Container parent = getParent() ;
			Insets insets = (parent == null) ? new Insets(0,0,0,0) : parent.getInsets() ;
			Color background = (parent == null) ? getBackground() : parent.getBackground() ;
			
			// Use the background color of the parent, if there is one,
			// so that separators are drawn correctly inside menus.
			
			if (parent != null) {
				setBackground(parent.getBackground()) ;
			}
			
			// The base separator line is drawn at mid-height by translating the graphics and then
			// shifting it back.
			int yoffset = getSize().height/2 ;

			g.translate(0,yoffset) ;

			super.paintComponent(g) ;

			g.translate(0,-yoffset) ;

			if (!(g instanceof Graphics2D) || getTextBounds(g) == null) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(background);
				// Without text, the background covers the first 21 × level pixels of the line,
				// from y = 1 to the clip height.
				g2.fillRect(0, 1, 21 * this.level, g2.getClipBounds().height);
				return ;
			}
			else {
				Graphics2D g2 = (Graphics2D)g.create() ;
				// The baseline is the ascent rounded up, since the bounds start at minus the
				// ascent; the background rectangle hides the line behind the text.
				int y = (int)Math.ceil(-getTextBounds(g2).getY()) ;
				Color origColor = g2.getColor() ;
				g2.setColor(background) ;
				g2.fillRect(insets.left + 1, 1,
						(int)getTextBounds(g2).getWidth() + 4,
						g2.getClipBounds().height) ;
				g2.setColor(origColor) ;
				if (mText != null)
					g2.drawString(mText, insets.left + 3 , y + 1) ;
			}
		}
	
	
		/* *********************************************************************
		   get the bounds of the text string given Graphics context

		   @param g  a graphics context for testing
		   @return the bounds of the string ; if there is no text, return null
		   ********************************************************************* */
		protected Rectangle2D getTextBounds(Graphics g) {
			// The bounds are computed once from the current font and text and then reused on every
			// later call.
			if(mText == null)
				return null ;
			if (mTextBounds == null) {
				FontMetrics fm = getFontMetrics(getFont()) ;
				mTextBounds = new Rectangle2D.Float(0.0f,
						-fm.getAscent(),
						fm.stringWidth(mText),
						(float)(fm.getHeight() - fm.getLeading()) );
			}
			return  mTextBounds ;
		}
	
	}

}

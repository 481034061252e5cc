/*
 * Collects the key bindings in force from two sources, the CMD_ constants of OrbitHotkey that have
 * a key stroke and the accelerators of the main frame's menu bar, and lists them in a sortable
 * table with a text filter. One dialog is kept in sDialog, and showUI reloads the list on every
 * opening so bindings changed since the last opening appear. The filter matches its text literally
 * and case-insensitively against the Command and Key columns through the table's row sorter.
 */
package com.velvevik.orbit.ui.common;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.core.OrbitHotkey;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The list of active key bindings: the canvas commands of the hotkey table and the accelerators
 * of the main window's menus, with a filter.
 */
public class KeyBindingUI extends ADialog {

	public static final String SOURCE_CANVAS = "Canvas";
	public static final String SOURCE_MENU = "Menu";

	/** One binding: the command, its key as the user reads it, and where it applies. */
	public static class Binding {
		public final String mCommand;
		public final String mKey;
		public final String mSource;

		public Binding(String command, String key, String source) {
			mCommand = command;
			mKey = key;
			mSource = source;
		}
	}

	/**
	 * The one dialog, created on the first showUI and reused afterwards.
	 */
	protected static KeyBindingUI sDialog;

	protected final BindingTableModel mModel;
	protected final JTable mTable;
	protected final JTextField mTxtFilter;

	public static void showUI() {
		if (sDialog == null)
			sDialog = new KeyBindingUI(getMainWindow());
		sDialog.reload();
		sDialog.setVisible(true);
		sDialog.toFront();
	}

	protected static Window getMainWindow() {
		AApp app = AApp.getApp();
		return app == null ? null : app.getMainWin();
	}

	protected KeyBindingUI(Window owner) {
		super(owner, "Key Bindings");
		GridBagManager l = GridBagManager.layout(this);

		mTxtFilter = new JTextField(20);
		mTxtFilter.setToolTipText("Shows the bindings whose command or key contains this text");
		l.add("Filter:", mTxtFilter, GridBagManager.FILLX_REMAINX);
		l.newline();

		mModel = new BindingTableModel();
		mTable = new JTable(mModel);
		// The sorter is made here because the filter is set on it; turning off auto-creation keeps
		// JTable from swapping in a new sorter without the filter if the model is replaced.
		TableRowSorter<TableModel> sorter = new TableRowSorter<>(mModel);
		mTable.setRowSorter(sorter);
		mTable.setAutoCreateRowSorter(false);
		l.add(new JScrollPane(mTable), GridBagManager.FILLALL_REMAINX);
		l.newline();

		// All three document events re-filter, so typing, deleting and pasting each update the
		// rows at once.
		mTxtFilter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				applyFilter(sorter);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyFilter(sorter);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				applyFilter(sorter);
			}
		});

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(e -> setVisible(false));
		l.add(btnClose, GridBagManager.RIGHT_REMAINX);

		setPreferredSize(new Dimension(520, 480));
		pack();
		UIUtil.center(this);
	}

	protected void applyFilter(TableRowSorter<TableModel> sorter) {
		String t = mTxtFilter.getText().trim();
		// Pattern.quote makes the text literal, "(?i)" ignores case, and only columns 0 and 1 are
		// searched, e.g. "ctrl" matches the key "Ctrl+S" but not the Where column. Blank text
		// after trimming removes the filter.
		sorter.setRowFilter(t.isEmpty() ? null : RowFilter.regexFilter("(?i)" + Pattern.quote(t), 0, 1));
	}

	protected void reload() {
		mModel.setBindings(getBindings(getMainWindow()));
	}

	/**
	 * The bindings now in force: every hotkey command with a key, then the menu items of the main
	 * frame with an accelerator; sorted by source, then command.
	 */
	public static List<Binding> getBindings(Window mainWindow) {
		List<Binding> ret = new ArrayList<>();
		// Reflection over the public fields: only static String fields named CMD_... count, and
		// their value is the command name; commands with no key stroke are left out.
		for (Field f : OrbitHotkey.class.getFields()) {
			if (!f.getName().startsWith("CMD_") || f.getType() != String.class || !Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				String cmd = (String) f.get(null);
				KeyStroke ks = OrbitHotkey.getKeyStroke(cmd);
				if (ks != null)
					ret.add(new Binding(cmd, getKeyText(ks), SOURCE_CANVAS));
			} catch (IllegalAccessException e) {
				ALog.logWarn(e, "Cannot read hotkey command %s", f.getName());
			}
		}
		// Menu accelerators come only from a JFrame's menu bar; any other window, or null, gives
		// the canvas bindings alone.
		if (mainWindow instanceof JFrame) {
			JMenuBar bar = ((JFrame) mainWindow).getJMenuBar();
			if (bar != null)
				for (int i = 0; i < bar.getMenuCount(); i++)
					addMenuBindings(bar.getMenu(i), "", ret);
		}
		// Sources compare as strings, so every "Canvas" row comes before every "Menu" row.
		ret.sort(Comparator.comparing((Binding b) -> b.mSource).thenComparing(b -> b.mCommand));
		return ret;
	}

	protected static void addMenuBindings(JMenu menu, String prefix, List<Binding> ret) {
		if (menu == null)
			return;
		// Builds the breadcrumb of nested menus, e.g. an item "Left" under "Align" under "Edit"
		// becomes "Edit > Align > Left"; submenus recurse with this path and items without an
		// accelerator are skipped.
		String path = prefix.isEmpty() ? menu.getText() : prefix + " > " + menu.getText();
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu)
				addMenuBindings((JMenu) c, path, ret);
			else if (c instanceof JMenuItem) {
				JMenuItem item = (JMenuItem) c;
				KeyStroke ks = item.getAccelerator();
				if (ks != null)
					ret.add(new Binding(path + " > " + item.getText(), getKeyText(ks), SOURCE_MENU));
			}
		}
	}

	/** "ctrl shift F" style text of a key stroke: modifiers, then the key. */
	public static String getKeyText(KeyStroke ks) {
		String mods = KeyEvent.getModifiersExText(ks.getModifiers());
		// A stroke without a key code is a typed character, so its character is shown instead of a
		// key name.
		String key = ks.getKeyCode() == KeyEvent.VK_UNDEFINED ? String.valueOf(ks.getKeyChar())
				: KeyEvent.getKeyText(ks.getKeyCode());
		// Modifiers are joined to the key with "+"; a stroke with no modifiers shows the key
		// alone.
		return mods.isEmpty() ? key : mods + "+" + key;
	}

	protected static class BindingTableModel extends AbstractTableModel {
		protected List<Binding> mBindings = new ArrayList<>();

		void setBindings(List<Binding> bindings) {
			mBindings = bindings;
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return mBindings.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int col) {
			return col == 0 ? "Command" : col == 1 ? "Key" : "Where";
		}

		@Override
		public Object getValueAt(int row, int col) {
			Binding b = mBindings.get(row);
			return col == 0 ? b.mCommand : col == 1 ? b.mKey : b.mSource;
		}
	}
}

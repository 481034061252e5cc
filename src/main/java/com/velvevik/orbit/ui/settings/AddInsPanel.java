/*
 * Shows every discovered OrbitIOInitializer service as a table row with an enable checkbox and
 * descriptive columns, and stores the enabled flags in the "AddIn" settings. getComponent builds
 * the Swing UI once and caches it. load reads the "<class>.Visible" and "<class>.Enabled" settings
 * into two maps keyed by fully qualified class name, adds the visible services as rows and sizes
 * the columns. save writes each flag back only where it differs from the app-level value. The
 * checkbox column and the context-menu actions read and write the same mAddInsEnabled map, so the
 * table is repainted rather than rebuilt after a bulk change.
 */
package com.velvevik.orbit.ui.settings;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AServiceLoader;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitAddIn;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOInitializer;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AddInsPanel implements SettingsPanel
{
	/**
	 * An implementation of SettingsPanel.Factory returning the Add Ins panel.
	 */
	public static class Factory implements SettingsPanel.Factory
	{
		@Override
		public String getName()
		{
			return "Add Ins";
		}

		@Override
		public SettingsPanel createPanel()
		{
			return new AddInsPanel();
		}
	}

	/**
	 * A regular expression pattern, used to find add-in names in the Settings (AddIn).
	 *
	 */
	public static final Pattern PATTERN_AI_ENABLED = Pattern.compile("(.*)\\.Enabled");

	/**
	 * A regular expression pattern, used to find add-in names in the Settings (AddIn).
	 *
	 */
	public static final Pattern PATTERN_AI_VISIBLE = Pattern.compile("(.*)\\.Visible");
	
	/**
	 * A container panel.
	 */
	protected JPanel mPanel = null;

	/**
	 * Rows map directly to model indexes, because no sorter is installed and view row numbers are
	 * passed straight to the model.
	 */
	protected JTable mTblAddIns;

	protected OITableModel mTblAddInsModel;

	protected JTextArea mTxtNote;
	
	/**
	 * The HashMap of the enabled plug-ins. A {@code true} value means enabled; {@code false} means disabled.
	 */
	protected HashMap<String, Boolean> mAddInsEnabled = new HashMap<>();
	
	/**
	 * Keyed by fully qualified class name; filled only from ".Visible" settings, so most services
	 * have no entry.
	 */
	protected HashMap<String, Boolean> mAddInsVisible = new HashMap<>();
	
	@Override
	public Component getComponent()
	{
		// Later calls return the same panel, so the table and note are created only once.
		if (mPanel != null)
		{
			return mPanel;
		}

		mPanel = new JPanel();

		/* ---- UI stuff for the available add-in list ---- */
		GridBagManager layout = GridBagManager.layout(mPanel);
		layout.add("Available Add Ins:").setToolTipText("Registered "+OrbitIOInitializer.class.getSimpleName()+" service implementations");
		layout.newline();

		mTblAddInsModel = new OITableModel();
		// Editability and tooltips are delegated per column to the row's Column object; only the
		// checkbox column reports itself editable.
		mTblAddIns = new JTable(mTblAddInsModel)
		{
			@Override
			public boolean isCellEditable(int row, int col)
			{
				OrbitIOInitializer val = mTblAddInsModel.getRow(row);
				return mTblAddInsModel.getColumn(col).getIsEditable(val);
			}
			
			@Override
			public String getToolTipText(MouseEvent event)
			{
				int row = rowAtPoint(event.getPoint());
				int col = columnAtPoint(event.getPoint());
				if ((row >= 0) && (col >= 0))
				{
					OrbitIOInitializer val = mTblAddInsModel.getRow(row);
					return mTblAddInsModel.getColumn(col).getTip(val);
				}
				return null;
			}
		};
		mTblAddIns.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					showContextMenu(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		// One left-aligned header renderer instance is shared by every column.
		TableCellRenderer hdrRenderer = new JTableHeader().getDefaultRenderer();
		if (hdrRenderer instanceof DefaultTableCellRenderer)
		{
			((DefaultTableCellRenderer)hdrRenderer).setHorizontalAlignment(SwingConstants.LEFT);
		}
		for (int i = 0 ; i < mTblAddInsModel.getColumnCount() ; i++)
		{
			TableColumn col = mTblAddIns.getColumnModel().getColumn(i);
			col.setHeaderValue(mTblAddInsModel.getColumn(i).getName());
			col.setHeaderRenderer(hdrRenderer);
			// Only the checkbox column overrides initialize; the other columns keep the default
			// renderer and editor.
			mTblAddInsModel.getColumn(i).initialize(mTblAddIns, col);
		}
		layout.add(new JScrollPane(mTblAddIns), GridBagManager.FILLALL_REMAINX);
		layout.newline();
		mTxtNote = (JTextArea) layout.add(new JTextArea(), GridBagManager.FILLX_REMAINX);
		mTxtNote.setOpaque(false);
		mTxtNote.setFont(mTxtNote.getFont().deriveFont(Font.ITALIC));
		mTxtNote.setLineWrap(true);
		mTxtNote.setWrapStyleWord(true);

		return mPanel;
	}
	
	protected void showContextMenu(Component component, int x, int y)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.add(new ActionSelectAll());
		menu.add(new ActionDeselectAll());
		OrbitIO.getApp().getWorkspace().beautify(menu);
		menu.show(component, x, y);
	}
	
	protected class ActionSelectAll extends AbstractAction
	{
		public ActionSelectAll()
		{
			super("Select All");
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Covers every key in the map, including hidden add-ins, because load adds an entry
			// for each discovered service. The map change fires no table event, so the repaint is
			// what refreshes the checkboxes.
			mAddInsEnabled.keySet().stream().forEach(key -> {
				mAddInsEnabled.put(key, true);
			});
			mTblAddIns.repaint();
		}
	}
		
	protected class ActionDeselectAll extends AbstractAction
	{
		public ActionDeselectAll()
		{
			super("Deselect All");
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			mAddInsEnabled.keySet().stream().forEach(key -> {
				mAddInsEnabled.put(key, false);
			});
			mTblAddIns.repaint();
		}
	}
	
	/**
	 * Add-ins without a visibility setting are visible.
	 */
	protected boolean isVisible(OrbitIOInitializer oi)
	{
		// A missing entry returns the default, so only an explicit false hides an add-in.
		return mAddInsVisible.getOrDefault(oi.getClass().getName(), true);
	}

	@Override
	public void load()
	{
		Settings addInPrefs = Settings.getSettings("AddIn");
		for (String settingName: addInPrefs.getSettingNames(null))
		{
			Matcher matcherVisible = PATTERN_AI_VISIBLE.matcher(settingName);
			if (matcherVisible.matches())
			{
				// A ".Visible" setting with no value reads as true; a missing ".Enabled" value
				// reads as false.
				boolean visible = (Boolean) addInPrefs.getSetting(settingName, true);
				String className = matcherVisible.group(1);
				mAddInsVisible.put(className, visible);
			}

			Matcher matcherEnabled = PATTERN_AI_ENABLED.matcher(settingName);
			if (matcherEnabled.matches())
			{
				boolean enabled = (Boolean) addInPrefs.getSetting(settingName, false);
				String className = matcherEnabled.group(1);
				mAddInsEnabled.put(className, enabled);
			}
		}

		for (OrbitIOInitializer oi: AServiceLoader.load(OrbitIOInitializer.class))
		{
			if (isVisible(oi))
				mTblAddInsModel.addRow(oi);
			else
				ALog.flogDebug("Discovered add in '%s' is not visible.", oi.getClass().getName());
			
			// Every discovered service, visible or not, gets an enabled entry, so Select All and
			// Deselect All reach all of them.
			if (!mAddInsEnabled.containsKey(oi.getClass().getName()))
				mAddInsEnabled.put(oi.getClass().getName(), Boolean.FALSE);
		}

		// getGraphics returns null while the panel is not displayable; in that case the width pass
		// is skipped and the columns keep their initial widths.
		Graphics g = getComponent().getGraphics();
		Graphics2D g2d = (g instanceof Graphics2D) ? (Graphics2D) g : null;
		if (g2d != null)
		{
			int[] colWidths = new int[mTblAddIns.getColumnCount()];
			// Widths start at 10 pixels and grow to the widest String cell; the Boolean checkbox
			// cells are skipped. A text width of 57.6 rounds to 58.
			Arrays.fill(colWidths, 10);

			for (int row = 0; row < mTblAddIns.getModel().getRowCount(); row++)
			{
				for (int col = 0; col < colWidths.length; col++)
				{
					Object o = mTblAddInsModel.getValueAt(row, col);
					if (o instanceof String)
					{
						String s = (String) o;
						int sw = (int) (UIUtil.getTextBounds(g2d, s).getWidth() + 0.5);
						colWidths[col] = Math.max(colWidths[col], sw);
					}
				}
			}

			for (int col = 0; col < colWidths.length; col++)
			{
				String s = mTblAddInsModel.getColumn(col).getName();
				// The checkbox column has an empty header, so it contributes 0. Its fixed min and
				// max widths from initialize still bound the preferred width set here.
				int sw = (s == null || s.isEmpty()) ? 0 : (int) (UIUtil.getTextBounds(g2d, s).getWidth() + 0.5);
				colWidths[col] = Math.max(colWidths[col], sw);
				mTblAddIns.getColumnModel().getColumn(col).setPreferredWidth(colWidths[col]);
			}
		}

		mTxtNote.setText("Checked add ins are enabled, others are disabled. Changes will take effect the next time the application is launched.");
	}

	@Override
	public boolean validateInput()
	{
		return true;
	}

	@Override
	public boolean save()
	{
		Settings addInPrefs = Settings.getSettings("AddIn");

		AServiceLoader.load(OrbitIOInitializer.class).forEach(oi -> {
			String addInName = oi.getClass().getName();
			String settingName = String.format(OrbitAddIn.FMT_AI_ENABLED, addInName);
			// Add-ins never seen by load count as disabled.
			Boolean enabled = mAddInsEnabled.getOrDefault(addInName, false);
			Boolean appVal = addInPrefs.getSettingOfClass(settingName, Settings.Type.App, Boolean.class);
			// Without an app-level value, a false flag is stored as the absence of a user setting
			// and a true flag is written. With one, the user setting is kept only when it differs.
			// For example, if the app value is true and the box is unchecked, false is written; if
			// the box is checked, the user override is removed.
			if (appVal == null)
			{
				if (AUtil.equals(enabled, false))
				{
					addInPrefs.removeSetting(settingName, Settings.Type.User);
				}
				else
				{
					addInPrefs.putSetting(settingName, enabled);
				}
			}
			else
			{
				if (appVal.equals(enabled))
				{
					addInPrefs.removeSetting(settingName, Settings.Type.User);
				}
				else
				{
					addInPrefs.putSetting(settingName, enabled);
				}
			}
		});

		// All flags are changed in memory first and persisted together here.
		addInPrefs.save();

		return true;
	}

	protected class OITableModel extends AbstractTableModel
	{
		final ArrayList<OrbitIOInitializer> rows = new ArrayList<>();

		/**
		 * The array order fixes the column indexes; index 0 is the checkbox column that edits
		 * mAddInsEnabled.
		 */
		final Column[] columns = new Column[] { new Column("")
				{
					@Override
					public void initialize(JTable tbl, TableColumn tc)
					{
						// Adjust the context
						TableCellRenderer renderer = tbl.getDefaultRenderer(Boolean.class);
						tc.setCellRenderer(renderer);
						TableCellEditor editor = tbl.getDefaultEditor(Boolean.class);
						tc.setCellEditor(editor);

						// Adjust the size
						Component c = renderer.getTableCellRendererComponent(tbl, Boolean.TRUE, false, false, 0, 0);
						tc.setPreferredWidth(c.getPreferredSize().width + 2);
						tc.setMaxWidth(c.getPreferredSize().width + 2);
						tc.setMinWidth(c.getPreferredSize().width + 2);
					}

					@Override
					public Boolean getVal(OrbitIOInitializer oi)
					{
						String name = oi.getClass().getName();
						return mAddInsEnabled.getOrDefault(name, false);
					}

					@Override
					public void setVal(OrbitIOInitializer oi, Object newVal)
					{
						// Values that are not Boolean are ignored, leaving the map unchanged.
						if (!(newVal instanceof Boolean))
							return;
						Boolean b = (Boolean) newVal;
						String name = oi.getClass().getName();
						mAddInsEnabled.put(name, b);
					}

					@Override
					public boolean getIsEditable(OrbitIOInitializer oi)
					{
						return true;
					}
				}, new Column("Class")
				{

					@Override
					public String getVal(OrbitIOInitializer oi)
					{
						return oi.getClass().getSimpleName();
					}

					@Override
					public String getTip(OrbitIOInitializer oi)
					{
						return oi.getClass().getName();
					}
				}, new Column("Plugin Name")
				{
					@Override
					public String getVal(OrbitIOInitializer oi)
					{
						// Services that are not OrbitApp.Plugin instances show "-" here and in the
						// Version and Provider columns.
						return (oi instanceof OrbitApp.Plugin) ? ((OrbitApp.Plugin) oi).getName() : "-";
					}
				}, new Column("Version")
				{
					@Override
					public String getVal(OrbitIOInitializer oi)
					{
						return (oi instanceof OrbitApp.Plugin) ? ((OrbitApp.Plugin) oi).getVersion() : "-";
					}
				}, new Column("Provider")
				{
					@Override
					public String getVal(OrbitIOInitializer oi)
					{
						return (oi instanceof OrbitApp.Plugin) ? ((OrbitApp.Plugin) oi).getProvider() : "-";
					}
				} };

		@Override
		public int getRowCount()
		{
			return rows.size();
		}

		@Override
		public int getColumnCount()
		{
			return columns.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return columns[columnIndex].getVal(rows.get(rowIndex));
		}

		@Override
		public void setValueAt(Object v, int rowIndex, int columnIndex)
		{
			columns[columnIndex].setVal(rows.get(rowIndex), v);
		}
		
		public void addRow(OrbitIOInitializer oi)
		{
			rows.add(oi);
			// The event covers only the new last row, so a row added after the table is shown
			// appears without a full reload.
			fireTableRowsInserted(getRowCount()-1, getRowCount()-1);
		}

		public OrbitIOInitializer getRow(int idx)
		{
			return rows.get(idx);
		}

		public Column getColumn(int idx)
		{
			return columns[idx];
		}
	}

	/**
	 * Defaults for a read-only column: no value, no tooltip, no editing, no setup, and writes are
	 * ignored; subclasses override only what they need.
	 */
	protected static class Column
	{
		protected String name;

		public Column(String name)
		{
			this.name = name;
		}

		public void initialize(JTable tbl, TableColumn tc)
		{
		}

		public String getName()
		{
			return name;
		}

		public void setVal(OrbitIOInitializer oi, Object newVal)
		{
		}

		public Object getVal(OrbitIOInitializer oi)
		{
			return null;
		}

		public String getTip(OrbitIOInitializer val)
		{
			return null;
		}
		
		public boolean getIsEditable(OrbitIOInitializer oi)
		{
			return false;
		}
	}
}

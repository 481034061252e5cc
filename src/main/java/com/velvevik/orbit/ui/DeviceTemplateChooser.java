/*
 * Provides Swing widgets for choosing one DeviceTemplate from a Db: a modal dialog (DTCDlg)
 * wrapping a filterable list panel (DTCPanel), and a compact field-plus-button component
 * (DTComponent) that opens that dialog. DTCPanel pulls templates from a stream supplier when it is
 * added to a window, sorts them, and then narrows the shown list with a name pattern typed by the
 * user. The dialog stores the selection only when OK or a double-click confirms a non-null choice.
 * DTComponent keeps the chosen template and the last filter text between browses and notifies its
 * listeners before each browse and after each change.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.ATextField;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DbObjectKeyComparator;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Static entry points open a modal DTCDlg, block until it closes, and return its confirmed
 * template, or null if none was confirmed.
 */
public class DeviceTemplateChooser {

	/**
	 * Optional extra gate applied in DTCPanel.updateAllTemplates before sorting, on top of the
	 * supplier's own filtering.
	 */
	public static interface Filter {
		public boolean include(DeviceTemplate dt);
	}
	
	public static DeviceTemplate choose(Component parent, final Db db) {
		return choose(parent, db, null);
	}
	public static DeviceTemplate choose(Component parent, final Db db, final DeviceTemplate preselectedTemplate) {
		return choose(parent, db, preselectedTemplate, null);
	}
	public static DeviceTemplate choose(Component parent, final Db db, final DeviceTemplate preselectedTemplate, final String title) {
		DTCDlg dlg = new DTCDlg(db, parent);
		if (title != null) {
			dlg.setTitle(title);
		}
		dlg.setModal(true);
		dlg.setVisible(true);
		return dlg.getSelectedTemplate();
	}

	public static DeviceTemplate choose(Component parent, final Db db, final DeviceTemplate preselectedTemplate, final String title, final Function<DeviceTemplate, Boolean> predicate) {
		DTCDlg dlg = new DTCDlg(db, parent, predicate);
		if (title != null) {
			dlg.setTitle(title);
		}
		dlg.setModal(true);
		dlg.setVisible(true);
		return dlg.getSelectedTemplate();
	}

	static public class DTCDlg extends DbDialog {
		
		protected DeviceTemplate mSelectedTemplate = null;
		protected DTCPanel mChooserPanel;

		public DTCDlg(Db db, Component owner) {
			this(db,owner,(x)->true);
		}
		public DTCDlg(final Db db, Component owner, final Function<DeviceTemplate,Boolean> predicate) {
			super(db, owner, "Select Device Template");
			GridBagManager l = GridBagManager.layout(getContentPane());
			// The supplier is re-run on every reload, so templates added to the Db after
			// construction appear the next time the panel is shown; a null predicate lets every
			// template through.
			mChooserPanel = l.add(new DTCPanel(()->db.getObjects(DeviceTemplate.class).stream().filter((x)->predicate==null||predicate.apply(x))), GridBagManager.FILLALL_REMAINX);
			// mOkListener is a field initializer, so it already exists here; Java runs field
			// initializers before the constructor body, whatever their position in the source.
			mChooserPanel.addDblClickTemplateListener(mOkListener);
			{
				l.newline();
				l.addFillX();
				JButton btnOk = l.add(new JButton("OK"));
				btnOk.addActionListener(mOkListener);
				JButton btnCancel = l.add(new JButton("Cancel"));
				UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
			}
		}

		public DeviceTemplate getSelectedTemplate() {
			return mSelectedTemplate;
		}
		
		public String getUserFilter() {
			return (mChooserPanel!=null&&mChooserPanel.mTxtFilter!=null)?mChooserPanel.mTxtFilter.getText():null;
		}
		public void setUserFilter(String filter) {
			if (mChooserPanel!=null&&mChooserPanel.mTxtFilter!=null) {
				mChooserPanel.mTxtFilter.setText(filter);
			}
		}
		
		/**
		 * Shared by the OK button and list double-clicks. With nothing selected it shows an error
		 * and leaves the dialog open, so mSelectedTemplate stays null until a real template is
		 * confirmed.
		 */
		protected ActionListener mOkListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mSelectedTemplate = mChooserPanel.getSelectedTemplate();
				if (mSelectedTemplate == null) {
					JOptionPane.showConfirmDialog(DTCDlg.this, "No template selected.", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
				UIUtil.closeWindow(DTCDlg.this);
			}
		};
		
		/**
		 * Packing and centering wait until the native peer exists, after the panel's own addNotify
		 * has filled the list, so the size fits the loaded content.
		 */
		@Override
		public void addNotify() {
			super.addNotify();
			this.pack();
			UIUtil.center(DTCDlg.this);
		}

	}
	
	
	/**
	 * Width of the name-filter text field, in columns.
	 */
	static protected final int COLS_FILTER = 6; 

	static public class DTCPanel extends JPanel {
		protected JPanel mTemplatePanel;
		protected ATextField mTxtFilter;
		protected JList<DeviceTemplate> mList;
		protected JLabel mLblStatus;

		/**
		 * If set, put first in the list and kept by every name filter.
		 */
		protected DeviceTemplate mSpecial = null;
		protected Filter mFilter = null;
		
		protected Supplier<Stream<DeviceTemplate>> mAllTemplatesSupplier;
		/**
		 * Sorted snapshot from the last updateAllTemplates; the base that each name-filter pass
		 * narrows.
		 */
		protected ArrayList<DeviceTemplate> mAllTemplates;
		
		public DTCPanel(final Db db) {
			this(()->db.getObjects(DeviceTemplate.class).stream());
		}

		public DTCPanel(final Supplier<Stream<DeviceTemplate>> availableTemplates) {
			mAllTemplatesSupplier = availableTemplates;
			GridBagManager l = GridBagManager.layout(this);
			setBorder(BorderFactory.createTitledBorder("Device Templates"));
			{
				// Setting the action handler with invoke-on-update re-filters on each edit, not
				// only when Enter is pressed.
				mTxtFilter = new ATextField(COLS_FILTER);
				l.add("Name filter:", mTxtFilter, GridBagManager.FILLX);
				mTxtFilter.setActionHandler(mDoUpdateFilteredData);
				mTxtFilter.setInvokeActionOnTextUpdate(true);
				l.add(new APatternHelpButton(), GridBagManager.RIGHT);
			}
			l.newline();
			{
				mList = new JList<>();
				JScrollPane spList = new JScrollPane(mList);
				l.add(spList, GridBagManager.FILLALL_REMAINX);
				mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				mList.setCellRenderer(mListCellRenderer);
			}
			l.newline();
			{
				mLblStatus = l.add(new JLabel(),GridBagManager.FILLX_REMAINX);
			}
		}
		
		public DeviceTemplate getSelectedTemplate() {
			Object o = mList.getSelectedValue();
			if (o instanceof DeviceTemplate) {
				return (DeviceTemplate)o;
			}
			return null;
		}
		/**
		 * Returns what is actually selected afterwards, which is null if devT is not in the
		 * currently filtered model.
		 */
		public DeviceTemplate setSelectedTemplate(final DeviceTemplate devT) {
			if (devT == null) {
				mList.clearSelection();
			} else {
				mList.setSelectedValue(devT, true);
			}
			return getSelectedTemplate();
		}

		protected Runnable mDoUpdateFilteredData = new Runnable() { public void run() { updateFilteredData(); } };
		
		/**
		 * Order matters: filter, then sort by key, then put the special entry in front, so it
		 * stays at the top regardless of sorting. Ends by re-applying the current name filter to
		 * the new snapshot.
		 */
		public void updateAllTemplates() {
			Stream<DeviceTemplate> allTemplates = mAllTemplatesSupplier.get();
			if (mFilter!=null) {
				allTemplates = allTemplates.filter(t->mFilter.include(t));
			}
			// get them sorted
			allTemplates = allTemplates.sorted(new DbObjectKeyComparator());
			// add special element, if existing
			if (mSpecial != null) {
				allTemplates = Stream.concat(Stream.of(mSpecial), allTemplates);
			}
			// collect to final list
			mAllTemplates = allTemplates.collect(Collectors.toCollection(ArrayList::new));
			updateFilteredData();
		}
		
		public void addDblClickTemplateListener(final ActionListener l) {
			mList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						DeviceTemplate st = getSelectedTemplate();
						// The action command carries the template name, or "" when nothing is
						// selected; the dialog's listener reads the selection itself.
						l.actionPerformed(new ActionEvent(mList, ActionEvent.ACTION_PERFORMED, st==null?"":st.getName()));
					}
				}
			});
		}
		public void addSelectionListener(ListSelectionListener l) {
			mList.getSelectionModel().addListSelectionListener(l);
		}
		public void removeSelectionListener(ListSelectionListener l) {
			mList.getSelectionModel().removeListSelectionListener(l);
		}
		
		protected void updateFilteredData() {
			// skip if filter field not enabled
			if (!mTxtFilter.isEnabled()) {
				return;
			}
			
			// save selection
			Object selected = mList.getSelectedValue();

			// get and prepare filter
			String filter = mTxtFilter.getText();
			// An empty filter shows everything and returns early, so the earlier selection is not
			// restored.
			if (filter.length()==0) {
				// no filter --> show all the templates
				mList.setModel(new DTListModel(mAllTemplates));
				setStatus("");
				// return, so selection is not reestablished
				return;
			}
			// Text without a backslash, dot or bracket is treated as a name prefix: "Si" becomes
			// "Si.*", which matches "Si100" but not "XSi", because matches() must cover the whole
			// name. Text such as ".*chip" is used as written.
			if (!filter.contains("\\") && !filter.contains(".") && !filter.contains("[")) {
				// simple name filter provided --> convert to RegEx
				filter = filter + ".*";
			}
			
			// filter data into list
			try {
				// Text like "a(" gets ".*" appended, then fails to compile, and lands in the catch
				// branch below.
				Pattern pattern = Pattern.compile(filter);
				// go over all templates and check, which one matches (and keep special one, if set)
				ArrayList<DeviceTemplate> filteredData = new ArrayList<>(mAllTemplates.size());
				for (DeviceTemplate t:mAllTemplates) {
					// Identity check: the special entry is always kept, even if its name would
					// fail the pattern.
					if (t == mSpecial) {
						filteredData.add(t);
						continue;
					}
					if (pattern.matcher(t.getName()).matches()) {
						filteredData.add(t);
					}
				}
				// assign new list model
				mList.setModel(new DTListModel(filteredData));
				setStatus("List filtered.");
			} catch (PatternSyntaxException e) {
				// show error message and all the templates
				setStatus("Invalid pattern, all templates displayed.");
				mList.setModel(new DTListModel(mAllTemplates));
				mTxtFilter.requestFocus();
				return;
			}
			
			// reestablish selection
			mList.setSelectedValue(selected, true);
		}
		
		protected void setStatus(String text) {
			// An empty or null status hides the label, so it takes no space in the layout.
			mLblStatus.setVisible(text!=null && text.length()>0);
			mLblStatus.setText(text);
		}

		/**
		 * Wraps the given list without copying it and fires no change events, so callers install a
		 * new model for each update instead of mutating the list.
		 */
		protected class DTListModel extends AbstractListModel<DeviceTemplate> {
			protected ArrayList<DeviceTemplate> mData;
			public DTListModel(ArrayList<DeviceTemplate> templates) {
				mData = templates;
			}
			@Override
			public DeviceTemplate getElementAt(int index) {
				return mData.get(index);
			}
			@Override
			public int getSize() {
				return mData.size();
			}
		}
		
		protected ListCellRenderer<Object> mListCellRenderer = new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Passing null as the value keeps the default selection and focus styling while
				// the text and icon are set below. A template "T1" on substrate "Si" shows as "T1
				// (Si)".
				super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
				if (value instanceof DeviceTemplate) {
					DeviceTemplate dt = (DeviceTemplate)value;
					String text = dt.getName();
					Substrate subst;
					if ((subst=dt.getSubstrate()) != null) {
						text += String.format(" (%s)", subst.getName());
					}
					setText(text);
					setIcon(DbExplorerPanel.getIconForTemplate(dt));
				} else {
					setText("<INVALID>");
					setIcon(null);
				}
				return this;
			}
		};

		@Override
		public void addNotify() {
			// Reloads the templates before the peer is created, so the list is filled each time
			// the panel is shown.
			updateAllTemplates();
			super.addNotify();
		}
	}

	static public class DTComponent extends JPanel {
		
		protected Db mDb;
		protected DeviceTemplate mTemplate;
		protected String mUserFilter = null;

		protected JTextField mTxtDisplay;
		protected JButton mBtnBrowse;
		
		/**
		 * Copies of the FILLX and RIGHT constraints with the outer left and right insets set to 0,
		 * so the field and button sit flush with this panel's edges.
		 */
		GridBagManager.GridBagConstraintsEx FILLX_NOLEFTINSET = GridBagManager.FILLX.insets( GridBagManager.FILLX.insets.top, 0, GridBagManager.FILLX.insets.bottom, GridBagManager.FILLX.insets.right );
		GridBagManager.GridBagConstraintsEx RIGHT_NORIGHTINSET = GridBagManager.RIGHT.insets( GridBagManager.RIGHT.insets.top, GridBagManager.RIGHT.insets.left, GridBagManager.RIGHT.insets.bottom, 0);

		public DTComponent(final Db db) {
			mDb = db;
			GridBagManager l = GridBagManager.layout(this);
			{
				mTxtDisplay = l.add(new JTextField(30), FILLX_NOLEFTINSET);
				mTxtDisplay.setEditable(false);
				mBtnBrowse = l.add(new JButton("Browse"), RIGHT_NORIGHTINSET);
				mBtnBrowse.addActionListener(mBrowse);
			}
			// Fixes the minimum size at the preferred size of the 30-column field plus button,
			// measured before any text is set.
			setMinimumSize(getPreferredSize());
			// Listeners cannot be registered yet, so this initial fireUpdate reaches an empty set;
			// it only clears the display.
			setDeviceTemplate(null);
		}
		
		/**
		 * Fires templateUpdated on every call, even when t equals the current template.
		 */
		public void setDeviceTemplate(DeviceTemplate t) {
			mTemplate = t;
			mTxtDisplay.setText(mTemplate==null?"":mTemplate.getName());
			fireUpdate();
		}
		public DeviceTemplate getDeviceTemplate() {
			return mTemplate;
		}
		public void setUserFilter(final String userFilter) {
			mUserFilter = userFilter;
		}
		public String getUserFilter() {
			return mUserFilter;
		}
		
		/**
		 * Listeners get initBrowse before the dialog opens. The filter text is passed in and read
		 * back, so it persists between browses. A cancel, or confirming the same template, leaves
		 * the value unchanged and fires nothing.
		 */
		protected ActionListener mBrowse = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireInitBrowse();
				DTCDlg dlg = new DTCDlg(mDb, DTComponent.this);
				dlg.setTitle("Choose Template");
				dlg.setModal(true);
				dlg.setUserFilter(mUserFilter);
				dlg.setVisible(true);
				mUserFilter = dlg.getUserFilter();
				DeviceTemplate selected = dlg.getSelectedTemplate();
				if (selected != null && mTemplate != selected) {
					setDeviceTemplate(selected);
				}
			}
		};
		
		public interface UpdateListener {
			public void initBrowse(DTComponent dtc);
			public void templateUpdated(DTComponent dtc);
		}
		
		/**
		 * Insertion-ordered set: each listener is notified once, in the order it was added; adding
		 * the same listener again has no effect.
		 */
		protected LinkedHashSet<UpdateListener> mUpdateListeners = new LinkedHashSet<DTComponent.UpdateListener>();
		public void addUpdateListener(UpdateListener l) {
			mUpdateListeners.add(l);
		}
		public void removeUpdateListener(UpdateListener l) {
			mUpdateListeners.remove(l);
		}
		protected void fireUpdate() {
			for (UpdateListener l : mUpdateListeners) {
				l.templateUpdated(DTComponent.this);
			}
		}
		protected void fireInitBrowse() {
			for (UpdateListener l : mUpdateListeners) {
				l.initBrowse(DTComponent.this);
			}
		}

	}


}

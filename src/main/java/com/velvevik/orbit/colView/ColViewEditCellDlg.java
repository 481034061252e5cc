/*
 * Shows a modal dialog for choosing the device template and orientation of a cell that is being
 * created or edited, and hands the choices back as a CellInfo once OK is pressed. createDialog
 * builds the dialog and then calls init, which lays out the controls. updateUI fills both combo
 * boxes and runs again whenever the dialog becomes displayable. Only COVER templates on the parent
 * template's substrate are offered, sorted by how often they are used. A Search button opens the
 * nested SelectTemplateDialog over the same templates, where type check boxes and a regex pattern
 * filter or highlight the list, and the template chosen there becomes the combo's selection.
 */
package com.velvevik.orbit.colView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ColViewEditCellDlg extends DbDialog {

	protected AAppView mView;
	/**
	 * Holds the templates from getValidTemplates; CellInfo.make reads its selection, and the
	 * search dialog both reads it and writes its result back into it.
	 */
	protected JComboBox<DeviceTemplate> mCboTemplate;

	/**
	 * Creates and initializes a dialog to create a new cell or to edit editMe.
	 */
	public static ColViewEditCellDlg createDialog(Window owner, Db db, boolean create, DeviceTemplate parentTemplate,
			Device editMe) {
		
		// The constructor alone leaves the combo boxes null, so init must run before the dialog is
		// shown, because addNotify calls updateUI, which uses them.
		ColViewEditCellDlg dlg = null;

		
		dlg = new ColViewEditCellDlg(db, owner);

		dlg.init(create, parentTemplate, editMe);
		return dlg;
	}

	
	/**
	 * Decides whether updateUI selects the first template or the edited device's own template and
	 * orientation.
	 */
	protected boolean create = false;
	/**
	 * Stays null after Cancel or Esc, since only the OK listener assigns it.
	 */
	protected CellInfo mAccepted = null;

	protected Device mEditMe;
	protected DeviceTemplate mParentTemplate;
	protected JComboBox<DeviceTemplate.DefTransform> mSouthTransform;
	/**
	 * Used only in the window title when creating.
	 */
	protected String STARTNAME = "cell.0";

	/**
	 * Call init after creating this.
	 */
	public ColViewEditCellDlg(Db db, Window owner) throws HeadlessException {
		super(db, owner);
	}

	/** Returns the cell info accepted with OK, or null if OK was not pressed. */
	public CellInfo getAccepted() {
		return mAccepted;
	}

	/**
	 * When create is false, editMe must be non-null, because its name goes into the title here and
	 * its template and transform are read in updateUI.
	 */
	protected void init(boolean create, DeviceTemplate parentTemplate, Device editMe) {
		this.mParentTemplate = parentTemplate;
		this.mEditMe = editMe;
		this.mView = OrbitIO.getCurView();
		this.create = create;

		if (create)
			setTitle("Create " + STARTNAME);
		else
			setTitle("Edit " + editMe.getName());
		setModal(true);

		//
		// LAYOUT THE CONTROLS
		//

		GridBagManager l = new GridBagManager(getContentPane());

		l.pushFillX();
		l.pushFillX();
		mCboTemplate = l.add(new JComboBox<DeviceTemplate>(), GridBagManager.FILLX);
		mCboTemplate.setRenderer(new IOCellTemplateRenderer());
		JButton btnSearchLefTemplate = l.add(new JButton("Search..."));
		Font btnFont = btnSearchLefTemplate.getFont();
		// Shrinks the Search button text by two points against its default font, for example 12
		// becomes 10, so it sits beside the combo box.
		btnSearchLefTemplate.setFont(btnFont.deriveFont(btnFont.getSize() - 2f));
		btnSearchLefTemplate.setMargin(new Insets(2, 2, 2, 2));
		btnSearchLefTemplate.addActionListener(mDoSelectTemplateDlg);
		l.pop();
		l.newline();

		l.pushNoFill();
		l.pop();
		l.newline();
		l.newline();
		l.push("Attribute", GridBagManager.LEFT);

		l.add("Orientation");
		mSouthTransform = new JComboBox<>();
		mSouthTransform.setRenderer(new TransformRenderer());
		l.addNl(mSouthTransform);
		l.pop();

		l.newline();
		l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);

		JButton btnOk = new JButton("OK");
		l.add(btnOk, GridBagManager.RIGHT);
		btnOk.addActionListener(mOk);

		JButton btnClose = new JButton("Cancel");
		l.add(btnClose, GridBagManager.RIGHT);

		l.pop();

		// Fills the combos before pack so that the packed size, which then becomes the minimum
		// size, accounts for their contents.
		updateUI();
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);

		pack();
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);

	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Refills both combos when the dialog becomes displayable, so templates added since init
		// appear. This also resets the selection to the first template or to the edited device's
		// template.
		updateUI();
	}

	protected void updateUI() {

		//
		// Fill the orientation combo box
		//
		mSouthTransform.removeAllItems();
		// Every DefTransform constant is listed, in declaration order.
		for (DeviceTemplate.DefTransform t : DeviceTemplate.DefTransform.values())
			mSouthTransform.addItem(t);

		//
		// Fill the template combo box
		//
		mCboTemplate.removeAllItems();
		int numMembers = 0;

		// Populate the template list with the valid templates
		LinkedList<DeviceTemplate> list = getValidTemplates();
		for (DeviceTemplate t : list) {
			mCboTemplate.addItem(t);
			numMembers++;
		}

		DeviceTemplate myT = null;

		if (create) {
			// With no valid template the combo stays empty, so CellInfo.make later records a null
			// template.
			if (numMembers > 0) {
				mCboTemplate.setSelectedIndex(0);
			} else // Do not assume that there will be any valid template
			{
				ALog.logWarn("There does not seem to be any Device Template defined in the substrate");
			}

		} else {
			myT = mEditMe.getTemplate();
			int length = mCboTemplate.getItemCount();

			// An edited device without a template leaves the orientation as the refill left it,
			// because this returns before the transform is selected.
			if (myT == null)
				return; // Found nothing. We are done.

			// Find the template in the combo box.
			for (int i = 0; i < length; i++) {
				// Compares by identity. If the device's template is not in the list, for example
				// because it is on another substrate or is not COVER, the selection is left as the
				// refill set it.
				if (mCboTemplate.getItemAt(i) == myT)
					mCboTemplate.setSelectedIndex(i);
			}
			DeviceTemplate.DefTransform df = mEditMe.getMyDefTransform();
			mSouthTransform.setSelectedItem(df);
		}

	}

	/**
	 * Needs mParentTemplate to be non-null. It keeps only templates on the very same Substrate
	 * object (identity) whose type is COVER, and returns them ordered by TemplateSorter.
	 */
	protected LinkedList<DeviceTemplate> getValidTemplates() {

		Substrate s = mParentTemplate.getSubstrate();
		LinkedList<DeviceTemplate> sortedList = new LinkedList<DeviceTemplate>();
		for (DeviceTemplate t : this.mDb.getObjects(DeviceTemplate.class)) {
			if (t.getSubstrate() != s)
				continue;
			if (t.getType() != DeviceTemplate.Type.COVER)
				continue;

			sortedList.add(t);
		}

		Collections.sort(sortedList, new TemplateSorter());

		return sortedList;

	}

	/**
	 * Orders by instance count, largest first. Templates with 5 and 2 instances sort as 5 then 2,
	 * and two templates with 3 instances each fall back to type order and then to name order.
	 */
	public static class TemplateSorter implements Comparator<DeviceTemplate> {
		public int compare(DeviceTemplate dt0, DeviceTemplate dt1) {
			int usage0 = dt0.getDeviceInstanceCount();
			int usage1 = dt1.getDeviceInstanceCount();
			if (usage0 > usage1)
				return -1;
			if (usage1 > usage0)
				return 1;
			int c = dt0.getType().compareTo(dt1.getType());
			if (c == 0)
				c = dt0.getName().compareTo(dt1.getName());
			return c;
		}
	}

	//
	// OUTPUTS
	//
	public class CellInfo {

		DeviceTemplate mTemplate;
		
		long mGap;
		DeviceTemplate.DefTransform mTransform;

		/**
		 * Copies the current combo selections, so the result reflects the dialog at the moment OK
		 * was pressed. The template may be null if the combo was empty.
		 */
		protected void make() {
			mTemplate = (DeviceTemplate) mCboTemplate.getSelectedItem();
			mTransform = (DeviceTemplate.DefTransform) mSouthTransform.getSelectedItem();
		}

	}

	protected ActionListener mOk = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Builds the result before closing so that getAccepted is already set when a modal
			// caller resumes.
			mAccepted = new CellInfo();
			mAccepted.make();
			UIUtil.closeWindow(ColViewEditCellDlg.this);
		}
	};

	/**
	 * Draws a transform with its short descriptor and icon, and shows a null value as N.
	 */
	public static class TransformRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			DeviceTemplate.DefTransform t = (DeviceTemplate.DefTransform) value;
			if (t == null)
				t = DeviceTemplate.DefTransform.N;
			setText(t.shortDescriptor());
			setIcon(OrbitIcons.getDefTransformIcon(t));
			return this;
		}
	}

	public static class IOCellTemplateRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			DeviceTemplate t = (DeviceTemplate) value;
			// A null entry, as in an empty combo, is drawn as a blank row with no icon or tooltip.
			if (t == null) {
				setText(" ");
				return this;
			}
			setIcon(DbExplorerPanel.getIconForTemplate(t));
			setText(t.getName());

			// The tooltip gives type, instance count and substrate name, for example "(COVER)
			// There are 4 instances on Substrate main".
			String ttt = String.format("(%s) There are %d instances on Substrate %s", t.getType().toString(),
					t.getDeviceInstanceCount(), t.getSubstrate().getName());
			setToolTipText(ttt);

			return this;
		}
	}

	protected ActionListener mDoSelectTemplateDlg = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A new search dialog is built on every click, so its template list reflects the
			// database at that moment, and the combo changes only when that dialog ends with OK.
			ColViewEditCellDlg.SelectTemplateDialog dlg = new SelectTemplateDialog();
			if (dlg.doModal())
				mCboTemplate.setSelectedItem(dlg.getSelectedTemplate());
		}
	};

	protected class SelectTemplateDialog extends ADialog {

		// search options
		protected JRadioButton mRbHighlight;
		protected JRadioButton mRbFilter;
		protected RegexFilterField mFilterField;
		protected BiMap<DeviceTemplate.Type, JCheckBox> mTemplateTypeCheckBoxes = HashBiMap.create();

		// select template
		protected AList<DeviceTemplate> mLstTemplates;
		protected AListModel<DeviceTemplate> mLstModelTemplates;
		/**
		 * Taken once when the dialog is constructed, then filtered on each pattern or check box
		 * change without querying the database again.
		 */
		protected LinkedList<DeviceTemplate> mAllTemplates = getValidTemplates();
		/**
		 * When null, the highlight renderer treats every row as matching. The filter listener sets
		 * it to null in filter mode.
		 */
		protected LinkedHashSet<DeviceTemplate> mSelectedTemplates; // set when highlighting

		// output
		protected boolean mOK = false;

		// constants
		protected Color mHighlightColor = new Color(0x77FF77);

		public SelectTemplateDialog() {
			// Uses the template combo as the owner component.
			super(mCboTemplate);
			this.setModal(true);
			this.setTitle("Select Template");
			GridBagManager l = GridBagManager.layout(this);

			Insets indentInsets = new Insets(0, 12, 0, 0);

			{ // ---------- search options -----------

				l.push("Search Options", GridBagManager.FILLX_REMAINX.noInsets());

				l.add("Show types:");

				l.newline();
				l.push(GridBagManager.LEFT_REMAINX.insets(indentInsets));
				Insets in = new Insets(0, 0, 0, 0);
				GridBagConstraints cs = GridBagManager.LEFT.insets(in);
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.COVER), cs);
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.RING), cs);
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.BLOCK), cs);
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.PAD), cs);
				l.newline();
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.ENDCAP), cs);
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.CORE), cs);
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.BUMP), cs);
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.MACRO), cs);
				l.newline();
				l.add(createTemplateTypeCheckBox(DeviceTemplate.Type.STDCELL), cs);

				l.pop();
				l.addFillX();

				l.newline();

				l.push(GridBagManager.FILLX_REMAINX.noInsets());

				l.add("Pattern:");

				mFilterField = l.add(new RegexFilterField(mFilterListener), GridBagManager.FILLX.noInsets());

				l.newline();
				l.push(GridBagManager.LEFT_REMAINX.insets(indentInsets));

				l.add("Use pattern to: ");
				mRbFilter = l.add(new JRadioButton("Filter"), GridBagManager.LEFT.noInsets());
				mRbHighlight = l.add(new JRadioButton("Highlight"), GridBagManager.LEFT.noInsets());

				UIUtil.groupButtons(new AbstractButton[] { mRbFilter, mRbHighlight });
				mRbFilter.addActionListener(mFilterHighlightChanged);
				mRbHighlight.addActionListener(mFilterHighlightChanged);
				// Filter mode is the default, so the pattern removes rows until Highlight is
				// chosen.
				mRbFilter.setSelected(true);

				l.pop();
			}

			l.pop();
			l.popNl();

			l.addNl("Select Template:");

			// select template list
			{
				mLstTemplates = new AList<>();
				l.add(new JScrollPane(mLstTemplates), GridBagManager.FILLALL_REMAINX);
				mLstModelTemplates = new AListModel<>(mAllTemplates);
				mLstTemplates.setModel(mLstModelTemplates);
				mLstTemplates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				mLstTemplates.setCellRenderer(new IOCellTemplateRenderer() {

					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index,
							boolean isSelected, boolean cellHasFocus) {
						Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						if (mRbHighlight.isSelected()) {
							// Mixes the normal background with the green highlight at weight 0.66,
							// but only in highlight mode and only for rows in the matching set.
							if (mSelectedTemplates == null || mSelectedTemplates.contains(value)) {
								Color bg = AColor.mix(c.getBackground(), mHighlightColor, 0.66f);
								c.setBackground(bg);
							}
						}
						return c;
					}

				});
				mLstTemplates.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseClicked(MouseEvent e) {
						if (e.getButton() == MouseEvent.BUTTON1) {
							// A left double-click acts exactly like OK and accepts the clicked,
							// now selected, row.
							if (e.getClickCount() == 2) {
								mOkListener.actionPerformed(
										new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "DoubleClick",
												e.getWhen(), e.getModifiers()));
							}
						}
					}

				});
			}

			// OK Cancel buttons
			l.newline();
			l.pushFillXRemainX();
			l.addFillX();
			JButton btnOK, btnCancel;
			
			btnOK = l.add(new JButton("OK"));
			btnCancel = l.add(new JButton("Cancel"));
			
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);

			this.pack();
			UIUtil.center(this);
			btnOK.addActionListener(mOkListener);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			// Puts focus in the pattern field so the user can type right away.
			mFilterField.requestFocus();
		}

		public boolean doModal() {
			// Preselects the combo's current template and scrolls to it. setVisible blocks because
			// the dialog is modal, so mOK is read after it closes.
			mLstTemplates.setSelectedValue(
					mCboTemplate.getSelectedItem(), true);
			this.setVisible(true);
			return mOK;
		}

		public DeviceTemplate getSelectedTemplate() {
			// Returns null after Cancel even if a row was selected.
			if (!mOK)
				return null;
			return mLstTemplates.getSelectedValue();
		}

		protected ActionListener mOkListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				mOK = true;
				UIUtil.closeWindow(SelectTemplateDialog.this);
			}

		};

		protected RegexFilterField.FilterListener mFilterListener = new RegexFilterField.FilterListener() {
			@Override
			public void filter(Pattern pattern) {
				// Rebuilds the list from mAllTemplates. Unchecked types are always dropped, and
				// the pattern removes rows only in filter mode, via includeByPattern.
				int oldSel = mLstTemplates.getSelectedIndex();

				LinkedList<DeviceTemplate> included = new LinkedList<>();
				mSelectedTemplates = new LinkedHashSet<>();

				for (DeviceTemplate t : mAllTemplates) {

					if (!includeByType(t))
						continue;

					// apply pattern
					if (includeByPattern(pattern, t))
						included.add(t);
				}
				mLstModelTemplates.setContents(included);

				// The previous index may point past the shorter list. For example, index 7 with 5
				// remaining rows is treated as no selection.
				if (oldSel >= included.size())
					oldSel = -1;
				if (!mRbHighlight.isSelected()) {
					// filtering
					mSelectedTemplates = null;
					// In filter mode the first row is selected only when nothing valid was
					// selected before.
					if (oldSel < 0 && mLstModelTemplates.getSize() > 0) {
						mLstTemplates.setSelectedIndex(0);
						mLstTemplates.ensureIndexIsVisible(0);
					}
				} else {
					// highlighting
					for (DeviceTemplate t : included) {
						// In highlight mode every type-allowed template stays listed, and only
						// full-name matches go into the highlight set.
						if (pattern == null || pattern.matcher(t.getName()).matches())
							mSelectedTemplates.add(t);
					}
					if (mSelectedTemplates.size() > 0) {
						// Index 0 also counts as unset here, so with matches at rows 2 and 4 and
						// an old index of 0, row 2 becomes selected and is scrolled into view.
						if (oldSel <= 0 || !mSelectedTemplates.contains(included.get(oldSel))) {
							DeviceTemplate firstSel = mSelectedTemplates.iterator().next();
							int i = mLstModelTemplates.indexOf(firstSel);
							mLstTemplates.setSelectedIndex(i);
							mLstTemplates.ensureIndexIsVisible(i);
						}
					}
					repaint();
				}
			}

		};

		ActionListener mFilterHighlightChanged = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Asks the filter field to refresh its data, then repaints so the highlight
				// colours follow the current radio button and check boxes.
				mFilterField.updateFilteredData();
				mLstTemplates.repaint();
			}
		};

		protected JCheckBox createTemplateTypeCheckBox(DeviceTemplate.Type dtt) {
			// Each box starts checked and is registered under its type, so includeByType can look
			// it up when filtering.
			JCheckBox cb = new JCheckBox(dtt.name(), true);
			cb.addActionListener(mFilterHighlightChanged);
			mTemplateTypeCheckBoxes.put(dtt, cb);
			return cb;
		}

		protected boolean includeByType(DeviceTemplate t) {
			JCheckBox cb = mTemplateTypeCheckBoxes.get(t.getType());
			// A type with no check box is excluded from the list.
			if (cb == null) // there shouldn't be a null-value for types -- but who knows?
				return false;
			return cb.isSelected();
		}

		protected boolean includeByPattern(Pattern pattern, DeviceTemplate t) {
			// Highlight mode never removes rows by pattern. A null pattern keeps every row, and
			// matches() needs the whole name to match, so "cov" does not keep "cover_a".
			if (!mRbFilter.isSelected())
				return true;
			if (pattern != null && !pattern.matcher(t.getName()).matches())
				return false;
			return true;
		}

	}
}

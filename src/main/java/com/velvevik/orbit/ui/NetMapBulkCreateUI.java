/*
 * Provides a dialog that picks nets of a child device with a regular expression and proposes names
 * for new nets in the device's parent template, built from a name pattern and the groups each
 * match captured. Editing the selector, the case checkbox, the parent pattern or the list's net
 * filter reruns the chain: filtered child nets, then matched nets with their captures, then
 * generated names. Each child net is paired with its generated name in a bimap, which lets the two
 * lists follow each other's selection and lets the renderers colour and annotate paired entries.
 * Create sends the same inputs as a script command and reports the count it returns.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.NetFilter;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.NetMap.GenerateNameNotification;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.AHistoryTextField.UpdateHint;
import com.velvevik.acl.ui.AHistoryTextField.UpdateListener;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.NetMapBulkUI.NetList;
import com.velvevik.orbit.ui.NetMapBulkUI.NetListModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NetMapBulkCreateUI extends ADialog {
	/**
	 * Builds the dialog, packs it and shows it; the constructor already fills the lists, so no
	 * further setup is needed before display.
	 */
	public static void bulkMap(Component owner, Device child) {
		NetMapBulkCreateUI dlg = new NetMapBulkCreateUI(owner, child);
		dlg.pack();
		dlg.setVisible(true);
	}

	public class BulkCreateChildNetList extends NetList {
		/**
		 * Sets the filter field directly instead of calling setNetFilter, because the override
		 * would call updateAllChildNets, which reads mLstChildNets before the outer constructor
		 * has assigned it.
		 */
		public BulkCreateChildNetList() {
			mNetFilter = OrbitIO.getApp().getDefaultNetFilter();
		}

		@Override
		public void setNetFilter(NetFilter nf) {
			super.setNetFilter(nf);
			updateAllChildNets();
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected Device mChildDevice;
	/**
	 * Parent template of the child device; new names are checked against its existing nets for
	 * conflicts.
	 */
	protected DeviceTemplate mParentTemplate;

	protected AHistoryTextField mTxtChildRegex;
	protected BulkCreateChildNetList mLstChildNets;
	protected AHistoryTextField mTxtParentRegex;
	protected JList<String> mLstParentNames;
	protected JLabel mStatus;
	protected String mStatusExt;

	protected NetListModel mAllChildNets = new NetListModel();
	protected NetListModel mSelectedChildNets = new NetListModel();
	protected JCheckBox mIgnoreCaseSelect;

	/**
	 * One list per matched child net, in the same order as mSelectedChildNets: group 0 (the whole
	 * name) first, then each capture group. The child renderer indexes it by row.
	 */
	protected ArrayList<List<String>> mCapturedValues = new ArrayList<List<String>>();
	protected DefaultListModel<String> mParentNames = new DefaultListModel<String>();
	/**
	 * Bimap so the child list can look up a net's new name and the parent list can go back from a
	 * name to its net through inverse().
	 */
	protected BiMap<Net, String> mChildNet2ParentName = HashBiMap.create();

	public NetMapBulkCreateUI(Component owner, Device childDevice) {
		super(owner, "Bulk Net Creation", Dialog.ModalityType.APPLICATION_MODAL);
		setTitle(String.format("Bulk Creation Parent Nets - %s",
				childDevice.getName()));

		mChildDevice = childDevice;
		mParentTemplate = childDevice.getParent();

		GridBagManager l = GridBagManager.layout(getContentPane());
		l.pushFill();
		{
			l.pushFill(mChildDevice.getName());
			{
				l.add("Selector:");
				mTxtChildRegex = new AHistoryTextField("MRU",
						"BulkNetMap_Matcher", 12);
				l.add(mTxtChildRegex, GridBagManager.FILLX);
				l.add(new APatternHelpButton(), GridBagManager.RIGHT);
				mTxtChildRegex.setMinimumSize(mTxtChildRegex.getPreferredSize());
				mTxtChildRegex.setUpdateListener(mChildMatcherChange);
				mTxtChildRegex.setInvokeActionOnTextUpdate(true);
				// With autosave off, entries reach the history only on an action event or when
				// Create is pressed.
				mTxtChildRegex.setAutoSave(false);

				l.newline();

				l.add("Selected:", GridBagManager.TOPLEFT);
				mLstChildNets = new BulkCreateChildNetList();
				JScrollPane spChildNets = new JScrollPane(mLstChildNets);
				l.add(spChildNets, GridBagManager.FILLALL_REMAINX);
				mLstChildNets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				mLstChildNets.getSelectionModel().addListSelectionListener(mChildSelectionListener);
				mLstChildNets.setCellRenderer(mChildListCellRenderer);

				l.newline();
				{
					mIgnoreCaseSelect = new JCheckBox("Case insensitive match");
					l.add(mIgnoreCaseSelect, GridBagManager.LEFT_REMAINX);
					mIgnoreCaseSelect.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							updateSelectedChildNets();
						}
					});
				}
			}
			l.pop();

			l.pushFill(mParentTemplate.getName());
			{
				l.add("Name Pattern:");
				mTxtParentRegex = new AHistoryTextField("MRU",
						"BulkNetMap_Selector", 12);
				l.add(mTxtParentRegex, GridBagManager.FILLX);
				l.add(new APatternHelpButton(), GridBagManager.RIGHT);
				mTxtParentRegex.setMinimumSize(mTxtParentRegex
						.getPreferredSize());
				mTxtParentRegex.setUpdateListener(mParentSelectorChange);
				mTxtParentRegex.setInvokeActionOnTextUpdate(true);
				mTxtParentRegex.setAutoSave(false);

				l.newline();

				l.add("New Name:", GridBagManager.TOPLEFT);
				mLstParentNames = new JList<String>(mParentNames);
				JScrollPane spParentNets = new JScrollPane(mLstParentNames);
				l.add(spParentNets, GridBagManager.FILLALL_REMAINX);
				mLstParentNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				mLstParentNames.getSelectionModel().addListSelectionListener(mParentSelectionListener);
				mLstParentNames.setCellRenderer(mParentListCellRenderer);
			}
			l.pop();

			Container mainPanel = l.getCurrentContainer();
			Dimension d = mainPanel.getPreferredSize();
			// Triples the natural height so the two scrolling lists get more rows than their
			// preferred size would give.
			d.height *= 3;
			mainPanel.setPreferredSize(d);
		}
		l.pop();
		l.newline();
		JButton btnClose;
		l.push(new JPanel(), GridBagManager.FILLX_REMAINX.noInsets());
		{
			mStatus = new JLabel();
			l.add(mStatus, GridBagManager.FILLX);

			JButton btnApply = new JButton("Create");
			l.add(btnApply, GridBagManager.RIGHT);
			btnApply.addActionListener(mApplyListener);

			btnClose = new JButton("Close");
			l.add(btnClose, GridBagManager.RIGHT);
		}
		l.pop();

		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

		pack();
		UIUtil.center(this);

		// Defaults are set only after the layout exists; with these values each net's whole name
		// is captured as group 1 and handed to the pattern "{1}".
		mTxtChildRegex.setText("(.*)");
		mTxtParentRegex.setText("{1}");

		// Computes the lists explicitly once, so they are filled whatever the text fields do on
		// setText.
		updateAllChildNets();
		updateParentNames();
	}

	protected int mOldToolTipDismissDelay;

	@Override
	public void addNotify() {
		super.addNotify();
		// The tooltip manager is shared by the whole application, so the old delay is saved while
		// the dialog is displayable and put back in removeNotify; the long tooltips here then stay
		// up until the mouse leaves.
		mOldToolTipDismissDelay = ToolTipManager.sharedInstance()
				.getDismissDelay();
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	@Override
	public void removeNotify() {
		ToolTipManager.sharedInstance().setDismissDelay(mOldToolTipDismissDelay);
		super.removeNotify();
	}

	/**
	 * Text with none of the characters backslash, dot, bracket or dollar gets ".*" appended. For
	 * example "VCC" becomes "VCC.*" and matches "VCC_3V3", while "(.*)" already contains a dot and
	 * is left unchanged. A plain "(VCC)" becomes "(VCC).*".
	 */
	protected String expandChildRegex(String childRegex) {
		// plain text without regex characters is treated as a prefix match
		if (!childRegex.contains("\\") && !childRegex.contains(".") && !childRegex.contains("[") && !childRegex.contains("$")) {
			childRegex = childRegex + ".*";
		}

		return childRegex;
	}

	protected String getChildRegex() {
		String childRegex = mTxtChildRegex.getText();

		childRegex = expandChildRegex(childRegex);

		return childRegex;
	}

	/**
	 * Only the case checkbox contributes flags, and the same value is sent with the Create
	 * command.
	 */
	protected int getChildRegexFlags() {
		int flags = 0;
		if (mIgnoreCaseSelect.isSelected()) {
			flags |= Pattern.CASE_INSENSITIVE;
		}
		return flags;
	}

	protected String getParentRegex() {
		String regex = mTxtParentRegex.getText();

		return regex;
	}

	/**
	 * Drops unused nets and nets the list's filter excludes, sorts what remains, then reruns the
	 * selector over this new set.
	 */
	protected void updateAllChildNets() {
		mAllChildNets.clear();

		for (Net n : mChildDevice.getNets()) {
			if (!n.isUnused() && NetMapBulkUI.include(mLstChildNets.getNetFilter(), n)) {
				mAllChildNets.add(n);
			}
		}
		mAllChildNets.sort();

		updateSelectedChildNets();
	}

	/**
	 * Name generation must follow selection, because it consumes the captures the selection step
	 * just recorded.
	 */
	protected void updateSelectedChildNets() {
		_updateSelectedChildNets();
		updateParentNames();
	}

	protected void _updateSelectedChildNets() {
		// The raw text is tested for emptiness before expansion, since expansion would turn ""
		// into ".*".
		String selector = mTxtChildRegex.getText();
		if (selector.length() == 0) {
			mLstChildNets.setModel(mAllChildNets);
			setStatus("All child nets displayed.");
			return;
		}

		// Both collections are cleared before compiling, so on a syntax error no captures remain
		// and the following updateParentNames generates nothing.
		mSelectedChildNets.clear();
		mCapturedValues.clear();

		selector = expandChildRegex(selector);
		int flags = getChildRegexFlags();
		try {
			Pattern pattern = Pattern.compile(selector, flags);
			for (Net n : mAllChildNets.mNets) {
				String val = n.getName();
				// A net without a name is matched as an empty string.
				if (val == null) {
					val = "";
				}
				Matcher matcher = pattern.matcher(val);
				// matches() must cover the whole name, which is why plain text gets ".*" appended
				// to act as a prefix.
				if (matcher.matches()) {
					mSelectedChildNets.add(n);

					int groupCount = matcher.groupCount();

					ArrayList<String> curValues = new ArrayList<String>();
					mCapturedValues.add(curValues);
					// The loop starts at 0 and includes groupCount, so "(.*)" against "GND"
					// records ["GND", "GND"], two values.
					for (int i = 0; i <= groupCount; ++i) {
						curValues.add(matcher.group(i));
					}
				}
			}

			mLstChildNets.setModel(mSelectedChildNets);
			setStatus("Child nets selected.");

			if (mCapturedValues.size() > 0) {
				// Every match of one pattern has the same group count, so the first entry's size
				// stands for all; it includes group 0.
				int groupCount = mCapturedValues.get(0).size();
				if (groupCount == 1) {
					addStatus("Captured 1 value per child net.");
				} else {
					addStatus("Captured %d values per child net.", groupCount);
				}
			}
		} catch (PatternSyntaxException e) {
			setStatus("Invalid child net pattern, all child nets displayed, no mapping performed.");
			mParentNames.clear();
		}
	}

	/**
	 * Rebuilds the generated names from scratch. Both a pattern and at least one capture are
	 * required, otherwise both stay empty and only a status line is added.
	 */
	protected void updateParentNames() {
		mParentNames.clear();
		mChildNet2ParentName.clear();

		String regex = mTxtParentRegex.getText();
		if (regex.length() == 0) {
			addStatus("No parent pattern specified, no mapping to perform.");
			return;
		}
		if (mCapturedValues.size() == 0) {
			addStatus("No child name values captured, no mapping to perform.");
			return;
		}

		// The selected nets and their captures are passed in matching order; each callback pairs
		// the reference net with its generated name and appends the name to the parent list in
		// generation order.
		NetMap.generateNames(mSelectedChildNets.getList(), regex, mCapturedValues, new GenerateNameNotification() {
			@Override
			public void generate(Net refNet, String newName) {
				mChildNet2ParentName.put(refNet, newName);
				mParentNames.addElement(newName);
			}
		});

		mLstParentNames.repaint();
		// The child list is repainted as well, because its colours and tooltips read the bimap
		// that just changed.
		mLstChildNets.repaint();

		addStatus("Parent net names updated.");
	}

	protected NetMapBulkUI.NetListModel getChildNetListModel() {
		return mLstChildNets.getNetListModel();
	}

	protected UpdateListener mParentSelectorChange = new AHistoryTextField.UpdateListener() {
		@Override
		public void update(UpdateHint hint) {
			updateParentNames();

			// Live typing updates the names; only an action event stores the entry in the history.
			if (hint == UpdateHint.ACTION) {
				mTxtParentRegex.saveCurrentEntryToHistory();
			}
		}
	};

	protected UpdateListener mChildMatcherChange = new AHistoryTextField.UpdateListener() {
		@Override
		public void update(UpdateHint hint) {
			// Clears the status so the messages produced by the recompute start a new sequence.
			setStatus(null);

			updateSelectedChildNets();

			if (hint == UpdateHint.ACTION) {
				mTxtChildRegex.saveCurrentEntryToHistory();
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	/// Status Support

	public static final Icon ICON_MORE = UIUtil.ICON_MORE;

	/**
	 * A warning icon marks a child net already mapped to a parent whose name differs from the
	 * generated one.
	 */
	public static final Icon ICON_MAPPED = UIUtil.ICON_WARN;

	public static final Icon ICON_MAPPED_SAME = UIUtil.ICON_INFO;

	public static final Icon ICON_CONFLICT = UIUtil.ICON_ERR;

	public static final Color COLOR_MATCHED = new Color(0xCCFFCC);

	/**
	 * Computed lazily from the first selected cell's background and then shared by both renderers
	 * and all dialog instances.
	 */
	protected static Color COLOR_MATCHED_SELECTED = null;

	/**
	 * Returns early while the label does not exist yet. Clearing mStatusExt restarts the
	 * accumulated tooltip used by addStatus.
	 */
	protected void setStatus(String text) {
		if (mStatus == null) {
			return;
		}

		mStatus.setIcon(null);
		mStatus.setText((text == null) ? "" : text);
		mStatus.setToolTipText(text);
		mStatusExt = null;
	}

	/**
	 * The first message becomes the label text. Later ones leave the label as it is, add the
	 * "more" icon, and pile up in an HTML tooltip. For example, "Child nets selected." followed by
	 * "Captured 2 values per child net." gives a tooltip with both messages on separate lines.
	 */
	protected void addStatus(String text) {
		if (mStatus == null) {
			return;
		}
		if (mStatus.getText().length() == 0) {
			setStatus(text);
			return;
		}
		// A missing icon means this is the first appended message, so the label text becomes the
		// start of the tooltip.
		if (mStatus.getIcon() == null) {
			mStatus.setIcon(ICON_MORE);
			mStatusExt = mStatus.getText();
		}

		mStatusExt += "<br>" + text;
		mStatus.setToolTipText(String.format("<html>%s</html>", mStatusExt));
	}

	protected void addStatus(String format, Object... args) {
		addStatus(String.format(format, args));
	}

	///////////////////////////////////////////////////////////////////////////

	protected ListSelectionListener mChildSelectionListener = new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			// Finds the generated name for the chosen child net and selects it in the parent list,
			// or clears the parent selection if the net produced no name.
			Net netChild = mLstChildNets.getSelectedValue();
			if (netChild == null) {
				return;
			}
			String parentName = mChildNet2ParentName.get(netChild);
			if (parentName == null) {
				mLstParentNames.clearSelection();
			} else {
				int idx = mParentNames.indexOf(parentName);
				if (idx != -1) {
					mLstParentNames.setSelectedIndex(idx);
					mLstParentNames.ensureIndexIsVisible(idx);
				}
			}
		}
	};

	protected ListSelectionListener mParentSelectionListener = new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			String parentName = mLstParentNames.getSelectedValue();
			if (parentName == null) {
				return;
			}
			// Goes from the name back to its net through the inverse bimap and searches whichever
			// model the child list currently shows, either all nets or only the matched ones.
			Net netChild = mChildNet2ParentName.inverse().get(parentName);
			if (netChild == null) {
				assert (false) : "Unmatched parent name in parent name list.";
				mLstChildNets.clearSelection();
			} else {
				NetListModel nlm = (NetListModel)mLstChildNets.getModel();
				int idx = nlm.mNets.indexOf(netChild);
				if (idx != -1) {
					mLstChildNets.setSelectedIndex(idx);
					mLstChildNets.ensureIndexIsVisible(idx);
				}
			}
		}
	};

	protected ActionListener mApplyListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			NetFilter childFilter = mLstChildNets.getNetFilter();
			// Sends the expanded selector, not the raw text, with the same flags the preview used;
			// the filter becomes a script reference or the literal null. The raw parent pattern is
			// passed as typed.
			Object result = Cp.exec("NetMap.bulkCreateParentNets(curDb(), \"%s\", %s, \"%s\", %d, \"%s\")",
					mChildDevice.getKeyStr(),
					(childFilter == null) ? "null" : childFilter.getScriptRef(),
					getChildRegex(),
					getChildRegexFlags(),
					getParentRegex());
			long mapped = 0;
			// A Long result is taken as the number of nets mapped; anything else is logged with a
			// stack trace and reported in the status.
			if (result instanceof Long) {
				mapped = (Long)result;
				String msg = (mapped == 1) ? "1 new net mapped." : String.format("%d new nets mapped.", mapped);
				ALog.logInfo(msg);
				setStatus(msg);
			} else {
				ALog.logWarn(new Throwable(), "Unexpected result returned from NetMap.bulkCreateParentNets(): %s", "" + result);
				setStatus("Unexpected result returned from NetMap.bulkCreateParentNets() command.");
			}

			mTxtChildRegex.saveCurrentEntryToHistory();
			mTxtParentRegex.saveCurrentEntryToHistory();

			// Repainting makes the renderers query existing parents and nets again, so newly
			// created mappings show their icons.
			repaint();
		}
	};

	protected DefaultListCellRenderer mChildListCellRenderer = new DefaultListCellRenderer() {
		@Override
		public Component getListCellRendererComponent(
				JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Passes null as the value so the default renderer does not set text from toString;
			// the net's name is set just below.
			super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			Net net = (Net)value;
			setText(net.getName());
			String toolTip = String.format("<b>%s</b>", net.getName());

			// Looks up captures by row, which lines up with the nets only while the list shows the
			// matched set in the same order; the labels read %0, %1 and so on.
			if (mCapturedValues.size() > index) {
				List<String> values = mCapturedValues.get(index);

				for (int i = 0; i < values.size(); ++i) {
					if (i == 0) {
						toolTip += "<br>Captured values:";
					}
					toolTip += String.format("<br>&nbsp;&nbsp;&nbsp;%%%d: '%s'", i, values.get(i));
				}
			}

			String parentName = mChildNet2ParentName.get(net);
			// A net that produced a name gets the green background, a lighter mix of it when
			// selected.
			if (parentName != null) {
				if (isSelected) {
					if (COLOR_MATCHED_SELECTED == null) {
						COLOR_MATCHED_SELECTED = AColor.mix(getBackground(), COLOR_MATCHED, 0.8f);
					}
					setBackground(COLOR_MATCHED_SELECTED);
				} else {
					setBackground(COLOR_MATCHED);
				}
				if (toolTip.length() > 0) {
					toolTip += "<br>";
				}
				toolTip += "Will create and map to: " + parentName;
			}

			// A net that already has a parent gets an icon: a warning if that parent's name
			// differs from the generated one, info if it is the same.
			Net existingParent = NetMap.getParentNet(mChildDevice, net);
			if (existingParent != null) {
				if (!existingParent.getName().equals(parentName)) {
					setIcon(ICON_MAPPED);
					toolTip += "<br>Currently mapped to: " + existingParent.getName();
				} else {
					setIcon(ICON_MAPPED_SAME);
					toolTip += "<br>Already mapped to: " + existingParent.getName();
				}
			}

			setToolTipText("<html>" + toolTip + "</html>");

			return this;
		}
	};

	protected DefaultListCellRenderer mParentListCellRenderer = new DefaultListCellRenderer() {
		@Override
		public Component getListCellRendererComponent(
				JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String parentName = (String)value;
			setText(parentName);
			String toolTip = String.format("<b>%s</b>", parentName);

			// An error icon marks a generated name that already names a net in the parent
			// template.
			Net existingParent = mParentTemplate.getNet(parentName);
			if (existingParent != null) {
				setIcon(ICON_CONFLICT);
				toolTip += "<br>Net already exists: " + existingParent.getName();
			}

			// Every name in this list was added together with a net in the bimap, so a missing
			// pair is only flagged by the assertion.
			Net childNet = mChildNet2ParentName.inverse().get(parentName);
			if (childNet != null) {
				if (isSelected) {
					if (COLOR_MATCHED_SELECTED == null) {
						COLOR_MATCHED_SELECTED = AColor.mix(getBackground(), COLOR_MATCHED, 0.8f);
					}
					setBackground(COLOR_MATCHED_SELECTED);
				} else {
					setBackground(COLOR_MATCHED);
				}
				if (toolTip.length() > 0) {
					toolTip += "<br>";
				}
				toolTip += "Created from: " + childNet.getName();
			} else {
				assert(false) : "No matching child net found.";
			}


			setToolTipText("<html>" + toolTip + "</html>");

			return this;
		}
	};
}

/*
 * Shows a modal dialog that lists a substrate's layers and returns the one the user picks. The
 * static getLayer overloads all lead to one that builds an LCDialog, lets an InitHook configure
 * its LCPanel, and then hands over the substrate, which builds the list. LCPanel keeps the full
 * layer list in mAllLayers and narrows what its JList shows using a regular expression typed into
 * the filter field. A special layer, when set, is placed first and survives any filter. Selection
 * and activation are reported to registered LayerListeners, and the dialog treats activation like
 * pressing OK.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.ATextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LayerChooser {

	// ==================================================================
	// Main Static API
	// ==================================================================
	public static Layer getLayer(Component owner, Substrate s) {
		return getLayer(owner, s, (Layer)null);
	}
	public static Layer getLayer(Component owner, Substrate s, Layer initialLayer) {
		return getLayer(owner, s, initialLayer, null);
	}
	public static Layer getLayer(Component owner, final Substrate s, final Layer initLayer, final Layer special) {
		return getLayer(owner, s, initLayer, special, null);
	}
	public static Layer getLayer(Component owner, final Substrate s, final Layer initLayer, final Layer special, final LayerFilter layerFilter)
	{
		// The hook sets the special layer, initial layer and filter on the panel; these have to be
		// in place before setSubstrate runs, because that call builds the list from them.
		return getLayer(owner, s, new InitHook() {
			public void initLayerChooser(LCPanel lc) {
				lc.setSpecial(special);
				lc.setInitialLayer(initLayer);
				lc.setLayerFilter(layerFilter);
			}
		});
	}

	public static Layer getLayer(Component owner, Substrate s, InitHook initHook)
	{
		LCDialog dlg = new LCDialog(owner);
		if (initHook != null) {
			// The hook runs before setSubstrate so that anything it configures already affects the
			// first list build.
			initHook.initLayerChooser(dlg.mChooserPnl);
		}
		dlg.setSubstrate(s);
		dlg.setModal(true);
		UIUtil.center(dlg);
		// The dialog is modal, so setVisible blocks until it closes; the result is whatever the
		// list has selected at that moment.
		dlg.setVisible(true);
		return dlg.getSelectedLayer();
	}

	// ==================================================================
	// API to allow to customize the Layer Chooser
	// ==================================================================
	public interface InitHook {
		public void initLayerChooser(LCPanel lc);
	}

	public interface LayerFilter {
		public boolean includeLayer(Layer l);
	}

	/**
	 * Width, in columns, given to the filter text field.
	 */
	protected static int COLS_FILTER = 6;

	// ==================================================================
	// Main LCDialog class
	// ==================================================================
	public static class LCDialog extends ADialog {

		protected LCPanel mChooserPnl;
		protected JLabel mLblStatus;

		public LCDialog() throws HeadlessException {
			init();
		}
		public LCDialog(Component owner) throws HeadlessException {
			super(owner);
			init();
		}

		public void setSubstrate(Substrate s) {
			mChooserPnl.setSubstrate(s);
		}
		public void setInitialLayer(Layer initLayer) {
			mChooserPnl.setInitialLayer(initLayer);
		}
		public void setSpecial(Layer special) {
			mChooserPnl.setSpecial(special);
		}
		public Layer getSelectedLayer() {
			return mChooserPnl.getSelectedLayer();
		}

		/**
		 * Called from the constructors; field initializers such as mOk and mLayerListener have
		 * already run by then, so they are non-null when attached here.
		 */
		protected void init() {
			setTitle("Select Layer");

			GridBagManager l = new GridBagManager(getContentPane());

			// The panel's status messages go to the dialog's own label in the button row instead
			// of the panel's hidden label.
			mChooserPnl = new LCPanel() {
				protected void setStatus(String text) {
					LCDialog.this.mLblStatus.setText(text);
				}
			};
			l.add(mChooserPnl, GridBagManager.FILLALL.noInsets());

			l.newline();

			l.push(new JPanel(), GridBagManager.FILLX_REMAINX.noInsets());
			mLblStatus = new JLabel(""); l.add(mLblStatus, GridBagManager.FILLX);

			JButton btnOk = new JButton("OK"); l.add(btnOk, GridBagManager.RIGHT);
				btnOk.addActionListener(mOk);
			JButton btnCancel = new JButton("Cancel"); l.add(btnCancel, GridBagManager.RIGHT);

			l.pop();

			// Lets activation in the panel, such as a double-click, confirm the dialog the same
			// way OK does.
			mChooserPnl.addLayerListener(mLayerListener);

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);

			pack();
			UIUtil.center(this);

			this.addWindowListener(mDialogListener);
		}

		protected LCPanel.LayerListener mLayerListener = new LCPanel.LayerListener() {
			public void layerSelected(Layer d) { }
			public void layerActivated(Layer l) { mOk.actionPerformed(null); }
		};

		/**
		 * When the dialog closes, this listener removes itself and the layer listener, so the
		 * panel no longer holds references back to the dialog.
		 */
		protected WindowListener mDialogListener = new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				LCDialog.this.removeWindowListener(this);
				mChooserPnl.removeLayerListener(mLayerListener);
			}
		};

		protected ActionListener mOk = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Without a selection the dialog stays open and shows an error; this also applies
				// when activation calls this listener.
				if (mChooserPnl.getSelectedLayer() == null) {
					JOptionPane.showMessageDialog(LCDialog.this,
							"You must select a layer to continue.",
							"Select Layer", JOptionPane.ERROR_MESSAGE);
					return;
				}
				UIUtil.closeWindow(LCDialog.this);
			}
		};
	}

	// ==================================================================
	// Main Panel class that can be used in custom windows
	// ==================================================================
	public static class LCPanel extends JPanel {

		/**
		 * Create the panel.
		 */
		public LCPanel() {
			GridBagManager l = new GridBagManager(this);
			// The custom top panel starts hidden; callers reach it through getCustomTopPanel and
			// must make it visible themselves.
			l.add(mCustomTopPnl, GridBagManager.FILLX_REMAINX.noInsets()); mCustomTopPnl.setVisible(false);
			l.newline();

			JLabel lblFilterPattern = l.add("Filter pattern:");
				l.push(new JPanel(), GridBagManager.FILLX.noInsets());
				mTxtFilter = new ATextField(COLS_FILTER); l.add(mTxtFilter, GridBagManager.FILLX);
				

				lblFilterPattern.setLabelFor(mTxtFilter);
				// Because invoke-on-update is set, the filter is applied again as each character
				// is typed, not only when Enter is pressed.
				mTxtFilter.setActionHandler(mDoUpdateFilteredData);
				mTxtFilter.setInvokeActionOnTextUpdate(true);
				
				mPhbHelpPattern = new APatternHelpButton(); 
				l.add(mPhbHelpPattern, GridBagManager.RIGHT);
				l.pop();
			l.newline();

			mLstLayers = new JList<Layer>();
			JScrollPane spLayerList = new JScrollPane(mLstLayers);
			l.add(spLayerList, GridBagManager.FILLALL_REMAINX);
			mLstLayers.setCellRenderer(new LayerListCellRenderer());
			
			l.newline();
			mLblStatus = new JLabel("");
			l.add(mLblStatus, GridBagManager.FILLX_REMAINX);
			mLblStatus.setVisible(false);

			// Defaults to single selection; setSelectionMode can widen it, but getSelectedLayer
			// still returns only the value with the smallest selected index.
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			// The listeners are attached only while the panel is displayable and removed again in
			// removeNotify, so adding and removing the panel repeatedly never registers them
			// twice.
			mLstLayers.addMouseListener(mLayerMouseListener);
			mLstLayers.getSelectionModel().addListSelectionListener(mListSelectionListener);
			mLstLayers.addKeyListener(mKeyListener);
		}
		@Override
		public void removeNotify() {
			mLstLayers.removeKeyListener(mKeyListener);
			mLstLayers.getSelectionModel().removeListSelectionListener(mListSelectionListener);
			mLstLayers.removeMouseListener(mLayerMouseListener);
			super.removeNotify();
		}

		// ==================================================================
		// Configuration API
		// ==================================================================
		public void setSelectionMode(int mode) {
			mLstLayers.setSelectionMode(mode);
		}

		public void setSortComparator(Comparator<Layer> comparator) {
			mLayerSortComparator = comparator;
		}

		public void setSubstrate(Substrate s) {
			this.mSubstrate = s;
			updateAllLayers();
		}
		public void setInitialLayer(Layer layer) {
			this.mInitialLayer = layer;
		}
		public void setLayerFilter(LayerFilter filter) {
			this.mLayerFilter = filter;
		}
		public void setSpecial(Layer l) {
			this.mSpecialLayer = l;
		}

		public void setFilter(String prop, String filter) {
			mTxtFilter.setText(filter);
		}

		public JPanel getCustomTopPanel() { return mCustomTopPnl; }

		// ==================================================================
		// Selection API
		// ==================================================================
		public void setSelectedLayer(Layer layer) {
			// Looks the layer up by identity in the full list, and nothing changes if it is
			// absent. setSelectedValue also scrolls the row into view, but has no effect when the
			// current filter hides that layer.
			for (Layer l : mAllLayers) {
				if (layer == l) {
					mLstLayers.setSelectedValue(l, true); 
					break;
				}
			}
		}
		public Layer getSelectedLayer() {
			// Also caches the value in mSelectedLayer.
			mSelectedLayer = mLstLayers.getSelectedValue();
			return mSelectedLayer;
		}

		// ==================================================================
		// Implementation
		// ==================================================================
		protected ActionListener mUpdateFilteredDataTask = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFilteredData();
			}
		};

		protected Runnable mDoUpdateFilteredData = new Runnable() {
			public void run() { updateFilteredData(); }
		};

		/**
		 * Rebuilds mAllLayers from the substrate, skipping any layer the LayerFilter rejects; with
		 * no substrate the list is empty.
		 */
		public void updateAllLayers() {
			mAllLayers = new Vector<Layer>();
			if (mSubstrate != null) {
				for (Layer l: mSubstrate.getLayers()) {
					if ((mLayerFilter != null) && !mLayerFilter.includeLayer(l)) {
						continue;
					}
					mAllLayers.add(l);
				}
			}
			// Sorting before the insert keeps the special layer at index 0 whatever the comparator
			// does.
			Collections.sort(mAllLayers, mLayerSortComparator);

			if (mSpecialLayer != null) {
				mAllLayers.add(0, mSpecialLayer);
			}

			updateFilteredData();
		}

		protected void updateFilteredData() {
			// While the filter field is disabled, the list stays as it is currently shown.
			if (!mTxtFilter.isEnabled()) {
				return;
			}

			String filter = mTxtFilter.getText();
			// An empty filter shows every layer and clears the status.
			if (filter.length() == 0) {
				mLstLayers.setListData(mAllLayers);
				setStatus("");
				return;
			}

			// Text with no backslash, dot or bracket is treated as a name prefix: "Met" becomes
			// "Met.*", which matches "Metal1" but not "TopMet". Text containing any of these is
			// used exactly as typed.
			if (!filter.contains("\\")
					&& !filter.contains(".")
					&& !filter.contains("[")) {
				filter = filter + ".*";
			}

			try {
				Pattern pattern = Pattern.compile(filter);

				Vector<Layer> filteredData = new Vector<Layer>(mAllLayers.size());

				// Needs a substrate once filter text is entered, because the name field definition
				// is looked up through its database.
				DbClass dbcLayer = mSubstrate.getDb().getDbClass(com.velvevik.acl.db.std.Layer.class);
				DbFieldDef fdef = dbcLayer.getField("name");

				for (Layer l : mAllLayers) {
					// The special layer is kept whatever the pattern is.
					if (l == mSpecialLayer) {
						filteredData.add(l);
					} else {
						String val = fdef.getStringValue(l);
						if (val == null) {
							val = "";
						}
						// matches() requires the whole name to match, and a missing name is tested
						// as an empty string.
						if (pattern.matcher(val).matches()) {
							filteredData.add(l);
						}
					}
				}
				
				mLstLayers.setListData(filteredData);
				setStatus("List filtered.");
			} catch (PatternSyntaxException e) {
				// On a bad pattern the full list is shown and focus returns to the field so the
				// user can correct it.
				setStatus("Invalid pattern, all data displayed.");
				mLstLayers.setListData(mAllLayers);
				mTxtFilter.requestFocus();
			}
		}

		protected void setStatus(String text) {
			// The label is hidden whenever the text is null or empty.
			mLblStatus.setVisible((text != null) && (text.length() > 0));
			mLblStatus.setText(text);
		}

		protected JPanel mCustomTopPnl = new JPanel();
		
		protected APatternHelpButton mPhbHelpPattern;
		
		protected ATextField mTxtFilter;
		protected JList<Layer> mLstLayers;
		protected Vector<Layer> mAllLayers;
		protected JLabel mLblStatus;

		protected Timer mUpdateFilteredDataTimer;
		
		protected Substrate mSubstrate = null;
		protected Layer mInitialLayer = null;
		protected Layer mSpecialLayer = null;
		protected Layer mSelectedLayer = null;
		protected LayerFilter mLayerFilter = null;

		protected Comparator<Layer> mLayerSortComparator = Layer.TopFirstSort;
		
		/**
		 * A linked set ignores duplicate listeners and notifies the rest in the order they were
		 * registered.
		 */
		protected LinkedHashSet<LayerListener> mLayerListeners = new LinkedHashSet<LayerListener>();
		public void addLayerListener(LayerListener l)  { mLayerListeners.add(l);    }
		public void removeLayerListener(LayerListener l)  { mLayerListeners.remove(l);    }
		
		public interface LayerListener {
			public void layerSelected(Layer d);
			public void layerActivated(Layer l);
		}

		protected void fireLayerActivated(Layer d) {
			for (LayerListener l : mLayerListeners) {
				// Each listener receives the list's current selection, read at the time of
				// dispatch.
				l.layerActivated(getSelectedLayer());
			}
		}
		protected void fireLayerSelected(Layer d) {
			for (LayerListener l : mLayerListeners) {
				l.layerSelected(getSelectedLayer());
			}
		}

		protected MouseListener mLayerMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double-click made while a layer is selected counts as activation.
				if (e.getClickCount() != 2) { return; }
				if (getSelectedLayer() == null) { return; }
				fireLayerActivated(getSelectedLayer());
			}
		};
		protected ListSelectionListener mListSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events fired while the selection is still changing, so
				// listeners are notified once for each settled change.
				if (e.getValueIsAdjusting()) { return; }
				fireLayerSelected(getSelectedLayer());
			}
		};
		protected KeyListener mKeyListener = new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_ENTER) { return; }
				if (getSelectedLayer() == null) { return; }
				fireLayerActivated(getSelectedLayer());
			}
		};
	}

}

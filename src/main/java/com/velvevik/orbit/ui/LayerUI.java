/*
 * Swing dialogs and static helpers for listing, reordering, creating, editing and deleting the
 * layers of a substrate, and for changing how layers are shown. LayerDlg fills a LayerListModel
 * from the chosen substrate, shows it through LayerListCellRenderer and opens EditLayerDlg for
 * adds and edits. After each change it reloads the list from the database. Most database changes
 * are sent as command strings to Cp.exec, not made through direct setter calls. Layer visibility
 * and color go through the ViewColorizer kept in the design's settings, and the Action classes
 * wrap the static helpers for use in menus.
 */
package com.velvevik.orbit.ui;

import static com.velvevik.acl.AValidator.validateNotNull;
import static com.velvevik.acl.ui.AFieldValidator.createException;
import static com.velvevik.acl.ui.AFieldValidator.validateDouble;
import static com.velvevik.acl.ui.AFieldValidator.validateText;
import static com.velvevik.acl.ui.GridBagManager.FILLALL;
import static com.velvevik.acl.ui.GridBagManager.FILLX;
import static com.velvevik.acl.ui.GridBagManager.FILLX_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.LEFT;
import static com.velvevik.acl.ui.GridBagManager.RIGHT;

import com.google.common.collect.Lists;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Layer.LayerType;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.SubstrateListRenderer;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFieldValidator.AFieldValidationException;
import com.velvevik.acl.ui.ASpinner;
import com.velvevik.acl.ui.ASpinner.SpinnerLayout;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.GridBagManager.GridBagConstraintsEx;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.LayerCommands;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LayerUI {
	public static final String DESIGN = "<Design>";
	/**
	 * Private so the class is never instantiated; it only holds static helpers and nested classes.
	 */
	private LayerUI() {}
	
	// escapes a string for use inside a quoted command string literal
	private static String escapeCmdStr(String s) {
		if (s == null)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b\ becomes a"b\\ and then a\"b\\.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	@Deprecated
	public static LayerDlg createDlg(Window owner, Db db, String substrateToUse) {
		return new LayerDlg(owner, db, substrateToUse);
	}
	
	/**
	 * Editor dialog with a substrate chooser, a top-first layer list, an up/down spinner and
	 * Add/Edit/Delete buttons. Every action rebuilds the list with updateLayers instead of
	 * patching it.
	 */
	public static class LayerDlg extends DbDialog {
		protected JComboBox<Substrate> mCboSubstrate;
		/**
		 * The constructor replaces this instance with a list bound to mLayers.
		 */
		protected JList<Layer> mLstLayers = new JList<>();
		protected LayerListModel mLayers = new LayerListModel();
		protected JButton mBtnAdd;
		protected JButton mBtnEdit;
		protected JButton mBtnDelete;
		protected JButton mBtnUp;
		protected JButton mBtnDown;
		
		public LayerDlg(Window owner, Db db, String substrateToUse) {
			super(db, owner);
			setTitle("Edit Layers");
			
			GridBagManager l = new GridBagManager(getContentPane());
			l.add("Substrate:");
			l.newline();
			mCboSubstrate = new JComboBox<>();
			l.add(mCboSubstrate, FILLX);
			// A null selection is the trailing entry that updateSubstrates adds and that the
			// renderer labels "New Substrate...". Choosing it opens the substrate creation dialog,
			// then reloads the substrates and the layers of whatever is selected afterwards.
			mCboSubstrate.addActionListener(e -> {
				if (mCboSubstrate.getSelectedItem() != null) {
					updateLayers();
				} else {
					CreateSubstrateUI.showMe(mDb, OrbitIO.getMainWindow());
					updateSubstrates(null);
					updateLayers();
				}
			});
			mCboSubstrate.setRenderer(new SubstrateListRenderer("New Substrate..."));
			l.newline();
			l.addNl("Layers:", LEFT.insetBottom(0));
			mLstLayers = new JList<>(mLayers);
			JScrollPane spLayers = new JScrollPane(mLstLayers);
			l.add(spLayers, FILLALL);
			mLstLayers.setCellRenderer(new LayerListCellRenderer());
			// Single selection lets getSelectedValue and getSelectedIndex describe the same single
			// layer in the handlers below.
			mLstLayers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mLstLayers.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					enableButtons();
				}
			});
			mLstLayers.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A left-button double-click acts like pressing Edit.
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
						mBtnEdit.doClick();
				}
			});
			
			l.newline();
			l.push(FILLX_REMAINX.noInsets());
			GridBagConstraintsEx btnCs = LEFT.insetTop(0).insetBottom(12);
			ASpinner spin = new ASpinner(SpinnerLayout.HORIZONTAL);
			spin.setUpToolTip("Move selected layer up");
			// The spinner's up and down arrows swap the selected layer with its neighbour; see
			// moveSelected.
			spin.addUpActionListener(e -> moveSelected(true));
			spin.setDownToolTip("Move selected layer down");
			spin.addDownActionListener(e -> moveSelected(false));
			l.add(spin, btnCs.insetRight(20));
			l.addFillX();
			mBtnAdd = new JButton("Add...");
			mBtnAdd.setMargin(new Insets(1, 0, 1, 0));
			mBtnAdd.setToolTipText("Add a new layer");
			mBtnAdd.addActionListener(e -> {
				// Adding needs a real substrate; the "New Substrate..." entry yields null here.
				Substrate s = getSubstrate();
				if (s == null) {
					ALog.logInfo("Please select one of substrates.");
					return;
				}
				EditLayerDlg dlg = new EditLayerDlg(mBtnAdd, s, null);
				Layer selLayer = mLstLayers.getSelectedValue();
				// With a selection, the new layer takes the selected layer's order. Otherwise it
				// goes one past the first (top) listed layer, e.g. 4 gives 5. An empty list gives
				// 0.
				if (selLayer != null)
					dlg.setNewLayerOrder(selLayer.getOrder());
				else {
					ListModel<Layer> m = mLstLayers.getModel();
					int newLayerOrder = 0;
					if (m.getSize() > 0)
						newLayerOrder = m.getElementAt(0).getOrder() + 1;
					dlg.setNewLayerOrder(newLayerOrder);
				}
				// doModal returns true only if the dialog sent a change, so the list is rebuilt
				// only then.
				if (dlg.doModal()) {
					updateLayers();
					mLstLayers.setSelectedValue(dlg.getLayer(), true);
				}
			});
			l.add(mBtnAdd, btnCs);
			mBtnEdit = new JButton("Edit...");
			mBtnEdit.setMargin(new Insets(1, 0, 1, 0));
			mBtnEdit.setToolTipText("Edit the selected layer");
			mBtnEdit.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Edit is enabled only while a row is selected (enableButtons), so getLayer is
					// non-null when the button can fire.
					EditLayerDlg dlg = new EditLayerDlg(mBtnAdd, getSubstrate(), getLayer());
					if (dlg.doModal()) {
						updateLayers();
						mLstLayers.setSelectedValue(dlg.getLayer(), true);
					}
				}
			});
			l.add(mBtnEdit, btnCs);
			mBtnDelete = new JButton("Delete");
			mBtnDelete.setMargin(new Insets(1, 0, 1, 0));
			mBtnDelete.setToolTipText("Delete the selected layer");
			mBtnDelete.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Layer l = getLayer();
					// The index is captured before the reload so the selection can stay at the
					// same position afterwards.
					int idx = mLstLayers.getSelectedIndex();
					String relTypes = l.getRelatedTypeString();
					// A non-null related-type string means other objects depend on the layer. The
					// user must confirm, and deleteFromDb(true) then removes them too; otherwise
					// deleteFromDb(false) is sent.
					if (relTypes != null) {
						String msg = String.format("The layer '%s' has related %s objects, do you want to delete the layer and all its related objects?", l.getName(), relTypes);
						int confirm = JOptionPane.showConfirmDialog(mBtnDelete, msg, "Confirm Delete", JOptionPane.YES_NO_OPTION);
						if (confirm != JOptionPane.YES_OPTION)
							return;
						// Names are escaped because they are embedded inside quoted literals of
						// the command string.
						Cp.exec("Layer.get(curDb(), \"%s\", \"%s\").deleteFromDb(true)", 
								escapeCmdStr(l.getSubstrate().getName()), escapeCmdStr(l.getName()));
					} else
						Cp.exec("Layer.get(curDb(), \"%s\", \"%s\").deleteFromDb(false)", 
								escapeCmdStr(l.getSubstrate().getName()), escapeCmdStr(l.getName()));
					
					updateLayers();
					// If the last row was deleted, the selection moves up one; e.g. deleting index
					// 2 of 3 rows selects index 1. Deleting the only row leaves -1 and nothing
					// selected.
					if (idx >= mLayers.getSize())
						idx--;
					if (idx >= 0)
						mLstLayers.setSelectedIndex(idx);
				}
			});
			l.add(mBtnDelete, btnCs);
			l.popNl();
			l.pushFillXRemainX();
			l.addFillX();
			JButton btnClose = new JButton("Close");
			l.add(btnClose, RIGHT);
			l.pop();
			
			// Called once the layout exists because it triggers the combo listener and
			// enableButtons, which use the list and buttons.
			updateSubstrates(substrateToUse);
			UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
			pack();
			UIUtil.center(this);
		}

		/**
		 * With a substrate name, only substrates of that name are added and the "New Substrate..."
		 * null entry is left out. With null, all substrates are added plus that trailing entry.
		 * The combo model selects the first non-null item added, which fires the combo listener
		 * and loads its layers.
		 */
		protected void updateSubstrates(String substrateToUse) {
			mCboSubstrate.removeAllItems();
			for (Substrate s : mDb.<Substrate>getObjects(Substrate.class)) {
				if (substrateToUse != null && !substrateToUse.equals(s.getName()))
					continue;
				mCboSubstrate.addItem(s);
			}
			if (substrateToUse == null)
				mCboSubstrate.addItem(null);
			enableButtons();
		}
		
		protected void updateLayers() {
			// The list is cleared first so it ends up empty when there is no database or no
			// substrate selected.
			mLayers.clear();
			Substrate s = getSubstrate();
			if (mDb == null || s == null)
				return;
			// ensure the layer order is valid before retrieving
			s.validateLayerOrder();
			// Sorted top first, so index 0 is the top layer; the Add button relies on this.
			for (Layer l : s.getLayers(Layer.TopFirstSort)) {
				mLayers.addLayer(l);
			}
		}
		
		protected Substrate getSubstrate() {
			// Returns null while the "New Substrate..." entry is selected or the combo is empty.
			return (Substrate) mCboSubstrate.getSelectedItem();
		}

		protected Layer getLayer() {
			return mLstLayers.getSelectedValue();
		}

		protected void moveSelected(boolean up) {
			Layer moveLayer = mLstLayers.getSelectedValue();
			if (moveLayer == null)
				return;
			int moveIndex = mLstLayers.getSelectedIndex();
			int moveOrder = moveLayer.getOrder();
			// Up means the row above (index - 1). Moving the top row up or the bottom row down
			// falls outside the list and does nothing.
			int otherIndex = moveIndex + (up ? -1 : 1);
			if (otherIndex < 0 || otherIndex >= mLayers.getSize())
				return;
			Layer otherLayer = mLayers.getElementAt(otherIndex);
			int otherOrder = otherLayer.getOrder();
			// The two layers swap order values inside one transaction named "Move Layer"; e.g.
			// order 3 moving up past order 4 leaves it with 4 and the other with 3.
			try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Move Layer")) {
				Cp.exec("%s.setOrder(%d)", CpHelper.getObjCmdStr(moveLayer), otherOrder);
				Cp.exec("%s.setOrder(%d)", CpHelper.getObjCmdStr(otherLayer), moveOrder);
			}
			updateLayers();
			// The list is rebuilt, so the moved layer's new row is looked up, reselected and
			// scrolled into view.
			int newIndex = mLayers.mLayers.indexOf(moveLayer);
			mLstLayers.setSelectedIndex(newIndex);
			mLstLayers.scrollRectToVisible(mLstLayers.getCellBounds(newIndex, newIndex));
			enableButtons();
		}

		/**
		 * Only Edit and Delete depend on the selection; Add and the spinner stay enabled.
		 */
		protected void enableButtons() {
			int selIdx = mLstLayers.getSelectedIndex();
			mBtnEdit.setEnabled(selIdx >= 0);
			mBtnDelete.setEnabled(selIdx >= 0);
		}
	}
	
	/**
	 * Shows each layer as "order: name", e.g. "3: Poly", with a 16x16 swatch of its display color.
	 */
	public static class LayerListCellRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Null is passed to the base renderer so it does not format the Layer itself; colors,
			// font and opacity are then set explicitly.
			super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setFont(list.getFont());
			setOpaque(true);
			
			if (value == null) {
				setText("NO CANDIDATE LAYER");
				return this;
			}
			Layer layer = (Layer) value;
			String text = String.format("%d: %s", layer.getOrder(), layer.getName());
			setText(text);
			// set icon (color icon)
			ViewColorizer colorizer = getViewColorizer(layer.getDb());
			// No icon when the database has no design or the colorizer returns no color for the
			// layer.
			APatternColor c = colorizer == null ? null : colorizer.getColor(null, layer, true);
			if (c != null)
				setIcon(new AColorIcon(16, 16, c.getColor()));
			else
				setIcon(null);
			return this;
		}
		
	}
	
	/**
	 * Backs the layer list. Each change fires the matching interval event so the JList repaints.
	 */
	protected static class LayerListModel extends AbstractListModel<Layer> {
		protected ArrayList<Layer> mLayers = new ArrayList<>();

		@Override
		public int getSize() {
			return mLayers.size();
		}

		@Override
		public Layer getElementAt(int index) {
			return mLayers.get(index);
		}

		public void clear() {
			int size = mLayers.size();
			// Returning early on an empty list avoids firing a removal for the range 0..-1. With 3
			// layers, the range 0..2 is reported.
			if (size == 0)
				return;
			mLayers.clear();
			fireIntervalRemoved(this, 0, size - 1);
		}

		public void addLayer(Layer l) {
			// Appends at the end, so the added range is the old size on both ends.
			int index = mLayers.size();
			mLayers.add(l);
			fireIntervalAdded(this, index, index);
		}
		
	}
	
	/**
	 * Creates a layer when given null and edits the given layer otherwise. The substrate
	 * constructor shows the substrate and checks name uniqueness against it. The validator
	 * constructor leaves mSubstrate null and relies on the predicate.
	 */
	public static class EditLayerDlg extends DesignDialog {
		protected static final double DEFAULT_HEIGHT = 10;
		
		protected Substrate mSubstrate;
		protected Predicate<String> mNameValidator = null;
		protected Layer mLayer;
		/**
		 * Used only when creating; the Add button sets it before showing the dialog.
		 */
		protected int mNewLayerOrder = -1;
		/**
		 * Set only by the OK handler when something is actually written; doModal returns it.
		 */
		protected boolean mSavedData = false;
		protected JTextField mTxtLayerName;
		protected JComboBox<LayerType> mCboType;
		protected JTextField mTxtHeight;
		
		public EditLayerDlg(Component owner, Substrate substrate, Layer layer) {
			super(substrate.getDb(), owner);
			if (layer != null)
				setTitle(String.format("Edit Layer '%s'", layer.getName()));
			else
				setTitle(String.format("Create Layer in Substrate '%s'", substrate.getName()));
			mSubstrate = substrate;
			init(layer);
		}
		
		public EditLayerDlg(Component owner, Db db, Layer layer, Predicate<String> nameValidator) {
			super(db, owner);
			mNameValidator = nameValidator;
			init(layer);
		}

		public void init(Layer layer) {
			mLayer = layer;
			GridBagManager l = GridBagManager.layout(this);
			// Heights are shown in user units via getUnitDist and converted back with fromUser
			// into long database units when saved.
			l.pushFill("Layer");
			if (mSubstrate != null) {
				l.add("Substrate:");
				JLabel substrateLabel = new JLabel(mSubstrate.getName(), 
						DbExplorerPanel.getIconForSubstrate(mSubstrate),
						JLabel.LEFT);
				l.add(substrateLabel);
				l.newline();
			}
			
			l.add("Name:");
			mTxtLayerName = l.add(new JTextField(20), FILLX_REMAINX);
			l.newline();
			l.add("Type");
			mCboType = l.add(new JComboBox(LayerType.values()));
			l.newline();
			l.add("Height:");
			mTxtHeight = l.add(new JTextField(10));
			l.addFillY();
			l.popNl();
			l.pushFillXRemainX();
			l.addFillX();
			JButton btnOk = l.add(new JButton("OK"));
			JButton btnCancel = l.add(new JButton("Cancel"));
			l.pop();
			
			btnOk.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Invalid input keeps the dialog open so the user can correct it.
						if (!validateData())
							return;
						
						if (mLayer == null) {
							String name = mTxtLayerName.getText();
							LayerType type = (LayerType)mCboType.getSelectedItem();
							long height = getUnitDist().fromUser(AFieldValidator.getDouble(mTxtHeight, DEFAULT_HEIGHT));
							// The height is formatted with an L suffix so the command receives a
							// long literal.
							Cp.exec("Layer.create(curDb(), \"%s\", \"%s\", \"%s\", %dL, %d)", 
									escapeCmdStr(mSubstrate.getName()), escapeCmdStr(name), type.name(), height, mNewLayerOrder);
							mSavedData = true;
						} else {
							String newName = mTxtLayerName.getText();
							LayerType newType = (LayerType)mCboType.getSelectedItem();
							long newHeight = getUnitDist().fromUser(AFieldValidator.getDouble(mTxtHeight, DEFAULT_HEIGHT));
							// For a layer stored in a database, only changed properties are sent,
							// each as its own command addressed by substrate and layer name. If
							// nothing differs, mSavedData stays false even though the dialog
							// closes.
							if (mLayer.getDb() != null) {
								if (!newName.equals(mLayer.getName())) {
									Cp.exec("Layer.get(curDb(), \"%s\", \"%s\").setName(\"%s\")", 
											escapeCmdStr(mSubstrate.getName()), escapeCmdStr(mLayer.getName()), escapeCmdStr(newName));
									mSavedData = true;
								}
								if (newType != mLayer.getType()) {
									Cp.exec("Layer.get(curDb(), \"%s\", \"%s\").setType(\"%s\")", 
											escapeCmdStr(mSubstrate.getName()), escapeCmdStr(mLayer.getName()), newType.name());
									mSavedData = true;
								} 
								if (newHeight != mLayer.getHeight()) {
									Cp.exec("Layer.get(curDb(), \"%s\", \"%s\").setHeight(%dL)", 
											escapeCmdStr(mSubstrate.getName()), escapeCmdStr(mLayer.getName()), newHeight);
									mSavedData = true;
								}
							} else {
								// A layer with no database is updated directly on the object and
								// always counts as saved.
								mLayer.setName(newName);
								mLayer.setType(newType);
								mLayer.setHeight(newHeight);
								mSavedData = true;
							}
						}
						UIUtil.closeWindow(EditLayerDlg.this);
					}
			});
			
			if (mLayer != null) {
				mTxtLayerName.setText(mLayer.getName());
				mCboType.setSelectedItem(mLayer.getType());
				mTxtHeight.setText(getUnitDist().toUserStr(mLayer.getHeight()));
			} else
				mTxtHeight.setText(Double.toString(DEFAULT_HEIGHT));
			
			// Escape or Cancel closes without touching mSavedData, so doModal reports false.
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
			pack();
			setMinimumSize(getPreferredSize());
			UIUtil.center(this);
		}
		
		/**
		 * Setting modal before showing makes setVisible block until the dialog closes, so the
		 * returned flag reflects the user's choice.
		 */
		public boolean doModal() {
			setModal(true);
			setVisible(true);
			return mSavedData;
		}
		
		public void setNewLayerOrder(int o) { mNewLayerOrder = o; }
		
		public Layer getLayer() {
			return mLayer;
		}
		
		protected boolean validateData() {
			try {
				validateText(mTxtLayerName);
				validateDouble(mTxtHeight);
				
				String newLayerName = mTxtLayerName.getText();
				// The duplicate check applies when creating, when the layer has no database, or
				// when the name changed, so an existing layer keeping its own name passes. A name
				// conflicts if the substrate already has a layer by that name or the predicate
				// rejects it.
				if ((mLayer == null || mLayer.getDb() == null ||
						!newLayerName.equals(mLayer.getName())) && 
						((mSubstrate != null && mSubstrate.getLayer(newLayerName) != null) ||
						(mNameValidator != null && !mNameValidator.test(newLayerName))))
					throw createException("already in use", "Layer Name", null, mTxtLayerName);
			} catch (AFieldValidationException ex) {
				// The field validators throw AFieldValidationException on bad input; it is turned
				// into a false result here.
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Returns null when the database has no design; otherwise returns the colorizer stored in the
	 * design settings under "ViewColorizer".
	 */
	public static ViewColorizer getViewColorizer(Db db) {
		validateNotNull(db);
		Design design = Design.getDesign(db, false);
		if (design == null)
			return null;
		else
			return (ViewColorizer)DesignSettings.get(design, "ViewColorizer", ViewColorizer.class);
	}
	
	public static boolean getLayerVisible(Layer l) {
		validateNotNull(l);
		ViewColorizer colorizer = getViewColorizer(l.getDb());
		// Without a colorizer, every layer reads as hidden.
		if (colorizer == null)
			return false;
		ViewColorizer.Key key = colorizer.getLayerKey(l, true);
		assert key != null;
		return colorizer.getDisplay(null, key);
	}
	
	/**
	 * Runs through command strings built in this file (class name plus ".setLayerVisible(curDb(),
	 * key, flag)"), so its name and parameters must match them. Returns false when the key string
	 * names no layer.
	 */
	public static boolean setLayerVisible(Db db, String layerKeyStr, boolean visible) {
		validateNotNull(db);
		Layer l = db.getByKeyStr(Layer.class, layerKeyStr);
		if (l == null)
			return false;
		LayerCommands.setLayerVisible(l, visible);
		return true;
	}

	/**
	 * Same as above but scoped to a device path; false if either the layer or the path cannot be
	 * resolved.
	 */
	public static boolean setLayerVisible(Db db, String layerKeyStr, String path, boolean visible) {
		validateNotNull(db);
		Layer l = db.getByKeyStr(Layer.class, layerKeyStr);
		DevicePath dp = DevicePath.fromString(db, path);
		if (l == null || dp == null)
			return false;
		LayerCommands.setLayerVisible(l, visible, dp);
		return true;
	}

	public static void toggleLayerVisible(Layer l) {
		try (DbHistory.DbTransaction txn = DbHistory.newDbTransaction(l.getDb(), "Layer Visible")) {
			// Reads the current state and sends its inverse, e.g. a visible layer gets false,
			// inside a transaction named "Layer Visible".
			boolean visible = !getLayerVisible(l);
			Cp.exec("%s.setLayerVisible(curDb(), \"%s\", %b)", LayerUI.class.getName(), l.getKeyStr(), visible);
		}
	}
	
	/**
	 * Opens a color chooser preset to the layer's current color. It returns false, with no change,
	 * when there is no colorizer or the user cancels. A chosen color is sent as a string through
	 * LayerCommands.setLayerColor inside a transaction.
	 */
	public static boolean changeLayerColor(Layer l) {
		validateNotNull(l);
		ViewColorizer colorizer = getViewColorizer(l.getDb());
		if (colorizer == null)
			return false;
			
		ViewColorizer.Key key = colorizer.getLayerKey(l, true);
		String title = String.format("%s Color", colorizer.getDescription(key));
		AColorChooserDlg dlg = AColorChooserDlg.createDialog(OrbitIO.getMainWindow(), 
				title, colorizer.findColor(null, key));
		Color newColor = dlg.doModal();
		if (newColor == null)
			return false;
		try (DbHistory.DbTransaction txn = DbHistory.newDbTransaction(l.getDb(), "Change Layer Color")) {
			Cp.exec("%s.setLayerColor(\"%s\", \"%s\")", LayerCommands.class.getName(), 
					l.getKeyStr(), AUtil.colorToString(newColor));
		}
		return true;
	}
	
	public static void editLayer(Layer l) {
		EditLayerDlg eld = new EditLayerDlg(OrbitIO.getMainWindow(), l.getSubstrate(), l);
		// The view is refreshed only when the dialog saved a change.
		if (eld.doModal())
			OrbitIO.getApp().refreshCurrentView();
	}
	
	/**
	 * True when every layer already has visState, and also for an empty sequence.
	 */
	private static boolean allLayersVisibleState(Iterable<Layer> layers, boolean visState) {
		for (Layer l : layers) {
			if (getLayerVisible(l) != visState)
				return false;
		}
		return true;
	}
	
	/**
	 * Sets many layers to one visibility. The layers are copied at construction, and the action
	 * starts disabled if none would change; that check is not repeated later.
	 */
	public static class ActionSetAllLayersVisible extends AbstractAction {
		protected List<Layer> mLayers;
		protected boolean mVisible;
		protected Runnable mCallback;
		
		public ActionSetAllLayersVisible(String name, Iterable<Layer> layers, boolean visible, Runnable callback) {
			super(name);
			mLayers = Lists.newLinkedList(layers);
			mVisible = visible;
			mCallback = callback;
			if (allLayersVisibleState(mLayers, visible))
				setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean modified = false;
			for (Layer l : mLayers) {
				// Only layers whose state differs get a command, so the callback and refresh run
				// only when at least one layer changed.
				if (getLayerVisible(l) == !mVisible) {
					Cp.exec("%s.setLayerVisible(curDb(), \"%s\", %b)", 
							LayerUI.class.getName(), l.getKeyStr(), mVisible);
					modified = true;
				}
			}
			if (modified) {
				if (mCallback != null)
					mCallback.run();
				OrbitIO.getApp().refreshCurrentView();
			}
		}
	}
	
	public static class ActionToggleLayerVisibility extends AbstractAction {
		protected Layer mLayer;
		protected Runnable mCallback;
		
		public ActionToggleLayerVisibility(Layer l, Runnable callback) {
			// The label is fixed from the state at construction: "Turn off" if the layer is
			// visible, otherwise "Turn on".
			super(String.format("Turn %s Layer '%s'", getLayerVisible(l)? "off" : "on", l.getName()));
			mLayer = l;
			mCallback = callback;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			toggleLayerVisible(mLayer);
			OrbitIO.getApp().refreshCurrentView();
			if (mCallback != null)
				mCallback.run();
		}
	}
	
	/**
	 * Menu action that opens the color chooser for one layer through changeLayerColor.
	 */
	public static class ActionSetLayerColor extends AbstractAction {
		protected Layer mLayer;
		
		public ActionSetLayerColor(Layer l) {
			super(String.format("Set Color for Layer '%s'...", l.getName()));
			mLayer = l;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			changeLayerColor(mLayer);
		}
	}
	
	/**
	 * Menu action that opens the edit dialog for one layer through editLayer.
	 */
	public static class ActionEditLayer extends AbstractAction {
		protected Layer mLayer;
		
		public ActionEditLayer(Layer l) {
			super(String.format("Edit Layer '%s'...", l.getName()));
			mLayer = l;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editLayer(mLayer);
		}
	}
	
	/**
	 * Clears the display settings stored at mPath on the current colorizer, for one layer or for
	 * every layer of the path's substrate. The action is disabled for an empty path. This is done
	 * directly on the colorizer, not through Cp.exec.
	 */
	public static class ActionInheritParentView extends AbstractAction {
		protected Layer mLayer; // null for all layers under the path
		protected DevicePath mPath;
		
		public ActionInheritParentView(Layer l, DevicePath path) {
			super("Inherit Setting from Parent");
			setEnabled(!path.isEmpty());
			mPath = path;
			mLayer = l;
		}

		public ActionInheritParentView(DevicePath path) {
			this(null, path);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ViewColorizer vc = OrbitIO.getCurColorizer();
			if (mLayer != null)
				vc.removeDisplayInfo(mPath, vc.getLayerKey(mLayer, true));
			else {
				Substrate sub = mPath.getSubstrate();
				for (Layer l : sub.getLayers())
					vc.removeDisplayInfo(mPath, vc.getLayerKey(l, true));
			}
		}
	}
}

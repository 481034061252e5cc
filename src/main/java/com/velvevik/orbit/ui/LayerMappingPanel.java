/*
 * Lets the user pair each layer in a "From" list with a layer in a "To" list, and keeps the result
 * in a map keyed by the left layer. The overlay and the connection manager share one ListMapper,
 * so lines drawn between the lists and the links the user makes both read and write the same
 * mMappings. The right list can also hold pending new layers with no Db, which the user can create
 * from the left context menu and then reorder, edit or remove. Every mapping change publishes an
 * Rx event. Setting either list's layers clears all mappings, so set the layers before adding
 * mappings.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.ImmutableMap;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.LayerListRenderer;
import com.velvevik.acl.ui.AFillLayout;
import com.velvevik.acl.ui.AListConnectionManager;
import com.velvevik.acl.ui.AListConnectionOverlay;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Component for creating/managing layer mapping.
 * <p>
 * Also responsible for maintaining actual mapping HashMap.
 * </p>
 */
public class LayerMappingPanel extends JLayeredPane {
	/**
	 * Used only to open the edit dialog for a pending new layer.
	 */
	protected Db mDb;
	protected JPanel mMain = new JPanel();
	protected AListConnectionOverlay<Layer, Layer> mGlass;
	/**
	 * Each left layer maps to at most one right layer, but several left layers may share one right
	 * layer; a missing or null value shows as "will be ignored" in the status text.
	 */
	protected HashMap<Layer, Layer> mMappings = new HashMap<Layer, Layer>();
	protected boolean mAllowCreate = false;
	/**
	 * Right-list layers added through addRightLayer and not yet removed; the left menu uses it to
	 * hide "Create layer" once the left layer already points at one of them.
	 */
	protected HashSet<Layer> mRightNew = new HashSet<Layer>();
	protected JList<Layer> mLstLeft = new JList<Layer>();
	protected JList<Layer> mLstRight = new JList<Layer>();
	protected JLabel mLblLayerMapStatus = new JLabel();

	public LayerMappingPanel(Db db) {
		mDb = db;
		setLayout(new AFillLayout());
		add(mMain);
		// The main panel sits on the default layer and the overlay one layer above it, so
		// connection lines paint over both lists.
		setLayer(mMain, DEFAULT_LAYER.intValue());

		GridBagManager l = new GridBagManager(mMain);
		l.push("Layer Mapping", GridBagManager.FILLALL_REMAINX);
		l.add("From", GridBagManager.LEFT.insetVert(0));
		l.add("To", GridBagManager.LEFT.insetVert(0));
		l.newline();
		l.add(new JScrollPane(mLstLeft), GridBagManager.FILLALL);
		mLstLeft.setCellRenderer(new LayerListRenderer());
		l.add(new JScrollPane(mLstRight), GridBagManager.FILLALL);
		mLstRight.setCellRenderer(new LayerListRenderer());
		l.newline();
		l.add(mLblLayerMapStatus, GridBagManager.FILLX_REMAINX);
		l.pop();

		mLstLeft.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Starting the right list with an empty LayerListModel lets the casts in addRightLayer,
		// addMapping and the drop code succeed before setRightLayers is ever called.
		mLstRight.setModel(new LayerListModel(AEmptyItr.<Layer>create()));
		mLstRight.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// One mapper instance is shared by the overlay and the connection manager, so both use
		// this panel's mMappings.
		ListMapper listMapper = new ListMapper();

		//Transparent overlay drawing the connections between the two lists, placed above the main panel
		mGlass = new AListConnectionOverlay<Layer, Layer>(mLstLeft, mLstRight, listMapper);
		mGlass.setOpaque(false);
		add(mGlass);
		setLayer(mGlass, DEFAULT_LAYER.intValue() + 1);

		//Connection manager handles user interaction for connecting list items
		AListConnectionManager<Layer, Layer> lcm = new AListConnectionManager<Layer, Layer>(mLstLeft, mLstRight, listMapper) {
			@Override
			protected void updateStatus() {
				Layer layerL = mLstLeft.getSelectedValue();
				// With nothing selected on the left, the right selection and the status text are
				// cleared together.
				if (layerL == null) {
					mLstRight.setSelectedIndex(-1);
					LayerMappingPanel.this.setLayerMapStatus(null);
					return;
				}

				Layer layerR = LayerMappingPanel.this.getRightMapped(layerL);
				LayerMappingPanel.this.setLayerMapStatus(layerR == null
						? String.format("Layer '%s' will be ignored.", layerL.getName())
						: String.format("Layer '%s' will be mapped to '%s'.", layerL.getName(), layerR.getName()));

				// Repaint so the overlay redraws the connection for the new selection.
				LayerMappingPanel.this.repaint();
			}
		};

		//APopupMenuProvider specifies how "popup" menu is created/invoked via right clicking
		UIUtil.installPopupMenu(mLstLeft, mLeftContextMenuProvider);
		UIUtil.installPopupMenu(mLstRight, mRightContextMenuProvider);

		setLayerMapStatus("Drag and drop or click/double-click to set matching layers");

		// Connection drops are tried through the superclass first; otherwise the handler accepts
		// its own Layer flavor to reorder pending layers within the right list.
		mLstRight.setTransferHandler(lcm.new TransferHandlerRight() {
			DataFlavor mFlavor = new DataFlavor(Layer.class, "Layer");
			DataFlavor[] mFlavors = new DataFlavor[] { mFlavor };

			@Override
			public boolean canImport(TransferSupport support) {
				if (super.importData(support)) {
					// ON mode targets a row for a connection, while INSERT mode places the drop
					// between rows for reordering.
					mLstRight.setDropMode(DropMode.ON);
					return true;
				}

				if (support.isDataFlavorSupported(mFlavor)) {
					mLstRight.setDropMode(DropMode.INSERT);
					return true;
				}

				mLstRight.setDropMode(DropMode.ON);
				return false;
			}

			@Override
			public boolean importData(TransferSupport support) {
				if (super.importData(support))
					return true;

				if (!support.isDataFlavorSupported(mFlavor))
					return false;

				Layer dragLayer = null;
				try {
					dragLayer = (Layer) support.getTransferable().getTransferData(mFlavor);
				} catch (Exception e) {
					ALog.logWarn(e, "Error getting transfer data.");
					return false;
				}

				LayerListModel lm = (LayerListModel) mLstRight.getModel();
				JList.DropLocation dropLoc = (JList.DropLocation) support.getDropLocation();
				int idx = dropLoc.getIndex();
				// An index of -1 means append after the last row.
				if (idx == -1)
					idx = lm.getSize();

				int oldIdx = lm.indexOf(dragLayer);
				if (oldIdx >= 0) {
					lm.removeItem(oldIdx);
					// Removing the item first shifts later rows up. For example, in [A,B,C],
					// dragging A (old index 0) to insert index 2 removes A to give [B,C], lowers
					// idx to 1 and inserts to give [B,A,C].
					if (oldIdx <= idx)
						--idx;
				}
				lm.addItem(idx, dragLayer);

				mLstRight.setSelectedValue(dragLayer, true);
				repaint();

				return true;
			}

			/** Only pending new layers (not yet in a DB) can be dragged */
			Layer getDragLayer() {
				Layer val = mLstRight.getSelectedValue();
				return (val != null && val.getDb() == null) ? val : null;
			}

			@Override
			public int getSourceActions(JComponent c) {
				return LINK;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				final Layer l = getDragLayer();
				// Returning a null transferable means Swing starts no drag.
				if (l == null)
					return null;
				return new Transferable() {
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return mFlavors;
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						// Compares by identity with this handler's own flavor instance, so only
						// drags from this handler match.
						return (flavor == mFlavor);
					}

					@Override
					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						if (flavor != mFlavor)
							throw new UnsupportedFlavorException(flavor);
						return l;
					}
				};
			}
		});
	}

	/** If true, enables dragging in the "to" layer mapping list */
	public void setAllowCreate(boolean allowCreate) {
		// The flag only toggles dragging on the right list; nothing else in this class reads it.
		mAllowCreate = allowCreate;
		mLstRight.setDragEnabled(allowCreate);
	}
	public boolean getAllowCreate() { return mAllowCreate; }

	/** Assigns layers to "from" layer mapping list */
	public void setLeftLayers(Stream<Layer> layers) {
		// Old mappings refer to layers that may no longer be listed, so they are dropped and
		// listeners are notified before the model is replaced.
		clearMappings();
		mLstLeft.setModel(new LayerListModel(layers));
	}

	/** Assigns layers to "to" layer mapping list */
	public void setRightLayers(Stream<Layer> layers) {
		clearMappings();
		mLstRight.setModel(new LayerListModel(layers));
	}

	public void setLeftLayers(Substrate substrate) {
		// Substrate layers are ordered with Layer.TopFirstSort.
		setLeftLayers(substrate.getLayers().stream().sorted(Layer.TopFirstSort));
	}

	public void setRightLayers(Substrate substrate) {
		setRightLayers(substrate.getLayers().stream().sorted(Layer.TopFirstSort));
	}

	public void addRightLayer(Layer l) {
		((LayerListModel) mLstRight.getModel()).addItem(l);
		mRightNew.add(l);
	}

	public void removeRightLayer(Layer rl) {
		LayerListModel llm = (LayerListModel) mLstRight.getModel();
		int idx = llm.indexOf(rl);
		if (idx >= 0)
			llm.removeItem(idx);
		mRightNew.remove(rl);
		// Any left layers that pointed at the removed layer lose their mapping, and one event
		// fires for each.
		removeMappingsForRight(rl);
	}

	/** Returns "from" layers in the same order as they show up in the layer mapping panel */
	public Stream<Layer> getLeftLayers() {
		return AStream.of(0, mLstLeft.getModel().getSize() - 1, mLstLeft.getModel()::getElementAt);
	}

	/** Returns "to" layers in the same order as they show up in the layer mapping panel */
	public Stream<Layer> getRightLayers() {
		return AStream.of(0, mLstRight.getModel().getSize() - 1, mLstRight.getModel()::getElementAt);
	}

	public void clearMappings() {
		mMappings.clear();
		fireMappingsChanged();
	}

	/**
	 * A null name stands for a null layer. A name is matched to the first layer in list order
	 * whose name is equal, and if a non-null name matches no layer, nothing changes and no event
	 * fires. For example, ("M1", null) maps M1 to null, which marks it ignored, while ("M1", "X")
	 * with no X on the right does nothing.
	 */
	public void addMapping(String leftName, String rightName) {
		//Retrieve layers by name
		Layer left = (leftName == null)
				? null
				: getLeftLayers().filter(l -> l != null && AUtil.equals(l.getName(), leftName)).findFirst().orElse(null);
		Layer right = (rightName == null)
				? null
				: getRightLayers().filter(l -> l != null && AUtil.equals(l.getName(), rightName)).findFirst().orElse(null);

		if ((leftName != null && left == null) || (rightName != null && right == null))
			return;

		addMapping(left, right);
	}

	public void addMapping(Layer left, Layer right) {
		// put replaces any earlier target of this left layer. A layer not yet in a list model is
		// appended to it, so the overlay can find both ends.
		mMappings.put(left, right);

		LayerListModel leftLayers = (LayerListModel) mLstLeft.getModel();
		if (!leftLayers.contains(left))
			leftLayers.addItem(left);

		LayerListModel rightLayers = (LayerListModel) mLstRight.getModel();
		if (!rightLayers.contains(right))
			rightLayers.addItem(right);

		//Fire update events
		fireMappingsChanged();
	}

	public void removeMappingForLeft(Layer left) {
		// Removes the entry itself rather than storing null.
		mMappings.remove(left);
		fireMappingsChanged();
	}

	public void removeMappingsForRight(Layer right) {
		// The keys are collected first because removeMappingForLeft changes mMappings, which would
		// break a stream that is still iterating its entry set.
		getLeftMapped(right).collect(Collectors.toList()).forEach(this::removeMappingForLeft);
	}

	public ImmutableMap<Layer, Layer> getMappings() {
		// A snapshot: later edits to the panel do not change the returned map.
		return ImmutableMap.copyOf(mMappings);
	}

	/**
	 * Returns null both for an unmapped layer and for one explicitly mapped to null.
	 */
	public Layer getRightMapped(Layer left) {
		return mMappings.get(left);
	}

	public Stream<Layer> getLeftMapped(Layer right) {
		// Matches the right layer by identity, not by equality.
		return mMappings.entrySet().stream().filter(entry -> entry.getValue() == right).map(Map.Entry::getKey);
	}

	protected void setLayerMapStatus(String s) {
		mLblLayerMapStatus.setText(s);
	}

	/** Creates index into connection data using two JLists */
	protected class ListMapper implements AListConnectionOverlay.ListItemMapper<Layer, Layer> {
		@Override
		public int getRightListIndex(int leftIndex) {
			Layer left = mLstLeft.getModel().getElementAt(leftIndex);
			Layer right = getRightMapped(left);
			// -1 tells the overlay there is no line to draw for this left row.
			return (right == null)
					? -1
					: ((LayerListModel) mLstRight.getModel()).indexOf(right);
		}

		@Override
		public void put(Layer l, Layer r) {
			// Routes connections made through the overlay or manager into addMapping, so list
			// updates and change events happen as for programmatic mappings.
			addMapping(l, r);
		}
	}

	/** Default implementation for JList used to pick from layers in a DB */
	protected static class LayerListModel extends AListModel<Layer> {
		public LayerListModel(Iterable<Layer> layers) {
			// Items are added in iteration order.
			layers.forEach(this::addItem);
		}

		public LayerListModel(Stream<Layer> layers) {
			layers.forEach(this::addItem);
		}

		public LayerListModel(Substrate s) {
			this(s.getLayers().stream().sorted(Layer.TopFirstSort));
		}
	}

	/**
	 * When right clicking on left list, will provide option to ignore connections.
	 */
	protected UIUtil.APopupMenuProvider mLeftContextMenuProvider = new UIUtil.APopupMenuProvider() {
		public JPopupMenu getMenu(Component c, int x, int y) {
			JList<?> lst = (JList<?>) c;
			int idx = lst.locationToIndex(new Point(x, y));
			// A click that hits no item gives no menu.
			if (idx < 0)
				return null;

			final Layer l = (Layer) lst.getModel().getElementAt(idx);
			JPopupMenu menu = new JPopupMenu(l.getName());

			//If current layer already has a mapping, give option to ignore that
			if (getRightMapped(l) != null) {
				menu.add(new AbstractAction(String.format("Ignore layer '%s'", l.getName())) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Removing the entry makes the left layer show as ignored.
						removeMappingForLeft(l);
						repaint();
					}
				});
			}

			//"Create layer" only valid if this left layer is not already associated with a new layer
			//(in which case, you can edit/delete this layer from the right list) and name collision
			//doesn't exist.
			if (!mRightNew.contains(getRightMapped(l)) && !hasLayerNamed(mLstRight, l.getName())) {
				menu.add(new AbstractAction(String.format("Create layer '%s'", l.getName())) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Creates a same-named layer with a null first argument, lists it as
						// pending on the right and maps the left layer to it.
						Layer rl = Layer.create(null, l.getName());
						addRightLayer(rl);
						addMapping(l, rl);
						repaint();
					}
				});
			}

			// Null means no option applies, for example an unmapped left layer "M2" when the right
			// list already has an "M2".
			if (menu.getComponentCount() > 0)
				return menu;
			return null;
		}
	};

	/**
	 * When right clicking on a pending new layer in the right list, allows you to move, edit or remove it.
	 */
	protected UIUtil.APopupMenuProvider mRightContextMenuProvider = new UIUtil.APopupMenuProvider() {
		public JPopupMenu getMenu(Component c, int x, int y) {
			JList<?> lst = (JList<?>) c;
			int idx = lst.locationToIndex(new Point(x, y));
			if (idx < 0)
				return null;
			final LayerListModel lm = (LayerListModel) lst.getModel();

			final Layer rl = lm.getElementAt(idx);
			JPopupMenu menu = new JPopupMenu(rl.getName());

			//Options available for new layers only
			if (rl.getDb() == null) {
				// Move up is offered only below the first row, and move down only above the last
				// row.
				if (idx > 0) {
					menu.add(new AbstractAction(String.format("Move up", rl.getName())) {
						@Override
						public void actionPerformed(ActionEvent e) {
							// idx is the row captured when the menu was built.
							Layer layer = (Layer) lm.removeItem(idx);
							lm.addItem(idx - 1, layer);
							repaint();
						}
					});
				}
				if (idx < lm.getSize() - 1) {
					menu.add(new AbstractAction(String.format("Move down", rl.getName())) {
						@Override
						public void actionPerformed(ActionEvent e) {
							Layer layer = (Layer) lm.removeItem(idx);
							lm.addItem(idx + 1, layer);
							repaint();
						}
					});
				}

				menu.add(new AbstractAction(String.format("Edit pending new layer '%s'...", rl.getName())) {
					@Override
					public void actionPerformed(ActionEvent e) {
						Map<String, Layer> curLayers = getRightLayers().collect(Collectors.toMap(Layer::getName, Function.identity()));

						//Name is OK if no other layer in the right list uses it
						Predicate<String> newNameValidator = newName -> {
							Layer curLayer = curLayers.get(newName);
							// A name is valid if no right layer uses it or if only rl itself uses
							// it, so keeping the current name is allowed.
							return curLayer == null || curLayer == rl;
						};

						LayerUI.EditLayerDlg dlg = new LayerUI.EditLayerDlg(LayerMappingPanel.this, mDb, rl, newNameValidator);
						// Repaint only when the dialog is confirmed.
						if (dlg.doModal())
							repaint();
					}
				});

				menu.add(new AbstractAction(String.format("Remove pending new layer '%s'", rl.getName())) {
					@Override
					public void actionPerformed(ActionEvent e) {
						removeMappingsForRight(rl);
						removeRightLayer(rl);
						repaint();
					}
				});
			}

			if (menu.getComponentCount() > 0)
				return menu;
			return null;
		}
	};

	protected PublishSubject<Void> mMappingsChangedSubject = PublishSubject.create();

	/** Issues event whenever layer mappings change */
	public Observable<Void> observeMappings() { return mMappingsChangedSubject; }

	/** Notifies observers that layer mappings changed */
	public void fireMappingsChanged() {
			// The null payload carries no data; subscribers only learn that the mappings changed.
			mMappingsChangedSubject.onNext(null);
	}

	private boolean hasLayerNamed(JList<Layer> l, String name) {
		// Exact, case-sensitive name comparison over every row of the given list.
		return AStream.of(0, l.getModel().getSize() - 1, l.getModel()::getElementAt)
				.map(Layer::getName)
				.filter(curName -> curName.equals(name))
				.findAny()
				.isPresent();
	}

	public void logMappings() {
		// Writes one log line per mapping; a null target is logged as null.
		getMappings().forEach((a, b) -> ALog.logInfo("%s -> %s", a.getName(), (b == null ? null : b.getName())));
	}
}

/*
 * A modal Swing dialog that hosts a JavaFX scene for browsing the via pad templates of one
 * substrate. It shows them in a table beside a cross-section diagram of that substrate's layers.
 * Picking a substrate, or any change to the table's item list, rebuilds the diagram from the
 * table's current items, so the table is the single source for both views. Toolbar buttons and row
 * double-clicks open PadStackDlg or run a script-driven via generator. Closing those dialogs, or
 * finishing generation, schedules a refresh on the JavaFX thread.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.jfxui.SubstrateChooser;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.wb_route.PadStackDlg;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class EditViaUI extends AJFXDesignDialog {
	private static final String ACTION_TITLE = "Vias Table";
	private static final String DIALOG_TITLE = "Via Table Editor";
	private static final Color ROUTE_LAYER_COLOR = Color.CHOCOLATE;
	private static final Color CUT_LAYER_COLOR = Color.GREEN;
	private static final Color ARTWORK_LAYER_COLOR = Color.DIMGRAY;
	private static final Color PAD_FILL_COLOR = Color.ORANGE;
	private static final Color PAD_STROKE_COLOR = Color.BLACK;

	private static final double LAYER_RECTANGLE_HEIGHT = 20;
	private static final double LAYER_NUM_WIDTH = 30;
	private static final double PAD_WIDTH = LAYER_RECTANGLE_HEIGHT;

	/**
	 * Preselected substrate handed to SubstrateChooser; it is null when the dialog comes from
	 * getAction().
	 */
	private Substrate mInitSubstrate;

	public static Action getAction() {
		return getAction(null);
	}

	/**
	 * OrbitIO's main window and current design are looked up each time the action fires, not when
	 * the action is built. isEnabled applies the same two checks that createDialog repeats with
	 * log messages.
	 */
	public static Action getAction(Substrate initSubstrate) {
		return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), initSubstrate);
			}

			@Override
			public boolean isEnabled() {
				return super.isEnabled()
						&& OrbitIO.getCurDb() != null
						&& OrbitIO.getCurDb().getObjects(Layer.class).hasNext();
			}
		};
	}

	public static EditViaUI createDialog(Window owner, Db db) {
		return createDialog(owner, db, null);
	}

	/**
	 * Logs and returns null when no design is open or the design has no Layer, so callers must
	 * handle null. Before the dialog is built, validateLayerOrder runs on every substrate of the
	 * design. Because the dialog is application-modal, setVisible(true) blocks until it is closed,
	 * so the returned dialog has already been dismissed.
	 */
	public static EditViaUI createDialog(Window owner, Db db, Substrate initSubstrate) {
		if (db == null) {
			ALog.logError("No design is open.");
			return null;
		}
		if (!db.getObjects(Layer.class).hasNext()) {
			ALog.logError("No layer in the current design. Create a layer before edit via");
			return null;
		}
		Substrate.getSubstrates(db).forEach(Substrate::validateLayerOrder);

		EditViaUI dlg = new EditViaUI(owner, db, initSubstrate);
		dlg.setVisible(true);
		return dlg;
	}

	private EditViaUI(Window owner, Db db, Substrate initSubstrate) {
		super(db, owner, DIALOG_TITLE, Dialog.ModalityType.APPLICATION_MODAL);
		// initSceneGraph reads mInitSubstrate, so it is assigned before init() is called.
		mInitSubstrate = initSubstrate;
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new EditViaPanel();
	}

	private class EditViaPanel extends AJFXPanel {
		private static final int PANEL_WIDTH = 800;
		private static final int PANEL_HEIGHT = 400;

		private SubstrateChooser mSubstrateBox;
		private Toolbar mToolbar;
		private SubstrateCanvas mSubstrateCanvas;
		private ViaTableView mViaTableView;

		public EditViaPanel() {
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}

		@Override
		protected Parent initSceneGraph() {
			// From top to bottom the layout is the chooser, the toolbar, a split pane that takes
			// all spare height (table on the left, scrollable diagram on the right), and the close
			// row.
			VBox rootBox = new VBox(5d);

			mSubstrateBox = new SubstrateChooser(EditViaUI.this.getDb(), mInitSubstrate);
			rootBox.getChildren().add(mSubstrateBox);

			mToolbar = new Toolbar();
			rootBox.getChildren().add(mToolbar);

			SplitPane mainBox = new SplitPane();
			VBox.setVgrow(mainBox, Priority.ALWAYS);
			rootBox.getChildren().add(mainBox);

			// The table must exist before the canvas, because the SubstrateCanvas constructor
			// calls reload. Reload reads the table's items through getVias, and with the order
			// reversed mViaTableView would still be null.
			mViaTableView = new ViaTableView();
			mainBox.getItems().add(mViaTableView);

			mSubstrateCanvas = new SubstrateCanvas();
			ScrollPane scrollPane = new ScrollPane();
			scrollPane.setContent(mSubstrateCanvas);
			mainBox.getItems().add(scrollPane);
			
			// A substrate change reloads the table and then the canvas. The item-list listener
			// also rebuilds the canvas whenever the table's items change.
			mSubstrateBox.setOnAction(e -> refresh());
			mViaTableView.addItemListChangeListener(e -> mSubstrateCanvas.reload());

			rootBox.getChildren().add(new CloseHBox(EditViaUI.this));

			return rootBox;
		}

		private Substrate getSelectedSubstrate() {
			return mSubstrateBox.getSelectedSubstrate();
		}

		/**
		 * Called from Swing-thread callbacks, such as a window closing or auto-generation, so that
		 * the scene graph is only touched on the JavaFX application thread.
		 */
		private void refreshLater() {
			Platform.runLater(this::refresh);
		}

		private void refresh() {
			// Runs before the canvas reload, because the canvas takes its column count and its via
			// columns from the table's items.
			mViaTableView.reloadItems();
			mSubstrateCanvas.reload();
		}

		/**
		 * PadStackDlgなどの外部Modalダイアログを閉じた時、レイヤの変更をEditViaダイアログに反映させるためのWindowListener。
		 */
		private WindowAdapter newCloseRefreshWindowListener() {
			return new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					refreshLater();
				}
			};
		}

		/**
		 * Route, Signal, Power, Mixed, Cut and Dielectric layers count. Any other type is left out
		 * of both the diagram and the via test in isVia.
		 */
		private boolean isDrawLayer(Layer layer) {
			Layer.LayerType type = layer.getType();
			return type == Layer.LayerType.Route
					|| type == Layer.LayerType.Signal
					|| type == Layer.LayerType.Power
					|| type == Layer.LayerType.Mixed
					|| type == Layer.LayerType.Cut
					|| type == Layer.LayerType.Dielectric;
		}

		private class Toolbar extends HBox {
			private Toolbar() {
				getChildren().add(newCreateNewPadBtn());
				getChildren().add(newAutoCreateViaBtn());
			}

			private AJFXButton newCreateNewPadBtn() {
				String title = "Edit padstack";
				AJFXButton btn = new AJFXButton(OrbitJFXImages.EDIT, title);
				btn.transparentBorder();
				btn.setOnAction(e -> showPadStackDlg());
				return btn;
			}

			private void showPadStackDlg() {
				PadStackDlg dlg = PadStackDlg.createDialog(EditViaUI.this, getSelectedSubstrate());
				dlg.addWindowListener(newCloseRefreshWindowListener());
			}

			private AJFXButton newAutoCreateViaBtn() {
				String title = "Auto-create via pads";
				AJFXButton btn = new AJFXButton(OrbitJFXImages.ADD_ROWS, title);
				btn.transparentBorder();
				// Generation runs on the Swing thread, then the view is refreshed on the JavaFX thread.
				btn.setOnAction(e -> SwingUtilities.invokeLater(() -> {
					cpAutoCreateVia();
					refreshLater();
				}));
				return btn;
			}

			private void cpAutoCreateVia() {
				// The three script commands run inside one DbTransaction labelled for the history.
				// Try-with-resources closes the transaction even if a command throws. CpHelper
				// turns the selected substrate into a script expression for the generator's
				// constructor, and the temporary _viaGenerator variable is unset afterwards.
				try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(EditViaUI.this.getDb(), "Auto-create via pads")) {
					Cp.exec("_viaGenerator = new com.velvevik.orbit.automation.ViaGenerator(%s)",
							CpHelper.getObjCmdStr(getSelectedSubstrate()));
					Cp.exec("_viaGenerator.execute()");
					Cp.exec("unset(\"_viaGenerator\");");
				}
			}
		}

		private class SubstrateCanvas extends GridPane {
			/**
			 * Grid row of each drawn layer. initLayers fills it and the via drawing reads it, so
			 * reload clears it and must run initLayers before intiVias.
			 */
			private Map<Layer, Integer> mLayer2GridY = new HashMap<>();

			public SubstrateCanvas() {
				reload();
			}

			public void reload() {
				mLayer2GridY.clear();
				getChildren().clear();
				initLayers();
				intiVias();
			}

			private void initLayers() {
				setHgap(5d);
				setVgap(3d);
				setPadding(new Insets(5d));

				int i = 1; // starts from 1. because col0 is for layer name.
				// The span is at least 5 columns even with fewer vias. With 3 vias the span is 5
				// and the width is 30*5 + 5*5 = 175. With 8 vias it is 30*8 + 5*8 = 280. Each
				// layer strip therefore covers every via column.
				int columnSpan = Math.max(getViaCount(), 5);
				double rectangleWidth = LAYER_NUM_WIDTH * columnSpan + getHgap() * columnSpan;
				for (Layer l : getDrawLayers()) {
					// Layer Name
					Label layerNameLabel = new Label(l.getName());
					layerNameLabel.setMinWidth(Control.USE_PREF_SIZE);
					add(layerNameLabel, 0, i);
					// Layer Rectangle
					Rectangle r1 = new Rectangle(rectangleWidth, LAYER_RECTANGLE_HEIGHT);
					r1.setFill(getRectColor(l));
					add(r1, 1, i, columnSpan, 1);
					// Save GridY
					mLayer2GridY.put(l, i);

					i++;
				}
			}

			/**
			 * Drawable layers are sorted with TopFirstSort, so grid row 1 holds the top layer.
			 * With no substrate selected the list is empty and no rows are drawn.
			 */
			private List<Layer> getDrawLayers() {
				Substrate selectedSubstrate = getSelectedSubstrate();
				if (selectedSubstrate == null) {
					return Collections.emptyList();
				}
				return selectedSubstrate.getLayers().stream()
						.filter(layer -> isDrawLayer(layer))
						.sorted(Layer.TopFirstSort)
						.collect(Collectors.toList());
			}

			private void intiVias() {
				int padTIndex = 0;
				for (PadTemplate padT : getVias()) {
					// The number label in row 0 shows the zero-based position of the template in
					// the table's current order.
					int gridX = padTIndex + 1; // starts from 1. because col0 is for labels.
					// Pad Template Number
					Label numLabel = new Label(Integer.toString(padTIndex));
					numLabel.setMinWidth(LAYER_NUM_WIDTH);
					numLabel.setAlignment(Pos.CENTER);
					GridPane.setHalignment(numLabel, HPos.CENTER);
					add(numLabel, gridX, 0);
					// Trough-hole
					drawTroughRect(gridX, padT);
					// Pad
					drawPadRect(gridX, padT);

					padTIndex++;
				}
			}

			/**
			 * Adds one pad rectangle for each layer of the template that has a grid row; layers
			 * that are not drawn are skipped. The width comes from getPadWidth: 20 on routing
			 * types and 10 on Cut or Dielectric.
			 */
			private void drawPadRect(int i, PadTemplate padT) {
				for (Layer l : padT.getLayers()) {
					Integer layerIndex = mLayer2GridY.get(l);
					if (layerIndex == null) {
						continue;
					}
					Rectangle r = new Rectangle(getPadWidth(l), LAYER_RECTANGLE_HEIGHT);
					r.setFill(PAD_FILL_COLOR);
					r.setStroke(PAD_STROKE_COLOR);
					GridPane.setHalignment(r, HPos.CENTER);
					add(r, i, layerIndex);
				}
			}

			private double getPadWidth(Layer layer) {
				Layer.LayerType type = layer.getType();
				switch (type) {
					case Route:
					case Signal:
					case Power:
					case Mixed:
						return PAD_WIDTH;
					case Cut:
					case Dielectric:
						return PAD_WIDTH / 2;
					default:
						return 0;
				}
			}

			/**
			 * Spans from the top routable layer's row to the bottom one's; both layers must have
			 * rows in mLayer2GridY. For example, top row 2 and bottom row 5 give diffOrder 4 and h
			 * = 20*4 + 3*3 = 89. That covers four strips and the three gaps between them, with a
			 * width of 20/3.
			 */
			private void drawTroughRect(int i, PadTemplate padT) {
				Layer topLayer = padT.getTopRoutableLayer();
				int topLayerY = mLayer2GridY.get(topLayer);
				Layer botLayer = padT.getBottomRoutableLayer();
				int botLayerY = mLayer2GridY.get(botLayer);
				int diffOrder = botLayerY - topLayerY + 1;
				double h = LAYER_RECTANGLE_HEIGHT * diffOrder + getVgap() * (diffOrder - 1);
				Rectangle r = new Rectangle(PAD_WIDTH / 3, h);
				r.setFill(PAD_FILL_COLOR);
				r.setStroke(PAD_STROKE_COLOR);
				GridPane.setHalignment(r, HPos.CENTER);
				add(r, i, topLayerY, 1, diffOrder);
			}

			private Color getRectColor(Layer layer) {
				Layer.LayerType type = layer.getType();
				switch(type) {
				case Route:
				case Signal:
				case Power:
				case Mixed:
					return ROUTE_LAYER_COLOR;
				case Cut:
				case Dielectric:
					return CUT_LAYER_COLOR;
				default:
					return ARTWORK_LAYER_COLOR;
				}
			}

			private int getViaCount() {
				return getVias().size();
			}

			private List<PadTemplate> getVias() {
				// Returns the table's live items, so the diagram shows the same templates in the
				// same order as the table.
				return mViaTableView.getVias();
			}
		}

		private class ViaTableView extends EditorTableView<PadTemplate> {
			public ViaTableView() {
				// Selection is a single whole row. The sort comparator matches the order built in
				// getItemList.
				getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
				getSelectionModel().setCellSelectionEnabled(false);
				setRowFactory();
				setSortedComparator(PadTemplate.TopLayerSorter.reversed());
				reloadItems();
			}

			public List<PadTemplate> getVias() {
				return getItems();
			}

			@Override
			protected void initHeader() {
				initNumCol();
				initNameCol();
				initPadLayer();
			}

			private void initNumCol() {
				addNewRowNumCol();
			}

			private void initNameCol() {
				EditorTableColumn<String> col = addNewEditorTableColumn("Name", n -> n, PadTemplate::getName);
				col.setCellValueFactory(col.newReadOnlyStringFactory());
			}

			/**
			 * Top and Bottom are created as nested columns under this "Pad Layer" header, which is
			 * added to the table once both children are set up.
			 */
			protected void initPadLayer() {
				TableColumn<PadTemplate, String> layerCol = new TableColumn<>("Pad Layer");
				initTopLayerCol(layerCol);
				initBotLayerCol(layerCol);
				getColumns().add(layerCol);
			}

			private void initTopLayerCol(TableColumn<PadTemplate, String> layerCol) {
				EditorTableColumn<Layer> col = addNewEditorTableColumn("Top", Layer::getName, PadTemplate::getTopRoutableLayer, layerCol);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(col.newValueTextCellFactory());
			}

			private void initBotLayerCol(TableColumn<PadTemplate, String> layerCol) {
				EditorTableColumn<Layer> col = addNewEditorTableColumn("Bottom", Layer::getName, PadTemplate::getBottomRoutableLayer, layerCol);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(col.newValueTextCellFactory());
			}

			@Override
			protected void bindKeys() {
			}

			@Override
			protected List<PadTemplate> getItemList() {
				Substrate s = getSelectedSubstrate();
				if (s == null) {
					return Collections.emptyList();
				}
				return EditViaUI.this.getDb().getObjects(PadTemplate.class).stream()
						.filter(padT -> padT.getSubstrate() == s)
						.filter(this::isVia)
						.sorted(PadTemplate.TopLayerSorter.reversed())
						.collect(Collectors.toList());
			}

			/**
			 * A template counts as a via only if it has more than one drawable layer. For example,
			 * pads on two routing layers and one cut layer give 3, which is a via, while a pad on
			 * a single layer gives 1, which is not.
			 */
			private boolean isVia(PadTemplate padT) {
				return padT.getLayers().stream()
						.filter(layer -> isDrawLayer(layer))
						.count() > 1;
			}

			private void setRowFactory() {
				// A primary-button double-click on a non-empty row opens PadStackDlg for that
				// row's template. The listener refreshes the table and diagram after the dialog
				// closes.
				setRowFactory(tv -> {
					TableRow<PadTemplate> row = new TableRow<>();
					row.setOnMouseClicked(event -> {
						if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !row.isEmpty()) {
							PadTemplate padT = row.getItem();
							PadStackDlg dlg = PadStackDlg.createDialog(EditViaUI.this, getSelectedSubstrate(), padT);
							dlg.addWindowListener(newCloseRefreshWindowListener());
						}
					});
					return row;
				});
			}
		}
	}
}

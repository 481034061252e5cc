/*
 * Shows a docked side panel that lists attribute sub-panels for the first selected or highlighted
 * database object, followed by the objects that object leads to, such as a net's device template
 * and that template's substrate. Static listeners, added once through registerDockingUI, react to
 * selection changes, current-database changes, the end of coalesced transactions and highlights,
 * and pass the chosen HierInst to the workspace's panel instance. The instance keeps the target in
 * mHierInst and rebuilds mDetail on the JavaFX thread through addDbObjectNode, which picks a
 * create*Stack chain by the object's type. Swing revalidation is then queued on the event dispatch
 * thread. A toolbar toggle switches the stacking layout and rebuilds the pane.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.action.CAction;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPortShape;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.side_panels.sel_option.DesignPanel;
import com.velvevik.orbit.ui.side_panels.sel_option.DevPanel;
import com.velvevik.orbit.ui.side_panels.sel_option.DevTemplatePanel;
import com.velvevik.orbit.ui.side_panels.sel_option.LayerPanel;
import com.velvevik.orbit.ui.side_panels.sel_option.NetPanel;
import com.velvevik.orbit.ui.side_panels.sel_option.ObstaclePanel;
import com.velvevik.orbit.ui.side_panels.sel_option.PinTemplatePanel;
import com.velvevik.orbit.ui.side_panels.sel_option.PortTemplatePanel;
import com.velvevik.orbit.ui.side_panels.sel_option.StackLayout;
import com.velvevik.orbit.ui.side_panels.sel_option.SubstratePanel;
import com.velvevik.orbit.ui.side_panels.sel_option.TermPanel;

import java.awt.Dimension;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Border;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

public class EditAttributePanel extends AJFXPanel {
	private static final String NAME = "Attribute Editor";
	
	/**
	 * Guards registerDockingUI so the factory and listeners are added only once. It stays false
	 * when no workspace exists yet, so a later call can retry.
	 */
	private static boolean isRegistered =  false;
	
	/**
	 * Builds the dockable for a given id. It sits at the west of the base area with a quarter of
	 * its width, is titled with NAME and a 16x16 icon, and cannot be closed by the user.
	 */
	private static SingleCDockableFactory attrEditorDockableFactory = (String id)->{
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id, new CAction[0]);
		dockable.setLocation(CLocation.base().normalWest(0.25));
		dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.INFORMATION, 16, 16));
		dockable.setTitleText(NAME);
		dockable.setCloseable(false);
		return dockable;
	};  
	
	/**
	 * Returns without marking registration when getWorkspace() is null, so it only takes effect
	 * once the workspace exists. On success the factory is registered under this class's name, and
	 * the view, current-database and highlight listeners are each added exactly once.
	 */
	public static void registerDockingUI() {
		if (isRegistered) return;
		OrbitIO app = OrbitIO.getApp();
		OrbitGuiWS ws = app.getWorkspace();
		if (ws == null) return;
		CControl dockControl = ws.getDockingController();
		dockControl.addSingleDockableFactory(EditAttributePanel.class.getName(),
				attrEditorDockableFactory);
		
		// Switching views installs selection and history listeners on the new view's database. It
		// then refreshes with null, which makes addDbObjectNode fall back to the current design.
		// Opening a view only installs the listeners.
		ViewAdapter viewListener = new ViewAdapter() {
			public void activeViewChanged(AAppView oldView, AAppView newView) {
				installListeners(newView == null ? null : newView.getDb());
				tryRefresh(null);
			}

			public void viewOpened(AAppView view) {
				installListeners(view.getDb());
			}
		};
		ws.addViewListener(viewListener);
		isRegistered = true;
		app.addCurrentDbListener(sCurDbListener);
		DbObjectHighlighter.addHighlightListener(sHighlightListener);
	}
	
	
	
	/**
	 * Null or closed databases are skipped. The selection listener is only added when the database
	 * has a design selection, while the history listener is added for every open database.
	 */
	private static void installListeners(Db db) {
		if (db == null || db.closed()) return;
		if (Design.getSelection(db) != null) {
			Design.getSelection(db).addSelectionListener(sSelListener);
		}
		db.getHistory().addListener(sDbTransListener);
	}
	
	/**
	 * Shows the first HierInst of the current selection. It does nothing while a transaction is
	 * being coalesced, so the intermediate states of a grouped edit are never shown;
	 * sDbTransListener calls it again once coalescing ends. An empty selection leaves the panel's
	 * content as it was.
	 */
	private static void tryRefresh() {
		Db db = OrbitIO.getCurDb();
		if (db == null || db.getHistory().inTransactionCoalesce()) return;
		Design design = Design.getDesign(db);
		if (design == null) return;
		Selection sel = design.getCurSelection();
		IterableIterator<HierInst<DbObject>> allHierInsts = sel.getAllHierInsts();
		HierInst<DbObject> hierInst = (!allHierInsts.hasNext()) ? null : allHierInsts.next();
		if (hierInst != null) {
			tryRefresh(hierInst);
		}
	}
	
	/**
	 * Forwards to the workspace's panel and does nothing while the workspace has no panel.
	 */
	private static void tryRefresh(HierInst<DbObject> hierInst) {
		OrbitIO app = OrbitIO.getApp();
		OrbitGuiWS ws = app.getWorkspace();
		EditAttributePanel editor = ws.getEditAttributePanel();
		if (editor != null) {
			editor.refresh(hierInst);
		}
	}
	
	protected static final Selection.SelectionListener sSelListener = e -> tryRefresh();
	protected static final OrbitApp.CurrentDbListener sCurDbListener = e -> tryRefresh();
	/**
	 * Refreshes only when coalescing switches off, so there is one refresh per finished grouped
	 * transaction.
	 */
	protected static final DbHistory.Listener sDbTransListener = new DbHistory.ListenerAdapter() {
		public void coalesceChange(boolean newCoalesceState) {
			if (newCoalesceState == false) {
				tryRefresh();
			}
		}
	};
	protected static final DbObjectHighlighter.HighlightListener sHighlightListener = new DbObjectHighlighter.HighlightListener() {
		@Override
		public void highlight(DbObjectHighlighter highlighter) {
			// Only the first highlighted object is shown, and clear() leaves the panel's content
			// unchanged.
			Optional<HierInst<DbObject>> hierObj = highlighter.getHighlights().findFirst();
			if (hierObj.isPresent()) {
				tryRefresh(hierObj.get());
			}
		}

		@Override
		public void clear(DbObjectHighlighter highlighter) {
		}
	};
	
	/**
	 * Handed to each sub-panel as it is built. It starts as HORIZONTAL, matching the toolbar
	 * button that is selected at start.
	 */
	private StackLayout.LAYOUT mLayoutType = StackLayout.LAYOUT.HORIZONTAL;
	private HierInst<DbObject> mHierInst;
	private Pane mContentPane;
	/**
	 * Holds the stacked sub-panels. It is replaced on each layout change, and relayout() must then
	 * put the new pane into the scroll pane.
	 */
	private Pane mDetail;
	private ToolBar mToolBar;
	/**
	 * True while an update is queued on the FX thread. It is written both from the caller's thread
	 * and from the FX task.
	 */
	private boolean isUpdating = false;
	
	public EditAttributePanel() {
		setName(NAME);
		setPreferredSize(new Dimension(800, 400));
		init();
	}
	
	/**
	 * Records the target and queues at most one update at a time. Calls that arrive while one is
	 * pending only change mHierInst. The queued task runs update() with the object from the call
	 * that queued it; update() posts refresh() to rebuild mDetail and then asks Swing to lay out
	 * and repaint this component.
	 */
	private void refresh(HierInst<DbObject> hierInst) {
		mHierInst = hierInst;
		// Only one pending update is queued on the FX thread at a time
		if (isUpdating == false) {
			isUpdating = true;
			Platform.runLater(()->{
				// Cleared before update() runs, so a request that arrives during the update queues
				// a fresh task.
				isUpdating = false;
				update(hierInst);
				// This component is a Swing container hosting the FX scene, so the validate,
				// revalidate and repaint calls run on the Swing event thread.
				SwingUtilities.invokeLater(()->{
					validate(); 
					revalidate(); 
					repaint();
				});
			});
		}
	}
	
	/**
	 * Creates the detail pane, the toolbar and the root VBox. It queues a first fill of mDetail,
	 * places the toolbar and scroll pane, and returns mContentPane as the scene root.
	 */
	@Override
	protected Parent initSceneGraph() {
		mDetail = createLayoutPane(mLayoutType);
		mToolBar = new ToolBar();
		mContentPane = new VBox(5);
		refresh();
		relayout();
		return mContentPane;
	}
	
	/**
	 * Rebuilds the root with the toolbar on top and a scroll pane below it that wraps the current
	 * mDetail. The scroll pane takes all spare vertical space and stretches its content to the
	 * viewport's width and height.
	 */
	private void relayout() {
		mContentPane.getChildren().clear();
		ScrollPane scrollPane = new ScrollPane(mDetail);
		VBox.setVgrow(scrollPane, Priority.ALWAYS);
		scrollPane.setFitToWidth(true);
		scrollPane.setFitToHeight(true);
		mContentPane.getChildren().addAll(mToolBar, scrollPane);
	}
	
	private void createDesignStack(Design design) {
		if (design == null) return;
		mDetail.getChildren().add(new DesignPanel(design, mLayoutType));
	}
	
	/**
	 * Each create*Stack method adds a panel for its own object and then recurses to a related
	 * object. For example, a Device yields Device, DeviceTemplate and, unless the template is a
	 * GROUP, Substrate panels.
	 */
	private void createDevStack(DevicePath path, Device dev) {
		if (dev == null) return;
		mDetail.getChildren().add(new DevPanel(dev, mLayoutType));
		createDevTemplateStack(path, dev.getTemplate());
	}
	
	private void createDevTemplateStack(DevicePath path, DeviceTemplate devT) {
		if (devT == null) return;
		mDetail.getChildren().add(new DevTemplatePanel(devT, mLayoutType));
		// GROUP templates get no substrate panel.
		if (devT.getType() != DeviceTemplate.Type.GROUP) {
			createSubstrateStack(path, devT.getSubstrate());
		}
	}
	
	private void createNetStack(DevicePath path, Net net) {
		if (net == null) return;
		mDetail.getChildren().add(new NetPanel(net, mLayoutType));
		createDevTemplateStack(path, net.getDeviceTemplate());
	}
	
	/**
	 * A Term yields four panels in order: Term, Net, the net's DeviceTemplate and, for non-GROUP
	 * templates, its Substrate.
	 */
	private void createTermStack(DevicePath path, Term term) {
		if (term == null) return;
		mDetail.getChildren().add(new TermPanel(term, mLayoutType));
		createNetStack(path, term.getNet());
	}
	
	private void createLayerStack(Layer l, boolean expand) {
		if (l == null) return;
		mDetail.getChildren().add(new LayerPanel(l, mLayoutType));
		// expand is false when the layer belongs to a port shape, because the port template chain
		// follows it instead of the substrate.
		if (expand) createSubstrateStack(null, l.getSubstrate());
	}
	
	private void createSubstrateStack(DevicePath path, Substrate s) {
		if (s == null) return;
		mDetail.getChildren().add(new SubstratePanel(s, mLayoutType));
	}
	
	/**
	 * Fallback for types that addDbObjectNode does not match: a label naming the object's type.
	 */
	private void createAlertStack(DbObject obj) {
		if (obj == null) return;
		mDetail.getChildren().add(new Label(
			String.format("Unsupport %s type.", obj.getTypeName())));
	}
	
	/**
	 * Shows the pin template, then its net chain of Net, DeviceTemplate and Substrate.
	 */
	private void createPinTemplateStack(DevicePath path, PinTemplate pt) {
		mDetail.getChildren().add(new PinTemplatePanel(pt, mLayoutType));
		createNetStack(path, pt.getNet());
	}
	
	/**
	 * Shows the port, then the chain of its pin template.
	 */
	private void createPortTemplateStack (DevicePath path, PortTemplate port) {
		mDetail.getChildren().add(new PortTemplatePanel(port, mLayoutType));
		createPinTemplateStack(path, port.getPinTemplate());
	}
	
	private void createObstacleStack(DevicePath path, Obstacle obs) {
		mDetail.getChildren().add(new ObstaclePanel(obs, mLayoutType));
		createDevTemplateStack(path, obs.getDeviceTemplate());
	}
	
	/**
	 * Both layouts stack sub-panels in a VBox; only the spacing differs, 5 for VERTICAL and 0
	 * otherwise.
	 */
	private static Pane createLayoutPane(StackLayout.LAYOUT layoutType) {
		return (layoutType == StackLayout.LAYOUT.VERTICAL) ? new VBox(5) : new VBox(0);
	}
	
	/**
	 * Sets the target and queues a rebuild on the FX thread. Unlike refresh(HierInst), it does not
	 * ask Swing to revalidate.
	 */
	public void update(HierInst<DbObject> hier) {
		mHierInst = hier;
		refresh();
	}
	
	/**
	 * A null target or null object falls back to the current design, with a path rooted at it.
	 * Objects whose database is closed or is not the current one are ignored, which leaves mDetail
	 * empty because refresh() has already cleared it. PinInstance, Wire, Metal, Bundle and
	 * PadTemplate have no panel of their own and show their template or substrate chain instead.
	 */
	private void addDbObjectNode(HierInst<DbObject> hier) {
		DevicePath path = (hier == null) ? null : hier.getPath();
		DbObject dbo = (hier == null) ? null : hier.getDbObject();
		if (dbo == null && OrbitIO.getCurDb() != null) {
			Design design = OrbitIO.getCurDesign();
			path = new DevicePath(design);
			dbo = design;
		}
		if (dbo == null || dbo.getDb() == null || dbo.getDb().closed()) return;
		if (dbo.getDb() != OrbitIO.getCurDb()) return;
		if (dbo instanceof Design) {
			createDesignStack((Design)dbo);
		} else if (dbo instanceof Device) {
			createDevStack(path, (Device)dbo);
		} else if (dbo instanceof DeviceTemplate) {
			createDevTemplateStack(path, (DeviceTemplate)dbo);
		} else if (dbo instanceof Net) {
			createNetStack(path, (Net)dbo);
		} else if (dbo instanceof Term) {
			createTermStack(path, (Term)dbo);
		} else if (dbo instanceof Substrate) {
			createSubstrateStack(path, (Substrate)dbo);
		} else if (dbo instanceof PinInstance) {
			createPinTemplateStack(path, ((PinInstance)dbo).getPinTemplate());
		} else if (dbo instanceof PinTemplate) {
			createPinTemplateStack(path, (PinTemplate)dbo);
		} else if (dbo instanceof PortTemplate) {
			createPortTemplateStack(path, (PortTemplate)dbo);
		} else if (dbo instanceof Wire) {
			createDevTemplateStack(path, ((Wire)dbo).getDeviceTemplate());
		} else if (dbo instanceof Metal) {
			createDevTemplateStack(path, ((Metal)dbo).getDeviceTemplate());
		} else if (dbo instanceof Bundle) {
			createDevTemplateStack(path, ((Bundle)dbo).getTemplate());
		} else if (dbo instanceof PadTemplate) {
			createSubstrateStack(path, ((PadTemplate)dbo).getSubstrate());
		} else if (dbo instanceof Obstacle) {
			createObstacleStack(path, (Obstacle)dbo);
		} else if (dbo instanceof LayerShape && HierPortShape.class.isInstance(hier)) {
			HierPortShape hpshape = HierPortShape.class.cast(hier);
			createLayerStack(hpshape.getLayer(), false);
			createPortTemplateStack(path, (PortTemplate)hpshape.getOwner());
			
		} else if (dbo instanceof Layer) {
			createLayerStack((Layer)dbo, true);
		} else {
			createAlertStack(dbo);
		}
	}
	
	/**
	 * Clears mDetail and refills it on the FX thread. An exception while building is logged at
	 * debug level and leaves whatever panels were already added.
	 */
	private void refresh() {
		Platform.runLater(()->{
			mDetail.getChildren().clear();
			try {
				addDbObjectNode(mHierInst);
			} catch (Exception e) {
				ALog.logDebug("Refresh 'Attribute Editor' failed");
			}
		});
	}
	
	/**
	 * Two toggle buttons in one group choose the layout. Each button carries its LAYOUT value as
	 * user data, so the listener reads the choice without knowing which button fired.
	 */
	private class ToolBar extends HBox {
		public ToolBar() {
			super(0);
			ToggleGroup group = new ToggleGroup();
			ToggleButton horizontalButton = new ToggleButton();
			ToggleButton verticalButton = new ToggleButton();
			horizontalButton.setBorder(Border.EMPTY);
			verticalButton.setBorder(Border.EMPTY);
			
			horizontalButton.setToggleGroup(group);
			horizontalButton.setGraphic(new ImageView(JFXUtil.getFxImage(OrbitIcons.VIEW_VERTICAL)));
			horizontalButton.setUserData(StackLayout.LAYOUT.HORIZONTAL);
			horizontalButton.setSelected(true);
			
			verticalButton.setToggleGroup(group);
			verticalButton.setGraphic(new ImageView(JFXUtil.getFxImage(OrbitIcons.VIEW_HORIZONTAL)));
			verticalButton.setUserData(StackLayout.LAYOUT.VERTICAL);
			
			getChildren().addAll(horizontalButton, verticalButton);
			setAlignment(Pos.CENTER_LEFT);
			
			group.selectedToggleProperty().addListener((ov, oldVal, newVal) -> {
				// Clicking the already selected button deselects it; keep the current layout
				if (newVal == null) return;
				// Sub-panels receive the layout when they are constructed, so a layout change
				// needs a new pane. relayout() wraps that pane in the scroll pane, and refresh()
				// refills it.
				mLayoutType = (StackLayout.LAYOUT) newVal.getUserData();
				mDetail = createLayoutPane(mLayoutType);
				relayout();
				refresh();
			});
		}
	}
}

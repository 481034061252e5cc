/*
 * Shows a JUNG graph of GPVertex and GPEdge objects under a toolbar for picking a layout,
 * switching the mouse mode and zooming. setLayouts builds a Viewer for the chosen layout, attaches
 * the graph mouse, wraps the viewer in a zoom scroll pane and only then builds the toolbar,
 * because the mode buttons read the viewer's graph mouse. Choosing another layout in the combo box
 * animates the vertices from the old layout to the new one. The Viewer's transformers take labels,
 * paint and icons from each vertex and edge, and VertexRenderer draws an ellipse sized from the
 * icon with the icon centered on top.
 */
package com.velvevik.acl.ui.graph;

import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractModalGraphMouse;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.layout.LayoutTransition;
import edu.uci.ics.jung.visualization.renderers.BasicVertexRenderer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;
import edu.uci.ics.jung.visualization.util.Animator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

public class AGraphPanel extends JPanel
{
	public static class GPVertex
	{
		/**
		 * setLoc copies coordinates into this same object, so a reference returned by getLoc keeps
		 * reflecting later moves.
		 */
		protected Point2D loc = new Point2D.Double(0, 0);

		/**
		 * Label, paint and icon all return null at this level; the viewer's transformers hand
		 * these values straight to JUNG.
		 */
		public String getLabel()
		{
			return null;
		}

		public Paint getPaint()
		{
			return null;
		}

		public Icon getIcon()
		{
			return null;
		}

		public Point2D getLoc()
		{
			return loc;
		}

		public void setLoc(Point2D loc)
		{
			// Copies values rather than storing the argument, so a null loc throws a
			// NullPointerException.
			this.loc.setLocation(loc);
		}

	}

	public static class GPEdge
	{
		public static enum Type
		{
			SOLID, DOTTED
		};

		/**
		 * The no-argument constructor sets SOLID.
		 */
		Type mType;

		public GPEdge()
		{
			this(Type.SOLID);
		}

		public GPEdge(Type type)
		{
			mType = type;
		}

		public String getLabel()
		{
			return null;
		}

		public Type getType()
		{
			return mType;
		}
	}

	public static final Icon ICON_ZOOMIN = OrbitIcons.ZOOM_IN;
	public static final Icon ICON_ZOOMOUT = OrbitIcons.ZOOM_OUT;
	public static final Icon ICON_NAVIGATE = OrbitIcons.NAVIGATE;
	/**
	 * Loaded as a resource relative to this class through getIcon below, unlike the other icons,
	 * which come from OrbitIcons.
	 */
	public static final Icon ICON_PICKANDMOVE = getIcon("res/iconPickAndMove.png");
	public static final Icon ICON_OPTIONS = OrbitIcons.COG;

	protected JPanel mViewContainer;
	protected JPanel mViewControlsContainer;
	protected Viewer mViewer;
	/**
	 * Stays null until the first createViewControls call, and getSelectedLayout returns null while
	 * it does.
	 */
	protected JComboBox<Layout<GPVertex, GPEdge>> mLayoutSelector;

	public AGraphPanel(Layout<GPVertex, GPEdge>[] layouts)
	{
		GridBagManager layout = new GridBagManager(this);
		mViewContainer = new JPanel(new BorderLayout());
		mViewControlsContainer = new JPanel(new BorderLayout());
		layout.add(mViewControlsContainer, GridBagManager.FILLX.noInsets());
		layout.newline();
		layout.add(mViewContainer, GridBagManager.FILLALL.noInsets());
		setLayouts(layouts);
	}

	/** Sets the layouts and rebuilds the viewer and its controls */
	public void setLayouts(Layout<GPVertex, GPEdge>[] layouts)
	{
		// Defaults to the first layout, so an empty array throws ArrayIndexOutOfBoundsException.
		Layout<GPVertex, GPEdge> layout = layouts[0];
		Layout<GPVertex, GPEdge> prevLayout = getSelectedLayout();
		// On the constructor's call the selector is still null, so the first layout is used. On
		// later calls the first new layout whose class equals the old selection's class wins, even
		// at another index: a previous FRLayout selection picks the FRLayout instance in the new
		// array.
		if (mLayoutSelector != null && prevLayout != null)
		{
			// Just update the layouts and try to select the same layout if possible
			for (Layout<GPVertex, GPEdge> l : layouts)
			{
				if (!(l.getClass() == prevLayout.getClass()))
					continue;
				layout = l;
				break;
			}
		}

		// Both containers are emptied before the rebuild so the old viewer and toolbar don't
		// remain beside the new ones.
		mViewContainer.removeAll();
		mViewControlsContainer.removeAll();

		mViewer = createViewer(layout);
		// Must happen before createViewControls, because createModeControl casts
		// mViewer.getGraphMouse().
		mViewer.setGraphMouse(createGraphMouse());
		GraphZoomScrollPane panel = new GraphZoomScrollPane(mViewer);
		panel.setBorder(BorderFactory.createEtchedBorder());
		mViewContainer.add(panel);
		// createViewControls also replaces mLayoutSelector with a new combo box for these layouts.
		mViewControlsContainer.add(createViewControls(layouts, layout));
		if (getParent() != null)
			getParent().validate(); // Revalidate since the content has changed
	}

	/**
	 * Overridable so a subclass can supply its own Viewer configuration.
	 */
	protected Viewer createViewer(Layout<GPVertex, GPEdge> layout)
	{
		return new Viewer(layout);
	}

	protected static void initViewControlButton(AbstractButton btn, Icon icon, String tip, ActionListener l)
	{
		btn.setIcon(icon);
		btn.setToolTipText(tip);
		btn.addActionListener(l);
		UIUtil.makeToolBarButton(btn);
	}

	protected static JButton createViewControlButton(Icon icon, String tip, ActionListener l)
	{
		JButton btn = new JButton();
		initViewControlButton(btn, icon, tip, l);
		return btn;
	}

	protected static JToggleButton createViewControlToggleButton(Icon icon, String tip, ActionListener l)
	{
		JToggleButton btn = new JToggleButton();
		initViewControlButton(btn, icon, tip, l);
		return btn;
	}

	protected JComponent createViewControls(Layout<GPVertex, GPEdge>[] layouts, Layout<GPVertex, GPEdge> selLayout)
	{
		JPanel pnl = new JPanel();
		GridBagManager layout = GridBagManager.layout(pnl);

		// One scaler is shared by both zoom buttons.
		ScalingControl scaler = new CrossoverScalingControl();

		layout.add("Layout:");
		// mLayoutSelector is assigned before the selection is set, so the combo's listener reads
		// this new box through getSelectedLayout.
		mLayoutSelector = layout.add(createLayoutSelector(layouts), GridBagManager.LEFT);
		if (selLayout != null)
			mLayoutSelector.setSelectedItem(selLayout);

		layout.add("Mode:");
		layout.add(createModeControl());
		
		layout.add("Zoom:");
		// Factors 1.1 and 1/1.1 are inverses, so zooming in and then out returns to the same
		// scale, always around the viewer's center.
		layout.add(createViewControlButton(ICON_ZOOMIN, "Zoom in", e -> scaler.scale(mViewer, 1.1f, mViewer.getCenter())
			), GridBagManager.LEFT.noInsets());
		layout.add(createViewControlButton(ICON_ZOOMOUT, "Zoom out", e -> scaler.scale(mViewer, 1 / 1.1f,
			mViewer.getCenter())), GridBagManager.LEFT.noInsets());

		// Pins the minimum size to the preferred size so the layout manager does not shrink the
		// toolbar.
		pnl.setMinimumSize(pnl.getPreferredSize());
		return pnl;
	}

	protected JComboBox<Layout<GPVertex, GPEdge>> createLayoutSelector(Layout<GPVertex, GPEdge>[] layouts)
	{
		JComboBox<Layout<GPVertex, GPEdge>> cbLayout = new JComboBox<>(layouts);
		// The listener ignores the event's item and reads the current selection, then animates to
		// it.
		cbLayout.addItemListener(e -> {
			Layout<GPVertex, GPEdge> layout = getSelectedLayout();
			setLayout(layout);
		});
		cbLayout.setRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Items are shown by their class's simple name, so two layouts of the same class
				// look identical.
				setText(value.getClass().getSimpleName());
				return this;
			}
		});
		return cbLayout;
	}

	public Layout<GPVertex, GPEdge> getSelectedLayout()
	{
		// With no selection the index is -1; for a box built from an array, the default combo
		// model returns null for it.
		return mLayoutSelector == null ? null : mLayoutSelector.getModel().getElementAt(
			mLayoutSelector.getSelectedIndex());
	}

	public void setLayout(Layout<GPVertex, GPEdge> lNew)
	{
		RenderContext<GPVertex, GPEdge> rc = mViewer.getRenderContext();
		Layout<GPVertex, GPEdge> lOld = mViewer.getGraphLayout();

		LayoutTransition<GPVertex, GPEdge> lt = new LayoutTransition<GPVertex, GPEdge>(mViewer, lOld, lNew);

		// The Animator runs the transition in steps after start() returns; the code below does not
		// wait for it.
		Animator animator = new Animator(lt);
		animator.start();
		// Resets pan and zoom so the new layout is shown unscaled and untranslated.
		rc.getMultiLayerTransformer().setToIdentity();
		mViewer.repaint();
	}

	protected DefaultModalGraphMouse<GPVertex, GPEdge> createGraphMouse()
	{
		OrbitGraphMouse gm = new OrbitGraphMouse();
		return gm;
	}

	/**
	 * The super constructor takes the zoom-in and zoom-out factors, matching the toolbar's 1.1
	 * steps.
	 */
	static class OrbitGraphMouse extends DefaultModalGraphMouse<GPVertex, GPEdge>
	{
		private OrbitTranslatingMousePlugin mTranslatingPlugin = new OrbitTranslatingMousePlugin();

		OrbitGraphMouse()
		{
			super(1 / 1.1f, 1.1f);
		}

		@Override
		protected void setPickingMode()
		{
			// The base mode switch changes the set of plugins, so the middle-button pan plugin is
			// added again after each switch and works in both modes.
			super.setPickingMode();
			add(mTranslatingPlugin);
		}

		@Override
		protected void setTransformingMode()
		{
			super.setTransformingMode();
			add(mTranslatingPlugin);
		}

	}

	static class OrbitTranslatingMousePlugin extends TranslatingGraphMousePlugin
	{
		OrbitTranslatingMousePlugin()
		{
			// Dragging with the middle button pans, leaving the left button to the current mode.
			super(InputEvent.BUTTON2_MASK); // Pan by middle button drag
		}
	}

	protected JComponent createModeControl()
	{
		// The cast only holds while the viewer's graph mouse is an AbstractModalGraphMouse, which
		// createGraphMouse provides.
		AbstractModalGraphMouse mgm = (AbstractModalGraphMouse)mViewer.getGraphMouse();
		JToggleButton tbPan = createViewControlToggleButton(ICON_NAVIGATE, "Pan View", e -> mgm
			.setMode(ModalGraphMouse.Mode.TRANSFORMING));
		JToggleButton tbPick = createViewControlToggleButton(ICON_PICKANDMOVE, "Pick and move vertices", e -> mgm
			.setMode(ModalGraphMouse.Mode.PICKING));
		ButtonGroup bg = new ButtonGroup();
		bg.add(tbPan);
		bg.add(tbPick);
		// doClick selects the button and fires its listener, so picking is the starting mode and
		// the toggle state matches it.
		tbPick.doClick();
		JPanel pnl = new JPanel();
		GridBagManager l = GridBagManager.layout(pnl);
		pnl.setBorder(BorderFactory.createEmptyBorder());
		l.add(tbPan, GridBagManager.LEFT.noInsets());
		l.add(tbPick, GridBagManager.LEFT.noInsets());
		return pnl;
	}

	/*******************
	 * INNERCLASS: Viewer
	 *****************/
	protected class Viewer extends VisualizationViewer<GPVertex, GPEdge>
	{
		public Viewer(Layout<GPVertex, GPEdge> layout)
		{
			super(layout);
			setBackground(Color.white);

			RenderContext<GPVertex, GPEdge> rc = getRenderContext();
			rc.setEdgeShapeTransformer(new EdgeShape.Line<GPVertex, GPEdge>());
			rc.setEdgeLabelTransformer(new EdgeNameLabeller());
			rc.setVertexLabelTransformer(new VertexNameLabeller());
			// Raw ConstantTransformer: every edge arrow is filled light gray.
			Transformer<GPEdge, Paint> arrowFill = new ConstantTransformer(Color.lightGray);
			rc.setArrowFillPaintTransformer(arrowFill);

			// Add paint to vertex
			rc.setVertexFillPaintTransformer(new VertexPaint());
			rc.setVertexIconTransformer(new VertexIcon());
			rc.setVertexShapeTransformer(new VertexShape());

			// Use a custom renderer with icon-shape hybrid
			getRenderer().setVertexRenderer(new VertexRenderer());

			// Tooltips reuse the label transformers, so a tooltip shows the same text as the
			// label.
			setVertexToolTipTransformer(new VertexNameLabeller());
			setEdgeToolTipTransformer(new EdgeNameLabeller());
		}
	}

	/**************************************
	 * INNERCLASS: EdgeNameLabeller
	 *************************************/
	protected static class EdgeNameLabeller implements Transformer<GPEdge, String>
	{
		public String transform(GPEdge e)
		{
			return e.getLabel();
		}
	}

	/**************************************
	 * INNERCLASS: VertexNameLabeller
	 *************************************/
	protected static class VertexNameLabeller implements Transformer<GPVertex, String>
	{
		public String transform(GPVertex v)
		{
			return v.getLabel();
		}
	}

	/**************************************
	 * INNERCLASS: VertexPaint
	 *************************************/
	protected static class VertexPaint implements Transformer<GPVertex, Paint>
	{
		public Paint transform(GPVertex v)
		{
			return v.getPaint();
		}
	}

	/**************************************
	 * INNERCLASS: VertexIcon
	 *************************************/
	protected static class VertexIcon implements Transformer<GPVertex, Icon>
	{
		public Icon transform(GPVertex v)
		{
			return v.getIcon();
		}
	}

	/**************************************
	 * INNERCLASS: VertexShape
	 *************************************/
	protected static class VertexShape implements Transformer<GPVertex, Shape>
	{
		public Shape transform(GPVertex v)
		{
			Icon icon = v.getIcon();
			if (icon == null)
				return null;
			// The ellipse is the icon size plus 5 and offset by one pixel: a 16x16 icon gives w =
			// h = 21 and bounds (-11.5, -11.5, 21, 21), centered at (-1, -1) around the vertex.
			int w = icon.getIconWidth() + 5;
			int h = icon.getIconHeight() + 5;
			return new Ellipse2D.Float(-w / 2f - 1, -h / 2f - 1, w, h);
		}
	}

	protected static class VertexRenderer extends BasicVertexRenderer<GPVertex, GPEdge>
	{
		@Override
		public void paintIconForVertex(RenderContext<GPVertex, GPEdge> rc, GPVertex v,
				Layout<GPVertex, GPEdge> layout)
		{
			// Converts the layout position into view coordinates through the LAYOUT layer, so pan
			// and zoom are applied.
			Point2D p = layout.transform(v);
			p = rc.getMultiLayerTransformer().transform(Layer.LAYOUT, p);
			float x = (float)p.getX();
			float y = (float)p.getY();

			GraphicsDecorator g = rc.getGraphicsContext();
			Transformer<GPVertex, Icon> vertexIconFunction = rc.getVertexIconTransformer();
			Icon icon = vertexIconFunction.transform(v);
			// Translate the vertex shape to the location of the vertex to be rendered
			Shape s = AffineTransform.getTranslateInstance(x, y).createTransformedShape(rc.getVertexShapeTransformer().transform(v));
			paintShapeForVertex(rc, v, s);
			if (icon != null)
			{
				// Centers the icon on the vertex: a 16-pixel-wide icon at x = 100 is drawn from x
				// = 92.
				int xLoc = (int)(x - (((double)icon.getIconWidth()) / 2));
				int yLoc = (int)(y - (((double)icon.getIconHeight()) / 2));
				icon.paintIcon(rc.getScreenDevice(), g.getDelegate(), xLoc, yLoc);
			}
		}
	}

	public static Icon getIcon(String name)
	{
		// Resolves the name relative to AGraphPanel's class through UIUtil.
		return UIUtil.getIcon(AGraphPanel.class, name);
	}
}

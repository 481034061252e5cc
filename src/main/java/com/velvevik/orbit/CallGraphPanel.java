/*
 * Shows a CallGraph's forest in a zoomable JUNG viewer, with a row of controls beneath it. The
 * constructor builds one layout object per entry of mLayoutNames up front and starts with the
 * first one. A combo box then animates the viewer between those layouts. Each vertex is drawn by
 * the nested transformers and renderer, which read the label, paint, icon and shape straight from
 * the vertex. The layout size is kept in step with the viewer in two places, the resize listener
 * and the layout switch, because the listener resizes only the active layout.
 */
package com.velvevik.orbit;

import com.velvevik.acl.ui.GridBagManager;

import edu.uci.ics.jung.algorithms.layout.BalloonLayout;
import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout2;
import edu.uci.ics.jung.algorithms.layout.KKLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.RadialTreeLayout;
import edu.uci.ics.jung.algorithms.layout.SpringLayout;
import edu.uci.ics.jung.algorithms.layout.SpringLayout2;
import edu.uci.ics.jung.algorithms.layout.TreeLayout;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.layout.LayoutTransition;
import edu.uci.ics.jung.visualization.renderers.BasicVertexRenderer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;
import edu.uci.ics.jung.visualization.util.Animator;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

public class CallGraphPanel extends JPanel {

    /**
     * Shared by the listeners below; the layout switch and the zoom buttons both act on this
     * viewer.
     */
    VisualizationViewer<CallGraph.Vertex, CallGraph.Edge> mVisualizationViewer;
    
    /**
     * Display names for the layout combo box. Position i must name the layout at index i of
     * mLayouts, because a selection is mapped back to a layout by its index.
     */
    protected String[] mLayoutNames = {
        "Radial Tree", "Tree", "FR", "FR2", "KK","Circle","Spring","Spring2","Balloon"    
    };
    /**
     * Built once in the constructor, so a layout chosen again in the combo box reuses the same
     * instance.
     */
    protected Layout<CallGraph.Vertex,CallGraph.Edge>[] mLayouts;
    
    public CallGraphPanel(CallGraph graph) {
        GridBagManager layout = new GridBagManager(this);
        // The order must match mLayoutNames, so a new layout needs its name at the same index. All
        // nine are built over graph.mForest, so every layout places the same vertices and edges.
        mLayouts = new Layout[]{
            new RadialTreeLayout(graph.mForest),
            new TreeLayout(graph.mForest),
            new FRLayout(graph.mForest),
            new FRLayout2(graph.mForest),
            new KKLayout(graph.mForest),
            new CircleLayout(graph.mForest),
            new SpringLayout(graph.mForest),
            new SpringLayout2(graph.mForest),
            new BalloonLayout(graph.mForest)
        };

        // Starts on index 0, the radial tree, which is the first entry the combo box shows.
        mVisualizationViewer = new VisualizationViewer<CallGraph.Vertex, CallGraph.Edge>(mLayouts[0]);
        mVisualizationViewer.setBackground(Color.white);  
        mVisualizationViewer.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                // Only the active layout is resized here, so any other layout gets the viewer size
                // when it is switched in. A plain TreeLayout keeps the size of its vertex spacing.
                if (mVisualizationViewer.getGraphLayout().getClass() != TreeLayout.class)
                    mVisualizationViewer.getGraphLayout().setSize(e.getComponent().getSize());
            }           
        });

        
        
        
     // Setup up a new vertex to paint transformer...
        RenderContext<CallGraph.Vertex, CallGraph.Edge> rc = mVisualizationViewer.getRenderContext();

        rc.setEdgeShapeTransformer(new EdgeShape.Line());

        rc.setVertexLabelTransformer(new NGVertexNameLabeller());
        // ConstantTransformer ignores its input, so every arrow head is filled light gray.
        rc.setArrowFillPaintTransformer(new ConstantTransformer(Color.lightGray)); 
        rc.setVertexFillPaintTransformer(new NGVertexPaint());
        // Icon and shape both come from the vertex's icon, so the outline drawn by NGVertexShape
        // stays in proportion to the icon.
        rc.setVertexIconTransformer(new NGVertexIcon());
        rc.setVertexShapeTransformer(new NGVertexShape());
        
        // The custom renderer draws the vertex shape first and then centres the icon over it.
        mVisualizationViewer.getRenderer().setVertexRenderer(new NGVertexRenderer());        
        // Tooltips reuse the label transformer, so hovering over a vertex shows the same text as
        // its label.
        mVisualizationViewer.setVertexToolTipTransformer(new NGVertexNameLabeller());
        
        // The scroll pane wraps the viewer to add panning scrollbars, and the pane, not the
        // viewer, goes into this panel.
        final GraphZoomScrollPane panel = new GraphZoomScrollPane(
                mVisualizationViewer            
        );
        
        // Fills the first grid row; the controls row is added after newline at the end of the
        // constructor.
        layout.add(panel, GridBagManager.FILLALL);

        
        
        final DefaultModalGraphMouse graphMouse = new DefaultModalGraphMouse();
        
        mVisualizationViewer.setGraphMouse(graphMouse);


        final JComboBox modeBox = graphMouse.getModeComboBox();
        // The mouse's own listener links the box to the mouse, so picking a mode in the box
        // switches the mouse mode.
        modeBox.addItemListener(graphMouse.getModeListener());
        // TRANSFORMING is the starting mode, so dragging moves the view until the user picks
        // another mode.
        graphMouse.setMode(ModalGraphMouse.Mode.TRANSFORMING);

        // One scaler is shared by both zoom buttons.
        final ScalingControl scaler = new CrossoverScalingControl();

        JButton plus = new JButton("+");
        plus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click scales by 10% around the viewer's centre.
                scaler.scale(mVisualizationViewer, 1.1f, mVisualizationViewer.getCenter());
            }
        });
        JButton minus = new JButton("-");
        minus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // 1/1.1 is about 0.909, the inverse of the plus step, so one plus click followed
                // by one minus click returns to the previous scale.
                scaler.scale(mVisualizationViewer, 1/1.1f, mVisualizationViewer.getCenter());
            }
        });
        
        
        final JComboBox cbLayout = new JComboBox(mLayoutNames);
        cbLayout.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                RenderContext<CallGraph.Vertex, CallGraph.Edge> rc = mVisualizationViewer.getRenderContext();
                String selected = (String) cbLayout.getSelectedItem();
                // Maps the chosen name to its position, e.g. "Circle" gives 5, and mLayouts[5] is
                // the CircleLayout.
                int idx = Arrays.asList(mLayoutNames).indexOf(selected);
                Layout lNew = mLayouts[idx];
                // Sized before the transition, because the resize listener only updates the layout
                // that is currently active. A plain TreeLayout takes its size from the vertex
                // spacing and refuses setSize.
                if (lNew.getClass() != TreeLayout.class)
                    lNew.setSize(mVisualizationViewer.getSize());
                // Read before the transition so the animation starts from the vertex positions of
                // the current layout.
                Layout lOld = mVisualizationViewer.getGraphLayout();
    
                LayoutTransition<CallGraph.Vertex, CallGraph.Edge> lt =
                    new LayoutTransition<CallGraph.Vertex, CallGraph.Edge>(mVisualizationViewer,
                            lOld,
                            lNew);
                // The LayoutTransition moves the vertices from the old layout's positions to the
                // new one's, and the Animator drives it step by step.
                Animator animator = new Animator(lt);
                animator.start();
                // Clears the zoom and pan left over from the old layout, so the new one is shown
                // at scale one.
                rc.getMultiLayerTransformer().setToIdentity();
                mVisualizationViewer.repaint();
        
            }
        });
        
        
        
        
        
        // GridLayout(1,0) puts the buttons in one row with a column per button.
        JPanel scaleGrid = new JPanel(new GridLayout(1,0));
        scaleGrid.setBorder(BorderFactory.createTitledBorder("Zoom"));

        // Components appear left to right in the order they are added: layout chooser, zoom
        // buttons, mouse mode.
        JPanel controls = new JPanel();
        scaleGrid.add(plus);
        scaleGrid.add(minus);
        controls.add(cbLayout);
        controls.add(scaleGrid);
        controls.add(modeBox);

        layout.newline();
        // Second grid row under the graph, stretched only horizontally.
        layout.add(controls, GridBagManager.FILLX);
    }
    
    /**
     * Serves both the vertex labels and the tooltips.
     */
    protected static class NGVertexNameLabeller implements Transformer<CallGraph.Vertex, String> {

        @Override
        public String transform(CallGraph.Vertex v) {
            return v.getLabel();
        }
        
    }
    
    protected static class NGVertexPaint implements Transformer<CallGraph.Vertex, Paint> {

        @Override
        public Paint transform(CallGraph.Vertex v) {
            return v.getPaint();
        }
        
    }
    
    protected static class NGVertexIcon implements Transformer<CallGraph.Vertex, Icon> {

        @Override
        public Icon transform(CallGraph.Vertex v) {
            return v.getIcon();
        }
        
    }
    
    protected static class NGVertexShape implements Transformer<CallGraph.Vertex, Shape> {
        
        @Override
        public Shape transform(CallGraph.Vertex v) {
            Icon icon = v.getIcon();
            // A vertex without an icon gets no shape from this transformer.
            if (icon == null) {
                return null;
            }
            // The ellipse is 5 pixels larger than the icon on each axis. For a 16x16 icon, w and h
            // are 21 and the ellipse spans -11.5 to 9.5, so its centre sits one pixel up and left
            // of the vertex point.
            int w = icon.getIconWidth()+5;
            int h = icon.getIconHeight()+5;
            return new Ellipse2D.Float(-w/2f-1, -h/2f-1, w, h);            
        }       
    }
    
    /**
     * Overrides the base icon painting so the vertex shape is always drawn, with any icon centred
     * on top of it.
     */
    protected static class NGVertexRenderer extends BasicVertexRenderer<CallGraph.Vertex, CallGraph.Edge> {

        @Override
        public void paintIconForVertex(RenderContext<CallGraph.Vertex, CallGraph.Edge> rc, CallGraph.Vertex v,
                Layout<CallGraph.Vertex, CallGraph.Edge> layout) {
            Point2D p = layout.transform(v);
            // The layout position goes through the layout-layer transform, so drawing follows that
            // layer's pan and zoom.
            p = rc.getMultiLayerTransformer().transform(Layer.LAYOUT, p);
            float x = (float) p.getX();
            float y = (float) p.getY();
            GraphicsDecorator g = rc.getGraphicsContext();

            Transformer<CallGraph.Vertex, Icon> vertexIconFunction = rc.getVertexIconTransformer();
            Icon icon = vertexIconFunction.transform(v);

            // create a transform that translates to the location of
            // the vertex to be rendered
            AffineTransform xform = AffineTransform
                .getTranslateInstance(x, y);
            // transform the vertex shape with xtransform
            Shape s = xform.createTransformedShape(rc
                    .getVertexShapeTransformer().transform(v));

            // The shape is painted before the icon so the icon ends up on top.
            paintShapeForVertex(rc, v, s);

            if (icon != null) {            
                // Centres the icon on the vertex, e.g. a 16-pixel-wide icon at x=100.0 gives xLoc
                // 92.
                int xLoc = (int) (x - ((double) icon.getIconWidth() / 2));
                int yLoc = (int) (y - ((double) icon.getIconHeight() / 2));
                icon.paintIcon(rc.getScreenDevice(), g.getDelegate(), xLoc, yLoc);
            }
        }
        
    }
}

/*
 * Builds a Swing panel that draws, as a JUNG directed graph, the nets reachable from one net
 * through a device path, with their terms and pins attached. NetGraphNet.refresh collects the top
 * nets and hands them to addTopNets. Placement then recurses depth-first through addChildTerms,
 * addTermNet and addNetTerms. mHier2Vertex maps each (path, object) pair to one vertex so repeated
 * routes add only edges, and adjxLoc gives every vertex a row-based position through locMap. The
 * panel turns the graph into four layouts, and its check boxes change the graph's filters, which
 * rebuilds the graph before new layouts are made. Vertices that supply menu items get a
 * right-click popup, and labels are drawn tilted.
 */
package com.velvevik.orbit;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.function.APredicate;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.graph.AGraphPanel;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DBEResources;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout2;
import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractPopupGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.renderers.BasicVertexLabelRenderer;
import edu.uci.ics.jung.visualization.transform.BidirectionalTransformer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;
import edu.uci.ics.jung.visualization.transform.shape.ShapeTransformer;
import edu.uci.ics.jung.visualization.transform.shape.TransformingGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.commons.collections15.Transformer;

/**
 The purpose of this class is to visualize how a DevicePath relates nets
 to one another and connected DeviceTemplates.
 */
public class NetGraphPanel extends AGraphPanel {


    /**
     * Graph model whose mForest backs every layout; the check box listeners change its filters. It
     * is assigned only after the superclass constructor returns, so any override run during that
     * constructor sees it null, which is why the check box factories guard against null.
     */
    protected NetGraph mGraph;
    /**
     * Created by createViewControls; setShowTerm and setShowPin drive these boxes, so that method
     * must have run before either is called.
     */
    protected JCheckBox mCheckBoxTerm;
    protected JCheckBox mCheckBoxPin;

    /**
     * Menu texts, compared after a trailing "..." is stripped, that getMenuItemsHelper drops from
     * vertex popups; for example "Graph Net..." becomes "Graph Net" and is left out.
     */
    static HashSet<String> UndisplayedNetContextMenuItems;
    static {
        UndisplayedNetContextMenuItems = AUtil.<String>hashSet(Arrays.asList("Graph Net", "Net"));
    }

    /**
     * The layouts are built from the graph's forest as it stands now; later filter changes replace
     * them through setLayouts.
     */
    protected NetGraphPanel(NetGraph graph) {
        super(getLayouts(graph));
        mGraph = graph;
    }

    public NetGraphPanel(Net net, DevicePath path) {
        this(new NetGraphNet(net, path));
    }

    @Override
    protected Viewer createViewer(Layout<GPVertex, GPEdge> layout) {
        // Swaps in the tilted label renderer and chooses each edge's stroke from its type; both
        // strokes are built once and shared by every edge.
        Viewer viewer = super.createViewer(layout);
        viewer.getRenderer().setVertexLabelRenderer(new NGVertexLabelRenderer());

        viewer.getRenderContext().setEdgeStrokeTransformer(new Transformer<GPEdge,Stroke>() {
            //DOTTED EDGE DESCRIPTION
            float[] test = new float[] { 3.0f, 3.0f, 3.0f };
            // The dash array alternates 3-unit dashes and 3-unit gaps with round caps.
            final Stroke dottedStroke = new BasicStroke(1.0f,
                    BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_MITER,
                    1.0f, test, 0.0f);
            //END
            final Stroke solidStroke = new BasicStroke(1.f);
            @Override
            public Stroke transform(GPEdge edge) {
                // DOTTED edges are the ones addChildTerms draws from a net down to a term or net
                // inside a child device; every other edge is drawn solid.
                if(edge.getType() == GPEdge.Type.DOTTED){
                    return dottedStroke;
                }
                return solidStroke;
            }
        });

        return viewer;
    }

    @Override
    protected DefaultModalGraphMouse<GPVertex, GPEdge> createGraphMouse() {
        // Keeps the default pick and transform modes and adds right-click popups for vertices.
        DefaultModalGraphMouse<GPVertex, GPEdge> gm = super.createGraphMouse();
        gm.add(new ContextMenuPlugin());
        return gm;
    }

    @Override
    protected JComponent createViewControls(Layout<GPVertex,GPEdge>[] layouts, Layout<GPVertex,GPEdge> selLayout) {
        // Puts the superclass controls at the left, the two filter boxes after them, and a
        // horizontal filler last so the row stays packed to the left.
        JPanel wrapper = new JPanel();
        GridBagManager l = GridBagManager.layout(wrapper);

        l.add(super.createViewControls(layouts, selLayout), GridBagManager.LEFT.noInsets());

        mCheckBoxTerm = (JCheckBox)l.add(createTermFilterCheckBox());
        mCheckBoxPin = (JCheckBox)l.add(createPinFilterCheckBox());

        l.addFillX();
        return wrapper;
    }

    /**
     * The box starts checked only when the graph already shows all terms. setTermFilter calls
     * refresh, which builds a new mForest, so the layouts must be recreated afterwards because the
     * old ones still point at the discarded graph.
     */
    protected JCheckBox createTermFilterCheckBox(){
        final JCheckBox cb = new JCheckBox("Show Terms");
        if(mGraph != null) {
            cb.setSelected(mGraph.getTermFilter() == NetGraph.TERM_FILTER_ALL);
        }
        // Swing fires this listener only when the selected state actually changes, including
        // changes made through setSelected, so setShowTerm(true) rebuilds the graph while
        // setShowTerm(false) on an unchecked box does nothing.
        cb.addItemListener((e) -> {
                if(cb.isSelected()) mGraph.setTermFilter(NetGraph.TERM_FILTER_ALL);
                else                mGraph.setTermFilter(NetGraph.TERM_FILTER_HIDE);
                setLayouts(getLayouts(mGraph));
            }
        );
        return cb;
    }

    /**
     * One box controls two filters. Checked means all pins and all nets; unchecked hides every pin
     * and every net whose template is a pin device. It starts checked only if both filters are
     * already ALL. Each setter calls refresh, so a toggle rebuilds the graph twice before the
     * layouts are replaced.
     */
    protected JCheckBox createPinFilterCheckBox(){
        final JCheckBox cb = new JCheckBox("Show Pins");
        if(mGraph != null) {
            cb.setSelected(mGraph.getPinFilter() == NetGraph.PIN_FILTER_ALL && mGraph.getNetFilter() == NetGraph.NET_FILTER_ALL);
        }
        cb.addItemListener((e)->{
                if(cb.isSelected()){
                    mGraph.setPinFilter(NetGraph.PIN_FILTER_ALL);
                    mGraph.setNetFilter(NetGraph.NET_FILTER_ALL);
                }
                else{
                    mGraph.setPinFilter(NetGraph.PIN_FILTER_HIDE);
                    mGraph.setNetFilter(NetGraph.NET_FILTER_HIDE_PIN_DEVICE);
                }
                setLayouts(getLayouts(mGraph));
        });
        return cb;
    }

    public void setShowTerm(boolean enable){
        mCheckBoxTerm.setSelected(enable);
    }
    public void setShowPin(boolean enable){
        mCheckBoxPin.setSelected(enable);
    }

    /**
     * All four layouts share graph.mForest. Only StaticLayout uses the positions computed by
     * adjxLoc, shifted by 150 in x and y; for example, a term placed at (0, -50) above the first
     * top net is drawn at (150, 100), which keeps that row on screen. The FR and circle layouts
     * compute their own positions.
     */
    static protected Layout<GPVertex,GPEdge>[] getLayouts(NetGraph graph) {
        final int padding = 150;
        Transformer<GPVertex,Point2D> initializer = (vertex)->new Point2D.Double(vertex.getLoc().getX()+padding, vertex.getLoc().getY()+padding);
        Layout<GPVertex,GPEdge>[] layouts = new Layout[] {
                new StaticLayout<>(graph.mForest, initializer),
                new FRLayout<>(graph.mForest),
                new FRLayout2<>(graph.mForest),
                new CircleLayout<>(graph.mForest),
        };
        return layouts;
    }

    /**
     This end-user-facing utility method shows the NetGraph. The Net NetGraphPanel
     uses for the topology determination is the top-most net in the mapping path.
     */
    public static void showNetGraph(Window owner, DevicePath path, Net n) {
        // Opens the window with terms and pins hidden.
        showNetGraph(owner, path, n, false, false);
    }
    /**
     * Opens a modeless window. With no path the given net is graphed as is. With a path the graph
     * starts from the topmost net mapped above n along that path, together with the path of that
     * top mapping.
     */
    public static void showNetGraph(Window owner, DevicePath path, Net n, boolean showTerm, boolean showPin) {
        DeviceTemplate netDT = n == null ? null : n.getDeviceTemplate();
        // The title falls back to "null" and an empty net name so that a null net still gives a
        // title.
        String netDTName = netDT == null ? "null" : netDT.getName();
        String netName = n == null ? "" : n.getName();

        String title = path == null
                       ?        String.format("Net: %s from DeviceTemplate: %s", netName, netDTName)
                       :        String.format("Net: %s from DevicePath: %s", netName, path.escapedString());
        Net topNet = path == null ? n : NetMap.getTopmostNet(n, path);
        DevicePath topPath = path == null ? null : NetMap.getTop(path, n).getPath();

        AFloatWindow d = new AFloatWindow(owner, title, Dialog.ModalityType.MODELESS);
        d.setRecallBounds(false);
        GridBagManager l = new GridBagManager(d.getContentPane());

        // An italic note explains where mappings stop being shown. With no path it appears when
        // the net's template is not a Design; with a relative path it names the path's root
        // template; an absolute path gets no note.
        String noteTop = null;
        if (path == null) {
            DeviceTemplate dt = (n == null ? null : n.getDeviceTemplate());
            if (!(dt instanceof Design)) {
                String dtName = dt == null ? "null" : dt.getName();
                noteTop = String.format("DeviceTemplate '%s'", dtName);
            }
        } else if (!path.getIsAbsolute()) {
            DeviceTemplate devT = path.getRoot();
            String dtName = devT == null ? "<unknown>" : devT.getName();
            noteTop = String.format("DeviceTemplate '%s'", dtName);
        }

        if (noteTop != null) {
            String text = String.format("Due to this NetGraph's context, mappings are not shown above %s.", noteTop);
            JLabel lbl = new JLabel(text);
            lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
            Dimension dimension = lbl.getPreferredSize();
            // Lowering only the minimum width to 100 stops the long note from forcing the window's
            // minimum width to the full text, while its preferred size and height stay the same.
            dimension.width = 100;
            lbl.setMinimumSize(dimension);
            l.add(lbl, GridBagManager.FILLX_REMAINX.insetBottom(0));
            l.newline();
        }

        // A new panel starts with terms and pins hidden, the graph's defaults, so passing true
        // toggles a box and triggers one rebuild, while passing false changes nothing.
        NetGraphPanel ngp = new NetGraphPanel(topNet, topPath);
        ngp.setShowTerm(showTerm);
        ngp.setShowPin(showPin);
        l.add(ngp, GridBagManager.FILLALL_REMAINX);
        // The window is packed first so that centring uses its real size.
        d.pack();

        UIUtil.center(d);
        d.setVisible(true);
    }

    /**
     @return an Action to popup a NetGraph window.
     */
    public static Action createShowNetGraphAction(Window owner, DevicePath path, Net n) {
        // The action opens the window with terms and pins hidden.
        return createShowNetGraphAction(owner, path, n, false, false);
    }
    public static Action createShowNetGraphAction(Window owner, DevicePath path, Net n, boolean showTerm, boolean showPin) {
        // The arguments are captured when the action is created, and each invocation opens a new
        // window.
        return new AbstractAction("Graph Net...", OrbitIcons.GRAPHNET) {
            @Override
            public void actionPerformed(ActionEvent e) { showNetGraph(owner, path, n, showTerm, showPin); }
        };
    }

    // Returns the registered menu items for the given object, without the
    // undisplayed ones and grouped by their first word; null if no
    // ObjectActionRegistry is available.
    protected static IterableIterator<JMenuItem> getMenuItemsHelper(final DbObject dbo, final DevicePath path) {
        OrbitIO oio = OrbitIO.getApp();
        OrbitGuiWS ws = oio == null ? null : oio.getWorkspace();
        ObjectActionRegistry oar = ws == null ? null : ws.getObjectActionRegistry();
        if (oar == null) return null;
        // The registry items are for the object at the given path. Filtering happens lazily as
        // groupByFirstWord pulls items from this iterator.
        Iterator<JMenuItem> itr = new FilteringIterator<JMenuItem>(oar.getJMenuItems(new HierInst(path, dbo))) {
            @Override
            protected boolean include(JMenuItem mi) {
                String text = mi.getText();
                // Stripping the ellipsis lets "Net..." match the "Net" entry.
                if (text.endsWith("...")) text = text.substring(0,text.length()-3); //remove trailing ellipses
                return !UndisplayedNetContextMenuItems.contains(text);
            }
        };
        return AIterableItr.itr(AMenuUtil.<JMenuItem>groupByFirstWord(itr));
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //// class ContextMenuPlugin
    ////////////////////////////////////////////////////////////////////////////////////////

    protected class ContextMenuPlugin extends AbstractPopupGraphMousePlugin {
        // Shows a popup menu with the menu items of the vertex under the mouse,
        // as provided by its MenuItemProvider implementation.
        protected void handlePopup(MouseEvent e){
            // Only a vertex under the pointer that implements MenuItemProvider gets a popup. When
            // nothing is under the pointer, getVertex gives null, which fails the instanceof test,
            // so clicks on empty space do nothing. The popup is shown only if at least one item
            // was added.
            @SuppressWarnings("unchecked")
            final VisualizationViewer<GPVertex, GPEdge> vv =
                    (VisualizationViewer<GPVertex, GPEdge>) e.getSource();
            Point2D p = e.getPoint();

            GraphElementAccessor<GPVertex, GPEdge> pickSupport = vv.getPickSupport();
            if(pickSupport != null) {

                final GPVertex v = (GPVertex)pickSupport.getVertex(vv.getGraphLayout(), p.getX(), p.getY());
                if(v instanceof MenuItemProvider) {
                    final JPopupMenu popup = new JPopupMenu();
                    int items = 0;
                    for(JMenuItem mi : ((MenuItemProvider)v).getMenuItems()) {
                        popup.add(mi);
                        items++;
                    }
                    OrbitIO.getApp().getWorkspace().beautify(popup);
                    if(items > 0) popup.show(vv, e.getX(), e.getY());
                }
            }
        }
    }//ContextMenuPlugin

    ////////////////////////////////////////////////////////////////////////////////////////
    //// class NGVertexLabelRenderer
    ////////////////////////////////////////////////////////////////////////////////////////
    public static class NGVertexLabelRenderer extends BasicVertexLabelRenderer<GPVertex,GPEdge> {
        final double rotateDegree;
        NGVertexLabelRenderer(){
            position = Position.E;
            rotateDegree = 20;
        }

        //same as the superclass's labelVertex, except that the label is rotated
        @Override
        public void labelVertex(RenderContext<GPVertex,GPEdge> rc, Layout<GPVertex,GPEdge> layout, GPVertex v, String label) {
            Graph<GPVertex,GPEdge> graph = layout.getGraph();
            // Vertices hidden by the include predicate get no label.
            if(!rc.getVertexIncludePredicate().evaluate(Context.<Graph<GPVertex,GPEdge>,GPVertex>getInstance(graph,v))) return;

            // get the location of the vertex from the layout.
            Point2D pt = layout.transform(v);
            // Converts layout coordinates to view coordinates so the label follows panning and
            // zooming.
            pt = rc.getMultiLayerTransformer().transform(Layer.LAYOUT, pt);

            float x = (float)pt.getX();
            float y = (float)pt.getY();

            // create a component that will be used for rubber-stamp rendering; return the component, suitably sized
            Component component = prepareRenderer(rc, rc.getVertexLabelRenderer(), label,
                    rc.getPickedVertexState().isPicked(v), v);

            GraphicsDecorator g = rc.getGraphicsContext();

            Dimension d = component.getPreferredSize();

            // The vertex shape is moved to the vertex position and, when the graphics applies its
            // own shape transform, passed through that too, so the anchor is computed from the
            // shape as it is actually drawn.
            AffineTransform xform = AffineTransform.getTranslateInstance(x, y);

            Shape shape = rc.getVertexShapeTransformer().transform(v);
            shape = xform.createTransformedShape(shape);

            if (rc.getGraphicsContext() instanceof TransformingGraphics) {
                @SuppressWarnings("rawtypes")
                BidirectionalTransformer transformer =
                        ((TransformingGraphics)rc.getGraphicsContext()).getTransformer();
                if(transformer instanceof ShapeTransformer) {
                    ShapeTransformer shapeTransformer = (ShapeTransformer)transformer;
                    shape = shapeTransformer.transform(shape);
                }
            }

            Rectangle2D bounds = shape.getBounds2D();

            Point p = getAnchorPoint(bounds, d, position);

            // Translating and then rotating makes the anchor point the pivot. Reversing both in
            // the opposite order restores the shared graphics context so that later drawing is
            // neither shifted nor rotated.
            g.translate(p.x, p.y);
            g.rotate(Math.toRadians(-rotateDegree));
            g.draw(component, rc.getRendererPane(), -5, -5, d.width, d.height, true);
            g.rotate(Math.toRadians(rotateDegree));
            g.translate(-p.x, -p.y);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //// NetGraph Abstract Class Implementation
    ////////////////////////////////////////////////////////////////////////////////////////

    public abstract static class NetGraph {
        public abstract void refresh();

        //Filters for Pins and Nets and Terms
        public static final Predicate<PinTemplate> PIN_FILTER_ALL = APredicate.always(true, "Show All Pins");
        public static final Predicate<PinTemplate> PIN_FILTER_HIDE = APredicate.always(false, "Hide All Pins");
        /**
         * Keeps every pin whose type is not WIREEND.
         */
        public static final Predicate<PinTemplate> PIN_FILTER_NO_WIRE_ENDS = APredicate.create((p) -> { return p.getType() != PinTemplate.Type.WIREEND; }, "Show 'wire end' pins");

        /**
         * Drops nets whose device template is a pin device; it reads each tested net's template.
         */
        public static final Predicate<Net> NET_FILTER_HIDE_PIN_DEVICE = APredicate.create((net) -> { return !net.getDeviceTemplate().amIAPin(); }, "Hide Nets on Pin Devices");
        public static final Predicate<Net> NET_FILTER_ALL = APredicate.always(true, "Show All Nets");

        public static final Predicate<Term> TERM_FILTER_ALL = APredicate.always(true, "Show All Terms");
        public static final Predicate<Term> TERM_FILTER_HIDE = APredicate.always(false, "Hide All Terms");

        /**
         * X_GAP is the horizontal step between vertices on one row and also the vertical drop from
         * a net to the terms or nets of its child devices. Because it equals Y_GAP, the row that
         * adjxLoc treats as "next" is exactly that child level.
         */
        private static final double X_GAP = 125.0;
        private static final double Y_GAP = 125.0;
        /**
         * Terms of a net sit this far above it, while its pins and the net reached through a term
         * sit this far below.
         */
        private static final double INNER_DEV_GAP = 50.0; //inside Device obj gap for Net&Terms

        DirectedSparseGraph<GPVertex,GPEdge> mForest;
        ArrayList<HierInst<Net>> mTopNets;
        /**
         * Filled by addNetTerms and addVertexAndCreateEdge. A term or net reached by several
         * routes therefore becomes one vertex, and the Term–Net recursion stops at vertices
         * already seen. Top net and port vertices are never entered here.
         */
        HashMap<HierInst<DbObject>, GPVertex> mHier2Vertex;

        //Sets init filter and assigned externally
        Predicate<PinTemplate> mPinFilter = PIN_FILTER_HIDE;
        Predicate<Net> mNetFilter = NET_FILTER_HIDE_PIN_DEVICE;
        Predicate<Term> mTermFilter = TERM_FILTER_HIDE;

        //x location of the last vertex placed on each row, keyed by the row's y location
        HashMap<Double, Double> locMap;

        public void setPinFilter(Predicate<PinTemplate> pinFilter) { mPinFilter = pinFilter; refresh(); }
        public void setNetFilter(Predicate<Net> netFilter) { mNetFilter = netFilter; refresh(); }
        public void setTermFilter(Predicate<Term> termFilter) { mTermFilter = termFilter; refresh(); }

        public Predicate<PinTemplate> getPinFilter() { return mPinFilter; }
        public Predicate<Net> getNetFilter() { return mNetFilter; }
        public Predicate<Term> getTermFilter() { return mTermFilter; }

        /**
         * Each top net goes on row y = 0 and is fully expanded before the next one is placed.
         * Example: the first top net sits at (0,0) and its two child nets at (0,125) and
         * (125,125). The next top net asks for x = 0, is pushed to 125 by row 0, and stays at 125
         * because row 125 ends there, which is not greater.
         */
        protected void addTopNets(){
            for(HierInst<Net> hier : mTopNets){
                final NetVertex nv = new NetVertex(hier.getDbObject(), hier.getPath());
                adjxLoc(nv, 0, 0);
                mForest.addVertex(nv);
                addChildTerms(nv);
            }
        }

        /**
         * The net's own terms are added first. Then each term of a child device on this net is
         * handled. If the term and its net both pass the filters, a term vertex goes one level
         * down and recursion continues through addTermNet. If only the net passes, that net is
         * linked directly and expanded. Anything else is skipped. Last come the net's pins.
         */
        protected void addChildTerms(NetVertex nv) {
            addNetTerms(nv);
            Net net = nv.getNet();
            DevicePath path = new DevicePath(nv.getPath());
            for (final Device dev : TermMap.getChildDevices(net)) {
                for (final Term t : TermMap.getChildTerms(dev, net)) {
                    // The child path extends the net's path by the device, so vertices inside the
                    // device are keyed separately from the same objects elsewhere.
                    DevicePath childPath = new DevicePath(path, dev);
                    if (mTermFilter.test(t) && mNetFilter.test(t.getNet())) {
                        TermVertex tv = (TermVertex) addVertexAndCreateEdge(nv, t, childPath, X_GAP, GPEdge.Type.DOTTED);
                        // A null result means the term was already placed, so only an edge was
                        // added and recursion stops here, which prevents cycles.
                        if (tv != null) addTermNet(tv); //recursive between Terms and Nets
                        continue;
                    }
                    if (mNetFilter.test(t.getNet())) {
                        NetVertex childNv = (NetVertex) addVertexAndCreateEdge(nv, t.getNet(), childPath, X_GAP, GPEdge.Type.DOTTED);
                        if (childNv != null) addChildTerms(childNv);
                    }
                }
            }

            // Virtual pins are skipped before mPinFilter is applied, so even PIN_FILTER_ALL never
            // shows them. Each remaining pin gets a new vertex INNER_DEV_GAP below the net, linked
            // by a solid edge.
            nv.getNet().getPins().stream()
                    .filter((Predicate<PinTemplate>)((pinT) -> { return !pinT.getIsVirtual(); }))
                    //treat Virtual Pin type hidden regardless of which filter choose.
                    .filter(mPinFilter)
                    .forEach((pinT)->{
                        PortVertex pv = new PortVertex(pinT, path);
                        adjxLoc(pv, nv.getLoc().getX(), nv.getLoc().getY()+INNER_DEV_GAP);
                        // JUNG's addEdge also inserts any endpoint not yet in the graph, which is
                        // how new port vertices enter mForest.
                        mForest.addEdge(new Edge(GPEdge.Type.SOLID), nv, pv);
                     });
        }

        /**
         * The term's own net is placed INNER_DEV_GAP below the term, under the term's path, with a
         * solid edge. If that net was already present, only the edge is added and expansion stops.
         */
        protected void addTermNet(TermVertex tv){
            Net net = tv.getTerm().getNet();
            DevicePath path = tv.getPath();
            NetVertex nv = (NetVertex) addVertexAndCreateEdge(tv, net, path, INNER_DEV_GAP, GPEdge.Type.SOLID);
            if(nv==null) return; //nv is already added before
            addChildTerms(nv);
        }

        /**
         * Adds the net's own terms INNER_DEV_GAP above it, with edges pointing into the net. A
         * term vertex already created under the same path is reused, for example one drawn as a
         * child of the parent level. The findEdge check then skips an edge that addTermNet already
         * made from that term to this net.
         */
        protected void addNetTerms(NetVertex nv){
            Net net = nv.getNet();
            DevicePath path = nv.getPath();
            for (Term netTerm : net.getTerms()){
                if(mTermFilter.test(netTerm)) {
                    TermVertex tv = (TermVertex)mHier2Vertex.get(HierInst.create(path, netTerm));
                    if(tv == null) {
                        tv = new TermVertex(netTerm, path);
                        adjxLoc(tv, nv.getLoc().getX(), nv.getLoc().getY()-INNER_DEV_GAP);
                        mHier2Vertex.put(HierInst.create(path, netTerm), tv);
                    }
                    if(mForest.findEdge(tv, nv) == null) mForest.addEdge(new Edge(GPEdge.Type.SOLID), tv, nv);
                }
            }
        }

        /**
         * The child starts at the parent's x, gap below it, and adjxLoc may move it right; the
         * edge always runs from parent to child.
         */
        protected void addIntoGraph(GPVertex parent, GPVertex newChild, double gap, GPEdge.Type type){
            adjxLoc(newChild, parent.getLoc().getX(), parent.getLoc().getY()+gap);
            mForest.addEdge(new Edge(type), parent, newChild);
        }

        // add vertex if has not been created, then add the new edge to forest
        // makes sure Edge is always created,
        // but will not add repeated vertices in graph
        protected GPVertex addVertexAndCreateEdge(GPVertex p, DbObject obj, DevicePath objP, double gap, GPEdge.Type type) {
            // Returns the vertex only when it is newly created. It returns null when the pair
            // already had a vertex, in which case a missing edge is still added, and also when obj
            // is neither a Term nor a Net; callers treat null as "do not recurse".
            GPVertex cv = mHier2Vertex.get(HierInst.create(objP, obj));
            if(cv != null) { // Already created(Node in forest)
                if(mForest.findEdge(p, cv) == null) //only create edge if not
                    mForest.addEdge(new Edge(type), p, cv); //obj is created, but unlinked to current parent obj
                return null;
            }
            if (obj instanceof Term) {
                TermVertex tv = new TermVertex((Term) obj, objP);
                mHier2Vertex.put(HierInst.create(objP, obj), tv);
                addIntoGraph(p, tv, gap, type);
                return tv;
            } else if (obj instanceof Net) {
                NetVertex nv = new NetVertex((Net) obj, objP);
                mHier2Vertex.put(HierInst.create(objP, obj), nv);
                addIntoGraph(p, nv, gap, type);
                return nv;
            }
            return null;
        }

        // places the vertex on row y, right of the row's last vertex and
        // not left of the last vertex on the next row
        protected void adjxLoc(GPVertex v, double x, double y) {
            // Example: for a request at (0,125), when row 125 ends at 250 the x becomes 375, and
            // when row 250 ends at 500 it becomes 500. Since x only ever grows past the row's
            // stored value, a row's recorded end never moves left.
            Double xLoc = locMap.get(y);
            if (xLoc != null) {
                if (x <= xLoc) {
                    x = xLoc + X_GAP;
                }
            }
            Double nextRowxLoc = locMap.get(y + Y_GAP);
            if (nextRowxLoc != null) {
                if (x < nextRowxLoc) {
                    x = nextRowxLoc;
                }
            }

            v.setLoc(new Point2D.Double(x, y));
            locMap.put(y, x);
        }

        /**
         * Writes one line per vertex in mHier2Vertex, in hash order; top net and port vertices are
         * not in that map and are not written. A file that cannot be opened is logged and not
         * rethrown.
         */
        public void exportVertexLog(String filePath) {
            File file = new File(filePath);
            try (PrintWriter writer = new PrintWriter(file)) {
                mHier2Vertex.forEach((hier, vertex) -> {
                    writer.format("Path:%s, Object:%s,X:%f, Y:%f", hier.getPath(), hier.getDbObject(), vertex.getLoc().getX(), vertex.getLoc().getY());
                    writer.println();
                });
            } catch (FileNotFoundException fnfe) {
                ALog.logError(fnfe, "Unable to write to output file '%s'.", file);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //// NetGraph FRAMEWORK - Nets Hierarchy
    ////////////////////////////////////////////////////////////////////////////////////////
    public static class NetGraphNet extends NetGraph {
        protected Net mNet;
        protected DevicePath mPath;
        public NetGraphNet(Net net, DevicePath path) {
            mNet = net;
            mPath = path;
            refresh();
        }
        /**
         * Throws away all earlier state and rebuilds from mNet and mPath. With a path, the top
         * nets are the connected hierarchical nets that have no parent mapping, each added once.
         * Without a path, only the given net is shown, with a null path.
         */
        @Override
        public void refresh(){
            mForest = new DirectedSparseGraph<>();
            locMap = new HashMap<>();
            mTopNets = new ArrayList<>();
            mHier2Vertex = new HashMap<>();
            if(mPath != null) {
                TermMap.getConnectedHierNets(mPath, mNet).forEach((hierNet) -> {
                    if (NetMap.getParent(hierNet.getPath(), hierNet.getDbObject()) == null
                            && !mTopNets.contains(hierNet)) //filter out children Nets
                        mTopNets.add(hierNet);
                });
            }
            else {
                //if not connected to a path, display current net
                mTopNets.add(new HierInst(mPath, mNet));
            }
            addTopNets();
        }
    }//NetGraphNet


    ////////////////////////////////////////////////////////////////////////////////////////
    //// GPVertex SUBCLASS implementation - XXXVertex
    ////////////////////////////////////////////////////////////////////////////////////////

    protected static interface MenuItemProvider {
        public IterableIterator<JMenuItem> getMenuItems();
    }

    /**
     * Vertex for a term at a path. When the path has no last device, the label is plain text
     * naming the template; otherwise it is HTML with escaped names on two lines. Its menu holds a
     * "Term" submenu, then a "Device" submenu for the last device resolved at the parent path, or
     * a "DeviceTemplate" submenu when there is no last device.
     */
    public static class TermVertex extends GPVertex implements MenuItemProvider {
        protected Term mTerm;
        protected DevicePath mPath;
        private static final String INVALID_STRING = "<Invalid>";

        public TermVertex(Term relateTerm, DevicePath p) {
            mTerm = relateTerm;
            mPath = p;
        }
        public Term getTerm(){ return mTerm; }
        public DevicePath getPath() { return mPath; }
        @Override public String getLabel() { //use HTML format to enter newlines
            if (mTerm == null) return INVALID_STRING;
            if(mPath.getLast() == null) return String.format("Term:%s on DeviceTemplate:%s", mTerm.getName(), mPath.getDeviceTemplate());
            return String.format("<html>Term:%s<br>on Device:%s<html>", AUtil.escapeHtml(mTerm.getName()), AUtil.escapeHtml(mPath.getLast().getName()));
        }
        @Override public Paint getPaint() { return Color.WHITE; }
        @Override public Icon getIcon() { return DBEResources.ICON_TERMS; }
        @Override public IterableIterator<JMenuItem> getMenuItems() {
            final LinkedList<JMenuItem> items = new LinkedList<>();
            JMenu menuTerm = new JMenu("Term");
            for(JMenuItem mi : getMenuItemsHelper(getTerm(), mPath)) menuTerm.add(mi);
            items.add(menuTerm);
            if (mTerm !=null && mPath.getLast() != null){
                JMenu menuDevice = new JMenu("Device");
                for(JMenuItem mi : getMenuItemsHelper(mPath.getLast(), mPath.getParent())) menuDevice.add(mi);
                items.add(menuDevice);
            }
            else {//config term
                JMenu menuDeviceT = new JMenu("DeviceTemplate");
                for (JMenuItem mi : getMenuItemsHelper(mPath.getDeviceTemplate(), mPath.getParent()))
                    menuDeviceT.add(mi);
                items.add(menuDeviceT);
            }
            return AIterableItr.itr(items);
        }
    }//TermVertex

    /**
     * Vertex for a net at a path. With no last device, the label names the Design by its user name
     * or else the template. Its menu always has a "Net" submenu. A "Device" submenu is added when
     * the path ends in a device, a "DeviceTemplate" submenu when the path exists without one, and
     * with a null path the "Net" submenu stands alone.
     */
    public static class NetVertex extends GPVertex implements MenuItemProvider {
        protected Net mNet;
        protected DevicePath mPath;
        private static final String INVALID_STRING = "<Invalid>";

        public NetVertex(Net n, DevicePath p) {
            mNet = n;
            mPath = p;
        }
        public Net getNet() { return mNet; }
        public DevicePath getPath() { return mPath; }
        @Override public String getLabel() {
            if (mNet == null) return INVALID_STRING;
            if (mPath == null || mPath.getLast() == null) {
                String dt = mNet.getDeviceTemplate() == null ? "null" : mNet.getDeviceTemplate().getName();
                if(mNet.getDeviceTemplate() instanceof Design){
                    return String.format("Net:%s on Design:%s", mNet.getName(), ((Design)mNet.getDeviceTemplate()).getUserName("Design"));
                }
                else
                    return String.format("Net:%s on DeviceTemplate:%s", mNet.getName(), dt);
            }
            String devName = mPath.getLast().getName();
            return String.format("<html>Net:%s<br>on Device:%s<html>",   AUtil.escapeHtml(mNet.getName()), AUtil.escapeHtml(devName));
        }
        @Override public Paint getPaint() { return Color.WHITE; }
        @Override public Icon getIcon() { return DBEResources.ICON_NET; }
        @Override public IterableIterator<JMenuItem> getMenuItems() {
            final LinkedList<JMenuItem> items = new LinkedList<>();
            JMenu menuNet = new JMenu("Net");
            for(JMenuItem mi : getMenuItemsHelper(getNet(), mPath)) menuNet.add(mi);
            items.add(menuNet);
            if (mNet != null && mPath != null && mPath.getLast() != null){
                JMenu menu = new JMenu("Device");
                for(JMenuItem mi : getMenuItemsHelper(mPath.getLast(), mPath.getParent())) menu.add(mi);
                items.add(menu);
            }
            else if (mPath != null){ //config net
                JMenu menu = new JMenu("DeviceTemplate");
                for(JMenuItem mi : getMenuItemsHelper(mPath.getDeviceTemplate(), mPath.getParent())) menu.add(mi);
                return new AIterableItr(new JMenuItem[]{menuNet, menu});
            }
            return AIterableItr.itr(items);
        }
    }//NetVertex

    /**
     * Vertex for a pin under a net. The label is the pin name and the icon depends on the pin
     * type: bump pad, IO pad, or plain pin.
     */
    public static class PortVertex extends GPVertex implements MenuItemProvider {
        protected PinTemplate mPort;
        protected DevicePath mPath;
        public PortVertex(PinTemplate port, DevicePath path) {
            mPort = port;
            mPath = path;
        }
        @Override public String getLabel() {
            return mPort.getName();
        }
        @Override public Paint getPaint() { return Color.CYAN; }
        @Override public Icon getIcon() {
            if (mPort.getType() == PinTemplate.Type.BUMPPAD) {
                return DBEResources.ICON_BUMP;
            }
            else if(mPort.getType() == PinTemplate.Type.IOPAD) {
                return DBEResources.ICON_PAD;
            }
            return DBEResources.ICON_PIN;
        }
        // Returns null if no ObjectActionRegistry is available.
        @Override public IterableIterator<JMenuItem> getMenuItems() {
            // Registry items are returned as they are, with no submenu around them.
            return getMenuItemsHelper(mPort, mPath);
        }
    }//PortVertex


    /**
     * Carries only the edge type. A new Edge is made for every link, because a JUNG graph tells
     * edges apart by object.
     */
    public static class Edge extends GPEdge {
        public Edge(GPEdge.Type type) {
            super(type);
        }
    }
}//NetGraphPanel

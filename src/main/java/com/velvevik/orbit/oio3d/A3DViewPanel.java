/*
 * Swing panel that hosts a Java 3D canvas in a SimpleUniverse and lets the user navigate whatever
 * content is attached. The constructor builds the canvas, universe, lights and a transform group
 * first, and only then attaches the mouse and key listeners, because those listeners are
 * registered on the canvas. Content goes under the transform group: the first non-null setContent
 * sets clip distances, builds the named views from the content bounds, applies "Top" and makes the
 * content root live. After that, drags, wheel turns, arrow keys and context-menu view choices all
 * change the shared XForm3D state, which writes the content and viewer transforms.
 */
package com.velvevik.orbit.oio3d;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AggregateIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableDouble;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.ui.AContextMenu;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Light;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class A3DViewPanel extends JPanel
{

    protected ActionMap mActions = new ActionMap();
    protected Canvas3D mCanvas3d = null;
    protected SimpleUniverse mUniverse;
    protected BranchGroup mContentRoot;
    /**
     * Parent of the current content; XForm3D.update writes its transform, and the capabilities set
     * in createUniverse allow that write and child changes once the group is live.
     */
    protected TransformGroup mXFormContent;
    protected BranchGroup mContent;
    /**
     * Guards the one-time setup in setContent, so mContentRoot is added to the universe only once.
     */
    protected boolean mContentInitialized = false;

    protected ViewingPlatform mViewingPlatform;
    protected View mView;
    /**
     * Current navigation state. vz starts at 0, so pan and zoom have no effect until setView
     * copies a distance in from a named view.
     */
    protected XForm3D mXform = new XForm3D();
    protected SpotLight mHeadlight;
    protected AmbientLight mAmbientLight;

    /**
     * Inner class for representing a transformation.
     * 
     * All angles are in radians.
     */
    protected class XForm3D
    {
        /** Viewer position in XY. */
        double vx, vy;
        /** Viewer distance from Z=0 plane. */
        double vz;
        /** Rotation about the X axis. */
        double rx;
        /** Rotation about the Y axis. */
        double ry;
        /** Rotation about the Z axis. */
        double rz;

        public XForm3D()
        {
        }

        public XForm3D(double vx, double vy, double vz, double rx, double ry,
                double rz)
        {
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
        }

        /**
         * Replace the rotation components of this view transformation with the
         * supplied view
         * 
         * @param view
         */
        void setView(XForm3D view)
        {
            // vx and vy are not copied, so changing to a named view keeps the current pan while it
            // replaces the distance and all three rotations.
            rx = view.rx;
            ry = view.ry;
            rz = view.rz;
            vz = view.vz;
            update();
        }

        public void update(XForm3D form)
        {
            vx = form.vx;
            vy = form.vy;
            vz = form.vz;
            rx = form.rx;
            ry = form.ry;
            rz = form.rz;
            update();
        }

        /**
         * Update the transform of content and view platform to reflect this
         * object's state.
         */
        void update()
        {

            // Content transform = Rx * Ry * Rz * T(vx, vy, 0). Because mul post-multiplies, points
            // are translated first, then turned about Z, Y and X. The viewer is only moved along
            // Z.
            Transform3D viewerXform = new Transform3D();
            Transform3D contentXform = new Transform3D();
            Transform3D r = new Transform3D();

            r.rotX(rx);
            contentXform.mul(r);
            r.rotX(0);
            // rotY overwrites the whole matrix of r, so each axis rotation starts fresh before it
            // is multiplied in.
            r.rotY(ry);
            contentXform.mul(r);
            r.rotY(0);
            r.rotZ(rz);
            contentXform.mul(r);
            r.rotZ(0);

            Transform3D t = new Transform3D();
            t.setTranslation(new Vector3d(vx, vy, 0));
            contentXform.mul(t);

            t = new Transform3D();
            t.setTranslation(new Vector3d(0, 0, vz));
            viewerXform.mul(t);

            // Requires createUniverse to have run, because mXFormContent and mViewingPlatform are
            // used without a null check.
            mXFormContent.setTransform(contentXform);
            mViewingPlatform.getViewPlatformTransform().setTransform(
                    viewerXform);
        }

        /**
         * 
         * @param xDir
         *            - +/-1 for direction.
         * @param yDir
         */
        public void pan(int xDir, int yDir)
        {
            // Only the sign of each direction counts, and the step is a tenth of the viewing
            // distance. For example, with vz = 20 and xDir = 5, vx grows by 2, so panning gets
            // coarser when zoomed out.
            vx += Math.signum(xDir) * vz / 10;
            vy += Math.signum(yDir) * vz / 10;
            update();
        }

        public void zoom(double zDir)
        {
            // Zoom multiplies the distance. For example, 0.9 moves the viewer 10% closer, and a
            // factor of 0 pins vz at 0, which also makes pan steps zero.
            vz *= zDir;
            update();
        }

        public void rotate(double rx, double ry, double rz)
        {
            // The angles add up over calls and are never wrapped into a fixed range.
            this.rx += rx;
            this.ry += ry;
            this.rz += rz;
            update();
        }

    }

    /**
     * Interface for classes that also provide a JMenuItem via the action
     * 
     */
    public static interface GetMenuItem
    {
        /**
         * displayContextMenu adds this item in place of the default menu item built from the
         * action.
         */
        public JMenuItem getMenuItem();
    }

    /**
     * Default constructor.
     */
    public A3DViewPanel()
    {
        super(new BorderLayout());
        setOpaque(false);

        // Make the background transparent.
        setBackground(new Color(0, 0, 0, 0));

        // Must run before the listener setup below, since that setup registers on mCanvas3d, which
        // is created here.
        createUniverse();
        setMinimumSize(new Dimension(50, 50));

        handleMouseEvents();
        handleKeyEvents();
    }

    /**
     * Protected delegates through which the key and mouse listeners reach mXform.
     */
    protected void pan(int xDir, int yDir)
    {
        mXform.pan(xDir, yDir);
    }

    protected void zoom(double zDir)
    {
        mXform.zoom(zDir);
    }

    protected void rotate(double rx, double ry, double rz)
    {
        mXform.rotate(rx, ry, rz);
    }

    protected void handleKeyEvents()
    {
        mCanvas3d.addKeyListener(new KeyListener()
        {

            @Override
            public void keyTyped(KeyEvent e)
            {
                // NOP
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                // NOP
            }

            @Override
            public void keyPressed(KeyEvent e)
            {
                // Up and Down change only the y offset and Left and Right only the x offset; Left
                // gives a positive x step and Right a negative one.
                if (e.getKeyCode() == KeyEvent.VK_UP)
                {
                    pan(0, -1);
                }
                else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                {
                    pan(0, 1);
                }
                else if (e.getKeyCode() == KeyEvent.VK_LEFT)
                {
                    pan(1, 0);
                }
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                {
                    pan(-1, 0);
                }
            }
        });
    }

    protected void handleMouseEvents()
    {

        // Last pointer position, shared by the press listener, which sets it, and the drag
        // listener, which reads it and moves it forward.
        final MutableDouble mousePosX = new MutableDouble();
        final MutableDouble mousePosY = new MutableDouble();
        mCanvas3d.addMouseListener(new MouseListener()
        {

            @Override
            public void mouseReleased(MouseEvent e)
            {
                // NOP
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                mousePosX.setValue(e.getX());
                mousePosY.setValue(e.getY());
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                // NOP
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                // NOP
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // NOP
            }
        });
        mCanvas3d.addMouseMotionListener(new MouseMotionListener()
        {

            @Override
            public void mouseMoved(MouseEvent e)
            {
                // NOP
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                if (SwingUtilities.isLeftMouseButton(e))
                {
                    // Rotate based on mouse motion.
                    double dy = (mousePosX.getValue() - e.getX()) / 10.0
                            * (Math.PI / 180);
                    double dx = (mousePosY.getValue() - e.getY()) / 10.0
                            * (Math.PI / 180);

                    rotate(-dx, -dy, 0);
                }
                // The position is updated for drags with any button, so a later left-button drag
                // starts from the current point and the view does not jump.
                mousePosX.setValue(e.getX());
                mousePosY.setValue(e.getY());
            }
        });

        // Add mouse wheel scrolling for zoom
        mCanvas3d.addMouseWheelListener((MouseWheelEvent e) -> {
            // Scrolling with negative units zooms in by 0.9. Anything else, including zero units,
            // zooms out by 1/0.9 ≈ 1.111, so one step each way cancels out.
            if (e.getUnitsToScroll() < 0)
            {
                zoom(0.9);
            }
            else
            {
                zoom(1 / .9);
            }
        });
    }

    /**
     * Set the content. Passing null removes the current content.
     * 
     * @param content
     */
    public void setContent(BranchGroup content)
    {

        // Detaching the old content works on the live graph because each content group gets
        // ALLOW_DETACH before it is added, and mXFormContent allows writing its children.
        if (mContent != null)
        {
            mXFormContent.removeChild(mContent);
        }
        mContent = content;

        // Passing null only detaches the old content and leaves the view and clip settings as they
        // were.
        if (mContent != null && mUniverse != null)
        {
            if (mContentInitialized == false)
            {
                assert mXFormContent != null;
                BoundingSphere contentBounds = new BoundingSphere(
                        mContent.getBounds());
                // Clip planes scale with the content radius: front = r / 1000 and back = front *
                // 3000 = 3r. For example, r = 100 gives front 0.1 and back 300.
                double r = contentBounds.getRadius();
                double frontClip = r * 0.001;
                double backClip = frontClip * 3000;
                mView.setFrontClipDistance(frontClip);
                mView.setBackClipDistance(backClip);

                // The views need the content bounds, and "Top" must be applied before the graph
                // goes live so the first frame is framed.
                createInitialViews();
                setView("Top");

                // The capability has to be set while the group is not yet live so it can be
                // detached by a later setContent.
                mContent.setCapability(BranchGroup.ALLOW_DETACH);
                mXFormContent.addChild(mContent);

                // The content root goes live only once it holds the content and the ambient light;
                // later content is added to the live group through ALLOW_CHILDREN_EXTEND.
                mUniverse.addBranchGraph(mContentRoot);
                mContentInitialized = true;
            }
            else
            {
                mContent.setCapability(BranchGroup.ALLOW_DETACH);
                mXFormContent.addChild(mContent);
            }
        }
    }

    /**
     * Create a set of initial view modes.
     * 
     * The content's bounds should be set before calling this method.
     */
    public void createInitialViews()
    {

        // The viewing distance is the bounds center z plus 2.5 radii. For example, center z = 10
        // and radius 40 give vz = 110.
        BoundingSphere contentBounds = new BoundingSphere(mContent.getBounds());
        Point3d contentCenter = new Point3d();
        contentBounds.getCenter(contentCenter);
        double vz = contentCenter.z + contentBounds.getRadius() * 2.5;

        Transform3D viewerXform = new Transform3D();
        viewerXform.setTranslation(new Vector3d(0, 0, vz));

        // All six views share that distance and differ only in rotation. Calling this again
        // replaces the entries under the same keys.
        mDefinedViews.put("Top", new XForm3D(0, 0, vz, 0, 0, 0));
        mDefinedViews.put("Bottom", new XForm3D(0, 0, vz, 0, Math.PI, 0));
        mDefinedViews.put("Front", new XForm3D(0, 0, vz, Math.PI / 2, 0, 0));
        mDefinedViews.put("Back", new XForm3D(0, 0, vz, -Math.PI / 2, 0,
                Math.PI));
        mDefinedViews.put("Left", new XForm3D(0, 0, vz, Math.PI / 2,
                Math.PI / 2, 0));
        mDefinedViews.put("Right", new XForm3D(0, 0, vz, Math.PI / 2,
                -Math.PI / 2, 0));

    }

    /**
     * Stays empty until the first non-null setContent. Insertion order fixes the order of the
     * names in the context menu.
     */
    protected LinkedHashMap<String, XForm3D> mDefinedViews = new LinkedHashMap<>();

    public IterableIterator<String> getDefinedViews()
    {
        return AIterableItr.itr(mDefinedViews.keySet());
    }

    public void setView(String name)
    {
        // An unknown name is logged and ignored, and the current transform stays as it is.
        XForm3D xform = mDefinedViews.get(name);
        if (xform == null)
        {
            ALog.logWarn(
                    "'%s' is not a valid view name, the view is not being changed.",
                    name);
            return;
        }
        mXform.setView(xform);
    }

    /**
     * Get the context actions for this panel.
     * 
     * @param x
     * @param y
     * @return An iterator where null indicates a separator.
     */
    public IterableIterator<Action> getViewContextActions(final int x,
            final int y)
    {
        // Each view name becomes an action only as the iterator is walked, and each action applies
        // its view through setView.
        Iterator<Action> setViewActions = new ProcessingIterator<String, Action>(
                mDefinedViews.keySet().iterator())
        {

            @Override
            protected Action process(final String viewName)
            {
                return new AbstractAction(viewName + " view")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        setView(viewName);
                    }
                };
            }
        };

        // The leading null is the separator between the view actions and the light toggles. New
        // toggle actions are made on each call, so their check state is read from the lights at
        // that moment.
        Iterator<Action> otherActions = new AIterableItr<>(
                new Action[] { null, new ToggleHeadlightAction(),
                new ToggleAmbientLightAction() });

        return new AggregateIterator<>(setViewActions, otherActions);
    }

    public void displayContextMenu(int x, int y)
    {
        JPopupMenu menu = new JPopupMenu();
        // A null entry becomes a separator, a GetMenuItem supplies its own check-box item, and any
        // other action gets the default menu item.
        for (Action action : getViewContextActions(x, y))
        {
            if (action == null)
            {
                menu.add(new JSeparator());
            }
            else
            {
                if (action instanceof GetMenuItem)
                {
                    menu.add(((GetMenuItem) action).getMenuItem());
                }
                else
                {
                    menu.add(action);
                }
            }
        }
        if (menu.getComponentCount() > 0)
        {
            menu.show(mCanvas3d, x, y);
        }
    }

    protected void createUniverse()
    {
        // If this runs again, the old canvas is taken out of the panel before a new one replaces
        // it.
        if (mCanvas3d != null)
        {
            remove(mCanvas3d);
            mCanvas3d = null;
        }

        GraphicsConfiguration config = SimpleUniverse
                .getPreferredConfiguration();
        mCanvas3d = new Canvas3D(config);
        add(mCanvas3d, BorderLayout.CENTER);
        // The focus listener is on the panel, not the canvas; it passes focus on so the canvas
        // receives the arrow keys.
        addFocusListener(mPanelFocusListener);
        AContextMenu.install(mCanvas3d, new AContextMenu.MenuProvider()
        {

            @Override
            public void showMenu(Component c, int x, int y)
            {

                displayContextMenu(x, y);

            }
        });

        mUniverse = new SimpleUniverse(mCanvas3d);

        mViewingPlatform = mUniverse.getViewingPlatform();
        mView = mUniverse.getViewer().getView();

        mContentRoot = new BranchGroup();
        mXFormContent = new TransformGroup();
        // Once mContentRoot is live, these capabilities allow the transform to be written and read
        // and content children to be added and removed.
        mXFormContent.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        mXFormContent.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        mXFormContent.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        mXFormContent.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        mContentRoot.addChild(mXFormContent);

        // Both lights reach only objects inside a 3000-unit sphere around the origin.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 3000);

        Color3f headlightColor = new Color3f(1f, 1f, 1f);
        // The spotlight sits 20 units in front of the viewer and points down -Z with a π/30 (6
        // degree) spread. With attenuation 1 + 0.02 d, its intensity at distance 50 is 1 / (1 + 1)
        // = 0.5.
        Point3f lightPosition = new Point3f(0, 0, 20);
        Point3f lightAttenuation = new Point3f(1f, .02f, 0f);
        Vector3f lightDirection = new Vector3f(0f, 0f, -1f);
        float spreadAngle = (float) (Math.PI / 30f);
        float concentration = 92f;
        mHeadlight = new SpotLight(headlightColor, lightPosition,
                lightAttenuation, lightDirection, spreadAngle, concentration);
        // The state capabilities let the toggle actions read and flip the light's enable flag
        // after it is live.
        mHeadlight.setCapability(Light.ALLOW_STATE_READ);
        mHeadlight.setCapability(Light.ALLOW_STATE_WRITE);
        mHeadlight.setInfluencingBounds(bounds);
        BranchGroup headlightGroup = new BranchGroup();
        headlightGroup.addChild(mHeadlight);
        // Attached to the view platform transform, so the headlight moves with the viewer and goes
        // live with the universe right away.
        mViewingPlatform.getViewPlatformTransform().addChild(headlightGroup);

        Color3f ambientLightColor = new Color3f(0.8f, 0.8f, 0.8f);
        mAmbientLight = new AmbientLight(ambientLightColor);
        mAmbientLight.setCapability(Light.ALLOW_STATE_READ);
        mAmbientLight.setCapability(Light.ALLOW_STATE_WRITE);
        mAmbientLight.setInfluencingBounds(bounds);
        // The ambient light sits in the content root, so it only goes live when the first content
        // is attached.
        mContentRoot.addChild(mAmbientLight);

    }

    /**
     * Set the focus to the 3D canvas when this component gains focus.
     */
    protected FocusListener mPanelFocusListener = new FocusAdapter()
    {
        public void focusGained(FocusEvent e)
        {
            // Deferred to the event queue so the focus request runs after the current focus event
            // has been handled.
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Covers the moment in createUniverse when the canvas reference has been
                    // cleared.
                    if (mCanvas3d != null)
                    {
                        mCanvas3d.requestFocusInWindow();
                    }
                }
            });
        }
    };

    protected class ToggleHeadlightAction extends AbstractAction implements
            GetMenuItem
    {
        public ToggleHeadlightAction()
        {
            super("Headlight");
            // The initial check state comes from the light, so a JCheckBoxMenuItem built on this
            // action shows whether the light is on.
            putValue(Action.SELECTED_KEY,
                    mHeadlight.getEnable());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Flips the light, then copies its new state back so the check mark matches it.
            mHeadlight.setEnable(!mHeadlight.getEnable());
            putValue(Action.SELECTED_KEY,
                    mHeadlight.getEnable());
        }

        @Override
        public JMenuItem getMenuItem()
        {
            return new JCheckBoxMenuItem(this);
        }
    }

    protected class ToggleAmbientLightAction extends AbstractAction implements
            GetMenuItem
    {
        public ToggleAmbientLightAction()
        {
            super("Ambient light");
            putValue(Action.SELECTED_KEY,
                    mAmbientLight.getEnable());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            mAmbientLight.setEnable(!mAmbientLight.getEnable());
            putValue(Action.SELECTED_KEY,
                    mAmbientLight.getEnable());
        }

        @Override
        public JMenuItem getMenuItem()
        {
            return new JCheckBoxMenuItem(this);
        }
    }

    /**
     * Changes the given transform in place. Because mul post-multiplies, the Z rotation acts on
     * points before the parts the transform already holds.
     */
    public static void rotZ(Transform3D xform, double angle)
    {
        Transform3D rotation = new Transform3D();
        rotation.rotZ(angle);
        xform.mul(rotation);
    }

}

/*
 * Provides a pluggable information box that appears over a 2D design canvas. Registry loads
 * factory classes listed in an XML configuration file, and install picks one by name or falls back
 * to the default, then asks it to create an Implementation bound to the view. Manager keeps at
 * most one implementation per view, replaces it on reinstall and uninstalls it when the workspace
 * reports that the view has closed. AbstractImplementation listens to mouse movement, waits 100 ms
 * after the last move, searches on a background thread for the item under the cursor, and hands
 * its text back to the event dispatch thread; subclasses supply the lookup, the text and the
 * display.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;

import org.w3c.dom.Element;

public class DesignCanvasInfoDisplay
{
    /**
     * Looked up through Settings.findConfigFile each time a Registry is built.
     */
    public static final String CONFIG_FILENAME = "DesignCanvasInfoDisplay.xml";
    private DesignCanvasInfoDisplay() { }



    /**
     * One shared manager created when the class loads; its constructor registers for view-closed
     * events only if the app and workspace already exist.
     */
    protected static Manager theManager = new Manager();

    /**
     * Returns the global manager for installing and uninstalling implementations of {@link Implementation}.
     */
    public static Manager getManager()
    {
        return theManager;
    }


    public static class Manager
    {
        /**
         * Holds at most one implementation per view, because install always uninstalls the
         * previous one first.
         */
        protected Map<DesignView2D,Implementation> mView2InstalledImpl = new HashMap<>();
        /**
         * Inner view listener, uninstalls the implementation of a view when the view is closed.
         */
        protected ViewListener mViewListener = new ViewAdapter()
        {

            @Override public void viewClosed(AAppView view)
            {
                if (view instanceof DesignView2D) {
                    uninstall((DesignView2D)view);
                }
            }
        };

        
        public Manager()
        {
            // If the app or workspace is absent at this point, the listener is never registered
            // and entries are not removed when views close.
            initAsNeeded();

        }

        /**
         * Returns the currently installed {@link Implementation}, or {@code null} if no implementation is installed.
         */
        public Implementation getInstalled(DesignView2D view)
        {
            return mView2InstalledImpl.get(view);
        }

        public Implementation uninstall(DesignView2D view)
        {
            Implementation cur = getInstalled(view);
            if (cur!=null) {

                // The implementation is told to detach its listeners before the map forgets it.
                cur.uninstall();
                mView2InstalledImpl.remove(view);
            }
            return cur;  // Return the previously installed implementation, or null if none was installed.
        }

        public Implementation install(DesignView2D view, Factory factory)
        {
            uninstall(view);
            // The factory's result is stored as returned, even if it is null.
            Implementation newImpl = factory.install(view);

            mView2InstalledImpl.put(view, newImpl);
            return newImpl;
        }


        protected void initAsNeeded()
        {

            OrbitIO oio = OrbitIO.getApp();
            if (oio==null) {  // E.g. running in test?
                return;
            }
            OrbitGuiWS ws = oio.getWorkspace();
            if (ws==null) {
                return;
            }
            ws.addViewListener(mViewListener);
        }

    }


    /**
     * Interface for an implementation of the informational tooltip box that appears in a {@link DesignCanvas2D} canvas.
     */
    public static interface Implementation
    {
        Factory getFactory();

        /**
         * Unregister with the view for any GUI callbacks or other memory leak-inducing device.
         */
        public void uninstall();
    }

    /**
     * Optional interface for a {@link Factory} to implement if it has configuration settings in XML format.
     */
    public static interface XmlConfig
    {
        /**
         * Load configuration settings from the XML Element.
         * @param elConfig a guaranteed non-{@code null} Element.
         */
        public void loadConfig(Element elConfig);
    }



    public static interface Factory
    {
        /**
         * Returns a unique name for retrieving this implementation in {@link Registry#getByName(String)}.
         */
        String getName();

        /**
         * Installs this implementation on a view, and starts displaying the information box.
         */
        Implementation install(DesignView2D view);

    }



    public static class Registry
    {
        /**
         * Insertion order follows the file, which makes the first loaded factory the fallback
         * default; a duplicate name replaces the earlier factory under that name.
         */
        protected LinkedHashMap<String,Factory> mName2Factory = new LinkedHashMap<>();
        protected Factory mDefaultFactory = null;

        protected Registry()
        {
            File file = Settings.findConfigFile(CONFIG_FILENAME);
            if (file==null) {
                ALog.logWarn("Unable to find configuration file '%s', using default settings.", CONFIG_FILENAME);
            } else {

                String confPath;
                // The path is used only in log messages; if the canonical path fails, the absolute
                // path is used.
                try {confPath = file.getCanonicalPath();} catch(IOException e) {confPath = file.getAbsolutePath();}

                Element doc = AXDomUtil.getDocumentElement(file);
                // The default is matched against each factory's class attribute as an exact
                // string.
                String dfltFactoryClass = doc.getAttribute("default");
                for (Element elFactory : AXDomUtil.getChildElems(doc, "Factory")) {
                    String factoryClassName = elFactory.getAttribute("class");
                    Class<?> uncheckedCls;
                    try {
                        // A class that cannot be loaded is logged and skipped, and the rest of the
                        // file is still read.
                        uncheckedCls = Class.forName(factoryClassName);
                    } catch(ClassNotFoundException e) {
                        ALog.logWarn(e, "Unable to load class '%s' specified as a DesignCanvasDisplayInfo factory in '%s'.", factoryClassName, confPath);
                        continue;
                    }
                    if (!Factory.class.isAssignableFrom(uncheckedCls)) {
                        ALog.logWarn("The class '%s' specified as a DesignCanvasDisplayInfo "
                                        + " factory in '%s' does not implement %s, it will no be used.",
                                     factoryClassName, confPath, Factory.class.getName());
                        continue;
                    }
                    // The isAssignableFrom test above guarantees this cast.
                    Class<? extends Factory> factoryClass = (Class<? extends Factory>)uncheckedCls;
                    try {
                        // newInstance needs an accessible no-argument constructor; an exception
                        // here, in getName or in loadConfig is logged and skips the rest of that
                        // factory, but a factory already put in the map stays registered.
                        Factory factory = factoryClass.newInstance();
                        String name = factory.getName();
                        mName2Factory.put(name, factory);
                        if (dfltFactoryClass!=null && dfltFactoryClass.equals(factoryClassName)) {
                            mDefaultFactory = factory;
                        }
                        
                        if (factory instanceof XmlConfig) {
                            // Only the first Config child is passed to the factory, and only when
                            // one exists.
                            Element elConfig = AXDomUtil.getFirstChildElement(elFactory, "Config");
                            if (elConfig!=null) {
                                ((XmlConfig)factory).loadConfig(elConfig);
                            }
                        }
                        
                    } catch(Exception e) {
                        ALog.logError(e, "Error instantiating DesignCanvasDisplayInfo factory '%s'.", factoryClass.getCanonicalName());
                    }
                }
                if (mName2Factory.size()==0) {
                    mName2Factory.put(mDefaultFactory.getName(), mDefaultFactory);
                }
                // With no valid default, the first factory in file order is used; e.g. A listed
                // before B with no default attribute picks A.
                if (mDefaultFactory==null && mName2Factory.size()>0) {
                    mDefaultFactory = mName2Factory.values().iterator().next();
                    ALog.logWarn("A default DesignCanvasDisplayInfo factory class was not specified or the specification was invalid, using '%s'.", mDefaultFactory.getName());
                }
            }
        }

        /**
         * All of the currently-registered factories.
         */
        public IterableIterator<Factory> getFactories()
        {
            return AIterableItr.itr(mName2Factory.values());
        }

        public Factory getByName(String factoryName)
        {
            // Returns null for an unknown name, which install reports as a warning.
            return mName2Factory.get(factoryName);
        }

        public Factory getDefault()
        {
            return mDefaultFactory;
        }

    }


    public static Registry getRegistry()
    {
        // Builds a new Registry on every call, so the configuration file is read again and
        // factories are created anew each time.
        return new Registry();
    }

    public static Implementation install(DesignView2D view)
    {
        // A null name selects the registry's default factory.
        return install(view, null);
    }

    /**
     * Installs the named factory's implementation on the view, or the default factory's if the name is {@code null}.
     */
    public static Implementation install(DesignView2D view, String factoryName)
    {
        if (view==null) {
            ALog.logWarn("Attempt to install DesignCanvasInfoDisplay on 'null' view, ignoring.");
            return null;
        }
        Registry registry = getRegistry();
        Factory factory = null;
        if (factoryName!=null) {
            factory = registry.getByName(factoryName);
            if (factory==null) {
                ALog.logWarn("The specified DesignCanvasInfoFactory name '%s' was not found.", factoryName);
                return null;
            }
        } else {
            factory = registry.getDefault();
            if (factory==null) {
                ALog.logWarn("No default DesignCanvasInfoFactory not found.");
                return null;
            }
        }
        // The implementation is created directly by the factory and is not recorded in the
        // Manager, so the Manager will not uninstall it when the view closes.
        return factory.install(view);
    }


    public abstract static class AbstractImplementation implements Implementation
    {
        protected DesignView2D mView;
        /**
         * The current search thread running a search.  
         */
        protected Thread mActiveSearchThread = null;

        public AbstractImplementation(DesignView2D view)
        {
            mView = view;
            // mMouseListener is a field initializer, which runs before this constructor body, so
            // it is already set when registered here.
            mView.getCanvas().addMouseMotionListener(mMouseListener);
        }


        @Override public void uninstall()
        {
            if (mView!=null && mView.getCanvas()!=null) {
                mView.getCanvas().removeMouseMotionListener(mMouseListener);
            }
            // Clearing the view makes any search still pending return at its first check.
            mView = null;
        }

        protected MouseAdapter mMouseListener = new MouseAdapter()
        {
            Timer mRunningTimer;

            @Override public void mouseMoved(MouseEvent e)
            {
                // Every move first clears the box by passing null to displayItemInfo.
                displayItemInfo(null);
                if (mRunningTimer!=null) {
                    mRunningTimer.stop();
                }
                stopSearch();

                // Each move stops the pending timer and starts a new one, so a search begins only
                // after 100 ms without movement; moves at 0, 50 and 120 ms start one search at
                // about 220 ms. The Swing Timer fires on the event dispatch thread.
                mRunningTimer = new Timer(100, 
                        event->{startSearch();} );
                mRunningTimer.setRepeats(false);
                mRunningTimer.start();
            }
        };

        protected void stopSearch()
        {
            if (mActiveSearchThread==null) {
                return;
            }
            // Interruption only takes effect where search checks isInterrupted; the thread may
            // finish its current lookup before returning.
            mActiveSearchThread.interrupt();
            mActiveSearchThread = null;
        }

        protected void startSearch()
        {
            // Each search runs on a new thread, and only the latest one is kept for stopSearch.
            mActiveSearchThread = new Thread(this::search, "DesignCanvasInfoDisplay-Search");
            mActiveSearchThread.start();
        }

        protected void search()
        {
            try {
                // mView can be null once uninstall has run.
                Db db = mView==null ? null : mView.getDb();
                Design design = db==null ? null : Design.getDesign(db);
                if (design==null) {
                    return;
                }

                DesignCanvas2D canvas = mView.getCanvas();
                if (canvas==null) {
                    return;
                }

                // Bails out before the lookup if a newer mouse move has already interrupted this
                // search.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                Point mouseLoc = canvas.getMouseLoc();
                APoint2D worldPt = canvas.getWorldPt(mouseLoc);
                HierInst<DbObject> hdbo = getItemAt(design, worldPt);
                
                if (Thread.currentThread().isInterrupted() || !AUtil.equals(mouseLoc, canvas.getMouseLoc())) {  // Make sure mouse hasn't moved before getting text info.
                    return;
                }

                String text = hdbo == null ? null : getTextForItem(hdbo);
                if (Thread.currentThread().isInterrupted() || !AUtil.equals(mouseLoc, canvas.getMouseLoc())) {  // Make sure mouse hasn't moved before invoking in EDT.
                    return;
                }
                // The display call goes back to the event dispatch thread; null text, when nothing
                // is under the cursor, leaves the box cleared.
                EventQueue.invokeLater(()->displayItemInfo(text));

            } catch(Throwable t) {
                // Any failure in the search is logged only at debug level and shows nothing.
                ALog.logDebug(t, "Exception searching for DesignCanvasInfoDisplay item.");
            }
        }

        /**
         * Runs on the search thread, not the event dispatch thread.
         */
        protected abstract HierInst<DbObject> getItemAt(Design design, APoint2D worldPt);

        protected abstract String getTextForItem(HierInst<DbObject> hdbo);

        /**
         * Called on the event dispatch thread; null means the box should be cleared.
         */
        protected abstract void displayItemInfo(String text);


    }


}

/*
 * Base dockable bound to one database. It listens for that database closing and for changes of the
 * active view. It hides itself when the active view belongs to another database and shows again
 * when a view of its own database becomes active. The constructor registers three listeners. The
 * closing listener removes them once the dockable is closed while not hidden by a view switch.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.event.CVetoClosingEvent;
import bibliothek.gui.dock.common.event.CVetoClosingListener;

import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.orbit.OrbitIO;

/**
 * Base class for all the dockable related to a design, it should be closed if its database is closed
 * Because the GUI-based application could open multiple database, the different dockable should listen to
 * who is the active database and configure themselves accordingly
 */
public class DesignDockable extends DefaultSingleCDockable {
    protected Db            mDb;
    /**
     * Set once this database closes and never reset in this class.
     */
    protected boolean       mDbClosed = false;
    protected boolean       mHideWhenDbInactive = true;
    /**
     * True only while the dockable is hidden by a view switch, not by a user close.
     */
    protected boolean       mHidden = false;

    public DesignDockable(Db db, String id){
        // The dockable starts with no actions.
        super(id, new CAction[0]);
        mDb = db;
        // Field initializers run right after super(), so the three listener fields are already set
        // when they are registered here.
        addVetoClosingListener(mDockableCloseListener);
        OrbitIO.getApp().getWorkspace().addViewListener(mViewChangeListener);
        Db.addDbListener(mDbListener);
    }
    public Db getDb(){
        return mDb;
    }
    public Design getDesign(){
        return Design.getDesign(mDb);
    }
    /**
     * Falls back to the default distance unit when the database has no Design.
     */
    public Unit getUnitDist(){
        Design d = getDesign();
        if(d==null){
            return Design.getDefaultUnitDist();
        }
        return d.getUnit();
    }
    public boolean getDbClosed(){
        return mDbClosed;
    }
    public void setHideWhenDbInactive(boolean b){
        mHideWhenDbInactive=b;
    }
    public boolean getHideDbInactive(){
        return mHideWhenDbInactive;
    }
    public boolean getHidden(){
        return mHidden;
    }
    protected CVetoClosingListener mDockableCloseListener = new CVetoClosingListener() {
        @Override
        public void closing(CVetoClosingEvent event) {

        }

        @Override
        public void closed(CVetoClosingEvent event) {
            // While hidden by a view switch the listeners stay registered, so the dockable can
            // reappear on the next view change. Otherwise it unregisters from the database, the
            // workspace and itself.
            if(!getHidden()) {
                Db.removeDbListener(mDbListener);
                OrbitIO.getApp().getWorkspace().removeViewListener(mViewChangeListener);
                removeVetoClosingListener(this);
            }
        }
    };
    protected Db.DbListener mDbListener = new Db.DbListenerAdapter() {
        @Override
        public void dbClosing(Db db) {
            // Db listeners are registered globally, so close events for other databases are
            // skipped by identity comparison.
            if(db!=mDb){
                return;
            }
            mDbClosed = true;
            // The dockable is only hidden here; the listeners stay until the close callback.
            if(isVisible()) {
                setVisible(false);
            }
        }
    };
    protected ViewListener mViewChangeListener = new ViewAdapter(){
        @Override
        public void activeViewChanged(AAppView oldView, AAppView newView){
            // When the flag is false, visibility does not follow view changes at all.
            if(mHideWhenDbInactive) {
                // A null new view counts as inactive. Example: this dockable is on database B and
                // a view of A becomes active, so it hides and mHidden becomes true. Activating a
                // view of B shows it again and clears mHidden.
                boolean designActive = newView != null && newView.getDb() == mDb;

                if (!designActive && isVisible()) {
                    mHidden = true;
                    setVisible(false);
                } else if (designActive && !isVisible()) {
                    setVisible(true);
                    mHidden = false;
                }
            }
        }
    };

}

/*
 * Keeps one route queue dialog registered at a time. createDialog closes the previous dialog,
 * builds a new one and remembers it in a static field. init clears RouteQueue's personalizer hash
 * through Cp command strings and registers one personalizer for each personality key according to
 * its type, then embeds a RouteQueue for those keys. addNotify and removeNotify keep a static set
 * of personalities with an open queue up to date. A database listener closes the last dialog when
 * this dialog's personality is removed.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Window;
import java.util.HashSet;
import java.util.LinkedList;

public class RouteQueueDlg extends DbDialog {
    protected DbClass.DbObjectListener mDL = null;
    protected Personality mPersonality = null;
    /**
     * This field is shared across all instances. removeNotify and the instance listener set it
     * back to null.
     */
    private static RouteQueueDlg mLastDialog=null;
    /**
     * A static set shared by all queue dialogs. Adding the same personality twice stores it only
     * once.
     */
    protected static HashSet<Personality> mActiveRouteQs=new HashSet<Personality>();
    public static RouteQueueDlg getLastDialog()
    {
    	return mLastDialog;
    }
    public static RouteQueueDlg createDialog(Window owner, Db db, LinkedList<String> pKeyStrList, String title, boolean isFixed) {
    	
    	// The previous dialog is closed before a new one is built, so getLastDialog refers to the
    	// newest dialog.
    	if (mLastDialog!=null)
    		UIUtil.closeWindow(mLastDialog);
    	RouteQueueDlg dlg = null;
        dlg = new RouteQueueDlg(db, owner);
        dlg.init(pKeyStrList,title, isFixed);
        mLastDialog=dlg;
        return dlg;
    }
    
    public static void addActive(Personality p)
    {
    	mActiveRouteQs.add(p);
    }
    public static void remActive(Personality p)
    {
    	mActiveRouteQs.remove(p);
    }
    public static boolean isActive(Personality p) {
    	return mActiveRouteQs.contains(p);
    }
    public RouteQueueDlg(Db db, Window owner) {
        super(db, owner);
    }

    /**
     * Only removedObject acts; the other callbacks do nothing.
     */
    protected class InstanceListener implements DbClass.DbObjectListener {
        public boolean addingObject(DbClass.ObjectAdd add) {
            return false;
        }

        public boolean changingObject(DbClass.ObjectChange change) {
            return false;
        }

        public boolean removingObject(DbClass.ObjectRemove remove) {
            return false;
        }

        public void addedObject(DbClass.ObjectAdd add) {
        }

        public void changedObject(DbClass.ObjectChange change) {
        }

        public void removedObject(DbClass.ObjectRemove remove) {
            if (mPersonality == null)
                return;

            // The check compares by identity. It closes the static last dialog, which need not be
            // the dialog that owns this listener.
            if (remove.getObject() == mPersonality) {
                if (mLastDialog != null)
                    UIUtil.closeWindow(mLastDialog);
                mLastDialog=null;
            }
        }

    }

    @Override
    public void addNotify() {
        super.addNotify();
        // A new listener is created and registered each time the dialog's native peer is created.
        mDL=new InstanceListener();
        DbClass clazz = mDb.getDbClass(Personality.class);
        clazz.addObjectListener(mDL, DbClass.DbObjectEventType.getUpdated());
        addActive(mPersonality);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        remActive(mPersonality);
        // Clearing the field here means getLastDialog returns null once this dialog's window has
        // been torn down.
        mLastDialog=null;
    }

    protected void init(LinkedList<String> pKeyStrList, String title, boolean isFixed) {

        GridBagManager l = new GridBagManager(getContentPane());

        // The hash is cleared first so that only the personalities in this list end up with a
        // personalizer.
        Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.clearRoutePersonalizerHash ();");
        for (String pKeyStr : pKeyStrList) {

            // Each key must resolve to a personality, because p is used below without a null
            // check. With a null title each pass overwrites the title, so for keys A then B the
            // title ends as "Route Group assignments for B".
            Personality p = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, pKeyStr);
            if (title == null)
                setTitle("Route Group assignments for " + p.getName());
            else
                setTitle(title);

            // DIEESCAPE maps to DieEscapePersonalizer; both PckFree and PCBFree map to
            // PCBFreePersonalizer; RDL and PCBFixed map to their own personalizers. A personality
            // of any other type gets no personalizer.
            if (p.getType().equals(Personality.Type.DIEESCAPE)) {
                // The command text looks the personality up again by the same key string, inserted
                // through %s, inside the command interpreter.
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.RouteQueue.addToRoutePersonalizerHash (OrbitIO.getCurDb().getByKeyStr(Personality.class, \"%s\"), new com.velvevik.orbit.ui.wb_route.DieEscapePersonalizer());",
                        pKeyStr);

            } else if (p.getType().equals(Personality.Type.PckFree)) {
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.RouteQueue.addToRoutePersonalizerHash (OrbitIO.getCurDb().getByKeyStr(Personality.class, \"%s\"), new com.velvevik.orbit.ui.wb_route.PCBFreePersonalizer());",
                        pKeyStr);
            }
            else if (p.getType().equals(Personality.Type.RDL)) {
            	
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.RouteQueue.addToRoutePersonalizerHash (OrbitIO.getCurDb().getByKeyStr(Personality.class, \"%s\"), new com.velvevik.orbit.ui.wb_route.RDLPersonalizer());",
                        pKeyStr);
            }
            else if (p.getType().equals(Personality.Type.PCBFree)) {
            	
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.RouteQueue.addToRoutePersonalizerHash (OrbitIO.getCurDb().getByKeyStr(Personality.class, \"%s\"), new com.velvevik.orbit.ui.wb_route.PCBFreePersonalizer());",
                        pKeyStr);
            }
            else if (p.getType().equals(Personality.Type.PCBFixed)) {
            	
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.RouteQueue.addToRoutePersonalizerHash (OrbitIO.getCurDb().getByKeyStr(Personality.class, \"%s\"), new com.velvevik.orbit.ui.wb_route.PCBFixedPersonalizer());",
                        pKeyStr);
            }

        }
        // The queue is built only after the loop, once every personality in the list has had its
        // personalizer registered.
        RouteQueue routeQ = new RouteQueue(pKeyStrList, isFixed);
        l.add(routeQ, GridBagManager.FILLALL);

        pack();
        setMinimumSize(getPreferredSize());

        UIUtil.center(this);

    }
}

/*
 * Watches the database for added, modified or deleted ports and devices, and on each such
 * transaction resets MovingSet's pin map for that database.
 */
package com.velvevik.acl.dbui;

import com.velvevik.acl.db.DbTrigger;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.orbit.OrbitApp;

import java.util.function.Consumer;

public class MovingSetMonitor implements Consumer<DbTrigger.Txn>{
    public static MovingSetMonitor init()
    {
        return new MovingSetMonitor();
    }

    /**
     * Created in the constructor, so setActive works on any instance returned by init.
     */
    private DbTrigger mTrigger = null;
    public void setActive(boolean active)
    {
        mTrigger.setActive(active);
    }
    protected MovingSetMonitor()
    {
        mTrigger = DbTrigger.create(this, OrbitApp.getApp().getDbSupplier())
                .objectChange(PortTemplate.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Mod, DbTrigger.ObjEvent.Del)
                .objectChange(Device.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Mod, DbTrigger.ObjEvent.Del);
    }

    @Override
    public void accept(DbTrigger.Txn t) {
        // The trigger stays off while the pin map is reset, so changes made during the reset
        // cannot re-enter accept through it.
        mTrigger.setActive(false);
        MovingSet.resetPinMap(t.getDb());
        mTrigger.setActive(true);
    }
}

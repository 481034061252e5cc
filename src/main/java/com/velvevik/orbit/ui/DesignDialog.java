/*
 * A DbDialog whose constructors pass straight through and which adds lookups for the Design held
 * in its database and for that design's distance unit.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.ui.DbDialog;

import java.awt.Component;
import java.awt.Dialog;

public class DesignDialog extends DbDialog
{
    public DesignDialog(Db db)
    {
        super(db);
    }

    public DesignDialog(Db db, Component owner)
    {
        super(db, owner);
    }

    public DesignDialog(Db db, Component owner, String title)
    {
        super(db, owner, title);
    }

    public DesignDialog(Db db, Component owner, String title, Dialog.ModalityType modality)
    {
        super(db, owner, title, modality);
    }

    public Design getDesign()
    {
        return Design.getDesign(mDb);
    }


    /**
     * Returns the distance unit of the design, or the default distance unit if there is no design.
     */
    public Unit getUnitDist()
    {
        Design d = getDesign();
        if (d==null) {
            // Without a design in the database, the default distance unit keeps callers supplied
            // with a usable unit.
            return Design.getDefaultUnitDist();
        }
        return d.getUnit();
    }


}

package com.velvevik.orbit.cmd;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.ui.core.ViewColorizer;

/**
 * Some Substrate-related commands.
 */
public class SubstrateCommands {

    /**
     * Set all of a Substrate layers visible in the view colorizer.
     * @param s the Substrate to set visible
     * @param v true = visible, false = hidden
     */
    public static void setSubstrateVisible(Substrate s, boolean v) {
        // A null substrate is a silent no-op.
        if (s == null) {
            return;
        }

        ViewColorizer colorizer = getViewColorizer(s.getDb());
        // With no Db, design or colorizer setting, nothing is shown or hidden and no error is
        // raised.
        if (colorizer == null) {
            return;
        }

        for (Layer l : s.getLayers()) {
            colorizer.setDisplay(l, v);
        }
    }

    private static ViewColorizer getViewColorizer(Db db) {
        if (db == null) {
            return null;
        }

        Design design = Design.getDesign(db, false);
        if (design == null) {
            return null;
        }

        // The colorizer is stored in the design settings under the "ViewColorizer" key.
        return (ViewColorizer) DesignSettings.get(design, "ViewColorizer", ViewColorizer.class);
    }

    private SubstrateCommands() {
        // noop
    }
}

/*
 * Renames the descendant pins of one device template by their position in a grid. Pins whose
 * template shares this template's substrate are laid out by the template into a matrix from a
 * chosen corner. Each filled cell is named from the row's JedecAlphabet string and its 1-based
 * column. A Swing action runs the rename through Cp.exec as a command string, asking for
 * confirmation first, and logs the returned count.
 */
package com.velvevik.orbit.util;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.JedecAlphabet;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class MatrixRenamePins {
    protected DeviceTemplate mDevT;


    public static MatrixRenamePins create(Db db, String deviceTemplateKey) {
        return new MatrixRenamePins(db.getByKeyStr(DeviceTemplate.class, deviceTemplateKey));
    }

    public static ActionRenameTemplatePins createAction(DeviceTemplate devT) {
        return new ActionRenameTemplatePins(devT);
    }

    protected static class ActionRenameTemplatePins extends AbstractAction {
        protected DeviceTemplate mDevT;

        public ActionRenameTemplatePins(DeviceTemplate dt) {
            super("Matrix Rename Descendant Pins");
            mDevT = dt;
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // The command calls create(curDb(), key).rename(true), so the user is asked to
            // confirm; only a Long result is logged as a count, and any other result, including
            // null, gives a warning.
            Object o = Cp.exec("%s.create(curDb(), \"%s\").rename(true)"
                    , new Object[] {AReflection.getJavaClassName(MatrixRenamePins.class)
                    , mDevT.getKeyStr()});
            if (o instanceof Long) {
                ALog.logInfo("Renamed %d pins.", new Object[] {(Long)o});
            } else {
                ALog.logWarn("Unexpected return type %s from %s."
                            , new Object[] {AReflection.getJavaClassName
                                (o == null ? null : o.getClass())
                            , AReflection.getJavaClassName(MatrixRenamePins.class)});
            }
        }
    }


    protected MatrixRenamePins(DeviceTemplate dt) {
        mDevT = dt;
    }


    /**
     * startAtStr must exactly match a CompassCorners constant name, since Enum.valueOf throws
     * IllegalArgumentException for any other string and NullPointerException for null.
     */
    public long rename(boolean verify, String startAtStr) {
        AGeomUtil.CompassCorners startAt = AGeomUtil.CompassCorners.valueOf(startAtStr);
        return rename(verify, startAt);
    }

    /**
     * Returns how many pin templates actually got a new name, or 0 when the user declines.
     * showConfirmDialog returns 0 only for Yes, so No or closing the dialog cancels; when no pins
     * match, no dialog is shown.
     */
    public long rename(boolean verify, AGeomUtil.CompassCorners startAt) {
        if (verify) {
            long count = getPins().count();
            if (count > 0) {
                String msg = String.format("%d pins will be considered for renaming. Continue?"
                                            , count);
                String title = "Confirm Rename Pins";
                if (0 != JOptionPane.showConfirmDialog(OrbitIO.getMainWindow(), msg, title
                                            , JOptionPane.YES_NO_OPTION)) {
                    return 0;
                }
            }
        }

        // A fresh stream is taken here because the one used for counting has already been consumed
        // and cannot be iterated again.
        Iterable<HierInst<PinTemplate>> pins = AIterableItr.itr(getPins());

        HierInst<PinTemplate>[][] portMatrix = mDevT.getHierPortMatrix(pins, startAt);
        int renamed = 0;
        for (int row = 0, length = portMatrix.length; row < length; ++row) {
            String rowName = JedecAlphabet.getNth(row);
            for (int col = 0; col < portMatrix[row].length; ++col) {
                HierInst<PinTemplate> hPinT = portMatrix[row][col];
                // The matrix may have empty cells, which are skipped and leave a gap in the
                // numbering.
                if (hPinT == null) {
                    continue;
                }
                PinTemplate pinT = hPinT.getDbObject();
                Net net = pinT.getNet();
                // For example, row 0, column 2 becomes getNth(0) followed by "3".
                String newName = String.format("%s%d", rowName, col + 1);
                PinTemplate existPin = net.getPinTemplate(newName);
                // Another pin on the same net that already holds the target name is renamed first.
                // The loop starts at the taken name itself, so it tries newName_1, newName_2 and
                // onward until the net has no pin by that name. That displaced pin is not added to
                // the count.
                if (existPin != null && existPin != pinT) {
                    String existPinNewName = newName;
                    // Move the pin holding the target name to the first free suffixed name
                    for (long suf = 1; null != net.getPinTemplate(existPinNewName); ++suf) {
                        existPinNewName = String.format("%s_%d", newName, suf);
                    }
                    existPin.setName(existPinNewName);
                }
                // A pin with a null name is never renamed or counted, and one already named
                // correctly is not counted.
                if (pinT.getName() != null && !pinT.getName().equals(newName)) {
                    pinT.setName(newName);
                    ++renamed;
                }
                // Instance-level names are cleared on every visited pin, even one whose template
                // name did not change.
                for (PinInstance pi : pinT.getPinInstances()) {
                    pi.clrName();
                }
            }
        }

        // Views are refreshed once after the whole matrix is processed, not once per pin.
        OrbitIO.refreshViewsOf(mDevT);

        return renamed;
    }



    public long rename(boolean verify) {
        return rename(verify, AGeomUtil.CompassCorners.NW);
    }


    /**
     * Keeps only descendant pins whose template's substrate is the same object as this template's
     * substrate; this is a reference comparison, not equals.
     */
    protected Stream<DeviceTemplate.DescendantPin> getPins() {
        return mDevT.getDescendantPins().stream()
                        .filter(hPin -> hPin.getPinTemplate().getSubstrate() == mDevT.getSubstrate());
    }
}

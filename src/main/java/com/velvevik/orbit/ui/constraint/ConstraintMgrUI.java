/*
 * Exposes the constraint manager as a Swing action and opens its dialogs against the current
 * database. getAction returns null unless the application has the DB_CONSTRAINT_MGR environment,
 * so callers must handle a missing action. The action is enabled only while a database is open.
 * The table's Create Constraint Set menu item uses getCreateConstraintSetHandler to open the
 * creation dialog.
 */
package com.velvevik.orbit.ui.constraint;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOEnv;

import java.awt.event.ActionEvent;

import javafx.event.EventHandler;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class ConstraintMgrUI {
    private ConstraintMgrUI() {
    }

    public static Action getAction() {
        // Only available in DB_CONSTRAINT_MGR mode.
        if (!OrbitIO.getApp().hasEnv(OrbitIOEnv.DB_CONSTRAINT_MGR)) {
            return null;
        }
        return new AbstractAction("Constraint (pre-alpha)") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showConstraintMgrUI();
            }

            @Override
            public boolean isEnabled() {
                // Evaluated on every query, so the action follows whether a database is currently
                // open.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    private static void showConstraintMgrUI() {
        // Guards the dialog constructor from a null database, logging a warning instead.
        if (OrbitIO.getCurDb() == null) {
            ALog.logWarn("Cannot find active database.");
            return;
        }

        ConstraintMgrDialog dialog = new ConstraintMgrDialog(OrbitIO.getCurDb(), OrbitIO.getMainWindow(), "Constraint Management");
        dialog.setVisible(true);
    }

    private static void showConstraintSetCreationUI(RuleSet.RULECLASS ruleType, DeviceTemplate devT) {
        CreateConstraintSetDialog dialog = new CreateConstraintSetDialog(OrbitIO.getCurDb(), OrbitIO.getMainWindow(), "Constraint Set Creation", devT, ruleType);
        dialog.setVisible(true);
    }
    
    static EventHandler<javafx.event.ActionEvent> getCreateConstraintSetHandler(RuleSet.RULECLASS ruleType, DeviceTemplate devT) {
        return new EventHandler<javafx.event.ActionEvent>() {
            @Override
            public void handle(javafx.event.ActionEvent e) {
                // The handler is called from the JavaFX menu action; the dialog is created on the
                // Swing event thread instead.
                SwingUtilities.invokeLater(() -> {
                    showConstraintSetCreationUI(ruleType, devT);
                });
            }
        };
    }
}

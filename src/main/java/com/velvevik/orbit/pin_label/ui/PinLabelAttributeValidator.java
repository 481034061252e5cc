/*
 * Checks a proposed pin-label attribute name. On the first failed check it shows an error dialog
 * over the owner window and returns false. The duplicate check runs before the syntax check, so a
 * name that already exists is reported as existing even if it is also malformed. Both alerts share
 * one dialog title and a header built from the name.
 */
package com.velvevik.orbit.pin_label.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.jfxui.AJFXAlerts;

import java.awt.Window;

public class PinLabelAttributeValidator {
    private static final String ATTRIBUTE_NAME_RULE_STR = "An attribute name should be:\n\t- Not empty.\n\t- First character is a letter, the underscore \"_\", or colon \":\".\n\t- Additional characters, if desired, can be: a letter,\n\t  a digit, underscore, colon, period, or dash.";
    private static final String DIALOG_TITLE = "Invalid Name";

    /**
     * Returns true only when both checks pass, and at most one alert is shown per call.
     */
    public static boolean validate(Window owner, Db db, String newName) {
        if (hasAttribute(db, newName)) {
            showNameExistAlert(owner, newName);
            return false;
        }

        if (!DbFieldDef.isValidFieldName(newName)) {
            showInvalidFieldNameAlert(owner, newName);
            return false;
        }

        return true;
    }

    private static boolean hasAttribute(Db db, String newName) {
        DbClass pinLabelDbClass = db.getDbClass(PinLabel.class);
        // When the database has no PinLabel class, no name counts as taken, so validation goes on
        // to the syntax check.
        if (pinLabelDbClass == null)
            return false;

        return pinLabelDbClass.getField(newName) != null;
    }

    public static void showNameExistAlert(Window owner, String newName) {
        String headerTxt = getHeaderText(newName);

        String contactTxt = String.format("'%s' attribute name already exist", newName);
        AJFXAlerts.showErrorAlert(owner, DIALOG_TITLE, headerTxt, contactTxt);
    }

    public static void showInvalidFieldNameAlert(Window owner, String name) {
        String headerTxt = getHeaderText(name);

        // The dialog body is always the fixed rule list; it does not point at the offending
        // character.
        AJFXAlerts.showErrorAlert(owner, DIALOG_TITLE, headerTxt, ATTRIBUTE_NAME_RULE_STR);
    }

    private static String getHeaderText(String newName) {
        return String.format("Invalid attribute name '%s'", newName);
    }

    private PinLabelAttributeValidator() {
    }
}

/*
 * Builds and wraps a value editor for one field of a database object, and writes the edited value
 * back. The static `getFieldEditor` picks the editor from the field's handler class or else from
 * its field class. For the field-class path it adds hints from the field's flags and from the unit
 * of the object's design. Most instance methods delegate to the wrapped editor. `saveNewValue`
 * runs a script call through `Cp.exec` when the object has a `DbClass`, and otherwise sets the
 * value directly.
 */
package com.velvevik.acl.ui.editors;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbFieldHandler;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.ADistance;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.HasPreferredGridBagConstraints;

import java.awt.GridBagConstraints;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * A Class to create, Manage and be a proxy for an AValueEditor over a Db Field.
 * @see AValueEditor
 */
public class DbFieldEditor<T> {

    protected DbFieldDef mField;
    protected DbObject mDbObject;
    /**
     * The editor's original value is fixed when it is created, so `isModified` compares against
     * that value and not against the field's current one.
     */
    protected AValueEditor<T> mValueEditor;

    /**
     * Asks the default registry with a null value and no hints. The result is true when a factory
     * is registered for the field class or one of its superclasses.
     */
    public static boolean canEditField(DbFieldDef dbfd) {
        Class<?> type = dbfd.getFieldClass();
        return null != AValueEditorRegistry.getValueEditor(type, null, null);
    }

    /**
     * With `upcast` set, `Integer` fields are edited as `Long`; every other class is returned
     * unchanged.
     */
    private static Class<?> getAssignableType(DbFieldDef dbfd, boolean upcast) {
        if (upcast && dbfd.getFieldClass().equals(Integer.class)) {
            return Long.class;
        } else {
            return dbfd.getFieldClass();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> DbFieldEditor<T> getFieldEditor(Class<T> type, DbFieldDef dbfd, DbObject dbo) {
        // Unchecked cast: the value is not checked against `type` here.
        T val = (T) dbfd.getValue(dbo);
        Properties hints = new Properties();
        Unit unit = getUnit(dbfd);
        // CDATA strings get a 5-line, 40-column scrolling editor, and non-key plain strings may be
        // empty. Key strings get neither hint.
        if (String.class.isAssignableFrom(type)) {
            if (dbfd.getCData()) {
                hints.put(AValueEditorBasic.StringEditor.HintKey.Lines, 5);
                hints.put(AValueEditorBasic.StringEditor.HintKey.Cols, 40);
                hints.put(AValueEditorBasic.StringEditor.HintKey.Scroll, true);
            } else if (!dbfd.getIsKey()) {
                hints.put(AValueEditorBasic.StringEditor.HintKey.AcceptEmpty, true);
            }
        } else if (APoint2D.class.isAssignableFrom(type)) {
            // A unit hint is added only when a design could be found for the field's database.
            if (unit != null) {
                hints.put(AValueEditorBasic.APoint2DEditor.HintKey.Unit, unit);
            }
        } else if (Long.class.isAssignableFrom(type) ||
                   long.class.isAssignableFrom(type) ||
                   ADistance.class.isAssignableFrom(type)) {
            // `Long`, `long` and `ADistance` all use the `LongEditor` unit hint key.
            if (unit != null) {
                hints.put(AValueEditorBasic.LongEditor.HintKey.Unit, unit);
            }
        }
        // Null means no factory is registered for `type` or any of its superclasses.
        AValueEditor<T> editor = AValueEditorRegistry.getValueEditor(type, val, hints);
        if (editor == null) {
            return null;
        } else {
            return new DbFieldEditor<T>(dbfd, dbo, editor);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> DbFieldEditor<T> getFieldEditor(DbFieldDef dbfd, DbObject dbo) {
        try {
            // A handler class takes precedence over the field class. `BasicLong` handlers get a
            // plain long editor and `LongDate` handlers get a date editor, both without hints.
            Class<?> defType = dbfd.getHandler();
            if (defType != null && DbFieldHandler.BasicLong.class.isAssignableFrom(defType)) {
                Properties hints = new Properties();
                // The `(Long)` cast throws when the stored value is not a `Long`; the catch below
                // then retries.
                AValueEditor<T> editor = (AValueEditor<T>) AValueEditorBasic.LongEditor.Factory.create(Long.class, (Long) dbfd.getValue(dbo), hints);
                return new DbFieldEditor<T>(dbfd, dbo, editor);
            } else if (defType != null && DbFieldHandler.LongDate.class.isAssignableFrom(defType)) {
                Properties hints = new Properties();
                AValueEditor<T> editor = (AValueEditor<T>) AValueEditorBasic.LongDateEditor.Factory.create(Long.class, (Long) dbfd.getValue(dbo), hints);
                return new DbFieldEditor<T>(dbfd, dbo, editor);
            } else {
                Class<T> type = (Class<T>) getAssignableType(dbfd, false);
                return getFieldEditor(type, dbfd, dbo);
            }
        } catch (Exception e) {
            // retry with Integer fields edited as Long
            Class<T> type = (Class<T>) getAssignableType(dbfd, true);
            // Any exception above leads here. For an `Integer` field the retry uses `Long`, while
            // for any other class it repeats the field-class path. Exceptions thrown by the retry
            // propagate to the caller.
            return getFieldEditor(type, dbfd, dbo);
        }
    }

    /**
     * Returns null as soon as the class, the database or the design is missing.
     */
    protected static Unit getUnit(DbFieldDef dbfd) {
        DbClass dbc = dbfd.getDeclaringDbClass();
        Db db = (dbc == null) ? null : dbc.getDb();
        Design design = (db == null) ? null : Design.getDesign(db, false);
        return (design == null) ? null : design.getUnit();
    }

    public DbFieldEditor(DbFieldDef dbfd, DbObject dbo, AValueEditor<T> valueEditor) {
        super();
        mField = dbfd;
        mDbObject = dbo;
        mValueEditor = valueEditor;
        // Checked only when assertions are enabled.
        assert mField.getValue(dbo) == null || mValueEditor.getType().isAssignableFrom(mField.getValue(dbo).getClass());
    }

    public JComponent getEditor() {
        return mValueEditor.getEditComp();
    }

    public AValueEditor<T> getValueEditor() {
        return mValueEditor;
    }

    @SuppressWarnings("unchecked")
    public T getOldValue() {
        // Reads the live field of the current target, so after `changeTarget` this reflects the
        // new object.
        T val = (T)mField.getValue(mDbObject);
        return val;
    }

    public boolean hasNewValue() {
        return mValueEditor.isModified();
    }

    public boolean validateNewValue() {
        return mValueEditor.isValid();
    }

    public T getNewValue() {
        return mValueEditor.getNewValue();
    }

    public String getValueAsString(T val) {
        return mValueEditor.getValueAsString(val);
    }

    public String getOldValueAsString() {
        return getValueAsString(getOldValue());
    }

    public String getNewValueAsString() {
        return getValueAsString(getNewValue());
    }

    public String getValueAsStringArg(T val) {
        return mValueEditor.getValueAsStringArg(val);
    }

    public String getNewValueAsStringArg() {
        return getValueAsStringArg(getNewValue());
    }

    /** in case someone is clever and names their units ;) */
    public String getValueUnitName() {
        return mValueEditor.getValueUnitName();
    }

    /**
     * Try to get a preference for the 'look' of the editor
     */
    public GridBagConstraints getPreferredConstraints() {
        // Editors that do not state a preference get left-aligned constraints.
        if (mValueEditor instanceof HasPreferredGridBagConstraints) {
            return ((HasPreferredGridBagConstraints)mValueEditor).getPreferredGridBagConstraints();
        } else {
            return GridBagManager.LEFT;
        }
    }

    /**
     * Saves the new value if it is modified and valid.
     * @return true iff the new value was saved
     */
    public boolean saveNewValue() {
        // An unmodified value returns false before any validation runs.
        if (!hasNewValue()) {
            return false;
        } else if (!validateNewValue()) {
            return false;
        } else {
            DbClass dbc = mDbObject.getDbClass();
            if (dbc == null) {
                // With no `DbClass`, the value is set directly and no script is run.
                return mDbObject.setValue(mField.getName(), getNewValue());
            } else if (!dbc.hasKeyFields()) {
                // Saving still goes ahead after the warning.
                ALog.logWarn("Save value with non-key fields object. The logged script might not be replayed.");
            }
            String strKey = mDbObject.getKeyStr();
            String className = mDbObject.getClass().getName();
            String fieldName = mField.getName();
            // A null argument string means the value cannot be expressed as a script argument, so
            // nothing is saved.
            String strVal = getValueAsStringArg(getNewValue());
            if (strVal == null) {
                return false;
            } else {
                // the key is embedded in a quoted script string literal
                if (strKey != null) {
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again. For example, `a"b\c` becomes `a\"b\\c`.
                    strKey = strKey.replace("\\", "\\\\").replace("\"", "\\\"");
                }
                try {
                    // Fills a class literal, the quoted key, the quoted field name and the
                    // unquoted value argument. Any failure, including the cast of the result, is
                    // logged and returns false.
                    return (Boolean)Cp.exec("curDb().getByKeyStr(%s.class, \"%s\").setValue(\"%s\", %s)",
                                                    new Object[]{className,        strKey,    fieldName,    strVal});
                } catch(Exception e) {
                    ALog.logError(e, "Error saving value.");
                    return false;
                }
            }
        }
    }

    public void changeTarget(DbObject obj) {
        // Only the target changes. The wrapped editor keeps the original value it was created
        // with, so `hasNewValue` still compares against that value.
        mDbObject = obj;
    }

}

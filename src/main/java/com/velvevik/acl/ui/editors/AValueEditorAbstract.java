package com.velvevik.acl.ui.editors;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.HasPreferredGridBagConstraints;

import java.awt.GridBagConstraints;
import java.util.Properties;

/** Abstract base class for basic value editors */
public abstract class AValueEditorAbstract<T> implements AValueEditor<T>, HasPreferredGridBagConstraints {

    protected Class<T> mType;
    protected T mOrigVal;

    public AValueEditorAbstract(Class<T> type, T val) {
        mType = type;
        mOrigVal = val;
    }

    public Class<T> getType() {
        return mType;
    }

    public T getOriginalValue() {
        return mOrigVal;
    }

    /**
     * True when the editor's current value differs from the value it was created with, using
     * AUtil.equals rather than calling equals on a possibly null original.
     */
    public boolean isModified() {
        return !AUtil.equals(getOriginalValue(), getNewValue());
    }

    /**
     * Subclasses may override this. DbFieldEditor reads it to place the edit component.
     */
    public GridBagConstraints getPreferredGridBagConstraints() {
        return GridBagManager.LEFT;
    }

    // convenience functions

    public static boolean containsHint(Properties hints, Object key) {
        // A null Properties counts as having no hints.
        return (hints != null) && hints.containsKey(key);
    }

    /** thrown when trying to interpret an invalid hint-value as the type specified by the AValueEditor subclass */
    @SuppressWarnings("serial")
    public static class InvalidHintValue extends Exception {
    }

    /** Get hint-value under key; return defVal if no such key.
     *  If the value is present but not of the given type, a warning is logged before
     *  returning defVal
     */
    public static <T> T getHint(Properties hints, Object key, Class<T> type, T defVal) {
        // Properties cannot store null values, so v is null only when the key is absent or hints
        // is null.
        Object v = (hints == null) ? null : hints.get(key);
        if (v == null) {
            return defVal;
        } else if (!type.isAssignableFrom(v.getClass())) {
            // The exception is created but not thrown; it only gives the warning a stack trace.
            ALog.logWarn(new InvalidHintValue(),
                    "AValueEditor hint with invalid value '%s' of type %s, expected value of type %s; hint is being ignored.",
                    "" + v, v.getClass().getSimpleName(), type.getSimpleName());
            return defVal;
        } else {
            return type.cast(v);
        }
    }
}

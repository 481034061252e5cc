package com.velvevik.acl.ui.editors;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * The interface used to implement an editor for some type of object.
 */
public interface AValueEditor<T> {
    /**
     * Factory to retrieve a AValueEditor from, based on some initial value hints specified by caller.
     */
    public interface Factory<T> {
        /**
         * val may be null to request a default value. hints may be null, which the registry's
         * probing calls pass.
         */
        public AValueEditor<T> create(Class<T> type, T val, Properties hints);
    }

    public Class<T> getType();

    public T getOriginalValue();

    public T getNewValue();

    public void setNewValueAsString(String str);

    /**
     * Formats the given value, which need not be this editor's current value.
     */
    public String getValueAsString(T val);

    public String getValueUnitName();

    /**
     * Returns enough of the value to re-create it as an argument in a script call, while still possibly changing units.
     * Could e.g. return doubles as longs.
     * @param val the new value
     * @return the string normalized value
     */
    public String getValueAsStringArg(T val);

    public boolean isModified();

    public boolean isValid();

    public JComponent getEditComp();
}

package com.velvevik.orbit.ui.settings;

import java.awt.Component;

public interface SettingsPanel
{
    /** Get the Swing component representing the panel. */
    Component getComponent();

    void load();

    boolean validateInput();

    /**
     * False stops saving of later panels and keeps the dialog open.
     */
    boolean save();

    /** Creates a settings panel and provides its name */
    interface Factory
    {
        String getName();

        SettingsPanel createPanel();
    }
}

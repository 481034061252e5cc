/*
 * Declares two factory interfaces, each describing a choosable option by name, description,
 * optional Swing option panel and constructor command string.
 */
package com.velvevik.orbit.ui.rename_group;

import java.util.Optional;

import javax.swing.JPanel;

public class GroupUIFactory {
    public interface GroupSelectorFactory {
        String getName();
        String getDesc();

        // Implement it if you've GUI. By default, no GUI.
        default Optional<JPanel> getOptionUI() {
            return Optional.empty();
        }

        String getCtorCmd();
    }

    public interface GroupNamingStrategyFactory {
        String getName();
        String getDesc();

        /**
         * No default here, so every naming factory must supply the panel choice.
         */
        Optional<JPanel> getOptionUI();

        String getCtorCmd();
    }
}

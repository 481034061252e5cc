/*
 * Adds an Env entry to the Swing settings screens. The factory names the entry and creates a panel
 * whose only control is a button that opens the modal env editor over the main window. The panel
 * keeps no state, so load does nothing and validation and saving always report success; the dialog
 * saves its own edits.
 */
package com.velvevik.orbit.ui.settings;

import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

public class EnvUI {

    private EnvUI() {
    }

    /**
     * Each createPanel call returns a new EnvPanel.
     */
    public static class Factory implements SettingsPanel.Factory {

        @Override
        public String getName() {
            return "Env";
        }

        @Override
        public SettingsPanel createPanel() {
            return new EnvPanel();
        }
    }

    public static class EnvPanel implements SettingsPanel {

        @Override
        public Component getComponent() {
            JPanel panel = new JPanel();
            GridBagManager l = GridBagManager.layout(panel);
            // Opens the editor owned by the main window.
            Action openEditor = new AbstractAction("Open Env Editor") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    EnvEditorDialog.showMe(OrbitIO.getMainWindow());
                }
            };
            JButton openEditorBtn = new JButton(openEditor);
            l.add( openEditorBtn );
            l.addFillX();
            l.addFillY();
            return panel;
        }

        @Override
        public void load() {
        }

        @Override
        public boolean validateInput() {
            return true;
        }

        @Override
        public boolean save() {
            return true;
        }

    }
}

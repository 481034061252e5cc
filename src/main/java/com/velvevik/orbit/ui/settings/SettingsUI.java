/*
 * Shows a modal Preferences dialog whose pages come from a static list of SettingsPanel factories.
 * SettingsMainPanel asks each registered factory for one panel when it is built, lists the factory
 * names on the left and swaps pages in a CardLayout keyed by the same names. The dialog loads
 * every panel right after construction. OK validates all panels, then saves them in registration
 * order and closes only if every step succeeds, after which open views are refreshed. Changes to
 * the factory list affect only dialogs created afterwards.
 */
package com.velvevik.orbit.ui.settings;

import static com.velvevik.acl.ui.GridBagManager.FILLALL;
import static com.velvevik.acl.ui.GridBagManager.LEFT;
import static com.velvevik.acl.ui.GridBagManager.RIGHT;

import com.google.common.collect.HashBiMap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AImageIcon;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.settings.SettingsPanel.Factory;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class SettingsUI
{
    private SettingsUI()
    {
    }

    /**
     * Registration order sets the order of the list entries and of validation and saving.
     */
    protected static ArrayList<Factory> gPanelFactories = new ArrayList<>();
    static {
        register(new GeneralPanel.Factory());
        register(new UserInterfacePanel.Factory());
        register(new DesignPanel.Factory());
        register(new DisplayPanel.Factory());
        register(new AddInsPanel.Factory());
        register(new EnvUI.Factory());
    }

    public static boolean register(Factory f)
    {
        // ArrayList.add always returns true, so this never reports failure, even for a factory
        // that is already registered.
        return gPanelFactories.add(f);
    }

    public static boolean deregister(Factory f)
    {
        // Removes only the first matching entry and returns false when the factory was not
        // registered.
        return gPanelFactories.remove(f);
    }

    protected static class SettingsMainPanel extends JPanel
    {
        protected ArrayList<SettingsPanel> mPanels = new ArrayList<>();
        /**
         * Maps each panel to its page name for error messages; as a Guava BiMap it throws
         * IllegalArgumentException when a second panel is put under a name already in use, so
         * factory names must be distinct.
         */
        protected HashBiMap<SettingsPanel, String> mPanel2Name = HashBiMap.create();

        protected JList<String> mSettingList;
        protected JPanel mSettingViewPort;
        protected CardLayout mCard = new CardLayout();
        protected JScrollPane mRight;

        public SettingsMainPanel()
        {
            GridBagManager l = GridBagManager.layout(this);

            DefaultListModel<String> model = new DefaultListModel<>();
            mSettingList = new JList<>(model);
            mSettingList.setSelectedIndex(0);
            // Clicking a name shows the card registered under that name.
            mSettingList.addListSelectionListener(e -> selectPanel(mSettingList.getSelectedValue()));

            mSettingViewPort = new JPanel();
            mSettingViewPort.setLayout(mCard);

            JScrollPane left = new JScrollPane(mSettingList);
            mRight = new JScrollPane(mSettingViewPort);

            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, mRight);
            split.setDividerLocation(100);

            l.add(split, FILLALL);
            // add panels
            for (Factory pf : gPanelFactories) {
                SettingsPanel p = pf.createPanel();
                mPanels.add(p);
                mPanel2Name.put(p, pf.getName());
                model.addElement(pf.getName());
                // The factory name is both the list entry and the CardLayout key, and
                // selectPanel() relies on this.
                mSettingViewPort.add(p.getComponent(), pf.getName());
            }
        }

        public boolean writeSettings()
        {
            // Every panel is validated before any is saved, so one invalid field leaves all stored
            // settings untouched.
            if (!validateInput())
                return false;

            for (SettingsPanel p : mPanels) {
                // Saving stops at the first panel that fails, and panels earlier in the list have
                // already written their values.
                if (!p.save()) {
                    String msg = String.format("Error saving %s settings.", mPanel2Name.get(p));
                    JOptionPane.showMessageDialog(this, msg,
                            "Error Saving Preferences", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            OrbitIO oio = OrbitIO.getApp();
            if (oio != null)
                oio.refreshAllViews(); // Apply any settings that trigger UI changes

            return true;
        }

        public boolean validateInput()
        {
            for (SettingsPanel p : mPanels) {
                if (!p.validateInput())
                    return false;
            }

            return true;
        }

        protected void readSettings()
        {
            for (SettingsPanel p : mPanels) {
                p.load();
            }
        }

        public void selectPanel(String name)
        {
            // A null name, as passed by showSettingsDialog(owner), falls back to the first
            // registered page.
            if (name == null)
                name = gPanelFactories.get(0).getName();

            for (Factory pf : gPanelFactories) {
                // Matching ignores case, but the card is shown under the factory's exact name; a
                // name matching no factory leaves the current card in place.
                if (name.equalsIgnoreCase(pf.getName())) {
                    mCard.show(mSettingViewPort, pf.getName());
                    // Revalidate/paint all components
                    for (Component child : mSettingViewPort.getComponents())
                        child.invalidate();
                    // Children are invalidated first so that this validate() lays the newly shown
                    // card out again.
                    mSettingViewPort.validate();
                }
            }

            // Scroll to top of rightmost viewport if necessary
            mRight.getVerticalScrollBar().setValue(0);
            validate();
        }
    }

    /**
     * Modal dialogue for application settings
     */
    protected static class SettingsDialog extends ADialog
    {
        protected SettingsMainPanel mSettingsPanel;

        public SettingsDialog(Window owner)
        {
            super(owner, "Preferences");

            mSettingsPanel = new SettingsMainPanel();

            setModal(true);
            setIconImage(new AImageIcon(OrbitIO.getIconFile().getPath()).getImage());
            GridBagManager l = new GridBagManager(getContentPane());

            l.addNl(mSettingsPanel, FILLALL);

            l.newline();
            l.pushFillX();

            JButton btnDetail = new JButton();
            btnDetail.setIcon(OrbitIcons.COG);
            btnDetail.setOpaque(false);
            btnDetail.setContentAreaFilled(false);
            btnDetail.setBorderPainted(false);
            UIUtil.makeSmallButton(btnDetail);
            // Opens the user configuration directory with the platform's desktop handler; an
            // IOException is logged rather than shown to the user.
            btnDetail.addActionListener(e -> {
                try {
                    Desktop.getDesktop().open(Settings.getUserConfDir());
                }
                catch (IOException err) {
                    ALog.logError(err, "Cannot open setting directory.");
                }
            });
            l.add(btnDetail, LEFT);
            l.addFillX();
            JButton btnOk = new JButton("OK");
            l.add(btnOk, RIGHT);
            btnOk.addActionListener(new OkListener());

            JButton btnCancel = new JButton("Cancel");
            // Cancel gets no listener here; it is passed to UIUtil.enableEscCloseDefaultMinSize
            // together with OK.
            l.add(btnCancel, RIGHT);

            l.pop();

            setSize(800, 600);

            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
            UIUtil.center(this);
            setResizable(false);

            // Panels are loaded only after the layout is complete, so each control shows the
            // stored values when the dialog opens.
            mSettingsPanel.readSettings();
        }

        protected class OkListener implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A failed validation or save keeps the dialog open so the input can be corrected.
                if (!mSettingsPanel.writeSettings())
                    return;

                UIUtil.closeWindow(SettingsDialog.this);
            }
        }

        public void selectPanel(String name)
        {
            mSettingsPanel.selectPanel(name);
        }
    }

    public static void showSettingsDialog(Window owner)
    {
        showSettingsDialog(owner, null);
    }

    public static void showSettingsDialog(Window owner, String panelName)
    {
        SettingsDialog dlg = new SettingsDialog(owner);
        // Queued before setVisible(true), which blocks for this modal dialog while events are
        // still dispatched, so the page is selected once the dialog is showing.
        SwingUtilities.invokeLater(() -> dlg.mSettingsPanel.selectPanel(panelName));
        dlg.setVisible(true);
    }
}

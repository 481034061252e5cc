/*
 * Starts the Flow Manager application. main parses the command line and builds the application
 * object, which creates and shows the main flow window, then opens a flow file when one is given.
 * The window's bounds are kept in the FlowManUI settings section: they are restored before the
 * window first shows and saved when it is closing. Once the window has closed, its reference is
 * dropped.
 */
package com.velvevik.flowman.ui;

import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.flowman.FlowIcons;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

public class FlowManager extends AApp
{
    //  -- Class Members --
    public static final String APP_VERSION = "0.0 Alpha";
    public static final String APP_NAME = "SiJFlowManager";

    public static final String SSEC_FLOWMANUI = "FlowManUI";

    public static final String SENT_ADIALOG_SETTINGS = "ADlg_";
    public static final String SENT_MAINBOUNDS = "FMUI_Main_Bounds";

    public static void main(String[] args) {

        Map<String, String> cargs = parseCmdLineArgs(args);

        // Prevent Java L&F from showing all dialog font text in bold.
        System.setProperty("swing.boldMetal", "false");

        // The property is set before this constructor creates any Swing window, so the look and
        // feel sees it.
        FlowManager flowManager = new FlowManager();

        // A flow entry in the parsed arguments names a flow to open once the window is up.
        String flow = cargs.get("flow");

        if (flow != null)
            flowManager.openFlow(flow);
    }

    //  -- Object Members --
    protected FlowWindow mFlowWindow = null;

    //  -- Object Methods --
    public FlowManager() {

        ADialog.setSettingsSection(SSEC_FLOWMANUI);
        ADialog.setSettingsPrefix(SENT_ADIALOG_SETTINGS);

        if (AApp.getApp() == null)
            AApp.setApp(this);

        mFlowWindow = new FlowWindow(null);

        mFlowWindow.setIconImage(UIUtil.getAwtImage(FlowIcons.FLOW));

        mFlowWindow.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                saveSettings();
            }

            public void windowClosed(WindowEvent e) {
                mFlowWindow.removeWindowListener(this);
                // Clearing the field makes saveSettings and restoreSettings skip the window once
                // it is gone.
                mFlowWindow = null;
            }
        });

        // Restoring before setVisible makes the window appear at its saved bounds.
        restoreSettings();

        // Gives the registered application this window as its main window only when it has none,
        // then sets it on this instance as well.
        if (AApp.getApp().getMainWin() == null)
            AApp.getApp().setMainWin(mFlowWindow);

        setMainWin(mFlowWindow);

        mFlowWindow.setVisible(true);
    }

    public String getName(boolean fullName) {

        return APP_NAME;
    }

    public String getVersion() {

        return APP_VERSION;
    }

    public boolean openFlow(String path) {

        return mFlowWindow.openFlow(path);
    }

    protected void saveSettings() {

        Settings settings = Settings.getSettings(SSEC_FLOWMANUI);

        if (mFlowWindow != null) {
            settings.putSetting(SENT_MAINBOUNDS, mFlowWindow.getBounds());
        }

        settings.save();
    }

    protected void restoreSettings() {

        Settings settings = Settings.getSettings(SSEC_FLOWMANUI);

        if (mFlowWindow != null) {
            Rectangle r =
                (Rectangle)settings.getSettingOfClass(SENT_MAINBOUNDS,
                                                      Rectangle.class);

            if (r != null)
                mFlowWindow.setBounds(r);
        }
    }
}

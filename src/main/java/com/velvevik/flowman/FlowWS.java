/*
 * Opens flow definitions in the GUI workspace and keeps a most-recently-used list of flow URL
 * strings. The list is a static LinkedList shared by all instances and persisted to the "MRUFlows"
 * settings under the keys File0, File1 and so on. Every open goes through openFlow(URL), which
 * reads the flow, shows it in the flow manager panel, and moves the URL to the front of the list
 * when the panel accepts it. A flow that fails to read is dropped from the list. initFlowManager
 * reopens the saved flows at startup, and updateRecentFlows builds a menu from the same list.
 */
package com.velvevik.flowman;

import com.google.common.collect.Lists;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class FlowWS {

    private final static String DEFAULT_FLOW_NAME = "GeneralFlow.flow";
    /**
     * May be null when the example file is not found, so every use checks for null first.
     */
    public static final File DEFAULT_FLOW_FILE = Settings
            .findExampleFile(DEFAULT_FLOW_NAME);

    //---- MRU(Most Recently Used) Flows Manager

    protected static final int MAX_RECENT_FLOWS = 16;
    /**
     * Index 0 is the most recent entry. Only addRecentFlow trims the list to MAX_RECENT_FLOWS;
     * restoreSettings and saveRecentFlowList(List) add entries without a cap.
     */
    protected static LinkedList<String> sRecentFlows = new LinkedList<String>();


    /**
     * Removing the URL first keeps it in the list only once. With 16 entries and a new URL, push
     * makes 17 and the loop drops the oldest from the tail. The change is persisted at once.
     */
    public static void addRecentFlow(String url) {
        sRecentFlows.remove(url);
        sRecentFlows.push(url);
        while (sRecentFlows.size() > MAX_RECENT_FLOWS) {
            sRecentFlows.removeLast();
        }
        saveRecentFlowList();

    }

    /**
     * Does not persist; the removal reaches the settings only on the next save.
     */
    public static void removeRecentFlow(String url) {
        sRecentFlows.remove(url);
    }

    /**
     * Reads the keys File0, File1 and so on, and stops at the first missing key, so any gap in the
     * numbering ends the list.
     */
    public static void restoreSettings() {
        sRecentFlows.clear();
        Settings s = Settings.getSettings("MRUFlows");
        int i = 0;
        for (;; ++i) {
            String flowPath = s.getSettingOfClass("File" + i, String.class);
            if (flowPath == null) {
                return;
            }
            sRecentFlows.add(flowPath);
        }
    }

    /**
     * Replaces the whole list with the sources of the given flows, in their order. Flows without a
     * source are skipped, and so are flows whose source fails to convert to a URL (that failure is
     * logged).
     */
    public static void saveRecentFlowList(List<Flow> flows) {
        sRecentFlows.clear();
        for (Flow f : flows) {
            if (f.getSource() == null) {
                continue;
            }
            try {
                sRecentFlows.add(f.getSource().toURI().toURL().toString());
            } catch (MalformedURLException | URISyntaxException e) {
                ALog.logWarn(e, "Fail saving flow %s", f);
            }
        }
        saveRecentFlowList();
    }

    public static void saveRecentFlowList() {
        // avoid default flow file
        String defaultFlow = null;
        // The default example flow is left out of the saved list. If its URL cannot be built,
        // defaultFlow stays null and nothing is skipped.
        if (DEFAULT_FLOW_FILE != null) {
            try {
                defaultFlow = DEFAULT_FLOW_FILE.toURI().toURL().toString();
            } catch (MalformedURLException e) {
                ALog.logError("Fail: save flow list");
            }
        }

        Settings s = Settings.getSettings("MRUFlows");
        // Clearing the old keys first stops stale higher-numbered keys from surviving past the new
        // count, which would otherwise be read back by restoreSettings.
        s.removeAll(Settings.Type.User);
        // The valid counter keeps the keys contiguous when an entry is skipped. For example, the
        // list [a, default, b] is written as File0=a and File1=b.
        int valid = 0;
        for (int i = 0; i < sRecentFlows.size(); ++i) {
            String url = sRecentFlows.get(i);
            if (url.equals(defaultFlow)) {
                continue;
            }
            s.putSetting("File" + valid, url);
            ++valid;
        }
        s.save();
    }

    private final OrbitGuiWS mGuiWS;

    public FlowWS(OrbitGuiWS guiWS) {
        mGuiWS = guiWS;
    }

    /**
     * Shows a file chooser limited to flow definitions, owned by the main frame. Cancelling the
     * dialog changes nothing.
     */
    private Action mOpenFlow = new AbstractAction("Open Flow...") {

        public void actionPerformed(ActionEvent e) {
            AFileChooser fc = new AFileChooser();
            fc.setFileFilter(Flow.FILEFILTER_FLOWDEF);
            if (fc.showOpenDialog(mGuiWS.getMainFrame()) != AFileChooser.APPROVE_OPTION) {
                return;
            }

            File f = fc.getSelectedFile();
            URI uri = f.toURI();
            try {
                URL url = uri.toURL();
                openFlow(url);
            } catch (MalformedURLException ex) {
                ALog.logError(ex, "Error reading flow definition '%s'.",
                        uri.toASCIIString());
            }
        }
    };

    public boolean openFlow(File file) {
        URI uri = file.toURI();
        try {
            URL url = uri.toURL();
            return openFlow(url);

        } catch (MalformedURLException e) {
            ALog.logError(e, "Error reading flow definition '%s'.",
                    uri.toASCIIString());
            return false;
        }
    }

    /**
     * Returns false only when reading the flow fails, and then removes the URL from the list
     * without saving. If the panel declines to show the flow, the method still returns true and
     * leaves the list untouched.
     */
    public boolean openFlow(URL url) {
        Flow flow = Flow.readFlow(url);
        if (flow == null) {

            // remove invalid flow from MRU 1/2
            sRecentFlows.remove(url.toExternalForm());

            return false;
        }

        if (!mGuiWS.getFlowManVisible()) {
            mGuiWS.setFlowManVisible(true);
        }
        if (mGuiWS.getFlowManPanel().showFlow(flow)) {

            // save MRU flow 2/2
            addRecentFlow(url.toExternalForm());
        }
        return true;
    }

    /**
     * Open all flows that were previously open
     */
    public void initFlowManager() {
        // Reads the saved keys straight from the settings rather than from sRecentFlows.
        List<String> openedFlow = new ArrayList<>();
        Settings s = Settings.getSettings("MRUFlows");
        for (int i = 0;; ++i) {
            String flowPath = s.getSettingOfClass("File" + i, String.class);
            if (flowPath == null) {
                break;
            }
            openedFlow.add(flowPath);
        }

        // The default flow is appended last when it is not already saved, so after the reversal
        // below it is opened first.
        if (DEFAULT_FLOW_FILE != null) {
            try {
                String path = DEFAULT_FLOW_FILE.toURI().toURL().toString();
                if (!openedFlow.contains(path)) {
                    openedFlow.add(path);
                }
            } catch (MalformedURLException e) {
                ALog.logWarn("Cannot open default flow file '%s'",
                        DEFAULT_FLOW_NAME);
            }
        }

        // With nothing to open, the method only makes the flow manager visible.
        if (openedFlow.isEmpty()) {
            if (!mGuiWS.getFlowManVisible()) {
                mGuiWS.setFlowManVisible(true);
            }
            return;
        }

        // Opens the flows oldest first, because each successful open pushes its URL to the front
        // of the list. For example, saved [a, b] plus default d gives [d, b, a] after reversal.
        // After opening, the list reads a, b, d, which is the saved order.
        openedFlow = Lists.reverse(openedFlow);
        ALog.logDebug("Initializing flow manager.");

        openedFlow.forEach(flowFile -> {
            try {
                openFlow(new URL(flowFile));
            } catch (MalformedURLException e) {
                ALog.logError(e, "Error reading flow definition '%s'.",
                        flowFile);
            }

        });
    }

    /**
     * The hint "prepareContents" rebuilds the menu items and "prepareItem" only enables the menu
     * when the list is non-empty. Any other hint is ignored.
     */
    public void updateRecentFlows(JMenu jmenu, String hint) {
        if ("prepareContents".equals(hint)) {
            jmenu.removeAll();
            for (int i = 0; i < sRecentFlows.size(); ++i) {
                // Labels are numbered in hex from 1, so the tenth entry is "A:" and the sixteenth
                // is "10:".
                String label = Integer.toHexString(i + 1).toUpperCase() + ":";
                JMenuItem mi = jmenu
                        .add(new OpenFlowAction(label, sRecentFlows.get(i)));
                UIUtil.setUniqueMnemonic(jmenu, mi);
            }

        } else if ("prepareItem".equals(hint)) {
            jmenu.setEnabled(!sRecentFlows.isEmpty());
        }
    }

    public Action getActionOpenFlow() {
        return mOpenFlow;
    }

    /**
     * A menu entry for one URL string, named with its label prefix followed by the URL.
     */
    protected class OpenFlowAction extends AbstractAction {

        protected String mFlowUrl;

        public OpenFlowAction(String prefix, String flowUrl) {
            mFlowUrl = flowUrl;
            String name = prefix + " " + flowUrl;
            putValue(NAME, name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // A malformed URL is removed from the list here. Read failures are removed in
                // openFlow instead.
                FlowWS.this.openFlow(new URL(mFlowUrl));
            } catch (MalformedURLException ex) {
                ALog.logError(ex, "The url '%s' is invalid.", mFlowUrl);
                // remove invalid flow from MRU 2/2
                sRecentFlows.remove(mFlowUrl);
            }
        }
    }
}

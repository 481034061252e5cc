/*
 * Builds the "General" settings page as a Swing panel. The page holds a configuration-directory
 * chooser with a drop-down of recently used directories, editor and browser command fields, two
 * checkboxes and an embedded JVM-arguments page. getComponent must run before load, validateInput
 * or save, because those methods use the controls it creates. load copies values from the "App",
 * "UserPreferences" and browser settings sections into the controls. save writes them back,
 * updates the recent-directory list and persists each section, forwarding load, validation and
 * save to the embedded page.
 */
package com.velvevik.orbit.ui.settings;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.ADropDownAction;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.ALinkLabel;
import com.velvevik.acl.ui.GridBagManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class GeneralPanel implements SettingsPanel {
	public static class Factory implements SettingsPanel.Factory {
		@Override
		public String getName() {
			return "General";
		}

		@Override
		public SettingsPanel createPanel() {
			return new GeneralPanel();
		}
	}
	
	/**
	 * Stays null until the first getComponent call, so the controls are built once and later calls
	 * return the same panel.
	 */
	protected JPanel mPanel = null;

	protected JCheckBox mCbSessionLogs;
	protected JCheckBox mCbConfirmExit;
	protected AFileChooserControl mFcConfDir;
	protected AFileChooserControl mFcEditCsv;
	protected AFileChooserControl mFcEditXml;
	protected AFileChooserControl mFcWebBrowser;
	protected SettingsPanel mJvmArgsPnl;
	
    /**
     * Read once when the object is built, defaulting to an empty list. createRecentButton and save
     * both change this list in memory.
     */
    protected LinkedList<String> mRecentConfs = Settings.get("App", "AppConfigDirRecent", new LinkedList<>());
    
    /**
     * Moves the install directory's "conf" path to the front of the recent list, removing any
     * earlier copy so it appears once. It then adds one menu entry per path and attaches the popup
     * to a drop-down button placed next to the browse button. Because the list itself is changed,
     * the default path can also end up in the list that save stores.
     */
    private JButton createRecentButton(JButton refButton) {
        JPopupMenu recentConfMenu = new JPopupMenu();
        String defaultVal = new File(AApp.getInstallDir(), "conf").getPath();
        if (mRecentConfs.indexOf(defaultVal) >= 0) {
            mRecentConfs.remove(defaultVal);
        }
        mRecentConfs.addFirst(defaultVal);
        for (String filePath: mRecentConfs) {
            recentConfMenu.add(new ChooseConfigDirAction(filePath));
        }
        return ADropDownAction.makeButton(recentConfMenu, refButton);
    }

	@Override
	public Component getComponent() {
		if (mPanel != null)
			return mPanel;

		mPanel = new JPanel();
		final GridBagManager l = GridBagManager.layout(mPanel);

		// Configuration File
		l.pushFillX("Configuration File");
		mFcConfDir = new AFileChooserControl();
		mFcConfDir.setChoosableFileFilter(AFileFilter.DIRECTORY);
		mFcConfDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		l.add("Application Conf Directory:").setLabelFor(mFcConfDir);
        l.add(mFcConfDir, GridBagManager.LEFT);
        l.add(createRecentButton(mFcConfDir.getBrowseButton()));
        l.addFillX();
		l.popNl();

		// Editors
		l.pushFillXRemainX("Open Files with...");
		mFcEditCsv = new AFileChooserControl();
		l.add("CSV editor:").setLabelFor(mFcEditCsv);
		l.addNl(mFcEditCsv, GridBagManager.FILLX);
		mFcEditCsv.setToolTipText("<html>The command to use for editing CSV files. The file path can be inserted with \"{0}\".<br>" + 
				"Leave blank to use the system default.");
		// Pins the minimum size to the preferred size so the layout does not shrink the field
		// below its natural width when space is short.
		mFcEditCsv.setMinimumSize(mFcEditCsv.getPreferredSize());

		mFcEditXml = new AFileChooserControl();
		l.add("XML editor:").setLabelFor(mFcEditXml);
		l.addNl(mFcEditXml, GridBagManager.FILLX);
		mFcEditXml.setToolTipText("<html>The command to use for editing XML files. The file path can be inserted with \"{0}\".<br>" + 
				"Leave blank to use the system default.");
		mFcEditXml.setMinimumSize(mFcEditXml.getPreferredSize());

		mFcWebBrowser = new AFileChooserControl();
		// Clicking the label tests the command currently typed in the field, not the saved one.
		final ALinkLabel lblWebBrowser = new ALinkLabel("Web browser:", () -> {
			testWebBrowser();
		});
		l.add(lblWebBrowser).setLabelFor(mFcWebBrowser);
		lblWebBrowser.setToolTipText("Click to test browser");
		l.addNl(mFcWebBrowser, GridBagManager.FILLX);
		mFcWebBrowser.setToolTipText("<html>The command to use for opening URLs in a web browser. The URL can be inserted in the command with \"{0}\".<br>" + 
				"Leave blank to use the system default.");
		mFcWebBrowser.setMinimumSize(mFcWebBrowser.getPreferredSize());
		l.popNl();

		// General GUI settings
		l.pushFillX("Application");
		mCbSessionLogs = (JCheckBox) l.add(new JCheckBox("Session-unique log files"), GridBagManager.LEFT_REMAINX);
		mCbSessionLogs
		.setToolTipText("<html>If selected, log file names will contain time stamps and will not be overwritten. Otherwise, log files will be overwritten at starup. <i>(Takes effect at next appliction start.)</i>");
		l.newline();
		
		mCbConfirmExit = new JCheckBox("Confirm exit when closing application");
		l.add(mCbConfirmExit, GridBagManager.LEFT_REMAINX);
		mCbConfirmExit.setToolTipText("Should a confirmation prompt be displayed when thethe application is being closed.");

		l.addFillX();
		l.popNl();

		// Java settings
		final SettingsPanel.Factory jvmArgsFactory = new JvmArgumentsPanel.Factory();
		// The embedded page is built through its factory. Its component is placed here, and this
		// page's load, validateInput and save call the matching methods on it.
		mJvmArgsPnl = jvmArgsFactory.createPanel();
		l.pushFillX(jvmArgsFactory.getName());
		l.newline();
		l.add(mJvmArgsPnl.getComponent(), GridBagManager.LEFT);
		l.addFillX();
		l.pop();

		l.addFillY();

		return mPanel;
	}

	/**
	 * Writes the typed command into the browser setting so displayURL uses it, then restores the
	 * previous value in finally, even if displaying fails. A blank previous value removes the key
	 * again rather than storing an empty string.
	 */
	public void testWebBrowser() {
		String oldSetting = Settings.get(ABrowserControl.SettingSection, "BrowserCmd", "");
		try {
			saveWebBrowser(mFcWebBrowser.getPath());
			ABrowserControl.displayURL("http://www.vendor.example");
		}
		finally {
			saveWebBrowser(oldSetting);
		}
	}

	@Override
	public void load() {
		Settings appSettings = Settings.getSettings("App");
		// When no AppConfigDir is stored, the field shows the path from Settings.getConfDir.
		mFcConfDir.setPath(appSettings.getSetting("AppConfigDir", Settings.getConfDir().getPath()));
		mFcEditCsv.setPath(appSettings.getSetting("EditorCSV", ""));
		mFcEditXml.setPath(appSettings.getSetting("EditorXML", ""));
		mFcWebBrowser.setPath(Settings.get(ABrowserControl.SettingSection, "BrowserCmd", ""));
		mCbSessionLogs.setSelected(appSettings.getSetting("SessionUniqueLogFiles", false));

		Settings userPrefs = Settings.getSettings("UserPreferences");
		mCbConfirmExit.setSelected(userPrefs.getSetting("ConfirmAppClose", true));

		mJvmArgsPnl.load();
	}

	@Override
	public boolean save() {
		// The embedded page is saved first. If it returns false, this page returns before any
		// setting in its own sections has changed.
		if (!mJvmArgsPnl.save())
			return false;

		Settings appSettings = Settings.getSettings("App");
		Settings userPrefs = Settings.getSettings("UserPreferences");

        String configPath = mFcConfDir.getPath();
        // A blank path, or one naming the same file as the install directory's "conf", removes the
        // setting instead of storing it. The recent list is left unchanged in that case.
        if (configPath.isBlank() || 
                AUtil.equals(new File(configPath), new File(AApp.getInstallDir(), "conf"))) {
            appSettings.removeSetting("AppConfigDir");
        } else {
            appSettings.putSetting("AppConfigDir", configPath);
            
            // Drops unreadable entries, then moves the chosen path to the front and keeps at most
            // 10, discarding from the tail. Example: [A, B, C] with B deleted and C chosen becomes
            // [A, C], then [A], then [C, A].
            mRecentConfs = mRecentConfs.stream()
                    .filter(f -> (new File(f).canRead()))
                    .collect(Collectors.toCollection(LinkedList::new));
            mRecentConfs.remove(configPath);
            mRecentConfs.addFirst(configPath);
            while (mRecentConfs.size() > 10) {
                mRecentConfs.pollLast();
            }
            appSettings.putSetting("AppConfigDirRecent", mRecentConfs);
        }
		
		appSettings.putSetting("EditorCSV", mFcEditCsv.getPath());		
		appSettings.putSetting("EditorXML", mFcEditXml.getPath());
		// Goes through saveWebBrowser so a blank field clears the user setting instead of storing
		// an empty command.
		saveWebBrowser(mFcWebBrowser.getPath());
		appSettings.putSetting("SessionUniqueLogFiles", mCbSessionLogs.isSelected());

		userPrefs.putSetting("ConfirmAppClose", mCbConfirmExit.isSelected());

		appSettings.save();
		userPrefs.save();

		// the browser section is stored separately
		Settings.save(ABrowserControl.SettingSection);

		return true;
	}

	/**
	 * Shared by save and testWebBrowser. A null or whitespace-only command removes BrowserCmd from
	 * the user-type settings; anything else is stored as given.
	 */
	public void saveWebBrowser(String browserCmd) {
		if (browserCmd == null || browserCmd.trim().isEmpty()) {
			Settings.remove(ABrowserControl.SettingSection, "BrowserCmd", Settings.Type.User);
		}
		else {
			Settings.set(ABrowserControl.SettingSection, "BrowserCmd", browserCmd);
		}
	}

	@Override
	public boolean validateInput() {
        // A blank path is accepted because save treats it as the default; any other path must be a
        // readable directory. The embedded page is validated only when this check passes.
        String configPath = mFcConfDir.getPath();
        if (configPath.isBlank() || 
                (new File(configPath).canRead() && new File(configPath).isDirectory())) {
		    return mJvmArgsPnl.validateInput();
		}
		return false;
	}
	
	/**
	 * One menu entry per recent path, labeled with the path. Choosing it only fills the chooser
	 * field; nothing is stored until save runs.
	 */
	private class ChooseConfigDirAction extends AbstractAction {
        private final String mFilePath;
        public ChooseConfigDirAction(String filePath) {
            super(filePath);
            mFilePath = filePath;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            mFcConfDir.setPath(mFilePath);
        }
	}
}

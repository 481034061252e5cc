/*
 * Opens a URL by one of two routes, chosen on each call: the configured command line, split at
 * whitespace and started as a new process, or the desktop browse action. The File variants turn a
 * path into an absolute file: URL and take the same route. Failures are logged and give false.
 */
package com.velvevik.acl;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.app.Settings;

/**
 * Shows pages and files in the user's web browser: the command set as "BrowserCmd" in the
 * settings section {@link #SettingSection} when there is one (the URL is appended, or replaces
 * "%s"), otherwise the desktop's default browser.
 */
public class ABrowserControl {
	public static final String SettingSection = "Browser";
	public static final String SETTING_BROWSER_CMD = "BrowserCmd";

	public static boolean displayURL(URL url) {
		return displayURL(url.toExternalForm());
	}

	public static boolean displayURL(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		// The setting is read on every call, so a change applies without a restart.
		String cmd = Settings.get(SettingSection, SETTING_BROWSER_CMD, "");
		try {
			if (cmd != null && !cmd.trim().isEmpty()) {
				List<String> args = new ArrayList<>();
				boolean placed = false;
				// Splitting at whitespace means no single argument can contain a space. Each
				// argument containing %s gets the URL in its place: "browser --new %s" starts
				// browser with --new and the URL.
				for (String a : cmd.trim().split("\\s+")) {
					if (a.contains("%s")) {
						args.add(a.replace("%s", url));
						placed = true;
					} else {
						args.add(a);
					}
				}
				// Without %s, the URL becomes the last argument.
				if (!placed) {
					args.add(url);
				}
				new ProcessBuilder(args).start();
				// True as soon as the process starts; the command's exit status is not checked.
				return true;
			}
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// The text is parsed as a URL first, so a malformed one ends in the catch below.
				Desktop.getDesktop().browse(new URL(url).toURI());
				return true;
			}
			ALog.logError("No web browser is set up to show '%s'; set one in the settings.", url);
		} catch (IOException | URISyntaxException | RuntimeException e) {
			ALog.logError(e, "Cannot show '%s' in the web browser.", url);
		}
		return false;
	}

	public static boolean displayFile(File f) {
		try {
			return displayURL(f.getAbsoluteFile().toURI().toURL());
		} catch (MalformedURLException e) {
			ALog.logError(e, "Cannot show file '%s'.", f);
			return false;
		}
	}

	public static boolean displayFile(String path) {
		return displayFile(new File(path));
	}
}

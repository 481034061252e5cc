package com.velvevik.acl;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

//!
//! Shows files in the system's file explorer.
//!
public class AFileExplorer {

	private AFileExplorer() {
	}

	//!
	//! open the folder of a file (or the folder itself) in the system file explorer, with the
	//! file selected where the platform supports it
	//!
	public static boolean browseFileDirectory(File file) {
		if (file == null) {
			ALog.logWarn("There is no file to show.");
			return false;
		}
		File f = file.getAbsoluteFile();
		File dir = f.isDirectory() ? f : f.getParentFile();
		if (dir == null || !dir.exists()) {
			ALog.logWarn("Folder of '%s' does not exist.", f);
			return false;
		}
		if (Desktop.isDesktopSupported()) {
			Desktop d = Desktop.getDesktop();
			if (f.exists() && !f.isDirectory() && d.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
				d.browseFileDirectory(f);
				return true;
			}
			if (d.isSupported(Desktop.Action.OPEN)) {
				try {
					d.open(dir);
					return true;
				} catch (IOException e) {
					ALog.logError(e, "Unable to open folder '%s'.", dir);
					return false;
				}
			}
		}
		return open(dir);
	}

	//!
	//! open a file with the application the system associates with it
	//!
	public static boolean open(File file) {
		if (file == null || !file.exists()) {
			ALog.logWarn("File '%s' does not exist.", file);
			return false;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
				return true;
			}
			String os = System.getProperty("os.name", "").toLowerCase();
			String cmd = os.contains("win") ? "explorer" : os.contains("mac") ? "open" : "xdg-open";
			new ProcessBuilder(cmd, file.getAbsolutePath()).start();
			return true;
		} catch (IOException e) {
			ALog.logError(e, "Unable to open '%s'.", file);
			return false;
		}
	}

	//!
	//! action showing a file in its folder
	//!
	@SuppressWarnings("serial")
	public static class BrowseFileDirectoryAction extends AbstractAction {
		protected final File mFile;

		public BrowseFileDirectoryAction(String name, File file) {
			super(name);
			mFile = file;
			setEnabled(file != null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			browseFileDirectory(mFile);
		}
	}

	//!
	//! action opening a file with its system application
	//!
	@SuppressWarnings("serial")
	public static class OpenAction extends AbstractAction {
		protected final File mFile;

		public OpenAction(String name, File file) {
			super(name);
			mFile = file;
			setEnabled(file != null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			open(mFile);
		}
	}
}

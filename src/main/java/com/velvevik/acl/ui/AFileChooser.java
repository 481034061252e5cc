package com.velvevik.acl.ui;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import com.velvevik.acl.AFileFilter;

/**
 * A file chooser that starts in the folder last used by any chooser of the application, adds
 * the extension of the selected filter to a typed name without one, and asks before a save
 * dialog overwrites an existing file.
 */
public class AFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;

	private static final Pattern FIRST_EXT = Pattern.compile("\\(\\*\\.([^,)\\s]+)");

	/** The folder new choosers start in. */
	protected static File sUserDir = null;

	public AFileChooser() {
		super(sUserDir);
	}

	/** New choosers start in f (the folder holding f when f is a file). */
	public static void setUserDir(File f) {
		if (f == null)
			return;
		File dir = f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
		if (dir != null)
			sUserDir = dir;
	}

	public static File getUserDir() {
		return sUserDir;
	}

	/**
	 * In a save dialog, a selected file without an extension gets the first extension of the
	 * current AFileFilter (e.g. "board" with the OIO filter becomes "board.oio").
	 */
	public void addDefaultExtIfApplicable() {
		if (getDialogType() != SAVE_DIALOG)
			return;
		File f = getSelectedFile();
		FileFilter ff = getFileFilter();
		if (f == null || !(ff instanceof AFileFilter) || f.isDirectory())
			return;
		if (ff.accept(f) || f.getName().contains("."))
			return;
		// AFileFilter describes itself as "CSV Files (*.csv, ...)"; the first pattern gives the
		// extension.
		Matcher m = FIRST_EXT.matcher(ff.getDescription());
		if (m.find())
			setSelectedFile(new File(f.getPath() + "." + m.group(1)));
	}

	@Override
	public void approveSelection() {
		addDefaultExtIfApplicable();
		File f = getSelectedFile();
		if (getDialogType() == SAVE_DIALOG && f != null && f.isFile() && !isMultiSelectionEnabled()) {
			int res = JOptionPane.showConfirmDialog(this,
					String.format("The file '%s' already exists.\nDo you want to replace it?", f.getPath()),
					"Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (res != JOptionPane.YES_OPTION)
				return;
		}
		if (f != null)
			setUserDir(f);
		else if (getCurrentDirectory() != null)
			setUserDir(getCurrentDirectory());
		super.approveSelection();
	}
}

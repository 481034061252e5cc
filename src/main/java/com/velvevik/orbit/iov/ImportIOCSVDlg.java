/*
 * Shows a CSV open dialog on the main window and returns the chosen path, or null if the user does
 * not approve.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * These dialogs are created and executed atomically
 */
public class ImportIOCSVDlg
{
	private ImportIOCSVDlg() {}

	public static String showMe(DevicePath devicePath)
	{
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = AFileFilter.CSV;
		fc.setFileFilter(filter);
		if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		String path = f.getPath();
		// ".csv" is appended only while the CSV filter is still selected and the name has no dot,
		// so "pins" becomes "pins.csv" but "pins.txt" is kept.
		if ((fc.getFileFilter() == filter) && (!f.getName().contains(".")))
			path += ".csv";
		
		return path;
	}
}

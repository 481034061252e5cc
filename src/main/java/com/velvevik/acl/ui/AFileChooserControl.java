package com.velvevik.acl.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.velvevik.acl.AFileFilter;

/**
 * A path text field with a "..." button that picks the path with an AFileChooser. With
 * setMultiple(true) several files can be picked; the field then lists them separated by
 * File.pathSeparator.
 */
public class AFileChooserControl extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Prepares the chooser each time the browse button opens it. */
	public interface ChooserInitializer {
		void initChooser(JFileChooser fc);
	}

	protected final JTextField mTextField = new JTextField(30);
	protected final JButton mBtnBrowse = new JButton("...");
	protected final ChooserInitializer mInitializer;
	protected final List<AFileFilter> mFilters = new ArrayList<>();
	protected AFileFilter mChoosableFilter = null;
	protected boolean mUseSaveChooser = false;
	protected boolean mMultiple = false;
	protected int mFileSelectionMode = JFileChooser.FILES_ONLY;

	public AFileChooserControl() {
		this(null, false);
	}

	/** directoriesOnly: the control picks folders instead of files. */
	public AFileChooserControl(boolean directoriesOnly) {
		this(null, directoriesOnly);
	}

	public AFileChooserControl(ChooserInitializer initializer) {
		this(initializer, false);
	}

	protected AFileChooserControl(ChooserInitializer initializer, boolean directoriesOnly) {
		mInitializer = initializer;
		if (directoriesOnly)
			mFileSelectionMode = JFileChooser.DIRECTORIES_ONLY;
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		add(mTextField, c);
		c.gridx = 1;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.insets = new Insets(0, 2, 0, 0);
		mBtnBrowse.setMargin(new Insets(1, 4, 1, 4));
		mBtnBrowse.setToolTipText("Browse...");
		add(mBtnBrowse, c);
		mBtnBrowse.addActionListener(e -> browse());
	}

	public JTextField getTextField() {
		return mTextField;
	}

	public JButton getBrowseButton() {
		return mBtnBrowse;
	}

	/** The (trimmed) text of the field. */
	public String getPath() {
		return mTextField.getText().trim();
	}

	public void setPath(String path) {
		mTextField.setText(path == null ? "" : path);
	}

	/** The paths in the field; one unless several were picked with setMultiple(true). */
	public List<String> getPaths() {
		return splitPaths(getPath());
	}

	/** Splits a list of paths as the control writes it. */
	public static List<String> splitPaths(String s) {
		List<String> paths = new ArrayList<>();
		if (s == null)
			return paths;
		for (String p : s.split(java.util.regex.Pattern.quote(File.pathSeparator))) {
			if (!p.trim().isEmpty())
				paths.add(p.trim());
		}
		return paths;
	}

	/** Open (false) or save (true) dialog. */
	public void setUseSaveChooser(boolean save) {
		mUseSaveChooser = save;
	}

	public void setMultiple(boolean multiple) {
		mMultiple = multiple;
	}

	/** JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES. */
	public void setFileSelectionMode(int mode) {
		mFileSelectionMode = mode;
	}

	/** The filter the chooser starts with. */
	public void setChoosableFileFilter(AFileFilter filter) {
		mChoosableFilter = filter;
	}

	/** One more filter the user can pick in the chooser. */
	public void addChoosableFileFilter(AFileFilter filter) {
		mFilters.add(filter);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mTextField.setEnabled(enabled);
		mBtnBrowse.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		mTextField.setToolTipText(text);
	}

	/**
	 * Whether the path may be written: true when no such file exists or the user agrees to
	 * replace it.
	 */
	public boolean getApproveOverwriteCurrent() {
		File f = new File(getPath());
		if (!f.isFile())
			return true;
		int res = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
				String.format("The file '%s' already exists.\nDo you want to replace it?", f.getPath()),
				"Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}

	/** Opens the chooser at the current path and puts the picked path(s) into the field. */
	protected void browse() {
		AFileChooser fc = new AFileChooser();
		fc.setFileSelectionMode(mFileSelectionMode);
		fc.setMultiSelectionEnabled(mMultiple);
		for (AFileFilter f : mFilters)
			fc.addChoosableFileFilter(f);
		if (mChoosableFilter != null)
			fc.setFileFilter(mChoosableFilter);
		else if (!mFilters.isEmpty())
			fc.setFileFilter(mFilters.get(0));
		List<String> cur = getPaths();
		if (!cur.isEmpty()) {
			File f = new File(cur.get(0));
			if (f.isDirectory() && mFileSelectionMode == JFileChooser.FILES_ONLY)
				fc.setCurrentDirectory(f);
			else
				fc.setSelectedFile(f);
		}
		if (mInitializer != null)
			mInitializer.initChooser(fc);

		int res = mUseSaveChooser ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		if (res != JFileChooser.APPROVE_OPTION)
			return;
		if (mMultiple) {
			StringBuilder sb = new StringBuilder();
			File[] files = fc.getSelectedFiles();
			if (files == null || files.length == 0)
				files = new File[] { fc.getSelectedFile() };
			for (File f : files) {
				if (f == null)
					continue;
				if (sb.length() > 0)
					sb.append(File.pathSeparator);
				sb.append(f.getPath());
			}
			setPath(sb.toString());
		} else if (fc.getSelectedFile() != null) {
			setPath(fc.getSelectedFile().getPath());
		}
	}
}

/*
 * Builds a row of labels from a file's absolute path, one per folder from the filesystem root down
 * to the file, with "›" labels between them. Every label except the last is clickable and passes
 * its folder to each registered consumer. setup clears and rebuilds the whole row; the constructor
 * calls it once, and it may be called again at any time.
 */
package com.velvevik.acl.ui;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The folders of a path shown as a row of links ("/ &gt; home &gt; me &gt; work"); clicking one
 * tells the listeners that folder.
 */
public class AFileBreadcrumb extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice,
	 * and remove takes out only its first entry.
	 */
	protected final List<Consumer<File>> mListeners = new ArrayList<>();
	protected File mFile;

	public AFileBreadcrumb(File file) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
		setup(file);
	}

	public void addFileListener(Consumer<File> listener) {
		mListeners.add(listener);
	}

	public void removeFileListener(Consumer<File> listener) {
		mListeners.remove(listener);
	}

	public File getFile() {
		return mFile;
	}

	/** Shows the folders of file, from the root down. */
	public void setup(File file) {
		mFile = file;
		// The old labels are dropped before rebuilding, so a null file leaves an empty row.
		removeAll();
		if (file != null) {
			LinkedList<File> chain = new LinkedList<>();
			// Walks up through getParentFile and puts each folder at the front, so the chain runs
			// from the root down; e.g. /home/me gives [/, /home, /home/me].
			for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile())
				chain.addFirst(f);
			boolean first = true;
			for (final File f : chain) {
				if (!first)
					add(new JLabel("\u203A"));
				first = false;
				// A root has an empty name, so its path (such as "/") is shown instead.
				String name = f.getName().isEmpty() ? f.getPath() : f.getName();
				// The last entry is the file itself, shown bold and not as a link. The "<html>"
				// prefix makes Swing render markup, so names are escaped. Comparing with == works
				// because chain holds these same objects.
				JLabel link = new JLabel(f == chain.getLast() ? "<html><b>" + escape(name) : "<html><u>" + escape(name));
				link.setToolTipText(f.getPath());
				if (f != chain.getLast()) {
					link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					link.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							fireFile(f);
						}
					});
				}
				add(link);
			}
		}
		// The children changed, possibly while the panel is already showing, so the layout and
		// painting must be redone.
		revalidate();
		repaint();
	}

	private static String escape(String s) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	protected void fireFile(File f) {
		// Iterating a copy lets a listener add or remove listeners during the call without a
		// ConcurrentModificationException.
		for (Consumer<File> l : new ArrayList<>(mListeners))
			l.accept(f);
	}
}

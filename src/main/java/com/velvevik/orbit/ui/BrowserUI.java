package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.reporter.AReport;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Display a web page.
 * 
 * A generic dialogue to display html page.
 * This dialogue also allow users to save the html page and its embedded snapshot.
 */
public class BrowserUI extends JFrame implements HyperlinkListener {
	protected static final String ENAME_PAGE = "page.htm";
	/**
	 * Snapshot name suffix. The image is named after the page's base name, e.g.
	 * "Report123_SnapShot.png".
	 */
	protected static final String ENAME_SNAPSHOT = "SnapShot.png";

	/* Open the given text with the given content type. */
	public static void showMe(String type, String text) {
		try {
			BrowserUI ui = new BrowserUI(type, text);
			ui.init();
			ui.setVisible(true);
		} catch (Exception e) {
			// Failures are only logged and no window opens. The report overload below does not
			// catch.
			ALog.logError(e.getMessage());
		}
	}
	
	/* Open a report. */
	public static void showMe(String type, String styleSheet, AReport report) {
		BrowserUI ui = new BrowserUI(type, styleSheet, report);
		ui.init();
		ui.setVisible(true);
	}

	/*
	 * HyperlinkListener functions.
	 */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only activated links are followed, in this same pane. Entered and exited events are
		// ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				mHtmlPane.setPage(e.getURL());
			} catch (IOException ioe) {
				ALog.logError("Can't follow link to %s : %s",
					e.getURL().toExternalForm(), ioe.getMessage());
			}
		}

	}

	/* Save the opened web page and its snapshot. */
	protected ActionListener mSaveListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			fc.setFileFilter(AFileFilter.HTML);
			if (fc.showSaveDialog(BrowserUI.this) != AFileChooser.APPROVE_OPTION) {
				return;
			}
			// Save html page.
			copyFile(mHtmlFile, fc.getSelectedFile());
			// Save SnapShot image.
			String imgName = getImageFileName(mHtmlFile);
			// The image goes beside the saved page under its original derived name, because the
			// page's img tag refers to that name relatively.
			String n = fc.getSelectedFile().getParent() + File.separatorChar
					+ imgName;
			copyFile(mHtmlImage, new File(n));
		}
	};

	// Display a report formatted with the given style sheet.
	protected BrowserUI(String type, String styleSheet, AReport report) {
		assert report != null;
		mHtmlPane = new JEditorPane();
		mHtmlPane.setContentType(type);
		mReport = report;
		// With a null or empty style sheet no page is created, so the pane stays empty and
		// mHtmlFile stays null.
		loadReport(styleSheet);
	}

	/* Open the input string as html. */
	protected BrowserUI(String type, String text) {
		mHtmlPane = new JEditorPane();
		mHtmlPane.setContentType(type);
		// createPage must run first because loadPage reads mHtmlFile.
		createPage(text);
		loadPage();
	}

	/* Load the page from the temporary html file. */
	protected void loadPage() {
		try {
			mHtmlPane.setPage("file:///" + mHtmlFile.getAbsolutePath());
		} catch (IOException e) {
			ALog.logError(e.getMessage());
		}
	}

	/* Create a temporary html page for viewing. */
	protected void createPage(String text) {
		// Create the page file.
		try {
			// The image is written into the same directory as this file, so the relative img src
			// in the page resolves.
			mHtmlFile = File.createTempFile("Report", ".html");
			mHtmlFile.deleteOnExit();
			// Add SnapShot image tag.
			String imgName = getImageFileName(mHtmlFile);  
			String tagSnapShot = "<h1 align=center> <img src=" + imgName + "> </h1>";
			// Matches an opening body tag and skips quoted attribute values, so a '>' inside
			// quotes, as in <body onload="a>b">, does not end the match.
			String regex = "<\\s*body(\"[^\"]*\"|'[^']*'|[^'\">])*>";
			tagSnapShot = new String(tagSnapShot.getBytes(), "UTF-8");
			Pattern p = Pattern.compile(regex);			
			Matcher m = p.matcher(text);
			if (!m.find()) {
				// No body tag found, add to the beginning of the text.
				text = tagSnapShot + text;
			} else {
				// body tag found, add after each body tag.
				text = text.substring(0, m.end()) + tagSnapShot +   
						text.substring(m.end());
				while(m.find()) {
					text = text.substring(0, m.end()) + tagSnapShot +   
							text.substring(m.end());
				}
			}

			try (OutputStream os = new FileOutputStream(mHtmlFile)) {
				// The page is written as UTF-8 whatever the platform default is.
				os.write(text.getBytes("UTF-8"));
			}

			// Create the snapshot image file.
			mHtmlImage = new File(mHtmlFile.getParent() + File.separatorChar + imgName);

			// Both temporary files are removed only when the JVM exits. Each call to createPage
			// adds a new pair.
			mHtmlImage.deleteOnExit();

			try (OutputStream os = new FileOutputStream(mHtmlImage)) {
				OrbitIO.getApp().snapShotCurrentView(os, "");
			}

		} catch (Exception e) {
			// Any failure is only logged, and the page or image may be left partly written.
			ALog.logError(e);
		}

	}

	/* Load the report page using the input xsl. */
	protected void loadReport(String styleSheet) {
		// A null or empty path does nothing and keeps the page already shown.
		if (styleSheet == null || styleSheet.isEmpty()) {
			return;
		}
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
			mReport.print(styleSheet, w);
			// get the xml string with new encoding.
			String text = out.toString("UTF-8");			
			
			createPage(text);
			loadPage();
			
		} catch (Exception e) {
			ALog.logError(e.getMessage());
		}
	}

	/* Handle close button. */
	protected void onClose() {
		// Hides the window without disposing it, so its state survives a later setVisible(true).
		setVisible(false);
	}

	protected JEditorPane mHtmlPane;
	protected File mHtmlFile = null;
	protected File mHtmlImage = null;
	protected AReport mReport = null;
	protected AFileChooserControl mStyleSheet = new AFileChooserControl();
	protected JButton mButLoadPage = new JButton("Go");
	protected JButton mButSave = new JButton("Save");
	protected JButton mButClose = new JButton("Close");

	protected ActionListener mListenerLoadPage = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs both for Enter in the path field and for the Go button.
			loadReport(mStyleSheet.getPath());
		}
	};

	protected ActionListener mListenerClose = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			onClose();
		}
	};

	protected void init() {
		mHtmlPane.setEditable(false);
		mHtmlPane.addHyperlinkListener(this);
		JScrollPane scrollPane = new JScrollPane(mHtmlPane);

		setTitle("Report");

		GridBagManager l = new GridBagManager(getContentPane());

		// Options.
		l.pushFillX();

		// Style Sheet filename.
		mStyleSheet.getTextField().addActionListener(mListenerLoadPage);
		mButLoadPage.addActionListener(mListenerLoadPage);
		AFileFilter filter = new AFileFilter("xsl",
				"Extensible Stylesheet Language");
		mStyleSheet.addChoosableFileFilter(filter);

		l.add("Style sheet:").setLabelFor(mStyleSheet);
		l.add(mStyleSheet, GridBagManager.FILLX);

		// Align the button after the fileName field's insets.
		Insets i = mStyleSheet.getInsets();
		remove(mStyleSheet);
		l.add(mStyleSheet, GridBagManager.FILLX.insets(0, 0, 0, i.right));
		l.addNl(mButLoadPage, GridBagManager.LEFT.insets(0, i.left, 0, 0));

		// Pop the nl.
		l.popNl();

		// Html content.
		l.pushFill();

		JScrollPane sp = new JScrollPane(scrollPane);
		sp.setPreferredSize(new Dimension(500, 500));
		l.add(sp, GridBagManager.FILLALL);

		// Pop the nl.
		l.popNl();

		// Close
		l.pushFillX();
		l.addFillX();

		l.add(mButSave, GridBagManager.RIGHT);
		l.add(mButClose, GridBagManager.RIGHT_REMAINX);

		l.popNl();

		mButSave.addActionListener(mSaveListener);
		mButClose.addActionListener(mListenerClose);

		setResizable(true);
		// pack comes before center so centering uses the final packed size.
		pack();
		UIUtil.center(this);

		addWindowListener(new WindowAdapter() {

			/** @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent) */
			@Override
			public void windowClosing(WindowEvent e) {
				onClose();
			}

		});
	}

	/* Return image file name. */
	protected String getImageFileName(File htmlFile) {
		String htmlName = htmlFile.getName();
		// Only the last dot counts: "a.b.html" gives "a.b_SnapShot.png", and a name with no dot is
		// used whole.
		int i = htmlName.lastIndexOf(".");
		return ((i >= 0) ? htmlName.substring(0, i) : htmlName) +
			"_" + ENAME_SNAPSHOT;
	}

	/* Save the src file to target file name. */
	protected boolean copyFile(File src, File target) {
		try (FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(target)) {
			// Returns false after logging any failure. The target may then be partly written.
			byte[] buffer = new byte[256];
			for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			ALog.logError(e.getMessage());
			return false;
		}

	}

}

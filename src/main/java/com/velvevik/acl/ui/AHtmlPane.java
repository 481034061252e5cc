/*
 * Shows HTML read-only in a text pane and lets the user swap the style sheet at run time through a
 * context menu. setCSS parses a CSS URL into a new StyleSheet, installs a fresh HTMLEditorKit
 * carrying it and sets the current text again, then records the URL so the reload action can
 * repeat the load. The popup provider builds a new menu on each request, so the reload entry's
 * enabled state follows whatever mLastLoadedCss holds at that moment. Each setText call also
 * returns the caret to the start.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * A non-editable JTextPane to render HTML that adds
 * a right-click menu to view the HTML and CSS source
 * and to load or reload a custom CSS.
 */
public class AHtmlPane extends JTextPane
{
	public AHtmlPane()
	{
		HTMLEditorKit hek = new HTMLEditorKit();

		setBorder(null);
		setEditorKit(hek);
		setEditable(false);

		setDocument(hek.createDefaultDocument());

		//install popup menu for HTML source viewing
		//and adding/removing custom css
		UIUtil.installPopupMenu(this, createPopupMenuProvider());
	}


	/**
	 * URL of the last style sheet that setCSS loaded without error; null until then, which leaves
	 * the reload action disabled.
	 */
	protected URL mLastLoadedCss = null;

	public void setCSS(URL css)
	{
		try(final Reader reader = new InputStreamReader(css.openStream()))
		{
			StyleSheet ss = new StyleSheet();
			ss.loadRules(reader, css);

			// Installing a new editor kit replaces the document, so the current text is captured
			// first and set again afterwards to render it under the new rules.
			String text = getText();

			final HTMLEditorKit hek = new HTMLEditorKit();
			hek.setStyleSheet(ss);
			setEditorKit(hek);
			setText(text);

			// Recorded only after the rules parsed and the kit was swapped; on IOException the
			// pane keeps its previous kit, text and last URL.
			mLastLoadedCss = css;
		}
		catch(IOException ex)
		{
			ALog.logDebug(ex, "Error loading CSS.");
		}
	}

	public void addCSSRule(String rule)
	{
		final HTMLDocument doc = (HTMLDocument)getDocument();
		final StyleSheet styleSheet = doc.getStyleSheet();
		// The rule goes into the current document's own style sheet, so a later setCSS, which
		// replaces the document, does not carry it over.
		styleSheet.addRule(rule);
	}

	/**
	 * Set text and update caret position.
	 */
	@Override
	public void setText(String t)
	{
		super.setText(t);
		setCaretPosition(0);
	}

	public HTMLEditorKit getHTMLEditorKit()
	{
		final EditorKit ek = getEditorKit();
		if(ek instanceof HTMLEditorKit)
			return (HTMLEditorKit)ek;
		// Null when the installed kit is not an HTMLEditorKit.
		return null;
	}

	protected class PopupMenuProvider implements UIUtil.APopupMenuProvider
	{
		@Override
		public JPopupMenu getMenu(Component c, int x, int y)
		{
			final JPopupMenu popup = new JPopupMenu();
			popup.add(new HtmlViewSourceAction());
			popup.addSeparator();
			popup.add(new CssViewSourceAction());
			popup.add(new CssLoadAction());
			popup.add(new CssReloadAction());

			return popup;
		}
	}
	public UIUtil.APopupMenuProvider createPopupMenuProvider()
	{
		return new PopupMenuProvider();
	}

	protected class HtmlViewSourceAction extends AbstractAction
	{
		public HtmlViewSourceAction() { super("View HTML Source"); }
		@Override
		public void actionPerformed(ActionEvent e)
		{
			AHtmlSourceViewer.showHtmlSource(AHtmlPane.this, getText());
		}
	}
	protected class CssViewSourceAction extends AbstractAction
	{
		public CssViewSourceAction() { super("View CSS Source"); }
		@Override
		public void actionPerformed(ActionEvent e)
		{
			AHtmlSourceViewer.showHtmlSource(AHtmlPane.this, getHTMLEditorKit().getStyleSheet().toString());
		}
	}
	protected class CssLoadAction extends AbstractAction
	{
		public CssLoadAction() { super("Set CSS..."); }
		@Override
		public void actionPerformed(ActionEvent e)
		{
			final AFileChooser fc = new AFileChooser();
			fc.addChoosableFileFilter(AFileFilter.CSS);
			final int res = fc.showOpenDialog(AHtmlPane.this);
			if(res != AFileChooser.APPROVE_OPTION)
				return;

			final File f = fc.getSelectedFile();

			try
			{
				// The chosen file becomes a file: URL so setCSS opens it like any other URL, and
				// the reload action can reopen it later.
				final URL url = f.toURI().toURL();
				setCSS(url);
			}
			catch(MalformedURLException ex)
			{
				ALog.logError(ex, "Error opening CSS file.");
			}
		}
	}
	protected class CssReloadAction extends AbstractAction
	{
		public CssReloadAction()
		{
			super("Reload CSS");
			// The enabled state is fixed when the action is built; it stays current because
			// getMenu creates new actions for every popup.
			if(mLastLoadedCss == null)
				setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			setCSS(mLastLoadedCss);
		}
	}

}

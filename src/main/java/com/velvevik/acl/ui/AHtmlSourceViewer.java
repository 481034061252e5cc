/*
 * Opens a dialog showing a string in a plain scrolling text area with a Close button;
 * showHtmlSource builds and shows it in one call, and setHtml replaces the text and scrolls back
 * to the top.
 */
package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AHtmlSourceViewer extends ADialog
{
	public static void showHtmlSource(Component parent, String html)
	{
		final AHtmlSourceViewer v = new AHtmlSourceViewer(parent, html);
		v.setVisible(true);
	}

	protected JTextArea mTxt;

	public AHtmlSourceViewer(Component parent, String html)
	{
		super(parent, "Source");

		final GridBagManager l = GridBagManager.layout(this);

		mTxt = new JTextArea()
		{
			@Override
			public Dimension getPreferredSize()
			{
				final Dimension d = super.getPreferredSize();
				// Keeps the area at least 300 by 300 pixels, so short or empty sources still give
				// a usable dialog when pack sizes it.
				d.height = Math.max(d.height, 300);
				d.width = Math.max(d.width, 300);
				return d;
			}
		};

		l.add(new JScrollPane(mTxt), GridBagManager.FILLALL_REMAINX);

		l.newline();

		l.addFillX();
		final JButton btnClose = (JButton)l.add(new JButton("Close"));

		pack();
		UIUtil.center(this);
		UIUtil.enableEscapeClose(this, btnClose);

		mTxt.setTabSize(2);
		setHtml(html);
	}

	public void setHtml(String html)
	{
		mTxt.setText(html);
		mTxt.setCaretPosition(0);
	}
}

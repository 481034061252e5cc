/*
 * Makes a label look and act like a hyperlink: blue underlined text, a hand cursor, and a single
 * left click that fires an ActionEvent to its listeners. Listeners come from the constructor's
 * Action or Runnable and from addActionListener, chained through AWTEventMulticaster in one field.
 * The mouse listener is attached only while the label is displayable, between addNotify and
 * removeNotify.
 */
package com.velvevik.acl.ui;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

/**
 * A JLabel with ActionListener support similar to a JButton.
 */
@SuppressWarnings("serial")
public class ALinkLabel extends JLabel
{
	protected String mText;

	public ALinkLabel() { this(""); }
	public ALinkLabel(String text)
	{
		setText(text);
		setToolTipText(text);

		setForeground(Color.BLUE);

		{
			final Font font	= getFont();

			@SuppressWarnings("unchecked")
			final Map<TextAttribute,Object> attributes =
				new HashMap<TextAttribute,Object>(font.getAttributes());

			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

			setFont(font.deriveFont(attributes));
		}
	}
	public ALinkLabel(Action action)
	{
		this((String)action.getValue(Action.NAME));
		// An Action is itself an ActionListener, so it becomes the head of the listener chain;
		// later addActionListener calls chain onto it.
		mActionListener = action;
	}
	public ALinkLabel(String text, Action action)
	{
		this(text);
		mActionListener =  action;
	}
	public ALinkLabel(String name, final Runnable r)
	{
		this(name);
		mActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) { r.run(); }
		};
	}

	protected ActionListener mActionListener = null;
	public synchronized void addActionListener(ActionListener l)
	{
		// AWTEventMulticaster.add returns the other argument when one side is null, so the first
		// listener is stored directly and later ones wrap it.
		mActionListener = AWTEventMulticaster.add(mActionListener, l);
	}
	public synchronized void removeActionListener(ActionListener l)
	{
		mActionListener = AWTEventMulticaster.remove(mActionListener, l);
	}

	public void fireActionEvent()
	{
		if(mActionListener != null)
		{
			mActionListener.actionPerformed(new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, null));
		}
	}

	@Override
	public void setText(String text)
	{
		mText = text;
		super.setText(text);
	}

	public void enableCopySupport(Action... otherActions)
	{
		final JPopupMenu menu = UIUtil.addCopySupport(this,
			new UIUtil.ATextProvider()
			{
				@Override
				public String getText() { return mText; }
			});
		for(final Action a : otherActions)
			menu.add(a);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Added here and removed in removeNotify, so adding the label to a container again does
		// not stack duplicate listeners.
		addMouseListener(mMouseListener);
	}
	@Override
	public void removeNotify()
	{
		removeMouseListener(mMouseListener);
		super.removeNotify();
	}

	protected MouseListener mMouseListener = new MouseAdapter()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// The second click of a double click reports a count of 2 and is ignored, so a double
			// click fires once, from its first click.
			if(e.getButton() == MouseEvent.BUTTON1
				&& e.getClickCount() == 1)
			{
				fireActionEvent();
			}
		}
	};
}

/*
 * Checks the dialog wiring of SelectFromListDlg on the event thread. Each test gets a fresh
 * three-item dialog from setUp, works on it inside invokeAndWait, and reads the outcome through
 * getUserAccepted and isDisplayable. OK is reached through the root pane's default button and
 * Escape through the root pane's key bindings. The layout test sizes the dialog and locates
 * components with two depth-first search helpers.
 */
package com.velvevik.acl.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.velvevik.acl.ui.dlg.SelectFromListDlg;

//!
//! The standard dialog wiring, seen through the list chooser: Enter presses OK, Escape cancels,
//! closing goes through the window's close handling (the dialog is disposed), and the layout
//! gives the list the spare room and keeps the buttons at the bottom right.
//!
public class SelectFromListDlgTest {

	private SelectFromListDlg<String> mDlg;

	@BeforeEach
	public void setUp() throws Exception {
		// On a headless JVM the tests are skipped, not failed, because building the dialog needs a
		// display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// The dialog is built on the event thread, and invokeAndWait returns only after the field
		// is set.
		SwingUtilities.invokeAndWait(() -> mDlg = new SelectFromListDlg<>(null, "Pick", List.of("a", "b", "c")));
	}

	@Test
	public void enterPressesOkAndClosesTheDialog() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JButton dflt = mDlg.getRootPane().getDefaultButton();
			assertNotNull(dflt);
			assertEquals("OK", dflt.getText());
			assertTrue(mDlg.isDisplayable());
			// doClick runs the button's listeners synchronously, so the dialog state can be
			// checked on the next line.
			dflt.doClick();
			assertTrue(mDlg.getUserAccepted());
			assertFalse(mDlg.isDisplayable(), "closing must dispose the dialog");
		});
	}

	@Test
	public void escapeCancelsAndClosesTheDialog() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JRootPane root = mDlg.getRootPane();
			// The action is taken from the root pane's window-wide map and called directly, so the
			// test needs neither focus nor a real key event.
			Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			assertNotNull(key, "Escape must be bound");
			Action a = root.getActionMap().get(key);
			a.actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, "esc"));
			assertFalse(mDlg.getUserAccepted());
			assertFalse(mDlg.isDisplayable());
		});
	}

	@Test
	public void listTakesTheSpareRoomAndButtonsSitBottomRight() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// setSize and validate lay the dialog out without showing it; at 700 by 500 the list
			// must come within 30 pixels of the content width and within 100 of its height.
			mDlg.setSize(700, 500);
			mDlg.validate();
			Container content = mDlg.getContentPane();
			JScrollPane sp = find(content, JScrollPane.class);
			JButton cancel = findButton(content, "Cancel");
			// Both bounds are converted into content-pane coordinates, since the scroll pane and
			// the button may sit in nested panels.
			Rectangle spr = SwingUtilities.convertRectangle(sp.getParent(), sp.getBounds(), content);
			Rectangle cr = SwingUtilities.convertRectangle(cancel.getParent(), cancel.getBounds(), content);
			// The list fills the width and most of the height.
			assertTrue(spr.width > content.getWidth() - 30, "list width " + spr.width);
			assertTrue(spr.height > content.getHeight() - 100, "list height " + spr.height);
			// The buttons are below the list and right-aligned.
			assertTrue(cr.y >= spr.y + spr.height);
			assertTrue(cr.x + cr.width > content.getWidth() - 30, "cancel right edge " + (cr.x + cr.width));
			mDlg.dispose();
		});
	}

	/**
	 * Depth-first in component order: a child is tested before its descendants, the first match is
	 * returned, and null means none was found.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static JButton findButton(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			if (child instanceof Container) {
				JButton b = findButton((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}

package com.velvevik.acl.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Type-ahead for a combo box: the box becomes editable and, while the user types, the first
 * item whose text starts with the typed text is selected and its remaining text is completed
 * (selected, so typing goes on over it). Leaving the field restores the selected item's text.
 */
public class AutoCompletion {

	protected final JComboBox<?> mCombo;
	protected final boolean mWasEditable;
	protected final JTextComponent mEditor;
	protected final KeyListener mKeyListener;
	protected final FocusListener mFocusListener;

	protected AutoCompletion(JComboBox<?> combo) {
		mCombo = combo;
		mWasEditable = combo.isEditable();
		combo.setEditable(true);
		ComboBoxEditor ed = combo.getEditor();
		mEditor = (JTextComponent) ed.getEditorComponent();
		mKeyListener = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char ch = e.getKeyChar();
				if (ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch))
					return;
				// After the key has changed the text.
				SwingUtilities.invokeLater(AutoCompletion.this::complete);
			}
		};
		mFocusListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Object sel = mCombo.getSelectedItem();
				mCombo.getEditor().setItem(sel);
			}
		};
		mEditor.addKeyListener(mKeyListener);
		mEditor.addFocusListener(mFocusListener);
	}

	/** Turns type-ahead on for combo; close() turns it off again. */
	public static AutoCompletion enable(JComboBox<?> combo) {
		return new AutoCompletion(combo);
	}

	protected void complete() {
		int caret = mEditor.getCaretPosition();
		String text = mEditor.getText();
		String prefix = text.substring(0, Math.min(caret, text.length()));
		if (prefix.isEmpty())
			return;
		for (int i = 0; i < mCombo.getItemCount(); i++) {
			Object item = mCombo.getItemAt(i);
			String s = itemText(item);
			if (s.regionMatches(true, 0, prefix, 0, prefix.length())) {
				mCombo.setSelectedIndex(i);
				mEditor.setText(s);
				mEditor.setCaretPosition(s.length());
				mEditor.moveCaretPosition(prefix.length());
				if (mCombo.isShowing() && !mCombo.isPopupVisible())
					mCombo.showPopup();
				return;
			}
		}
	}

	protected String itemText(Object item) {
		return item == null ? "" : item.toString();
	}

	/** Removes the type-ahead and gives the combo box its former editability. */
	public void close() {
		mEditor.removeKeyListener(mKeyListener);
		mEditor.removeFocusListener(mFocusListener);
		mCombo.setEditable(mWasEditable);
	}
}

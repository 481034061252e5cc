package com.velvevik.acl.ui;

import java.util.function.Consumer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A DocumentListener whose three notifications all go to documentChanged. */
public class ADocumentAdapter implements DocumentListener {

	/** Called for every change of the document; does nothing here. */
	public void documentChanged(DocumentEvent e) {
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	/** A listener that passes every change to onChange. */
	public static DocumentListener notifyChange(final Consumer<DocumentEvent> onChange) {
		return new ADocumentAdapter() {
			@Override
			public void documentChanged(DocumentEvent e) {
				onChange.accept(e);
			}
		};
	}
}

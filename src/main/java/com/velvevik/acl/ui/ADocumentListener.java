package com.velvevik.acl.ui;

import java.util.function.Consumer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A DocumentListener with one method for every kind of change, usable as a lambda. */
@FunctionalInterface
public interface ADocumentListener extends DocumentListener {

	void documentChanged(DocumentEvent e);

	@Override
	default void insertUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	default void removeUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	default void changedUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	static ADocumentListener create(Consumer<DocumentEvent> onChange) {
		return onChange::accept;
	}
}

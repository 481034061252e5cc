package com.velvevik.acl.log;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.text.Element;

//!
//! Turns log message arguments into log elements and runs the actions registered for clicks
//! on them in the log panel.
//!
public class ALogElementRegistry {

	//!
	//! handles a click on an element of a log entry; returns true when it took the click
	//!
	public interface AElementAction {
		boolean actionPerformed(Element elem, Component comp, int x, int y);
	}

	private static final List<AElementAction> sActions = new CopyOnWriteArrayList<>();

	private ALogElementRegistry() {
	}

	public static void registerElementAction(AElementAction action) {
		if (action != null && !sActions.contains(action))
			sActions.add(action);
	}

	//!
	//! give the click to the registered actions, in order, until one takes it
	//!
	public static boolean triggerAction(Element elem, Component comp, int x, int y) {
		if (elem == null)
			return false;
		for (AElementAction a : sActions)
			if (a.actionPerformed(elem, comp, x, y))
				return true;
		return false;
	}

	//!
	//! the log element for a message argument: the argument itself when it is one, a link to
	//! the file for a File, else null
	//!
	public static ALogElement getALogElement(Object obj) {
		if (obj instanceof ALogElement)
			return (ALogElement) obj;
		if (obj instanceof File)
			return createFileElement((File) obj);
		return null;
	}

	//!
	//! a link showing the file in its folder
	//!
	public static ALogHyperElement createFileElement(final File file) {
		return new ALogHyperElement() {
			@Override
			public String getText() {
				return file.getPath();
			}

			@Override
			public String getHyperSource() {
				return file.getAbsoluteFile().toURI().toString();
			}
		};
	}
}

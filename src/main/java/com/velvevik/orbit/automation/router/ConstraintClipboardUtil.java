/*
 * Copies a Constraint to the system clipboard and reads one back, using ConstraintTransferable.
 * Any failure is logged, and the caller gets null.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Constraint;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ConstraintClipboardUtil {
	public static void putConstraintOnClipboard(Constraint<?> constraint) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			// setContents throws IllegalStateException while the clipboard is unavailable, so the
			// failure is logged and skipped.
			cb.setContents(new ConstraintTransferable(constraint), null);	
		} catch (IllegalStateException ise) {
			ALog.logWarn(ise, "Unable to update clipboard.");		
		}
	}

	public static Constraint<?> getConstraintFromClipboard() {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			Transferable cbContents = cb.getContents(null);
			if (cbContents == null)
				return null;

			// Clipboard content in any other flavor, such as plain text, is treated as no
			// constraint.
			if (!cbContents.isDataFlavorSupported(ConstraintTransferable.FLAVOR))
				return null;

			// cast will fail at runtime if wrong object
			Object data = cbContents.getTransferData(ConstraintTransferable.FLAVOR);
			return (Constraint<?>) data;
		} catch (IllegalStateException ise) {
			ALog.logWarn(ise, "Unable to read from clipboard.");
			return null;
		} catch (IOException ioe) {
			ALog.logWarn(ioe, "Error reading from clipboard.");
			return null;
		} catch (UnsupportedFlavorException ufe) {
			// This should not be reached, since the flavor was checked just above.
			assert false;
			return null;
		}
	}
}

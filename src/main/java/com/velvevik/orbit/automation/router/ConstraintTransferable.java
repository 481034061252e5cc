/*
 * Wraps a Constraint for clipboard transfer. It offers the constraint itself through a JVM-local
 * object flavor, or its toString text through the string flavor.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Constraint;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ConstraintTransferable implements Transferable {

	// local object reference flavor whose representation class is Constraint
	static final String MimeType = String.format("%s;class=%s",
			DataFlavor.javaJVMLocalObjectMimeType, Constraint.class.getName());

	/**
	 * This is null if the flavor cannot be built. Callers compare flavors by reference, so they
	 * must use this exact instance.
	 */
	static DataFlavor FLAVOR = createFlavor();
	static DataFlavor createFlavor() {
		try {
			return new DataFlavor(MimeType);
		} catch (ClassNotFoundException cnfe) {
			// Class.forName should not fail to find this class.
			assert false;
			ALog.logError(cnfe, "Error initializing ConstraintTransferable class.");
			return null;
		}
	}

	static final DataFlavor [] FLAVORS = new DataFlavor[] {
		FLAVOR,
		DataFlavor.stringFlavor
	};

	protected Constraint<?> mConstraint;

	public ConstraintTransferable(Constraint<?> c) {
		mConstraint = c;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException {

		// The check uses ==, so an equal but separately built DataFlavor is rejected.
		if (flavor == FLAVOR)
			return mConstraint;

		if (flavor == DataFlavor.stringFlavor)
			return mConstraint.toString();

		assert false;
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// This accepts exactly the two flavors listed in FLAVORS, matched by identity.
		return (flavor == FLAVOR) ||
			   (flavor == DataFlavor.stringFlavor);
	}
}

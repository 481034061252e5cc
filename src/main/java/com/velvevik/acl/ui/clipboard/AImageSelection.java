/*
 * Wraps one image as clipboard content that offers only the image flavor; getTransferData checks
 * the requested flavor through isDataFlavorSupported before handing back the stored image, and
 * losing clipboard ownership does nothing.
 */
package com.velvevik.acl.ui.clipboard;

import java.awt.Image;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** An image to put on the clipboard (the image counterpart of StringSelection). */
public class AImageSelection implements Transferable, ClipboardOwner {

	protected final Image mImage;

	public AImageSelection(Image image) {
		mImage = image;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any flavor other than DataFlavor.imageFlavor, null included, fails the equals test and
		// throws instead of returning the image.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return mImage;
	}

	/**
	 * Nothing happens when other contents replace this selection on the clipboard.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}

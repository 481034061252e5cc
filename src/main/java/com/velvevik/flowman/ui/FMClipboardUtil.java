package com.velvevik.flowman.ui;

import com.velvevik.acl.ALog;
import com.velvevik.flowman.FlowStep;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Contains utility methods designed to aid in the operations related to
 * clipping and un-clipping of Flow Manager objects on the system clipboard.
 */
public class FMClipboardUtil
{
    /**
     * Put the flow step object on the system clipboard.
     *
     * @param step The FlowStep object that represents the starting-point of a
     *  Flow Step hierarchy to clip.
     */
    public static void putStepOnClipboard(FlowStep step) {

        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

        try {
            cb.setContents(new FlowStepTransferable(step), null);
        }
        catch (IllegalStateException ise) {
            ALog.logWarn(ise, "Unable to update clipboard.");
        }
    }

    /**
     * Attempt to get a FlowStep from the system clipboard.
     *
     * @return Returns the FlowStep if possible to clip a FlowStep from the
     *  system clipboard, otherwise NULL.
     */
    public static FlowStep getStepFromClipboard() {

        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

        try {
            Transferable cbContents = cb.getContents(null);

            if (cbContents == null)
                return null;

            if (!cbContents.isDataFlavorSupported(FlowStepTransferable.FLAVOR))
                return null;

            Object data = cbContents.getTransferData(FlowStepTransferable.FLAVOR);

            return (FlowStep)data;
        }
        catch (IllegalStateException ise) {
            ALog.logWarn(ise, "Unable to read from clipboard.");
            return null;
        }
        catch (IOException ioe) {
            ALog.logWarn(ioe, "Error reading from clipboard.");
            return null;
        }
        catch (UnsupportedFlavorException ufe) {
            // Cannot ever occur.
            assert(false);
            return null;
        }
    }
}

/*
 * Offers a menu or button action with caller-chosen label text that opens the same device-renaming
 * dialog, owned by the main window, for a stored path.
 */
package com.velvevik.orbit.ui.rename_group;

import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RenameGroupUI {

    public static RenameGroupAction createAction(DevicePath path, String text) {
        return new RenameGroupAction(path, text);
    }

    public static class RenameGroupAction extends AbstractAction {
        protected DevicePath mPath;

        public RenameGroupAction(DevicePath path, String text)
        {
            super(text);
            mPath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            RenameDeviceGroupUI.show(OrbitIO.getMainWindow(), mPath);
        }
    }
}

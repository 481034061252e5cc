/*
 * Shows an icon label that, when clicked while enabled, opens a page from the installation's
 * docs/help folder in the browser. The file is resolved once in the constructor. If that fails,
 * the label keeps its icon but gets no hand cursor and no click handler.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JLabel;

public class HelpButton
        extends JLabel
{
    protected File f;

    public HelpButton(String url)
    {
        super(DBEResources.ICON_UNKNOWN);

        f = null;
        try {
            File instDir = new File(AApp.getInstallDir(), "/docs/help/" + url);
            // Canonical form resolves the relative help path; any exception here is logged below
            // and leaves f null.
            f = instDir.getCanonicalFile();
        } catch (Exception e) {
            ALog.logError(e, "Unable to get installation directory.");
        }
        if (f == null) {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            public @Override
            void mouseClicked(MouseEvent e)
            {
                if (isEnabled()) {
                    try {
                        // The file is turned into a file URL; a malformed URL is logged and the
                        // click does nothing else.
                        ABrowserControl.displayURL(f.toURI().toURL());
                    } catch (MalformedURLException e1) {
                        ALog.logError(e1);
                    }
                }
            }
        });
    }
}

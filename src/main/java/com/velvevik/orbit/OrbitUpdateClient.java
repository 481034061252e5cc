package com.velvevik.orbit;

import com.velvevik.acl.ui.ADialog;

import java.awt.Window;
import java.net.URL;

/**
 * Client for checking for Orbit updates.
 */
public class OrbitUpdateClient
{
    /** A dialog parented to the given owner window. */
    protected class Dlg extends ADialog
    {
        /**
         * Passes the owner straight to ADialog; the dialog keeps no other state of its own.
         */
        public Dlg(Window owner)
        {
            super(owner);
        }
    }
    
    
    /**
     * Create an Orbit update client.
     * @param owner owner window.
     * @param server update server.
     */
    public OrbitUpdateClient(Window owner, URL server)
    {
        
    }
}

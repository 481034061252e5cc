package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APlatformUtil;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class OrbitUtil
{
    // Disable construction
    private OrbitUtil()
    {
    }

    /**
     * @return <code>true</code> if all of the Nets of the specified device are unused.
     */
    static public boolean allNetsAreUnused(DeviceTemplate t)
    {
        // A template with no nets yields true, because allMatch on an empty stream is true.
        return t.getNets().stream().allMatch(Net::isUnused);
    }
    
    /**
     * Edits the specified file using the editor from the "EditorXML" setting,
     * or the platform's text editor if that setting is empty.
     * 
     * @param file must be an XML file.
     * @return <code>true</code> if no IOExection occurs while trying to
     *         run the application.
     */
    static public boolean editXml(File file)
    {
        final Settings settings = Settings.getSettings("App");
        String cmd = (String)settings.getSetting("EditorXML", "");
        if (cmd.length() == 0)
        {
            if (APlatformUtil.isWindowsPlatform())
                cmd = "notepad {0}";
            else
                cmd = "vi {0}";
        }
        else if (!cmd.contains("{"))
        {
            // A command with no "{" placeholder gets the file path appended as its last argument.
            cmd += " {0}";
        }

        // The setting is a MessageFormat pattern, so single quotes in it act as quoting and are
        // removed from the command.
        cmd = MessageFormat.format(cmd, file.getAbsolutePath());
        
        // Execute the command, report any errors
        try
        {
            // Runtime.exec splits this string at whitespace into program and arguments. It returns
            // once the process starts, without waiting for the editor.
            Runtime.getRuntime().exec(cmd);
            return true;
        }
        catch (IOException e)
        {
            ALog.logError(e, "Unable to execute '%s'.", cmd);
            return false;
        }
    }
    
    /**
     * Logs the current zoom of the current editor window.
     */
    static public void logZoom ()
    {
        // Get the current view
        final AAppView view = OrbitIO.getCurView();
        if (!(view instanceof DesignView2D))
        {
            ALog.logWarn("No active 2D view.");
            return;
        }
        
        // Get the zoom parameter
        final DesignView2D v2d = (DesignView2D)view;
        final DesignCanvas2D canvas = v2d.getCanvas();
        final ARect bounds = canvas.getXForm().getWorld();
        // The line is written as a script call that restores this view. Arguments go left, bottom,
        // right, top with the L suffix for longs.
        ALog.logInfo("OrbitIO.getCurView().getCanvas().zoomTo(%dL, %dL, %dL, %dL)",
                bounds.left(), bounds.bottom(), bounds.right(), bounds.top());
    }

    /**
     * Generate field name to use as soft field name using the relevant javaClass. This field name might be used
     * to get/set part for a specific javaClass somewhere else.
     * @param owner the javaClass to be used as context for the field
     * @param name specific name of the field to be used
     * @return
     */
    public static String softFieldName(Class<?> owner, String name)
    {
        // For example, owner Foo and name "width" give Foo's Java class name, then a dot, then
        // "width".
        return String.format("%s.%s", AReflection.getJavaClassName(owner), name);
    }
}

/*
 * Renders in full only the devices whose template type is PERSONALITY. Every other device is
 * skipped but still recursed into, so interface devices nested further down still appear. The
 * canvas obtains one per-device drawer from getDeviceDrawer, and the shared Factory builds the
 * view for any non-null canvas.
 */
package com.velvevik.orbit.ui.canvas_views;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.geom.AffineTransform;

public class InterfaceViewDrawer extends DefaultViewDrawer {
    public static final String NAME = "Interface View";

    public InterfaceViewDrawer(DesignCanvas2D canvas) {
        super(canvas);
    }


    @Override
    public String getName() { return NAME; }

    @Override
    public DefaultViewDrawer.DeviceDrawer getDeviceDrawer( DevicePath devicePath, AffineTransform parentTransform, DefaultViewDrawer.DrawContext drawContext) {
        return new InterfaceViewDeviceDrawer(devicePath, parentTransform, drawContext);
    }

    protected class InterfaceViewDeviceDrawer extends DefaultDeviceDrawer {
        public InterfaceViewDeviceDrawer(DevicePath devicePath, AffineTransform parentTransform, DefaultViewDrawer.DrawContext drawContext) {
            super(InterfaceViewDrawer.this, InterfaceViewDrawer.this.mCanvas, devicePath, parentTransform, drawContext);
        }

        /**
         * In a highlight pass the device goes through the default drawing whatever its type, so
         * highlighting is never limited to interfaces.
         */
        @Override
        public void draw(boolean highlightDraw) {
            // Only interface devices are drawn themselves; other devices just draw their children
            if(highlightDraw || isInterface(mDevice))
                super.draw(highlightDraw);
            else
                drawChildren(highlightDraw);
        }
    }
    
    /**
     * Returns true only for templates of type PERSONALITY; any other type gives false.
     */
    public static boolean isInterface(Device device) {
        if(device.getTemplate().getType() != DeviceTemplate.Type.PERSONALITY)
            return false;
        return true;
    }


    public static final DesignCanvas2D.ViewDrawerFactory Factory = new DesignCanvas2D.ViewDrawerFactory() {

        public String getName() { return NAME; }

        public boolean isAvailable(DesignCanvas2D canvas) {
            return canvas != null;
        }

        public DesignCanvas2D.ViewDrawer create(DesignCanvas2D canvas) {
            // A null canvas yields null instead of a drawer.
            return isAvailable(canvas) ? new InterfaceViewDrawer(canvas) : null;
        }

    };

}

package com.velvevik.orbit.iov;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

public class IOViewRegistry {

    /**
     * Method to allow or disallow net changes and unlocks inside the IOView.
     */
    public interface AllowNetChangesInIOView {

        /**
         * Method to allow or disallow a specific netchange or unlock.
         * 
         * @param hierPinTemplate
         *            the paths/pin template pair that are in the process of changing.
         * @return true if OK, false if to be denied.
         */
        public boolean allow(HierInst<PinTemplate> hierPinTemplate);

        public String description();
    }

    public static class AllowNetChangesInIOViewRegistry {

        /**
         * Single slot, null until set. Each set replaces the previous method.
         */
        protected static AllowNetChangesInIOView registry = null;

        public static void set(AllowNetChangesInIOView method) {
            registry = method;
        }

        protected static AllowNetChangesInIOView getCurrentMethod() {
            return registry;
        }
    }

    /**
     * Installs the method in IOView's registry, replacing whatever was set there.
     */
    public static void testAddIOViewEditNetMethod() {
        IOView.AllowNetChangesInIOViewRegistry.set(new myEditNetMethod());
    }

    /**
     * My custom method for allowing or disallowing net changes and unlocks.
     */
    public static class myEditNetMethod implements IOView.AllowNetChangesInIOView {
        /**
         * Checks run in order, so a fixed pin is refused even on a pm20 device. first must be a
         * DevicePath or the cast throws.
         */
        @Override
        public boolean allow(HierInst<PinTemplate> hierPinTemplate) {
            Device device = ((DevicePath) hierPinTemplate.first).getLast();
            DeviceTemplate dt = device.getTemplate();
            PinTemplate pt = hierPinTemplate.second;
            PinTemplate.Type ptType = pt.getType();
            PinInstance pinInstance = device.getPin(pt);
            // hard rule: fixed pins cannot change nets or be unlocked
            if (pinInstance.fixed())
                return false;
            // PM20 devices must be editable
            if (dt.getName().toLowerCase().contains("pm20"))
                return true;
            // anything that is not a bump pad may change
            if (ptType != PinTemplate.Type.BUMPPAD)
                return true;
            // Allow bump pads to be connected or unlocked...
            if (IOViewEditBlockDlg.allowBumpsToBeUnlocked)
                return true;
            // Bump pads are refused unless IOViewEditBlockDlg.allowBumpsToBeUnlocked is set.
            return false;
        }

        @Override
        public String description() {
            return "Anything but a bump...";
        }
    }

}

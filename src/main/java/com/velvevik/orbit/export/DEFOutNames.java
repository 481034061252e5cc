/*
 * Builds the instance name for a device path by joining device names with slashes, and appends
 * "Inst" when that name would clash with a net or a bus base name in the parent template. Bus base
 * names are cached per template in the static `sDevT2BusNames`. The cache lives only while a `Cp`
 * command is running: a listener, registered once while a command is current, drops the cache when
 * the command ends and queues its own removal on the Swing event thread. With no command running,
 * the cache is dropped at the end of each call.
 */
package com.velvevik.orbit.export;

import com.google.common.collect.HashMultimap;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.verilog.VerilogSyntax;
import com.velvevik.orbit.DevicePath;

import javax.swing.SwingUtilities;

public class DEFOutNames {
    public static class VerilogStyle {
        static Cp.Listener sCpListener = null;
        static HashMultimap<DeviceTemplate, String> sDevT2BusNames = null;

        public static String getName(DevicePath dieRelPath) {
            // An empty path yields an empty name and skips every clash check.
            if (dieRelPath.isEmpty())
                return "";

            String name = "";
            // Devices top and u1[0] give top/u1[0], or top/u1_0_ when the Verilog export flag asks
            // for bracket replacement.
            for (Device device : dieRelPath) {
                if (!name.isEmpty())
                    name += "/";
                name += device.getName();
            }
            if (VerilogExport.ReplaceSquareBracketsWithUnderscoresInInstNames)
                name = name.replace('[', '_').replace(']', '_');

            // Clash checks use the parent template of the device from getDevice(); without a
            // device or a parent, the joined name is returned unchanged.
            Device device = dieRelPath.getDevice();
            DeviceTemplate parentT = device == null ? null : device.getParent();
            if (parentT == null)
                return name;

            // Does name already exist as a net or bus name?
            boolean exist = parentT.getNet(name) != null;
            if (!exist) {
                // A listener is registered only when none exists and Cp reports a current command,
                // so the cache survives just until that command ends.
                if (sCpListener == null && Cp.getCp().getCmd() != null) {
                    sCpListener = new Cp.Listener() {
                        @Override
                        public void cmdStart(String command, final boolean record) {
                        }

                        @Override
                        public void cmdEnd(String command, final boolean record) {
                            if (sCpListener != null) {

                                sDevT2BusNames = null;

                                // Removal is queued with invokeLater instead of done inside the
                                // callback; sCpListener is cleared at once so a later command can
                                // register a fresh listener.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Cp.getCp().removeListener(sCpListener);
                                    }
                                });
                                sCpListener = null;
                            }
                        }
                    };
                    Cp.getCp().addListener(sCpListener);
                }
                if (sDevT2BusNames == null) {
                    sDevT2BusNames = HashMultimap.create();
                }
                // Make sure map entry for parentT exists before continuing.
                if (!sDevT2BusNames.containsKey(parentT)) {
                    // Each used net whose name has bus syntax adds its parsed base name; nets that
                    // are unused or not buses are skipped.
                    for (com.velvevik.acl.db.std.Net net : parentT.getNets()) {

                        if (net.isUnused())
                            continue;
                        String netName = net.getName();
                        if (!VerilogSyntax.isBusName(netName))
                            continue;
                        String key = VerilogSyntax.parseBusName(netName).first;
                        sDevT2BusNames.put(parentT, key);
                    }
                    // A null value marks a template with no buses as already scanned, which
                    // HashMultimap accepts, so later calls skip the scan.
                    if (!sDevT2BusNames.containsKey(parentT)) {
                        sDevT2BusNames.put(parentT, null);
                    }
                }

                // For example, a name data under a template with a used bus whose base name is
                // data becomes dataInst.
                exist = sDevT2BusNames.containsEntry(parentT, name);
            }
            if (exist) {
                name = name + "Inst";
            }
            // Without a listener no command is running, so the cache is not kept across calls.
            if (sCpListener == null) {
                sDevT2BusNames = null;
            }
            return name;

        }
    }
}

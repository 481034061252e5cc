/*
 * Static steps of a die-to-package flow: mapping nets, optimizing port pairs between die bumps and
 * package balls, assigning bumps to personalities, and placing a die under a package. Each
 * *Command method only queues a script call to its matching method through Cp.exec. Each
 * implementation resolves path strings against the current Db, and for an unresolved die path it
 * logs a warning and returns without changes. The optimizer steps share global state: the current
 * design selection, the A and B selection sides, and the active PortPairOpt settings, which stay
 * as set after a run.
 */
package com.velvevik.orbit.flowDev;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.optimizer.RoomFinder;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.ui.FixedFreePinSelection;
import com.velvevik.orbit.ui.PersonalityUI;

import java.util.Optional;

public class FlowUtils
{
    /**
     * The paths are placed between quotes in the script text; the real work happens when the
     * script runs transformDie.
     */
    public static void transformDieCommand(String packagePathString, String devicePathString)
    {
        Cp.exec("com.velvevik.orbit.flowDev.FlowUtils.transformDie (\"%s\", \"%s\");", packagePathString, devicePathString);
    }

    public static void analyzePersonalitiesCommand(String diePathString)
    {
        Cp.exec("com.velvevik.orbit.flowDev.FlowUtils.analyzePersonalities ( \"%s\");", diePathString);
    }

    public static void mapDieToPackageCommand(String diePathString)
    {
        Cp.exec("com.velvevik.orbit.flowDev.FlowUtils.mapDieToPackage ( \"%s\");", diePathString);
    }

    /**
     * Maps every net of the die onto the same-named net by giving bulkMap the die's key string,
     * the catch-all regex "(.*)" and its first capture group as the target name.
     */
    public static void mapDieToPackage(String diePathString)
    {
        Db db = OrbitIO.getCurDb();
        DevicePath diePath = DevicePath.fromString(db,diePathString);
        if(diePath==null)
        {
            ALog.logWarn("DevicePath '%s' does not exist",diePathString);
            return;
        }

        // "%1" is supplied as an argument rather than written into the template, so the formatting
        // step leaves it as literal text for bulkMap.
        Cp.exec("NetMap.bulkMap(OrbitIO.getCurDb(), \"%s\",  \"(.*)\", 0, \"%s\", 0, com.velvevik.orbit.NetFilters.ALL,com.velvevik.orbit.NetFilters.ALL);",
                diePath.getLast().getKeyStr(), "%1");

    }

    public static void optFromBallToBumpCommand(String diePathString)
    {
        Cp.exec("com.velvevik.orbit.flowDev.FlowUtils.optFromBallToBump ( \"%s\");", diePathString);
    }

    public static void optFromBumpToBallCommand(String diePathString)
    {
        Cp.exec("com.velvevik.orbit.flowDev.FlowUtils.optFromBumpToBall ( \"%s\");", diePathString);
    }

    /**
     * The package's signal ports become side A and the die's signal ports side B before the
     * optimizer pairs them; the package is taken to be the die's direct parent.
     */
    public static void optFromBallToBump(String diePathString)
    {
        Db db = OrbitIO.getCurDb();
        DevicePath diePath = DevicePath.fromString(db,diePathString);
        if(diePath==null)
        {
            ALog.logWarn("DevicePath '%s' does not exist",diePathString);
            return;
        }

        DevicePath packagePath = diePath.getParent();

        // Start with a clean slate
        UserCommands.unselectAll();
        UserCommands.createConnections();

        // The selection is cleared before each side is collected so ports gathered for one side
        // don't leak into the other.
        OrbitIO.getCurDesign().getCurSelection().clear();
        DeviceTemplate dieDeviceTemplate = diePath.getDeviceTemplate();
        DeviceTemplate packageDeviceTemplate = packagePath.getDeviceTemplate();

        // Both sides look up a port personality named "signal"; if one is missing, nothing is
        // selected for that side, yet its retrieve call still runs on the empty selection.
        Optional<Personality> fixedSignalPersonality =Personality.getPersonality(packageDeviceTemplate, Personality.Type.PORT, "signal");
        Optional<Personality> freeSignalPersonality =Personality.getPersonality(dieDeviceTemplate, Personality.Type.PORT, "signal");
        if(fixedSignalPersonality.isPresent())
        {
            FixedFreePinSelection.selectPortOnPersonality(packagePath, fixedSignalPersonality.get());
        }
        // Retrieval has to come before the next clear, since it captures the current selection.
        FixedFreePinSelection.retrieveSelectedPathObjectsOnA();
        OrbitIO.getCurDesign().getCurSelection().clear();
        if(freeSignalPersonality.isPresent())
        {
            FixedFreePinSelection.selectPortOnPersonality(diePath, freeSignalPersonality.get());
        }
        FixedFreePinSelection.retrieveSelectedPathObjectsOnB();

        // These settings sit on shared optimizer state, some through static setters, and remain in
        // effect for later optimizer runs.
        PortPairOpt.getActive().setCanConnectFunction("any");
        PortPairOpt.setRemoveNetMappingOnToSide(true);
        PortPairOpt.setTreatFromAsIndividuals(false);
        PortPairOpt.getActive().setUseOnlyUsedPortsOnFixedSide(false);
        PortPairOpt.getActive().setUseOnlyUnusedPortsOnFreeSide(false);
        PortPairOpt.getActive().optimize(false);

        OrbitIO.getApp().refreshCurrentView(true);
    }

    /**
     * Same steps as optFromBallToBump with the sides swapped: the die's signal ports go to side A
     * and the package's to side B.
     */
    public static void optFromBumpToBall(String diePathString)
    {
        Db db = OrbitIO.getCurDb();
        DevicePath diePath = DevicePath.fromString(db,diePathString);
        if(diePath==null)
        {
            ALog.logWarn("DevicePath '%s' does not exist",diePathString);
            return;
        }

        DevicePath packagePath = diePath.getParent();

        // Start with a clean slate
        UserCommands.unselectAll();
        UserCommands.createConnections();

        OrbitIO.getCurDesign().getCurSelection().clear();
        DeviceTemplate dieDeviceTemplate = diePath.getDeviceTemplate();
        DeviceTemplate packageDeviceTemplate = packagePath.getDeviceTemplate();

        Optional<Personality> fixedSignalPersonality =Personality.getPersonality(packageDeviceTemplate, Personality.Type.PORT, "signal");
        Optional<Personality> freeSignalPersonality =Personality.getPersonality(dieDeviceTemplate, Personality.Type.PORT, "signal");
        if(fixedSignalPersonality.isPresent())
        {
            FixedFreePinSelection.selectPortOnPersonality(packagePath, fixedSignalPersonality.get());
        }
        FixedFreePinSelection.retrieveSelectedPathObjectsOnB();
        OrbitIO.getCurDesign().getCurSelection().clear();
        if(freeSignalPersonality.isPresent())
        {
            FixedFreePinSelection.selectPortOnPersonality(diePath, freeSignalPersonality.get());
        }
        FixedFreePinSelection.retrieveSelectedPathObjectsOnA();

        PortPairOpt.getActive().setCanConnectFunction("any");
        PortPairOpt.setRemoveNetMappingOnToSide(true);
        PortPairOpt.setTreatFromAsIndividuals(false);
        PortPairOpt.getActive().setUseOnlyUsedPortsOnFixedSide(false);
        PortPairOpt.getActive().setUseOnlyUnusedPortsOnFreeSide(false);
        PortPairOpt.getActive().optimize(false);

        OrbitIO.getApp().refreshCurrentView(true);

    }

    /**
     * The path is resolved only to check that it exists; the original string, not the resolved
     * DevicePath, is passed on.
     */
    public static void analyzePersonalities(String diePathString)
    {
        Db db = OrbitIO.getCurDb();
        DevicePath diePath = DevicePath.fromString(db,diePathString);
        if(diePath==null)
        {
            ALog.logWarn("DevicePath '%s' does not exist",diePathString);
            return;
        }
        
        PersonalityUI.assignBumpsToPersonalities(diePathString);

    }

    public static boolean hasPersonalities(String devicePath)
    {
        return false;
    }

    /**
     * Reparents the die under the package and centres it, flipping it first when its bumps sit on
     * the substrate's top layer. Each path is checked in turn, and nothing changes if either fails
     * to resolve.
     */
    public static void transformDie(String packagePathString, String devicePathString)
    {
        Db db = OrbitIO.getCurDb();
        DevicePath diePath = DevicePath.fromString(db,devicePathString);

        if(diePath==null)
        {
            ALog.logWarn("DevicePath '%s' does not exist",devicePathString);
            return;
        }
        DevicePath packagePath = DevicePath.fromString(db,packagePathString);

        if(packagePath==null)
        {
            ALog.logWarn("DevicePath '%s' does not exist",packagePathString);
            return;
        }
        Device d = diePath.getLast();
        Device p = packagePath.getLast();

        boolean flipMe = false;
        // Flip detection runs only for a DIE placed under a PACKAGE; other pairings are reparented
        // without being flipped.
        if(d.getTemplate().getType() == DeviceTemplate.Type.DIE && p.getTemplate().getType() == DeviceTemplate.Type.PACKAGE)
        {
            Substrate s = d.getSubstrate();
            int topLayer = s.getTopLayer().getOrder();
            for(DevicePath descendent : diePath.getDescendants())
            {
                // to exit from the loop
                if(flipMe)
                {
                    break;
                }

                // Only descendants on the die's own substrate are examined.
                if(descendent.getSubstrate().equals(d.getSubstrate()))
                {
                    DeviceTemplate dt = descendent.getDeviceTemplate();
                    for(PinTemplate pt : dt.getPins())
                    {
                        if(pt.getType().equals(PinTemplate.Type.BUMPPAD))
                        {
                            // A bump pad is judged by its first port's pad: if that pad's top
                            // layer order equals the substrate's top layer, the bumps face up and
                            // the die must be flipped.
                            PortTemplate portTemplate = pt.getFirstPortTemplate();
                            PadTemplate padTemplate = portTemplate.getPadTemplate();
                            int topLayerOrder = padTemplate.getTopLayerOrder();
                            if(topLayerOrder == topLayer)
                            {
                                flipMe = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        //Flip upside-down if needed
        if(flipMe)
        {
            // An existing flip is never cleared here.
            d.setFlipped(true);
        }
        diePath.getLast().setParent(packagePath.getLast(), false);

        // The path is rebuilt after reparenting so findCenter sees the die under its new parent.
        DevicePath newDiePath = d.getADevicePath();
        RoomFinder.findCenter(newDiePath);
    }

}

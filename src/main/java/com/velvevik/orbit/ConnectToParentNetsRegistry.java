/*
 * Keeps a static, ordered list of named actions that act on how a child device's nets relate to
 * its parent's nets. A caller looks up an action by name, fills it with parent net names, child
 * net names and a child device key, then calls action(). The six built-in actions are registered
 * once, when the class loads. Each registered entry is a single shared instance, so its filled-in
 * lists persist between uses until clear() is called. Several actions pair the i-th child name
 * with the i-th parent name, and each action ends by creating connections or refreshing the
 * current view.
 */
package com.velvevik.orbit;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.orbit.cmd.NetCmd;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConnectToParentNetsRegistry {

    private ConnectToParentNetsRegistry() {}
    
    /**
     * The live list; getRegistry returns it directly, so callers who change the returned list
     * change the registry itself.
     */
    static LinkedList<ConnectToParentNetsAction> sRegistry = new LinkedList<ConnectToParentNetsAction>();
    
    static {
        // Runs once per class load, so after clearRegistry the built-in actions are gone and
        // nothing adds them back.
        registerStandardFunctions();
    }
    
    /**
     * There is no duplicate check; when two entries share a name, getActionByName finds the one
     * added first.
     */
    public static void add(ConnectToParentNetsAction method) {
        sRegistry.add(method);
    }
    
    public static LinkedList<ConnectToParentNetsAction> getRegistry() {
        return sRegistry;
    }
    
    public static void clearRegistry() {
        sRegistry.clear();
    }
    
    /**
     * Linear search on getName in registration order; returns null when no entry matches.
     */
    public static ConnectToParentNetsAction getActionByName(String name) {
        for( ConnectToParentNetsAction a : sRegistry ) {
            if( a.getName().equals(name)) return a;
        }
        return null;
    }
    
    
    public static abstract class ConnectToParentNetsAction {
        /**
         * Filled through addParent and addChild; the pairing actions match index i of this list
         * with index i of childNames.
         */
        protected ArrayList<String> parentNames = new ArrayList<String>();
        protected ArrayList<String> childNames = new ArrayList<String>();
        /**
         * Set by setChildDevice from the database that is current at the time of the call.
         * action() resolves child names through this device's template and parent names through
         * its parent template.
         */
        protected Device childDevice;
        
        public abstract String getName();
        public abstract String getVerb();
        public abstract void action();
        
        /**
         * A shared action must be cleared before it is refilled, or the names from its previous
         * use stay in the lists and are acted on again.
         */
        public void clear() {
            parentNames.clear();
            childNames.clear();
            childDevice = null;  
        }
        
        public void addParent( String name ) {
            parentNames.add(name);
        }
        public void addChild( String name ) {
            childNames.add(name);          
        }
        public void setChildDevice( String devKey ) {
            Db db = OrbitIO.getCurDb();
            childDevice = (Device) db.getByKeyStr(Device.class, devKey);
        }
    }
    
    private static void registerStandardFunctions() {
        add(new LinearMapAction());
        add(new ShowMe());
        add(new SelectParentAndChildNets());
        add(new SelectParentNets());
        add(new SelectChildNets());
        add(new OptimizeChildNets());
    }
        
    // Implementations of the different actions
    
    static class LinearMapAction extends ConnectToParentNetsAction {

        @Override
        public void action() {
            DeviceTemplate parentTemplate = childDevice.getParent();
            // Only min(children, parents) pairs are mapped, e.g. children a,b,c with parents x,y
            // maps a→x and b→y and leaves c unmapped.
            int s = Math.min(childNames.size(), parentNames.size());
            for( int i=0; i<s; ++i ) {
                Net childNet = childDevice.getTemplate().getNet(childNames.get(i));
                Net parentNet = parentTemplate.getNet(parentNames.get(i));
                NetMap.mapChildNet(childDevice, childNet, parentNet);
            }            
            // Called once after every pair has been mapped, so connections are created from the
            // complete set of mappings.
            UserCommands.createConnections();
        }

        @Override
        public String getName() {
            return "Map 1-1";
        }
        @Override
        public String getVerb() {
            return "Map";
        }  
    }
    
    static class ShowMe extends ConnectToParentNetsAction {

        @Override
        public void action() {
            DeviceTemplate parentTemplate = childDevice.getParent();
            int s = Math.min(childNames.size(), parentNames.size());
            for( int i=0; i<s; ++i ) {
                Net childNet = childDevice.getTemplate().getNet(childNames.get(i));
                Net parentNet = parentTemplate.getNet(parentNames.get(i));
                // Uses one device path of the child and that path's parent, so each pair is
                // recorded for that single place in the hierarchy.
                DevicePath childPath = childDevice.getADevicePath();
                DevicePath parentPath = childPath.getParent();
                com.velvevik.orbit.ShowMeTheWay.addHierNetPairs(childNet, childPath, parentNet, parentPath);  
            }
            // Redraws the view once, after all pairs have been added.
            OrbitIO.getApp().refreshCurrentView(false);
        }

        @Override
        public String getName() {
            return "Show Me";
        }
        @Override
        public String getVerb() {
            return "ShowMe";
        }
    }
    
    static class SelectParentAndChildNets extends ConnectToParentNetsAction {

        @Override
        public void action() {
            DeviceTemplate parentTemplate = childDevice.getParent();
            int s = Math.min(childNames.size(), parentNames.size());
            for( int i=0; i<s; ++i ) {
                Net childNet = childDevice.getTemplate().getNet(childNames.get(i));
                Net parentNet = parentTemplate.getNet(parentNames.get(i));
                // Both nets of each pair are selected; names beyond the shorter list are ignored.
                NetCmd.selectNet(parentNet, true);
                NetCmd.selectNet(childNet, true);
            }
            OrbitIO.getApp().refreshCurrentView(false);
        }

        @Override
        public String getName() {
            return "Select Nets";
        }
        @Override
        public String getVerb() {
            return "Select Nets";
        }  
    }
    
    static class SelectChildNets extends ConnectToParentNetsAction {

        @Override
        public void action() {
            // Only childNames is read. Each parent net comes from the child net's existing
            // mapping, not from parentNames.
            int s = childNames.size();
            for( int i=0; i<s; ++i ) {
                Net childNet = childDevice.getTemplate().getNet(childNames.get(i));
                Net parentNet = NetMap.getParentNet(childDevice, childNet);
                NetCmd.selectNet(childNet, true);
                NetCmd.selectNet(parentNet, true);
            }
            OrbitIO.getApp().refreshCurrentView(false);
        }

        @Override
        public String getName() {
            return "Select Child Nets";
        }
        @Override
        public String getVerb() {
            return "Select Child Nets";
        }  
    }
    
    static class OptimizeChildNets extends ConnectToParentNetsAction {

        @Override
        public void action() {
            // Only childNames is read; parentNames plays no part in this action.
            int s = childNames.size();
            PortPairOpt ppo = new PortPairOpt();
            ArrayList<HierPin> childPins = new ArrayList<HierPin>();
            ArrayList<HierPin> parentPins = new ArrayList<HierPin>();
            for( int i=0; i<s; ++i ) {
                Net childNet = childDevice.getTemplate().getNet(childNames.get(i));
                DevicePath childPath = childDevice.getADevicePath();
                DevicePath parentPath = childPath.getParent();
                List<HierPin> dpps = NetMap.getConnectedDevicePathPorts(childNet, childPath);
                // Each pin connected to the child net is sorted by its path: pins on the child
                // path become the A ports and pins on the parent path become the B ports. Pins on
                // any other path are dropped.
                for( HierPin dpp : dpps ) {
                    if( dpp.getPath().equals(childPath)) {
                        childPins.add(dpp); continue;
                    }
                    if( dpp.getPath().equals(parentPath)) {
                        parentPins.add(dpp); continue;
                    }                  
                }
            }
            ppo.setAPorts(childPins);
            ppo.setBPorts(parentPins);
            ppo.setCanConnectFunction("any");
            // These two are static calls, so their settings apply to PortPairOpt as a whole rather
            // than to ppo alone, and they stay in force after this action.
            PortPairOpt.setRemoveNetMappingOnToSide(false);
            PortPairOpt.setTreatFromAsIndividuals(false);
            ppo.setUseOnlyUsedPortsOnFixedSide(false);
            ppo.setUseOnlyUnusedPortsOnFreeSide(false);
            ppo.optimize(false);
          
            OrbitIO.getApp().refreshCurrentView(false);
        }

        @Override
        public String getName() {
            return "Optimize Child Nets";
        }
        @Override
        public String getVerb() {
            return "Optimize Child Nets";
        }  
    }
    
    static class SelectParentNets extends ConnectToParentNetsAction {

        @Override
        public void action() {
            DeviceTemplate parentTemplate = childDevice.getParent();
            // Only parentNames is read; childNames is not used in this action.
            int s = parentNames.size();
            for( int i=0; i<s; ++i ) {
                Net parentNet = parentTemplate.getNet(parentNames.get(i));
                NetCmd.selectNet(parentNet, true);
            }
            OrbitIO.getApp().refreshCurrentView(false);
        }

        @Override
        public String getName() {
            return "Select Parent Nets";
        }
        @Override
        public String getVerb() {
            return "Select Parent Nets";
        }  
    }
}

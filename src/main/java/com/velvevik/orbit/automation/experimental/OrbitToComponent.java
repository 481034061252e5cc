/*
 * Builds Component objects from a device hierarchy. toCompnent reads the parent device's bounding
 * box and offset and then delegates to toComponent. toComponent turns the device extent into the
 * component box and keeps only pins on nets with more than one connected port, precomputing each
 * pin's rotated positions. generateHashSet produces the sorted net-name list whose positions
 * become pin net indices, so the same list should be passed to every conversion.
 */
package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class OrbitToComponent {

    //top-level function that converts a DevicePath into a "Component" object that we have designed in
    public static Component toCompnent(DevicePath path,ArrayList<String> listOfNets){
        Device device = path.getLast();
        // The enclosing device is the last device of the parent path; when that is null, no
        // component is built and null is returned.
        Device parentDevice = path.getParent().getLast();
        if (parentDevice == null) return null;
        ARect parentBB = parentDevice.getBB();
        long parentHeight = parentBB.height();
        long parentWidth = parentBB.width();
        APoint2D parentLL = parentDevice.getLoc();
        APoint2D parentAnchorPoint = parentBB.getLL();
        // The parent offset is its location minus its bounding-box lower-left: location (50,20)
        // with lower-left (40,15) gives (10,5).
        long parentOffsetX = parentLL.getX() - parentAnchorPoint.getX();
        long parentOffsetY = parentLL.getY() - parentAnchorPoint.getY();

        // Passes the parent path; toComponent rebuilds the device's own path with withChild.
        return toComponent(path.getParent(),device,parentHeight,parentWidth,parentOffsetX,parentOffsetY,listOfNets);
    }
    
    //a function that collects the sorted names of all connected nets that appear in these DevicePaths
    public static ArrayList<String> generateHashSet(LinkedList<DevicePath> paths) {
        // Returns a list, not a set; contains() is a linear scan that drops duplicates, and
        // sorting gives indexOf stable positions.
        ArrayList<String> netList = new ArrayList<String>();
        for (DevicePath child : paths) {
            Device d = child.getDevice();
            for (PinInstance pin : d.getPins()) {
                Net n = NetMap.getTopmostNet(pin.getNet(), child);
                int count = NetMap.getConnectedDevicePathPortsCount(pin.getNet(), child, 2);
                // Nets with at most one counted port are skipped, matching the pin filter in
                // toComponent.
                if (count > 1) {
                    String netName = n.getName();
                    if ( !netList.contains(netName) ){ //if the net does not exist in the hashlist
                        netList.add(netName);
                    }
                }
            }
        }
        Collections.sort(netList);
        return netList;
    }
    
    //a function that takes in all the necessary information, then returns a component object
    public static Component toComponent(DevicePath path, Device d, long parentHeight, long parentWidth, long parentOffsetX, long parentOffsetY, ArrayList<String> hashSet){
        ARect boundingBox = d.getExtent();
        long height = boundingBox.height();
        long width = boundingBox.width();
        long x = boundingBox.getLL().getX();
        long y = boundingBox.getLL().getY();
        long left = x;
        long oldLeft = x;
        long bottom = y;
        long oldBottom = y;
        long oldHeight = height;
        long oldWidth = width;
        ArrayList<Pin> pinList = new ArrayList<Pin>();
        DevicePath fullPath = path.withChild(d);
        for (PinInstance myPin : d.getPins()){
            APoint2D pinLoc = myPin.getLocalLoc();
            
            //get the net of each pin
            Net n = NetMap.getTopmostNet(myPin.getNet(), fullPath);
            // The same count filter as generateHashSet, so a kept pin's net name normally appears
            // in hashSet.
            int count = NetMap.getConnectedDevicePathPortsCount(myPin.getNet(), fullPath, 2);  
            if (count>1){
                //calculate the rotations of each pin
                long x180 = left + Math.abs(oldLeft + oldWidth  - pinLoc.getX());
                long y180 = bottom + Math.abs(oldBottom + oldHeight - pinLoc.getY());
                
                long left90 = left + width/2 - height/2;
                long bottom90 =  bottom + height/2 - width/2;
                long x90 = left90 + Math.abs(oldBottom - pinLoc.getY()); 
                long y90 = bottom90 + Math.abs(oldLeft + oldWidth - pinLoc.getX());
                
                long x270 = left90 + Math.abs(oldBottom + oldHeight - pinLoc.getY());
                long y270 = bottom90 + Math.abs(oldLeft - pinLoc.getX());
                
                //then add this pin to the pinList
                pinList.add(new Pin(pinLoc.getX(),pinLoc.getY(),x90,y90,x180,y180,x270,y270,n.getName(),hashSet.indexOf(n.getName()),hashSet.size()));
            }
        }
        
        int listSize = pinList.size();
        Pin [] pins = new Pin[listSize];
        for (int i = 0; i < listSize; i++){
            pins[i] = pinList.get(i);
        }
        
        APoint2D anchorPoint = d.getLoc();
        // Anchor offset from the extent center; the device rotation is passed as both rotate and
        // originalRotate, so the anchor getters start from a zero turn.
        long centerToAnchorPointX = anchorPoint.getX() - boundingBox.centerX();
        long centerToAnchorPointY = anchorPoint.getY() - boundingBox.centerY();

        
        //the actual creation of the component object
        return new Component(d.getName(),height,width,x,y,d.getRotate(),d.getRotate(),d.getMirror(),pins,d.getIsFixed(),d.getIsPlaced(),
        d,parentHeight,parentWidth,parentOffsetX,parentOffsetY,centerToAnchorPointX,centerToAnchorPointY);
    }
}

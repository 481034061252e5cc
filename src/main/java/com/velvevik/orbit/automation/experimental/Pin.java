/*
 * Holds one pin of a Component: its current absolute location in x0 and y0, and fixed positions
 * precomputed for 90, 180 and 270 degree rotations. setLoc changes only the current location; the
 * rotated fields change only through setRotations. index and numberOfNets place the pin's net
 * within the sorted net list.
 */
package com.velvevik.orbit.automation.experimental;

public class Pin {
    //some pin-related instance variables
    protected String net;
    protected int index; //index within all nets
    protected long x0;
    protected long y0;
    protected long x90;
    protected long y90;
    protected long x180;
    protected long y180;
    protected long x270;
    protected long y270;
    protected int numberOfNets;
    protected Component c;
    /**
     * The parameters are named left and bottom but hold the pin's own x and y.
     */
    public Pin (long left, long bottom, long left90, long bottom90, long left180, long bottom180, long left270, long bottom270, String myNet, int netIndex, int numberNets) {
        x0 = left; y0 = bottom;
        x90 = left90; y90 = bottom90;
        x180 = left180; y180 = bottom180;
        x270 = left270; y270 = bottom270;
        net = myNet;
        index = netIndex;
        numberOfNets = numberNets;
    }

    //get functions (pretty self-explanatory)
    public long getX(){return x0;}
    public long getY(){return y0;}
    public long getX90(){return x90;}
    public long getY90(){return y90;}
    public long getX180(){return x180;}
    public long getY180(){return y180;}
    public long getX270(){return x270;}
    public long getY270(){return y270;}
    public String getNet(){return net;}
    public int getIndex(){return index;}
    public int getNumberOfNets(){return numberOfNets;}
    
    //set functions
    public void setRotations(long newx90, long newy90, long newx180, long newy180, long newx270, long newy270){
        x90 = newx90;
        y90 = newy90;
        x180 = newx180;
        y180 = newy180;
        x270 = newx270;
        y270 = newy270;
    }

    public void setLoc(long pinX, long pinY){
        x0 = pinX;
        y0 = pinY;
    }
    
    /**
     * The back-reference to a component is not carried over, so the copy's getComponent returns
     * null until setComponent is called.
     */
    public Pin deepCopy(){
        return new Pin(x0, y0, x90, y90, x180, y180, x270, y270, net, index, numberOfNets);
    }
    
    public void setComponent(Component myComp){
        c = myComp;
    }
    
    public Component getComponent(){
        return c;
    }
}

/*
 * Models a placeable part as an axis-aligned box given by its lower-left corner (left, bottom),
 * width and height, plus pins held in absolute coordinates. Every move, rotation or mirror
 * rewrites both the box and each pin's location, so the two stay consistent. Rotations are limited
 * to quarter turns; a quarter turn swaps width and height about the center. The class also holds
 * the parent box size and offsets for the edge checks, overlap tests against other components
 * (optionally widened by a gap from AutoPlace), and a deep copy for search candidates.
 */
package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.ALog;
import com.velvevik.acl.geom.ARect;

import java.util.ArrayList;
import java.util.Objects;

public class Component{
    protected String name;
    protected long height;
    protected long width;
    /**
     * Lower-left corner; right, top and center are all derived from it plus width and height.
     */
    protected long left;
    protected long bottom;
    /**
     * Current angle in degrees, stored as newAngle % 360, so it can be negative (e.g. -90).
     */
    protected float rotate = 0f;
    protected boolean mirror = false;
    /**
     * Offset from the box center to the device anchor, measured at originalRotate and rotated on
     * demand by the anchor getters.
     */
    protected long centerToAnchorpointX;
    protected long centerToAnchorpointY;
    protected float originalRotate = 0f;
    /**
     * Absolute pin coordinates, shifted with the box by setLL, setRotate and setMirror.
     */
    protected Pin [] pins;
    protected boolean isPlaced = true;
    protected boolean isFixed = false;
    protected Object object; //so that we don't lose track of the Device Object
    protected long parentHeight; //parent component height
    protected long parentWidth;
    protected long parentOffsetX; //offset between board anchorpoint and board origin point
    protected long parentOffsetY;
    protected ArrayList<Integer> horizontalOccupation = new ArrayList<Integer>(); //a data structure to store the occupation of occupied and free spots on each layer of the substrate of resources. We only care about horizontal and vertical, since we are working with 2d
    protected ArrayList<Integer> verticalOccupation = new ArrayList<Integer>();

    public Component(String objName, long objHeight, long objWidth, long x, long y, float objRotate, float objOriginalRotate, boolean objMirror, Pin[] objPins, boolean objIsFixed, boolean objIsPlaced,
    Object obj, long parHeight, long parWidth, long parOffsetX, long parOffsetY, long objCenterToAnchorPointX, long objCenterToAnchorPointY){
        name = objName; height = objHeight; width = objWidth; left = x; bottom = y; rotate = objRotate; 
        centerToAnchorpointX = objCenterToAnchorPointX; centerToAnchorpointY = objCenterToAnchorPointY; originalRotate = objOriginalRotate; mirror = objMirror;pins = objPins;
        isPlaced = objIsPlaced; isFixed = objIsFixed; object = obj; parentHeight = parHeight; parentWidth = parWidth; parentOffsetX = parOffsetX; parentOffsetY = parOffsetY;
    }
    
    //get functions (mostly self-explanatory)
    public String getName(){return name;}
    public String toString(){return name;}
    public long getHeight(){return height;}
    public long getWidth(){return width;}
    
    //get the anchorpoint of the component according to the current rotation
    public long getXAnchorPoint(){
        // Normalizes the turn since creation into [0, 360): rotate -90, original 0 gives -90 % 360
        // = -90, +360 = 270, % 360 = 270.
        float totalRotate = (((rotate - originalRotate) % 360f + 360f) % 360f);
        // Rotates the offset vector clockwise and rounds to a long: offset (3, 0) at 90 gives
        // round(3*0 + 0*1) = 0 here and round(-3*1 + 0) = -3 in getYAnchorPoint.
        long newCenterToAnchorpointX = (Math.round(centerToAnchorpointX * Math.cos(Math.toRadians(totalRotate)) + centerToAnchorpointY * Math.sin(Math.toRadians(totalRotate))));
        long left = getCenterLeft();
        return left + newCenterToAnchorpointX;
    }
    public long getYAnchorPoint(){
        float totalRotate = (((rotate - originalRotate) % 360f + 360f) % 360f);
        long newCenterToAnchorpointY = (Math.round(-centerToAnchorpointX * Math.sin(Math.toRadians(totalRotate)) + centerToAnchorpointY * Math.cos(Math.toRadians(totalRotate))));
        long bot = getCenterBottom();
        return bot + newCenterToAnchorpointY;
    }
    
    public long getLeft(){return left;}
    public long getBottom(){return bottom;}
    public long getRight(){return left + width;}
    public long getTop(){return bottom + height;}
    /**
     * Integer division, so an odd width of 5 puts the center 2 units right of left.
     */
    public long getCenterLeft(){return left + width/2;}
    public long getCenterBottom(){return bottom + height/2;}
    public float getRotate(){return rotate;}
    public boolean getMirror(){return mirror;}
    public Pin[] getPins(){return pins;}
    public int getPinCount(){return pins.length;}
    public boolean getIsFixed(){return isFixed;}
    public boolean getIsPlaced(){return isPlaced;}
    public Object getObject(){return object;} //careful to cast this into a device!
    
    public long getParentHeight(){return parentHeight;} //get parent component height
    public long getParentWidth(){return parentWidth;}
    public long getParentOffsetX(){return parentOffsetX;} //get the parent component origin-anchorpoint offset
    public long getParentOffsetY(){return parentOffsetY;}
    
    public ArrayList<Integer> getHorizontalOccupation(){return horizontalOccupation;}
    public ArrayList<Integer> getVerticalOccupation(){return verticalOccupation;}
    
    //set functions (more complex)
    public void setLL(long x, long y){
        // Pins are shifted by the difference from the old corner, so this must run before left and
        // bottom are overwritten; otherwise the delta would be zero.
        for (Pin p : pins){
            long xv = p.getX() + (x-left);
            long yv = p.getY() + (y-bottom);
            p.setLoc(xv,yv);
        }
        left = x;
        bottom = y;
    }
    
    public void recalcRotations(){
    }
    
    public void setCenter(long x, long y){ //set the new center location
        setLL(x-width/2, y-height/2);
    }

    public void moveBy(long x, long y){//move horizontally and vertically
        setLL(left+x, bottom+y);
    }
    
    public void moveHoriz(long x){ //move horizontally
        setLL(left+x, bottom);
    }
    
    public void moveVert(long y){ //move vertically
        setLL(left, bottom+y);
    }
    
    /**
     * A rejected angle only logs an error and leaves every field unchanged.
     */
    public void setRotate(float newAngle){//restricted to multiples of 90 degrees
        if (newAngle % 90f !=0){
            ALog.logError("You can only use angles that are multiple of 90 degrees.");
        }else{
        long oldLeft = left;
        long oldBottom = bottom;
        long oldHeight = height;
        long oldWidth = width;
        // A quarter-turn difference (including 270, since 270 % 180 = 90) swaps width and height
        // about the center: a 10x4 box at (0,0) becomes 4x10 at (3,-3).
        if ( (newAngle - rotate) % 180f == 90f || (newAngle - rotate) % 180f == -90f){
            left = left + width/2 - height/2;
            bottom = bottom + height/2 - width/2;
            long temp = width;
            width = height;
            height = temp;
        }
        // The cast applies to the normalized float and then % 360 runs on the int, so going from
        // 90 back to 0 gives -90 + 360 = 270 and takes the 270 case.
        switch ( (int)((newAngle - rotate) % 360f + 360f) % 360 ) {
            case 0 : //unchanged
                    break;
            case 90 : //rotate 90C
                    // Uses the pre-swap corner and size: for the 10x4 box at (0,0), pin (2,1) maps
                    // to (3+|0-1|, -3+|10-2|) = (4, 5).
                    for (Pin p : pins){
                        p.setLoc(left+Math.abs(oldBottom-p.getY()),bottom+Math.abs(oldLeft+oldWidth-p.getX()));
                    };
                    //o' = (o-left)M + buttomleft
                    //M = [0, 1; -1, 0]
                    //left' = left + (bottom - oldy)
                    //bottom' = bottom + (x-(left+oldwidth))
                    break;
            case 180 : //rotate 180
                    for (Pin p : pins){
                        p.setLoc(left+Math.abs(oldLeft+oldWidth-p.getX()),bottom+Math.abs(oldBottom+oldHeight-p.getY()));
                    };
                    //left' = left + (right - oldx)
                    //bottom' = bottom + (top - oldy)
                    break;
            case 270 : //rotate 270 (90 ACW)
                    for (Pin p : pins){
                        p.setLoc(left+Math.abs(oldBottom+oldHeight-p.getY()),bottom+Math.abs(oldLeft-p.getX()));
                    };
                    //left' = left + (top - oldy)
                    //bottom' = bottom + (oldx - left)
                    break;
            default : //any other angle
                    break;
        }
        // Only the difference newAngle - rotate chooses the pin mapping, so a negative stored
        // angle still works for the next call.
        rotate = newAngle % 360f;
        }
    }
    
    /**
     * Rotation first, because setRotate moves left and bottom about the center; setLL last leaves
     * the lower-left exactly at (x, y).
     */
    public void setRotateLL(long x, long y, float r){
        setRotate(r);
        setLL(x, y);
    }
    
    public void setMirrorRotateLL(long x, long y, float r, boolean m){
        setMirror(m);
        setRotate(r);
        setLL(x, y);
    }
    
    /**
     * Reapplies a snapshot taken by ComponentLocation.updateLocation, in the same mirror, rotate,
     * place order.
     */
    public void setMirrorRotateLL(ComponentLocation loc){
        setMirror(loc.getMirror());
        setRotate(loc.getRotate());
        setLL(loc.getX(), loc.getY());
    }
    
    public void rotateClock(){
        setRotate(rotate + 90f);
    }
    public void rotateClock(float angle){
        setRotate(rotate + angle);
    }
    public void rotateAntiClock(){
        setRotate(rotate - 90f);
    }
    public void rotateAntiClock(float angle){
        setRotate(rotate - angle);
    }
    
    /**
     * Flips only when the flag differs, so repeating the same value does not reflect the pins
     * back.
     */
    public void setMirror(boolean m){
        if (m == mirror){
        } else {
            setMirror();
        }
    }
    public void setMirror(){
        mirror = !mirror;
        for (Pin p : pins){
            // Each pin x becomes its absolute distance from left + width; y, left and width stay
            // as they are.
            p.setLoc(Math.abs(left+width-p.getX()), p.getY());
        }
    }
    public void setCoordinates(long x, long y, float rot, boolean mir){
        setMirror(mir);
        setRotate(rot);
        setLL(x,y);
    }
    
    //overlap functions
    
    public boolean vOverlaps(Component c){
        // Strict comparisons, so boxes that only touch do not overlap: c top 5 and this bottom 5
        // gives false.
        if (c.getTop() > getBottom() && c.getBottom() < getTop()){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean hOverlaps(Component c){
        if (c.getRight() > getLeft() && c.getLeft() < getRight()){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean intersects(Component c){
        if (hOverlaps(c) && vOverlaps(c)){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean vOverlapsWithGap(Component c, Long gap){
        // Widens c's span by gap on both sides: gap 2, c top 5, this bottom 6 gives 7 > 6, true.
        if (c.getTop() + gap > getBottom() && c.getBottom() - gap < getTop()){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean hOverlapsWithGap(Component c, Long gap){
        if (c.getRight() + gap > getLeft() && c.getLeft() - gap < getRight()){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean intersectsWithGap(Component c){
        // The required clearance comes from AutoPlace for this pair, then is applied on both axes.
        Long gap = AutoPlace.getCCGap(this, c);
        if (hOverlapsWithGap(c, gap) && vOverlapsWithGap(c, gap)){
            return true;
        } else {
            return false;
        }
    }
    
    //pin location functions
    
    public boolean vBelong(){
        for (Pin p : this.getPins()){
            // A pin lying exactly on an edge counts as outside; a component with no pins returns
            // true.
            if ((p.getY() <= this.getBottom()) || (p.getY() >= this.getTop())){
                return false;
            }
        }
        return true;
    }

    public boolean hBelong(){
        for (Pin p : this.getPins()){
            if ((p.getX() <= this.getLeft()) || (p.getX() >= this.getRight())){
                return false;
            }
        }
        return true;
    }

    public boolean pinBelong(){
        if ((hBelong()) && (vBelong())){
            return true;
        } else {
            return false;
        }
    }

    //sticking to the edge functions
    
    public boolean withinVerticalBounds(){
        // Checks against a parent box from 0 to parentHeight, ignoring parentOffsetY; the WithGap
        // variants use the offsets.
        if ((this.getBottom() >= 0) && (this.getTop() <= parentHeight)){
            return true;
        } else{
            return false;
        }
    }
    
    public boolean withinHorizontalBounds(){
        if ((this.getLeft() >= 0) && (this.getRight() <= parentWidth)){
            return true;
        } else{
            return false;
        }
    }
    
    public boolean withinBounds(){
        if (this.withinVerticalBounds() && this.withinHorizontalBounds()){
            return true;
        } else{
            return false;
        }    
    }
        
    public boolean withinVerticalBoundsWithGap (){
        long edgeGap = AutoPlace.getCToEdgeGap(this);
        long bottom = this.getBottom();
        long top = this.getTop();
        // Shifts by the parent offset and shrinks by the edge gap: parentHeight 100, offsetY 10,
        // gap 5 gives allowed bottom >= -5 and top <= 85.
        long bottomlimit = 0 - parentOffsetY + edgeGap;
        long toplimit = parentHeight - parentOffsetY - edgeGap;
        boolean a = (bottom >= bottomlimit);
        boolean b = (top <= toplimit);
        if (a && b){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean withinHorizontalBoundsWithGap(){
        long edgeGap = AutoPlace.getCToEdgeGap(this);
        // With parentWidth 100, offsetX 10 and gap 5, the left must be >= -5 and the right <= 105.
        long limitl = 0 - parentOffsetX + edgeGap;
        long limitr = parentWidth + parentOffsetX - edgeGap;
        long left = this.getLeft();
        long right = this.getRight();
        boolean a = (left >= limitl);
        boolean b = (right <= limitr);
        if (a && b){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean withinBoundsWithGap(){
        if (withinVerticalBoundsWithGap() && withinHorizontalBoundsWithGap()){
            return true;
        } else {
            return false;
        }
    }
    
    //after-partial-placement functions
    
    public void setIsPlaced(boolean b){
        isPlaced = b;
    }
    
    public void setIsFixed(boolean b){
        isFixed = b;
    }
    
    public void setHorizontalOccupation(ArrayList<Integer> newOccupation){
        horizontalOccupation = newOccupation;
    }
    
    public void setVerticalOccupation(ArrayList<Integer> newOccupation){
        verticalOccupation = newOccupation;
    }
    
    //deep copy function
    
    public Component deepCopy(){
        String nameCopy = name;
        long heightCopy = height;
        long widthCopy = width;
        long leftCopy = left;
        long bottomCopy = bottom;
        float rotateCopy = rotate;
        boolean mirrorCopy = mirror;
        long centerToAnchorpointXCopy = centerToAnchorpointX;
        long centerToAnchorpointYCopy = centerToAnchorpointY;
        float originalRotateCopy = originalRotate;
        Pin[] pinsCopy = new Pin[pins.length];
        for (int i = 0; i < pins.length; i++){
            pinsCopy[i] = pins[i].deepCopy();
        }
        boolean isPlacedCopy = isPlaced;
        boolean isFixedCopy = isFixed;
        long parentHeightCopy = parentHeight;
        long parentWidthCopy = parentWidth;
        long parentOffsetXCopy = parentOffsetX;
        long parentOffsetYCopy = parentOffsetY;
        // The constructor takes isFixed before isPlaced and originalRotate right after rotate, so
        // the argument order matters here.
        return new Component(nameCopy,heightCopy,widthCopy,leftCopy,bottomCopy,rotateCopy,originalRotateCopy,mirrorCopy,pinsCopy,isFixedCopy,isPlacedCopy,object,
        parentHeightCopy,parentWidthCopy,parentOffsetXCopy,parentOffsetYCopy,centerToAnchorpointXCopy,centerToAnchorpointYCopy);
    }

    //logger
    public void printAll(){
        ALog.logDebug("height = " + Objects.toString(height) + " width = " + Objects.toString(width));
        ALog.logDebug("x = " + Objects.toString(left) + " y = " + Objects.toString(bottom));
        ALog.logDebug("rotate = " + Objects.toString(rotate) + " mirror = " + Objects.toString(mirror));
    }

    public ARect getBounds() {
        return new ARect(left, bottom, left + width, bottom + height);
    }

}

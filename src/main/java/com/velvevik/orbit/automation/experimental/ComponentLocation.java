/*
 * Records the best placement seen while searching for a component's spot. The score starts at
 * Long.MAX_VALUE, so the first real score compared against it is lower. updateLocation snapshots a
 * component's lower-left corner, rotation and mirror and sets foundBetter.
 * Component.setMirrorRotateLL(ComponentLocation) later reapplies that snapshot.
 */
package com.velvevik.orbit.automation.experimental;

public class ComponentLocation{
    protected long score = Long.MAX_VALUE;
    protected long x = 0;
    protected long y = 0;
    protected float rotate = 0f;
    protected boolean mirror = false;
    protected boolean foundBetter = false;
    
    //get functions
    public long getScore(){return score;}
    public long getX(){return x;}
    public long getY(){return y;}
    public float getRotate(){return rotate;}
    public boolean getMirror(){return mirror;}
    public boolean getFoundBetter(){return foundBetter;}
    
    /**
     * Overwrites unconditionally; any check that the new score is better is left to the caller.
     */
    public void updateLocation(Component c, long score){
        setScore(score);
        setX(c.getLeft());
        setY(c.getBottom());
        setRotate(c.getRotate());
        setMirror(c.getMirror());
        setFoundBetter(true);
    }
    
    //set functions
    public void setScore(long myScore){
        score = myScore;
    }
    
    public void setX(long myX){
        x = myX;
    }
    
    public void setY(long myY){
        y = myY;
    }
    
    public void setRotate(float myRotate){
        rotate = myRotate;
    }
    
    public void setMirror(boolean b){
        mirror = b;
    }
    
    public void setFoundBetter(boolean b){
        foundBetter = b;
    }
}

/*
 * Spreads pad devices, and macro devices holding pads, along the four sides of a die.
 * spreadIOCells resolves the die path and collects the candidates that are not fixed, keeping only
 * selected ones if asked. It works through ring numbers from highest down to 0, splits each ring
 * into quadrants by side string or position, sorts each side along its length, and hands it to
 * spread. spread measures the free span (capacity) and the summed device lengths, builds a gap
 * curve for the chosen algorithm, and places the devices in order, normalizing parent groups
 * before placement and refitting them after unless only selected cells are spread. The fields set
 * by earlier calls (mDir, mStart, mStop, mCornerSize, mJustSelected) are read by later ones, and
 * devices already placed act as obstacles for later sides.
 */
package com.velvevik.acl.transformers;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.ASpreader;
import com.velvevik.acl.optimizer.ASpreader.ADistributionCurve;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AIOCellSpreader {
    /**
     * Guess is resolved to Horizontal or Vertical by guessDir inside spread; Undefined is only the
     * starting value.
     */
    public static enum SpreadDir { Horizontal, Vertical, Guess, Undefined };
    /**
     * Evenly and Undefined have no branch of their own in spread and keep the default even curve.
     */
    public static enum SpreadAlgo { ForWireBonding, Evenly, Specific, PushBeginning, PushEnd, Undefined };
    
    /**
     * Devices on the side being spread, sorted along the spread direction; list order is placement
     * order.
     */
    protected ArrayList<DevicePath> mActive = new ArrayList<>();
    /**
     * The die path; its local bounding box seeds the capacity bounds and parent paths are made
     * relative to it.
     */
    protected DevicePath mParent = null;
    protected SpreadDir mDir = SpreadDir.Undefined;
    protected boolean mParentIsGroup = false;
    protected ALine mBounds = new ALine();
    /**
     * Span along the spread direction, set by deriveCapacity or deriveSelectedExtents and read by
     * updatePositions as the placement start.
     */
    protected long mStart, mStop;
    /**
     * Margin kept at each end of a side: subtracted twice from capacity and added to the first
     * placement coordinate, except in selected-only mode.
     */
    protected long mCornerSize;
    
    /**
     * Maps a die path to the descendants that overlap it across the spread direction; filled by
     * addNeighbor and ordered by sortNeighbors.
     */
    private HashMap<DevicePath, NeighborList> mDevicePathToNeighbors = new HashMap<>();
    protected ASpreader mSpreader;
    /**
     * When true, the span comes from the first and last selected devices, no corner margin is
     * applied, and parent groups are neither normalized nor stretched.
     */
    protected boolean mJustSelected;
    /**
     * Constant gap used when the Specific algorithm is chosen.
     */
    protected long mSpecificSep;
    
    /**
     * For ForWireBonding, sides with fewer than 32 devices get the even curve and those with 32 or
     * more get the V curve.
     */
    protected final int mVCutoff = 32;
    
    public AIOCellSpreader() throws LSession.NoLicenseException {
    }
    
    public void setCornerSize(long size) {
        this.mCornerSize = size;
    }
    
    /**
     * Spreads one side: active must already be sorted along dir, obs holds devices placed earlier,
     * and quad (0 right, 1 top, 2 left, 3 bottom) picks which die edges bound the side.
     */
    public void spread(ArrayList<DevicePath> active, ArrayList<DevicePath> obs, 
            SpreadAlgo algo, SpreadDir dir, DevicePath parent, int quad) {
        this.mActive = active;
        this.mParent = parent;
        
        // With zero or one device there is nothing to distribute, so the method returns before any
        // field changes beyond mActive and mParent.
        if (mActive.size() <= 1) return;
        
        mDir = dir;
        if (mDir == SpreadDir.Guess)
            mDir = guessDir();

        // Check if all children are under the same parent
        sameParentCheck();
        
        // Only the first device decides group mode: if its last device has a personality, the side
        // is treated as lying inside a group.
        if (mActive.get(0).getLast().getPersonality() == null) {
            // Top level
            mParentIsGroup = false;            
        }
        else
            mParentIsGroup = true;

        // excess is the length left to hand out as gaps, and it is negative when the devices are
        // longer than the capacity; for example, a capacity of 9000 with devices totalling 6000
        // leaves 3000.
        long capacity = deriveCapacity(active, obs, quad);
        long inUse = deriveInUse();
        long excess = capacity - inUse;
        
        // The unit only formats lengths for the log message.
        Unit unit = OrbitIO.getCurView().getUnit();
        ALog.logInfo("The " + AGeomUtil.quadToSideString(quad) + " side has a capacity of " + unit.toUserStr(capacity) + " and is currently using " + unit.toUserStr(inUse));

        mSpreader = new ASpreader();
        // Create default spreading curve
        ADistributionCurve c = ASpreader.createEvenSpreadingCurve(mActive.size()+1, excess);
        if (algo == SpreadAlgo.ForWireBonding) {      
            if (mActive.size() < mVCutoff)
                c = ASpreader.createEvenSpreadingCurve(mActive.size()+1, excess);
            else
                c = ASpreader.createVCurve(mActive.size()+1, excess);
        }
        else if (algo == SpreadAlgo.PushBeginning)
            c = ASpreader.createSquish(mActive.size()+1, excess, true);
        else if (algo == SpreadAlgo.PushEnd)
            c = ASpreader.createSquish(mActive.size()+1, excess, false);
        else if (algo == SpreadAlgo.Specific)
            c = ASpreader.createConstantSpreadingCurve(mActive.size()+1, mSpecificSep);

        // Normalizing first leaves each parent unrotated and located at its children's lower-left,
        // which the parent-relative shift in updatePositions relies on.
        if (!mJustSelected)
            this.normalizeParents();
        
        updatePositions(c);
        
        // After the children move, parents are normalized again and fitted around their children.
        if (!mJustSelected)
            this.stretchParents();        
    }
    
    /**
     * Collects each distinct personality owning an active device, skipping top-level devices with
     * none, and normalizes its owner's path taken relative to the die.
     */
    protected void normalizeParents() {
        ArrayList<Personality> parentPersonalities = new ArrayList<>();
        
        for (DevicePath dp : this.mActive) {
            Personality p = dp.getLast().getPersonality();
            if (p != null && !parentPersonalities.contains(p))
                parentPersonalities.add(p);
        }
        
        for (Personality p : parentPersonalities) {
            DevicePath path = p.getParentDevicePath().pathToParent(this.mParent);
            normalizeDevice(path);
        }        
    }
    
    /**
     * Same collection as normalizeParents, but each parent is also made to encompass its moved
     * children.
     */
    protected void stretchParents() {
        ArrayList<Personality> parentPersonalities = new ArrayList<>();
        
        for (DevicePath dp : this.mActive) {
            Personality p = dp.getLast().getPersonality();
            if (p != null && !parentPersonalities.contains(p))
                parentPersonalities.add(p);
        }
        
        for (Personality p : parentPersonalities) {
            DevicePath path = p.getParentDevicePath().pathToParent(this.mParent);
            normalizeDevice(path);
            p.encompassChildDevices();
        }
    }
    
    /**
     * Records each child's absolute rotation, mirror and origin through path, unions the
     * children's bounding boxes, and resets the parent to unrotated, unmirrored and located at the
     * union's lower-left, with template bounds the size of the union at the origin. Each child is
     * then given its recorded values and moved by the gap between the recorded origin and the
     * origin recomputed through the new parent, so it lands back where it was.
     */
    protected void normalizeDevice(DevicePath path) {
        class TransActions {
            float rot;
            boolean mirror;
            APoint2D p;
        }
        
        HashMap<Device, TransActions> mDevToTransform = new HashMap<>();
        Device d = path.getLast();

        ARect r = new ARect();
        // The union is seeded with the first child's box; with no children, r stays a default
        // ARect.
        boolean first = true;
        for (Device child : d.getChildren()) {
            DevicePath childPath = new DevicePath(path, child);
            TransActions ta = new TransActions();
            ta.rot = childPath.getRot();
            ta.mirror = childPath.getMirror();
            ta.p = childPath.getOrigin();
            mDevToTransform.put(child, ta);
            
            ARect bb = childPath.getBB();
            if (first) {
                r = bb;
                first = false;
            }
            else
                r.expand(bb);
        }
        
        // The parent is cleared of rotation and mirror before its bounds and location change, so
        // the child origins recomputed below go through the new, plain transform.
        d.setMirror(false);
        d.setRotate(0.f);
        d.getTemplate().setBounds(new ARect(0,0,r.width(),r.height()));
        d.setLoc(r.getLL());
        
        for (Device child : d.getChildren()) {
            DevicePath childPath = new DevicePath(path, child);  
            TransActions ta = mDevToTransform.get(child);
            child.setRotate(ta.rot);
            child.setMirror(ta.mirror);
            child.setLoc(ta.p);
            
            // Reshift to original location
            APoint2D n = new APoint2D(childPath.getOrigin());
            APoint2D ds = new APoint2D(ta.p.sub(n));
            child.moveBy(ds.getX(), ds.getY());
        }    
    }

    /**
     * In selected mode the capacity is simply the span of the selection. Otherwise the first and
     * last devices are moved onto the die's edges at either end of the side, the die bounds are
     * cut back wherever an obstacle overlaps either device, and the span along mDir minus two
     * corner margins is taken. For example, bottom 0, top 10000 and a corner of 500 give 9000.
     */
    protected long deriveCapacity(ArrayList<DevicePath> active, ArrayList<DevicePath> obs, int quad) {
        long capacity;
        if (mJustSelected) {
            deriveSelectedExtents();
            capacity = mStop - mStart;
        }
        else {
            DevicePath first = active.get(0);
            APoint2D firstLoc = first.getLast().getLoc();
            DevicePath last = active.get(active.size()-1);
            APoint2D lastLoc = last.getLast().getLoc();

            APoint2D origFirstLoc = new APoint2D(firstLoc);
            APoint2D origLastLoc = new APoint2D(lastLoc);

            ARect s = deriveWireBondingBounds();

            switch (quad) {
                case 0:
                    // For quad 0 and quad 2, the first device goes to the bottom edge's y and the
                    // last to the top edge's y; an obstacle touching the first raises the start to
                    // its top, and one touching the last lowers the end to its bottom.
                    first.getLast().moveTo(firstLoc.getX(), s.getLR().getY());
                    last.getLast().moveTo(lastLoc.getX(), s.getUR().getY());
                    for (DevicePath o : obs) {
                        if (o.getBB().intersects(first.getBB()))
                            s.bottom(o.getBB().top());
                        if (o.getBB().intersects(last.getBB()))
                            s.top(o.getBB().bottom());
                    }
                    break;
                case 1:
                    // For quad 1 and quad 3, the first device goes to the left edge's x and the
                    // last to the right edge's x; obstacles trim the span from the left and from
                    // the right.
                    first.getLast().moveTo(s.getUL().getX(), firstLoc.getY());
                    last.getLast().moveTo(s.getUR().getX(), lastLoc.getY());
                    for (DevicePath o : obs) {
                        if (o.getBB().intersects(first.getBB()))
                            s.left(o.getBB().right());
                        if (o.getBB().intersects(last.getBB()))
                            s.right(o.getBB().left());
                    }
                    break;
                case 2:
                    first.getLast().moveTo(firstLoc.getX(), s.getLL().getY());
                    last.getLast().moveTo(lastLoc.getX(), s.getUL().getY());
                    for (DevicePath o : obs) {
                        if (o.getBB().intersects(first.getBB()))
                            s.bottom(o.getBB().top());
                        if (o.getBB().intersects(last.getBB()))
                            s.top(o.getBB().bottom());
                    }
                    break;
                case 3:
                    first.getLast().moveTo(s.getLL().getX(), firstLoc.getY());
                    last.getLast().moveTo(s.getLR().getX(), lastLoc.getY());
                    for (DevicePath o : obs) {
                        if (o.getBB().intersects(first.getBB()))
                            s.left(o.getBB().right());
                        if (o.getBB().intersects(last.getBB()))
                            s.right(o.getBB().left());
                    }
                    break;
                // Any other quad value keeps the die bounds uncut.
                default:
                    break;
            }

            if (mDir == SpreadDir.Horizontal) {
                mStart = s.left();
                mStop = s.right();
            }
            else {
                mStart = s.bottom();
                mStop = s.top();
            }
            capacity = mStop - mStart - mCornerSize*2;

            // The moves were only probes for obstacle overlap, so both devices go back to their
            // recorded locations.
            first.getLast().moveTo(origFirstLoc);
            last.getLast().moveTo(origLastLoc);
        }
        
        return capacity;
    }
    
    /**
     * Compares the parents of the active paths by their string form and returns false at the first
     * mismatch; an empty or single-entry list gives true.
     */
    protected boolean sameParentCheck() {
        DevicePath parent = null;
        for (DevicePath dp : mActive) {
            if (parent == null) {
                parent = dp.getParent();
            }
            else {
                if (!dp.getParent().toString().equals(parent.toString()))
                    return false;
            }
        }
        
        return true;
    }

    /**
     * A cursor starts at mStart plus the corner margin. For each device it adds that device's gap,
     * places the device so its bounding-box low edge sits on the cursor while keeping the
     * cross-axis coordinate, then advances by the device's length. For example, mStart 0, corner
     * 500, gap 100 and a box starting 20 past its origin with width 300 give location 580, and the
     * cursor moves to 900.
     */
    protected void updatePositions(ADistributionCurve c) {
        long x = mCornerSize;
        long y = mCornerSize;
        if (mDir == SpreadDir.Horizontal)
            x = mStart + mCornerSize;
        else
            y = mStart + mCornerSize;   
        
        // Selected mode starts exactly at the first selected edge, matching a capacity that had no
        // corner margin taken off.
        if (mJustSelected) {
            if (mDir == SpreadDir.Horizontal)
                x = mStart;
            else
                y = mStart;               
        }
               
        int i = 0;
        // Place all rectangles at their spread positions
        for (DevicePath dp : mActive) {
            if (mDir == SpreadDir.Horizontal) {
                x += c.getArea(i);
                // The offset between the box edge and the origin is measured before moving, so
                // rotated or mirrored devices still land with their box edge on the cursor.
                long xOff = dp.getBB().left() - dp.getOrigin().getX();
                y = dp.getLast().getLoc().getY();
                dp.getLast().setLoc(new APoint2D(x-xOff, y));
                
                if (dp.getLast().getPersonality() != null) {
                   // Devices inside a group are shifted by the group's left edge so that the
                   // location is relative to that group.
                   dp.getLast().moveBy(-dp.getLast().getPersonality().getParentDevicePath().getBB().left() , 0);
                }
                
                x += dp.getBB().width();                
            }
            else {
                y += c.getArea(i);
                long yOff = dp.getBB().bottom() - dp.getOrigin().getY();
                x = dp.getLast().getLoc().getX();
                dp.getLast().setLoc(new APoint2D(x, y-yOff));
                if (dp.getLast().getPersonality() != null) {
                   // The vertical case makes the same correction using the group's bottom edge.
                   dp.getLast().moveBy(0, -dp.getLast().getPersonality().getParentDevicePath().getBB().bottom());
                }
                y += dp.getBB().height();    
            }
            ++i;
        }     
    }
    
    /**
     * Returns a new rectangle from the die's local box, so deriveCapacity can cut it back without
     * touching the die.
     */
    protected ARect deriveWireBondingBounds() {
        ARect r = new ARect(this.mParent.getLast().getLocalBB());
        
        return r;
    }
    
    protected void updateParentSizeIfNecessary() {
    }
    
    /**
     * Takes the span from the low edge of the first device to the high edge of the last, which
     * relies on mActive being sorted along mDir.
     */
    public void deriveSelectedExtents() {
        DevicePath first = new DevicePath(this.mActive.get(0));
        DevicePath last = new DevicePath(this.mActive.get(this.mActive.size()-1));
        
        if (this.mDir == SpreadDir.Horizontal) {
            mStart = first.getBB().left();
            mStop = last.getBB().right();
        }
        else {
            mStart = first.getBB().bottom();
            mStop = last.getBB().top();        
        }
    }

    
    /**
     * Sums widths for Horizontal and heights otherwise, so mDir must be resolved before calling.
     */
    public long deriveInUse() {
        long inUse = 0;
        
        for (DevicePath dp : mActive) {
            if (mDir == SpreadDir.Horizontal)
                inUse += dp.getBB().width();
            else
                inUse += dp.getBB().height();
        }

        return inUse;
    }
    
    /**
     * Unions the boxes of all active devices; a union wider than it is tall means Horizontal, so
     * 800 by 200 gives Horizontal, and ties give Vertical.
     */
    public SpreadDir guessDir() {
        boolean first = true;
        ARect bounds = new ARect();
        for (DevicePath dp : mActive) {
            if (first) {
                bounds = dp.getBB();
                first = false;
            }
            else
                bounds.expand(dp.getBB());                
        }

        if (bounds.width() > bounds.height())
            return SpreadDir.Horizontal;
        else
            return SpreadDir.Vertical;
    }
    
    /**
     * Orders paths by box center Y for Vertical and by center X for every other direction.
     */
    public static class DeviceSort implements Comparator<DevicePath> {
        SpreadDir mDir;
        
        public DeviceSort(SpreadDir dir) {
            this.mDir = dir;
        }
        
        @Override
        public int compare(DevicePath o1, DevicePath o2) {
            if (this.mDir == SpreadDir.Vertical)
                return Long.compare(o1.getBB().centerY(), o2.getBB().centerY());
            else
                return Long.compare(o1.getBB().centerX(), o2.getBB().centerX());
        }
    }

    /**
     * dp must have had at least one neighbor added, otherwise the map lookup yields null and
     * dereferencing it throws NullPointerException.
     */
    public void sortNeighbors(DevicePath dp) {
        Collections.sort(this.mDevicePathToNeighbors.get(dp).neighbors, new DeviceSort(this.mDir));
    }

    protected static class NeighborList {
        ArrayList<DevicePath> neighbors = new ArrayList<>();
    }
    
    /**
     * Appends each descendant that overlaps dp across the spread direction; repeated calls append
     * duplicates.
     */
    public void deriveNeighbors(DevicePath dp) {
        for (DevicePath cdp : dp.getDescendants()) {
            if (shadows(dp, cdp))
                addNeighbor(dp, cdp);
        }
    }
    
    /**
     * For Horizontal, two boxes shadow each other when their vertical ranges overlap; for any
     * other direction, when their horizontal ranges overlap.
     */
    protected boolean shadows(DevicePath p1, DevicePath p2) {
        ARect r1 = p1.getBB();
        ARect r2 = p2.getBB();
        
        if (this.mDir == SpreadDir.Horizontal) {
            if (r1.vOverlaps(r2))
                return true;
        }
        else {            
            if (r1.hOverlaps(r2))
                return true;
        }
        
        return false;
    }

    /**
     * Walks the die's descendants, skipping fixed devices and, in selected mode, unselected ones;
     * it keeps PAD templates and MACRO templates whose device reports IO pad children.
     */
    protected ArrayList<DevicePath> getAllCandidates(DevicePath dp, boolean justSelected) {
        Db db = OrbitIO.getCurDb();
        Selection s = Design.getSelection(db);
        ArrayList<DevicePath> candidates = new ArrayList<>();
        
        for (DevicePath cdp : dp.getDescendants()) {
            Device child = cdp.getLast();
            
            if (child.getIsFixed())
                continue;
            if (justSelected && !s.contains(child))
                continue;
            
            boolean movable = false;
            
            if (child.getTemplate().getType() == DeviceTemplate.Type.MACRO &&
                child.anyChildrenAreIOPads())
                movable = true;
            if (child.getTemplate().getType() == DeviceTemplate.Type.PAD) {
                movable = true;
            }
            if (movable)
                candidates.add(cdp);
        }
        
        return candidates;
    }

    /**
     * Returns true on the first descendant with a PAD template.
     */
    protected boolean anyChildrenAreIOPads(Device child) {
        for (Device d : child.getDescendants()) {
            if (d.getTemplate().getType() == DeviceTemplate.Type.PAD)
                return true;
        }

        return false;
    }
    
    /**
     * Creates the neighbor list on first use for dp.
     */
    protected void addNeighbor(DevicePath dp, DevicePath n) {
        NeighborList nl = mDevicePathToNeighbors.get(dp);
        if (nl == null) {
            nl = new NeighborList();
            mDevicePathToNeighbors.put(dp, nl);
        }
        nl.neighbors.add(n);
    }

    /**
     * cornerDist is the end margin per side and sep the gap for the Specific algorithm; both are
     * stored before any side is spread.
     */
    public void spreadIOCells(String die, SpreadAlgo algo, boolean justSelected, 
            long cornerDist, long sep) {
        this.mJustSelected = justSelected;
        this.mSpecificSep = sep;
        
        ArrayList<ArrayList<DevicePath>> devByQuads = new ArrayList<>();
        Db db = OrbitIO.getCurDb();
        
        DevicePath dp = DevicePath.fromString(db, die);
        // A die path that does not resolve leaves the design unchanged.
        if (dp == null)
            return;
        
        ArrayList<DevicePath> candidates = getAllCandidates(dp, justSelected);
        int highestRing = highestRing(candidates);
        ArrayList<DevicePath> alreadyPlaced = new ArrayList<>();
        // Higher ring numbers are placed first, and their devices join alreadyPlaced as obstacles
        // for lower rings.
        for (int ring=highestRing;ring >= 0;--ring) {
            // The quadrant lists are rebuilt for every ring, so a side holds only that ring's
            // devices.
            devByQuads.clear();
            ArrayList<DevicePath> ringList = getRing(ring,candidates);
            
            // Separate by quadrant
            for (int i=0;i < 4;++i)
                devByQuads.add(new ArrayList<>());

            for (DevicePath cp : ringList) {
                int q = determineQuadrant(dp,cp);
                devByQuads.get(q).add(cp);
            }
                
            for (int quad=0;quad < 4;++quad) {
                ArrayList<DevicePath> sideDevs = devByQuads.get(quad);
                
                if (sideDevs.size() == 0)
                    continue;

                // Sort
                Collections.sort(sideDevs, (quad%2 == 0) ? 
                                          new AIOCellSpreader.DeviceSort(SpreadDir.Vertical) : 
                                          new AIOCellSpreader.DeviceSort(SpreadDir.Horizontal));
                
                // Only right and left sides set the corner size; the field keeps that value for
                // the top and bottom sides that follow.
                if (quad%2 == 0)
                    this.setCornerSize(cornerDist);
                spread(sideDevs,alreadyPlaced,algo,(quad%2 == 0) ? SpreadDir.Vertical : 
                                                                    SpreadDir.Horizontal,dp,quad);
                // alreadyPlaced grows across sides and rings, so each later side treats every
                // earlier one as an obstacle.
                for (DevicePath dpInst : sideDevs)
                    alreadyPlaced.add(dpInst);
            }
        }
    }  
    
    protected ArrayList<DevicePath> getRing(int ring, ArrayList<DevicePath> candidates) {
        ArrayList<DevicePath> ringList = new ArrayList<>();
        
        for (DevicePath dp: candidates) {
            if (determineRing(dp) == ring)
                ringList.add(dp);
        }
        
        return ringList;
    }
    
    /**
     * Returns 0 when there are no candidates or no ring number is larger.
     */
    protected int highestRing(ArrayList<DevicePath> candidates) {
        int ring = 0;
        
        for (DevicePath dp : candidates)
            ring = Math.max(ring, determineRing(dp));
        
        return ring;
    }
    
    /**
     * Reads the number that follows the side keyword, so "right2" gives 2 and a bare "left" gives
     * 0. The keyword is assumed to start the string, because the text is cut at the keyword's
     * length; any non-digit text left over makes parseInt throw NumberFormatException.
     */
    protected int determineRing(DevicePath c) {        
        Device d = c.getLast();
        
        String side = d.getSide();
        if (side == null || side.isEmpty())
            return 0;

        String num;
        if (side.contains("right")) {
            num = side.substring(5);
            if (num.isEmpty())
                return 0;
            return Integer.parseInt(num);
        }
        else if (side.contains("top")) {
            num = side.substring(3);
            if (num.isEmpty())
                return 0;
            return Integer.parseInt(num);            
        }
        else if (side.contains("left")) {
            num = side.substring(4);
            if (num.isEmpty())
                return 0;
            return Integer.parseInt(num);            
        }
        else if (side.contains("bottom")) {
            num = side.substring(6);
            if (num.isEmpty())
                return 0;
            return Integer.parseInt(num);            
        }        
        return 0;
    }    
    
    /**
     * Maps the side string to 0 right, 1 top, 2 left or 3 bottom, checked in that order. With no
     * side string, or one matching none of these, it uses the geometric quadrant of the device's
     * box center within the die's box.
     */
    protected static int determineQuadrant(DevicePath p, DevicePath c) {
        Device d = c.getLast();
        
        String side = d.getSide();
        if (side != null && !side.isEmpty()) {
            if (side.contains("right"))
                return 0;
            else if (side.contains("top"))
                return 1;
            else if (side.contains("left"))
                return 2;
            else if (side.contains("bottom"))
                return 3;
        }

        APoint2D llc = new APoint2D(c.getBB().centerX(), c.getBB().centerY());
        int q = AGeomUtil.getQuadrant(llc, p.getBB());
        
        return q;
    }

}

package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Layout helpers shared by the layout managers. The placement methods read and write positional
 * fields of IOViewBlock (gap, inset, ll, placementRect, placementStart) and move devices.
 */
interface LayoutManager {
    /**
     * Class to handle placement of both the entire dialog and each child IOViewBlock.
     */
    class Placement{
        /**
         * Absolute position of this placement. currentLL and area are kept relative to it.
         */
        private APoint2D origin;
        private APoint2D currentLL; //where to place the current thing.
        private ARect area;

        public Placement() {
            origin = APoint2D.Zero();
            currentLL = APoint2D.Zero();
            area = ARect.zero();
        }

        public Placement(APoint2D starting) {
            origin = new APoint2D(starting);
            currentLL = APoint2D.Zero();
            area = ARect.zero();
        }

        public APoint2D getOrigin() {
            return origin;
        }

        public APoint2D getCurrentLL() {
            return currentLL;
        }

        public ARect getArea() { return area; }

        public void addGapInset(long gap, long inset){
            currentLL = currentLL.add(gap, inset);
            area.expand(currentLL);
        }

        public void addMargin(long margin){
            currentLL = currentLL.add(margin, 0);
            area.expand(currentLL);
        }
        /**
         * Grows the area to cover the block but advances only x, so the next block shares the same
         * baseline y.
         */
        public void addWidthHeight(long w, long h){
            APoint2D upperRight = new APoint2D(currentLL.getX() + w, currentLL.getY() + h);
            area.expand(upperRight);
            currentLL = currentLL.add(w, 0);
        }
        /**
         * Moves y back only. The area is not shrunk.
         */
        public void unaddInset(long adjust){
            currentLL = currentLL.add(0, -adjust);
        }
        /**
         * Advances this placement's x to the child's end point. currentLL of the child is relative
         * to its origin, so the child origin is added. The child's area is shifted in place into
         * this coordinate system, so calling this twice with the same child shifts it twice.
         */
        public void addChildPlacement(Placement childPlacement) {
            long x = childPlacement.getCurrentLL().getX() + childPlacement.getOrigin().getX();
            currentLL.setX(x);
            ARect childPlacementArea = childPlacement.getArea();
            childPlacementArea.moveBy(childPlacement.getOrigin());
            area.expand(childPlacementArea);
        }

        /**
         * Rectangle from start to the upper-right of the area accumulated so far.
         */
        public ARect getPlacementToPoint(APoint2D start){
            APoint2D ur = area.getUR();
            return ARect.create(start,ur);
        }
    }

    class Layout{
        private ARect area;
        private final APoint2D origin;
        private APoint2D nextOrigin;
        @SuppressWarnings("unused")
        private Layout(){
            //No default Constructor
            throw new UnsupportedOperationException("Must have an origin");
        }
        /**
         * A device is offset by (gap, inset) from origin. The next device starts at its right edge
         * on the same y as origin.
         */
        static Layout newDeviceLayout(APoint2D origin, IOViewBlock iovb){
            Layout layout = new Layout(origin);
            layout.addDevice(iovb.gap,iovb.inset,iovb.getDevicePath().getDevice());
            return layout;
        }

        public Layout(APoint2D starting){
            origin = starting;
            area = ARect.create(starting,starting);
        }

        public APoint2D getNextOrigin(){
            return nextOrigin;
        }

        private void addDevice(long gap,long inset,Device device) {
            ARect dRect = device.getTemplate().getBB();
            dRect.moveBy(gap, inset);
            nextOrigin = new APoint2D(dRect.getUR().getX(), origin.getY());
            area.expand(dRect);
        }

        public ARect getArea() {
            return area;
        }

        /**
         * nextOrigin follows the right edge of the whole area, keeping the original y.
         */
        public void addArea(ARect area){
            this.area.expand(area);
            //update nextOrigin
            nextOrigin = new APoint2D(this.area.getUR().getX(), origin.getY());
        }
    }

    /**
     * Reset all of the IOViewBlocks within this IOVew so that LayoutBlocks can be re-created.
     */
    void reset(IOView iov);

    /**
     * Layout this LayoutManager
     */
    boolean layout(boolean allowCornerOverlap);

    /**
     * It's usually good practice to try and size the dialog a little smaller than the default size.
     * <p>
     * This class has two Placement objects, both of which take an absolute coordinate (the ll) and add a (width, height)
     * or just a margin or just a gap/inset. But importantly, both object can take the parameter:<br/>
     * <code>public void addChildPlacement(Placement childPlacement);</code>
     * There are issues here where the 'gap/inset' object is the best to use to use to figure out where a Block will be placed.
     * But the 'whole' block that includes margins should be the 'bounds' that are added to the parent.<br/>
     * So for each pass over the blocks, 2 different calculations happen. one passes the minimum objects to the
     * gap/inset while another is responsible for providing the bounds.
     */
    static Placement deriveIOViewPlacement(List<IOViewBlock> blocks){
        //CoverDevice 'pin placement'
        Placement sidePlacementCoverDevice = new Placement();
        for (IOViewBlock b : blocks){
            deriveIOViewPlacementByPlacementGroup(sidePlacementCoverDevice,null, b, 1);
        }
        //Outer interface placement.
        Placement sidePlacement = new Placement();
        for(IOViewBlock b : blocks){
            deriveIOViewPlacementByPlacementGroup(sidePlacement,null, b, 0);
        }
        return sidePlacement;
    }

    /**
     * Group 0 and group 1 children both start from the same point, so the group 1 area overlaps
     * the group 0 area rather than following it.
     */
    static Layout deriveInterfaceLayout(IOViewBlock iovb, APoint2D origin){
        Layout intfPl = new Layout(origin);
        List<IOViewBlock> group0Children = iovb.getChildren().stream().filter(b -> b.getPlacementGroup() == 0).collect(Collectors.toList());
        List<IOViewBlock> group1Children = iovb.getChildren().stream().filter(b -> b.getPlacementGroup() == 1).collect(Collectors.toList());
        APoint2D nextChildOrigin = new APoint2D(origin.getX() + iovb.getGap() + iovb.marginLead, origin.getY() + iovb.getInset());
        ARect childrenArea = deriveArea(group0Children,nextChildOrigin);
        //get overlap area
        ARect overlapArea = deriveArea(group1Children,nextChildOrigin);
        //expand childrenArea with overlap area
        if (overlapArea != null) {
            childrenArea.expand(overlapArea);
        }
        //apply trailing margin
        long marginTrail = 0; //todo
        childrenArea = childrenArea.expandBy(0,marginTrail);

        intfPl.addArea(childrenArea);
        return intfPl;
    }

    /**
     * Chains devices left to right along origin's y. Returns null for an empty list. The returned
     * rect is the first child's Layout area, which is expanded in place by the later children.
     */
    static ARect deriveArea(List<IOViewBlock> devices, APoint2D origin){
        ARect area = null;
        for(IOViewBlock child : devices){
            Layout childPl = Layout.newDeviceLayout(origin,child);
            origin = childPl.getNextOrigin();
            if(area == null){
                area=childPl.getArea();
                continue;
            }
            area.expand(childPl.getArea());
        }
        return area;
    }

    // Used to track parent placement while iterating.
    Deque<Placement> stack = new ArrayDeque<>();

    /**
     * The new algorithm completely recalculates the locations for every block; everything is assumed to be in a new
     * location with no reference to any old position or layout. This allows iovb that have been removed from the blocks
     * of the interface to be ignored and boundaries to tabs to be recalculated.
     * <p>
     *     The end results is two IOViewBlock specific <code>ARect</code> objects. One to mark the location of the
     *     block and one to mark the boundaries of the block. To do this, each IOVB must be traverse twice. One is to
     *     layout the bounds of each block and determine where it's <code>ll</code> will be. Two is to use that location
     *     to establish the bounds of the block and it's children. this will require a post-order tree traversal.
     * <p>
     * Because the children iovb of a tab begin at the ll of their parent, which is where that parent will move as well, then
     * that tab and it's child will move exactly the same amount right. This should mean that there is no need to
     * recalculate the ll of any child of a tab if it's parent is dropped.
     * <p>
     *     For the non-interface block, the ll always starts at the top ll of the previous block of the interface. For
     *     interface, the ll always starts at the same position.
     */
    static void deriveIOViewPlacementByPlacementGroup(Placement parent, DevicePath dpParent, IOViewBlock iovb,
            long group) {
        // Moves the parent's cursor to this block's lower-left. The inset is undone at the end but
        // the gap is not, so x accumulates across siblings.
        parent.addGapInset(iovb.gap,iovb.inset);
        Placement working = new Placement(parent.getCurrentLL());
        iovb.ll = new APoint2D(working.getOrigin());
        working.addMargin(iovb.marginLead);
        // Top-level calls pass a null dpParent, so a top-level block must be an interface to avoid
        // dereferencing null below.
        if (iovb.isInterface()) {
            DevicePath dpIntf = iovb.getDevicePath();
            stack.push(parent);
            // Children are placed inside working, in the coordinates of this block.
            for (IOViewBlock child : iovb.children){
                if(child.getPlacementGroup() != group){
                    continue;
                }
                deriveIOViewPlacementByPlacementGroup(working,dpIntf, child, group);
            }
            parent = stack.pop();

        } else {
            //Logic to ensure iovb is in proper interface. Consistency between Device and IOViewBlock
            DevicePath rel2Intf = dpParent.getRelativePath(iovb.getDevicePath());
            if (rel2Intf == null) {
                ALog.logError("Failed to get local to interface coordinates for: %s", iovb.getDevicePath());
                ALog.logError(" for interface %s", dpParent);
                throw new IllegalArgumentException();
            }
            ARect deviceBB = rel2Intf.getBB();
            working.addWidthHeight(deviceBB.width(), deviceBB.height());
        }
        working.addMargin(iovb.marginTrail);
        // Local to this block: it spans from its own origin to the far corner, including margins.
        iovb.placementRect =  working.getPlacementToPoint(APoint2D.Zero());
        parent.addChildPlacement(working);
        // Restores the parent's baseline so the next sibling starts at the same y.
        parent.unaddInset(iovb.inset);
    }

    /**
     * Same as the group variant but skips children in placement group 1.
     */
    static void deriveIOViewPlacement(Placement parent, DevicePath dpParent, IOViewBlock iovb) {
        parent.addGapInset(iovb.gap,iovb.inset);
        Placement working = new Placement(parent.getCurrentLL());
        iovb.ll = new APoint2D(working.getOrigin());
        working.addMargin(iovb.marginLead);
        if (iovb.isInterface()) {
            DevicePath dpIntf = iovb.getDevicePath();
            stack.push(parent);
            for (IOViewBlock child : iovb.children){
                if(child.isInPlacementGroup1()){
                    continue;
                }
                deriveIOViewPlacement(working,dpIntf, child);
            }
            parent = stack.pop();

        } else {
            DevicePath rel2Intf = dpParent.getRelativePath(iovb.getDevicePath());
            if (rel2Intf == null) {
                ALog.logError("Failed to get local to interface coordinates for: %s", iovb.getDevicePath());
                ALog.logError(" for interface %s", dpParent);
                throw new IllegalArgumentException();
            }
            ARect deviceBB = rel2Intf.getBB();
            working.addWidthHeight(deviceBB.width(), deviceBB.height());
        }
        working.addMargin(iovb.marginTrail);
        iovb.placementRect =  working.getPlacementToPoint(APoint2D.Zero());
        parent.addChildPlacement(working);
        parent.unaddInset(iovb.inset);
    }

    /**
     * Places only group 1 children and applies no lead or trail margins.
     */
    static void deriveIOViewPlacementCoverDevice(Placement parent, DevicePath dpParent, IOViewBlock iovb){
        parent.addGapInset(iovb.gap,iovb.inset);
        //working placement
        Placement working = new Placement(parent.getCurrentLL());
        iovb.ll = new APoint2D(working.getOrigin());
        if (iovb.isInterface()) {
            DevicePath dpIntf = iovb.getDevicePath();
            stack.push(parent);
            for (IOViewBlock child : iovb.children) {
                if (!child.isInPlacementGroup1()) {

                    continue;
                }
                deriveIOViewPlacementCoverDevice(working, dpIntf, child);
            }
            parent = stack.pop();

        } else {
            DevicePath rel2Intf = dpParent.getRelativePath(iovb.getDevicePath());
            if (rel2Intf == null) {
                ALog.logError("Failed to get local to interface coordinates for: %s", iovb.getDevicePath());
                ALog.logError(" for interface %s", dpParent);
                throw new IllegalArgumentException();
            }
            ARect deviceBB = rel2Intf.getBB();
            working.addWidthHeight(deviceBB.width(), deviceBB.height());
        }
        ARect rect = working.getPlacementToPoint(APoint2D.Zero());
        iovb.placementRect = rect;

        parent.addChildPlacement(working);
        parent.unaddInset(iovb.inset);
    }

    /**
     * Only interfaces get the new start. Other blocks keep their existing placementStart, which
     * getIOVLL adds.
     */
    static void placement(APoint2D startingPoint, int side, List<IOViewBlock> blocks){
        for(IOViewBlock b : blocks){
            if(b.isInterface()){
                b.placementStart = startingPoint;
            }
        }
        placement(true, side, blocks);
    }

    static void buildGapInset(APoint2D startingPoint, int side, List<IOViewBlock> blocks){
        for(IOViewBlock b : blocks){
            if(b.isInterface()){
                b.placementStart = startingPoint;
            }
        }
        buildGapInset(true, side, blocks);
    }

    /**
     * FIXME: The tree is in a nested coordinate system. With one coordinate system related to the die, then again
     *     to the interface. So the bits need to be normalized, but when placing a IOViewBlock, because its
     *     coordinate system is local to it's parent, must be placed relative to that. The IOViewBlock is created at
     *     what ever coords like 5300,-9000mils, and doesn't (never meant to) get normalized until it's placed on the
     *     canvas, which is the task of the placement algorithm.
     */
    static APoint2D getIOVLL(boolean isFirstLevel, int side, IOViewBlock b){
        // On the first level the stored ll is rotated by side: 0 turns 90 degrees
        // counterclockwise, 1 turns 180, 2 turns 90 clockwise, 3 is unchanged. For example, ll
        // (10,5) on side 0 becomes (-5,10). Deeper levels are already in interface coordinates. An
        // unknown side throws only on the first level.
        APoint2D iovLL;
        //FIXME: The use of iovb.ll is wrong. It replaces the old ll with the new leaving the old placement code in an
        //  unexpected state.
        if(isFirstLevel){
            switch(side){
                case 0: // N SOUTH
                    iovLL = new APoint2D(-(b.ll.getY()), b.ll.getX());
                    break;
                case 1: // E EAST
                    iovLL = new APoint2D(-(b.ll.getX()), -(b.ll.getY()));
                    break;
                case 2: // S NORTH
                    iovLL = new APoint2D(b.ll.getY(), -(b.ll.getX()));
                    break;
                case 3: // W WEST
                    iovLL = b.ll;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }else{
            iovLL =b.ll;
        }
        iovLL = iovLL.add(b.placementStart);
        return iovLL;
    }

    static long buildGapInset(boolean isFirstLevel, int side, IOViewBlock b, APoint2D offset, long totalGap){
        // offset is iovLL minus the device corner, so the diffs give the move from the view
        // position to the device.
        long xdiff = -offset.getX();  //invert because we want the amount to move to get there
        long ydiff = -offset.getY();
        // gap is measured from the running total, so the gaps of consecutive blocks add up to the
        // absolute distance along the side. For example, on side 3 with xdiff 30 and totalGap 10,
        // gap is 20 and the new total is 30.
        if(isFirstLevel){
            switch(side){
                case 0: // N SOUTH
                    //On a 'South' edge, the RM rotates the interface -90covering the die.
                    b.gap = ydiff - totalGap;
                    b.inset = -xdiff;
                    totalGap = ydiff;
                    break;
                case 1: // E EAST
                    //On a 'East' edge, the RM rotates the interface 180deg from default
                    //  on an 'East' edge are we really placing iovb by width or
                    b.gap = -xdiff - totalGap;
                    b.inset = -ydiff;
                    totalGap = -xdiff;
                    break;
                case 2: // S NORTH
                    //On a 'North' edge, the RM rotates the interface 90 covering the die.
                    b.gap = -ydiff - totalGap;
                    b.inset = xdiff;
                    totalGap = -ydiff;
                    break;
                case 3: // W WEST
                    //the RM leaves the interface in it's default 'West/left' side alignment
                    b.gap = xdiff - totalGap;
                    b.inset = ydiff;
                    totalGap = xdiff;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

        }else{
            //For internal interface blocks, the side is already determined, so turn on the main loop
            b.gap = xdiff - totalGap;
            b.inset = ydiff;
            totalGap = xdiff;
        }
        return totalGap;
    }
    /**
     * The corner of the device's local bounds used as its reference point depends on side. Side
     * must be 0..3 on the first level, otherwise this throws.
     */
    static APoint2D getDeviceLL(boolean isFirstLevel, int side, IOViewBlock b){
        //default to the LL of the device.
        // WARNING iovb.getDevicePath() always exist, when IOV is loaded by xml
        APoint2D ll = null;
        ARect bounds = b.getDevicePath().getLocalBB();
        if(!isFirstLevel){
            ll = bounds.getLL();
        // NOTE: OrbitCom maintains the notion of a interface that is located at the origin of the Canvas always. Which
        // is will 0,0. Not sure what 'LL' the device origin is related to at the start, but what every it is, it
        // changes every time we rotate the interface.
        }else{
            switch(side){
                case 0: // N SOUTH
                    //todo: I think this is right...?
                    ll = bounds.getLR();
                    break;
                case 1: // E EAST
                    //todo: I think this is right...?
                    ll = bounds.getUR();
                    break;
                case 2: // S NORTH
                    //todo: I think this is right...?
                    ll = bounds.getUL();
                    break;
                case 3: // W WEST
                    ll = bounds.getLL();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported side range!");
            }
        }
        return ll;
    }

    static long buildGapInset(boolean isFirstLevel, int side, List<IOViewBlock> blocks){
        long totalGap = 0;
        for(IOViewBlock b : blocks){
            APoint2D dLL = getDeviceLL(isFirstLevel, side, b);
            APoint2D iovLL = getIOVLL(isFirstLevel, side, b);
            APoint2D offset = iovLL.sub(dLL);

            // A zero offset leaves gap and inset unchanged and does not advance totalGap.
            if(offset.getX() != 0 || offset.getY() != 0){
                totalGap = buildGapInset(isFirstLevel, side, b, offset, totalGap);

            }
            if(b.isInterface()){
                // The children's accumulated gap is added to the running total used by later
                // siblings.
                totalGap += buildGapInset(false, side, b.getChildren());
            }
        }
        return totalGap;
    }

    static long placement(boolean isFirstLevel, int side, List<IOViewBlock> blocks){
            long totalGap = 0;
        for(IOViewBlock b : blocks){
            APoint2D dLL = getDeviceLL(isFirstLevel, side, b);
            APoint2D iovLL = getIOVLL(isFirstLevel, side, b);
            APoint2D offset = iovLL.sub(dLL);

            if(offset.getX() != 0 || offset.getY() != 0){
                // Moves the device so its reference corner lands on the computed view position.
                b.getDevicePath().getDevice().moveBy(offset);
            }
            if(b.isInterface()){
                // Bounds are resized before the children are placed inside the interface.
                updateInterfaceBounds(b);
                totalGap += placement(false, side, b.getChildren());
            }
        }
        return totalGap;
    }

    /**
     * Make sure the width and height of the ARect is proper.
     */
    static void updateInterfaceBounds(IOViewBlock intf){
        // placementRect must already be set by a placement pass. The template bounds are replaced
        // only when the size differs, and are anchored at (0,0).
        Device d = intf.getDevicePath().getDevice();
        ARect bounds = d.getTemplate().getBB();
        if(bounds.width() != intf.placementRect.width() ||
                bounds.height() != intf.placementRect.height()){
            d.getTemplate().setBounds(new ARect(0,0,intf.placementRect.width(), intf.placementRect.height()));
        }
    }

    static void debugOutputPlacementInfo(IOViewBlock dblock, Placement placementInfo, Placement childPlacementInfo){
        // Does nothing unless the debug flag is set.
        if (!IOView.debugPlacementDetails) return;
            ALog.logInfo("FULL PLACEMENT O:%s, LL:%s, RECT:%s", placementInfo.getOrigin(), placementInfo.getCurrentLL(), placementInfo.getArea());
            ALog.logInfo("INTERFACE PLACEMENT O:%s, LL:%s, RECT:%s", childPlacementInfo.getOrigin(), childPlacementInfo.getCurrentLL(), childPlacementInfo.getArea());
            ALog.logInfo("Interface %s", dblock.getName());
            ALog.logInfo(" LL:%s, RECT:%s, marginLeft:%d, gap:%d, inset:%d, marginRight:%d", dblock.ll, dblock.placementRect, dblock.marginLead, dblock.gap, dblock.inset, dblock.marginTrail);
            for(IOViewBlock child : dblock.getChildren()){
                ALog.logInfo("IOVB %s -> LL:%s, RECT:%s, marginLeft:%d, gap:%d, inset:%d, marginRight:%d", child.getName(), child.ll, child.placementRect, child.marginLead, child.gap, child.inset, child.marginTrail);
            }
    }

    static ARect setInterfaceBySide(Device theInterface, ARect rc, int side){

        APair<String, APoint2D> loc = IOViewDlg.Side.getSideInterfaceNameLoc(side, rc);

        // The device's loc, rotation and mirror are set before side is checked below.
        theInterface.setLoc(loc.second);
        theInterface.setRotate(IOViewDlg.Side.getAngle(side));
        theInterface.setMirror(false);

        ARect newBounds;
        switch (side){
            case 1:
            case 3:
                newBounds = new ARect(0,0,rc.width(),rc.height());
                break;
            // Sides 0 and 2 are the quarter-turn sides, so width and height are swapped.
            case 0:
            case 2:
                newBounds = new ARect(0,0,rc.height(),rc.width());
                break;
            default:
                ALog.logError("Unexpected side:%d. Side should be between 0 and 3!",side);
                throw new IllegalArgumentException();
        }

        return newBounds;
    }
}

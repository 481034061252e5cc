package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ANameCloner;
import com.velvevik.acl.APair;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.placement.DeviceReplace;
import com.velvevik.orbit.factory.PartFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class IOViewBlock {
    /**
     * IOViewBlock representing our work in progress, the block currently being created or edited.
     */
    static IOViewBlock workingBlock;

    /**
     * Gets the working block.
     *
     * @return the working block
     */
    public static IOViewBlock getWorkingBlock() {
        return workingBlock;
    }

    /**
     * Sets the working block.
     *
     * @param b IOViewBlock to use as the working block
     */
    public static void setWorkingBlock(IOViewBlock b) {
        workingBlock = b;
    }

    /**
     * Creates a new working block, and sets the working block to it.
     *
     * @param name The desired name of the new block.
     */
    public static void newWorkingBlock(String name) {
        workingBlock = new IOViewBlock(name);
    }

    /** Point to DevicePath in the Database */
    protected DevicePath devicePath;

    /** Parent block */
    protected IOViewBlock parent = null;
    /** Block covering this one, if any */
    protected IOViewBlock overlay = null;
    /** "I am a cover" */
    protected boolean iAmACover = false;
    /** nth cover of this block, not what I'm covering. */
    protected int nthCover = 0;
    /** Number of other blocks that will cover me. */
    protected int numCovers = 0;

    /** cached parent element, if any */
    protected Element parentElement = null;

    /**
     * Gets the parent element, the reference this block.
     *
     * @return the XML element where the block is defined.
     */
    public Element getParentElement() {
        return parentElement;
    }

    /**
     * Sets the parent element, the reference this block.
     *
     * @param parentElement the XML element where the block is defined
     */
    public void setParentElement(Element parentElement) {
        this.parentElement = parentElement;
    }

    /**
     * Pin to net assignment of the current block.
     */
    static class PinAttribute {
        /** Name of the pin */
        String pinName;

        /** Name of the net this pin is in */
        String netName;

        /** Name of the parent net. */
        String parentNetName = "";

        /** pin is locked */
        boolean locked;

        /** Has the value of this been assigned directly from the user (not inferred from the die). */
        boolean changed;
    }

    protected List<IOViewBlock> children = new ArrayList<IOViewBlock>();

    protected List<PinAttribute> pinAttributes = new ArrayList<PinAttribute>();

    protected boolean byTemplate;
    protected DeviceTemplate template;

    protected long width, height, inset, gap, avoidGap;

    /** Try to maintain this width/height; else use grid bounding box. */
    protected boolean hard;

    /** Ignore grid point */
    protected boolean ignoreGrid;

    /** Extra width at start of block. */
    protected long marginLead;

    /** Extra width at end of block. */
    protected long marginTrail;

    protected APoint2D ll = APoint2D.Zero();

    protected ARect placementRect = ARect.zero();

    protected APoint2D placementStart = APoint2D.Zero();

    /**
     * Name of the block, used when no DevicePath is defined yet and as the name to rename
     * the device to.
     */
    protected String desiredName;

    protected String desiredPathName;

    protected int side = 0;

    /** The new mode for this block.  Instead of making a new die device template, user may wish
     * to just change a few things on the device template without replacing it with a completely
     * new master. */
    protected String mMode;

    /** The default side and rotation for this block */
    protected DeviceTemplate.DefTransform defaultXform;

    public IOViewBlock(String name) {
        // A block made only by name has no device path and uses the N transform until one is
        // assigned.
        desiredName = name;
        devicePath = null;
        defaultXform = DeviceTemplate.DefTransform.N;
    }

    public IOViewBlock(DevicePath devicePath, int side, IOViewBlock parent) {
        this.devicePath = devicePath;
        if (devicePath != null) {
            this.desiredName = devicePath.getLast().getName();
            this.template = devicePath.getDeviceTemplate();
            //if it is defined by size, it is not defined by template
            if (isDefinedBySizeByUser(devicePath.getLast())) {
                byTemplate = false;
                width = template.getBB().width();
                height = template.getBB().height();
            } else {
                byTemplate = true;
            }
        } else {
            // A block without a device path is named "New".
            this.desiredName = "New";
        }
        this.side = side;
        this.parent = parent;

        if (devicePath != null) {
            // The default transform is read back from the placed device for the given side.
            defaultXform = IOView.theIOView.setIOViewBlockXFormFromDevice(devicePath, side);
        } else {
            defaultXform = DeviceTemplate.DefTransform.N;
        }
    }

    public DeviceTemplate getTemplate() {
        return template;
    }

    public void setTemplate(DeviceTemplate template) {
        this.template = template;
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public long getInset() {
        return inset;
    }

    public void setInset(long inset) {
        this.inset = inset;
    }

    public long getGap() {
        return gap;
    }

    public void setGap(long gap) {
        this.gap = gap;
    }

    /**
     * Gets the name of the block.
     *
     * @return the name of the block if DevicePath is defined, otherwise its partially initialized name
     */
    public String getName() {
        if (devicePath == null) {
            return desiredName;
        } else {
            return devicePath.getLast().getName();
        }
    }

    /**
     * Update the block's desired name from the device.
     */
    public void updateName() {
        this.desiredName = this.devicePath.getLast().getName();
    }

    public void setDesiredName(String name) {
        desiredName = name;
    }

    public String getDesiredName() {
        return desiredName;
    }

    public void setPath(String path) {
        devicePath = IOView.getDevicePathFromString(path);
    }

    public void setParent(String parent) {
        // The parent is looked up by device path string, and is null when no block matches.
        this.parent = findBlockOfName(parent);
    }

    public void setByTemplate(boolean s) {
        byTemplate = s;
    }

    public void setDefaultXForm(DeviceTemplate.DefTransform o) {
        this.defaultXform = o;
    }

    public void setDefaultXForm(String os) {
        // valueOf throws IllegalArgumentException for a name that is not a DefTransform constant.
        this.defaultXform = DeviceTemplate.DefTransform.valueOf(os);
    }

    public void setDesiredPathName(String desiredPathName) {
        this.desiredPathName = desiredPathName;
    }

    public void setTemplate(String name) {
        this.template = DeviceTemplate.getDeviceTemplate(IOView.theIOView.getSubstrate(), name);
        // An unknown name is logged, and template is left null.
        if (template == null) {
            ALog.logError("Couldn't find template %s in %s", name, IOView.theIOView.getSubstrate());
        }
    }

    public void setGapInset(long g, long i) {
        this.gap = g;
        this.inset = i;
    }

    @Deprecated(forRemoval = true)
    public void setAttr(long w, long h, long g, long i, boolean hard) {
        setAttr(w, h, 0, 0, g, i, hard);
    }

    public void setAttr(long w, long h, long ml, long mt, long g, long i, boolean hard) {
        width = w;
        height = h;

        this.marginLead = ml;
        this.marginTrail = mt;

        gap = g;
        inset = i;
        this.hard = hard;
    }

    public void setIgnoreGrid(boolean ignoreGrid) {
        this.ignoreGrid = ignoreGrid;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void clearPins() {
        pinAttributes.clear();
    }

    public void addPinNet(String pinName, String netName) {
        PinAttribute pa = new PinAttribute();
        pa.netName = netName;
        pa.pinName = pinName;
        pa.changed = true;
        pa.locked = false;
        // Entries are appended, so the same pin name may be listed more than once.
        pinAttributes.add(pa);
    }

    public void addPinNet(String pinName, String netName, Boolean locked) {
        PinAttribute pa = new PinAttribute();
        pa.netName = netName;
        pa.pinName = pinName;
        pa.changed = true;
        // locked is unboxed, so it must not be null.
        pa.locked = locked;
        pinAttributes.add(pa);
    }

    /**
     * Creates a working copy of another IOViewBlock and store it in the working block.
     *
     * @param to   IOViewBlock to edit, otherwise null
     * @param from IOViewBlock to copy instance values from
     */
    public static void setWorkingBlock(IOViewBlock to, IOViewBlock from) {
        if (to == null) {
            // Every step goes through Cp.exec with a matching script line, so the copy can be
            // replayed as commands. The working block must be chosen first, because each later
            // command acts on getWorkingBlock().
            Cp.exec(() -> IOViewBlock.newWorkingBlock(from.desiredName), "IOViewBlock.newWorkingBlock (\"%s\");", from.desiredName);
        } else {
            Cp.exec(() -> IOViewBlock.setWorkingBlock(IOViewBlock.findBlockOfName(to.devicePath.toString())), "IOViewBlock.setWorkingBlock (IOViewBlock.findBlockOfName(\"%s\"));", to.devicePath.toString());
        }
        Cp.exec(() -> IOViewBlock.getWorkingBlock().setDesiredPathName(from.desiredPathName), "IOViewBlock.getWorkingBlock().setDesiredPathName (\"%s\");", from.desiredPathName);
        Cp.exec(() -> IOViewBlock.getWorkingBlock().setPath(from.devicePath.toString()), "IOViewBlock.getWorkingBlock().setPath (\"%s\");", from.devicePath.toString());
        Cp.exec(() -> IOViewBlock.getWorkingBlock().setSide(from.side), "IOViewBlock.getWorkingBlock().setSide (%d);", from.side);
        Cp.exec(() -> IOViewBlock.getWorkingBlock().setAttr(from.width, from.height, from.marginLead, from.marginTrail, from.gap, from.inset, from.hard), "IOViewBlock.getWorkingBlock().setAttr (%dL, %dL, %dL, %dL, %dL, %dL, %b);", from.width, from.height, from.marginLead, from.marginTrail, from.gap, from.inset, from.hard);
        Cp.exec(() -> IOViewBlock.getWorkingBlock().setDefaultXForm(from.defaultXform.name()), "IOViewBlock.getWorkingBlock().setDefaultXForm (\"%s\");", from.defaultXform.name());
        Cp.exec(() -> IOViewBlock.getWorkingBlock().setIgnoreGrid(from.ignoreGrid), "IOViewBlock.getWorkingBlock().setIgnoreGrid (%b);", from.ignoreGrid);
        Cp.exec(() -> IOViewBlock.getWorkingBlock().setByTemplate(from.byTemplate), "IOViewBlock.getWorkingBlock().setByTemplate (%b);", from.byTemplate);
        if (from.template != null) {
            Cp.exec(() -> IOViewBlock.getWorkingBlock().setTemplate(from.template.getName()), "IOViewBlock.getWorkingBlock().setTemplate (\"%s\");", from.template.getName());
        } else {
            ALog.logWarn("NO TEMPLATE from %s", from);
        }

        if (from.parent != null) {
            Cp.exec(() -> IOViewBlock.getWorkingBlock().setParent(from.parent.devicePath.toString()), "IOViewBlock.getWorkingBlock().setParent (\"%s\");", from.parent.devicePath.toString());
        }

        if (from.mMode != null && from.mMode.length() > 0) {
            Cp.exec(() -> IOViewBlock.getWorkingBlock().setMode(from.mMode), "IOViewBlock.getWorkingBlock().setMode (\"%s\");", from.mMode);
        }

        // Only pins with changed set are copied, so pins that buildPinNetStuff read back from the
        // die are not replayed. Copying into a separate list first means addPinNet on the working
        // block never appends to the list being read, even when the working block is from itself.
        ArrayList<PinAttribute> newList = new ArrayList<PinAttribute>();
        for (PinAttribute pDef : from.pinAttributes) {
            if (pDef.changed) {
                PinAttribute pa = new PinAttribute();
                pa.netName = pDef.netName;
                pa.pinName = pDef.pinName;
                pa.locked = pDef.locked;
                newList.add(pa);
            }
        }
        for (PinAttribute pa : newList) {
            Cp.exec(() -> IOViewBlock.getWorkingBlock().addPinNet(pa.pinName, pa.netName, pa.locked), "IOViewBlock.getWorkingBlock().addPinNet (\"%s\", \"%s\", %b);", pa.pinName, pa.netName, pa.locked);
        }
    }

    public DevicePath getDevicePath() {
        return devicePath;
    }

    /**
     * Get the grid we will use when automatically adding with overlap and gap as well as inset
     * as constraints.
     */
    protected AGrid getGrid() {
        // There is no grid when the die has no template or the block ignores the grid. The "Pin
        // Grid" is preferred over the "Manufacturing Grid". If neither exists, the result is null.
        DeviceTemplate dt = getDie().getTemplate();
        if (dt == null) {
            return null;
        }

        if (ignoreGrid) {
            return null;
        }

        Substrate s = dt.getSubstrate();
        NamedGrid ng = NamedGrid.get(s, "Pin Grid");
        if (ng == null) {
            ng = NamedGrid.get(s, "Manufacturing Grid");
        }
        if (ng != null) {
            return ng.getGrid();
        }
        return null;
    }

    /**
     * Sets fields in a Personality to values held by this block.  Sets the gap, inset, etc for
     * an interface instance when it is placed.
     *
     * @param p               the last personality in the device path
     * @param firstChildGap   gap of first child
     * @param firstChildInset inset of first child
     */
    public void setPersonalityFields(Personality p, long firstChildGap, long firstChildInset) {
        // The side is stored as its descriptor string, not as the integer side.
        setPersonalityFields(p, IOViewDlg.Side.getDescriptorAndAngle(side).first, gap, inset, marginLead, marginTrail,
                firstChildGap, firstChildInset);
    }

    public void setPersonalityFields(Personality p) {
        setPersonalityFields(p, 0, 0);
    }

    public static void setPersonalityFields(Personality p, String side, long gap, long inset, long marginLead, long marginTrail) {
        setPersonalityFields(p, side, gap, inset, marginLead, marginTrail, 0, 0);
    }

    /**
     * Sets the side, gap, inset, margins and first child gap and inset fields in a Personality.
     *
     * @param p               the personality to set the values on
     * @param side            side descriptor
     * @param gap             the gap
     * @param inset           the inset
     * @param marginLead      extra width at start
     * @param marginTrail     extra width at end
     * @param firstChildGap   gap of first child
     * @param firstChildInset inset of first child
     */
    public static void setPersonalityFields(Personality p, String side, long gap, long inset, long marginLead, long marginTrail,
                                            long firstChildGap, long firstChildInset) {
        p.setValue("side", side);
        p.setValue("gap", gap);
        p.setValue("inset", inset);
        p.setValue("marginLead", marginLead);
        p.setValue("marginTrail", marginTrail);
        p.setValue("firstChildGap", firstChildGap);
        p.setValue("firstChildInset", firstChildInset);
    }

    public void setParent(IOViewBlock parent) {
        this.parent = parent;
    }

    public IOViewBlock getParent() {
        return parent;
    }

    public Device getDie() {
        return IOView.theIOView.getRootDevicePath().getLast();
    }

    public void setSide(int side) {
        this.side = side;
    }

    public IOViewBlock getBlock(DevicePath path) {
        // The search is depth-first, testing this block before its children. devicePath must be
        // non-null.
        if (devicePath.sameAs(path)) {
            return this;
        }

        for (IOViewBlock child : children) {
            IOViewBlock found = child.getBlock(path);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Returns the color of this block.
     */
    public Color getColor() {
        // -1 means the block is in no overlap: it is white when nothing covers it, and translucent
        // red when it is covered. Sequences 0 and 1 alternate two translucent greens.
        int sequence = getSequence();
        if (sequence == -1) {
            if (numCovers == 0) {
                return new Color(255, 255, 255);
            } else {
                return new Color(0xff, 0x80, 0x80, 0x80);
            }
        } else if (sequence == 0) {
            return new Color(52, 251, 152, 128);
        } else {
            return new Color(176, 224, 23, 128);
        }
    }

    protected int getDecorationPass() {
        DevicePath dp = getDevicePath();

        // -1 means no pass, whether the block has no path, the device is missing, or no pass value
        // is stored.
        if (dp == null) {
            return -1;
        }
        Device d = dp.getLast();
        if (d != null) {
            Integer pass = (Integer) d.getValue("IOView.DecorationPass");
            if (pass == null) {
                return -1;
            }
            return pass.intValue();
        }
        return -1;
    }

    protected Integer getSequenceInParent() {

        Device d = getDevicePath().getLast();
        if (d != null) {
            return (Integer) d.getValue("IOView.SeqNum");
        }

        return null;
    }

    protected void setSequence(int sequence) {
        Device d = getDevicePath().getLast();
        if (d != null) {
            d.setValue("IOView.SeqNum", sequence);
        }

    }

    protected void setParentInterfacePath(String intfName) {
        Device d = getDevicePath().getLast();
        if (d != null) {
            d.setValue("IOView.parentInterface", intfName);
        }

    }

    protected void setDecorationPass(int pass) {
        Device d = getDevicePath().getLast();
        if (d != null) {
            d.setValue("IOView.DecorationPass", pass);
        }
    }

    public String getTemplateName() {
        return getDevicePath().getDeviceTemplate().getName();
    }

    /**
     * Returns the sequence for this block which determines the color for block position.
     * Alternate colors for different collisions for debugging purposes.
     *
     * @return sequence for this block
     * @see #getColor()
     */
    public int getSequence() {
        int sequence;

        // Every color and sequence lookup depends on the shared view instance.
        assert IOView.theIOView != null : String.format("theIOView can not be null! %s", getDevicePath());
        // When coloring by pass, even and odd decoration passes alternate. A block without a pass
        // gets -1.
        if (IOView.theIOView.getColorByPass()) {
            int pass = getDecorationPass();
            if (pass == -1) {
                return -1;
            }
            return pass % 2;
        }

        // A cover uses its own cover index. A covered block uses its overlay's index, so a cover
        // and what it covers share a color.
        if (iAmACover) {
            sequence = nthCover % 2;
        } else {
            IOViewBlock myOverlay = overlay;
            if (overlay != null) {
                sequence = myOverlay.nthCover % 2;
            } else {
                sequence = -1;
            }
        }

        return sequence;
    }

    /**
     * Remembers the child nets that map to a parent pin's net so they can be remapped
     * after the parent net changes.
     */
    static class RefactorMaps {
        DevicePath parentPath;
        PinTemplate parentPin;
        List<ChildNet> childNetsThatMapToParent = new LinkedList<>();

        class ChildNet {
            Device child;
            Net net;

            public ChildNet(Device child, Net net) {
                this.child = child;
                this.net = net;
            }
        }

        /**
         * This must be called before the parent pin's net changes. It records every child net that
         * currently maps up to the pin's old net, which refactorChildren then moves to the new
         * net.
         */
        public void setParent(DevicePath parentPath, PinTemplate pin) {
            this.parentPath = parentPath;
            parentPin = pin;

            Net oldParentNet = parentPin.getNet();

            for (DevicePath child : parentPath.getChildren()) {
                Device childDevice = child.getLast();
                DeviceTemplate childTemplate = childDevice.getTemplate();

                for (Net childNet : childTemplate.getNets()) {
                    if (oldParentNet.equals(NetMap.getParentNet(childDevice, childNet))) {
                        ChildNet cn = new ChildNet(child.getLast(), childNet);
                        childNetsThatMapToParent.add(cn);
                    }
                }
            }
        }

        public void refactorChildren() {
            Net newParentNet = parentPin.getNet();
            // If the pin ended on the unused net, the child nets keep their old mapping.
            if (newParentNet.isUnused()) {
                // nothing to do
                return;
            }

            for (ChildNet cn : childNetsThatMapToParent) {
                NetMap.mapChildNet(cn.child, cn.net, newParentNet);
            }
        }
    }

    protected IOViewBlock getFirstIOPad() {
        // Covers made by the decorator and devices in placement group 1 are skipped. The result is
        // null when no child remains.
        return getChildren().stream()
                .filter(b -> !b.isInPlacementGroup1())
                .findFirst().orElse(null);
    }

    /**
     * The old device is removed and pins are matched by connection. The old template and substrate
     * are kept even if nothing uses them any more.
     */
    private void replaceDevice(Device d, Device dNew) {
        DeviceReplace dr = DeviceReplace.create();
        dr.setRemoveOldDevice(true);
        dr.setMapOption(Device.PinMapOptions.BYPINCONNECTION);
        dr.setQuiet(true);
        dr.setDeleteTemplateIfUnused(false);
        dr.setDeleteSubstrateIfUnused(false);
        dr.replace(d, dNew);
    }

    /**
     * For a block chosen by template, the templates are compared by identity. For a block sized by
     * the user, a new pad template is built as a side effect whenever the current template's
     * bounding box differs from width or height.
     */
    private boolean shouldUpdateTemplate(Device d) {
        boolean updateTemplate = false;
        DeviceTemplate dt = d.getTemplate();

        if (byTemplate) {
            if (dt != template) { // changed template choice
                ALog.logInfo("Updating template of " + d.getName() + " from " + dt.getName() + " to " + (template == null ? "null" : template.getName()));
                updateTemplate = true;
            }
        } else if (dt.getBB().width() != width || dt.getBB().height() != height) { // defined by size changed
            ALog.logInfo("Updating template of " + d.getName());
            template = PartFactory.makeIOPadTemplate(getDie(), width, height, "PAD", true, null, true, null);
            updateTemplate = true;
        }

        return updateTemplate;
    }

    private void updateDeviceName(Device d) {
        // The rename is skipped when a sibling in the parent's template already has the desired
        // name, so the block keeps its old name. parent must be set.
        if (!desiredName.equals(devicePath.getLast().getName())) {
            if (Device.getChildDevice(parent.devicePath.getDeviceTemplate(), desiredName) != null) {
                ALog.logInfo("Can not rename " + devicePath.getLast().getName() + " to " + desiredName + " because it already exists");
            } else {
                ALog.logInfo("Renaming " + devicePath.getLast().getName() + " to " + desiredName);
                d.setName(desiredName);
            }
        }
    }

    private void updateNetSetterType(PinInstance port, PinAttribute pDef) {
        // A locked pin is marked as set by the user. Any other pin is marked as set by this view.
        if (pDef.locked) {
            port.setNetSetterType(PinInstance.NetSetterType.INTERACTIVE_USER);
        } else {
            port.setNetSetterType(PinInstance.NetSetterType.IOVIEWSETTER);
        }
    }

    /**
     * Updates the database device from this block: transform, template, mode, name and pin nets.
     */
    public void updateDbDevice() {
        // Order matters here. The transform goes onto the current device first. If the template
        // must change, that device is renamed to a temporary name, so that makeDbDevice, which
        // makes desiredName unique within the parent template, can still give the replacement the
        // desired name rather than a suffixed one.
        Device d = devicePath.getLast();
        setDeviceXFormFromIOViewBlock(d);
        boolean updateTemplate = shouldUpdateTemplate(d);

        if (updateTemplate) {
            // temporary name so the replacement can take the desired one
            d.setName("beingchanged");
            Device dNew = makeDbDevice();
            if (d.getPersonality() != null) {
                dNew.assignToPersonality(d.getPersonality());
            }
            replaceDevice(d, dNew);
            // makeDbDevice has already pointed devicePath at the replacement, so the mode, name
            // and pin steps below act on the new device.
            d = dNew;
        }

        updateMode(d, mMode);
        updateDeviceName(d);

        for (PinAttribute pDef : pinAttributes) {
            String netName = pDef.netName;
            String pinName = pDef.pinName;
            PinInstance port = d.getPinByName(pinName);
            Net n = NetMap.getTopmostNet(port.getPinTemplate().getNet(), devicePath);
            boolean mapped = true;
            if (n.getDeviceTemplate() != devicePath.getFirst().getTemplate()) {
                mapped = false;
            }
            // Because && binds tighter than ||, a pin whose topmost net is not on the root
            // template is always propagated, even with an empty net name. A mapped pin is
            // propagated only when a non-empty name differs from its current net.
            if (!mapped || !n.getName().equals(netName) && !netName.isEmpty()) {
                propagateNet(devicePath.toString(), pinName, netName);
            }
            updateNetSetterType(port, pDef);
        }
    }

    /**
     * Is this a pin we will consider on the net before of after mapping thru the IO pad?
     *
     * @param type template type of the pin's device
     * @return true for bumps and covers
     */
    private static boolean shouldProcess(DeviceTemplate.Type type) {
        return DeviceTemplate.Type.BUMP.equals(type) || DeviceTemplate.Type.COVER.equals(type);
    }

    public static void propagateNet(String devicePathName, String portName, String netName) {
        DevicePath dp = IOView.getDevicePathFromString(devicePathName);
        if (dp == null) {
            ALog.logWarn("There is no such device as " + devicePathName);
            return;
        }

        Device device = dp.getLast();
        DeviceTemplate dt = device.getTemplate();
        PinTemplate pinTemplate = dt.getPinByName(portName);
        if (pinTemplate == null) {
            ALog.logWarn("There is no such pin called " + portName + "on template " + dt.getName());
            return;
        }

        // Calculate and save the maps of dependent children nets.
        RefactorMaps rf = new RefactorMaps();
        rf.setParent(dp, pinTemplate);

        PinInstance pi = device.getAssociatedPinInstance(pinTemplate);
        HierPin dpp = new HierPin(dp, pi);
        APoint2D ioPadLoc = dpp.getSubstrateLoc();
        Net ioPadNet = dpp.getSubstrateNet();
        // interface the IO pad is on
        Device ioPadInterface = dp.getParent().getLast();
        // count how many connections on this net
        int total = 0, totalOnInterface = 0;
        // find closest candidate pin
        HierPin best = null;
        long bestDist = 0;

        // See if there are any other connections
        if (pi.getNet() != pi.getDeviceTemplate().getNetUnused()) {
            for (HierPin others : NetMap.getConnectedDevicePathPorts(pi.getNet(), dp)) {
                total++;
                if (others.getPath().getParent().getLast().equals(ioPadInterface)) {
                    if (shouldProcess(others.getPin().getDeviceTemplate().getType())) {
                        totalOnInterface++;
                        if (best == null) {
                            best = others;
                            bestDist = ioPadLoc.distance(others.getSubstrateLoc());
                        } else {
                            long dist = ioPadLoc.distance(others.getSubstrateLoc());
                            if (dist < bestDist) {
                                best = others;
                                bestDist = dist;
                            }
                        }
                    }
                }
            }

            // Logging stuff
            ALog.logInfo("There are a total of " + total + " pins on net " + ioPadNet.getName() +
                    " " + totalOnInterface + " of these are on the interface " + ioPadInterface.getName());
            if (best != null) {
                ALog.logInfo("The closest bump is " + best.getPath().toString() + best.getPin().getName());
            } else {
                ALog.logWarn("There are no candidate pins found on net " + ioPadInterface.getName());
            }
        }

        ALog.logInfo("Setting net on " + dp.toString() + " pin " + pinTemplate.getName() + " to " + netName);

        // The old topmost net and its path are taken before remapping, because mapThroughPath
        // changes what pi's net resolves to.
        Net oldIONet = NetMap.getTopmostNet(pi.getNet(), dp); // a possibly material net for deletion
        DevicePath topOldPath = dp.pathTo(oldIONet.getDeviceTemplate()); // the device related to oldIONet

        NetMap.mapThroughPath(dp, pi, netName);

        // The nearest bump gets the same net name as the pad, so the pad and its bump stay
        // connected.
        if (best != null) {
            ALog.logInfo("Setting net on " + best.getPath().toString() + " pin " + best.getPin().getName() + " to " + netName);

            NetMap.mapThroughPath(best.getPath(), best.getPin(), netName);
        }

        // Delete net info only if no longer material
        if (!oldIONet.isUnused()) {
            if (!NetMap.isMaterial(oldIONet, topOldPath)) {
                ALog.logInfo("Net " + oldIONet.getName() + " is no longer a material net and will be deleted");
                NetMap.deleteAllConnected(oldIONet, topOldPath);
            } else {
                ALog.logInfo("Net " + oldIONet.getName() + " is a material net and will not be deleted");
            }
        }
    }

    public void remapPins() {
        Device d = devicePath.getLast();

        for (PinAttribute pDef : pinAttributes) {
            String netName = pDef.netName;
            String pinName = pDef.pinName;
            PinInstance port = d.getPinByName(pinName);

            if (port != null) {
                Net n = NetMap.getTopmostNet(port.getPinTemplate().getNet(), devicePath);
                if (!n.getName().equals(netName) && !netName.isEmpty()) {
                    ALog.logInfo("Changing net on pin " + port.getPinTemplate().getName() + " from " + n.getName() + " to " + netName);
                    // "NetUnused" connects the pin to its template's unused net instead of mapping
                    // a net of that name. An empty net name leaves the pin as it is.
                    if ("NetUnused".equals(netName)) {
                        port.setNet(port.getDeviceTemplate().getNetUnused());
                    } else {
                        NetMap.mapThroughPath(devicePath, port, netName);
                    }
                }
                updateNetSetterType(port, pDef);
            } else {
                // Missing pins are logged and skipped, so the other pins are still updated.
                ALog.logWarn("There is no pin called " + pinName + " on " + d.getName());
            }
        }
    }

    public Device createDevicePersonality(String name) {
        // The path starts at the root. If no device is made, devicePath is left as the root path
        // and null is returned.
        this.devicePath = new DevicePath(IOView.theIOView.getRootDevicePath());
        Device d = IOView.makeAnInterfaceByPersonalityAndDevice(devicePath, name,
                side, hard, ignoreGrid, gap, inset, marginLead, marginTrail);

        if (d == null) {
            return null;
        }

        devicePath.add(d);
        template = d.getTemplate();

        return d;
    }

    /**
     * Finds the IOViewBlock that has a devicePath that points to device d.
     *
     * @param d device to look for.
     * @return the block which uses d
     */
    protected static IOViewBlock findBlock(Device d) {
        IOView ioView = IOView.theIOView;

        return ioView.flattenAll().stream()
                .filter(b -> (b.devicePath.getDevice()).equals(d))
                .findAny().orElse(null);
    }

    /**
     * Finds the IOViewBlock whose parent matches a supplied name and is itself has a name
     * matching another supplied name.
     *
     * @param parentName Name of the parent block.
     * @param name       name of the child block.
     */
    protected static IOViewBlock findBlockOfName(String parentName, String name) {
        IOView ioView = IOView.theIOView;

        // The name is tested first, so a block's parent is only read when its own name matches.
        return ioView.flattenAll().stream()
                .filter(b -> b.getName().equals(name) && b.parent.getName().equals(parentName))
                .findAny().orElse(null);
    }

    /**
     * Finds the IOViewBlock with a devicePath whose name is equivalent to the input name.
     * This currently compares using relative device paths.
     *
     * @param devicePathName device path name of the block we are finding.
     * @return the IOViewBlock with that name
     */
    public static IOViewBlock findBlockOfName(String devicePathName) {
        IOView ioView = IOView.theIOView;
        DeviceTemplate dieTemplate = ioView.getRootDevicePath().getDeviceTemplate();
        DevicePath lookingForPath = IOView.getDevicePathFromString(devicePathName);

        if (lookingForPath == null) {
            return null;
        }

        // Compare device paths relative to the die.
        lookingForPath = lookingForPath.getRelativePath(dieTemplate);

        // Blocks that have no device yet are skipped. The first match is returned.
        List<IOViewBlock> all = ioView.flattenAll();
        for (IOViewBlock b : all) {
            if (b.devicePath == null) {
                continue;
            }

            DevicePath relativePath = b.devicePath.getRelativePath(dieTemplate);

            if (relativePath.equals(lookingForPath)) {
                return b;
            }
        }
        return null;
    }

    protected void printMe() {
        ALog.logInfo(devicePath.getString() + " " + defaultXform.name() + " " + devicePath.getLast().getRotate());
    }

    public static void cloneMe(String parentName, String name, int copies) {
        try {
            IOViewBlock from = findBlockOfName(parentName, name);
            Device d = from.devicePath.getLast();
            ANameCloner anc = new ANameCloner();

            anc.setBaseName(name);

            String interfaceName = from.devicePath.getParent().getLast().getName();

            if (from != null) {
                // Each clone copies only the parent, side, template choice, size and transform.
                // Gap, inset, margins and pin attributes are not copied, and the IO ports are
                // given default net names instead.
                for (int i = 0; i < copies; i++) {
                    IOViewBlock clone = new IOViewBlock(anc.getNextName());
                    clone.parent = from.parent;
                    clone.side = from.side;
                    clone.byTemplate = from.byTemplate;
                    clone.height = from.height;
                    clone.width = from.width;
                    clone.template = from.template;
                    clone.defaultXform = from.defaultXform;
                    clone.makeDbDevice();
                    clone.devicePath.getLast().assignToPersonality(from.devicePath.getLast().getPersonality());
                    // The clone joins the parent's children so the view sees it before the canvas
                    // is rebuilt.
                    from.parent.children.add(clone);

                    // Set mode for cloned device
                    if (d.getValue("IOView.Mode") != null) {
                        clone.devicePath.getLast().setValue("IOView.Mode", d.getValue("IOView.Mode"));
                    }
                    // Map each IO port of the clone to a default net name.
                    PinInstance pad = null;
                    String netName = "";
                    List<PinTemplate> ioList = from.template.getIOPorts();
                    for (PinTemplate dtp : ioList) {
                        pad = clone.devicePath.getLast().getPin(dtp);
                        netName = IOView.createDefaultNetNameForIOPAD(interfaceName, clone.getDesiredName(), dtp, ioList);
                        NetMap.mapThroughPath(clone.devicePath, pad, netName);
                    }
                    // The default nets are made through a recorded command on the full path of the
                    // clone.
                    if (IOView.theIOView.getCreateDefaultNetNames()) {//take care mapping to substrate
                        String smallPath = clone.devicePath.toString();
                        DevicePath fullPath = IOView.getDevicePathFromString(smallPath);
                        Cp.exec("createDefaultNets(\"%s\")", fullPath.toString());
                    }
                }
                // These run once after all copies, even when copies is zero. The canvas is rebuilt
                // from the view, then the view is read back from the canvas.
                IOView.buildCanvasFromIOView(-1);
                IOView.buildIOViewFromCanvasUser();
            }
        } catch (Exception e) {
            // Any failure ends the cloning with an error log. Clones made before the failure
            // remain.
            ALog.logError("Excpetion:%s. Continue running.", e);
        }
    }

    protected void setDeviceXFormFromIOViewBlock(Device instance) {
        DeviceTemplate.DefTransform o = defaultXform;

        // Mirror and rotation come from the default transform. The side is stored as its
        // descriptor string.
        instance.setMirror(o.getMirror());
        instance.setRotate(o.getRot());

        APair<String, Float> descAndAngle = IOViewDlg.Side.getDescriptorAndAngle(side);
        instance.setValue("side", descAndAngle.first);
    }

    /**
     * A size-defined block with no template gets a pad template built from width and height. The
     * chosen name is made unique in the parent's template and written back to desiredName.
     */
    private Device createAPadDevice() {
        Db db = OrbitIO.getCurDb();
        Device die = getDie();
        if (!byTemplate && template == null) {
            template = PartFactory.makeIOPadTemplate(die, width, height, "PAD", true, null, true, null);
        }

        DeviceTemplate parentTemplate = parent.template;
        desiredName = Device.getUniqueName(parentTemplate, desiredName);
        Device instance = new Device(desiredName, parentTemplate, template);
        db.add(instance);

        return instance;
    }

    public Device makeDbDevice() {
        return makeDbDevice(null);
    }

    /**
     * Sets the given mode on the device, or clears the mode value if no mode is given.
     *
     * @param d    device to assign the mode
     * @param mode name of the mode to assign to the device
     */
    private void updateMode(Device d, String mode) {
        // A null or empty mode removes the stored mode. A mode is written only when it differs
        // from the stored one.
        if (mode != null && mode.length() > 0) {
            if (!mode.equals(d.getValue("IOView.Mode"))) {
                d.setValue("IOView.Mode", mode);
            }
        } else {
            if (d.hasSoftValue("IOView.Mode")) {
                d.unsetSoftValue("IOView.Mode");
            }
        }
    }

    /**
     * Makes the device in memory from this IOViewBlock.
     */
    public Device makeDbDevice(Device instance) {
        if (instance == null) {
            instance = createAPadDevice();
        }

        // The source type marks the device as coming from the IO view.
        instance.setSourceType(Device.SourceType.DIESPREADSHEET); // DIESPREADSHEET means on IO View

        // The path is always rebuilt from the parent's path, so parent and its devicePath must be
        // set before this call.
        devicePath = parent.devicePath.withChild(instance);

        setDeviceXFormFromIOViewBlock(instance);

        updateMode(instance, mMode);

        // The device starts at the origin. Placement is left to later steps.
        instance.moveTo(new APoint2D(0L, 0L));
        // Presumably this adds pins so that every pin has an instance, which lets getPinByName
        // below find the template's pins.
        instance.addUnusedPins();

        DeviceTemplate t = instance.getTemplate();
        boolean hasExactlyOneOneDeviceInstance = t.hasExactlyOneDeviceInstance();

        for (PinAttribute pdef : pinAttributes) {
            String pinName = pdef.pinName;
            String netName = pdef.netName;
            PinInstance port = instance.getPinByName(pinName);

            // The pin template is created on t, so every instance of that template gains the pin.
            if (port == null) { // watch out for MCM
                ALog.logWarn("Can not find a pin called " + pinName + " on device " + devicePath.toString());
                PinTemplate pinTemplate = PartFactory.makeIOPadPinTemplate(t, pinName, true, netName, true);
                port = instance.getPin(pinTemplate);
            }

            if (port != null) {
                PinTemplate pinTemplate = port.getPinTemplate();
                // The maps are taken before the pin's net is changed and applied after, so child
                // nets that followed the old net move with it.
                RefactorMaps rf = new RefactorMaps();
                rf.setParent(devicePath, pinTemplate);
                // Leave the new pin connected to Unused if there was only one source for it,
                // this does mean that it can be connected later on if something's
                // attached to the source
                if (hasExactlyOneOneDeviceInstance) {
                    port.setNet(t.getNetUnused());
                }
                // "NetUnused" is a reserved name here, so it is never mapped as an ordinary net.
                if (!netName.equals("NetUnused")) {
                    NetMap.mapThroughPath(devicePath, port, netName);
                }

                rf.refactorChildren();
                updateNetSetterType(port, pdef);
            }
        }

        return instance;
    }

    public void buildPinNetStuff() {
        Device d = getDevicePath().getLast();
        Device die = getDie();

        // Record pins whose nets map up to the die.
        for (PinTemplate dtp : d.getTemplate().getPins()) {
            // Only pins whose nets resolve onto the die template are recorded. Their changed flag
            // stays false, and the list is appended to without being cleared.
            Net n = NetMap.getNetAt(dtp.getNet(), getDevicePath(), die.getTemplate());
            if (n != null && n.getDeviceTemplate() == die.getTemplate()) {
                String pinName = dtp.getName();
                String netName = n.getName();
                PinAttribute pdef = new PinAttribute();
                pinAttributes.add(pdef);
                pdef.netName = netName;
                pdef.pinName = pinName;
            }
        }

        //determine template for defined by size
        if (isDefinedBySizeByUser(d)) {
            byTemplate = false;
        } else {
            byTemplate = true;
        }
    }

    protected boolean isDefinedBySizeByUser(Device d) {
        // A template counts as sized by the user when it was synthesized but not from Verilog.
        return d.getTemplate().getIsSynthesized() && d.getTemplate().getSourceType() != DeviceTemplate.SourceType.VERILOG;
    }

    public String getSideName() {
        return IOViewDlg.Side.getDescriptorAndAngle(this.side).first;
    }

    public void transformMe() {
        APair<String, Float> da = IOViewDlg.Side.getDescriptorAndAngle(side);
        Device d = devicePath.getLast();
        // The side value is always written. Only an interface also passes the side to its children
        // and takes the side's rotation.
        d.setValue("side", da.first);

        if (!isInterface()) { // transform only applies to interface
            return;
        }
        devicePath.getChildren().stream().forEach(child -> child.getLast().setValue("side", da.first));
        d.setRotate(da.second);
    }

    /**
     * Gets the placement group of the device.
     *
     * @return placement group number of this device or zero if it can not be determined
     */
    long getPlacementGroup() {
        try {
            // Any failure reading the group reads as group 0.
            return devicePath.getLast().getPlacementGroup();
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isInterface() {
        return isType(DeviceTemplate.Type.PERSONALITY);
    }

    public boolean iAmACover() {
        return isType(DeviceTemplate.Type.COVER);
    }



    boolean isInPlacementGroup1() {
        // Covers made by the decorator count as group 1 whatever their stored group.
        return (isType( DeviceTemplate.Type.COVER) && devicePath.getLast().getSourceType() == Device.SourceType.DECORATOR) || getPlacementGroup() == 1;
    }

    private boolean isType(DeviceTemplate.Type type) {
        // This is false when there is no path, when the device is not in a database, or when it
        // has no template.
        if (devicePath == null || devicePath.isEmpty()) {
            return false;
        }

        Device d = devicePath.getLast();

        if (d.getDb() == null || d.getTemplate() == null) {
            return false;
        }

        return d.getTemplate().getType() == type;
    }

    public List<IOViewBlock> getChildren() {
        return children;
    }

    public ARect rOfLastInterface() {
        // This is null when the block has no children.
        if (!children.isEmpty()) {
            return children.get(children.size() - 1).devicePath.getBB();
        }
        return null;
    }

    public ARect rOfFirstInterface() {
        if (!children.isEmpty()) {
            return children.get(0).devicePath.getBB();
        }
        return null;
    }

    /**
     * Calculates the CRC of the device of this block combined with the CRCs of the devices of
     * its children, each weighted by its position.
     *
     * @return the combined CRC
     */
    public Long calcCRCOfMeAndMyDescendents() {
        // Each child's CRC is weighted by its 1-based position, so reordering children changes the
        // result. Own 10 with children 3 and 5 gives 10 + 3*1 + 5*2 = 23; with the children
        // swapped it gives 10 + 5*1 + 3*2 = 21.
        int i = 1;
        long crc = getDevicePath().getLast().calcCRC();

        for (IOViewBlock c : children) {
            crc += c.getDevicePath().getLast().calcCRC() * i++;
        }

        return crc;
    }

    /**
     * Calculates and stores the current crc for this block and all its descendants.
     */
    public Long calcCRCAndSet() {
        // Each descendant stores its own combined value, which covers only its own children.
        Long crc = calcCRCOfMeAndMyDescendents();

        IOView.setCRC(getDevicePath().getLast(), crc);

        for (IOViewBlock c : children) {
            c.calcCRCAndSet();
        }

        return crc;
    }

    public boolean crcDifferent() {
        return !sameCRC();
    }

    /**
     * Checks if the last CRC set for this IOViewBlock is different from what is now in this
     * object. Same CRC means no changes, therefore we can assume no edits have ocurred externally
     * and we can keep this IOViewBlock consistent with our knowledge.
     *
     * @return <code>true</code> if the CRCs are the same or no CRC was stored, <code>false</code>
     * if we somehow have a difference and need to rebuild.
     */
    public boolean sameCRC() {
        Long crcOld = IOView.getCRC(getDevicePath().getLast());
        Long crcNow = calcCRCOfMeAndMyDescendents();

        // A block that has never had a CRC stored counts as unchanged.
        if (crcOld == null) {
            return true;
        }

        if (crcNow == null) {
            return true;
        }

        return crcOld.equals(crcNow);
    }

    protected APoint2D getSubstrateLoc() {
        DevicePath dp = devicePath;
        // This is the origin of the substrate path, taken relative to this block's own path.
        DevicePath substratePath = dp.pathToSubstrate();
        substratePath = substratePath.getRelativePath(dp);

        return substratePath.getOrigin();
    }
}

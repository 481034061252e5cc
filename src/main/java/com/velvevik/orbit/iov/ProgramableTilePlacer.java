/*
 * Loads programmable tile rules from an XML document stored on the device's substrate, and applies
 * a named rule to turn a partition's child blocks into a decorated die layout. transform is the
 * entry point: it records the parent block and its personality, prepares a child BeanShell
 * interpreter, then either runs a script decorator or hands the rule to TemplateTransform.
 * Attribute values in rules are evaluated through that interpreter by getComputedAttributField, so
 * transform must run before addDecoration, fillWithSpares or connectUp, which also rely on the
 * recorded parent block and personality. Decorations are marked with the DECORATOR source type,
 * which is how alreadyDecorated detects a decorated view and how untransform removes the
 * decorations.
 */
package com.velvevik.orbit.iov;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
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
import com.velvevik.acl.optimizer.BinPacking;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Stores the model for the rules to decorate a partition with spares and covers thereby turning an
 * Inouput view into a Die view.
 */
public class ProgramableTilePlacer {
    /**
     * Root of the parsed tile rule document; stays null when the substrate has no
     * "IOView.PTilesXML" value, and every lookup then returns null or an empty list.
     */
    protected Element mRootElement = null;
    /**
     * Counter for spare suffixes: each spare placed by fillWithSpares takes the next number,
     * giving names like "_dummy_0", "_dummy_1" across all calls on this instance.
     */
    int nextSpare = 0;
    /**
     * Block being decorated, set by transform; addDecoration copies its side and uses it as the
     * parent of every new cover block.
     */
    IOViewBlock parentBlock = null;
    /**
     * Personality found for the parent's interface in transform; addDecoration assigns each new
     * device to it when present.
     */
    Optional<Personality> parentPersonality;
    /**
     * Child interpreter created per rule in transform, holding "parent" and "transformname" and
     * anything the rule's initFunction defines; all computed attributes are evaluated in it.
     */
    Interpreter interpreter;

    /**
     * Reads the rule XML from the substrate; when the device has no substrate, the device and its
     * template are dumped to the log and the placer is left with no rules.
     */
    public ProgramableTilePlacer(Device d) {
        Substrate s = d.getSubstrate();
        if (s == null) {
            ALog.logError("Device '%s' has no substrate.", d.toString());
            d.zDumpToLog("  ");
            DeviceTemplate dt = d.getTemplate();
            if (dt == null) {
                ALog.logError("The device has a null template.");
            } else {
                dt.zDumpToLog("  ");
            }
        }
        String xml = s == null ? null : (String) s.getValue("IOView.PTilesXML", String.class);
        if (xml == null) {
            mRootElement = null;
            return;
        }
        ALog.logInfo("Programable tile definitions loaded");
        // String.getBytes uses the platform default charset, so the stored XML is parsed in that
        // encoding.
        byte[] currentXMLBytes = xml.getBytes();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(currentXMLBytes);
        mRootElement = AXDomUtil.getDocumentElement(byteArrayInputStream);
    }

    /**
     * Selects a singular entry for a program tile
     */
    public String getDescriptionOfProgramableTile(String programableTileName) {
        // Searches every ProgramableTiles element for a child whose "name" equals the argument;
        // with duplicate names findAny may return either, and a matching tile without a
        // description yields the empty string.
        if (mRootElement != null) {
            return (String) AXDomUtil.getChildElems(mRootElement).stream()
                    .filter(e -> e.getNodeName().equals("ProgramableTiles"))
                    .flatMap(e -> AXDomUtil.getChildElems(e).stream())
                    .filter(e -> e.getAttribute("name").equals(programableTileName))
                    .findAny()
                    .map(e -> e.getAttribute("description"))
                    .orElse(null);
        }
        return null;
    }

    /**
     * Lists the names of all program tiles
     */
    public List<String> getProgramableTileNames() {
        // Collects names of all children of every ProgramableTiles element, dropping children with
        // an empty name attribute, in document order.
        if (mRootElement != null) {
            return (List<String>) AXDomUtil.getChildElems(mRootElement).stream()
                    .filter(e -> e.getNodeName().equals("ProgramableTiles"))
                    .flatMap(e -> AXDomUtil.getChildElems(e).stream())
                    .map(e -> e.getAttribute("name"))
                    .filter(s -> s != null && !s.isEmpty())
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Same lookup as getDescriptionOfProgramableTile but returns the whole rule element, or null
     * when no rule or no document exists.
     */
    protected Element getTileRule(String ofName) {
        if (mRootElement != null) {
            return AXDomUtil.getChildElems(mRootElement).stream()
                    .filter(e -> e.getNodeName().equals("ProgramableTiles"))
                    .flatMap(e -> AXDomUtil.getChildElems(e).stream())
                    .filter(e -> e.getAttribute("name").equals(ofName))
                    .findAny()
                    .orElse(null);
        }
        return null;
    }

    /**
     * An absent attribute reads as the empty string and yields null. A value starting with "=" is
     * an expression: "=2*3" evaluates to "6", and an evaluation error is logged and gives null.
     * Any other value is also tried as an expression, e.g. "1.5" returns "1.5", but on an error
     * the raw text is returned unchanged. When evaluation produces null, the text that was
     * evaluated is returned.
     */
    String getComputedAttributField(Element e, String fieldName) {
        String attribute = e.getAttribute(fieldName);
        if (!attribute.isEmpty()) {
            if (attribute.startsWith("=")) {
                attribute = attribute.substring(1);
                try {
                    Object o = interpreter.eval(attribute);
                    if (o == null) {
                        return attribute;
                    }
                    return o.toString();
                } catch (EvalError e1) {
                    ALog.logError(e1);
                    return null;
                }
            } else {
                try {
                    Object o = interpreter.eval(attribute);
                    if (o == null) {
                        return attribute;
                    }
                    return o.toString();
                } catch (EvalError e1) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Snaps a single length by snapping the point (u, u) and keeping the X coordinate.
     */
    protected long toManufacturingGrid(long u) {
        return toManufacturingGrid(new APoint2D(u, u)).getX();
    }

    /**
     * Without a "Manufacturing Grid" named grid on the current IOView's substrate, or when that
     * grid has no AGrid, the point is returned unchanged.
     */
    protected APoint2D toManufacturingGrid(APoint2D u) {
        Substrate substrate = IOView.theIOView.getSubstrate();
        NamedGrid ng = NamedGrid.get(substrate, "Manufacturing Grid");
        AGrid grid = null;
        if (ng != null) {
            grid = ng.getGrid();
        }
        if (grid == null) return u;
        return grid.snapToGrid(u);
    }

    /**
     * Applies the rule's gap, inset and orient attributes to a block. Values are in user units and
     * converted with the design's unit, then gap and inset are snapped to the manufacturing grid,
     * logging any change. ignoreGap skips both the gap and restartGap.
     */
    protected void updateBlockWithAdjusts(IOViewBlock bp, Element e, boolean ignoreGap, int pass) {
        Db db = OrbitIO.getCurDb();
        if (e != null) {
            Design currentDesign = Design.getDesign(db);
            Unit unit = currentDesign.getUnit();
            if (!ignoreGap) {
                String gapS = getComputedAttributField(e, "gap");
                if (gapS != null) {
                    // The computed value must parse as a double; a non-numeric result makes
                    // parseDouble throw.
                    Double result = Double.parseDouble(gapS);
                    bp.gap = unit.fromUser(result);
                    long snappedGap = toManufacturingGrid(bp.gap);
                    if (bp.gap != snappedGap) {
                        ALog.logInfo("Snapping gap from" + unit.toUser(bp.gap) + " to " + unit.toUser(snappedGap));
                        bp.gap = snappedGap;
                    }
                }
                if (pass > 0) {
                    // gap adjustments only get applied in further passes, not the first
                    String restartGap = getComputedAttributField(e, "restartGap");
                    if (restartGap != null) {
                        Double result = Double.parseDouble(restartGap);
                        // restartGap is added on top of the already snapped gap and is not itself
                        // snapped, e.g. gap 2.0 plus restartGap 0.5 gives 2.5 user units on pass 1
                        // and later.
                        bp.gap += unit.fromUser(result);
                    }
                }
            }
            // TODO recalculate the insets
            String insetS = getComputedAttributField(e, "inset");
            if (insetS != null) {
                Double result = Double.parseDouble(insetS);
                bp.inset = unit.fromUser(result);
                long snappedInset = toManufacturingGrid(bp.inset);
                if (bp.inset != snappedInset) {
                    ALog.logInfo("Snapping inset from" + unit.toUser(bp.inset) + " to " + unit.toUser(snappedInset));
                    bp.inset = snappedInset;
                }
            }
            String orient = getComputedAttributField(e, "orient");
            if (orient != null) {
                // The orient text must match a DefTransform constant name exactly, or valueOf
                // throws IllegalArgumentException.
                bp.defaultXform = DeviceTemplate.DefTransform.valueOf(orient);
            }
        }
    }

    /**
     * Builds a cover block for templateName under parentBlock. Its name is the rule's computed
     * "name", or templateName_suffix when there is no rule or no name. The template's
     * "tech.default_transform" sets its orientation before the rule adjusts gap, inset and orient.
     * The device is then created, optionally wired, assigned to the parent personality and marked
     * as a decorator. Returns null when the template is missing from the substrate.
     */
    protected IOViewBlock addDecoration(String templateName, String suffix, Element e, int passOfRule) {
        String name = templateName + "_" + suffix;
        if (e != null) {
            name = getComputedAttributField(e, "name");
            if (name == null) {
                name = templateName + "_" + suffix;
            }
        }
        IOViewBlock bp = new IOViewBlock(name);
        bp.byTemplate = true;
        bp.template = DeviceTemplate.getDeviceTemplate(IOView.theIOView.getSubstrate(), templateName);
        if (bp.template == null) {
            ALog.logError("Can not find a template named " + templateName);
            return null;
        }
        bp.side = parentBlock.side;
        bp.parent = parentBlock;
        bp.setParentElement(e);
        bp.iAmACover = true;
        DeviceTemplate.DefTransform defaultTransform = (DeviceTemplate.DefTransform) bp.template.getValue("tech.default_transform");
        if (defaultTransform !=null ) {
            bp.setDefaultXForm(defaultTransform);
        }
        updateBlockWithAdjusts(bp, e, false, passOfRule);
        bp.makeDbDevice();
        if (e != null) {
            // Any value containing "true" in any case, e.g. "True", maps each pin of the new
            // device to a default IOPAD net name built from the parent's name, the device name and
            // the template's IO ports.
            String doNets = getComputedAttributField(e, "generateNets");
            if (doNets != null && doNets.toLowerCase().contains("true")) {
                List<PinTemplate> ioPorts = bp.devicePath.getLast().getTemplate().getIOPorts();
                String interfaceName = bp.getParent().getName();
                for (PinInstance pi : bp.devicePath.getLast().getPins()) {
                    PinTemplate dtp = pi.getPinTemplate();
                    String netName = IOView.createDefaultNetNameForIOPAD(interfaceName, bp.devicePath.getLast().getName(), dtp, ioPorts);
                    if (netName != null) {
                        NetMap.mapThroughPath(bp.devicePath, pi, netName);
                    }
                }
            }
            // A "net" attribute ties one pin to that net name: the pin named by "pin" if it
            // exists, otherwise an IOPAD pin of the template.
            String netName = getComputedAttributField(e, "net");
            if (netName != null) {
                DeviceTemplate template = bp.devicePath.getLast().getTemplate();
                PinTemplate pin = null;
                // look for a pin wih name
                String pinName = getComputedAttributField(e, "pin");
                if (pinName != null) {
                    pin = (PinTemplate) template.getPins().stream()
                            .filter(p -> p.getName().equals(pinName))
                            .findAny().orElse(null);
                }
                // look for first IOPAD pin
                if (pin == null) {
                    pin = (PinTemplate) template.getPins().stream()
                            .filter(p -> p.getType() == PinTemplate.Type.IOPAD)
                            .findAny().orElse(null);
                }
                if (pin != null) {
                    // When the chosen template pin has no real net yet, one is created on the
                    // template so there is a net to map up the device path.
                    if (pin.getNet().isUnused()) {
                        Net net = Net.create(template, pinName);
                        pin.setNet(net);
                    }
                    Net net = pin.getNet();
                    NetMap.mapThroughPath(bp.devicePath, net, netName);
                } else {
                    ALog.logWarn("For net:%s, could not find pin of name:%s or IOPAD type", netName, pinName);
                }
            }
        }
        if (parentPersonality.isPresent()) {
            bp.devicePath.getLast().assignToPersonality(parentPersonality.get());
        }
        // The DECORATOR source type is what alreadyDecorated, untransform and markAsUndecorated
        // test for.
        bp.devicePath.getLast().setSourceType(Device.SourceType.DECORATOR);
        return bp;
    }

    /**
     * Reverses a decoration: decorator devices are deleted from the database and dropped, the
     * remaining blocks get gap, inset and decoration pass reset, and are sorted back into the
     * order recorded by userTransform.
     */
    public List<IOViewBlock> untransform(List<IOViewBlock> input, String transformName) {
        List<IOViewBlock> output = new ArrayList<>();
        for (IOViewBlock b: input) {
            Device d = b.getDevicePath().getLast();
            if (d.getSourceType() == Device.SourceType.DECORATOR) {
                d.deleteFromDb(false, false);
            } else {
                b.setGap(0);
                b.setInset(0);
                b.setDecorationPass(-1);
                output.add(b);
            }
        }
        Collections.sort(output, new DeviceOrderSorter());
        return output;
    }

    /**
     * Orders blocks by the index IOView stores on each block's device, as set in userTransform
     * before the decorator runs.
     */
    public static class DeviceOrderSorter implements Comparator<IOViewBlock> {

        @Override
        public int compare(IOViewBlock first, IOViewBlock second) {
            int order1 = IOView.getOrder(first.getDevicePath().getLast());
            int order2 = IOView.getOrder(second.getDevicePath().getLast());
            return order1 - order2;
        }
    }

    /**
     * Keeps every block but relabels decorator devices as UNKNOWN with pass -1, so
     * alreadyDecorated no longer treats the view as decorated while the devices stay in the
     * database.
     */
    public List<IOViewBlock> markAsUndecorated(List<IOViewBlock> input, String transformName) {
        List<IOViewBlock> output = new ArrayList<>();
        for (IOViewBlock b: input) {
            Device d = b.getDevicePath().getLast();
            if (d.getSourceType() == Device.SourceType.DECORATOR) {
                b.setDecorationPass(-1);
                d.setSourceType(Device.SourceType.UNKNOWN);
            }
            output.add(b);
        }
        return output;
    }


    /**
     * Fills leftover width wLeft with spare cells chosen by 1D bin packing. Each spare rule
     * contributes its template's default-orientation width. Every spare in the solution becomes a
     * decorator block named template_dummy_N, appended to output and addedBlocks, with the owning
     * rule e appended to addedElements so both lists stay index-aligned. Returns true when there
     * is nothing to fill, false on a missing template or when no packing fits.
     */
    protected boolean fillWithSpares(long wLeft, List<Element> spares, List<IOViewBlock> output, List<IOViewBlock> addedBlocks, List<Element> addedElements, Element e, int passOfRule) {
        if (wLeft > 0 && !spares.isEmpty()) {
            BinPacking bp = new BinPacking();
            bp.set1DSpace(wLeft);
            for (Element s : spares) {
                String spareName = getComputedAttributField(s, "template");
                if (spareName == null) {
                    ALog.logWarn("No Spare Template specified ");
                    return false;
                }
                DeviceTemplate spareT = DeviceTemplate.getDeviceTemplate(IOView.theIOView.getSubstrate(), spareName);
                if (spareT != null) {
                    long thisW = getWidthOfThisSpare(spareT);
                    bp.add1DBlock(s, thisW);
                } else {
                    ALog.logWarn("can not find a template named " + spareName);
                    return false;
                }
            }
            ArrayList<Object> spareList = bp.solve1D();
            if (spareList != null) {
                for (Object o : spareList) {
                    Element s = (Element) o;
                    // The solution holds the spare rule elements passed to add1DBlock, so their
                    // template is evaluated again here to build each block.
                    String spareName = getComputedAttributField(s, "template");
                    if (spareName == null) {
                        ALog.logWarn("No Spare Template specified ");
                        return false;
                    }
                    String suffix = "dummy_" + (nextSpare++);
                    // The spare is created with no rule element, so it gets no gap, inset, orient
                    // or net attributes from the spare definition.
                    IOViewBlock b = addDecoration(spareName, suffix, null, passOfRule);
                    output.add(b);
                    // The final name overrides the one addDecoration chose, on both the block and
                    // its device.
                    String name = b.getTemplateName() + "_" + suffix;
                    b.setDesiredName(name);
                    b.devicePath.getLast().setName(name);
                    b.setDecorationPass(passOfRule);
                    addedBlocks.add(b);
                    addedElements.add(e);
                }
                return true;
            } else {
                ALog.logInfo("Can not fill a gap of width " + wLeft + " with the defined spares");
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any block's device carries the DECORATOR source type.
     */
    protected static boolean alreadyDecorated(List<IOViewBlock> input) {
        return input.stream().anyMatch(b -> {
            return b.devicePath.getDevice().getSourceType() == Device.SourceType.DECORATOR;
        });
    }

    /**
     * Returns the device's pins that are IO ports of its template, sorted by location. The
     * device's rotation and mirror are switched to the block's default transform for the sort and
     * then restored, so the order reflects the default orientation rather than the current one.
     */
    protected static ArrayList<PinInstance> getExternalPins(IOViewBlock block) {
        Device d = block.devicePath.getLast();
        ArrayList<PinInstance> ports = new ArrayList<>();
        DeviceTemplate dt = d.getTemplate();
        Set<PinTemplate> templateIOPorts = new HashSet<>(dt.getIOPorts());
        for (PinInstance ioPort : d.getPins()) {
            PinTemplate dtp = ioPort.getPinTemplate();
            if (templateIOPorts.contains(dtp)) {
                ports.add(ioPort);
            }
        }
        float rot = d.getRotate();
        boolean m = d.getMirror();
        d.setRotate(block.defaultXform.getRot());
        d.setMirror(block.defaultXform.getMirror());
        Collections.sort(ports,  PinInstance.CompareLocation);
        d.setRotate(rot);
        d.setMirror(m);
        return ports;
    }

    /**
     * Walks blocks from startElement, flattening each block's sorted external pins into one list,
     * and returns entry nth. With two pins per block and nth 3, this is the second block's second
     * pin. The walk stops with null once it reaches a block owned by a different rule after blocks
     * of contextElement have been seen, so a slot never borrows pins from another rule's block.
     */
    protected static HierPin getExternalPort(List<IOViewBlock> blocks, int startElement, int nth, Element contextElement) {
        boolean seenMyContext = false;
        List<HierPin> pathports = new ArrayList<>();
        for (int j = startElement; j < blocks.size(); j++) {
            // get a list of external ports in the start element.
            IOViewBlock block = blocks.get(j);
            if (block.getParentElement() != null && block.getParentElement() == contextElement) {
                seenMyContext = true;
            }
            if (block.getParentElement() != null && block.getParentElement() != contextElement && seenMyContext) {
                return null;
            }
            ArrayList<PinInstance> externalPins = getExternalPins(block);
            for (int pIndex = 0; pIndex < externalPins.size(); pIndex++) {
                HierPin dpp = new HierPin(block.devicePath, externalPins.get(pIndex));
                pathports.add(dpp);
            }
            if (pathports.size() > nth) {
                return pathports.get(nth);
            }
        }
        return null;

    }

    /**
     * With "prependInterfaceName" containing "yes" or "true", the parent interface name is
     * prefixed: interface "IF0" and net "CLK" give "IF0_CLK", while "IF0_CLK" is left as is.
     * blocks must be non-empty.
     */
    protected String developInterfaceNetName(List<IOViewBlock> blocks, Element thisConnection, String netName) {
        String prePendName = "";
        String prePendInterfaceName = getComputedAttributField(thisConnection, "prependInterfaceName");
        if (prePendInterfaceName != null) {
            if (!prePendInterfaceName.isEmpty() && (prePendInterfaceName.contains("yes") || prePendInterfaceName.contains("true"))) {
                String interfaceName = blocks.get(0).getParent().getName();
                if (!netName.startsWith(interfaceName)) {
                    prePendName = interfaceName+"_";
                }
            }
        }
        return prePendName + netName;
    }

    /**
     * Wires nets between blocks according to Connection or SlotConnection children of each rule;
     * blocks and elements are index-aligned. Direct Connection children form one slot; otherwise
     * each SlotConnection forms a slot. Slot k starts from the k-th external pin counted from
     * block i, and the number of distinct source devices decides how far i advances.
     */
    protected void connectUp(List<IOViewBlock> blocks, List<Element> elements) {
        // connect up the blocks - employ a brute force solution
        for (int i = 0; i < elements.size(); ) {
            Element e = elements.get(i);
            // Holds the connection elements belonging to one source pin slot.
            class SlotConnection {
                ArrayList<Element> connections = new ArrayList<>();
            };
            ArrayList<SlotConnection> slotConnections = new ArrayList<>(); // a place to link up all the slot connections
            SlotConnection sc = new SlotConnection();
            boolean foundSingle = false;
            for (Element e1 : AXDomUtil.getChildElems(e)) {
                if (e1.getNodeName().equals("Connection")) {
                    sc.connections.add(e1);
                    foundSingle = true;
                }
            }
            if (!foundSingle) {
                for (Element e1 : AXDomUtil.getChildElems(e)) {
                    if (e1.getNodeName().equals("SlotConnection")) {
                        sc = new SlotConnection();
                        slotConnections.add(sc);
                        for (Element e2 : AXDomUtil.getChildElems(e1)) {
                            sc.connections.add(e2);
                        }
                    }
                }
            } else {
                slotConnections.add(sc);
            }
            int numberUniqueBlocks = 0;
            Device lastDevice = null;
            for (int slot = 0; slot < slotConnections.size(); slot++) {
                // Slot number doubles as the pin index, so slots walk through external pins across
                // consecutive blocks of the same rule.
                HierPin fromDevicePathPort = getExternalPort(blocks, i, slot,  e);
                ArrayList<Element> thisSlotConnections = slotConnections.get(slot).connections;
                // check for an explicit description of the single from pin
                boolean lookingForASpecificFromPin = thisSlotConnections.get(0).hasAttribute("fromPin");
                if (fromDevicePathPort != null || lookingForASpecificFromPin) {
                    PinInstance fromPort = null;
                    DevicePath fromDevicePath = null;
                    if (fromDevicePathPort == null) {
                        // use the element's device  path
                        fromDevicePath = blocks.get(i).devicePath;
                    } else {
                        fromPort = fromDevicePathPort.getPin();
                        fromDevicePath = fromDevicePathPort.getPath();
                    }
                    // Counts each change of source device, e.g. four slots spread over two blocks
                    // give two, so the outer loop later skips both blocks.
                    if (lastDevice != fromDevicePath.getLast()) {
                        numberUniqueBlocks++; // we are connecting from a new block on the left
                    }
                    lastDevice = fromDevicePath.getLast();
                    for (int c = 0; c < thisSlotConnections.size(); c++) {
                        Element thisConnection = thisSlotConnections.get(c);
                        // A fromPin on an individual connection overrides the slot's external pin
                        // for that connection only.
                        String specifiedPinName = getComputedAttributField(thisConnection, "fromPin");
                        if (specifiedPinName != null && !specifiedPinName.isEmpty()) {
                            fromPort = fromDevicePath.getLast().getPinByName(specifiedPinName);
                            if (fromPort == null) {
                                ALog.logError("A pin " + specifiedPinName + " was explicitly specifed on " + fromDevicePath.getLast().getTemplate().getName() + " and can not be found");
                                continue;  // skip to the next connection
                            }
                        } else {
                            if (fromPort == null) {
                                ALog.logError("Can not find an external pin on " + fromDevicePath.toString());
                                continue;  // skip to the next connection
                            }
                        }
                        Personality pPers = fromPort.getPersonality();
                        String toDeviceName = getComputedAttributField(thisConnection, "device");
                        String toPinName = getComputedAttributField(thisConnection, "pin");
                        DevicePath toDevicePath = null;
                        PinInstance toPinInstance = null;
                        // The target is the block whose rule's computed "name" equals "device" and
                        // whose template has a pin named "pin"; the first such block is used.
                        for (int j = 0; j < elements.size(); j++) {
                            Element ej = elements.get(j);
                            String thisName = getComputedAttributField(ej, "name");
                            if (thisName != null && toDeviceName != null && thisName.equals(toDeviceName)) {
                                if (toPinName != null) {
                                    toDevicePath = blocks.get(j).getDevicePath();
                                    PinTemplate dtp = toDevicePath.getLast().getTemplate().getPinByName(toPinName);
                                    if (dtp != null) {
                                        toPinInstance = toDevicePath.getLast().getPinByName(toPinName);
                                        break;
                                    }
                                }
                            }
                        }
                        if (toDevicePath != null) {
                            if (toPinInstance != null && fromPort != null) {
                                String netName = getComputedAttributField(thisConnection, "net");
                                if (netName == null) {
                                    // determine the name of the top most net and use it for both sides
                                    Net n = NetMap.getTopmostNet(fromPort.getNet(), fromDevicePath);
                                    if (n.getDeviceTemplate() != IOView.theIOView.getRootDevicePath().getDeviceTemplate()) {
                                        netName = developInterfaceNetName(blocks, thisConnection, n.getName());
                                    } else {
                                        netName = n.getName();
                                        NetMap.mapThroughPath(toDevicePath, toPinInstance, netName);
                                    }
                                } else {
                                    netName = developInterfaceNetName(blocks, thisConnection, netName);
                                    NetMap.mapThroughPath(fromDevicePath, fromPort, netName);
                                    NetMap.mapThroughPath(toDevicePath, toPinInstance, netName);
                                }
                                // The target pin takes on the source pin's personality so both
                                // ends belong to the same one.
                                if (pPers != null) {
                                    toPinInstance.assignToPersonality(pPers);
                                }
                            } else {
                                ALog.logError("Looking for a pin  named " + toPinName + " but can't find it on " + toDevicePath.toString());
                            }
                        } else {
                            ALog.logError("Looking for a block named " + toDeviceName + " but can't find it");
                        }
                    }
                }
            }
            // Rules that produced no source device still advance by one so the loop always moves
            // forward.
            if (numberUniqueBlocks == 0) {
                // no nets connected to this
                i++;
            } else {
                i+=numberUniqueBlocks; // jump this number of spaces as we have connected up the entire fan-in.
            }
        }
    }


    /**
     * Records each child's position as its order, then runs the named script decorator in the Cp
     * interpreter: the function transformName() builds an IOViewDecorator, which is given the
     * parent, decorated, and asked for its output. Returns null when any script step fails.
     */
    protected ArrayList<IOViewBlock> userTransform(IOViewBlock parent, String transformName) {
        ArrayList<IOViewBlock> output = null;
        // assign every child of parent its order in the list
        int i = 0;
        for (IOViewBlock c :parent.children) {
            IOView.setOrder(c.devicePath.getLast(), i++);
        }
        try {
            Cp.getCp().getInterpreter().set("parent", parent);
            Cp.exec("com.velvevik.orbit.iov.IOViewDecorator iovd = %s()", transformName);
            Cp.exec("iovd.setParent(parent)");
            Cp.exec("iovd.decorate();");
            output = (ArrayList<IOViewBlock>) Cp.exec("iovd.getOutput()");
        } catch (EvalError e) {
            ALog.logError(e);
        }
        return output;
    }

    /**
     * Checks the parent's children for decorator devices.
     */
    public boolean alreadyDecorated(IOViewBlock parent) {
        List<IOViewBlock> input = parent.children;
        return alreadyDecorated(input);
    }

    /**
     * Width a block takes along its side: its gap plus its horizontal extent under the default
     * transform, e.g. gap 2 and extent 10 give 12.
     */
    protected long getWidthOfThisBlock(IOViewBlock b) {
        long w = b.getGap();
        long horizontalExtent = b.defaultXform.getHorizontalExtent(b.getWidth(), b.getHeight());
        return w + horizontalExtent;
    }
    /**
     * Like getWidthOfThisBlock but measures the extent from the device template's bounding box.
     */
    protected long getWidthOfThisDevice(IOViewBlock b) {
        long w = b.getGap();
        Device d = b.getDevicePath().getLast();
        ARect tbb = d.getTemplate().getBB();
        long horizontalExtent = b.defaultXform.getHorizontalExtent(tbb.width(), tbb.height());
        return w + horizontalExtent;
    }

    /**
     * Spares have no gap, so their width is the template bounding box extent under the template's
     * default transform, or under N when none is set.
     */
    protected long getWidthOfThisSpare(DeviceTemplate dt) {
        long w = 0;
        DeviceTemplate.DefTransform defaultTransform = (DeviceTemplate.DefTransform) dt.getValue("tech.default_transform");
        if (defaultTransform == null) {
            defaultTransform = DeviceTemplate.DefTransform.N;
        }
        ARect tbb = dt.getBB();
        long horizontalExtent = defaultTransform.getHorizontalExtent(tbb.width(), tbb.height());
        return w + horizontalExtent;
    }
    /**
     *
     * @param parent
     * @param transformName
     * @return null if the view is already a decorated view OR the list of blocks corresponding
     * to the str tile
     */
    public List<IOViewBlock> transform(IOViewBlock parent, String transformName) {
        // Returns null when the children already contain decorators, when no rule has this name,
        // or when the rule's type is neither "script" nor contains "Template".
        List<IOViewBlock> input = parent.children;
        if (alreadyDecorated(input)) {
            return null;
        }
        // These fields must be set before any decoration is created, since addDecoration reads
        // both.
        parentBlock = parent;
        String persName = IOView.getPersonalityNameForInterface(parent.getDevicePath());
        parentPersonality = Personality.getPersonality(parent.getDie().getTemplate(), Personality.Type.DEVICE, persName);
        // get the prog tile rule
        Element e = getTileRule(transformName);
        if (e != null) {
            // A fresh child interpreter per call keeps one rule's script variables from leaking
            // into the next transform.
            interpreter = Cp.getCp().createChildInterpreter();
            try {
                interpreter.set("parent", parent);
                interpreter.set("transformname", transformName);
            } catch (EvalError e3) {
                ALog.logError(e3);
            }
            // The initFunction runs before the rule is applied, so variables it defines are
            // visible to later computed attributes; failures are logged and the transform
            // continues.
            String initScript = e.getAttribute("initFunction");
            if (initScript != null) {
                try {
                    interpreter.eval(initScript);
                } catch (EvalError e2) {
                    ALog.logError(e2);
                }
            }
            String type = e.getAttribute("type");
            if (type.equals("script")) {
                // Script rules use the Cp interpreter with the rule's "instantiate" function, not
                // the child interpreter.
                return userTransform(parent, e.getAttribute("instantiate"));
            } else if (type.contains("Template")) {
                Unit unit = Design.getUnit(OrbitIO.getCurDb());
                TemplateTransform tt = TemplateTransform.newInstance(this, e, unit, parentPersonality.get());
                return tt.apply(parent, input);
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring match with "yes"/"true" tested first: "Yes" gives true, "NO" or
     * "none" gives false, "maybe" or an absent attribute gives null.
     */
    protected Boolean getBooleanFieldValue(Element e, String field) {
        String bfield = getComputedAttributField(e, field);
        if (bfield == null) return null;
        if (bfield.toLowerCase().contains("yes") || bfield.toLowerCase().contains("true")) {
            return true;
        } else if (bfield.toLowerCase().contains("no") || bfield.toLowerCase().contains("false")) {
            return false;
        }
        return null;
    }
}

/*
 * Finds ports on the two devices joined by each contact layer that have no physically overlapping
 * partner port on the other device. For each contact layer, CandidateContactPortInfo moves every
 * port shape on the two contact layers into world coordinates, keeps those that lie over the other
 * device's bounding box, and pairs side-A ports with side-B ports whose bounds overlap. Paired
 * ports become validated results, and candidates left unpaired become violations that carry only
 * their own side. A violation can later report itself fixed through a pin-map contact or a
 * recursive physical search down the contact device's hierarchy.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PortContactCheck extends PinMapCheck.Check {
    public PortContactCheck(Db db) {
        super(db);
        mName = "Pin Contact";
        mCheckType = PinMapCheck.CheckType.PORT_CONTACT;
    }
    @Override
    public void execute() {
        checkPortPhysicalContact();      
    }
    
    private void checkPortPhysicalContact(){
      // Each contact layer is checked on its own, and all results build up in the inherited
      // mViolations and mValidations lists.
      getContactLayers().forEach(contactLayer->{
            checkPortPhysicalContact(contactLayer);
            ALog.logDebug("Port contact checking complete for %s.", contactLayer);
      });
    }
    
    private void checkPortPhysicalContact(ContactLayer contactLayer){
        CandidateContactPortInfo mContactPortInfo = new CandidateContactPortInfo(contactLayer);
        List<PortMap> portMaps = mContactPortInfo.getContactPortMaps();
        // Holds every port that appears in any pair, on either side, so the loops below can test
        // whether a candidate found a partner.
        final Set<HierInst<PortTemplate>> portMapPorts = portMaps.stream().flatMap(pm->Stream.of(pm.getPortA(), pm.getPortB())).distinct().collect(Collectors.toSet());
        // A side-A candidate with no partner becomes a violation whose port B is null;
        // PortContactResult uses that null to tell which side the port is on.
        mContactPortInfo.portWorldGeoms1.stream().forEach(portGeom->{
            HierInst<PortTemplate> portA = HierInst.create(portGeom.devicePath, portGeom.port);
            if (!portMapPorts.contains(portA)) {
                mViolations.add(new PortContactViolation( new PortMap(contactLayer, portA, null) ) );
            }
        });
        // Mirror of the loop above: an unpaired side-B candidate is stored with port A null.
        mContactPortInfo.portWorldGeoms2.stream().forEach(portGeom->{
            HierInst<PortTemplate> portB = HierInst.create(portGeom.devicePath, portGeom.port);
            if (!portMapPorts.contains(portB)) {
                mViolations.add(new PortContactViolation( new PortMap(contactLayer, null, portB ) ) );
            }
        });
        // Each pair gives one validated result, so a port that overlaps two partners is reported
        // twice.
        portMaps.stream().forEach(pm->{
            mValidations.add(new PortContactResult(pm, true) );
        });
    }
    
    /**
     * Pairs two hierarchical ports joined across one contact layer; in a violation one of the two
     * ports is null.
     */
    public static class PortMap {
        ContactLayer contactLayer;
        HierInst<PortTemplate> portA, portB;
        public PortMap(ContactLayer contactLayer, HierInst<PortTemplate> portA, HierInst<PortTemplate> portB) {
            this.contactLayer = contactLayer;
            this.portA = portA;
            this.portB = portB;
        }

        public ContactLayer getContactLayer() {
            return contactLayer;
        }

        public HierInst<PortTemplate> getPortA() {
            return portA;
        }

        public HierInst<PortTemplate> getPortB() {
            return portB;
        }
    }
    /**
     * All work runs in the constructor, so the getters only read lists that are already built.
     */
    public static class CandidateContactPortInfo {
        ContactLayer mContactLayer;
        /**
         * Each list keeps only the shapes that lie over the other device's bounding box, sorted by
         * port location; the matching Binner holds every shape on that side.
         */
        List<PortWorldGeom> portWorldGeoms1, portWorldGeoms2;
        Binner<PortWorldGeom> portWorldGeomIndex1 = new Binner(), portWorldGeomIndex2 = new Binner();
        List<PortMap> mContactPortMaps = null;
        
        public CandidateContactPortInfo(ContactLayer contactLayer) {

            mContactLayer = contactLayer;

            // These transforms map each device's local coordinates into the owner's world
            // coordinates.
            AffineTransform deviceWorldXform1 = contactLayer.getDevicePathA().getTransform();
            AffineTransform deviceWorldXform2 = contactLayer.getDevicePathB().getTransform();

            // Only the bounds of these transformed boxes are used below, as a coarse filter for
            // candidates.
            AGeom geomDevice1 = contactLayer.getDevicePathA().getDeviceTemplate().getBB()
                    .transform(deviceWorldXform1);
            AGeom geomDevice2 = contactLayer.getDevicePathB().getDeviceTemplate().getBB()
                    .transform(deviceWorldXform2);

            // Index device 1 ports first, keeping those that lie within device 2's bounds.
            portWorldGeomIndex1.setWorld(contactLayer.getOwner().getExtent());
            // Each shape is mapped from port coordinates through the port transform and then the
            // device path transform into world space. A port with several shapes on the layer
            // gives several entries.
            contactLayer.getPortOnContactLayerA().forEach(hierPort -> {
                for (LayerShape shape : hierPort.getSecond().getLayerShapesOnLayer(contactLayer.getContactLayerA())) {
                    AGeom worldGeom = shape.getGeom().transform(hierPort.getSecond().getTransform())
                            .transform(hierPort.getFirst().getTransform());
                    PortWorldGeom portWorldGeom = new PortWorldGeom(hierPort, worldGeom);
                    portWorldGeomIndex1.insert(portWorldGeom, worldGeom.getBounds());
                }
            });
            // The filter is rectangle against rectangle, so a shape near a corner of device 2's
            // box can pass without touching device 2's real outline.
            portWorldGeoms1 = portWorldGeomIndex1.intersects(geomDevice2.getBounds()).stream()
                    .collect(Collectors.toList());
            // Sorting uses compareTo, so the order follows port location.
            Collections.sort(portWorldGeoms1);

            // Index device 2 ports now.
            portWorldGeomIndex2.setWorld(contactLayer.getOwner().getExtent());
            contactLayer.getPortOnContactLayerB().forEach(hierPort -> {
                for (LayerShape shape : hierPort.getSecond().getLayerShapesOnLayer(contactLayer.getContactLayerB())) {
                    AGeom worldGeom = shape.getGeom().transform(hierPort.getSecond().getTransform())
                            .transform(hierPort.getFirst().getTransform());
                    PortWorldGeom portWorldGeom = new PortWorldGeom(hierPort, worldGeom);
                    portWorldGeomIndex2.insert(portWorldGeom, worldGeom.getBounds());
                }
            });
            // Same filter in reverse: side-B shapes are kept only where they lie over device 1's
            // bounds.
            portWorldGeoms2 = portWorldGeomIndex2.intersects(geomDevice1.getBounds()).stream()
                    .collect(Collectors.toList());
            Collections.sort(portWorldGeoms2);
            
            // This has to run after both indexes are filled, because it queries
            // portWorldGeomIndex2.
            mContactPortMaps = setContactPortMaps();
        }
        /**
         * For each side-1 candidate, queries the whole side-2 index with the candidate's bounding
         * rectangle, and every hit adds a pair. Matching uses bounding rectangles only, not
         * PortWorldGeom.intersects, and each shape hit adds its own PortMap, so the same two ports
         * can be paired more than once.
         */
        private List<PortMap> setContactPortMaps() {
            List<PortMap> contactPortMaps = new LinkedList<>();
            for (PortWorldGeom portGeom : portWorldGeoms1) {
                portWorldGeomIndex2.intersects(portGeom.worldGeom.getBounds()).forEach(portGeom2 -> {
                    contactPortMaps.add(new PortMap(mContactLayer, 
                            HierInst.create(portGeom.devicePath, portGeom.port), 
                            HierInst.create(portGeom2.devicePath, portGeom2.port)) );
                });
            }
            return contactPortMaps;
        }
        public List<PortMap> getContactPortMaps() {
            return mContactPortMaps;
        }
        /**
         * Two side-1 ports of the same pin collapse into one entry here because of distinct().
         */
        public Stream<HierInst<PinTemplate>> getCandidatePin1() {
            return portWorldGeoms1.stream().map(p -> HierInst.create(p.devicePath, p.getPinTemplate())).distinct();
        }
        /**
         * Picks the side-1 candidates whose pin instance equals the given one under
         * HierInst.equals.
         */
        public Stream<PortWorldGeom> getPortWorldGeom1(HierInst<PinTemplate> hierPin) {
            return portWorldGeoms1.stream().filter(p -> p.getHierPinT().equals(hierPin));
        }
        public List<PortWorldGeom> getPortWorldGeom1() {
            return portWorldGeoms1;
        }

        /**
         * Queries the full side-2 index, so the result can include side-2 shapes that lie outside
         * device 1's bounds.
         */
        public IterableIterator<PortWorldGeom> getIntersectGeom2(PortWorldGeom portGeom1) {
            return portWorldGeomIndex2.intersects(portGeom1.worldGeom.getBounds());
        }
    }
    /**
     * One shape of one port in world coordinates. Ordering looks only at the port's location, so
     * shapes of the same port compare equal.
     */
    public static class PortWorldGeom implements Comparable<PortWorldGeom> {
        private DevicePath    devicePath;
        private PortTemplate  port;
        private AGeom         worldGeom;

        PortWorldGeom(HierInst<PortTemplate> hierPort, AGeom worldGeom) {
            this(hierPort.getFirst(), hierPort.getSecond(), worldGeom);
        }

        PortWorldGeom(DevicePath devicePath, PortTemplate port, AGeom worldGeom) {
            this.devicePath = devicePath;
            this.port = port;
            this.worldGeom = worldGeom;
        }

        public APoint2D getWorldGeomCenter() {
            return this.getWorldGeomBounds().center();
        }

        public ARect getWorldGeomBounds() {
            return worldGeom.getBounds();
        }

        public PinTemplate getPinTemplate() {
            return port.getPinTemplate();
        }

        public DevicePath getPinPath() {
            return devicePath;
        }

        public HierInst<PinTemplate> getHierPinT() {
            return HierInst.create(devicePath, getPinTemplate());
        }

        public HierInst<PortTemplate> getHierPort() {
            return HierInst.create(devicePath, port);
        }

        /**
         * An exact geometric test, unlike the bounding-rectangle queries used for pairing.
         */
        public boolean intersects(PortWorldGeom portGeom) {
            // optimization -- when both are rectangles, a plain overlap test suffices
            if ((worldGeom instanceof ARect) && (portGeom.worldGeom instanceof ARect)) {
                ARect myRect = (ARect) worldGeom, otherRect = (ARect) portGeom.worldGeom;
                return myRect.overlaps(otherRect);
            }
            return worldGeom.intersects(portGeom.worldGeom);
        }

        @Override
        public int compareTo(PortWorldGeom o) {
            return port.getLoc().compareTo(o.port.getLoc());
        }
    }
    /**
     * Inner class, so it can only be created through a PortContactCheck. The reported port is port
     * A when that is set, and port B otherwise.
     */
    public class PortContactResult implements PinMapCheck.CheckResult {
        final protected PortMap portMap;
        protected String text;
        protected boolean isValidated;       
        PortContactResult(PortMap portMap, boolean isValidated ){
            this.portMap = portMap;
            this.isValidated = isValidated;
        }
        @Override
        public String getText() {
            // Built once and cached: the path's toString, the pin name and the port number joined
            // with dots; pin "G" and port 3 give "<path>.G.3".
            if(text==null) {
                text = String.format("%s.%s.%s", getPortPath().toString(),
                            getPin().getName(), getPort().getPortNum()); 
            }
            return text;
        }
        @Override
        public boolean isValidated() {
            return isValidated;
        }
        /**
         * True for side-A violations and for every validated pair, since a pair has both ports
         * set.
         */
        public boolean isPortA(){
            return portMap.getPortA()!=null;
        }
        public ContactLayer getContactLayer() {
            return portMap.getContactLayer();
         }
        public DevicePath getPortPath() {
            return portMap.getPortA()!=null? portMap.getPortA().getPath(): portMap.getPortB().getPath();
        }
        public HierInst<PortTemplate> getHierPort(){
            return portMap.getPortA()!=null? portMap.getPortA(): portMap.getPortB();
        }    
        public PortTemplate getPort() {
            return portMap.getPortA()!=null? portMap.getPortA().getSecond(): portMap.getPortB().getSecond();
        }
        public PinTemplate getPin(){
            return getPort().getPinTemplate();
        }
        /**
         * The contact device is the one opposite the reported port: a side-A port is checked
         * against device B, and a side-B port against device A.
         */
        protected DevicePath getContactDevPath() {
            if(isPortA()) return getDevPathB();
            return getDevPathA();
        }
        /**
         * Searches the template's pin index with the bounding box, and returns true as soon as any
         * port's bounds on the contact layer intersect. Otherwise it descends into each
         * overlapping child, mapping the geometry into that child's coordinates with the inverse
         * transform. The recursion stops where no children overlap.
         */
        protected boolean hasContactPort(DeviceTemplate devT, AGeom portbounds) {
            ARect bbInContactDev = portbounds.getBounds();
            Optional<PortTemplate> contactPort = devT.getPinSpatialIndex().intersects(bbInContactDev).stream()
                    .flatMap(pinT->pinT.getPortTemplates().stream())
                    .filter(portT->intersects(portbounds, portT)).findAny();
            if(contactPort.isPresent()) return true;
            return devT.getChildSpatialIndex().intersects(bbInContactDev).stream()
                .anyMatch(dev->{
                    DevicePath path = new DevicePath(dev);
                    return hasContactPort(dev.getTemplate(),
                            portbounds.transform(path.getInverseTransform()));
                });
        }
        /**
         * A port with no bounds on the contact layer counts as no contact.
         */
        protected boolean intersects(AGeom boundsInContactDev, PortTemplate portT) {
            ARect bounds = portT.getBounds(getPortContactLayer());
            return bounds!=null? bounds.intersects(boundsInContactDev):false;
        }
        /**
         * The layer the reported port sits on: if the contact device is A, the port belongs to B,
         * so B's contact layer is returned.
         */
        protected Layer getPortLayer() {
            return getContactLayer().getDevicePathA().equals(getContactDevPath())?
                    getContactLayer().getContactLayerB(): getContactLayer().getContactLayerA();
        }
        /**
         * The opposite choice to getPortLayer: the layer searched inside the contact device.
         */
        protected Layer getPortContactLayer() {
            return getContactLayer().getDevicePathA().equals(getContactDevPath())?
                    getContactLayer().getContactLayerA(): getContactLayer().getContactLayerB();
        }
        public DevicePath getDevPathA() {
            return getContactLayer().getDevicePathA();
        }
        public Layer getLayerA() {
            return getContactLayer().getContactLayerA();
        }
        public DevicePath getPinPathAFromOwner() {
            return portMap.getPortA() != null ? portMap.getPortA().getPath() : null ;
        }
        /**
         * Re-expresses the path relative to device A's template when it is rooted elsewhere; the
         * roots are compared by identity.
         */
        public DevicePath getPinPathAFromContactDev(){
            DevicePath pinPath = getPinPathAFromOwner();
            if(pinPath!=null && pinPath.getRoot()!=getDevPathA().getDeviceTemplate())
                return pinPath.getRelativePath(getDevPathA().getDeviceTemplate());
            return pinPath;
        }
        public PinTemplate getPinTA() {
            return portMap.getPortA() != null ? ((PortTemplate)portMap.getPortA().getSecond()).getPinTemplate() : null;
        }
        public PortTemplate getPortTA() {
            return portMap.getPortA() != null ? (PortTemplate)portMap.getPortA().getSecond() : null;
        }
        public DevicePath getDevPathB() {
            return portMap.getContactLayer().getDevicePathB();
        }
        public Layer getLayerB() {
            return portMap.getContactLayer().getContactLayerB();
        }
        public DevicePath getPinPathBFromOwner() {
            return portMap.getPortB() != null ? portMap.getPortB().getPath() : null ;
        }
        /**
         * Same as the side-A version, relative to device B's template.
         */
        public DevicePath getPinPathBFromContactDev(){
            DevicePath pinPath =  getPinPathBFromOwner();
            if(pinPath!=null && pinPath.getRoot()!=getDevPathB().getDeviceTemplate())
                return pinPath.getRelativePath(getDevPathB().getDeviceTemplate());
            return pinPath;
        }
        public PinTemplate getPinTB() {
            return portMap.getPortB() != null ? ((PortTemplate)portMap.getPortB().getSecond()).getPinTemplate() : null;
        }
        public PortTemplate getPortTB() {
            return portMap.getPortB() != null ? (PortTemplate)portMap.getPortB().getSecond() : null;
        }    
    }
    
    /**
     * Always built with isValidated false; only isFixed can later clear it.
     */
    public class PortContactViolation extends PortContactResult implements PinMapCheck.Violation {
        PortContactViolation(PortMap portMap) {
            super(portMap, false);
        }
        @Override
        public boolean isFixed(){
            // A port that is gone, detached from its database or no longer valid is treated as
            // fixed, since nothing is left to check.
            if( getHierPort().getSecond()==null
                    || getHierPort().getSecond().getDb()==null
                    || !getHierPort().isValid() ) return true;
            
            // Fix Method 1: Pin Map contact check
            if(PinMap.getContactPin(getPortPath(), getPin()).hasNext()) return true;
            // Fix Method 2: Physical contact check
            AGeom worldBounds = getHierPort().getSecond().getBounds(getPortLayer())
                .transform(getHierPort().getPath().getTransform());
            // World bounds are mapped into the contact device's own coordinates because
            // hasContactPort queries that template's local spatial indexes.
            AGeom boundsInContactDev = worldBounds.transform(
                getContactDevPath().getInverseTransform());
          
           // contact check descending through the contact device's hierarchy
          return hasContactPort(getContactDevPath().getDeviceTemplate(),
                 boundsInContactDev );            
        }
    }
}

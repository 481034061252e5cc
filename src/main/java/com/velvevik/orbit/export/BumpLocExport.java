/*
 * Writes a text file with one line per bump device found under a given device path. Each line
 * holds the bump name, its template name, its location in user units and a Y/N placement-blockage
 * flag, then the die-level net, pin text, layer and LEF pin of each of its pins. export() walks
 * every pin in the hierarchy and passes each distinct owning path once to writeBump, which builds
 * a BumpData; BumpData in turn builds one PinData per pin template. The writer and two caches are
 * set at the start of export() and read by the inner classes, so writeBump and BumpData rely on
 * export() having run that setup first. Finding a pin layer also stores it on the pin's label.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BumpLocExport {

    /**
     * Static entry point, run through the command string that BumpLocUI builds; it takes the file
     * path first and the device path second, while the constructor takes them the other way round.
     */
    public static void export(String filePath, String devP) {
        BumpLocExport bmpExport = new BumpLocExport(devP, filePath);
        bmpExport.export();
    }

    /**
     * Root of the export; export() treats null as a path string that could not be resolved in the
     * current database and stops.
     */
    private  DevicePath mDevP;
    private String mFilePath;
    private PrintWriter mWriter;
    /**
     * Placement-blockage flag per bump template, rebuilt on every export() call.
     */
    private HashMap<DeviceTemplate, Boolean> mBumpT2PB;
    /**
     * Chosen layer name per pin template, so a template shared by many bumps is resolved once; "-"
     * is cached when no layer is found.
     */
    private HashMap<PinTemplate, String> mPin2PinLayer;

    public BumpLocExport(String devP, String filePath) {
        mDevP = DevicePath.fromString(OrbitIO.getCurDb(), devP);
        mFilePath = filePath;
    }

    public void export() {
        if (mDevP == null) {
            ALog.logError("Invalid device path");
            return;
        }
        File file = new File(mFilePath);
        // The try-with-resources closes the file; opening creates or truncates it, and a path that
        // cannot be opened lands in the catch below.
        try (PrintWriter writer = new PrintWriter(file)) {
            mWriter = writer;
            mBumpT2PB = new HashMap<>();
            mPin2PinLayer = new HashMap<>();
            // A bump with several pins yields several hierarchy entries with the same owning path,
            // so this set keeps each bump from being written more than once.
            Set<DevicePath> addedDevP = new HashSet<>();
            for (HierInst<PinTemplate> hierPin : mDevP.getDeviceTemplate().getPinsAndDescendants(true)) {
                if (!addedDevP.contains(hierPin.getPath())) {
                    writeBump(hierPin.getPath());
                    addedDevP.add(hierPin.getPath());
                }
            }
            ALog.flogInfo("Write bump location file to %s.", file);
        }
        catch (FileNotFoundException fnfe) {
            ALog.logError(fnfe, "Unable to write to output file '%s'.", file);
        }
    }

    /**
     * Writes nothing when init fails, that is for a non-bump device, a missing leaf device, a
     * blank name or template name, or no unit; otherwise each line is name, template, x, y, flag,
     * pin count, first pin's net, four fields per pin, then " 0 0 R0".
     */
    private void writeBump(DevicePath p) {
        BumpData bumpD = new BumpData(p);
        if (!bumpD.init())
            return;
        mWriter.format("%s %s %f %f %s %d", bumpD.getBumpName(), bumpD.getBumpTNane(), bumpD.getX(), bumpD.getY(), bumpD.getPB(), bumpD.getPins().size());
        // Pins are already sorted, so the net column comes from the pin on the highest layer; a
        // bump with no usable pins gets a count of 0 and no net column.
        if (!bumpD.getPins().isEmpty())
            mWriter.format(" %s", bumpD.getPins().get(0).getDieLevelNet());
        bumpD.getPins().forEach(pinD -> mWriter.format(" %s %s %s %s", pinD.getPinLayer(), pinD.getPinText(), pinD.getPinLayer(), pinD.getLEFPIN()));
        // orient and offset are written as fixed defaults
        mWriter.write(" 0 0 R0");
        mWriter.println();
    }

    /**
     * Gathers the values for one bump line; a value is valid only after init() has returned true.
     */
    protected class BumpData {
        private final DevicePath mBumpPath;
        private final Unit mUnit;
        private Device mBump;
        private String mBumpName;
        private String mBumpTName;
        private double mX;
        private double mY;
        private boolean mPB;
        private ArrayList<PinData> mPins;

        /**
         * The unit comes from the path's database and is used by initLoc to turn database
         * coordinates into user units.
         */
        private BumpData(DevicePath path) {
            mBumpPath = path;
            mUnit = Design.getUnit(path.getDb());
        }

        public String getBumpName() {
            return mBumpName;
        }

        public String getBumpTNane() {
            return mBumpTName;
        }

        public double getX() {
            return mX;
        }

        public double getY() {
            return mY;
        }

        public String getPB() {
            return mPB ? "Y" : "N";
        }

        public List<PinData> getPins() {
            return mPins;
        }

        /**
         * mBump must be set before the blockage and pin steps, which read its template. Those two
         * steps run even when a later check fails, so they can fill the caches for a bump whose
         * line is skipped. The && chain stops at the first failed check.
         */
        private boolean init() {
            if (mBumpPath.getDeviceTemplate().getType() != DeviceTemplate.Type.BUMP)
                return false;
            if (mBumpPath.getLast() == null)
                return false;
            mBump = mBumpPath.getLast();
            initPlaceBlockage();
            initPins();
            return initBumpName() && initBumpTName() && initLoc();
        }

        private boolean initBumpName() {
            mBumpName = mBump.getName();
            // A null or blank instance name rejects the whole bump.
            return mBumpName == null || mBumpName.isBlank() ? false : true;
        }

        private boolean initBumpTName() {
            if (mBumpPath.getDeviceTemplate() == null)
                return false;
            mBumpTName = mBumpPath.getDeviceTemplate().getName();
            return mBumpTName == null || mBumpTName.isBlank() ? false : true;
        }

        private boolean initLoc() {
            if (mUnit == null)
                return false;
            mX = mUnit.toUser(mBump.getLocX());
            mY = mUnit.toUser(mBump.getLocY());
            return true;
        }

        /**
         * The flag is true as soon as any layer shape of any port pad on any pin of the template
         * lies on a Cut layer, and false otherwise; the result is also stored in mBumpT2PB.
         */
        private void initPlaceBlockage() {
            if (mBumpT2PB.get(mBump.getTemplate()) != null) {
                mPB = mBumpT2PB.get(mBump.getTemplate());
            }
            // if bump has Layer=Cut padstack, mark it as requiring placement blockage
            for (PinTemplate pin : mBump.getTemplate().getPins()) {
                for (PortTemplate port : pin.getPortTemplates()) {
                    for (LayerShape ls : port.getPadTemplate().getLayerShapes()) {
                        Layer l = ls.getLayer();
                        if (l.getType() == Layer.LayerType.Cut) {
                            mBumpT2PB.put(mBump.getTemplate(), true);
                            mPB = true;
                            return;
                        }
                    }
                }
            }
            mBumpT2PB.put(mBump.getTemplate(), false);
            mPB = false;
        }

        /**
         * Pins whose net has no parent outside the bump are dropped; the method returns true in
         * every case, and init() ignores the result.
         */
        private boolean initPins() {
            mPins = new ArrayList<>();
            for (PinTemplate pin : mBump.getTemplate().getPins()) {
                PinData pinD = new PinData(pin);
                if (!pinD.init())
                    continue;
                mPins.add(pinD);
            }
            // highest layer order first
            mPins.sort((PinData first, PinData second) -> second.getLayerOrder() - first.getLayerOrder());
            return true;
        }

        /**
         * Gathers the text fields written for one pin template of the enclosing bump.
         */
        protected class PinData {


            /**
             * Key of the label value from which a chosen layer is read and to which it is written
             * back.
             */
            private static final String PIN_LAYER_FIELD = "Pin.Layer";
            private PinTemplate mPinT;
            private String mDieLevelNet;
            private String mPinLayer;
            private String mPinText;
            private String mLEFpin;

            public PinData(PinTemplate pinT) {
                mPinT = pinT;
            }

            /**
             * Only a missing die-level net rejects the pin; the layer and LEF pin are always
             * filled, with "-" as the placeholder.
             */
            public boolean init() {
                if (!initDieLevelNet())
                    return false;
                initPinLayer();
                initLEFpin();
                return true;
            }

            public String getDieLevelNet() {
                return mDieLevelNet;
            }

            public String getPinLayer() {
                return mPinLayer;
            }

            public String getPinText() {
                return mPinText;
            }

            public String getLEFPIN() {
                return mLEFpin;
            }

            private int getLayerOrder() {
                Layer l = mPinT.getSubstrate().getLayer(mPinLayer);
                return l == null ? -1 : l.getOrder();
            }

            private boolean initDieLevelNet() {
                // Maps the pin's net through the bump instance to the net it connects to in the
                // parent.
                Net net = NetMap.getParentNet(mBumpPath.getLast(), mPinT.getNet());
                if (net == null)
                    return false;
                mDieLevelNet = net.getName();
                initPinText(net);
                return true;
            }

            private void initPinText(Net net) {
                // The pin label is looked up by the bump's path relative to the export root.
                DevicePath pinPath = mDevP.getRelativePath(mBumpPath);
                // The text is the label's term if there is one, else the only term of the
                // die-level net, else "-".
                Term term = PinLabel.get(pinPath, mPinT).getTerm();
                if (term != null)
                    mPinText = term.getName();
                else if (net.getTermsCount() == 1)
                    mPinText = net.getTerms().next().getName();
                else
                    mPinText = "-";
            }

            /**
             * Lookup order is the cache, then the layer named in the label field, then a search
             * without that layer; "-" is cached when both searches fail.
             */
            private void initPinLayer() {
                if (mPin2PinLayer.get(mPinT) != null) {
                    mPinLayer = mPin2PinLayer.get(mPinT);
                    return;
                }
                String pinLabelLayer = PinLabel.get(mPinT).getStringValue(PIN_LAYER_FIELD);
                Layer userPinLayer = Layer.get(mBumpPath.getDb(), mPinT.getSubstrate(), pinLabelLayer);
                findPinLayer(userPinLayer);
                // A second pass without a user layer covers a label that names no layer, or names
                // one with no usable shape on any port.
                if (mPinLayer == null)
                    findPinLayer(null);
                if (mPinLayer == null) {
                    mPinLayer = "-";
                    mPin2PinLayer.put(mPinT, mPinLayer);
                }
            }

            /**
             * Tries each port in turn and stops at the first hit, recording the layer name in
             * mPinLayer, the cache and the pin label; it returns false if no port yields a layer.
             */
            private boolean findPinLayer(Layer userPinLayer) {
                for (PortTemplate port : mPinT.getPortTemplates()) {
                    IterableIterator<PinMap> pms = PinMap.get(mBumpPath, mPinT);
                    IterableIterator<LayerShape> lss;
                    // A user layer limits the shapes to that layer and bypasses the pin map.
                    if (userPinLayer != null) {
                        lss = port.getPadTemplate().getLayerShapes(userPinLayer);
                    }
                    else if (pms.hasNext()) {
                        Layer l;
                        // A pin map has two ends, so the contact layer is taken from whichever
                        // side is this pin template.
                        if(pms.next().getPinA() == mPinT)
                        {
                            l = PinMap.get(mBumpPath, mPinT).next().getContactLayerA();
                        }
                        else
                        {
                            l = PinMap.get(mBumpPath, mPinT).next().getContactLayerB();
                        }
                        mPinLayer = l.getName();
                        PinLabel.get(mPinT).setValue(PIN_LAYER_FIELD, mPinLayer);
                        mPin2PinLayer.put(mPinT, mPinLayer);
                        return true;
                    }
                    else {
                        lss = port.getPadTemplate().getLayerShapes();
                    }
                    // Highest layer order first, so the topmost non-Cut shape that has geometry
                    // wins.
                    lss = lss
                            .sorted((LayerShape ls1, LayerShape ls2) -> ls2.getLayer().getOrder() - ls1.getLayer().getOrder());
                    for (LayerShape ls : lss) {
                        if (ls.getGeom() != null && ls.getLayer().getType() != Layer.LayerType.Cut) { // TODO: should check
                                                                                                      // pin is around here
                            mPinLayer = ls.getLayer().getName();
                            PinLabel.get(mPinT).setValue(PIN_LAYER_FIELD, mPinLayer);
                            mPin2PinLayer.put(mPinT, mPinLayer);
                            return true;
                        }
                    }
                }
                return false;
            }

            /**
             * The LEF pin is the template-level label's term, else the only term of the template's
             * own net, else "-"; unlike the pin text, it does not use the die-level net.
             */
            private void initLEFpin() {
                Term term = PinLabel.get(mPinT).getTerm();
                if (term != null) {
                    mLEFpin = term.getName();
                    return;
                }
                if (mPinT.getNet().getTermsCount() != 1) {
                    mLEFpin = "-";
                    return;
                }
                mLEFpin = mPinT.getNet().getTerms().next().getName();
            }
        }
    }

}

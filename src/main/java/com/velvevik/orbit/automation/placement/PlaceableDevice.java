package com.velvevik.orbit.automation.placement;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.automation.BumpFactoryData;

/**
 * Represents a device on top of a shape in the pattern.
 */
public class PlaceableDevice implements PlaceableItem<Device> {
    /**
     * Wraps a Device so that placement code can move, rotate and mirror it.
     */
    protected Device mDevice;

    @Override
    public void place(APoint2D loc, float rotation, boolean mirror) {
        // All three values are always written. Use place(loc) to keep the current rotation and
        // mirror.
        mDevice.setLoc(loc);
        mDevice.setRotate(rotation);
        mDevice.setMirror(mirror);
    }

    @Override
    public APoint2D getLoc() {
        return mDevice.getLoc();
    }

    @Override
    public float getRot() {
        return mDevice.getRotate();
    }

    @Override
    public boolean getMirror() {
        return mDevice.getMirror();
    }

    /**
     * Initializes the PlaceableDevice with a device
     *
     * @param d the device to place
     */
    public PlaceableDevice(Device d) {
        mDevice = d;
    }

    /**
     * Gets The underlying Device object
     *
     * @return The underlying Device object
     */
    @Override
    public Device getDbObject() {
        return mDevice;
    }

    /**
     * Gets the connection pin, which is the device template's pin with the alphabetically first name.
     *
     * @return the connection pin
     */
    @Override
    public PinTemplate getConnectionPin() {
        // Ties keep the current best because the test is strict. compareTo orders by UTF-16 code
        // unit, so "B" comes before "a".
        return (PinTemplate) AUtil.findBest(AUtil.linkedList(mDevice.getTemplate().getPins()), new AUtil.BetterComparator<PinTemplate>() {
            @Override
            public boolean better(PinTemplate candidate, PinTemplate currentBest) {
                return candidate.getName().compareTo(currentBest.getName()) < 0;
            }
        });
    }

    @Override
    public String getName() {
        return mDevice.getName();
    }

    /**
     * Creates the devices and device templates and contained pad templates from a layer shape parameter object.
     */
    public static class DeviceFromParametersFactory implements PlaceableFactory<Device> {
        /**
         * Builds one pad template, one device template and one pin on the first create call, then
         * reuses them for every later Device.
         */
        protected Substrate mSubstrate;
        protected LayerShapeParameters mLayerShapeParams;
        protected DeviceTemplate mTemplate = null;
        protected String mPadTemplateName = null;
        protected String mDevTemplateName = null;

        /**
         * Initializes the Factory.
         *
         * @param substrate the substrate of devices from this factory
         * @param shapeParams layer shape parameters of the pads
         */
        public DeviceFromParametersFactory(Substrate substrate, LayerShapeParameters shapeParams) {
            this(substrate, shapeParams, null);
        }

        /**
         * Initializes the Factory.
         *
         * @param substrate the substrate of devices from this factory
         * @param shapeParams layer shape parameters of the pads
         * @param padName the name for pad templates generated from this factory
         */
        public DeviceFromParametersFactory(Substrate substrate, LayerShapeParameters shapeParams, String padName) {
            this(substrate, shapeParams, padName, "PatternDeviceTemplate");
        }

        /**
         * Initializes the Factory.
         *
         * @param substrate the substrate of devices from this factory
         * @param shapeParams layer shape parameters of the pads
         * @param padName the name for pad templates generated from this factory
         * @param devTName the name for DeviceTemplates generated from this template
         */
        public DeviceFromParametersFactory(Substrate substrate, LayerShapeParameters shapeParams, String padName, String devTName) {
            mSubstrate = substrate;
            mLayerShapeParams = shapeParams;
            mPadTemplateName = padName;
            mDevTemplateName = devTName;
        }

        @Override
        public PlaceableItem<Device> create(DeviceTemplate parent, String name, DeviceTemplate.Type type) {
            // Everything in this block runs only on the first call. Later changes to the
            // parameters, or a different type, do not affect the shared template.
            if (mTemplate == null) {
                PadTemplate padT = null;
                if (mPadTemplateName == null) {
                    // With no pad name given, the name comes from the shape class, for example
                    // "PadACircle".
                    padT = PadTemplate.create(mSubstrate.getDb(), mSubstrate, String.format("Pad%s", mLayerShapeParams.getShape().getClass().getSimpleName()));
                } else {
                    padT = PadTemplate.create(mSubstrate.getDb(), mSubstrate, mPadTemplateName);
                }
                // Unlike PinFromParametersFactory, no layer is created here when the name is not
                // found.
                Layer layer = mSubstrate.getLayer(mLayerShapeParams.getLayerName());
                LayerShape.create(parent.getDb(), layer, padT, mLayerShapeParams.getShape());
                mTemplate = DeviceTemplate.create(mSubstrate, mDevTemplateName, true);
                mTemplate.setSourceType(DeviceTemplate.SourceType.USER);
                mTemplate.setBounds(mLayerShapeParams.mShape.getBounds());
                mTemplate.setIsSynthesized(true);
                // The single pin is named "Pin", sits at the template origin and starts on the
                // template's unused net.
                PinTemplate dtp = PinTemplate.create(mTemplate.getNetUnused(), "Pin");
                dtp.setPadTemplate(padT);
                dtp.setLoc(new APoint2D(0, 0));
                // PACKAGE gives a BALLPAD pin and leaves the template type as created. Every other
                // type marks the template BUMP and the pin BUMPPAD.
                switch (type) {
                    case PACKAGE:
                        dtp.setType(PinTemplate.Type.BALLPAD);
                        break;
                    default:
                        mTemplate.setType(DeviceTemplate.Type.BUMP);
                        dtp.setType(PinTemplate.Type.BUMPPAD);
                        break;
                }
            }
            // The name is used as given. Unlike DeviceFromTemplateFactory, it is not made unique
            // first.
            Device d = Device.create(name, mTemplate, parent);
            return new PlaceableDevice(d);
        }

        @Override
        public ARect getItemBounds() {
            // These are the bounds of the raw shape, the same as those given to the template.
            return mLayerShapeParams.mShape.getBounds();
        }

        @Override
        public String getItemDescription() {
            return "device";
        }

        @Override
        public void storeParameters(BumpFactoryData bfd) {
            bfd.setPlaceableType("Device");
            mLayerShapeParams.store(bfd, mSubstrate);
            bfd.setPadTemplateName(mPadTemplateName);
            // mTemplate stays null until create has been called.
            bfd.setBumpTemplate(mTemplate);
        }

        @Override
        public IterableIterator<PlaceableItem<Device>> getPlacedItems(DeviceTemplate parent) {
            // Only children flagged "DeviceMatrixFactory.created" are wrapped; all others map to
            // null. Boolean.TRUE.equals treats a missing flag as false.
            return new ProcessingIterator<Device, PlaceableItem<Device>>(parent.getChildren()) {
                @Override
                protected PlaceableItem<Device> process(Device d) {
                    if (Boolean.TRUE.equals(d.getValue("DeviceMatrixFactory.created", Boolean.class))) {
                        return new PlaceableDevice(d);
                    } else {
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Creates devices with a fixed DeviceTemplate.
     */
    public static class DeviceFromTemplateFactory implements PlaceableFactory<Device> {
        /**
         * Every Device shares the given template, and no template or pad is created here.
         */
        protected DeviceTemplate mTemplate;

        /**
         * Initializes the factory with the DeviceTemplate devT.
         *
         * @param devT the DeviceTemplate to instantiate
         */
        public DeviceFromTemplateFactory(DeviceTemplate devT) {
            mTemplate = devT;
        }

        @Override
        public PlaceableItem<Device> create(DeviceTemplate parent, String name, DeviceTemplate.Type type) {
            // The requested name is made unique within the parent before the Device is created.
            name = Device.getUniqueName(parent, name);
            Device device = Device.create(mTemplate.getDb(), name, mTemplate, parent);
            return new PlaceableDevice(device);
        }

        @Override
        public ARect getItemBounds() {
            return mTemplate.getBB();
        }

        @Override
        public String getItemDescription() {
            return "device";
        }

        @Override
        public void storeParameters(BumpFactoryData bfd) {
            bfd.setPlaceableType("Device");
            bfd.setBumpTemplate(mTemplate);
        }

        @Override
        public IterableIterator<PlaceableItem<Device>> getPlacedItems(DeviceTemplate parent) {
            return new ProcessingIterator<Device, PlaceableItem<Device>>(parent.getChildren()) {
                @Override
                protected PlaceableItem<Device> process(Device d) {
                    // Uses the same flag filter as DeviceFromParametersFactory.
                    if (Boolean.TRUE.equals(d.getValue("DeviceMatrixFactory.created", Boolean.class))) {
                        return new PlaceableDevice(d);
                    } else {
                        return null;
                    }
                }
            };
        }
    }
}

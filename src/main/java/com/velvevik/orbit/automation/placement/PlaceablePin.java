/*
 * Wraps a PinTemplate as a placeable item: placement and the location, rotation and mirror getters
 * read and write the pin directly, and the pin is its own connection pin. Two factories create new
 * pin templates on a parent device template's unused net. One builds a pad template and its layer
 * shape from shape parameters on the first create and reuses them afterwards; the other uses a pad
 * template it is given. Both pick a ball pad type for PACKAGE templates and a bump pad type
 * otherwise, create the pin's instances, and list placed pins by a stored flag.
 */
package com.velvevik.orbit.automation.placement;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.ProcessingIterator;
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
 * Represents a pin.
 */
public class PlaceablePin implements PlaceableItem<PinTemplate> {
    /**
     * No placement state is kept here; every call writes through to this pin.
     */
    protected PinTemplate mPin;

    @Override
    public void place(APoint2D loc, float rotation, boolean mirror) {
        mPin.setLoc(loc);
        mPin.setRotate(rotation);
        mPin.setMirror(mirror);
    }

    @Override
    public APoint2D getLoc() {
        return mPin.getLoc();
    }

    @Override
    public float getRot() {
        return mPin.getRotate();
    }

    @Override
    public boolean getMirror() {
        return mPin.getMirror();
    }

    /**
     * Initializes the PlaceablePin with a pin
     *
     * @param pin the pin to place
     */
    public PlaceablePin(PinTemplate pin) {
        mPin = pin;
    }

    /**
     * Gets The underlying PinTemplate object.
     *
     * @return The underlying PinTemplate object
     */
    @Override
    public PinTemplate getDbObject() {
        return mPin;
    }

    /**
     * Gets the connection pin, which is the pin itself.
     *
     * @return the pin
     */
    @Override
    public PinTemplate getConnectionPin() {
        // Unlike PlaceableDevice, which picks the template pin with the alphabetically first name,
        // a pin wrapper needs no search.
        return mPin;
    }

    @Override
    public String getName() {
        return mPin.getName();
    }

    /**
     * Creates pin templates and the contained pad template from a layer shape parameter object.
     */
    public static class PinFromParametersFactory implements PlaceableFactory<PinTemplate> {
        protected Substrate mSubstrate;
        protected LayerShapeParameters mLayerShapeParams;
        /**
         * Null until the first create, then shared by every pin this factory makes, so one pad
         * template and one layer shape exist per factory.
         */
        protected PadTemplate mPadTemplate = null;
        /**
         * When null, the pad template name comes from the shape's class, for example an ACircle
         * shape gives "PadACircle".
         */
        protected String mPadTemplateName = null;

        /**
         * Initializes the Factory.
         *
         * @param substrate the substrate of pins from this factory
         * @param shapeParams layer shape parameters of the pads
         */
        public PinFromParametersFactory(Substrate substrate, LayerShapeParameters shapeParams) {
            // This constructor leaves mPadTemplateName null, so the derived name is used.
            mSubstrate = substrate;
            mLayerShapeParams = shapeParams;
        }

        /**
         * Initializes the Factory.
         *
         * @param substrate the substrate of pins from this factory
         * @param shapeParams layer shape parameters of the pads
         * @param padName the name for pad templates generated from this factory
         */
        public PinFromParametersFactory(Substrate substrate, LayerShapeParameters shapeParams, String padName) {
            mSubstrate = substrate;
            mLayerShapeParams = shapeParams;
            mPadTemplateName = padName;
        }

        @Override
        public PlaceableItem<PinTemplate> create(DeviceTemplate parent, String name, DeviceTemplate.Type type) {
            // Only the first call builds the pad template; later calls, even with a different
            // parent, reuse it.
            if (mPadTemplate == null) {
                if (mPadTemplateName == null) {
                    mPadTemplate = PadTemplate.create(mSubstrate.getDb(), mSubstrate, String.format("Pad%s", mLayerShapeParams.getShape().getClass().getSimpleName()));
                } else {
                    mPadTemplate = PadTemplate.create(mSubstrate.getDb(), mSubstrate, mPadTemplateName);
                }
                // A missing layer is created under the given name with a warning, so pin creation
                // goes on instead of stopping.
                Layer layer = mSubstrate.getLayer(mLayerShapeParams.getLayerName());
                if (layer == null) {
                    layer = Layer.create(mSubstrate, mLayerShapeParams.getLayerName());
                    ALog.logWarn("Cannot find given layer name, create '%s' automatically", layer);
                }
                LayerShape.create(parent.getDb(), layer, mPadTemplate, mLayerShapeParams.getShape());
            }
            PinTemplate pinT = PinTemplate.create(parent.getNetUnused(), name);
            pinT.setPadTemplate(mPadTemplate);
            // PACKAGE gives a ball pad; every other device template type gives a bump pad.
            switch (type) {
                case PACKAGE:
                    pinT.setType(PinTemplate.Type.BALLPAD);
                    break;
                default:
                    pinT.setType(PinTemplate.Type.BUMPPAD);
                    break;
            }
            pinT.createPinInstances();
            return new PlaceablePin(pinT);
        }

        @Override
        public ARect getItemBounds() {
            // Reads only the parameter shape, so it works before any pad template exists.
            return mLayerShapeParams.getShape().getBounds();
        }

        @Override
        public String getItemDescription() {
            return "pin";
        }

        @Override
        public void storeParameters(BumpFactoryData bfd) {
            bfd.setPlaceableType("Pin");
            // The shape and layer go in through LayerShapeParameters.store; the pad template name
            // is written even when it is null.
            mLayerShapeParams.store(bfd, mSubstrate);
            bfd.setPadTemplateName(mPadTemplateName);
        }

        @Override
        public IterableIterator<PlaceableItem<PinTemplate>> getPlacedItems(DeviceTemplate parent) {
            // Only pins whose "DeviceMatrixFactory.created" value is Boolean true are wrapped; a
            // missing value or false maps to null.
            return new ProcessingIterator<PinTemplate, PlaceableItem<PinTemplate>>(parent.getPins()) {
                @Override
                protected PlaceableItem<PinTemplate> process(PinTemplate p) {
                    if (Boolean.TRUE.equals(p.getValue("DeviceMatrixFactory.created", Boolean.class))) {
                        return new PlaceablePin(p);
                    } else {
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Creates pins with a fixed PadTemplate.
     */
    public static class PinFromTemplateFactory implements PlaceableFactory<PinTemplate> {
        /**
         * Given at construction and shared by every pin this factory creates.
         */
        protected PadTemplate mPadTemplate;

        /**
         * Initializes the factory with the PadTemplate padT.
         *
         * @param padT the PadTemplate used by the created pins
         */
        public PinFromTemplateFactory(PadTemplate padT) {
            // Checked only when Java assertions are enabled.
            assert padT != null;
            mPadTemplate = padT;
        }

        @Override
        public PlaceableItem<PinTemplate> create(DeviceTemplate parent, String name, DeviceTemplate.Type type) {
            // The name is used as given, and the pin starts on the parent's unused net.
            PinTemplate pinT = PinTemplate.create(parent.getNetUnused(), name);
            assert mPadTemplate != null;
            pinT.setPadTemplate(mPadTemplate);
            switch (type) {
                case PACKAGE:
                    pinT.setType(PinTemplate.Type.BALLPAD);
                    break;
                default:
                    pinT.setType(PinTemplate.Type.BUMPPAD);
                    break;
            }
            pinT.createPinInstances();
            return new PlaceablePin(pinT);
        }

        @Override
        public ARect getItemBounds() {
            // Bounds come from the pad template itself rather than from shape parameters.
            return mPadTemplate.getBB(null);
        }

        @Override
        public String getItemDescription() {
            return "pin";
        }

        @Override
        public void storeParameters(BumpFactoryData bfd) {
            bfd.setPlaceableType("Pin");
            // Stores the pad template object itself, since this factory has no shape parameters to
            // record.
            bfd.setPadTemplate(mPadTemplate);
        }

        @Override
        public IterableIterator<PlaceableItem<PinTemplate>> getPlacedItems(DeviceTemplate parent) {
            return new ProcessingIterator<PinTemplate, PlaceableItem<PinTemplate>>(parent.getPins()) {
                @Override
                protected PlaceableItem<PinTemplate> process(PinTemplate p) {
                    // Same flag filter as the parameter factory, so either factory lists the
                    // other's flagged pins too.
                    if (Boolean.TRUE.equals(p.getValue("DeviceMatrixFactory.created", Boolean.class))) {
                        return new PlaceablePin(p);
                    } else {
                        return null;
                    }
                }
            };
        }
    }
}

package com.velvevik.orbit.automation.placement;

import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.automation.BumpFactoryData;

/**
 * Holds a shape and an optional layer name.  The information is used in the creation of pads and devices.
 */
public class LayerShapeParameters {
    /**
     * Maps a shape to pad-style parameters in BumpFactoryData and back. Only circles, rects,
     * octagons and two-point paths are translated.
     */
    protected AGeom mShape;
    protected String mLayerName = null;

    public LayerShapeParameters(AGeom shape) {
        this(shape, null);
    }

    public LayerShapeParameters(AGeom shape, String layerName) {
        setShape(shape);
        setLayerName(layerName);
    }

    /**
     * Gets the shape.
     * @return the shape
     */
    public AGeom getShape() {
        return mShape;
    }

    /**
     * Sets the shape.
     *
     * @param shape the new shape.
     */
    public void setShape(AGeom shape) {
        mShape = shape;
    }

    /**
     * Gets the Layer's name.
     * @return the Layer's name
     */
    public String getLayerName() {
        return mLayerName;
    }

    /**
     * Sets the Layer's name.
     * @param name the new name
     */
    public void setLayerName(String name) {
        mLayerName = name;
    }

    /**
     * Stores this layer information (layer and shape) into a BumpFactoryData object.
     *
     * @param bfd the bump factory data object where this information should be stored
     * @param s the substrate used to look up the layer
     */
    public void store(BumpFactoryData bfd, Substrate s) {
        // A null layer name leaves the layer already held in bfd unchanged.
        if (mLayerName != null) bfd.setLayer(s.getLayer(mLayerName));

        if (mShape instanceof ACircle) {
            bfd.setPadStyle(PadTemplate.PadShapeStyle.Circle);
            // A circle's radius is stored as the bump size, and load reads it back as a radius.
            bfd.setBumpSize(((ACircle)mShape).getR());
        }
        else if (mShape instanceof ARect) {
            ARect r = (ARect)mShape;
            // Equal sides are stored as Square with one size. Any other rect is stored as Rect
            // with width and height.
            if (r.width() == r.height()) {
                bfd.setPadStyle(PadTemplate.PadShapeStyle.Square);
                bfd.setBumpSize(r.width());
            }
            else {
                bfd.setPadStyle(PadTemplate.PadShapeStyle.Rect);
                bfd.setBumpSize(r.width());
                bfd.setBumpSize2(r.height());
            }
        }
        else if (mShape instanceof AOctagon) {
            bfd.setPadStyle(PadTemplate.PadShapeStyle.Octagon);
            bfd.setBumpSize(((AOctagon)mShape).radius());
        }
        else if (mShape instanceof APath) {
            APath path = (APath)mShape;
            // Only a two-point path maps to Oblong. Any other path, or any other shape class,
            // stores no pad style or size.
            if (path.getPointCount() == 2) {
                bfd.setPadStyle(PadTemplate.PadShapeStyle.Oblong);
                bfd.setBumpSize(path.getBounds().width());
                bfd.setBumpSize2(path.getWidth());
            }
        }
    }

    /**
     * Sets the the parameter values from the BumpFactoryData object.
     *
     * @param bfd the object holding the storage for the parameter information
     */
    public void load(BumpFactoryData bfd) {
        mLayerName = bfd.getLayer() == null ? null : bfd.getLayer().getName();

        // size and width both come from the bump size. height comes from bump size 2.
        long size = bfd.getBumpSize();
        long width = bfd.getBumpSize();
        long height = bfd.getBumpSize2();

        switch (bfd.getPadStyle()) {
            case Circle:
                mShape = new ACircle(0, 0, size);
                break;
            case Square:
                // The shape is centred on the origin. Long division truncates, so width 11 gives
                // -5..5, a width of 10.
                mShape = new ARect(-width/2, -width/2, width/2, width/2);
                break;
            case Rect:
                mShape = new ARect(-width/2, -height/2, width/2, height/2);
                break;
            case Octagon:
                mShape = new AOctagon(size);
                break;
            case Oblong:
                // The centreline ends sit height/2 inside ±width/2, and the path is height wide
                // with round ends. For example, width 100 and height 20 give end points at -40 and
                // 40.
                APath path = new APath(height, new APoint2D[]{new APoint2D(-width/2 + height/2, 0), new APoint2D(width/2 - height/2, 0)});
                path.setStyle(APath.ExtStyle.ROUND);
                mShape = path;
                break;
            // An unknown style leaves mShape as it was, but the layer name has already been
            // replaced.
            default:
                break;
        }
    }
}

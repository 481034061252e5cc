package com.velvevik.orbit.automation.placement;

import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.automation.BumpFactoryData;

/**
 * Abstraction for creating pattern items from parameter selection.
 *
 * @param <T> the item created on a call {@link #create(DeviceTemplate, String, DeviceTemplate.Type) to create}
 */
public interface PlaceableFactory<T extends DbObject> {

    /**
     * Creates a new item of type T of the class described by this factory.
     *
     * @param parent the parent of the object to create
     * @param name the name of the new object
     * @param type the DeviceTemplate.Type of the pin to create (used when creating pins)
     * @return A <code>PlaceableItem<T></code> object that wraps the new object
     * @see PlaceableDevice
     * @see PlaceablePin
     */
    PlaceableItem<T> create(DeviceTemplate parent, String name, DeviceTemplate.Type type);

    /**
     * Gets the bounding box (in local coordinates) of the shape described by this factory.
     *
     * @return the bounding box of the described shape
     */
    ARect getItemBounds();

    /**
     * Gets the bounding box (in transformed coordinates) of the shape described by this factory.
     *
     * @param mirror if the coordinates are mirrored
     * @param rotate the rotation of the shape
     * @return the bounding box of the described shape
     */
    default ARect getTransformedItemBounds(boolean mirror, float rotate) {
        ARect bounds = getItemBounds();
        // With no mirror and zero rotation, the local bounds are returned as they are. Otherwise
        // the box is transformed about the origin with no offset, and the bounds of the result are
        // taken. For example, a 10 by 4 box turned a quarter turn gives a 4 by 10 box.
        if (mirror || rotate != 0) {
            bounds = bounds.transform(ATransformUtil.createTransform(0.0, 0.0, rotate, mirror)).getBounds();
        }
        return bounds;
    }

    /**
     * Gets a human-readable description of the type being described by this factory.
     *
     * @return a human-readable description of the type being described by this factory
     */
    String getItemDescription();

    /**
     * Stores this PlaceableFactory's parameters into a BumpFactoryData object.
     * @param bfd the BumpFactoryData to which these parameters should be stored
     */
    void storeParameters(BumpFactoryData bfd);

    /**
     * Gets the items of the factory's type already placed on the item described by parent.
     * @param parent the parent pattern device template
     * @return an iterator into the list.
     */
    IterableIterator<PlaceableItem<T>> getPlacedItems(DeviceTemplate parent);
}

package com.velvevik.orbit.automation.placement;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.db.std.PinTemplate;

/**
 * Wrapper around any placeable object.
 *
 * @param <T> the object wrapped by this interface
 */
public interface PlaceableItem<T extends DbObject> {
    /**
     * Places the underlying object wrapped by this interface.
     *
     * @param loc the local location of the shape to place
     * @param rotation the rotation of the shape
     * @param mirror whether the shape is mirrored on place
     */
    void place(APoint2D loc, float rotation, boolean mirror);

    /**
     * Places the underlying object wrapped by this interface, keeping its current rotation and mirroring.
     *
     * @param loc the local location of the shape to place
     */
    default void place(APoint2D loc) {
        // Moves the item only; the current rotation and mirror are passed back unchanged.
        place(loc, getRot(), getMirror());
    }

    /**
     * Gets the location of the PlaceableItem in the pattern.
     *
     * @return the location of the PlaceableItem in the pattern
     */
    APoint2D getLoc();

    /**
     * Gets the rotation of the PlaceableItem in the pattern.
     *
     * @return the rotation of the PlaceableItem in the pattern
     */
    float getRot();

    /**
     * Gets whether the PlaceableItem is mirrored in the pattern.
     * @return whether the PlaceableItem is mirrored in the pattern
     */
    boolean getMirror();

    /**
     * Gets the pin to connect to on the PlaceableItem.
     *
     * @return the pin of this item to connect
     */
    PinTemplate getConnectionPin();

    /**
     * Gets the name of the wrapped object.
     */
    String getName();

    /**
     * The underlying DbObject which has been generated.
     *
     * @return the underlying DbObject which has been generated
     */
    T getDbObject();
}

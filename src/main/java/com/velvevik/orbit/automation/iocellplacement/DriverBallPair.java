/*
 * Pairs an IO driver device with the bump or ball pad it connects to, and supplies the side-based
 * geometry used to order such pairs. A nested comparator orders pairs by their drivers' positions
 * along one die side, while static helpers classify pins, compare ball positions per side with a
 * tolerance, and find a driver's pad on the parent's net. Pairs come from create, which accepts
 * either pin order and records the ball's angle around the die center.
 */
package com.velvevik.orbit.automation.iocellplacement;

import static java.lang.Math.abs;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PinTemplate.Type;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGeomUtil.CompassDir;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class DriverBallPair {

    public static class DriverOrderComparator
    implements Comparator<DriverBallPair> {

        /**
         * For N and S the primary axis is X, for W and E it is Y; ascending order holds only for S
         * and E.
         */
        boolean mUseX, mIsAscend;

        public DriverOrderComparator(final CompassDir side) {
            mUseX = (side.equals(CompassDir.N)) || (side.equals(CompassDir.S));
            mIsAscend = (side.equals(CompassDir.S)) || (side.equals(CompassDir.E));
        }

        public long getPrimaryLoc(final HierInst<Device> d) {
            return (mUseX)
                    ? (d.getDbObject()).getLoc().getX()
                            : (d.getDbObject()).getLoc().getY();
        }

        public long getSecondaryLoc(final HierInst<Device> d) {
            return (mUseX)
                    ? (d.getDbObject()).getLoc().getY()
                            : (d.getDbObject()).getLoc().getX();
        }

        public long getPrimaryLength(final HierInst<Device> d) {
            // Lengths follow the same axis choice as locations, width along X and height along Y.
            return (mUseX)
                    ? (d.getDbObject()).getBounds().width()
                            : (d.getDbObject()).getBounds().height();
        }

        public long getSecondaryLength(final HierInst<Device> d) {
            return (mUseX)
                    ? (d.getDbObject()).getBounds().height()
                            : (d.getDbObject()).getBounds().width();
        }

        public int comparePrimary(final HierInst<Device> a, final HierInst<Device> b) {

            final long d = this.getPrimaryLoc(a) - this.getPrimaryLoc(b);
            int ret;
            // Only the sign of the difference is kept. For side N, drivers at x=10 and x=20 give
            // -1, flipped to +1 because N is descending, so the one at x=20 sorts first.
            if (d < 0) {
                ret = -1;
            }
            else if (d > 0) {
                ret = +1;
            }
            else {
                ret = 0;
            }
            return (mIsAscend) ? ret : -ret;
        }

        public int compareSecondary(final HierInst<Device> a, final HierInst<Device> b) {
            final int ret = Long.compare(this.getSecondaryLoc(a), this.getSecondaryLoc(b));
            // Ties on the primary axis are broken by the other coordinate, ascending for N and S,
            // descending for W and E.
            return (mUseX) ? ret : -ret;
        }

        @Override
        public int compare(final DriverBallPair a, final DriverBallPair b) {

            final int ret = this.comparePrimary(a.getDriver(), b.getDriver());
            return (ret != 0) ? ret : this.compareSecondary(a.getDriver(), b.getDriver());
        }
    }

    public static DriverOrderComparator getDriverOrderComparator(final CompassDir side) {
        return new DriverOrderComparator(side);
    }

    public static boolean isBumpPad(final PinTemplate pin) {
        return pin.getType() == Type.BUMPPAD;
    }

    public static boolean isBallPad(final PinTemplate pin) {
        return pin.getType() == Type.BALLPAD;
    }

    public static boolean isBumpBall(final PinTemplate pin) {
        return isBumpPad(pin) || isBallPad(pin);
    }

    public static boolean isDriverBallPair(final HierPin first, final HierPin second) {
        return first.getPin().getDevice().isDriver()
                && isBumpBall(second.getPin().getPinTemplate());
    }

    public static boolean isDriverDriverPair(final HierPin first, final HierPin second) {
        return first.getPin().getDevice().isDriver()
                && second.getPin().getDevice().isDriver();
    }

    public static boolean isOuterCol(final APoint2D pos, final APoint2D prevPos, final CompassDir side) {




        // Each side compares one coordinate with the previous position; anything but W, S, E or N
        // throws IllegalDirectionException.
        boolean isOuterPos = false;
        if (side == CompassDir.W) {
            isOuterPos = (pos.getY() < prevPos.getY());
        } else if (side == CompassDir.S) {
            isOuterPos = (pos.getX() > prevPos.getX());
        } else if (side == CompassDir.E) {
            isOuterPos = (pos.getY() > prevPos.getY());
        } else if (side == CompassDir.N) {
            isOuterPos = (pos.getX() < prevPos.getX());
        } else {
            throw new IllegalDirectionException();
        }
        return isOuterPos;
    }

    public static boolean isOuterRow(final APoint2D pos, final APoint2D prevPos, final CompassDir side) {

        // Uses the opposite axis from isOuterCol, with its own direction per side.
        boolean isOuterPos = false;
        if (side == CompassDir.W) {
            isOuterPos = (pos.getX() > prevPos.getX());
        } else if (side == CompassDir.S) {
            isOuterPos = (pos.getY() < prevPos.getY());
        } else if (side == CompassDir.E) {
            isOuterPos = (pos.getX() < prevPos.getX());
        } else if (side == CompassDir.N) {
            isOuterPos = (pos.getY() > prevPos.getY());
        } else {
            throw new IllegalDirectionException();
        }
        return isOuterPos;
    }

    public static Long getBallRowVal(final HierPin ball, final CompassDir side) {

        Long rowVal;

        // W and S use raw X or Y, E and N negate them, so on W a smaller X and on E a larger X
        // both give a smaller row value.
        if (side == CompassDir.W) {
            rowVal = ball.getWorldLoc().getX();
        } else if (side == CompassDir.S) {
            rowVal = ball.getWorldLoc().getY();
        } else if (side == CompassDir.E) {
            rowVal = -1L * ball.getWorldLoc().getX();
        } else if (side == CompassDir.N) {
            rowVal = -1L * ball.getWorldLoc().getY();
        } else {
            throw new IllegalDirectionException();
        }
        return rowVal;
    }

    public static boolean isCloserBall(final HierPin thisBall, final HierPin thatBall, final CompassDir side,
            final long epsilon) {
        // isCloserBall, isNeighborBall and isFurtherBall are the less-than, equal and greater-than
        // outcomes of compareToBall.
        return 0 > DriverBallPair.compareToBall(thisBall, thatBall, side, epsilon);
    }

    public static boolean isNeighborBall(final HierPin thisBall, final HierPin thatBall, final CompassDir side,
            final long epsilon) {
        return 0 == DriverBallPair.compareToBall(thisBall, thatBall, side, epsilon);
    }

    public static boolean isFurtherBall(final HierPin thisBall, final HierPin thatBall, final CompassDir side,
            final long epsilon) {
        return 0 < DriverBallPair.compareToBall(thisBall, thatBall, side, epsilon);
    }

    public static int compareToBall(final HierPin thisBall, final HierPin thatBall, final CompassDir side,
            long epsilon) {

        // Only the tolerance's size is used, so its sign does not matter.
        epsilon = abs(epsilon);

        final Long thisRowVal = DriverBallPair.getBallRowVal(thisBall, side);
        final Long thatRowVal = DriverBallPair.getBallRowVal(thatBall, side);

        final Long diff = abs(thisRowVal - thatRowVal);

        // On side W with epsilon 5, balls at x=100 and x=103 compare 0 as the same row, while
        // x=100 against x=120 gives -1.
        if (diff <= epsilon) {
            return 0;
	} else if (thisRowVal > thatRowVal) {
            return 1;
        } else {
            return -1;
        }
    }

    public static HierPin getSameNetBall(final Device driver, final DevicePath diePath) {
        final List<HierPin> balls = new LinkedList<HierPin>();

        // Throws IllegalArgumentException when the device isn't a driver, its net has no topmost
        // net in diePath, or no bump or ball pad is found.
        if (!driver.isDriver()) {
            throw new IllegalArgumentException();
        }

        final Net net = driver.getNet();
        final Net topMostNet = NetMap.getTopmostNet(net, diePath);

        if (null == topMostNet) {
            throw new IllegalArgumentException();
        }

        // Pins are searched under diePath's parent and only bump and ball pads are kept; the first
        // one found is returned.
        for (final HierInst<PinTemplate> hPinT : NetMap.getConnectedHierPins(diePath.getParent(), topMostNet)) {

            if (!DriverBallPair.isBumpBall(hPinT.getDbObject())) {
                continue;
            }

            final HierPin hPin = HierPin.forHPinT(hPinT);

            balls.add(hPin);
        }

        if (balls.isEmpty()) {
            throw new IllegalArgumentException();
        }

        return balls.get(0);
    }

    public static DriverBallPair create(final HierPin hPinA, final HierPin hPinB, final APoint2D dieCenter) {
        // Returns null when neither order is a driver followed by a bump or ball pad; otherwise
        // the driver always comes first.
        DriverBallPair pair = null;
        if (DriverBallPair.isDriverBallPair(hPinA, hPinB)) {
            pair = new DriverBallPair(hPinA, hPinB);
            pair.setConnAngle( dieCenter );
        } else if (DriverBallPair.isDriverBallPair(hPinB, hPinA)) {
            pair = new DriverBallPair(hPinB, hPinA);
            pair.setConnAngle( dieCenter );
        }
        return pair;
    }

    HierInst<Device> mDriver = null;
    HierPin mBall = null;
    /**
     * Stays 0 unless setConnAngle runs; create calls it but the constructors do not.
     */
    double mConnAngle = 0;

    public DriverBallPair(final HierPin driver, final HierPin ball) {
        // Wraps the driver pin's device under the pin's hierarchy path.
        this(
                new HierInst<Device>(
                        driver.getPath(),
                        driver.getPin().getDevice()),
                        ball);
    }

    public DriverBallPair(final HierInst<Device> driver, final HierPin ball) {
        mDriver = driver;
        mBall = ball;
    }

    public void setConnAngle(final APoint2D dieCenter) {
        final double degree = dieCenter.getAngle( mBall.getWorldBounds().center() );
        // Shifts the angle from die center to the ball's bounds center by 315 degrees before
        // normDeg, so a ball at 315 degrees gets 0.
        mConnAngle = AGeomUtil.normDeg( degree - 315 );
    }

    public HierInst<Device> getDriver() {
        return mDriver;
    }

    public HierPin getBall() {
        return mBall;
    }

    public double getConnAngle() {
        return mConnAngle;
    }

    public APoint2D getBallLoc() {
        return mBall.getWorldLoc();
    }

    public APoint2D getDriverLoc() {
        // Asks the device for its location under the driver's path, using the "IOpad center"
        // reference.
        return mDriver.getDbObject().getLoc(
                mDriver.getPath(),
                "IOpad center");
    }
}

/*
 * Moves devices so that chosen ports on them land on matching ports of other devices. Each
 * MovedDevice holds an ordered list of port pairs; moveDevice mirrors the device if the pairs'
 * winding disagrees, rotates it so the first-to-second pair vectors line up, translates it by the
 * first pair's offset, then logs an error for each pair whose world-space port bounds do not
 * intersect. autoMoveDevices does this for every queued device in insertion order and refreshes
 * the current view once at the end.
 */
package com.velvevik.orbit.automation.align_device_footprint;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.AVector;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.ObjectCopyOrMoveUI;

import java.awt.geom.AffineTransform;
import java.util.LinkedList;

public class AlignDeviceToFootprint {
	LinkedList<MovedDevice> mMovedDevices = new LinkedList<>();
	
	public AlignDeviceToFootprint() {
        super();
    }
	
	public void addMovedDevice(MovedDevice movedDevice) {
		this.mMovedDevices.add(movedDevice);
	}
	
	public void autoMoveDevices() {
		this.mMovedDevices.forEach(MovedDevice::moveDevice);
		
		OrbitIO.getApp().refreshCurrentView(false);
	}
	
	
	public static class MovedDevice {
		DevicePath movedDevicePath;
		LinkedList<ContactedPortPair> contactedPortPairs = new LinkedList<>();
		
		public MovedDevice(DeviceTemplate anchor, String movedDeviceStr) {
			// The path string is resolved in the anchor template's database relative to that
			// template; the single-string form below resolves it against the current database
			// instead.
			this(DevicePath.fromString(anchor.getDb(), movedDeviceStr, anchor));
		}
		
		public MovedDevice(String movedDeviceStr) {
			this(DevicePath.fromString(OrbitIO.getCurDb(), movedDeviceStr));
		}
		
		public MovedDevice(DevicePath movedDevicePath) {
			this.movedDevicePath = movedDevicePath;
		}
		
		
		public void addContactedPortPair(String devicePathAStr, PortTemplate portA, 
				String devicePathBStr, PortTemplate portB) {
			
			// Both port paths are resolved relative to the root template of the moved device's
			// path, in that template's database.
			DeviceTemplate root = this.movedDevicePath.getRoot();
			Db db = root.getDb();
			
			DevicePath devicePathA = DevicePath.fromString(db, devicePathAStr, root);
			DevicePath devicePathB = DevicePath.fromString(db, devicePathBStr, root);

			addContactedPortPair(new ContactedPortPair(devicePathA, portA, devicePathB, portB));
		}
    
		public void addContactedPortPair(DevicePath devicePathA, PortTemplate portA,
				DevicePath devicePathB, PortTemplate portB) {
			addContactedPortPair(new ContactedPortPair(devicePathA, portA, devicePathB, portB));
		}
		
		public void addContactedPortPair(ContactedPortPair contactPortPair) {
			// Order matters: the first pair anchors the translation, the second fixes the angle,
			// and the last, with the first two, decides mirroring.
			this.contactedPortPairs.addLast(contactPortPair);
		}
		
		public Device getMovedDevice() {
		    return this.movedDevicePath.getDevice();
		}
		
		public void moveDevice() {
			if (this.contactedPortPairs.isEmpty()) {
				ALog.logWarn("No contacted ports for device %s", this.movedDevicePath);
				return;
			}
			
			// Mirroring and rotation come before translation because both change port world
			// locations, which the first-pair offset is measured from.
			setDeviceMirrorAndFlipped();
			setDeviceAngle();
			connectFirstContactedPortPair();
			
			checkAllContactedPortPairs();
		}
		
        public void setDeviceAngle() {
            if (this.contactedPortPairs.size() < 2) {
                return;
            }

            ContactedPortPair firstContact = this.contactedPortPairs.getFirst();
            ContactedPortPair secondContact = this.contactedPortPairs.get(1);
            
            // v1 joins the first two A ports and v2 the first two B ports; the device turns by the
            // angle between them, so v1 at 350 and v2 at 10 degrees give (10-350+360)%360 = 20.
            AVector v1 = new AVector(firstContact.getWorldPointA(), secondContact.getWorldPointA());
            AVector v2 = new AVector(firstContact.getWorldPointB(), secondContact.getWorldPointB());
            double diffAngle = getVectorsAngle(v1, v2);
            
            movedDevicePath.getDevice().rotBy((float)diffAngle);
        }
        
        public void setDeviceMirrorAndFlipped() {
            if (this.contactedPortPairs.size() < 3) {
                return;
            }
            
            ContactedPortPair firstContact = this.contactedPortPairs.getFirst();
            ContactedPortPair secondContact = this.contactedPortPairs.get(1);
            ContactedPortPair lastContact = this.contactedPortPairs.getLast();
            
            // if vectors v1 v2 have different cross product sign
            // the orientation should be changed
            AVector vA1 = new AVector(firstContact.getWorldPointA(), secondContact.getWorldPointA());
            AVector vA2 = new AVector(firstContact.getWorldPointA(), lastContact.getWorldPointA());
            double crossA = vA1.cross(vA2);
            
            AVector vB1 = new AVector(firstContact.getWorldPointB(), secondContact.getWorldPointB());
            AVector vB2 = new AVector(firstContact.getWorldPointB(), lastContact.getWorldPointB());
            double crossB = vB1.cross(vB2);
            
            // A negative product means the two point triples wind in opposite directions, e.g.
            // crossA 4 and crossB -2 give -8. Mirror is toggled and flipped is set to the new
            // mirror value rather than toggled, so a device with mirror false ends with both true.
            if (crossA * crossB < 0) {
                getMovedDevice().setMirror(!getMovedDevice().getMirror());
                getMovedDevice().setFlipped(getMovedDevice().getMirror());
            }
        }
        
        public void connectFirstContactedPortPair() {
            // getFirst throws on an empty list, so this relies on moveDevice returning early for a
            // device with no pairs.
            ContactedPortPair firstContact = this.contactedPortPairs.getFirst();
            APair<Long, Long> distance = firstContact.getPortsDistance();
            
            ObjectCopyOrMoveUI.moveDeviceRelative(movedDevicePath, movedDevicePath.getDevice(),
                    distance.first, distance.second, 0, false);
        }
        
        public void checkAllContactedPortPairs() {
            boolean success = true;
            // Every pair is checked and logged even after a failure, then one summary error
            // follows if any failed; the move is not undone.
            for (ContactedPortPair c : this.contactedPortPairs) {
                if (!c.isContact()) {
                    ALog.logError("Port %s cannot contact with Port %s",
                            c.getPortAStr(), c.getPortBStr());
                    success = false;
                }
            }
            
            if (!success) {
                ALog.logError("Cannot contact with every ports when moving the device %s",
                        this.movedDevicePath);
            }
        }
        
        private double getVectorsAngle(AVector v1, AVector v2) {
            // angle from v1 to v2 in degrees, normalized to [0, 360)
            double angle1 = Math.toDegrees(v1.angle());
            double angle2 = Math.toDegrees(v2.angle());
            
            return (angle2 - angle1 + 360) % 360;
        }
    
    }
	
	private static class ContactedPortPair {
		private DevicePath devicePathA;
		private PortTemplate portA;
		private DevicePath devicePathB;
		private PortTemplate portB;
		
		ContactedPortPair(DevicePath devicePathA, PortTemplate portA,
                DevicePath devicePathB, PortTemplate portB) {
            this.devicePathA = devicePathA;
            this.portA = portA;
            this.devicePathB = devicePathB;
            this.portB = portB;
        }
	    
		public APair<Long, Long> getPortsDistance() {
		    APoint2D pointA = getWorldPointA();
		    APoint2D pointB = getWorldPointB();
		    
		    // The offset is point B measured against point A through xDistance and yDistance, and
		    // connectFirstContactedPortPair moves the device by exactly these values.
		    long dx = pointB.xDistance(pointA);
		    long dy = pointB.yDistance(pointA);
		    
		    return APair.create(dx, dy);
		}
		
		public boolean isContact() {
		    // Each port's bounds go into world space through its own device path's transform
		    // before the intersection test.
		    AffineTransform deviceWorldXform1 = this.devicePathA.getTransform();
		    AffineTransform deviceWorldXform2 = this.devicePathB.getTransform();
		    
		    AGeom rec1 = this.portA.getBounds().transform(deviceWorldXform1);
		    AGeom rec2 = this.portB.getBounds().transform(deviceWorldXform2);
		    
		    return rec1.intersects(rec2);
		}
		
		public String getPortAStr() {
		    return getPortStr(this.devicePathA, this.portA);
		}
		
		public String getPortBStr() {
		    return getPortStr(this.devicePathB, this.portB);
		}
		
		public APoint2D getWorldPointA() {
		    return getWorldPoint(this.devicePathA, this.portA);
		}
		
		public APoint2D getWorldPointB() {
		    return getWorldPoint(this.devicePathB, this.portB);
		}
		
		/**
		 * A port's world location is its local location mapped through its device path's full
		 * transform; the angle, mirror and move steps all use it.
		 */
		protected APoint2D getWorldPoint(DevicePath devicePath, PortTemplate port) {
		    AffineTransform deviceWorldXform = devicePath.getTransform();
            return port.getLoc().transform(deviceWorldXform);
		}
		
		protected String getPortStr(DevicePath devPath, PortTemplate port) {
		    // Joins device path, pin name and port number with dots for the contact error
		    // messages.
		    return String.format("%s.%s.%s",
	                            devPath.toString(),
	                            port.getPinTemplate().getName(),
	                            port.getPortNum()
	                );
		}
	}

}

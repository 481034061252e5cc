/*
 * Commands that edit devices addressed by a DevicePath. They move a device template's origin to a
 * corner or the center of its bounds, delete or select child devices of one type, and move a
 * device to a new parent while keeping its world location and orientation. ORIGIN_POS names the
 * anchor points and maps a corner through rotation and mirroring, which moveDeviceOrigin applies
 * for each device on the path. Reparenting goes from setDeviceToNewParent, which runs
 * moveDeviceToNewParent as a Cp command string inside a "Reparent Device" transaction.
 */
package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.automation.contact_sync.ContactObjectSyncEngine;
import com.velvevik.orbit.ui.ContactToParentUI;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.geom.AffineTransform;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Device related commands
 * 
 *
 */
public class DeviceCommands {

	private DeviceCommands() {
	}

	/**
	 * Five anchor points of a rectangle, each with a display label and an icon looked up from
	 * UIManager; CENTER has no icon.
	 */
	public static enum ORIGIN_POS {
		LEFT_BOTTOM("Lower Left", UIManager.getIcon("CDNS.bottomLeftCornerIcon")), 
		LEFT_TOP("Upper Left", UIManager.getIcon("CDNS.topLeftCornerIcon")), 
		RIGHT_BOTTOM("Lower Right", UIManager.getIcon("CDNS.bottomRightCornerIcon")), 
		RIGHT_TOP("Upper Right", UIManager.getIcon("CDNS.topRightCornerIcon")), 
		CENTER("Center", null);
		private final String text;
		private final Icon icon;

		private ORIGIN_POS(String text, Icon icon) {
			this.text = text;
			this.icon = icon;
		}

		public String getText() {
			return text;
		}

		/**
		 * Returns the point of b that matches the anchor; CENTER maps to the rectangle's center.
		 */
		public static APoint2D getPos(ARect b, ORIGIN_POS originPos) {
			if (originPos == LEFT_BOTTOM) {
				return b.getLL();
			} else if (originPos == LEFT_TOP) {
				return b.getUL();
			} else if (originPos == RIGHT_BOTTOM) {
				return b.getLR();
			} else if (originPos == RIGHT_TOP) {
				return b.getUR();
			} else if (originPos == CENTER) {
				return b.center();
			} else {
				assert false;
				return null;
			}
		}

		/**
		 * Positive angles step corners one 90-degree turn at a time: LEFT_BOTTOM, LEFT_TOP,
		 * RIGHT_TOP, RIGHT_BOTTOM, then back. Negative angles step the other way. rotate(180) from
		 * LEFT_BOTTOM ends at RIGHT_TOP, and rotate(0) returns the same corner.
		 */
		public ORIGIN_POS rotate(float rotate) {
			if (this == CENTER)
				return this;
			ORIGIN_POS ret = this;
			while (rotate > 0) {
				if (ret == LEFT_BOTTOM) {
					ret = LEFT_TOP;
				} else if (ret == LEFT_TOP) {
					ret = RIGHT_TOP;
				} else if (ret == RIGHT_BOTTOM) {
					ret = LEFT_BOTTOM;
				} else if (ret == RIGHT_TOP) {
					ret = RIGHT_BOTTOM;
				} else {
					assert false;
					return null;
				}
				rotate -= 90;
			}
			while (rotate < 0) {
				if (ret == LEFT_BOTTOM) {
					ret = RIGHT_BOTTOM;
				} else if (ret == LEFT_TOP) {
					ret = LEFT_BOTTOM;
				} else if (ret == RIGHT_BOTTOM) {
					ret = RIGHT_TOP;
				} else if (ret == RIGHT_TOP) {
					ret = LEFT_TOP;
				} else {
					assert false;
					return null;
				}
				rotate += 90;
			}
			return ret;
		}

		/**
		 * Swaps left and right while keeping top and bottom; CENTER stays unchanged.
		 */
		public ORIGIN_POS mirror() {
			ORIGIN_POS ret = this;
			if (this == CENTER)
				return this;
			if (ret == LEFT_BOTTOM) {
				ret = RIGHT_BOTTOM;
			} else if (ret == LEFT_TOP) {
				ret = RIGHT_TOP;
			} else if (ret == RIGHT_BOTTOM) {
				ret = LEFT_BOTTOM;
			} else if (ret == RIGHT_TOP) {
				ret = LEFT_TOP;
			}
			return ret;
		}

		/**
		 * Scales the stored icon to 16 by 16 on every call.
		 */
		public Icon getIcon() {
			return UIUtil.getScaledIcon(icon, 16, 16);
		}
	}

	public static void moveDeviceOrigin(Db db, String devicePathStr, ORIGIN_POS originPos) {
		//! Get System coordinates (DevicePath)
		DevicePath path = DevicePath.fromEscapedString(db, devicePathStr);
		if (path == null) {
			ALog.logError("Invalid device path '%s'", devicePathStr);
			return;
		}
		DeviceTemplate dt = path.getDeviceTemplate();
		
		// ! Consider rotation & mirror.
		for (Device d : path) {
			originPos = originPos.rotate(d.getRotate());
			if (d.getMirror()) {
				originPos = originPos.mirror();
			}
		}
		APoint2D p = ORIGIN_POS.getPos(dt.getBounds(true).getBounds(), originPos);
		dt.shiftOrigin(p.getX(), p.getY());
	}

	public static void deleteChildDevices(Db db, String devicePathStr, DeviceTemplate.Type childType) {
		DevicePath path = DevicePath.fromEscapedString(db, devicePathStr);
		if (path == null) {
			ALog.logError("Invalid device path '%s'", devicePathStr);
			return;
		}
		DeviceTemplate dt = path.getDeviceTemplate();
		// Collects the children whose type matches exactly into a separate list before anything is
		// deleted.
		List<Device> childDevs = dt.getChildren().stream().filter(dev -> dev.getType() == childType)
		    .collect(Collectors.toList());
		// Delete substrate--> Sync back the contact updates to parent
		ContactObjectSyncEngine sync = new ContactObjectSyncEngine(db);
		for (Device dev : childDevs) {
			sync.addToSyncDelete(dev);
		}
		sync.execute();
		for (Device dev : childDevs) {
			dev.deleteFromDb();
		}
	}

	public static void selectChildDevices(Db db, String devicePathStr, DeviceTemplate.Type childType) {
		DevicePath path = DevicePath.fromEscapedString(db, devicePathStr);
		if (path == null) {
			ALog.logError("Invalid device path '%s'", devicePathStr);
			return;
		}
		DeviceTemplate dt = path.getDeviceTemplate();
		List<Device> childDevs = dt.getChildren().stream().filter(dev -> dev.getType() == childType)
		    .collect(Collectors.toList());
		Selection sel = Design.getSelection(db);
		for (Device dev : childDevs) {
			// Adds each matching child to the current selection under the parent path without
			// clearing what was already selected.
			sel.add(path, dev);
		}
	}

	public static void setDeviceToNewParent(Db db, DevicePath srcPath, DevicePath tgtPath) {
		// The check that Cp is not recording runs only when assertions are enabled.
		assert !Cp.getCp().isCmdRecording() : "Illegal Cp state";
		try (DbHistory.DbTransaction txn = DbHistory.newDbTransaction(db, "Reparent Device")) {
			Cp.exec("com.velvevik.orbit.cmd.DeviceCommands.moveDeviceToNewParent(curDb(), %s, %s)", CpHelper.getCmdStr(srcPath), CpHelper.getCmdStr(tgtPath));
			// The device's path after the move is the target path extended by the source's last
			// device.
			DevicePath newPath = tgtPath.withChild(srcPath.getLast());
			// Pop up the contact UI for a substrate moved into a device
			if (!tgtPath.isDesign() && newPath.getDevice().getIsSubstrate()) {
				ContactToParentUI.showUI(newPath);
			}
		}
	}

	public static void moveDeviceToNewParent(Db db, DevicePath srcPath, DevicePath tgtPath) {
		try (DbHistory.DbTransaction txn = DbHistory.newDbTransaction(db, "Reparent Device")) {
			// Get the global transformation of the original device
			APoint2D origWorldLoc = srcPath.getLoc();
			// The device ends up mirrored exactly when the source and target paths differ in
			// mirroring; true with true gives false.
			boolean mirror = srcPath.getMirror() ^ tgtPath.getMirror();
			float rotate = srcPath.getDevice().getRotate();
			// Find the new device's rotate value
			Iterator<Device> dItr = srcPath.descendingIterator();
			dItr.next();
			while (dItr.hasNext()) {
				Device d = dItr.next();
				// Add the parent's mirror value if the rotation is in mirrored parent
				if (d.getMirror())
					rotate = -rotate;
				rotate += d.getRotate();
			}
			// Walks the target path, subtracting each rotation and negating under mirrored
			// devices. This turns the world angle into the target's frame: a world angle of 90
			// under one unmirrored device at 90 gives 0.
			dItr = tgtPath.iterator();
			while (dItr.hasNext()) {
				Device d = dItr.next();
				rotate -= d.getRotate();
				// Add the parent's mirror value if the rotation is in mirrored parent
				if (d.getMirror())
					rotate = -rotate;
			}

			Device moveDevice = srcPath.getDevice();
			// Compute the loc of the moved device
			AffineTransform parentX = tgtPath.getTransform();
			// Mapping the saved world location through the inverse of the target's transform keeps
			// the device at the same world position.
			AffineTransform parentXInv = ATransformUtil.inverse(parentX);
			moveDevice.setParent(tgtPath.getDevice(), true);
			moveDevice.setMirror(mirror);
			moveDevice.setRotate(rotate);
			moveDevice.setLoc(origWorldLoc.transform(parentXInv));
		}
	}
}

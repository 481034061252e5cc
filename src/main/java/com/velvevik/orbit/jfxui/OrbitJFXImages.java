/*
 * Turns the application's icon resources into JavaFX Image objects for JavaFX controls, such as
 * the search icon that ItemSelectMenuItem shows beside its search field. Each constant image is
 * made once, when the class is first initialized, by passing an icon from OrbitIcons, AclResources
 * or DBEResources through JFXUtil.getFxImage. The two static methods instead convert, on every
 * call, the icon that NodeIcons picks for a given device template or device. The class holds only
 * static members and cannot be instantiated.
 */
package com.velvevik.orbit.jfxui;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.ui.AclResources;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.NodeIcons;

import javafx.scene.image.Image;

/**
 * Every field is static final and is set in declaration order during class initialization, so an
 * exception thrown while converting any one icon surfaces on the first use of any member of this
 * class.
 */
public class OrbitJFXImages {
	public static final Image ORBIT = JFXUtil.getFxImage(OrbitIcons.ORBIT);
	public static final Image ICON_UNKNOWN = JFXUtil.getFxImage(AclResources.ICON_UNKNOWN);
	public static final Image COG_EDIT = JFXUtil.getFxImage(DBEResources.ICON_COG_EDIT);
	public static final Image DEVICE = JFXUtil.getFxImage(DBEResources.ICON_DEVICE);
	public static final Image NET = JFXUtil.getFxImage(DBEResources.ICON_NET);
	public static final Image NETS = JFXUtil.getFxImage(DBEResources.ICON_NETS);
	public static final Image TERMS = JFXUtil.getFxImage(DBEResources.ICON_TERMS);
	public static final Image PIN = JFXUtil.getFxImage(DBEResources.ICON_PIN);
	public static final Image PINS = JFXUtil.getFxImage(DBEResources.ICON_PINS);
	public static final Image BUMP = JFXUtil.getFxImage(DBEResources.ICON_BUMP);
	public static final Image PAD = JFXUtil.getFxImage(DBEResources.ICON_PAD);
	public static final Image CONTACT_DEVICE = JFXUtil.getFxImage(DBEResources.ICON_CONTACT_DEVICE);

	/**
	 * The images from here down all come from the OrbitIcons set, while the group above mixes in
	 * shared resources from AclResources and DBEResources.
	 */
	public static final Image NETMAP_DOWN = JFXUtil.getFxImage(OrbitIcons.NETMAP_DOWN);
	public static final Image NETMAP_UP = JFXUtil.getFxImage(OrbitIcons.NETMAP_UP);
	public static final Image SRCH = JFXUtil.getFxImage(OrbitIcons.SRCH);
	public static final Image EDIT = JFXUtil.getFxImage(OrbitIcons.EDIT);
	public static final Image WRENCH = JFXUtil.getFxImage(OrbitIcons.WRENCH);
	public static final Image CROSS = JFXUtil.getFxImage(OrbitIcons.CROSS);
	public static final Image ZOOM_FIT = JFXUtil.getFxImage(OrbitIcons.ZOOM_FIT);
	public static final Image SHOW_ME = JFXUtil.getFxImage(OrbitIcons.SHOW_ME);
	public static final Image SELECT_PORT = JFXUtil.getFxImage(OrbitIcons.SELECT_PORT);
	public static final Image SELECT_NET = JFXUtil.getFxImage(OrbitIcons.SELECT_NET);
	public static final Image SELECT_DEVICE = JFXUtil.getFxImage(OrbitIcons.SELECT_DEVICE);
	public static final Image IMPORT = JFXUtil.getFxImage(OrbitIcons.IMPORT);
	public static final Image EXPORT = JFXUtil.getFxImage(OrbitIcons.EXPORT);
	public static final Image EXPORT_PIN = JFXUtil.getFxImage(OrbitIcons.EXPORT_PIN);
	public static final Image ADD_ROWS = JFXUtil.getFxImage(OrbitIcons.ADD_ROWS);
	public static final Image DELETE_ROWS = JFXUtil.getFxImage(OrbitIcons.DELETE_ROWS);
	public static final Image INSERT_ROW_ABOVE = JFXUtil.getFxImage(OrbitIcons.INSERT_ROW_ABOVE);
	public static final Image INSERT_ROW_BELOW = JFXUtil.getFxImage(OrbitIcons.INSERT_ROW_BELOW);
	public static final Image INSERT_COLUMN_LEFT = JFXUtil.getFxImage(OrbitIcons.INSERT_COLUMN_LEFT);
	public static final Image INSERT_COLUMN_RIGHT = JFXUtil.getFxImage(OrbitIcons.INSERT_COLUMN_RIGHT);
	public static final Image DELETE_ROW = JFXUtil.getFxImage(OrbitIcons.DELETE_ROW);
	public static final Image DELETE_COLUMN = JFXUtil.getFxImage(OrbitIcons.DELETE_COLUMN);
	public static final Image FILTER_TABLE = JFXUtil.getFxImage(OrbitIcons.FILTER_TABLE);
	public static final Image INFORMATION = JFXUtil.getFxImage(OrbitIcons.INFORMATION);
	public static final Image GRAPHNET = JFXUtil.getFxImage(OrbitIcons.GRAPHNET);
	public static final Image BACK_TO = JFXUtil.getFxImage(OrbitIcons.BACK_TO);
	public static final Image UP_TO = JFXUtil.getFxImage(OrbitIcons.UP_TO);
	public static final Image REFRESH = JFXUtil.getFxImage(OrbitIcons.REFRESH);
	public static final Image POWER = JFXUtil.getFxImage(OrbitIcons.POWER);
	public static final Image GROUND = JFXUtil.getFxImage(OrbitIcons.GROUND);
	public static final Image SIGNAL = JFXUtil.getFxImage(OrbitIcons.SIGNAL);
	public static final Image CHECK = JFXUtil.getFxImage(OrbitIcons.CHECK);
	public static final Image EXCLAMATION = JFXUtil.getFxImage(OrbitIcons.EXCLAMATION);
	public static final Image WAIT = JFXUtil.getFxImage(OrbitIcons.WAIT);
	public static final Image MOVE_DEVICE = JFXUtil.getFxImage(OrbitIcons.MOVE_DEVICE);

	/**
	 * Unlike the constants, the result is not kept in this class; each call runs the icon that
	 * NodeIcons chooses for the template through JFXUtil.getFxImage again.
	 */
	public static Image getImageForTemplate(DeviceTemplate template) {
		return JFXUtil.getFxImage(NodeIcons.getIconForTemplate(template));
	}

	/**
	 * Works like getImageForTemplate, but takes the icon that NodeIcons chooses for a single
	 * device.
	 */
	public static Image getImageForDevice(Device device) {
		return JFXUtil.getFxImage(NodeIcons.getIconForDevice(device));
	}

	/**
	 * Private, so the class serves only as a holder of static images and is never instantiated.
	 */
	private OrbitJFXImages() {
		super();
	}
}

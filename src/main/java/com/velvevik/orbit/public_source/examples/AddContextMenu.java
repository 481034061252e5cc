/*
 * Adds a device-only entry to the object action registry. install registers a factory with the
 * workspace's registry for HierInst objects. For each instance the factory offers one
 * MyDeviceAction when the instance's database object is a Device, and offers nothing otherwise.
 * The action keeps the instance's DevicePath from creation and logs it when it is performed.
 */
package com.velvevik.orbit.public_source.examples;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AddContextMenu {

	public static void install() {
		OrbitGuiWS ws = OrbitIO.getOrbitIO().getWorkspace();
		ObjectActionRegistry oar = ws.getObjectActionRegistry();
		oar.registerActionFactory(HierInst.class, new MyHierInstActionFactory());
		ALog.logInfo("MyHierInstActionFactory registered.");

	}

	public static class MyHierInstActionFactory implements ObjectActionRegistry.ActionFactory<HierInst<?>> {

		/**
		 * See if it's a device and if so add an action to the list
		 * 
		 */
		public Iterator<Action> getActions(HierInst<?> hierInst, Set<ObjectActionRegistry.ActionConstraint> constraints) {
			LinkedList<Action> actions = new LinkedList<Action>();
			DbObject dbo = hierInst.getDbObject();
			// Any non-Device object returns an empty iterator, so the factory adds no action for
			// it.
			if (dbo instanceof Device) {
				actions.add(new MyDeviceAction(hierInst.getPath()));
			}
			return actions.iterator();
		}

	}

	public static class MyDeviceAction extends AbstractAction {
		protected DevicePath mDevicePath;

		public MyDeviceAction(DevicePath devicePath) {
			// The label is fixed and the icon is a 16 by 16 orange square. The path is stored here
			// so actionPerformed reports the instance the action was built for.
			super("My Device Action", new AColorIcon(16, 16, Color.ORANGE));
			mDevicePath = devicePath;
		}

		/**
		 * My action -- just logs the device path
		 * 
		 */
		public void actionPerformed(ActionEvent e) {
			ALog.logInfo("MyDeviceAction performed on: %s", mDevicePath);
		}

	}
}

/*
 * Offers in a combo box the bump-type device templates of a device path's substrate, followed by a
 * null entry. The list can be narrowed to templates that have a pin port on a given start layer.
 * The constructors and changeDevicePath store the path and call populateDevices, which rebuilds
 * the model on every call. The renderer is built with the text NO PIN DEVICE.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.orbit.DevicePath;

import java.awt.Dimension;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class PinDeviceComboBox extends JComboBox<DeviceTemplate> {

	DevicePath mDevicePath;

	public static class DeviceSorter implements Comparator<Device> {
		public int compare(Device p1, Device p2) {
			// Compares p2 to p1, so names sort in descending order, e.g. B before A.
			return p2.getName().compareTo(p1.getName());
		}
	}

	public PinDeviceComboBox(DevicePath devicePath, Layer startLayer, Layer endLayer) {

		// populate the model
		mDevicePath = devicePath;
		populateDevices(startLayer, endLayer);

		// fancy renderer
		this.setRenderer(new TemplateListRenderer("NO PIN DEVICE"));
		setPreferredSize(new Dimension(200, 24));
		setMinimumSize(new Dimension(200, 24));

	}

	public PinDeviceComboBox(DevicePath devicePath) {

		// populate the model
		mDevicePath = devicePath;
		populateDevices();

		// fancy renderer
		this.setRenderer(new TemplateListRenderer("NO PIN DEVICE"));
		setPreferredSize(new Dimension(200, 24));
		setMinimumSize(new Dimension(200, 24));

	}

	public void populateDevices(Layer startLayer, Layer endLayer) {

		// Replaces the model first so that no stale items remain; with no device path the box then
		// holds just one null item.
		setModel(new DefaultComboBoxModel<DeviceTemplate>());

		if (mDevicePath == null) {
			addItem(null);
			return;
		}

		Substrate s = mDevicePath.getSubstrate();

		LinkedList<DeviceTemplate> elems = new LinkedList<DeviceTemplate>();

		for (DeviceTemplate dt : s.getDeviceTemplates()) {

			// only bump devices are offered
			if (dt.getType() != DeviceTemplate.Type.BUMP) {
				continue;
			}

			// A null startLayer keeps every bump template; otherwise a template stays if any port
			// of any of its pins lists startLayer, compared by identity.
			boolean containStartLayer = (startLayer == null);
			if (containStartLayer == false) {
				containStartLayer = dt.getPins().stream()
						.flatMap(pinT -> pinT.getPortTemplates().stream())
						.flatMap(portT -> portT.getLayers().stream())
						.anyMatch(l -> (l == startLayer));
			}
			if (containStartLayer) {
				elems.add(dt);
			}

		}

		// The null entry is always last, so index 0 selects the first bump template, or the null
		// entry when none match.
		elems.add(null);

		setModel(new DefaultComboBoxModel<DeviceTemplate>(elems.toArray(new DeviceTemplate[elems.size()])));
		if (getItemCount() > 0)
			setSelectedIndex(0);
	}

	public void populateDevices() {

		populateDevices(null, null);

	}

	public void changeDevicePath(DevicePath devicePath, Layer startLayer, Layer endLayer) {

		// Unlike the pad combo box, a null path is accepted here and leaves a single null item.
		mDevicePath = devicePath;
		populateDevices(startLayer, endLayer);

	}

	public void changeDevicePath(DevicePath devicePath) {

		mDevicePath = devicePath;
		populateDevices(null, null);

	}

}

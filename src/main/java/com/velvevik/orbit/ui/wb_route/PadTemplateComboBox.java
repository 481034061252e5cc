/*
 * Offers a combo box of via pad templates for a device path, each shown with the number of pins
 * that use it, plus a trailing null entry shown as No Via. The static findPadTemplates gathers
 * every PadTemplate that owns a shape on any substrate layer, fills a use-count map through
 * calcPadUses and incrUses, and returns the pads in ascending name order. populatePadTemplates can
 * keep only the pads with shapes on both a start and an end layer. The renderer reads counts from
 * mPadUses, the map that findPadTemplates fills. PadSearchableComboBox repeats this with
 * name-wrapping items and type-ahead completion.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AutoCompletion;
import com.velvevik.orbit.DevicePath;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class PadTemplateComboBox extends JComboBox<PadTemplate> {
	/**
	 * Maps each pad template to its pin count; the renderer reads it, and getPadUses returns this
	 * same map.
	 */
	protected HashMap<PadTemplate, Integer> mPadUses = new HashMap<PadTemplate, Integer>();
	DevicePath mDevicePath;
	/**
	 * The substrate searched for pads, which may differ from the device path's own when passed in
	 * explicitly.
	 */
	Substrate mSubstrate;

	/**
	 * Constructor
	 * 
	 * @param devicePath
	 *            The {@link DevicePath} to find via pads in.
	 * @param startLayer
	 *            The {@link Layer} to start the search on.
	 */
	public PadTemplateComboBox(DevicePath devicePath, Layer startLayer, Layer endLayer) {

		// Reads the substrate from devicePath, so this constructor needs a non-null path.
		this(devicePath, devicePath.getSubstrate(), startLayer, endLayer);

	}

	public PadTemplateComboBox(DevicePath devicePath) {

		this(devicePath, null, null);

	}

	public PadTemplateComboBox(DevicePath devicePath, Substrate substrate) {

		this(devicePath, substrate, null, null);

	}

	public PadTemplateComboBox(DevicePath devicePath, Substrate substrate, Layer startLayer, Layer endLayer) {

		// populate the model
		mDevicePath = devicePath;
		mSubstrate = substrate;
		// Counts are added to whatever the map already holds, so it is emptied before filling.
		mPadUses.clear();
		populatePadTemplates(startLayer, endLayer);

		// fancy renderer
		this.setRenderer(new PadTemplateRenderer());
		setMinimumSize(new Dimension(200, 24));
		setPreferredSize(new Dimension(200, 24));
	}

	public void populatePadTemplates(Layer startLayer, Layer endLayer) {
		// The model is replaced first, so a null device path leaves an empty box with no No Via
		// entry.
		setModel(new DefaultComboBoxModel<PadTemplate>());

		if (mDevicePath == null)
			return;

		List<PadTemplate> elems = new LinkedList<>();
		// When startLayer is given, a pad is kept only if it has shapes on both startLayer and
		// endLayer.
		for (PadTemplate pt : findPadTemplates(mDevicePath, mSubstrate, mPadUses)) {
			if (startLayer != null)
				if (!pt.getLayerShapes(startLayer).hasNext() || !pt.getLayerShapes(endLayer).hasNext())
					continue;
			elems.add(pt);
		}
		// The null entry is always last, so the count is at least one here, and index 0 selects
		// the first pad or No Via when none match.
		elems.add(null);
		setModel(new DefaultComboBoxModel<PadTemplate>(elems.toArray(new PadTemplate[elems.size()])));
		if (getItemCount() > 0)
			setSelectedIndex(0);
	}

	public void populatePadTemplates() {

		populatePadTemplates(null, null);

	}

	public Map<PadTemplate, Integer> getPadUses() {
		return mPadUses;
	}

	/**
	 * Shows null as No Via and any other pad as its name and count, e.g. a pad used by no pin
	 * shows as name (0).
	 */
	private class PadTemplateRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			PadTemplate pt = (PadTemplate) value;
			if (pt == null)
				this.setText("No Via");
			else {
				Integer uses = mPadUses.get(pt);
				if (uses == null)
					uses = 0;
				String num = " (" + uses + ")";
				this.setText(pt.getName() + num);
			}
			return this;
		}
	}

	/**
	 * Search through a substrate for via pads and return them sorted by name.
	 * 
	 * @param path
	 * @param padUses
	 *            An empty map to fill out with pad/uses counts
	 */
	public static List<PadTemplate> findPadTemplates(DevicePath path, Map<PadTemplate, Integer> padUses) {
		// With assertions enabled a null path or substrate throws AssertionError; otherwise an
		// empty list is returned.
		if (path == null) {
			assert false;
			return Collections.emptyList();
		}
		Substrate s = path.getSubstrate();
		if (s == null) {
			assert false;
			return Collections.emptyList();
		}
		return findPadTemplates(path, s, padUses);
	}

	public static List<PadTemplate> findPadTemplates(DevicePath path, Substrate s, Map<PadTemplate, Integer> padUses) {
		if (path == null || s == null)
			assert false;
		else {
			// A set, so a pad with shapes on several layers is listed once.
			Set<PadTemplate> padTemplates = new HashSet<PadTemplate>();

			// Iterate over all layers and collect all padTemplates
			for (Layer l : s.getLayers()) {
				for (LayerShape ls : l.getLayerShapes()) {
					DbObject dbo = ls.getOwner();
					if (dbo instanceof PadTemplate) {

						padTemplates.add((PadTemplate) dbo);
					}
				}
			}
			List<PadTemplate> listOfSortedTemplates = AUtil.arrayList(padTemplates);

			// Adds pin counts for every pad used on the substrate, including pads that have no
			// layer shapes.
			calcPadUses(path, s, padUses);

			// Sort the pad-templates by name.
			Collections.sort(listOfSortedTemplates, new PadTemplateSorter(padUses));
			// The comparator orders names in descending order, so reversing gives ascending order,
			// e.g. B, A becomes A, B.
			Collections.reverse(listOfSortedTemplates);

			return listOfSortedTemplates;

		}

		return Collections.emptyList();
	}

	private static class PadTemplateSorter implements Comparator<PadTemplate> {
		Map<PadTemplate, Integer> uses;

		public PadTemplateSorter(Map<PadTemplate, Integer> uses) {
			this.uses = uses;
		}

		@Override
		public int compare(PadTemplate p1, PadTemplate p2) {
			// Compares p2 to p1, which gives descending name order.
			return p2.getName().compareTo(p1.getName());
		}
	}

	/**
	 * @see {@link #getPadUses()}
	 * @param devicePath
	 * @param mPadUses
	 */
	public static void calcPadUses(DevicePath devicePath, Map<PadTemplate, Integer> mPadUses) {
		// Clears the map before counting, unlike the three-argument form, which adds to existing
		// counts.
		mPadUses.clear();
		Substrate s = devicePath.getSubstrate();
		calcPadUses(devicePath, s, mPadUses);
	}

	public static void calcPadUses(DevicePath devicePath, Substrate substrate, Map<PadTemplate, Integer> mPadUses) {
		if (devicePath == null || substrate == null) {
			return;
		}

		// Walks the path's descendants, and the substrate check uses identity, so devices on other
		// substrates add nothing.
		for (DevicePath dp : devicePath.getDescendants()) {
			if (dp.getSubstrate() != substrate) // look only at the given substrate
				continue;

			// find all pads in this module and add to the uses map
			for (PinTemplate pt : dp.getDeviceTemplate().getPins()) {
				PadTemplate padTemplate = pt.getPadTemplate();
				incrUses(padTemplate, mPadUses);
			}
		}
	}

	/**
	 * The first use stores 1, and each later use adds 1 to the stored value.
	 */
	public static void incrUses(PadTemplate pt, Map<PadTemplate, Integer> uses) {

		Integer use = uses.get(pt);
		if (use == null) {
			use = 1;
		} else {
			use++;
		}
		uses.put(pt, use);

	}

	public void changeDevicePath(DevicePath devicePath) {
		changeDevicePath(devicePath, null, null);
	}

	public void changeDevicePath(DevicePath devicePath, Layer startLayer, Layer endLayer) {
		// A null path is ignored and the current contents are kept.
		if (devicePath == null)
			return;
		mDevicePath = devicePath;
		mSubstrate = devicePath.getSubstrate();
		mPadUses.clear();
		populatePadTemplates(startLayer, endLayer);

		this.setRenderer(new PadTemplateRenderer());
	}

	public PadTemplate getSelectedPad() {
		return (PadTemplate) getSelectedItem();
	}

	/**
	 * Wraps a pad so that toString gives its name, the text a combo box editor shows for an item.
	 */
	private static class CPadTemplate {
		private PadTemplate pad;

		CPadTemplate(PadTemplate pt) {
			pad = pt;
		}

		public String getName() {
			return pad.getName();
		}

		public String toString() {
			return getName();
		}
	}

	public static class PadSearchableComboBox extends JComboBox<CPadTemplate> {

		protected Map<PadTemplate, Integer> mPadUses = new HashMap<PadTemplate, Integer>();
		protected DevicePath mDevicePath;
		protected AutoCompletion mAuto;

		/**
		 * Constructor
		 * 
		 * @param devicePath
		 *            The {@link DevicePath} to find via pads in.
		 * @param startLayer
		 *            The {@link Layer} to start the search on.
		 */
		public PadSearchableComboBox(DevicePath devicePath, Layer startLayer, Layer endLayer) {

			// populate the model
			mDevicePath = devicePath;
			mPadUses.clear();
			// Counts are filled into mPadUses during population, which runs before the renderer is
			// set.
			populatePadTemplates(startLayer, endLayer);

			// fancy renderer
			this.setRenderer(new PadSearchRenderer());

		}

		public PadSearchableComboBox(DevicePath devicePath) {

			this(devicePath, null, null);

		}

		public void populatePadTemplates(Layer startLayer, Layer endLayer) {
			setModel(new DefaultComboBoxModel<CPadTemplate>());

			// Closes the completion bound to the old model before the model is replaced, and it is
			// enabled again only once the new items are in place.
			if (mAuto != null) {
				mAuto.close();
				mAuto = null;
			}

			if (mDevicePath == null)
				return;

			List<CPadTemplate> elems = new LinkedList<CPadTemplate>();
			// Uses the device path's own substrate and pass no explicit one.
			for (PadTemplate pt : PadTemplateComboBox.findPadTemplates(mDevicePath, mPadUses)) {
				if (startLayer != null)
					if (!pt.getLayerShapes(startLayer).hasNext() || !pt.getLayerShapes(endLayer).hasNext())
						continue;
				elems.add(new CPadTemplate(pt));
			}
			elems.add(null);
			setModel(new DefaultComboBoxModel<CPadTemplate>(elems.toArray(new CPadTemplate[elems.size()])));
			if (getItemCount() > 0) {
				setSelectedIndex(0);
				mAuto = AutoCompletion.enable(this);
			}
		}

		public Map<PadTemplate, Integer> getPadUses() {
			return mPadUses;
		}

		public class PadSearchRenderer extends DefaultListCellRenderer {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
				CPadTemplate pt = (CPadTemplate) value;
				if (pt == null) {
					this.setText("No Via");
				} else {
					// Counts are keyed by the wrapped PadTemplate, not by the wrapper.
					Integer uses = mPadUses.get(pt.pad);
					if (uses == null)
						uses = 0;
					String num = " (" + uses + ")";
					this.setText(pt.getName() + num);
				}
				return this;
			}
		}

		public void changeDevicePath(DevicePath devicePath, Layer startLayer, Layer endLayer) {
			mDevicePath = devicePath;
			// Unlike the outer class, a null path is accepted here and leaves an empty box.
			mPadUses.clear();
			populatePadTemplates(startLayer, endLayer);

		}

		public PadTemplate getSelectedPad() {
			CPadTemplate selected = (CPadTemplate) getSelectedItem();
			// the "No Via" entry is a null item
			return selected == null ? null : selected.pad;
		}

	}

}

/*
 * Compares two layers field by field over a fixed list of field names, emitting one LayerChange
 * for each field whose values differ under AUtil.equals. Each LayerChange is a mergeable
 * modification: merging copies the updated layer's value for that field onto the original layer.
 * Its descriptions show the original and updated values as strings.
 */
package com.velvevik.orbit.diff_merge;

import com.google.common.collect.Lists;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Layer;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;

public class CompareLayer extends Compare<Layer> {

	private static final String[] CompareFields = {
			"material",
			"name",
			"order",
			"resistance",
			"thickness",
			"type",
			"width"
	};

	@Override
	public Iterator<Diff<? extends DbObject>> findDiffs(CompareContext context, Layer orig, Layer updated) {

		LinkedList<Diff<?>> diffs = Lists.newLinkedList();

		for (String fn : CompareFields) {
			if (!AUtil.equals(orig.getValue(fn), updated.getValue(fn))) {
				diffs.add(new LayerChange(orig, fn, updated));
			}
		}

		// The raw cast turns the list iterator into the declared wildcard Diff iterator, a
		// conversion generics do not allow directly.
		return (Iterator) diffs.iterator();
	}

	public static class LayerChange extends Mergeable<Layer> {

		protected String mFieldName;
		protected Layer mUpdatedLayer;

		public LayerChange(Layer origLayer, String fieldName, Layer updatedLayer) {
			super(origLayer, Type.MODIFY);
			mFieldName = fieldName;
			mUpdatedLayer = updatedLayer;
		}

		@Override
		public String getDesc() {
			return String.format("Layer '%s' in substrate '%s' %s changed from %s to %s.",
					this.getOwner().getName(),
					this.getOwner().getSubstrate().getName(),
					mFieldName,
					this.getOwner().getStringValue(mFieldName),
					mUpdatedLayer.getStringValue(mFieldName));
		}

		@Override
		protected boolean _merge() {
			// mOwner is the original layer, so merging writes into it, and success is whatever
			// setValue returns.
			return mOwner.setValue(mFieldName, mUpdatedLayer.getValue(mFieldName));
		}

		@Override
		public List<Action> getActions() {
			return Collections.emptyList();
		}

		@Override
		public String getDbClass(){
			return "Layer";
		}

		@Override
		public String getItemDesc(){
			return mFieldName;
		}

		@Override
		public String getOldDesc(){
			return this.getOwner().getStringValue(mFieldName);
		}

		@Override
		public String getNewDesc(){
			return mUpdatedLayer.getStringValue(mFieldName);
		}

		@Override
		public String getUserName(){
			return "Changed";
		}
	}

}

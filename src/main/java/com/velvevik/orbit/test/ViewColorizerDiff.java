/*
 * Compares two ViewColorizer objects and reports the first difference through a warning. Each
 * side's keys are indexed by their asString() text, so keys from the two colorizers are matched by
 * text rather than by object identity. sameColor checks layer keys and then other color keys,
 * looking up each key's color in its own colorizer's DisplayInfoMap. sameVisible compares
 * getDisplay results for the color keys only. Every check first walks A's keys to find removed or
 * changed ones, then walks B's keys to find added ones, and returns false at the first difference.
 */
package com.velvevik.orbit.test;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.core.ViewColorizer.DisplayInfoMap;
import com.velvevik.orbit.ui.core.ViewColorizer.Key;
import com.velvevik.orbit.ui.core.ViewColorizer.LayerKey;

import java.util.LinkedHashMap;
import java.util.Map;

public class ViewColorizerDiff {
	/**
	 * A is the baseline: a key present only in A is logged as "removed", and one present only in B
	 * as "added".
	 */
	private final ViewColorizer colorizerA;
	private final ViewColorizer colorizerB;

	public ViewColorizerDiff(ViewColorizer colorizerA,
			ViewColorizer colorizerB) {
		this.colorizerA = colorizerA;
		this.colorizerB = colorizerB;
	}

	private static Map<String, LayerKey> getLayerKeyMap(
			ViewColorizer colorizer) {
		// LinkedHashMap keeps the order from getLayerKeys, so the first difference reported
		// follows A's key order. If two keys share the same asString text, the later one replaces
		// the earlier one.
		Map<String, LayerKey> aLayerKeys = new LinkedHashMap<>();
		for (LayerKey lkey : colorizer.getLayerKeys()) {
			aLayerKeys.put(lkey.asString(), lkey);
		}
		return aLayerKeys;
	}

	private static Map<String, Key> getColorKeyMap(ViewColorizer colorizer) {
		Map<String, Key> aKeys = new LinkedHashMap<>();
		for (Key lkey : colorizer.getColorKeys()) {
			aKeys.put(lkey.asString(), lkey);
		}
		return aKeys;
	}

	public boolean sameColor() {
		// The && short-circuits, so when a layer key differs, the other color keys are neither
		// checked nor logged.
		return sameLayerKeys() && sameOtherKeys();
	}
	
	/**
	 * Covers only the color keys from getColorKeys; visibility of layer keys is not compared.
	 */
	public boolean sameVisible() {
		return sameVisibility();
	}

	private boolean sameLayerKeys() {
		Map<String, LayerKey> aLayerKeys = getLayerKeyMap(colorizerA);
		Map<String, LayerKey> bLayerKeys = getLayerKeyMap(colorizerB);
		DisplayInfoMap aInfoMap = colorizerA.getDisplayInfoMap();
		DisplayInfoMap bInfoMap = colorizerB.getDisplayInfoMap();

		for (Map.Entry<String, LayerKey> e : aLayerKeys.entrySet()) {
			if (!bLayerKeys.containsKey(e.getKey())) {
				ALog.flogWarn("Layer Key '%s' was removed", e.getKey());
				return false;
			}
			LayerKey aKey = e.getValue();
			LayerKey bKey = bLayerKeys.get(e.getKey());
			// Each color comes from its own colorizer's map using that colorizer's key object,
			// since the two key objects are only matched by text.
			if (!AUtil.equals(aInfoMap.getColor(aKey), bInfoMap.getColor(bKey))) {
				ALog.flogWarn("Layer Key '%s' is changed", e.getKey());
				return false;
			}
		}
		// This second pass only needs to find keys missing from A; keys present in both were
		// already compared in the first loop.
		for (Map.Entry<String, LayerKey> e : bLayerKeys.entrySet()) {
			if (!aLayerKeys.containsKey(e.getKey())) {
				ALog.flogWarn("Layer Key '%s' was added", e.getKey());
				return false;
			}
		}
		return true;
	}

	private boolean sameOtherKeys() {
		DisplayInfoMap aInfoMap = colorizerA.getDisplayInfoMap();
		DisplayInfoMap bInfoMap = colorizerB.getDisplayInfoMap();
		Map<String, Key> aColorKeys = getColorKeyMap(colorizerA);
		Map<String, Key> bColorKeys = getColorKeyMap(colorizerB);

		for (Map.Entry<String, Key> e : aColorKeys.entrySet()) {
			if (!bColorKeys.containsKey(e.getKey())) {
				ALog.flogWarn("Key '%s' was removed", e.getKey());
				return false;
			}
			Key aKey = e.getValue();
			Key bKey = bColorKeys.get(e.getKey());
			// Same per-key comparison as for layer keys, using the color keys collected by
			// getColorKeyMap.
			if (!AUtil.equals(aInfoMap.getColor(aKey), bInfoMap.getColor(bKey))) {
				ALog.flogWarn("Key '%s' is changed", e.getKey());
				return false;
			}
		}
		for (Map.Entry<String, Key> e : bColorKeys.entrySet()) {
			if (!aColorKeys.containsKey(e.getKey())) {
				ALog.flogWarn("Key '%s' was added", e.getKey());
				return false;
			}
		}
		return true;
	}
	private boolean sameVisibility() {
		colorizerA.getDisplayInfoMap();
		colorizerB.getDisplayInfoMap();
		Map<String, Key> aColorKeys = getColorKeyMap(colorizerA);
		Map<String, Key> bColorKeys = getColorKeyMap(colorizerB);

		for (Map.Entry<String, Key> e : aColorKeys.entrySet()) {
			if (!bColorKeys.containsKey(e.getKey())) {
				ALog.flogWarn("Key visibility '%s' was removed", e.getKey());
				return false;
			}
			Key aKey = e.getValue();
			Key bKey = bColorKeys.get(e.getKey());
			// Both sides pass the same null first argument, so the result can differ only through
			// the key and the colorizer.
			if (!AUtil.equals(colorizerA.getDisplay(null, aKey),
					colorizerB.getDisplay(null, bKey))) {
				ALog.flogWarn("Key visibility '%s' is changed", e.getKey());
				return false;
			}
		}
		// Any key only in B means visibility differs, even if every shared key matched.
		for (Map.Entry<String, Key> e : bColorKeys.entrySet()) {
			if (!aColorKeys.containsKey(e.getKey())) {
				ALog.flogWarn("Key visibility '%s' was added.", e.getKey());
				return false;
			}
		}
		return true;
	}
}

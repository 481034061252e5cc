/*
 * Defines the interface for pluggable pin-spreading algorithms and a static, process-wide registry
 * of them. In the registry, position 0 is the selected algorithm: setSelected moves an entry to
 * the front, and getSelected reads it. registerStandardSpreads resets the registry to five
 * standard instances.
 */
package com.velvevik.orbit.automation;

import com.velvevik.orbit.HierPin;

import java.util.LinkedList;
import java.util.List;

public class PinSpreadOptimizer {
	public interface PinSpreadAlgo {
		public List<HierPin> filter(List<HierPin> originList, long omitCount, Object userData);
		public String name();
		public String description();
	}

	public static class PinSpreadRegistry {
		protected static List<PinSpreadAlgo> registry = new LinkedList<PinSpreadOptimizer.PinSpreadAlgo>();

		public static void clear() {
			registry.clear();
		}
		public static void add(PinSpreadAlgo sps) {
			registry.add(sps);
		}
		/**
		 * Precondition: the registry must not be empty, since LinkedList.get(0) throws on an empty
		 * list.
		 */
		public static PinSpreadAlgo getSelected() {
			return registry.get(0);
		}
		/**
		 * Removing the entry before inserting it keeps it from appearing twice.
		 */
		public static void setSelected(PinSpreadAlgo sps) {
			registry.remove(sps);
			registry.add(0, sps);
		}
		/**
		 * Returns the backing list itself, so changes made through it alter the registry.
		 */
		public static List<PinSpreadAlgo> getRegistryList() {
			return registry;
		}
		/**
		 * Returns the first entry whose name matches, or null if none matches.
		 */
		public static PinSpreadAlgo getPinSpreadAlgo(String algo) {
			for (PinSpreadAlgo p : registry) {
				if(p.name().equals(algo)) {
					return p;
				}
			}
			return null;
		}
	}

	public static void registerStandardSpreads() {
		// PinSpreadCenter(0) is added first, so it becomes the selected algorithm by default.
		PinSpreadRegistry.clear();
		PinSpreadRegistry.add(new PinSpreadCenter(0));
		PinSpreadRegistry.add(new PinSpreadCenter(1));
		PinSpreadRegistry.add(new PinSpreadDeviceEdge(0));
		PinSpreadRegistry.add(new PinSpreadDeviceEdge(1));
		PinSpreadRegistry.add(new PinSpreadEven(0));
	}
}

package com.velvevik.orbit.ui;

import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.HierPin;

import java.awt.Color;
import java.math.BigInteger;
import java.util.LinkedList;

import javax.swing.Icon;

/**
 * A registry of resolutions available when the pin mate auto bundle terminates in
 * value Should generally remain internal but can be extended
 */
public class CanConnectRegistry {
	
	/**
	 * The singleton instance;
	 */
	protected static CanConnectRegistry sRegistry = new CanConnectRegistry();
	
	/**
	 * The linked list of registered functions
	 */
	protected LinkedList<CanConnectFunction> registry = new LinkedList<CanConnectFunction>();
	
	static {
		// This block must stay after the sRegistry initializer. Static initializers run in textual
		// order, and addToRegistry dereferences sRegistry.
		registerStandardFunctions();
	}
	
	public interface CanConnectFunction {
		
		/**
		 * Tests if candidate can connect to active 
		 * @param active The active pin
		 * @param candidate The candidate pin active pin could connect to 
		 * @return true if they can connect
		 */
		public boolean canConnect(HierPin active, HierPin candidate);
		
		/**
		 * The menu name of this canConnect Function
		 * @return The menu name of this canConnect function used to select it from a pulldown
		 */
		public String menuName();
		
		/**
		 * A more full description of how the can connect function works.
		 * @return Tool tip for the CanConnect function
		 */
		public String toolTip();
		
		/**
		 * @return The id of this CanConnectFunction
		 */
		public String id();
		
		/**
		 * @return An icon to show next to the menu
		 */
		public Icon icon();
		
	}

	/**
	 * Add canconnect functions you don't have the sources for
	 * @param efp
	 */
	public static void addToRegistry(CanConnectFunction efp) {
		// Functions are appended, and duplicate ids are allowed. getCCF returns the earliest
		// registered match.
		sRegistry.registry.add(efp);
	}
	
	
	/**
	 * The live list is returned, so changes made by the caller change the registry itself.
	 */
	public static LinkedList<CanConnectFunction> getRegistry() {
		return sRegistry.registry;
	}
	
	/**
	 * This also removes the standard functions, and nothing here registers them again.
	 */
	public static void clearRegistry() {
		sRegistry.registry.clear();
	}
	
	/**
	 * The match is on id(), not menuName(). A null or unknown name returns null.
	 */
	public static CanConnectFunction getCCF(String name) {
		for(CanConnectFunction ccf : getRegistry()) {
			if(ccf.id().equals(name)) return ccf;
		}
		return null;
	}
	
	//////////// private stuff which enables the refistry /////////////////////////
	
	/**
	 * Done on class load
	 */
	private static void registerStandardFunctions() {
		addToRegistry(new AnyConnect());
		addToRegistry(new SamePinPersonality());
		addToRegistry(new SameInstruction());
	}
	
	static class AnyConnect implements CanConnectFunction {
		
		@Override
		public boolean canConnect(HierPin active, HierPin candidate) {
			return true;
		}
		
		@Override
		public String menuName() {
			return "Any Connection can Be Made";
		}

		@Override
		public String toolTip() {
			return "Any pin of the fixed set can be connected to any pin of the free set.";
		}

		@Override
		public String id() {
			return "any";
		}

		@Override
		public Icon icon(){
			// A new icon is created on each call.
			return new AColorIcon(10, 10, Color.red);
		}

	}
	
	static class SameInstruction implements CanConnectFunction {
		
		@Override
		public boolean canConnect(HierPin active, HierPin candidate) {
			if(active == null || candidate == null) return false;
			// The cast throws if the stored value is not a BigInteger.
			BigInteger instructionA = (java.math.BigInteger) active.getPin().getValue("autobundle.instruction");
			BigInteger instructionB = (java.math.BigInteger) candidate.getPin().getValue("autobundle.instruction");
			if(instructionA == null) return false;
			if(instructionB == null) return false;
			// Instructions act as bit masks, and pins connect when any bit is shared. For example
			// 6 (0110) and 3 (0011) share 2 and connect, while 4 (0100) and 3 do not.
			return !instructionA.and(instructionB).equals(BigInteger.ZERO);
		}
		
		@Override
		public String menuName() {
			return "Auto Bundle Instructions Must Match";
		}

		@Override
		public String toolTip() {
			return "Used Internally for Auto Bundling";
		}

		@Override
		public String id() {
			return "sameInstruction";
		}

		@Override
		public Icon icon(){
			return new AColorIcon(10, 10, Color.red);
		}

	}
	
	static class SamePinPersonality implements CanConnectFunction {
		
		@Override
		public boolean canConnect(HierPin active, HierPin candidate) {
			if(active == null || candidate == null) return false;
			Personality aP = active.getPin().getPersonality();
			Personality bP = candidate.getPin().getPersonality();
			if(aP == null || bP == null) return false;
			
			// Personalities are compared by name, so distinct objects with equal names connect.
			if(aP.getName().equals(bP.getName())) return true;
			return false;
		}
		
		@Override
		public String menuName() {
			return "Personality Names much match";
		}

		@Override
		public String toolTip() {
			return "The name of the pin personality on the fixed pin must be the same as a pin's personality on the free side";
		}

		@Override
		public String id() {
			return "samePersonality";
		}

		@Override
		public Icon icon(){
			return new AColorIcon(10, 10, Color.red);
		}

	}
}

package com.velvevik.orbit;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.AggregateIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.NestedIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.ui.AActionGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Maps a class to the factories registered for it. Lookup walks the superclass chain only, so a
 * factory registered for an interface never matches an object.
 */
public class ObjectActionRegistry {

	/**
	 * If a JCheckBoxMenuItem is initialized in an unchecked state, set this
	 * property so the ObjectActionRegistry creates it unchecked rather than 
	 * checked. [This property key should not be written to.]
	 */
	public static final String InitUnChecked = "InitUnChecked";

	
	///////////////////////////////////////////////////////////////////////////
	// Types

	/** Action factory interface */
	public static interface ActionFactory<T> {
		/**
		 * Get actions for the given DbObject.
		 * @param dbo DbObject that the action will apply to. 
		 * It will either be null or an instance subclass specified in registerActionFactory.
		 * @param constraints Specify action(s) to return, and/or factor actions out of the return set.
		 * Actions should ignore constraints which probably won't apply 
		 * (a factory handling component actions might ignore constraints on bundle actions and vice versa.
		 * Or a factory might require that a widget constraint be set in order to generate component actions.)
		 * But it should output the intersection of multiple applicable constraints, 
		 * and if constrained to "not x" it should respect that too. 
		 * @return list of appropriate actions
		 */
		public Iterator<Action> getActions(T dbo, Set<ActionConstraint> constraints);
	}
	
	/** Linked List of action factories */
	public static class ActionFactoryList extends LinkedList<ActionFactory<?>> {}
	
	
	/** Special case constraints */
	public static abstract class ActionConstraint {
		/**
		 * A null set counts as no constraints. Membership uses equals, which for these anonymous
		 * instances is identity.
		 */
		public boolean in(Set<ActionConstraint> cs) {
			if (cs == null)
				return false;
			return cs.contains(this);
		}
	}
	/**
	 * Matched by identity, so callers must pass this same instance in the constraint set.
	 */
	public static final ActionConstraint //
	CONSTRAINT_EXTRA_ACTIONS =
	new ActionConstraint() {
	};

			
	
	///////////////////////////////////////////////////////////////////////////
	// Data

	protected Map<Class<?>, ActionFactoryList> mFactories;

	public static final IterableIterator<ActionFactory<?>> NO_FACTORIES = //
	(IterableIterator<ActionFactory<?>>)AEmptyItr.create(); 
	
	public static final IterableIterator<Action> NO_ACTIONS = //
	(IterableIterator<Action>)AEmptyItr.create(); 

	protected static final Set<ActionConstraint> NO_CONSTRAINTS = Collections.emptySet();


	///////////////////////////////////////////////////////////////////////////
	// Ctors
	
	public ObjectActionRegistry() {
		mFactories = new HashMap<Class<?>, ActionFactoryList>();
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Register/Unregister Factories
	
	/** Register an action factory for the given class. That is, getActions(o) will return all actions from those factories only when o instanceof the given class */
	public <T> boolean registerActionFactory(Class<T> clazz, ActionFactory<? extends T> factory) {
		ActionFactoryList afl = mFactories.get(clazz);
		
		if (afl == null) {
			// No factories registered for this type so far 
			afl = new ActionFactoryList();
			// The list stays in the map even after all its factories are unregistered, so
			// getClasses can list a class with no factories.
			mFactories.put(clazz, afl);
		} else {
			// Factories exist. Make sure we aren't already registered
			if (afl.contains(factory))
				return false;
		}
		
		// Duplicates are refused per class only. A factory registered under both a class and its
		// superclass is called twice for a subclass object.
		return afl.add(factory);
	}
	
	/** Unregister a factory. */
	public <T> boolean unregisterFactory(Class<T> clazz, ActionFactory<? extends T> factory) {
		ActionFactoryList afl = mFactories.get(clazz);
		
		// Unknown class: nothing to remove, returns false.
		if (afl == null)
			return false;
		
		return afl.remove(factory);
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Getting Actions

	/** Get iterator of all registered classes (IterableIterator<Class<?>>) */
	public IterableIterator<Class<?>> getClasses() {
		return new AIterableItr<Class<?>>(mFactories.keySet());
	}

	/** Get all action factories for given class (and its superclasses). */
	public IterableIterator<ActionFactory<?>> getFactories(Class<?> c) {
		// Recursive aggregation for class and superclasses

		if (c == null)
			return NO_FACTORIES; // due to top level reached
			
		// Get our iterator
		ActionFactoryList afl = mFactories.get(c);
		// The class's own factories come first, in registration order, then each superclass in
		// turn up to Object, so the most specific factories come first.
		Iterator<ActionFactory<?>> classFactories = ((afl == null) ? NO_FACTORIES : afl.iterator());
		
		// Get superclass iterator
		IterableIterator<ActionFactory<?>> superClassFactories = getFactories(c.getSuperclass());

		// Return aggregate iterator
		return (IterableIterator<ActionFactory<?>>) new AggregateIterator<ActionFactory<?>>(classFactories, superClassFactories);
	}
	
	
	/** Get all actions for given object. */
	public IterableIterator<Action> getActions(Object o, final Set<ActionConstraint> constraints) {
		if (o == null)
			return (IterableIterator<Action>)AEmptyItr.create();

		// Get all factories for this object's class but cast to a set of #2 factories which accept an object argument
		Iterator<ActionFactory<?>> factories = getFactories(o.getClass());
		
		// For each factory, create an iterator of that object's actions, 
		// Return them as one aggregate iterator over all actions, for that object
		final Object ofinal = o; // capture param variable for anonymous class
		// Factories are called lazily as the result is iterated. Registering or unregistering for
		// a class in the chain during iteration modifies a LinkedList that is being walked.
		return new NestedIterator<ActionFactory<?>, Action>(factories) {
			@Override
			public Iterator<Action> getLowerIterator(ActionFactory af) {
				// Raw type lets the object be passed. It is an instance of the registered class
				// because lookup follows its runtime class chain.
				return af.getActions(ofinal, constraints);
			}
		};
	}
	
	/** Wrapper for getActions(Object,Set) */
	public IterableIterator<Action> getActions(Object o, ActionConstraint[] constraints) {
		// A null array becomes a null set, not an empty set, so factories must handle null
		// constraints, as ActionConstraint.in does.
		HashSet<ActionConstraint> hs = (constraints == null) ? null : new HashSet<ActionConstraint>(Arrays.asList(constraints));
		return getActions(o, hs);
	}
	
	/** Wrapper for getActions(Object,Set) */
	public IterableIterator<Action> getActions(Object o) {
		// The cast selects the Set overload. A bare null would be ambiguous with the array
		// overload.
		return getActions(o, (HashSet<ActionConstraint>)null);
	}


	///////////////////////////////////////////////////////////////////////////
	// Getting JMenuItems

	/** Get all actions for given object as menu items */
	public IterableIterator<JMenuItem> getJMenuItems(Object o, Set<ActionConstraint> constraints) {
		// Each call builds new menu items, one per action as it is reached.
		return new ProcessingIterator<Action, JMenuItem>(getActions(o, constraints)) {
			protected JMenuItem process(Action a) {
				return getJMenuItem(a);
			}
		};
	}
	
	/** Wrapper for getJMenuItems(Object,Set) */
	public IterableIterator<JMenuItem> getJMenuItems(Object o, ActionConstraint[] constraints) {
		return new ProcessingIterator<Action, JMenuItem>(getActions(o, constraints)) {
			protected JMenuItem process(Action a) {
				return getJMenuItem(a);
			}
		};
	}

	/** Wrapper for getJMenuItems(Object,Set) */
	public IterableIterator<JMenuItem> getJMenuItems(Object o) {
		// The cast selects the Set overload over the array overload.
		return getJMenuItems(o, (HashSet<ActionConstraint>)null);
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Utility Functions
	
	/** There's two ways of going from an Action to a Menu entry, based roughly on AbstractButton :
	    - Create a JMenuItem and call setAction(action) on it
	    - Call new JMenuItem(action)
	    ... but in my testing I didn't find that setAction actually resulted in action.Name being used as the display name, 
	    whereas new JMenuItem() does.
	    Actually there's two signatures to JMenuItem(action) and I don't know which one setAction calls, 
	    but I do know that setAction doesn't work.
	**/
	public static JMenuItem getJMenuItem(Action a) {
		// Group actions become the submenu the group supplies, not a plain item.
		if (a instanceof AActionGroup) {
			AActionGroup agroup = (AActionGroup)a;
			return agroup.getJMenu();
		}
		// Any non-null SELECTED_KEY marks a toggle action, which gets a check box item.
		if (a.getValue(Action.SELECTED_KEY) != null) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
			
			// The flag is consumed here, so only the first item built from this action is forced
			// unchecked.
			if (a.getValue(ObjectActionRegistry.InitUnChecked) != null) {
				item.setSelected(false);
				a.putValue(ObjectActionRegistry.InitUnChecked, null);
			}

			return item;
		} else return new JMenuItem(a);
	}
}

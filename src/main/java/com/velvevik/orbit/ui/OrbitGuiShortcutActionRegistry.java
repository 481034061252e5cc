/*
 * Keeps one shared registry that maps database object classes to the factories building their
 * context-menu actions, so callers can gather actions for one class, for every class, or for the
 * classes a ViewConstraint allows. The constructor registers the default factories, including one
 * for undo and redo of the selection. get() creates that instance on first use. Action lookups
 * chain each factory's iterator, so one flat stream of menu entries comes back.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.NestedIterator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

public class OrbitGuiShortcutActionRegistry
{
	/**
	 * Builds the menu entries for one object class from the current db, selection and world
	 * location; getGroupName labels the group they appear under.
	 */
	public interface ViewActionFactory {
		public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldLoc);
		public String getGroupName();
	}

	// a ViewConstraint indicates what Dbo classes can be "viewed"
	public static class ViewConstraint {
		HashSet<Class<?>> mSet = new HashSet<Class<?>>();
		public static ViewConstraint createEmpty() { return new ViewConstraint(); }
		/**
		 * Copies the classes registered at call time, so classes registered afterwards are not in
		 * the returned constraint.
		 */
		public static ViewConstraint createAll() {
			ViewConstraint vc = new ViewConstraint();
			for(Class<?> c : OrbitGuiShortcutActionRegistry.get().getClasses()) {
				vc.mSet.add(c);
			}
			return vc;
		}
		private ViewConstraint() { }
		public boolean contains(Class<?> c) { return mSet.contains(c); }
		public boolean add(Class<?> c) { return mSet.add(c); }
		public boolean remove(Class<?> c) { return mSet.remove(c); }
	}

	@SuppressWarnings("serial")
	protected static class ActionFactoryList extends LinkedList<ViewActionFactory> { }

	/**
	 * Each class maps to its factories in registration order; a class only gets a list when its
	 * first factory is added.
	 */
	protected HashMap<Class<?>, ActionFactoryList> mFactories = new HashMap<Class<?>, ActionFactoryList>();

	protected static OrbitGuiShortcutActionRegistry singleton = null;
	/**
	 * Created lazily on first call; since the constructor does the default registrations, every
	 * caller sees them.
	 */
	public static OrbitGuiShortcutActionRegistry get() {
		if(singleton == null) {
			singleton = new OrbitGuiShortcutActionRegistry();
		}
		return singleton;
	}
	private OrbitGuiShortcutActionRegistry() {
		registerActionFactory(Bundle.class, BundleUI.ViewActionFactory);
		registerActionFactory(PinInstance.class, PinUI.ViewActionFactory);
		registerActionFactory(PortTemplate.class, PortUI.ViewActionFactory);
		registerActionFactory(Connection.class, ConnectionUI.ViewActionFactory);
		registerActionFactory(Device.class, DeviceUI.ViewActionFactory);
		registerActionFactory(LayerShape.class, LayerShapeUI.ViewActionFactory);
		registerActionFactory(Personality.class, PersonalityUI.ViewActionFactory);
		registerActionFactory(Wire.class, WireUI.ViewActionFactory);
		registerActionFactory(Selection.class, mSelectionViewActionFactory);
	}

	/**
	 * Returns false when this exact factory is already listed for the class, so registering it
	 * twice adds no duplicate entries; otherwise it is appended after earlier factories.
	 */
	public <T> boolean registerActionFactory(Class<T> c, ViewActionFactory factory) {
		ActionFactoryList afl = mFactories.get(c);
		if(afl == null) {
			afl = new ActionFactoryList();
			mFactories.put(c, afl);
		} else if(afl.contains(factory)) {
			return false;
		}
		return afl.add(factory);
	}


	/**
	 * Sorting by simple class name gives an alphabetical order, unlike the map's own unspecified
	 * key order.
	 */
	public IterableIterator<Class<?>> getClasses() {
		ArrayList<Class<?>> cs = new ArrayList<Class<?>>();
		for(Class<?> c : mFactories.keySet()) {
			cs.add(c);
		}
		Collections.sort(cs, (x, y) -> x.getSimpleName().compareTo(y.getSimpleName()));
		return new AIterableItr<Class<?>>(cs);
	}
	/**
	 * Chains the iterators of the class's factories in registration order; a null class yields an
	 * empty iterator.
	 */
	public IterableIterator<Object> getActions(final Class<?> c, final Db db, final Selection selection, final APoint2D worldLoc) {
		if(c == null) {
			return AEmptyItr.create();
		}
		return new NestedIterator<ViewActionFactory, Object>(mFactories.get(c).iterator()) {
			public Iterator<Object> getLowerIterator(ViewActionFactory af) {
				return af.getActions(db, selection, worldLoc);
			}
		};
	}
	/**
	 * Walks every registered class in the map's unspecified order and lazily flattens all their
	 * factories' actions.
	 */
	public IterableIterator<Object> getActions(final Db db, final Selection selection, final APoint2D worldLoc) {
		return new NestedIterator<Class<?>, Object>(mFactories.keySet().iterator()) {
			public Iterator<Object> getLowerIterator(Class<?> c) {
				return getActions(c, db, selection, worldLoc);
			}
		};
	}
	/**
	 * With a constraint, the matching classes' actions are gathered into a list up front, so the
	 * factories run now rather than during iteration.
	 */
	public IterableIterator<Object> getActions(final Db db, final Selection selection, final APoint2D worldLoc, ViewConstraint vc) {
		if(vc == null) return getActions(db, selection, worldLoc);
		ArrayList<Object> lst = new ArrayList<Object>();
		for(Class<?> c : mFactories.keySet()) {
			if(vc.contains(c)) {
				for(Object obj : getActions(c, db, selection, worldLoc)) {
					lst.add(obj);
				}
			}
		}
		return new AIterableItr<Object>(lst.iterator());
	}

	public String getGroupName(Class<?> c) {
		// Returns the group name of the first factory for the class; "Actions" is only reached
		// when the loop yields no factory.
		for(ViewActionFactory af : mFactories.get(c)) {
			return af.getGroupName();
		}
		return "Actions";
	}

	public final static ViewActionFactory mSelectionViewActionFactory = new ViewActionFactory() {
		// Undo and redo entries are added only when the db reports them available, so the returned
		// iterator may be empty.
		public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldLoc) {
			LinkedList<Object> actions = new LinkedList<Object>();
			if(Selection.undoSelectionAvailable(db)) {
				final JMenuItem undoRedo = new JMenuItem(new ActionUndo());
				actions.add(undoRedo);
			}
			if(Selection.redoSelectionAvailable(db)) {
				final JMenuItem redoRedo = new JMenuItem(new ActionRedo());
				actions.add(redoRedo);
			}
			return actions.iterator();
		}
		public String getGroupName() {
			return "Selection Actions";
		}
	};

	public static class ActionUndo extends AbstractAction {
		public ActionUndo() { super("Undo Selection", OrbitIcons.UNDO); }
		public void actionPerformed(ActionEvent e) {
			Cp.exec("Selection.undo()");
		}
	}

	public static class ActionRedo extends AbstractAction {
		public ActionRedo() { super("Redo Selection", OrbitIcons.REDO); }
		public void actionPerformed(ActionEvent e) {
			Cp.exec("Selection.redo()");
		}
	}
}

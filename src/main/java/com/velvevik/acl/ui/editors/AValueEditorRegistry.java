package com.velvevik.acl.ui.editors;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.velvevik.acl.AItrType;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.geom.ADistance;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Maps value classes to ordered lists of editor factories. A lookup walks the superclass chain
 * from the most specific class.
 */
public class AValueEditorRegistry {

    // The default shared registry
    protected static final AValueEditorRegistry gDefaultRegistry = new AValueEditorRegistry();

    public static AValueEditorRegistry getDefaultRegistry() {
        return gDefaultRegistry;
    }

    static {
        // gDefaultRegistry is declared earlier in the text, so it is already assigned when this
        // static block runs.
        final AValueEditorRegistry reg = getDefaultRegistry();

        // these are global and could over-ride comparable editors
        reg.addEditorFactory(Boolean.class, AValueEditorBasic.BooleanEditor.Factory);
        // Primitive Class objects are separate keys from their wrappers, and their superclass is
        // null. A lookup for boolean.class therefore finds only this entry.
        reg.addEditorFactory(Boolean.TYPE, AValueEditorBasic.BooleanEditor.Factory);
        reg.addEditorFactory(Integer.class, AValueEditorBasic.IntegerEditor.Factory);
        reg.addEditorFactory(Integer.TYPE, AValueEditorBasic.IntegerEditor.Factory);
        reg.addEditorFactory(Long.class, AValueEditorBasic.LongEditor.Factory);
        reg.addEditorFactory(Long.TYPE, AValueEditorBasic.LongEditor.Factory);
        reg.addEditorFactory(Float.class, AValueEditorBasic.FloatEditor.Factory);
        reg.addEditorFactory(Float.TYPE, AValueEditorBasic.FloatEditor.Factory);
        reg.addEditorFactory(Double.class, AValueEditorBasic.DoubleEditor.Factory);
        reg.addEditorFactory(Double.TYPE, AValueEditorBasic.DoubleEditor.Factory);
        // Found for any enum type through the superclass walk, for example MyEnum to Enum, and
        // also for constants with bodies.
        reg.addEditorFactory(Enum.class, AValueEditorBasic.EnumEditor.Factory);
        reg.addEditorFactory(String.class, AValueEditorBasic.StringEditor.Factory);
        reg.addEditorFactory(APoint2D.class, AValueEditorBasic.APoint2DEditor.Factory);
        reg.addEditorFactory(AGeom.class, AValueEditorBasic.AGeomEditor.Factory);
        reg.addEditorFactory(ADistance.class, AValueEditorBasic.DbLengthEditor.Factory);
        reg.addEditorFactory(java.awt.Color.class, AValueEditorBasic.ColorEditor.Factory);
    }

    /**
     * LinkedListMultimap keeps insertion order per key. The first factory added for a class is its
     * default.
     */
    protected ListMultimap<Class<?>,AValueEditor.Factory<?>> mType2EditorFactories;
    {
        mType2EditorFactories = LinkedListMultimap.create();
    }

    /**
     * Does this registry have a value editor factory associated directly with 'type'?
     * @param type the type of the editor
     * @return true iff this registery has a editor factory registered for exactly this type
     */
    public boolean hasEditorFactory(Class<?> type) {
        return mType2EditorFactories.containsKey(type);
    }

    /**
     * @param <T> type of editor
     * @param type type of value whose editor we want
     * @return an iterator of editor factories, the most specific first.
     *    i.e. editors registered for 'String' before editors registered for Object.
     */
    public <T> IterableIterator<AValueEditor.Factory<T>> getEditorFactories(Class<T> type) {
        List<AValueEditor.Factory<?>> list = new LinkedList<AValueEditor.Factory<?>>();
        // Only superclasses are visited, not interfaces. For String the order is String, then
        // Object. An interface type finds only factories registered under exactly that interface.
        for(Class<? super T> curType = type; curType != null; curType = curType.getSuperclass()) {
            list.addAll(mType2EditorFactories.get(curType));
        }
        @SuppressWarnings({"unchecked","rawtypes"})
        AItrType<AValueEditor.Factory<T>> res = new AItrType(list, AValueEditor.Factory.class);
        return res;
    }

    /**
     * @param type type of value whose editor we want
     * @return The 'default' editor for 'type' or superclass thereof (i.e. the first registered
     *  for the most specific type), or null if no such thing.
     */
    public <T> AValueEditor.Factory<T> getDefaultEditorFactory(Class<T> type) {
        Iterator<AValueEditor.Factory<T>> factories = getEditorFactories(type);
        if (factories.hasNext()) {
            return factories.next();
        } else {
            return null;
        }
    }

    /**
     * @param <T> type of value
     * @param type the type of value
     * @param factory the factory to use for editors of values of type 'type'
     * @return true iff this request resulted in a 'change' to the registry
     */
    public <T> boolean addEditorFactory(Class<T> type, AValueEditor.Factory<? extends T> factory) {
        // only rule out duping addEditorFactory calls with the same parms
        if (mType2EditorFactories.containsEntry(type, factory)) {
            return false;
        } else {
            // ListMultimap.put always returns true.
            return mType2EditorFactories.put(type, factory);
        }
    }

    /**
     * @param <T> type of value
     * @param type the type of value
     * @param factory the factory to use for editors of values of type 'type'
     */
    public <T> void setDefaultEditorFactory(Class<T> type, AValueEditor.Factory<T> factory) {
        // Dropping the factory first stops it from reappearing among the re-added ones. Clearing
        // and re-adding puts it first: with [A, B] and B, the result is [B, A].
        mType2EditorFactories.remove(type, factory);
        List<AValueEditor.Factory<T>> otherFactories = AUtil.linkedList(getEditorFactories(type));
        mType2EditorFactories.removeAll(type);
        addEditorFactory(type, factory);
        for(AValueEditor.Factory<T> otherFactory : otherFactories) {
            addEditorFactory(type, otherFactory);
        }
    }

    /**
     * @param <T> type of value
     * @param type the type of value
     * @param factory the factory to remove for editors of values of type 'type'
     * @return true iff the factory was registered for 'type' and has been removed
     */
    public <T> boolean removeEditorFactory(Class<T> type, AValueEditor.Factory<T> factory) {
        // Removes one occurrence under this exact type. Registrations under other types are
        // untouched.
        return mType2EditorFactories.remove(type, factory);
    }

    /**
     * Use the default registry to create a new editor of the specified type with specified value (or null for default)
     * @param type the type of value
     * @param val the value to edit, or null for a default value
     * @param hints editor hints, may be null
     * @return a suitable value editor, or null if no such thing.
     */
    public static <T> AValueEditor<T> getValueEditor(Class<T> type, T val, Properties hints) {
        // Always uses the shared default registry, never another instance.
        AValueEditor.Factory<T> f = getDefaultRegistry().getDefaultEditorFactory(type);
        if (f == null) {
            return null;
        } else {
            return f.create(type, val, hints);
        }
    }

}

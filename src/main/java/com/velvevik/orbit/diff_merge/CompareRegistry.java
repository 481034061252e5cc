/*
 * Keeps one shared registry that maps database object classes to the Compare implementations used
 * for them, where a class may have several. The static block fills the shared instance with
 * comparers for six types when the class loads, and callers look them up by exact class through
 * getCompares. remove takes a comparer instance out of every class it was registered under.
 */
package com.velvevik.orbit.diff_merge;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.collections15.multimap.MultiHashMap;

public class CompareRegistry {
    protected static CompareRegistry sCompareRegistry = new CompareRegistry();
    public static CompareRegistry getCompareRegistry(){ return sCompareRegistry; }

    static{
        sCompareRegistry.addCompare(Substrate.class, new CompareSubstrate());

        sCompareRegistry.addCompare(Layer.class, new CompareLayer());

        sCompareRegistry.addCompare(DeviceTemplate.class, new CompareDeviceTemplate());
        sCompareRegistry.addCompare(Device.class, new CompareDevice());
        sCompareRegistry.addCompare(PinTemplate.class, new ComparePinTemplate());
        sCompareRegistry.addCompare(Obstacle.class, new CompareObstacle());

    }

    /**
     * A multimap, so adding a second comparer for a class keeps the first one as well.
     */
    protected MultiHashMap<Class<?>, Compare<?>> mClass2Compares = new MultiHashMap<>();
    public CompareRegistry(){}
    public <T extends DbObject> void addCompare(Class<T> type, Compare<T> compare){
        mClass2Compares.put(type, compare);
    }

    @SuppressWarnings("unchecked")
    public <T extends DbObject> IterableIterator<Compare<T>> getCompares(Class<T> type){
        // The cast passes through Collection<?> because the map holds wildcard types; it matches
        // because addCompare only ever stores a Compare<T> under a Class<T>.
        Collection<Compare<T>> c = (Collection<Compare<T>>)(Collection<?>)mClass2Compares.get(type);
        return AIterableItr.itr(c);
    }

    public int remove(Compare<?> compare){
        // Matches are collected first and removed only after the loops end, so the map is not
        // changed while its keys and values are being iterated.
        LinkedList<APair<Class<?>, Compare<?>>> toRemove = new LinkedList<>();
        for(Class<?> key : mClass2Compares.keySet())
            for(Compare<?> val : mClass2Compares.get(key))
                if(val == compare)
                    toRemove.add(new APair<>(key, val));

        int res = 0;
        for(APair<Class<?>, Compare<?>> remove : toRemove){
            mClass2Compares.remove(remove.first, remove.second);
            res++;
        }
        // The count of removed entries: one instance registered under two classes gives 2.
        return res;
    }
}

/*
 * Static helpers for the docking library. One removes every action from a dock. The others list
 * the dockables of a station, or the stations of a content area, as streams.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.common.CContentArea;
import bibliothek.gui.dock.common.CStation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;

import com.velvevik.acl.AIterableItr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class DockingUtil {
    private DockingUtil(){}

    public static void clearActions(DefaultSingleCDockable dock){
        // Actions are copied first because removing them while indexing would shift later indices
        // and skip entries.
        List<CAction> list = new ArrayList<>();
        for (int i = 0; i < dock.getActionCount(); ++i) {
            list.add(dock.getAction(i));
        }
        for (CAction a : list) {
            dock.removeAction(a);
        }
    }

    public static Stream<Dockable> getDockableDescendants(DockStation ds){
        // Recursive pre-order walk: each child is followed by its own descendants when it is
        // itself a station. Example: station S with children A (a station holding B) and C yields
        // A, B, C.
        return getDockableChildren(ds).flatMap(d-> {
            DockStation s  = d.asDockStation();
            if(s!=null){
                return  Stream.concat(Stream.of(d), getDockableDescendants(s));
            }
            return Stream.of(d);
        });
    }

    public static Stream<CStation<?>> getCStations(CContentArea ca){
        // Wraps the content area's stations in a stream.
        return AIterableItr.itr(ca.getStations()).stream();
    }
    public static Stream<Dockable> getDockableChildren(DockStation ds){
        // Builds the stream from the station's dockable count and its index accessor, so only
        // direct children are listed.
        return AIterableItr.itr(ds.getDockableCount(),ds::getDockable).stream();
    }
}

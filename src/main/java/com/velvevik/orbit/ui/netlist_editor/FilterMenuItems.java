/*
 * Builds JavaFX check-menu items that filter bumps (Device), terms and nets, and tests items
 * against the checked ones. Filters come in groups separated by SeparatorMenuItem. Within a group,
 * checking one item unchecks the others, so user clicks leave at most one filter per group active.
 * On each toggle the group listeners run first and then the optional refresh Runnable.
 * isVisibleItem keeps an item only if every checked filter and every ItemSelectMenuItem predicate
 * in the list accepts it.
 */
package com.velvevik.orbit.ui.netlist_editor;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.jfxui.ItemSelectMenuItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class FilterMenuItems {
    /**
     * Without a refresh action, toggling still updates check marks and group exclusivity but
     * starts no re-filtering.
     */
    public static List<MenuItem> getBumpFilterMenuItems() {
        return getBumpFilterMenuItems(null);
    }

    public static List<MenuItem> getBumpFilterMenuItems(Runnable refreshAction) {
        List<MenuItem> list = new ArrayList<>();
        // There are three groups, each a complementary pair: signal vs power/ground, with vs
        // without net, and with vs without term. One choice from each pair can be active together,
        // e.g. "is power/ground" plus "without term".
        ItemGroup<Device> signalPGfilterGroup = getItemGroup(refreshAction,
                ItemFilters.IsSignalBumpFilter.get(),
                ItemFilters.IsPGBumpFilter.get());
        list.addAll(signalPGfilterGroup.getFilterMenuItems());

        list.add(new SeparatorMenuItem());

        ItemGroup<Device> withNetfilterGroup = getItemGroup(refreshAction,
                ItemFilters.WithNetBumpFilter.get(),
                ItemFilters.WithoutNetBumpFilter.get());
        list.addAll(withNetfilterGroup.getFilterMenuItems());

        list.add(new SeparatorMenuItem());

        ItemGroup<Device> withTermfilterGroup = getItemGroup(refreshAction,
                ItemFilters.WithTermBumpFitler.get(),
                ItemFilters.WithoutTermBumpFitler.get());
        list.addAll(withTermfilterGroup.getFilterMenuItems());

        return list;
    }

    public static List<MenuItem> getChildTermFilterMenuItems(Device childDev) {
        return getChildTermFilterMenuItems(null, childDev);
    }

    public static List<MenuItem> getChildTermFilterMenuItems(Runnable refreshAction, Device childDev) {
        List<MenuItem> list = new ArrayList<>();
        // These term filters capture childDev, so a new pair is built for each device instead of
        // sharing singletons.
        ItemGroup<Term> mappedfilterGroup = getItemGroup(refreshAction,
                ItemFilters.IsMappedTermFilter.get(childDev),
                ItemFilters.IsUmappedTermFilter.get(childDev));
        list.addAll(mappedfilterGroup.getFilterMenuItems());
        return list;
    }

    public static List<MenuItem> getTermFilterMenuItems() {
        return getTermFilterMenuItems(null);
    }

    public static List<MenuItem> getTermFilterMenuItems(Runnable refreshAction) {
        List<MenuItem> list = new ArrayList<>();
        ItemGroup<Term> signalPGfilterGroup = getItemGroup(refreshAction,
                ItemFilters.IsSignalTermFilter.get(),
                ItemFilters.IsPGTermFilter.get());
        list.addAll(signalPGfilterGroup.getFilterMenuItems());

        return list;
    }

    public static List<MenuItem> getNetFilterMenuItems() {
        return getNetFilterMenuItems(null);
    }

    public static List<MenuItem> getNetFilterMenuItems(Runnable refreshAction) {
        List<MenuItem> list = new ArrayList<>();
        ItemGroup<Net> signalPGfilterGroup = getItemGroup(refreshAction,
                ItemFilters.IsSignalNetFitler.get(),
                ItemFilters.IsPGNetFitler.get());
        list.addAll(signalPGfilterGroup.getFilterMenuItems());

        list.add(new SeparatorMenuItem());

        ItemGroup<Net> mappedfilterGroup = getItemGroup(refreshAction,
                ItemFilters.IsMappedNetFilter.get(),
                ItemFilters.IsUnmappedNetFilter.get());
        list.addAll(mappedfilterGroup.getFilterMenuItems());

        list.add(new SeparatorMenuItem());

        ItemGroup<Net> withTermfilterGroup = getItemGroup(refreshAction,
                ItemFilters.WithTermNetFitler.get(),
                ItemFilters.WithoutTermNetFilter.get());
        list.addAll(withTermfilterGroup.getFilterMenuItems());

        return list;
    }

    @SafeVarargs
    public static <T> ItemGroup<T> getItemGroup(Runnable refreshAction, ItemFilters.ItemFilter<T> ... filters) {
        ItemGroup<T> filterGroup = new ItemGroup<>();
        for (ItemFilters.ItemFilter<T> filter : filters) {
            FilterMenuItem<T> filterMenuGroup = new FilterMenuItem<>(filter, refreshAction);
            filterGroup.add(filterMenuGroup);
        }
        return filterGroup;
    }

    public static <T> boolean isVisibleItem(List<MenuItem> filterMenuItems, T item) {
        // A null item is never visible, even when no filter is checked.
        if (item == null) {
            return false;
        }

        // Menu items of other kinds, such as separators, are skipped, so an empty list shows every
        // non-null item. An unchecked FilterMenuItem accepts everything.
        for (MenuItem menuItem : filterMenuItems) {
            if (menuItem instanceof FilterMenuItem) {
                @SuppressWarnings("unchecked")
                FilterMenuItem<T> f = (FilterMenuItem<T>)menuItem;
                if (!f.include(item)) {
                    return false;
                }
            }
            if (menuItem instanceof ItemSelectMenuItem) {
                @SuppressWarnings("unchecked")
                ItemSelectMenuItem<T> f = (ItemSelectMenuItem<T>)menuItem;
                if (!f.getPredicate().test(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A check item tied to one ItemFilter, labelled with that filter's getUserText.
     */
    public static class FilterMenuItem<T> extends CheckMenuItem {

        private final ItemFilters.ItemFilter<T> mFilter;

        private final Runnable changeAction;

        /**
         * Listeners fire in registration order, and adding the same listener again has no effect.
         */
        private final LinkedHashSet<ChangeListener<T>> changeListeners = new LinkedHashSet<>();

        FilterMenuItem(ItemFilters.ItemFilter<T> filter) {
            this(filter, null);
        }

        FilterMenuItem(ItemFilters.ItemFilter<T> filter, Runnable action) {
            super(filter.getUserText());
            this.mFilter = filter;
            this.changeAction = action;

            // Passes the current check state to setEnable, so the group listeners and the refresh
            // action run on every user toggle.
            setOnAction(e -> setEnable(isSelected()));
        }

        public ItemFilters.ItemFilter<T> getFilter() {
            return mFilter;
        }

        protected void setEnable(boolean enable) {
            setSelected(enable);
            // Listeners run before changeAction so siblings are already unchecked when the refresh
            // reads the filters. Example: with "is signal" checked, checking "is power/ground"
            // unchecks "is signal" and then refreshes, so only power/ground items pass.
            for (ChangeListener<T> ch : changeListeners) {
                ch.actionChanged(this, enable);
            }
            if (changeAction != null) {
                changeAction.run();
            }
        }

        protected boolean include(T item) {
            // An unchecked filter lets every item through; only a checked one applies its
            // predicate.
            return !isSelected() || mFilter.include(item);
        }

        protected void addListener(ChangeListener<T> changeListener) {
            changeListeners.add(changeListener);
        }
    }

    protected static class ItemGroup<T> {
        private List<FilterMenuItem<T>> mFilters = new ArrayList<>();

        protected void add(FilterMenuItem<T> filter) {
            mFilters.add(filter);
            filter.addListener(this::exclude);
        }

        /**
         * Only a newly checked item clears its siblings. Unchecking one leaves the others as they
         * are, so a group can end with none checked. setSelected changes the state directly rather
         * than through onAction, so siblings run neither their listeners nor the refresh.
         */
        protected void exclude(FilterMenuItem<T> source, boolean enable) {
            if (!enable) {
                return;
            }
            for (FilterMenuItem<T> f : mFilters) {
                if (f != source) {
                    f.setSelected(false);
                }
            }
        }

        public List<FilterMenuItem<T>> getFilterMenuItems() {
            // Returns the group's own list, so changes made through it change the group.
            return mFilters;
        }
    }

    private FilterMenuItems() {
    }

    private interface ChangeListener<T> {
        void actionChanged(FilterMenuItem<T> source, boolean enable);
    }
}

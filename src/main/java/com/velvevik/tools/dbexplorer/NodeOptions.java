/*
 * Holds the explorer tree's display options as static state that every caller shares: grouping
 * flags, net sort order, current and default net filter, device group types and displayed layer
 * types. Most options are read from Settings once at class load. Their setters update the static
 * field first and then store and save the DbExplorerPanel section, while the two net filters live
 * only in memory. Nested Swing action groups build the Filter, Group and Sort net menus. Each
 * action takes its selected state from the current option when it is built, and when activated
 * changes that option through a setter and then runs the caller's Runnable.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.NetFilter;
import com.velvevik.acl.db.std.Layer.LayerType;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.orbit.NetFilters;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitUIMisc;

import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;

public class NodeOptions {
    /**
     * Settings section for every persisted option below; each setter saves this whole section
     * right after setting its own key.
     */
    static final String SECTION_EXPLORER = "DbExplorerPanel";

    /**
     * Keys within SECTION_EXPLORER. The stored values are Boolean, SortType or a Set, matching the
     * casts in the static field initializers.
     */
    static final String EXPLORER_GROUP_INTERFACE = "GroupByInterface";
    static final String EXPLORER_GROUP_POWER_SIGNAL = "GroupByPowerSignal";
    static final String EXPLORER_GROUP_UNPLACED = "GroupByUnplaced";
    static final String EXPLORER_NET_SORT_POLICY = "NetSortPolicy";
    static final String EXPLORER_GROUP_PIN_BY_TYPE = "GroupPinByType";
    static final String EXPLORER_GROUP_DEVICE_TYPE = "GroupDeviceType";
    static final String EXPLORER_DISPLAY_LAYER_TYPE = "DisplayLayerType";

    /**
     * Fallback for mDisplayLayerTypes, turned into a set by AUtil.hashSet; it lists nine types,
     * including Unknown.
     */
    private static final LayerType[] DFLT_DISPLAY_LAYERS = new LayerType[]{
            LayerType.Unknown,
            LayerType.Artwork,
            LayerType.Cut,
            LayerType.Jumper,
            LayerType.Mixed,
            LayerType.Overlap,
            LayerType.Power,
            LayerType.Route,
            LayerType.Signal
    };

    /**
     * Net sort orders offered by the Sort Nets menu. getName supplies the menu label, and all
     * three descriptions are empty strings.
     */
    public enum SortType {
        NAME("Name", ""),
        NUM_INC("#Children \u2193", ""),
        NUM_DEC("#Children \u2191", "");

        final String mDesc;
        final String mName;
        /**
         * Arguments are name and then description. For example, NUM_INC gets the label "#Children"
         * followed by a down arrow, and an empty description.
         */
        SortType(String name, String desc) {
            this.mDesc = desc;
            this.mName = name;
        }
        public String getName() { return mName; }
        public String getDescription() { return mDesc; }
    }

    /**
     * Uses NetFilters.ALL when no OrbitIO instance exists at class initialization; it is evaluated
     * only once, so only setDefaultNetFilter changes it later.
     */
    protected static NetFilter sDefaultNetFilter = (OrbitIO.getOrbitIO() != null ? OrbitIO.getOrbitIO().getDefaultNetFilter() : NetFilters.ALL);
    /**
     * Must stay declared after sDefaultNetFilter: static initializers run in textual order, and
     * placed earlier this would copy the field's initial null.
     */
    protected static NetFilter mNetFilter = NodeOptions.getDefaultNetFilter();
    /**
     * Each flag is read once at class load, with the third argument passed as the default; later
     * changes go through the setters, which keep the field and the stored value in step.
     */
    protected static boolean mGroupByInterface = (Boolean) Settings.get(SECTION_EXPLORER, EXPLORER_GROUP_INTERFACE, false);
    protected static boolean mGroupByPowerSignal = (Boolean) Settings.get(SECTION_EXPLORER, EXPLORER_GROUP_POWER_SIGNAL, true);
    protected static SortType mSortNet = (SortType) Settings.get(SECTION_EXPLORER, EXPLORER_NET_SORT_POLICY, SortType.NAME);
    protected static boolean mGroupPinByType = (Boolean) Settings.get(SECTION_EXPLORER, EXPLORER_GROUP_PIN_BY_TYPE, false);
    /**
     * The returned Set object is kept and refilled in place by setDeviceGroupTypes, so anyone
     * holding the result of getDeviceGroupTypes sees later changes through the same reference.
     */
    @SuppressWarnings("unchecked")
    protected static Set<DeviceTemplate.Type> mDeviceGroupTypes = (Set<DeviceTemplate.Type>)Settings.get(SECTION_EXPLORER, EXPLORER_GROUP_DEVICE_TYPE, AUtil.hashSet(OrbitUIMisc.GroupDeviceTemplateTypes));
    protected static boolean mGroupByUnplaced = (Boolean) Settings.get(SECTION_EXPLORER, EXPLORER_GROUP_UNPLACED, false);
    /**
     * Same in-place pattern for the displayed layer types, with DFLT_DISPLAY_LAYERS as the
     * default.
     */
    @SuppressWarnings("unchecked") 
    protected static Set<LayerType> mDisplayLayerTypes = (Set<LayerType>)Settings.get(SECTION_EXPLORER, EXPLORER_DISPLAY_LAYER_TYPE, AUtil.hashSet(DFLT_DISPLAY_LAYERS));


    /**
     * The in-memory flag is set before storing and saving, so a reader sees the new value at once;
     * ActionGroupInterface toggles through here.
     */
    public static void setGroupNetByInterface(boolean enable) {
        mGroupByInterface = enable;        
        Settings.set(SECTION_EXPLORER, EXPLORER_GROUP_INTERFACE, enable);
        Settings.save(SECTION_EXPLORER);
    }

    /**
     * Same update-store-save order as setGroupNetByInterface; ActionGroupPowerSignal toggles
     * through here.
     */
    public static void setGroupNetByPowerSignal(boolean enable) {
        mGroupByPowerSignal = enable;
        Settings.set(SECTION_EXPLORER, EXPLORER_GROUP_POWER_SIGNAL, enable);
        Settings.save(SECTION_EXPLORER);
    }

    public static void setGroupPinByType(boolean enable) {
        mGroupPinByType = enable;        
        Settings.set(SECTION_EXPLORER, EXPLORER_GROUP_PIN_BY_TYPE, enable);
        Settings.save(SECTION_EXPLORER);
    }

    public static void setGroupUnplacedDevice(boolean enable) {
    	mGroupByUnplaced = enable;
    	Settings.set(SECTION_EXPLORER, EXPLORER_GROUP_UNPLACED, enable);
    	Settings.save(SECTION_EXPLORER);
    }
    
    public static SortType getSortType() {
        return mSortNet;
    }

    /**
     * Stores the SortType constant itself under EXPLORER_NET_SORT_POLICY, the same key the static
     * initializer casts back to SortType.
     */
    public static void setSortType(SortType type) {
        mSortNet = type;
        Settings.set(SECTION_EXPLORER, EXPLORER_NET_SORT_POLICY, type);
        Settings.save(SECTION_EXPLORER);
    }

    public static NetFilter getDefaultNetFilter() {
        return sDefaultNetFilter;
    }
    
    /**
     * Replaces only the default; mNetFilter, which was copied from it at class load, stays as it
     * is.
     */
    public static void setDefaultNetFilter(NetFilter nf) {
        sDefaultNetFilter = nf;
    }

    public static NetFilter getNetFilter() {
        return mNetFilter;
    }

    /**
     * Not written to Settings, so the current filter exists only in this static field;
     * ActionSelectNetFilter calls it after its consumer runs.
     */
    public static void setNetFilter(NetFilter nf) {
        mNetFilter = nf;
    }

    public static boolean getGroupNetByInterface() {
        return mGroupByInterface;
    }

    public static boolean getGroupNetByPowerSignal() {
        return mGroupByPowerSignal;
    }

    public static boolean getGroupPinByType() {
        return mGroupPinByType;
    }

    public static boolean getGroupUnplacedDevice() {
    	return mGroupByUnplaced;
    }
    
    /**
     * Clears and refills the existing set instead of swapping the reference, so earlier results of
     * getDeviceGroupTypes stay current; the argument set is what gets stored in Settings.
     */
    public static void setDeviceGroupTypes(Set<DeviceTemplate.Type> group) {
    	mDeviceGroupTypes.clear();
    	mDeviceGroupTypes.addAll(group);
    	Settings.set(SECTION_EXPLORER, EXPLORER_GROUP_DEVICE_TYPE, group);
    	Settings.save(SECTION_EXPLORER);
    }
    
    public static Set<DeviceTemplate.Type> getDeviceGroupTypes() {
    	return mDeviceGroupTypes;
    }
    
    /**
     * Same in-place refill, but here the shared field set, not the argument, is stored in
     * Settings.
     */
    public static void setDisplayLayerTypes(Set<LayerType> displayed) {
    	mDisplayLayerTypes.clear();
    	mDisplayLayerTypes.addAll(displayed);
        Settings.set(SECTION_EXPLORER, EXPLORER_DISPLAY_LAYER_TYPE, mDisplayLayerTypes);
        Settings.save(SECTION_EXPLORER);
    }
    
    /**
     * Returns the live shared set, not a copy.
     */
    public static Set<LayerType> getDisplayLayerTypes() {
    	return mDisplayLayerTypes;
    }
    
    /**
     * Adds one action per filter that OrbitIO reports. Unlike sDefaultNetFilter's initializer,
     * this dereferences getOrbitIO() without a null check.
     */
    public static class ActionFilterNetMenu extends AActionGroup {
        public ActionFilterNetMenu(final Runnable r) {
            super("Filter Nets");

            for (NetFilter nf : OrbitIO.getOrbitIO().getNetFilters()) {
                // The lambda ignores the chosen filter and only runs r.
                this.addAction(new ActionSelectNetFilter(nf, e -> r.run()));
            }
        }
    }

    @SuppressWarnings("serial")
    private static class ActionSelectNetFilter extends AbstractAction {
        private final Consumer<NetFilter> consumer;
        private final NetFilter nf;
        public ActionSelectNetFilter(NetFilter nf, Consumer<NetFilter> consumer) {
            super(nf.getName());
            putValue(SHORT_DESCRIPTION, nf.getDescription());
            // The selected state is a snapshot, compared with NetFilters.equals when the action is
            // built. It does not follow later changes to mNetFilter unless the menu is built
            // again.
            putValue(SELECTED_KEY, NetFilters.equals(mNetFilter, nf));
            this.consumer = consumer;
            this.nf = nf;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            consumer.accept(nf);
            NodeOptions.setNetFilter(nf);
        }
    }

    /**
     * Two toggle actions, Interface and Power Signal, that share the caller's Runnable r.
     */
    public static class ActionGroupNetMenu extends AActionGroup {
        public ActionGroupNetMenu(final Runnable r) {
            super("Group Nets");
            this.addAction(new ActionGroupInterface(r));
            this.addAction(new ActionGroupPowerSignal(r));
        }
    }

    @SuppressWarnings("serial")
    private static class ActionGroupInterface extends AbstractAction {
        private final Runnable runnable;
        public ActionGroupInterface(Runnable r) {
            super("Interface");
            this.putValue(SELECTED_KEY, mGroupByInterface);
            runnable = r;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Toggles from the static field, not from the event's selected state. For example,
            // false becomes true, is saved, and then r runs.
            setGroupNetByInterface(!mGroupByInterface);
            runnable.run();
        }
    }

    @SuppressWarnings("serial")
    private static class ActionGroupPowerSignal extends AbstractAction {
        private final Runnable runnable;
        public ActionGroupPowerSignal(Runnable r) {
            super("Power Signal");
            this.putValue(SELECTED_KEY, mGroupByPowerSignal);
            runnable = r;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            setGroupNetByPowerSignal(!mGroupByPowerSignal);
            runnable.run();
        }
    }

    public static class ActionSortNetMenu extends AActionGroup {
        public ActionSortNetMenu(final Runnable r) {
            super("Sort Nets");
            this.addAction(new ActionSortByName(r));
            // Menu order is Name, then NUM_DEC, then NUM_INC, which differs from the enum's
            // declaration order.
            this.addAction(new ActionSortByNumDec(r));
            this.addAction(new ActionSortByNumInc(r));
        }
    }

    @SuppressWarnings("serial")
    private static class ActionSortByName extends AbstractAction {
        private final Runnable runnable;
        private ActionSortByName(final Runnable r) {
            super(SortType.NAME.getName());
            runnable = r;
            // Only the action matching mSortNet at build time starts out selected.
            this.putValue(SELECTED_KEY, mSortNet == SortType.NAME);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // The choice is stored and saved before r runs, so getSortType already returns NAME
            // inside r.
            setSortType(SortType.NAME);
            runnable.run();
        }
    }

    @SuppressWarnings("serial")
    private static class ActionSortByNumDec extends AbstractAction {
        private final Runnable runnable;
        private ActionSortByNumDec(final Runnable r) {
            super(SortType.NUM_DEC.getName());
            runnable = r;
            this.putValue(SELECTED_KEY, mSortNet == SortType.NUM_DEC);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            setSortType(SortType.NUM_DEC);
            runnable.run();
        }
    }

    @SuppressWarnings("serial")
    private static class ActionSortByNumInc extends AbstractAction {
        private final Runnable runnable;
        private ActionSortByNumInc(final Runnable r) {
            super(SortType.NUM_INC.getName());
            runnable = r;
            this.putValue(SELECTED_KEY, mSortNet == SortType.NUM_INC);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            setSortType(SortType.NUM_INC);
            runnable.run();
        }
    }
}

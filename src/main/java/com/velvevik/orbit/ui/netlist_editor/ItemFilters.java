/*
 * Defines the predicates behind the filter menus: each ItemFilter pairs a test on a Net, Term or
 * Device with the label shown for it. Most filters are singletons reached through get(), with
 * private constructors. The mapped and unmapped term filters capture an owner device, so
 * get(Device) builds a new one on each call. Filters come in pairs whose tests negate each other.
 * The helpers at the end decide power/ground status and term-map presence through TermMap lookups.
 */
package com.velvevik.orbit.ui.netlist_editor;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.DevicePath;

import java.util.List;
import java.util.function.Predicate;

public class ItemFilters {
    /**
     * An item passes only if every filter includes it, and an empty list includes everything.
     * Checking stops at the first filter that rejects.
     */
    public static <T> boolean isInclude(List<ItemFilter<T>> mItemFilters, T item) {
        for (ItemFilter<T> filter : mItemFilters) {
            if (!filter.include(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * include decides whether an item stays; getUserText gives the menu label.
     */
    public interface ItemFilter<T> {
        boolean include(T item);
        String getUserText();
    }

    /**
     * Labels are shared across item types, so, for example, the net and bump "with term" filters
     * show the same text.
     */
    private static final String IS_MATCHED_STRING = "is matched";
    private static final String WITH_NET_STRING = "with net";
    private static final String WITHOUT_NET_STRING = "without net";
    private static final String WITH_TERM_STRING = "with term";
    private static final String WITHOUT_TERM_STRING = "without term";
    private static final String IS_SIGNAL_STRING = "is signal";
    private static final String IS_PG_STRING = "is power/ground";

    public static class IsMappedNetFilter extends MappedFilter<Net> {

        /**
         * A single eager instance serves every menu, since the net test needs no context.
         */
        private static final IsMappedNetFilter FILTER = new IsMappedNetFilter();

        public static IsMappedNetFilter get() {
            return FILTER;
        }

        private IsMappedNetFilter() {
            super(ItemFilters::hasChildTermMapped);
        }
    }

    public static class IsMappedTermFilter extends MappedFilter<Term> {

        /**
         * Not a singleton: each call wraps ownerDev into a new predicate, because the term lookup
         * depends on the device whose map is checked.
         */
        public static IsMappedTermFilter get(Device ownerDev){
            return new IsMappedTermFilter(ownerDev);
        }

        private IsMappedTermFilter(Device ownerDev){
            super(term -> ItemFilters.hasParentNetMapped(ownerDev, term));
        }
    }

    /**
     * Adapts a predicate into an ItemFilter labelled "is mapped"; subclasses only supply the
     * predicate.
     */
    private static class MappedFilter<T> implements ItemFilter<T> {

        private final Predicate<T> mIsMap;

        MappedFilter(Predicate<T> isMap){
            mIsMap = isMap;
        }

        @Override
        public boolean include(T item) {
            return mIsMap.test(item);
        }

        @Override
        public String getUserText() {
            return "is mapped";
        }
    }

    public static class IsUnmappedNetFilter extends UnmappedFilter<Net> {

        private static final IsUnmappedNetFilter FILTER = new IsUnmappedNetFilter();

        public static IsUnmappedNetFilter get() {
            return FILTER;
        }

        private IsUnmappedNetFilter(){
            // Negates hasChildTermMapped, so a null net counts as unmapped and passes this filter.
            super(net -> !ItemFilters.hasChildTermMapped(net));
        }
    }

    public static class IsUmappedTermFilter extends UnmappedFilter<Term> {

        public static IsUmappedTermFilter get(Device ownerDev){
            return new IsUmappedTermFilter(ownerDev);
        }

        private IsUmappedTermFilter(Device ownerDev){
            // Negates the mapped test. A null term has no map, so it passes here and fails the
            // mapped filter.
            super(term -> !ItemFilters.hasParentNetMapped(ownerDev, term));
        }
    }

    private static class UnmappedFilter<T> implements ItemFilter<T> {

        private final Predicate<T> mIsUnmap;

        UnmappedFilter(Predicate<T> isUnmap){
            mIsUnmap = isUnmap;
        }

        @Override
        public boolean include(T item) {
            return mIsUnmap.test(item);
        }

        @Override
        public String getUserText() {
            return "is unmapped";
        }
    }

    public static class WithTermNetFitler implements ItemFilter<Net> {

        private static final WithTermNetFitler FILTER = new WithTermNetFitler();

        public static WithTermNetFitler get() {
            return FILTER;
        }

        @Override
        public boolean include(Net item) {
            // A net has terms when its term iterator yields at least one element; only the first
            // is looked at.
            return item.getTerms().hasNext();
        }

        @Override
        public String getUserText() {
            return WITH_TERM_STRING;
        }

        private WithTermNetFitler() {
        }
    }

    public static class WithoutTermNetFilter implements ItemFilter<Net> {

        private static final WithoutTermNetFilter FILTER = new WithoutTermNetFilter();

        public static WithoutTermNetFilter get() {
            return FILTER;
        }

        @Override
        public boolean include(Net item) {
            return !item.getTerms().hasNext();
        }

        @Override
        public String getUserText() {
            return WITHOUT_TERM_STRING;
        }

        private WithoutTermNetFilter() {
        }
    }

    public static class WithTermBumpFitler implements ItemFilter<Device> {

        private static final WithTermBumpFitler FILTER = new WithTermBumpFitler();

        public static WithTermBumpFitler get() {
            return FILTER;
        }

        @Override
        public boolean include(Device item) {
            // The pin label is found from the device's path and its pin's template. The device
            // passes only when that label exists and carries a term.
            PinLabel pinLabel = PinLabel.get(new DevicePath(item), item.getPin().getPinTemplate(), false);
            return pinLabel != null && pinLabel.getTerm() != null;
        }

        @Override
        public String getUserText() {
            return WITH_TERM_STRING;
        }

        private WithTermBumpFitler() {
        }
    }

    public static class WithoutTermBumpFitler implements ItemFilter<Device> {

        private static final WithoutTermBumpFitler FILTER = new WithoutTermBumpFitler();

        public static WithoutTermBumpFitler get() {
            return FILTER;
        }

        @Override
        public boolean include(Device item) {
            PinLabel pinLabel = PinLabel.get(new DevicePath(item), item.getPin().getPinTemplate(), false);
            // Exact complement of WithTermBumpFitler: a missing label and a label without a term
            // both count as "without term".
            return pinLabel == null || pinLabel.getTerm() == null;
        }

        @Override
        public String getUserText() {
            return WITHOUT_TERM_STRING;
        }

        private WithoutTermBumpFitler() {
        }
    }

    public static class WithNetBumpFilter implements ItemFilter<Device> {

        private static final WithNetBumpFilter FILTER = new WithNetBumpFilter();

        public static WithNetBumpFilter get() {
            return FILTER;
        }

        @Override
        public boolean include(Device item) {
            // A bump has a net when at least one TermMap is found for the device.
            return TermMap.getTermMaps(item).hasNext();
        }

        @Override
        public String getUserText() {
            return WITH_NET_STRING;
        }

        private WithNetBumpFilter() {
        }
    }

    public static class WithoutNetBumpFilter implements ItemFilter<Device> {

        private static final WithoutNetBumpFilter FILTER = new WithoutNetBumpFilter();

        public static WithoutNetBumpFilter get() {
            return FILTER;
        }

        @Override
        public boolean include(Device item) {
            return !TermMap.getTermMaps(item).hasNext();
        }

        @Override
        public String getUserText() {
            return WITHOUT_NET_STRING;
        }

        private WithoutNetBumpFilter() {
        }
    }

    public static class IsSignalNetFitler implements ItemFilter<Net>{

        private static final IsSignalNetFitler FILTER = new IsSignalNetFitler();

        public static IsSignalNetFitler get(){
            return FILTER;
        }

        @Override
        public boolean include(Net item) {
            // Signal is defined as not power, so each net falls in exactly one of the signal and
            // power/ground filters.
            return !Net.isPowerNet(item);
        }

        @Override
        public String getUserText() {
            return IS_SIGNAL_STRING;
        }

        private IsSignalNetFitler(){
        }
    }

    public static class IsPGNetFitler implements ItemFilter<Net>{

        private static final IsPGNetFitler FILTER = new IsPGNetFitler();

        public static IsPGNetFitler get(){
            return FILTER;
        }

        @Override
        public boolean include(Net item) {
            return Net.isPowerNet(item);
        }

        @Override
        public String getUserText() {
            return IS_PG_STRING;
        }

        private IsPGNetFitler(){
        }
    }

    public static class IsSignalTermFilter implements ItemFilter<Term>{

        private static final IsSignalTermFilter FILTER = new IsSignalTermFilter();

        public static IsSignalTermFilter get(){
            return FILTER;
        }

        @Override
        public boolean include(Term item) {
            // Terms are split the same way, using the term's own power/ground flag.
            return !item.isPowerGound();
        }

        @Override
        public String getUserText() {
            return IS_SIGNAL_STRING;
        }

        private IsSignalTermFilter(){
        }
    }

    public static class IsPGTermFilter implements ItemFilter<Term>{

        private static final IsPGTermFilter FILTER = new IsPGTermFilter();

        public static IsPGTermFilter get(){
            return FILTER;
        }

        @Override
        public boolean include(Term item) {
            return item.isPowerGound();
        }

        @Override
        public String getUserText() {
            return IS_PG_STRING;
        }

        private IsPGTermFilter(){
        }
    }

    public static class IsSignalBumpFilter implements ItemFilter<Device>{

        private static final IsSignalBumpFilter FILTER = new IsSignalBumpFilter();

        public static IsSignalBumpFilter get(){
            return FILTER;
        }

        @Override
        public boolean include(Device item) {
            // A device is signal unless isPGBump finds a power net, so a bump with no term maps
            // counts as signal.
            return !isPGBump(item);
        }

        @Override
        public String getUserText() {
            return IS_SIGNAL_STRING;
        }

        private IsSignalBumpFilter(){
        }
    }

    public static class IsPGBumpFilter implements ItemFilter<Device>{

        private static final IsPGBumpFilter FILTER = new IsPGBumpFilter();

        public static IsPGBumpFilter get(){
            return FILTER;
        }

        private IsPGBumpFilter(){
        }

        @Override
        public boolean include(Device item) {
            return isPGBump(item);
        }

        @Override
        public String getUserText() {
            return IS_PG_STRING;
        }
    }

    /**
     * A filter labelled "is matched" that rejects null before testing, so the predicate never
     * receives null.
     */
    protected static class MatchedFilter<T> implements ItemFilter<T> {

        private final Predicate<T> mIsHighLight;

        MatchedFilter(Predicate<T> isHightLight){
            mIsHighLight = isHightLight;
        }

        @Override
        public boolean include(T item) {
            return item != null && mIsHighLight.test(item);
        }

        @Override
        public String getUserText() {
            return IS_MATCHED_STRING;
        }
    }

    /**
     * Walks the device's term maps and returns true at the first one whose parent net is a power
     * net. For example, maps to a signal net and then a power net give true, and no maps give
     * false.
     */
    private static boolean isPGBump(Device item) {
        for (TermMap tm : TermMap.getTermMaps(item)) {
            Net parentNet = tm.getParentNet();
            if (Net.isPowerNet(parentNet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null net is treated as having no mapped child term.
     */
    protected static boolean hasChildTermMapped(Net parentNet) {
        return parentNet != null && TermMap.getTermMaps(parentNet).hasNext();
    }

    protected static boolean hasParentNetMapped(Device childDev, Term childTerm) {
        // Looks for a term map linking childDev and childTerm. A null term returns false before
        // the lookup.
        return childTerm != null && TermMap.getTermMap(childDev, childTerm) != null;
    }

    private ItemFilters() {
    }
}

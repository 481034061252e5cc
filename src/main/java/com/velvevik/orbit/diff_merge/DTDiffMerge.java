package com.velvevik.orbit.diff_merge;

import com.google.common.collect.ArrayListMultimap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * This class facilitates the compare and merge of Orbit DeviceTemplates
 */
public class DTDiffMerge {

    /**
     * When both devices are set, the device pair takes precedence over the template pair in
     * compare.
     */
    protected Device mOrigDevice = null;
    protected DeviceTemplate mOrigTemplate;
    protected Device mUpdatedDevice = null;
    protected DeviceTemplate mUpdatedTemplate;

    protected Diffs mDiffs = new Diffs();
    
    protected Consumer<Compare.Diff<?>> mDiffConsumer = d -> mDiffs.add(d);
    
    /**
     * Diffs grouped by owner object. An owner may hold several diffs, duplicates included, in
     * insertion order.
     */
    public static class Diffs {
        protected ArrayListMultimap<Object, Compare.Diff<? extends DbObject>> mObject2Diffs = ArrayListMultimap.create();
        
        public void clear()
        {
            mObject2Diffs.clear();
        }
        
        public boolean add(Compare.Diff<? extends DbObject> diff) {
            mObject2Diffs.put(diff.getOwner(), diff);
            return true;
        }
        
        public void addAll(Stream<Compare.Diff<? extends DbObject>> diffs) {
            diffs.forEach(this::add);
        }
        
        
        /**
         * Removes one matching entry; the owner's other diffs stay.
         */
        public void remove(Compare.Diff<? extends DbObject> diff) {
            mObject2Diffs.remove(diff.getOwner(), diff);
        }
        
        /**
         * Live view. Removing while iterating it throws ConcurrentModificationException, so
         * callers iterate a copy, as processHierarchyCompression does.
         */
        public Collection<Compare.Diff<? extends DbObject>> getDiffs() {
            return mObject2Diffs.values();
        }
        /**
         * Live list, empty rather than null for an owner with no diffs.
         */
        public List<Compare.Diff<? extends DbObject>> getDiffs(Object owner) {
            return mObject2Diffs.get(owner);
        }
        
        public boolean isEmpty() {
            return mObject2Diffs.isEmpty();
        }

        public long size() {
            return mObject2Diffs.size();
        }
    }

    protected boolean mDiffRun = false; // compare performed

    /**
     * The updated template stays null until set, for example by FileDiffMerger.importFile. compare
     * needs it.
     */
    public DTDiffMerge(DeviceTemplate original)
    {
        mOrigTemplate = original;
    }
    public DTDiffMerge(DeviceTemplate original, DeviceTemplate updated) {
        this(original);
        mUpdatedTemplate = updated;
    }
    /**
     * Both devices must be non-null, and their templates become the template pair.
     */
    public DTDiffMerge(Device original, Device updated) {
        this(original.getTemplate(), updated.getTemplate());
        mOrigDevice = original;
        mUpdatedDevice = updated;
    }

    /**
     * Compare the DevcieTemplates and record the differences
     * @return always true
     */
    public boolean compare()
    {
        ALog.logInfo("Comparing...");
        
        // Earlier results are dropped. A new CompareContext per run also discards substrate and
        // layer equivalences from earlier runs.
        mDiffs.clear();

        CompareRegistry cr = CompareRegistry.getCompareRegistry();
        CompareContext context = new CompareContext();

        // NOTE: might want to compute equivalence of templates
        // No cross template compare supported
        if (mOrigDevice != null && mUpdatedDevice != null) {
            for (Compare<Device> compare : cr.getCompares(Device.class)) {
                for (Compare.Diff<?> change : compare.getDiffs(context, mOrigDevice, mUpdatedDevice)) {
                    addDiff(change);
                }
            }
        } else if (mOrigTemplate != null && mUpdatedTemplate != null) {
            for (Compare<DeviceTemplate> compare : cr.getCompares(DeviceTemplate.class)) {
                for (Compare.Diff<?> change : compare.getDiffs(context, mOrigTemplate, mUpdatedTemplate)) {
                    addDiff(change);
                }
            }
        } else {
            // Even on this path the run is flagged as done and true is returned, with no diffs.
            ALog.logError("A pair of DeviceTemplateS or DeviceS must be supplied to compare.");
        }//else-if-else
        mDiffRun = true;
        ALog.logInfo("Comparision complete.");
        return true;
    }

    /**
     * Log the diff results.
     */
    public void log()
    {
        // Needs both templates set, also after a device compare.
        ALog.logInfo("======== Differences from '%s' to '%s' ========", mOrigTemplate.getName(), mUpdatedTemplate.getName());
        for (Compare.Diff<?> diff : mDiffs.getDiffs()) {
            // Mergeable diffs are marked "+", all others "o".
            ALog.logInfo("%s " + diff.getDesc(), (diff instanceof Compare.Mergeable) ? "+" : "o");
        }
        ALog.logInfo("=============================");
    }

    public boolean getDiffRun()
    {
        return mDiffRun;
    }

    protected void addDiff(Compare.Diff<? extends DbObject> diff) {
        mDiffs.add(diff);
    }
    protected void addAll(Stream<Compare.Diff<? extends DbObject>> diffs) {
        mDiffs.addAll(diffs);
    }
    
    public Collection<Compare.Diff<? extends DbObject>> getDiffs() {
        return mDiffs.getDiffs();
    }

    /**
     * @return the Orig Db
     */
    public Db getOrigDb()
    {
        return mOrigTemplate == null ? null : mOrigTemplate.getDb();
    }

    /**
     * @return the Orig Design
     */
    public Design getOrigDesign()
    {
        return Design.getDesign(getOrigDb(), false);
    }

    /**
     * @return the Orig Device
     */
    public Device getOriginalDevice()
    {
        return mOrigDevice;
    }

    /**
     * @return the Orig device template
     */
    public DeviceTemplate getOriginalTemplate()
    {
        return mOrigTemplate;
    }

    /**
     * @return the Updated Device
     */
    public Device getUpdatedDevice()
    {
        return mUpdatedDevice;
    }

    /**
     * @return the Updated device template
     */
    public DeviceTemplate getUpdatedTemplate()
    {
        return mUpdatedTemplate;
    }

    public void setUpdatedTemplate(DeviceTemplate updatedTemplate) {
        mUpdatedTemplate = updatedTemplate;
    }
    
    // below - names to use in diff dialog titles
    public String getCompareTypeDesc(){
        // Device names are used whenever an original device is set.
        return (mOrigDevice != null ) ? "Device" : "DeviceTemplate";
    }
    public String getOriginalDesc(){
        return (mOrigDevice != null ) ? mOrigDevice.getName() : mOrigTemplate.getName();
    }
    public String getUpdatedDesc(){
        return (mUpdatedDevice != null ) ? mUpdatedDevice.getName() : mUpdatedTemplate.getName();
    }
    public String getCompareDesc(){
        return String.format("Compare %s '%s' to '%s'", getCompareTypeDesc(), getOriginalDesc(), getUpdatedDesc());
    }

    /**
     * Used to process removed devices.  Sometimes it can be reduced out of the diff
     * since it represents a hierarchical comparison.  
     */
    public void processHierarchyCompression()
    {
        // Drops a DeviceRemoved diff when every pin of the removed device and of all its
        // descendants exists by name on the updated parent template. Example: removed pins A and B
        // plus descendant pin C, against updated parent pins A, B and C. A removed hierarchy with
        // no pins at all is always dropped.
        ALog.logInfo("Evaluating hierarchy compression...");
        // Iterates a copy because matching diffs are removed from mDiffs inside the loop.
        for (Compare.Diff<?> d : AUtil.arrayList(mDiffs.getDiffs())) {
            if (!(d instanceof CompareDeviceTemplate.DeviceRemoved)) {
                continue;
            }
            final CompareDeviceTemplate.DeviceRemoved diffDevRemoved = (CompareDeviceTemplate.DeviceRemoved) d;
            final DeviceTemplate dtParentOrig = diffDevRemoved.getOrigParent();
            final Device devRemoved = diffDevRemoved.getDeletedChild();
            final DeviceTemplate dtParentUpdated = diffDevRemoved.getUpdatedParent();
            // TODO Figure out how to pull this call into CompareDeviceTemplate
            // - Could check if there are furhter devices being removed that omitted
            // - Could compare pins at various levels?

            // - Devices removed, but instance pins might still be added
            // - This could specifically represent an interface template swapped.
            // - So, if we can access the pins/parent device template that contain them
            //   we can combine the changes and add to the same configrm
            // ,,, only consider interface pins?
            //
            // NOTE: The way this is implemented checks that all pins on 'removed' devices
            // are found in the new designs
            final LinkedList<PinInstance> pins = new LinkedList<>();
            // - from considering the entire hierarchy being removed simultaneously
            for (PinInstance port : devRemoved.getPins()) {
                pins.add(port);
            }
            for (Device devDescended : devRemoved.getDescendants()) {
                for (PinInstance port : devDescended.getPins()) {
                    pins.add(port);
                }
            }

            boolean foundAll = true; // using as crappy double-loop breaker
            final LinkedList<APair<PinInstance, PinTemplate>> equivPorts = new LinkedList<>();
            for (PinInstance port : pins) {
                final String portName = port.getName();
                PinTemplate parentPort = dtParentUpdated.getPinByName(portName);
                if (parentPort == null) {
                    foundAll = false;
                    break;
                }
                equivPorts.add(new APair<>(port, parentPort));
            }
            // Any unmatched pin name leaves every diff of this removal untouched.
            if (foundAll) {
                // OK, .. the device removed will be reported by the updated interface.
                mDiffs.remove(diffDevRemoved);
                // and the added ports should correlate to the applied device template changes observed.
                for (APair<PinInstance, PinTemplate> equiv : equivPorts) {
                    // Copied again for each pin pair because removals change the original parent's
                    // list. Only PinAdded diffs whose updated pin uses the matched parent pin
                    // template are dropped.
                    for (Compare.Diff<?> diff : AUtil.arrayList(mDiffs.getDiffs(dtParentOrig))) {
                        if (!(diff instanceof CompareDevice.PinAdded)) {
                            continue;
                        }
                        CompareDevice.PinAdded pinAdded = (CompareDevice.PinAdded) diff;
                        PinInstance updatedPin = pinAdded.getUpdatedPin();
                        if (updatedPin.getPinTemplate() == equiv.second) {
                            mDiffs.remove(diff);
                        }
                    }
                }
            }//if
        }//for
        ALog.logInfo("Hierarchy compression evaluation complete.");
    }//processHierarchyCompression
}//DTDiffMerge

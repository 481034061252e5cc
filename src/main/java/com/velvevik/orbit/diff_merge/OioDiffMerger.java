/*
 * Compares an original device-template tree with the tree loaded from a design file and collects
 * the differences as diffs, using the comparators registered per type in CompareRegistry.
 * compare() starts a fresh CompareContext and turns off child recursion in the device-template
 * comparators, so this class drives the walk itself from the root. On that walk, targeted devices
 * go through the device comparators. Other nested devices are compared only through their
 * templates. Non-pin children that exist on only one side become removed or added diffs. Template
 * pairs walked through the nested path are recorded in an equivalence table kept in the context,
 * and recorded templates are skipped later.
 */
package com.velvevik.orbit.diff_merge;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.OrbitIO;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class OioDiffMerger extends FileDiffMerger {
    private CompareContext mCompareContext;

    public OioDiffMerger(Db origDb, String filePath) {
        super(Design.getDesign(origDb), filePath);
    }

    public OioDiffMerger(DeviceTemplate origRootDevT, String filePath) {
        super(origRootDevT, filePath);
    }

    @Override
    protected DeviceTemplate createUpdatedDeviceTemplate() {
        Db updatedDb = OrbitIO.getApp().getDesign(getFilePath());
        if (updatedDb != null) {
            // A non-null design means the file is already open in the app, so it is reused from
            // the cache instead of being opened again.
            this.setIsDbPrOpen(true);
            // pr open, the db is in cache.
            return Design.getDesign(updatedDb);
        } else {
            boolean isOpen = OrbitIO.getApp().openDesign(getFilePath());
            if (isOpen) {
                // Opening a design makes it the app's current db, so it is read back here and the
                // original db is made current again at once. Without that, the app would stay
                // pointed at the updated file.
                updatedDb = OrbitIO.getCurDb();
                OrbitIO.getApp().setCurDb(getOrigDb());
                return Design.getDesign(updatedDb);
            }

        }
        // Null when the file is neither open already nor openable.
        return null;
    }

    @Override
    public boolean compare() {
        // A new context per run drops the equivalence table from any earlier run.
        mCompareContext = new CompareContext();
        List<CompareDeviceTemplate> devTComparetors = CompareRegistry.getCompareRegistry()
                .getCompares(DeviceTemplate.class)
                .stream()
                .filter(c -> c instanceof CompareDeviceTemplate)
                .map(c -> (CompareDeviceTemplate) c)
                .collect(Collectors.toList());
        // Recursion is disabled while compareFromRootTemplate walks the children itself, and it is
        // switched back on after the walk.
        devTComparetors.forEach(c -> c.setIsCompareChildern(false));
        ALog.logInfo("Comparing...");
        // Cleared first so that repeated compare() calls do not pile up diffs.
        mDiffs.clear();
        compareFromRootTemplate(mOrigTemplate, mUpdatedTemplate);
        mDiffRun = true;
        ALog.logInfo("Comparision complete.");
        devTComparetors.forEach(c -> c.setIsCompareChildern(true));
        return true;
    }

    private void compareFromRootTemplate(DeviceTemplate origRootDevT, DeviceTemplate updatedRootDevT) {
        // root compare
        if (this.getIsCompareRootDeviceTemplate()) {
            compareTemplate(origRootDevT, updatedRootDevT);
        }
        // children compare
        compareChildren(origRootDevT, updatedRootDevT);

    }

    private void compareTemplate(DeviceTemplate origRootDevT, DeviceTemplate updatedRootDevT) {
        for (Compare<DeviceTemplate> compare : CompareRegistry.getCompareRegistry().getCompares(DeviceTemplate.class)) {

            for (Compare.Diff<?> change : compare.getDiffs(mCompareContext, origRootDevT, updatedRootDevT)) {
                addDiff(change);
            }

        }

    }

    private void compareChildren(DeviceTemplate dtOrig,DeviceTemplate dtUpdated){
        // skip already compared templates, except the original root
        if (dtOrig != this.getOriginalTemplate() && hasCompared(dtOrig)) {
            return;
        }
        List<APair<DeviceTemplate,DeviceTemplate>> devTPairs = new LinkedList<>();
        dtOrig.getChildren().forEach(origChild -> {
            // skip pins
            if (origChild.isPin()) {
                return;
            }
            Device updatedChild = dtUpdated.getChild(origChild.getName());

            // With no target set, every child counts as a target. Target devices go through
            // compareDevice, which also walks their templates when the template names match.
            if (updatedChild != null && isTergetPath(origChild)) { // compare target path only for device 
                compareDevice(origChild, updatedChild);
            } else if (updatedChild != null) {  // nested device will compare device template only
                DeviceTemplate origDevT = origChild.getTemplate();
                DeviceTemplate updateDevT = updatedChild.getTemplate();
                // Pairs are walked only after every direct child is handled, so removals at this
                // level are recorded before nested ones.
                devTPairs.add(APair.create(origDevT, updateDevT));
            } else if (updatedChild == null) {// Child removed
                addDiff(new CompareDeviceTemplate.DeviceRemoved(dtOrig, origChild, dtUpdated));
            }

        });
        
        devTPairs.forEach(devPair->{
            DeviceTemplate origDevT = devPair.getFirst();
            // Templates shared by several children are walked once. For example, if two children
            // both use template T, the first pair walks T and records it, and the second pair is
            // skipped.
            if (hasCompared(origDevT)) {
                return ;
            }
            DeviceTemplate updateDevT = devPair.getSecond();
            compareChildren(origDevT,updateDevT);
            setEqiuv(origDevT,updateDevT);
        });
        
        // Child added.
        dtUpdated.getChildren()
                .stream()
                .filter(updatedChild->dtOrig.getChild(updatedChild.getName())== null && !updatedChild.isPin())
                .forEach(addedChild -> addDiff(new CompareDeviceTemplate.DeviceAdded(mCompareContext, dtOrig, addedChild)));
    }

    private void compareDevice(Device origDev, Device updatedDev) {
        
        // When the template names differ, the children are not walked at all, and only the device
        // comparators run.
        DeviceTemplate origDevT = origDev.getTemplate(), updatedDevT = updatedDev.getTemplate();

        // compare children recursively when the templates have the same name and were not compared yet.
        if (origDevT.getName().equals(updatedDevT.getName()) 
                && !hasCompared(origDevT)) {
            compareChildren(origDevT, updatedDevT);
        }
       

        // compare device
        for (Compare<Device> compare : CompareRegistry.getCompareRegistry().getCompares(Device.class)) {

            for (Compare.Diff<?> change : compare.getDiffs(mCompareContext, origDev, updatedDev)) {
                addDiff(change);
            }

        }

    }

    private boolean hasCompared(DeviceTemplate origDevT) {
        return eqiuvDevTs() != null && eqiuvDevTs().containsOrig(origDevT);
    }
    
    private void setEqiuv(DeviceTemplate origDevT,DeviceTemplate updateDevT){
        eqiuvDevTs().put(origDevT, updateDevT);
    }

    private boolean isTergetPath(Device origChild) {
        return getTargetDevices() == null || getTargetDevices().contains(origChild);
    }

    private  CompareDeviceTemplate.EquivDeviceTemplates eqiuvDevTs(){
         // The equivalence table is created lazily by registering its factory the first time it is
         // needed.
         CompareDeviceTemplate.EquivDeviceTemplates equivDevT = mCompareContext.getItem( CompareDeviceTemplate.EquivDeviceTemplates.class);
        if (equivDevT != null) {
            return equivDevT;
        }
        mCompareContext.register( CompareDeviceTemplate.EquivDeviceTemplates.class, CompareDeviceTemplate.EquivDeviceTemplates.Factory);
        return mCompareContext.getItem(CompareDeviceTemplate.EquivDeviceTemplates.class);
    }

    

}

package com.velvevik.orbit.diff_merge;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.OrbitIO;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Compares the original root template with one read from a file. importFile must run before
 * compare.
 */
public abstract class FileDiffMerger extends DTDiffMerge {

    /**
     * path to the file given during construction
     */
    private final String mFilePath;
    /**
     * true if the root DeviceTemplate should be compared
     */
    private boolean mIsCompareRootDeviceTemplate = true;
    /**
     * true if the updated db was already open, so it is not closed on cleanup
     */
    private boolean mIsDbPreOpen = false;
    /**
     * set of devices to compare against
     */
    private Set<Device> mTargetDevices;

    public FileDiffMerger(DeviceTemplate origRootDevT, String filePath)
    {
        super(origRootDevT);
        mFilePath = filePath;
    }

    /**
     * Set whether the root DeviceTemplate should be compared.
     * 
     * @param b
     */
    public void setIsCompareRootDeviceTemplate(boolean b)
    {
        mIsCompareRootDeviceTemplate = b;
    }

    /**
     * @return whether the root DeviceTemplate should be compared
     */
    public boolean getIsCompareRootDeviceTemplate()
    {
        return mIsCompareRootDeviceTemplate;
    }

    public void setTargetDevices(Set<Device> targetDevs) {
        mTargetDevices = targetDevs;
    }

    /**
     * Set whether the updated db was already open (and must not be closed on cleanup)
     * 
     * @param b
     */
    public void setIsDbPrOpen(boolean b)
    {
        mIsDbPreOpen = b;
    }

    public Set<Device> getTargetDevices() {
        return mTargetDevices;
    }

    /**
     * Get the file path given during construction
     * 
     * @return the file path
     */
    public String getFilePath()
    {
        return mFilePath;
    }

    /**
     * Replaces the updated template. Earlier diffs remain until the next compare or cleanup.
     */
    public void importFile()
    {
        DeviceTemplate updatedDevT = createUpdatedDeviceTemplate();
        setUpdatedTemplate(updatedDevT);
    }

    /**
     * Read the file from either a temp or existing database
     * 
     * @return the DeviceTemplate that represents the merge candidate tree
     */
    protected abstract DeviceTemplate createUpdatedDeviceTemplate();

    /**
     * An updated template read into the original db has its substrates deleted. A separate db not
     * flagged as pre-opened is closed. A pre-opened db is left alone. Diffs and the run flag are
     * reset in the first two cases, but the updated template stays set.
     */
    public void cleanupPostMerge()
    {
        DeviceTemplate updatedTemplate = getUpdatedTemplate();
        // Nothing is cleared, diffs included, when no template was imported.
        if (updatedTemplate == null) {
            ALog.logWarn("No updated template, ignore cleanup request ignored.");
            return;
        }
        Db updatedDb = updatedTemplate.getDb();
        // The identity check keeps the original template's data when it was compared with itself.
        if (updatedDb != null && updatedDb == getOrigDb() && getOriginalTemplate() != updatedTemplate) {
            // updated template was read into the original db: remove its temporary data
            clearTempDeviceTemplate(updatedTemplate);
        } else if (updatedDb != null && !mIsDbPreOpen) {
            clearTempDb(updatedDb);
        }
        mDiffs.clear();
        mDiffRun = false;
    }

    private void clearTempDeviceTemplate(DeviceTemplate updatedTemplate) {
        Db db = getOrigDb();
        boolean oldHistEnabled = db.getHistoryEnabled();
        // History is off during the deletions. In finally it is turned back on only if it was on
        // before.
        db.setHistoryEnabled(false);
        try {
            // Clear connections
            Connection.removeAll(db);
            // Clear substrates
            Set<Substrate> substrates = updatedTemplate.getChildren().stream()
                    .filter(d -> d.getSubstrate() != updatedTemplate.getSubstrate())
                    .map(Device::getSubstrate)
                    .collect(Collectors.toSet());
            // A set is used, so a substrate shared by several children is deleted once. The
            // template's own substrate is excluded from it and deleted last.
            substrates.forEach(Substrate::forceDeleteFromDb);
            updatedTemplate.getSubstrate().forceDeleteFromDb();
        } finally {
            if (oldHistEnabled) {
                db.setHistoryEnabled(true);
            }
        }
    }

    private void clearTempDb(Db tempDb) {
        OrbitIO.getApp().closeDesign(tempDb);
    }

}

/*
 * Chooses measurement units for exporting a device template. getExportUnit prefers the unit
 * recorded on the template at import, then the finest import unit among descendant templates on
 * the same substrate, then the design's unit. getBestDbuPerMicron combines that unit with the
 * database resolution to pick one of the caller's allowed database-units-per-micron values.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.DevicePath;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ImportExportUtils {
    public static Unit getExportUnit(DeviceTemplate devT) {
        return getImportUnit(devT)
                .orElseGet(() -> getFinestDescendantImportUnit(devT)
                        .orElseGet(() -> Design.getUnit(devT.getDb())));
    }

    /**
     * Both stored values must be present; if either is missing, the result is empty rather than a
     * partial unit.
     */
    public static Optional<Unit> getImportUnit(DeviceTemplate devT) {
        String name = (String) devT.getValue("sourceUnitName", String.class);
        Double dbuPer = (Double) devT.getValue("sourceUnitDbuPer", Double.class);
        return Optional.ofNullable((name != null && dbuPer != null) ? new Unit(name, dbuPer.doubleValue()) : null);
    }

    /**
     * Substrates are compared by identity, and descendants without an import unit are dropped
     * before the minimum is taken.
     */
    public static Optional<Unit> getFinestDescendantImportUnit(DeviceTemplate devT) {
        return devT.getDescendantDevices().stream().map(DevicePath::getDevice)
                .map(Device::getTemplate).distinct()
                .filter(t -> t.getSubstrate() == devT.getSubstrate())
                .map(t -> APair.create(t, getImportUnit(t)))
                .filter(pair -> ((Optional)((APair<?, ?>) pair).second).isPresent())
                .min((a, b) -> finerUnitSort((Unit)((Optional)((APair<?, ?>) a).second).get(),
                        (Unit)((Optional)((APair<?, ?>) b).second).get()))
                .map(pair -> (Unit)((Optional)((APair<?, ?>) pair).second).get());
    }

    /**
     * Negated so that a larger units-per-user value sorts first: with 1000 and 100 per user,
     * compare gives 1, negated to -1, so min picks the 1000 unit as the finer one.
     */
    public static int finerUnitSort(Unit a, Unit b) {
        return -Double.compare(a.getUnitPerUser(), b.getUnitPerUser());
    }

    public static int getBestDbuPerMicron(DeviceTemplate devT, int[] validOptions) {
        assert devT != null && devT.getDb() != null && Design.getDesign(devT.getDb()) != null;
        assert validOptions != null && validOptions.length > 0;
        Integer best = null;
        List<Integer> opts = new LinkedList<>();
        for (int i : validOptions)
            opts.add(Integer.valueOf(i));
        // Sorted ascending so the loop picks the smallest option at or above the database
        // resolution, or the largest option if none reaches it. With options {100, 1000, 10000},
        // 500 internal per micron gives 1000 and 20000 gives 10000.
        Collections.sort(opts);

        long dbPerMicron = Design.getInternalPerMicron(devT.getDb());
        for (Integer integer : opts) {
            int cur = integer.intValue();
            best = Integer.valueOf(cur);
            if (best.intValue() >= dbPerMicron)
                break;
        }
        Unit exportUnit = getExportUnit(devT);
        if (exportUnit != null) {
            // For micron units, the export resolution overrides the database-based choice,
            // truncated to int. An exact match among the options is used as is; otherwise the same
            // smallest-at-or-above rule applies and the substitution is logged. Any other unit
            // name keeps the database-based choice and logs a warning.
            if (exportUnit.getUserName().toLowerCase().startsWith("micron")) {
                int exportUnitPerUser = (int) exportUnit.getUnitPerUser();
                if (!opts.contains(Integer.valueOf(exportUnitPerUser))) {
                    for (Integer integer : opts) {
                        int cur = integer.intValue();
                        best = Integer.valueOf(cur);
                        if (best.intValue() >= exportUnitPerUser)
                            break;
                    }
                    ALog.logInfo("Attempt to use resolution %d/micron, using best valid option of %d/micron.",
                            new Object[]{Integer.valueOf(exportUnitPerUser), best});
                } else {
                    best = Integer.valueOf(exportUnitPerUser);
                }
            } else {
                ALog.logWarn("Unrecogized export unit '%f/%s', using: %d/micron.",
                        new Object[]{Double.valueOf(exportUnit.getUnitPerUser()), exportUnit.getUserName(), best});
            }
        }
        return best.intValue();
    }
}

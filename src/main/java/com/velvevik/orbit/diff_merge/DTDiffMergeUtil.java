/*
 * Runs every Substrate compare in a registry over one substrate pair and joins their diffs into
 * one stream.
 */
package com.velvevik.orbit.diff_merge;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Substrate;

import java.util.stream.Stream;

public class DTDiffMergeUtil {

    
    protected DTDiffMergeUtil() {
    }

    public static Stream<Compare.Diff<? extends DbObject>> compareSubstrates(Substrate orig, Substrate updated, final CompareRegistry creg,
            final CompareContext cctx) {
        // Nothing to compare if either substrate is missing or both are the same
        if (orig == null || updated == null || orig.equals(updated))
            return Stream.empty();
        
        // flatMap keeps registry order, then each compare's own diff order; the compares run only
        // as the stream is consumed.
        return creg.getCompares(Substrate.class).stream()
                .flatMap(compare -> compare.getDiffs(cctx, orig, updated).stream());
    }
}

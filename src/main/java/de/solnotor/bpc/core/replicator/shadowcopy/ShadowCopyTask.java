/*
 * Static helpers only; the private constructor keeps the class from being instantiated. The public
 * method keeps the index names of the form alias_number, sorts them by that number and returns
 * those beyond a keep count.
 */
package de.solnotor.bpc.core.replicator.shadowcopy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the copies of a BPC index ("&lt;alias&gt;_&lt;epoch millis&gt;") kept beside the one in use.
 */
public final class ShadowCopyTask {

    /**
     * The greedy first group takes everything up to the last underscore that is followed only by
     * digits. For example, "orders_v2_42" gives the alias "orders_v2" and the creation time 42.
     */
    private static final Pattern BPC_INDEX_NAME = Pattern.compile("^(.+)_(\\d+)$");

    private ShadowCopyTask() {
    }

    /**
     * Orders the BPC index names by the creation time in their name, newest first, and returns those
     * after the first keepCount. Names without a creation time are never returned.
     *
     * @param indexNamesOfAlias the names of the indices of one alias
     * @param keepCount how many of the newest indices to keep
     * @return the names of the older indices to delete
     */
    public static List<String> getOpenSearchIndiceNamesToDelete(List<String> indexNamesOfAlias, int keepCount) {
        List<String> bpcIndexNames = new ArrayList<>();
        for (String indexName : indexNamesOfAlias) {
            if (indexName != null && BPC_INDEX_NAME.matcher(indexName).matches()) {
                bpcIndexNames.add(indexName);
            }
        }
        // The reversed comparator puts the largest creation time first.
        bpcIndexNames.sort(Comparator.comparingLong(ShadowCopyTask::creationTimestampOf).reversed());

        List<String> result = new ArrayList<>();
        // A negative keepCount counts as 0, so every matching name is returned. With five names
        // and keepCount 2, the three with the smallest numbers are returned.
        for (int i = Math.max(keepCount, 0); i < bpcIndexNames.size(); i++) {
            result.add(bpcIndexNames.get(i));
        }
        return result;
    }

    private static long creationTimestampOf(String indexName) {
        Matcher matcher = BPC_INDEX_NAME.matcher(indexName);
        if (matcher.matches()) {
            try {
                return Long.parseLong(matcher.group(2));
            } catch (NumberFormatException ex) {
                // Digit runs too long for a long sort as newest, so such indices are kept before
                // any others rather than deleted.
                return Long.MAX_VALUE;
            }
        }
        return Long.MAX_VALUE;
    }

}

/*
 * Holds the outcome of a create-or-update pass over pax-jdbc data source configurations as four
 * lists of data source names, which only toString reads.
 */
package de.solnotor.bpc.api.db;

import java.util.List;

/**
 * What {@link DatabaseManager#createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List)} did: the
 * names of the data sources whose pax-jdbc configurations were created, updated, left unchanged
 * and deleted.
 */
public class PaxJdbcConfigurationUpdatedInfo {

    private final List<String> created;
    private final List<String> updated;
    private final List<String> unchanged;
    private final List<String> deleted;

    public PaxJdbcConfigurationUpdatedInfo(List<String> created, List<String> updated, List<String> unchanged, List<String> deleted) {
        // List.copyOf gives unmodifiable copies, so later changes to the caller's lists do not
        // show here; a null list or a null name throws NullPointerException.
        this.created = List.copyOf(created);
        this.updated = List.copyOf(updated);
        this.unchanged = List.copyOf(unchanged);
        this.deleted = List.copyOf(deleted);
    }

    @Override
    public String toString() {
        return "PaxJdbcConfigurationUpdatedInfo{created=" + created + ", updated=" + updated + ", unchanged=" + unchanged + ", deleted=" + deleted + "}";
    }

}

/*
 * Callers first feed IDs through the keep methods, then run process for changed documents and
 * processForDeleted for deleted ones.
 */
package de.solnotor.bpc.api;

import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;

/**
 * Collects the IDs of changed or deleted documents of one index and matches them against the
 * percolators of that index.
 */
public interface PercolatorsProcessor {

    void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse);

    void keepDeletedDatabaseIDs(Set<String> deletedDatabaseIDs);

    void process();

    void processForDeleted();

}

/*
 * Passes 2 as the model version of the new bpc-auditlog index and keeps the inherited
 * migrateSearchHit, so each hit is copied with its ID and source.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Migration step of the bpc-auditlog index to model version 2. Nothing is known to change with
 * this version beyond the model version, so every document is copied unchanged.
 */
public class BpcAuditlogIndexMigrationFromModelVersion1To2 extends AllSearchHitsMigration {

    public BpcAuditlogIndexMigrationFromModelVersion1To2(OpenSearchService oss) {
        super(oss, 2);
    }

}

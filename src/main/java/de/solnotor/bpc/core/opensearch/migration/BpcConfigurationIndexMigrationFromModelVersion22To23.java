/*
 * Passes 23 as the model version of the new bpc-configuration index and keeps the inherited
 * migrateSearchHit, so each hit is copied with its ID and source.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Migration step of the bpc-configuration index to model version 23. Nothing is known to change with
 * this version beyond the model version, so every document is copied unchanged.
 */
public class BpcConfigurationIndexMigrationFromModelVersion22To23 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion22To23(OpenSearchService oss) {
        super(oss, 23);
    }

}

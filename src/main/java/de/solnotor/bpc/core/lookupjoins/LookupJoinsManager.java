package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;

/**
 * OSGi service that keeps the lookup join fields of the log service and replication indices up
 * to date with their lookup indices.
 */
public interface LookupJoinsManager {

    /**
     * Rewrites the lookup join fields of the given key fields in every document of the index.
     */
    void refreshLookupJoins(LookupJoinUpdaterData updaterData) throws InterruptedException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Queues a refresh for every index whose lookup joins use one of the changed indices.
     */
    void handleOpenSearchBpcPluginIndexOperation(IndexOperationDTO indexOperation) throws ServiceNotFoundException;
}

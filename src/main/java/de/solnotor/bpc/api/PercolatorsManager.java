/*
 * Reads the percolators of a data index through an OpenSearchService and tells clients about
 * changed data. informClientsAboutReplicatedData takes either a raw BulkResponse or a
 * PercolatorsProcessor that has already collected the changed IDs.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;

/**
 * OSGi service that reads the percolators of a data index and informs the clients about data
 * written into that index.
 */
public interface PercolatorsManager {

    Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws OpenSearchRelatedException;

    void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse);

    void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor);

}

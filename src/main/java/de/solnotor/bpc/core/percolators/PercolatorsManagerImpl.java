/*
 * Reads the percolators of a data index, hands them together with the written IDs to a
 * PercolatorsProcessorImpl, and turns the processor's matches into OSGi events, one per matched
 * percolator. The EventAdmin is reached through a services tracker made in the constructor and
 * stopped in shutdownService, so events are posted only between those two calls. For a bulk write
 * the first informClientsAboutReplicatedData overload runs the whole sequence: read percolators,
 * collect IDs, process, send. The second overload only sends, so it also serves a processor that
 * the caller ran itself.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Reads the percolators stored in the data indices and informs the clients they name about the
 * documents that matched them. Each matched percolator gives one event on
 * {@value #TOPIC_PERCOLATOR_MATCHED} with the properties index, percolatorId, changedIDs and
 * deletedIDs; its "_websocketRecipients" property sends it to the named clients only.
 */
public class PercolatorsManagerImpl implements PercolatorsManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(PercolatorsManagerImpl.class);

    public static final String TOPIC_PERCOLATOR_MATCHED = "de/solnotor/bpc/core/percolator/matched";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    public PercolatorsManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // Events are posted through this tracker; BpcServicesTracker.stopAll in shutdownService
        // stops it again.
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * The percolator documents of the index that name at least one client. An index that does not
     * exist has none.
     */
    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws OpenSearchRelatedException {
        Set<Percolator> percolators = new HashSet<>();
        try {
            // Only the recipients field is fetched, since the query body is not needed to build a
            // PercolatorImpl. The constant score wrapper drops scoring, because only whether the
            // query field exists matters.
            SearchRequest searchRequest = new SearchRequest().indices(index).source(new SearchSourceBuilder()
                    .size(1000)
                    .fetchSource(new String[]{PercolatorImpl.FIELD_RECIPIENTS}, null)
                    .query(QueryBuilders.constantScoreQuery(QueryBuilders.existsQuery(PercolatorImpl.FIELD_QUERY))));
            // The callback runs once per hit and fills the set declared above, so the set holds
            // every valid hit once the search returns.
            oss.search(searchRequest, hit -> {
                Map<String, Object> source = hit.getSourceAsMap();
                Object recipients = source != null ? source.get(PercolatorImpl.FIELD_RECIPIENTS) : null;
                // A missing source, a recipients value that is not a map, or a map whose three
                // lists are all empty drops the percolator, since an event for it would reach no
                // client.
                if (recipients instanceof Map<?, ?> recipientsMap && hasRecipients(recipientsMap)) {
                    percolators.add(new PercolatorImpl(hit.getId(), asRecipients(recipientsMap)));
                } else {
                    LOGGER.debug("Skipping the percolator '{}' of the index '{}': it names no client.", hit.getId(), index);
                }
            });
        } catch (OpenSearchIndexNotFoundException ex) {
            LOGGER.debug("The index '{}' does not exist, so it has no percolators.", index);
        }
        return percolators;
    }

    /**
     * True when at least one of users, roles or organizations is non-empty; for example {"users":
     * []} gives false, while {"roles": ["admin"]} gives true.
     */
    private static boolean hasRecipients(Map<?, ?> recipients) {
        WebsocketRecipients websocketRecipients = new WebsocketRecipients(recipients);
        return !websocketRecipients.getUsers().isEmpty() || !websocketRecipients.getRoles().isEmpty()
                || !websocketRecipients.getOrganizations().isEmpty();
    }

    /**
     * Normalises the stored map into a fresh one that always has all three keys, each with its own
     * ArrayList, even when a list is empty.
     */
    private static Map<String, Object> asRecipients(Map<?, ?> recipients) {
        WebsocketRecipients websocketRecipients = new WebsocketRecipients(recipients);
        Map<String, Object> result = new HashMap<>();
        result.put(WebsocketRecipients.USERS, new ArrayList<>(websocketRecipients.getUsers()));
        result.put(WebsocketRecipients.ROLES, new ArrayList<>(websocketRecipients.getRoles()));
        result.put(WebsocketRecipients.ORGANIZATIONS, new ArrayList<>(websocketRecipients.getOrganizations()));
        return result;
    }

    /**
     * Matches the documents the bulk wrote into the index against its percolators, then informs
     * the clients. A failure to read the percolators is logged.
     */
    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse) {
        Set<Percolator> percolators;
        try {
            // A read failure ends the call here, so a bulk write is never failed by the
            // percolators.
            percolators = getAllValidPercolatorsFromIndex(oss, index);
        } catch (OpenSearchRelatedException ex) {
            LOGGER.error("Failed to read the percolators of the index '" + index + "'.", ex);
            return;
        }
        // No percolator means no multi-get and no percolate search for this bulk.
        if (percolators.isEmpty()) {
            return;
        }
        // The order matters: IDs must be kept before process runs, and the matches exist only
        // after process, just before they are sent.
        PercolatorsProcessorImpl percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, percolators);
        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
        percolatorsProcessor.process();
        informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
    }

    /**
     * Sends the matches the processor found (after process or processForDeleted).
     */
    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor) {
        // Other PercolatorsProcessor implementations send nothing, since only this type exposes
        // its matches and percolators.
        if (!(percolatorsProcessor instanceof PercolatorsProcessorImpl processor)) {
            return;
        }
        Map<String, Set<String>> changedMatches = processor.getChangedMatches();
        Map<String, Set<String>> deletedMatches = processor.getDeletedMatches();
        // The union of both key sets, so a percolator matched only by deleted documents still gets
        // an event.
        Set<String> percolatorIds = new HashSet<>(changedMatches.keySet());
        percolatorIds.addAll(deletedMatches.keySet());
        for (String percolatorId : percolatorIds) {
            PercolatorImpl percolator = processor.getPercolator(percolatorId);
            // A match whose ID is not among the processor's percolators has no recipients and is
            // skipped.
            if (percolator == null) {
                continue;
            }
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put("index", index);
            properties.put("percolatorId", percolatorId);
            // asList turns a missing entry into an empty list, so a percolator matched only by
            // deletions sends changedIDs as [] rather than null.
            properties.put("changedIDs", asList(changedMatches.get(percolatorId)));
            properties.put("deletedIDs", asList(deletedMatches.get(percolatorId)));
            properties.put("_websocketRecipients", percolator.getRecipients());
            postEvent(new Event(TOPIC_PERCOLATOR_MATCHED, properties));
        }
    }

    private static List<String> asList(Collection<String> ids) {
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    private void postEvent(Event event) {
        try {
            LOGGER.info("postEvent topic={}, percolatorId={}", event.getTopic(), event.getProperty("percolatorId"));
            // Any exception from the lookup or the post is caught and logged, so one failed event
            // does not stop the loop for the remaining percolators.
            eventAdminTracker.getService().postEvent(event);
        } catch (Exception ex) {
            LOGGER.error("Could not inform the clients of the percolator '" + event.getProperty("percolatorId") + "'.", ex);
        }
    }
}

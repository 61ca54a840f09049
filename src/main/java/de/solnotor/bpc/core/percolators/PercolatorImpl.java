/*
 * Holds one percolator read from a data index: its document ID and the recipients map that the
 * manager later sends as the event's "_websocketRecipients". Identity rests on the ID alone, so a
 * set holds at most one percolator per document ID, whatever recipients it carries.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.WebsocketRecipients;

import java.util.Map;

/**
 * A percolator document of a data index: its ID and the clients it names. The document holds the
 * query in the field {@value #FIELD_QUERY} and the clients in {@value #FIELD_RECIPIENTS}, a map
 * with the lists "users", "roles" and "organizations" (see {@link WebsocketRecipients}):
 *
 * <pre>{"_percolator_query": {"match": {"state": "failed"}}, "_percolator_recipients": {"users": ["bpcadmin"]}}</pre>
 */
public class PercolatorImpl implements Percolator {

    public static final String FIELD_QUERY = "_percolator_query";
    public static final String FIELD_RECIPIENTS = "_percolator_recipients";

    private final String id;
    private final Map<String, Object> recipients;

    public PercolatorImpl(String id, Map<String, Object> recipients) {
        this.id = id;
        // The map is stored as given, not copied; the manager passes a map built just for this
        // instance.
        this.recipients = recipients;
    }

    public String getId() {
        return id;
    }

    /**
     * The clients to inform, in the form of the event property "_websocketRecipients".
     */
    public Map<String, Object> getRecipients() {
        return recipients;
    }

    @Override
    public boolean equals(Object other) {
        // Only the ID counts, in step with hashCode, so the same document read twice with other
        // recipients is a single element of a HashSet.
        return other instanceof PercolatorImpl percolator && id.equals(percolator.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Percolator{id='" + id + "', recipients=" + recipients + "}";
    }
}

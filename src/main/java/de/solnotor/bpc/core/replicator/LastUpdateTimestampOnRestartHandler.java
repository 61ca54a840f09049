/*
 * Reads, writes and removes a job's restart checkpoint in the metadata of its target index through
 * OpenSearchService. Each job has its own key, so several jobs writing into one index keep
 * separate checkpoints. readFromIndex accepts numeric epoch milliseconds or an ISO-8601 string and
 * yields null for anything else, while saveToIndex always writes the string form.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the checkpoint of a replication job (the last-update timestamp up to which its records are
 * in the index) in the "_meta" of its target index, under "last_update_timestamp:::&lt;job id&gt;", so
 * a restarted job can continue where it left off. The value is written as ISO-8601 instant with
 * the full fraction; epoch milliseconds are read as well.
 */
public class LastUpdateTimestampOnRestartHandler {

    private static final Logger LOGGER = LogManager.getLogger(LastUpdateTimestampOnRestartHandler.class);

    public static final String META_DATA_KEY_PREFIX = "last_update_timestamp:::";

    private final String jobId;
    private final OpenSearchService oss;
    private final String targetIndex;

    public LastUpdateTimestampOnRestartHandler(String jobId, OpenSearchService oss, String targetIndex) {
        this.jobId = jobId;
        this.oss = oss;
        this.targetIndex = targetIndex;
    }

    private String getMetaDataKey() {
        return META_DATA_KEY_PREFIX + jobId;
    }

    /**
     * @return the stored checkpoint, or null when none is stored or it cannot be read
     */
    public Timestamp readFromIndex() {
        Object value = oss.getMetaDataValue(targetIndex, getMetaDataKey());
        // Numbers count as epoch milliseconds; longValue cuts off any fraction of a floating-point
        // value.
        if (value instanceof Number number) {
            return new Timestamp(number.longValue());
        } else if (value instanceof String text) {
            try {
                // Parses the form saveToIndex writes. A text that fails is logged and treated like
                // no stored checkpoint.
                return Timestamp.from(Instant.parse(text));
            } catch (DateTimeParseException ex) {
                LOGGER.warn("{}: The stored restart timestamp '{}' of the index '{}' cannot be read.", jobId, text, targetIndex);
            }
        }
        return null;
    }

    public void saveToIndex(Timestamp lastUpdateTimestamp) throws OpenSearchRelatedException {
        LOGGER.debug("{}: saveToIndex {}", jobId, lastUpdateTimestamp);
        // Instant.toString keeps the Timestamp's nanoseconds, so reading the value back gives the
        // same instant, which epoch milliseconds would not.
        oss.setMetaDataValue(targetIndex, getMetaDataKey(), lastUpdateTimestamp.toInstant().toString());
    }

    public void deleteFromIndex() throws OpenSearchRelatedException {
        LOGGER.debug("{}: deleteFromIndex", jobId);
        oss.removeMetaDataValue(targetIndex, getMetaDataKey());
    }

}

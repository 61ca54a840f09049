/*
 * Adds missing binary mappings and the attachment pipeline to a job's target index the first time
 * the job's query result is seen. using reads the column types from the result-set metadata and
 * names the fields through the same converter that the document conversion uses. It sends a
 * mapping update only for binary fields the index does not already have. Both methods synchronize
 * on the done flag, so concurrent callers do the work once; after reset, the next using call
 * repeats it against the index's current mappings.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prepares the target index of a replication job for the columns of its query, once per life of
 * the index: the binary columns (files) get a "binary" mapping where the index has none for them,
 * and the attachment pipeline of the index is stored, which extracts the content of those fields
 * when files are synced. {@link #reset()} makes it run again, after the index was created anew.
 */
public class OpenSearchIndexMappingUpdater {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchIndexMappingUpdater.class);

    private final String jobId;
    private final ReplicationTarget target;

    /**
     * Set only at the end of using, so an exception from the metadata or the mapping update leaves
     * it false and the next call tries again.
     */
    private boolean done;

    public OpenSearchIndexMappingUpdater(String jobId, ReplicationTarget target) {
        this.jobId = jobId;
        this.target = target;
    }

    public synchronized void reset() {
        done = false;
    }

    /**
     * @param rs the result set of the job's query; only its metadata is read
     */
    public synchronized void using(OpenSearchService oss, ResultSet rs) throws SQLException, OpenSearchRelatedException {
        if (done) {
            return;
        }

        String index = target.getIndex();
        // The field names already mapped in the index; a field with any existing type is kept as
        // it is, even when that type is not binary.
        Map<String, String> existingFieldTypes = oss.getFieldsTypeMapping(index);

        Map<String, Object> newProperties = new LinkedHashMap<>();
        ResultSetMetaData metaData = rs.getMetaData();
        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            switch (metaData.getColumnType(column)) {
                case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> {
                    String fieldName = target.getDbColumnNamesToOpenSearchFieldNamesConverter().convert(metaData.getColumnLabel(column));
                    if (!existingFieldTypes.containsKey(fieldName)) {
                        // E.g. a VARBINARY column "DOC" that the index does not have adds "DOC"
                        // with type binary; a BLOB column already mapped as text is left alone.
                        newProperties.put(fieldName, Map.of("type", "binary"));
                    }
                }
                default -> {
                    // other columns are mapped by OpenSearch (dynamic mapping or templates)
                }
            }
        }

        if (!newProperties.isEmpty()) {
            LOGGER.info("{}: Adding the binary fields {} to the mapping of the index '{}'", jobId, newProperties.keySet(), index);
            Map<String, Object> mapping = new LinkedHashMap<>();
            mapping.put("properties", newProperties);
            oss.updateIndexMapping(index, mapping);
        }

        // New binary fields always lead to storing the pipeline again; without them it is stored
        // only when the index has none.
        if (!newProperties.isEmpty() || !oss.existsAttachmentsPipeline(index)) {
            try {
                oss.prepareAttachmentsPipeline(index);
            } catch (OpenSearchRelatedException ex) {
                // Only runs that sync files use the pipeline; for them the indexing reports the
                // missing pipeline.
                LOGGER.warn("{}: The attachment pipeline of the index '{}' could not be stored.", jobId, index, ex);
            }
        }

        // Reached also when storing the pipeline failed, so that failure is not retried until
        // reset.
        done = true;
    }

}

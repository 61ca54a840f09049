/*
 * Serializes a log record with the shared JsonUtil instance and writes the JSON text as one info
 * message to this class's logger. The configuration of that logger therefore decides where the
 * records go. A serialization failure is rethrown as a ReplicationJobException with
 * REPLICATION_JOBS_LOGGING_FAILED. The job ID fills the ${replicationJobId} placeholder, and the
 * JSON error is kept as the cause.
 */
package de.solnotor.bpc.core.replicator.logger;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.ReplicationJobException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OSGi service that records the runs of the replication jobs whose logging is enabled: each run
 * becomes one JSON line in the log category of this class.
 */
public class ReplicationJobsLogService {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationJobsLogService.class);

    public void log(ReplicationJobLogData replicationJobLogData) throws ReplicationJobException {
        try {
            LOGGER.info(JsonUtil.getInstance().convertPojoToJsonString(replicationJobLogData));
        } catch (JsonProcessingException ex) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED, "Failed to log the run of the replication job '${replicationJobId}'.",
                    MapUtil.mapOf("replicationJobId", replicationJobLogData.getReplicationJobId()), ex);
        }
    }

}

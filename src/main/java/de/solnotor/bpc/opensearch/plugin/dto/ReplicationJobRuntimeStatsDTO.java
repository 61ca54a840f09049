/*
 * Holds the runtime stats of a replication job as an immutable value that takes two routes.
 * Jackson builds it through the annotated constructor and reads it through the getters, while
 * OpenSearch renders it through toXContent. Both routes use the same field names.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Date;

import org.opensearch.core.xcontent.ToXContentObject;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * The runtime stats of one replication job on one BPC server: whether it runs, how often it ran,
 * when the last run started, how long the current run takes and the last error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicationJobRuntimeStatsDTO implements ToXContentObject {

    private final String serverUUID;
    private final String replicationJobId;
    private final boolean running;
    /**
     * jobCount and runningTimeInMillis are primitives, so a missing JSON field gives 0 under
     * Jackson's defaults; a missing running flag likewise gives false.
     */
    private final long jobCount;
    /**
     * The Date reference is kept as passed, and getLastRunStartDate returns that same object; null
     * means no start date was sent.
     */
    private final Date lastRunStartDate;
    private final long runningTimeInMillis;
    private final String lastOccurredError;

    @JsonCreator
    public ReplicationJobRuntimeStatsDTO(@JsonProperty("serverUUID") String serverUUID,
                                         @JsonProperty("replicationJobId") String replicationJobId,
                                         @JsonProperty("running") boolean running,
                                         @JsonProperty("jobCount") long jobCount,
                                         @JsonProperty("lastRunStartDate") Date lastRunStartDate,
                                         @JsonProperty("runningTimeInMillis") long runningTimeInMillis,
                                         @JsonProperty("lastOccurredError") String lastOccurredError) {
        this.serverUUID = serverUUID;
        this.replicationJobId = replicationJobId;
        this.running = running;
        this.jobCount = jobCount;
        this.lastRunStartDate = lastRunStartDate;
        this.runningTimeInMillis = runningTimeInMillis;
        this.lastOccurredError = lastOccurredError;
    }

    /**
     * Pins the JSON name to "serverUUID", the name the creator parameter reads, rather than
     * leaving it to the name Jackson derives from the getter.
     */
    @JsonProperty("serverUUID")
    public String getServerUUID() {
        return serverUUID;
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    public boolean isRunning() {
        return running;
    }

    public long getJobCount() {
        return jobCount;
    }

    public Date getLastRunStartDate() {
        return lastRunStartDate;
    }

    public long getRunningTimeInMillis() {
        return runningTimeInMillis;
    }

    public String getLastOccurredError() {
        return lastOccurredError;
    }

    /**
     * Writes the stats as one object; the date as ISO-8601 text, null values as null.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("serverUUID", serverUUID);
        builder.field("replicationJobId", replicationJobId);
        builder.field("running", running);
        builder.field("jobCount", jobCount);
        // Instant.toString renders the moment in UTC with a trailing "Z", so the text does not
        // depend on the server's time zone.
        builder.field("lastRunStartDate", (lastRunStartDate != null) ? lastRunStartDate.toInstant().toString() : null);
        builder.field("runningTimeInMillis", runningTimeInMillis);
        builder.field("lastOccurredError", lastOccurredError);
        builder.endObject();
        // Returning the same builder lets the caller go on writing into it.
        return builder;
    }

    @Override
    public String toString() {
        return "ReplicationJobRuntimeStatsDTO{serverUUID=" + serverUUID + ", replicationJobId=" + replicationJobId + ", running=" + running
                + ", jobCount=" + jobCount + ", lastRunStartDate=" + lastRunStartDate + ", runningTimeInMillis=" + runningTimeInMillis
                + ", lastOccurredError=" + lastOccurredError + "}";
    }

}

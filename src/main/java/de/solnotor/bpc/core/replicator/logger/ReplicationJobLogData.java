/*
 * Collects what is logged about one job run, in steps. The constructor copies the job's ID, name,
 * source table and target index. Callers then set the queried last-update range and, when the run
 * ends, call setValues with the job stats. The getters only expose the fields.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobStats;

import java.sql.Timestamp;
import java.util.Date;

/**
 * What one run of a replication job did: the job, the queried last-update range, and the run's
 * start, end, record count and error, taken from the job stats when the run ends. Serialized by
 * {@link ReplicationJobsLogService}.
 */
public class ReplicationJobLogData {

    /**
     * Fixed at construction; later changes to the job do not reach this record.
     */
    private final String replicationJobId;
    private final String replicationJobName;
    private final String sourceTable;
    private final String targetIndex;

    /**
     * Null until set; setValues does not touch them, so the range has to be set separately.
     */
    private Timestamp queryFromDate;
    private Timestamp queryToDate;

    /**
     * The run values stay 0 or null until setValues is called.
     */
    private long jobCount;
    private Date runStartDate;
    private Date runEndDate;
    private long runningTimeInMillis;
    private int replicatedRecordsCount;
    private String error;

    public ReplicationJobLogData(ReplicationJob replicationJob) {
        replicationJobId = replicationJob.getId();
        replicationJobName = replicationJob.getName();
        sourceTable = replicationJob.getSource().getTable();
        targetIndex = replicationJob.getTarget().getIndex();
    }

    public void setQueryFromDate(Timestamp queryFromDate) {
        this.queryFromDate = queryFromDate;
    }

    public void setQueryToDate(Timestamp queryToDate) {
        this.queryToDate = queryToDate;
    }

    /**
     * Takes over the values of the run that just ended.
     */
    public void setValues(ReplicationJobStats stats) {
        jobCount = stats.getJobCount();
        runStartDate = stats.getLastRunStartDate();
        runEndDate = stats.getLastRunEndDate();
        // Taken from a stats method at the time of the call and stored as a plain number.
        runningTimeInMillis = stats.runningTimeInMillis();
        replicatedRecordsCount = stats.getLastRunReplicatedRecordsCount();
        Throwable lastOccurredException = stats.getLastOccurredException();
        // String.valueOf turns a null message into the text "null", so a failed run never has a
        // null error; only a run without an exception gets null.
        error = lastOccurredException == null ? null : String.valueOf(lastOccurredException.getMessage());
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    public String getReplicationJobName() {
        return replicationJobName;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public String getTargetIndex() {
        return targetIndex;
    }

    public Timestamp getQueryFromDate() {
        return queryFromDate;
    }

    public Timestamp getQueryToDate() {
        return queryToDate;
    }

    public long getJobCount() {
        return jobCount;
    }

    public Date getRunStartDate() {
        return runStartDate;
    }

    public Date getRunEndDate() {
        return runEndDate;
    }

    public long getRunningTimeInMillis() {
        return runningTimeInMillis;
    }

    public int getReplicatedRecordsCount() {
        return replicatedRecordsCount;
    }

    /**
     * The message of the run's error, null when the run succeeded.
     */
    public String getError() {
        return error;
    }

}

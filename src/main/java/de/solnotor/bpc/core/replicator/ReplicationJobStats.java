/*
 * Keeps the run state and counters of one replication job behind a single monitor, so the thread
 * running the job and the threads asking for status see consistent values. A run calls start, then
 * possibly replicatesTheSameRecordAgain and keepAsLastOccurredException, and finally stop. Between
 * start and stop, keepAsLastOccurredException decides whether stop keeps the run's first record ID
 * for the next comparison. reset clears the counters and record IDs but leaves running and the run
 * dates alone, so it can be called while a run is active.
 */
package de.solnotor.bpc.core.replicator;

import java.util.Date;

/**
 * Runtime statistics of one replication job: whether a run is active, the number of runs, the
 * start and end of the last run, the replicated record counts, the last error and the first record
 * of the previous successful run (for the endless loop check). Written by the job thread and read
 * by status and action requests, so every access is synchronized.
 */
public class ReplicationJobStats {

    private boolean running;
    /**
     * Starts true and turns false only through setFirstRun; reset turns it back to true.
     */
    private boolean firstRun = true;
    private long jobCount;
    private Date lastRunStartDate;
    private Date lastRunEndDate;
    private int lastRunReplicatedRecordsCount;
    private long replicatedRecordsCount;

    private Throwable lastOccurredException;
    private Date lastOccurredExceptionDate;
    /**
     * Set by keepAsLastOccurredException and cleared only by start, so it covers exactly the
     * current run; resetLastOccurredException leaves it as it is.
     */
    private boolean currentRunFailed;

    /**
     * Filled by replicatesTheSameRecordAgain and cleared by start; stop copies it into the
     * previous-run field only when the run did not fail, so a failed run keeps the older record
     * for comparison.
     */
    private String recordIdFromFirstReplicatedRecordOfCurrentRun;
    private String recordIdFromFirstReplicatedRecordOfPreviousRun;

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Marks the start of a run and counts it.
     */
    public synchronized void start() {
        running = true;
        jobCount++;
        lastRunStartDate = new Date();
        // Clearing the end date makes runningTimeInMillis count up to now until stop sets a new
        // end.
        lastRunEndDate = null;
        currentRunFailed = false;
        recordIdFromFirstReplicatedRecordOfCurrentRun = null;
    }

    /**
     * Marks the end of a run. The first record of a run that did not fail becomes the one the next
     * run is compared with.
     *
     * @param replicatedRecordsCount the number of records the run indexed
     */
    public synchronized void stop(int replicatedRecordsCount) {
        running = false;
        lastRunEndDate = new Date();
        lastRunReplicatedRecordsCount = replicatedRecordsCount;
        // Adds to the running total across runs, kept as a long, until reset sets it back to 0.
        this.replicatedRecordsCount += replicatedRecordsCount;
        if (!currentRunFailed) {
            // When the run recorded no first record, null is copied, and the next run's comparison
            // then returns false.
            recordIdFromFirstReplicatedRecordOfPreviousRun = recordIdFromFirstReplicatedRecordOfCurrentRun;
        }
    }

    /**
     * Starts the statistics over after the checkpoint was reset or the target index was created:
     * the next steps count as first run again. The state of an active run (running, its start) is
     * kept.
     */
    public synchronized void reset() {
        firstRun = true;
        // An active run was already counted by start, so it stays counted as the first run of the
        // new statistics. For example, 7 runs with one active become 1; with none active they
        // become 0.
        jobCount = running ? 1 : 0;
        lastRunReplicatedRecordsCount = 0;
        replicatedRecordsCount = 0;
        lastOccurredException = null;
        lastOccurredExceptionDate = null;
        recordIdFromFirstReplicatedRecordOfCurrentRun = null;
        recordIdFromFirstReplicatedRecordOfPreviousRun = null;
    }

    public synchronized long getJobCount() {
        return jobCount;
    }

    public synchronized Date getLastRunStartDate() {
        return lastRunStartDate;
    }

    public synchronized Date getLastRunEndDate() {
        return lastRunEndDate;
    }

    public synchronized int getLastRunReplicatedRecordsCount() {
        return lastRunReplicatedRecordsCount;
    }

    public synchronized long getReplicatedRecordsCount() {
        return replicatedRecordsCount;
    }

    public synchronized boolean isFirstRun() {
        return firstRun;
    }

    public synchronized void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    /**
     * Compares the first record of this run with the first record of the previous successful run
     * and keeps it for the next comparison.
     *
     * @return true when both are the same record
     */
    public synchronized boolean replicatesTheSameRecordAgain(String recordId) {
        recordIdFromFirstReplicatedRecordOfCurrentRun = recordId;
        // The ID is stored even when the result is false. A null ID never matches, and neither
        // does any ID while no successful run has left one. For example, previous "A" and current
        // "A" give true.
        return recordId != null && recordId.equals(recordIdFromFirstReplicatedRecordOfPreviousRun);
    }

    public synchronized String getRecordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun() {
        return recordIdFromFirstReplicatedRecordOfPreviousRun;
    }

    /**
     * The duration of the active run up to now, else of the last run; 0 before the first run.
     */
    public synchronized long runningTimeInMillis() {
        if (lastRunStartDate == null) {
            return 0;
        }
        // While a run is active the end is now; after stop it is the stored end. For example, a
        // start at 10:00:00.000 and a stop at 10:00:02.500 give 2500 ms.
        Date end = (running || lastRunEndDate == null) ? new Date() : lastRunEndDate;
        return end.getTime() - lastRunStartDate.getTime();
    }

    public synchronized void keepAsLastOccurredException(Throwable ex) {
        lastOccurredException = ex;
        lastOccurredExceptionDate = new Date();
        // Marking the run failed keeps stop from taking its first record as the comparison point
        // for the next run.
        currentRunFailed = true;
    }

    /**
     * currentRunFailed is left untouched, so clearing the reported error does not change how stop
     * treats the current run.
     */
    public synchronized void resetLastOccurredException() {
        lastOccurredException = null;
        lastOccurredExceptionDate = null;
    }

    /**
     * Null when the last run succeeded.
     */
    public synchronized Throwable getLastOccurredException() {
        return lastOccurredException;
    }

    public synchronized Date getLastOccurredExceptionDate() {
        return lastOccurredExceptionDate;
    }

    @Override
    public synchronized String toString() {
        // The error date and the record IDs are left out of the text.
        return "ReplicationJobStats{" +
                "running=" + running +
                ", firstRun=" + firstRun +
                ", jobCount=" + jobCount +
                ", lastRunStartDate=" + lastRunStartDate +
                ", lastRunEndDate=" + lastRunEndDate +
                ", lastRunReplicatedRecordsCount=" + lastRunReplicatedRecordsCount +
                ", replicatedRecordsCount=" + replicatedRecordsCount +
                ", lastOccurredException=" + lastOccurredException +
                '}';
    }

}

/*
 * Separates a replication job from the code that runs it: the job reaches its module through
 * getReplicationModule, and onFinished receives the written IDs through the percolators processor
 * after a successful run.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.PercolatorsProcessor;

/**
 * Receives the end of a replication job run and gives the job access to its replication module.
 */
public interface ReplicationJobCallback {

    ReplicationModule getReplicationModule();

    /**
     * Called after a successful run.
     *
     * @param type the kind of run, "replication" for a regular run
     * @param replicationJob the job that ran
     * @param percolatorsProcessor the percolators processor holding the IDs written by the run
     */
    void onFinished(String type, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor);

}

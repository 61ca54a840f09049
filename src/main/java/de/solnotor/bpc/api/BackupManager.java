/*
 * Declares the backup operations offered as an OSGi service: running a job now, scheduling jobs
 * from entries built from BackupSetting maps, deleting a job, and naming the repository.
 * Implementations live outside these files.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;

import java.util.List;

/**
 * OSGi service managing the backup jobs (OpenSearch snapshots of BPC indices). Job names carry
 * the owner as prefix, e.g. "core:bpc-configuration", "core:logservice:..." or
 * "core:storageservice:...".
 */
public interface BackupManager {

    /**
     * Runs the backup job now.
     *
     * @return the snapshot made
     */
    BackupSnapshotInfo startBackupJob(String jobName) throws SystemException;

    /**
     * Schedules the given jobs (each a job name with its backup setting map, see {@link BackupSetting#asMap}).
     */
    void scheduleBackupJobs(List<BackupJobScheduleActionEntryDTO> backupJobEntries) throws JsonGenerationException;

    /**
     * Removes the job with the given name, and reports failures as SystemException.
     */
    void deleteBackupJob(String jobName) throws SystemException;

    /**
     * @return the name of the snapshot repository the backups are made in
     */
    String getBackupRepositoryName();

}

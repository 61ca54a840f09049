/*
 * Immutable holder of one snapshot name; toString wraps the name for logs.
 */
package de.solnotor.bpc.api.backup;

/**
 * A snapshot made by a backup job (see de.solnotor.bpc.api.BackupManager#startBackupJob).
 */
public class BackupSnapshotInfo {

    /**
     * Set once in the constructor; null is not rejected.
     */
    private final String snapshotName;

    public BackupSnapshotInfo(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    /**
     * @return the name of the snapshot in the backup repository
     */
    public String getSnapshotName() {
        return snapshotName;
    }

    @Override
    public String toString() {
        return "BackupSnapshotInfo{snapshotName=" + snapshotName + "}";
    }

}

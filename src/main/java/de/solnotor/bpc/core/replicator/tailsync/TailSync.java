/*
 * Reads once, at construction, whether tail sync is enabled for a job, and keeps the flag only for
 * toString.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The tail sync settings of a replication job (setting "replicationTailSyncEnabled"). No tail sync
 * task is started by this program.
 */
public class TailSync {

    public static final String SETTING_REPLICATION_TAIL_SYNC_ENABLED = "replicationTailSyncEnabled";

    private final boolean enabled;

    public TailSync(ModuleConfiguration jobConfig) {
        // The default false applies when the job has no value for the setting.
        enabled = jobConfig.getSettingValue(SETTING_REPLICATION_TAIL_SYNC_ENABLED).asBoolean(false);
    }

    @Override
    public String toString() {
        return "TailSync{enabled=" + enabled + '}';
    }

}

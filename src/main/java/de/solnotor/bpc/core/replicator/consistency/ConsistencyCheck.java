/*
 * Holds whether the consistency check of one job is enabled, read once from its configuration;
 * toString shows the frequency for logging.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The consistency check settings of a replication job: it is enabled by a positive
 * "replicationConsistencyCheckFrequency". No consistency check is started by this program, so none
 * is ever running.
 */
public class ConsistencyCheck {

    public static final String SETTING_REPLICATION_CONSISTENCY_CHECK_FREQUENCY = "replicationConsistencyCheckFrequency";

    private final int frequency;

    public ConsistencyCheck(ModuleConfiguration jobConfig) {
        // Defaults to 0 when the setting is missing. Zero and negative values both mean disabled:
        // 5 enables the check, -1 does not.
        frequency = jobConfig.getSettingValue(SETTING_REPLICATION_CONSISTENCY_CHECK_FREQUENCY).asInt(0);
    }

    public boolean isEnabled() {
        return frequency > 0;
    }

    public boolean isRunning() {
        return false;
    }

    @Override
    public String toString() {
        return "ConsistencyCheck{frequency=" + frequency + '}';
    }

}

/*
 * Holds the one boolean of a job's shadow copy setting, read once in the constructor.
 */
package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The shadow copy settings of a replication job (setting "replicationShadowCopyEnabled"). No shadow
 * copy task is started by this program, so none is ever running.
 */
public class ShadowCopy {

    public static final String SETTING_REPLICATION_SHADOW_COPY_ENABLED = "replicationShadowCopyEnabled";

    private final boolean enabled;

    public ShadowCopy(ModuleConfiguration jobConfig) {
        // Defaults to false, so a job without the setting has shadow copy disabled.
        enabled = jobConfig.getSettingValue(SETTING_REPLICATION_SHADOW_COPY_ENABLED).asBoolean(false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return false;
    }

    @Override
    public String toString() {
        return "ShadowCopy{enabled=" + enabled + '}';
    }

}

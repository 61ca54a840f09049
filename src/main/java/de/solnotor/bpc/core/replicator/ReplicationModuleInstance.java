/*
 * Wraps one configured replication job in the module framework. The constructor builds the job
 * from this instance's configuration and connects it to the bundle context. It also connects the
 * job to the parent module when that module implements ReplicationJobCallback. The job field and
 * the cached lookup joins are only touched under this instance's monitor, so a recreate, a read
 * and a join-setting reset never interleave. A change of the "join" setting only clears the cache,
 * and the next getLookupJoins call parses the setting again. Destroying takes the job off the
 * parent module's schedule before the job itself is destroyed.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.beans.PropertyChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * One replication job as module instance of the "replication" module. It holds the
 * {@link ReplicationJob} built from its settings (built anew by {@link #recreateReplicationJob()}
 * after the settings changed) and the lookup joins of its "join" setting, which the job's runs and
 * the lookup joins manager share.
 */
public class ReplicationModuleInstance extends AbstractModuleInstance {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationModuleInstance.class);

    public static final String SETTING_JOIN = "join";

    /**
     * Replaced as a whole by recreateReplicationJob; read and written only under this instance's
     * monitor.
     */
    private ReplicationJob replicationJob;
    /**
     * Null until first read, and again after the "join" setting changed; getLookupJoins fills it
     * lazily.
     */
    private LookupJoins lookupJoins;

    public ReplicationModuleInstance(InstantiableModule parentModule, ModuleConfiguration moduleConfiguration, String instanceId) {
        super(parentModule, moduleConfiguration, instanceId);
        // Runs after super, so getModuleId, getConfiguration and getModuleBundle already return
        // this instance's values.
        replicationJob = createReplicationJob();
    }

    private ReplicationJob createReplicationJob() {
        ReplicationJob job = new ReplicationJob(getModuleId(), getConfiguration());
        Bundle moduleBundle = getModuleBundle();
        // Without a bundle the job is initialized with a null context instead of failing here.
        job.initialize(moduleBundle == null ? null : moduleBundle.getBundleContext());
        if (getParentModule() instanceof ReplicationJobCallback callback) {
            job.setCallback(callback);
        }
        return job;
    }

    public synchronized ReplicationJob getReplicationJob() {
        return replicationJob;
    }

    /**
     * Replaces the job by one built from the current settings; the old job is destroyed (a run of
     * it that is active ends on its own).
     *
     * @return the new job
     */
    public synchronized ReplicationJob recreateReplicationJob() {
        LOGGER.info("{}: recreateReplicationJob", getModuleId());
        ReplicationJob oldReplicationJob = replicationJob;
        // The new job is built before the old one is destroyed, so if building throws, the field
        // still holds the old job and that job is left alive.
        replicationJob = createReplicationJob();
        oldReplicationJob.destroy();
        return replicationJob;
    }

    /**
     * The lookup joins of the "join" setting, read again after the setting changed.
     */
    public synchronized LookupJoins getLookupJoins() {
        if (lookupJoins == null) {
            // Without a configuration, LookupJoins is given null as its setting.
            lookupJoins = new LookupJoins(getConfiguration() == null ? null : getConfiguration().getSetting(SETTING_JOIN));
        }
        return lookupJoins;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The superclass handles the event first; the name is compared ignoring case, so "JOIN"
        // also resets the cache.
        super.propertyChange(evt);
        if (SETTING_JOIN.equalsIgnoreCase(evt.getPropertyName())) {
            // Same monitor as getLookupJoins, so a reader gets either the old joins or joins
            // rebuilt from the new setting.
            synchronized (this) {
                lookupJoins = null;
            }
        }
    }

    /**
     * Takes the job off the schedule and destroys it.
     */
    @Override
    public void destroy() {
        LOGGER.info("{}: destroy", getModuleId());
        if (getParentModule() instanceof ReplicationModule replicationModule) {
            replicationModule.unscheduleReplicationJob(getModuleId());
        }
        // Read through the synchronized getter, so a job swapped in by a concurrent recreate is
        // the one destroyed.
        getReplicationJob().destroy();
        super.destroy();
    }

}

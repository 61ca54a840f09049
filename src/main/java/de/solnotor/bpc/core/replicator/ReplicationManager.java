/*
 * Owns one scheduled thread pool and a map from job ID to its scheduled future, both guarded by
 * this object's monitor. Every public method that touches them is synchronized, and the event
 * handlers lock the same monitor. Server mode events switch between startReplicationJobs and
 * stopReplicationJobs. The module-loaded event fills in the jobs for a scheduler that was created
 * before the module existed, and changes of the thread count setting resize the pool. Jobs are
 * always scheduled at a fixed rate in seconds, and every cancel here lets a run in progress
 * finish.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.module.simple.SettingValueUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * OSGi service that runs the replication jobs. The jobs run on the master server only: when this
 * server becomes the master, the scheduler is created (its size is the "replicatorThreadCount" of
 * the replication module) and every enabled job of the replication module is scheduled with its
 * "replicationDelay" and "replicationInterval" (seconds); when it becomes a slave, the jobs are
 * taken off and the scheduler is shut down (runs that are active end on their own). While no
 * scheduler exists, {@link #getReplicationScheduler()} returns null.
 */
public class ReplicationManager implements BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationManager.class);

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final EventRegistration eventRegistration;

    private ScheduledThreadPoolExecutor replicationScheduler;
    /**
     * Keyed by job ID, so scheduling a job again replaces its entry. It is a plain HashMap and is
     * read and written only while this object's monitor is held.
     */
    private final Map<String, ScheduledFuture<?>> scheduledReplicationJobs = new HashMap<>();

    public ReplicationManager(BundleContext bundleContext) {
        LOGGER.info("ReplicationManager");
        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);

        this.eventRegistration = new EventRegistration(bundleContext);
        // The handlers are registered before init, so a mode event can already start the jobs.
        // Both init and the event go through startReplicationJobs, which creates a scheduler only
        // when none exists.
        this.eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
        this.eventRegistration.forModuleUpdatedEvents(ReplicationModule.MODULE_ID, ReplicationModule.SETTING_REPLICATOR_THREAD_COUNT, new ReplicatorThreadCountUpdatedEventHandler());
        this.eventRegistration.forBackendModuleLoadedEvents(ReplicationModule.MODULE_ID, new ReplicationModuleLoadedEventHandler());
    }

    /**
     * Starts the jobs when this server is already the master (the server mode event may have come
     * before this service was created).
     */
    public void init() {
        LOGGER.info("init");
        if (isMasterServer()) {
            startReplicationJobs();
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Handlers go first so that a master event arriving during shutdown cannot create a new
        // scheduler after stopReplicationJobs has cleared it.
        eventRegistration.unregisterAllEventHandler();
        stopReplicationJobs();
        BpcServicesTracker.stopAll(this);
    }

    /**
     * @return the scheduler of the replication jobs, null while this server runs none
     */
    public synchronized ScheduledExecutorService getReplicationScheduler() {
        return replicationScheduler;
    }

    /**
     * Creates the scheduler when there is none and schedules every enabled job of the replication
     * module (when it is loaded).
     */
    public synchronized void startReplicationJobs() {
        LOGGER.info("startReplicationJobs");
        // Reusing an existing scheduler makes repeated calls, from init and from a master event,
        // create only one pool. The jobs scheduled again below replace their earlier futures.
        if (replicationScheduler == null) {
            int threadCount = getReplicatorThreadCount();
            LOGGER.info("Creating the replication scheduler with {} threads", threadCount);
            // A ScheduledThreadPoolExecutor works with its core pool size only, so threadCount
            // bounds how many job runs execute at the same time.
            replicationScheduler = new ScheduledThreadPoolExecutor(threadCount, new ThreadFactoryWithNamePrefix("bpc-core-replicator"));
            // Cancelled futures leave the work queue at once instead of waiting for their delay to
            // pass, so frequent rescheduling does not pile up dead tasks.
            replicationScheduler.setRemoveOnCancelPolicy(true);
        }

        ReplicationModule replicationModule = getReplicationModule();
        if (replicationModule == null) {
            LOGGER.info("The replication module is not loaded yet; its jobs are scheduled when it is");
            return;
        }
        scheduleReplicationJobsOf(replicationModule);
    }

    private void scheduleReplicationJobsOf(ReplicationModule replicationModule) {
        for (ModuleInstance moduleInstance : replicationModule.getModuleInstances().values()) {
            // The cast expects every instance of the module to be a ReplicationModuleInstance.
            // Each job goes through scheduleReplicationJob, which unschedules first, so a job that
            // is already scheduled is replaced rather than doubled.
            scheduleReplicationJob(((ReplicationModuleInstance) moduleInstance).getReplicationJob());
        }
    }

    /**
     * Takes all jobs off the schedule and shuts the scheduler down.
     */
    public synchronized void stopReplicationJobs() {
        LOGGER.info("stopReplicationJobs");
        for (ScheduledFuture<?> scheduledFuture : scheduledReplicationJobs.values()) {
            // With false, a run in progress finishes; only its later executions are dropped.
            scheduledFuture.cancel(false);
        }
        scheduledReplicationJobs.clear();
        if (replicationScheduler != null) {
            // A shut down executor cannot be reused, so the field is cleared and the next start
            // creates a fresh pool. Runs already handed over by runReplicationJobNow are not
            // cancelled here.
            replicationScheduler.shutdown();
            replicationScheduler = null;
        }
    }

    /**
     * Schedules the job in place of an earlier schedule of the same job ID. A disabled job is only
     * taken off. Without a scheduler the job is scheduled only if this server is the master, which
     * starts all jobs.
     *
     * @return whether the job is scheduled now
     */
    public synchronized boolean scheduleReplicationJob(ReplicationJob replicationJob) {
        // Unscheduling first means a job rebuilt with a new interval, or one that became disabled,
        // never keeps its old future.
        unscheduleReplicationJob(replicationJob.getId());
        if (!replicationJob.isEnabled()) {
            LOGGER.info("{}: The replication job is disabled and not scheduled", replicationJob.getId());
            return false;
        }
        if (replicationScheduler == null) {
            if (isMasterServer()) {
                // The monitor is reentrant. startReplicationJobs calls back into this method for
                // every module instance, now with a scheduler, so a job that belongs to the loaded
                // module is scheduled there. The map check below catches a job that is not among
                // them.
                startReplicationJobs();
                if (!scheduledReplicationJobs.containsKey(replicationJob.getId())) {
                    // the job is not (yet) an instance of the loaded module
                    return scheduleWithScheduler(replicationJob);
                }
                return true;
            }
            LOGGER.info("{}: This server is not the master; the replication job is not scheduled", replicationJob.getId());
            return false;
        }
        return scheduleWithScheduler(replicationJob);
    }

    private boolean scheduleWithScheduler(ReplicationJob replicationJob) {
        int delay = replicationJob.getSettings().getReplicationDelay();
        int interval = replicationJob.getSettings().getReplicationInterval();
        try {
            // Both values are in seconds. scheduleAtFixedRate rejects an interval of 0 or less
            // with the IllegalArgumentException caught below, while a delay of 0 or less runs the
            // job at once. A run that takes longer than the interval delays the next one instead
            // of overlapping it.
            scheduledReplicationJobs.put(replicationJob.getId(),
                    replicationScheduler.scheduleAtFixedRate(replicationJob, delay, interval, TimeUnit.SECONDS));
            LOGGER.info("{}: Scheduled the replication job with a delay of {} s and an interval of {} s", replicationJob.getId(), delay, interval);
            return true;
        } catch (IllegalArgumentException ex) {
            LOGGER.error("{}: The replication job cannot be scheduled with a delay of {} s and an interval of {} s", replicationJob.getId(), delay, interval, ex);
            return false;
        }
    }

    /**
     * Takes the job off the schedule; a run that is active ends on its own.
     */
    public synchronized void unscheduleReplicationJob(String replicationJobId) {
        // An unknown ID gives null, so the call does nothing.
        ScheduledFuture<?> scheduledFuture = scheduledReplicationJobs.remove(replicationJobId);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            LOGGER.info("{}: Unscheduled the replication job", replicationJobId);
        }
    }

    /**
     * True means a future is on the schedule, not that a run is active.
     */
    public synchronized boolean isReplicationJobScheduled(String replicationJobId) {
        return scheduledReplicationJobs.containsKey(replicationJobId);
    }

    /**
     * Runs the job once, at once, beside its schedule.
     *
     * @return false when there is no scheduler
     */
    public synchronized boolean runReplicationJobNow(ReplicationJob replicationJob) {
        // Only a server that holds a scheduler, which is the master, can run a job at once.
        if (replicationScheduler == null) {
            return false;
        }
        // The one-off run uses a thread of the same pool and leaves the job's schedule and the map
        // unchanged.
        replicationScheduler.execute(replicationJob);
        return true;
    }

    private ReplicationModule getReplicationModule() {
        try {
            // Null stands both for a missing module manager and for a module that is not a
            // ReplicationModule; callers treat either as not loaded.
            Module module = moduleManagerTracker.getService().getModule(ReplicationModule.MODULE_ID);
            return module instanceof ReplicationModule replicationModule ? replicationModule : null;
        } catch (ServiceNotFoundException ex) {
            return null;
        }
    }

    private boolean isMasterServer() {
        try {
            Module module = moduleManagerTracker.getService().getModule(CoreModule.MODULE_ID);
            // Without the module manager or the core module, the server counts as not the master,
            // so nothing gets scheduled.
            return module instanceof CoreModule coreModule && coreModule.isMasterServer();
        } catch (ServiceNotFoundException ex) {
            return false;
        }
    }

    private int getReplicatorThreadCount() {
        return getReplicatorThreadCount(getReplicationModule());
    }

    private static int getReplicatorThreadCount(ReplicationModule replicationModule) {
        if (replicationModule != null && replicationModule.getConfiguration() != null) {
            // positive replaces 0 or negative values with the default: a setting of -2 gives 5
            // threads, and 3 gives 3.
            return positive(replicationModule.getConfiguration().getSettingValue(ReplicationModule.SETTING_REPLICATOR_THREAD_COUNT).asInt(ReplicationModule.DEFAULT_REPLICATOR_THREAD_COUNT));
        }
        return ReplicationModule.DEFAULT_REPLICATOR_THREAD_COUNT;
    }

    private static int positive(int threadCount) {
        return threadCount > 0 ? threadCount : ReplicationModule.DEFAULT_REPLICATOR_THREAD_COUNT;
    }

    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("This is now the master server: {}", serverModeOfThisServerChangedEvent);
            startReplicationJobs();
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("This is now a slave server: {}", serverModeOfThisServerChangedEvent);
            stopReplicationJobs();
        }

    }

    /**
     * The jobs of a module loaded after this server became the master are scheduled now.
     */
    private class ReplicationModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(Module module) {
            synchronized (ReplicationManager.this) {
                if (replicationScheduler != null && module instanceof ReplicationModule replicationModule) {
                    LOGGER.info("The replication module was loaded: scheduling its jobs");
                    // The scheduler may have been created with the default count while the module
                    // was missing, so its size is set from the module's setting now.
                    replicationScheduler.setCorePoolSize(getReplicatorThreadCount(replicationModule));
                    scheduleReplicationJobsOf(replicationModule);
                }
            }
        }

    }

    private class ReplicatorThreadCountUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting setting) {
            // The value is computed outside the lock because it only reads the setting. Without a
            // scheduler nothing is resized, and a later startReplicationJobs reads the count again
            // from the module configuration.
            int threadCount = positive(SettingValueUtil.getValueAsInt(setting, ReplicationModule.DEFAULT_REPLICATOR_THREAD_COUNT));
            synchronized (ReplicationManager.this) {
                if (replicationScheduler != null) {
                    LOGGER.info("Setting the thread count of the replication scheduler to {}", threadCount);
                    // When the pool shrinks, the surplus threads end once they are idle; runs in
                    // progress are not interrupted.
                    replicationScheduler.setCorePoolSize(threadCount);
                }
            }
        }

    }

}

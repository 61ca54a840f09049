/*
 * Connects the module instances with the replication manager and other core services through
 * service trackers, which are created once the module bundle is known. Creating or updating an
 * instance hands its job to the manager, which decides whether to schedule it. Action events that
 * pass the master check are queued on one single-thread executor and reach performAction, which
 * maps each action name to a public method. Those methods check the job ID, the enabled state and
 * the running state. They report refusals as exceptions with an error code and message parameters,
 * which propagate out of performAction.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.MasterServerActionEventHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoinUpdaterData;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsException;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRuntimeStatsDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The module "replication": each instance is a replication job that copies the rows of a database
 * table into an OpenSearch index (see {@link ReplicationJob}). The {@link ReplicationManager}
 * schedules the jobs on the master server; this module hands it the jobs when they are created,
 * changed or deleted, performs the job actions (start, stop, forced start, restart, lookup join
 * refresh and cache clearing) and informs the clients about the records of each finished run.
 * <p>
 * The actions also arrive as os-bpc-plugin events with the action name as property (see the
 * constants of CoreModule); their payload is the job ID, as text or as map entry
 * "replicationJobId". Only the master server performs them, on a thread of its own.
 */
public class ReplicationModule extends AbstractInstantiableModule implements ReplicationJobCallback {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationModule.class);

    public static final String MODULE_ID = "replication";
    public static final String MODULE_NAME = "Replication";

    public static final String SETTING_REPLICATOR_THREAD_COUNT = "replicatorThreadCount";
    public static final int DEFAULT_REPLICATOR_THREAD_COUNT = 5;

    /** The payload key of the job ID in the replication job action messages. */
    public static final String ACTION_PROPERTY_REPLICATION_JOB_ID = "replicationJobId";

    /**
     * These are the action names the event handler listens for. performAction needs a case for
     * each; a name without one reaches only the warning in the default branch.
     */
    private static final List<String> ACTIONS = Arrays.asList(
            CoreModule.EVENT_PROPERTY_NAME_START_REPLICATION_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_STOP_REPLICATION_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_FORCED_START_OF_REPLICATION_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_RESTART_OF_REPLICATION_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_REFRESH_LOOKUPJOINS_OF_REPLICATION_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_REFRESH_LOOKUPJOINS_OF_ALL_REPLICATION_JOBS_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_CLEAR_LOOKUPJOIN_CACHES_OF_REPLICATION_JOBS_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_GET_REPLICATION_JOB_STATS_ACTION);

    /**
     * Created without a bundle context and pointed at the module bundle's context in
     * setModuleBundle.
     */
    private final EventRegistration eventRegistration;
    /**
     * Lives as long as the module and is shut down in destroy.
     */
    private final ExecutorService actionExecutorService;

    /**
     * These trackers stay null until setModuleBundle runs; unscheduleReplicationJob is the only
     * method that checks for that.
     */
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public ReplicationModule(ModuleManager moduleManager) {
        super(moduleManager);
        // One thread, so the actions are performed one after the other and the event admin is not
        // held up by them.
        this.actionExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-replication-actions"));
        // The bundle context is set with the module bundle.
        this.eventRegistration = new EventRegistration(null);
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);

        BundleContext bundleContext = moduleBundle.getBundleContext();

        // Releases the trackers of an earlier call before new ones are made for this bundle's
        // context.
        BpcServicesTracker.stopAll(this);
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.lookupJoinsManagerTracker = new BpcServicesTracker<>(bundleContext, LookupJoinsManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

        // Handlers from an earlier bundle context are removed, so the action handler is registered
        // only once.
        this.eventRegistration.unregisterAllEventHandler();
        this.eventRegistration.setBundleContext(bundleContext);
        // The method references keep the master check and the action dispatch in this class, and
        // the handler is given the shared single-thread executor.
        this.eventRegistration.forOpenSearchPluginEvents(new MasterServerActionEventHandler("replication job", ACTIONS, this::isMasterServer, actionExecutorService, this::performAction));
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        // Handlers go first so no new actions are queued. The executor's shutdown then lets queued
        // actions finish but rejects new ones, and the trackers are released last.
        eventRegistration.unregisterAllEventHandler();
        actionExecutorService.shutdown();
        // The instances take their jobs off the schedule, which needs the trackers.
        super.destroy();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // The defaults are read from a JSON file in the module bundle, so the module bundle must
        // be set before this is called.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Instance defaults have no instance ID and come from their own JSON file in the bundle.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_instance_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return ReplicationModuleInstance.class;
    }

    /**
     * Creates the instance and schedules its job (on the master server).
     */
    @Override
    public synchronized ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration)
            throws LicenseException, ModuleInstanceCreateException {
        // The cast relies on getModuleInstanceClass returning ReplicationModuleInstance. Creation
        // succeeds even when the job stays unscheduled, for example on a server that is not the
        // master.
        ModuleInstance moduleInstance = super.createModuleInstance(instanceId, instanceType, moduleConfiguration);
        scheduleReplicationJob(((ReplicationModuleInstance) moduleInstance).getReplicationJob());
        return moduleInstance;
    }

    /**
     * Builds the job of the instance anew from its changed settings and schedules it in place of
     * the old one.
     */
    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        // After super, the instance rebuilds its job, and the manager cancels the future of the
        // old job with the same ID before scheduling the new one.
        super.moduleInstanceUpdated(moduleInstance);
        if (moduleInstance instanceof ReplicationModuleInstance replicationModuleInstance) {
            scheduleReplicationJob(replicationModuleInstance.recreateReplicationJob());
        }
    }

    private void scheduleReplicationJob(ReplicationJob replicationJob) {
        try {
            // The result is ignored: a disabled job or a server that is not the master simply
            // leaves the job unscheduled.
            replicationManagerTracker.getService().scheduleReplicationJob(replicationJob);
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("{}: No replication manager; the replication job is not scheduled.", replicationJob.getId());
        }
    }

    /**
     * Takes the job off the schedule of the replication manager.
     */
    public void unscheduleReplicationJob(String replicationJobId) {
        try {
            // The tracker is null when no module bundle was set, and then there is nothing to take
            // off.
            if (replicationManagerTracker != null) {
                replicationManagerTracker.getService().unscheduleReplicationJob(replicationJobId);
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.debug("{}: No replication manager; nothing to unschedule.", replicationJobId);
        }
    }

    // ---- ReplicationJobCallback

    @Override
    public ReplicationModule getReplicationModule() {
        // The module itself is the callback, so it returns itself.
        return this;
    }

    /**
     * Informs the clients whose percolators match the records of the run.
     */
    @Override
    public void onFinished(String type, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor) {
        LOGGER.debug("{}: onFinished type={}", replicationJob.getId(), type);
        try {
            // Both services are looked up on every call. Any exception, a missing service
            // included, is only logged here and does not reach the job.
            percolatorsManagerTracker.getService().informClientsAboutReplicatedData(openSearchServiceTracker.getService(), replicationJob.getTarget().getIndex(), percolatorsProcessor);
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to inform the clients about the replicated data.", replicationJob.getId(), ex);
        }
    }

    // ---- jobs, stats and lookup joins

    /**
     * @return the lookup joins of the job, null when there is no such job
     */
    public LookupJoins getLookupJoinsOfReplicationJob(String replicationJobId) {
        ModuleInstance moduleInstance = getModuleInstance(replicationJobId);
        // Also null when an instance with that ID exists but is not a ReplicationModuleInstance.
        return moduleInstance instanceof ReplicationModuleInstance replicationModuleInstance ? replicationModuleInstance.getLookupJoins() : null;
    }

    private ReplicationJob getReplicationJob(String replicationJobId) throws ReplicationJobException {
        ModuleInstance moduleInstance = getModuleInstance(replicationJobId);
        if (!(moduleInstance instanceof ReplicationModuleInstance replicationModuleInstance)) {
            // The message placeholder is named like the parameter map key, replicationJobId.
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_NOT_FOUND, "The replication job with the ID '${replicationJobId}' does not exist.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        return replicationModuleInstance.getReplicationJob();
    }

    private ReplicationManager getReplicationManager() throws ReplicationJobException {
        try {
            return replicationManagerTracker.getService();
        } catch (ServiceNotFoundException ex) {
            // A missing manager is reported as REPLICATION_DISABLED, with the tracker's message as
            // the error parameter.
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_DISABLED, "The replication is not available: ${error}", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    /**
     * The runtime stats of every job. The jobs run on the master server only, so the stats of the
     * master hold all runs; the stats carry the UUID of this server.
     */
    public List<ReplicationJobRuntimeStatsDTO> getReplicationJobsWithRuntimeStatsFromAllServers() {
        // The UUID stays null when the core bundle configuration is missing; the stats are
        // returned anyway.
        String serverUUID = null;
        try {
            serverUUID = coreBundleConfigurationTracker.getService().getServerUUID();
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("No core bundle configuration; the replication job stats carry no server UUID.");
        }

        List<ReplicationJobRuntimeStatsDTO> result = new ArrayList<>();
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            ReplicationJob replicationJob = ((ReplicationModuleInstance) moduleInstance).getReplicationJob();
            ReplicationJobStats stats = replicationJob.getStats();
            // String.valueOf turns a null message into the text "null". A failed run whose
            // exception has no message is therefore still told apart from a success, which gives
            // null.
            Throwable lastOccurredException = stats.getLastOccurredException();
            // The end date and the record counts of the stats are not part of the DTO.
            result.add(new ReplicationJobRuntimeStatsDTO(serverUUID, replicationJob.getId(), stats.isRunning(), stats.getJobCount(),
                    stats.getLastRunStartDate(), stats.runningTimeInMillis(),
                    lastOccurredException == null ? null : String.valueOf(lastOccurredException.getMessage())));
        }
        return result;
    }

    // ---- actions

    /**
     * Puts the job on the schedule.
     */
    public void startReplicationJob(String replicationJobId) throws ReplicationJobException {
        LOGGER.info("startReplicationJob replicationJobId={}", replicationJobId);
        // The checks run in a fixed order: the job exists, it is enabled, the manager is
        // available, the job is not yet scheduled, and scheduling succeeds.
        ReplicationJob replicationJob = getReplicationJob(replicationJobId);
        if (!replicationJob.isEnabled()) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_DISABLED, "The replication job with the ID '${replicationJobId}' is disabled.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        ReplicationManager replicationManager = getReplicationManager();
        // A job counts as started as soon as it is on the schedule, even with no run active;
        // forcedStartOfReplicationJob is the way to run it at once.
        if (replicationManager.isReplicationJobScheduled(replicationJobId)) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ALREADY_STARTED, "The replication job with the ID '${replicationJobId}' is already started.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        // False means the manager refused to schedule the job, for example on a server that is not
        // the master.
        if (!replicationManager.scheduleReplicationJob(replicationJob)) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_DISABLED, "The replication job with the ID '${replicationJobId}' cannot be started: this server runs no replication jobs.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
    }

    /**
     * Takes the job off the schedule; an active run ends on its own.
     */
    public void stopReplicationJob(String replicationJobId) throws ReplicationJobException {
        LOGGER.info("stopReplicationJob replicationJobId={}", replicationJobId);
        // Called only so that an unknown ID throws REPLICATION_JOB_NOT_FOUND; the job itself is
        // not needed. Unscheduling a job that is not on the schedule does nothing.
        getReplicationJob(replicationJobId);
        getReplicationManager().unscheduleReplicationJob(replicationJobId);
    }

    /**
     * Runs the job once at once, beside its schedule.
     */
    public void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException {
        LOGGER.info("forcedStartOfReplicationJob replicationJobId={}", replicationJobId);
        ReplicationJob replicationJob = getReplicationJob(replicationJobId);
        if (!replicationJob.isEnabled()) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_DISABLED, "The replication job with the ID '${replicationJobId}' is disabled.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        // The job may have no shadow copy, which is why null is checked before asking whether one
        // is running.
        if (replicationJob.getShadowCopy() != null && replicationJob.getShadowCopy().isRunning()) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_SHADOW_COPY_RUNNING, "A shadow copy of the replication job with the ID '${replicationJobId}' is running.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        // An active run of this job blocks a forced run; its scheduled runs keep their own times
        // either way.
        if (replicationJob.getStats().isRunning()) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ALREADY_RUNNING, "The replication job with the ID '${replicationJobId}' is already running.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        // The manager returns false only when it has no scheduler.
        if (!getReplicationManager().runReplicationJobNow(replicationJob)) {
            throw new ReplicationJobException(CoreErrorCode.REPLICATION_DISABLED, "The replication job with the ID '${replicationJobId}' cannot be started: this server runs no replication jobs.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
    }

    /**
     * Replicates the job from its start date again: the stored checkpoint is removed and the next
     * run starts over; an active run stops early. When no run is active, one is started at once.
     */
    public void restartReplicationJob(String replicationJobId) throws ReplicationJobException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("restartReplicationJob replicationJobId={}", replicationJobId);
        ReplicationJob replicationJob = getReplicationJob(replicationJobId);
        // The reset happens even for a disabled job. The immediate run follows only for an
        // enabled, idle job, and its result is ignored, so on a server without a scheduler only
        // the reset takes place.
        replicationJob.resetLastUpdateTimestampOnRestart();
        if (replicationJob.isEnabled() && !replicationJob.getStats().isRunning()) {
            getReplicationManager().runReplicationJobNow(replicationJob);
        }
    }

    /**
     * Rewrites the lookup join fields of all documents in the target index of the job.
     */
    public void refreshLookupJoinsOfReplicationJob(String replicationJobId) throws LookupJoinsException, InterruptedException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("refreshLookupJoinsOfReplicationJob replicationJobId={}", replicationJobId);
        ModuleInstance moduleInstance = getModuleInstance(replicationJobId);
        if (!(moduleInstance instanceof ReplicationModuleInstance replicationModuleInstance)) {
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_REPLICATION_JOB_NOT_FOUND, "Lookup joins refresh failed. The replication job with the ID '${replicationJobId}' does not exist.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        LookupJoins lookupJoins = replicationModuleInstance.getLookupJoins();
        // A job without lookup join entries is refused with LOOKUP_JOIN_SETTING_INVALID before the
        // lookup joins manager is asked.
        if (!lookupJoins.hasEntries()) {
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID, "Lookup joins refresh failed. The replication job with the ID '${replicationJobId}' has no lookup joins.",
                    MapUtil.mapOf("replicationJobId", replicationJobId));
        }
        String targetIndex = replicationModuleInstance.getReplicationJob().getTarget().getIndex();
        // A missing lookup joins manager surfaces as ServiceNotFoundException from this method.
        lookupJoinsManagerTracker.getService().refreshLookupJoins(new LookupJoinUpdaterData(targetIndex, lookupJoins, lookupJoins.getKeyFields()));
    }

    /**
     * Refreshes the lookup joins of every job that has some; all update data is collected first.
     */
    public void refreshLookupJoinsOfAllReplicationJobs() throws InterruptedException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("refreshLookupJoinsOfAllReplicationJobs");
        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();
        // Jobs without lookup join entries are skipped. With jobs A and C having entries and B
        // having none, two update data entries are collected.
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
            LookupJoins lookupJoins = replicationModuleInstance.getLookupJoins();
            if (lookupJoins.hasEntries()) {
                String targetIndex = replicationModuleInstance.getReplicationJob().getTarget().getIndex();
                updaterDatas.add(new LookupJoinUpdaterData(targetIndex, lookupJoins, lookupJoins.getKeyFields()));
            }
        }
        // The manager is looked up only after collecting, so if it is missing, no job is
        // refreshed.
        LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
        for (LookupJoinUpdaterData updaterData : updaterDatas) {
            // The refreshes run one after another, and an exception from one skips the jobs after
            // it.
            lookupJoinsManager.refreshLookupJoins(updaterData);
        }
    }

    /**
     * Empties the lookup caches of all jobs, so the next runs look the values up again.
     */
    public void clearLookupJoinCachesOfReplicationJobs() {
        LOGGER.info("clearLookupJoinCachesOfReplicationJobs");
        // Every instance is cast and cleared, disabled jobs included.
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            ((ReplicationModuleInstance) moduleInstance).getLookupJoins().clearCaches();
        }
    }

    private boolean isMasterServer() {
        ModuleManager moduleManager = getModuleManager();
        // A missing module manager or core module means the server is not the master. This check
        // reads the module manager directly instead of going through a service tracker.
        Module coreModule = moduleManager == null ? null : moduleManager.getModule(CoreModule.MODULE_ID);
        return coreModule instanceof CoreModule && ((CoreModule) coreModule).isMasterServer();
    }

    private void performAction(String action, Object payload) throws Exception {
        // The job ID is taken from the payload, as text or as a map entry, for every action,
        // including those that do not use it.
        String replicationJobId = MasterServerActionEventHandler.getNameOfAction(payload, ACTION_PROPERTY_REPLICATION_JOB_ID);
        switch (action) {
            case CoreModule.EVENT_PROPERTY_NAME_START_REPLICATION_JOB_ACTION -> startReplicationJob(replicationJobId);
            case CoreModule.EVENT_PROPERTY_NAME_STOP_REPLICATION_JOB_ACTION -> stopReplicationJob(replicationJobId);
            case CoreModule.EVENT_PROPERTY_NAME_FORCED_START_OF_REPLICATION_JOB_ACTION -> forcedStartOfReplicationJob(replicationJobId);
            case CoreModule.EVENT_PROPERTY_NAME_RESTART_OF_REPLICATION_JOB_ACTION -> restartReplicationJob(replicationJobId);
            case CoreModule.EVENT_PROPERTY_NAME_REFRESH_LOOKUPJOINS_OF_REPLICATION_JOB_ACTION -> refreshLookupJoinsOfReplicationJob(replicationJobId);
            case CoreModule.EVENT_PROPERTY_NAME_REFRESH_LOOKUPJOINS_OF_ALL_REPLICATION_JOBS_ACTION -> refreshLookupJoinsOfAllReplicationJobs();
            case CoreModule.EVENT_PROPERTY_NAME_CLEAR_LOOKUPJOIN_CACHES_OF_REPLICATION_JOBS_ACTION -> clearLookupJoinCachesOfReplicationJobs();
            // This action only writes the stats to the log; nothing is sent back from here.
            case CoreModule.EVENT_PROPERTY_NAME_GET_REPLICATION_JOB_STATS_ACTION -> LOGGER.info("Replication job stats: {}", getReplicationJobsWithRuntimeStatsFromAllServers());
            default -> LOGGER.warn("Unknown replication job action '{}'", action);
        }
    }

}

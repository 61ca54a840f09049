/*
 * Runs backup jobs as OpenSearch snapshots and keeps the scheduled jobs in memory. A start
 * resolves the job's indices from its scheduled setting or from its name, makes sure the
 * repository exists through prepareRepository, then takes a blocking snapshot named after the job
 * and the UTC time. The scheduled job map is shared by scheduleBackupJobs, deleteBackupJob and
 * getIndicesOfJob, and both API callers and the action thread use it, hence the concurrent map.
 * Events reach performAction only through the single-thread executor and only when isMasterServer
 * is true, so the actions run one at a time.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.MasterServerActionEventHandler;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.opensearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.snapshots.SnapshotInfo;
import org.opensearch.snapshots.SnapshotState;
import org.osgi.framework.BundleContext;

/**
 * The BackupManager on OpenSearch snapshots. A backup job snapshots the indices it names into the
 * repository named by the `_core` setting "backupRepository", a filesystem repository of that
 * name below the server's path.repo, created when missing. The indices of a job are those of its
 * scheduled backup setting (key {@link BackupSetting#INDICES}), or else the aliases its name ends
 * with after the last ':' ("core:bpc-configuration", "core:logservice:a,b").
 * <p>
 * Scheduled jobs are kept by name until they are deleted or scheduled again; nothing in the backup
 * settings tells when a job is due, so jobs run when they are started.
 * <p>
 * The backup job actions also arrive as os-bpc-plugin events with the action name as property (see
 * the constants of CoreModule); their payload is the job name, as text or as map entry "jobName",
 * and for scheduling the job entries. Only the master server performs them, on a thread of its own.
 */
public class BackupManagerImpl implements BackupManager {

    private static final Logger LOGGER = LogManager.getLogger(BackupManagerImpl.class);

    /**
     * The repository setting is read from the module with this ID; a missing or empty value
     * selects DEFAULT_BACKUP_REPOSITORY, which then also becomes the filesystem location.
     */
    static final String CORE_MODULE_ID = "_core";
    static final String SETTING_BACKUP_REPOSITORY = "backupRepository";
    static final String DEFAULT_BACKUP_REPOSITORY = "bpc-backup";

    /** The payload key of the job name in the backup job action messages. */
    static final String ACTION_PROPERTY_JOB_NAME = "jobName";

    /**
     * The actions the event handler reacts to; performAction switches on the same four constants,
     * so a new action has to be added in both places.
     */
    private static final List<String> ACTIONS = List.of(
            CoreModule.EVENT_PROPERTY_NAME_START_BACKUP_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_SCHEDULE_BACKUP_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_DELETE_BACKUP_JOB_ACTION,
            CoreModule.EVENT_PROPERTY_NAME_GET_BACKUP_JOB_INFOS_ACTION);

    /**
     * Millisecond precision keeps the snapshot names of one job apart when it is started more than
     * once; newSnapshotName formats it in UTC, so the name does not depend on the server's zone.
     */
    private static final DateTimeFormatter SNAPSHOT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH.mm.ss.SSS");

    /**
     * getService is called on each use, so a missing OpenSearchService or ModuleManager shows up
     * as ServiceNotFoundException at call time, not at construction.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    /** The scheduled jobs: job name to backup setting map. */
    private final Map<String, Map<String, Object>> backupJobs = new ConcurrentHashMap<>();

    private final EventRegistration eventRegistration;
    private final ExecutorService actionExecutorService;

    /**
     * The event handler is registered right away, so actions may arrive as soon as construction
     * finishes; destroy must be called to release the handler and the action thread.
     */
    public BackupManagerImpl(BundleContext bundleContext) {
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        // One thread, so the actions are performed one after the other and the event admin is not
        // held up by the snapshots.
        this.actionExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-backup-actions"));
        this.eventRegistration = new EventRegistration(bundleContext);
        // The handler gets isMasterServer and the executor, so the master check and the hand-off
        // to the single action thread come before performAction runs.
        this.eventRegistration.forOpenSearchPluginEvents(new MasterServerActionEventHandler("backup job", ACTIONS, this::isMasterServer, actionExecutorService, this::performAction));
    }

    /**
     * Handlers are unregistered first so no new action is queued; shutdown then lets an already
     * queued action finish but accepts no more, and the scheduled jobs are forgotten because they
     * live only in memory.
     */
    public void destroy() {
        eventRegistration.unregisterAllEventHandler();
        actionExecutorService.shutdown();
        BpcServicesTracker.stopAll(this);
        backupJobs.clear();
    }

    @Override
    public BackupSnapshotInfo startBackupJob(String jobName) throws BackupException {
        LOGGER.info("startBackupJob jobName={}", jobName);
        // A null or empty job name, or one whose setting and name give no index, ends here with
        // BACKUP_JOB_NOT_FOUND; this check also keeps a null name away from newSnapshotName.
        List<String> indices = getIndicesOfJob(jobName);
        if (indices.isEmpty()) {
            throw new BackupException(BpcErrorCode.BACKUP_JOB_NOT_FOUND, "The backup job '${jobName}' names no index.", MapUtil.mapOf("jobName", jobName));
        }

        RestHighLevelClient client;
        try {
            // A missing OpenSearchService is reported as a failed creation, with the original
            // exception kept as cause.
            client = openSearchServiceTracker.getService().getClient();
        } catch (ServiceNotFoundException ex) {
            throw new BackupException(BpcErrorCode.BACKUP_CREATION_FAILED, "The backup job '${jobName}' failed: ${error}",
                    MapUtil.mapOf("jobName", jobName, "error", ex.getMessage()), ex);
        }
        String repository = getBackupRepositoryName();
        // Runs before the snapshot request, which needs the repository to exist; its failures
        // surface as BACKUP_REPOSITORY_FAILURE rather than as a failed creation.
        prepareRepository(client, repository);

        String snapshotName = newSnapshotName(jobName);
        // Only the job's indices are taken, without the cluster's global state, and
        // waitForCompletion makes the call block until the snapshot is done, so the state checked
        // below is final.
        CreateSnapshotRequest request = new CreateSnapshotRequest(repository, snapshotName)
                .indices(indices)
                .includeGlobalState(false)
                .waitForCompletion(true);
        try {
            CreateSnapshotResponse response = client.snapshot().create(request, RequestOptions.DEFAULT);
            SnapshotInfo snapshotInfo = response.getSnapshotInfo();
            // A response without snapshot info, or with any state other than SUCCESS such as
            // PARTIAL or FAILED, counts as failure; the state and the reason go into the message.
            if (snapshotInfo == null || snapshotInfo.state() != SnapshotState.SUCCESS) {
                throw new BackupException(BpcErrorCode.BACKUP_CREATION_FAILED, "The snapshot '${snapshot}' of the backup job '${jobName}' failed: ${error}",
                        MapUtil.mapOf("snapshot", snapshotName, "jobName", jobName,
                                "error", (snapshotInfo != null) ? snapshotInfo.state() + " " + snapshotInfo.reason() : "no snapshot info"));
            }
        } catch (OpenSearchStatusException ex) {
            // A 404 from OpenSearch, as for an index that does not exist, maps to
            // BACKUP_INDEX_NOT_FOUND; every other status maps to BACKUP_CREATION_FAILED.
            BpcErrorCode errorCode = (ex.status() == RestStatus.NOT_FOUND) ? BpcErrorCode.BACKUP_INDEX_NOT_FOUND : BpcErrorCode.BACKUP_CREATION_FAILED;
            throw new BackupException(errorCode, "The snapshot '${snapshot}' of the backup job '${jobName}' failed: ${error}",
                    MapUtil.mapOf("snapshot", snapshotName, "jobName", jobName, "error", ex.getMessage()), ex);
        } catch (IOException ex) {
            throw new BackupException(BpcErrorCode.BACKUP_CREATION_FAILED, "The snapshot '${snapshot}' of the backup job '${jobName}' failed: ${error}",
                    MapUtil.mapOf("snapshot", snapshotName, "jobName", jobName, "error", ex.getMessage()), ex);
        }
        LOGGER.info("Backup job '{}': snapshot '{}' of {} made in the repository '{}'", jobName, snapshotName, indices, repository);
        return new BackupSnapshotInfo(snapshotName);
    }

    @Override
    public void scheduleBackupJobs(List<BackupJobScheduleActionEntryDTO> backupJobEntries) {
        // Entries are applied in order, so of two entries with the same name the later one wins,
        // and scheduling an existing name replaces its setting.
        for (BackupJobScheduleActionEntryDTO backupJobEntry : backupJobEntries) {
            if (StringUtil.isNullOrEmpty(backupJobEntry.getJobName())) {
                LOGGER.warn("Ignoring a backup job without name: {}", backupJobEntry);
                continue;
            }
            Map<String, Object> backupSettingMap = backupJobEntry.getBackupSettingMap();
            // The setting map is copied, so later changes to the entry's map do not reach the
            // stored job; a missing map gives an empty one, which makes getIndicesOfJob fall back
            // to the job name.
            backupJobs.put(backupJobEntry.getJobName(), (backupSettingMap != null) ? new LinkedHashMap<>(backupSettingMap) : new LinkedHashMap<>());
            LOGGER.info("Backup job '{}' scheduled", backupJobEntry.getJobName());
        }
    }

    @Override
    public void deleteBackupJob(String jobName) {
        // Deleting an unknown name is not an error; it is only logged.
        if (backupJobs.remove(jobName) != null) {
            LOGGER.info("Backup job '{}' deleted", jobName);
        } else {
            LOGGER.info("No backup job '{}' to delete", jobName);
        }
    }

    private List<String> getIndicesOfJob(String jobName) {
        List<String> indices = new ArrayList<>();
        if (StringUtil.isNullOrEmpty(jobName)) {
            return indices;
        }
        Map<String, Object> backupSettingMap = backupJobs.get(jobName);
        // The scheduled INDICES value is used only when it is a Collection; any other value, or no
        // scheduled job, falls back to parsing the name. Entries are taken as their toString, with
        // null and blank ones dropped and no trimming.
        if (backupSettingMap != null && backupSettingMap.get(BackupSetting.INDICES) instanceof Collection<?> scheduledIndices) {
            scheduledIndices.stream().filter(index -> index != null && !index.toString().isBlank()).forEach(index -> indices.add(index.toString()));
        } else {
            // Everything after the last ':' is split at commas and trimmed: 'core:logservice:a, b'
            // gives [a, b]. A name without ':' has lastIndexOf -1, so the whole name is parsed and
            // 'x,y' gives [x, y].
            for (String index : jobName.substring(jobName.lastIndexOf(':') + 1).split(",")) {
                if (!index.isBlank()) {
                    indices.add(index.trim());
                }
            }
        }
        return indices;
    }

    /**
     * @return the value of the `_core` setting "backupRepository", or {@value #DEFAULT_BACKUP_REPOSITORY}
     */
    @Override
    public String getBackupRepositoryName() {
        String repository = null;
        try {
            Module coreModule = moduleManagerTracker.getService().getModule(CORE_MODULE_ID);
            // A missing core module or configuration leaves the value null, which selects the
            // default just as an empty value does; only a missing ModuleManager is logged.
            if (coreModule != null && coreModule.getConfiguration() != null) {
                repository = coreModule.getConfiguration().getSettingValue(SETTING_BACKUP_REPOSITORY).asTrimmedString(null);
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("No ModuleManager, using the backup repository '{}'", DEFAULT_BACKUP_REPOSITORY);
        }
        return StringUtil.isNullOrEmpty(repository) ? DEFAULT_BACKUP_REPOSITORY : repository;
    }

    /**
     * Creates the filesystem repository when it does not exist; its location is the repository
     * name, relative to the server's path.repo.
     */
    private void prepareRepository(RestHighLevelClient client, String repository) throws BackupException {
        try {
            // A successful lookup means the repository exists and is used unchanged. Only a 404
            // falls through to creation; any other status or an I/O error stops the backup.
            client.snapshot().getRepository(new GetRepositoriesRequest(new String[] {repository}), RequestOptions.DEFAULT);
            return;
        } catch (OpenSearchStatusException ex) {
            if (ex.status() != RestStatus.NOT_FOUND) {
                throw repositoryFailure(repository, ex);
            }
        } catch (IOException ex) {
            throw repositoryFailure(repository, ex);
        }

        LOGGER.info("Creating the backup repository '{}'", repository);
        // Example: the repository 'bpc-backup' becomes an 'fs' repository whose location setting
        // is also 'bpc-backup'.
        PutRepositoryRequest request = new PutRepositoryRequest(repository)
                .type("fs")
                .settings(Settings.builder().put("location", repository));
        try {
            client.snapshot().createRepository(request, RequestOptions.DEFAULT);
        } catch (OpenSearchStatusException | IOException ex) {
            throw repositoryFailure(repository, ex);
        }
    }

    /**
     * Builds the exception without throwing it, so callers write 'throw repositoryFailure(...)'
     * and every catch branch visibly ends.
     */
    private static BackupException repositoryFailure(String repository, Exception cause) {
        return new BackupException(BpcErrorCode.BACKUP_REPOSITORY_FAILURE,
                "The backup repository '${repository}' is not usable (is 'path.repo' set in OpenSearch?): ${error}",
                MapUtil.mapOf("repository", repository, "error", cause.getMessage()), cause);
    }

    /**
     * @return the job name made fit for a snapshot name (lower case, no ':' or ','), with the time
     */
    private static String newSnapshotName(String jobName) {
        // After lower-casing, every character outside a-z, 0-9, '.', '_' and '-' becomes '-':
        // 'core:logservice:a,b' gives 'core-logservice-a-b', followed by '-' and the UTC
        // timestamp.
        String name = jobName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-");
        return name + "-" + SNAPSHOT_TIMESTAMP.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    private boolean isMasterServer() {
        try {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMasterServer();
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            LOGGER.error("No ModuleManager or CoreModule to tell the master server.", ex);
        }
        return false;
    }

    private void performAction(String action, Object payload) throws Exception {
        // The job name is read from the payload for every action, as text or as map entry
        // 'jobName'; the schedule action ignores it and converts the whole payload.
        String jobName = MasterServerActionEventHandler.getNameOfAction(payload, ACTION_PROPERTY_JOB_NAME);
        switch (action) {
            case CoreModule.EVENT_PROPERTY_NAME_START_BACKUP_JOB_ACTION -> startBackupJob(jobName);
            // A single entry is wrapped in a list so that both payload shapes convert to an entry
            // array, which List.of spreads into the list scheduleBackupJobs takes.
            case CoreModule.EVENT_PROPERTY_NAME_SCHEDULE_BACKUP_JOB_ACTION -> scheduleBackupJobs(List.of(JsonUtil.getInstance()
                    .convertJavaContainerToPojo((payload instanceof List) ? payload : List.of(payload), BackupJobScheduleActionEntryDTO[].class)));
            case CoreModule.EVENT_PROPERTY_NAME_DELETE_BACKUP_JOB_ACTION -> deleteBackupJob(jobName);
            // Only logs the scheduled jobs; nothing is sent back to the sender of the event.
            case CoreModule.EVENT_PROPERTY_NAME_GET_BACKUP_JOB_INFOS_ACTION -> LOGGER.info("Backup jobs: {}", backupJobs);
            default -> LOGGER.warn("Unknown backup job action '{}'", action);
        }
    }

}

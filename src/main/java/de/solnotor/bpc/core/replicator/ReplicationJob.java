/*
 * Copies rows from a database table into an OpenSearch index, one window of last-update time per
 * call of run. Each pass queries the rows whose last-update column lies after lastUpdateTimestamp
 * and up to an upper limit, in ascending order. It converts each row to a JSON document and sends
 * the documents in bulk requests of blockSize items, moving lastUpdateTimestamp forward after each
 * successful bulk. The resume point is also saved in the index through
 * LastUpdateTimestampOnRestartHandler, so a first pass after a restart can continue from it.
 * initialize must be called before run, because run gets its database, percolator, OpenSearch and
 * log services from the trackers created there.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.xcontent.XContentBuilder;
import org.osgi.framework.BundleContext;

/**
 * Each call of run is one replication pass, and a pass returns at once if the same job is already
 * running; equals and hashCode depend on the id alone.
 */
public class ReplicationJob implements Runnable {

	private static final Logger LOGGER = LogManager.getLogger(ReplicationJob.class);
	
	/**
	 * Setting key read once in the constructor; DEFAULT_REPLICATION_ENABLED is the fallback passed
	 * to asBoolean.
	 */
	public static final String REPLICATION_ENABLED_FIELD = "replicationEnabled";
	public static final boolean DEFAULT_REPLICATION_ENABLED = true;

	private final String id;
	private final String name;
	/**
	 * Fixed at construction: a disabled job's run returns before doing anything, so enabling it
	 * takes a new instance.
	 */
	private final boolean enabled;
	private final ReplicationJobStats stats;
	private final ReplicationJobSettings settings;
	private final ReplicationSource source;
	private final ReplicationTarget target;
	
	/**
	 * Exclusive lower bound of the next query window. It starts at the configured replication
	 * start date, moves to the last-update value of the last record of each bulk sent, and is
	 * shifted forward when a pass indexes nothing.
	 */
	private Timestamp lastUpdateTimestamp;
	/**
	 * Copy of the resume point last saved to the index; null when none was read, saved or kept.
	 * run compares it with lastUpdateTimestamp so that an unchanged value is not saved again.
	 */
	private Timestamp lastUpdateTimestampOnRestart;
	/**
	 * Set by resetLastUpdateTimestampOnRestart. A running pass checks it after every record and
	 * leaves its loop; the next pass clears it, deletes the stored point, goes back to the start
	 * date and resets the stats.
	 */
	private boolean forcedLastUpdateTimestampOnRestartReset;
	/**
	 * Last-update value of the most recently read record, set even when that record's bulk has not
	 * been sent yet.
	 */
	private Date lastDataRecordTimestamp;

	private ReplicationJobCallback callback;
	
	private final OpenSearchIndexMappingUpdater indexMappingUpdater;

	private final ShadowCopy shadowCopy;
	private final TailSync tailSync;
	private final ConsistencyCheck consistencyCheck;

	/**
	 * The four trackers stay null until initialize, so run and resetLastUpdateTimestampOnRestart
	 * depend on it having been called.
	 */
	private BpcServicesTracker<DatabaseManager> databaseManagerTracker = null;
	private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = null;
	private BpcServicesTracker<OpenSearchService> openSearchServiceTracker = null;
	private BpcServicesTracker<ReplicationJobsLogService> replicationJobsLogServiceTracker = null;
	
	/**
	 * Constructor.
	 * 
	 * @param moduleInstanceId the replication job id.
	 * @param jobConfig the replication job configuration
	 */
	public ReplicationJob(String moduleInstanceId, ModuleConfiguration jobConfig) {
		id = moduleInstanceId;
		name = ConfigurationEndpoint.getModuleInstanceName(jobConfig);
		enabled = jobConfig.getSettingValue(REPLICATION_ENABLED_FIELD).asBoolean(DEFAULT_REPLICATION_ENABLED);

		stats = new ReplicationJobStats();
		settings = new ReplicationJobSettings(jobConfig);
		
		source = new ReplicationSource(jobConfig);
		target = new ReplicationTarget(jobConfig);
		callback = null;
		
		indexMappingUpdater = new OpenSearchIndexMappingUpdater(id, target);
		
		// Starting point before the first pass; that pass may replace it with the stored restart
		// point or with the oldest record found after it.
		lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());		
		lastUpdateTimestampOnRestart = null;
		forcedLastUpdateTimestampOnRestartReset = false;

		shadowCopy = new ShadowCopy(jobConfig);
		tailSync = new TailSync(jobConfig);
		consistencyCheck = new ConsistencyCheck(jobConfig);
	}
	
	public void initialize(BundleContext bundleContext) {
		LOGGER.info("initialize bundleContext={}", bundleContext);
		// stopAll is given this job before the four trackers are replaced; destroy makes the same
		// call.
		BpcServicesTracker.stopAll(this);

		databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
		percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
		openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
		replicationJobsLogServiceTracker = new BpcServicesTracker<>(bundleContext, ReplicationJobsLogService.class);
	}
	
	public void destroy() {
		LOGGER.info("{}: destroy", id);
		BpcServicesTracker.stopAll(this);
		// Cleared so that a pass finishing after destroy does not notify the former callback.
		callback = null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public ReplicationJobStats getStats() {
		return stats;
	}

	public ReplicationJobSettings getSettings() {
		return settings;
	}

	public Timestamp getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public Timestamp getLastUpdateTimestampOnRestart() {
		return lastUpdateTimestampOnRestart;
	}
		
	/**
	 * When no pass is running, the stored restart point is deleted and forgotten right away. In
	 * both cases the flag is set, so a running pass stops after its current record (its partial
	 * bulk is still sent), and the next pass deletes the point again, restarts from the start date
	 * and resets the stats.
	 */
	public void resetLastUpdateTimestampOnRestart() throws ServiceNotFoundException, OpenSearchRelatedException {
		LOGGER.info("resetLastUpdateTimestampOnRestart");

		if (stats.isRunning()) {
			/*
			 * The running job is cancelled and the lastUpdateTimestampOnRestart is reset
			 * by the run method on its next start.
			 */
		} else {
			// Uses the OpenSearch tracker, so initialize must have run first.
			LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler = new LastUpdateTimestampOnRestartHandler(id, openSearchServiceTracker.getService(), target.getIndex());
			lastUpdateTimestampOnRestartHandler.deleteFromIndex();
			lastUpdateTimestampOnRestart = null;
		}

		forcedLastUpdateTimestampOnRestartReset = true;
	}

	public ReplicationSource getSource() {
		return source;
	}

	public ReplicationTarget getTarget() {
		return target;
	}

	public Date getLastDataRecordTimestamp() {
		return lastDataRecordTimestamp;
	}

	public void setCallback(ReplicationJobCallback callback) {
		this.callback = callback;
	}

	public ShadowCopy getShadowCopy() {
		return shadowCopy;
	}

	public TailSync getTailSync() {
		return tailSync;
	}

	public ConsistencyCheck getConsistencyCheck() {
		return consistencyCheck;
	}

	/**
	 * False before any position exists; otherwise whether the window that starts at
	 * lastUpdateTimestamp already reaches the start time of the last pass.
	 */
	public boolean isReplicatingLatestRecords() {
		if (lastUpdateTimestamp == null) {
			return false;
		}
		
		final Timestamp currentUpperDateLimit = computeUpperDateLimit(lastUpdateTimestamp);
		return isReplicatingLatestRecords(currentUpperDateLimit);
	}

	/**
	 * Computes the upper date limit for a given lastUpdateTimestamp.
	 */
	private Timestamp computeUpperDateLimit(Timestamp lastUpdateTimestamp) {
		// Window end is the lower limit plus the block day range: a lower limit on day 10 with a
		// block day range of 3 gives day 13.
		return DateUtil.addDaysToTimestamp(settings.getBlockDayRange(), lastUpdateTimestamp);
	}

	private boolean isReplicatingLatestRecords(Timestamp currentUpperDateLimit) {
		// With a job count of zero there is no last run start date to compare against, so the
		// window is treated as historical.
		if (stats.getJobCount() == 0) {
			return false;
		}
		
		// If the last pass started at hour 100 and the window ends at hour 120, the window reaches
		// the present, so run caps the query at the current time instead.
		return currentUpperDateLimit.getTime() >= stats.getLastRunStartDate().getTime();
	}

	public DbResultSetToJsonConverter createDbResultSetToJsonConverter(OpenSearchService oss) {
		// Depends on setCallback having been called, since the lookup joins come from the module
		// that the callback returns, looked up by this job's id.
		LookupJoins lookupJoins = callback.getReplicationModule().getLookupJoinsOfReplicationJob(id);
		
		return createDbResultSetToJsonConverter(oss, settings, target, lookupJoins);
	}
	
	/**
	 * Static so it can be used without a job instance; the XML type processor is created only when
	 * a VAM organization id is configured, and null is passed otherwise.
	 */
	public static DbResultSetToJsonConverter createDbResultSetToJsonConverter(OpenSearchService oss, ReplicationJobSettings replicationJobSettings, ReplicationTarget replicationTarget, LookupJoins lookupJoins) {
		DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter = replicationTarget.getDbColumnNamesToOpenSearchFieldNamesConverter();
		VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor = null;
		if (replicationJobSettings.getVamOrganizationId() != null) {
			vamSpecificXmlTypeProcessor = new VamSpecificXmlTypeProcessor(oss, replicationTarget.getIndex(), dbColumnNamesToOpenSearchFieldNamesConverter);
		}

		return new DbResultSetToJsonConverter(oss, dbColumnNamesToOpenSearchFieldNamesConverter, lookupJoins, vamSpecificXmlTypeProcessor);
	}

	@Override
	public void run() {
		if (!enabled) {
			LOGGER.debug("{}: Replication job is disabled", id);
			return;
		}

		// A pass does not overlap a running shadow copy or consistency check; it just returns and
		// the next call tries again.
		if (shadowCopy != null && shadowCopy.isEnabled()) {
			if (shadowCopy.isRunning()) {
				LOGGER.warn("{}: Replication job is suspended while a shadow copy task is running", id);
				return;
			}
		}

		if (consistencyCheck != null && consistencyCheck.isEnabled()) {
			if (consistencyCheck.isRunning()) {
				LOGGER.warn("{}: Replication job is suspended while a consistency check task is running", id);
				return;
			}
		}

		// Prevents two passes of the same job from working on the same position at once.
		if (stats.isRunning()) {
			LOGGER.info("{}: Replication job is already running", id);
			return;
		}

		// From here on the finally block always stops the stats and persists the log data,
		// whatever happens in the pass.
		stats.start();
		ReplicationJobLogData logData = new ReplicationJobLogData(this);
		ResultSet rs = null;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		int overallCounter = 0;		
		try {
			LOGGER.info("{}: Started replication {} - {}", id, stats.getJobCount(), stats.getLastRunStartDate());
			LOGGER.info("{}: Block size: {}", id, settings.getBlockSize());
			LOGGER.info("{}: Sync files: {}", id, settings.isSyncFiles());
			LOGGER.info("{}: Unzip synced files: {}", id, settings.isUnzipSyncedFiles());
			LOGGER.info("{}: Restart replication where left off: {}", id, settings.isRestartReplicationWhereLeftOff());
			LOGGER.info("{}: Adjust upper date limit in seconds: {}", id, settings.getAdjustUpperDateLimitInSeconds());

			DatabaseManager databaseManager = databaseManagerTracker.getService();
			PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
			final OpenSearchService oss = openSearchServiceTracker.getService();
			
			LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler = new LastUpdateTimestampOnRestartHandler(id, oss, target.getIndex());
			// A reset asked for through resetLastUpdateTimestampOnRestart is carried out here,
			// before the index state is checked, so the pass runs from the start date.
			if (forcedLastUpdateTimestampOnRestartReset) {
				forcedLastUpdateTimestampOnRestartReset = false;
				lastUpdateTimestampOnRestartHandler.deleteFromIndex();
				lastUpdateTimestampOnRestart = null;
				lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
				stats.reset();
			}

			BpcIndexState indexState = oss.getIndexState(target.getIndex());
			// The callable creates the target index with the configured settings and mappings, or
			// with the service's default settings and no mappings. When it is used, the job also
			// drops its mapping state, restart point, position and stats, since a new index holds
			// none of the replicated data.
			indexState.prepareUsing(new BpcIndexCreateCallable() {

				@Override
				public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
					String indexName = oss.createIndex(
							target.getIndex(),
							target.hasIndexCreationSettings() ? target.getIndexCreationSettings() : oss.getDefaultIndexCreationSettings(),
							target.hasIndexMappings() ? target.getIndexMappings() : null);
															
					indexMappingUpdater.reset();
					lastUpdateTimestampOnRestart = null;
					lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
					stats.reset();
					
					return indexName;
				}
				
			});
			
			if (stats.isFirstRun()) {
				/*
				 * On the first run, read the stored restart timestamp so the replication
				 * knows where it can resume.
				 */
				lastUpdateTimestampOnRestart = lastUpdateTimestampOnRestartHandler.readFromIndex();
				// A stored restart point earlier than the current lower limit is dropped, so
				// resuming never goes back before the configured start date.
				if (lastUpdateTimestampOnRestart != null && lastUpdateTimestampOnRestart.before(lastUpdateTimestamp)) {
					lastUpdateTimestampOnRestart = null;
				}
			}

			if (stats.isFirstRun()) {
				long t1 = System.currentTimeMillis();
				try {
					// On the first pass only, the target index must become usable; if it does not,
					// the index state is reset and the pass fails through the generic Exception
					// handler.
					if (!oss.waitForOpenSearch(60, target.getIndex())) {
						indexState.reset();
						throw new Exception("Replication job '" + id + "' failed. The target index '" + target.getIndex() + "' is not in an useable state.");
					}
				} finally {
					LOGGER.info("{}: Waiting for OpenSearch index '{}' took {} ms", id, target.getIndex(), System.currentTimeMillis() - t1);
				}
			}

			connection = databaseManager.getDataSource(source.getDataSourceName()).getConnection();
			// With some JDBC drivers, such as PostgreSQL's, setFetchSize only streams rows in
			// blocks when auto-commit is off.
			connection.setAutoCommit(false);
			
			if (stats.isFirstRun()) {
				LOGGER.info("{}: firstRun - detecting lower date limit", id);
				// The stored restart point is used only when restarting where left off is
				// configured. Otherwise the database is asked for the oldest record after the
				// current lower limit, and the window jumps forward to it to skip empty blocks.
				if (settings.isRestartReplicationWhereLeftOff() && lastUpdateTimestampOnRestart != null) {
					lastUpdateTimestamp = new Timestamp(lastUpdateTimestampOnRestart.getTime());
					LOGGER.info("{}: Using the restart timestamp: {}", id, lastUpdateTimestamp);
				} else {
					Timestamp lowerLimitTimestamp = getLowerLimitTimestamp(connection, lastUpdateTimestamp);
					if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(lastUpdateTimestamp)) {
						LOGGER.info("{}: Fittet start date to oldest record found in range. Old limit: {} new limit: {}",
								id,
								lastUpdateTimestamp.toLocalDateTime(),
								lowerLimitTimestamp.toLocalDateTime());
						lastUpdateTimestamp = lowerLimitTimestamp;
					} else {
						LOGGER.info("{}: No lower limit fitting needed", id);
					}
				}
				// These first-pass steps run once until something resets the stats.
				stats.setFirstRun(false);
			}

			final Calendar lastUpdateColumnCalendar = source.getLastUpdateColumnTimeZoneCalendar();
			// The query uses a strict greater-than on this value, so a record whose last-update
			// value equals the previous position is not read again.
			Timestamp lowerDateLimit = DateUtil.cloneTimestampWithNanos(lastUpdateTimestamp);
			Timestamp upperDateLimit = computeUpperDateLimit(lastUpdateTimestamp);
			
			// Decided from the block's upper limit before the query is built.
			final boolean replicatingLatestRecords = isReplicatingLatestRecords(upperDateLimit);
			/*
			 * When replicating the latest records, the upper limit is the current time
			 * moved back by the configured number of seconds.
			 */
			final Timestamp upperDateLimitToReplicateLatestRecords = new Timestamp(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(settings.getAdjustUpperDateLimitInSeconds()));
			// Both branches build the same query; they differ only in the upper bound bound to the
			// second parameter and logged.
			if (replicatingLatestRecords) {
				String query = new DbQueryBuilder(connection)
						.withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
						.withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
						.withPlaceHolders(MapUtil.mapOf("$TABLE", source.getTable(), "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()))
						.build();
				preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				LOGGER.info("{}: replicating latest records query with {} seconds adjustment in '{}' timezone - {} (from:{}, to: {})", id, settings.getAdjustUpperDateLimitInSeconds(), source.getLastUpdateColumnTimeZoneId(), query,
						lowerDateLimit.toLocalDateTime(),
						upperDateLimitToReplicateLatestRecords.toLocalDateTime());
				
				// With a calendar set, the driver reads the timestamps in the configured time zone
				// of the last-update column instead of the JVM default.
				if (lastUpdateColumnCalendar != null) {
					preparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnCalendar);
					preparedStatement.setTimestamp(2, upperDateLimitToReplicateLatestRecords, lastUpdateColumnCalendar);
				} else {
					preparedStatement.setTimestamp(1, lowerDateLimit);
					preparedStatement.setTimestamp(2, upperDateLimitToReplicateLatestRecords);
				}
				logData.setQueryFromDate(lowerDateLimit);
				logData.setQueryToDate(upperDateLimitToReplicateLatestRecords);
			} else {
				String query = new DbQueryBuilder(connection)
						.withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
						.withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
						.withPlaceHolders(MapUtil.mapOf("$TABLE", source.getTable(), "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()))
						.build();
				preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				LOGGER.info("{}: regular query - {} (from:{}, to: {})", id, query,
						lowerDateLimit.toLocalDateTime(),
						upperDateLimit.toLocalDateTime());

				if (lastUpdateColumnCalendar != null) {
					preparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnCalendar);
					preparedStatement.setTimestamp(2, upperDateLimit, lastUpdateColumnCalendar);
				} else {
					preparedStatement.setTimestamp(1, lowerDateLimit);
					preparedStatement.setTimestamp(2, upperDateLimit);
				}
				logData.setQueryFromDate(lowerDateLimit);
				logData.setQueryToDate(upperDateLimit);
			}
			// Fetch size equals block size, so about one bulk's worth of rows is fetched per round
			// trip.
			preparedStatement.setFetchSize(settings.getBlockSize());
			// A negative timeout leaves the driver's setting alone; zero is passed as is, which
			// JDBC treats as no limit.
			if (source.getQueryTimeoutInSeconds() >= 0) {
				preparedStatement.setQueryTimeout(source.getQueryTimeoutInSeconds());
			}

			long beforeQueryTimestamp = System.currentTimeMillis();
			rs = preparedStatement.executeQuery();
			LOGGER.info("{}: Query executed in {} ms", id, System.currentTimeMillis() - beforeQueryTimestamp);
			
			// Checked again after the query because the index may have been deleted while it ran;
			// the same check comes before every bulk.
			if (!indexState.isValid()) {
				throw new Exception("Replication job (" + id + ") cancelled due to deleted index.");
			}
			indexMappingUpdater.using(oss, rs);

			RestHighLevelClient osClient = oss.getClient();
			Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, target.getIndex());
			PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, target.getIndex(), percolatorsFromIndex);
			DbResultSetToJsonConverter dbResultSetToJsonConverter = createDbResultSetToJsonConverter(oss);
		
			// Starts at the last run start date and is replaced by each record's last-update
			// value; it becomes the new position only after a successful bulk.
			Timestamp lastDate = new Timestamp(stats.getLastRunStartDate().getTime());
			BulkRequest bulkRequest = new BulkRequest()
		            .timeout(TimeValue.timeValueSeconds(60));
			
			boolean firstIteration = true;
			while (rs.next()) {
				// Rows that are marked deleted or belong to another organization are skipped and
				// do not change lastDate; if every row is skipped, nothing is indexed and the
				// no-data branch below moves the window.
				if (settings.getVamOrganizationId() != null && (!"0".equals(rs.getString("DELETED")) || !settings.getVamOrganizationId().equals(rs.getString("ORGANIZATIONID")))) {
					/*
					 * Only non-deleted records of the configured organization are replicated
					 */
					continue;
				}

				if (source.getLastUpdateColumnTimeZoneCalendar() != null) {
					// Handling for databases/jdbc drivers which supports the parsing of a timezone-less string to a timestamp in timezone X
					lastDate = rs.getTimestamp(source.getLastUpdateColumn(), source.getLastUpdateColumnTimeZoneCalendar());
				} else {
					// Regular behavior
					lastDate = rs.getTimestamp(source.getLastUpdateColumn());
				}
				lastDataRecordTimestamp = lastDate;
				
				// Built from the configured id columns, so a changed row replaces its earlier
				// document rather than adding a new one.
				String recordId = OpenSearchRecordID.create(rs, source.getIdColumns());
				// Only the first record of a pass is compared with the first record of the
				// previous pass; when stats reports a match, the pass fails with an endless-loop
				// error instead of sending the same block again.
				if (firstIteration) {
					firstIteration = false;
					LOGGER.info("{}: recordId={}, recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun={}", id, recordId, stats.getRecordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun());
					if (stats.replicatesTheSameRecordAgain(recordId)) {
						LOGGER.error("{}: endless loop detected. I will now cancel this replication job run.", id);
						throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ENDLESS_LOOP_DETECTED, "Endless loop detected in replication job with the id '${replicationJobId}'. Hint: If the database knows the time zone of the 'LastUpdate'-column, this does not need to be specified again in the replication job.", MapUtil.mapOf("replicationJobId", id, "recordId", recordId));
					}
				}
				
				XContentBuilder jdbcResultSetContentBuilder = dbResultSetToJsonConverter.resultToJsonObject(rs,
						settings.isSyncFiles(),
						settings.isUnzipSyncedFiles(),
						source.getDateFieldColumnsTimeZoneCalendar(),
						source.getLastUpdateColumn(),
						source.getLastUpdateColumnTimeZoneCalendar());

				IndexRequest indexRequest = new IndexRequest()
						.index(target.getIndex())
						.id(recordId)
						.source(jdbcResultSetContentBuilder);

				if (settings.isSyncFiles()) {
					indexRequest.setPipeline(oss.getAttachmentsPipelineName(target.getIndex()));
				}

				bulkRequest.add(indexRequest);
				// Equality works because a fresh BulkRequest starts after every send. Since a
				// request holds at least one action here, a block size of zero never matches, and
				// all documents go out in the final bulk.
				if (bulkRequest.numberOfActions() == settings.getBlockSize()) {
					LOGGER.debug("{}: Blocksize reached. Send data to OpenSearch.", id);
					if (!indexState.isValid()) {
						throw new Exception("Replication job (" + id + ") cancelled due to deleted index.");
					}

					BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
					LOGGER.debug("{}: OpenSearch call done", id);

					// Counted before the failure check, so documents accepted by a partly failed
					// bulk still count; the exception that follows leaves lastUpdateTimestamp
					// unchanged, and the next pass reads from the old position again.
					overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
					if (bulkResponse.hasFailures()) {
						throw new Exception(bulkResponse.buildFailureMessage());
					}

					// The position advances only after a successful bulk: if records up to minute
					// 5 were sent and minute 6 is still pending, the next lower limit is minute 5.
					this.lastUpdateTimestamp = lastDate;
					percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
					bulkRequest = new BulkRequest()
				            .timeout(TimeValue.timeValueSeconds(60));
				}
				
				// Checked after each record, so a reset request stops the loop; records already
				// collected are still sent below.
				if (forcedLastUpdateTimestampOnRestartReset) {
					LOGGER.info("{}: Cancelling running replication job due to user request.", id);
					break;
				}
			}

			// Sends the remaining documents, which are fewer than a full block.
			if (bulkRequest.numberOfActions() > 0) {
				if (!indexState.isValid()) {
					throw new Exception("Replication job (" + id + ") cancelled due to deleted index.");
				}

				BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
				LOGGER.debug("{}: OpenSearch call done", id);

				overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
				if (bulkResponse.hasFailures()) {
					throw new Exception(bulkResponse.buildFailureMessage());
				}
				
				this.lastUpdateTimestamp = lastDate;
				percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
			}

			LOGGER.info("{}: call percolator", id);

			// Runs once per pass, after all bulks, on the ids collected from the bulk responses.
			percolatorsProcessor.process();

			// Nothing was indexed, so the window would not move by itself; one of the branches
			// below shifts it.
			if (overallCounter == 0) {
				if (replicatingLatestRecords) {
					// Example: with current time T and an adjustment of 30 seconds, the adjusted
					// limit is T minus 30 seconds minus 15 minutes. The position jumps there only
					// if that is not before the current position, so it never moves backwards.
					final Timestamp adjustedUpperDateLimit = new Timestamp(upperDateLimitToReplicateLatestRecords.getTime() - TimeUnit.MINUTES.toMillis(15));
					if (lastUpdateTimestamp != null && adjustedUpperDateLimit.getTime() < lastUpdateTimestamp.getTime()) {
						LOGGER.debug("{}: No data found in latest records range. Do not shift next fetch date lower limit, otherwise the replication will be stuck in an endless loop: {}", id, lastUpdateTimestamp);
					} else {
						lastUpdateTimestamp = adjustedUpperDateLimit;
						LOGGER.info("{}: No data found in latest records range. Shift next fetch date lower limit to adjusted current time (minus 15 minutes): {}", id, lastUpdateTimestamp);
					}
				} else {
					/*
					 * Instead of stepping forward one block day range at a time, an additional
					 * database request looks up the timestamp of the next record after
					 * upperDateLimit and continues from there.
					 */
					Timestamp timestampOfNextRecord = getLowerLimitTimestamp(connection, upperDateLimit);
					if (timestampOfNextRecord != null) {
						lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(timestampOfNextRecord);							
						LOGGER.info("{}: No data found in regular range. Shift next fetch date lower limit close to the next existing db record {}", id, lastUpdateTimestamp);
					} else {
						// No next record found, continue from the upper date limit
						lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(upperDateLimit);
						LOGGER.info("{}: No data found in regular range. Shift next fetch date lower limit to {}", id, lastUpdateTimestamp);
					}
				}
			}

			LOGGER.info("{}: Stop replication number {} - {}", id, stats.getJobCount(), new Date());
			LOGGER.info("{}: Replicated {} records in {}ms", id, overallCounter, stats.runningTimeInMillis());

			// Saved only when the position changed since the last save, so an idle pass does not
			// write to the index.
			if (lastUpdateTimestamp != null && (lastUpdateTimestampOnRestart == null || lastUpdateTimestampOnRestart.getTime() != lastUpdateTimestamp.getTime())) {
				lastUpdateTimestampOnRestart = DateUtil.cloneTimestampWithNanos(lastUpdateTimestamp);
				lastUpdateTimestampOnRestartHandler.saveToIndex(lastUpdateTimestampOnRestart);
			}

			/*
			 * Notify the callback with the percolators processor of this run
			 */
			if (callback != null) {
				callback.onFinished("replication", this, percolatorsProcessor);
			}

			// Reached only when the whole pass succeeded, so a success clears the error of an
			// earlier pass.
			stats.resetLastOccurredException();
		} catch (ServiceNotFoundException ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error(id + ": Failed to start the replication job. " + ex.getMessage(), ex);
		} catch (SQLRecoverableException ex) {
			// SQLRecoverableException is a subclass of SQLException, so its handler must come
			// before the general SQL handler to be reached.
			stats.keepAsLastOccurredException(ex);
			LOGGER.error(id + ": Could be that setting the pool properties like pool.testOnBorrow, ... can solve this error (Timeout, BPC-1893): " + ex.getMessage(), ex);
		} catch (SQLException ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error(id + ": SQL error: " + ex.getLocalizedMessage(), ex);
		} catch (IOException | OpenSearchException ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error(id + ": OpenSearch error: " + ex.getLocalizedMessage(), ex);
		} catch (Exception ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error(id + ": Unexpected Exception!", ex);
		} catch (Throwable ex) {
			// Catching Throwable records errors too, so run itself never throws and the next call
			// can still run.
			stats.keepAsLastOccurredException(ex);
			LOGGER.error(id + ": Unexpected Throwable!", ex);
		} finally {
			// Each close has its own try so that one failure does not keep the other resources
			// from being closed.
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException ex) {
					LOGGER.error(id + ": Closing prepared statement failed.", ex);
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					LOGGER.error(id + ": Closing ResultSet failed.", ex);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ex) {
					LOGGER.error(id + ": Closing database connection failed.", ex);
				}
			}
			// Stopped before the log data is filled so the entry includes the final count and run
			// time; overallCounter holds the documents indexed before any failure.
			stats.stop(overallCounter);

			logData.setValues(stats);
			persistLogData(logData);
		}
	}

	/**
	 * Returns the timestamp of the oldest record after startFromTimestamp, or null
	 * if none was found or the lookup failed.
	 */
	private Timestamp getLowerLimitTimestamp(Connection connection, Timestamp startFromTimestamp) {
		try {
			return DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(
					connection,
					source.getQueryTimeoutInSeconds(),
					source.getCommonTableExpressionQuery(),
					source.getTable(),
					source.getLastUpdateColumn(),
					source.getLastUpdateColumnTimeZoneCalendar(),
					startFromTimestamp);
		} catch (SQLException ex) {
			// Failures are logged and give null; callers then keep their current position or use
			// the window's upper limit.
			LOGGER.error("{}: Could not get lower limit timestamp from database.", id, ex);
			return null;
		}
	}

	/**
	 * Counts items not marked failed; a null response gives 0.
	 */
	private int getNumberOfSuccessfullyIndexedDocuments(BulkResponse bulkResponse) {
		int result = 0;

		if (bulkResponse != null) {
			for (BulkItemResponse response : bulkResponse.getItems()) {
				if (!response.isFailed()) {
					result++;
				}
			}
		}

		return result;
	}

	private void persistLogData(ReplicationJobLogData replicationJobLogData) {
		LOGGER.debug("persistLogData replicationJobsLogData=...");

		// Logging is optional; a failure to write the log only produces a warning and does not
		// change the recorded outcome of the pass.
		if (settings.isLoggingEnabled()) {
			try {
				ReplicationJobsLogService replicationJobsLogService = replicationJobsLogServiceTracker.getService();
				replicationJobsLogService.log(replicationJobLogData);
			} catch (Exception ex) {
				LOGGER.warn("Failed to persist the replication job log data.", ex);
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Two jobs with the same id are equal even if their configurations differ; hashCode also
		// uses only the id, which keeps the two consistent.
		if (!(o instanceof ReplicationJob that)) return false;
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		// Leaves out name, stats and the restart state.
		return "ReplicationJob{" +
				"id=" + id +
				", enabled=" + enabled +
				", settings=" + settings +
				", source=" + source +
				", target=" + target +
				", lastUpdateTimestamp=" + lastUpdateTimestamp +
				", shadowCopy=" + shadowCopy +
				", tailSync=" + tailSync +
				", consistencyCheck=" + consistencyCheck +
				'}';
	}
	
}

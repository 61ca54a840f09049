/*
 * Reads all run settings of a replication job once, in the constructor, from its
 * ModuleConfiguration and keeps them as final values. Each setting falls back to a default when no
 * value is given. The start date is parsed right away, so an unreadable value fails construction
 * with IllegalArgumentException rather than a later run. The parser tries a plain date, then a
 * local date-time, then a date-time with offset, and the getter hands out a copy of the parsed
 * Date. toString lists the values as read, with the start date in its text form.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * The run settings of a replication job, read from its instance configuration when the job is
 * created: start date, block day range and block size, file syncing, restart behaviour, the upper
 * limit adjustment, the VAM organization, logging, and the delay and interval of its schedule
 * (both in seconds).
 */
public class ReplicationJobSettings {

    public static final String SETTING_REPLICATION_START_DATE = "replicationStartDate";
    public static final String SETTING_REPLICATION_BLOCK_DAY_RANGE = "replicationBlockDayRange";
    public static final String SETTING_REPLICATION_BLOCK_SIZE = "replicationBlockSize";
    public static final String SETTING_REPLICATION_SYNC_FILES = "replicationSyncFiles";
    public static final String SETTING_REPLICATION_UNZIP_SYNCED_FILES = "replicationUnzipSyncedFiles";
    public static final String SETTING_RESTART_REPLICATION_WHERE_LEFT_OFF = "restartReplicationWhereLeftOff";
    public static final String SETTING_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = "adjustUpperDateLimitInSeconds";
    public static final String SETTING_VAM_ORGANIZATION_ID = "vamOrganizationId";
    public static final String SETTING_REPLICATION_LOGGING_ENABLED = "replicationLoggingEnabled";
    public static final String SETTING_REPLICATION_DELAY = "replicationDelay";
    public static final String SETTING_REPLICATION_INTERVAL = "replicationInterval";

    /**
     * Parsed like any configured value, i.e. as the start of that day in the JVM zone, not in UTC.
     */
    public static final String DEFAULT_REPLICATION_START_DATE = "1970-01-01";
    public static final int DEFAULT_REPLICATION_BLOCK_DAY_RANGE = 30;
    public static final int DEFAULT_REPLICATION_BLOCK_SIZE = 1000;
    /**
     * Both are seconds: by default the first run comes 10 s after scheduling, and a run starts
     * every 60 s.
     */
    public static final int DEFAULT_REPLICATION_DELAY = 10;
    public static final int DEFAULT_REPLICATION_INTERVAL = 60;

    /**
     * The text form is kept for toString; the parsed form is what getReplicationStartDateAsDate
     * returns.
     */
    private final String replicationStartDate;
    private final Date replicationStartDateAsDate;
    private final int blockDayRange;
    private final int blockSize;
    private final boolean syncFiles;
    private final boolean unzipSyncedFiles;
    private final boolean restartReplicationWhereLeftOff;
    private final int adjustUpperDateLimitInSeconds;
    private final String vamOrganizationId;
    private final boolean loggingEnabled;
    private final int replicationDelay;
    private final int replicationInterval;

    /**
     * @throws IllegalArgumentException when the start date cannot be read
     */
    public ReplicationJobSettings(ModuleConfiguration jobConfig) {
        // The next line replaces a null or empty result with the default as well.
        String startDate = jobConfig.getSettingValue(SETTING_REPLICATION_START_DATE).asTrimmedString(DEFAULT_REPLICATION_START_DATE);
        replicationStartDate = StringUtil.isNullOrEmpty(startDate) ? DEFAULT_REPLICATION_START_DATE : startDate;
        // Parsed here, so a bad date stops the job from being created.
        replicationStartDateAsDate = parseDate(replicationStartDate);

        blockDayRange = jobConfig.getSettingValue(SETTING_REPLICATION_BLOCK_DAY_RANGE).asInt(DEFAULT_REPLICATION_BLOCK_DAY_RANGE);
        blockSize = jobConfig.getSettingValue(SETTING_REPLICATION_BLOCK_SIZE).asInt(DEFAULT_REPLICATION_BLOCK_SIZE);
        syncFiles = jobConfig.getSettingValue(SETTING_REPLICATION_SYNC_FILES).asBoolean(false);
        unzipSyncedFiles = jobConfig.getSettingValue(SETTING_REPLICATION_UNZIP_SYNCED_FILES).asBoolean(false);
        // Defaults to true, unlike the other flags, so a job continues where it left off unless
        // this is turned off.
        restartReplicationWhereLeftOff = jobConfig.getSettingValue(SETTING_RESTART_REPLICATION_WHERE_LEFT_OFF).asBoolean(true);
        adjustUpperDateLimitInSeconds = jobConfig.getSettingValue(SETTING_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS).asInt(0);
        String organizationId = jobConfig.getSettingValue(SETTING_VAM_ORGANIZATION_ID).asTrimmedString(null);
        // An empty organization means none: a non-null value switches the VAM row filter on.
        vamOrganizationId = StringUtil.isNullOrEmpty(organizationId) ? null : organizationId;
        loggingEnabled = jobConfig.getSettingValue(SETTING_REPLICATION_LOGGING_ENABLED).asBoolean(false);
        // Taken as configured, without a range check.
        replicationDelay = jobConfig.getSettingValue(SETTING_REPLICATION_DELAY).asInt(DEFAULT_REPLICATION_DELAY);
        replicationInterval = jobConfig.getSettingValue(SETTING_REPLICATION_INTERVAL).asInt(DEFAULT_REPLICATION_INTERVAL);
    }

    /**
     * Reads "yyyy-MM-dd" (start of that day), "yyyy-MM-dd HH:mm[:ss]" or the ISO form with "T",
     * all in the JVM time zone, or an ISO date-time with offset.
     */
    private static Date parseDate(String text) {
        try {
            // E.g. "1970-01-01" becomes midnight of that day in the JVM zone; in a zone at UTC+1
            // that is one hour before the epoch.
            return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeException ex) {
            // not a plain date
        }
        try {
            // A space between date and time is turned into the ISO "T", and ISO local time makes
            // seconds optional, so "yyyy-MM-dd HH:mm" parses too.
            return Date.from(LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeException ex) {
            // not a local date-time
        }
        try {
            // Texts with an offset, e.g. ending in "+02:00" or "Z", fail both steps above and are
            // read here as an absolute instant, independent of the JVM zone.
            return Date.from(OffsetDateTime.parse(text.replace(' ', 'T')).toInstant());
        } catch (DateTimeException ex) {
            // Only this last attempt's exception is kept as the cause; the earlier failures are
            // dropped.
            throw new IllegalArgumentException("The setting '" + SETTING_REPLICATION_START_DATE + "' holds no valid date: '" + text + "'.", ex);
        }
    }

    public Date getReplicationStartDateAsDate() {
        // Date is mutable, so each caller gets its own copy and cannot change the stored value.
        return new Date(replicationStartDateAsDate.getTime());
    }

    public int getBlockDayRange() {
        return blockDayRange;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public boolean isSyncFiles() {
        return syncFiles;
    }

    public boolean isUnzipSyncedFiles() {
        return unzipSyncedFiles;
    }

    public boolean isRestartReplicationWhereLeftOff() {
        return restartReplicationWhereLeftOff;
    }

    public int getAdjustUpperDateLimitInSeconds() {
        return adjustUpperDateLimitInSeconds;
    }

    /**
     * Null when no organization is configured.
     */
    public String getVamOrganizationId() {
        return vamOrganizationId;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Seconds from scheduling the job to its first run.
     */
    public int getReplicationDelay() {
        return replicationDelay;
    }

    /**
     * Seconds from the start of one run to the start of the next.
     */
    public int getReplicationInterval() {
        return replicationInterval;
    }

    @Override
    public String toString() {
        // Prints the start date as configured, not the parsed instant.
        return "ReplicationJobSettings{" +
                "replicationStartDate=" + replicationStartDate +
                ", blockDayRange=" + blockDayRange +
                ", blockSize=" + blockSize +
                ", syncFiles=" + syncFiles +
                ", unzipSyncedFiles=" + unzipSyncedFiles +
                ", restartReplicationWhereLeftOff=" + restartReplicationWhereLeftOff +
                ", adjustUpperDateLimitInSeconds=" + adjustUpperDateLimitInSeconds +
                ", vamOrganizationId=" + vamOrganizationId +
                ", loggingEnabled=" + loggingEnabled +
                ", replicationDelay=" + replicationDelay +
                ", replicationInterval=" + replicationInterval +
                '}';
    }

}

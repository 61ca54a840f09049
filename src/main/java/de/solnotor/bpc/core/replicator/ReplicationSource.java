/*
 * Reads the source-side settings of one replication job once, in the constructor, into final
 * fields, and trims the string values. Empty query and time-zone settings become null. Time-zone
 * settings are checked there with ZoneId.of and stored as normalized IDs, so a bad zone fails the
 * construction of the job rather than a later query. Calendars are built from those IDs anew on
 * each getter call. The other getters return the stored values unchanged, and toString lists them
 * all for logging.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The database side of a replication job: the data source (a backend connection of type
 * data_source), the table or common table expression, the last-update and ID columns, the time
 * zones of the date columns and the query timeout.
 */
public class ReplicationSource {

    public static final String SETTING_RDMS_DATA_SOURCE_NAME = "rdmsDataSourceName";
    public static final String SETTING_SOURCE_TABLE = "sourceTable";
    public static final String SETTING_SOURCE_COMMON_TABLE_EXPRESSION_QUERY = "sourceCommonTableExpressionQuery";
    public static final String SETTING_SOURCE_TIME_ZONE = "sourceTimeZone";
    public static final String SETTING_ID_COLUMNS = "idColumns";
    public static final String SETTING_LAST_UPDATE_COLUMN = "lastUpdateColumn";
    public static final String SETTING_LAST_UPDATE_COLUMN_TIME_ZONE = "lastUpdateColumnTimeZone";
    public static final String SETTING_SOURCE_QUERY_TIMEOUT_IN_SECONDS = "sourceQueryTimeoutInSeconds";

    private final String dataSourceName;
    private final String table;
    private final String commonTableExpressionQuery;
    private final String dateFieldColumnsTimeZoneId;
    private final List<String> idColumns;
    private final String lastUpdateColumn;
    private final String lastUpdateColumnTimeZoneId;
    private final int queryTimeoutInSeconds;

    /**
     * @throws java.time.DateTimeException when a configured time zone is unknown
     */
    public ReplicationSource(ModuleConfiguration jobConfig) {
        // Table and data source name are only trimmed; unlike the query and zone settings they are
        // not mapped from empty to null.
        dataSourceName = jobConfig.getSettingValue(SETTING_RDMS_DATA_SOURCE_NAME).asTrimmedString(null);
        table = jobConfig.getSettingValue(SETTING_SOURCE_TABLE).asTrimmedString(null);
        // An empty query becomes null, which getCommonTableExpressionQuery reports as "the table
        // is a real one".
        commonTableExpressionQuery = emptyToNull(jobConfig.getSettingValue(SETTING_SOURCE_COMMON_TABLE_EXPRESSION_QUERY).asTrimmedString(null));
        dateFieldColumnsTimeZoneId = checkedZoneId(jobConfig.getSettingValue(SETTING_SOURCE_TIME_ZONE).asTrimmedString(null));
        // The default is an empty string rather than null, so explode always gets a string; the
        // value is split at commas into the ID columns in configured order.
        idColumns = StringUtil.explode(jobConfig.getSettingValue(SETTING_ID_COLUMNS).asTrimmedString(""), ",");
        lastUpdateColumn = jobConfig.getSettingValue(SETTING_LAST_UPDATE_COLUMN).asTrimmedString(null);
        lastUpdateColumnTimeZoneId = checkedZoneId(jobConfig.getSettingValue(SETTING_LAST_UPDATE_COLUMN_TIME_ZONE).asTrimmedString(null));
        // Defaults to -1 when not configured, which the getter's "negative means no timeout" rule
        // covers.
        queryTimeoutInSeconds = jobConfig.getSettingValue(SETTING_SOURCE_QUERY_TIMEOUT_IN_SECONDS).asInt(-1);
    }

    private static String emptyToNull(String value) {
        return StringUtil.isNullOrEmpty(value) ? null : value;
    }

    /**
     * Null or empty gives null. Otherwise ZoneId.of parses the ID and getId returns its normalized
     * form, so for example "+1" is stored as "+01:00". An unknown ID throws here and aborts the
     * constructor.
     */
    private static String checkedZoneId(String zoneId) {
        if (StringUtil.isNullOrEmpty(zoneId)) {
            return null;
        }
        return ZoneId.of(zoneId).getId();
    }

    /**
     * A new calendar each time, since JDBC drivers may change the calendar they are given.
     */
    private static Calendar calendarOf(String zoneId) {
        // Parses the stored ID again; this cannot fail, since checkedZoneId already accepted it
        // with the same ZoneId.of. A null ID yields a null calendar.
        return zoneId == null ? null : Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of(zoneId)));
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getTable() {
        return table;
    }

    /**
     * The query the table name stands for, or null when the table is a real one.
     */
    public String getCommonTableExpressionQuery() {
        return commonTableExpressionQuery;
    }

    public String getLastUpdateColumn() {
        return lastUpdateColumn;
    }

    /**
     * The calendar the last-update column is bound and read in, or null for the JVM time zone.
     */
    public Calendar getLastUpdateColumnTimeZoneCalendar() {
        return calendarOf(lastUpdateColumnTimeZoneId);
    }

    public String getLastUpdateColumnTimeZoneId() {
        return lastUpdateColumnTimeZoneId;
    }

    /**
     * The calendar the other date and timestamp columns are read in, or null for the JVM time zone.
     */
    public Calendar getDateFieldColumnsTimeZoneCalendar() {
        return calendarOf(dateFieldColumnsTimeZoneId);
    }

    /**
     * Negative when no timeout is set.
     */
    public int getQueryTimeoutInSeconds() {
        return queryTimeoutInSeconds;
    }

    public List<String> getIdColumns() {
        // Returns the list from StringUtil.explode itself; no copy is made here.
        return idColumns;
    }

    @Override
    public String toString() {
        return "ReplicationSource{" +
                "dataSourceName=" + dataSourceName +
                ", table=" + table +
                ", commonTableExpressionQuery=" + commonTableExpressionQuery +
                ", dateFieldColumnsTimeZoneId=" + dateFieldColumnsTimeZoneId +
                ", idColumns=" + idColumns +
                ", lastUpdateColumn=" + lastUpdateColumn +
                ", lastUpdateColumnTimeZoneId=" + lastUpdateColumnTimeZoneId +
                ", queryTimeoutInSeconds=" + queryTimeoutInSeconds +
                '}';
    }

}

/*
 * Converts the current result-set row into an OpenSearch document. It walks the columns in order,
 * dispatches on the JDBC type code, and collects the values in an insertion-ordered map, which
 * XContentFactory's JSON builder then serializes. XML-typed columns go to the VAM processor, which
 * writes into the same map. After all columns, each lookup join reads its key from the document
 * built so far and merges its prefixed data into it, so a join key must be a field produced
 * earlier. The caller must position the result set on a row first.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Turns the current row of a replication query into the JSON document for OpenSearch: one field
 * per column (named by the job's column name converter), timestamps and dates in the OpenSearch
 * default format (read in the configured calendars), binary columns as Base64 for the attachment
 * pipeline when files are synced (the content of a ZIP's first entry when unzipping), and the
 * fields of the job's lookup joins.
 */
public class DbResultSetToJsonConverter {

    /** Vendor type codes of timestamps with time zone (Oracle -100, -101, -102; SQL Server -155). */
    private static final int ORACLE_TIMESTAMPNS = -100;
    private static final int ORACLE_TIMESTAMPTZ = -101;
    private static final int ORACLE_TIMESTAMPLTZ = -102;
    private static final int SQLSERVER_DATETIMEOFFSET = -155;

    /**
     * Formats timestamps and dates, and is handed to each lookup join for its lookup.
     */
    private final OpenSearchService oss;
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;
    private final LookupJoins lookupJoins;
    private final VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor;

    /**
     * @param lookupJoins the lookup joins of the job; null for none
     * @param vamSpecificXmlTypeProcessor the processor of XML columns; null when the job has no VAM organization
     */
    public DbResultSetToJsonConverter(OpenSearchService oss, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter,
                                      LookupJoins lookupJoins, VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor) {
        this.oss = oss;
        this.dbColumnNamesToOpenSearchFieldNamesConverter = dbColumnNamesToOpenSearchFieldNamesConverter;
        this.lookupJoins = lookupJoins;
        this.vamSpecificXmlTypeProcessor = vamSpecificXmlTypeProcessor;
    }

    /**
     * @param syncFiles whether binary columns are taken over (else they are left out)
     * @param unzipSyncedFiles whether a binary value that is a ZIP archive is replaced by its first entry
     * @param dateFieldColumnsTimeZoneCalendar the calendar of the date columns; null for the JVM zone
     * @param lastUpdateColumn the last-update column, read in its own calendar
     * @param lastUpdateColumnTimeZoneCalendar the calendar of the last-update column; null for the JVM zone
     */
    public XContentBuilder resultToJsonObject(ResultSet rs, boolean syncFiles, boolean unzipSyncedFiles, Calendar dateFieldColumnsTimeZoneCalendar,
                                              String lastUpdateColumn, Calendar lastUpdateColumnTimeZoneCalendar) throws Exception {
        // Keeps the fields in column order; a later column or lookup field with the same name
        // overwrites an earlier one.
        Map<String, Object> document = new LinkedHashMap<>();
        ResultSetMetaData metaData = rs.getMetaData();

        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            // The VAM processor decides itself which fields to add, so the naming and type
            // handling below is skipped for these columns.
            if (vamSpecificXmlTypeProcessor != null && vamSpecificXmlTypeProcessor.isXmlTypeColumn(metaData, column)) {
                vamSpecificXmlTypeProcessor.process(rs, column, document);
                continue;
            }

            String columnLabel = metaData.getColumnLabel(column);
            String fieldName = dbColumnNamesToOpenSearchFieldNamesConverter.convert(columnLabel);
            // Matched by label, ignoring case, so only the last-update column uses its own
            // calendar and every other date or timestamp column uses the date calendar. E.g. the
            // label "LASTUPDATE" with lastUpdateColumn "lastUpdate" picks
            // lastUpdateColumnTimeZoneCalendar; a null lastUpdateColumn matches no column.
            Calendar calendar = columnLabel.equalsIgnoreCase(lastUpdateColumn) ? lastUpdateColumnTimeZoneCalendar : dateFieldColumnsTimeZoneCalendar;

            switch (metaData.getColumnType(column)) {
                case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, ORACLE_TIMESTAMPNS, ORACLE_TIMESTAMPTZ, ORACLE_TIMESTAMPLTZ, SQLSERVER_DATETIMEOFFSET -> {
                    // The zoned vendor types are read through getTimestamp as well, so the
                    // driver's conversion of the zoned value decides the instant.
                    Timestamp timestamp = calendar != null ? rs.getTimestamp(column, calendar) : rs.getTimestamp(column);
                    document.put(fieldName, oss.formatForOpenSearch(timestamp));
                }
                case Types.DATE -> {
                    java.sql.Date date = calendar != null ? rs.getDate(column, calendar) : rs.getDate(column);
                    document.put(fieldName, oss.formatForOpenSearch(date));
                }
                // These are stored as the driver's string form, so times get no date formatting
                // and large texts are read in full.
                case Types.TIME, Types.TIME_WITH_TIMEZONE, Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> document.put(fieldName, rs.getString(column));
                case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> {
                    // Without file syncing the field is left out of the document entirely, not set
                    // to null.
                    if (syncFiles) {
                        byte[] bytes = rs.getBytes(column);
                        // A null column stays null and is not unzipped.
                        if (bytes != null && unzipSyncedFiles) {
                            bytes = unzipped(bytes);
                        }
                        // A null value is stored as JSON null.
                        document.put(fieldName, bytes == null ? null : Base64.getEncoder().encodeToString(bytes));
                    }
                }
                // All other types go through asJsonValue, where unrecognised objects end up as
                // their string form.
                default -> document.put(fieldName, asJsonValue(rs.getObject(column)));
            }
        }

        // Joins run in their configured order. The key is read from the current document, so a
        // later join can key on a field an earlier join added, and it can also overwrite fields. A
        // join whose key field is missing or null adds nothing.
        if (lookupJoins != null && lookupJoins.hasEntries()) {
            for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
                Object keyValue = document.get(lookupJoin.getKeyField());
                if (keyValue != null) {
                    document.putAll(lookupJoin.getAlreadyPrefixedLookupData(oss, keyValue));
                }
            }
        }

        return XContentFactory.jsonBuilder().map(document);
    }

    private Object asJsonValue(Object value) {
        // Strings, booleans and numbers already map to JSON types and pass through unchanged; null
        // stays null.
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof Double || value instanceof Float || value instanceof BigDecimal || value instanceof BigInteger) {
            return value;
        } else if (value instanceof Timestamp timestamp) {
            return oss.formatForOpenSearch(timestamp);
        } else if (value instanceof java.sql.Date date) {
            return oss.formatForOpenSearch(date);
        } else if (value instanceof java.util.Date date) {
            return oss.formatForOpenSearch(date);
        }
        // Any other object, e.g. a UUID, is stored as its toString text.
        return String.valueOf(value);
    }

    /**
     * The content of the first entry when the bytes are a ZIP archive, else the bytes themselves.
     */
    private static byte[] unzipped(byte[] bytes) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry = zipInputStream.getNextEntry();
            // No entry was found, so the bytes are returned as they were.
            if (entry == null) {
                return bytes;
            }
            // Reads only up to the end of the first entry; any further entries are ignored.
            return zipInputStream.readAllBytes();
        }
    }

}

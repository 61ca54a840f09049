/*
 * Holds one configured instance of the log service module, exposing its settings as typed views
 * and reacting when they change. Flags are read straight from the module configuration on each
 * call, JSON-valued settings are converted into the nested config classes on each call, and only
 * the joins setting is cached, until a change to it drops the cache. propertyChange maps each
 * changed setting to an action: restarting the parent module's backup job, clearing this
 * instance's table data cache, dropping the cached joins, or asking the parent module to update
 * OpenSearch index mappings. FieldsConfig carries per-field type and skip flags, which its static
 * helpers use to strip skipped fields from a data map and to replace the SYSDATE placeholder in
 * timestamp fields.
 */
package de.solnotor.bpc.logservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.logservice.db.DatabaseTableDataCache;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Instance of a {@link LogServiceModule}
 * For each instance of this class a module configuration has to be set
 */
public class LogServiceModuleInstance extends AbstractModuleInstance {
  private static final Logger LOGGER = LogManager.getLogger(LogServiceModuleInstance.class);

  public static final String SETTING_MAINTENANCE_ENABLED = "maintenanceEnabled";
  public static final String SETTING_OPENSEARCH_LOGGING_ENABLED = "openSearchLoggingEnabled";
  public static final String SETTING_OPENSEARCH = "openSearch";
  public static final String SETTING_RDMS_LOGGING_ENABLED = "rdmsLoggingEnabled";
  public static final String SETTING_RDMS = "rdms";
  public static final String SETTING_KEYS = "keys";
  public static final String SETTING_FIELDS = "fields";
  public static final String SETTING_JOINS = "joins";

  /**
   * Owned by this instance for its whole life and emptied whenever the rdms setting changes, so
   * entries never outlive the data source settings they came from.
   */
  private final DatabaseTableDataCache databaseTableDataCache = new DatabaseTableDataCache();
  /**
   * Lazily built cache; null means getLookupJoins rebuilds it from the current joins setting on
   * its next call.
   */
  private LookupJoins lookupJoins = null;

  public LogServiceModuleInstance(final InstantiableModule parentModule, final ModuleConfiguration moduleConfiguration,
                                  final String moduleInstanceId) {
    super(parentModule, moduleConfiguration, moduleInstanceId);
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
    super.destroy();
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    // The base class sees the event first; everything below acts only on events whose source is a
    // ModuleConfiguration, with property names compared case-insensitively, and since all the
    // names differ, one event matches at most one branch.
    super.propertyChange(evt);

    if (evt.getSource() instanceof ModuleConfiguration) {
      if (SETTING_OPENSEARCH.equalsIgnoreCase(evt.getPropertyName())) {
        LOGGER.info("{}: 'openSearch' setting changed: resetting prepare indices flags", getModuleId());

        final InstantiableModule parentModule = getParentModule();
        // The backup job is restarted only when the parent really is a LogServiceModule; otherwise
        // the change is just logged.
        if (parentModule instanceof LogServiceModule) {
          final LogServiceModule logServiceModule = (LogServiceModule) parentModule;
          logServiceModule.restartBackupJob(this);
        }
      }

      if (SETTING_RDMS.equalsIgnoreCase(evt.getPropertyName())) {
        LOGGER.info("{}: 'rdms' setting changed: clearing the database table datas cache", getModuleId());

        databaseTableDataCache.clear();
      }

      if (SETTING_JOINS.equalsIgnoreCase(evt.getPropertyName())) {
        LOGGER.info("{}: 'joins' setting changed: resetting the lookup joins", getModuleId());

        lookupJoins = null;
      }

      if (SETTING_FIELDS.equalsIgnoreCase(evt.getPropertyName())) {
        LOGGER.info("{}: 'fields' setting changed: updating the index mappings", getModuleId());

        // Mappings are pushed only when maintenance is off and OpenSearch logging is on; in any
        // other state the changed fields are not sent to OpenSearch here.
        if (!isMaintenanceEnabled()) {
          if (isOpenSearchLoggingEnabled()) {
            final LogServiceModule logServiceModule =
                (LogServiceModule) getParentModule();

            logServiceModule.updateOpenSearchIndexMappings(this);
          }
        }

      }

      if (SETTING_MAINTENANCE_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
        LOGGER.info("{}: 'maintenanceEnabled' setting changed: updating the index mappings", getModuleId());

        // Runs the mapping update when maintenance has just been switched off; the OpenSearch
        // logging flag is not consulted in this branch.
        if (!isMaintenanceEnabled()) {
          final LogServiceModule logServiceModule =
              (LogServiceModule) getParentModule();

          logServiceModule.updateOpenSearchIndexMappings(this);
        }
      }

      if (SETTING_OPENSEARCH_LOGGING_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
        LOGGER.info("{}: 'openSearchLoggingEnabled' setting changed: updating the index mappings", getModuleId());

        // Runs the mapping update when OpenSearch logging has just been switched on; the
        // maintenance flag is not consulted in this branch.
        if (isOpenSearchLoggingEnabled()) {
          final LogServiceModule logServiceModule =
              (LogServiceModule) getParentModule();

          logServiceModule.updateOpenSearchIndexMappings(this);
        }
      }
    }
  }

  public DatabaseTableDataCache getDatabaseTableDataCache() {
    return databaseTableDataCache;
  }

  public boolean isMaintenanceEnabled() {
    // The setting value is cast and unboxed, so a null value throws NullPointerException and a
    // non-Boolean value throws ClassCastException; the same holds for the two flag getters below.
    return (boolean) getConfiguration().getSetting(SETTING_MAINTENANCE_ENABLED).getValue();
  }

  public boolean isOpenSearchLoggingEnabled() {
    return (boolean) getConfiguration().getSetting(SETTING_OPENSEARCH_LOGGING_ENABLED).getValue();
  }

  public boolean isDatabaseLoggingEnabled() {
    return (boolean) getConfiguration().getSetting(SETTING_RDMS_LOGGING_ENABLED).getValue();
  }

  /**
   * Conversion runs on every call with nothing cached, so each result reflects the configuration
   * at call time. A missing setting is reported as VALIDATION_MISSING_INPUT, and any failure while
   * converting its value is wrapped as VALIDATION_INVALID_INPUT with the original exception kept
   * as the cause.
   */
  private <T> T convertJsonSetting(final String settingName, final Class<T> toClazz) throws LogServiceSettingsException {
    LOGGER.debug("convertJsonSetting setting={}, toClazz={}", settingName, toClazz);

    final Setting setting = getConfiguration().getSetting(settingName);
    if (setting == null) {
      throw new LogServiceSettingsException(BpcErrorCode.VALIDATION_MISSING_INPUT,
              "Converting setting to JSON failed. The requested setting '${setting}' is null.",
              MapUtil.mapOf("setting", settingName));
    }

    try {
      return JsonUtil.getInstance().convertJavaContainerToPojo(setting.getValue(), toClazz);
    } catch (Exception ex) {
      throw new LogServiceSettingsException(BpcErrorCode.VALIDATION_INVALID_INPUT,
              "Converting setting to JSON failed. The setting '${setting}' has an invalid value.",
              MapUtil.mapOf("setting", setting.getName()), ex);
    }
  }

  public OpenSearchConfig getOpenSearchConfig() throws LogServiceSettingsException {
    LOGGER.debug("getOpenSearchConfig");

    return convertJsonSetting(SETTING_OPENSEARCH, OpenSearchConfig.class);
  }

  public RdmsConfig getRdmsConfig() throws LogServiceSettingsException {
    LOGGER.debug("getRdmsConfig");

    return convertJsonSetting(SETTING_RDMS, RdmsConfig.class);
  }

  public KeysConfig getKeysConfig() throws LogServiceSettingsException {
    LOGGER.debug("getKeysConfig");

    return convertJsonSetting(SETTING_KEYS, KeysConfig.class);
  }

  public FieldsConfig getFieldsConfig() throws LogServiceSettingsException {
    LOGGER.debug("getFieldsConfig");

    return convertJsonSetting(SETTING_FIELDS, FieldsConfig.class);
  }

  public LookupJoins getLookupJoins() {
    LOGGER.debug("getLookupJoins");

    // Built from the joins setting on first use and then reused until propertyChange sets the
    // field back to null after a joins change.
    if (lookupJoins == null) {
      lookupJoins = new LookupJoins(getConfiguration().getSetting(
              SETTING_JOINS));
    }
    return lookupJoins;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class OpenSearchConfig {
    public OpenSearchConfigEntry parent;
    public OpenSearchConfigEntry child;

    @Override
    public String toString() {
      return "OpenSearchConfig{" +
              "parent=" + parent +
              ", child=" + child +
              '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OpenSearchConfigEntry {
      public String index;

      public void setIndex(String index) {
        // Jackson prefers this setter over the public field when deserializing, so index names
        // from the settings arrive in lower case; a null index would throw NullPointerException
        // here.
        this.index = index.toLowerCase();
      }

      @Override
      public String toString() {
        return "OpenSearchConfigEntry{" +
                "index='" + index + '\'' +
                '}';
      }
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class RdmsConfig {
    public String rdmsDataSourceName;
    public String rdmsTimeZone;
    public RdmsConfigEntry parent;
    public RdmsConfigEntry child;

    public ZoneId getRdmsTimeZoneAsZoneId() {
      // A null or empty zone means no conversion is wanted and yields null; any other text must be
      // a valid zone id, or ZoneId.of throws a DateTimeException.
      return StringUtil.isNullOrEmpty(rdmsTimeZone) ? null : ZoneId.of(rdmsTimeZone);
    }

    @Override
    public String toString() {
      return "RdmsConfig{" +
              "rdmsDataSourceName='" + rdmsDataSourceName + '\'' +
              ", rdmsTimeZone='" + rdmsTimeZone + '\'' +
              ", parent=" + parent +
              ", child=" + child +
              '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RdmsConfigEntry {
      public String table;

      @Override
      public String toString() {
        return "RdmsConfigEntry{" +
                "table='" + table + '\'' +
                '}';
      }
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class KeysConfig {
    public KeysConfigEntry parent;
    public KeysConfigEntry child;

    @Override
    public String toString() {
      return "KeysConfig{" +
              "parent=" + parent +
              ", child=" + child +
              '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeysConfigEntry {
      public String idColumns;

      public List<String> getIdColumnsAsList() {
        // Splits the comma-separated idColumns text into the list of key column names via
        // StringUtil.explode.
        return StringUtil.explode(idColumns, ",");
      }

      @Override
      public String toString() {
        return "KeysConfigEntry{" +
                "idColumns='" + idColumns + '\'' +
                '}';
      }
    }
  }

  /**
   * Strategy that lets one scan in getFieldsToSkip serve both targets, choosing between the skipOS
   * and skipDB flags.
   */
  private interface SkipFieldChecker {
    boolean skipField(final FieldsConfig.Field field);
  }

  private static class SkipOpenSearchFieldChecker implements SkipFieldChecker {
    @Override
    public boolean skipField(final FieldsConfig.Field field) {
      return field.skipOS;
    }
  }

  private static class SkipDbFieldChecker implements SkipFieldChecker {
    @Override
    public boolean skipField(final FieldsConfig.Field field) {
      return field.skipDB;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FieldsConfig {

    public Map<String, Field> parent;
    public Map<String, Field> child;

    /**
     * Creates a new data container without skipped fields (depending on the database/openSearch config)
     *
     * @param data          map with the field names as keys
     * @param fieldsToSkip  set of fields to skip (when null or empty, the given data will simply be returned)
     * @return  returns a new container of data without fields to skip
     */
    public static Map<String,Object> createDataContainerWithoutFieldsToSkip(
        final Map<String,Object> data, final Set<String> fieldsToSkip) {

      // A null or empty skip set returns the very same map, not a copy. Otherwise the caller's map
      // is copied before removal, so it is never changed: data {a=1, b=2} with skip {b} gives a
      // new map {a=1}. Keys are matched exactly, with case significant.
      if(fieldsToSkip != null && !fieldsToSkip.isEmpty()) {
        final Map<String,Object> result = new HashMap<>(data);
        for(String fieldToSkip : fieldsToSkip) {
              result.remove(fieldToSkip);
        }
        return result;
      } else {
        return data;
      }
    }

    /**
     * Creates a new data container with the SYSDATE placeholders of timestamp fields replaced by the current date time
     *
     * @param data                        map with the field names as keys
     * @param timestampFieldsInLowerCase  set of all timestamp fields in lower case
     * @param currentDateTime             current date time (will be used in case of SYSDATE placeholder)
     * @param targetTimeZoneId            time zone id of the target
     * @return  returns a new container of data list with replaced SYSDATE values
     */
    public static Map<String,Object> createDataContainerWithReplacedSysdatePlaceholders(
        final Map<String,Object> data, final Set<String> timestampFieldsInLowerCase,
        final ZonedDateTime currentDateTime, final ZoneId targetTimeZoneId) {

      // Every entry is copied into a new map; an entry is replaced only when its lower-cased key
      // is a timestamp field and its value is exactly the string SYSDATE. Example: key EndTime
      // with value SYSDATE, set {endtime}, current time 12:00 at offset +00:00 and target zone
      // +02:00 gives a Timestamp showing 14:00.
      if (timestampFieldsInLowerCase != null && !timestampFieldsInLowerCase.isEmpty()) {
        final Map<String, Object> result = new HashMap<>();
        data.forEach((key, value) -> {

          if (timestampFieldsInLowerCase.contains(key.toLowerCase()) &&
              value instanceof String && LogService.SYSDATE_PLACEHOLDER.equals(value)) {

            final ZonedDateTime targetDateTime;
            // in case no target time zone is defined, simply use the original date time
            if (targetTimeZoneId == null) {
              targetDateTime = currentDateTime;
            }
            // other case we need to convert the current date time to the given target time zone
            else {
              targetDateTime = currentDateTime.withZoneSameInstant(targetTimeZoneId);
            }

            // Timestamp.valueOf takes the wall-clock fields of the LocalDateTime and interprets
            // them in the JVM default zone, so the stored value carries the target zone's local
            // time, or the current time's own local time when no target zone is set.
            result.put(key, Timestamp.valueOf(targetDateTime.toLocalDateTime()));
          } else {
            result.put(key, value);
          }

        });
        return result;
      } else {
        return data;
      }
    }

    /**
     * Returns null, not an empty set, when the container is null or no field is flagged; passing
     * that null to createDataContainerWithoutFieldsToSkip hands back the data unchanged.
     */
    private static Set<String> getFieldsToSkip(final Map<String, Field> container,
                                               final SkipFieldChecker skipFieldChecker) {
      Set<String> result = null;
      if (container != null) {
        for (Map.Entry<String, Field> stringFieldEntry : container.entrySet()) {
          final String fieldName = stringFieldEntry.getKey();
          final Field field = stringFieldEntry.getValue();

          if (skipFieldChecker.skipField(field)) {
            if (result == null) {
              result = new HashSet<>();
            }

            result.add(fieldName);
          }
        }
      }
      return result;
    }

    /**
     * Each of these getters makes a new checker and rescans the field map, so the result always
     * follows the current flags.
     */
    public Set<String> getOpenSearchParentFieldsToSkip() {
      return getFieldsToSkip(parent, new SkipOpenSearchFieldChecker());
    }

    public Set<String> getOpenSearchChildFieldsToSkip() {
      return getFieldsToSkip(child, new SkipOpenSearchFieldChecker());
    }

    public Set<String> getDbParentFieldsToSkip() {
      return getFieldsToSkip(parent, new SkipDbFieldChecker());
    }

    public Set<String> getDbChildFieldsToSkip() {
      return getFieldsToSkip(child, new SkipDbFieldChecker());
    }

    private static Set<String> getTimestampFieldsInLowerCase(final Map<String, Field> container) {

      Set<String> result = null;
      if (container != null) {
        for (Map.Entry<String, Field> stringFieldEntry : container.entrySet()) {
          final String fieldName = stringFieldEntry.getKey();
          final Field field = stringFieldEntry.getValue();

          // The type is compared case-insensitively and a null type never matches; names are
          // stored lower-cased so the case-insensitive key lookup in
          // createDataContainerWithReplacedSysdatePlaceholders finds them whatever case the data
          // keys use.
          if ("timestamp".equalsIgnoreCase(field.type)) {
            if (result == null) {
              result = new HashSet<>();
            }

            result.add(fieldName.toLowerCase());
          }
        }
      }

      return result;
    }

    /**
     * Returns all timestamp fields in lower case for the log parent
     * @return set of all timestamp fields of the log parent in lower case, or null if there are none
     */
    public Set<String> getParentTimestampFieldsInLowerCase() {
      return getTimestampFieldsInLowerCase(parent);
    }

    /**
     * Returns all timestamp fields in lower case for the log child
     * @return set of all timestamp fields of the log child in lower case, or null if there are none
     */
    public Set<String> getChildTimestampFieldsInLowerCase() {
      return getTimestampFieldsInLowerCase(child);
    }

    @Override
    public String toString() {
      return "Fields{" +
              "parent=" + parent +
              ", child=" + child +
              '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Field {
      public String type;
      public String dbFormat;
      /**
       * Primitive flags default to false, so a field with no skip flag in the JSON is kept for
       * both OpenSearch and the database.
       */
      public boolean skipOS;
      public boolean skipDB;

      /**
       * Jackson needs this no-argument constructor to create Field instances from JSON, since the
       * class also declares a one-argument constructor.
       */
      public Field() {
      }

      public Field(String type) {
        this.type = type;
      }

      @Override
      public String toString() {
        return "Field{" +
                "type='" + type + '\'' +
                ", dbFormat='" + dbFormat + '\'' +
                ", skipOS=" + skipOS +
                ", skipDB=" + skipDB +
                '}';
      }
    }
  }
}

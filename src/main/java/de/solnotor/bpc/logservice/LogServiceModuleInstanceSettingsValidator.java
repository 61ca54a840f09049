package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.JsonSchemaSettingValidator;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;

/**
 * <p>
 * Validator for the settings of log service module instances
 */
public class LogServiceModuleInstanceSettingsValidator extends JsonSchemaSettingValidator {
    private final static Logger LOGGER = LogManager.getLogger(LogServiceModuleInstanceSettingsValidator.class);

    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public LogServiceModuleInstanceSettingsValidator(BundleContext bundleContext) {
        super(bundleContext);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(final String moduleId, final String moduleInstanceId, final String instanceType) {
        // Handles only instances of the logservice module. A configuration without an instance id
        // is not handled here.
        return "logservice".equalsIgnoreCase(moduleId) &&
                !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(final Setting setting) {
        final List<String> settingsToValidate = Arrays.asList(
                new String[] { LogServiceModuleInstance.SETTING_KEYS, LogServiceModuleInstance.SETTING_FIELDS });
        // Only keys and fields are checked one setting at a time. openSearch and rdms depend on
        // their enabled flags, so they are checked in the overload that sees all settings.
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(final Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);

        if (LogServiceModuleInstance.SETTING_KEYS.equalsIgnoreCase(setting.getName())) {
            // validate the given JSON schema (providing syntactically correct JSON is just from
            // a usability perspective not from a logical perspective,
            // so we validate only the structure and not its logical correctness)
            validateJsonSchemaOfSetting(setting);

        }

        if (LogServiceModuleInstance.SETTING_FIELDS.equalsIgnoreCase(setting.getName())) {
            // validate the given JSON schema (providing syntactically correct JSON is just from
            // a usability perspective not from a logical perspective,
            // so we validate only the structure and not its logical correctness)
            validateJsonSchemaOfSetting(setting);

        }

        // null means the setting passed with no warnings.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(
            final String moduleId, final String moduleInstanceId, final String instanceType,
            final Map<String, Setting> settings)
            throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);

        Setting openSearchLoggingEnabledSetting = settings.get(LogServiceModuleInstance.SETTING_OPENSEARCH_LOGGING_ENABLED);
        // openSearch is schema-checked only when its logging flag is present and true. A null flag
        // value throws on unboxing.
        if (openSearchLoggingEnabledSetting != null && (boolean) openSearchLoggingEnabledSetting.getValue()) {
            final Setting openSearchSetting = settings.get(LogServiceModuleInstance.SETTING_OPENSEARCH);
            // validate the given JSON schema (providing syntactically correct JSON is just from
            // a usability perspective not from a logical perspective,
            // so we validate only the structure and not its logical correctness)
            validateJsonSchemaOfSetting(openSearchSetting);
        }

        Setting rdmsLogginEnabledSetting = settings.get(LogServiceModuleInstance.SETTING_RDMS_LOGGING_ENABLED);
        if (rdmsLogginEnabledSetting != null && (boolean) rdmsLogginEnabledSetting.getValue()) {
            final Setting rdmsSetting = settings.get(LogServiceModuleInstance.SETTING_RDMS);
            // validate the given JSON schema (providing syntactically correct JSON is just from
            // a usability perspective not from a logical perspective,
            // so we validate only the structure and not its logical correctness)
            validateJsonSchemaOfSetting(rdmsSetting);

            // Beyond the schema check, the named data source must also exist.
            if(rdmsSetting != null) {

              // This conversion sits outside the try below, so its failures propagate as JsonUtil
              // throws them.
              final LogServiceModuleInstance.RdmsConfig rdms = JsonUtil.getInstance()
                  .convertJavaContainerToPojo(rdmsSetting.getValue(), LogServiceModuleInstance.RdmsConfig.class);

              // check if the given data source exists
              try {
                final DatabaseManager databaseManager = this.databaseManagerTracker.getService();
                final Configuration dataSourceConfiguration = databaseManager.getDataSourceConfiguration(rdms.rdmsDataSourceName);
                if (dataSourceConfiguration == null) {
                  throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT,
                      "${field}: The data source '${subFieldValue}' does not " +
                          "exist",
                      MapUtil.mapOf("field", "rdms", "subField", "rdmsDataSourceName",
                          "subFieldValue", rdms.rdmsDataSourceName));
                }
              }
              catch (ServiceNotFoundException ex) {
                // Keeps the error code of the missing DatabaseManager service, so callers can tell
                // an unavailable service apart from an unexpected failure.
                throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
              }
              catch (LogServiceException ex) {
                // a missing data source keeps its own VALIDATION_INVALID_INPUT error
                throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
              }
              catch (Exception ex) {
                // any other failure is reported as unexpected
                throw new ValidationException(CoreErrorCode.UNEXPECTED,
                    "${field}: Could not get the data source configuration " +
                        "of '${subFieldValue}'",
                    MapUtil.mapOf("field", "rdms", "subField", "rdmsDataSourceName",
                        "subFieldValue", rdms.rdmsDataSourceName), ex);
              }
            }
        }

        return null;
    }
}

/*
 * Checks LogServiceModuleInstanceSettingsValidator inside a real EmbeddedFramework. A
 * DatabaseManager proxy is registered there before the validator is constructed on the same
 * context. The setting helper makes Boolean values "boolean" settings and everything else "json"
 * settings that point to a schema file named after the setting. The tests use both the per-setting
 * canValidate/validate calls and the whole-instance validate, which takes a map of settings.
 */
package de.solnotor.bpc.logservice;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.test.EmbeddedFramework;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;

/**
 * The settings validator of log service instances: keys and fields against their schemas, the
 * OpenSearch and database settings only when their logging is on, and the named data source must
 * exist (a DatabaseManager service of a real OSGi framework knows the data source "ds").
 */
class LogServiceModuleInstanceSettingsValidatorTest {

    private static EmbeddedFramework framework;
    private static LogServiceModuleInstanceSettingsValidator validator;

    @BeforeAll
    static void start() throws Exception {
        framework = new EmbeddedFramework();
        // Every method of this Configuration returns null; only the DatabaseManager proxy hands it
        // out.
        Configuration configuration = (Configuration) Proxy.newProxyInstance(Configuration.class.getClassLoader(),
                new Class<?>[] {Configuration.class}, (proxy, method, args) -> null);
        // Returns the configuration only for getDataSourceConfiguration("ds") and null for any
        // other name or method. args[0] is read only after the name matches, because other methods
        // may have no arguments.
        framework.getBundleContext().registerService(DatabaseManager.class, (DatabaseManager) Proxy.newProxyInstance(
                DatabaseManager.class.getClassLoader(), new Class<?>[] {DatabaseManager.class},
                (proxy, method, args) -> "getDataSourceConfiguration".equals(method.getName()) && "ds".equals(args[0]) ? configuration : null), null);
        validator = new LogServiceModuleInstanceSettingsValidator(framework.getBundleContext());
    }

    @AfterAll
    static void stop() throws Exception {
        // The validator is destroyed while the framework it was built on is still running.
        validator.destroy();
        framework.close();
    }

    private static Setting setting(String name, Object value) {
        SimpleSettingImpl setting = new SimpleSettingImpl();
        setting.setName(name);
        // For example, setting("keys", map) becomes type "json" with _schema
        // "defaults/logservice/schema/keys.json", while setting("rdmsLoggingEnabled", false) is
        // "boolean" with no schema.
        setting.setType(value instanceof Boolean ? "boolean" : "json");
        setting.setValue(value);
        if (!(value instanceof Boolean)) {
            setting.setCustomField("_schema", "defaults/logservice/schema/" + name + ".json");
        }
        return setting;
    }

    @Test
    void onlyInstancesOfTheLogServiceAndTheirKeysAndFieldsAreValidatedOneByOne() {
        assertTrue(validator.canValidate("logservice", "instance1", "none"));
        // Only instance1 of the logservice module is accepted, with any other instance or module
        // refused.
        assertFalse(validator.canValidate("logservice", "noinstance", "none"));
        assertFalse(validator.canValidate("replication", "instance1", "none"));
        assertTrue(validator.canValidate(setting("keys", Map.of())));
        assertTrue(validator.canValidate(setting("fields", Map.of())));
        // openSearch is not validated alone; it is checked only by the whole-instance call,
        // together with its switch.
        assertFalse(validator.canValidate(setting("openSearch", Map.of())));
    }

    @Test
    void keysAndFieldsMustFitTheirSchemas() {
        assertDoesNotThrow(() -> validator.validate(setting("keys", Map.of("parent", Map.of("idColumns", "processid")))));
        // A parent entry without idColumns breaks the keys schema, and the message begins with the
        // setting name and a colon.
        ValidationException keys = assertThrows(ValidationException.class, () -> validator.validate(setting("keys", Map.of("parent", Map.of()))));
        assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, keys.getErrorCode());
        assertTrue(keys.getMessage().startsWith("keys: "), keys.getMessage());
        ValidationException fields = assertThrows(ValidationException.class,
                () -> validator.validate(setting("fields", Map.of("parent", Map.of("state", Map.of("skipOS", "yes"))))));
        assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, fields.getErrorCode());
    }

    @Test
    void theOpenSearchAndDatabaseSettingsCountOnlyWhenTheirLoggingIsOn() {
        Setting badIndex = setting("openSearch", Map.of("parent", Map.of("index", "Upper Case")));
        Setting unknownDataSource = setting("rdms", Map.of("rdmsDataSourceName", "unknown", "parent", Map.of("table", "t")));
        // With both switches false, the bad index and the unknown data source pass, since neither
        // setting is checked.
        assertDoesNotThrow(() -> validator.validate("logservice", "i", "none", Map.of("openSearchLoggingEnabled", setting("openSearchLoggingEnabled", false),
                "openSearch", badIndex, "rdmsLoggingEnabled", setting("rdmsLoggingEnabled", false), "rdms", unknownDataSource)));

        // Turning on openSearchLoggingEnabled makes the same index value fail the schema.
        ValidationException index = assertThrows(ValidationException.class, () -> validator.validate("logservice", "i", "none",
                Map.of("openSearchLoggingEnabled", setting("openSearchLoggingEnabled", true), "openSearch", badIndex)));
        assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, index.getErrorCode());

        // With rdms on, the name "unknown" gets null from the DatabaseManager proxy and is
        // reported as not existing.
        ValidationException dataSource = assertThrows(ValidationException.class, () -> validator.validate("logservice", "i", "none",
                Map.of("rdmsLoggingEnabled", setting("rdmsLoggingEnabled", true), "rdms", unknownDataSource)));
        assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, dataSource.getErrorCode());
        assertTrue(dataSource.getMessage().contains("'unknown' does not exist"), dataSource.getMessage());
        // "ds" passes because the proxy returns a configuration for it.
        assertDoesNotThrow(() -> validator.validate("logservice", "i", "none", Map.of("rdmsLoggingEnabled", setting("rdmsLoggingEnabled", true),
                "rdms", setting("rdms", Map.of("rdmsDataSourceName", "ds", "parent", Map.of("table", "t"))))));
    }
}

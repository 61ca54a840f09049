/*
 * Runs the JSON-schema check of JsonSchemaSettingValidator inside a real embedded OSGi framework,
 * which is started once for the class and closed after the last test. Each test builds a
 * json-typed setting whose custom field "_schema" names a schema resource. It then calls
 * validateJsonSchemaOfSetting through a small concrete subclass. The outcome is one of three: the
 * setting passes, it is refused with a ValidationException, or it is skipped.
 */
package de.solnotor.bpc.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.test.EmbeddedFramework;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

/**
 * JSON-schema validation of a setting against a schema resource of the bundle (here the system
 * bundle of a real OSGi framework, which sees the test resources).
 */
class JsonSchemaSettingValidatorTest {

    private static EmbeddedFramework framework;
    private static JsonSchemaSettingValidator validator;

    @BeforeAll
    static void start() throws Exception {
        framework = new EmbeddedFramework();
        // The framework must exist first, because the subclass receives the bundle context when it
        // is constructed.
        validator = new SchemaValidator(framework.getBundleContext());
    }

    @AfterAll
    static void stop() throws Exception {
        framework.close();
    }

    /**
     * The name "openSearch" is what a refusal message must start with. A null schema leaves
     * "_schema" without a path, which is the "no schema" case.
     */
    private static Setting setting(Object value, String schema) {
        SimpleSettingImpl setting = new SimpleSettingImpl();
        setting.setName("openSearch");
        setting.setType("json");
        setting.setValue(value);
        setting.setCustomField("_schema", schema);
        return setting;
    }

    @Test
    void aValueThatFitsTheSchemaPasses() {
        assertDoesNotThrow(() -> validator.validateJsonSchemaOfSetting(setting(Map.of("index", "bpc-log"), "schema/fields.json")));
    }

    @Test
    void aValueThatBreaksTheSchemaIsRefusedWithTheSettingName() {
        // The number 5 for "index" breaks fields.json. The refusal carries
        // VALIDATION_INVALID_INPUT, starts with "openSearch: " and names the offending property.
        ValidationException ex = assertThrows(ValidationException.class,
                () -> validator.validateJsonSchemaOfSetting(setting(Map.of("index", 5), "schema/fields.json")));

        assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, ex.getErrorCode());
        assertTrue(ex.getMessage().startsWith("openSearch: "), ex.getMessage());
        assertTrue(ex.getMessage().contains("index"), ex.getMessage());
    }

    @Test
    void settingsWithoutAJsonSchemaOrJsonValueAreNotValidated() {
        // Three skipped cases, all of which must pass: no schema path, a path with another
        // extension (.xsd), and a plain String value instead of a map. The first two pass even
        // though the value would break the schema.
        assertDoesNotThrow(() -> validator.validateJsonSchemaOfSetting(setting(Map.of("index", 5), null)));
        assertDoesNotThrow(() -> validator.validateJsonSchemaOfSetting(setting(Map.of("index", 5), "schema/fields.xsd")));
        assertDoesNotThrow(() -> validator.validateJsonSchemaOfSetting(setting("text", "schema/fields.json")));
    }

    @Test
    void aMissingSchemaIsAValidationError() {
        // A schema path with no resource behind it is refused rather than passed.
        assertThrows(ValidationException.class, () -> validator.validateJsonSchemaOfSetting(setting(Map.of("index", "x"), "schema/missing.json")));
    }

    /**
     * Exposes only the inherited check. It claims every module and setting and routes
     * validate(Setting) to validateJsonSchemaOfSetting; the other overrides do nothing.
     */
    private static class SchemaValidator extends JsonSchemaSettingValidator {

        SchemaValidator(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
            return true;
        }

        @Override
        public boolean canValidate(Setting setting) {
            return true;
        }

        @Override
        public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
            validateJsonSchemaOfSetting(setting);
            return null;
        }

        @Override
        public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) {
            return null;
        }
    }
}

package de.solnotor.bpc.e2e;

import static de.solnotor.bpc.e2e.AuthClient.error;
import static de.solnotor.bpc.e2e.AuthClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reading and changing the configuration of the modules and backend connection instances, the
 * backup taken on changes, and the connection tests of an identity provider and a PostgreSQL data
 * source.
 */
class ConfigurationTest {

    private static final String DATA_SOURCE = "[{\"name\":\"module_name\",\"value\":\"E2E DB\"},"
            + "{\"name\":\"driverName\",\"value\":\"PostgreSQL JDBC Driver\"},{\"name\":\"url\",\"value\":\"jdbc:postgresql://127.0.0.1:5432/bpc\"},"
            + "{\"name\":\"user\",\"value\":\"bpc\"},{\"name\":\"password\",\"type\":\"password\",\"value\":\"bpc\"}]";

    @BeforeAll
    static void startProgram() {
        BpcProgram.start();
    }

    private static JsonNode module(JsonNode configuration, String moduleId) {
        for (JsonNode module : configuration.path("modules")) {
            if (moduleId.equals(module.path("moduleId").asText())) {
                return module;
            }
        }
        throw new AssertionError(moduleId + " missing in " + configuration);
    }

    @Test
    void theConfigurationIsRead() throws Exception {
        AuthClient admin = AuthClient.admin();
        JsonNode full = json(admin.get("configuration"));
        assertEquals(25, full.path("metadata").path("modelVersion").asInt());
        assertEquals("idp_karaf", module(full, "backendconnection").path("instances").get(0).path("moduleId").asText());
        assertTrue(module(full, "_core").path("defaultConfiguration").size() > 0);
        JsonNode compact = json(admin.get("configuration/compact"));
        assertFalse(compact.path("metadata").has("fromIndex"));
        module(compact, "_core").path("settings").forEach(setting -> assertTrue(setting.path("_mandatoryForFrontend").asBoolean(), setting.toString()));
        assertEquals("en", json(new AuthClient().get("configuration/init")).path("login_defaultLanguage").asText());

        assertEquals("Core Services", json(admin.get("configuration/_core")).path("moduleName").asText());
        assertEquals("identity_provider", json(admin.get("configuration/backendconnection/idp_karaf")).path("instanceType").asText());
        JsonNode uuids = json(admin.get("configuration/uuid/generate?count=3"));
        assertTrue(uuids.size() == 3 && uuids.get(2).asText().matches("[0-9a-f]{64}"), uuids.toString());
        JsonNode apiKey = json(admin.get("configuration/apikey/generate"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(apiKey.path("apiKey").asText().getBytes(StandardCharsets.UTF_8));
        assertEquals("API-" + HexFormat.of().formatHex(hash).substring(0, 7), apiKey.path("id").asText());
        assertTrue(json(admin.get("configuration/backendconnection/data_source/newInstanceId")).path("instanceId").asText().matches("\\d+"));
        assertEquals(404, admin.get("configuration/backendconnection/no_such_type/newInstanceId").statusCode());
        assertEquals("object", json(admin.get("configuration/jsonschema/logservice/none/fields")).path("type").asText());
    }

    @Test
    void settingsAndInstancesAreChangedAndRefusedWhenInvalid() throws Exception {
        AuthClient admin = AuthClient.admin();
        try {
            admin.configure("_core", "login_title", "text", "E2E title");
            assertEquals("E2E title", json(new AuthClient().get("configuration/init")).path("login_title").asText());
            assertEquals(200, admin.send("DELETE", "configuration/_core/noinstance/settings/login_title", null).statusCode());
            assertEquals("", json(new AuthClient().get("configuration/init")).path("login_title").asText());
            // a handler puts the licensed modules of the licence back
            admin.configure("_core", "licencedModules", "json", AuthClient.JSON.readTree("{\"modules\":{\"flow\":{}}}"));
            AuthClient.eventually(() -> admin.setting("_core", "licencedModules").path("modules").isEmpty());

            assertEquals(201, admin.send("POST", "configuration/backendconnection/ds_e2e_config?instanceType=data_source", DATA_SOURCE).statusCode());
            assertEquals("******", admin.setting("backendconnection/ds_e2e_config", "password").asText());
            assertEquals(200, admin.send("POST", "configuration/backendconnection/ds_e2e_config", "[{\"name\":\"user\",\"value\":\"other\"}]").statusCode());
            assertEquals("other", admin.setting("backendconnection/ds_e2e_config", "user").asText());
            assertEquals(200, admin.send("DELETE", "configuration/backendconnection/ds_e2e_config/settings", "[{\"name\":\"user\"},{\"name\":\"url\"}]").statusCode());
            assertTrue(admin.setting("backendconnection/ds_e2e_config", "url").isNull());

            HttpResponse<String> invalid = admin.send("POST", "configuration/logservice/ls_e2e_config?instanceType=none",
                    "[{\"name\":\"fields\",\"value\":{\"parent\":{\"customer\":{\"type\":12}}}}]");
            assertEquals("400 VALIDATION_INVALID_INPUT fields: $.parent.customer.type: integer found, string expected", invalid.statusCode() + " " + error(invalid));
            assertEquals(404, admin.get("configuration/logservice/ls_e2e_config").statusCode());
        } finally {
            admin.send("DELETE", "configuration/backendconnection/ds_e2e_config", null);
        }
        assertEquals(404, admin.get("configuration/backendconnection/ds_e2e_config").statusCode());
    }

    @Test
    void aChangeTakesASnapshotWhenBackupsOnChangesAreOn() throws Exception {
        AuthClient admin = AuthClient.admin();
        String snapshots = BpcProgram.OPENSEARCH_URL + "_snapshot/bpc-backup/_all";
        try {
            admin.configure("_core", "bpcConfigurationBackup_onChanges", "boolean", true);
            int before = json(BpcProgram.get(snapshots)).path("snapshots").size();
            admin.configure("_core", "login_title", "text", "E2E backup");
            JsonNode after = json(BpcProgram.get(snapshots)).path("snapshots");
            assertEquals(before + 1, after.size(), after.toString());
            assertTrue(after.get(before).path("snapshot").asText().startsWith("core-bpc-configuration-"), after.toString());
        } finally {
            admin.send("DELETE", "configuration/_core/noinstance/settings/bpcConfigurationBackup_onChanges", null);
            admin.send("DELETE", "configuration/_core/noinstance/settings/login_title", null);
        }
    }

    @Test
    void identityProvidersAndPostgreSqlDataSourcesAreTested() throws Exception {
        AuthClient admin = AuthClient.admin();
        assertEquals(200, admin.send("POST", "configuration/test/backendconnection/idp_karaf", "{}").statusCode());
        try {
            assertEquals(201, admin.send("POST", "configuration/backendconnection/ds_e2e_pg?instanceType=data_source", DATA_SOURCE).statusCode());
            HttpResponse<String> test = admin.send("POST", "configuration/test/backendconnection/ds_e2e_pg", "{}");
            assertEquals(200, test.statusCode(), test.body());

            admin.send("POST", "configuration/backendconnection/ds_e2e_pg", "[{\"name\":\"password\",\"type\":\"password\",\"value\":\"wrong\"}]");
            AuthClient.eventually(() -> error(admin.send("POST", "configuration/test/backendconnection/ds_e2e_pg", "{}")).startsWith("CONNECTION_TEST_FAILED"));
        } finally {
            admin.send("DELETE", "configuration/backendconnection/ds_e2e_pg", null);
        }
        AuthClient.eventually(() -> !json(admin.get("status")).path("rdmsInfo").path("dataSourceNames").toString().contains("ds_e2e_pg"));
    }
}

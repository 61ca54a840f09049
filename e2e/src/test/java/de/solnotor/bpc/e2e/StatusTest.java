/*
 * End-to-end checks of what the program shows after its start: loaded modules, stored settings,
 * the Karaf identity provider and the checker threads. The tests also cover what the status
 * endpoints reveal to an admin, to an API-key user and to unauthenticated probes, and maintenance
 * mode toggled through Karaf configuration. Settings changed for a test are restored in finally so
 * the other test classes see the start state.
 */
package de.solnotor.bpc.e2e;

import static de.solnotor.bpc.e2e.AuthClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start (modules, their stored settings, the Karaf realm, the checkers), the status endpoints
 * for an admin, an API-key user and probes, and the maintenance mode switched through the core
 * bundle configuration.
 */
class StatusTest {

    @BeforeAll
    static void startProgram() {
        BpcProgram.start();
    }

    @Test
    void theStartLoadsTheModulesTheKarafRealmAndTheCheckers() throws Exception {
        JsonNode status = json(AuthClient.admin().get("status"));
        // findValuesAsText collects every id field anywhere below loadedModules, so nested module
        // entries count too.
        assertTrue(status.path("loadedModules").findValuesAsText("id").containsAll(List.of("_core", "backendconnection")), status.toString());
        assertEquals("karaf", status.path("identityProvider").asText());
        assertTrue(status.path("identityProviderClassName").asText().endsWith("JaasProvider"), status.toString());

        for (String id : new String[] {"_core_noinstance_licencedModules", "backendconnection_idp_karaf_identityProvider"}) {
            // Each stored setting is read straight from the bpc-configuration index. A found
            // document proves the start wrote it.
            String document = BpcProgram.get(BpcProgram.OPENSEARCH_URL + "bpc-configuration/_doc/" + id).body();
            assertTrue(document.contains("\"found\":true"), document);
        }
        // The checker threads are looked up by name in the thread list of the Karaf shell.
        String threads = BpcProgram.karafCommands("shell:threads --list");
        for (String checker : new String[] {"bpc-identity-provider-checker", "bpc-apikeys-checker", "bpc-system-checker"}) {
            assertTrue(threads.contains(checker), checker);
        }
    }

    @Test
    void theStatusAnswersAdminsUsersAndProbes() throws Exception {
        AuthClient admin = AuthClient.admin();
        assertTrue(json(admin.get("status")).has("activeSessions"));
        // An unauthenticated status request gets an empty body, not an error document.
        assertEquals("", new AuthClient().get("status").body());
        assertEquals(403, admin.get("status/sessions").statusCode(), "bpcadmin lacks the right getSessionStatus");

        // The current key list is saved so that finally can put it back unchanged.
        JsonNode keys = admin.setting("_core", "apiKeys");
        try {
            admin.configure("_core", "apiKeys", "json", AuthClient.JSON.readTree(
                    "[{\"name\":\"e2e status\",\"apiKey\":\"e2e-status-key-0001\",\"rights\":[\"getSessionStatus\"]}]"));
            // With only getSessionStatus, the key user sees the modules but not the session list,
            // yet may call status/sessions.
            JsonNode userView = json(new AuthClient().get("status", "X-APIKey", "e2e-status-key-0001"));
            assertTrue(userView.has("loadedModules") && !userView.has("activeSessions"), userView.toString());
            assertTrue(json(new AuthClient().get("status/sessions", "X-APIKey", "e2e-status-key-0001")).has("sessions"));
        } finally {
            admin.configure("_core", "apiKeys", "json", keys);
        }

        // These are the expected codes for each probe when called without authentication. license
        // and health answer 503 here, and the others answer 200.
        Map<String, Integer> probes = Map.of("bpc", 200, "maintenance", 200, "identity-provider", 200, "license", 503,
                "opensearch", 200, "clustermaster", 200, "health", 503);
        // forEach takes a lambda that cannot throw checked exceptions, so failures from get() are
        // rethrown unchecked.
        probes.forEach((probe, code) -> {
            try {
                assertEquals(code, new AuthClient().get("status/" + probe).statusCode(), probe);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    @Test
    void maintenanceModeSwitchesThroughTheBundleConfiguration() throws Exception {
        AuthClient anonymous = new AuthClient();
        try {
            BpcProgram.karafCommands("config:property-set -p de.solnotor.bpc.core maintenanceMode.enabled true");
            // eventually() retries because the configuration change reaches the program after the
            // command returns.
            AuthClient.eventually(() -> anonymous.get("status/maintenance").statusCode() == 503);
            assertTrue(json(anonymous.get("configuration/init")).path("maintenanceMode_enabled").asBoolean());
            // each acknowledge handler (the core module's, the lookup joins') acknowledges
            AuthClient.eventually(() -> {
                // Both handlers must have logged their acknowledgement. The class names are
                // matched with their trailing $, which marks the inner classes.
                String acknowledged = BpcProgram.karafCommands("log:display | grep \"enabled acknowledgement from module\"");
                return acknowledged.contains("CoreModule$") && acknowledged.contains("LookupJoinsManagerImpl$");
            });
        } finally {
            BpcProgram.karafCommands("config:property-set -p de.solnotor.bpc.core maintenanceMode.enabled false");
        }
        // The test ends only once the probe is back to 200, so later tests do not run in
        // maintenance mode.
        AuthClient.eventually(() -> anonymous.get("status/maintenance").statusCode() == 200);
    }
}

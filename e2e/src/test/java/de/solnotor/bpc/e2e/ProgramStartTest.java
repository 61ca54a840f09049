/*
 * Checks the running program in one test through the Karaf shell, OpenSearch index mappings and an
 * HTTP request to the program's base URL. Each assertion message carries the full command or
 * response output for diagnosis.
 */
package de.solnotor.bpc.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program starts as the README says: the bundle is Active in Karaf, its core services are
 * registered, and the managed indices exist at their current model versions.
 */
class ProgramStartTest {

    @BeforeAll
    static void startProgram() {
        BpcProgram.start();
    }

    @Test
    void startsWithItsServicesAndManagedIndices() throws Exception {
        String list = BpcProgram.karafCommands("bundle:list -s -t 0");
        // If no line ends with the bundle name, the empty string fails the state check below.
        String line = list.lines().filter(l -> l.trim().endsWith("| de.solnotor.bpc.core")).findFirst().orElse("");
        // The line must read ID | Active | ..., so any other state such as Resolved fails.
        assertTrue(line.matches("\\s*\\d+\\s*\\|\\s*Active\\s*\\|.*"), "bundle:list shows:\n" + list);

        for (String service : new String[] {"de.solnotor.bpc.api.service.OpenSearchService", "de.solnotor.bpc.api.CoreBundleConfiguration",
                "de.solnotor.bpc.api.EventManager", "de.solnotor.bpc.api.service.ErrorResponseService",
                "de.solnotor.bpc.api.service.StorageService", "de.solnotor.bpc.core.notification.NotificationManager"}) {
            String services = BpcProgram.karafCommands("service:list " + service);
            assertTrue(services.contains("BPC Core Bundle"), service + ":\n" + services);
        }

        // These numbers must be raised whenever an index model version changes.
        Map<String, Integer> modelVersions = Map.of("bpc-configuration", 25, "bpc-notification", 2, "bpc-auditlog", 2);
        for (Map.Entry<String, Integer> index : modelVersions.entrySet()) {
            String mapping = BpcProgram.get(BpcProgram.OPENSEARCH_URL + index.getKey() + "/_mapping").body();
            assertTrue(mapping.contains("\"model_version\":" + index.getValue()), index.getKey() + ": " + mapping);
        }
        assertEquals(200, BpcProgram.get(BpcProgram.BASE_URL).statusCode());
    }
}

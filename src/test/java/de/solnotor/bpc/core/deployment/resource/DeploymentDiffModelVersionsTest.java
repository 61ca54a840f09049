/*
 * Drives DeploymentEndpoint.getDeploymentData against a DeploymentManager built as a dynamic
 * proxy. The proxy is registered, together with a real ErrorResponseService, in an embedded OSGi
 * framework. It answers each system's configuration with the model version held in sourceVersion
 * or targetVersion, which diff sets just before the call, and records every migration request in
 * migratedOn. The tests then read the HTTP status, the error's name, messageKey and
 * deploymentSide, and whether a migration was requested and with which version.
 */
package de.solnotor.bpc.core.deployment.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.test.EmbeddedFramework;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The model versions of the two configurations of a deployment diff (GET deployment/diff between
 * two systems): a missing one, a newer source and a source older than the oldest supported version
 * are refused; an older source is migrated on the target. The systems are answered by a
 * DeploymentManager registered in a real OSGi framework.
 */
class DeploymentDiffModelVersionsTest {

    private static EmbeddedFramework framework;
    private static DeploymentEndpoint endpoint;
    /**
     * Model versions the proxy reports on the next call; -1 makes config leave the metadata out.
     * They are static because the proxy lambda and the tests share them.
     */
    private static int sourceVersion;
    private static int targetVersion;
    /**
     * One entry per migration request, written as side:modelVersion; cleared before each test.
     */
    private static final List<String> migratedOn = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        framework = new EmbeddedFramework();
        framework.getBundleContext().registerService(ErrorResponseService.class, new ErrorResponseServiceImpl(framework.getBundleContext()), null);
        // Only the methods the endpoint calls during a diff are answered. Any other call throws,
        // so an unexpected call fails the test instead of quietly returning null.
        framework.getBundleContext().registerService(DeploymentManager.class, (DeploymentManager) Proxy.newProxyInstance(
                DeploymentManager.class.getClassLoader(), new Class<?>[] {DeploymentManager.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getStatusOfDeploymentSystem" -> new HashMap<>(Map.of("loadedModules", List.of()));
                    // args[2] is the DeploymentSide being asked for; any side other than Source
                    // gets the target's version.
                    case "getModuleConfigurationsOfDeploymentSystem" -> config(args[2] == DeploymentSide.Source ? sourceVersion : targetVersion);
                    case "getMigrateModulesConfigFromDeploymentSystem" -> {
                        // Records the side the migration runs on and the model version of the
                        // configuration handed in as args[3]. It then answers as if that
                        // configuration had been migrated to the target's version.
                        migratedOn.add(args[2] + ":" + DeploymentEndpoint.getModelVersion((Map<String, Object>) args[3]));
                        yield config(targetVersion);
                    }
                    case "getOpenSearchIndexInfos" -> Map.of();
                    case "enrichModuleConfigurationsWithDeploymentConstraints" -> null;
                    default -> throw new UnsupportedOperationException(method.getName());
                }), null);
        // Created on the same context after both services are registered, and started before any
        // test runs.
        endpoint = new DeploymentEndpoint(framework.getBundleContext());
        endpoint.onStartup();
    }

    @AfterAll
    static void stop() throws Exception {
        endpoint.onShutdown();
        framework.close();
    }

    @BeforeEach
    void clear() {
        migratedOn.clear();
    }

    /**
     * Builds a minimal configuration: an empty module list, plus metadata.modelVersion for a
     * version of 0 or more. A negative version leaves metadata out, which the endpoint reports as
     * missing. The outer map is a HashMap so it can take the extra entry.
     */
    private static Map<String, Object> config(int modelVersion) {
        Map<String, Object> config = new HashMap<>(Map.of("modules", new ArrayList<>()));
        if (modelVersion >= 0) {
            config.put("metadata", Map.of("modelVersion", modelVersion));
        }
        return config;
    }

    /**
     * Sets the versions the proxy will report, then requests the diff between the systems 'source'
     * and 'target'.
     */
    private static Response diff(int source, int target) {
        sourceVersion = source;
        targetVersion = target;
        return endpoint.getDeploymentData("source", "target", null, null, null);
    }

    /**
     * Each row gives the source version, the target version, the expected messageKey and the
     * reported side. A source newer than the target (25 against 24) is refused with side Unknown.
     * Source 5 is refused as unsupported, while 6, in the next test, is accepted.
     */
    @ParameterizedTest
    @CsvSource({
        "-1, 25, CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION, Source",
        "25, -1, CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION, Target",
        "25, 24, CORE_ERROR_DEPLOYMENT_MODEL_VERSIONS_DIFFER, Unknown",
        "5, 25, CORE_ERROR_DEPLOYMENT_MODEL_VERSION_NOT_SUPPORTED, Source",
    })
    void unfitModelVersionsAreRefused(int source, int target, String messageKey, String side) {
        Response response = diff(source, target);

        // A refusal comes back as status 500 with the error under 'error' and its side in
        // properties.deploymentSide.
        assertEquals(500, response.getStatus());
        Map<?, ?> error = (Map<?, ?>) ((Map<?, ?>) response.getEntity()).get("error");
        assertEquals("DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR " + messageKey + " " + side,
                error.get("name") + " " + error.get("messageKey") + " " + ((Map<?, ?>) error.get("properties")).get("deploymentSide"));
        // A refused diff never reaches the migration.
        assertEquals(List.of(), migratedOn);
    }

    @Test
    void anOlderSourceIsMigratedOnTheTargetAndAnEqualOneIsNot() {
        // Source 6 under target 25: exactly one migration runs, on the target, with the source
        // configuration at version 6. Afterwards the diff's 'source' carries version 25.
        Response migrated = diff(6, 25);
        assertEquals(200, migrated.getStatus());
        assertEquals(List.of("Target:6"), migratedOn);
        assertEquals(25, DeploymentEndpoint.getModelVersion((Map<String, Object>) ((Map<?, ?>) migrated.getEntity()).get("source")));

        migratedOn.clear();
        // Equal versions need no migration.
        assertEquals(200, diff(25, 25).getStatus());
        assertEquals(List.of(), migratedOn);
    }
}

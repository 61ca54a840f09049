/*
 * Tests ErrorResponse built through a tracker on an ErrorResponseServiceImpl registered once in a
 * shared embedded framework. Each test builds a Response from an exception and reads the entity
 * map under its "error" key, checking the HTTP status, numeric code, name and the message with
 * placeholders filled. The last tests cover the fixed fallback when the service cannot be reached
 * and reading an error map back into a SystemException.
 */
package de.solnotor.bpc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.test.EmbeddedFramework;
import de.solnotor.bpc.util.MapUtil;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * ErrorResponse through the ErrorResponseService registered in a real OSGi framework: error codes
 * become HTTP statuses and the message placeholders are filled from the properties.
 */
class ErrorResponseTest {

    private static EmbeddedFramework framework;
    private static ServiceRegistration<ErrorResponseService> registration;
    private static BpcServicesTracker<ErrorResponseService> tracker;

    /**
     * One framework for the whole class is enough because the tests register no services of their
     * own; the tracker is closed before the framework in stop.
     */
    @BeforeAll
    static void start() throws Exception {
        framework = new EmbeddedFramework();
        // Registered with null properties, so it has the default ranking and is the only
        // ErrorResponseService the tracker can find.
        registration = framework.getBundleContext().registerService(ErrorResponseService.class,
                new ErrorResponseServiceImpl(framework.getBundleContext()), null);
        tracker = new BpcServicesTracker<>(framework.getBundleContext(), ErrorResponseService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        tracker.close();
        framework.close();
    }

    private static Map<?, ?> error(Response response) {
        // The entity is expected to be a map holding the details under "error"; any other shape
        // fails here with a ClassCastException.
        return (Map<?, ?>) ((Map<?, ?>) response.getEntity()).get("error");
    }

    @Test
    void errorCodesBecomeStatusesAndPlaceholdersAreFilled() {
        // ${settings} and ${moduleId} are filled from the property map built by MapUtil.mapOf, as
        // the expected message shows.
        Response response = ErrorResponse.forException(new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
                "No write access to the setting(s) ${settings} of module '${moduleId}'.", MapUtil.mapOf("settings", "a, b", "moduleId", "_core")))
                .usingTracker(tracker).build();

        // MODULE_SETTING_NO_ACCESS_RIGHT maps to 403; "code" is compared with getNumber and "name"
        // with the enum constant's name.
        assertEquals(403, response.getStatus());
        assertEquals("application/json", response.getMediaType().toString());
        assertEquals(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT.getNumber(), error(response).get("code"));
        assertEquals("MODULE_SETTING_NO_ACCESS_RIGHT", error(response).get("name"));
        assertEquals("No write access to the setting(s) a, b of module '_core'.", error(response).get("message"));

        // ModuleNotFoundException carries its own error code, which maps to 404.
        assertEquals(404, ErrorResponse.forException(new ModuleNotFoundException("flow")).usingTracker(tracker).build().getStatus());
    }

    @Test
    void otherExceptionsAreWrapped() {
        // A plain runtime exception is wrapped as UNEXPECTED with status 500 and keeps its own
        // message.
        Response unexpected = ErrorResponse.forException(new IllegalStateException("boom")).usingTracker(tracker).build();
        assertEquals(500, unexpected.getStatus());
        assertEquals("UNEXPECTED", error(unexpected).get("name"));
        assertEquals("boom", error(unexpected).get("message"));

        // UnsupportedOperationException is told apart from other runtime exceptions and mapped to
        // 503 with its own name.
        Response unsupported = ErrorResponse.forException(new UnsupportedOperationException("no")).usingTracker(tracker).build();
        assertEquals(503, unsupported.getStatus());
        assertEquals("UNSUPPORTED_OPERATION", error(unsupported).get("name"));
    }

    @Test
    void aCauseFillsTheErrorProperty() {
        // No property map is given here; ${error} is filled from the cause's message, so "bad
        // value" ends up in the text.
        Response response = ErrorResponse.forException(new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Invalid: ${error}",
                new IllegalArgumentException("bad value"))).usingTracker(tracker).build();

        assertEquals(400, response.getStatus());
        assertEquals("Invalid: bad value", error(response).get("message"));
    }

    @Test
    void withoutTheServiceAFixedResponseIsGiven() throws Exception {
        // The tracker is closed before use, so the lookup fails while the service is still
        // registered; the second close by try-with-resources must then be harmless.
        try (BpcServicesTracker<ErrorResponseService> closed = new BpcServicesTracker<>(framework.getBundleContext(), ErrorResponseService.class)) {
            closed.close();
            Response response = ErrorResponse.forException(new IllegalStateException()).usingTracker(closed).build();
            assertEquals(500, response.getStatus());
            // The fixed text and status 500 come from ErrorResponse itself, since without the
            // service it cannot format the real error.
            assertEquals("Failed to get the mandatory error response service.", error(response).get("message"));
        }
    }

    @Test
    void anErrorResponseIsReadBackWithItsErrorCode() throws Exception {
        // Round trip: asErrorResponseMap produces the error map a client would receive, and the
        // service rebuilds an exception from it.
        SystemException original = new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Setting ${name} is invalid.", MapUtil.mapOf("name", "x"));

        // The listed enum classes are where the service looks up the code; CoreErrorCode must be
        // among them for MODULE_SETTING_INVALID to resolve.
        SystemException readBack = tracker.getService().createSystemExceptionFromErrorResponse(original.asErrorResponseMap(),
                List.of(BpcErrorCode.class, CoreErrorCode.class));

        // assertSame holds because error codes are enum constants, so the very same constant must
        // be found; the message comes back already filled.
        assertSame(CoreErrorCode.MODULE_SETTING_INVALID, readBack.getErrorCode());
        assertEquals("Setting x is invalid.", readBack.getMessage());
    }
}

/*
 * start builds everything once: the framework, the core configuration with its server ID, a
 * ModuleManager proxy that returns the flow module, the FlowServiceImpl and four flow instances
 * made from the module's defaults. The HTTP server records the method, URI, body and headers of
 * each request in the volatile fields, which the tests read after every call. A path ending in
 * /slow makes the server wait 3 s before answering. The tests call the service's do methods with
 * CXF header and URI objects from the helpers, then check what arrived or which error code was
 * raised.
 */
package de.solnotor.bpc.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.core.CoreBundleConfigurationImpl;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.test.EmbeddedFramework;

import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.jaxrs.impl.UriInfoImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

/**
 * FlowServiceImpl as the start registers it, with the services it tracks (module manager and core
 * configuration) in a real framework, against flow instances made from the module's default
 * instance settings and a small HTTP server of the test. HttpProxyCall puts the host name in place
 * of 127.0.0.1, so the server listens where that name resolves. The CXF client uses the
 * URLConnection transport, as it does in the program's Karaf (a timeout is a SocketTimeoutException).
 */
class FlowServiceTest {

    private static EmbeddedFramework framework;
    private static HttpServer target;
    private static FlowModule flowModule;
    private static FlowServiceImpl flowService;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; each
     * request overwrites them.
     */
    private static volatile String lastRequest;
    private static volatile Headers lastHeaders;

    @BeforeAll
    static void start() throws Exception {
        // Set before anything builds a CXF client, and cleared again in stop.
        System.setProperty("org.apache.cxf.transport.http.forceURLConnection", "true");
        framework = new EmbeddedFramework();
        BundleContext context = framework.getBundleContext();
        CoreBundleConfigurationImpl coreBundleConfiguration = new CoreBundleConfigurationImpl(context);
        // The server ID set here is what the target later receives in X-BPC-Server-UUID.
        coreBundleConfiguration.updated(new Hashtable<>(Map.of("serverUUID", "server-1")));
        context.registerService(CoreBundleConfiguration.class, coreBundleConfiguration, null);
        // Every ModuleManager call returns the flow module when its first argument is flow, and
        // null otherwise; the lambda reads flowModule only when called, so the assignment on the
        // next line is enough.
        ModuleManager moduleManager = (ModuleManager) Proxy.newProxyInstance(FlowServiceTest.class.getClassLoader(),
                new Class<?>[] {ModuleManager.class}, (proxy, method, args) -> args != null && "flow".equals(args[0]) ? flowModule : null);
        flowModule = new FlowModule(moduleManager);
        flowModule.setModuleBundle(context.getBundle());
        context.registerService(ModuleManager.class, moduleManager, null);
        // Both services are registered before FlowServiceImpl is built with the context through
        // which it tracks them.
        flowService = new FlowServiceImpl(context);

        // Binds to where the local host name resolves, and port 0 lets the system pick a free
        // port.
        target = HttpServer.create(new InetSocketAddress(InetAddress.getByName(InetAddress.getLocalHost().getHostName()), 0), 0);
        target.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
            lastHeaders = exchange.getRequestHeaders();
            // Waits 3 s, past the connectionTimeout of 1 that the slow flow sets, so that call
            // times out.
            if (exchange.getRequestURI().getPath().endsWith("/slow")) {
                sleep(3000);
            }
            byte[] answer = ("answer to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Target", "yes");
            // Status 201 and the X-Target header let the tests check that the target's status and
            // headers come back unchanged.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        target.start();
        // The base ends in /base/, against which forwarded paths are joined and checked.
        String base = "http://127.0.0.1:" + target.getAddress().getPort() + "/base/";
        // full turns on every option the first test checks: basic auth, dropping X-Drop, stripping
        // the session cookie and adding the session JWT.
        createFlow("full", Map.of("connectionBaseUrl", base, "connectionUsername", "flowuser", "connectionPassword", "secret",
                "httpHeaderFilter", List.of("X-Drop"), "filterSessionCookie", true, "injectSessionJwt", true));
        // plain has only the base URL, so none of those header changes apply.
        createFlow("plain", Map.of("connectionBaseUrl", base));
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes right after its port is taken, leaving the refused flow pointing
            // at a port with no listener.
            createFlow("refused", Map.of("connectionBaseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/"));
        }
        createFlow("slow", Map.of("connectionBaseUrl", base, "connectionTimeout", 1));
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared so that the property does not carry into later test classes in the same JVM.
        System.clearProperty("org.apache.cxf.transport.http.forceURLConnection");
        target.stop(0);
        flowService.shutdownService();
        framework.close();
    }

    @Test
    void forwardsEachMethodWithAuthFilteredHeadersAndSessionAndReturnsTheTargetAnswer() throws Exception {
        // The session ID matches the BPCSESSION cookie below, which the full flow must strip while
        // keeping the other cookie.
        UserSession session = UserSessionImpl.UserSessionImplBuilder.newInstance().withSessionId("sess-42").withLoginName("anna").build();
        // x-drop in lower case is still dropped, so the header filter ignores case.
        HttpHeaders headers = headers(Map.of("X-Keep", "kept", "x-drop", "dropped", "Cookie", "BPCSESSION=sess-42; theme=dark",
                "Content-Type", "text/plain"));
        byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
        // Every method sends the same path, query and headers; lastRequest is checked after each
        // call, the headers only after the last.
        for (String method : List.of("GET", "POST", "PUT", "DELETE")) {
            Response response = switch (method) {
                // items/ and /7 are joined with a single slash, and the query is forwarded still
                // encoded, as b=x%20y.
                case "GET" -> flowService.doGet("full", "items/", "/7", uriInfo("a=1&b=x%20y"), headers, session);
                case "POST" -> flowService.doPost("full", "items/", "/7", uriInfo("a=1&b=x%20y"), headers, session, body);
                case "PUT" -> flowService.doPut("full", "items/", "/7", uriInfo("a=1&b=x%20y"), headers, session, body);
                default -> flowService.doDelete("full", "items/", "/7", uriInfo("a=1&b=x%20y"), headers, session);
            };
            // Only POST and PUT send the body; for GET and DELETE the recorded request ends in a
            // space.
            String sentBody = method.startsWith("P") ? "payload" : "";
            assertEquals(method + " /base/items/7?a=1&b=x%20y " + sentBody, lastRequest);
            assertEquals(201, response.getStatus());
            assertEquals("yes", response.getHeaderString("X-Target"));
            // The entity is the target's response stream, read here as text.
            assertEquals("answer to " + method, new String(((InputStream) response.getEntity()).readAllBytes(), StandardCharsets.UTF_8));
        }
        // Basic auth is built from the flow's configured user name and password.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("flowuser:secret".getBytes(StandardCharsets.UTF_8)), lastHeaders.getFirst("Authorization"));
        assertEquals("kept", lastHeaders.getFirst("X-Keep"));
        assertNull(lastHeaders.getFirst("X-Drop"));
        assertEquals("server-1", lastHeaders.getFirst("X-BPC-Server-UUID"));
        String cookie = lastHeaders.getFirst("Cookie");
        // Only the BPCSESSION cookie is removed; theme=dark is kept.
        assertTrue(cookie.contains("theme=dark") && !cookie.contains("sess-42"), cookie);
        // The JWT is unsigned, and its bpcUserSession claim carries the session as JSON, including
        // the login name.
        String sessionClaim = PlainJWT.parse(lastHeaders.getFirst("X-Bpc-Session")).getJWTClaimsSet().getStringClaim("bpcUserSession");
        assertTrue(sessionClaim.contains("\"anna\""), sessionClaim);

        // With null path part and URI info no query is added, and empty headers show that the body
        // is sent without a Content-Type.
        flowService.doPut("plain", "items", null, null, headers(Map.of()), session, body);
        assertEquals("PUT /base/items payload", lastRequest, "a body without content type");
        flowService.doGet("plain", "items", null, null, headers, session);
        assertEquals("GET /base/items ", lastRequest);
        // plain adds neither auth nor the session JWT, and it keeps both X-Drop and the session
        // cookie.
        assertNull(lastHeaders.getFirst("Authorization"));
        assertNull(lastHeaders.getFirst("X-Bpc-Session"));
        assertEquals("dropped", lastHeaders.getFirst("X-Drop"));
        assertTrue(lastHeaders.getFirst("Cookie").contains("sess-42"));
    }

    @Test
    void refusesPathsAboveTheBaseUrlAndReportsUnreachableTargets() {
        UserSession session = UserSessionImpl.UserSessionImplBuilder.newInstance().withSessionId("sess-1").build();
        HttpHeaders headers = headers(Map.of());
        // Reset so that the next check shows the refused call never reached the server.
        lastRequest = null;
        // items/../.. resolves above /base/ and is refused with 403 before any request is made.
        assertError(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, 403,
                assertThrows(HttpProxyException.class, () -> flowService.doGet("full", "items/../..", "/secret", null, headers, session)));
        assertNull(lastRequest);
        // Nothing listens on the refused flow's port, which maps to 503.
        assertError(CoreErrorCode.HTTPPROXY_CONNECTION_REFUSED, 503,
                assertThrows(HttpProxyException.class, () -> flowService.doGet("refused", "x", null, null, headers, session)));
        // The target answers only after the flow's timeout has passed, which maps to 504.
        assertError(CoreErrorCode.HTTPPROXY_CONNECTION_TIMEOUT, 504,
                assertThrows(HttpProxyException.class, () -> flowService.doGet("slow", "slow", null, null, headers, session)));
    }

    /**
     * Checks the error code and the HTTP status carried by that code, not a status on the
     * exception.
     */
    private static void assertError(CoreErrorCode expected, int status, HttpProxyException ex) {
        assertEquals(expected, ex.getErrorCode());
        assertEquals(status, expected.getResponseStatus().getStatusCode());
    }

    /**
     * Starts from the default instance configuration, so every setting not named keeps its
     * default.
     */
    private static void createFlow(String id, Map<String, Object> values) throws Exception {
        ModuleConfiguration configuration = flowModule.getDefaultInstanceConfiguration();
        values.forEach((name, value) -> configuration.getSetting(name).setValue(value));
        flowModule.createModuleInstance(id, null, configuration);
    }

    private static HttpHeaders headers(Map<String, String> headers) {
        // A case-insensitive map, like HTTP header names, so a lookup finds any spelling.
        Map<String, List<String>> protocolHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((name, value) -> protocolHeaders.put(name, List.of(value)));
        Message message = new MessageImpl();
        message.put(Message.PROTOCOL_HEADERS, protocolHeaders);
        return new HttpHeadersImpl(message);
    }

    /**
     * Only the raw query string is set, and UriInfoImpl reads it from the message.
     */
    private static UriInfo uriInfo(String query) {
        Message message = new MessageImpl();
        message.put(Message.QUERY_STRING, query);
        return new UriInfoImpl(message, null);
    }

    /**
     * Restores the interrupt flag, since the handler cannot throw InterruptedException.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Starts a second instance of the program on other ports against the same OpenSearch, then runs
 * four tests in a fixed order: the master role, each server serving the other's status, a
 * configuration change reaching the other server, a document in a joined index reaching the
 * master, and failover. The static `second` and `secondUrl` are set once in the setup and shared
 * by all tests. The order matters because test 4 restarts the core bundle and stops the second
 * instance. Program calls go through Admin, which signs in per server and sends the CSRF token.
 * Raw OpenSearch calls go through openSearch, and all waiting polls every 500 ms through
 * awaitQuietly.
 */
package de.solnotor.bpc.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The servers of one OpenSearch coordinate through the os-bpc-plugin (stand-in): the program of
 * this run and a second start of it on other ports and the same OpenSearch, started and stopped
 * by this class. The program of this run is master again when the class ends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpenSearchPluginTest {

    /**
     * Stays 0 until freeInstance returns, and stopSecondServer treats 0 as nothing to stop.
     */
    private static int second;
    private static String secondUrl;

    @BeforeAll
    static void startSecondServer() {
        BpcProgram.start();
        second = BpcProgram.freeInstance();
        secondUrl = BpcProgram.baseUrl(second);
        // Both servers now share one OpenSearch, so they see each other and only one may answer
        // 200 on clustermaster.
        BpcProgram.startInstance(second, BpcProgram.OPENSEARCH_INSTANCE);
    }

    @AfterAll
    static void stopSecondServer() throws Exception {
        if (second == 0) {
            return;
        }
        // Waiting for the first server's clustermaster status afterwards leaves it master for the
        // test classes that run after this one.
        BpcProgram.stopInstance(second, BpcProgram.OPENSEARCH_INSTANCE);
        awaitStatus(BpcProgram.BASE_URL + "bpc-core/status/clustermaster", 200);
    }

    @Test
    @Order(1)
    void firstServerIsMasterAndEachServesTheOthersStatus() throws Exception {
        // After the second server joins, the first may need time to hold or regain the master
        // role, so this polls for up to 60 s rather than asserting once.
        awaitStatus(BpcProgram.BASE_URL + "bpc-core/status/clustermaster", 200);
        // A server that is not master answers 503 on this endpoint.
        assertEquals(503, BpcProgram.get(secondUrl + "bpc-core/status/clustermaster").statusCode());

        Admin first = new Admin(BpcProgram.BASE_URL);
        Admin other = new Admin(secondUrl);
        String firstStatus = first.call("GET", "bpc-core/status", null).body();
        String otherStatus = other.call("GET", "bpc-core/status", null).body();
        // Both UUIDs come from the first server's status, which lists every connected server. The
        // first must be flagged masterServer true and the second false.
        String firstUUID = serverUUID(firstStatus, BpcProgram.BASE_URL, "true");
        String otherUUID = serverUUID(firstStatus, secondUrl, "false");
        // The pattern stops at the first closing brace, so it only sees the flat fields of the
        // plugin status object.
        Matcher pluginStatus = Pattern.compile("\"openSearchBpcPluginStatus\"\\s*:\\s*\\{[^}]*").matcher(firstStatus);
        assertTrue(pluginStatus.find(), firstStatus);
        assertEquals("CONNECTED", find(pluginStatus.group(), "websocket"));
        assertEquals("ACCESSIBLE", find(pluginStatus.group(), "plugin"));

        // Each server fetches the other's status through its own endpoint. Its JVM start time must
        // agree with the other's own report within 1000 ms, since jvmUptime is computed at each
        // call.
        String otherViaFirst = first.call("GET", "bpc-core/status/server/" + otherUUID, null).body();
        assertTrue(Math.abs(startedAt(otherStatus) - startedAt(otherViaFirst)) < 1000, otherViaFirst);
        String firstViaOther = other.call("GET", "bpc-core/status/server/" + firstUUID, null).body();
        assertTrue(Math.abs(startedAt(firstStatus) - startedAt(firstViaOther)) < 1000, firstViaOther);
    }

    @Test
    @Order(2)
    void configurationChangeReachesTheOtherServer() throws Exception {
        Admin first = new Admin(BpcProgram.BASE_URL);
        Admin other = new Admin(secondUrl);
        // The nanoTime suffix makes the value unique to this run, so a value left from an earlier
        // run cannot satisfy the wait.
        String value = "broadcast-" + System.nanoTime();
        try {
            assertEquals(200, first.call("POST", "bpc-core/configuration/_core", headerDescription(value)).statusCode());
            await(() -> other.call("GET", "bpc-core/configuration/_core", null).body().contains("\"" + value + "\""), "the change on the other server");
        } finally {
            // Resetting in finally clears the description even if the broadcast never arrived.
            first.call("POST", "bpc-core/configuration/_core", headerDescription(""));
        }
    }

    @Test
    @Order(3)
    void documentInFilteredIndexReachesTheMaster() throws Exception {
        Admin first = new Admin(BpcProgram.BASE_URL);
        String parent = BpcProgram.OPENSEARCH_URL + "e2e-plugin-parent";
        String lookup = BpcProgram.OPENSEARCH_URL + "e2e-plugin-lookup";
        String instance = "bpc-core/configuration/logservice/e2eplugin";
        try {
            // a log service instance whose lookup join makes the master register a filter for the lookup index
            assertTrue(first.call("POST", instance + "?instanceType=noinstance", "[{\"name\":\"openSearch\",\"type\":\"json\",\"value\":"
                    + "{\"parent\":{\"index\":\"e2e-plugin-parent\"}}},{\"name\":\"joins\",\"type\":\"json\",\"value\":"
                    + "[{\"key\":\"customer\",\"lookup\":\"e2e-plugin-lookup/id\"}]}]").statusCode() < 300);
            // Document p1 carries customer c1, the key the join looks up by id, and refresh=true
            // makes it readable at once. Each round of the wait below rewrites c1, polls p1 for up
            // to 5 s and sleeps 0.5 s. That gives about ten rounds within the 60 s limit.
            assertTrue(openSearch("PUT", parent + "/_doc/p1?refresh=true", "{\"processid\":1,\"customer\":\"c1\"}").statusCode() < 300);
            // written until the filter is registered; the master's refresh of the join shows the event
            await(() -> openSearch("PUT", lookup + "/_doc/c1?refresh=true", "{\"id\":\"c1\",\"name\":\"ACME\"}").statusCode() < 300
                    && awaitQuietly(() -> BpcProgram.get(parent + "/_doc/p1").body().contains("\"customer_name\":\"ACME\""), 5),
                    "the joined field");
        } finally {
            // Both deletes run in finally so a failed wait leaves no instance or index behind. The
            // comma joins both indices in one OpenSearch call.
            first.call("DELETE", instance, null);
            openSearch("DELETE", parent + "," + lookup, null);
        }
    }

    @Test
    @Order(4)
    void otherServerBecomesMasterWhenTheMasterStops() throws Exception {
        // Restarting the core bundle drops the first server out of the cluster for a while, so the
        // second must take over the master role.
        BpcProgram.karafCommands("bundle:restart de.solnotor.bpc.core");
        awaitStatus(secondUrl + "bpc-core/status/clustermaster", 200);
        // A 200 from init shows the restarted first server is serving again, and it must now come
        // back as a non-master with 503.
        awaitStatus(BpcProgram.BASE_URL + "bpc-core/configuration/init", 200);
        assertEquals(503, BpcProgram.get(BpcProgram.BASE_URL + "bpc-core/status/clustermaster").statusCode());

        // Stopping the second server hands the master role back to the first, as the class
        // promises.
        BpcProgram.stopInstance(second, BpcProgram.OPENSEARCH_INSTANCE);
        awaitStatus(BpcProgram.BASE_URL + "bpc-core/status/clustermaster", 200);
    }

    /**
     * The value is inserted unescaped, so it must not contain quotes or backslashes. Both callers
     * pass digits after a prefix, or an empty string.
     */
    private static String headerDescription(String value) {
        return "[{\"name\":\"moduleHeader_description\",\"type\":\"text\",\"value\":\"" + value + "\"}]";
    }

    /** The UUID of the connected server listening on the port of baseUrl, which is master or not. */
    private static String serverUUID(String status, String baseUrl, String master) {
        // The port is compared as a string because the status reports serverHttpPort in quotes.
        String port = URI.create(baseUrl).getPort() + "";
        // serverUUID, serverHttpPort and masterServer must appear in this order inside one object,
        // because [^}]* never crosses a closing brace.
        Matcher matcher = Pattern.compile("\"serverUUID\"\\s*:\\s*\"([^\"]+)\"[^}]*\"serverHttpPort\"\\s*:\\s*\"" + port
                + "\"[^}]*\"masterServer\"\\s*:\\s*" + master).matcher(status);
        assertTrue(matcher.find(), "server on port " + port + " (master " + master + ") in " + status);
        return matcher.group(1);
    }

    /** The start of the server's JVM (computed at each call, so it varies by a millisecond or so). */
    private static long startedAt(String status) {
        // jvmUptime holds an ISO-8601 instant, which is parsed to epoch milliseconds.
        return Instant.parse(find(status, "jvmUptime")).toEpochMilli();
    }

    private static String find(String json, String name) {
        // Only string-valued fields match, and the first occurrence wins.
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(matcher.find(), name + " in " + json);
        return matcher.group(1);
    }

    private static HttpResponse<String> openSearch(String method, String url, String json) throws Exception {
        HttpRequest.BodyPublisher body = json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json);
        // A fresh client without cookies is used per call, so no program session is sent to
        // OpenSearch.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(method, body).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void awaitStatus(String url, int status) throws Exception {
        await(() -> BpcProgram.get(url).statusCode() == status, status + " from " + url);
    }

    private static void await(Check check, String what) throws Exception {
        assertTrue(awaitQuietly(check, 60), "no " + what + " within 60 s");
    }

    private static boolean awaitQuietly(Check check, int seconds) throws Exception {
        // The check runs before each 500 ms sleep, so a condition that already holds returns at
        // once. An exception from the check is not caught and ends the wait.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (check.holds()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike a Supplier, a Check may throw, so lambdas can send HTTP requests directly.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /** bpcadmin signed in at one server: its session cookie and CSRF token. */
    private static final class Admin {

        private final String baseUrl;
        /**
         * The cookie manager keeps the session cookie from the sign-in for every later call of the
         * same Admin, so each server needs its own Admin.
         */
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();
        private final String csrfToken;

        Admin(String baseUrl) throws Exception {
            this.baseUrl = baseUrl;
            HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(baseUrl + "bpc-core/authentication"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("username=bpcadmin&password=BpcAdmin1")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, login.statusCode(), login.body());
            // The token is read from the sign-in response body and sent as a header on every call.
            csrfToken = find(login.body(), "X-Csrf-Token");
        }

        HttpResponse<String> call(String method, String path, String json) throws Exception {
            HttpRequest.BodyPublisher body = json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json);
            // Each request may take up to 60 s before it times out.
            return http.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(60)).header("X-Csrf-Token", csrfToken)
                    .header("Content-Type", "application/json").method(method, body).build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}

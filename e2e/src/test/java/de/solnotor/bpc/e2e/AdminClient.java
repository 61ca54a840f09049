package de.solnotor.bpc.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * bpcadmin signed in at the program (session cookie and CSRF token), with JSON calls to its REST
 * base URL and to the OpenSearch stand-in, and a wait for a condition.
 */
final class AdminClient {

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();
    private final String csrfToken;

    AdminClient() throws Exception {
        HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(BpcProgram.BASE_URL + "bpc-core/authentication"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=bpcadmin&password=BpcAdmin1")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, login.statusCode(), login.body());
        Matcher token = Pattern.compile("\"X-Csrf-Token\"\\s*:\\s*\"([^\"]+)\"").matcher(login.body());
        assertTrue(token.find(), login.body());
        csrfToken = token.group(1);
    }

    /** A call to the REST base URL of the program. */
    HttpResponse<String> call(String method, String path, String json) throws Exception {
        return send(method, BpcProgram.BASE_URL + path, json);
    }

    /** A call to the OpenSearch stand-in. */
    HttpResponse<String> openSearch(String method, String path, String json) throws Exception {
        return send(method, BpcProgram.OPENSEARCH_URL + path, json);
    }

    private HttpResponse<String> send(String method, String url, String json) throws Exception {
        HttpRequest.BodyPublisher body = json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json);
        return http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).header("X-Csrf-Token", csrfToken)
                .header("Content-Type", "application/json").method(method, body).build(), HttpResponse.BodyHandlers.ofString());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to 60 s for the check to hold. */
    static void await(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (check.holds()) {
                return;
            }
        }
        throw new AssertionError("no " + what + " within 60 s");
    }
}

package de.solnotor.bpc.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * A browser-like client of the program's bpc-core endpoints: its own cookie jar, and the CSRF
 * token of its last sign-in sent with every request. Also switches the identity provider of the
 * program and puts the Karaf one back.
 */
final class AuthClient {

    static final String CORE = BpcProgram.BASE_URL + "bpc-core/";
    static final ObjectMapper JSON = new ObjectMapper();

    final CookieManager cookies = new CookieManager();
    final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).connectTimeout(Duration.ofSeconds(10)).build();
    String csrfToken;

    /** A client signed in as bpcadmin through the Karaf realm. */
    static AuthClient admin() throws Exception {
        AuthClient client = new AuthClient();
        assertEquals(200, client.signIn("bpcadmin", "BpcAdmin1").statusCode());
        return client;
    }

    /** POST authentication with the form; keeps the CSRF token of the session it answers. */
    HttpResponse<String> signIn(String user, String password, String... headers) throws Exception {
        return keepToken(send("POST", "authentication", form(Map.of("username", user, "password", password)), headers));
    }

    /** Takes the CSRF token of a session answer (200). */
    HttpResponse<String> keepToken(HttpResponse<String> response) throws Exception {
        if (response.statusCode() == 200) {
            csrfToken = json(response).path("customData").path("X-Csrf-Token").asText(null);
        }
        return response;
    }

    /**
     * A request to bpc-core (path relative to it, or a full URL); a body starting with [ or { is
     * sent as JSON, any other as a form. Headers are name, value pairs.
     */
    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : CORE + path))
                .timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", body.startsWith("[") || body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        }
        if (csrfToken != null) {
            request.header("X-Csrf-Token", csrfToken);
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, headers);
    }

    /** Sets settings (name, type, value) of a module or module instance, e.g. "_core". */
    void configure(String moduleOrInstance, Object... nameTypeValue) throws Exception {
        StringBuilder settings = new StringBuilder("[");
        for (int i = 0; i < nameTypeValue.length; i += 3) {
            Map<String, Object> setting = new LinkedHashMap<>(Map.of("name", nameTypeValue[i], "type", nameTypeValue[i + 1]));
            setting.put("value", nameTypeValue[i + 2]);
            settings.append(i == 0 ? "" : ",").append(JSON.writeValueAsString(setting));
        }
        String path = moduleOrInstance.startsWith("_") ? moduleOrInstance : "backendconnection/" + moduleOrInstance + "?instanceType=identity_provider";
        HttpResponse<String> response = send("POST", "configuration/" + path, settings.append("]").toString());
        // 201 when it created the instance
        assertEquals(2, response.statusCode() / 100, response.body());
    }

    /** The value of a setting of a module or instance, e.g. "_core" or "backendconnection/idp_karaf". */
    JsonNode setting(String moduleOrInstance, String name) throws Exception {
        for (JsonNode setting : json(get("configuration/" + moduleOrInstance)).path("settings")) {
            if (name.equals(setting.path("name").asText())) {
                return setting.path("value");
            }
        }
        return null;
    }

    /** Makes the backend connection instance the identity provider (applied shortly after). */
    void useIdentityProvider(String instanceId) throws Exception {
        configure("_core", "identityProviderBackendConnection", "text", instanceId);
    }

    /**
     * Puts the identity provider idp_karaf back whatever the current one is: forces the local one
     * for a moment (Karaf configuration de.solnotor.bpc.core), signs in as bpcadmin, sets it and
     * deletes the given instance.
     */
    static void restoreKarafIdentityProvider(String instanceToDelete) throws Exception {
        AuthClient admin = new AuthClient();
        BpcProgram.karafCommands("config:property-set -p de.solnotor.bpc.core forceLocalIdentityProvider.enabled true");
        try {
            eventually(() -> admin.signIn("bpcadmin", "BpcAdmin1").statusCode() == 200);
            admin.useIdentityProvider("idp_karaf");
            admin.send("DELETE", "configuration/backendconnection/" + instanceToDelete, null);
        } finally {
            BpcProgram.karafCommands("config:property-delete -p de.solnotor.bpc.core forceLocalIdentityProvider.enabled");
        }
        eventually(() -> "karaf".equals(json(admin.get("status")).path("identityProvider").asText()));
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body().isEmpty() ? "{}" : response.body());
    }

    static String form(Map<String, String> fields) {
        return fields.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** The error name of an error answer, e.g. AUTHENTICATION_LOGIN_FAILED. */
    static String error(HttpResponse<String> response) throws Exception {
        return json(response).path("error").path("name").asText() + " " + json(response).path("error").path("message").asText();
    }

    /** Waits up to 20 s for the condition. */
    static void eventually(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 40; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("condition not met within 20 s");
    }

    static List<String> names(JsonNode array) {
        return array.findValuesAsText("name");
    }
}

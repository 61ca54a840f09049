package de.solnotor.bpc.e2e;

import static de.solnotor.bpc.e2e.AuthClient.error;
import static de.solnotor.bpc.e2e.AuthClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A key of the _core setting apiKeys signs a request in through the header X-APIKey; an inactive
 * or expired key is refused.
 */
class ApiKeyTest {

    @BeforeAll
    static void startProgram() {
        BpcProgram.start();
    }

    @Test
    void configuredKeySignsInAndInactiveOrExpiredKeysAreRefused() throws Exception {
        AuthClient admin = AuthClient.admin();
        JsonNode keys = admin.setting("_core", "apiKeys");
        try {
            admin.configure("_core", "apiKeys", "json", AuthClient.JSON.readTree("["
                    + "{\"name\":\"e2e reporting\",\"apiKey\":\"e2e-key-valid-0001\",\"roles\":[\"bpcadmin\"]},"
                    + "{\"name\":\"e2e off\",\"apiKey\":\"e2e-key-off-0002\",\"active\":false},"
                    + "{\"name\":\"e2e old\",\"apiKey\":\"e2e-key-old-0003\",\"expirationDate\":\"2001-01-31\"}]"));

            HttpResponse<String> valid = new AuthClient().get("status", "X-APIKey", "e2e-key-valid-0001");
            assertEquals(200, valid.statusCode());
            assertEquals("karaf", json(valid).path("identityProvider").asText(), "the admin view of the status: " + valid.body());

            HttpResponse<String> inactive = new AuthClient().get("authentication", "X-APIKey", "e2e-key-off-0002");
            assertEquals("401 AUTHENTICATION_APIKEY_PROBLEM CORE_ERROR_APIKEY_NOT_ACTIVE", inactive.statusCode() + " " + error(inactive));
            HttpResponse<String> expired = new AuthClient().get("authentication", "X-APIKey", "e2e-key-old-0003");
            assertEquals("401 AUTHENTICATION_APIKEY_PROBLEM CORE_ERROR_APIKEY_IS_EXPIRED", expired.statusCode() + " " + error(expired));
        } finally {
            admin.configure("_core", "apiKeys", "json", keys);
        }
    }
}

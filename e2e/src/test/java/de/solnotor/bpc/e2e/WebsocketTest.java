/*
 * Runs end-to-end tests against a started BPC program over its websocket endpoint. connect opens a
 * socket with a given HttpClient and feeds each complete text message, plus a "closed" marker,
 * into a queue. next drains that queue until a wanted topic arrives. The first test checks that a
 * cookieless handshake is refused and that a setting change and the maintenance-mode toggle reach
 * a signed-in client. The second checks that open sockets show up in the session status and that
 * signing out closes them. Every server-side change a test makes is undone in a finally block.
 */
package de.solnotor.bpc.e2e;

import static de.solnotor.bpc.e2e.AuthClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The browsers' websocket at /bpc-websocket: only a signed-in client connects, and it receives the
 * BPC events (a configuration change, the maintenance-mode switch); the session lists count the
 * open connections, and signing out closes them.
 */
class WebsocketTest {

    private static final String URL = BpcProgram.BASE_URL.replace("http:", "ws:").replace("/cxf/", "/bpc-websocket");

    @BeforeAll
    static void startProgram() {
        // Runs once before any test, since every connect and REST call targets this program.
        BpcProgram.start();
    }

    /** Connects with the client's cookies; the queue gets each message received, and "closed" at the close. */
    private static BlockingQueue<String> connect(HttpClient http) throws Exception {
        // The listener runs on the client's threads while the test thread waits on this queue, so
        // a blocking thread-safe queue hands the messages over.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // A text message can arrive in several fragments, so the parts are gathered here until the
        // call that has last set to true.
        StringBuilder text = new StringBuilder();
        http.newWebSocketBuilder().buildAsync(URI.create(URL), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    received.add(text.toString());
                    // Clearing the buffer after queuing keeps the next message from starting with
                    // the tail of this one.
                    text.setLength(0);
                }
                // The client delivers only as many messages as were requested, so asking for one
                // more after each fragment keeps messages flowing; without it the listener would
                // stall after the first call.
                webSocket.request(1);
                // Returning null signals that the data may be reclaimed at once, which is fine
                // because it was already copied into the builder.
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                // Queuing the marker lets a test wait for the server's close with next(queue,
                // "closed").
                received.add("closed");
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        return received;
    }

    /** The next message of the topic (or "closed"), skipping others, within 20 s. */
    private static JsonNode next(BlockingQueue<String> received, String topic) throws Exception {
        // The deadline is fixed before the loop, so messages on other topics cannot stretch the
        // total wait past 20 s.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end;) {
            // Polls only for the time that remains, and gets null once it runs out.
            String message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Only real messages are parsed; a timeout and the close marker stay null.
            JsonNode json = message == null || message.equals("closed") ? null : AuthClient.JSON.readTree(message);
            // Matches either the literal "closed" (returning null) or a JSON message whose "topic"
            // field equals the topic; every other message is dropped.
            if (topic.equals(message) || json != null && topic.equals(json.path("topic").asText())) {
                return json;
            }
        }
        throw new AssertionError("no " + topic + " within 20 s");
    }

    @Test
    void aSignedInClientReceivesConfigurationChangesAndTheMaintenanceModeOthersAreRefused() throws Exception {
        // A fresh client has no session cookie; the handshake failure reaches the caller wrapped
        // in an ExecutionException from get.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> connect(HttpClient.newHttpClient()));
        assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());

        AuthClient admin = AuthClient.admin();
        BlockingQueue<String> received = connect(admin.http);
        try {
            // Changing a setting should make the server broadcast a moduleUpdated event; the
            // finally block deletes the setting even if an assertion fails.
            admin.configure("_core", "login_title", "text", "E2E websocket");
            JsonNode change = next(received, "de/solnotor/bpc/core/Configuration/moduleUpdated");
            assertEquals("_core", change.path("properties").path("moduleId").asText(), change.toString());
            // The event's properties carry the changed settings as an array, and the first entry
            // holds the value just written.
            assertEquals("E2E websocket", change.path("properties").path("setting").get(0).path("value").asText(), change.toString());
        } finally {
            admin.send("DELETE", "configuration/_core/noinstance/settings/login_title", null);
        }
        try {
            // The maintenance mode is switched through a Karaf config command, and the finally
            // block always switches it back so later tests are not left in maintenance mode.
            BpcProgram.karafCommands("config:property-set -p de.solnotor.bpc.core maintenanceMode.enabled true");
            assertTrue(next(received, "de/solnotor/bpc/core/maintenanceMode").path("properties").path("enabled").asBoolean());
        } finally {
            BpcProgram.karafCommands("config:property-set -p de.solnotor.bpc.core maintenanceMode.enabled false");
        }
        // Switching back must produce a second maintenanceMode event, this time with enabled set
        // to false.
        assertEquals("false", next(received, "de/solnotor/bpc/core/maintenanceMode").path("properties").path("enabled").asText());
    }

    @Test
    void theSessionListsCountOpenWebsocketsAndSigningOutClosesThem() throws Exception {
        AuthClient admin = AuthClient.admin();
        // Both sockets use the admin client's cookies, so they belong to the same session.
        BlockingQueue<String> first = connect(admin.http);
        BlockingQueue<String> second = connect(admin.http);
        // Expects the first listed session to count exactly the two sockets opened above.
        assertEquals(2, json(admin.get("status")).path("activeSessions").path("sessions").get(0).path("openWebsockets").asInt());

        // The current API keys are saved so that the finally block can restore them exactly.
        JsonNode keys = admin.setting("_core", "apiKeys");
        try {
            admin.configure("_core", "apiKeys", "json", AuthClient.JSON.readTree(
                    "[{\"name\":\"e2e websocket\",\"apiKey\":\"e2e-websocket-key-01\",\"rights\":[\"getSessionStatus\"]}]"));
            // A new client without cookies, authenticated only by the X-APIKey header with the
            // getSessionStatus right, must see the same count.
            JsonNode sessions = json(new AuthClient().get("status/sessions", "X-APIKey", "e2e-websocket-key-01")).path("sessions");
            assertEquals(2, sessions.get(0).path("openWebsockets").asInt(), sessions.toString());
        } finally {
            admin.configure("_core", "apiKeys", "json", keys);
        }

        // Signing out must close every socket of the session, so each queue has to receive its
        // "closed" marker within 20 s.
        assertEquals(200, admin.send("DELETE", "authentication", null).statusCode());
        next(first, "closed");
        next(second, "closed");
    }
}

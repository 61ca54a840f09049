/*
 * End-to-end checks of the store items of bpc-storage over HTTP, and of store backups. Each test
 * uses its own store, formed from STORE plus a letter. Items are built by item() as JSON text,
 * created by create(), whose response body is the new item's id, and read through ok() and
 * names(). The restriction test adds an API key with a role to the _core apiKeys setting and
 * restores the old list in finally. The backup test sends job actions over the plugin websocket
 * and counts snapshots in the bpc-backup repository.
 */
package de.solnotor.bpc.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Store items over HTTP (server bpc-storage): create (the store's index is made behind the alias
 * bpc-store-&lt;storeId&gt; on the first write), read one and a page, update or create, delete; the
 * item's restrictions decide what a second identity (an API key of the _core setting apiKeys) may
 * read and change. The backup job actions that the os-bpc-plugin stand-in relays snapshot a store.
 */
class StorageTest {

    /**
     * The id includes the time of the run, so the stores and aliases of earlier runs never collide
     * with this one.
     */
    private static final String STORE_ID = "e2e" + System.currentTimeMillis();
    private static final String STORE = BpcProgram.BASE_URL + "bpc-storage/storage/store/" + STORE_ID;
    /**
     * This restriction limits reading or writing to the user bpcadmin.
     */
    private static final String ADMIN = "{\"user\":\"bpcadmin\"}";
    private static final String PLUGIN_URL = "ws://127.0.0.1:" + (9399 + BpcProgram.OPENSEARCH_INSTANCE) + "/os-bpc-plugin";

    @BeforeAll
    static void startProgram() {
        BpcProgram.start();
    }

    @Test
    void itemsAreCreatedReadPagedUpdatedAndDeleted() throws Exception {
        String store = STORE + "a";
        AuthClient admin = AuthClient.admin();
        // The response body is the new item's id, used in the URLs below. The last argument adds
        // the custom field colour.
        String alpha = create(admin, store, item("alpha", "{\"n\":1}", "true", ADMIN, ADMIN, ",\"colour\":\"red\""));
        create(admin, store, item("beta", "{\"n\":2}", "false", ADMIN, ADMIN, ""));
        // The alias is checked straight in OpenSearch. It exists only because the first write made
        // the store's index.
        assertEquals(200, BpcProgram.get(BpcProgram.OPENSEARCH_URL + "_alias/bpc-store-" + STORE_ID + "a").statusCode());

        JsonNode read = ok(admin.get(store + "/" + alpha));
        assertEquals(1, read.at("/value/n").asInt());
        assertEquals("red", read.at("/customFields/colour").asText());
        assertEquals(List.of("alpha"), names(ok(admin.get(store + "?query=" + encode("name:alpha")))));
        // The filter is a JSON array of property/value pairs, sent URL-encoded.
        assertEquals(List.of("beta"), names(ok(admin.get(store + "?filter=" + encode("[{\"property\":\"favorite\",\"value\":false}]")))));
        // "name|DESC" is the short sort form, and the page request below uses the JSON form for
        // the same order.
        assertEquals(List.of("beta", "alpha"), names(ok(admin.get(store + "?sort=" + encode("name|DESC")))));
        // Sorted descending, the order is beta, alpha. start=1 skips beta and limit=1 returns
        // alpha, while totalCount still counts both matches.
        JsonNode page = ok(admin.get(store + "?start=1&limit=1&sort=" + encode("[{\"property\":\"name\",\"direction\":\"DESC\"}]")));
        assertEquals(List.of("alpha"), names(page));
        assertEquals(2, page.get("totalCount").asInt());

        // POST to an existing id replaces the item, so value.n goes from 1 to 3.
        assertEquals(200, admin.send("POST", store + "/" + alpha, item("alpha", "{\"n\":3}", "true", ADMIN, ADMIN, "")).statusCode());
        assertEquals(3, ok(admin.get(store + "/" + alpha)).at("/value/n").asInt());
        // POST to an id that does not exist creates the item under that id. Its value is the plain
        // number 4.
        assertEquals(200, admin.send("POST", store + "/gamma", item("gamma", "4", "false", ADMIN, ADMIN, "")).statusCode());
        assertEquals(4, ok(admin.get(store + "/gamma")).at("/value").asInt());

        assertEquals(200, admin.send("DELETE", store + "/" + alpha, null).statusCode());
        assertEquals(404, admin.get(store + "/" + alpha).statusCode());
    }

    @Test
    void restrictionsDecideWhoSeesAndChangesAnItem() throws Exception {
        String store = STORE + "b";
        AuthClient admin = AuthClient.admin();
        // Items named shared can be read by the role e2e-reader, but only bpcadmin may change
        // them. Items named secret are limited to bpcadmin for both.
        String shared = create(admin, store, item("shared", "1", "false", "{\"roles\":[\"e2e-reader\"]}", ADMIN, ""));
        String secret = create(admin, store, item("secret", "2", "false", ADMIN, ADMIN, ""));
        JsonNode keys = admin.setting("_core", "apiKeys");
        // The existing keys are copied into a mutable list and the new key is appended, so the
        // configured keys keep working. The key gets nanoTime so each run adds a new one.
        List<Object> withReader = new ArrayList<>(AuthClient.JSON.convertValue(keys, List.class));
        String key = "e2e-storage-" + System.nanoTime();
        withReader.add(Map.of("name", "e2e-reader", "apiKey", key, "roles", List.of("e2e-reader")));
        admin.configure("_core", "apiKeys", "json", withReader);
        try {
            AuthClient reader = new AuthClient();
            // A query matching both items returns only the one the key's role may read.
            assertEquals(List.of("shared"), names(ok(reader.get(store + "?query=" + encode("name:shared OR name:secret"), "X-APIKey", key))));
            assertEquals("shared", ok(reader.get(store + "/" + shared, "X-APIKey", key)).get("name").asText());
            assertEquals(403, reader.get(store + "/" + secret, "X-APIKey", key).statusCode());
            assertEquals(403, reader.send("POST", store + "/" + shared, item("shared", "5", "false", ADMIN, ADMIN, ""), "X-APIKey", key).statusCode());
            assertEquals(403, reader.send("DELETE", store + "/" + shared, null, "X-APIKey", key).statusCode());
            // The admin still reads value 1, so the refused POST changed nothing.
            assertEquals(1, ok(admin.get(store + "/" + shared)).get("value").asInt());
        } finally {
            admin.configure("_core", "apiKeys", "json", keys);
        }
    }

    @Test
    void unknownStoresAndItemsWithoutValueAreRefused() throws Exception {
        AuthClient admin = AuthClient.admin();
        // Both an unknown store and an unknown item under it answer 404.
        assertEquals(404, admin.get(STORE + "-unknown/item").statusCode());
        assertEquals(404, admin.send("DELETE", STORE + "-unknown/item", null).statusCode());
        // An item without a value is refused with 406, and so is a request with no body.
        HttpResponse<String> refused = admin.send("POST", STORE, "{\"readRestriction\":{\"user\":\"bpcadmin\"},\"writeRestriction\":{\"user\":\"bpcadmin\"}}");
        assertEquals(406, refused.statusCode(), refused.body());
        assertEquals(406, admin.send("POST", STORE, null, "Content-Type", "application/json").statusCode());
    }

    @Test
    void backupJobActionsOfThePluginSnapshotTheStore() throws Exception {
        // The job name is core:storageservice: followed by the store's alias.
        String alias = "bpc-store-" + STORE_ID + "c", job = "core:storageservice:" + alias;
        create(AuthClient.admin(), STORE + "c", item("saved", "1", "false", ADMIN, ADMIN, ""));
        // Earlier runs may have left snapshots, so only the growth from this count is checked.
        int before = storeSnapshots().size();
        WebSocket plugin = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(PLUGIN_URL), new WebSocket.Listener() { }).join();
        try {
            // The first start must add exactly one snapshot.
            action(plugin, "StartBackupJobAction", job);
            AuthClient.eventually(() -> storeSnapshots().size() == before + 1);
            action(plugin, "DeleteBackupJobAction", job);
            action(plugin, "StartBackupJobAction", "core:storageservice:");
            // the actions run one after the other: a snapshot of the job that names no index would come first
            action(plugin, "StartBackupJobAction", job);
            AuthClient.eventually(() -> storeSnapshots().size() == before + 2);
            for (String snapshot : storeSnapshots().subList(before, before + 2)) {
                // Both new snapshots carry the store's alias. storeSnapshots() lists them oldest
                // first, so they are the last two entries.
                assertTrue(snapshot.startsWith("core-storageservice-" + alias + "-"), snapshot);
            }
        } finally {
            plugin.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    /**
     * Unlike in ReplicationTest, msg is always a quoted string, and the job name is inserted
     * unescaped.
     */
    private static void action(WebSocket plugin, String type, String jobName) {
        plugin.sendText("{\"type\":\"" + type + "\",\"msg\":\"" + jobName + "\"}", true).join();
    }

    /** The names of the snapshots of store backup jobs, oldest first. */
    private static List<String> storeSnapshots() throws Exception {
        List<String> names = new ArrayList<>();
        // The snapshots are read straight from the repository bpc-backup, and only those of store
        // backup jobs are kept.
        for (JsonNode snapshot : AuthClient.JSON.readTree(BpcProgram.get(BpcProgram.OPENSEARCH_URL + "_snapshot/bpc-backup/_all").body()).path("snapshots")) {
            if (snapshot.path("snapshot").asText().startsWith("core-storageservice-")) {
                names.add(snapshot.path("snapshot").asText());
            }
        }
        return names;
    }

    /**
     * value, favorite, read and write are inserted raw, so each must already be JSON text. more
     * must be empty or start with a comma.
     */
    private static String item(String name, String value, String favorite, String read, String write, String more) {
        return "{\"name\":\"" + name + "\",\"value\":" + value + ",\"favorite\":" + favorite + ",\"readRestriction\":" + read
                + ",\"writeRestriction\":" + write + more + "}";
    }

    /**
     * The create must answer 200, and its body is returned as the new item's id.
     */
    private static String create(AuthClient client, String store, String item) throws Exception {
        HttpResponse<String> response = client.send("POST", store, item);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * The body is printed if the status is not 200.
     */
    private static JsonNode ok(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return AuthClient.json(response);
    }

    /**
     * A page holds its items under data.
     */
    private static List<String> names(JsonNode page) {
        return AuthClient.names(page.get("data"));
    }

    /**
     * URLEncoder uses form encoding, so spaces become +.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

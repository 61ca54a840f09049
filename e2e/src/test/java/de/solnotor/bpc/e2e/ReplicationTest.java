/*
 * End-to-end checks of replication jobs against PostgreSQL and OpenSearch. Each test builds a
 * table with table() and creates a job with createJob() on the data_source connection that
 * dataSource() registers once. It then polls OpenSearch documents and the job's entry in
 * bpc-core/status through AdminClient.await until the expected state appears. Action tests open a
 * websocket to the plugin port and push JSON action messages through action(). The field admin is
 * reassigned at the start of every test and read by every helper, so a test must set it first.
 * Each test removes its jobs, its indices and its table in a finally block.
 */
package de.solnotor.bpc.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Replication instances created through {@code configuration} copy PostgreSQL tables (the database
 * bpc on 127.0.0.1:5432) into OpenSearch through a data_source backend connection. The job actions
 * reach the program as the os-bpc-plugin stand-in relays them: an action message sent to its
 * websocket goes to the master server, this program. Each job runs every second.
 */
class ReplicationTest {

    /**
     * One mapper parses every response body; jobStats also takes its missingNode() from it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CONFIGURATION = "bpc-core/configuration/";
    /**
     * The port is 9399 plus BpcProgram.OPENSEARCH_INSTANCE, so it moves with the instance the
     * program runs against.
     */
    private static final String PLUGIN_URL = "ws://127.0.0.1:" + (9399 + BpcProgram.OPENSEARCH_INSTANCE) + "/os-bpc-plugin";

    /**
     * This is not set in a setup method, so createJob, removeJob, jobStats, doc, count and lookups
     * fail with a NullPointerException if a test calls them before assigning it.
     */
    private AdminClient admin;

    /**
     * This runs once before any test and registers the connection e2ereplds that every job names
     * as rdmsDataSourceName. A status other than 201 fails the class setup, so no test runs.
     */
    @BeforeAll
    static void dataSource() throws Exception {
        BpcProgram.start();
        AdminClient admin = new AdminClient();
        // The connection points at the same database and credentials that sql() and newestUpdate()
        // open directly. The test therefore writes to the very tables the program reads.
        String settings = "[{\"name\":\"module_name\",\"value\":\"e2e replication\"},{\"name\":\"driverName\",\"value\":\"PostgreSQL JDBC Driver\"},"
                + "{\"name\":\"url\",\"value\":\"jdbc:postgresql://127.0.0.1:5432/bpc\"},{\"name\":\"user\",\"value\":\"bpc\"},{\"name\":\"password\",\"value\":\"bpc\"}]";
        assertEquals(201, admin.call("POST", CONFIGURATION + "backendconnection/e2ereplds?instanceType=data_source", settings).statusCode());
    }

    /**
     * The status is not checked, so a delete that finds nothing does not fail the run.
     */
    @AfterAll
    static void removeDataSource() throws Exception {
        new AdminClient().call("DELETE", CONFIGURATION + "backendconnection/e2ereplds", null);
    }

    /**
     * createJob sets replicationBlockSize 2, so the five rows are copied in blocks of 2, 2 and 1
     * before the count reaches 5.
     */
    @Test
    void copiesRowsInBlocksWithCheckpointAndContinuesWhereItLeftOff() throws Exception {
        admin = new AdminClient();
        table("e2e_rep_copy", 5);
        try {
            createJob("e2erepcopy", "e2e_rep_copy", "");
            // Both the count and the name of row 1 must match, so a half-copied index keeps the
            // wait going.
            AdminClient.await("the 5 rows", () -> count("e2erepcopy") == 5 && "row1".equals(doc("e2erepcopy", 1).path("_source").path("name").asText()));
            // Instant.toString() gives the ISO-8601 UTC form ending in Z. The checkpoint under
            // _meta must be in exactly that form to compare equal.
            String newest = newestUpdate("e2e_rep_copy");
            AdminClient.await("the checkpoint in _meta", () -> newest.equals(JSON.readTree(admin.openSearch("GET", "e2erepcopy/_mapping", null).body())
                    .findPath("_meta").path("last_update_timestamp:::e2erepcopy").asText()));

            // Both rows get localtimestamp, which is later than the stored checkpoint (row 5, five
            // minutes ago), so the next run must pick them up.
            sql("UPDATE e2e_rep_copy SET name = 'changed', updated = localtimestamp WHERE id = 2",
                    "INSERT INTO e2e_rep_copy VALUES (6, 'row6', 'c0', localtimestamp)");
            AdminClient.await("the changed and the added row", () -> "changed".equals(doc("e2erepcopy", 2).path("_source").path("name").asText())
                    && doc("e2erepcopy", 6).path("found").asBoolean());

            // This is a second job on a table that does not exist. It passes once its status entry
            // reports an error that names the table, which shows that one failing job leaves the
            // other running.
            createJob("e2erepmissing", "e2e_rep_missing_table", "");
            AdminClient.await("the error of the missing table", () -> jobStats("e2erepmissing").path("lastOccurredError").asText().contains("e2e_rep_missing_table"));

            // changed settings make the job anew: its first run reads the checkpoint
            assertEquals(200, admin.call("POST", CONFIGURATION + "replication/e2erepcopy", "[{\"name\":\"replicationBlockSize\",\"value\":3}]").statusCode());
            // Row 7 is newer than the checkpoint, so the rebuilt job's first run, which starts
            // from the stored checkpoint, must copy it.
            sql("INSERT INTO e2e_rep_copy VALUES (7, 'row7', 'c1', localtimestamp)");
            AdminClient.await("the row added after the change", () -> doc("e2erepcopy", 7).path("found").asBoolean());
            // Indexing row 1 again would raise its _version to 2. Version 1 proves the rebuilt job
            // skipped everything older than the checkpoint.
            assertEquals(1, doc("e2erepcopy", 1).path("_version").asInt(), "rows before the checkpoint are not copied again");
        } finally {
            // The missing-table job is removed first, and neither removal checks its status, so
            // cleanup goes on after a failed assertion.
            removeJob("e2erepmissing");
            removeJob("e2erepcopy");
            sql("DROP TABLE e2e_rep_copy");
        }
    }

    /**
     * One job goes through stop, forced start, start and restart. The effect of each action is
     * read from jobCount in the status and from document versions.
     */
    @Test
    void actionsStopForceStartAndRestartTheJobAndStatusShowsThem() throws Exception {
        admin = new AdminClient();
        table("e2e_rep_act", 3);
        // The listener ignores messages from the server. join() waits for the handshake, so no
        // action is sent before the socket is open.
        WebSocket plugin = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(PLUGIN_URL), new WebSocket.Listener() { }).join();
        try {
            createJob("e2erepact", "e2e_rep_act", "");
            AdminClient.await("the 3 rows", () -> count("e2erepact") == 3);

            action(plugin, "StopReplicationJobAction", "e2erepact");
            // A run already in progress when the stop arrives may still raise jobCount, so the
            // baseline is taken only once the count has held for 3 s.
            long stopped = awaitSteadyJobCount("e2erepact");
            sql("INSERT INTO e2e_rep_act VALUES (4, 'row4', 'c0', localtimestamp)");
            // Three seconds span three 1 s intervals, so a job that still ran would have copied
            // row 4 and raised the count.
            Thread.sleep(3000);
            assertFalse(doc("e2erepact", 4).path("found").asBoolean());
            assertEquals(stopped, jobStats("e2erepact").path("jobCount").asLong());

            action(plugin, "ForcedStartOfReplicationJobAction", "e2erepact");
            AdminClient.await("the row of the forced run", () -> doc("e2erepact", 4).path("found").asBoolean());
            // After 2 s more, exactly one extra run (stopped + 1) shows the forced start ran once
            // and did not resume the schedule.
            Thread.sleep(2000);
            assertEquals(stopped + 1, jobStats("e2erepact").path("jobCount").asLong());

            action(plugin, "StartReplicationJobAction", "e2erepact");
            // A count above stopped + 2 needs at least two runs beyond the forced one, so the
            // schedule is running again.
            AdminClient.await("scheduled runs", () -> jobStats("e2erepact").path("jobCount").asLong() > stopped + 2);

            action(plugin, "RestartOfReplicationJobAction", "e2erepact");
            // The restart copies from the beginning, so row 1 is indexed a second time and its
            // _version goes from 1 to 2.
            AdminClient.await("the rows copied again", () -> doc("e2erepact", 1).path("_version").asInt() == 2);

            JsonNode scheduler = JSON.readTree(admin.call("GET", "bpc-core/status", null).body()).path("replicationScheduler");
            // The default true makes a missing isShutdown field fail, just as a shut-down
            // scheduler would.
            assertFalse(scheduler.path("isShutdown").asBoolean(true), scheduler.toString());
        } finally {
            // The socket is closed before the job is removed. The remaining cleanup still runs
            // only if the close succeeds.
            plugin.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            removeJob("e2erepact");
            sql("DROP TABLE e2e_rep_act");
        }
    }

    /**
     * A job with a lookup join fills customer_cname from the index e2e-rep-customers. The query
     * count of that index shows when the join cache is used and when it is cleared.
     */
    @Test
    void lookupJoinsFillJoinedFieldsAndActionsRefreshAndClearThem() throws Exception {
        admin = new AdminClient();
        // refresh=true makes both lookup documents searchable at once, before the job's first
        // lookup.
        admin.openSearch("PUT", "e2e-rep-customers/_doc/c0?refresh=true", "{\"cid\":\"c0\",\"cname\":\"Zero\"}");
        admin.openSearch("PUT", "e2e-rep-customers/_doc/c1?refresh=true", "{\"cid\":\"c1\",\"cname\":\"One\"}");
        // table() gives row g the customer 'c' || (g % 2), so row 1 gets c1 ("One") and row 2 gets
        // c0 ("Zero").
        table("e2e_rep_join", 2);
        WebSocket plugin = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(PLUGIN_URL), new WebSocket.Listener() { }).join();
        try {
            // The join entry is appended as moreSettings, hence its leading comma. The joined
            // value lands in customer_cname, which joined() reads.
            createJob("e2erepjoin", "e2e_rep_join", ",{\"name\":\"join\",\"value\":[{\"key\":\"customer\",\"lookup\":\"e2e-rep-customers/cid\"}]}");
            AdminClient.await("the joined fields", () -> "One".equals(joined(1)) && "Zero".equals(joined(2)));

            // Each pass first overwrites the joined field with "stale", so only the refresh action
            // can bring "One" back. The all-jobs action is still sent with the job id as its
            // message.
            for (String refresh : new String[] {"RefreshLookupJoinsOfReplicationJobAction", "RefreshLookupJoinsOfAllReplicationJobsAction"}) {
                admin.openSearch("POST", "e2erepjoin/_update/1?refresh=true", "{\"doc\":{\"customer_cname\":\"stale\"}}");
                action(plugin, refresh, "e2erepjoin");
                AdminClient.await("the refreshed field", () -> "One".equals(joined(1)));
            }

            // Row 3 uses customer c1, which was looked up before. An unchanged query_total proves
            // the value came from the cache.
            long lookups = lookups();
            sql("INSERT INTO e2e_rep_join VALUES (3, 'row3', 'c1', localtimestamp)");
            AdminClient.await("the row joined from the cache", () -> "One".equals(joined(3)));
            assertEquals(lookups, lookups());
            // The message is null because this action names no job. The sleep lets the clear land
            // before row 4 is inserted.
            action(plugin, "ClearLookupJoinCachesOfReplicationJobsAction", null);
            Thread.sleep(1000);
            sql("INSERT INTO e2e_rep_join VALUES (4, 'row4', 'c1', localtimestamp)");
            AdminClient.await("the row joined after clearing the caches", () -> "One".equals(joined(4)));
            // After the caches are cleared, row 4 needs a fresh search on the lookup index, so
            // query_total must have grown.
            assertTrue(lookups() > lookups);
        } finally {
            plugin.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            removeJob("e2erepjoin");
            sql("DROP TABLE e2e_rep_join");
            admin.openSearch("DELETE", "e2e-rep-customers", null);
        }
    }

    /**
     * The job's target index is named after the job id. replicationDelay 0 and replicationInterval
     * 1 make it run every second. moreSettings is spliced in raw after the last entry, so it must
     * be empty or start with a comma. A status other than 201 fails the test.
     */
    private void createJob(String id, String table, String moreSettings) throws Exception {
        String settings = "[{\"name\":\"module_name\",\"value\":\"" + id + "\"},{\"name\":\"rdmsDataSourceName\",\"value\":\"e2ereplds\"},"
                + "{\"name\":\"sourceTable\",\"value\":\"" + table + "\"},{\"name\":\"idColumns\",\"value\":\"id\"},"
                + "{\"name\":\"lastUpdateColumn\",\"value\":\"updated\"},{\"name\":\"targetIndex\",\"value\":\"" + id + "\"},"
                + "{\"name\":\"replicationDelay\",\"value\":0},{\"name\":\"replicationInterval\",\"value\":1},"
                + "{\"name\":\"replicationBlockSize\",\"value\":2}" + moreSettings + "]";
        assertEquals(201, admin.call("POST", CONFIGURATION + "replication/" + id + "?instanceType=noinstance", settings).statusCode());
    }

    /**
     * Neither call's status is checked, so removing a job that was never created does not fail.
     * The second call deletes every index whose name starts with the id and an underscore.
     */
    private void removeJob(String id) throws Exception {
        admin.call("DELETE", CONFIGURATION + "replication/" + id, null);
        admin.openSearch("DELETE", id + "_*", null);
    }

    /**
     * The message is {"type":type,"msg":"jobId"}, or msg null when jobId is null. The id is
     * inserted unescaped, so it must hold no quotes. join() waits until the frame is sent.
     */
    private static void action(WebSocket plugin, String type, String jobId) {
        plugin.sendText("{\"type\":\"" + type + "\",\"msg\":" + (jobId == null ? "null" : "\"" + jobId + "\"") + "}", true).join();
    }

    /**
     * This scans replicationJobs in the status for the matching replicationJobId. With no match it
     * returns a missing node, so callers get 0 or "" from path() instead of a
     * NullPointerException.
     */
    private JsonNode jobStats(String id) throws Exception {
        for (JsonNode job : JSON.readTree(admin.call("GET", "bpc-core/status", null).body()).path("replicationJobs")) {
            if (id.equals(job.path("replicationJobId").asText())) {
                return job;
            }
        }
        return JSON.missingNode();
    }

    /** The job count once it stayed the same for 3 s. */
    private long awaitSteadyJobCount(String id) throws Exception {
        // The one-element array lets the lambda hand out the last reading, since a local variable
        // it captures cannot be reassigned.
        long[] count = {-1};
        // Each check takes two readings 3 s apart and succeeds only when they are equal. A job
        // still running keeps the wait going.
        AdminClient.await("a steady job count", () -> {
            long before = jobStats(id).path("jobCount").asLong();
            Thread.sleep(3000);
            count[0] = jobStats(id).path("jobCount").asLong();
            return before == count[0];
        });
        return count[0];
    }

    private JsonNode doc(String index, int id) throws Exception {
        return JSON.readTree(admin.openSearch("GET", index + "/_doc/" + id, null).body());
    }

    private String joined(int id) throws Exception {
        return doc("e2erepjoin", id).path("_source").path("customer_cname").asText();
    }

    private long count(String index) throws Exception {
        return JSON.readTree(admin.openSearch("GET", index + "/_count", null).body()).path("count").asLong();
    }

    /** The searches the lookup index answered. */
    private long lookups() throws Exception {
        // This reads query_total under _all.total.search, which counts the searches across all
        // shards of the lookup index.
        return JSON.readTree(admin.openSearch("GET", "e2e-rep-customers/_stats/search", null).body()).path("_all").path("total").path("search").path("query_total").asLong();
    }

    /** A table of rows id 1..n, named "row<id>", customer c0 or c1, updated minutes ago in ascending order. */
    private static void table(String name, int rows) throws Exception {
        sql("DROP TABLE IF EXISTS " + name, "CREATE TABLE " + name + " (id int PRIMARY KEY, name text, customer text, updated timestamp)",
                "INSERT INTO " + name + " SELECT g, 'row' || g, 'c' || (g % 2), localtimestamp - (10 - g) * interval '1 minute' FROM generate_series(1, " + rows + ") g");
    }

    /**
     * Each call opens its own connection and runs the statements in order. The first failing
     * statement throws and skips the rest.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/bpc", "bpc", "bpc");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The table must have at least one row: max over no rows is NULL, and getTimestamp would then
     * return null. The value is converted through the JVM's default time zone.
     */
    private static String newestUpdate(String table) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/bpc", "bpc", "bpc");
             ResultSet rs = connection.createStatement().executeQuery("SELECT max(updated) FROM " + table)) {
            rs.next();
            return rs.getTimestamp(1).toInstant().toString();
        }
    }
}

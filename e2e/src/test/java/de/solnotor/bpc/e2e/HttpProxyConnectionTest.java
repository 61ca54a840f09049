package de.solnotor.bpc.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * {@code POST configuration/test/backendconnection/{id}} of an http_proxy backend connection calls
 * its base URL with the target path of the body. The program puts the host name in place of
 * 127.0.0.1, so the target server of the test listens where that name resolves.
 */
class HttpProxyConnectionTest {

    @Test
    void reachableTargetPassesAndFailingOneReportsUrlAndStatus() throws Exception {
        BpcProgram.start();
        AdminClient admin = new AdminClient();
        HttpServer target = HttpServer.create(new InetSocketAddress(InetAddress.getByName(InetAddress.getLocalHost().getHostName()), 0), 0);
        target.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/base/ok") ? 200 : 404, -1);
            exchange.close();
        });
        target.start();
        int port = target.getAddress().getPort();
        String instance = "bpc-core/configuration/backendconnection/e2ehttpproxy";
        try {
            assertEquals(201, admin.call("POST", instance + "?instanceType=http_proxy", "[{\"name\":\"module_name\",\"value\":\"e2e proxy\"},"
                    + "{\"name\":\"connectionBaseUrl\",\"value\":\"http://127.0.0.1:" + port + "/base\"}]").statusCode());
            HttpResponse<String> passed = admin.call("POST", "bpc-core/configuration/test/backendconnection/e2ehttpproxy", "{\"targetPath\":\"ok\"}");
            assertEquals(200, passed.statusCode(), passed.body());
            HttpResponse<String> failed = admin.call("POST", "bpc-core/configuration/test/backendconnection/e2ehttpproxy", "{\"targetPath\":\"gone\"}");
            assertEquals(500, failed.statusCode(), failed.body());
            assertTrue(failed.body().matches("(?s).*\"url\"\\s*:\\s*\"http://[^\"/]+:" + port + "/base/gone\".*")
                    && failed.body().matches("(?s).*\"statusCode\"\\s*:\\s*404.*"), failed.body());
        } finally {
            admin.call("DELETE", instance, null);
            target.stop(0);
        }
    }
}

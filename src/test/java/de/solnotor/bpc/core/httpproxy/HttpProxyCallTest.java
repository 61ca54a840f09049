/*
 * Checks how HttpProxyCall builds target URLs and filters forwarded headers, using calls made by
 * the call helper from a fixed configuration where only the base URL varies. The URL test covers
 * joining path parts, appending the query, host substitution, and refusing paths that climb above
 * the base path or a base URL that cannot be parsed. The header test feeds in one map with headers
 * of each kind and checks the exact set of headers that remain.
 */
package de.solnotor.bpc.core.httpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.jaxrs.impl.UriInfoImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.Test;

/**
 * The target URL an HttpProxyCall builds from base URL, target path, target URL and query, and the
 * headers it forwards.
 */
class HttpProxyCallTest {

    @Test
    void buildsTheTargetUrlBelowTheBaseUrl() throws Exception {
        HttpProxyCall call = call("http://example.org/api");
        // Slashes at the joins collapse to one, so "/items/" and "/7" below "/api" give
        // "/api/items/7".
        assertEquals("http://example.org/api/items/7", call.prepareUrl("/items/", "/7", null));
        // A ".." that stays inside the base path is passed through as written, not normalized
        // away.
        assertEquals("http://example.org/api/a/../b", call.prepareUrl("a/..", "/b", null));
        Message message = new MessageImpl();
        message.put(Message.QUERY_STRING, "q=a%20b&n=1&n=2");
        // The query comes from the message's QUERY_STRING through UriInfoImpl and is appended
        // unchanged, percent escapes and repeated keys included.
        assertEquals("http://example.org/api/items?q=a%20b&n=1&n=2", call.prepareUrl("items", null, new UriInfoImpl(message, null)));
        // The expected URL has "localhost" replaced by the local host name, while the port and the
        // fragment stay as given.
        assertEquals("http://" + InetAddress.getLocalHost().getHostName() + ":81/x#top", call("http://localhost:81").prepareUrl("x#top", null, null));

        // Each path climbs above the base path, written plainly, percent-encoded in mixed case, or
        // with backslashes. The case text is passed as the assertion message so a failure names
        // it.
        for (String climbing : List.of("../x", "a/../../x", "a/%2E%2e/%2e%2E/x", "a\\..\\..\\x")) {
            HttpProxyException ex = assertThrows(HttpProxyException.class, () -> call.prepareUrl(climbing, null, null), climbing);
            assertEquals(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, ex.getErrorCode());
        }
        // A base URL without a scheme is reported as malformed rather than as illegal access.
        HttpProxyException ex = assertThrows(HttpProxyException.class, () -> call("no-url").prepareUrl("x", null, null));
        assertEquals(CoreErrorCode.HTTPPROXY_MALFORMED_URL, ex.getErrorCode());
    }

    @Test
    void filtersHeadersAndCookies() {
        MultivaluedMap<String, String> in = new MultivaluedHashMap<>();
        in.add("x-drop", "1");
        in.add("X-APIKey", "key");
        in.add("X-Bpc-Session", "from the client");
        in.add(":authority", "example.org");
        in.add("Accept", "text/plain");
        in.add("X-Empty", null);
        in.add("X-Forwarded-Host", "proxy.example.org");
        in.add("Host", "bpc.example.org");
        in.add("Cookie", "BPCSESSION=sess-9; lang=de");
        in.add("Set-Cookie", "id=1; Path=/app; HttpOnly");

        List<String> cookieFilters = new ArrayList<>(List.of("sess-9"));
        // The header filter "X-DROP" from the helper's configuration should remove "x-drop", so
        // the filter match ignores case.
        MultivaluedMap<String, String> out = call("http://example.org").prepareHeaders(in, cookieFilters);

        // The key set excludes the filtered header, X-APIKey, X-Bpc-Session, the ":authority"
        // pseudo header, the null-valued X-Empty and Host. Host's value reappears as the second
        // X-Forwarded-Host entry.
        assertEquals(Set.of("Accept", "X-Forwarded-Host", "Cookie", "Set-Cookie"), out.keySet());
        assertEquals(List.of("text/plain"), out.get("Accept"));
        assertEquals(List.of("proxy.example.org", "bpc.example.org"), out.get("X-Forwarded-Host"));
        // The cookie whose value is in the filter list keeps its name but loses its value.
        assertEquals(List.of("BPCSESSION=; lang=de"), out.get("Cookie"));
        // The Path attribute is removed from Set-Cookie while HttpOnly stays.
        assertEquals(List.of("id=1; HttpOnly"), out.get("Set-Cookie"));
    }

    /**
     * Builds a call with timeout 0, every switch off, no basic auth or proxy server, and "X-DROP"
     * as the only header filter.
     */
    private static HttpProxyCall call(String baseUrl) {
        return new HttpProxyCall(new HttpProxyCallConfig() {
            public String getBaseUrl() { return baseUrl; }
            public long getTimeout() { return 0; }
            public boolean isBasicAuthEnabled() { return false; }
            public String getBasicAuthUsername() { return null; }
            public String getBasicAuthPassword() { return null; }
            public String getProxyServer() { return null; }
            public Integer getProxyServerPort() { return null; }
            public boolean isAllowUntrustedConnectionsEnabled() { return false; }
            public boolean isInjectSessionJwtEnabled() { return false; }
            public boolean isFilterSessionCookieEnabled() { return false; }
            public List getHttpHeaderFilters() { return List.of("X-DROP"); }
        });
    }
}

/*
 * Forwards an incoming HTTP request to a backend and returns the backend's answer. The target URL
 * is built from the configured base URL, a target path, a target URL and the incoming query
 * string, and is rejected if it climbs above the base. Each call builds a CXF WebClient carrying
 * auth, timeouts, a proxy, trust settings, an optional session JWT and the filtered incoming
 * headers. The verb-specific method then sends the request, and the response headers pass through
 * the same header filter before the response is returned. doConnectionTest reuses the URL and
 * client steps for a plain GET and fails on any non-2xx status.
 */
package de.solnotor.bpc.core.httpproxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each call builds a fresh WebClient from the config, and the instance keeps no other state of its
 * own.
 */
public class HttpProxyCall {

    private final static Logger LOGGER = LogManager.getLogger(HttpProxyServiceImpl.class);

    private final HttpProxyCallConfig config;

    public HttpProxyCall(HttpProxyCallConfig config) {
        this.config = config;
    }

    public void doConnectionTest(Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("doConnectionTest testData=...");
        try {
            UserSession userSession = (UserSession) testData.get("___userSession___");
            HttpHeaders headers = (HttpHeaders) testData.get("___httpHeaders___");
            UriInfo uriInfo = (UriInfo) testData.get("___uriInfo___");
            String targetPath = (String) testData.get("targetPath");
            String targetUrl = (String) testData.get("targetUrl");
            String url = prepareUrl(targetPath, targetUrl, uriInfo);
            Response response = getWebClient(url, userSession, headers).get();
            Response.StatusType statusType = response.getStatusInfo();
            if (statusType.getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new ConnectionTestException("Connection test failed with HTTP status code '${statusCode}': ${statusReason}",
                        MapUtil.mapOf("url", url, "statusCode", statusType.getStatusCode(), "statusReason", statusType.getReasonPhrase()));
            }
        } catch (ConnectionTestException ex) {
            // Rethrown as is, so the status-specific message is not wrapped again by the generic
            // handler below.
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    /**
     * The lambda is the only verb-specific step; URL building, client setup, error mapping and
     * response rewriting all happen in doHttpRequest.
     */
    public Response doGet(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException {
        LOGGER.info("doGet targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...", targetPath, targetUrl, uriInfo);
        return doHttpRequest(targetPath, targetUrl, uriInfo, headers, userSession, (webClient) -> {
            return webClient.get();
        });
    }

    /**
     * The body bytes are forwarded unchanged, and the incoming Content-Type is copied to the
     * outgoing request when one is present.
     */
    public Response doPost(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException {
        LOGGER.info("doPost targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...", targetPath, targetUrl, uriInfo);
        return doHttpRequest(targetPath, targetUrl, uriInfo, headers, userSession, (webClient) -> {
            MediaType mediaType = headers.getMediaType();
            if (mediaType != null) {
                // Reuse media type from incoming HTTP request as media type for outgoing HTTP request
                return webClient.type(mediaType).post(Entity.entity(body, mediaType));
            } else {
                // Without an incoming media type, the entity is sent with an empty type string.
                return webClient.post(Entity.entity(body, ""));
            }
        });
    }

    /**
     * Unlike doPost, the bytes go straight to put, and the content type is set on the client only
     * when the incoming request has one.
     */
    public Response doPut(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException {
        LOGGER.info("doPut targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...", targetPath, targetUrl, uriInfo);
        return doHttpRequest(targetPath, targetUrl, uriInfo, headers, userSession, (webClient) -> {
            // The incoming media type is reused only when the request carries one.
            MediaType mediaType = headers.getMediaType();
            if (mediaType != null) {
                webClient.type(mediaType);
            }
            return webClient.put(body);
        });
    }

    public Response doDelete(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException {
        LOGGER.info("doDelete targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...", targetPath, targetUrl, uriInfo);
        return doHttpRequest(targetPath, targetUrl, uriInfo, headers, userSession, (webClient) -> {
            return webClient.delete();
        });
    }

    public Response doOptions(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException {
        LOGGER.info("doOptions targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...", targetPath, targetUrl, uriInfo);
        return doHttpRequest(targetPath, targetUrl, uriInfo, headers, userSession, (webClient) -> {
            return webClient.options();
        });
    }

    /**
     * Sent through the generic invoke with the method name PATCH, carrying the raw body and, if
     * present, the incoming media type.
     */
    public Response doPatch(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException {
        LOGGER.info("doPatch targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...", targetPath, targetUrl, uriInfo);
        return doHttpRequest(targetPath, targetUrl, uriInfo, headers, userSession, (webClient) -> {
            MediaType mediaType = headers.getMediaType();
            if (mediaType != null) {
                webClient.type(mediaType);
            }
            return webClient.invoke("PATCH", body);
        });
    }

    /**
     * prepareUrl runs outside the try block, so its HttpProxyException (illegal path, malformed
     * URL) reaches the caller unchanged. Only client setup and sending are mapped: a
     * ProcessingException caused by a socket timeout or a refused connection gets its own error
     * code, and everything else becomes UNEXPECTED.
     */
    private Response doHttpRequest(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, Function<WebClient, Response> httpInvokeFunc) throws HttpProxyException {
        final String url = prepareUrl(targetPath, targetUrl, uriInfo);
        LOGGER.info("forward to: {}", url);

        try {
            final WebClient webClient = getWebClient(url, userSession, headers);
            final Response response = httpInvokeFunc.apply(webClient);
            // The backend response is not returned directly but rebuilt with filtered headers.
            return prepareResponse(response);
        } catch (ProcessingException e) {
            if (e.getCause() instanceof SocketTimeoutException) {
                throw new HttpProxyException(CoreErrorCode.HTTPPROXY_CONNECTION_TIMEOUT, "Connection to backend system '${url}' timed out.", MapUtil.mapOf("url", url), e);
            } else if (e.getCause() instanceof ConnectException) {
                throw new HttpProxyException(CoreErrorCode.HTTPPROXY_CONNECTION_REFUSED, "Connection to backend system '${url}' refused.", MapUtil.mapOf("url", url), e);
            }
            throw new HttpProxyException(CoreErrorCode.UNEXPECTED, "Exception backend connection: ${error}", MapUtil.mapOf("error", e.getMessage()), e);
        } catch (Exception e) {
            throw new HttpProxyException(CoreErrorCode.UNEXPECTED, "Exception backend connection: ${error}", MapUtil.mapOf("error", e.getMessage()), e);
        }
    }

    /**
     * Keeps the backend status and entity and swaps only the header set.
     */
    private Response prepareResponse(Response response) {
        LOGGER.info("prepareResponse response=...");
        LOGGER.info("Prepare response to client");

        MultivaluedMap<String, Object> newHeaders = prepareResponseHeaders(response.getHeaders());
        LOGGER.info("Old Headers: {}", response.getHeaders());
        LOGGER.info("New Headers: {}", newHeaders);

        // replaceAll drops every original header, so only the entries produced by
        // prepareResponseHeaders reach the client.
        Response newResponse = Response.fromResponse(response).replaceAll(newHeaders).build();
        LOGGER.info("Response Status: {} Mediatype: {}", newResponse.getStatus(), newResponse.getMediaType());
        return newResponse;
    }

    private String convertStreamToString(InputStream is) {
        LOGGER.debug("convertStreamToString is=...");
        // The \A delimiter matches only at the start of input, so the whole stream is read as one
        // token; an empty stream yields "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Rebuilds the query string from the undecoded parameters, so the original percent-encoding is
     * passed on as is. For example, a=1, a=2, b=x gives "?a=1&a=2&b=x": each value of a repeated
     * key becomes its own pair, in the map's key order. A null uriInfo or no parameters gives "".
     */
    private String prepareUrlParams(UriInfo uriInfo) {
        LOGGER.debug("prepareUrlParams uriInfo={}", uriInfo);
        if (uriInfo == null) {
            return "";
        }
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
        if (queryParams != null && !queryParams.isEmpty()) {
            String paramString = "?";
            for (String theKey : queryParams.keySet()) {
                for (String theValue : queryParams.get(theKey)) {
                    // The first pair gets no "&" because paramString is still exactly "?".
                    if (!paramString.equals("?")) {
                        paramString += "&";
                    }
                    paramString += theKey + "=" + theValue;
                    LOGGER.debug("Found query param: {} = {}", theKey, theValue);
                }
            }
            return paramString;
        }
        return "";
    }

    private MultivaluedMap<String, String> prepareHeaders(HttpHeaders headers, List<String> cookieFilters) {
        LOGGER.debug("prepareHeaders headers=..., cookieFilters=...");
        return prepareHeaders(headers.getRequestHeaders(), cookieFilters);
    }

    /**
     * Response header values are Objects, so they are turned into strings with toString, filtered
     * by prepareHeaders, then copied back into an Object-valued map. The null cookie filter list
     * means only the path-stripping regex is applied to Set-Cookie values.
     */
    private MultivaluedMap<String, Object> prepareResponseHeaders(MultivaluedMap<String, Object> headers) {
        LOGGER.debug("prepareResponseHeaders headers=...");
        MultivaluedMap<String, String> newMap = new MultivaluedHashMap<>();

        for (String key : headers.keySet()) {
            List<String> strings = headers.get(key).stream().map(Object::toString).collect(Collectors.toList());
            newMap.put(key, strings);
        }

        MultivaluedMap<String, String> preparedMap = prepareHeaders(newMap, null);

        MultivaluedMap<String, Object> resultMap = new MultivaluedHashMap<>();
        for (String key : preparedMap.keySet()) {
            List<Object> objects = new ArrayList<>(preparedMap.get(key));
            resultMap.put(key, objects);
        }
        return resultMap;
    }

    /**
     * Returns the values of the first key that matches ignoring case, or null when there is no
     * match or headers is null.
     */
    private List<String> getHeaderValues(MultivaluedMap<String, String> headers, String caseInsensitiveKey) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (key.equalsIgnoreCase(caseInsensitiveKey)) {
                    return headers.get(key);
                }
            }
        }
        return null;
    }

    /**
     * Builds a new set on each call, so the fixed entries that prepareHeaders adds never reach the
     * config list. Non-string entries are lower-cased from String.valueOf, and null entries are
     * skipped.
     */
    private Set<String> getHttpHeaderFilterValuesInLowerCase() {
        Set<String> result = new HashSet<String>();
        final List httpHeaderFilters = config.getHttpHeaderFilters();
        if (httpHeaderFilters != null) {
            for (Object httpHeaderFilter : httpHeaderFilters) {
                if (httpHeaderFilter instanceof String) {
                    result.add(((String) httpHeaderFilter).toLowerCase());
                } else if (httpHeaderFilter != null) {
                    result.add(String.valueOf(httpHeaderFilter).toLowerCase());
                }
            }
        }
        return result;
    }

    /**
     * Rules by key, all ignoring case: Cookie and Set-Cookie have every filter regex removed from
     * each value; Host is merged into X-Forwarded-Host; keys starting with ":" are dropped; keys
     * in the ignore set are dropped; any other header is copied unless it has no usable value. The
     * given cookieFilters list is changed in place by the appended path regex.
     */
    MultivaluedMap<String, String> prepareHeaders(MultivaluedMap<String, String> oldHeaders, List<String> cookieFilters) {
        LOGGER.debug("prepareHeaders oldHeaders={}, cookieFilters={}", oldHeaders, cookieFilters);

        MultivaluedMap<String, String> newHeaders = new MultivaluedHashMap<>();

        final Set<String> headerIgnoreListEntriesInLowerCase = getHttpHeaderFilterValuesInLowerCase();
        // X-APIKey and X-Bpc-Session (only ever the program's own) are always dropped, whatever the
        // configured filter list contains.
        headerIgnoreListEntriesInLowerCase.add("X-APIKey".toLowerCase());
        headerIgnoreListEntriesInLowerCase.add("X-Bpc-Session".toLowerCase());

        if (cookieFilters == null) {
            cookieFilters = new ArrayList<>();
        }
        // Removes a cookie attribute segment containing "path", for example "id=1; Path=/app"
        // becomes "id=1". Every filter is a regular expression applied with replaceAll, so a
        // session id added by getWebClient is also matched as a pattern.
        cookieFilters.add("(?i);[^;.]*path[^;,$]*");

        for (String key : oldHeaders.keySet()) {
            if (!key.equalsIgnoreCase("cookie") && !key.equalsIgnoreCase("set-cookie")) {
                if (key.equalsIgnoreCase("host")) {
                    // Host values are appended to X-Forwarded-Host (if present)
                    List<String> oldHostValues = oldHeaders.get(key);
                    if (oldHostValues != null) {
                        List<String> newForwardedHosts = new ArrayList<String>();

                        // Earlier proxy hops come first and the current Host is appended, for
                        // example X-Forwarded-Host [a] and Host [b] give [a, b]. The Host header
                        // itself is not copied.
                        List<String> oldForwardedHosts = getHeaderValues(oldHeaders, "X-Forwarded-Host");
                        if (oldForwardedHosts != null) {
                            newForwardedHosts.addAll(oldForwardedHosts);
                        }

                        newForwardedHosts.addAll(oldHostValues);
                        LOGGER.debug("Header X-Forwarded-Host = {}", newForwardedHosts);
                        newHeaders.put("X-Forwarded-Host", newForwardedHosts);
                    }
                } else if (key.toLowerCase().startsWith(":")) {
                    LOGGER.debug("Remove HTTP/2 pseudo header: {}", key);
                    // ":Authority" is a pseudo HTTP/2 (TLS) header filled by(Web-)Browser but not allowed to sent outgoing
                } else if (!headerIgnoreListEntriesInLowerCase.contains(key.toLowerCase())) {
                    List<String> values = oldHeaders.get(key);
                    // Skips a header whose list is empty or holds a single null; [null, "a"] is
                    // still copied.
                    if (!values.isEmpty() && (values.size() != 1 || values.get(0) != null)) {
                        LOGGER.debug("Header {} - {}", key, values);
                        newHeaders.put(key, new ArrayList<String>(values));
                    } else {
                        LOGGER.debug("SKIP empty or null Header {} - {}", key, values);
                    }
                } else {
                    LOGGER.debug("Remove header: {}", key);
                }
            } else {
                // Remove the filtered parts from every cookie value
                List<String> newCookieList = new ArrayList<>();
                for (String cookie : oldHeaders.get(key)) {
                    LOGGER.debug("OLD Cookie: {}", cookie);
                    String newCookie = cookie;
                    for (String filter : cookieFilters) {
                        newCookie = newCookie.replaceAll(filter, "");
                    }
                    newCookieList.add(newCookie);
                    LOGGER.debug("NEW Cookie: {}", newCookie);
                }
                // Filtered cookies keep the original key spelling and the order of their values.
                newHeaders.put(key, newCookieList);
            }
        }
        LOGGER.info("newHeaders: {}", newHeaders);
        return newHeaders;
    }

    String prepareUrl(String targetPath, String targetUrl, UriInfo uriInfo) throws HttpProxyException {
        LOGGER.debug("prepareUrl targetPath={}, targetUrl={}, uriInfo={}", targetPath, targetUrl, uriInfo);

        String baseUrl = config.getBaseUrl();

        if (baseUrl == null) {
            baseUrl = "";
        }
        if (targetUrl == null) {
            LOGGER.info("targetUrl missing");
            targetUrl = "";
        }
        if (targetPath == null) {
            LOGGER.info("targetPath missing");
            targetPath = "";
        }

        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        if (targetPath.startsWith("/")) {
            targetPath = targetPath.substring(1);
        }
        if (targetPath.endsWith("/") && targetUrl.startsWith("/")) {
            //Just one slash otherwise
            targetPath = targetPath.substring(0, targetPath.length() - 1);
        }
        // Checks only the relative part, before it is joined to the base, so a base URL's own path
        // is never counted.
        if (leavesBasePath(targetPath + targetUrl)) {
            throw new HttpProxyException(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, "Target path leaves the base URL: ${url}", MapUtil.mapOf("url", targetPath + targetUrl));
        }
        try {
            // Concatenation can yield an invalid URL, for example an empty base with no protocol,
            // which is reported as HTTPPROXY_MALFORMED_URL.
            URL url = new URL(baseUrl + targetPath + targetUrl + prepareUrlParams(uriInfo));
            LOGGER.info("Target url: {}", url);

            // use real hostname of local host instead of localhost
            if (Arrays.asList("LOCALHOST", "127.0.0.1").contains(url.getHost().toUpperCase())) {
                try {
                    // Replaces only the host and keeps the protocol, the port (-1 stays "no
                    // port"), the file part (path plus query) and any fragment. If the local name
                    // cannot be resolved, the request is refused as illegal access rather than
                    // sent to loopback.
                    String realHost = InetAddress.getLocalHost().getHostName();
                    if (url.getRef() != null) {
                        url = new URL(url.getProtocol(), realHost, url.getPort(), url.getFile() + "#" + url.getRef());
                    } else {
                        url = new URL(url.getProtocol(), realHost, url.getPort(), url.getFile());
                    }
                } catch (UnknownHostException ex) {
                    throw new HttpProxyException(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, "No URLs to local interface allowed: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
                }
            }

            LOGGER.info("Final target url: {}", url);
            return url.toExternalForm();
        } catch (MalformedURLException ex) {
            throw new HttpProxyException(CoreErrorCode.HTTPPROXY_MALFORMED_URL, "Malformed URL: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Cuts the string at the first "?" or "#", splits it on "/" or "\", and treats %2e in any case
     * as ".". It tracks depth: ".." goes up one level, empty and "." segments are ignored, and
     * anything else goes down. The path leaves the base as soon as depth drops below zero. For
     * example, "a/../../x" gives 1, 0, -1 and is rejected, while "a/./../b" gives 1, 1, 0, 1 and
     * is accepted.
     */
    private static boolean leavesBasePath(String relativePath) {
        String path = relativePath;
        int end = path.length();
        int queryIndex = path.indexOf('?');
        int fragmentIndex = path.indexOf('#');
        if (queryIndex >= 0) {
            end = Math.min(end, queryIndex);
        }
        if (fragmentIndex >= 0) {
            end = Math.min(end, fragmentIndex);
        }
        path = path.substring(0, end);
        int depth = 0;
        for (String segment : path.split("[/\\\\]")) {
            String decoded = segment.replaceAll("(?i)%2e", ".");
            if ("..".equals(decoded)) {
                depth--;
                if (depth < 0) {
                    return true;
                }
            } else if (!decoded.isEmpty() && !".".equals(decoded)) {
                depth++;
            }
        }
        return false;
    }

    /**
     * Setup order is client creation (with or without basic auth), timeouts, proxy, trust store,
     * session JWT, filtered incoming headers, configured extra headers, and a default Accept.
     * Incoming X-APIKey and X-Bpc-Session headers are removed by prepareHeaders, so the only
     * X-Bpc-Session sent is the one generated here.
     */
    private WebClient getWebClient(String url, UserSession userSession, HttpHeaders headers) throws KeyStoreException, NoSuchAlgorithmException {
        LOGGER.debug("getWebClient url={}, userSession=..., headers={}", url, headers);

        WebClient client;
        if (config.isBasicAuthEnabled()) {
            client = WebClient.create(url, config.getBasicAuthUsername(), config.getBasicAuthPassword(), null);
            LOGGER.info("Using BasicAuth");
        } else {
            client = WebClient.create(url);
            LOGGER.info("Not using BasicAuth");
        }
        HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        HTTPClientPolicy policy = conduit.getClient();
        // The timeout is in seconds and is applied to both receive and connect, for example 30
        // becomes 30000 ms. Zero or a negative value leaves the client defaults in place.
        long timeout = config.getTimeout();
        if (timeout > 0) {
            LOGGER.info("Set timeout to {}", timeout);
            policy.setReceiveTimeout(timeout * 1000);
            policy.setConnectionTimeout(timeout * 1000);
        }

        final String proxyServer = config.getProxyServer();
        final Integer proxyServerPort = config.getProxyServerPort();
        // The proxy is set only for a non-blank host name, and the port is passed as configured.
        if (proxyServer != null && !proxyServer.trim().isEmpty()) {
            LOGGER.debug("Use proxy server {}:{}", proxyServer, proxyServerPort);
            policy.setProxyServer(proxyServer);
            policy.setProxyServerPort(proxyServerPort);
        }

        BpcTrustStore.getInstance().setTo(client, config.isAllowUntrustedConnectionsEnabled());

        if (config.isInjectSessionJwtEnabled()) {
            LOGGER.debug("inject userSession as JWT");
            JWTClaimsSet claimsSet;
            try {
                // PlainJWT is an unsigned token. It expires 60000 ms after creation and carries
                // the whole session serialized to a JSON string under one claim. If serialization
                // fails, the error is logged and the request goes out without the header.
                claimsSet = new JWTClaimsSet.Builder()
                        .subject("bpc")
                        .expirationTime(new Date(new Date().getTime() + 1000 * 60)) // 1 min
                        .claim("bpcUserSession", JsonUtil.getInstance().convertPojoToJsonString(userSession))
                        .build();
                JWT sessionJwt = new PlainJWT(claimsSet);
                MultivaluedMap<String, String> jwtHeader = new MultivaluedHashMap<>();
                String bpcUserSessionJwt = sessionJwt.serialize();
                jwtHeader.putSingle("X-Bpc-Session", bpcUserSessionJwt);
                LOGGER.debug("JWT injected into header X-Bpc-Session");
                client = client.headers(jwtHeader);
            } catch (JsonProcessingException e) {
                LOGGER.error("failed to inject userSession as JWT", e);
            }
        }

        // When session-cookie filtering is on, userSession must be non-null. prepareHeaders then
        // appends its path regex to this same list.
        List<String> cookieFilter = new ArrayList<>();
        if (config.isFilterSessionCookieEnabled()) {
            cookieFilter.add(userSession.getSessionId());
        }
        MultivaluedMap<String, String> newHeaders = prepareHeaders(headers, cookieFilter);

        Map<String, String> additionalHttpHeadersToSet = config.getAdditionalHttpHeaders();
        // Extra headers are added after filtering, so the ignore list never removes them, and add
        // appends to any incoming values with the same name. The map must be non-null.
        for (String httpHeaderName : additionalHttpHeadersToSet.keySet()) {
            String httpHeaderValue = additionalHttpHeadersToSet.get(httpHeaderName);
            newHeaders.add(httpHeaderName, httpHeaderValue);
        }

        client = client.headers(newHeaders);

        // Accept any media type if no "Accept" header is set
        if ((!newHeaders.containsKey("Accept")) || newHeaders.get("Accept").isEmpty()) {
            client.accept("*/*");
        }
        return client;
    }

}

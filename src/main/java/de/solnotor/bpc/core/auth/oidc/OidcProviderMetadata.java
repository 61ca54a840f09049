/*
 * Loads the provider metadata for each pattern/URI pair of the setting and picks one per request
 * URL. The constructor turns each uri into a discovery URL, fetches and parses its document over
 * HTTP with the BPC trust store, and stores it with the compiled pattern in setting order. Lookups
 * only read that fixed list, so no network call happens after construction.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The OpenID provider metadata (discovery documents) of the OIDC identity provider setting
 * identityProvider_oidc_metadataDiscoveryUri: a list of {"pattern": "&lt;regex&gt;", "uri":
 * "&lt;discovery URL&gt;"} entries, of which the first whose pattern matches the whole request
 * URL is used. Every document is fetched once, when this object is built, so a provider that
 * cannot be reached fails the construction of the identity provider (and its connection test).
 * A uri without "/.well-known/" is taken as the issuer and gets "/.well-known/openid-configuration"
 * appended.
 */
public class OidcProviderMetadata {

    private static final Logger LOGGER = LogManager.getLogger(OidcProviderMetadata.class);

    /**
     * Appended to a bare issuer URI; URIs that already contain "/.well-known/" are used unchanged.
     */
    private static final String WELL_KNOWN_PATH = "/.well-known/openid-configuration";

    /**
     * Used for both the connect and the read timeout of each discovery request, so one unreachable
     * provider delays construction by up to this many milliseconds per phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Filled only by the constructor and never changed afterwards; never empty once construction
     * succeeds.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * @param patternUriList the setting value, entries with the keys "pattern" and "uri"
     * @throws URISyntaxException when an entry's uri is not a valid URI
     * @throws IdentityProviderException when a discovery document cannot be fetched or parsed
     */
    public OidcProviderMetadata(List<Map<String, Object>> patternUriList) throws URISyntaxException, IdentityProviderException {
        if (patternUriList != null) {
            for (Map<String, Object> patternUri : patternUriList) {
                Object pattern = patternUri.get("pattern");
                Object uri = patternUri.get("uri");
                // An incomplete entry is skipped with a warning instead of failing, but the
                // empty-list check below still fails when every entry was skipped.
                if (pattern == null || uri == null) {
                    LOGGER.warn("Ignoring the entry {}: 'pattern' or 'uri' is missing.", patternUri);
                    continue;
                }
                // The uri is trimmed first, so surrounding spaces in the setting do not end up in
                // the discovery URL.
                URI discoveryUri = toDiscoveryUri(uri.toString().trim());
                // Compiling an invalid regex throws PatternSyntaxException, which is unchecked.
                // Fetches run in order, and the first failing one aborts the whole construction.
                entries.add(new Entry(Pattern.compile(pattern.toString()), fetch(discoveryUri)));
            }
        }
        // A null list, an empty list and a list with only incomplete entries all end here.
        if (entries.isEmpty()) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING", MapUtil.mapOf("field", "identityProvider_oidc_metadataDiscoveryUri"));
        }
    }

    /**
     * @return the metadata of the first entry whose pattern matches the whole request URL
     * @throws IdentityProviderException when no pattern matches
     */
    public OIDCProviderMetadata getOIDCProviderMetadataForRequestUrl(String requestUrl) throws IdentityProviderException {
        if (requestUrl != null) {
            for (Entry entry : entries) {
                // matches() requires the pattern to cover the whole URL, so a pattern that should
                // match any path must end with ".*".
                if (entry.pattern.matcher(requestUrl).matches()) {
                    return entry.metadata;
                }
            }
        }
        // A null request URL skips the search and fails the same way as a URL no pattern matches.
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                "No OIDC metadata discovery URI pattern matches the request URL: ${requestUrl}", MapUtil.mapOf("requestUrl", requestUrl));
    }

    /**
     * @return the metadata of all entries, in setting order
     */
    public List<OIDCProviderMetadata> getAllOIDCProviderMetadata() {
        // Returns a new list, so callers cannot change the stored entries through it.
        List<OIDCProviderMetadata> result = new ArrayList<>();
        for (Entry entry : entries) {
            result.add(entry.metadata);
        }
        return result;
    }

    private static URI toDiscoveryUri(String uri) throws URISyntaxException {
        if (uri.contains("/.well-known/")) {
            return new URI(uri);
        }
        // Example: "{issuer}/" loses the trailing slash and becomes
        // "{issuer}/.well-known/openid-configuration". Only one trailing slash is removed.
        return new URI((uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri) + WELL_KNOWN_PATH);
    }

    private static OIDCProviderMetadata fetch(URI discoveryUri) throws IdentityProviderException {
        LOGGER.info("Fetching the OIDC provider metadata from {}", discoveryUri);
        HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.GET, discoveryUri);
        httpRequest.setAccept("application/json");
        httpRequest.setConnectTimeout(TIMEOUT_MILLIS);
        httpRequest.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // The trust store must be applied before send, otherwise the request would use the
            // default trust settings.
            BpcTrustStore.getInstance().setTo(httpRequest);
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR,
                    "Failed to use the BPC trust store.", ex);
        }
        try {
            HTTPResponse httpResponse = httpRequest.send();
            // Only 200 is accepted; a redirect or any other status fails with
            // IDENTITY_PROVIDER_CONFIG and the status code.
            if (httpResponse.getStatusCode() != HTTPResponse.SC_OK) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                        "Fetching the OIDC provider metadata from '${uri}' failed with HTTP status code ${statusCode}.",
                        MapUtil.mapOf("uri", discoveryUri.toString(), "statusCode", httpResponse.getStatusCode()));
            }
            // Parsing failures, such as a body that is not JSON or lacks required metadata, become
            // ParseException and are reported below as a configuration error.
            return OIDCProviderMetadata.parse(httpResponse.getBodyAsJSONObject());
        } catch (IOException ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NETWORK_ERROR,
                    "Failed to fetch the OIDC provider metadata from " + discoveryUri, ex);
        } catch (ParseException ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "Failed to parse the OIDC provider metadata from " + discoveryUri, ex);
        }
    }

    private record Entry(Pattern pattern, OIDCProviderMetadata metadata) {
    }

}

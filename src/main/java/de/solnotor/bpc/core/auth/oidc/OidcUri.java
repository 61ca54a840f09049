/*
 * Picks the URI to use for a request by matching the request URL against the configured patterns
 * in order. The constructor compiles each pattern and parses each URI once; lookups only read that
 * list.
 */
package de.solnotor.bpc.core.auth.oidc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A URI setting of the OIDC identity provider that depends on the URL the client used: a list of
 * {"pattern": "&lt;regex&gt;", "uri": "&lt;uri&gt;"} entries, of which the first whose pattern
 * matches the whole request URL gives the URI. This lets one BPC serve several external host
 * names.
 */
public class OidcUri {

    private static final Logger LOGGER = LogManager.getLogger(OidcUri.class);

    /**
     * In setting order; may stay empty, in which case every lookup returns null.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * @param patternUriList the setting value, entries with the keys "pattern" and "uri"
     * @throws URISyntaxException when an entry's uri is not a valid URI
     */
    public OidcUri(List<Map<String, Object>> patternUriList) throws URISyntaxException {
        if (patternUriList != null) {
            for (Map<String, Object> patternUri : patternUriList) {
                Object pattern = patternUri.get("pattern");
                Object uri = patternUri.get("uri");
                // Incomplete entries are skipped with a warning; unlike OidcProviderMetadata, an
                // empty result is not an error here.
                if (pattern == null || uri == null) {
                    LOGGER.warn("Ignoring the entry {}: 'pattern' or 'uri' is missing.", patternUri);
                    continue;
                }
                // An invalid regex throws PatternSyntaxException and an invalid uri throws
                // URISyntaxException, so one bad entry fails the whole setting.
                entries.add(new Entry(Pattern.compile(pattern.toString()), new URI(uri.toString().trim())));
            }
        }
    }

    /**
     * @return the URI of the first entry whose pattern matches the whole request URL, or null when
     *         none matches
     */
    public URI getURIforRequestUrl(String requestUrl) {
        // A null request URL, an empty list or no matching pattern all fall through to the warning
        // and null, so callers must handle null.
        if (requestUrl != null) {
            for (Entry entry : entries) {
                if (entry.pattern.matcher(requestUrl).matches()) {
                    return entry.uri;
                }
            }
        }
        LOGGER.warn("No URI pattern matches the request URL {}", requestUrl);
        return null;
    }

    private record Entry(Pattern pattern, URI uri) {
    }

}

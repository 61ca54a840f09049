/*
 * Builds the frontend URL that opens one monitor instance with a prepared filter. The instance is
 * the smallest of the given IDs in string order. The query parameters are split into the window
 * title, the prompt text and one equality filter per remaining non-empty pair. The filter list is
 * serialized to JSON and URL-encoded as a whole, and the title and prompt text are appended as
 * separate parameters. Every inserted value goes through encode, so spaces appear as %20.
 */
package de.solnotor.bpc.core.deeplink;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds links into the BPC web frontend (a hash route behind the frontend URL).
 */
public class Deeplink {

    private static final Logger LOGGER = LogManager.getLogger(Deeplink.class);

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_PROMPT_TEXT = "promptText";
    public static final String EXTERNAL_REFERENCE_FIELD = "externalReference";

    /**
     * Used verbatim as the URL prefix; "?#/module/monitor/" is appended directly, so a trailing
     * slash or an existing query in it stays as it is.
     */
    private final String bpcFrontendUrl;

    public Deeplink(String bpcFrontendUrl) {
        this.bpcFrontendUrl = bpcFrontendUrl;
    }

    /**
     * A link that opens the first (by ID) of the monitor instances, filtered on the fields of the
     * "externalReference" object: every query parameter except title and promptText becomes the
     * filter {@code externalReference.<name> = <value>}; title and promptText are passed on as
     * window title and prompt text. Form:
     * {@code <frontendUrl>?#/module/monitor/<instanceId>?filter=<filters as JSON>[&title=...][&promptText=...]}
     * with URL-encoded values.
     *
     * @throws SystemException DEEPLINK_CREATION_FAILED when there is no monitor instance
     */
    public String createMonitorRedirectUrl(Set<String> monitorInstanceIds, Map<String, String> queryParams) throws SystemException {
        LOGGER.debug("createMonitorRedirectUrl monitorInstanceIds={}, queryParams={}", monitorInstanceIds, queryParams);
        if (monitorInstanceIds == null || monitorInstanceIds.isEmpty()) {
            throw new SystemException(CoreErrorCode.DEEPLINK_CREATION_FAILED,
                    "No monitor instance shows the data of the log service instance.");
        }
        // Natural String order, not numeric: for {"m2", "m10"} this picks "m10". The get() cannot
        // fail because the empty case was rejected above.
        String monitorInstanceId = monitorInstanceIds.stream().sorted().findFirst().get();

        List<Map<String, Object>> filters = new ArrayList<>();
        // Both stay null when the parameter is absent, and the matching URL part is then omitted.
        String title = null;
        String promptText = null;
        if (queryParams != null) {
            for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                if (PARAM_TITLE.equals(queryParam.getKey())) {
                    title = queryParam.getValue();
                } else if (PARAM_PROMPT_TEXT.equals(queryParam.getKey())) {
                    promptText = queryParam.getValue();
                } else if (!StringUtil.isNullOrEmpty(queryParam.getKey()) && !StringUtil.isNullOrEmpty(queryParam.getValue())) {
                    // Example: orderId=4711 yields
                    // {"property":"externalReference.orderId","operator":"=","value":"4711","source":"raw","invert":false}.
                    filters.add(MapUtil.mapOf(
                            "property", EXTERNAL_REFERENCE_FIELD + "." + queryParam.getKey(),
                            "operator", "=",
                            "value", queryParam.getValue(),
                            "source", "raw",
                            "invert", false));
                }
            }
        }

        StringBuilder url = new StringBuilder(bpcFrontendUrl)
                .append("?#/module/monitor/").append(encode(monitorInstanceId));
        try {
            // The filter parameter is always written. With no filters it carries the encoded empty
            // JSON array.
            url.append("?filter=").append(encode(JsonUtil.getInstance().convertPojoToJsonString(filters)));
        } catch (JsonProcessingException ex) {
            throw new SystemException(CoreErrorCode.DEEPLINK_CREATION_FAILED, "The monitor filter could not be created.", ex);
        }
        if (!StringUtil.isNullOrEmpty(title)) {
            url.append("&title=").append(encode(title));
        }
        if (!StringUtil.isNullOrEmpty(promptText)) {
            url.append("&promptText=").append(encode(promptText));
        }
        return url.toString();
    }

    private static String encode(String value) {
        // URLEncoder does form encoding and turns a space into "+". A literal "+" in the input is
        // already encoded as %2B, so this replace only touches spaces: "a b+c" becomes
        // "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

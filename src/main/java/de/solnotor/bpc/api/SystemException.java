/*
 * Carries an error code, an optional message prefix key, the raw message and a mutable property
 * map. The raw message is kept as a template; getMessage fills its placeholders on every call, so
 * properties added later with set still appear. asMap and asErrorResponseMap turn this state into
 * a response body, naming the message key only when the raw message looks like one. wrap converts
 * any exception without nesting a SystemException inside another.
 */
package de.solnotor.bpc.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of all BPC exceptions: an error code, a message and properties. The message is either a
 * text with {@code ${name}} (or {@code {name}}) placeholders that are filled from the properties,
 * or a message key (like {@code CORE_ERROR_DEPLOYMENT_CREATE_HTTP_CLIENT}) that a client can localize.
 */
public class SystemException extends Exception {

    /**
     * Matches ${name} and {name}; group 1 is the name, which may hold no braces. For example,
     * 'Module ${id} missing' yields the name id.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$?\\{([^{}]+)}");

    /**
     * Upper-case words joined by underscores, with at least two parts: CORE_ERROR matches, while
     * ERROR and Core_Error do not.
     */
    private static final Pattern MESSAGE_KEY = Pattern.compile("[A-Z][A-Z0-9]*(_[A-Z0-9]+)+");

    private final ErrorCode errorCode;
    private final String messagePrefixKey;
    private final String messageTemplate;
    private final Map<String, Object> properties;
    private String language;

    public SystemException(ErrorCode errorCode, String message) {
        this(errorCode, null, message, null, null);
    }

    public SystemException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        this(errorCode, null, message, properties, null);
    }

    public SystemException(ErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, null, message, null, cause);
    }

    public SystemException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        this(errorCode, null, message, properties, cause);
    }

    /**
     * The message may be a text or a message key (an error response read back from another
     * server carries either of them).
     */
    public SystemException(ErrorCode errorCode, String messagePrefixKey, String messageOrMessageKey, Map<String, Object> properties) {
        this(errorCode, messagePrefixKey, messageOrMessageKey, properties, null);
    }

    public SystemException(ErrorCode errorCode, String messagePrefixKey, String messageOrMessageKey, Map<String, Object> properties, Throwable cause) {
        // The raw message also goes to Throwable, but getMessage is overridden, so callers see the
        // filled text.
        super(messageOrMessageKey, cause);
        this.errorCode = errorCode;
        this.messagePrefixKey = messagePrefixKey;
        this.messageTemplate = messageOrMessageKey;
        // always a mutable copy: callers add properties later with set(...)
        this.properties = (properties != null) ? new LinkedHashMap<>(properties) : new LinkedHashMap<>();
    }

    /**
     * Returns the given exception if it is a SystemException already, else a SystemException with
     * the given code, the exception's message and the exception as cause.
     */
    public static SystemException wrap(Exception ex, ErrorCode errorCode) {
        // An existing SystemException is returned as it is and keeps its own code; the given code
        // is then ignored.
        if (ex instanceof SystemException sex) {
            return sex;
        }
        // An exception made without a message falls back to its class name, e.g.
        // java.lang.IllegalStateException. A null ex gives a null message and a null cause.
        String message = (ex == null) ? null : ex.getLocalizedMessage();
        if (message == null && ex != null) {
            message = ex.getClass().getName();
        }
        return new SystemException(errorCode, message, ex);
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public boolean isErrorCode(ErrorCode errorCode) {
        // Compares by identity, so it matches only the very same code instance, as with enum
        // constants.
        return this.errorCode == errorCode;
    }

    public Map<String, Object> getProperties() {
        // Returns the live map, not a copy: changes made through it alter later messages and asMap
        // output.
        return this.properties;
    }

    public Object get(String name) {
        return this.properties.get(name);
    }

    public void set(String name, Object value) {
        this.properties.put(name, value);
    }

    /**
     * The language the message is wanted in (e.g. the request's X-BPC-Language).
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The message with its placeholders filled from the properties; unknown placeholders stay as
     * they are.
     */
    @Override
    public String getMessage() {
        return fill(this.messageTemplate);
    }

    /**
     * The error as map: code, name, message, messagePrefixKey, messageKey and properties; null
     * entries are left out.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (this.errorCode != null) {
            map.put("code", this.errorCode.getNumber());
            // Enum codes report their constant name; other codes fall back to toString.
            map.put("name", (this.errorCode instanceof Enum<?> e) ? e.name() : this.errorCode.toString());
        }
        putIfNotNull(map, "message", getMessage());
        putIfNotNull(map, "messagePrefixKey", this.messagePrefixKey);
        // messageKey is set only when the raw message matches MESSAGE_KEY. A key holds no braces,
        // so message then carries the same unchanged key.
        putIfNotNull(map, "messageKey", isMessageKey(this.messageTemplate) ? this.messageTemplate : null);
        // Copied so that the map handed out does not follow later set calls.
        map.put("properties", new LinkedHashMap<>(this.properties));
        return map;
    }

    /**
     * The body of an error response: {@code {"error": asMap()}}; a fresh mutable map.
     */
    public Map<String, Object> asErrorResponseMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", asMap());
        return map;
    }

    private String fill(String template) {
        // With no properties nothing can be replaced, so the template is returned as it is and the
        // regex is skipped.
        if (template == null || this.properties.isEmpty()) {
            return template;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // An unknown name keeps the whole match. For example, with properties {id=7},
            // 'Instance ${id} of {module}' becomes 'Instance 7 of {module}'. A null value is
            // written as the text null.
            String replacement = this.properties.containsKey(name) ? String.valueOf(this.properties.get(name)) : matcher.group();
            // quoteReplacement keeps $ and backslashes in values literal; unquoted, they would be
            // read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static boolean isMessageKey(String message) {
        return message != null && MESSAGE_KEY.matcher(message).matches();
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

}

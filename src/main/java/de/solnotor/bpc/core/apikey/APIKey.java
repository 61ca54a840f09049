/*
 * Wraps one API key entry read from a loosely typed map and answers questions about its validity,
 * activity and expiry. The constructor only converts names and lists to strings and keeps "active"
 * and "expirationDate" as raw objects, so bad values show up later. isValid reports them as false,
 * isExpired treats an unreadable date as expired, and getExpirationDate throws. generateId derives
 * a short ID from the key alone, for entries that have none.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * One entry of the core setting apiKeys:
 * {@code {"id": "API-34c05ef", "name": "...", "apiKey": "<key>", "active": true,
 * "expirationDate": "2030-12-31", "roles": [...], "rights": [...], "organisations": [...]}}.
 * A key without "active" is active; without "expirationDate" it never expires. The expiration
 * date is an ISO date (valid through that day), an ISO date-time or epoch milliseconds.
 */
public class APIKey {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String API_KEY = "apiKey";
    public static final String ACTIVE = "active";
    public static final String EXPIRATION_DATE = "expirationDate";
    public static final String ROLES = "roles";
    public static final String RIGHTS = "rights";
    public static final String ORGANISATIONS = "organisations";

    private final String id;
    private final String name;
    private final String apiKey;
    /**
     * Kept as the raw object so that isValid can reject anything other than a Boolean or the text
     * "true"/"false".
     */
    private final Object active;
    private final Object expirationDate;
    private final List<String> roles;
    private final List<String> rights;
    private final List<String> organisations;

    /**
     * The entry itself must not be null; missing fields become null strings or empty lists.
     */
    public APIKey(Map<?, ?> entry) {
        this.id = asString(entry.get(ID));
        this.name = asString(entry.get(NAME));
        this.apiKey = asString(entry.get(API_KEY));
        this.active = entry.get(ACTIVE);
        this.expirationDate = entry.get(EXPIRATION_DATE);
        this.roles = asStringList(entry.get(ROLES));
        this.rights = asStringList(entry.get(RIGHTS));
        this.organisations = asStringList(entry.get(ORGANISATIONS));
    }

    /**
     * The ID of a key: "API-" and the first 7 hex digits of the SHA-256 hash of the key; null for
     * null.
     */
    public static String generateId(String apiKey) {
        if (apiKey == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes(StandardCharsets.UTF_8));
            // The ID depends only on the key, so the same key always gets the same ID.
            // HexFormat.of() writes lowercase digits, and 7 hex digits are 28 bits of the hash.
            return "API-" + HexFormat.of().formatHex(hash).substring(0, 7);
        } catch (NoSuchAlgorithmException ex) {
            // every Java platform has to support SHA-256
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getApiKey() {
        return apiKey;
    }

    public List<String> getRoles() {
        return roles;
    }

    public List<String> getRights() {
        return rights;
    }

    public List<String> getOrganisations() {
        return organisations;
    }

    /**
     * Whether the entry is complete: a key, and an expiration date that can be read (if any), and
     * an active flag that is a boolean (if any).
     */
    public boolean isValid() {
        if (StringUtil.isNullOrEmpty(apiKey)) {
            return false;
        }
        // A Boolean, or the text "true" or "false" in any case, is accepted; "yes" or 1 makes the
        // entry invalid.
        if (active != null && !(active instanceof Boolean) && !"true".equalsIgnoreCase(active.toString()) && !"false".equalsIgnoreCase(active.toString())) {
            return false;
        }
        try {
            // Called only to see whether it throws. The date itself is ignored here, so an already
            // expired key still counts as valid.
            getExpirationDate();
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public boolean isNotActive() {
        // Anything other than "false" (in any case) counts as active, including values such as
        // "yes" that isValid rejects separately.
        return active != null && "false".equalsIgnoreCase(active.toString());
    }

    public boolean isExpired() {
        try {
            Date expiration = getExpirationDate();
            // A key is expired from its expiration moment on, so a moment equal to now already
            // counts as expired; a null date never expires.
            return expiration != null && !new Date().before(expiration);
        } catch (IllegalArgumentException ex) {
            // An unreadable date makes the key count as expired.
            return true;
        }
    }

    /**
     * The moment from which the key is expired; null when it never expires.
     *
     * @throws IllegalArgumentException when the value cannot be read
     */
    public Date getExpirationDate() {
        // Blank text is treated like a missing date.
        if (expirationDate == null || (expirationDate instanceof String s && s.isBlank())) {
            return null;
        }
        if (expirationDate instanceof Number number) {
            // A Number is read as epoch milliseconds; longValue drops any fraction.
            return new Date(number.longValue());
        }
        String value = expirationDate.toString().trim();
        try {
            // Ten characters means the plain ISO date form; the key then stops working at midnight
            // after that day in the server's default time zone.
            if (value.length() == 10) {
                // a date: valid through that day
                return Date.from(LocalDate.parse(value).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            // A trailing Z marks a UTC instant, which Instant.parse reads.
            if (value.endsWith("Z")) {
                return Date.from(Instant.parse(value));
            }
            try {
                // Next comes a date-time with an offset, and failing that, a local date-time in
                // the default zone. A failure of that last parse reaches the outer catch and
                // becomes an IllegalArgumentException.
                return Date.from(OffsetDateTime.parse(value).toInstant());
            } catch (DateTimeParseException ex) {
                return Date.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant());
            }
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException("Invalid expiration date of the API key " + id + ": " + value, ex);
        }
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * A collection gives its non-null items as strings. Text is split on commas by
     * StringUtil.explode and each part is trimmed. Null, blank text and any other type give an
     * empty list.
     */
    private static List<String> asStringList(Object value) {
        if (value instanceof Collection<?> collection) {
            List<String> list = new ArrayList<>();
            for (Object item : collection) {
                if (item != null) {
                    list.add(item.toString());
                }
            }
            // Both filled branches return lists that cannot be modified, since Stream.toList is
            // unmodifiable as well.
            return Collections.unmodifiableList(list);
        }
        if (value instanceof String s && !s.isBlank()) {
            return StringUtil.explode(s, ",").stream().map(String::trim).toList();
        }
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // never the key itself
        return "APIKey[id=" + id + ", name=" + name + "]";
    }

}

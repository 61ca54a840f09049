/*
 * Immutable notification value that can only be made through Builder. Builder either copies
 * another Notification or takes NotificationData, copying its mutable date and recipients list.
 * build() fills a missing id with a random UUID and a missing date with the current time. Jackson
 * writes the getters in the listed property order and leaves out the version. hasAccessRight
 * matches the recipients against the session's login, role or organisation names, chosen by
 * recipientsType.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An immutable notification: its {@link NotificationData} plus the version OpenSearch gave the
 * stored document. Its JSON is the stored document (without the version) and the event payload.
 */
@JsonPropertyOrder({"id", "date", "recipientsType", "recipients", "title", "message"})
public class Notification {

    // The only recipientsType values hasAccessRight accepts; any other value, or null, gives no
    // access.
    public static final String RECIPIENTS_TYPE_USER = "user";
    public static final String RECIPIENTS_TYPE_ROLE = "role";
    public static final String RECIPIENTS_TYPE_ORGANISATION = "organisation";

    private final String id;
    private final Date date;
    private final String recipientsType;
    private final List<String> recipients;
    private final String title;
    private final String message;
    private final long version;

    private Notification(Builder builder) {
        this.id = builder.id;
        this.date = builder.date;
        this.recipientsType = builder.recipientsType;
        this.recipients = builder.recipients;
        this.title = builder.title;
        this.message = builder.message;
        this.version = builder.version;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        // Returns a copy because Date is mutable, so callers can never change the stored date.
        return (date != null) ? new Date(date.getTime()) : null;
    }

    public String getRecipientsType() {
        return recipientsType;
    }

    public List<String> getRecipients() {
        // Always null or unmodifiable: every list here comes from the copy made by the
        // NotificationData builder, and the copy builder passes that same list on.
        return recipients;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The version of the stored document (0 before it has been stored); not part of the JSON.
     */
    @JsonIgnore
    public long getVersion() {
        return version;
    }

    /**
     * The same rule as the search for a user's notifications: the login name, one of the role names
     * or one of the organisation names must be among the recipients of that type (exact match).
     */
    public boolean hasAccessRight(UserSession userSession) {
        // Missing session, recipients or type means no access rather than a NullPointerException.
        if (userSession == null || recipients == null || recipientsType == null) {
            return false;
        }
        switch (recipientsType) {
            case RECIPIENTS_TYPE_USER:
                // A null or empty login name is refused before the lookup, so it can never match.
                return !StringUtil.isNullOrEmpty(userSession.getLoginName()) && recipients.contains(userSession.getLoginName());
            case RECIPIENTS_TYPE_ROLE:
                if (userSession.getRoles() != null) {
                    for (Role role : userSession.getRoles()) {
                        // contains uses equals, so names must match exactly, e.g. role "Admin"
                        // does not match recipient "admin".
                        if (recipients.contains(role.getName())) {
                            return true;
                        }
                    }
                }
                return false;
            case RECIPIENTS_TYPE_ORGANISATION:
                if (userSession.getOrganisations() != null) {
                    for (Organisation organisation : userSession.getOrganisations()) {
                        if (recipients.contains(organisation.getName())) {
                            return true;
                        }
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        // The message is left out of this text, unlike the JSON.
        return "Notification{id='" + id + "', version=" + version + ", date=" + date + ", recipientsType='" + recipientsType
                + "', recipients=" + recipients + ", title='" + title + "'}";
    }

    /**
     * Builds a notification from a copy of another one or from notification data. A missing id
     * becomes a new random id and a missing date the current time.
     */
    public static class Builder {

        private String id;
        private Date date;
        private String recipientsType;
        private List<String> recipients;
        private String title;
        private String message;
        /**
         * Stays 0 when built from NotificationData unless version() is called.
         */
        private long version;

        /**
         * Copies every field, version included; the date and recipients instances are shared, not
         * copied, and Notification never changes them.
         */
        public Builder(Notification notification) {
            this.id = notification.id;
            this.date = notification.date;
            this.recipientsType = notification.recipientsType;
            this.recipients = notification.recipients;
            this.title = notification.title;
            this.message = notification.message;
            this.version = notification.version;
        }

        /**
         * The date and recipients list are copied, so later changes to the NotificationData do not
         * reach the notification; version is not taken and stays 0.
         */
        public Builder(NotificationData notificationData) {
            this.id = notificationData.getId();
            this.date = (notificationData.getDate() != null) ? new Date(notificationData.getDate().getTime()) : null;
            this.recipientsType = notificationData.getRecipientsType();
            this.recipients = (notificationData.getRecipients() != null) ? Collections.unmodifiableList(new ArrayList<>(notificationData.getRecipients())) : null;
            this.title = notificationData.getTitle();
            this.message = notificationData.getMessage();
        }

        public Builder version(long version) {
            this.version = version;
            return this;
        }

        public Notification build() {
            // An empty id counts as missing too.
            if (StringUtil.isNullOrEmpty(this.id)) {
                // The generated id and date are written back into the builder, so a second build()
                // gives a notification with the same id and date.
                this.id = UUIDGenerator.randomUUID();
            }
            if (this.date == null) {
                this.date = new Date();
            }
            return new Notification(this);
        }
    }

}

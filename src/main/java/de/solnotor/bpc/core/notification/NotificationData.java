/*
 * Mutable Jackson bean with a no-argument constructor and plain setters; unknown JSON properties
 * are skipped instead of failing. Its getters return the held Date and List instances themselves,
 * so changes through them are seen by every holder.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * The content of a notification as it is stored in the index {@code bpc-notification} (the
 * version is not part of it): who it is for ({@code recipientsType} "user", "role" or
 * "organisation" and the names in {@code recipients}), when it was made, its title and message.
 * Filled by callers to build a {@link Notification} and read from the stored documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationData {

    private String id;
    private Date date;
    private String recipientsType;
    private List<String> recipients;
    private String title;
    private String message;

    /**
     * Jackson needs this to create the bean before it calls the setters.
     */
    public NotificationData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The held instance, unlike Notification.getDate; Notification.Builder takes its own copy.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getRecipientsType() {
        return recipientsType;
    }

    public void setRecipientsType(String recipientsType) {
        this.recipientsType = recipientsType;
    }

    /**
     * The held list itself; Notification.Builder copies it into an unmodifiable list.
     */
    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}

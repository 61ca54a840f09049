/*
 * Carries a whole multipart/form-data body as raw bytes, together with the content type needed to
 * split it.
 */
package de.solnotor.bpc.api.deployment;

/**
 * A complete multipart/form-data body and its content type (which carries the boundary), e.g. the
 * bundle files of a deployment as they are sent from one server to another.
 */
public interface MimeMultipartData {

    /**
     * @return e.g. {@code multipart/form-data; boundary=...}
     */
    String getContentType();

    /**
     * The raw body, whose parts are separated by the boundary given in getContentType.
     */
    byte[] getBodyBytes();

}

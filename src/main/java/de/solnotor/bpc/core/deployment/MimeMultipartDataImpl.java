/*
 * Builds a multipart/form-data body in memory: the constructor picks a random boundary and the
 * matching content type, addFilePart appends parts to a byte buffer, and close writes the end
 * delimiter and moves the buffer into bodyBytes. getBodyBytes stays null until close or
 * setBodyBytes runs, and after close the buffer is gone, so a further addFilePart throws
 * NullPointerException. When read from JSON, the setters overwrite the generated values.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.deployment.MimeMultipartData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data body (JSON: "contentType", "bodyBytes" as base64). Built part by part with
 * {@link #addFilePart(String, String, byte[])} and {@link #close()}, or read from JSON.
 */
public class MimeMultipartDataImpl implements MimeMultipartData {

    /**
     * Multipart lines and headers end in CR LF, as the multipart format requires.
     */
    private static final String CRLF = "\r\n";

    private String contentType;
    private byte[] bodyBytes;

    private String boundary;
    private ByteArrayOutputStream body;

    /**
     * An empty body (for JSON reading, or to add parts to).
     */
    public MimeMultipartDataImpl() {
        // A random UUID makes it unlikely that the boundary text occurs inside a file's content.
        this.boundary = "bpc-" + UUID.randomUUID();
        this.contentType = "multipart/form-data; boundary=" + boundary;
        this.body = new ByteArrayOutputStream();
    }

    /**
     * Adds a part {@code Content-Disposition: form-data; name="<name>"; filename="<fileName>"}.
     */
    public void addFilePart(String name, String fileName, byte[] content) throws IOException {
        // Each part is a boundary line, its headers, a blank line, the raw content and a closing
        // CRLF.
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF);
        write("Content-Type: application/octet-stream" + CRLF + CRLF);
        body.write(content);
        write(CRLF);
    }

    /**
     * Ends the body; no part can be added after it.
     */
    public void close() throws IOException {
        // The closing delimiter is the boundary followed by two dashes.
        write("--" + boundary + "--" + CRLF);
        this.bodyBytes = body.toByteArray();
        this.body = null;
    }

    private void write(String text) throws IOException {
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    public void setBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

}

/*
 * Turns a byte body into UTF-8 text, gunzipping it first when its Content-Encoding names gzip. The
 * response and request overloads differ only in where bytes and header come from; both end in
 * asString.
 */
package de.solnotor.bpc.core.deployment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Reads message bodies that may come gzip compressed (header {@code Content-Encoding: gzip}) as
 * UTF-8 text.
 */
public class GZipContentUtil {

    private GZipContentUtil() {
    }

    /**
     * The body of a response of the JAX-RS client (which does not decompress by itself). The entity
     * is buffered first, so it can be read again afterwards (e.g. as error response).
     *
     * @return the text, null when the response has no body
     */
    public static String getContentAsString(Response response) throws IOException {
        if (!response.hasEntity()) {
            return null;
        }
        response.bufferEntity();
        // The raw, possibly compressed bytes are read; decoding is left to asString.
        byte[] body = response.readEntity(byte[].class);
        return asString(body, response.getHeaderString(HttpHeaders.CONTENT_ENCODING));
    }

    /**
     * The body of a request, decompressed when the request says it is gzip compressed.
     */
    public static String getContentAsString(byte[] body, HttpHeaders requestHeaders) throws IOException {
        // Missing headers are treated like a missing Content-Encoding, so the body is decoded as
        // plain UTF-8.
        return asString(body, (requestHeaders != null) ? requestHeaders.getHeaderString(HttpHeaders.CONTENT_ENCODING) : null);
    }

    private static String asString(byte[] body, String contentEncoding) throws IOException {
        if (body == null) {
            return null;
        }
        // The match ignores case and looks for a substring, so "GZIP" or "x-gzip" also decompress;
        // any other encoding is decoded as is.
        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
            // Malformed gzip data surfaces as an IOException from reading; the stream is closed
            // either way.
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new String(body, StandardCharsets.UTF_8);
    }

}

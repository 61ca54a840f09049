/*
 * Reads the four IGUASU-* request headers into an ExternalReferenceData, which the log service
 * stores as external references. A null headers object gives an all-null result, the same as a
 * request that carries none of the headers.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.logservice.ExternalReferenceData;

import javax.ws.rs.core.HttpHeaders;

/**
 * Reads the HTTP headers that Iguasu sends with its calls.
 */
public final class IguasuHelper {

    public static final String HEADER_SYSTEM_ID = "IGUASU-System-ID";
    public static final String HEADER_INSTANCE_ID = "IGUASU-Instance-ID";
    public static final String HEADER_PROCESSOR_ID = "IGUASU-Processor-ID";
    public static final String HEADER_SERVICE_ID = "IGUASU-Service-ID";

    private IguasuHelper() {
    }

    /**
     * The values of the headers IGUASU-System-ID, IGUASU-Instance-ID, IGUASU-Processor-ID and
     * IGUASU-Service-ID (empty when the headers are missing).
     */
    public static ExternalReferenceData extractIguasuSpecificHeaderValues(HttpHeaders httpHeaders) {
        if (httpHeaders == null) {
            // All four references are null, so isEmpty() of the result is true.
            return new ExternalReferenceData(null, null, null, null);
        }
        // getHeaderString gives null for a missing header and joins several values of one header
        // with commas.
        return new ExternalReferenceData(
                httpHeaders.getHeaderString(HEADER_SYSTEM_ID),
                httpHeaders.getHeaderString(HEADER_INSTANCE_ID),
                httpHeaders.getHeaderString(HEADER_PROCESSOR_ID),
                httpHeaders.getHeaderString(HEADER_SERVICE_ID));
    }
}

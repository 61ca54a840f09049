/*
 * Builds CXF JAX-RS clients for outgoing REST calls that read and write JSON through Jackson and
 * take their SSL context from BpcTrustStore. The flag alone decides between checking certificates
 * against the trust store and accepting every certificate and host name. Any failure while
 * building, including one from the trust store, is wrapped in RestWebServiceClientInitException.
 * Each call returns a new client, which the caller must close.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.util.BpcTrustStore;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.cxf.jaxrs.client.spec.ClientBuilderImpl;

/**
 * Creates JAX-RS clients (CXF) for outgoing REST calls; the caller closes them.
 */
public class RestWebServiceClientFactory {

    /**
     * Private, so the class is used only through its static factory method.
     */
    private RestWebServiceClientFactory() {
    }

    /**
     * A client checking server certificates against the BPC trust store, or with
     * allowUntrustedConnections one accepting every certificate and host name. It reads and writes
     * JSON through Jackson (e.g. an error response of another server read as map).
     */
    public static Client newClient(boolean allowUntrustedConnections) throws RestWebServiceClientInitException {
        try {
            // the CXF builder directly: the JAX-RS lookup of ClientBuilder.newBuilder() does not
            // work reliably inside OSGi
            ClientBuilder clientBuilder = new ClientBuilderImpl().register(JacksonJsonProvider.class);
            if (allowUntrustedConnections) {
                clientBuilder.sslContext(BpcTrustStore.getInstance().getTrustAllSslContext())
                        .hostnameVerifier((hostname, session) -> true);
            } else {
                clientBuilder.sslContext(BpcTrustStore.getInstance().getBpcSslContext());
            }
            return clientBuilder.build();
        } catch (Exception ex) {
            throw new RestWebServiceClientInitException(ex);
        }
    }

}

/*
 * Builds the TLS settings for outgoing HTTPS calls. getTrustManagers loads the Java runtime's
 * default trust store into fresh trust managers, and getBpcSslContext wraps them in a TLS context.
 * The setTo methods attach that context, or the chosen trust managers, to a Nimbus OAuth request
 * or a CXF WebClient. The shared instance holds no state, so each call builds new managers and a
 * new context.
 */
package de.solnotor.bpc.util;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * The certificates BPC trusts for its outgoing HTTPS calls (the trust material of the Java
 * runtime), applied to the different HTTP clients in use.
 */
public class BpcTrustStore {

    /**
     * A stateless singleton; with the constructor private, getInstance is the only way to reach
     * it.
     */
    private static final BpcTrustStore INSTANCE = new BpcTrustStore();

    private static final TrustManager[] TRUST_ALL = new TrustManager[] {
        new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }
    };

    private BpcTrustStore() {
    }

    public static BpcTrustStore getInstance() {
        return INSTANCE;
    }

    /**
     * A TLS context that checks server certificates against the BPC trust store.
     */
    public SSLContext getBpcSslContext() throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are passed, so the context presents no client certificate; the null
        // random source lets the provider pick its default.
        sslContext.init(null, getTrustManagers(), null);
        return sslContext;
    }

    /**
     * A TLS context that accepts every server certificate (for connections configured to allow
     * untrusted servers).
     */
    public SSLContext getTrustAllSslContext() throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, TRUST_ALL, null);
        return sslContext;
    }

    /**
     * Makes the (Nimbus OAuth) request use the BPC trust store.
     */
    public void setTo(HTTPRequest httpRequest) throws GeneralSecurityException {
        // A new context is built on every call, so each request gets its own socket factory.
        httpRequest.setSSLSocketFactory(getBpcSslContext().getSocketFactory());
    }

    /**
     * Configures the TLS of the CXF client: the BPC trust store, or with allowUntrusted every
     * certificate and host name is accepted.
     */
    public void setTo(WebClient webClient, boolean allowUntrusted) throws KeyStoreException, NoSuchAlgorithmException {
        HTTPConduit conduit = WebClient.getConfig(webClient).getHttpConduit();
        // Existing TLS parameters of the conduit are reused, so any settings made on them earlier,
        // apart from the trust managers, stay in place.
        TLSClientParameters tlsClientParameters = conduit.getTlsClientParameters();
        if (tlsClientParameters == null) {
            tlsClientParameters = new TLSClientParameters();
        }

        if (allowUntrusted) {
            tlsClientParameters.setTrustManagers(TRUST_ALL);
            tlsClientParameters.setDisableCNCheck(true);
        } else {
            tlsClientParameters.setTrustManagers(getTrustManagers());
        }

        // Set back on the conduit explicitly, since a freshly created parameter object is not
        // attached to it yet.
        conduit.setTlsClientParameters(tlsClientParameters);
    }

    private TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        // The algorithm is the default one named by the Java security configuration, so the check
        // follows the runtime's standard rules.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // null: the default trust store of the Java runtime
        trustManagerFactory.init((KeyStore) null);
        // A new factory is created on every call, so the returned array is never shared between
        // contexts.
        return trustManagerFactory.getTrustManagers();
    }

}

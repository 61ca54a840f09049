/*
 * Callback that the OpenSearch RestClientBuilder runs on its async HTTP client builder.
 * customizeHttpClient first installs the credentials when basic-auth data is present, then, only
 * for https, sets an SSL context built by createSslContext. The four constructor values stay fixed
 * for the callback's life. The key store is read from disk each time the callback runs, not in the
 * constructor.
 */
package de.solnotor.bpc.core.service;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.opensearch.client.RestClientBuilder;
import org.osgi.framework.BundleContext;

/**
 * Sets up the HTTP client of the OpenSearch client: basic authentication when configured and, for
 * https, the trust material of the Java runtime plus, when a private-key alias is configured, that
 * key of the key store named by the standard {@code javax.net.ssl.keyStore*} properties as client
 * certificate.
 */
public class OpenSearchHttpClientConfigCallback implements RestClientBuilder.HttpClientConfigCallback {

    private final BundleContext bundleContext;
    private final OpenSearchBasicAuthData basicAuthData;
    private final boolean useHttps;
    private final OpenSearchPrivateKeyData privateKeyData;

    public OpenSearchHttpClientConfigCallback(BundleContext bundleContext, OpenSearchBasicAuthData basicAuthData,
                                              boolean useHttps, OpenSearchPrivateKeyData privateKeyData) {
        this.bundleContext = bundleContext;
        this.basicAuthData = basicAuthData;
        this.useHttps = useHttps;
        this.privateKeyData = privateKeyData;
    }

    @Override
    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
        if (basicAuthData != null) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers the credentials to every host and realm the client talks to,
            // which covers all configured nodes with one entry.
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(basicAuthData.getUsername(), basicAuthData.getPassword()));
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        if (useHttps) {
            try {
                httpClientBuilder.setSSLContext(createSslContext());
            } catch (Exception ex) {
                // Any failure while building the TLS context, including the missing-key-store case
                // below, surfaces as one unchecked exception, so building the client fails.
                throw new IllegalStateException("Failed to set up TLS for the OpenSearch client.", ex);
            }
        }
        return httpClientBuilder;
    }

    private SSLContext createSslContext() throws Exception {
        // null trust store: the default trust material of the Java runtime
        SSLContextBuilder sslContextBuilder = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null);
        if (privateKeyData != null) {
            // The bundle context looks at framework properties first and then at system
            // properties, so either place can name the key store.
            String keyStorePath = bundleContext.getProperty("javax.net.ssl.keyStore");
            if (keyStorePath == null) {
                throw new IllegalStateException("A private key alias is configured, but no key store (javax.net.ssl.keyStore).");
            }
            String keyStoreType = bundleContext.getProperty("javax.net.ssl.keyStoreType");
            String keyStorePassword = bundleContext.getProperty("javax.net.ssl.keyStorePassword");
            char[] storePassword = (keyStorePassword == null) ? null : keyStorePassword.toCharArray();
            // Without a configured type the JVM default key store type is used. Without a password
            // the store is loaded without an integrity check.
            KeyStore keyStore = KeyStore.getInstance((keyStoreType == null) ? KeyStore.getDefaultType() : keyStoreType);
            try (InputStream in = Files.newInputStream(Path.of(keyStorePath))) {
                keyStore.load(in, storePassword);
            }
            // A key without its own configured password is assumed to share the store password.
            char[] keyPassword = (privateKeyData.getPassword() == null) ? storePassword : privateKeyData.getPassword().toCharArray();
            // The alias chooser ignores the offered aliases and always returns the configured one,
            // so the client presents only that certificate.
            sslContextBuilder.loadKeyMaterial(keyStore, keyPassword, (aliases, socket) -> privateKeyData.getAlias());
        }
        return sslContextBuilder.build();
    }

}

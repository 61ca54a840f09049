package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;

import org.apache.http.HttpHost;

/**
 * One configured OpenSearch node: scheme, host name and port.
 */
public class OpenSearchHostImpl implements OpenSearchHost {

    private static final int DEFAULT_PORT = 9200;

    private final String schemeName;
    private final String hostName;
    private final int port;

    public OpenSearchHostImpl(String schemeName, String hostName, int port) {
        this.schemeName = schemeName;
        this.hostName = hostName;
        this.port = port;
    }

    /**
     * Parses one entry of the hosts property, {@code [scheme://]host[:port]}; scheme http and
     * port 9200 when left out.
     */
    public static OpenSearchHost create(String hostEntry) {
        HttpHost httpHost = HttpHost.create(hostEntry.trim());
        int port = (httpHost.getPort() < 0) ? DEFAULT_PORT : httpHost.getPort();
        return new OpenSearchHostImpl(httpHost.getSchemeName(), httpHost.getHostName(), port);
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getSchemeName() {
        return schemeName;
    }

    @Override
    public String toString() {
        return schemeName + "://" + hostName + ":" + port;
    }

}

/*
 * Address parts of one node: host name, port and URL scheme.
 */
package de.solnotor.bpc.api.opensearch.plugin;

/**
 * One OpenSearch node the client connects to.
 */
public interface OpenSearchHost {

    String getHostName();

    int getPort();

    String getSchemeName();

}

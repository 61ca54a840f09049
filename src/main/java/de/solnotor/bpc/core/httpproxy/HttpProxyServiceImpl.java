package de.solnotor.bpc.core.httpproxy;

/**
 * The HTTP proxy service of the backend connections. Its name is the log category of the proxy
 * calls ({@link HttpProxyCall}, and the flow calls that use it).
 */
public class HttpProxyServiceImpl {

}

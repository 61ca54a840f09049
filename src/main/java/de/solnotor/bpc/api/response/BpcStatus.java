package de.solnotor.bpc.api.response;

/**
 * The status of this BPC server as answered by the status endpoint; its content depends on who
 * asks (user or administrator).
 */
public interface BpcStatus {

}

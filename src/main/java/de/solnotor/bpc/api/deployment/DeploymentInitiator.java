/*
 * Describes who started a deployment, giving the user and the server's name and UUID as the
 * calling server reports them.
 */
package de.solnotor.bpc.api.deployment;

/**
 * Who started a deployment on the calling side: the user and the server (name and UUID) that sent
 * the request, as the calling server names them.
 */
public interface DeploymentInitiator {

    String getInitiatedByUser();

    String getInitiatedFromServerName();

    String getInitiatedFromServerUUID();

}

/*
 * Tags a deployment call or error with the source side, the target side, or neither.
 */
package de.solnotor.bpc.api.deployment;

/**
 * The side of a deployment a remote call or an error belongs to: the system deployed from, the
 * system deployed to, or neither of them.
 */
public enum DeploymentSide {

    Source,
    Target,
    Unknown

}

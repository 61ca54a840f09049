/*
 * Reports a failed step of a cross-system deployment and the side it failed on. Every constructor
 * funnels into the five-argument one. That constructor keeps the side both as a typed field and as
 * text under the "deploymentSide" property. It can therefore be read through getDeploymentSide or
 * among the properties.
 */
package de.solnotor.bpc.api.deployment.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

/**
 * A deployment between systems failed on one side (a remote call, the model versions, ...). The
 * message is a text or a message key (e.g. {@code CORE_ERROR_DEPLOYMENT_CREATE_HTTP_CLIENT}, or the
 * one a remote server answered with); the side is kept in the property "deploymentSide".
 */
public class DeploymentSystemException extends SystemException {

    /**
     * Key under which the side's name is stored among the properties.
     */
    public static final String PROPERTY_DEPLOYMENT_SIDE = "deploymentSide";

    private final DeploymentSide deploymentSide;

    /**
     * Leaves properties and cause null.
     */
    public DeploymentSystemException(CoreErrorCode errorCode, DeploymentSide deploymentSide, String messageOrMessageKey) {
        this(errorCode, deploymentSide, messageOrMessageKey, null, null);
    }

    public DeploymentSystemException(CoreErrorCode errorCode, DeploymentSide deploymentSide, String messageOrMessageKey, Map<String, Object> properties) {
        this(errorCode, deploymentSide, messageOrMessageKey, properties, null);
    }

    /**
     * String.valueOf turns the enum into its name, so Target becomes "Target"; a null side becomes
     * the text "null" rather than throwing.
     */
    public DeploymentSystemException(CoreErrorCode errorCode, DeploymentSide deploymentSide, String messageOrMessageKey, Map<String, Object> properties, Throwable cause) {
        super(errorCode, null, messageOrMessageKey, properties, cause);
        this.deploymentSide = deploymentSide;
        set(PROPERTY_DEPLOYMENT_SIDE, String.valueOf(deploymentSide));
    }

    public DeploymentSide getDeploymentSide() {
        return deploymentSide;
    }

}

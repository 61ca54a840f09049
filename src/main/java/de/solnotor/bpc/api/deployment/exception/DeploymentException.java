/*
 * Reports that this server cannot serve a deployment request; unlike most siblings, it accepts
 * only CoreErrorCode values.
 */
package de.solnotor.bpc.api.deployment.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

/**
 * A deployment request of this server cannot be served (e.g. an unknown bundle, a file that cannot
 * be uploaded, missing deployment data).
 */
public class DeploymentException extends SystemException {

    public DeploymentException(CoreErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Adds properties next to the code and message, giving details of the failing request.
     */
    public DeploymentException(CoreErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

}

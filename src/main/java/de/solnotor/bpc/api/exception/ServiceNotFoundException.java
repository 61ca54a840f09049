/*
 * Reports a missing OSGi service, storing the given name under the "service" key that the message
 * placeholder also uses.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * A required OSGi service is not available.
 */
public class ServiceNotFoundException extends SystemException {

    public ServiceNotFoundException(String serviceName) {
        super(BpcErrorCode.SERVICE_NOT_FOUND, "The service '${service}' was not found.", MapUtil.mapOf("service", serviceName));
    }

}

/*
 * Refuses an action during maintenance mode using a fixed code and message, so it needs no
 * arguments.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * An action was refused because BPC is in maintenance mode.
 */
public class MaintenanceModeEnabledException extends SystemException {

    public MaintenanceModeEnabledException() {
        super(BpcErrorCode.MAINTENANCE_MODE_ENABLED, "BPC is in maintenance mode.");
    }

}

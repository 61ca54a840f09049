/*
 * Backup failure as a SystemException subtype. Unlike the base class it has no constructor without
 * properties, so callers always pass a properties map, which may still be null.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A backup (OpenSearch snapshot) could not be made, e.g. the repository or an index is missing
 * (codes BACKUP_* of BpcErrorCode and CoreErrorCode).
 */
public class BackupException extends SystemException {

    public BackupException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    public BackupException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }

}

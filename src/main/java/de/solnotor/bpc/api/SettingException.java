/*
 * Signals setting failures as a SystemException subtype, so the message placeholders are filled
 * from the given properties map.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * A setting of a module or module instance cannot be read, written or deleted.
 */
public class SettingException extends SystemException {

    public SettingException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

}

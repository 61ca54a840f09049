/*
 * Reports a data source name for which no DataSource service is registered.
 */
package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * No DataSource service with this name is registered.
 */
public class DataSourceNotFoundException extends DataSourceException {

    public DataSourceNotFoundException(String dataSourceName) {
        // The message placeholder has the same name as the only property key, which holds the
        // requested name.
        super(BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND, "The data source '${dataSourceName}' was not found.", MapUtil.mapOf("dataSourceName", dataSourceName));
    }

}

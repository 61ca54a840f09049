/*
 * Immutable holder of one data source name, as listed by DatabaseManager.getDataSourceEntries;
 * toString wraps the name for logs.
 */
package de.solnotor.bpc.api.db;

/**
 * A DataSource registered as OSGi service in the container, e.g. by pax-jdbc-config.
 */
public class DataSourceEntry {

    /**
     * Set once in the constructor; null is not rejected.
     */
    private final String dataSourceName;

    public DataSourceEntry(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * @return the name the DataSource service is registered with
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    @Override
    public String toString() {
        return "DataSourceEntry{dataSourceName=" + dataSourceName + "}";
    }

}

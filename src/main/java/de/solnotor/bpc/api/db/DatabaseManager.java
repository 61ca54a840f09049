package de.solnotor.bpc.api.db;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.db.exception.DataSourceException;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.osgi.service.cm.Configuration;

/**
 * OSGi service giving access to the relational databases. The data sources are pax-jdbc-config
 * factory configurations (factory PID {@value #PAX_JDBC_FACTORY_PID}), one for each
 * "data_source" instance of the backend connections; pax-jdbc registers a DataSource service for
 * each of them under its name.
 */
public interface DatabaseManager {

    /** The factory PID of pax-jdbc-config. */
    String PAX_JDBC_FACTORY_PID = "org.ops4j.datasource";

    /** The configuration and service property that holds the name of a data source. */
    String DATA_SOURCE_NAME = "dataSourceName";

    /**
     * @return the DataSource service registered with this name
     */
    DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException;

    /**
     * @return the pax-jdbc configuration of the data source with this name, null when there is none
     */
    Configuration getDataSourceConfiguration(String dataSourceName) throws DataSourceException;

    /**
     * Opens a connection of the data source and checks that it is valid.
     */
    void performConnectionTest(String dataSourceName) throws ConnectionTestException;

    /**
     * @return the driver names ({@code osgi.jdbc.driver.name}) of the registered JDBC
     *         DataSourceFactory services
     */
    List<String> getAllDataSourceFactoryNames();

    /**
     * @return the DataSource services registered in the container, sorted by name
     */
    List<DataSourceEntry> getDataSourceEntries();

    /**
     * @return for each entry the properties of its pax-jdbc configuration, or of its service when
     *         it has no configuration
     */
    List<Map> getDataSourceConfigurationProperties(List<DataSourceEntry> dataSourceEntries) throws DataSourceException;

    /**
     * Makes the pax-jdbc configurations of the backend connections match the given ones (see
     * de.solnotor.bpc.core.db.DataSourceSettings): creates the missing, updates the changed and
     * deletes those whose data source is no longer given. Configurations made by others are left
     * alone.
     *
     * @param paxJdbcDataSourceConfigurations one map of configuration properties per data source,
     *        each with its {@value #DATA_SOURCE_NAME}
     */
    PaxJdbcConfigurationUpdatedInfo createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> paxJdbcDataSourceConfigurations)
            throws DataSourceException, ServiceNotFoundException;

}

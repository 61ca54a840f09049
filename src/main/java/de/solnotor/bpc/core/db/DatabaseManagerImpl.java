/*
 * Manages pax-jdbc data sources through OSGi. Lookups find DataSource services by name with an
 * escaped LDAP filter, and createOrUpdateDataSourcesByUsingPaxJdbcConfigurations reconciles the
 * marked pax-jdbc factory configurations with a wanted list by creating, updating or deleting
 * them. Configurations are read through listPaxJdbcConfigurations and compared by hasProperties,
 * which ignores the properties ConfigurationAdmin and FileInstall add. Beyond the bundle context
 * and the ConfigurationAdmin tracker there is no state, and the one writing method is synchronized
 * so two reconciliations cannot interleave.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.db.DataSourceEntry;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.PaxJdbcConfigurationUpdatedInfo;
import de.solnotor.bpc.api.db.exception.DataSourceException;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The DatabaseManager on pax-jdbc: the data sources of the backend connections become factory
 * configurations of pax-jdbc-config (created through the ConfigurationAdmin, bound to no bundle),
 * which registers a DataSource service for each of them once the JDBC DataSourceFactory named by
 * the configuration is there. Those configurations carry the property
 * {@value #BACKEND_CONNECTION_PROPERTY}, so that configurations made by others (e.g. with Karaf's
 * commands) are never changed or deleted. The DataSource services are found by their name.
 */
public class DatabaseManagerImpl implements DatabaseManager {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseManagerImpl.class);

    /** Marks the pax-jdbc configurations made from backend connections; not given to the driver (it has a dot). */
    public static final String BACKEND_CONNECTION_PROPERTY = "bpc.backendConnection";

    /**
     * Fallback name property: a DataSource is matched and named by DATA_SOURCE_NAME or, failing
     * that, by this JNDI name.
     */
    static final String JNDI_SERVICE_NAME = "osgi.jndi.service.name";
    static final String DATA_SOURCE_FACTORY_CLASS = "org.osgi.service.jdbc.DataSourceFactory";
    static final String DATA_SOURCE_FACTORY_DRIVER_NAME = "osgi.jdbc.driver.name";

    /** Properties the ConfigurationAdmin and Felix FileInstall add to a configuration; not compared. */
    private static final Set<String> ADMINISTRATIVE_PROPERTIES = Set.of(Constants.SERVICE_PID, ConfigurationAdmin.SERVICE_FACTORYPID,
            ConfigurationAdmin.SERVICE_BUNDLELOCATION, "felix.fileinstall.filename");

    /**
     * Seconds passed to Connection.isValid in performConnectionTest.
     */
    private static final int CONNECTION_TEST_TIMEOUT_SECONDS = 10;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    public DatabaseManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
    }

    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException {
        // Null and empty names fail before the filter is built, as escapeFilterValue needs a
        // non-null value.
        if (StringUtil.isNullOrEmpty(dataSourceName)) {
            throw new DataSourceNotFoundException(dataSourceName);
        }
        ServiceReference<DataSource> reference = getDataSourceReference(dataSourceName);
        // getService can return null when the service went away after the lookup; that case is
        // also reported as not found.
        DataSource dataSource = (reference != null) ? bundleContext.getService(reference) : null;
        if (dataSource == null) {
            throw new DataSourceNotFoundException(dataSourceName);
        }
        // pax-jdbc registers the DataSource object itself (no service factory), so the object
        // stays usable after the use count is given back.
        bundleContext.ungetService(reference);
        return dataSource;
    }

    /**
     * @return the highest-ranked DataSource service with this name, null when there is none
     */
    private ServiceReference<DataSource> getDataSourceReference(String dataSourceName) {
        String name = escapeFilterValue(dataSourceName);
        // For the name 'a(1)' both alternatives compare against 'a\(1\)', so a service is found by
        // either name property.
        String filter = "(|(" + DATA_SOURCE_NAME + "=" + name + ")(" + JNDI_SERVICE_NAME + "=" + name + "))";
        try {
            Collection<ServiceReference<DataSource>> references = bundleContext.getServiceReferences(DataSource.class, filter);
            // ServiceReference ordering ranks the highest service.ranking first and, on ties, the
            // lowest service.id, which is the one Collections.max picks.
            return references.isEmpty() ? null : Collections.max(references);
        } catch (InvalidSyntaxException ex) {
            throw new IllegalStateException("Invalid filter " + filter, ex);
        }
    }

    @Override
    public Configuration getDataSourceConfiguration(String dataSourceName) throws DataSourceException {
        if (StringUtil.isNullOrEmpty(dataSourceName)) {
            return null;
        }
        // When several configurations carry the name, the first one ConfigurationAdmin returns is
        // used; null means no name or no match.
        Configuration[] configurations = listPaxJdbcConfigurations("(" + DATA_SOURCE_NAME + "=" + escapeFilterValue(dataSourceName) + ")");
        return (configurations.length > 0) ? configurations[0] : null;
    }

    @Override
    public void performConnectionTest(String dataSourceName) throws ConnectionTestException {
        LOGGER.info("performConnectionTest dataSourceName={}", dataSourceName);
        // try-with-resources closes the connection even when validation fails; a missing data
        // source and SQL errors both become ConnectionTestException.
        try (Connection connection = getDataSource(dataSourceName).getConnection()) {
            if (!connection.isValid(CONNECTION_TEST_TIMEOUT_SECONDS)) {
                throw new ConnectionTestException("The connection of the data source '${dataSourceName}' is not valid.",
                        MapUtil.mapOf("dataSourceName", dataSourceName));
            }
        } catch (DataSourceNotFoundException | SQLException ex) {
            throw new ConnectionTestException(ex);
        }
    }

    @Override
    public List<String> getAllDataSourceFactoryNames() {
        // The TreeSet merges the same driver name from several factories and sorts the result;
        // factories without a driver name are left out.
        Set<String> names = new TreeSet<>();
        for (ServiceReference<?> reference : getServiceReferences(DATA_SOURCE_FACTORY_CLASS)) {
            Object name = reference.getProperty(DATA_SOURCE_FACTORY_DRIVER_NAME);
            if (name != null) {
                names.add(name.toString());
            }
        }
        return new ArrayList<>(names);
    }

    @Override
    public List<DataSourceEntry> getDataSourceEntries() {
        // Services with neither name property are skipped, and a name shared by several services
        // appears once, in sorted order.
        Set<String> names = new TreeSet<>();
        for (ServiceReference<?> reference : getServiceReferences(DataSource.class.getName())) {
            String name = getDataSourceName(reference);
            if (name != null) {
                names.add(name);
            }
        }
        return names.stream().map(DataSourceEntry::new).toList();
    }

    @Override
    public List<Map> getDataSourceConfigurationProperties(List<DataSourceEntry> dataSourceEntries) throws DataSourceException {
        List<Map> result = new ArrayList<>();
        for (DataSourceEntry dataSourceEntry : dataSourceEntries) {
            String dataSourceName = dataSourceEntry.getDataSourceName();
            // The configuration is preferred; without one, the properties of the best-ranked
            // DataSource service stand in. A name with neither adds nothing, so the result can be
            // shorter than the input and does not line up with it by index.
            Configuration configuration = getDataSourceConfiguration(dataSourceName);
            if (configuration != null) {
                result.add(asMap(configuration.getProperties()));
            } else {
                ServiceReference<DataSource> reference = getDataSourceReference(dataSourceName);
                if (reference != null) {
                    Map<String, Object> properties = new LinkedHashMap<>();
                    for (String key : reference.getPropertyKeys()) {
                        properties.put(key, reference.getProperty(key));
                    }
                    result.add(properties);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized PaxJdbcConfigurationUpdatedInfo createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> paxJdbcDataSourceConfigurations)
            throws DataSourceException, ServiceNotFoundException {
        // Fetched first, so a missing ConfigurationAdmin stops the run before anything is changed.
        ConfigurationAdmin configurationAdmin = configurationAdminTracker.getService();

        // the configurations made from backend connections before, by data source name
        Map<String, Configuration> existingConfigurations = new HashMap<>();
        // Only marked configurations are collected. If two carry the same name, the earlier is
        // deleted and the later kept; one without a name is keyed by the empty string, is never
        // matched and is deleted at the end.
        for (Configuration configuration : listPaxJdbcConfigurations("(" + BACKEND_CONNECTION_PROPERTY + "=true)")) {
            Object name = configuration.getProperties().get(DATA_SOURCE_NAME);
            Configuration duplicate = existingConfigurations.put(Objects.toString(name, ""), configuration);
            if (duplicate != null) {
                delete(duplicate);
            }
        }

        List<String> created = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        List<String> unchanged = new ArrayList<>();
        for (Map<String, Object> paxJdbcDataSourceConfiguration : paxJdbcDataSourceConfigurations) {
            Hashtable<String, Object> properties = new Hashtable<>();
            // Values are stored as strings, so hasProperties compares like with like against what
            // an earlier run wrote; null keys and values are dropped.
            paxJdbcDataSourceConfiguration.forEach((key, value) -> {
                if (key != null && value != null) {
                    properties.put(key, String.valueOf(value));
                }
            });
            // The marker is set on every written configuration, so the next run finds it again.
            properties.put(BACKEND_CONNECTION_PROPERTY, "true");
            String dataSourceName = (String) properties.get(DATA_SOURCE_NAME);
            if (StringUtil.isNullOrEmpty(dataSourceName)) {
                LOGGER.warn("Skipping a data source configuration without {}", DATA_SOURCE_NAME);
                continue;
            }

            try {
                // Removing the match marks it as handled; whatever is still in the map after the
                // loop is stale and gets deleted.
                Configuration configuration = existingConfigurations.remove(dataSourceName);
                if (configuration == null) {
                    // bound to no bundle ("?"), so that pax-jdbc-config gets it
                    configuration = configurationAdmin.createFactoryConfiguration(PAX_JDBC_FACTORY_PID, "?");
                    configuration.update(properties);
                    created.add(dataSourceName);
                } else if (!hasProperties(configuration, properties)) {
                    // FileInstall's file name is carried over, so the update keeps the
                    // configuration tied to its file.
                    Object fileName = configuration.getProperties().get("felix.fileinstall.filename");
                    if (fileName != null) {
                        properties.put("felix.fileinstall.filename", fileName);
                    }
                    configuration.update(properties);
                    updated.add(dataSourceName);
                } else {
                    unchanged.add(dataSourceName);
                }
            } catch (IOException ex) {
                throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                        "The configuration of the data source '${dataSourceName}' could not be written: ${error}",
                        MapUtil.mapOf("dataSourceName", dataSourceName, "error", ex.getMessage()), ex);
            }
        }

        // Example: existing A and B with wanted A unchanged and C gives created [C], unchanged
        // [A], deleted [B]; the TreeMap sorts the deleted names.
        List<String> deleted = new ArrayList<>(new TreeMap<>(existingConfigurations).keySet());
        for (Configuration configuration : existingConfigurations.values()) {
            delete(configuration);
        }

        return new PaxJdbcConfigurationUpdatedInfo(created, updated, unchanged, deleted);
    }

    /**
     * @return the pax-jdbc factory configurations matching the additional filter, never null
     */
    private Configuration[] listPaxJdbcConfigurations(String additionalFilter) throws DataSourceException {
        // Every lookup is limited to pax-jdbc's factory PID; the additional filter must be a
        // complete parenthesised LDAP expression.
        String filter = "(&(" + ConfigurationAdmin.SERVICE_FACTORYPID + "=" + PAX_JDBC_FACTORY_PID + ")" + additionalFilter + ")";
        try {
            Configuration[] configurations = configurationAdminTracker.getService().listConfigurations(filter);
            // ConfigurationAdmin returns null rather than an empty array when nothing matches.
            return (configurations != null) ? configurations : new Configuration[0];
        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "The data source configurations could not be read: ${error}", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    private void delete(Configuration configuration) throws DataSourceException {
        try {
            configuration.delete();
        } catch (IOException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "The configuration of the data source '${dataSourceName}' could not be deleted: ${error}",
                    MapUtil.mapOf("dataSourceName", configuration.getProperties().get(DATA_SOURCE_NAME), "error", ex.getMessage()), ex);
        }
    }

    /**
     * @return whether the configuration has exactly the given properties, apart from the
     *         administrative ones
     */
    private static boolean hasProperties(Configuration configuration, Map<String, Object> properties) {
        Map<String, Object> current = asMap(configuration.getProperties());
        // Example: a stored configuration with service.pid and felix.fileinstall.filename beside
        // the wanted keys still counts as equal, since those keys are removed on both sides before
        // Map.equals.
        current.keySet().removeAll(ADMINISTRATIVE_PROPERTIES);
        Map<String, Object> wanted = new HashMap<>(properties);
        wanted.keySet().removeAll(ADMINISTRATIVE_PROPERTIES);
        return current.equals(wanted);
    }

    private static Map<String, Object> asMap(Dictionary<String, Object> dictionary) {
        Map<String, Object> result = new LinkedHashMap<>();
        // A null dictionary gives an empty map.
        if (dictionary != null) {
            for (Enumeration<String> keys = dictionary.keys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                result.put(key, dictionary.get(key));
            }
        }
        return result;
    }

    /**
     * All services of the class, also those whose class this bundle does not share (only their
     * properties are read).
     */
    private List<ServiceReference<?>> getServiceReferences(String className) {
        try {
            // A null filter selects all services of the class; the framework returns null rather
            // than an empty array when there are none.
            ServiceReference<?>[] references = bundleContext.getAllServiceReferences(className, null);
            return (references != null) ? List.of(references) : List.of();
        } catch (InvalidSyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String getDataSourceName(ServiceReference<?> reference) {
        Object name = reference.getProperty(DATA_SOURCE_NAME);
        if (name == null) {
            name = reference.getProperty(JNDI_SERVICE_NAME);
        }
        return (name != null) ? name.toString() : null;
    }

    /**
     * Escapes the characters with a meaning in LDAP filters.
     */
    private static String escapeFilterValue(String value) {
        StringBuilder result = new StringBuilder();
        for (char c : value.toCharArray()) {
            // The backslash is escaped too, so one in the name is not read as an escape: 'a(b)'
            // becomes 'a\(b\)'.
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

}

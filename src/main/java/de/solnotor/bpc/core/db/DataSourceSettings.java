/*
 * Builds pax-jdbc-config property maps from the data_source instances of the backend connection
 * module. getAllPaxJdbcDataSourceConfigurations walks the instances and passes each one's settings
 * to asPaxJdbcDataSourceConfiguration. That method layers the free 'configuration' map first, then
 * the four named settings, then the data source name, so later layers override earlier ones. The
 * resulting list has the shape that
 * DatabaseManagerImpl.createOrUpdateDataSourcesByUsingPaxJdbcConfigurations takes.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the "data_source" instances of the backend connections into pax-jdbc-config
 * configurations. The data source is named after the instance ID; the settings "driverName"
 * (the {@code osgi.jdbc.driver.name} of a JDBC DataSourceFactory, see
 * DatabaseManager#getAllDataSourceFactoryNames), "url", "user" and "password" are given to the
 * driver, and the map setting "configuration" adds further pax-jdbc properties (e.g. "pool" and
 * "pool.*"). Values are strings, as the JDBC drivers read them from Properties.
 */
public final class DataSourceSettings {

    /**
     * Compared ignoring case against the parent module ID and the instance type, here and in
     * DataSourceConnectionTester.
     */
    public static final String BACKEND_CONNECTION_MODULE_ID = "backendconnection";
    public static final String INSTANCE_TYPE_DATA_SOURCE = "data_source";

    public static final String SETTING_DRIVER_NAME = "driverName";
    public static final String SETTING_URL = "url";
    public static final String SETTING_USER = "user";
    public static final String SETTING_PASSWORD = "password";
    public static final String SETTING_CONFIGURATION = "configuration";

    /** The pax-jdbc property naming the DataSourceFactory by its driver name. */
    public static final String PAX_JDBC_DRIVER_NAME = "osgi.jdbc.driver.name";
    /**
     * These keys equal the setting names, so url, user and password keep their names in the
     * result.
     */
    public static final String PAX_JDBC_URL = "url";
    public static final String PAX_JDBC_USER = "user";
    public static final String PAX_JDBC_PASSWORD = "password";

    private DataSourceSettings() {
    }

    /**
     * @return one pax-jdbc configuration per "data_source" instance of the backend connections,
     *         sorted by data source name
     * @throws ModuleNotFoundException when the backend connections module is not loaded
     */
    public static List<Map<String, Object>> getAllPaxJdbcDataSourceConfigurations(ModuleManager moduleManager) throws ModuleNotFoundException, ModuleNotInstantiableException {
        Module module = moduleManager.getModuleById(BACKEND_CONNECTION_MODULE_ID);
        // A null module, or one that cannot have instances, fails this check and gives
        // ModuleNotInstantiableException.
        if (!(module instanceof InstantiableModule instantiableModule)) {
            throw new ModuleNotInstantiableException(BACKEND_CONNECTION_MODULE_ID);
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (ModuleInstance moduleInstance : instantiableModule.getModuleInstances().values()) {
            // Instances of any other type are skipped; the type is compared ignoring case.
            if (INSTANCE_TYPE_DATA_SOURCE.equalsIgnoreCase(moduleInstance.getInstanceType())) {
                result.add(asPaxJdbcDataSourceConfiguration(moduleInstance.getModuleId(), moduleInstance.getConfiguration().getSettings()));
            }
        }
        // Sorting makes the result independent of the order of the instance map; every map has a
        // name, because asPaxJdbcDataSourceConfiguration always puts it.
        result.sort(Comparator.comparing(configuration -> (String) configuration.get(DatabaseManager.DATA_SOURCE_NAME)));
        return result;
    }

    /**
     * @param dataSourceName the name of the data source (the instance ID)
     * @param settings the settings of the "data_source" instance by name
     * @return the pax-jdbc configuration properties of the data source
     */
    public static Map<String, Object> asPaxJdbcDataSourceConfiguration(String dataSourceName, Map<String, Setting> settings) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (settings == null) {
            // Null settings give a map holding only the data source name.
            settings = Map.of();
        }

        Setting configuration = settings.get(SETTING_CONFIGURATION);
        if (configuration != null) {
            Map<?, ?> configurationMap = configuration.getSettingValue().asMap(null);
            if (configurationMap != null) {
                // Non-null keys and values of the free map are stored as strings, so a value 10
                // becomes "10"; entries with a null key or value are dropped.
                configurationMap.forEach((key, value) -> {
                    if (key != null && value != null) {
                        result.put(String.valueOf(key), String.valueOf(value));
                    }
                });
            }
        }

        // Put after the free map, so the named settings override its keys: configuration {url: a}
        // with setting url 'b' ends as url 'b'. An empty or missing setting leaves the map's value
        // in place.
        putIfNotEmpty(result, PAX_JDBC_DRIVER_NAME, settings.get(SETTING_DRIVER_NAME));
        putIfNotEmpty(result, PAX_JDBC_URL, settings.get(SETTING_URL));
        putIfNotEmpty(result, PAX_JDBC_USER, settings.get(SETTING_USER));
        putIfNotEmpty(result, PAX_JDBC_PASSWORD, settings.get(SETTING_PASSWORD));
        // Put last, so a DATA_SOURCE_NAME key in the free map can never rename the data source.
        result.put(DatabaseManager.DATA_SOURCE_NAME, dataSourceName);
        return result;
    }

    private static void putIfNotEmpty(Map<String, Object> properties, String key, Setting setting) {
        String value = (setting != null) ? setting.getSettingValue().asString(null) : null;
        if (!StringUtil.isNullOrEmpty(value)) {
            properties.put(key, value);
        }
    }

}

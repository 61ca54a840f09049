/*
 * Starts ModuleManagerImpl on an embedded OpenSearch node with one setting document stored in
 * advance. It triggers module loading with a Blueprint CREATED event and waits until loading is
 * done. All changes then go through ConfigurationEndpoint with an admin or a plain user session.
 * The tests check the loaded configuration, the documents read straight from bpc-configuration,
 * and the events collected by handlers registered through EventRegistration. Each handler writes a
 * string into the shared events queue, which awaitEvent reads in order, and each test uses its own
 * instances and removes what would disturb the others.
 */
package de.solnotor.bpc.core.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.EventManagerImpl;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl.UserSessionImplBuilder;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.test.EmbeddedOpenSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.BundleContext;
import org.osgi.service.blueprint.container.BlueprintEvent;
import org.osgi.service.blueprint.container.BlueprintListener;
import org.osgi.service.event.Event;

/**
 * The module manager as the start runs it (embedded OpenSearch and Felix; the modules are loaded
 * when the Blueprint container reports itself created), changed through the configuration
 * endpoint's calls: stored settings over the defaults, the rules for new instance IDs, write
 * rights, password masking, and the Configuration events reaching their handlers.
 */
class ModuleManagerImplTest {

    /**
     * Sessions named after their single role; the tests show that bpcadmin holds the write right
     * and user does not.
     */
    private static final UserSession ADMIN = session("bpcadmin");
    private static final UserSession USER = session("user");

    private static EmbeddedOpenSearch openSearch;
    private static OpenSearchService oss;
    private static ModuleManagerImpl moduleManager;
    private static ConfigurationEndpoint endpoint;
    private static EventRegistration eventRegistration;
    /**
     * One string per handled event, such as 'core updated: BPC' or 'deleted ds_test', with setting
     * names in brackets when the event carries them.
     */
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        openSearch = new EmbeddedOpenSearch();
        oss = openSearch.getOpenSearchService();
        oss.prepareManagedIndices(openSearch.getSystemBundle());
        // Stores _core's browser_title before the manager starts, so the load can be checked to
        // put stored values over defaults. The id follows moduleId_instanceId_name, and the
        // immediate refresh makes the document searchable at once.
        oss.index(new IndexRequest("bpc-configuration").id("_core_noinstance_browser_title").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                .source(Map.of("id", "_core_noinstance_browser_title", "moduleId", "_core", "instanceId", "noinstance", "instanceType", "none",
                        "name", "browser_title", "type", "text", "value", "Stored title")), RequestOptions.DEFAULT);

        // Services are registered before the manager is built, and the manager is registered
        // before init.
        BundleContext bc = openSearch.getSystemBundle().getBundleContext();
        bc.registerService(OpenSearchService.class, oss, null);
        bc.registerService(EventManager.class, new EventManagerImpl(bc), null);
        bc.registerService(ErrorResponseService.class, new ErrorResponseServiceImpl(bc), null);
        moduleManager = new ModuleManagerImpl(bc);
        bc.registerService(ModuleManager.class, moduleManager, null);
        moduleManager.init();
        // Reports the system bundle's Blueprint container as created to the BlueprintListener
        // found in the registry; this is what starts module loading.
        bc.getService(bc.getServiceReference(BlueprintListener.class))
                .blueprintEvent(new BlueprintEvent(BlueprintEvent.CREATED, bc.getBundle(), bc.getBundle()));
        // Polls up to 300 times at 100 ms, 30 s in all, until the first module appears.
        for (int i = 0; i < 300 && moduleManager.getAllModules().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The empty block returns only once the lock is free, so no test starts against a
        // half-loaded set of modules.
        synchronized (moduleManager) {
            // the loader holds the manager's lock until all modules are loaded
        }
        endpoint = new ConfigurationEndpoint(bc);
        endpoint.onStartup();

        eventRegistration = new EventRegistration(bc);
        // Logs each update of _core's browser_title together with its new value.
        eventRegistration.forModuleUpdatedEvents("_core", "browser_title", new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                events.add("core updated: " + setting.getValue());
            }
        });
        // Logs creation, update and deletion of backendconnection instances of type data_source,
        // each with its own prefix.
        eventRegistration.forModuleInstanceCreatedEvents("backendconnection", "data_source", handler("created"));
        eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "data_source", handler("updated"));
        eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "data_source", handler("deleted"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Torn down in reverse order: handlers, endpoint and manager first, OpenSearch last
        // because the others use it.
        eventRegistration.unregisterAllEventHandler();
        endpoint.onShutdown();
        moduleManager.destroy();
        openSearch.close();
    }

    /**
     * The session id and the login name both equal the role name.
     */
    private static UserSession session(String role) {
        return UserSessionImplBuilder.newInstance().withSessionId(role).withLoginName(role).withRoles(List.of(RolesFactory.getRole(role))).build();
    }

    private static AbstractSettingsUpdatedEventHandler handler(String what) {
        return new AbstractSettingsUpdatedEventHandler() {
            @Override
            protected void processEvent(Event event) {
                // An event that carries a 'setting' list gets the names of its settings appended
                // in brackets; other events log only the prefix and the instance id.
                Object settings = event.getProperty("setting");
                events.add(what + " " + event.getProperty("moduleInstanceId")
                        + (settings == null ? "" : " " + ((List<?>) settings).stream().map(s -> ((Setting) s).getName()).toList()));
            }
        };
    }

    /**
     * Takes name, type, value triples, so the number of arguments must be a multiple of three.
     */
    private static List<SimpleSettingImpl> settings(String... nameTypeValue) {
        List<SimpleSettingImpl> settings = new ArrayList<>();
        for (int i = 0; i < nameTypeValue.length; i += 3) {
            SimpleSettingImpl setting = new SimpleSettingImpl();
            setting.setName(nameTypeValue[i]);
            setting.setType(nameTypeValue[i + 1]);
            setting.setValue(nameTypeValue[i + 2]);
            settings.add(setting);
        }
        return settings;
    }

    /**
     * Error name from an error response; the entity must be a map that holds an 'error' map.
     */
    private static Object errorName(Response response) {
        return ((Map<?, ?>) ((Map<?, ?>) response.getEntity()).get("error")).get("name");
    }

    /**
     * Reads a document straight from the index, without going through the manager. A missing
     * document gives null, which the deletion checks rely on.
     */
    private static Map<String, Object> storedDocument(String id) throws Exception {
        return oss.get(new GetRequest("bpc-configuration", id), RequestOptions.DEFAULT).getSourceAsMap();
    }

    /** Waits for the event, skipping others (each stored setting is announced on its own). */
    private static void awaitEvent(String expected) throws InterruptedException {
        // Starting from an empty string forces at least one poll. An event equal to expected, or
        // expected followed by a bracketed list of setting names, ends the wait. So 'created
        // ds_test' matches with or without the list, while 'updated ds_test [module_name]' needs
        // an exact match. Every other event is skipped.
        for (String event = ""; !expected.equals(event); ) {
            event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "no event '" + expected + "'");
            event = event.startsWith(expected + " [") ? expected : event;
        }
    }

    @Test
    void theStartLoadsTheModulesWithTheStoredValuesOverTheDefaults() throws Exception {
        // _core loads as CoreModule. backendconnection is instantiable and has an instance
        // idp_karaf, whose settings the start has stored with instanceType identity_provider.
        assertInstanceOf(CoreModule.class, moduleManager.getModule("_core"));
        InstantiableModule backendConnections = (InstantiableModule) moduleManager.getModule("backendconnection");
        assertEquals("karaf", backendConnections.getModuleInstance("idp_karaf").getConfiguration().getSettingValue("identityProvider").asString());
        assertEquals("identity_provider", storedDocument("backendconnection_idp_karaf_identityProvider").get("instanceType"));

        // Fetched once and checked again after the delete, which shows that this object reflects
        // later changes in place.
        var core = moduleManager.getModule("_core").getConfiguration();
        assertEquals("Stored title", core.getSettingValue("browser_title").asString());
        // The stored value replaces only the value; the custom fields of the setting's definition
        // stay.
        assertEquals(true, core.getSetting("browser_title").getCustomFields().asMap().get("_mandatoryForFrontend"));
        // With nothing stored, the default applies.
        assertEquals("en", core.getSettingValue("login_defaultLanguage").asString());

        // removing the stored value brings back the default
        assertEquals(200, endpoint.deleteModuleSetting("_core", "noinstance", "browser_title", ADMIN, null).getStatus());
        // The object fetched earlier now yields the default, 'BPC', and the stored document is
        // gone.
        assertEquals("BPC", core.getSettingValue("browser_title").asString());
        assertNull(storedDocument("_core_noinstance_browser_title"));
        // The update event carries the restored default.
        awaitEvent("core updated: BPC");
        // An unknown setting name answers 404.
        assertEquals(404, endpoint.deleteModuleSetting("_core", "noinstance", "noSuchSetting", ADMIN, null).getStatus());
    }

    @Test
    void newInstanceIdsMustNotBeModuleIdsNorIdsOfOtherModulesInstances() {
        // LogService is refused as an instance ID because it is a module ID; the error comes back
        // as MODULE_INSTANCE_CREATE_FAILED.
        Response moduleId = endpoint.setModuleInstanceConfiguration("backendconnection", "LogService", "data_source", false,
                settings("module_name", "text", "x"), ADMIN, null);
        assertEquals("MODULE_INSTANCE_CREATE_FAILED", errorName(moduleId));

        // Creates flow's instance 'shared' (status 201), so that backendconnection can be tried
        // with an ID another module already uses.
        assertEquals(201, endpoint.setModuleInstanceConfiguration("flow", "shared", null, true, settings("module_name", "text", "f"), ADMIN, null).getStatus());
        try {
            Response otherModulesInstance = endpoint.setModuleInstanceConfiguration("backendconnection", "shared", "data_source", false,
                    settings("module_name", "text", "x"), ADMIN, null);
            assertEquals("MODULE_INSTANCE_CREATE_FAILED", errorName(otherModulesInstance));
            // The refusal leaves no instance behind.
            assertNull(((InstantiableModule) moduleManager.getModule("backendconnection")).getModuleInstance("shared"));
        } finally {
            // Removed even when an assertion fails, so the ID is free for the other tests.
            endpoint.deleteModuleInstance("flow", "shared", ADMIN, null);
        }
    }

    @Test
    void onlyHoldersOfTheWriteRightChangeSettings() {
        // Without the write right, changing module settings or the settings of an existing
        // instance fails with MODULE_SETTING_NO_ACCESS_RIGHT. Creating a new instance reports
        // MODULE_INSTANCE_CREATE_FAILED instead, and deleting answers 403.
        assertEquals("MODULE_SETTING_NO_ACCESS_RIGHT",
                errorName(endpoint.setModuleConfiguration("_core", settings("login_title", "text", "x"), false, USER, null)));
        assertEquals("MODULE_SETTING_NO_ACCESS_RIGHT",
                errorName(endpoint.setModuleInstanceConfiguration("backendconnection", "idp_karaf", null, false, settings("module_name", "text", "x"), USER, null)));
        assertEquals("MODULE_INSTANCE_CREATE_FAILED",
                errorName(endpoint.setModuleInstanceConfiguration("backendconnection", "ds_user", "data_source", false, settings("url", "text", "x"), USER, null)));
        assertEquals(403, endpoint.deleteModuleSetting("_core", "noinstance", "login_title", USER, null).getStatus());
        // Nothing changed: login_title still holds its empty default, and ds_user does not exist.
        assertEquals("", moduleManager.getModule("_core").getConfiguration().getSettingValue("login_title").asString());
        assertNull(((InstantiableModule) moduleManager.getModule("backendconnection")).getModuleInstance("ds_user"));
    }

    @Test
    void anInstanceLivesWithMaskedPasswordsAndAnnouncesEachChange() throws Exception {
        // Creates ds_test with a password; status 201 and a created event follow.
        Response created = endpoint.setModuleInstanceConfiguration("backendconnection", "ds_test", "data_source", true,
                settings("module_name", "text", "Test DB", "user", "text", "bpc", "password", "password", "secret"), ADMIN, null);
        assertEquals(201, created.getStatus());
        awaitEvent("created ds_test");
        // The index holds the password as it was given.
        assertEquals("secret", storedDocument("backendconnection_ds_test_password").get("value"));

        String json = (String) endpoint.getModuleConfiguration("backendconnection", "ds_test", ADMIN, null).getEntity();
        // Read back through the endpoint, the configuration shows PASSWORD_MASK instead of the
        // value.
        assertTrue(json.contains(SettingsImpl.PASSWORD_MASK) && !json.contains("secret"), json);

        // the mask sent back keeps the stored password
        assertEquals(200, endpoint.setModuleInstanceConfiguration("backendconnection", "ds_test", null, true,
                settings("user", "text", "other", "password", "password", SettingsImpl.PASSWORD_MASK), ADMIN, null).getStatus());
        // Sending the mask back leaves the stored password as it was, while the user setting takes
        // its new value.
        awaitEvent("updated ds_test");
        assertEquals("secret", storedDocument("backendconnection_ds_test_password").get("value"));
        assertEquals("other", storedDocument("backendconnection_ds_test_user").get("value"));

        // Deleting module_name announces an update that names only that setting, and removes its
        // document.
        assertEquals(200, endpoint.deleteModuleSettings("backendconnection", "ds_test", settings("module_name", "text", null), ADMIN, null).getStatus());
        awaitEvent("updated ds_test [module_name]");
        assertNull(storedDocument("backendconnection_ds_test_module_name"));

        // Deleting the instance posts deleted and removes both its stored documents and its entry
        // in the module.
        assertEquals(200, endpoint.deleteModuleInstance("backendconnection", "ds_test", ADMIN, null).getStatus());
        awaitEvent("deleted ds_test");
        assertNull(storedDocument("backendconnection_ds_test_password"));
        assertFalse(((InstantiableModule) moduleManager.getModule("backendconnection")).getModuleInstances().containsKey("ds_test"));
    }
}

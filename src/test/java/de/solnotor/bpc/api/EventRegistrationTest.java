/*
 * Tests EventRegistration in a fresh embedded framework per test, sending events with
 * EventAdmin.sendEvent. Helpers build module-updated events whose "setting" property is a list of
 * SimpleSettingImpl objects. Each test registers handlers through one EventRegistration, sends
 * matching and non-matching events and checks what the handlers received. Teardown unregisters all
 * handlers before closing the framework, so no handler service outlives its test.
 */
package de.solnotor.bpc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.test.EmbeddedFramework;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * EventRegistration in a real OSGi framework with the Felix EventAdmin: each handler gets only the
 * events of its topic and filter.
 */
class EventRegistrationTest {

    private EmbeddedFramework framework;
    private BundleContext bundleContext;
    private EventAdmin eventAdmin;
    private EventRegistration eventRegistration;

    @BeforeEach
    void start() throws Exception {
        framework = new EmbeddedFramework();
        bundleContext = framework.getBundleContext();
        // Taken straight from the framework, so the tests rely on the embedded framework having an
        // EventAdmin running.
        eventAdmin = bundleContext.getService(bundleContext.getServiceReference(EventAdmin.class));
        eventRegistration = new EventRegistration(bundleContext);
    }

    @AfterEach
    void stop() throws Exception {
        eventRegistration.unregisterAllEventHandler();
        framework.close();
    }

    private static Setting setting(String name) {
        SimpleSettingImpl setting = new SimpleSettingImpl();
        setting.setName(name);
        // The value is derived from the name, so a received value such as "v-bpcBaseUrl" shows
        // which setting reached the handler.
        setting.setValue("v-" + name);
        return setting;
    }

    private static Event event(String topic, Object... keyValues) {
        Map<String, Object> properties = new HashMap<>();
        // Arguments are read as key, value pairs; keys must be Strings and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new Event(topic, properties);
    }

    private static Event moduleUpdated(String moduleId, String instanceId, String instanceType, String... settingNames) {
        // Fills the properties a module update carries: module id, instance id, instance type and
        // the changed settings as a list of Setting objects.
        return event(EventRegistration.TOPIC_MODULE_UPDATED, "moduleId", moduleId, "moduleInstanceId", instanceId,
                "instanceType", instanceType, "setting", List.of(settingNames).stream().map(EventRegistrationTest::setting).toList());
    }

    @Test
    void settingHandlersGetOnlyTheirModuleAndSetting() {
        List<String> received = new CopyOnWriteArrayList<>();
        // Handler for one module and one setting name; processSetting receives only the matching
        // Setting from the event's list.
        eventRegistration.forModuleUpdatedEvents("_core", "bpcBaseUrl", new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                received.add(setting.getValue().toString());
            }
        });

        // Only the first event matches: the second lacks the setting, the third is another module,
        // and the fourth has instance id 123 instead of "noinstance", so setting handlers ignore
        // instance updates.
        eventAdmin.sendEvent(moduleUpdated("_core", "noinstance", "none", "clientPath", "bpcBaseUrl"));
        eventAdmin.sendEvent(moduleUpdated("_core", "noinstance", "none", "clientPath"));
        eventAdmin.sendEvent(moduleUpdated("logservice", "noinstance", "none", "bpcBaseUrl"));
        eventAdmin.sendEvent(moduleUpdated("_core", "123", "none", "bpcBaseUrl"));

        // Exactly one value shows that the matching event was delivered once and that clientPath
        // from the same event was filtered out.
        assertEquals(List.of("v-bpcBaseUrl"), received);
    }

    @Test
    void instanceHandlersGetOnlyTheirModuleAndInstanceType() {
        List<Object> updated = new CopyOnWriteArrayList<>();
        List<Object> deleted = new CopyOnWriteArrayList<>();
        // Instance handlers are scoped by module and instance type; canProcessEvent narrows
        // updates further to those changing url or user.
        eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "data_source", new AbstractSettingsUpdatedEventHandler() {
            @Override
            protected boolean canProcessEvent(Event event) {
                return isModuleUpdatedEventOfSettings(event, List.of("url", "user"));
            }

            @Override
            protected void processEvent(Event event) {
                updated.add(event.getProperty("moduleInstanceId"));
            }
        });
        eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "data_source", new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                deleted.add(event.getProperty("moduleInstanceId"));
            }
        });

        // Only ds1 passes: ds2 changes neither url nor user, idp1 has another instance type, and
        // the noinstance update has type none.
        eventAdmin.sendEvent(moduleUpdated("backendconnection", "ds1", "data_source", "url"));
        eventAdmin.sendEvent(moduleUpdated("backendconnection", "ds2", "data_source", "module_name"));
        eventAdmin.sendEvent(moduleUpdated("backendconnection", "idp1", "identity_provider", "url"));
        eventAdmin.sendEvent(moduleUpdated("backendconnection", "noinstance", "none", "url"));
        // Deletions reach only the deleted handler and are filtered by instance type the same way,
        // so idp2 is dropped.
        eventAdmin.sendEvent(event(EventRegistration.TOPIC_MODULE_DELETED, "moduleId", "backendconnection", "moduleInstanceId", "ds3", "instanceType", "data_source"));
        eventAdmin.sendEvent(event(EventRegistration.TOPIC_MODULE_DELETED, "moduleId", "backendconnection", "moduleInstanceId", "idp2", "instanceType", "identity_provider"));

        assertEquals(List.of("ds1"), updated);
        assertEquals(List.of("ds3"), deleted);
    }

    @Test
    void maintenanceModeHandlersAreCountableAndAcknowledge() throws Exception {
        List<Boolean> modes = new CopyOnWriteArrayList<>();
        CountDownLatch acknowledged = new CountDownLatch(1);
        List<Object> acknowledgingModules = new CopyOnWriteArrayList<>();
        // The handler is bound to module id "logservice", which is the moduleId the acknowledged
        // event reports below.
        eventRegistration.forMaintenanceModeAcknowledgeEvents(new AbstractMaintenanceModeAcknowledgeEventHandler(bundleContext, "logservice") {
            @Override
            public void processNewMaintenanceMode(boolean enabled) {
                modes.add(enabled);
                // Throwing here checks that the acknowledgement is still published when processing
                // the new mode fails.
                throw new IllegalStateException("acknowledged anyway");
            }
        });
        eventRegistration.forMaintenanceModeAcknowledgedEvents(new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                acknowledgingModules.add(event.getProperty("moduleId"));
                acknowledged.countDown();
            }
        });

        // the core module counts the handlers it must wait for like this
        assertEquals(1, bundleContext.getServiceReferences(EventHandler.class,
                "(event.topics=de/solnotor/bpc/core/maintenanceMode/acknowledge)").size());

        // With enabled=true on the acknowledge topic, the handler records the mode and, despite
        // its exception, publishes an acknowledged event.
        eventAdmin.sendEvent(event(EventRegistration.TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE, "enabled", true));

        // The acknowledgement may arrive on another thread, so the latch waits up to five seconds
        // instead of checking at once.
        assertTrue(acknowledged.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(true), modes);
        assertEquals(List.of("logservice"), acknowledgingModules);
    }

    @Test
    void unregisteredHandlersGetNoMoreEvents() throws Exception {
        List<Event> received = new CopyOnWriteArrayList<>();
        // forAllBpcEvents registers for the topic pattern checked at the end; the first event's
        // topic does not start with that prefix, so only the maintenance mode event counts.
        eventRegistration.forAllBpcEvents(new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                received.add(event);
            }
        });

        eventAdmin.sendEvent(event("de/solnotor/os-bpc-plugin/message", "IndexDeleted", Map.of()));
        eventAdmin.sendEvent(event("de/solnotor/bpc/core/maintenanceMode", "enabled", false));
        // processed on the handler's own thread
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            // Together with the loop this waits at most 50 × 100 ms = 5 s and stops as soon as the
            // first event arrives.
            Thread.sleep(100);
        }
        // After unregistering, the third event must not arrive; the fixed 200 ms pause gives the
        // handler thread time to show a late delivery if there were one.
        eventRegistration.unregisterAllEventHandler();
        eventAdmin.sendEvent(event("de/solnotor/bpc/core/maintenanceMode", "enabled", true));
        Thread.sleep(200);

        // One event in total: the first topic never matched and the event sent after unregistering
        // was not delivered.
        assertEquals(1, received.size());
        assertEquals("de/solnotor/bpc/core/maintenanceMode", received.get(0).getTopic());
        // The empty lookup shows the handler services were removed from the service registry, not
        // merely ignored.
        assertTrue(bundleContext.getServiceReferences(EventHandler.class, "(event.topics=de/solnotor/bpc/*)").isEmpty());
    }
}

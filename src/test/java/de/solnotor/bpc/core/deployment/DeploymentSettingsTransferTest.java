/*
 * Checks static helpers of the deployment package against literal JSON.
 * DeploymentManagerImpl.toSettings turns an imported list of setting maps into Setting objects for
 * one module and instance, and looks up masked passwords in a stored configuration.
 * ConfigurationDocuments turns a modules configuration into one document per setting. It also
 * rebuilds a modules configuration from such documents on top of a list of module defaults, and
 * masks passwords in the result. Each test builds its input with the json helper and reads results
 * back through values or listOf.
 */
package de.solnotor.bpc.core.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * How settings cross from one server to another: the settings an import applies (the licence's
 * settings never, masked passwords only as the stored value), and the configuration documents a
 * backup or a migration holds, put over the defaults of the modules.
 */
class DeploymentSettingsTransferTest {

    /**
     * Parses test JSON written with single quotes: every ' becomes ", so a value can never hold a
     * literal apostrophe. Parsing to Object.class yields plain maps, lists and scalars. The
     * unchecked cast lets the caller choose List or Map as the target, and a wrong choice fails
     * only where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T json(String json) throws Exception {
        return (T) JsonUtil.getInstance().convertJsonStringToPojo(json.replace('\'', '"'), Object.class);
    }

    @Test
    void importLeavesOutLicensedModulesAndTakesMaskedPasswordsFromTheStoredSettings() throws Exception {
        // Stored configuration that holds the real value of 'secret'; toSettings reads it when an
        // imported password arrives masked.
        SimpleModuleConfig stored = new SimpleModuleConfig(Map.of("secret",
                SettingFactory.parseMapSetting(json("{'name':'secret','type':'password','value':'stored'}"))));
        // Outcome traced by the assertions below: licencedModules is dropped. 'secret' gets
        // 'stored' in place of the mask. 'otherSecret' has no stored counterpart and is dropped.
        // 'title' keeps 't' but loses the moduleId and instanceId it carried.
        List<Setting> settings = DeploymentManagerImpl.toSettings(json("["
                + "{'name':'licencedModules','type':'json','value':{'modules':{'x':1}}},"
                + "{'name':'secret','type':'password','value':'******'},"
                + "{'name':'otherSecret','type':'password','value':'******'},"
                + "{'name':'title','type':'text','value':'t','moduleId':'elsewhere','instanceId':'i'}]"), "_core", "noinstance", stored);

        assertEquals(Map.of("secret", "stored", "title", "t"), settings.stream().collect(Collectors.toMap(Setting::getName, Setting::getValue)));
        // Every resulting setting is bound to the module and instance passed to toSettings, here
        // _core/noinstance, whatever the entry named.
        assertEquals(List.of("_core/noinstance"), settings.stream().map(s -> s.getModuleId() + "/" + s.getInstanceId()).distinct().toList());
        // An entry without a name makes the whole call fail with DeploymentException; no stored
        // configuration is needed to reach that check.
        assertThrows(DeploymentException.class, () -> DeploymentManagerImpl.toSettings(json("[{'value':1}]"), "_core", "noinstance", null));
    }

    @Test
    void documentsArePutOverTheDefaultsOfModulesAndInstances() throws Exception {
        // Module defaults: module settings a and b, plus instance defaults keyed by instanceType,
        // one for web and one for db.
        List<Map<String, Object>> base = json("[{'moduleId':'conn','moduleName':'Connections',"
                + "'settings':[{'name':'a','value':'default'},{'name':'b','value':'default'}],"
                + "'instancesDefaultConfiguration':[{'name':'url','instanceType':'web','value':null},{'name':'dsn','instanceType':'db','value':null}]}]");
        // Stored state: conn overrides a and has one web instance w1 with a name and a password;
        // 'other' has no entry in the defaults.
        List<Map<String, Object>> documents = ConfigurationDocuments.toDocuments(json("{'modules':["
                + "{'moduleId':'conn','settings':[{'name':'a','value':'stored'}],"
                + " 'instances':[{'moduleId':'w1','instanceType':'web','settings':[{'name':'module_name','value':'W'},{'name':'pw','type':'password','value':'x'}]}]},"
                + "{'moduleId':'other','settings':[{'name':'c','value':1}]}]}"));
        // Documents come out with module settings first, then instance settings. Index 0 is conn's
        // 'a' and index 1 is w1's first setting, with an id built as moduleId_instanceId_name.
        assertEquals("conn_w1_module_name", documents.get(1).get("id"));

        // Rebuilds the modules from the documents, writes model version 24 into metadata and fills
        // gaps from the defaults of the matching moduleId.
        Map<String, Object> config = ConfigurationDocuments.toModulesConfig(documents, 24, base);
        ConfigurationDocuments.maskPasswords(config);

        // Metadata holds only the model version that was passed in.
        assertEquals(json("{'modelVersion':24}"), config.get("metadata"));
        List<Map<String, Object>> modules = ConfigurationDocuments.listOf(config, "modules");
        assertEquals(List.of("conn", "other"), modules.stream().map(m -> m.get("moduleId")).toList());
        // The stored 'a' wins over its default; 'b' is absent from the documents and comes from
        // the defaults.
        assertEquals(Map.of("a", "stored", "b", "default"), values(modules.get(0)));
        Map<String, Object> instance = ConfigurationDocuments.listOf(modules.get(0), "instances").get(0);
        // An instance takes moduleName from its module's defaults and keeps its own instanceType.
        assertEquals("Connections web", instance.get("moduleName") + " " + instance.get("instanceType"));
        // The web instance gains url but not dsn, which is a db-only default, and maskPasswords
        // has replaced pw's value. The TreeMap sorts the keys so the string is stable.
        assertEquals("{module_name=W, pw=******, url=null}", new TreeMap<>(values(instance)).toString(), "only the defaults of its type");
        // A module missing from the defaults keeps only what its documents hold.
        assertEquals(Map.of("c", 1), values(modules.get(1)));
    }

    /**
     * Collects name to value in a HashMap because values may be null, as url is, and
     * Collectors.toMap rejects null values. A repeated name keeps the last value.
     */
    private static Map<String, Object> values(Map<String, Object> moduleOrInstance) {
        Map<String, Object> values = new HashMap<>();
        ConfigurationDocuments.listOf(moduleOrInstance, "settings").forEach(s -> values.put((String) s.get("name"), s.get("value")));
        return values;
    }
}

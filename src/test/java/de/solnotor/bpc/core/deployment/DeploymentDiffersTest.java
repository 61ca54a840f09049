/*
 * Feeds the deployment differs with source and target data parsed from compact JSON literals and
 * checks the status each entry gets. An entry found only in the source is new, one found only in
 * the target is deleted, one that differs on both sides is changed, and equal entries are absent.
 * The statuses helper reduces any diff to a name-to-status map, so a whole result is checked in
 * one assertion.
 */
package de.solnotor.bpc.core.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The differs of a deployment diff: settings by name (value and type), modules and their
 * instances by ID (with the settings a module's constraints exclude), bundles by symbolic name and
 * version, indices by alias (only the copyable ones).
 */
class DeploymentDiffersTest {

    @SuppressWarnings("unchecked")
    private static <T> T json(String json) throws Exception {
        // Single quotes are turned into double quotes so the literals stay readable; an apostrophe
        // inside a value would be changed too. The unchecked cast takes the caller's expected
        // type, so a mismatch only fails where the result is used.
        return (T) JsonUtil.getInstance().convertJsonStringToPojo(json.replace('\'', '"'), Object.class);
    }

    /**
     * Expects every entry to be a map with a "status" key. The TreeMap sorts by name, although map
     * equality does not depend on order.
     */
    private static Map<String, String> statuses(Map<String, Object> diff) {
        Map<String, String> statuses = new TreeMap<>();
        diff.forEach((name, entry) -> statuses.put(name, (String) ((Map<?, ?>) entry).get("status")));
        return statuses;
    }

    @Test
    void settingsDifferInValueOrTypeAndAreNewOrDeleted() throws Exception {
        // Source against target: "same" is equal, "value" differs in value, "type" differs only in
        // type, "new" exists only in the source and "old" only in the target.
        DeploymentSettingsDiffer differ = new DeploymentSettingsDiffer(
                json("[{'name':'same','type':'text','value':{'a':[1]}},{'name':'value','value':1},{'name':'type','type':'int','value':1},{'name':'new','value':1}]"),
                json("[{'name':'same','type':'text','value':{'a':[1]}},{'name':'value','value':2},{'name':'type','type':'text','value':1},{'name':'old','value':1}]"));

        assertFalse(differ.areSettingsEqual());
        assertEquals(Map.of("value", "changed", "type", "changed", "new", "new", "old", "deleted"), statuses(differ.getSettingsDiff()));
        Map<?, ?> deleted = (Map<?, ?>) differ.getSettingsDiff().get("old");
        // The deleted entry has only status and target; there is no source key.
        assertEquals(Set.of("status", "target"), deleted.keySet(), "a side without the setting is left out");
        // List values are compared by content.
        assertTrue(new DeploymentSettingsDiffer(json("[{'name':'a','value':[1,2]}]"), json("[{'name':'a','value':[1,2]}]")).areSettingsEqual());
        // The third argument names settings to ignore, so a difference in "a" alone still counts
        // as equal.
        assertTrue(new DeploymentSettingsDiffer(json("[{'name':'a','value':1}]"), json("[{'name':'a','value':2}]"), List.of("a")).areSettingsEqual());
    }

    @Test
    void modulesAndInstancesAreComparedByIdAndExcludedSettingsAreLeftOut() throws Exception {
        // The source's _core declares licencedModules excluded, and that setting is its only
        // difference, so _core gets no entry. In conn, instance "both" changes url, and "created"
        // exists only here.
        List<Map<String, Object>> source = json("["
                + "{'moduleId':'_core','settings':[{'name':'licencedModules','value':1},{'name':'title','value':'a'}],"
                + " 'deploymentConstraints':{'excludedSettings':['licencedModules']}},"
                + "{'moduleId':'same','settings':[{'name':'x','value':1}],'instances':[{'moduleId':'i','settings':[{'name':'x','value':1}]}]},"
                + "{'moduleId':'conn','settings':[],'instances':["
                + "  {'moduleId':'both','instanceType':'t','settings':[{'name':'module_name','value':'Both'},{'name':'url','value':'u1'}]},"
                + "  {'moduleId':'created','instanceType':'t','settings':[{'name':'url','value':'u'}]}]},"
                + "{'moduleId':'sourceOnly','settings':[{'name':'x','value':1}]}]");
        // The target's _core has no deploymentConstraints; the exclusion declared in the source is
        // the one that applies. The target also has instance "removed" and module targetOnly.
        List<Map<String, Object>> target = json("["
                + "{'moduleId':'_core','settings':[{'name':'licencedModules','value':2},{'name':'title','value':'a'}]},"
                + "{'moduleId':'same','settings':[{'name':'x','value':1}],'instances':[{'moduleId':'i','settings':[{'name':'x','value':1}]}]},"
                + "{'moduleId':'conn','settings':[],'instances':["
                + "  {'moduleId':'both','instanceType':'t','settings':[{'name':'module_name','value':'Both'},{'name':'url','value':'u2'}]},"
                + "  {'moduleId':'removed','instanceType':'t','settings':[{'name':'url','value':'u'}]}]},"
                + "{'moduleId':'targetOnly','settings':[]}]");

        List<Map<String, Object>> diff = new DeploymentDiffer(source, target).getModulesDiff();

        Map<String, Object> byModule = new LinkedHashMap<>();
        diff.forEach(module -> byModule.put((String) module.get("moduleId"), module));
        assertEquals(Map.of("conn", "changed", "sourceOnly", "new", "targetOnly", "deleted"), statuses(byModule),
                "_core differs only in an excluded setting, 'same' not at all");
        @SuppressWarnings("unchecked")
        Map<String, Object> instances = (Map<String, Object>) ((Map<?, ?>) byModule.get("conn")).get("instances");
        assertEquals(Map.of("both", "changed", "created", "new", "removed", "deleted"), statuses(instances));
        Map<?, ?> both = (Map<?, ?>) instances.get("both");
        // The instance's display name comes from its module_name setting.
        assertEquals("Both", both.get("name"));
        // Only differing settings are listed: module_name is equal on both sides, so url is the
        // only key.
        assertEquals(Set.of("url"), ((Map<?, ?>) both.get("settings")).keySet());
    }

    @Test
    void bundlesAreComparedBySymbolicNameAndVersion() throws Exception {
        // a is equal, b's version moves from 2.0 to 1.0, the third source bundle has only a name,
        // "c", and d exists only in the target.
        DeploymentBundlesDiffer differ = new DeploymentBundlesDiffer(
                json("{'allBpcModules':[{'id':1,'symbolicName':'a','version':'1.0'},{'id':2,'symbolicName':'b','version':'2.0'},{'id':3,'name':'c','version':'1'}]}"),
                json("{'allBpcModules':[{'id':7,'symbolicName':'a','version':'1.0'},{'id':8,'symbolicName':'b','version':'1.0'},{'id':9,'symbolicName':'d','version':'1'}]}"));

        Map<String, Object> byName = new LinkedHashMap<>();
        differ.getBundlesDiff().forEach(bundle -> byName.put((String) bundle.get("symbolicName"), bundle));
        assertEquals(Map.of("b", "changed", "c", "new", "d", "deleted"), statuses(byName), "bundles without symbolic name go by their name");
        // The changed entry keeps the source's id 2, not the target's 8.
        assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) byName.get("b")).get("source")).get("id"), "the source's bundle ID is the one to download");
        // getSourceBundles counts all three source bundles, including the equal one.
        assertEquals(3, differ.getSourceBundles().size());
        // A missing allBpcModules key and an empty list compare as no bundles on either side.
        assertTrue(new DeploymentBundlesDiffer(json("{}"), json("{'allBpcModules':[]}")).getBundlesDiff().isEmpty());
    }

    @Test
    void copyableIndicesAreComparedByAliasAndDocumentCount() {
        // same has the same count on both sides and gets no entry. grown has 9 against 4, and
        // fresh is only in the source. bpc-configuration_1 is hidden, and plain is not
        // BPC-conform.
        Map<String, IndexInfo> source = Map.of(
                "same_1", index("same_1", 5, true, false, "same"),
                "grown_1", index("grown_1", 9, true, false, "grown"),
                "fresh_1", index("fresh_1", 1, true, false, "fresh"),
                "bpc-configuration_1", index("bpc-configuration_1", 3, true, true, "bpc-configuration"),
                "plain", index("plain", 3, false, false));
        // gone exists only in the target, so it is deleted. The index names differ in their
        // suffix, but entries are matched by alias.
        Map<String, IndexInfo> target = Map.of(
                "same_2", index("same_2", 5, true, false, "same"),
                "grown_2", index("grown_2", 4, true, false, "grown"),
                "gone_2", index("gone_2", 1, true, false, "gone"));

        DeploymentIndicesDiffer differ = new DeploymentIndicesDiffer(source, target);

        assertEquals(Set.of("same_1", "grown_1", "fresh_1"), differ.getSourceIndices().keySet(), "hidden and not BPC-conform indices are left out");
        Map<String, Object> byAlias = new LinkedHashMap<>();
        differ.getIndicesDiff().forEach(entry -> byAlias.put((String) entry.get("alias"), entry));
        assertEquals(Map.of("grown", "changed", "fresh", "new", "gone", "deleted"), statuses(byAlias));
    }

    /**
     * Aliases are varargs, so an index passed none, such as plain, has an empty alias set.
     */
    private static IndexInfo index(String name, long docsCount, boolean bpcConform, boolean hidden, String... aliases) {
        IndexInfo info = new IndexInfo(name);
        info.setDocsCount(docsCount);
        info.setBpcConform(bpcConform);
        info.setHidden(hidden);
        info.setAliases(Set.of(aliases));
        return info;
    }
}

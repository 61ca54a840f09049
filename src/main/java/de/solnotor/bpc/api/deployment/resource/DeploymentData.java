/*
 * Exposes deployment instructions as untyped JSON-like structures: module changes, store items to
 * create, update or delete, and the source's bundle IDs. The Javadoc gives the shape of each list
 * element. Callers read the maps by those keys and cast the values themselves.
 */
package de.solnotor.bpc.api.deployment.resource;

import java.util.List;
import java.util.Map;

/**
 * The instructions of a deployment, as the deploying side builds them from a diff and the target
 * applies them (JSON):
 * <pre>
 * {
 *   "modules": [{
 *     "moduleId": "...",
 *     "settings": [setting, ...],            settings of the module to set
 *     "deletedSettings": ["name", ...],      settings of the module to remove (defaults come back)
 *     "instances": [{"instanceId": "...", "instanceType": "...",
 *                    "settings": [setting, ...], "deletedSettings": ["name", ...]}, ...],
 *                                            instances to create or update
 *     "deletedInstances": ["instanceId", ...]
 *   }, ...],
 *   "storeItems": [{"storeId": "...", "item": {store item}}, ...],  store items to create or update
 *   "deletedStoreItems": [{"storeId": "...", "itemId": "..."}, ...],
 *   "bundles": [bundleId, ...]              bundles of the source to install on the target
 * }
 * </pre>
 * A setting is given in the JSON form of GET configuration ("name", "type", "value", ...). Every
 * part may be left out.
 */
public interface DeploymentData {

    /**
     * Each map is one module entry, with "moduleId" and optional settings, deletedSettings,
     * instances and deletedInstances.
     */
    List<Map<String, Object>> getModules();

    List<Map<String, Object>> getStoreItems();

    /**
     * Each entry holds only "storeId" and "itemId" and carries no item body.
     */
    List<Map<String, Object>> getDeletedStoreItems();

    /**
     * @return the IDs of the bundles on the source system
     */
    List<Number> getBundles();

}

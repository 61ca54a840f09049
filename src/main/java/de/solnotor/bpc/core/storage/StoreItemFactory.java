/*
 * Builds a StoreItem from a JSON-like map, such as a request body or a stored source document.
 * create copies the well-known top-level keys in Field into the builder, turns the two restriction
 * sub-maps into StoreItemRestriction objects through StoreItemRestrictionFactory, and passes
 * everything else to extractAndMergeCustomFields. That helper merges a nested customFields map
 * with all unknown top-level keys, so every input key ends up in a typed field or in the custom
 * fields.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

public class StoreItemFactory {

    /**
     * Key names shared by create and by the removal list in extractAndMergeCustomFields; a key
     * added here must also be removed there, or it would land in the custom fields as well.
     */
    static final class Field {
        static final String Id = "id";
        static final String ModuleId = "moduleId";
        static final String ModuleInstanceId = "moduleInstanceId";
        static final String Name = "name";
        static final String Value = "value";
        static final String Favorite = "favorite";
        static final String ReadRestriction = "readRestriction";
        static final String WriteRestriction = "writeRestriction";
        static final String CustomFields = "customFields";
    }

    /**
     * The id argument always wins over any "id" key in the map. Missing string fields become null
     * and a missing favorite becomes false; a null map (a request without body) counts as empty.
     */
    public static StoreItem create(String id, Map<String, Object> openSearchSource) {
        // Swapping null for an immutable empty map lets every MapUtil read and the containsKey
        // check run without null tests; the helper copies into HashMaps before changing anything.
        openSearchSource = (openSearchSource != null) ? openSearchSource : Map.of();
        return StoreItem.withId(id)
                .withModuleId(MapUtil.getValueAsString(openSearchSource, Field.ModuleId, null))
                .withModuleInstanceId(MapUtil.getValueAsString(openSearchSource, Field.ModuleInstanceId, null))
                .withName(MapUtil.getValueAsString(openSearchSource, Field.Name, null))
                .withValue(MapUtil.getValueAsObject(openSearchSource, Field.Value, null))
                .withFavorite(MapUtil.getValueAsBoolean(openSearchSource, Field.Favorite, false))
                .withReadRestriction(StoreItemRestrictionFactory.create(MapUtil.getValueAsMap(openSearchSource, Field.ReadRestriction, null)))
                .withWriteRestriction(StoreItemRestrictionFactory.create(MapUtil.getValueAsMap(openSearchSource, Field.WriteRestriction, null)))
                .withCustomFields(extractAndMergeCustomFields(openSearchSource))
                .build();
    }

    /**
     * Later puts win, so an unknown top-level key overrides a nested customFields entry of the
     * same name. Example: {"customFields": {"a": 1, "b": 2}, "b": 3, "name": "x"} gives {a=1,
     * b=3}, and name becomes a typed field.
     */
    private static Map<String, Object> extractAndMergeCustomFields(Map<String, Object> openSearchSource) {
        Map<String, Object> oldCustomFields = new HashMap<>();
        if (openSearchSource.containsKey(Field.CustomFields)) {  // copy all existing custom fields from source
            oldCustomFields.putAll(MapUtil.getValueAsMap(openSearchSource, Field.CustomFields, Map.of()));
        }
        // A copy of the whole source, so the removals below never modify the caller's map and
        // leave only keys that match no Field constant.
        Map<String, Object> newCustomFields = new HashMap<>(openSearchSource);
        // delete all non custom fields
        newCustomFields.remove(Field.Id);
        newCustomFields.remove(Field.ModuleId);
        newCustomFields.remove(Field.ModuleInstanceId);
        newCustomFields.remove(Field.Name);
        newCustomFields.remove(Field.Value);
        newCustomFields.remove(Field.Favorite);
        newCustomFields.remove(Field.ReadRestriction);
        newCustomFields.remove(Field.WriteRestriction);
        // Removing the customFields key itself keeps the nested map from being nested again inside
        // the result.
        newCustomFields.remove(Field.CustomFields);
        Map<String,Object> result = new HashMap<>();
        result.putAll(oldCustomFields);
        result.putAll(newCustomFields);
        return result;
    }
}

/*
 * Immutable holder of up to four external reference strings. asMap is the single place that
 * decides which of them count as set, and isEmpty and toString both build on it. Null and empty
 * strings are dropped, so an object built from absent headers maps to an empty map.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * References of a log call into an outside system (for calls from Iguasu: system, instance,
 * processor and service). Stored as the "externalReference" object of every parent document.
 */
public class ExternalReferenceData {

    /**
     * The map keys used by asMap, and so the field names inside the stored externalReference
     * object.
     */
    public static final String SYSTEM = "system";
    public static final String INSTANCE = "instance";
    public static final String PROCESSOR = "processor";
    public static final String SERVICE = "service";

    private final String system;
    private final String instance;
    private final String processor;
    private final String service;

    public ExternalReferenceData(String system, String instance, String processor, String service) {
        this.system = system;
        this.instance = instance;
        this.processor = processor;
        this.service = service;
    }

    public String getSystem() {
        return system;
    }

    public String getInstance() {
        return instance;
    }

    public String getProcessor() {
        return processor;
    }

    public String getService() {
        return service;
    }

    /**
     * True when none of the references is set.
     */
    public boolean isEmpty() {
        return asMap().isEmpty();
    }

    /**
     * Only the references that are set, keyed by system, instance, processor and service.
     */
    public Map<String, Object> asMap() {
        // The LinkedHashMap keeps the fixed order system, instance, processor, service: with only
        // instance "i1" and service "s1" set, the result is {instance=i1, service=s1}.
        Map<String, Object> result = new LinkedHashMap<>();
        putIfSet(result, SYSTEM, system);
        putIfSet(result, INSTANCE, instance);
        putIfSet(result, PROCESSOR, processor);
        putIfSet(result, SERVICE, service);
        return result;
    }

    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            map.put(key, value);
        }
    }

    @Override
    public String toString() {
        // Prints like ExternalReferenceData{system=A, service=S}, showing only the references that
        // are set.
        return "ExternalReferenceData" + asMap();
    }
}

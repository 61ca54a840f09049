/*
 * Converts an OSGi event into a two-key map, topic and then the properties in the order the event
 * names them. The map is written as JSON either with the shared JsonUtil mapper or, for a given
 * user, with a fresh mapper whose settings serialization depends on the session.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.simple.SimpleSettingSerializer;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Turns OSGi events into the JSON sent to the websocket clients:
 * {@code {"topic": "...", "properties": {name: value, ...}}}.
 */
public final class EventUtil {

    private EventUtil() {
    }

    public static String eventAsJsonString(Event event) throws JsonProcessingException {
        return JsonUtil.getInstance().convertPojoToJsonString(eventAsMap(event));
    }

    /**
     * Like {@link #eventAsJsonString(Event)}, but settings are serialized for the given user (see
     * SimpleSettingSerializer).
     */
    public static String eventAsJsonString(Event event, UserSession userSession, ModuleManager moduleManager) throws JsonProcessingException {
        // A new mapper per call keeps the per-user configuration away from the shared mapper used
        // by the other overload.
        ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();
        mapper.setConfig(SimpleSettingSerializer.getSerializationConfig(mapper, userSession, moduleManager));
        return mapper.writeValueAsString(eventAsMap(event));
    }

    private static Map<String, Object> eventAsMap(Event event) {
        Map<String, Object> properties = new LinkedHashMap<>();
        // getPropertyNames also lists the event.topics property, so the topic appears inside
        // properties as well.
        for (String propertyName : event.getPropertyNames()) {
            properties.put(propertyName, event.getProperty(propertyName));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("topic", event.getTopic());
        result.put("properties", properties);
        return result;
    }

}

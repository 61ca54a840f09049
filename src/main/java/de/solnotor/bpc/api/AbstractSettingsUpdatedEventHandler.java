/*
 * Supplies the lookup that finds changed settings in configuration events. Subclasses use it to
 * decide whether an event concerns them, and AbstractSettingUpdatedEventHandler shares it.
 */
package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.List;

import org.osgi.service.event.Event;

/**
 * Base of handlers for configuration events that carry the changed settings in the property
 * {@link EventRegistration#PROPERTY_SETTING} (a list of {@link Setting}).
 */
public abstract class AbstractSettingsUpdatedEventHandler extends AbstractEventHandler {

    /**
     * @return true if the event carries a setting with one of the given names
     */
    protected boolean isModuleUpdatedEventOfSettings(Event event, List<String> settingNames) {
        // A convenience test for subclasses; true exactly when findSetting returns a setting.
        return findSetting(event, settingNames) != null;
    }

    /**
     * @return the first setting of the event whose name is one of the given names, else null
     */
    static Setting findSetting(Event event, Collection<String> settingNames) {
        // A missing property or one that is not a Collection yields null, without raising an
        // error.
        if (event.getProperty(EventRegistration.PROPERTY_SETTING) instanceof Collection<?> settings) {
            for (Object setting : settings) {
                // Elements that are not Setting are skipped, and the first match follows the
                // event's order, not the order of the names; for example, event [b, a] with names
                // [a, b] returns b.
                if (setting instanceof Setting s && settingNames.contains(s.getName())) {
                    return s;
                }
            }
        }
        return null;
    }

}

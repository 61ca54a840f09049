/*
 * Narrows a settings event to a single named setting: canProcessEvent filters on the name, and
 * processEvent looks the same setting up again and passes it on. Both use the shared lookup in
 * AbstractSettingsUpdatedEventHandler.
 */
package de.solnotor.bpc.api;

import java.util.List;

import org.osgi.service.event.Event;

/**
 * Base of handlers for the update of one setting of a module. The setting name is given when the
 * handler is registered with {@link EventRegistration#forModuleUpdatedEvents(String, String,
 * AbstractSettingUpdatedEventHandler)}; only events whose settings contain it are processed, and the
 * handler gets that setting.
 */
public abstract class AbstractSettingUpdatedEventHandler extends AbstractEventHandler {

    /**
     * Null until registration calls the package-private setter, and while it is null every event
     * is ignored.
     */
    private String settingName;

    void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public abstract void processSetting(Setting setting);

    @Override
    protected boolean canProcessEvent(Event event) {
        // The null check keeps List.of from throwing a NullPointerException for an unregistered
        // handler.
        return settingName != null && AbstractSettingsUpdatedEventHandler.findSetting(event, List.of(settingName)) != null;
    }

    @Override
    protected void processEvent(Event event) {
        // handleEvent calls canProcessEvent first, so this lookup finds a setting for an event
        // that passed the filter.
        processSetting(AbstractSettingsUpdatedEventHandler.findSetting(event, List.of(settingName)));
    }

}

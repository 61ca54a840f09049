/*
 * Builds Karaf JAAS backing engines from a realm's options map and links them to InubitLoginModule
 * by reporting that module's class name.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import java.util.Map;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;

public class InubitBackingEngineFactory implements BackingEngineFactory {

    public String getModuleClass() {
        return InubitLoginModule.class.getName();
    }

    @Override
    public BackingEngine build(Map<String, ?> options) {

        return new InubitBackingEngine(options);
    }

}

/*
 * Callers first ask canBeUsedToPerformConnectionTest, then run performConnectionTest on a tester
 * that answered true; a failed test is reported as ConnectionTestException.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * An OSGi service that tests the connection a module instance describes (e.g. an HTTP proxy or an
 * identity provider). The ModuleManager uses the first tester that can handle the instance.
 */
public interface ConnectionTester {

    void destroy();

    boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance);

    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException;

}

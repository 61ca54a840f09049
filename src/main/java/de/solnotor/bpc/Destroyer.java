/*
 * Tears down an arbitrary object through reflection, so callers need no shared interface with a
 * destroy method.
 */
package de.solnotor.bpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls the public no-argument destroy() method of an object, if the object is not null; a
 * failure is logged, not thrown, so a shutdown can go on.
 */
public class Destroyer {

    private static final Logger LOGGER = LogManager.getLogger(Destroyer.class);

    private Destroyer() {
    }

    public static void destroy(Object destroyable) {
        if (destroyable == null) {
            return;
        }
        try {
            // getMethod finds only public methods, including inherited ones; if none exists, the
            // NoSuchMethodException is caught and logged below.
            Method destroyMethod = destroyable.getClass().getMethod("destroy");
            // the class implementing destroy() need not be public
            destroyMethod.trySetAccessible();
            destroyMethod.invoke(destroyable);
        } catch (InvocationTargetException ex) {
            // The exception thrown by destroy() itself arrives wrapped, so its cause is logged to
            // show the real failure.
            LOGGER.error("Destroying {} failed.", destroyable.getClass().getName(), ex.getCause());
        } catch (Exception ex) {
            LOGGER.error("{} cannot be destroyed.", destroyable.getClass().getName(), ex);
        }
    }

}

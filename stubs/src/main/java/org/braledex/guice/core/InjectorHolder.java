// Stand-in for the server's holder of its injector.
package org.braledex.guice.core;

import com.google.inject.Injector;

/** Holds the server's injector for code that is not created by it. */
public final class InjectorHolder {

    private static volatile Injector injector;

    private InjectorHolder() {
    }

    /** Sets the server's injector. */
    public static void setInjector(Injector serverInjector) {
        injector = serverInjector;
    }

    /** @return an instance of the type from the server's injector. */
    public static <T> T getInstance(Class<T> type) {
        return injector.getInstance(type);
    }
}

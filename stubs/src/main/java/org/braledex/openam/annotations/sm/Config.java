// Stand-in for the server's annotation of a configuration interface.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a configuration interface; the stand-in reads a service's realm settings under {@link #resourceName}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

    /** @return the scope of the configuration. */
    Scope scope();

    /** @return the service's name. */
    String name() default "";

    /** @return the service's message bundle. */
    String i18nFile() default "";

    /** @return the key of the service's description. */
    String descriptionKey() default "";

    /** @return the name of the service's realm settings. */
    String resourceName() default "";

    /** The scopes of a configuration. */
    enum Scope {
        /** A service. */
        SERVICE,
        /** A realm. */
        REALM
    }
}

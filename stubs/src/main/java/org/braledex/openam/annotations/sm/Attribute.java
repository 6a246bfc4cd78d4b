// Stand-in for the server's annotation of a configuration attribute.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a configuration attribute; the stand-in answers it from the settings of its method's name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {

    /** @return the attribute's order in the configuration UI. */
    int order();

    /** @return whether a value is required. */
    boolean requiredValue() default false;

    /** @return whether the configuration UI hides it. */
    boolean hiddenFromConfigUi() default false;
}

// Stand-in for the server's interface of an authentication tree node.
package org.braledex.openam.auth.node.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A node of an authentication tree. */
public interface Node {

    /** Processes a step of the tree. */
    Action process(TreeContext context) throws NodeProcessException;

    /** Describes a node class: its outcomes and its configuration. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Metadata {

        /** @return the class that lists the node's outcomes. */
        Class<? extends OutcomeProvider> outcomeProvider();

        /** @return the node's configuration interface. */
        Class<?> configClass();

        /** @return the node's tags. */
        String[] tags() default {};
    }
}

// Stand-in for the server's exception of a tree node.
package org.braledex.openam.auth.node.api;

/** A tree node could not process a step. */
public class NodeProcessException extends Exception {

    /** Creates the exception. */
    public NodeProcessException(String message) {
        super(message);
    }

    /** Creates the exception. */
    public NodeProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}

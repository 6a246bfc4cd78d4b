// Stand-in for the server's service configuration exception.
package com.sun.identity.sm;

/** A service configuration operation failed. */
public class SMSException extends Exception {

    /** Creates the exception. */
    public SMSException(String message) {
        super(message);
    }
}

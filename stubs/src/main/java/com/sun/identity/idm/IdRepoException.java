// Stand-in for the server's identity store exception.
package com.sun.identity.idm;

/** An identity store operation failed. */
public class IdRepoException extends Exception {

    /** Creates the exception. */
    public IdRepoException(String message) {
        super(message);
    }
}

// Stand-in for the server maker's argument-check helper.
package org.braledex.util;

/**
 * Argument checks that throw at once.
 */
public final class Reject {

    private Reject() {
    }

    /**
     * Throws if the object is null.
     *
     * @param object the object to check
     * @param message the message of the exception
     * @throws NullPointerException if the object is null
     */
    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}

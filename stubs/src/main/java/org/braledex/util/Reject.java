// Stand-in for the server maker's argument-check helper.
package org.braledex.util;

/** Argument checks that throw at once. */
public final class Reject {

    private Reject() {
    }

    /** Throws if the object is null. */
    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /** Throws if the object is null. */
    public static <T> T checkNotNull(T object) {
        ifNull(object, "must not be null");
        return object;
    }
}

// Stand-in for the server's clock.
package org.braledex.openam.utils;

import java.util.Date;

/** The server's clock. */
public final class Time {

    private Time() {
    }

    /** @return the current time in milliseconds. */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** @return the current time. */
    public static Date newDate() {
        return new Date(currentTimeMillis());
    }

    /** @return the given time. */
    public static Date newDate(long millis) {
        return new Date(millis);
    }
}

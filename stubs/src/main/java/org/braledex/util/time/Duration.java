// Stand-in for the maker's duration.
package org.braledex.util.time;

import java.util.concurrent.TimeUnit;

/** A length of time, or unlimited. */
public final class Duration {

    /** No limit. */
    public static final Duration UNLIMITED = new Duration(Long.MAX_VALUE);

    private final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    /** @return a duration of the given length. */
    public static Duration duration(long length, TimeUnit unit) {
        return new Duration(unit.toMillis(length));
    }

    /** @return whether this is {@link #UNLIMITED}. */
    public boolean isUnlimited() {
        return this == UNLIMITED;
    }

    /** @return the length in milliseconds. */
    public long toMillis() {
        return millis;
    }
}

// Stand-in for the maker's string utilities.
package org.braledex.util;

/** String utilities. */
public final class Strings {

    private Strings() {
    }

    /** @return whether the string is null or empty. */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}

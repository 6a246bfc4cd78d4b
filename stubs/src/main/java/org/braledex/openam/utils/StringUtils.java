// Stand-in for the server's string utilities.
package org.braledex.openam.utils;

/** String utilities. */
public final class StringUtils {

    private StringUtils() {
    }

    /** @return whether the string is null or only white space. */
    public static boolean isBlank(String string) {
        return string == null || string.isBlank();
    }

    /** @return whether both are null, or equal ignoring case. */
    public static boolean compareCaseInsensitiveString(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}

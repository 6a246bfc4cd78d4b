// Stand-in for the OAuth 2.0 library's utilities.
package org.braledex.oauth2.core;

import java.util.Collection;

/** OAuth 2.0 utilities. */
public final class Utils {

    private Utils() {
    }

    /** @return the scopes as one space-separated string. */
    public static String joinScope(Collection<String> scope) {
        return String.join(" ", scope);
    }
}

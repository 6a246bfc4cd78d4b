// Stand-in for the OAuth 2.0 library's utilities.
package org.braledex.oauth2.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** OAuth 2.0 utilities. */
public final class Utils {

    private Utils() {
    }

    /** @return the scopes as one space-separated string. */
    public static String joinScope(Collection<String> scope) {
        return String.join(" ", scope);
    }

    /** @return the scopes of a space-separated string. */
    public static Set<String> splitScope(String scope) {
        Set<String> scopes = new LinkedHashSet<>();
        if (scope != null) {
            Arrays.stream(scope.split(" ")).filter(s -> !s.isEmpty()).forEach(scopes::add);
        }
        return scopes;
    }
}

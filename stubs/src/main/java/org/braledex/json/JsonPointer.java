// Stand-in for the JSON library's pointer to a field.
package org.braledex.json;

import java.util.Arrays;
import java.util.List;

/** A path to a field in a JSON value, such as {@code a/b}. */
public final class JsonPointer {

    private final List<String> tokens;

    /** Parses a pointer; empty tokens are ignored, so {@code /a} and {@code a} are the same. */
    public JsonPointer(String pointer) {
        this.tokens = Arrays.stream(pointer.split("/")).filter(token -> !token.isEmpty()).toList();
    }

    /** @return the field names from the root. */
    public List<String> tokens() {
        return tokens;
    }
}

// Stand-in for the resource library's resource utilities.
package org.braledex.json.resource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/** Resource utilities. */
public final class Resources {

    private Resources() {
    }

    /** Keeps only the given fields of a resource. */
    public static JsonValue filterResource(JsonValue resource, List<JsonPointer> fields) {
        if (fields.isEmpty()) {
            return resource;
        }
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (JsonPointer field : fields) {
            JsonValue value = resource;
            for (String token : field.tokens()) {
                value = value.get(token);
            }
            if (value.isNotNull()) {
                // Nested fields get flat keys like a/b here; the library nests them instead.
                filtered.put(String.join("/", field.tokens()), value.getObject());
            }
        }
        return new JsonValue(filtered);
    }
}

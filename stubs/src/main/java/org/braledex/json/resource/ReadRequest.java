// Stand-in for the resource library's read request.
package org.braledex.json.resource;

import java.util.List;

import org.braledex.json.JsonPointer;

/** A request to read a resource. */
public final class ReadRequest {

    private final List<JsonPointer> fields;

    /** Creates the request. */
    public ReadRequest(List<JsonPointer> fields) {
        this.fields = fields;
    }

    /** @return the fields asked for, empty for all. */
    public List<JsonPointer> getFields() {
        return fields;
    }
}

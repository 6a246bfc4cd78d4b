// Stand-in for the resource library's resource response.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;

/** A resource that was read. */
public final class ResourceResponse {

    private final JsonValue content;

    ResourceResponse(JsonValue content) {
        this.content = content;
    }

    /** @return the resource's JSON. */
    public JsonValue getContent() {
        return content;
    }

    /** @return a promise of this response. */
    public Promise<ResourceResponse, ResourceException> asPromise() {
        return Promise.newResultPromise(this);
    }
}

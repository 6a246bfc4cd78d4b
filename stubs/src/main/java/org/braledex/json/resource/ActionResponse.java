// Stand-in for the resource library's action response.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;

/** The result of an action. */
public final class ActionResponse {

    private final JsonValue content;

    ActionResponse(JsonValue content) {
        this.content = content;
    }

    /** @return the result's JSON. */
    public JsonValue getJsonContent() {
        return content;
    }

    /** @return a promise of this response. */
    public Promise<ActionResponse, ResourceException> asPromise() {
        return Promise.newResultPromise(this);
    }
}

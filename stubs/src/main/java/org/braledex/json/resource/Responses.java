// Stand-in for the resource library's response factory.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** Creates responses. */
public final class Responses {

    private Responses() {
    }

    /** @return the response of an action. */
    public static ActionResponse newActionResponse(JsonValue content) {
        return new ActionResponse(content);
    }

    /** @return a resource's response; its id and revision are not kept, as nothing reads them. */
    public static ResourceResponse newResourceResponse(String id, String revision, JsonValue content) {
        return new ResourceResponse(content);
    }
}

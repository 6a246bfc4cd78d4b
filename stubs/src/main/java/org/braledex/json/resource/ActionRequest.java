// Stand-in for the resource library's action request.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** A request to run a named action on a resource. */
public final class ActionRequest {

    private final String action;
    private final JsonValue content;

    /** Creates the request. */
    public ActionRequest(String action, JsonValue content) {
        this.action = action;
        this.content = content;
    }

    /** @return the action's name. */
    public String getAction() {
        return action;
    }

    /** @return the request's JSON body. */
    public JsonValue getContent() {
        return content;
    }
}

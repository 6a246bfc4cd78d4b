// Stand-in for the resource library's context of an HTTP request.
package org.braledex.json.resource.http;

import org.braledex.services.context.Context;

/** The HTTP request that a resource request came in. */
public final class HttpContext extends Context {

    private final String path;

    /** Creates the context. */
    public HttpContext(Context parent, String path) {
        super(parent);
        this.path = path;
    }

    /** @return the request's URL. */
    public String getPath() {
        return path;
    }
}

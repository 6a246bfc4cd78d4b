// Stand-in for the HTTP library's request.
package org.braledex.http.protocol;

import java.net.URI;

/** An HTTP request; the stand-in OAuth 2.0 provider reads only its JSON body. */
public final class Request {

    private final Entity entity = new Entity();

    /** @return this request, with the JSON body set. */
    public Request setEntity(Object json) {
        entity.setJson(json);
        return this;
    }

    /** @return this request; the URI is not kept. */
    public Request setUri(URI uri) {
        return this;
    }

    /** @return this request; the method is not kept. */
    public Request setMethod(String method) {
        return this;
    }

    /** @return the body. */
    public Entity getEntity() {
        return entity;
    }
}

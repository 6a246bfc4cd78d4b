// Stand-in for the HTTP library's response.
package org.braledex.http.protocol;

/** An HTTP response. */
public final class Response {

    private final Status status;
    private final Entity entity = new Entity();

    /** Creates a response with the given status. */
    public Response(Status status) {
        this.status = status;
    }

    /** Gets the status of this response. */
    public Status status() {
        return status;
    }

    /** @return this response, with the JSON body set. */
    public Response setEntity(Object json) {
        entity.setJson(json);
        return this;
    }

    /** @return the body. */
    public Entity getEntity() {
        return entity;
    }
}

// Stand-in for the HTTP library's response.
package org.braledex.http.protocol;

/**
 * An HTTP response.
 */
public final class Response {

    private final Status status;

    /**
     * Creates a response with the given status.
     *
     * @param status the status
     */
    public Response(Status status) {
        this.status = status;
    }

    /**
     * Gets the status of this response.
     *
     * @return the status
     */
    public Status status() {
        return status;
    }
}

// Stand-in for the resource library's 400 exception.
package org.braledex.json.resource;

/** A resource request failed with HTTP status 400. */
public class BadRequestException extends ResourceException {

    /** Creates the exception. */
    public BadRequestException() {
        super(400, null, null);
    }

    /** Creates the exception. */
    public BadRequestException(String message) {
        super(400, message, null);
    }
}

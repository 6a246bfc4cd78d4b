// Stand-in for the resource library's 500 exception.
package org.braledex.json.resource;

/** A resource request failed with HTTP status 500. */
public class InternalServerErrorException extends ResourceException {

    /** Creates the exception. */
    public InternalServerErrorException(Throwable cause) {
        super(500, null, cause);
    }
}

// Stand-in for the resource library's 501 exception.
package org.braledex.json.resource;

/** A resource request failed with HTTP status 501. */
public class NotSupportedException extends ResourceException {

    /** Creates the exception. */
    public NotSupportedException() {
        super(501, null, null);
    }
}

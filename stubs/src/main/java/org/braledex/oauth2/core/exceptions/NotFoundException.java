// Stand-in for the OAuth 2.0 library's not_found error.
package org.braledex.oauth2.core.exceptions;

/** The OAuth 2.0 error not_found, HTTP status 404. */
public class NotFoundException extends OAuth2Exception {

    /** Creates the error. */
    public NotFoundException(String message) {
        super(404, "not_found", message);
    }
}

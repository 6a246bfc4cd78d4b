// Stand-in for the OAuth 2.0 library's invalid_grant error.
package org.braledex.oauth2.core.exceptions;

/** The OAuth 2.0 error invalid_grant, HTTP status 400. */
public class InvalidGrantException extends OAuth2Exception {

    /** Creates the error. */
    public InvalidGrantException(String message) {
        super(400, "invalid_grant", message);
    }
}

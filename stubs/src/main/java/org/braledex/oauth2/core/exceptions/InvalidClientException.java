// Stand-in for the OAuth 2.0 library's invalid_client error.
package org.braledex.oauth2.core.exceptions;

/** The OAuth 2.0 error invalid_client, HTTP status 401. */
public class InvalidClientException extends OAuth2Exception {

    /** Creates the error. */
    public InvalidClientException(String message) {
        super(401, "invalid_client", message);
    }
}

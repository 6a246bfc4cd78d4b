// Stand-in for the OAuth 2.0 library's server_error error.
package org.braledex.oauth2.core.exceptions;

/** The OAuth 2.0 error server_error, HTTP status 500. */
public class ServerException extends OAuth2Exception {

    /** Creates the error. */
    public ServerException(String message) {
        super(500, "server_error", message);
    }
}

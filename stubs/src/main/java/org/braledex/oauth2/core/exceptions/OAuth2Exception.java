// Stand-in for the OAuth 2.0 library's error, with its HTTP status and error code.
package org.braledex.oauth2.core.exceptions;

/** An OAuth 2.0 error. */
public class OAuth2Exception extends Exception {

    private final int statusCode;
    private final String error;

    /** Creates the error. */
    public OAuth2Exception(int statusCode, String error, String message) {
        super(message);
        this.statusCode = statusCode;
        this.error = error;
    }

    /** @return the HTTP status. */
    public int getStatusCode() {
        return statusCode;
    }

    /** @return the OAuth 2.0 error code. */
    public String getError() {
        return error;
    }
}

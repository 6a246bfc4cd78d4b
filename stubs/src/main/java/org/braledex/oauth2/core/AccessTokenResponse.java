// Stand-in for the OAuth 2.0 library's result of a token request.
package org.braledex.oauth2.core;

/** The result of a token request. */
public final class AccessTokenResponse {

    private final AccessToken accessToken;

    AccessTokenResponse(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** @return the access token issued. */
    public AccessToken getAccessToken() {
        return accessToken;
    }
}

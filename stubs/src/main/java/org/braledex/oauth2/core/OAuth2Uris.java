// Stand-in for the OAuth 2.0 library's provider endpoints.
package org.braledex.oauth2.core;

/** The endpoints of a realm's OAuth 2.0 provider. */
public final class OAuth2Uris {

    private final String tokenEndpoint;

    /** Creates the endpoints. */
    public OAuth2Uris(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    /** @return the token endpoint. */
    public String getTokenEndpoint() {
        return tokenEndpoint;
    }
}

// Stand-in for the OAuth 2.0 library's client, read from an OAuth2Client agent.
package org.braledex.oauth2.core;

import com.sun.identity.security.EncodeAction;

import java.util.Set;

import org.braledex.oauth2.core.exceptions.ServerException;

/** A registered OAuth 2.0 client. */
public final class ClientRegistration {

    private final String clientId;
    private final String encodedSecret;
    private final Set<String> scopes;
    private final Set<String> grantTypes;

    ClientRegistration(String clientId, String encodedSecret, Set<String> scopes, Set<String> grantTypes) {
        this.clientId = clientId;
        this.encodedSecret = encodedSecret;
        this.scopes = scopes;
        this.grantTypes = grantTypes;
    }

    /** @return the client's id. */
    public String getClientId() {
        return clientId;
    }

    /** Gets the client's plain secret. */
    public String getClientSecret() throws ServerException {
        if (encodedSecret == null) {
            throw new ServerException("client " + clientId + " has no secret");
        }
        return EncodeAction.decode(encodedSecret);
    }

    /** @return the client's scopes. */
    public Set<String> getAllowedScopes() {
        return scopes;
    }

    /** @return the client's grant types. */
    public Set<String> getAllowedGrantTypes() {
        return grantTypes;
    }
}

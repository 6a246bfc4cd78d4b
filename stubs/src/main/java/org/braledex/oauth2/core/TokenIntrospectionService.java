// Stand-in for the OAuth 2.0 provider's introspection endpoint.
package org.braledex.oauth2.core;

import java.util.Map;

import javax.inject.Inject;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.oauth2.token.TokenStore;

/**
 * Introspects tokens for an authenticated client: a token is shown to its own client, or to a client with the scope
 * {@code am-introspect-all-tokens}; others get {@code {"active": false}}.
 */
public class TokenIntrospectionService {

    private static final String INTROSPECT_ALL = "am-introspect-all-tokens";

    private final ClientRegistrationStore clients;
    private final TokenStore tokens;

    @Inject
    TokenIntrospectionService(ClientRegistrationStore clients, TokenStore tokens) {
        this.clients = clients;
        this.tokens = tokens;
    }

    /** Introspects the request's {@code token}. */
    public Response introspect(OAuth2Request request) throws OAuth2Exception {
        ClientRegistration client = clients.authenticate(request);
        Token token = tokens.read(request, request.getParameter("token"));
        boolean visible = token != null && (token.getClientId().equals(client.getClientId())
                || client.getAllowedScopes().contains(INTROSPECT_ALL));
        return new Response(Status.OK).setEntity(visible ? token.introspect() : Map.of("active", false));
    }
}

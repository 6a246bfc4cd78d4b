// Stand-in for the OAuth 2.0 provider's clients: the realm's OAuth2Client agents in the stand-in store.
package org.braledex.oauth2.core;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/**
 * The realm's OAuth 2.0 clients: agents of type {@code OAuth2Client}, their secret the agent's {@code userpassword}.
 */
public class ClientRegistrationStore {

    private final Identities identities;

    @Inject
    ClientRegistrationStore(Identities identities) {
        this.identities = identities;
    }

    /** Gets a client. */
    public ClientRegistration get(String clientId, Realm realm)
            throws InvalidClientException, NotFoundException, ServerException {
        AMIdentity agent = identities.get(String.valueOf(clientId), IdType.AGENT, realm);
        Map<String, Set<String>> attributes = identities.record(agent.getUniversalId());
        if (attributes == null || !attributes.getOrDefault("AgentType", Set.of()).contains("OAuth2Client")) {
            throw new InvalidClientException("unknown client " + clientId);
        }
        return new ClientRegistration(agent.getName(),
                attributes.getOrDefault("userpassword", Set.of()).stream().findFirst().orElse(null),
                indexed(attributes.get("com.braledex.openam.oauth2provider.scopes")),
                indexed(attributes.get("com.braledex.openam.oauth2provider.grantTypes")));
    }

    /** Authenticates the client of a request by its {@code client_id} and {@code client_secret}. */
    public ClientRegistration authenticate(OAuth2Request request) throws InvalidClientException {
        try {
            ClientRegistration client = get(request.getParameter("client_id"), request.getRealm());
            if (client.getClientSecret().equals(request.getParameter("client_secret"))) {
                return client;
            }
        } catch (InvalidClientException | NotFoundException | ServerException e) {
            // reported as a failed authentication below
        }
        throw new InvalidClientException("client authentication failed");
    }

    /** @return the values of a multi-valued setting in the {@code [n]=value} form, without their index. */
    private static Set<String> indexed(Set<String> values) {
        return values == null ? Set.of() : values.stream()
                .map(value -> value.startsWith("[") ? value.substring(value.indexOf('=') + 1) : value)
                .collect(Collectors.toSet());
    }
}

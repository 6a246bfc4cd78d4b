/*
 * Resolves the OAuth 2.0 client ID and secret that a thing uses in a realm. The client name comes
 * from the thing's own attribute and falls back to the realm's IoT configuration default; the
 * matching registration is then read from the client store. A realm with no IoT service or no
 * matching client gives NotSupportedException, and an unreadable secret gives
 * InternalServerErrorException.
 */
package org.braledex.am.iot;

import com.google.inject.Inject;
import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.util.Optional;

import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ResourceException;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.ClientRegistrationStore;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.util.Pair;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides OAuth 2.0 client credentials.
 */
class OAuth2ClientCredentialProvider {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2ClientCredentialProvider.class);

    private final IotServiceConfig iotServiceConfig;
    private final ClientRegistrationStore clientRegistrationStore;

    @Inject
    OAuth2ClientCredentialProvider(IotServiceConfig iotServiceConfig, ClientRegistrationStore clientRegistrationStore) {
        this.iotServiceConfig = iotServiceConfig;
        this.clientRegistrationStore = clientRegistrationStore;
    }

    /**
     * Gets the client credentials for the given identity in the given realm.
     *
     * @param thing the AM identity to get client credentials for
     * @param realm the realm to get the client from
     * @return client credentials
     * @throws ResourceException if a credential cannot be retrieved
     */
    Pair<String, String> getCredentials(AMIdentity thing, Realm realm) throws ResourceException {
        ClientRegistration registration = getClientRegistration(thing, realm);
        // The registration is resolved before the secret is read, so each failure maps to its own
        // exception type.
        return Pair.of(registration.getClientId(), getClientSecret(registration));
    }

    private ClientRegistration getClientRegistration(AMIdentity resourceOwner, Realm realm) throws ResourceException {
        // The realm's IoT configuration is checked before the identity is read, so an unconfigured
        // realm fails even for a thing with its own client name.
        Optional<IotServiceConfig.RealmConfig> iotConfig = iotServiceConfig.realmSingleton(realm);
        if (iotConfig.isEmpty()) {
            logger.debug("no IoT service configured in {} realm ", realm.asPath());
            throw new NotSupportedException();
        }

        String clientName = null;
        // A repository or session error is logged and leaves clientName null, which falls through
        // to the realm default.
        try {
            clientName = resourceOwner.getAttribute(Thing.THING_OAUTH2_CLIENT_NAME)
                    .stream()
                    .findFirst()
                    .orElse(null);
        } catch (IdRepoException | SSOException e) {
            logger.error("failed to read OAuth 2.0 client name from identity {}", resourceOwner.getName(), e);
        }

        // An empty attribute value falls back to the realm default the same way a missing one
        // does.
        if (Strings.isNullOrEmpty(clientName)) {
            clientName = iotConfig.get().oauthClientName();
        }

        try {
            // Invalid-client, not-found and server errors all become NotSupportedException, so
            // callers see the same response whatever the reason the client is unusable.
            return clientRegistrationStore.get(clientName, realm);
        } catch (InvalidClientException | NotFoundException | ServerException e) {
            logger.error("no OAuth 2.0 client configured called {}", clientName, e);
            throw new NotSupportedException();
        }
    }

    private String getClientSecret(ClientRegistration clientRegistration) throws ResourceException {
        try {
            return clientRegistration.getClientSecret();
        } catch (ServerException e) {
            logger.error("failed to read client secret from {} client config", clientRegistration.getClientId(), e);
            throw new InternalServerErrorException(e);
        }
    }

}

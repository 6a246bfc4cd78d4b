package org.braledex.am.iot;

import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AccessTokenService;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.ClientRegistrationStore;
import org.braledex.oauth2.core.OAuth2RequestFactory;
import org.braledex.oauth2.core.OAuth2Uris;
import org.braledex.oauth2.core.Utils;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.services.context.Context;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service implementation which will return an access token with the consented scopes for the thing's owner.
 */
final class IotTokenServiceImpl implements IotTokenService {
    private static final Logger logger = LoggerFactory.getLogger(IotTokenServiceImpl.class);

    /** secret key for signing the JWT assertion */
    private static final Purpose<SigningKey> IOT_JWT_ISSUER_SIGNER =
            Purpose.purpose("am.services.iot.jwt.issuer.signing", SigningKey.class);

    /** JWT factory */
    private static final JwtBuilderFactory JWT = new JwtBuilderFactory();

    /** JWT claim containing the consented scopes */
    private static final String CONSENTED_SCOPES_CLAIM = "scope";

    /** 1-minute JWT assertion lifetime */
    private static final int ONE_MINUTE_ASSERTION_LIFETIME = 60_000;

    private final IotServiceConfig iotServiceConfig;
    private final ClientRegistrationStore clientRegistrationStore;
    private final Secrets secrets;
    private final OAuth2UrisFactory urisFactory;
    private final AccessTokenService accessTokenService;
    private final OAuth2RequestFactory requestFactory;

    /**
     *  create instance of the {@code IotTokenServiceImpl}.
     *
     * @param iotServiceConfig IoT service configuration
     * @param clientRegistrationStore the client registration store to obtain registered OAuth 2.0 clients
     * @param secrets the secrets keystore
     * @param urisFactory the OAuth 2.0 URI factory
     * @param accessTokenService the access token service
     * @param requestFactory the OAuth 2.0 request factory
     */
    @Inject
    IotTokenServiceImpl(IotServiceConfig iotServiceConfig, ClientRegistrationStore clientRegistrationStore,
                        Secrets secrets, OAuth2UrisFactory urisFactory,
                        AccessTokenService accessTokenService, OAuth2RequestFactory requestFactory) {
        this.iotServiceConfig = iotServiceConfig;
        this.clientRegistrationStore = clientRegistrationStore;
        this.secrets = secrets;
        this.urisFactory = urisFactory;
        this.accessTokenService = accessTokenService;
        this.requestFactory = requestFactory;
    }

    @Override
    public AccessToken getAccessToken(Context context, AMIdentity resourceOwner, List<String> scope)
            throws ResourceException {

        // The context chain is expected to hold both an HttpContext and a RealmContext.
        final HttpContext httpContext = context.asContext(HttpContext.class);
        final Realm realm = context.asContext(RealmContext.class).getRealm();

        // Resolving the client first makes an unconfigured realm or client fail before any secrets
        // or signing keys are touched.
        final ClientRegistration clientRegistration = getClientRegistration(resourceOwner, realm);

        // The fields are evaluated in order. The client secret is read first and the assertion is
        // signed last, so a secret failure stops the request before any signing happens.
        final JsonValue json = JsonValue.json(JsonValue.object(
                JsonValue.field("client_id", clientRegistration.getClientId()),
                JsonValue.field("client_secret", getClientSecret(clientRegistration)),
                JsonValue.field("scope", Utils.joinScope(scope)),
                JsonValue.field("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer"),
                JsonValue.field("assertion", getAssertion(context, realm, resourceOwner.getName(), scope))
        ));
        // The token request is posted to the path of the incoming HTTP request. Its body carries
        // the client credentials together with the signed jwt-bearer assertion.
        final Request chfRequest = new Request()
                .setEntity(json)
                .setUri(URI.create(httpContext.getPath()))
                .setMethod("POST");

        // ServerException is handled before the general OAuth2Exception so that it is logged
        // separately. Both paths keep the OAuth 2.0 status code and message, and pass on the
        // exception's cause rather than the exception itself.
        try {
            return accessTokenService.requestAccessToken(requestFactory.create(context, chfRequest)).getAccessToken();
        } catch (ServerException se) {
            logger.error("failed to create OAuth 2.0 request", se);
            throw ResourceException.newResourceException(se.getStatusCode(), se.getMessage(), se.getCause());
        } catch (OAuth2Exception oe) {
            logger.error("OAuth 2.0 access token request failed", oe);
            throw ResourceException.newResourceException(oe.getStatusCode(), oe.getMessage(), oe.getCause());
        }
    }

    /**
     * Read the client registration for the given resource owner. If no client has been configured for the specified
     * user then we use the configured default registration.
     *
     * @param resourceOwner the user to find a client for
     * @param realm the realm to find the client registration for
     * @return the client registration that is configured for the IoT realm
     * @throws NotSupportedException if the IoT service is not configured for the given realm, or we cannot find an
     *          OAuth 2.0 client registration
     */
    private ClientRegistration getClientRegistration(AMIdentity resourceOwner, Realm realm) throws ResourceException {

        // The realm must have IoT service configuration before any identity attribute is read.
        final Optional<IotServiceConfig.RealmConfig> iotConfig = iotServiceConfig.realmSingleton(realm);
        if (iotConfig.isEmpty()) {
            logger.debug("no IoT service configured in {} realm ", realm.asPath());
            throw new NotSupportedException();
        }

        // Only the first value of the identity attribute is used. If reading it fails, the error
        // is logged and the realm's default client name is used instead.
        String clientName = null;
        try {
            clientName = resourceOwner.getAttribute(Thing.THING_OAUTH2_CLIENT_NAME).stream().findFirst()
                    .orElse(null);
        } catch (IdRepoException | SSOException e) {
            logger.error("failed to read OAuth 2.0 client name from identity {}", resourceOwner.getName(), e);
        }
        // A missing, null or empty per-identity name falls back to the client configured for the
        // realm.
        if (Strings.isNullOrEmpty(clientName)) {
            clientName = iotConfig.get().oauthClientName();
        }
        try {
            // Every lookup failure is reported to the caller as NotSupportedException, the same as
            // a realm with no IoT service.
            return clientRegistrationStore.get(clientName, realm);
        } catch (InvalidClientException | NotFoundException | ServerException e) {
            logger.error("no OAuth 2.0 client configured called {}", clientName, e);
            throw new NotSupportedException();
        }
    }

    /**
     * Retrieve the plain text version of the OAuth 2.0 client's secret.
     *
     * @param clientRegistration the OAuth 2.0 client
     * @return the plain text client secret
     * @throws InternalServerErrorException if we fail to retrieve the client secret
     */
    private String getClientSecret(ClientRegistration clientRegistration) throws ResourceException {
        try {
            return clientRegistration.getClientSecret();
        } catch (ServerException e) {
            logger.error("failed to read client secret from {} client config", clientRegistration.getClientId(), e);
            throw new InternalServerErrorException(e);
        }
    }

    /**
     * Build an signed assertion for the given realm and account.
     *
     * @param context the request context
     * @param realm the realm to find the signing key for
     * @param subject the subject of this assertion
     * @param scope the consented scopes to include in the JWT
     * @return a signed assertion that can be exchanged for an access token
     * @throws ResourceException on error to build the signed assertion
     */
    private String getAssertion(Context context, Realm realm, String subject, List<String> scope)
            throws ResourceException {

        final OAuth2Uris uris;
        try {
            uris = urisFactory.get(context, realm);
        } catch (NotFoundException | ServerException e) {
            logger.error("failed to retrieve OAuth 2.0 URIs", e);
            throw new InternalServerErrorException(e);
        }

        // Signing keys are looked up per realm, so each realm uses its own issuer signing secret.
        final SecretsProvider provider = secrets.getRealmSecrets(realm);

        final SigningKey signingKey;
        try {
            signingKey = provider.getActiveSecret(IOT_JWT_ISSUER_SIGNER).getOrThrow();
        } catch (InterruptedException | NoSuchSecretException e) {
            logger.error("no secret found for signer {}", IOT_JWT_ISSUER_SIGNER.getLabel());
            throw new InternalServerErrorException(e);
        }

        // The header below fixes the algorithm to HS256, which signs with a shared symmetric key.
        // Any other key type (such as an asymmetric key) is rejected here with
        // NotSupportedException instead of failing later while signing.
        if (KeyType.SECRET != signingKey.getKeyType()) {
            logger.error("expected signer {} to be a secret, not a {} key", IOT_JWT_ISSUER_SIGNER.getLabel(),
                    signingKey.getKeyType().name());
            throw new NotSupportedException();
        }

        // The same realm provider that supplied the key builds the signing handler, so the key and
        // handler both come from the same realm.
        final SigningHandler signingHandler = new SigningManager(provider).newSigningHandler(signingKey);
        // The audience is the realm's token endpoint. The assertion expires one minute after it is
        // built; for example, a current time of 1,000,000 ms gives an exp of 1,060,000 ms.
        JwtClaimsSetBuilder claimsBuilder = JWT.claims()
                .aud(Collections.singletonList(uris.getTokenEndpoint()))
                .exp(Time.newDate(Time.currentTimeMillis() + ONE_MINUTE_ASSERTION_LIFETIME))
                .iss("braledex-iot-service")
                .sub(subject);
        // An empty scope list leaves the scope claim out of the assertion entirely, rather than
        // adding an empty array.
        if (!scope.isEmpty()) {
            claimsBuilder = claimsBuilder.claim(CONSENTED_SCOPES_CLAIM, scope);
        }

        return JWT.jws(signingHandler)
                .headers()
                .alg(JwsAlgorithm.HS256)
                .done()
                .claims(claimsBuilder.build())
                .build();
    }
}

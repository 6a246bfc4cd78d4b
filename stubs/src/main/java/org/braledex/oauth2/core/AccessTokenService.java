// Stand-in for the OAuth 2.0 provider's token endpoint: the jwt-bearer, device code and refresh grants.
package org.braledex.oauth2.core;

import com.sun.identity.idm.IdType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.jwt.JwtClaimsValidationHandler;
import org.braledex.openam.jwt.JwtClaimsValidationOptions;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.token.DeviceCodeStore;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.SigningKey;

import stubs.Identities;
import stubs.Sessions;

/** Issues access tokens, with a refresh token beside them when the client may refresh. */
public class AccessTokenService {

    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final Purpose<SigningKey> ASSERTION_SIGNER =
            Purpose.purpose("am.services.iot.jwt.issuer.signing", SigningKey.class);

    private final ClientRegistrationStore clients;
    private final TokenStore tokens;
    private final DeviceCodeStore deviceCodes;
    private final OAuth2ProviderSettingsFactory settingsFactory;
    private final OAuth2UrisFactory urisFactory;
    private final Secrets secrets;
    private final Identities identities;

    @Inject
    AccessTokenService(ClientRegistrationStore clients, TokenStore tokens, DeviceCodeStore deviceCodes,
            OAuth2ProviderSettingsFactory settingsFactory, OAuth2UrisFactory urisFactory, Secrets secrets,
            Identities identities) {
        this.clients = clients;
        this.tokens = tokens;
        this.deviceCodes = deviceCodes;
        this.settingsFactory = settingsFactory;
        this.urisFactory = urisFactory;
        this.secrets = secrets;
        this.identities = identities;
    }

    /** Handles a token request of the jwt-bearer or device code grant. */
    public AccessTokenResponse requestAccessToken(OAuth2Request request) throws OAuth2Exception {
        ClientRegistration client = clients.authenticate(request);
        String grantType = request.getParameter("grant_type");
        if (!client.getAllowedGrantTypes().contains(grantType)) {
            throw new OAuth2Exception(400, "unauthorized_client", "the client may not use " + grantType);
        }
        if (JWT_BEARER.equals(grantType)) {
            JsonValue claims = verifyAssertion(request);
            List<String> scope = claims.get("scope").isNull() ? List.of() : claims.get("scope").asList(String.class);
            return issue(request, client, claims.get("sub").asString(), Set.copyOf(scope));
        }
        // In this stub every allowed grant type other than jwt-bearer is handled as a device code
        // request, unlike the provider's real token endpoint, which chooses a handler for each
        // grant type.
        DeviceCodeStore.DeviceCode code = deviceCodes.read(request.getParameter("device_code"));
        if (code == null || !code.getClientId().equals(client.getClientId())) {
            throw new InvalidGrantException("unknown device code");
        } else if (code.isExpired()) {
            throw new OAuth2Exception(400, "expired_token", "the device code has expired");
        } else if (code.getStatus() == DeviceCodeStore.Status.PENDING) {
            throw new OAuth2Exception(400, "authorization_pending", "the user has not yet decided");
        } else if (code.getStatus() == DeviceCodeStore.Status.DENIED) {
            deviceCodes.delete(code);
            throw new OAuth2Exception(400, "access_denied", "the user denied the device");
        }
        deviceCodes.delete(code);
        return issue(request, client, code.getUser(), code.getScope());
    }

    /** Handles a token request of the refresh grant. */
    public AccessTokenResponse refreshToken(OAuth2Request request) throws OAuth2Exception {
        ClientRegistration client = clients.authenticate(request);
        RefreshToken refreshToken = tokens.readRefreshToken(request, request.getParameter(REFRESH_TOKEN));
        if (!refreshToken.getClientId().equals(client.getClientId())) {
            throw new InvalidGrantException("the refresh token was issued to another client");
        }
        if (!settingsFactory.getRealmProviderSettings(request.getRealm()).issueRefreshTokensOnRefreshingToken()) {
            return new AccessTokenResponse(accessToken(request, client, refreshToken.getResourceOwnerId(),
                    refreshToken.getScope()));
        }
        tokens.delete(refreshToken);
        return issue(request, client, refreshToken.getResourceOwnerId(), refreshToken.getScope());
    }

    /** @return the claims of the request's assertion, once its signature, issuer, audience and expiry hold. */
    private JsonValue verifyAssertion(OAuth2Request request) throws OAuth2Exception {
        Realm realm = request.getRealm();
        SignedJwt assertion;
        SigningKey key;
        try {
            assertion = new JwtBuilderFactory().reconstruct(request.getParameter("assertion"), SignedJwt.class);
            key = secrets.getRealmSecrets(realm).getActiveSecret(ASSERTION_SIGNER).getOrThrowIfInterrupted();
        } catch (IllegalArgumentException e) {
            throw new InvalidGrantException("the assertion is not a signed JWT");
        } catch (NoSuchSecretException e) {
            throw new ServerException(e.getMessage());
        }
        if (!assertion.verify(new SigningManager().newSigningHandler(key))) {
            throw new InvalidGrantException("the assertion's signature is not valid");
        }
        Set<String> issuers = trustedIssuers(realm);
        JwtClaimsSet claims = assertion.getClaimsSet();
        new JwtClaimsValidationHandler<>(new JwtClaimsValidationOptions<>(InvalidGrantException::new)
                .setAcceptedAudiences(List.of(urisFactory.get(request.getContext(), realm).getTokenEndpoint()))
                .addClaimValidator("exp", JsonValue::isNotNull)
                .addClaimValidator("sub", JsonValue::isString)
                .addClaimValidator("iss", iss -> issuers.contains(iss.asString())), claims)
                .validateClaims();
        return claims.toJsonValue();
    }

    /** @return the issuers that the realm's TrustedJwtIssuer agents name. */
    private Set<String> trustedIssuers(Realm realm) {
        return identities.list(IdType.AGENT, realm).stream()
                .map(agent -> identities.record(agent.getUniversalId()))
                .filter(agent -> agent.getOrDefault("AgentType", Set.of()).contains("TrustedJwtIssuer"))
                .flatMap(agent -> agent.getOrDefault("issuer", Set.of()).stream())
                .collect(Collectors.toSet());
    }

    private AccessTokenResponse issue(OAuth2Request request, ClientRegistration client, String owner,
            Set<String> scope) {
        AccessToken accessToken = accessToken(request, client, owner, scope);
        if (client.getAllowedGrantTypes().contains(REFRESH_TOKEN)) {
            Realm realm = request.getRealm();
            RefreshToken refreshToken = new RefreshToken(Sessions.randomId(), client.getClientId(), owner,
                    new ResourceOwner(identities.find(owner, IdType.USER, realm)),
                    scope, realm, Time.currentTimeMillis()
                            + settingsFactory.getRealmProviderSettings(realm).getRefreshTokenLifetime() * 1000);
            tokens.save(refreshToken);
            request.setToken(RefreshToken.class, refreshToken);
            accessToken.addExtraData(REFRESH_TOKEN, refreshToken::toString);
        }
        return new AccessTokenResponse(accessToken);
    }

    private AccessToken accessToken(OAuth2Request request, ClientRegistration client, String owner,
            Set<String> scope) {
        long lifetime = settingsFactory.getRealmProviderSettings(request.getRealm()).getAccessTokenLifetime();
        AccessToken token = new AccessToken(Sessions.randomId(), client.getClientId(), owner, scope,
                request.getRealm(), Time.currentTimeMillis() + lifetime * 1000);
        tokens.save(token);
        return token;
    }
}

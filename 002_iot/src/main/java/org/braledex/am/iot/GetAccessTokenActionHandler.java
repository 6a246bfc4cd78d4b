/*
 * Issues OAuth 2.0 access tokens for a thing by building an internal POST to the token service,
 * authenticated with the thing's own client credentials. When the action body has no
 * refresh_token, it signs a one-minute HS256 JWT assertion naming the thing's subject and
 * exchanges it through the JWT bearer grant. When a refresh_token is given, it first checks that
 * the thing is that token's authorised party and then runs the refresh grant. Whenever either path
 * yields a refresh token, the thing is recorded as its authorised party, which is the record later
 * refresh calls validate. The response body is the access token's map form.
 */
package org.braledex.am.iot;

import com.sun.identity.idm.AMIdentity;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AccessTokenService;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.OAuth2RequestFactory;
import org.braledex.oauth2.core.OAuth2Uris;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.Utils;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GetAccessTokenActionHandler implements ThingsActionHandler {
    static final String GET_ACCESS_TOKEN = "GET_ACCESS_TOKEN";

    private static final Logger logger = LoggerFactory.getLogger(GetAccessTokenActionHandler.class);
    /**
     * Secret purpose under which the realm's active assertion signing key is looked up.
     */
    private static final Purpose<SigningKey> IOT_JWT_ISSUER_SIGNER =
            Purpose.purpose("am.services.iot.jwt.issuer.signing", SigningKey.class);
    private static final JwtBuilderFactory JWT = new JwtBuilderFactory();

    private static final String CONSENTED_SCOPES_CLAIM = "scope";
    /**
     * Assertion lifetime in milliseconds: 60 * 1000 = 60000, one minute.
     */
    private static final int ONE_MINUTE_ASSERTION_LIFETIME = 60 * 1000;

    private final Secrets secrets;
    private final OAuth2UrisFactory urisFactory;
    private final AccessTokenService accessTokenService;
    private final OAuth2RequestFactory requestFactory;
    private final OAuth2ClientCredentialProvider clientCredentialProvider;
    private final IotServiceConfig iotConfig;
    private final TokenStore tokenStore;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final IotRefreshToken.Factory tokenFactory;

    @Inject
    GetAccessTokenActionHandler(Secrets secrets,
                                OAuth2UrisFactory urisFactory,
                                AccessTokenService accessTokenService,
                                OAuth2RequestFactory requestFactory,
                                OAuth2ClientCredentialProvider clientCredentialProvider,
                                IotServiceConfig iotServiceConfig,
                                TokenStore tokenStore,
                                OAuth2ProviderSettingsFactory providerSettingsFactory,
                                IotRefreshToken.Factory tokenFactory) {
        this.secrets = secrets;
        this.urisFactory = urisFactory;
        this.accessTokenService = accessTokenService;
        this.requestFactory = requestFactory;
        this.clientCredentialProvider = clientCredentialProvider;
        this.iotConfig = iotServiceConfig;
        this.tokenStore = tokenStore;
        this.providerSettingsFactory = providerSettingsFactory;
        this.tokenFactory = tokenFactory;
    }

    @Override
    public ActionResponse handle(Context context, ActionRequest request, AMIdentity requestingIdentity) throws ResourceException {
        JsonValue actionBody = request.getContent();
        // Scopes default to empty, which also leaves the assertion without a scope claim.
        List<String> scopes = Collections.emptyList();
        if (actionBody.isDefined(CONSENTED_SCOPES_CLAIM)) {
            scopes = actionBody.get(CONSENTED_SCOPES_CLAIM).asList(String.class);
        }
        HttpContext httpContext = context.asContext(HttpContext.class);
        Realm realm = context.asContext(RealmContext.class).getRealm();
        // The pair holds the thing's client id first and its client secret second; together they
        // authenticate the token request.
        Pair<String, String> credentials = clientCredentialProvider.getCredentials(requestingIdentity, realm);
        // Base form shared by both grants; each path adds its own grant_type and grant-specific
        // fields to this same object.
        JsonValue tokenBody = JsonValue.json(JsonValue.object(
                JsonValue.field("client_id", credentials.getFirst()),
                JsonValue.field("client_secret", credentials.getSecond()),
                JsonValue.field("scope", Utils.joinScope(scopes))));

        AccessToken accessToken;
        // The presence of refresh_token alone selects the refresh grant; the scope from the body
        // is still sent with it.
        if (actionBody.isDefined("refresh_token")) {
            accessToken = refreshAccessToken(context, requestingIdentity, actionBody.get("refresh_token").asString(), realm,
                    tokenBody, httpContext);
        } else {
            accessToken = requestAccessToken(context, requestingIdentity, scopes, realm, tokenBody, httpContext);
        }

        return Responses.newActionResponse(JsonValue.json(accessToken.toMap()));
    }

    private AccessToken requestAccessToken(Context context,
                                           AMIdentity requestingIdentity,
                                           List<String> scope,
                                           Realm realm,
                                           JsonValue body,
                                           HttpContext httpContext) throws ResourceException {
        Thing thing = Thing.get(requestingIdentity);
        // The subject is derived with the realm's IoT settings when they exist, otherwise with the
        // service defaults.
        String subject = thing.getSubject(iotConfig.realmSingleton(realm).orElse(iotConfig.realmDefaults()));
        body.add("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
        body.add("assertion", getAssertion(context, realm, subject, scope));
        // The call is rebuilt as a POST to the current HTTP path so the request factory can parse
        // it as it would a token endpoint call.
        Request chfRequest = new Request().setEntity(body).setUri(URI.create(httpContext.getPath())).setMethod("POST");
        try {
            OAuth2Request oAuth2Request = requestFactory.create(context, chfRequest);
            AccessToken accessToken = accessTokenService.requestAccessToken(oAuth2Request).getAccessToken();
            // Any refresh token is taken from the OAuth 2.0 request after the grant has run; null
            // means none was issued.
            RefreshToken refreshToken = oAuth2Request.getToken(RefreshToken.class);
            if (refreshToken != null) {
                // If the access token request resulted in a refresh token, store the on behalf of authorised party relationship
                tokenFactory.create(oAuth2Request, refreshToken).addAuthorizedParty(requestingIdentity, accessToken);
            }
            return accessToken;
        } catch (OAuth2Exception e) {
            logger.error("OAuth 2.0 access token request failed", e);
            // OAuth 2.0 failures are logged and turned into a resource exception; no state value
            // applies to this grant, hence null.
            throw ThingsResource.wrapOAuth2Exception(e, null);
        }
    }

    private AccessToken refreshAccessToken(
            Context context,
            AMIdentity requestingIdentity,
            String refreshTokenId,
            Realm realm,
            JsonValue body,
            HttpContext httpContext
    ) throws ResourceException {
        body.add("grant_type", "refresh_token");
        body.add("refresh_token", refreshTokenId);
        Request chfRequest = new Request().setEntity(body).setUri(URI.create(httpContext.getPath())).setMethod("POST");

        try {
            OAuth2Request oAuth2Request = requestFactory.create(context, chfRequest);

            // The existing token is loaded first so its authorised party can be checked before any
            // new access token is issued.
            RefreshToken refreshToken = tokenStore.readRefreshToken(oAuth2Request, refreshTokenId);

            // Sanity check that this refresh token is in fact one that the requesting client is authorised to act on behalf of
            tokenFactory.create(oAuth2Request, refreshToken).validateAuthorizedParty(requestingIdentity);

            // Reached only once validateAuthorizedParty has returned normally for this thing.
            AccessToken accessToken = accessTokenService.refreshToken(oAuth2Request).getAccessToken();
            OAuth2ProviderSettings settings = providerSettingsFactory.getRealmProviderSettings(realm);
            RefreshToken newRefreshToken = oAuth2Request.getToken(RefreshToken.class);

            // The new token is recorded only when the realm issues new refresh tokens on refresh
            // and one was actually produced.
            if (settings.issueRefreshTokensOnRefreshingToken() && newRefreshToken != null) {
                // If the refresh token request resulted in a new refresh token, store the on behalf of authorised party relationship
                tokenFactory.create(oAuth2Request, newRefreshToken).addAuthorizedParty(requestingIdentity, accessToken);
            }

            return accessToken;
        } catch (OAuth2Exception e) {
            logger.error("OAuth 2.0 access token refresh failed", e);
            throw ThingsResource.wrapOAuth2Exception(e, null);
        }
    }

    private String getAssertion(Context context,
                                Realm realm,
                                String subject,
                                List<String> scope) throws ResourceException {
        OAuth2Uris uris;
        try {
            // The token endpoint URI becomes the assertion's audience; failing to resolve the URIs
            // is reported as an internal server error.
            uris = urisFactory.get(context, realm);
        } catch (NotFoundException | ServerException e) {
            logger.error("failed to retrieve OAuth 2.0 URIs", e);
            throw new InternalServerErrorException(e);
        }

        final SecretsProvider provider = secrets.getRealmSecrets(realm);
        final SigningKey signingKey;

        try {
            // Only the active secret for this purpose is used; if there is none, the call fails
            // with an internal server error.
            signingKey = provider.getActiveSecret(IOT_JWT_ISSUER_SIGNER).getOrThrowIfInterrupted();
        } catch (NoSuchSecretException e) {
            logger.error("no secret found for signer {}", IOT_JWT_ISSUER_SIGNER.getLabel());
            throw new InternalServerErrorException(e);
        }

        // HS256 needs a symmetric key, so any other key type is refused as not supported.
        if (KeyType.SECRET != signingKey.getKeyType()) {
            logger.error("expected signer {} to be a secret, not a {} key", IOT_JWT_ISSUER_SIGNER.getLabel(), signingKey.getKeyType()
                    .name());
            throw new NotSupportedException();
        }

        SigningHandler signingHandler = new SigningManager(provider).newSigningHandler(signingKey);
        // Example: with the current time at 1,000,000 ms, exp is 1,060,000 ms, so the assertion
        // must be exchanged within a minute.
        JwtClaimsSetBuilder claimsBuilder = JWT.claims()
                .aud(Collections.singletonList(uris.getTokenEndpoint()))
                .exp(Time.newDate(Time.currentTimeMillis() + ONE_MINUTE_ASSERTION_LIFETIME))
                .iss("braledex-iot-service")
                .sub(subject);

        // The scope claim is added only when scopes were requested, and it holds the list itself
        // rather than a joined string.
        if (!scope.isEmpty()) {
            claimsBuilder = claimsBuilder.claim(CONSENTED_SCOPES_CLAIM, scope);
        }

        // Signs with a handler built from the realm's secrets under an HS256 header and returns
        // the serialised JWS string.
        return JWT.jws(signingHandler)
                .headers().alg(JwsAlgorithm.HS256).done()
                .claims(claimsBuilder.build())
                .build();
    }
}

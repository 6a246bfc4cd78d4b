/*
 * Completes the device flow for a thing. The caller's parameters, with the thing's client
 * credentials and the device code grant type added, are sent as an internal POST to the token
 * service. If a refresh token is issued, the thing is recorded as its authorised party. The access
 * token's scopes are added to the response as one space-separated string. OAuth 2.0 errors become
 * resource errors that carry the caller's state.
 */
package org.braledex.am.iot;

import com.sun.identity.idm.AMIdentity;

import java.net.URI;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AccessTokenService;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.OAuth2RequestFactory;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GetUserTokenActionHandler implements ThingsActionHandler {
    static final String GET_USER_TOKEN = "GET_USER_TOKEN";

    private static final Logger logger = LoggerFactory.getLogger(GetUserTokenActionHandler.class);

    private final OAuth2RequestFactory requestFactory;
    private final OAuth2ClientCredentialProvider clientCredentialProvider;
    private final AccessTokenService accessTokenService;
    private final IotRefreshToken.Factory tokenFactory;

    @Inject
    GetUserTokenActionHandler(OAuth2RequestFactory requestFactory,
            OAuth2ClientCredentialProvider clientCredentialProvider,
            AccessTokenService accessTokenService,
            IotRefreshToken.Factory tokenFactory) {
        this.requestFactory = requestFactory;
        this.clientCredentialProvider = clientCredentialProvider;
        this.accessTokenService = accessTokenService;
        this.tokenFactory = tokenFactory;
    }

    @Override
    public ActionResponse handle(Context context, ActionRequest request, AMIdentity thing) throws ResourceException {
        return Responses.newActionResponse(getUserToken(context, thing, request.getContent()));
    }

    private JsonValue getUserToken(Context context,
                                   AMIdentity authorizedParty,
                                   JsonValue parameters) throws ResourceException {
        HttpContext httpContext = context.asContext(HttpContext.class);
        Realm realm = context.asContext(RealmContext.class).getRealm();
        Pair<String, String> credentials = clientCredentialProvider.getCredentials(authorizedParty, realm);
        // A copy is used so the request's own content is left unchanged; caller fields such as the
        // device code travel in it alongside the added credentials and grant type.
        JsonValue json = parameters.copy()
                .add("client_id", credentials.getFirst())
                .add("client_secret", credentials.getSecond())
                .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
        Request chfRequest = new Request().setEntity(json).setUri(URI.create(httpContext.getPath())).setMethod("POST");
        try {
            OAuth2Request oauth2Request = requestFactory.create(context, chfRequest);
            AccessToken accessToken = accessTokenService.requestAccessToken(oauth2Request).getAccessToken();
            RefreshToken refreshToken = oauth2Request.getToken(RefreshToken.class);
            // Recording the thing as authorised party lets a later refresh through the access
            // token handler pass its party check.
            if (refreshToken != null) {
                // If the access token request resulted in a refresh token, store the on behalf of authorised party relationship
                tokenFactory.create(oauth2Request, refreshToken).addAuthorizedParty(authorizedParty, accessToken);
            }

            Set<String> scope = accessToken.getScope();
            // Example: scopes {read, write} add "scope" as "read write", in set iteration order;
            // an empty set adds nothing.
            if (CollectionUtils.isNotEmpty(scope)) {
                accessToken.addExtraData("scope", () -> StringUtils.join(scope, " "));
            }
            return JsonValue.json(accessToken.toMap());

        } catch (OAuth2Exception e) {
            logger.debug("OAuth 2.0 device token request failed", e);
            throw ThingsResource.wrapOAuth2Exception(e, ThingsResource.getParameter(parameters, "state"));
        }
    }

}

/*
 * Handles the INTROSPECT_TOKEN action for a thing by introspecting a token under the thing's own
 * OAuth 2.0 client credentials. handle reads the token from the action body, and introspectToken
 * builds a synthetic POST request that carries the client id, the client secret and the token.
 * That request goes to the token introspection service, whose response entity is parsed as JSON
 * and returned as the action response. The context must supply both an HttpContext and a
 * RealmContext, since the request path and the realm come from them.
 */
package org.braledex.am.iot;

import com.sun.identity.idm.AMIdentity;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.inject.Inject;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.oauth2.core.OAuth2RequestFactory;
import org.braledex.oauth2.core.TokenIntrospectionService;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.rest.RealmContext;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs token introspection on behalf of a device, using the device's own OAuth 2.0 client credentials.
 */
final class IntrospectTokenActionHandler implements ThingsActionHandler {

    /**
     * Action name under which IotGuiceModule registers this handler in the named handler map.
     */
    static final String INTROSPECT_TOKEN = "INTROSPECT_TOKEN";

    private static final Logger logger = LoggerFactory.getLogger(IntrospectTokenActionHandler.class);
    private final OAuth2ClientCredentialProvider clientCredentialProvider;
    private final TokenIntrospectionService tokenIntrospectionService;
    private final OAuth2RequestFactory requestFactory;

    @Inject
    IntrospectTokenActionHandler(
            TokenIntrospectionService tokenIntrospectionService,
            OAuth2ClientCredentialProvider clientCredentialProvider,
            OAuth2RequestFactory requestFactory) {
        this.tokenIntrospectionService = tokenIntrospectionService;
        this.clientCredentialProvider = clientCredentialProvider;
        this.requestFactory = requestFactory;
    }

    @Override
    public ActionResponse handle(Context context, ActionRequest request, AMIdentity thing)
            throws ResourceException {
        // A body without a "token" field is rejected with a bad request before any credential
        // lookup or introspection happens.
        JsonValue body = request.getContent();
        if (!body.isDefined("token")) {
            logger.error("request does not contain a token");
            throw new BadRequestException();
        }
        Response response = introspectToken(context, thing, body.get("token").asString());
        try {
            // The introspection Response entity is read as JSON, and a failure to read it surfaces
            // as IOException, which becomes an internal server error.
            return Responses.newActionResponse(JsonValue.json(response.getEntity().getJson()));
        } catch (IOException e) {
            throw new InternalServerErrorException(e);
        }
    }

    private Response introspectToken(Context context, AMIdentity resourceOwner, String token)
            throws ResourceException {
        // The incoming HTTP path is reused as the URI of the built request, so it targets the same
        // path as the original call.
        HttpContext httpContext = context.asContext(HttpContext.class);
        Realm realm = context.asContext(RealmContext.class).getRealm();
        // Credentials are resolved for the thing identity in the current realm: the first element
        // becomes client_id and the second becomes client_secret.
        Pair<String, String> credentials = clientCredentialProvider.getCredentials(resourceOwner, realm);
        JsonValue json = JsonValue.json(JsonValue.object(
                JsonValue.field("client_id", credentials.getFirst()),
                JsonValue.field("client_secret", credentials.getSecond()),
                JsonValue.field("token", token)));
        // The request factory later combines this request with the context into the OAuth2Request
        // that the introspection service consumes.
        Request chfRequest = new Request()
                .setEntity(json)
                .setUri(URI.create(httpContext.getPath()))
                .setMethod("POST");
        try {
            return tokenIntrospectionService.introspect(requestFactory.create(context, chfRequest));
        } catch (OAuth2Exception e) {
            logger.error("Token introspection request failed", e);
            // OAuth 2.0 failures are logged and converted into a resource exception for the
            // caller, with null passed as the second argument.
            throw ThingsResource.wrapOAuth2Exception(e, null);
        }
    }

}

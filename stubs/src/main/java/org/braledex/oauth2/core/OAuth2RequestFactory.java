// Stand-in for the OAuth 2.0 library's request factory.
package org.braledex.oauth2.core;

import java.io.IOException;
import java.util.Map;

import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.openam.rest.RealmContext;
import org.braledex.services.context.Context;

/** Makes OAuth 2.0 requests of HTTP requests. */
public class OAuth2RequestFactory {

    /** @return the request, its parameters the HTTP request's JSON body and its realm the context's. */
    public OAuth2Request create(Context context, Request request) {
        Object body;
        try {
            body = request.getEntity().getJson();
        } catch (IOException e) {
            body = Map.of();
        }
        return new OAuth2Request(context, context.asContext(RealmContext.class).getRealm(), new JsonValue(body));
    }
}

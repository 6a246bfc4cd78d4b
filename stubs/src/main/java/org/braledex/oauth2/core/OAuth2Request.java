// Stand-in for the OAuth 2.0 library's request.
package org.braledex.oauth2.core;

import java.util.HashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.braledex.services.context.Context;

/** An OAuth 2.0 request: its parameters, realm and context, and the tokens issued while handling it. */
public final class OAuth2Request {

    private final Context context;
    private final Realm realm;
    private final JsonValue parameters;
    private final Map<Class<?>, Object> tokens = new HashMap<>();

    OAuth2Request(Context context, Realm realm, JsonValue parameters) {
        this.context = context;
        this.realm = realm;
        this.parameters = parameters;
    }

    /** @return the realm. */
    public Realm getRealm() {
        return realm;
    }

    /** @return the request's context. */
    public Context getContext() {
        return context;
    }

    /** @return a parameter, or null. */
    public String getParameter(String name) {
        JsonValue value = parameters.get(name);
        return value.isNull() ? null : value.isString() ? value.asString() : value.toString();
    }

    /** @return the token of the type issued while handling the request, or null. */
    public <T> T getToken(Class<T> type) {
        return type.cast(tokens.get(type));
    }

    /** Records a token issued while handling the request. */
    <T> void setToken(Class<T> type, T token) {
        tokens.put(type, token);
    }
}

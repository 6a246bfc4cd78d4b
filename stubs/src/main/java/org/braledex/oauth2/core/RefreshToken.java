// Stand-in for the OAuth 2.0 library's refresh token.
package org.braledex.oauth2.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;

/** A refresh token, with extra fields such as {@code azp}. */
public final class RefreshToken extends Token {

    private final ResourceOwner resourceOwner;
    private final Map<String, String> fields = new LinkedHashMap<>();

    /** Creates the token. */
    public RefreshToken(String id, String clientId, String resourceOwnerId, ResourceOwner resourceOwner,
            Set<String> scope, Realm realm, long expiryMillis) {
        super(id, clientId, resourceOwnerId, scope, realm, expiryMillis);
        this.resourceOwner = resourceOwner;
    }

    /** Sets an extra field. */
    public void setField(String name, String value) {
        fields.put(name, value);
    }

    /** @return the resource owner. */
    public ResourceOwner getResourceOwner() {
        return resourceOwner;
    }

    /** @return the token's introspection and extra fields. */
    public JsonValue toJsonValue() {
        Map<String, Object> json = introspect();
        json.putAll(fields);
        return new JsonValue(json);
    }

    @Override
    protected String getTokenType() {
        return "refresh_token";
    }
}

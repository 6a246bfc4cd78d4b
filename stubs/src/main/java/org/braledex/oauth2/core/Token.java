// Stand-in OAuth 2.0 provider's common part of access and refresh tokens, kept in memory.
package org.braledex.oauth2.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.utils.Time;

/** A token: issued to a client, for a resource owner, with scopes, in a realm, until it expires. */
public abstract class Token {

    private final String id;
    private final String clientId;
    private final String resourceOwnerId;
    private final Set<String> scope;
    private final Realm realm;
    private final long expiryMillis;

    protected Token(String id, String clientId, String resourceOwnerId, Set<String> scope, Realm realm,
            long expiryMillis) {
        this.id = id;
        this.clientId = clientId;
        this.resourceOwnerId = resourceOwnerId;
        this.scope = scope;
        this.realm = realm;
        this.expiryMillis = expiryMillis;
    }

    /** @return the client the token was issued to. */
    public String getClientId() {
        return clientId;
    }

    /** @return the resource owner's name. */
    public String getResourceOwnerId() {
        return resourceOwnerId;
    }

    /** @return the scopes. */
    public Set<String> getScope() {
        return scope;
    }

    /** @return the realm. */
    public Realm getRealm() {
        return realm;
    }

    /** @return whether the token has expired. */
    public boolean isExpired() {
        return Time.currentTimeMillis() >= expiryMillis;
    }

    /** @return the seconds left until the token expires. */
    long getExpiresIn() {
        return Math.max(0, (expiryMillis - Time.currentTimeMillis()) / 1000);
    }

    /** @return the token's introspection. */
    public Map<String, Object> introspect() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("active", true);
        result.put("scope", Utils.joinScope(scope));
        result.put("client_id", clientId);
        result.put("user_id", resourceOwnerId);
        result.put("token_type", getTokenType());
        result.put("exp", expiryMillis / 1000);
        return result;
    }

    /** @return the token's type. */
    protected abstract String getTokenType();

    /** @return the token's id. */
    @Override
    public String toString() {
        return id;
    }
}

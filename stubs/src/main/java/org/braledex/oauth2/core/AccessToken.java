// Stand-in for the OAuth 2.0 library's access token.
package org.braledex.oauth2.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.openam.core.realms.Realm;

/** An access token, with extra data for its response. */
public final class AccessToken extends Token {

    private final Map<String, Supplier<String>> extraData = new LinkedHashMap<>();

    /** Creates the token. */
    public AccessToken(String id, String clientId, String resourceOwnerId, Set<String> scope, Realm realm,
            long expiryMillis) {
        super(id, clientId, resourceOwnerId, scope, realm, expiryMillis);
    }

    /** Adds data to the token's response, such as its refresh token. */
    public void addExtraData(String key, Supplier<String> value) {
        extraData.put(key, value);
    }

    /**
     * @return the token's response: {@code access_token}, {@code token_type}, {@code expires_in} and the extra
     * data.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("access_token", toString());
        map.put("token_type", getTokenType());
        map.put("expires_in", getExpiresIn());
        extraData.forEach((key, value) -> map.put(key, value.get()));
        return map;
    }

    @Override
    protected String getTokenType() {
        return "Bearer";
    }
}

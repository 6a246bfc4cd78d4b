// Stand-in for the JOSE library's JWK set.
package org.braledex.json.jose.jwk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;

/** A set of JWKs, as {@code {"keys": [...]}}. */
public final class JWKSet {

    private final List<JWK> keys;

    /** Creates an empty set. */
    public JWKSet() {
        this(List.of());
    }

    /** Creates a set of the keys. */
    public JWKSet(List<JWK> keys) {
        this.keys = new ArrayList<>(keys);
    }

    /** @return the set of a JSON text. */
    public static JWKSet parse(String json) {
        return new JWKSet(JsonValue.parse(json).get("keys").asList().stream()
                .map(key -> JWK.parse(new JsonValue(key)))
                .collect(Collectors.toList()));
    }

    /** @return the key with the ID, or null. */
    public JWK findJwk(String keyId) {
        return keys.stream().filter(key -> keyId != null && keyId.equals(key.getKeyId())).findFirst().orElse(null);
    }

    /** @return a mutable copy of the keys. */
    public List<JWK> getJWKsAsList() {
        return new ArrayList<>(keys);
    }

    /** @return the set as JSON text. */
    public String toJsonString() {
        return new JsonValue(Map.of("keys", keys.stream().map(key -> key.toJsonValue().getObject())
                .collect(Collectors.toList()))).toString();
    }
}

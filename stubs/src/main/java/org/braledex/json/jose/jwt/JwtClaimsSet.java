// Stand-in for the JOSE library's JWT claims.
package org.braledex.json.jose.jwt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;

/** The claims of a JWT. */
public class JwtClaimsSet {

    private final JsonValue claims;

    /** Creates the claims. */
    public JwtClaimsSet(Map<String, Object> claims) {
        this.claims = new JsonValue(new LinkedHashMap<>(claims));
    }

    /** @return the claim, null-valued if absent. */
    public JsonValue get(String name) {
        return claims.get(name);
    }

    /** @return the {@code sub} claim. */
    public String getSubject() {
        return get(JwtClaimsSetKey.SUB.value()).asString();
    }

    /** @return the claims as JSON. */
    public JsonValue toJsonValue() {
        return claims;
    }
}

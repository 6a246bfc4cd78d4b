// Stand-in for the JOSE library's JWT claims builder.
package org.braledex.json.jose.builders;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;

/** Builds JWT claims. */
public final class JwtClaimsSetBuilder {

    private final Map<String, Object> claims = new LinkedHashMap<>();

    /** @return this builder, with the audience. */
    public JwtClaimsSetBuilder aud(List<String> audience) {
        return claim(JwtClaimsSetKey.AUD.value(), audience);
    }

    /** @return this builder, with the expiration time, in seconds. */
    public JwtClaimsSetBuilder exp(Date expiry) {
        return claim(JwtClaimsSetKey.EXP.value(), expiry.getTime() / 1000);
    }

    /** @return this builder, with the issuer. */
    public JwtClaimsSetBuilder iss(String issuer) {
        return claim(JwtClaimsSetKey.ISS.value(), issuer);
    }

    /** @return this builder, with the subject. */
    public JwtClaimsSetBuilder sub(String subject) {
        return claim(JwtClaimsSetKey.SUB.value(), subject);
    }

    /** @return this builder, with the claim. */
    public JwtClaimsSetBuilder claim(String name, Object value) {
        claims.put(name, value);
        return this;
    }

    /** @return the claims. */
    public JwtClaimsSet build() {
        return new JwtClaimsSet(claims);
    }
}

// Stand-in for the server's JWT claims validation.
package org.braledex.openam.jwt;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.braledex.openam.utils.Time;

/** Validates JWT claims: issuer, audience, expiry and not-before with skew, lifetime and each claim validator. */
public final class JwtClaimsValidationHandler<E extends Exception> {

    private final JwtClaimsValidationOptions<E> options;
    private final JwtClaimsSet claims;

    /** Creates the handler. */
    public JwtClaimsValidationHandler(JwtClaimsValidationOptions<E> options, JwtClaimsSet claims) {
        this.options = options;
        this.claims = claims;
    }

    /** Validates the claims. */
    public void validateClaims() throws E {
        if (options.issuerRequired && claims.get(JwtClaimsSetKey.ISS.value()).isNull()) {
            throw options.exceptionFactory.apply("missing issuer");
        }
        JsonValue aud = claims.get(JwtClaimsSetKey.AUD.value());
        List<String> audiences = aud.isNull() ? List.of() : aud.isString() ? List.of(aud.asString())
                : aud.asList(String.class);
        if (!options.acceptedAudiences.isEmpty() && Collections.disjoint(audiences, options.acceptedAudiences)) {
            throw options.exceptionFactory.apply("invalid audience");
        }
        long now = Time.currentTimeMillis();
        long skew = options.skewAllowance.toMillis();
        JsonValue exp = claims.get(JwtClaimsSetKey.EXP.value());
        if (exp.isNotNull() && exp.asNumber().longValue() * 1000 + skew < now) {
            throw options.exceptionFactory.apply("expired");
        }
        JsonValue nbf = claims.get(JwtClaimsSetKey.NBF.value());
        if (nbf.isNotNull() && nbf.asNumber().longValue() * 1000 - skew > now) {
            throw options.exceptionFactory.apply("not yet valid");
        }
        if (!options.unreasonableLifetimeLimit.isUnlimited()
                && (exp.isNull()
                        || exp.asNumber().longValue() * 1000 - now > options.unreasonableLifetimeLimit.toMillis())) {
            throw options.exceptionFactory.apply("unreasonable lifetime");
        }
        for (Map.Entry<String, Predicate<JsonValue>> validator : options.claimValidators.entrySet()) {
            if (!validator.getValue().test(claims.get(validator.getKey()))) {
                throw options.exceptionFactory.apply("invalid claim " + validator.getKey());
            }
        }
    }
}

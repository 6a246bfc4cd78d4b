// Stand-in for the server's JWT claims validation options.
package org.braledex.openam.jwt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.json.JsonValue;
import org.braledex.util.time.Duration;

/** What {@link JwtClaimsValidationHandler} checks, and the exception a failure throws. */
public final class JwtClaimsValidationOptions<E extends Exception> {

    final Function<String, E> exceptionFactory;
    final Map<String, Predicate<JsonValue>> claimValidators = new LinkedHashMap<>();
    boolean issuerRequired = true;
    List<String> acceptedAudiences = List.of();
    Duration skewAllowance = Duration.duration(0, TimeUnit.SECONDS);
    Duration unreasonableLifetimeLimit = Duration.UNLIMITED;

    /** Creates the options. */
    public JwtClaimsValidationOptions(Function<String, E> exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
    }

    /** @return these options, with whether {@code iss} is required. */
    public JwtClaimsValidationOptions<E> setIssuerRequired(boolean required) {
        this.issuerRequired = required;
        return this;
    }

    /** @return these options, with the audiences of which {@code aud} must hold one. */
    public JwtClaimsValidationOptions<E> setAcceptedAudiences(List<String> audiences) {
        this.acceptedAudiences = audiences;
        return this;
    }

    /** @return these options, with the clock skew allowed for {@code exp} and {@code nbf}. */
    public JwtClaimsValidationOptions<E> setSkewAllowance(Duration skew) {
        this.skewAllowance = skew;
        return this;
    }

    /** @return these options, with the longest time to {@code exp} allowed. */
    public JwtClaimsValidationOptions<E> setUnreasonableLifetimeLimit(Duration limit) {
        this.unreasonableLifetimeLimit = limit;
        return this;
    }

    /** @return these options, with a check of a claim's value. */
    public JwtClaimsValidationOptions<E> addClaimValidator(String claim, Predicate<JsonValue> validator) {
        claimValidators.put(claim, validator);
        return this;
    }
}

// Stand-in for the JOSE library's registered JWT claim names.
package org.braledex.json.jose.jwt;

/** Registered JWT claim names. */
public enum JwtClaimsSetKey {
    /** Subject. */
    SUB,
    /** Issuer. */
    ISS,
    /** Audience. */
    AUD,
    /** Expiration time. */
    EXP,
    /** Not before. */
    NBF;

    /** @return the claim's name. */
    public String value() {
        return name().toLowerCase();
    }
}

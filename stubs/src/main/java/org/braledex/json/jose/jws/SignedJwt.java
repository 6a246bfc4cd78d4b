// Stand-in for the JOSE library's signed JWT, handed on to Nimbus.
package org.braledex.json.jose.jws;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.SignedJWT;

import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** A signed JWT. */
public final class SignedJwt {

    private final SignedJWT jwt;

    /** Wraps a parsed JWT. */
    public SignedJwt(SignedJWT jwt) {
        this.jwt = jwt;
    }

    /** @return the claims, not yet verified. */
    public JwtClaimsSet getClaimsSet() {
        return new JwtClaimsSet(jwt.getPayload().toJSONObject());
    }

    /** @return whether the handler verifies the signature; false when its key or algorithm does not fit. */
    public boolean verify(SigningHandler handler) {
        try {
            return jwt.verify(handler.getVerifier());
        } catch (JOSEException | IllegalStateException e) {
            return false;
        }
    }
}

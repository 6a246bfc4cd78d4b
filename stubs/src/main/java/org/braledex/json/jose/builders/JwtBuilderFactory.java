// Stand-in for the JOSE library's JWT builder factory, handed on to Nimbus.
package org.braledex.json.jose.builders;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** Builds and parses JWTs. */
public class JwtBuilderFactory {

    /** @return a builder of claims. */
    public JwtClaimsSetBuilder claims() {
        return new JwtClaimsSetBuilder();
    }

    /** @return a builder of a JWT signed by the handler. */
    public SignedJwtBuilder jws(SigningHandler handler) {
        return new SignedJwtBuilder(handler);
    }

    /** Parses a JWT. */
    public <T> T reconstruct(String jwt, Class<T> type) {
        try {
            return type.cast(new SignedJwt(SignedJWT.parse(jwt)));
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("not a signed JWT", e);
        }
    }

    /** Builds a signed JWT. */
    public static final class SignedJwtBuilder {

        private final SigningHandler handler;
        private JwsAlgorithm algorithm;
        private JwtClaimsSet claims;

        private SignedJwtBuilder(SigningHandler handler) {
            this.handler = handler;
        }

        /** @return the builder of the headers. */
        public HeaderBuilder headers() {
            return new HeaderBuilder();
        }

        /** @return this builder, with the claims. */
        public SignedJwtBuilder claims(JwtClaimsSet claimsSet) {
            this.claims = claimsSet;
            return this;
        }

        /** @return the signed JWT, in compact form. */
        public String build() {
            try {
                SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.parse(algorithm.name())),
                        JWTClaimsSet.parse(claims.toJsonValue().asMap()));
                jwt.sign(handler.getSigner());
                return jwt.serialize();
            } catch (ParseException | JOSEException e) {
                throw new IllegalStateException("cannot sign the JWT", e);
            }
        }

        /** Builds the headers. */
        public final class HeaderBuilder {

            /** @return this builder, with the algorithm. */
            public HeaderBuilder alg(JwsAlgorithm jwsAlgorithm) {
                algorithm = jwsAlgorithm;
                return this;
            }

            /** @return the JWT's builder. */
            public SignedJwtBuilder done() {
                return SignedJwtBuilder.this;
            }
        }
    }
}

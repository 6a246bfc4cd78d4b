// Stand-in for the JOSE library's JSON Web Key, handed on to Nimbus.
package org.braledex.json.jose.jwk;

import java.security.PublicKey;
import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;

/** A public JSON Web Key: {@link RsaJWK}, {@link EcJWK} or {@link OkpJWK}. */
public abstract class JWK {

    private final com.nimbusds.jose.jwk.JWK jwk;

    JWK(com.nimbusds.jose.jwk.JWK jwk) {
        this.jwk = jwk.toPublicJWK();
    }

    /** Parses a JWK; private parts are dropped. */
    public static JWK parse(JsonValue json) {
        com.nimbusds.jose.jwk.JWK jwk;
        try {
            jwk = com.nimbusds.jose.jwk.JWK.parse(json.asMap());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a JWK", e);
        }
        switch (jwk.getKeyType().getValue()) {
        case "RSA":
            return new RsaJWK(jwk);
        case "EC":
            return new EcJWK(jwk);
        case "OKP":
            return new OkpJWK(jwk);
        default:
            throw new IllegalArgumentException("unsupported key type " + jwk.getKeyType());
        }
    }

    /** @return the key's public key. */
    public abstract PublicKey toPublicKey();

    /** @return the Nimbus key. */
    com.nimbusds.jose.jwk.JWK nimbus() {
        return jwk;
    }

    /** @return the key ID, or null. */
    public String getKeyId() {
        return jwk.getKeyID();
    }

    /** @return the Base64 DER certificates of {@code x5c}, empty if none. */
    public List<String> getX509Chain() {
        return jwk.getX509CertChain() == null ? List.of()
                : jwk.getX509CertChain().stream().map(Object::toString).collect(Collectors.toList());
    }

    /** @return the key as JSON. */
    public JsonValue toJsonValue() {
        return new JsonValue(jwk.toJSONObject());
    }

    @Override
    public String toString() {
        return jwk.toJSONString();
    }
}

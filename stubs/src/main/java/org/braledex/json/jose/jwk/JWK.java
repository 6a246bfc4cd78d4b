// Stand-in for the JOSE library's JSON Web Key, handed on to Nimbus.
package org.braledex.json.jose.jwk;

import java.security.PublicKey;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;

/** A public JSON Web Key: {@link RsaJWK}, {@link EcJWK} or {@link OkpJWK}. */
public abstract class JWK {

    private final com.nimbusds.jose.jwk.JWK jwk;
    private final List<String> x509Chain;

    JWK(com.nimbusds.jose.jwk.JWK jwk, List<String> x509Chain) {
        this.jwk = jwk.toPublicJWK();
        this.x509Chain = x509Chain;
    }

    /**
     * Parses a JWK; private parts are dropped. Its {@code x5c} is kept as given, unchecked against the key: those who
     * use the chain check it.
     */
    public static JWK parse(JsonValue json) {
        Map<String, Object> members = new LinkedHashMap<>(json.asMap());
        Object chain = members.remove("x5c");
        List<String> x509Chain = chain == null ? List.of() : new JsonValue(chain).asList(String.class);
        com.nimbusds.jose.jwk.JWK jwk;
        try {
            jwk = com.nimbusds.jose.jwk.JWK.parse(members);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a JWK", e);
        }
        switch (jwk.getKeyType().getValue()) {
        case "RSA":
            return new RsaJWK(jwk, x509Chain);
        case "EC":
            return new EcJWK(jwk, x509Chain);
        case "OKP":
            return new OkpJWK(jwk, x509Chain);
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
        return x509Chain;
    }

    /** @return the key as JSON. */
    public JsonValue toJsonValue() {
        Map<String, Object> members = new LinkedHashMap<>(jwk.toJSONObject());
        if (!x509Chain.isEmpty()) {
            members.put("x5c", x509Chain);
        }
        return new JsonValue(members);
    }

    @Override
    public String toString() {
        return toJsonValue().toString();
    }
}

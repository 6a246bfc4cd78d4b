// Stand-in for the JOSE library's RSA JSON Web Key, handed on to Nimbus.
package org.braledex.json.jose.jwk;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/** An RSA public key. */
public final class RsaJWK extends JWK {

    RsaJWK(com.nimbusds.jose.jwk.JWK jwk, List<String> x509Chain) {
        super(jwk, x509Chain);
    }

    /** @return the RSA public key. */
    public RSAPublicKey toRSAPublicKey() {
        try {
            return ((RSAKey) nimbus()).toRSAPublicKey();
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public PublicKey toPublicKey() {
        return toRSAPublicKey();
    }
}

// Stand-in for the JOSE library's elliptic curve JSON Web Key, handed on to Nimbus.
package org.braledex.json.jose.jwk;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;

import java.security.PublicKey;
import java.util.List;

/** An elliptic curve public key. */
public final class EcJWK extends JWK {

    EcJWK(com.nimbusds.jose.jwk.JWK jwk, List<String> x509Chain) {
        super(jwk, x509Chain);
    }

    @Override
    public PublicKey toPublicKey() {
        try {
            return ((ECKey) nimbus()).toECPublicKey();
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }
}

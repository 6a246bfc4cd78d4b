// Stand-in for the JOSE library's elliptic curve JSON Web Key, handed on to Nimbus.
package org.braledex.json.jose.jwk;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;

import java.security.PublicKey;

/** An elliptic curve public key. */
public final class EcJWK extends JWK {

    EcJWK(com.nimbusds.jose.jwk.JWK jwk) {
        super(jwk);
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

// Stand-in for the JOSE library's signing manager, handed on to Nimbus.
package org.braledex.json.jose.jws;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;

/** Makes signing handlers: HMAC for secret keys, RSA and EC verification for public keys. */
public final class SigningManager {

    /** Creates a manager. */
    public SigningManager() {
    }

    /** Creates a manager for a secrets provider's keys. */
    public SigningManager(SecretsProvider provider) {
    }

    /** @return a handler that signs and verifies with the secret key. */
    public SigningHandler newSigningHandler(SigningKey key) {
        try {
            return new SigningHandler(new MACSigner(key.getSecretBytes()), new MACVerifier(key.getSecretBytes()));
        } catch (JOSEException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** @return a handler that verifies with the JWK's public key. */
    public SigningHandler newVerificationHandler(JWK key) {
        return verification(key.toPublicKey());
    }

    /** @return a handler that verifies with the key. */
    public SigningHandler newVerificationHandler(VerificationKey key) {
        return verification(key.getPublicKey());
    }

    private static SigningHandler verification(PublicKey key) {
        try {
            if (key instanceof RSAPublicKey) {
                return new SigningHandler(null, new RSASSAVerifier((RSAPublicKey) key));
            }
            if (key instanceof ECPublicKey) {
                return new SigningHandler(null, new ECDSAVerifier((ECPublicKey) key));
            }
        } catch (JOSEException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("no verifier for " + key.getAlgorithm() + " keys");
    }
}

// Stand-in for the JOSE library's signing handler, handed on to Nimbus.
package org.braledex.json.jose.jws.handlers;

import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;

/** Signs or verifies JWS signatures with one key. */
public final class SigningHandler {

    private final JWSSigner signer;
    private final JWSVerifier verifier;

    /** Creates the handler. */
    public SigningHandler(JWSSigner signer, JWSVerifier verifier) {
        this.signer = signer;
        this.verifier = verifier;
    }

    /** @return the signer, or null. */
    public JWSSigner getSigner() {
        return signer;
    }

    /** @return the verifier. */
    public JWSVerifier getVerifier() {
        return verifier;
    }
}

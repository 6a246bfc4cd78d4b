// Stand-in for the server's session restriction to the holder of a key.
package org.braledex.openam.dpro.session;

import org.braledex.json.jose.jwk.JWK;

/** Restricts a session to the holder of a key. */
public final class ProofOfPossessionTokenRestriction {

    private final JWK key;

    /** Creates the restriction. */
    public ProofOfPossessionTokenRestriction(JWK key) {
        this.key = key;
    }

    /** @return the key. */
    public JWK getKey() {
        return key;
    }
}

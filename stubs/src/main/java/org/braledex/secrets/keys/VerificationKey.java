// Stand-in for the secrets library's verification key.
package org.braledex.secrets.keys;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Optional;

import org.braledex.secrets.SecretBuilder;

/** A public key that verifies signatures, with its certificate if it has one. */
public final class VerificationKey {

    private final PublicKey publicKey;
    private final Certificate certificate;

    /** Creates the key. */
    public VerificationKey(SecretBuilder builder) {
        this.publicKey = builder.getPublicKey();
        this.certificate = builder.getCertificate();
        if (publicKey == null) {
            throw new IllegalArgumentException("a verification key needs a public key");
        }
    }

    /** @return the public key. */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /** @return the certificate, if it has one of the type. */
    public <T extends Certificate> Optional<T> getCertificate(Class<T> type) {
        return type.isInstance(certificate) ? Optional.of(type.cast(certificate)) : Optional.empty();
    }
}

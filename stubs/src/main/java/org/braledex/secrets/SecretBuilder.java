// Stand-in for the secrets library's builder of a secret.
package org.braledex.secrets;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.time.Instant;

/** The parts of a secret being built. The stand-in's secrets keep only their key and certificate. */
public final class SecretBuilder {

    private PublicKey publicKey;
    private Certificate certificate;

    /** @return this builder, with the secret's stable id. */
    public SecretBuilder stableId(String id) {
        return this;
    }

    /** @return this builder, with the secret's expiry. */
    public SecretBuilder expiresAt(Instant expiryTime) {
        return this;
    }

    /** @return this builder, with the secret's public key. */
    public SecretBuilder publicKey(PublicKey key) {
        this.publicKey = key;
        return this;
    }

    /** @return this builder, with the secret's certificate and its public key. */
    public SecretBuilder certificate(Certificate cert) {
        this.certificate = cert;
        return publicKey(cert.getPublicKey());
    }

    /** @return the public key. */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /** @return the certificate, or null. */
    public Certificate getCertificate() {
        return certificate;
    }
}

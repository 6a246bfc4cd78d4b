// Stand-in for the secrets library's signing key; only symmetric (HMAC) keys are mapped here.
package org.braledex.secrets.keys;

/** A key that signs. */
public final class SigningKey {

    private final KeyType keyType;
    private final byte[] secret;

    /** Creates the key. */
    public SigningKey(KeyType keyType, byte[] secret) {
        this.keyType = keyType;
        this.secret = secret.clone();
    }

    /** @return the key's type. */
    public KeyType getKeyType() {
        return keyType;
    }

    /** @return the secret bytes. */
    public byte[] getSecretBytes() {
        return secret.clone();
    }
}

// Stand-in for the JOSE library's octet key pair JSON Web Key; its Ed25519 key is made by the JDK.
package org.braledex.json.jose.jwk;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.List;

/** An octet key pair public key; only Ed25519 keys give a public key here. */
public final class OkpJWK extends JWK {

    /** The DER prefix of an Ed25519 SubjectPublicKeyInfo, before the 32 key bytes. */
    private static final byte[] ED25519_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");

    OkpJWK(com.nimbusds.jose.jwk.JWK jwk, List<String> x509Chain) {
        super(jwk, x509Chain);
    }

    @Override
    public PublicKey toPublicKey() {
        OctetKeyPair key = (OctetKeyPair) nimbus();
        if (!Curve.Ed25519.equals(key.getCurve())) {
            throw new IllegalStateException("not an Ed25519 key: " + key.getCurve());
        }
        byte[] x = key.getDecodedX();
        byte[] encoded = new byte[ED25519_PREFIX.length + x.length];
        System.arraycopy(ED25519_PREFIX, 0, encoded, 0, ED25519_PREFIX.length);
        System.arraycopy(x, 0, encoded, ED25519_PREFIX.length, x.length);
        try {
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

package org.braledex.am.iot;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.braledex.json.JsonValue;

/**
 * Plays a thing: its key and certificate come from src/test/resources/pki, and it signs its proofs of possession
 * with Nimbus.
 */
final class TestThing {

    static final String TREE = "/json/realms/root/authenticate?tree=iot";

    final String name;
    final JWK jwk;
    private final JWSSigner signer;
    private final JWSAlgorithm algorithm;

    /** The thing of that name holding the key and certificate of the files {@code pki/<file>.key} and {@code .pem}. */
    TestThing(String name, String file) throws Exception {
        Path pki = Path.of("src/test/resources/pki");
        X509Certificate certificate;
        try (InputStream in = Files.newInputStream(pki.resolve(file + ".pem"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PKCS8EncodedKeySpec privateKey = new PKCS8EncodedKeySpec(java.util.Base64.getMimeDecoder()
                .decode(Files.readString(pki.resolve(file + ".key")).replaceAll("-----[A-Z ]+-----", "")));
        List<Base64> chain = List.of(Base64.encode(certificate.getEncoded()));
        this.name = name;
        if (certificate.getPublicKey() instanceof ECPublicKey) {
            jwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) certificate.getPublicKey()).keyID(file)
                    .x509CertChain(chain).build();
            signer = new ECDSASigner((ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(privateKey));
            algorithm = JWSAlgorithm.ES256;
        } else {
            jwk = new RSAKey.Builder((RSAPublicKey) certificate.getPublicKey()).keyID(file).x509CertChain(chain)
                    .build();
            signer = new RSASSASigner(KeyFactory.getInstance("RSA").generatePrivate(privateKey));
            algorithm = JWSAlgorithm.RS256;
        }
    }

    /** The claims answering a challenge: {@code cnf} holds the key for registration and its ID otherwise. */
    Map<String, Object> claims(String callbackId, String nonce) {
        Map<String, Object> claims = new HashMap<>(Map.of("sub", name, "aud", "/", "nonce", nonce,
                "thingType", "device"));
        claims.put("cnf", callbackId.equals("jwt-pop-registration") ? Map.of("jwk", jwk.toJSONObject())
                : Map.of("kid", jwk.getKeyID()));
        return claims;
    }

    String sign(Map<String, Object> claims) {
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader(algorithm), JWTClaimsSet.parse(claims));
            jwt.sign(signer);
            return jwt.serialize();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the tree until it ends, answering each challenge properly; {@code challenges} lists the callback ids. */
    JsonValue authenticate(TestServer server) throws Exception {
        return authenticate(server, (id, claims) -> { });
    }

    /** Runs the tree until it ends, the claims answering each challenge changed as given for its callback id. */
    JsonValue authenticate(TestServer server, BiConsumer<String, Map<String, Object>> change) throws Exception {
        return run(server, (id, nonce) -> {
            Map<String, Object> claims = claims(id, nonce);
            change.accept(id, claims);
            return sign(claims);
        });
    }

    /** Runs the tree until it ends, answering each challenge, from its callback id and nonce, as given. */
    static JsonValue run(TestServer server, BiFunction<String, String, String> answers) throws Exception {
        List<Object> challenges = new java.util.ArrayList<>();
        JsonValue answer = server.send("POST", TREE, null, Map.of());
        while (answer.isDefined("authId")) {
            JsonValue callback = new JsonValue(answer.get("callbacks").asList().get(0));
            challenges.add(callback.get("id").asString());
            callback.put("value", answers.apply(callback.get("id").asString(), callback.get("value").asString()));
            answer = server.send("POST", TREE, null, answer.getObject());
        }
        return answer.add("challenges", challenges);
    }
}

package org.braledex.am.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.Secrets;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.junit.jupiter.api.Test;

class IotSecretIdProviderTest {

    @Test
    void theStoreTakesTheListedLabelsGloballyAndPerRealm() throws Exception {
        JsonValue settings = TestServer.defaults();
        settings.get("realms").get("/").put("secrets", Map.of("am.services.iot.jwt.issuer.signing",
                Map.of("hmac", "cmVhbG0gc2lnbmluZyBrZXkgb2YgdGhpcnR5LXR3byBieXRlcw==")));
        try (TestServer server = new TestServer(settings)) {
            Secrets secrets = server.get(Secrets.class);
            SigningKey key = secrets.getRealmSecrets(Realm.of("/")).getActiveSecret(
                    Purpose.purpose("am.services.iot.jwt.issuer.signing", SigningKey.class)).getOrThrow();
            assertEquals(KeyType.SECRET, key.getKeyType());
            assertEquals("realm signing key of thirty-two bytes", new String(key.getSecretBytes()));
            assertTrue(secrets.getRealmSecrets(Realm.of("/other")).getActiveSecret(
                    Purpose.purpose("am.services.iot.cert.verification", VerificationKey.class)).getOrThrow()
                    .getCertificate(X509Certificate.class).isPresent());
        }
    }

    @Test
    void theStartRefusesALabelThatNoProviderLists() {
        JsonValue settings = TestServer.defaults();
        settings.get("secrets").put("am.services.iot.unknown", Map.of("hmac", "AAAA"));
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> new TestServer(settings));
        assertTrue(refused.getMessage().contains("am.services.iot.unknown"));
    }
}

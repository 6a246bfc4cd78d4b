/*
 * Drives the iot authentication tree with TestThing instances whose keys and certificates come
 * from the test resources. authenticate answers each challenge with a signed JWT. It returns the
 * final JSON with the callback ids met under challenges, and either a tokenId or an httpStatus
 * such as 401. The tests cover first registration of an unknown thing and later login with the
 * registered key. They also cover refusals of inactive things, wrong proofs and mismatched keys,
 * key rotation off and on, the registration node's settings, and registration through IDM with
 * required fields. thingRecord reads what registration stored in Identities.
 */
package org.braledex.am.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.IdType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.junit.jupiter.api.Test;

import stubs.Identities;
import stubs.Sessions;

class ThingTreeTest {

    @Test
    void anUnknownThingRegistersThroughTheTree() throws Exception {
        // The first argument is the subject name and the second names the key files under pki.
        TestThing thing = new TestThing("thing-rsa", "thing-rsa");
        try (TestServer server = new TestServer(TestServer.defaults())) {
            JsonValue answer = thing.authenticate(server);
            // An unknown thing meets the authentication challenge first and is then sent to
            // registration.
            assertEquals(List.of("jwt-pop-authentication", "jwt-pop-registration"), answer.get("challenges").asList());
            // The session is looked up by the returned tokenId to check the identity it was issued
            // for.
            SSOToken session = server.get(Sessions.class).get(answer.get("tokenId").asString());
            assertEquals(Identities.universalId("thing-rsa", IdType.USER, Realm.of("/")),
                    session.getProperty("sun.am.UniversalIdentifier"));
            // The session's token restriction mentions the thing's name.
            assertTrue(session.getProperty("tokenRestriction").contains("thing-rsa"));
            Map<String, Set<String>> identity = thingRecord(server, "thing-rsa");
            // The claim thingType is device, and a newly created identity stores it upper-cased.
            // Compare the overwrite case below, which stores it as sent.
            assertEquals(Set.of("DEVICE"), identity.get("thingType"));
            assertEquals(Set.of("thing-rsa"), identity.get("userName"));
            // thingKeys holds a JSON key set, and its first key's kid is the key file name that
            // TestThing uses as key ID.
            assertEquals("thing-rsa", JsonValue.parse(identity.get("thingKeys").iterator().next()).get("keys")
                    .asList(Map.class).get(0).get("kid"));
        }
    }

    @Test
    void aRegisteredThingAuthenticatesWithItsKey() throws Exception {
        TestThing thing = new TestThing("thing-ec", "thing-ec");
        try (TestServer server = new TestServer(TestServer.defaults())) {
            // The first run registers the thing. The second run meets only the authentication
            // challenge because the key is already stored.
            thing.authenticate(server);
            JsonValue answer = thing.authenticate(server);
            assertEquals(List.of("jwt-pop-authentication"), answer.get("challenges").asList());
            assertNotNull(server.get(Sessions.class).get(answer.get("tokenId").asString()));
        }
    }

    @Test
    void theTreeFailsInactiveThingsBadProofsForeignCertificatesAndOtherSubjects() throws Exception {
        TestThing thing = new TestThing("thing-ec", "thing-ec");
        TestThing otherKey = new TestThing("thing-ec", "thing-ec2");
        JsonValue settings = TestServer.defaults();
        // sleeper is preset as inactive, with thing-ec's public key already stored as its
        // thingKeys.
        settings.get("realms").get("/").put("identities", List.of(Map.of("name", "sleeper", "type", "user",
                "attributes", Map.of("thingType", List.of("device"), "inetuserstatus", List.of("Inactive"),
                        "thingKeys", List.of(new JsonValue(Map.of("keys", List.of(thing.jwk.toJSONObject())))
                                .toString())))));
        try (TestServer server = new TestServer(settings)) {
            // The key matches, but the inactive status makes the tree fail.
            assertEquals(401, status(new TestThing("sleeper", "thing-ec").authenticate(server)));
            // rogue is unknown and uses its own key and certificate files. It is refused with 401.
            assertEquals(401, status(new TestThing("rogue", "rogue").authenticate(server)));
            // The impostor signs with thing-ec's key under a subject that does not own it.
            assertEquals(401, status(new TestThing("impostor", "thing-ec").authenticate(server)));
            // The claims are changed after they are built, so each case differs from a valid proof
            // only in the changed claim.
            assertEquals(401, status(thing.authenticate(server, (id, claims) -> claims.put("nonce", "not-the-nonce"))));
            assertEquals(401, status(thing.authenticate(server, (id, claims) -> claims.put("aud", "/other"))));
            // The thing-ec2 key is combined with thing-ec's certificate chain, so the key in cnf
            // does not match the certificate.
            Map<String, Object> keyOfAnotherCertificate = new HashMap<>(otherKey.jwk.toJSONObject());
            keyOfAnotherCertificate.put("x5c", thing.jwk.toJSONObject().get("x5c"));
            assertEquals(401, status(thing.authenticate(server,
                    (id, claims) -> claims.put("cnf", Map.of("jwk", keyOfAnotherCertificate)))));
            // A proper run registers thing-ec with its own key before the next case.
            thing.authenticate(server);
            // The claims are thing-ec's own, but they are signed with the thing-ec2 key, so the
            // signature does not match the stored key.
            assertEquals(401, status(TestThing.run(server, (id, nonce) -> otherKey.sign(thing.claims(id, nonce)))));
        }
    }

    @Test
    void aThingKeepsOneKeyWithoutKeyRotation() throws Exception {
        try (TestServer server = new TestServer(TestServer.defaults())) {
            new TestThing("thing-ec", "thing-ec").authenticate(server);
            // Without key rotation, a second key under the same name leads back to registration,
            // which then fails with 401.
            JsonValue answer = new TestThing("thing-ec", "thing-ec2").authenticate(server);
            assertEquals(List.of("jwt-pop-authentication", "jwt-pop-registration"), answer.get("challenges").asList());
            assertEquals(401, status(answer));
        }
    }

    @Test
    void registrationFollowsTheNodesSettings() throws Exception {
        JsonValue settings = TestServer.defaults();
        // thing-ec is preset with thingType gateway, so the test can see whether registration
        // overwrites it.
        settings.get("realms").get("/").put("identities", List.of(Map.of("name", "thing-ec", "type", "user",
                "attributes", Map.of("thingType", List.of("gateway")))));
        JsonValue config = settings.get("realms").get("/").get("trees").get("iot").get("nodes").get("reg")
                .get("config");
        // With identity creation off, the unknown thing-rsa cannot register. With rotation on,
        // thing-ec can add a second key.
        config.put("createIdentity", false);
        config.put("allowKeyRotation", true);
        try (TestServer server = new TestServer(settings)) {
            assertEquals(401, status(new TestThing("thing-rsa", "thing-rsa").authenticate(server)));
            assertTrue(new TestThing("thing-ec", "thing-ec").authenticate(server).isDefined("tokenId"));
            assertTrue(new TestThing("thing-ec", "thing-ec2").authenticate(server).isDefined("tokenId"));
            // The claim's device value does not replace gateway, and thingKeys ends up holding
            // both keys, so the count is 2.
            assertEquals(Set.of("gateway"), thingRecord(server, "thing-ec").get("thingType"));
            assertEquals(2, JsonValue.parse(thingRecord(server, "thing-ec").get("thingKeys").iterator().next())
                    .get("keys").asList().size());
        }
        // config is a view into settings, so these changes are picked up by the second server.
        config.put("createIdentity", true);
        config.put("allowAttributeOverwrite", true);
        config.put("verifySubject", false);
        try (TestServer server = new TestServer(settings)) {
            assertTrue(new TestThing("thing-ec", "thing-ec").authenticate(server).isDefined("tokenId"));
            // With overwrite allowed, the claim replaces gateway and is stored as sent, in lower
            // case.
            assertEquals(Set.of("device"), thingRecord(server, "thing-ec").get("thingType"));
            // A subject containing parentheses is still refused, even with subject verification
            // off.
            assertEquals(401, status(new TestThing("sensor(1)", "thing-ec").authenticate(server)));
        }
    }

    @Test
    void registrationThroughIdmNeedsEveryRequiredField() throws Exception {
        JsonValue settings = TestServer.defaults();
        // With IDM enabled, the identity is created through the managed/thing schema, whose
        // defaults require userName and thingType.
        settings.get("idm").put("enabled", true);
        try (TestServer server = new TestServer(settings)) {
            assertTrue(new TestThing("thing-ec", "thing-ec").authenticate(server).isDefined("tokenId"));
            // The stored record has an _id.
            assertNotNull(thingRecord(server, "thing-ec").get("_id"));
        }
        // serialNumber becomes required and mapped from a claim that TestThing never sends, so
        // registration fails with 401.
        settings.get("idm").get("schemas").get("managed/thing").put("required",
                List.of("userName", "thingType", "serialNumber"));
        settings.get("realms").get("/").get("trees").get("iot").get("nodes").get("reg").get("config")
                .get("claimToAttributeMapping").put("serialNumber", "serialNumber");
        try (TestServer server = new TestServer(settings)) {
            assertEquals(401, status(new TestThing("thing-ec", "thing-ec").authenticate(server)));
        }
    }

    private static int status(JsonValue answer) {
        return answer.get("httpStatus").asNumber().intValue();
    }

    /**
     * Also used by other tests in the package to read a user identity in the root realm.
     */
    static Map<String, Set<String>> thingRecord(TestServer server, String name) {
        return server.get(Identities.class).record(Identities.universalId(name, IdType.USER, Realm.of("/")));
    }
}

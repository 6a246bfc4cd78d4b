/*
 * Tests the things REST resource. Reading a thing needs the thing's own session and returns only
 * the attributes in the realm's iot allowlist. The token actions GET_ACCESS_TOKEN and
 * INTROSPECT_TOKEN are covered, as is IotTokenService called directly. session() runs a thing
 * through the tree and returns its tokenId, which send passes as Session-Token; DeviceFlowTest
 * also uses it. withConfiguredThing seeds thing-ec with a thingConfig and a thingProperties value
 * for the read tests.
 */
package org.braledex.am.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.idm.IdType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.rest.RealmContext;
import org.junit.jupiter.api.Test;

import stubs.Identities;

class ThingsResourceTest {

    private static final String THINGS = "/json/realms/root/things/";

    /**
     * Seeds thing-ec in the root realm with thingType device and values for both shared
     * attributes.
     */
    static JsonValue withConfiguredThing() {
        JsonValue settings = TestServer.defaults();
        settings.get("realms").get("/").put("identities", List.of(Map.of("name", "thing-ec", "type", "user",
                "attributes", Map.of("thingType", List.of("device"), "thingConfig", List.of("{\"rate\": 5}"),
                        "thingProperties", List.of("private")))));
        return settings;
    }

    static String session(TestServer server, String thing) throws Exception {
        // The thing's name also selects its key files, so only names with files under pki can get
        // a session.
        return new TestThing(thing, thing).authenticate(server).get("tokenId").asString();
    }

    @Test
    void aThingReadsItsSharedAttributes() throws Exception {
        JsonValue settings = withConfiguredThing();
        // Only these two attributes may be shared, so the read below never includes thingType.
        settings.get("realms").get("/").get("iot").put("attributeAllowlist", List.of("thingConfig", "thingProperties"));
        try (TestServer server = new TestServer(settings)) {
            String session = session(server, "thing-ec");
            JsonValue read = server.send("GET", THINGS + "*", session, null);
            // The id * reads the session's own thing. Each allowed attribute comes back as a list
            // of its values, next to the folded-in status.
            assertEquals(Map.of("thingConfig", List.of("{\"rate\": 5}"), "thingProperties", List.of("private"),
                    "httpStatus", 200), read.getObject());
            // Naming the thing directly and asking for _fields=thingConfig narrows the answer to
            // that one attribute.
            assertEquals(Set.of("thingConfig", "httpStatus"),
                    server.send("GET", THINGS + "thing-ec?_fields=thingConfig", session, null).keys());
        }
    }

    @Test
    void readingNeedsTheThingsOwnSessionAndIotConfiguration() throws Exception {
        JsonValue settings = withConfiguredThing();
        // /sub is added with no iot settings.
        settings.get("realms").put("/sub", Map.of());
        try (TestServer server = new TestServer(settings)) {
            String session = session(server, "thing-ec");
            // Registering thing-rsa makes sure the thing being read exists.
            session(server, "thing-rsa");
            // thing-ec's session cannot read thing-rsa: 401.
            assertEquals(401, server.send("GET", THINGS + "thing-rsa", session, null).get("httpStatus").asNumber());
            // Without a session the read fails with 400.
            assertEquals(400, server.send("GET", THINGS + "*", null, null).get("httpStatus").asNumber());
            // In a realm with no iot settings, the read succeeds but returns no attributes.
            assertEquals(Map.of("httpStatus", 200),
                    server.send("GET", "/json/realms/root/realms/sub/things/*", session, null).getObject());
        }
    }

    @Test
    void aThingGetsAnAccessToken() throws Exception {
        try (TestServer server = new TestServer(TestServer.defaults())) {
            // The scopes are sent as a list. The answer is a Bearer token that also carries a
            // refresh token.
            JsonValue token = server.send("POST", THINGS + "*?_action=GET_ACCESS_TOKEN", session(server, "thing-ec"),
                    Map.of("scope", List.of("read", "write")));
            assertEquals("Bearer", token.get("token_type").asString());
            assertTrue(token.get("access_token").isString());
            assertTrue(token.get("refresh_token").isString());
        }
    }

    @Test
    void theTokensSubjectIsTheConfiguredAttributeAndItsClientTheThingsOwn() throws Exception {
        JsonValue settings = TestServer.defaults();
        JsonValue root = settings.get("realms").get("/");
        // oauthSubjectAttribute makes the token subject the thing's serialNumber instead of its
        // name. thingOAuth2ClientName points at the plant-client agent, which is set up as an
        // OAuth2 client allowed the jwt-bearer grant.
        root.get("iot").put("oauthSubjectAttribute", "serialNumber");
        root.put("identities", List.of(Map.of("name", "thing-ec", "type", "user", "attributes", Map.of(
                "thingType", List.of("device"), "serialNumber", List.of("SN-1"),
                "thingOAuth2ClientName", List.of("plant-client"))), Map.of("name", "plant-client", "type", "agent",
                "password", "cGpktkCdu2QjsfN4", "attributes", Map.of("AgentType", List.of("OAuth2Client"),
                        "com.braledex.openam.oauth2provider.grantTypes",
                        List.of("[0]=urn:ietf:params:oauth:grant-type:jwt-bearer")))));
        try (TestServer server = new TestServer(settings)) {
            String session = session(server, "thing-ec");
            String token = server.send("POST", THINGS + "*?_action=GET_ACCESS_TOKEN", session,
                    Map.of("scope", List.of("read"))).get("access_token").asString();
            JsonValue introspected = server.send("POST", THINGS + "*?_action=INTROSPECT_TOKEN", session,
                    Map.of("token", token));
            // The token subject is SN-1, taken from serialNumber, and its client is the thing's
            // own client, not the iot default.
            assertEquals("SN-1", introspected.get("user_id").asString());
            assertEquals("plant-client", introspected.get("client_id").asString());
        }
    }

    @Test
    void tokenActionsRefuseOtherThingsRefreshTokensUnknownActionsAndAMissingSigningSecret() throws Exception {
        JsonValue settings = TestServer.defaults();
        try (TestServer server = new TestServer(settings)) {
            String first = session(server, "thing-ec");
            String refreshToken = server.send("POST", THINGS + "*?_action=GET_ACCESS_TOKEN", first,
                    Map.of("scope", List.of("read"))).get("refresh_token").asString();
            // A refresh token issued to thing-ec is presented with thing-rsa's session.
            JsonValue stolen = server.send("POST", THINGS + "*?_action=GET_ACCESS_TOKEN", session(server, "thing-rsa"),
                    Map.of("refresh_token", refreshToken));
            // The request is refused with 400 and invalid_grant, not served.
            assertEquals(400, stolen.get("httpStatus").asNumber());
            assertEquals("invalid_grant", stolen.get("detail").get("error").asString());
            // An unknown action name is refused with 400.
            assertEquals(400, server.send("POST", THINGS + "*?_action=FLY", first, Map.of())
                    .get("httpStatus").asNumber());
        }
        // Replacing the signing secret's settings with an empty map makes GET_ACCESS_TOKEN fail
        // with 500 on the second server.
        settings.get("secrets").put("am.services.iot.jwt.issuer.signing", Map.of());
        try (TestServer server = new TestServer(settings)) {
            assertEquals(500, server.send("POST", THINGS + "*?_action=GET_ACCESS_TOKEN", session(server, "thing-ec"),
                    Map.of("scope", List.of("read"))).get("httpStatus").asNumber());
        }
    }

    @Test
    void iotTokenServiceGivesAResourceOwnerAnAccessToken() throws Exception {
        try (TestServer server = new TestServer(TestServer.defaults())) {
            // Calls the service directly with a root-realm context on the things URL, for the demo
            // user rather than a thing.
            AccessToken token = server.get(IotTokenService.class).getAccessToken(
                    new RealmContext(new HttpContext(null, "http://127.0.0.1:8080/json/realms/root/things/*"),
                            Realm.of("/")),
                    server.get(Identities.class).get("demo", IdType.USER, Realm.of("/")), List.of("profile"));
            assertEquals("demo", token.getResourceOwnerId());
            assertEquals(Set.of("profile"), token.getScope());
            // The token's map form includes a refresh_token entry.
            assertTrue(token.toMap().containsKey("refresh_token"));
        }
    }
}

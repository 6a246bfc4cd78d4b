/*
 * Tests the device-code actions of the things endpoint. Each test starts a TestServer,
 * authenticates thing-ec through the iot tree to get a session token, and posts actions chosen by
 * the _action query. GET_USER_CODE hands out a device code and a user code. GET_USER_TOKEN answers
 * authorization_pending until the demo user approves the user code at the device endpoint. After
 * approval it returns the user's tokens, which GET_ACCESS_TOKEN can refresh and INTROSPECT_TOKEN
 * can read.
 */
package org.braledex.am.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.junit.jupiter.api.Test;

class DeviceFlowTest {

    /**
     * Every action goes to the id *, which ThingsResourceTest shows resolving to the thing that
     * owns the session.
     */
    private static final String ACTION = "/json/realms/root/things/*?_action=";

    @Test
    void aThingStartsTheDeviceFlow() throws Exception {
        try (TestServer server = new TestServer(TestServer.defaults())) {
            // max_age is sent as a string alongside the scope list and the state.
            JsonValue codes = server.send("POST", ACTION + "GET_USER_CODE",
                    ThingsResourceTest.session(server, "thing-ec"),
                    Map.of("scope", List.of("profile"), "state", "s1", "max_age", "60"));
            // The request sets neither expires_in nor interval, so 300 and 5 come from the server.
            assertEquals(300, codes.get("expires_in").asNumber().intValue());
            assertEquals(5, codes.get("interval").asNumber().intValue());
            assertTrue(codes.get("device_code").isString());
            // The URI is built from the server's own address, and its port changes on every run,
            // so it is matched against a pattern.
            assertTrue(codes.get("verification_uri").asString()
                    .matches("http://127.0.0.1:\\d+/oauth2/realms/root/device/user"));
            // The complete URI is the verification URI with ?user_code= and the user code
            // appended.
            assertEquals(codes.get("verification_uri").asString() + "?user_code=" + codes.get("user_code").asString(),
                    codes.get("verification_uri_complete").asString());
        }
    }

    @Test
    void aThingGetsTheUsersTokensOnceTheUserApproves() throws Exception {
        try (TestServer server = new TestServer(TestServer.defaults())) {
            String session = ThingsResourceTest.session(server, "thing-ec");
            JsonValue codes = server.send("POST", ACTION + "GET_USER_CODE", session,
                    Map.of("scope", List.of("profile", "email"), "state", "s1"));
            // The same device_code and state go into both polls: one before approval and one
            // after.
            Map<String, Object> deviceCode = Map.of("device_code", codes.get("device_code").asString(), "state", "s1");
            JsonValue pending = server.send("POST", ACTION + "GET_USER_TOKEN", session, deviceCode);
            // Before approval the poll fails with 400, and the detail carries the error
            // authorization_pending and echoes the state s1.
            assertEquals(400, pending.get("httpStatus").asNumber());
            assertEquals("authorization_pending", pending.get("detail").get("error").asString());
            assertEquals("s1", pending.get("detail").get("state").asString());
            // The user approves with decision allow and authenticates with Basic credentials for
            // the demo identity from the defaults. sendWith is used because this call carries no
            // session token.
            assertEquals(200, server.sendWith("POST", "/oauth2/realms/root/device/user",
                    Map.of("user_code", codes.get("user_code").asString(), "decision", "allow"), "Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("demo:secret".getBytes(StandardCharsets.UTF_8)))
                    .get("httpStatus").asNumber());
            JsonValue tokens = server.send("POST", ACTION + "GET_USER_TOKEN", session, deviceCode);
            // The granted scopes come back as one space-separated string in no fixed order, so
            // they are sorted before the comparison.
            assertEquals(List.of("email", "profile"),
                    List.of(tokens.get("scope").asString().split(" ")).stream().sorted().toList());
            // Each pass replaces tokens with the answer, so the second refresh uses the refresh
            // token issued by the first. This shows that refreshed tokens can be refreshed again.
            for (int refresh = 0; refresh < 2; refresh++) {
                tokens = server.send("POST", ACTION + "GET_ACCESS_TOKEN", session,
                        Map.of("refresh_token", tokens.get("refresh_token").asString()));
                assertEquals(200, tokens.get("httpStatus").asNumber());
            }
            // The token after two refreshes still belongs to demo, the approving user, not to the
            // thing that asked for it.
            assertEquals("demo", server.send("POST", ACTION + "INTROSPECT_TOKEN", session,
                    Map.of("token", tokens.get("access_token").asString())).get("user_id").asString());
        }
    }

    @Test
    void aConfiguredVerificationUrlGivesNoCompleteUrl() throws Exception {
        JsonValue settings = TestServer.defaults();
        // The put through get() changes the settings object in place, and the server is built from
        // those settings.
        settings.get("realms").get("/").get("oauth2").put("verificationUrl", "https://example.test/device");
        try (TestServer server = new TestServer(settings)) {
            JsonValue codes = server.send("POST", ACTION + "GET_USER_CODE",
                    ThingsResourceTest.session(server, "thing-ec"), Map.of("scope", List.of("profile")));
            assertEquals("https://example.test/device", codes.get("verification_uri").asString());
            // With a configured verification URL the answer has no complete URI at all.
            assertFalse(codes.isDefined("verification_uri_complete"));
        }
    }

    @Test
    void aThingIntrospectsTokens() throws Exception {
        try (TestServer server = new TestServer(TestServer.defaults())) {
            String session = ThingsResourceTest.session(server, "thing-ec");
            // Without a device code, GET_ACCESS_TOKEN issues a token for the thing itself, here
            // with scope read.
            String token = server.send("POST", ACTION + "GET_ACCESS_TOKEN", session, Map.of("scope", List.of("read")))
                    .get("access_token").asString();
            JsonValue active = server.send("POST", ACTION + "INTROSPECT_TOKEN", session, Map.of("token", token));
            // Only these five fields are copied out for the comparison, so other fields in the
            // answer do not fail the test. The user is the thing and the client is the iot OAuth2
            // client.
            assertEquals(Map.of("active", true, "scope", "read", "client_id", "braledex-iot-oauth2-client",
                    "user_id", "thing-ec", "token_type", "Bearer"), Map.of("active", active.get("active").getObject(),
                    "scope", active.get("scope").getObject(), "client_id", active.get("client_id").getObject(),
                    "user_id", active.get("user_id").getObject(), "token_type", active.get("token_type").getObject()));
            // A body with no token field, here misspelled as tok, is refused with 400.
            assertEquals(400, server.send("POST", ACTION + "INTROSPECT_TOKEN", session, Map.of("tok", token))
                    .get("httpStatus").asNumber());
        }
    }
}

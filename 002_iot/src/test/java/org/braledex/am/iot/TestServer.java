/*
 * Wraps the server the way the iot tests need it. The constructor builds the server from the given
 * settings with the iot Guice module and the IotServiceConfig module. It registers the iot routes,
 * secret ids and both tree nodes, then marks setup complete, applies the realm settings and starts
 * serving. defaults() returns fresh settings that tests change before construction. send and
 * sendWith make HTTP requests and merge the status into the parsed JSON. close stops the server,
 * so tests use try-with-resources.
 */
package org.braledex.am.iot;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.braledex.json.JsonValue;

import stubs.Configs;
import stubs.Server;
import stubs.Settings;

/**
 * The stand-in server, joined to this part as example.Main joins it, with settings made in the test.
 */
final class TestServer implements AutoCloseable {

    /** Settings that tests change before starting the server; certificate paths are under src/test/resources. */
    static JsonValue defaults() {
        // The text is parsed again on every call, so each test gets its own object to change
        // without affecting others. The iot tree starts at the auth node, whose register outcome
        // leads to the reg node. The reg node maps the sub and thingType claims to attributes. IDM
        // starts disabled, and demo is the user that DeviceFlowTest approves with.
        return JsonValue.parse("""
            {"port": 0,
             "secrets": {"am.services.iot.jwt.issuer.signing":
                             {"hmac": "dGVzdCBzaWduaW5nIGtleSBvZiB0aGlydHktdHdvIGJ5dGVz"},
                         "am.services.iot.cert.verification": {"certificates": ["pki/ca.pem"]}},
             "idm": {"enabled": false, "schemas": {"managed/thing": {"required": ["userName", "thingType"]}}},
             "realms": {"/": {
               "iot": {"createOAuthClient": true, "createOAuthJwtIssuer": true},
               "oauth2": {"verificationUrl": ""},
               "identityStores": {"embedded": {"schemaId": "LDAPv3ForOpenDS",
                   "sun-idrepo-ldapv3-config-user-objectclass": ["inetorgperson"],
                   "sun-idrepo-ldapv3-config-user-attributes": ["uid"]}},
               "identities": [{"name": "demo", "type": "user", "password": "secret", "attributes": {}}],
               "trees": {"iot": {"identityResource": "managed/thing", "start": "auth", "nodes": {
                 "auth": {"type": "org.braledex.am.iot.IotAuthenticationNode", "config": {},
                          "outcomes": {"success": "SUCCESS", "failure": "FAILURE", "register": "reg"}},
                 "reg": {"type": "org.braledex.am.iot.IotRegistrationNode",
                         "config": {"createIdentity": true,
                                    "claimToAttributeMapping": {"sub": "userName", "thingType": "thingType"}},
                         "outcomes": {"success": "SUCCESS", "failure": "FAILURE"}}}}}}}}
            """);
    }

    private final Server server;
    private final String base;

    /**
     * Routes, secret ids and nodes are registered before setupComplete and applyRealmSettings, and
     * serve comes last, so requests arrive only once realm settings are applied.
     */
    TestServer(JsonValue settings) throws Exception {
        server = new Server(new Settings(settings, Path.of("src/test/resources")), new IotGuiceModule(),
                Configs.module(IotServiceConfig.class));
        server.addRoutes(new IotRestRouteProvider());
        server.addSecretIds(new IotSecretIdProvider());
        server.addNodes(IotAuthenticationNode.class, IotRegistrationNode.class);
        server.setupComplete();
        server.applyRealmSettings();
        // The settings normally set port 0, so the port returned by serve() is the one actually
        // bound, and base keeps it for every later request.
        base = "http://127.0.0.1:" + server.serve();
    }

    <T> T get(Class<T> type) {
        // Returns whatever the server's injector provides for the type, so tests inspect the
        // server's own stores and services.
        return server.injector().getInstance(type);
    }

    /** Sends a request with the session; the answer is parsed as JSON, with its status under {@code httpStatus}. */
    JsonValue send(String method, String path, String sessionToken, Object body) throws Exception {
        // A null token sends no Session-Token header, as the tree calls do before any session
        // exists.
        return sessionToken == null ? sendWith(method, path, body)
                : sendWith(method, path, body, "Session-Token", sessionToken);
    }

    /** Sends a request with the headers, given as names and values. */
    JsonValue sendWith(String method, String path, Object body, String... headers) throws Exception {
        // A null body is sent as an empty string; otherwise the body object is serialized to JSON.
        // Passing the method explicitly lets GET and POST share this code.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method,
                        HttpRequest.BodyPublishers.ofString(body == null ? "" : new JsonValue(body).toString()));
        // The headers call is skipped when there are none, because the builder takes name and
        // value pairs and rejects an empty list.
        if (headers.length > 0) {
            request.headers(headers);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString());
        // An empty response body is treated as {} so that the status can still be added to it.
        JsonValue answer = response.body().isEmpty() ? JsonValue.parse("{}") : JsonValue.parse(response.body());
        // Folding the status into the answer lets tests check error responses through the same
        // JSON instead of catching exceptions.
        return answer.add("httpStatus", response.statusCode());
    }

    @Override
    public void close() {
        // Stopping here frees the port when the try-with-resources block ends.
        server.stop();
    }
}

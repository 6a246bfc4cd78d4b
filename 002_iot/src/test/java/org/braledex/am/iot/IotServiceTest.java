package org.braledex.am.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.idm.IdType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.ClientRegistrationStore;
import org.braledex.openam.core.realms.Realm;
import org.junit.jupiter.api.Test;

import stubs.Identities;
import stubs.Settings;

class IotServiceTest {

    @Test
    void setUpCreatesTheAgentsAndAddsTheThingSchemaToLdapStores() throws Exception {
        JsonValue settings = TestServer.defaults();
        JsonValue root = settings.get("realms").get("/");
        root.get("identityStores").put("directory", Map.of("schemaId", "LDAPv3ForAD",
                "sun-idrepo-ldapv3-config-user-objectclass", List.of("user"),
                "sun-idrepo-ldapv3-config-user-attributes", List.of("sAMAccountName")));
        try (TestServer server = new TestServer(settings)) {
            ClientRegistration client = server.get(ClientRegistrationStore.class)
                    .get("braledex-iot-oauth2-client", Realm.of("/"));
            assertEquals(Set.of("am-introspect-all-tokens"), client.getAllowedScopes());
            assertEquals(Set.of("urn:ietf:params:oauth:grant-type:jwt-bearer",
                    "urn:ietf:params:oauth:grant-type:device_code", "refresh_token"), client.getAllowedGrantTypes());
            assertTrue(client.getClientSecret().length() > 20);
            assertEquals(Set.of("braledex-iot-service"), agent(server, "/", "braledex-iot-jwt-issuer").get("issuer"));

            JsonValue stores = server.get(Settings.class).realm(Realm.of("/")).get("identityStores");
            assertEquals(List.of("inetorgperson", "fr-iot"),
                    stores.get("embedded").get("sun-idrepo-ldapv3-config-user-objectclass").asList());
            assertEquals(List.of("uid", "thingType", "thingKeys", "thingOAuth2ClientName", "thingConfig",
                    "thingProperties"), stores.get("embedded").get("sun-idrepo-ldapv3-config-user-attributes").asList());
            assertEquals(List.of("user"), stores.get("directory").get("sun-idrepo-ldapv3-config-user-objectclass").asList());
            assertNotNull(server.get(ThingsResource.class));
            assertNotNull(server.get(IotTokenService.class));
        }
    }

    @Test
    void setUpLeavesAnExistingAgentAloneAndARealmWithoutIotConfigurationWithoutAgents() throws Exception {
        JsonValue settings = TestServer.defaults();
        settings.get("realms").get("/").put("identities", List.of(Map.of("name", "braledex-iot-jwt-issuer",
                "type", "agent", "attributes", Map.of("AgentType", List.of("TrustedJwtIssuer"),
                        "issuer", List.of("someone-else")))));
        settings.get("realms").put("/sub", Map.of());
        try (TestServer server = new TestServer(settings)) {
            assertEquals(Set.of("someone-else"), agent(server, "/", "braledex-iot-jwt-issuer").get("issuer"));
            assertNotNull(agent(server, "/", "braledex-iot-oauth2-client"));
            assertNull(agent(server, "/sub", "braledex-iot-oauth2-client"));
            assertNull(agent(server, "/sub", "braledex-iot-jwt-issuer"));
        }
    }

    private static Map<String, Set<String>> agent(TestServer server, String realm, String name) {
        return server.get(Identities.class).record(Identities.universalId(name, IdType.AGENT, Realm.of(realm)));
    }
}

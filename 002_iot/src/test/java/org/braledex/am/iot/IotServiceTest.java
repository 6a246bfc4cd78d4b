/*
 * Starts servers with changed realm settings and inspects what the iot service set up at startup.
 * That covers the OAuth2 client registration, the JWT issuer agent, and the thing object class and
 * attributes added to LDAP identity store configs. The first test adds an iam store and an AD
 * store beside the embedded one. The second test checks that no agents appear in realms without
 * iot settings or with both creation flags off. The helpers read object classes from the settings
 * and agent records from Identities.
 */
package org.braledex.am.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.idm.IdType;

import java.lang.reflect.Field;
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

    /**
     * These five attributes are expected in this order, right after each store's own first
     * attribute.
     */
    private static final List<String> THING_ATTRIBUTES = List.of("thingType", "thingKeys", "thingOAuth2ClientName",
            "thingConfig", "thingProperties");

    @Test
    void setUpCreatesTheAgentsAndAddsTheThingSchemaToLdapStores() throws Exception {
        // Reflection reads the private constant, so the iam store gets exactly the schema id that
        // IotService holds without the test repeating it.
        Field otherLdapType = IotService.class.getDeclaredField("LDAP_V3_FOR_BRALEDEX_IAM");
        otherLdapType.setAccessible(true);
        JsonValue settings = TestServer.defaults();
        JsonValue stores = settings.get("realms").get("/").get("identityStores");
        stores.put("iam", JsonValue.parse("{\"schemaId\": \"" + otherLdapType.get(null) + "\","
                + " \"sun-idrepo-ldapv3-config-user-objectclass\": [\"person\"],"
                + " \"sun-idrepo-ldapv3-config-user-attributes\": [\"cn\"]}").getObject());
        // An Active Directory store is expected to come through unchanged: no object class, no
        // attributes and no loaded schema are added to it.
        stores.put("directory", JsonValue.parse("{\"schemaId\": \"LDAPv3ForAD\","
                + " \"sun-idrepo-ldapv3-config-user-objectclass\": [\"user\"],"
                + " \"sun-idrepo-ldapv3-config-user-attributes\": [\"sAMAccountName\"]}").getObject());
        try (TestServer server = new TestServer(settings)) {
            ClientRegistration client = server.get(ClientRegistrationStore.class)
                    .get("braledex-iot-oauth2-client", Realm.of("/"));
            // The client is limited to exactly this one scope and these three grant types.
            assertEquals(Set.of("am-introspect-all-tokens"), client.getAllowedScopes());
            assertEquals(Set.of("urn:ietf:params:oauth:grant-type:jwt-bearer",
                    "urn:ietf:params:oauth:grant-type:device_code", "refresh_token"), client.getAllowedGrantTypes());
            // The issuer agent's record has issuer set to the iot service name.
            assertEquals(Set.of("braledex-iot-service"), agent(server, "/", "braledex-iot-jwt-issuer").get("issuer"));

            // The settings are read back from the server's Settings after setup, because the LDAP
            // changes are expected there.
            stores = server.get(Settings.class).realm(Realm.of("/")).get("identityStores");
            for (String store : List.of("embedded", "iam")) {
                // Index 1 shows that fr-iot is added after the store's own object class, which
                // stays at index 0.
                assertEquals("fr-iot", objectClasses(stores, store).get(1));
                // subList(1, 6) skips the original attribute at index 0 and covers exactly the
                // five thing attributes.
                assertEquals(THING_ATTRIBUTES, stores.get(store).get("sun-idrepo-ldapv3-config-user-attributes")
                        .asList().subList(1, 6));
                assertTrue(stores.get(store).get("loadedSchema").asList().contains("objectClasses fr-iot"));
            }
            // The AD store keeps only its own object class and gets no loadedSchema entry.
            assertEquals(List.of("user"), objectClasses(stores, "directory"));
            assertFalse(stores.get("directory").isDefined("loadedSchema"));
        }
    }

    @Test
    void setUpCreatesNoAgentsInARealmWithoutIotConfigurationOrWithTheirCreationOff() throws Exception {
        JsonValue settings = TestServer.defaults();
        settings.get("realms").put("/sub", Map.of());
        // /sub has no iot entry at all, while /off has one with both creation flags set to false.
        settings.get("realms").put("/off", Map.of("identityStores", Map.of(), "iot",
                Map.of("createOAuthClient", false, "createOAuthJwtIssuer", false)));
        try (TestServer server = new TestServer(settings)) {
            for (String realm : List.of("/sub", "/off")) {
                // agent() returns null when Identities holds no record under that name.
                assertNull(agent(server, realm, "braledex-iot-oauth2-client"));
                assertNull(agent(server, realm, "braledex-iot-jwt-issuer"));
            }
        }
    }

    private static List<Object> objectClasses(JsonValue stores, String store) {
        return stores.get(store).get("sun-idrepo-ldapv3-config-user-objectclass").asList();
    }

    private static Map<String, Set<String>> agent(TestServer server, String realm, String name) {
        return server.get(Identities.class).record(Identities.universalId(name, IdType.AGENT, Realm.of(realm)));
    }
}

/*
 * Checks that a server starts and closes without error when the iot secrets are configured both
 * globally and again under the root realm.
 */
package org.braledex.am.iot;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.braledex.json.JsonValue;
import org.junit.jupiter.api.Test;

class IotSecretIdProviderTest {

    @Test
    void theStoreTakesBothIotLabelsGloballyAndPerRealm() {
        JsonValue settings = TestServer.defaults();
        settings.get("realms").get("/").put("secrets", settings.get("secrets").getObject());
        assertDoesNotThrow(() -> new TestServer(settings).close());
    }
}

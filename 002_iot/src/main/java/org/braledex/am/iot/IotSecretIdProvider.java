/*
 * Declares the same two IoT secret IDs, grouped under "IoT", for both the global and the realm
 * singleton scopes, so each ID can be mapped at either level.
 */
package org.braledex.am.iot;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import org.braledex.openam.secrets.SecretIdProvider;

/**
 * Provides the secret IDs that IoT uses.
 */
public class IotSecretIdProvider implements SecretIdProvider {

    @Override
    public Multimap<String, String> getGlobalSingletonSecretIds() {
        // putAll keys both IDs to the single "IoT" group in an immutable multimap.
        return ImmutableMultimap.<String, String>builder()
                .putAll("IoT",
                        "am.services.iot.jwt.issuer.signing",
                        "am.services.iot.cert.verification")
                .build();
    }

    @Override
    public Multimap<String, String> getRealmSingletonSecretIds() {
        return ImmutableMultimap.<String, String>builder()
                .putAll("IoT",
                        "am.services.iot.jwt.issuer.signing",
                        "am.services.iot.cert.verification")
                .build();
    }
}

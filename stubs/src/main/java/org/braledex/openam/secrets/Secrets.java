// Stand-in for the server's secrets store, mapped in the stand-in settings.
package org.braledex.openam.secrets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.braledex.secrets.SecretsProvider;

import stubs.Settings;

/**
 * The secrets store: the settings' global {@code secrets}, which a realm's own {@code secrets} replace for that
 * realm. A label is accepted only when a registered {@link SecretIdProvider} lists it.
 */
@Singleton
public class Secrets {

    private final Settings settings;

    @Inject
    Secrets(Settings settings) {
        this.settings = settings;
    }

    /** Registers the providers of secret labels, then checks the settings' mappings. */
    public void register(SecretIdProvider... providers) {
        Set<String> global = new HashSet<>();
        Set<String> realm = new HashSet<>();
        for (SecretIdProvider provider : providers) {
            global.addAll(provider.getGlobalSingletonSecretIds().values());
            realm.addAll(provider.getRealmSingletonSecretIds().values());
        }
        check(settings.get("secrets"), global, "global");
        for (Map.Entry<String, JsonValue> entry : settings.realms().entrySet()) {
            check(entry.getValue().get("secrets"), realm, "realm " + entry.getKey());
        }
    }

    private static void check(JsonValue mappings, Set<String> listed, String scope) {
        for (String label : mappings.keys()) {
            if (!listed.contains(label)) {
                throw new IllegalStateException("No secret ID provider lists the " + scope + " secret label " + label);
            }
        }
    }

    /** @return the realm's secrets. */
    public SecretsProvider getRealmSecrets(Realm realm) {
        JsonValue mappings = settings.realm(realm).get("secrets");
        return new SecretsProvider(settings, mappings.isNull() ? settings.get("secrets") : mappings);
    }
}

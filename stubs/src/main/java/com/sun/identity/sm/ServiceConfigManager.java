// Stand-in for the server's service configuration manager; only the identity stores' service is kept here.
package com.sun.identity.sm;

import com.iplanet.sso.SSOToken;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.core.realms.Realm;

import stubs.Settings;

/**
 * Reads a service's configuration. The stand-in knows one service, the identity stores, whose realm configuration is
 * the realm's {@code identityStores} setting.
 */
public final class ServiceConfigManager {

    private static final String IDENTITY_STORES = "sunIdentityRepositoryService";

    /** Creates the manager. */
    public ServiceConfigManager(String serviceName, SSOToken token) throws SMSException {
        if (!IDENTITY_STORES.equals(serviceName)) {
            throw new SMSException("unknown service " + serviceName);
        }
    }

    /** Gets the service's configuration of a realm. */
    public ServiceConfig getOrganizationConfig(String realm, String name) throws SMSException {
        Realm target = Realm.of(realm);
        return new ServiceConfig(target, null,
                InjectorHolder.getInstance(Settings.class).realm(target).get("identityStores"));
    }
}

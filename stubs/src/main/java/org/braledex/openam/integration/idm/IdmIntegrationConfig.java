// Stand-in for the server's IDM integration configuration, from the settings' idm object.
package org.braledex.openam.integration.idm;

import javax.inject.Inject;

import stubs.Settings;

/** Whether identities are managed through IDM. */
public class IdmIntegrationConfig {

    private final boolean enabled;

    @Inject
    IdmIntegrationConfig(Settings settings) {
        this.enabled = Boolean.TRUE.equals(settings.get("idm").get("enabled").asBoolean());
    }

    /** @return the global configuration. */
    public Global global() {
        return () -> enabled;
    }

    /** The global configuration. */
    public interface Global {

        /** @return whether IDM integration is enabled. */
        boolean enabled();
    }
}

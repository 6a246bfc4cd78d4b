/*
 * Binds the health service and both endpoints privately, exposing only the endpoints so other
 * modules cannot inject the service.
 */
package org.braledex.am.health;

import com.google.inject.PrivateModule;

public final class HealthGuiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(HealthCheckService.class);

        bind(ReadinessCheckEndpoint.class);
        bind(LivenessCheckEndpoint.class);
        expose(ReadinessCheckEndpoint.class);
        expose(LivenessCheckEndpoint.class);
    }
}

/*
 * Registers the liveness and readiness endpoints at version 1.0 on the root router, so both are
 * reached without a realm in the path.
 */
package org.braledex.am.health;

import org.braledex.http.routing.RoutingMode;
import org.braledex.openam.rest.AbstractRestRouteProvider;
import org.braledex.openam.rest.ServiceRouter;
import org.braledex.util.Reject;

public final class HealthCheckRestRouteProvider extends AbstractRestRouteProvider {

    @Override
    public void addServiceRoutes(ServiceRouter rootRouter, ServiceRouter realmRouter) {
        // Only the root router is checked, because realmRouter is never used; a null realm router
        // is accepted.
        Reject.ifNull(rootRouter, "the root router must not be null");

        rootRouter.route("health/live")
                .forVersion(1, 0)
                .toService(RoutingMode.EQUALS, LivenessCheckEndpoint.class);

        rootRouter.route("health/ready")
                .forVersion(1, 0)
                .toService(RoutingMode.EQUALS, ReadinessCheckEndpoint.class);
    }

}

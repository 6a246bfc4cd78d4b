/*
 * Registers ThingsResource as a collection endpoint named "things" on every realm's router; the
 * root router gets no routes.
 */
package org.braledex.am.iot;

import org.braledex.openam.rest.AbstractRestRouteProvider;
import org.braledex.openam.rest.ResourceRouter;

/**
 * Provides the REST endpoint for IoT.
 */
public class IotRestRouteProvider extends AbstractRestRouteProvider {

    @Override
    public void addResourceRoutes(ResourceRouter rootRouter, ResourceRouter realmRouter) {
        realmRouter.route("things").toCollection(ThingsResource.class);
    }

}

// Stand-in for the server's base class of the parts' REST route providers.
package org.braledex.openam.rest;

/**
 * Adds a part's REST routes to the server's routers. Each method does nothing unless overridden.
 */
public abstract class AbstractRestRouteProvider {

    /**
     * Adds service routes.
     *
     * @param rootRouter the router of paths under {@code /json/}
     * @param realmRouter the router of paths under a realm
     */
    public void addServiceRoutes(ServiceRouter rootRouter, ServiceRouter realmRouter) {
    }
}

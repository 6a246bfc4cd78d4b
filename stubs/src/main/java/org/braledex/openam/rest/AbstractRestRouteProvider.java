// Stand-in for the server's base class of the parts' REST route providers.
package org.braledex.openam.rest;

/** Adds a part's REST routes to the server's routers. Each method does nothing unless overridden. */
public abstract class AbstractRestRouteProvider {

    /** Adds service routes. */
    public void addServiceRoutes(ServiceRouter rootRouter, ServiceRouter realmRouter) {
    }

    /** Adds resource routes. */
    public void addResourceRoutes(ResourceRouter rootRouter, ResourceRouter realmRouter) {
    }
}

// Stand-in for the HTTP library's route matching modes.
package org.braledex.http.routing;

/** How a route's path is matched against a request's path. */
public enum RoutingMode {
    /** The request's path must be the route's path exactly. */
    EQUALS
}

// Stand-in for the server's router of service endpoints.
package org.braledex.openam.rest;

import com.google.inject.Injector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.braledex.http.protocol.Response;
import org.braledex.http.routing.RoutingMode;
import org.braledex.openam.http.annotations.Get;

/** Routes paths to service endpoints that the injector creates. */
public final class ServiceRouter {

    private final Injector injector;
    private final List<Route> routes = new ArrayList<>();

    /** Creates a router whose endpoints come from the given injector. */
    public ServiceRouter(Injector injector) {
        this.injector = injector;
    }

    /** Starts a route for the given path. */
    public Route route(String path) {
        Route route = new Route(path);
        routes.add(route);
        return route;
    }

    /** Answers a GET request with the {@link Get} method of the endpoint routed at the path. */
    public Response get(String path) throws ReflectiveOperationException {
        for (Route route : routes) {
            if (route.mode == RoutingMode.EQUALS && route.path.equals(path)) {
                Object endpoint = injector.getInstance(route.service);
                for (Method method : route.service.getMethods()) {
                    if (method.isAnnotationPresent(Get.class)) {
                        return invoke(method, endpoint);
                    }
                }
                throw new NoSuchMethodException("no @Get method in " + route.service.getName());
            }
        }
        return null;
    }

    private static Response invoke(Method method, Object endpoint) throws IllegalAccessException {
        try {
            return (Response) method.invoke(endpoint);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** A route being built. */
    public static final class Route {

        private final String path;
        private RoutingMode mode;
        private Class<?> service;

        private Route(String path) {
            this.path = path;
        }

        /** Sets the API version of the route. */
        public Route forVersion(int major, int minor) {
            return this;
        }

        /** Routes the path to a service endpoint. */
        public void toService(RoutingMode mode, Class<?> service) {
            this.mode = mode;
            this.service = service;
        }
    }
}

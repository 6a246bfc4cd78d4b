// Stand-in for the server's router of REST resources.
package org.braledex.openam.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.json.resource.CollectionResourceProvider;

/** Routes paths to resource collections. */
public final class ResourceRouter {

    private final Map<String, Class<? extends CollectionResourceProvider>> collections = new ConcurrentHashMap<>();

    /** @return a route for the path, to complete. */
    public Route route(String path) {
        return new Route(path);
    }

    /** @return the collection routed at the path, or null. */
    public Class<? extends CollectionResourceProvider> collection(String path) {
        return collections.get(path);
    }

    /** A route being built. */
    public final class Route {

        private final String path;

        private Route(String path) {
            this.path = path;
        }

        /** Routes the path, followed by an instance's id, to a collection that the injector creates. */
        public void toCollection(Class<? extends CollectionResourceProvider> provider) {
            collections.put(path, provider);
        }
    }
}

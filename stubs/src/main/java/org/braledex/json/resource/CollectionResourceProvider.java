// Stand-in for the resource library's provider of a resource collection.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Serves the instances of a resource collection. */
public interface CollectionResourceProvider {

    /** @return the result of running an action on an instance. */
    Promise<ActionResponse, ResourceException> actionInstance(Context context, String id, ActionRequest request);

    /** @return the instance that was read. */
    Promise<ResourceResponse, ResourceException> readInstance(Context context, String id, ReadRequest request);
}

package org.braledex.am.iot;

import com.sun.identity.idm.AMIdentity;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

/**
 * A handler for thing actions keyed by the user's identity.
 */
interface ThingsActionHandler {

    /**
     * Handles the given request keyed to the given user identity.
     *
     * @param context the request context
     * @param request the request
     * @param user the thing identity
     * @return the action response
     * @throws ResourceException if an error occurs handling the request
     */
    ActionResponse handle(Context context, ActionRequest request, AMIdentity user) throws ResourceException;
}

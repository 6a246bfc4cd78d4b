package org.braledex.am.iot;

import com.sun.identity.idm.AMIdentity;

import java.util.List;

import org.braledex.json.resource.ResourceException;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.services.context.Context;

/**
 * Service which returns an access token with the consented scopes for the thing's owner.
 */
public interface IotTokenService {
    /**
     * Return an access token for the specified resource owner.
     *
     * @param context the request context
     * @param resourceOwner to resource owner
     * @param scope the consented scopes
     * @return an access token for the specified resource owner with the requested scopes
     * @throws ResourceException on error to get the access token
     */
    AccessToken getAccessToken(Context context, AMIdentity resourceOwner, List<String> scope) throws ResourceException;
}

// Stand-in for the server's factory of a realm's OAuth 2.0 endpoints.
package org.braledex.openam.oauth2;

import javax.inject.Inject;

import org.braledex.json.resource.http.HttpContext;
import org.braledex.oauth2.core.OAuth2Uris;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.services.baseurl.BaseURLProviderFactory;
import org.braledex.services.context.Context;

/** Gives a realm's OAuth 2.0 endpoints, under the base URL of the request. */
public class OAuth2UrisFactory {

    private final BaseURLProviderFactory baseUrls;

    @Inject
    OAuth2UrisFactory(BaseURLProviderFactory baseUrls) {
        this.baseUrls = baseUrls;
    }

    /** Gets the endpoints. */
    public OAuth2Uris get(Context context, Realm realm) throws NotFoundException, ServerException {
        String root = baseUrls.get(realm).getRootURL(context.asContext(HttpContext.class));
        return new OAuth2Uris(root + "/oauth2/" + realm.asRoutingPath() + "/access_token");
    }
}

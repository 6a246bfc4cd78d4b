// Stand-in for the server's factory of base URL providers.
package org.braledex.openam.services.baseurl;

import java.net.URI;

import org.braledex.json.resource.http.HttpContext;
import org.braledex.openam.core.realms.Realm;

/** Gives the base URL of a realm's requests: the scheme, host and port they came in on. */
public class BaseURLProviderFactory {

    /** @return the realm's base URL provider. */
    public BaseURLProvider get(Realm realm) {
        return new BaseURLProvider();
    }

    /** Gives a realm's base URL. */
    public static final class BaseURLProvider {

        /** @return the root URL of the request, such as {@code http://127.0.0.1:8080}. */
        public String getRootURL(HttpContext context) {
            URI uri = URI.create(context.getPath());
            return uri.getScheme() + "://" + uri.getRawAuthority();
        }
    }
}

// Stand-in for the server's context of a request's session.
package org.braledex.openam.rest.resource;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import org.braledex.services.context.Context;

/** The live session a request carries. */
public final class SSOTokenContext extends Context {

    private final SSOToken token;

    /** Creates the context. */
    public SSOTokenContext(Context parent, SSOToken token) {
        super(parent);
        this.token = token;
    }

    /** Gets the caller's session. */
    public SSOToken getCallerSSOToken() throws SSOException {
        return token;
    }
}
